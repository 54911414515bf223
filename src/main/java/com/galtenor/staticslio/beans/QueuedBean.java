/*
 * Holds the send fields common to the entities and implements the BaseBean accessors for them.
 * State and last time are not stored here: own reads or writes the concrete class's mState and
 * lastTime fields by reflection, so every subclass must declare both, as int and long.
 */
package com.galtenor.staticslio.beans;

import java.lang.reflect.Field;

/**
 * 各实体共有的发送记录（功能 ID、数据、队列中的下一条、重试次数、数据处理方式）。
 * 表映射只读取实体类自己声明的 @Column 字段，所以 mState 与 lastTime（多数实体中是数据列）由各实体声明，
 * 这里按字段名读写。
 */
public abstract class QueuedBean extends BaseBean {

    private int mFunId;
    private String mData;
    private BaseBean mNext;
    private int mReTryCount;
    private int mDataOption;

    protected QueuedBean(int funId, int dataOption) {
        mFunId = funId;
        mDataOption = dataOption;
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
        // The same value as getmFunId: the type ID is the function ID.
        return mFunId;
    }

    @Override
    public int getmDataOption() {
        return mDataOption;
    }

    @Override
    public void setmDataOption(int dataHandleCode) {
        mDataOption = dataHandleCode;
    }

    @Override
    public int getmState() {
        // The int field comes back boxed as Integer and the cast unboxes it; a missing field
        // surfaces as IllegalStateException.
        return (Integer) own("mState", null);
    }

    @Override
    public void setmState(int state) {
        own("mState", state);
    }

    @Override
    public long getLastTime() {
        return (Long) own("lastTime", null);
    }

    @Override
    public void setLastTime(long time) {
        // The long is boxed to Long, which Field.set unboxes into the long field.
        own("lastTime", time);
    }

    /** 读取实体声明的字段 name；value 不为 null 时先写入 */
    private Object own(String name, Object value) {
        try {
            // getDeclaredField sees only fields declared by the runtime class itself, not by its
            // superclasses, so a subclass of an entity needs its own mState and lastTime.
            Field field = getClass().getDeclaredField(name);
            field.setAccessible(true);
            // A null value means read only; both fields are primitives, so null is never a value
            // to store.
            if (value != null) {
                field.set(this, value);
            }
            return field.get(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
