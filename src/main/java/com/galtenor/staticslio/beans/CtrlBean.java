/*
 * Immutable rule made by CtrlInfoTask from advertising rules with IDs below 1000, and stored and
 * reloaded by DataStore keyed by its function ID as a string.
 */
package com.galtenor.staticslio.beans;

/** 普通功能点的上传规则：funId 的数据每 intervalTime 毫秒上传一次 */
public class CtrlBean {

    private final int funId;
    private final long intervalTime;

    public CtrlBean(int funId, long intervalTime) {
        this.funId = funId;
        this.intervalTime = intervalTime;
    }

    public int getFunID() {
        return funId;
    }

    public long getIntervalTime() {
        return intervalTime;
    }
}
