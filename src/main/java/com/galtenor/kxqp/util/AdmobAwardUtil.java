/*
 * Copies reward-video VIP data from one JSON string saved in SpManager (file "admob_award", key
 * "server_info") into separate typed keys in the same file, and reads those keys back. The getters
 * return 0 or "" until parseAndSaveServerInfo has run on a stored string. After that, they return
 * the last values written. isVip also depends on the StyleConfig display style, not only on the
 * stored flag.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.config.SpManager;
import com.galtenor.kxqp.swipe.StyleConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析admobawardinfo
 *
 */
public class AdmobAwardUtil {

    /**
     * 从本地存储的服务器数据中取出admobawardinfo，并做存储
     * @return 默认false，是否存储成功
     */
    public static boolean parseAndSaveServerInfo(Context context){
        // Stays false when nothing is stored or when the stored text is not a JSON object.
        boolean result = false;
        String admobServerJson = SpManager.getString(context, "admob_award", "server_info", "");
        if(!TextUtils.isEmpty(admobServerJson)){
            Log.d("AdMobAwardUtil", "parsAdmobJson: serverInfo = " + admobServerJson);
            try {
                // Only this constructor can throw JSONException here. optString returns "" for a
                // missing key, and the isEmpty checks below use that to skip the write, so an
                // absent field keeps its earlier stored value.
                JSONObject jsonObject = new JSONObject(admobServerJson);
                String rawshowIcon = jsonObject.optString("showIcon");
                String rawVideoCounts = jsonObject.optString("watchedVideoCounts");
                String rawMaxVideos = jsonObject.optString("MaxVideos");
                String rawRules = jsonObject.optString("rules");
                String rawVideosForVip = jsonObject.optString("vidoesForVIP");
                String rawPendingDays = jsonObject.optString("pendingDays");
                String rawHasReceviedVIPDays = jsonObject.optString("hasReceviedVIPDays");
                String rawUsedCounts = jsonObject.optString("usedCounts");
                String rawEndTime = jsonObject.optString("vipEndTime");
                String rawVip = jsonObject.optString("vip");
                String rawIcon = jsonObject.optString("icon");

                if(!TextUtils.isEmpty(rawshowIcon)){
                    // optString turns a JSON number into text, so both 1 and "1" parse to 1. Text
                    // that is not a whole int, such as "1.0", makes parseInt throw
                    // NumberFormatException, which is not caught below; it reaches the caller, and
                    // the keys already written stay written.
                    int showIcon = Integer.parseInt(rawshowIcon);//是否展示图标
                    SpManager.putInt2(context, "admob_award", "show_icon", showIcon);
                }

                if(!TextUtils.isEmpty(rawVideoCounts)){
                    int watchedVideoCounts = Integer.parseInt(rawVideoCounts);//观看视频次数
                    SpManager.putInt2(context, "admob_award", "video_counts", watchedVideoCounts);
                }

                if(!TextUtils.isEmpty(rawMaxVideos)){
                    int maxVideos = Integer.parseInt(rawMaxVideos);//最大次数
                    SpManager.putInt2(context, "admob_award", "max_videos", maxVideos);
                }

                // Written with no emptiness check, so a reply without "rules" overwrites earlier
                // rules with "".
                SpManager.putString2(context, "admob_award", "rules", rawRules);

                if(!TextUtils.isEmpty(rawVideosForVip)){
                    int videosForVip = Integer.parseInt(rawVideosForVip);//观看多少次可以变成VIP
                    SpManager.putInt2(context, "admob_award", "videos_for_vip", videosForVip);
                }

                if(!TextUtils.isEmpty(rawPendingDays)){
                    int pendingDays = Integer.parseInt(rawPendingDays);//待领取天数
                    SpManager.putInt2(context, "admob_award", "pending_days", pendingDays);
                }

                if(!TextUtils.isEmpty(rawHasReceviedVIPDays)){
                    int hasRecivedVipDays = Integer.parseInt(rawHasReceviedVIPDays);//已领取VIP天数
                    SpManager.putInt2(context, "admob_award", "receved_vip_days", hasRecivedVipDays);
                }

                if(!TextUtils.isEmpty(rawUsedCounts)){
                    int usedCounts = Integer.parseInt(rawUsedCounts);//已使用次数
                    SpManager.putInt2(context, "admob_award", "used_counts", usedCounts);
                }

                if(!TextUtils.isEmpty(rawEndTime)){
                    int vipEndTime = Integer.parseInt(rawEndTime);//vip终止时间
                    SpManager.putInt2(context, "admob_award", "end_time", vipEndTime);
                }

                if(!TextUtils.isEmpty(rawVip)){
                    int isVip = Integer.parseInt(rawVip);//是否是vip
                    SpManager.putInt2(context, "admob_award", "is_vip", isVip);
                }

                if(!TextUtils.isEmpty(rawIcon)){
                    String iconUrl = rawIcon;//icon url
                    // The URL is stored as given, with no check of its form.
                    SpManager.putString2(context, "admob_award", "admob_award_icon", iconUrl);
                }

                // Set once the JSON parses, even if it held none of the expected fields.
                result = true;

            } catch (JSONException e) {
                // The failure is only printed; the method then returns false and nothing has been
                // written.
                e.printStackTrace();
            }
        }

        return result;
    }


    /**
     * 获取当前观看次数
     */
    public static int getVideoCounts(Context context){
        // Returns 0 until a parsed reply has held watchedVideoCounts.
        return SpManager.getInt(context, "admob_award", "video_counts", 0);
    }

    /**
     * 获取最大次数
     */
    public static int getMaxVideos(Context context){
        return SpManager.getInt(context, "admob_award", "max_videos", 0);
    }

    /**
     * 是否是admobvip
     */
    public static boolean isVip(Context context){
        // Both conditions must hold: display style 3 and a stored flag of exactly 1. A flag of 2,
        // or no flag at all, counts as not VIP.
        return StyleConfig.getDisplayStyle(context) == 3
                && SpManager.getInt(context, "admob_award", "is_vip", 0) == 1;
    }

    /**
     * 获取admobvip的描述rules
     */
    public static String getRules(Context context){
        // Returns "" before any parse, and also when the last reply had no rules.
        return SpManager.getString(context, "admob_award", "rules", "");
    }

    public static int getReceivedVipDays(Context context){
        return SpManager.getInt(context, "admob_award", "receved_vip_days", 0);
    }

    /**
     * Returns 0 until a reply has held pendingDays.
     */
    public static int getPendingDays(Context context){
        return SpManager.getInt(context, "admob_award", "pending_days", 0);
    }

}
