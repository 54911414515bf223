/*
 * Repeating task that hands its comma-separated function ID list to a listener each round; unlike
 * the advertising upload task, TaskScheduler does not hold rounds back while one is still running.
 */
package com.galtenor.staticslio.advctrl;

import android.content.Context;

/** 每 period 毫秒触发一次 funIds（逗号分隔的功能 ID）的普通数据上传 */
public class CtrlUploadTask extends BaseCtrlTask {

    public interface CtrlUploadListener {
        void onUpload(String key);
    }

    private final String funIds;
    private CtrlUploadListener listener;

    public CtrlUploadTask(Context context, long period, String funIds, int id) {
        init(context, "ctrl_upload_" + id);
        this.funIds = funIds;
        setDelay(period);
        setNextTime(System.currentTimeMillis() + period);
    }

    public void setListener(CtrlUploadListener listener) {
        this.listener = listener;
    }

    @Override
    public void execute() {
        if (listener != null) {
            // The ID list itself is passed, not the task key "ctrl_upload_" + id.
            listener.onUpload(funIds);
        }
    }
}
