/*
 * Abstract record type for queued statistics items. Subclasses supply retry count, post state,
 * function id, payload text, a link to a next item, a timestamp and a data-handling option through
 * the abstract accessors. The concrete methods map fields marked with Column to and from
 * ContentValues by reflection: toContentValues writes the class's TableName under the TABLE_NAME
 * key and each Column field as a string, and fillField reads such a set back, parsing each string
 * by field type. The constants name the post states, the data-handling codes and a two-bit mode
 * kept in the top of a function id.
 */
package com.galtenor.staticslio.beans;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;
import com.galtenor.staticslio.annotation.TableName;

import java.lang.reflect.Field;

public abstract class BaseBean {

    /**
     * ContentValues key that carries the TableName annotation value next to the column values.
     */
    public static final String TABLE_NAME = "TableName";

    public static String class_id;
    private static final String TAG = "BaseBean";

    public static final int MAX_RETRY_COUNT = 3;

    /**
     * 0xC0 << 24 is 0xC0000000, the top two bits of an int; MODE_SHIFT of 30 is where that two-bit
     * field starts.
     */
    public static final int MODE_MASK = 0xC0 << 24;
    public static final int MODE_SHIFT = 30;

    /**
     * Post states kept through getmState/setmState; send in the connect handle sets
     * STATE_POSTFAILED when sendData throws.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_POSTING = 1;
    public static final int STATE_POSTFAILED = 2;
    public static final int STATE_POSTED = 3;
    public static final int STATE_POST_ERROR_DECODE = 4;

    /**
     * Codes for getmDataOption; 3 has both the 1 and 2 bits set, matching encode plus zip.
     */
    public static final int DATAHANDLECODE_NONE = 0;
    public static final int DATAHANDLECODE_ZIP = 1;
    public static final int DATAHANDLECODE_ENCODE = 2;
    public static final int DATAHANDLECODE_ENCODE_ZIP = 3;


    public abstract int getmReTryCount();

    public abstract void setmReTryCount(int retryCount);

    public abstract int getmState();

    public abstract BaseBean getmNext();

    public abstract int getmFunId();

    public abstract String getmData();

    public abstract void setmState(int preparing);

    public abstract void setmNext(BaseBean mNextBean);

    public abstract void setmFunId(int mFunId);

    public abstract void setmData(String mData);

    public abstract int getTypeID();

    public abstract long getLastTime();

    public abstract void setLastTime(long time);

    public abstract int getmDataOption();

    public abstract void setmDataOption(int dataHandleCode);

    private int appId;

    public boolean forbid = false;

    /**
     * Clears the two mode bits; for example 0x40000005 & 0x3FFFFFFF gives 5, and an id with the
     * top bit set comes back non-negative.
     */
    public static int getRealId(int funid) {
        return funid & (~BaseBean.MODE_MASK);
    }

    public boolean isNewBehave() {
        return false;
    }

    /*
    for table data method
     */

    /**
     * 字段的填充
     *
     * @param cv {@link ContentValues}
     */
    public void fillField(ContentValues cv) {
        //check table
        TableName tb = this.getClass().getAnnotation(TableName.class);
        // A missing annotation or a mismatched table name is only logged; filling goes on anyway.
        if (tb == null || !TextUtils.equals(cv.getAsString(BaseBean.TABLE_NAME), tb.value())) {
            Log.e(TAG, "fillField: no table " + tb + "\t" + cv.getAsString(BaseBean.TABLE_NAME));
        }

        //fill the filelds which have the {@link Column} annotation
        try {
            // getDeclaredFields covers only fields declared by the concrete class, not those
            // inherited from BaseBean or any intermediate class.
            Field[] fields = this.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                Column clm = field.getAnnotation(Column.class);

                if (clm != null) {
                    // Every value is read as a string and parsed by field type; a null or
                    // unparsable value for an int, long or float field throws, and the catch below
                    // then ends the loop, leaving later fields unchanged, while boolean fields
                    // just become false.
                    String index = cv.getAsString(clm.value());

                    if (field.getType() == int.class) {
                        field.set(this, Integer.parseInt(index));
                    } else if (field.getType() == long.class) {
                        field.set(this, Long.parseLong(index));
                    } else if (field.getType() == float.class) {
                        field.set(this, Float.parseFloat(index));
                    } else if (field.getType() == boolean.class) {
                        field.set(this, Boolean.parseBoolean(index));
                    } else {
                        // Any other type, including String, gets the raw string; a field whose
                        // type cannot hold a String makes set throw.
                        field.set(this, index);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "fillField: " + e);
        }


    }

    /**
     * 通过注解将类中声明的表名及字段与数据库中的表与字段进行映射
     *
     * @return {@link ContentValues}
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();

        //set table name
        TableName tb = this.getClass().getAnnotation(TableName.class);
        if (tb != null) {
            cv.put(BaseBean.TABLE_NAME, tb.value());
        }

        //create content values for those fildes which have with{@link Column}
        Field[] fields = this.getClass().getDeclaredFields();

        for (Field field : fields) {
            field.setAccessible(true);
            Column clm = field.getAnnotation(Column.class);

            if (clm != null) {
                String column = clm.value();
                try {
                    // String.valueOf turns every value, null included, into text, so the
                    // ContentValues holds strings only and a null field becomes the text null.
                    String index = String.valueOf(field.get(this));
                    ID id = field.getAnnotation(ID.class);
                    if (id != null && id.isPrimaryKey()) {
                        cv.put(column, index);
                    } else {
                        cv.put(column, index);
                    }


                } catch (Exception e) {
                    // A failed read skips just this column; the remaining fields are still added.
                    e.printStackTrace();
                }
            }
        }

        return cv;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public boolean isForbid() {
        return forbid;
    }

    public void setForbid(boolean forbid) {
        this.forbid = forbid;
    }
}
