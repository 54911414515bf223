package com.galtenor.staticslio.beans;

/**
 * 一条普通功能点数据，保存在 {@link com.galtenor.staticslio.data.DataStore} 中直到发送成功。
 */
public class PostBean extends QueuedBean {

    /** 发送所需的最低网络类型，见 AppInfoUtil.getNetworkType */
    public int mNetwork;
    /** 已放弃重试的数据 */
    public boolean mIsOld;

    private String id;
    /** 不是数据列，由 QueuedBean 的 getmState/getLastTime 按名读写 */
    private int mState;
    private long lastTime;

    public PostBean() {
        // The function ID stays 0 until DataStore sets it from the row's funId.
        super(0, DATAHANDLECODE_ZIP);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
