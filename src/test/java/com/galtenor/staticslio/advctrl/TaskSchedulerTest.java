/*
 * Checks that a submitted AdvUploadTask reports one upload and does not report another until its
 * key is removed from the scheduler, and that after clearAdvTasks removing the key starts no
 * further run.
 */
package com.galtenor.staticslio.advctrl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

public class TaskSchedulerTest {

    /**
     * Polls every 20 ms, at most 250 times (about 5 s); on timeout it returns quietly and leaves
     * the next assertion to fail.
     */
    private static void awaitRuns(AtomicInteger runs, int count) throws InterruptedException {
        for (int i = 0; i < 250 && runs.get() < count; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void anUploadTaskSkipsItsCyclesUntilItsRunEndsAndStopsWhenCleared() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        TaskScheduler scheduler = TaskScheduler.create(null);
        AdvUploadTask task = new AdvUploadTask(null, 30, "5100", 0);
        task.setListener(new AdvUploadTask.AdvUploadListener() {
            @Override
            public void onUpload(String key, String types) {
                assertEquals("5100", types);
                runs.incrementAndGet();
            }
        });
        scheduler.submit(task);

        awaitRuns(runs, 1);
        // The extra 200 ms shows that no second run happens while the key is still held.
        Thread.sleep(200);
        assertEquals(1, runs.get());
        // Removing the key frees the task, so its next cycle reports the second upload.
        scheduler.removeAdvKey(task.getTaskId());
        awaitRuns(runs, 2);

        scheduler.clearAdvTasks();
        scheduler.removeAdvKey(task.getTaskId());
        Thread.sleep(200);
        assertEquals(2, runs.get());
    }
}
