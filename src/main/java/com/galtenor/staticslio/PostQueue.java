/*
 * Thread-safe FIFO of beans: push appends and poll removes the oldest, and neither call blocks.
 */
package com.galtenor.staticslio;

import com.galtenor.staticslio.beans.BaseBean;

import java.util.concurrent.ConcurrentLinkedQueue;

/** 待发送数据的队列，可多线程访问 */
public class PostQueue {

    private final ConcurrentLinkedQueue<BaseBean> queue = new ConcurrentLinkedQueue<BaseBean>();

    public void push(BaseBean bean) {
        // Passing null throws NullPointerException, because the queue rejects null elements.
        queue.offer(bean);
    }

    /** 队列为空时返回 null */
    public BaseBean poll() {
        return queue.poll();
    }
}
