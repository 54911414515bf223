package com.galtenor.staticslio.beans;

/**
 * 一条普通功能点数据，保存在 {@link com.galtenor.staticslio.data.DataStore} 中直到发送成功。
 */
public class PostBean extends BaseBean {

    /** 发送所需的最低网络类型，见 AppInfoUtil.getNetworkType */
    public int mNetwork;
    /** 已放弃重试的数据 */
    public boolean mIsOld;

    private String id;
    private int mState;
    private long lastTime;
    private int mFunId;
    private String mData;
    private BaseBean mNext;
    private int mReTryCount;
    private int mDataOption = DATAHANDLECODE_ZIP;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
