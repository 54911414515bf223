/*
 * Fetches control rules through a wrapped AdvCtrlInfoTask and reports only those for ordinary
 * functions, as CtrlBean entries. Each execute delegates to the wrapped request. Its begin
 * callback forwards to this task's listener and copies networkOk onto the request, and its result
 * callback filters and converts the rules before passing them on.
 */
package com.galtenor.staticslio.advctrl;

import android.content.Context;

import com.galtenor.staticslio.beans.AdvCtrlBean;
import com.galtenor.staticslio.beans.CtrlBean;

import java.util.HashMap;
import java.util.Map;

/**
 * 取普通功能点（ID 小于 1000）的上传规则。规则与广告规则同出一个控制接口，
 * 请求由 {@link AdvCtrlInfoTask} 发出，其中功能 ID 小于 1000 的规则成为 CtrlBean。
 */
public class CtrlInfoTask extends BaseCtrlTask {

    public interface CtrlInfoListener {
        void onBegin();

        void onResult(Map<String, CtrlBean> ctrlMap, boolean resultOk);
    }

    /**
     * Copied to the wrapped request in each begin callback after the listener's onBegin has run,
     * so the listener can still set it there.
     */
    public boolean networkOk = false;
    private CtrlInfoListener listener;
    private final AdvCtrlInfoTask request;

    public CtrlInfoTask(Context context, long period, long delay) {
        init(context, "ctrl_info");
        setDelay(delay);
        setNextTime(System.currentTimeMillis() + period);
        request = new AdvCtrlInfoTask(context, period, delay);
        request.setListener(new AdvCtrlInfoTask.AdvCtrlListener() {
            @Override
            public void onBegin() {
                listener.onBegin();
                request.networkOk = networkOk;
            }

            @Override
            public void onResult(Map<String, AdvCtrlBean> rules, boolean resultOk) {
                // A null rule map reaches the listener as null; a non-null map with no qualifying
                // rules yields an empty map.
                Map<String, CtrlBean> map = null;
                if (rules != null) {
                    map = new HashMap<String, CtrlBean>();
                    for (AdvCtrlBean rule : rules.values()) {
                        // Example: rules with stat IDs 5 and 2001 give {"5": CtrlBean(5, upload
                        // cycle of rule 5)}; two rules with the same ID keep the one seen last.
                        if (rule.getStatId() < 1000) {
                            map.put(String.valueOf(rule.getStatId()),
                                    new CtrlBean(rule.getStatId(), rule.getUploadCycle()));
                        }
                    }
                }
                listener.onResult(map, resultOk);
            }
        });
    }

    public void setListener(CtrlInfoListener listener) {
        this.listener = listener;
    }

    @Override
    public void execute() {
        request.execute();
    }
}
