/*
 * Wraps the AppsFlyer SDK and holds the event names and parameter keys that callers pass in. setup
 * starts the SDK with a conversion listener that only logs. trackEvent sends one named event with
 * a parameter map. Each event is built on a shared thread pool. There the map gets the device IP
 * and the VIP billing type, read from the multi-process "extractInfo" preferences, before it goes
 * to the SDK.
 */
package com.galtenor.kxqp.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.galtenor.cloneapp.GameUtilBuild;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Appsflyer {
    private static final String TAG = "Appsflyer";
    public static final String EVENT_COLD_LAUNCH = "cold_launch";//冷启动
    public static final String EVENT_HOT_LAUNCH = "hot_launch";//热启动
    public static final String EVENT_LAUNCH_APP = "launch_app";//启动应用
    public static final String EVENT_PAY_SUCCESS = "pay_success";//支付成功
    public static final String EVENT_SET_SECRET_ZONE = "set_secret_zone";//设置隐私空间


    public static final String EVENT_CLICK_SUGESTION_PAGE = "click_sugestion_page";//建议频道界面
    public static final String EVENT_CLICK_SECRET_ZONE = "click_secret_zone";//点击隐私空间
    public static final String EVENT_OPEN_ADVANCED_FEATURE_PAGE = "open_advanced_feature_page";//进入高级功能界面
    public static final String EVENT_CLICK_FAQ = "click_menu_faq";//点击常见问题
    public static final String EVENT_CLICK_POP_ONE_KEY_REPAIR = "click_pop_ one_key_repair";//弹窗一键修复
    public static final String EVENT_CLICK_POP_EDIT_THE_NAME = "click_pop_edit_the_name";//弹窗重命名
    public static final String EVENT_CLICK_POP_DESKTOP_ICONS = "click_pop_desktop_icons";//弹窗桌面图标
    public static final String EVENT_CLICK_POP_DELETE_APP = "click_pop_delete_app";//弹窗删除应用
    public static final String EVENT_CLICK_POP_RESTORE = "click_pop_restore";//弹窗还原
    public static final String EVENT_CLICK_POP_LOCATION_EDITOR = "click_pop_location_editor";//弹窗定位编辑
    public static final String EVENT_CLICK_POP_CONFIRM = "click_pop_confirm";//弹窗确认
    public static final String EVENT_CLICK_TASK_MANAGER = "click_menu_task_manager";//点击任务管理器
    public static final String EVENT_CLICK_GET_VIP = "click_menu_get_vip";//点击获取VIP
    public static final String EVENT_CLICK_GET_VIP_NOW = "click_get_vip_now";//点击立即获取
    public static final String EVENT_UPGRADE_AND_REMOVEAD = "click_upgrade_and_removead";//点击升级会员去广告
    public static final String EVENT_CLOSE_VIP_DIALOG = "close_vip_dialog";//关闭VIP弹窗
    public static final String EVENT_CLICK_SETTINGS = "click_menu_settings";//点击设置
    public static final String EVENT_CLOSE_AD = "close_ad";//关闭广告
    public static final String EVENT_ADD_APP = "add_app";//添加应用
    public static final String EVENT_LAUNCH_BY_SHORTCUT = "launch_by_shortcut";//通过快捷方式启动
    public static final String EVENT_CLICK_FEEDBACK = "click_menu_feedback";//点击意见反馈
    public static final String EVENT_CLICK_GRADE = "click_menu_grade";//点击评分
    public static final String EVENT_CLICK_GRADE_FEEDBACK = "click_grade_feedback";//点击意见反馈
    public static final String EVENT_CLICK_SUBMIT_FEEDBACK = "click_submit_feedback";//点击提交意见反馈

    public static final String KEY_UID = "space_index";
    public static final String KEY_APP_NAME = "appname";
    public static final String KEY_OTHER_NAME = "othername";
    public static final String KEY_PAY_TYPE = "pay_type"; // 用户充值方式
    public static final String KEY_SKU = "sku"; // 用户购买的商品
    public static final String KEY_VIP = "vip"; // 是否vip
    public static final String KEY_IP = "ip";
    public static final String KEY_IS_SURE = "is_sure";//是否勾选了我确定
    public static final String KEY_IS_ON = "is_on";//点击的是开还是关，按钮的状态
    public static final String KEY_GRADE_ISLOVE = "is_love";
    public static final String KEY_FEEDBACK_CONTENT = "feedback_content";
    public static final String KEY_FEEDBACK_CONTACT = "feedback_contact";

    private static final String DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /**
     * Shared pool for event sending, built by the first trackEvent call and reused by later calls.
     */
    private static ThreadPoolExecutor executor;

    public static void setup(Context context) {
        Log.d(TAG, "setup: ");
        // Each of the four callbacks only writes the conversion or attribution data to the debug
        // log, one key per line, and keeps nothing.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d(TAG, "onInstallConversionDataLoaded: key:" + attrName + " value:" + conversionData.get(attrName));
                }
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                Log.d(TAG, "onInstallConversionFailure: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet()) {
                    Log.d(TAG, "onAppOpenAttribution: key:" + attrName + " value:" + attributionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d(TAG, "onAttributionFailure: " + errorMessage);
            }
        };
        AppsFlyerLib.getInstance().setDebugLog(false);
        AppsFlyerLib.getInstance().init(DEV_KEY, conversionListener, context);
        // The cast needs context to be the Application object; passing an Activity throws
        // ClassCastException here.
        AppsFlyerLib.getInstance().startTracking((Application) context);
        AppsFlyerLib.getInstance().enableLocationCollection(true);
        AppsFlyerLib.getInstance().setCollectAndroidID(true);
        AppsFlyerLib.getInstance().setCollectIMEI(true);
    }

    /**
     * Returns at once; the event is completed and sent later on a pool thread. The pool keeps 5
     * core threads, grows to 10 and queues up to 30 tasks. With 10 busy threads and 30 waiting
     * tasks, the next execute is rejected, and the default policy throws
     * RejectedExecutionException to the caller.
     */
    public static void trackEvent(final Context context, final String eventName, final Map<String, Object> params) {
        if (executor == null) {
            executor = new ThreadPoolExecutor(5, 10, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(30));
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // When params is given, the caller's own map gets the ip and vip entries below,
                // because no copy is made.
                Map<String, Object> eventValue = params;
                if (params == null) {
                    eventValue = new HashMap<>();

                }
                eventValue.put(KEY_IP, GameUtilBuild.getIp());
                // Below API 11, mode 0 (private) is used because MODE_MULTI_PROCESS only exists
                // from API 11. From then on, multi-process mode rereads the file, so values
                // written by another process are seen.
                SharedPreferences sp = Build.VERSION.SDK_INT < 11 ? context.getSharedPreferences("extractInfo", 0) :
                        context.getSharedPreferences("extractInfo", Context.MODE_MULTI_PROCESS);
                // A missing billing type reads as 0, and that int is sent as the vip value.
                eventValue.put(Appsflyer.KEY_VIP, sp.getInt("gameCenterBillingType", 0));//是否vip
                AppsFlyerLib.getInstance().trackEvent(context, eventName, eventValue);
            }
        });
    }
}
