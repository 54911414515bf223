package com.galtenor.staticslio.beans;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;
import com.galtenor.staticslio.annotation.TableName;

/** 操作点计数（功能 ID 3000） */
@TableName("OperationPointBean")
public class OperationPointBean extends BaseBean {

    @ID
    @Column("type")
    private int type;
    @Column("count")
    private int count;
    @ID
    @Column("mState")
    private int mState;
    @Column("lastTime")
    private long lastTime;

    private int mFunId = 3000;
    private String mData;
    private BaseBean mNext;
    private int mReTryCount;
    private int mDataOption = DATAHANDLECODE_ZIP;

    public int getType() {
        return type;
    }

    public int getCount() {
        return count;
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
