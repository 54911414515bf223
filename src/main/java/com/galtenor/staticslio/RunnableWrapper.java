/*
 * Reusable Runnable that runs the task set last. A null task does nothing.
 */
package com.galtenor.staticslio;

import com.galtenor.staticslio.util.NetworkHelper;

/** 执行给定任务，任务抛出的异常只记日志，不终止执行线程 */
public class RunnableWrapper implements Runnable {

    private Runnable runnable;

    public void setRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        // Only Exception subclasses are caught and logged; an Error still propagates.
        try {
            if (runnable != null) {
                runnable.run();
            }
        } catch (Exception e) {
            NetworkHelper.logException(e);
        }
    }
}
