/*
 * Operation point count row identified by type and mState, with count as its value and gzip data
 * handling.
 */
package com.galtenor.staticslio.beans;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;
import com.galtenor.staticslio.annotation.TableName;

/** 操作点计数（功能 ID 3000） */
@TableName("OperationPointBean")
public class OperationPointBean extends QueuedBean {

    @ID
    @Column("type")
    private int type;
    @Column("count")
    private int count;
    /**
     * With mState in the identity, rows of the same type but a different send state stay apart.
     */
    @ID
    @Column("mState")
    private int mState;
    @Column("lastTime")
    private long lastTime;

    public OperationPointBean() {
        super(3000, DATAHANDLECODE_ZIP);
    }

    public int getType() {
        return type;
    }

    public int getCount() {
        return count;
    }
}
