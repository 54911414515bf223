package com.galtenor.kxqp.platforms;

/**
 * desc : 刷新数据接口
 */
public interface DataChangeListener {
    /**
     * desc : 当传递的数据改变时调用
     */
    void onDataChanged();
}
