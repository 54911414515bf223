/*
 * Stream count row for function 4001; actionType, channelId and mState identify it, and
 * streamCount is its value.
 */
package com.galtenor.staticslio.beans;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;
import com.galtenor.staticslio.annotation.TableName;

/** 资讯流计数（功能 ID 4001） */
@TableName("StreamBean")
public class StreamBean extends QueuedBean {

    @ID
    @Column("actionType")
    private int actionType;
    @ID
    @Column("channelId")
    private int channelId;
    @Column("streamCount")
    private int streamCount;
    /**
     * mState is part of the identity, so the same action and channel in another state is another
     * row.
     */
    @ID
    @Column("mState")
    private int mState;
    @Column("lastTime")
    private long lastTime;

    public StreamBean() {
        super(4001, DATAHANDLECODE_ZIP);
    }

    public int getActionType() {
        return actionType;
    }

    public int getChannelId() {
        return channelId;
    }

    public int getStreamCount() {
        return streamCount;
    }
}
