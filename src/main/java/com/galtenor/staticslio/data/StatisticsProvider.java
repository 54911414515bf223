/*
 * Serves the statistics beans' tables through a ContentProvider backed by one SQLite database.
 * Each class in BEANS carries a TableName and Column annotations, and createSql turns them into
 * CREATE TABLE statements when the database is first opened. Every query, insert, update and
 * delete resolves its table through table(), which accepts only those bean tables. Insert and
 * update also strip the table-name entry that beans put into their ContentValues before writing.
 */
package com.galtenor.staticslio.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.TableName;
import com.galtenor.staticslio.beans.AdvCtrlBean;
import com.galtenor.staticslio.beans.BaseBean;
import com.galtenor.staticslio.beans.MainNewsBean;
import com.galtenor.staticslio.beans.OperationPointBean;
import com.galtenor.staticslio.beans.StatisticBean;
import com.galtenor.staticslio.beans.StayTimeBean;
import com.galtenor.staticslio.beans.StreamBean;
import com.galtenor.staticslio.beans.StreamStayTimeBean;

import java.lang.reflect.Field;

/**
 * 统计实体表的 ContentProvider（authority 为 包名.staticslioprovider）。
 * 地址 content://authority/表名；每张表由实体类的 {@link TableName} 与 {@link Column} 注解生成。
 */
public class StatisticsProvider extends ContentProvider {

    /**
     * Tables are created only when the database file is first made: onUpgrade does nothing and the
     * version stays 1, so a class added here gets no table in an existing database.
     */
    private static final Class<?>[] BEANS = {StatisticBean.class, OperationPointBean.class,
            StayTimeBean.class, MainNewsBean.class, StreamBean.class, StreamStayTimeBean.class,
            AdvCtrlBean.class};

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // No database is opened yet; the file is created, and onCreate below runs, on the first
        // getReadableDatabase or getWritableDatabase call.
        helper = new SQLiteOpenHelper(getContext(), "staticslio.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class<?> bean : BEANS) {
                    db.execSQL(createSql(bean));
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String createSql(Class<?> bean) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ")
                .append(bean.getAnnotation(TableName.class).value())
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        // Only fields declared on the bean itself are scanned, not inherited ones. String maps to
        // TEXT and every other type to INTEGER; for example TableName "t" with a String column "a"
        // and an int column "b" yields CREATE TABLE t (_id INTEGER PRIMARY KEY AUTOINCREMENT, a
        // TEXT, b INTEGER).
        for (Field field : bean.getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column != null) {
                sql.append(", ").append(column.value())
                        .append(field.getType() == String.class ? " TEXT" : " INTEGER");
            }
        }
        return sql.append(")").toString();
    }

    /** 只接受实体表，表名取自地址的最后一段 */
    private static String table(Uri uri) {
        String name = uri.getLastPathSegment();
        for (Class<?> bean : BEANS) {
            if (bean.getAnnotation(TableName.class).value().equals(name)) {
                return name;
            }
        }
        throw new IllegalArgumentException("Unknown table " + uri);
    }

    /** toContentValues 附带的表名不是数据列 */
    private static ContentValues columns(ContentValues values) {
        // Working on a copy leaves the caller's values untouched.
        ContentValues cv = new ContentValues(values);
        cv.remove(BaseBean.TABLE_NAME);
        return cv;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, columns(values));
        // SQLiteDatabase.insert returns -1 on failure, which is reported here as null; otherwise
        // the new _id is appended, so .../t becomes .../t/5.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), columns(values), selection,
                selectionArgs);
    }
}
