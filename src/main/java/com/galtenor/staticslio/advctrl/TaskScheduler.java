/*
 * Runs control tasks on one background thread, each wrapped so that an exception is logged instead
 * of ending its repeats. Advertising upload rounds are gated by a shared key set: the wrapper adds
 * the task id before running and skips the round if the id is already there, until removeAdvKey
 * takes it out. Futures of the two upload task kinds are kept so they can be cancelled by kind.
 */
package com.galtenor.staticslio.advctrl;

import android.content.Context;

import com.galtenor.staticslio.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 按 nextTime 与 delay 执行控制任务。一个广告上传任务的上一轮上传在 removeAdvKey 之前仍算进行中，其间到期的轮次跳过。
 */
public class TaskScheduler {

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final List<ScheduledFuture<?>> advTasks = new ArrayList<ScheduledFuture<?>>();
    private final List<ScheduledFuture<?>> ctrlTasks = new ArrayList<ScheduledFuture<?>>();
    /**
     * A synchronized set, since removeAdvKey takes no lock on this scheduler.
     */
    private final Set<String> uploadingKeys = Collections.synchronizedSet(new HashSet<String>());

    public static TaskScheduler create(Context context) {
        return new TaskScheduler();
    }

    public synchronized void submit(final BaseCtrlTask task) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (task instanceof AdvUploadTask && !uploadingKeys.add(task.getTaskId())) {
                    return;
                }
                try {
                    // No exception may escape: a periodic ScheduledExecutorService task that
                    // throws is never run again.
                    task.execute();
                } catch (Exception e) {
                    NetworkHelper.logException(e);
                }
            }
        };
        // Example: a nextTime 3000 ms ahead gives a 3000 ms wait; a nextTime already past gives 0,
        // so the task runs at once.
        long wait = Math.max(0, task.getNextTime() - System.currentTimeMillis());
        // The fixed delay counts from the end of each run, so a slow round pushes later rounds
        // back instead of overlapping them; a delay of 0 or less runs the task once.
        ScheduledFuture<?> future = task.getDelay() > 0
                ? timer.scheduleWithFixedDelay(run, wait, task.getDelay(), TimeUnit.MILLISECONDS)
                : timer.schedule(run, wait, TimeUnit.MILLISECONDS);
        // Futures of other task kinds, such as CtrlInfoTask, are not kept, so neither clear method
        // cancels them.
        if (task instanceof AdvUploadTask) {
            advTasks.add(future);
        } else if (task instanceof CtrlUploadTask) {
            ctrlTasks.add(future);
        }
    }

    private static void cancel(List<ScheduledFuture<?>> tasks) {
        for (ScheduledFuture<?> future : tasks) {
            // false lets a round that is already running finish.
            future.cancel(false);
        }
        tasks.clear();
    }

    public synchronized void clearAdvTasks() {
        cancel(advTasks);
    }

    public synchronized void clearCtrlTasks() {
        cancel(ctrlTasks);
    }

    /** 该上传任务的这一轮已结束 */
    public void removeAdvKey(String key) {
        uploadingKeys.remove(key);
    }
}
