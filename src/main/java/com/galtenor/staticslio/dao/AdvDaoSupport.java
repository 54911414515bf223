/*
 * Reads and writes statistic rows through the ContentResolver for whatever entity class it is
 * given, not for one fixed type. Each lookup, update and delete builds its where clause with
 * identity from the bean's fields that carry both @ID and @Column, so the bean's current identity
 * values pick the row; updateState swaps in a different mState value for the match. Failures are
 * logged and turned into an empty list or a count of 0.
 */
package com.galtenor.staticslio.dao;

import android.content.ContentValues;
import android.content.Context;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;
import com.galtenor.staticslio.beans.BaseBean;
import com.galtenor.staticslio.utils.CommonUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按实体自身的类型读写统计表。一条记录由实体的 {@link ID} 列（含 mState）标识。
 */
public class AdvDaoSupport<T extends BaseBean> {

    protected Context mContext;

    public AdvDaoSupport(Context context) {
        mContext = context;
    }

    /** 由 @ID 列组成的 where 子句，overrides 中的列取给定值 */
    private static String identity(BaseBean bean, Map<String, String> overrides, List<String> args)
            throws IllegalAccessException {
        StringBuilder where = new StringBuilder();
        // getDeclaredFields covers only the bean's own class, and the clause and the argument list
        // grow in the same loop, so placeholder order always matches argument order.
        for (Field field : bean.getClass().getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column != null && field.getAnnotation(ID.class) != null) {
                field.setAccessible(true);
                String name = column.value();
                where.append(where.length() == 0 ? "" : " AND ").append(name).append("=?");
                // Example, taking the fields in that order: a StayTimeBean with type 2 and mState
                // 1 gives "type=? AND mState=?" with ["2", "1"], or ["2", "0"] when overrides maps
                // mState to "0".
                args.add(overrides != null && overrides.containsKey(name) ? overrides.get(name)
                        : String.valueOf(field.get(bean)));
            }
        }
        return where.toString();
    }

    @SuppressWarnings("unchecked")
    public List<T> findAll(T bean) {
        // The bean only supplies the class; all rows of its table are returned, with no sort
        // order.
        return (List<T>) DaoSupport.load(mContext, bean.getClass(), null, null, null);
    }

    /** 与 bean 标识相同的行；order 为排序列，可为 null */
    @SuppressWarnings("unchecked")
    public List<T> findByPrimary(T bean, Object order, Map<String, String> overrides) {
        try {
            List<String> args = new ArrayList<String>();
            String where = identity(bean, overrides, args);
            // order is turned into text and used as the sort clause.
            return (List<T>) DaoSupport.load(mContext, bean.getClass(), where,
                    args.toArray(new String[0]), order == null ? null : order.toString());
        } catch (Exception e) {
            CommonUtils.logError(e);
            return new ArrayList<T>();
        }
    }

    public void insert(T bean) {
        try {
            mContext.getContentResolver().insert(DaoSupport.getUri(bean.getClass()),
                    bean.toContentValues());
        } catch (Exception e) {
            CommonUtils.logError(e);
        }
    }

    public int update(T bean) {
        // Writes every value from toContentValues to the rows that match the bean's current
        // identity.
        return update(bean, bean.toContentValues(), null);
    }

    public int delete(T bean) {
        try {
            List<String> args = new ArrayList<String>();
            String where = identity(bean, null, args);
            return mContext.getContentResolver().delete(DaoSupport.getUri(bean.getClass()), where,
                    args.toArray(new String[0]));
        } catch (Exception e) {
            CommonUtils.logError(e);
            return 0;
        }
    }

    /** 把与 bean 标识相同、状态为 oldState 的行改为 newState */
    public int updateState(T bean, int oldState, int newState) {
        ContentValues values = new ContentValues();
        values.put("mState", newState);
        Map<String, String> state = new HashMap<String, String>();
        state.put("mState", String.valueOf(oldState));
        // Returns 0 when no row with this identity is in oldState, as well as on failure.
        return update(bean, values, state);
    }

    private int update(T bean, ContentValues values, Map<String, String> overrides) {
        try {
            List<String> args = new ArrayList<String>();
            String where = identity(bean, overrides, args);
            return mContext.getContentResolver().update(DaoSupport.getUri(bean.getClass()), values,
                    where, args.toArray(new String[0]));
        } catch (Exception e) {
            CommonUtils.logError(e);
            return 0;
        }
    }
}
