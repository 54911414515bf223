/*
 * Maps an entity class to its content URI and loads rows of that table back into entity objects.
 * Subclasses fix the entity type through their generic argument, which the constructor reads.
 */
package com.galtenor.staticslio.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.galtenor.staticslio.StatisticsManager;
import com.galtenor.staticslio.annotation.TableName;
import com.galtenor.staticslio.beans.BaseBean;
import com.galtenor.staticslio.utils.CommonUtils;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

/**
 * 按实体类型访问统计 ContentProvider 中的一张表；实体类型取自子类声明的泛型参数。
 */
public abstract class DaoSupport<T extends BaseBean> {

    protected Context mContext;
    private final Class<T> beanClass;

    @SuppressWarnings("unchecked")
    public DaoSupport(Context context) {
        mContext = context;
        // Needs a direct subclass with a concrete type argument, such as one declared extends
        // DaoSupport<StayTimeBean>; otherwise the cast to ParameterizedType or to Class fails.
        beanClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
    }

    /** content://authority/表名 */
    static Uri getUri(Class<?> bean) {
        // The class must carry @TableName; otherwise getAnnotation returns null and this throws.
        return Uri.parse("content://" + StatisticsManager.sAuthority + "/"
                + bean.getAnnotation(TableName.class).value());
    }

    public Uri getUri() {
        return getUri(beanClass);
    }

    /** 查询一张表，每一行经 fillField 还原为实体；出错时返回已读出的行 */
    static <B extends BaseBean> List<B> load(Context context, Class<B> bean, String selection,
            String[] args, String order) {
        List<B> list = new ArrayList<B>();
        Cursor cursor = null;
        try {
            // A null projection returns every column.
            cursor = context.getContentResolver().query(getUri(bean), null, selection, args, order);
            while (cursor != null && cursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
                // The table name is added to each row's values under TABLE_NAME before fillField
                // reads them.
                cv.put(BaseBean.TABLE_NAME, bean.getAnnotation(TableName.class).value());
                // newInstance needs an accessible no-argument constructor; an exception stops the
                // loop and keeps the rows already read.
                B item = bean.newInstance();
                item.fillField(cv);
                list.add(item);
            }
        } catch (Exception e) {
            CommonUtils.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public void fillColumn(T bean, ContentValues values) {
        values.putAll(bean.toContentValues());
        // The TABLE_NAME entry is dropped, so only column values are left.
        values.remove(BaseBean.TABLE_NAME);
    }

    public List<T> findAll() {
        return load(mContext, beanClass, null, null, null);
    }
}
