/*
 * Stores AdvCtrlBean rows through the content provider at getUri(): deleteAll clears them,
 * insertMapToDB writes each map value as one row and ignores the map keys, and queryDBToMap
 * rebuilds a map keyed by statId and appId.
 */
package com.galtenor.staticslio.daoimpl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.galtenor.staticslio.beans.AdvCtrlBean;
import com.galtenor.staticslio.dao.DaoSupport;
import com.galtenor.staticslio.utils.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdvCtrolImpl extends DaoSupport<AdvCtrlBean> {

    public AdvCtrolImpl(Context c) {
        super(c);
    }

    public int deleteAll() {
        int count = 0;
        try {
            // Null selection and arguments pass no filter to the provider; any exception is logged
            // and 0 is returned.
            count = mContext.getContentResolver().delete(this.getUri(), null, null);
        } catch (Exception e) {
            CommonUtils.logError(e);
        }

        return count;
    }

    public Uri insertMapToDB(Map<String, AdvCtrlBean> map) {
        Uri result = null;
        ContentResolver resolver = mContext.getContentResolver();
        // One try covers the whole loop, so the first failing insert stops the rest; the result is
        // the Uri of the last successful insert, or null for an empty or null map.
        try {
            Set<String> keys = map.keySet();
            Iterator<String> iter = keys.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                AdvCtrlBean bean = map.get(key);
                ContentValues values = new ContentValues();
                this.fillColumn(bean, values);
                result = resolver.insert(this.getUri(), values);
            }
        } catch (Exception e) {
            CommonUtils.logError(e);
        }

        return result;
    }

    public Map<String, AdvCtrlBean> queryDBToMap() {

        Map<String, AdvCtrlBean> map = new HashMap<String, AdvCtrlBean>();
        List<AdvCtrlBean> list = this.findAll();
        String key;
        if (list != null && list.size() > 0) {
            for (AdvCtrlBean item : list) {
                // For example statId 5 and appId 12 give "5,12"; a later row with the same pair
                // replaces the earlier one.
                key = String.valueOf(item.getStatId() + "," + item.getAppId());
                map.put(key, item);
            }
        } else {
            // No rows gives null rather than an empty map, so callers must check for null.
            map = null;
        }

        return map;
    }
}
