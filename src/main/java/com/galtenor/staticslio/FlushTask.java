/*
 * Starts the ad upload loop on the shared manager unless advRunning shows that it is already
 * running.
 */
package com.galtenor.staticslio;

/** 立即发送已到期的广告统计数据（实时数据等，见 checkImmediate） */
class FlushTask extends OperateStatisticsManager.ManagedTask {
    final OperateStatisticsManager manager;

    FlushTask(OperateStatisticsManager manager) {
        // Binds this inner ManagedTask instance to the given manager.
        manager.super();
        this.manager = manager;
    }

    @Override
    protected void runTask() {
        if (!manager.advRunning) {
            manager.advRunning = true;
            manager.advLoop();
        }
    }
}
