/*
 * Reads, formats and merges analytics records kept through AdvDaoSupport. findAll turns each
 * stored row into a "||"-separated line in mData whose fields depend on the function id, and
 * statistic rows also carry device identifiers and the network type. mergeDataToDB folds rows in
 * one state into matching rows in another: getPrimaryValue compares their ID column values,
 * inflateBean and setValue add counters by reflection over @Column fields, and the source row is
 * then deleted. updataDBState and deleteDataState move or remove rows by state, rewriting mState
 * on the bean around each call.
 */
package com.galtenor.staticslio.daoimpl;

import android.content.Context;
import android.text.TextUtils;

import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;
import com.galtenor.staticslio.beans.BaseBean;
import com.galtenor.staticslio.beans.MainNewsBean;
import com.galtenor.staticslio.beans.OperationPointBean;
import com.galtenor.staticslio.beans.StatisticBean;
import com.galtenor.staticslio.beans.StayTimeBean;
import com.galtenor.staticslio.beans.StreamBean;
import com.galtenor.staticslio.beans.StreamStayTimeBean;
import com.galtenor.staticslio.common.Counter;
import com.galtenor.staticslio.dao.AdvDaoSupport;
import com.galtenor.staticslio.utils.AppUtils;
import com.galtenor.staticslio.utils.CommonUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvDataImpl extends AdvDaoSupport<BaseBean> {

    private static final String TAG = "AdvDataImpl";
    /**
     * 8 * 1024 = 8192 characters, the cap getLimitLengthString applies to the comma-joined
     * stringKey1 list.
     */
    private static final int STRING_MAX_LENGTH = 8 * 1024;

    public AdvDataImpl(Context context) {
        super(context);
    }

    /**
     * Static, so it needs only a Context. The line has 28 fields and 27 "||" separators, with the
     * network type last and no trailing separator. Config values are read again on every call, and
     * null values appear as the text "null" through string concatenation.
     */
    public static StringBuffer generateDataOfStatisticBean(Context context,
            StatisticBean bean) {
        String appKey = AppUtils.getAppKey(context);
        String mainChannelId = CommonUtils.getConfigValue(context,
                "MainChId");
        String subChannelId = CommonUtils.getConfigValue(context,
                "SubChId");
        String versionCode = CommonUtils.getConfigValue(context,
                "VersionCode");
        String mIMEI = CommonUtils.getImei();
        String mAndroidID = CommonUtils.getAndroidId();
        String simSerial = CommonUtils.getSimSerial();

        StringBuffer buffer = new StringBuffer();

        // 功能 ID || 应用 Key || 主渠道号 || 子渠道号 || 版本号 || ...
        buffer.append(bean.getmFunId() + "||");
        buffer.append(appKey + "||");
        buffer.append(mainChannelId + "||");
        buffer.append(subChannelId + "||");
        buffer.append(versionCode + "||");

        buffer.append(CommonUtils.formatId(bean.getId()) + "||");
        buffer.append(bean.getPriKey1() + "||");
        buffer.append(bean.getPriKey2() + "||");
        buffer.append(bean.getPriKey3() + "||");
        buffer.append(bean.getPriKey4() + "||");

        buffer.append(bean.getIntKey0() + "||");
        buffer.append(bean.getIntKey1() + "||");
        buffer.append(bean.getIntKey2() + "||");
        buffer.append(bean.getIntKey3() + "||");
        buffer.append(bean.getIntKey4() + "||");

        buffer.append(bean.getIntKey5() + "||");
        buffer.append(bean.getIntKey6() + "||");
        buffer.append(bean.getIntKey7() + "||");
        buffer.append(bean.getIntKey8() + "||");
        buffer.append(bean.getIntKey9() + "||");

        buffer.append(bean.getLongKey1() + "||");
        buffer.append(bean.getLongKey2() + "||");
        buffer.append(bean.getStringKey1() + "||");
        buffer.append(bean.getStringKey2() + "||");

        // These three identifiers come from CommonUtils, not from the bean.
        buffer.append(mIMEI + "||");
        buffer.append(mAndroidID + "||");
        buffer.append(simSerial + "||");
        buffer.append(CommonUtils.getNetworkType(context));

        return buffer;
    }

    /*
     * @param oldStr : comma separated values, e.g. value,value,value
     * @return the string with its leading values dropped until it fits in STRING_MAX_LENGTH chars
     */
    private String getLimitLengthString(String oldStr) {

        /* 8K */
        if (oldStr.toCharArray().length > STRING_MAX_LENGTH) {
            // Each recursive call drops one leading value, so the oldest entries go first. For
            // example, 8190 old characters plus a comma and a 5-character value give 8196
            // characters, and everything up to the first comma is dropped.
            try {
                /* remove the first value up to the first comma */
                int index = oldStr.indexOf(",");
                // With no comma left, a single value longer than 8192 characters is returned
                // uncut.
                if (index < 0) {
                    return oldStr;
                }
                oldStr = oldStr.substring(index + 1);
                // The shortened string is checked again until it fits or no comma remains.
                oldStr = getLimitLengthString(oldStr);

            } catch (Exception e) {
                // On an exception, the string as trimmed so far is returned.
                e.printStackTrace();
            }
        }
        return oldStr;
    }

    /*
     * Merges value into the field mapped to column key: mState is skipped, lastTime/longKey2 are
     * overwritten, stringKey1 is appended, other non-ID numbers are added and ID fields are overwritten.
     */
    private BaseBean setValue(BaseBean currentBean, String key, Object value) {
        try {
            // getDeclaredFields sees only fields declared on the runtime class, so fields
            // inherited from a superclass are never matched here.
            Field[] fields = currentBean.getClass().getDeclaredFields();
            String colName = null;
            String valueItem = null;
            ID idAnnotation = null;

            for (Field f : fields) {
                f.setAccessible(true);
                Column columnAnn = f.getAnnotation(Column.class);
                if (columnAnn != null) {
                    colName = String.valueOf(columnAnn.value());
                } else {
                    colName = null;
                }

                // Column names are compared with key case-sensitively, while the special names
                // below are checked ignoring case.
                if (key != null && colName != null && colName.equals(key)) {
                    valueItem = String.valueOf(f.get(currentBean));
                    // A matching mState column is left unchanged, and the loop goes on to later
                    // fields.
                    if (!colName.equalsIgnoreCase("mState")) {
                        if (colName.equalsIgnoreCase("lastTime") || colName.equalsIgnoreCase("longKey2")) {
                            // These two columns are overwritten, not summed, and the loop
                            // continues instead of returning.
                            long longValue = Long.valueOf(value.toString());
                            f.set(currentBean, longValue);
                        } else if (colName.equalsIgnoreCase("stringKey1")) {
                            String newStr = value.toString();
                            if (!TextUtils.isEmpty(valueItem)) {
                                // Old and new values are joined by a comma, e.g. "a,b" plus "c"
                                // gives "a,b,c", then trimmed from the front to 8192 characters.
                                newStr = this.getLimitLengthString(valueItem + "," + newStr);
                            }
                            f.set(currentBean, newStr);
                        } else {
                            idAnnotation = f.getAnnotation(ID.class);
                            // Non-ID numeric columns act as counters: the incoming value is added,
                            // e.g. stored 3 plus 2 gives 5. Java int and long addition wraps on
                            // overflow.
                            if (idAnnotation == null) {
                                if (f.getType() == int.class) {
                                    int oldValue = Integer.parseInt(valueItem);
                                    int newValue = Integer.valueOf(value.toString());
                                    f.set(currentBean, oldValue + newValue);

                                } else if (f.getType() == long.class) {
                                    long oldValue = Long.parseLong(valueItem);
                                    long newValue = Long.valueOf(value.toString());
                                    f.set(currentBean, oldValue + newValue);

                                } else if (f.getType() == boolean.class) {
                                    boolean mBoolean = Boolean.parseBoolean(value.toString());
                                    f.set(currentBean, mBoolean);

                                } else {
                                    f.set(currentBean, value.toString());
                                }

                            } else {
                                // ID columns identify the record, so the incoming value replaces
                                // the old one.
                                if (f.getType() == int.class) {
                                    int newValue = Integer.valueOf(value.toString());
                                    f.set(currentBean, newValue);

                                } else if (f.getType() == long.class) {
                                    long newValue = Long.valueOf(value.toString());
                                    f.set(currentBean, newValue);

                                } else if (f.getType() == boolean.class) {
                                    boolean mBoolean = Boolean.parseBoolean(value.toString());
                                    f.set(currentBean, mBoolean);

                                } else {
                                    f.set(currentBean, value.toString());

                                }
                            }
                            // Returns after the first matching counter or ID field. Parse or type
                            // errors go to the catch and leave earlier changes in place.
                            return currentBean;

                        }
                    }
                }

            }

        } catch (Exception e) {
            // Failures are only printed; the caller still gets the bean.
            e.printStackTrace();
        }

        return currentBean;

    }

    /**
     * Walks the chain linked by getmNext, stamping each bean with state before deleting it, so
     * each bean keeps the new state afterwards. Returns the summed delete counts, or 0 for a null
     * start.
     */
    public int deleteDataState(BaseBean beanState, int state) {

        int num = 0;
        BaseBean selectBean = beanState;
        while (selectBean != null) {
            selectBean.setmState(state);
            num += this.delete(selectBean);
            selectBean = selectBean.getmNext();
        }

        return num;
    }

    @Override
    public List<BaseBean> findAll(BaseBean beanState) {
        // No stored rows gives null, whereas a function id that no branch handles gives an empty
        // list.
        List<BaseBean> beanStates = super.findAll(beanState);
        if (beanStates == null || beanStates.size() == 0) {
            return null;
        }

        List<BaseBean> returnList = new ArrayList<BaseBean>();
        String mAppKey = AppUtils.getAppKey(mContext);
        String mChannelId = CommonUtils.getConfigValue(mContext,
                "MainChId");
        String mSubId = CommonUtils.getConfigValue(mContext,
                "SubChId");
        String mVersion = CommonUtils.getConfigValue(mContext,
                "VersionCode");
        CommonUtils.getImei();
        CommonUtils.getAndroidId();
        CommonUtils.getSimSerial();
        int funId = beanState.getmFunId();
        // Each case casts every row to the bean class for that function id; a row of another class
        // throws ClassCastException, which is not caught here. Every line starts with function id,
        // app key, main and sub channel and version, and ends with lastTime.
        switch (funId) {
            case 3000: {

                for (BaseBean b : beanStates) {
                    OperationPointBean bean = (OperationPointBean) b;
                    StringBuffer data = new StringBuffer();
                    data.append(bean.getmFunId() + "||");
                    data.append(mAppKey + "||");
                    data.append(mChannelId + "||");
                    data.append(mSubId + "||");
                    data.append(mVersion + "||");

                    data.append(bean.getType() + "||");
                    data.append(bean.getCount() + "||");
                    data.append(bean.getLastTime());
                    bean.setmData(data.toString());
                    returnList.add(bean);
                }
                break;
            }

            case 3001: {
                for (BaseBean b : beanStates) {
                    StayTimeBean bean = (StayTimeBean) b;
                    StringBuffer data = new StringBuffer();
                    data.append(bean.getmFunId() + "||");
                    data.append(mAppKey + "||");
                    data.append(mChannelId + "||");
                    data.append(mSubId + "||");
                    data.append(mVersion + "||");

                    data.append(bean.getType() + "||");
                    data.append(bean.getStayTime() + "||");
                    data.append(bean.getLastTime());
                    bean.setmData(data.toString());
                    returnList.add(bean);
                }
                break;
            }

            // The 4000 and 4001 lines carry three bean fields before lastTime; the 3000, 3001 and
            // 4002 lines carry two.
            case 4000: {
                for (BaseBean b : beanStates) {
                    MainNewsBean bean = (MainNewsBean) b;
                    StringBuffer data = new StringBuffer();
                    data.append(bean.getmFunId() + "||");
                    data.append(mAppKey + "||");
                    data.append(mChannelId + "||");
                    data.append(mSubId + "||");
                    data.append(mVersion + "||");

                    data.append(bean.getActionType() + "||");
                    data.append(bean.getPosition() + "||");
                    data.append(bean.getNewsCount() + "||");
                    data.append(bean.getLastTime());
                    bean.setmData(data.toString());
                    returnList.add(bean);
                }
                break;
            }

            case 4001: {
                for (BaseBean b : beanStates) {
                    StreamBean bean = (StreamBean) b;
                    StringBuffer data = new StringBuffer();
                    data.append(bean.getmFunId() + "||");
                    data.append(mAppKey + "||");
                    data.append(mChannelId + "||");
                    data.append(mSubId + "||");
                    data.append(mVersion + "||");

                    data.append(bean.getActionType() + "||");
                    data.append(bean.getChannelId() + "||");
                    data.append(bean.getStreamCount() + "||");
                    data.append(bean.getLastTime());
                    bean.setmData(data.toString());
                    returnList.add(bean);
                }
                break;
            }

            case 4002: {
                for (BaseBean b : beanStates) {
                    StreamStayTimeBean bean = (StreamStayTimeBean) b;
                    StringBuffer data = new StringBuffer();
                    data.append(bean.getmFunId() + "||");
                    data.append(mAppKey + "||");
                    data.append(mChannelId + "||");
                    data.append(mSubId + "||");
                    data.append(mVersion + "||");

                    data.append(bean.getChannelId() + "||");
                    data.append(bean.getStayTime() + "||");
                    data.append(bean.getLastTime());
                    bean.setmData(data.toString());
                    returnList.add(bean);
                }
                break;
            }
            default:
                break;

        }

        // Checked after the switch; statistic rows get the longer line from
        // generateDataOfStatisticBean, which includes the device identifiers.
        if (funId == Counter.value) {
            for (BaseBean b : beanStates) {
                StatisticBean bean = (StatisticBean) b;
                bean.setmData(generateDataOfStatisticBean(mContext, bean).toString());
                returnList.add(bean);
            }
        }

        return returnList;

    }

    public List<String> getPrimaryValue(BaseBean currentBean, String key) {

        Field[] fields = currentBean.getClass().getDeclaredFields();
        List<String> valueList = new ArrayList<String>();
        for (Field f : fields) {
            f.setAccessible(true);
            ID idAnnotation = f.getAnnotation(ID.class);
            Column ca = f.getAnnotation(Column.class);
            if (idAnnotation != null && ca != null) {
                try {
                    if (!ca.value().equalsIgnoreCase(key)) {
                        valueList.add(String.valueOf(f.get(currentBean)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return valueList;
    }

    public BaseBean inflateBean(BaseBean toBean, BaseBean fromBean) {

        try {
            Field[] fields = fromBean.getClass().getDeclaredFields();
            for (Field f : fields) {
                f.setAccessible(true);
                Column columnAnn = f.getAnnotation(Column.class);
                String columnName = null;
                if (columnAnn == null) {
                    continue;

                } else {
                    columnName = String.valueOf(columnAnn.value());
                }
                if (columnName != null) {
                    String value = String.valueOf(f.get(fromBean));
                    Class fieldType = f.getType();
                    // Values that CommonUtils.isValidValue rejects for the field type are skipped,
                    // leaving toBean's field as it was.
                    if (!CommonUtils.isValidValue(value, fieldType)) {
                        continue;
                    }
                    // The text is parsed back to the field's primitive type, so setValue receives
                    // a boxed number or boolean.
                    if (fieldType == int.class) {
                        int intValue = Integer.parseInt(value);
                        toBean = (BaseBean) setValue(toBean, columnName,
                                intValue);

                    } else if (fieldType == long.class) {
                        long longValue = Long.parseLong(value);
                        toBean = (BaseBean) setValue(toBean, columnName,
                                longValue);

                    } else if (fieldType == boolean.class) {
                        boolean mBoolean = Boolean.parseBoolean(value);
                        toBean = (BaseBean) setValue(toBean, columnName,
                                mBoolean);

                    } else {
                        toBean = (BaseBean) setValue(toBean, columnName, value);
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return toBean;
    }

    /**
     * Looks up rows matching beanState in formState and in toState. If no toState rows exist, it
     * moves the formState rows to toState. Otherwise it folds each formState row into the toState
     * row whose ID values match and deletes the formState row. Returns true only when at least one
     * fold-and-delete succeeded.
     */
    public boolean mergeDataToDB(BaseBean beanState, int formState, int toState) {
        boolean isMerge = false;
        List<BaseBean> updateList = null;
        List<BaseBean> mergerList = null;
        Map<String, String> state = new HashMap<String, String>();
        state.put("mState", formState + "");
        updateList = this.findByPrimary(beanState, null, state);
        // The same map is reused for the second query, so it is cleared before the target state is
        // put in.
        state.clear();
        state.put("mState", toState + "");
        mergerList = this.findByPrimary(beanState, null, state);
        // Rows found only in toState, with nothing in formState, also fall through to return
        // false.
        if ((updateList == null || updateList.size() == 0)
                && (mergerList == null || mergerList.size() == 0)) {
            return isMerge;

        } else if (updateList != null && updateList.size() != 0) {
            if (mergerList == null || mergerList.size() == 0) {
                // nothing to merge with: move the rows to the target state
                for (BaseBean bean : updateList) {
                    // Each row needs at least one ID value besides mState; a row without one ends
                    // the method with false, after earlier rows may already have moved.
                    List<String> primaryKeyList = getPrimaryValue(bean, "mState");
                    if (primaryKeyList == null || primaryKeyList.size() == 0) {
                        return false;
                    }
                    bean.setmState(toState);
                    // The bean carries the new state and formState is passed as the old one.
                    // isMerge is not set in this branch, so the method returns false even after
                    // moving rows.
                    int mergerCount = this.updataDBState(bean, formState);
                    CommonUtils.logDebug(TAG, "mergeDataToDB "
                            + "  updataDBState  count=" + mergerCount);
                }
            } else {
                for (BaseBean fromBean : updateList) {
                    List<String> fromPrimaryKeyList = getPrimaryValue(fromBean,
                            "mState");
                    // break ends the outer loop, so later formState rows are not examined, while
                    // merges already done still count.
                    if (fromPrimaryKeyList == null
                            || fromPrimaryKeyList.size() == 0) {
                        // 合并失败
                        break;
                    }
                    for (BaseBean toBean : mergerList) {

                        List<String> toPrimaryKeyList = getPrimaryValue(toBean,
                                "mState");
                        if (toPrimaryKeyList == null
                                || toPrimaryKeyList.size() == 0) {
                            // 合并失败
                            return isMerge;
                        }
                        // Lists of different lengths cannot match, and they end the whole merge.
                        if (fromPrimaryKeyList.size() != toPrimaryKeyList.size()) {
                            // 合并失败
                            return isMerge;
                        } else {
                            boolean isEqual = true;
                            // Values are compared by position, ignoring case; a single mismatch
                            // makes the pair unequal.
                            for (int i = 0; i < toPrimaryKeyList.size(); i++) {
                                String from = fromPrimaryKeyList.get(i);

                                String to = toPrimaryKeyList.get(i);
                                if (!from.equalsIgnoreCase(to)) {
                                    isEqual = false;
                                }
                            }

                            if (isEqual) {
                                // fromBean takes toBean's state so the update is made with the
                                // target state, then gets its own state back so the delete removes
                                // the formState row. For example, a non-ID int column holding 3 in
                                // the formState row and 4 in the toState row makes the update
                                // carry 7.
                                int mState = fromBean.getmState();
                                fromBean.setmState(toBean.getmState());
                                fromBean = (BaseBean) this.inflateBean(fromBean,
                                        toBean);
                                this.update(fromBean);
                                fromBean.setmState(mState);
                                int deleteCount = this.delete(fromBean);
                                // A successful delete ends the search for this fromBean; a delete
                                // of zero rows stops the whole merge.
                                if (deleteCount != 0) {
                                    isMerge = true;
                                    break;

                                } else {
                                    return isMerge;
                                }

                            }
                        }
                    }

                }

            }

        }

        return isMerge;
    }

    /**
     * Sets the bean's state to oldState for the updateState call, passes the old and new states
     * explicitly, then restores the bean. For example, a bean in state 2 with oldState 1 is passed
     * in state 1 with arguments (1, 2) and ends back in state 2.
     */
    public int updataDBState(BaseBean bean, int oldState) {
        int currentState = bean.getmState();
        bean.setmState(oldState);
        int count = this.updateState(bean, oldState, currentState);
        bean.setmState(currentState);
        return count;
    }

}
