/*
 * Keeps ordinary function data and its upload rules in a local SQLite database. Rows are saved
 * with a generated id and time, read back oldest first as PostBean objects, filtered to the
 * pending set by the current network type, and deleted once sent. saveCtrlMap replaces the rule
 * table as a whole and loadCtrlMap reads it back. beginUpdate and endUpdate wrap a caller's writes
 * in one transaction on the calling thread.
 */
package com.galtenor.staticslio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galtenor.staticslio.beans.BaseBean;
import com.galtenor.staticslio.beans.CtrlBean;
import com.galtenor.staticslio.beans.PostBean;
import com.galtenor.staticslio.util.AppInfoUtil;
import com.galtenor.staticslio.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 普通功能点数据（PostBean）与其上传规则（CtrlBean）的本地库。
 * 待发送的行：未放弃（isOld=0）、未发送成功，且当前网络满足其网络要求。
 */
public class DataStore {

    private static final String POSTS = "PostBean";
    private static final String CTRLS = "CtrlBean";
    /**
     * network<=? keeps rows whose required network type is at most the current one; example:
     * current type 2 matches rows with network 0, 1 or 2.
     */
    private static final String PENDING = "isOld=0 AND state<>" + BaseBean.STATE_POSTED
            + " AND network<=?";

    private final Context context;
    private final SQLiteOpenHelper helper;

