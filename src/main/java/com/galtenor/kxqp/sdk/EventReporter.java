/*
 * Builds one statistics record at a time on a shared singleton and hands it to StatisticsManager.
 * Callers must call newBean first, chain the setters, then call upload. Every setter and upload
 * does nothing while no record exists, and the record stays in place after upload until the next
 * newBean replaces it.
 */
package com.galtenor.kxqp.sdk;

import android.content.Context;

import com.galtenor.staticslio.StatisticsManager;
import com.galtenor.staticslio.beans.StatisticBean;

/**
 * 事件上报建造者
 */
public class EventReporter {

    /**
     * The record being built, null until the first newBean. Because the reporter is a singleton,
     * every caller fills and uploads this same object.
     */
    private StatisticBean bean;

    private EventReporter() {}

    public static EventReporter getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /** 设置事件 id */
    public EventReporter setId(int id) {
        // Without a prior newBean the value is dropped silently rather than throwing.
        if (bean != null) {
            bean.setId(id);
        }
        return this;
    }

    /** 设置 stringKey1 */
    public EventReporter setStringKey1(String string) {
        if (bean != null) {
            bean.setStringKey1(string);
        }
        return this;
    }

    /**
     * 执行事件上报操作
     */
    public void upload(Context context) {
        // A missing context or record, or a null manager, skips the upload without error.
        if (context != null && bean != null) {
            StatisticsManager instance = StatisticsManager.getInstance(context);
            if (instance != null) {
                instance.uploadBean(bean);
            }
        }
    }

    /** 新建一个对象实体 */
    public EventReporter newBean() {
        // Replaces any earlier record, so values set before this call never reach the next upload.
        bean = new StatisticBean();
        return this;
    }

    public EventReporter setPriKey1(int value) {
        if (bean != null) {
            bean.setPriKey1(value);
        }
        return this;
    }

    public EventReporter setStringKey2(String stringKey2) {
        if (bean != null) {
            bean.setStringKey2(stringKey2);
        }
        return this;
    }

    public EventReporter enableIntKey0() {
        if (bean != null) {
            // The enable methods only ever write 1; nothing here sets these keys back to 0.
            bean.setIntKey0(1);
        }
        return this;
    }

    public EventReporter setPriKey2(int value) {
        if (bean != null) {
            bean.setPriKey2(value);
        }
        return this;
    }

    public EventReporter enableIntKey1() {
        if (bean != null) {
            bean.setIntKey1(1);
        }
        return this;
    }

    public EventReporter setPriKey3(int value) {
        if (bean != null) {
            bean.setPriKey3(value);
        }
        return this;
    }

    public EventReporter enableIntKey2() {
        if (bean != null) {
            bean.setIntKey2(1);
        }
        return this;
    }

    public EventReporter setPriKey4(int value) {
        if (bean != null) {
            bean.setPriKey4(value);
        }
        return this;
    }

    public EventReporter enableIntKey3() {
        if (bean != null) {
            bean.setIntKey3(1);
        }
        return this;
    }

    public EventReporter enableIntKey4() {
        if (bean != null) {
            bean.setIntKey4(1);
        }
        return this;
    }

    public EventReporter enableIntKey5() {
        if (bean != null) {
            bean.setIntKey5(1);
        }
        return this;
    }

    /**
     * The holder class is initialized on the first getInstance call, so the single instance is
     * created lazily.
     */
    private static class SingletonHolder {

        private static EventReporter INSTANCE = new EventReporter();
    }

}
