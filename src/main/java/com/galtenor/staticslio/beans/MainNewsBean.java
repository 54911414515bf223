/*
 * News count row; actionType, position and mState identify it, newsCount is the counted value, and
 * its data is gzip-compressed when sent.
 */
package com.galtenor.staticslio.beans;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;
import com.galtenor.staticslio.annotation.TableName;

/** 首页资讯计数（功能 ID 4000） */
@TableName("MainNewsBean")
public class MainNewsBean extends QueuedBean {

    @ID
    @Column("actionType")
    private int actionType;
    @ID
    @Column("position")
    private int position;
    @Column("newsCount")
    private int newsCount;
    /**
     * Because mState is an identity column, the same actionType and position in two states are two
     * separate rows.
     */
    @ID
    @Column("mState")
    private int mState;
    @Column("lastTime")
    private long lastTime;

    public MainNewsBean() {
        super(4000, DATAHANDLECODE_ZIP);
    }

    public int getActionType() {
        return actionType;
    }

    public int getPosition() {
        return position;
    }

    public int getNewsCount() {
        return newsCount;
    }
}
