/*
 * Advertising control rule row with function ID 0 and no data handling; it has no @ID field, and
 * its state and time are plain fields reached by name.
 */
package com.galtenor.staticslio.beans;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.TableName;

/**
 * 广告统计控制规则：statId 的数据每 uploadCycle 毫秒上传一次，validTime 之后失效。
 */
@TableName("AdvCtrlBean")
public class AdvCtrlBean extends QueuedBean {

    @Column("appId")
    private int appId;
    @Column("statId")
    private int statId;
    @Column("behaveFlag")
    private int behaveFlag;
    @Column("uploadCycle")
    private long uploadCycle;
    @Column("validTime")
    private long validTime;

    /** 不是数据列，由 QueuedBean 的 getmState/getLastTime 按名读写 */
    private int mState;
    /**
     * Both fields must keep these exact names, because QueuedBean looks them up with
     * getDeclaredField and throws IllegalStateException if either is missing.
     */
    private long lastTime;

    public AdvCtrlBean() {
        super(0, DATAHANDLECODE_NONE);
    }

    public AdvCtrlBean(int appId, int statId, int behaveFlag, long uploadCycle, long validTime) {
        // The no-argument constructor runs first, so function ID 0 and DATAHANDLECODE_NONE are set
        // before the rule values.
        this();
        this.appId = appId;
        this.statId = statId;
        this.behaveFlag = behaveFlag;
        this.uploadCycle = uploadCycle;
        this.validTime = validTime;
    }

    @Override
    public int getAppId() {
        return appId;
    }

    public int getStatId() {
        return statId;
    }

    public int getBehaveFlag() {
        return behaveFlag;
    }

    public long getUploadCycle() {
        return uploadCycle;
    }

    public long getValidTime() {
        return validTime;
    }
}
