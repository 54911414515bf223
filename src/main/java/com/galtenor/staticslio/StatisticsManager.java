/*
 * Entry point of the statistics module, with one instance built on the application context. The
 * constructor records the first run time and reads device ids. It then has
 * OperateStatisticsManager reload the saved ad and feature rules, schedule uploads from them, and
 * queue fetches of fresh rules that wait until eight hours after the last fetch. Events go through
 * uploadBean into the local table, and feature data lines become queued PostBean tasks through
 * post. initBasicInfo has to run before the first getInstance, because the constructor derives
 * isNewCtrol from sIsNew.
 */
package com.galtenor.staticslio;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.staticslio.advctrl.AdvCtrlInfoTask;
import com.galtenor.staticslio.advctrl.CtrlInfoTask;
import com.galtenor.staticslio.beans.BaseBean;
import com.galtenor.staticslio.beans.PostBean;
import com.galtenor.staticslio.beans.StatisticBean;
import com.galtenor.staticslio.common.Counter;
import com.galtenor.staticslio.daoimpl.AdvDataImpl;
import com.galtenor.staticslio.util.NetworkHelper;
import com.galtenor.staticslio.utils.AppUtils;
import com.galtenor.staticslio.utils.CommonUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 统计入口。创建时启动 {@link OperateStatisticsManager}，按上次保存的控制规则安排上传，
 * 并提交广告与普通功能点控制规则的获取任务（距上次获取满周期时执行）。
 * 事件（StatisticBean）合并进统计表，按规则的上传周期或实时发送；普通功能点数据（PostBean）存入本地库后发送。
 */
public class StatisticsManager {

    private static final String TAG = "StatisticsManager";
    /** 控制规则的重新获取周期 */
    private static final long CTRL_PERIOD = 8 * 60 * 60 * 1000L;
    /**
     * Function ids for user info: 18 for a new user, 19 otherwise.
     */
    private static final int FUN_NEW_USER = 18;
    private static final int FUN_USER_DATA = 19;

    private static StatisticsManager instance;

    /**
     * Set by initBasicInfo and cleared by setNewUserValidTime, which never sets it back to true.
     */
    public static boolean sIsNew;
    public static boolean sDebugMode = false;
    /**
     * Filled by readDeviceIds; each id is null when it cannot be read.
     */
    public static String sAndroidId;
    public static String sImei;
    public static String sSimSerial;
    /** 控制规则请求中的新用户标记，1 为新用户 */
    public static int isNewCtrol;
    public static String sBundleId;
    /** 统计表 ContentProvider 的 authority */
    public static String sAuthority;
    public static String sChannel;

    private final Context context;
    private final SharedPreferences prefs;
    private final OperateStatisticsManager manager;
    private final AdvDataImpl advData;
    /**
     * A single thread, so resends scheduled by setCheckPeriod never overlap.
     */
    private final ScheduledExecutorService checker = Executors.newSingleThreadScheduledExecutor();
    /**
     * The current resend schedule; each call to setCheckPeriod replaces it.
     */
    private ScheduledFuture<?> check;

    public static void initBasicInfo(String bundleId, String providerAuthority, String channel,
            int isNew) {
        sBundleId = bundleId;
        sAuthority = providerAuthority;
        sChannel = channel;
        // Only 1 marks a new user; any other value gives false.
        sIsNew = isNew == 1;
    }

    public static synchronized StatisticsManager getInstance(Context context) {
        if (instance == null) {
            // Later calls return this instance and ignore their context.
            instance = new StatisticsManager(context.getApplicationContext());
        }
        return instance;
    }

    private StatisticsManager(Context context) {
        this.context = context;
        // The server setting routes the hosts of the collector and the control server.
        GameUtil.getServerDomain(context);
        prefs = context.getSharedPreferences("ctrl_sp_" + context.getPackageName(), Context.MODE_PRIVATE);
        // Written once, on the first run, with a synchronous commit. Later runs keep it, so
        // setNewUserValidTime measures from the first run.
        if (!prefs.contains("first_run_time")) {
            prefs.edit().putLong("first_run_time", System.currentTimeMillis()).commit();
        }
        readDeviceIds();
        // Derived from sIsNew as initBasicInfo left it; setNewUserValidTime updates it later.
        isNewCtrol = sIsNew ? 1 : 0;
        advData = new AdvDataImpl(context);
        manager = OperateStatisticsManager.getInstance(context);
        // Rules kept from the last run schedule the uploads until fresh ones come back.
        manager.refreshAdvCtrl(false);
        manager.refreshCtrl(false);
        manager.scheduleAdvUpload();
        manager.scheduleCtrlUpload();
        // The last ad-rule fetch time lives in the adv_sp_ file. The feature-rule time is read
        // from ctrl_sp_ under ctrl_last_get_time.
        long lastAdv = context.getSharedPreferences("adv_sp_" + context.getPackageName(), Context.MODE_PRIVATE)
                .getLong("ctrl_last_adv_time", 0L);
        // Each fetch task first waits firstWait, then repeats every CTRL_PERIOD.
        manager.loadAdvCtrl(new AdvCtrlInfoTask(context, firstWait(lastAdv), CTRL_PERIOD));
        manager.loadCtrl(new CtrlInfoTask(context,
                firstWait(prefs.getLong("ctrl_last_get_time", 0L)), CTRL_PERIOD));
    }

