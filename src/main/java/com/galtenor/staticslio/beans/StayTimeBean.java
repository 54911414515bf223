/*
 * Stay time row for function 3001, identified by type and mState, with stayTime as its value and
 * gzip data handling.
 */
package com.galtenor.staticslio.beans;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;
import com.galtenor.staticslio.annotation.TableName;

/** 停留时长（功能 ID 3001） */
@TableName("StayTimeBean")
public class StayTimeBean extends QueuedBean {

    @ID
    @Column("type")
    private int type;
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

    public StayTimeBean() {
        super(3001, DATAHANDLECODE_ZIP);
    }

    public int getType() {
        return type;
    }

    public int getStayTime() {
        return stayTime;
    }
}
