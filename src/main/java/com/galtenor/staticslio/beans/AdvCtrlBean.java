package com.galtenor.staticslio.beans;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.TableName;

/**
 * 广告统计控制规则：statId 的数据每 uploadCycle 毫秒上传一次，validTime 之后失效。
 */
@TableName("AdvCtrlBean")
public class AdvCtrlBean extends BaseBean {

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

    private int mState;
    private long lastTime;
    private int mFunId;
    private String mData;
    private BaseBean mNext;
    private int mReTryCount;
    private int mDataOption;

    public AdvCtrlBean() {
    }

    public AdvCtrlBean(int appId, int statId, int behaveFlag, long uploadCycle, long validTime) {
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

    @Override
    public int getmReTryCount() {
        return mReTryCount;
    }

    @Override
    public void setmReTryCount(int retryCount) {
        mReTryCount = retryCount;
    }

    @Override
    public int getmState() {
        return mState;
    }

    @Override
    public void setmState(int state) {
        mState = state;
    }

    @Override
    public BaseBean getmNext() {
        return mNext;
    }

    @Override
    public void setmNext(BaseBean next) {
        mNext = next;
    }

    @Override
    public int getmFunId() {
        return mFunId;
    }

    @Override
    public void setmFunId(int funId) {
        mFunId = funId;
    }

    @Override
    public String getmData() {
        return mData;
    }

    @Override
    public void setmData(String data) {
        mData = data;
    }

    @Override
    public int getTypeID() {
        return mFunId;
    }

    @Override
    public long getLastTime() {
        return lastTime;
    }

    @Override
    public void setLastTime(long time) {
        lastTime = time;
    }

    @Override
    public int getmDataOption() {
        return mDataOption;
    }

    @Override
    public void setmDataOption(int dataHandleCode) {
        mDataOption = dataHandleCode;
    }
}
