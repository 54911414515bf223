/*
 * Event statistic row: id, the four primary keys and mState identify it, intKey0 to intKey9 hold
 * counts, and two long and two string fields carry extra values. The function ID comes from
 * Counter.value when the bean is created, and isNewBehave reads mode bits out of id.
 */
package com.galtenor.staticslio.beans;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;
import com.galtenor.staticslio.annotation.TableName;
import com.galtenor.staticslio.common.Counter;

/**
 * 事件统计实体：id 与 priKey1..4 标识一条记录，intKey0..9 为计数，同一记录的计数合并累加。
 */
@TableName("StatisticBean")
public class StatisticBean extends QueuedBean {

    /** id 的模式位为 2 时，数据发往行为计数接口 */
    private static final int MODE_BEHAVE = 2;

    /**
     * id is both part of the identity and the carrier of the mode bits, so changing it can change
     * what isNewBehave returns.
     */
    @ID
    @Column("id")
    private int id;
    /**
     * Together with id and mState, these four keys make up the where clause AdvDaoSupport builds
     * for this bean.
     */
    @ID
    @Column("priKey1")
    private int priKey1;
    @ID
    @Column("priKey2")
    private int priKey2;
    @ID
    @Column("priKey3")
    private int priKey3;
    @ID
    @Column("priKey4")
    private int priKey4;
    /**
     * Counts are not identity columns, so two beans that differ only in counts match the same row.
     */
    @Column("intKey0")
    private int intKey0;
    @Column("intKey1")
    private int intKey1;
    @Column("intKey2")
    private int intKey2;
    @Column("intKey3")
    private int intKey3;
    @Column("intKey4")
    private int intKey4;
    @Column("intKey5")
    private int intKey5;
    @Column("intKey6")
    private int intKey6;
    @Column("intKey7")
    private int intKey7;
    @Column("intKey8")
    private int intKey8;
    @Column("intKey9")
    private int intKey9;
    /**
     * The long and string columns are likewise outside the identity.
     */
    @Column("longKey1")
    private long longKey1;
    @Column("longKey2")
    private long longKey2;
    @Column("stringKey1")
    private String stringKey1;
    @Column("stringKey2")
    private String stringKey2;
    /**
     * An identity column, so updateState can match the row in its old state by overriding this
     * value in the where clause.
     */
    @ID
    @Column("mState")
    private int mState;
    /**
     * Read and written by QueuedBean by this exact name.
     */
    @Column("lastTime")
    private long lastTime;

    public StatisticBean() {
        // Counter.value is read once here; a later change to it does not reach existing beans,
        // though setmFunId can still change their ID.
        super(Counter.value, DATAHANDLECODE_ZIP);
    }

    @Override
    public boolean isNewBehave() {
        // The mask keeps only the mode bits of id, and the unsigned shift moves them down before
        // the compare with 2; >>> binds tighter than ==.
        return (id & MODE_MASK) >>> MODE_SHIFT == MODE_BEHAVE;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPriKey1() {
        return priKey1;
    }

    public void setPriKey1(int priKey1) {
        this.priKey1 = priKey1;
    }

    public int getPriKey2() {
        return priKey2;
    }

    public void setPriKey2(int priKey2) {
        this.priKey2 = priKey2;
    }

    public int getPriKey3() {
        return priKey3;
    }

    public void setPriKey3(int priKey3) {
        this.priKey3 = priKey3;
    }

    public int getPriKey4() {
        return priKey4;
    }

    public void setPriKey4(int priKey4) {
        this.priKey4 = priKey4;
    }

    public int getIntKey0() {
        return intKey0;
    }

    public void setIntKey0(int intKey0) {
        this.intKey0 = intKey0;
    }

    public int getIntKey1() {
        return intKey1;
    }

    public void setIntKey1(int intKey1) {
        this.intKey1 = intKey1;
    }

    public int getIntKey2() {
        return intKey2;
    }

    public void setIntKey2(int intKey2) {
        this.intKey2 = intKey2;
    }

    public int getIntKey3() {
        return intKey3;
    }

    public void setIntKey3(int intKey3) {
        this.intKey3 = intKey3;
    }

    public int getIntKey4() {
        return intKey4;
    }

    public void setIntKey4(int intKey4) {
        this.intKey4 = intKey4;
    }

    public int getIntKey5() {
        return intKey5;
    }

    public void setIntKey5(int intKey5) {
        this.intKey5 = intKey5;
    }

    public int getIntKey6() {
        return intKey6;
    }

    public int getIntKey7() {
        return intKey7;
    }

    public int getIntKey8() {
        return intKey8;
    }

    public int getIntKey9() {
        return intKey9;
    }

    public long getLongKey1() {
        return longKey1;
    }

    public long getLongKey2() {
        return longKey2;
    }

    public String getStringKey1() {
        return stringKey1;
    }

    public void setStringKey1(String stringKey1) {
        this.stringKey1 = stringKey1;
    }

    public String getStringKey2() {
        return stringKey2;
    }

    public void setStringKey2(String stringKey2) {
        this.stringKey2 = stringKey2;
    }
}
