/*
 * Repeating task that hands its key and its function ID list to a listener each round; the same
 * key is TaskScheduler's in-progress mark for this task.
 */
package com.galtenor.staticslio.advctrl;

import android.content.Context;

/** 每 period 毫秒触发一次 types（逗号分隔的功能 ID）的广告数据上传 */
public class AdvUploadTask extends BaseCtrlTask {

    public interface AdvUploadListener {
        void onUpload(String key, String types);
    }

    private final String types;
    private AdvUploadListener listener;

    public AdvUploadTask(Context context, long period, String types, int id) {
        // Tasks built with the same id share this key, so an unfinished round of one also holds
        // back rounds of the other.
        init(context, "adv_upload_" + id);
        this.types = types;
        setDelay(period);
        // The first round comes one full period after construction, not at once.
        setNextTime(System.currentTimeMillis() + period);
    }

    public void setListener(AdvUploadListener listener) {
        this.listener = listener;
    }

    @Override
    public void execute() {
        if (listener != null) {
            listener.onUpload(getTaskId(), types);
        }
    }
}