    /** 距上次获取满一个周期时再取 */
    private static long firstWait(long lastTime) {
        // If the last fetch was 3 hours ago, the wait is 5 h = 18,000,000 ms. A time of 0, meaning
        // never fetched, or a fetch older than 8 hours gives a negative sum, which is clamped to 0
        // so the fetch starts at once.
        return Math.max(0, lastTime + CTRL_PERIOD - System.currentTimeMillis());
    }

    @SuppressWarnings({"deprecation", "MissingPermission", "HardwareIds"})
    private void readDeviceIds() {
        sAndroidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Any exception here, such as a missing phone permission, leaves the id null instead of
        // failing construction.
        try {
            sImei = tm.getDeviceId();
        } catch (Exception e) {
            sImei = null;
        }
        try {
            sSimSerial = tm.getSimSerialNumber();
        } catch (Exception e) {
            sSimSerial = null;
        }
    }

    public void enableLog(boolean enable) {
        NetworkHelper.setDebug(enable);
    }

    public void setProductId(int productId) {
        // Stored in a static field, so it applies to every user of Counter.
        Counter.value = productId;
    }

    /** 首次运行后 validTime 毫秒内为新用户 */
    public void setNewUserValidTime(long validTime) {
        // With validTime 86,400,000 (one day) and a first run two days ago, the difference exceeds
        // validTime and sIsNew becomes false; within the day it keeps its value.
        if (System.currentTimeMillis() - prefs.getLong("first_run_time", 0L) > validTime) {
            sIsNew = false;
        }
        isNewCtrol = sIsNew ? 1 : 0;
    }

    /** times 个周期后开始，每 period 毫秒重发已放弃重试的普通数据 */
    public synchronized void setCheckPeriod(long period, int times) {
        if (check != null) {
            // cancel(false) lets a resend that is already running finish before the new schedule
            // takes over.
            check.cancel(false);
        }
        // With period 60,000 and times 3, the first resend runs after 180,000 ms. Each later one
        // runs 60,000 ms after the previous one finishes.
        check = checker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                manager.pollDbPosts();
            }
        }, period * times, period, TimeUnit.MILLISECONDS);
    }

    /** 日志是否另写入 files/staticslio.log */
    public void saveToFile(boolean save) {
        // Passing null turns file logging off.
        NetworkHelper.setLogFile(save ? new File(context.getFilesDir(), "staticslio.log") : null);
    }

    public boolean getDebugMode() {
        return sDebugMode;
    }

    /** 功能 ID||应用 Key||主渠道号||子渠道号||版本号|| */
    private String header(int funId) {
        // For funId 19 the result is "19||key||main||sub||version||". The trailing separator lets
        // callers append their fields directly.
        return funId + "||" + AppUtils.getAppKey(context) + "||"
                + CommonUtils.getConfigValue(context, "MainChId") + "||"
                + CommonUtils.getConfigValue(context, "SubChId") + "||"
                + CommonUtils.getConfigValue(context, "VersionCode") + "||";
    }

    /**
     * 合并一条事件：同一标识（id、priKey1..4）的未发送记录计数累加，否则新增一条。
     * 实时数据在控制规则取回后立即发送。
     */
    public void uploadBean(final StatisticBean bean) {
        manager.runSync(manager.new ManagedTask() {
            @Override
            protected void runTask() {
                // Each merge resets the state to STATE_NORMAL and stamps the current time before
                // the row is written.
                bean.setmState(BaseBean.STATE_NORMAL);
                bean.setLastTime(System.currentTimeMillis());
                List<BaseBean> rows = advData.findByPrimary(bean, null, null);
                // With no match, the bean is inserted. Otherwise only the first match is merged
                // through inflateBean and updated, and any further matches stay as they are.
                if (rows == null || rows.isEmpty()) {
                    advData.insert(bean);
                } else {
                    advData.update(advData.inflateBean(rows.get(0), bean));
                }
                NetworkHelper.log(TAG, "uploadBean " + bean.getId());
                // Only beans that shouldPostImmediately selects trigger a flush; the rest wait for
                // the scheduled upload.
                if (manager.shouldPostImmediately(bean)) {
                    manager.startFlush();
                }
            }
        });
    }

    /** 普通功能点数据：功能 ID 为 funId，数据行为 头部||typeCode||data */
    public void uploadStaticData(int typeCode, int funId, String data) {
        // typeCode 2, funId 5 and data "x" give "5||key||main||sub||ver||2||x".
        post(funId, header(funId) + typeCode + "||" + data);
    }

    /** 用户基本信息，新用户发往 newuser，其余发往 userdata */
    public void upLoadBasicInfoStaticData(String typeCode, String channel, boolean flag,
            String style, boolean isNew) {
        // The isNew argument chooses the id here, not sIsNew.
        int funId = isNew ? FUN_NEW_USER : FUN_USER_DATA;
        post(funId, header(funId) + typeCode + "||" + channel + "||" + (flag ? 1 : 0) + "||"
                + style + "||" + CommonUtils.getImei() + "||" + CommonUtils.getAndroidId() + "||"
                + CommonUtils.getSimSerial() + "||" + CommonUtils.getNetworkType(context));
    }

    /**
     * Each line becomes its own one-element list and its own task; nothing is batched here.
     */
    private void post(int funId, String line) {
        PostBean bean = new PostBean();
        bean.setmFunId(funId);
        bean.setmData(line);
        LinkedList<PostBean> beans = new LinkedList<PostBean>();
        beans.add(bean);
        manager.postTask(new PostQueuedTask(manager, beans));
    }
}
