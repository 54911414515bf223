package com.galtenor.staticslio.beans;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;
import com.galtenor.staticslio.annotation.TableName;

/** 资讯流停留时长（功能 ID 4002） */
@TableName("StreamStayTimeBean")
public class StreamStayTimeBean extends BaseBean {

    @ID
    @Column("channelId")
    private int channelId;
    @Column("stayTime")
    private int stayTime;
    @ID
    @Column("mState")
    private int mState;
    @Column("lastTime")
    private long lastTime;

    private int mFunId = 4002;
    private String mData;
    private BaseBean mNext;
    private int mReTryCount;
    private int mDataOption = DATAHANDLECODE_ZIP;

    public int getChannelId() {
        return channelId;
    }

    public int getStayTime() {
        return stayTime;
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