    public DataStore(Context context) {
        this.context = context;
        // Version 1 with no upgrade steps; both tables are created on first open.
        helper = new SQLiteOpenHelper(context, "staticslio_posts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + POSTS + " (id TEXT PRIMARY KEY, funId INTEGER,"
                        + " data TEXT, state INTEGER, network INTEGER, retryCount INTEGER,"
                        + " dataOption INTEGER, isOld INTEGER, time INTEGER)");
                db.execSQL("CREATE TABLE " + CTRLS
                        + " (funId INTEGER PRIMARY KEY, intervalTime INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    private LinkedList<PostBean> query(String selection, List<String> args) {
        LinkedList<PostBean> beans = new LinkedList<PostBean>();
        Cursor c = null;
        try {
            c = helper.getReadableDatabase().query(POSTS, null, selection,
                    args == null ? null : args.toArray(new String[0]), null, null, "time");
            while (c.moveToNext()) {
                PostBean bean = new PostBean();
                bean.setId(c.getString(c.getColumnIndex("id")));
                bean.setmFunId(c.getInt(c.getColumnIndex("funId")));
                bean.setmData(c.getString(c.getColumnIndex("data")));
                // setmState and setLastTime write PostBean's mState and lastTime fields through
                // QueuedBean's reflection.
                bean.setmState(c.getInt(c.getColumnIndex("state")));
                bean.mNetwork = c.getInt(c.getColumnIndex("network"));
                bean.setmReTryCount(c.getInt(c.getColumnIndex("retryCount")));
                bean.setmDataOption(c.getInt(c.getColumnIndex("dataOption")));
                bean.mIsOld = c.getInt(c.getColumnIndex("isOld")) != 0;
                bean.setLastTime(c.getLong(c.getColumnIndex("time")));
                beans.add(bean);
            }
        } catch (Exception e) {
            // An error ends the reading; the rows read so far are still returned.
            CommonUtils.logError(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return beans;
    }

    private List<String> pendingArgs() {
        List<String> args = new ArrayList<String>();
        // The network type is always the first argument, so any selection built on PENDING must
        // add its own arguments after it.
        args.add(String.valueOf(AppInfoUtil.getNetworkType(context)));
        return args;
    }

    public PostBean findById(String id) {
        List<String> args = new ArrayList<String>();
        args.add(id);
        LinkedList<PostBean> beans = query("id=?", args);
        return beans.isEmpty() ? null : beans.getFirst();
    }

    /** key 为逗号分隔的功能 ID */
    public LinkedList<PostBean> loadByKey(String key) {
        List<String> ids = new ArrayList<String>();
        for (String id : key.split(",")) {
            // Example: " 3000, ,3001" gives ["3000", "3001"]; a key with no IDs returns an empty
            // list without a query, unlike an empty collection passed to loadByFunIds.
            if (id.trim().length() > 0) {
                ids.add(id.trim());
            }
        }
        return ids.isEmpty() ? new LinkedList<PostBean>() : loadByFunIds(ids);
    }

    /** 这些功能 ID 的待发送数据；集合为空时为全部待发送数据 */
    public LinkedList<PostBean> loadByFunIds(Collection<String> funIds) {
        List<String> args = pendingArgs();
        StringBuilder selection = new StringBuilder(PENDING);
        if (!funIds.isEmpty()) {
            selection.append(" AND funId IN (");
            for (String id : funIds) {
                // args already holds the network type, so the first ID gets "?" and later ones
                // ",?"; example: IDs 3000 and 3001 give "funId IN (?,?)" with args [type, "3000",
                // "3001"].
                selection.append(args.size() > 1 ? ",?" : "?");
                args.add(id);
            }
            selection.append(")");
        }
        return query(selection.toString(), args);
    }

    public LinkedList<PostBean> loadPending() {
        return query(PENDING, pendingArgs());
    }

    /** 已放弃重试的数据，取出后作为新数据重新发送 */
    public LinkedList<PostBean> loadExpired() {
        // The reset happens only in memory; the rows stay marked old until they are saved again.
        LinkedList<PostBean> beans = query("isOld=1", null);
        for (PostBean bean : beans) {
            bean.mIsOld = false;
            bean.setmReTryCount(0);
            bean.setmState(BaseBean.STATE_NORMAL);
        }
        return beans;
    }

    private ContentValues values(PostBean bean) {
        if (bean.getId() == null) {
            // The id and time are written back into the bean, so saving it again replaces the same
            // row instead of adding one.
            bean.setId(UUID.randomUUID().toString());
        }
        if (bean.getLastTime() == 0) {
            bean.setLastTime(System.currentTimeMillis());
        }
        ContentValues cv = new ContentValues();
        cv.put("id", bean.getId());
        cv.put("funId", bean.getmFunId());
        cv.put("data", bean.getmData());
        cv.put("state", bean.getmState());
        cv.put("network", bean.mNetwork);
        cv.put("retryCount", bean.getmReTryCount());
        cv.put("dataOption", bean.getmDataOption());
        cv.put("isOld", bean.mIsOld ? 1 : 0);
        cv.put("time", bean.getLastTime());
        return cv;
    }

    public void saveBean(PostBean bean) {
        try {
            // CONFLICT_REPLACE makes a save with an existing id overwrite that row.
            helper.getWritableDatabase().insertWithOnConflict(POSTS, null, values(bean),
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            CommonUtils.logError(e);
        }
    }

    public void updateRecord(PostBean bean) {
        try {
            // values runs before the id argument is read, so a bean without an id gets a fresh one
            // and matches no row.
            helper.getWritableDatabase().update(POSTS, values(bean), "id=?",
                    new String[]{bean.getId()});
        } catch (Exception e) {
            CommonUtils.logError(e);
        }
    }

    /** 发送成功的数据离开本地库 */
    public void markPosted(PostBean bean) {
        // The bean's state is set even if the delete fails.
        bean.setmState(BaseBean.STATE_POSTED);
        try {
            helper.getWritableDatabase().delete(POSTS, "id=?", new String[]{bean.getId()});
        } catch (Exception e) {
            CommonUtils.logError(e);
        }
    }

    public void beginUpdate() {
        // Must be followed by endUpdate on the same thread, since a SQLiteDatabase transaction
        // belongs to the thread that began it.
        helper.getWritableDatabase().beginTransaction();
    }

    /** 结束本线程的事务；没有事务时什么也不做 */
    public void endUpdate() {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (db.inTransaction()) {
            // Always marks the transaction successful, so the writes made since beginUpdate are
            // kept.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    public void close() {
        helper.close();
    }

    public void saveCtrlMap(Map<String, CtrlBean> map) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction: if any insert throws, endTransaction without setTransactionSuccessful
        // rolls back the delete, and the old rules stay.
        db.beginTransaction();
        try {
            db.delete(CTRLS, null, null);
            for (CtrlBean bean : map.values()) {
                ContentValues cv = new ContentValues();
                cv.put("funId", bean.getFunID());
                cv.put("intervalTime", bean.getIntervalTime());
                // The map's keys are ignored; funId comes from each bean, and a repeated funId
                // keeps the last one.
                db.insertWithOnConflict(CTRLS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public Map<String, CtrlBean> loadCtrlMap() {
        Map<String, CtrlBean> map = new HashMap<String, CtrlBean>();
        Cursor c = helper.getReadableDatabase().query(CTRLS, null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                // Indexes 0 and 1 rely on the column order funId, intervalTime from CREATE TABLE,
                // since all columns are queried.
                CtrlBean bean = new CtrlBean(c.getInt(0), c.getLong(1));
                map.put(String.valueOf(bean.getFunID()), bean);
            }
        } finally {
            c.close();
        }
        return map;
    }
}
