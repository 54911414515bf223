/*
 * Schedule state shared by every control task: an id string, the first run time and the repeat
 * delay. TaskScheduler.submit reads them when the task is submitted, so changing them later does
 * not move a task already scheduled.
 */
package com.galtenor.staticslio.advctrl;

import android.content.Context;

/**
 * {@link TaskScheduler} 执行的任务：在 nextTime 首次执行，之后每 delay 毫秒执行一次（delay 为 0 时只执行一次）。
 */
public abstract class BaseCtrlTask {

    protected Context mContext;
    private String taskId;
    private long delay;
    /**
     * Absolute wall-clock time in milliseconds, as from System.currentTimeMillis; a time already
     * past makes the first run immediate.
     */
    private long nextTime;

    public void init(Context context, String taskId) {
        mContext = context;
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public long getNextTime() {
        return nextTime;
    }

    public void setNextTime(long nextTime) {
        this.nextTime = nextTime;
    }

    public abstract void execute();
}
