/*
 * Stream stay time row for function 4002, identified by channelId and mState, with stayTime as its
 * value.
 */
package com.galtenor.staticslio.beans;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;
import com.galtenor.staticslio.annotation.TableName;

/** 资讯流停留时长（功能 ID 4002） */
@TableName("StreamStayTimeBean")
public class StreamStayTimeBean extends QueuedBean {

    @ID
    @Column("channelId")
    private int channelId;
    @Column("stayTime")
    private int stayTime;
    @ID
    @Column("mState")
    private int mState;
    /**
     * Not an identity column; QueuedBean reads and writes it by this name.
     */
    @Column("lastTime")
    private long lastTime;

    public StreamStayTimeBean() {
        super(4002, DATAHANDLECODE_ZIP);
    }

    public int getChannelId() {
        return channelId;
    }

    public int getStayTime() {
        return stayTime;
    }
}
