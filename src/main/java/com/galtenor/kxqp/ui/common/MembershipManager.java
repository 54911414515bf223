/*
 * Reads and writes membership state kept in SharedPreferences files: a billing level in
 * "extractInfo", a payment flag in "alipay" and a toggle in "private_toggle". checkMembership is
 * the central check. It treats a billing level above zero as active and stamps the time it last
 * saw that. Otherwise it sets "due_time" once more than an hour has passed since that stamp, and
 * hasExpired only reads that marker back. isMembership and isAllowed both go through
 * checkMembership, so calling either one also rewrites these stored fields. Instance methods are
 * reached through the lazily created singleton; the flag helpers are static.
 */
package com.galtenor.kxqp.ui.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.config.SpManager;
import com.galtenor.kxqp.swipe.StyleConfig;
import com.galtenor.kxqp.util.AdmobAwardUtil;

/**
 * 管理会员的类
 */
public class MembershipManager {
    private static MembershipManager sInstance = null;

    private MembershipManager() {

    }

    /**
     * Double-checked creation: the inner null test stops two threads that both passed the outer
     * test from each building an instance.
     */
    public static MembershipManager getInstance() {
        if (sInstance == null) {
            synchronized (MembershipManager.class) {
                if (sInstance == null) {
                    sInstance = new MembershipManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 设置支付宝支付会员标志位
     */
    public static void setAlipayFlag(Context context, int flag) {
        SharedPreferences alipaySp = context.getSharedPreferences("alipay", (Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS | 0x4));
        // commit() writes synchronously, so a read made right after this call in the same process
        // already sees the new flag.
        alipaySp.edit().putInt("flag", flag).commit();
    }
    public static boolean isAlipayFlagSet(Context context) {
        int flag = getAlipayFlag(context);
        // Only a stored value of exactly 1 counts; the default 0 and any other integer give false.
        return flag == 1;
    }

    public static int getAlipayFlag(Context context) {
        SharedPreferences alipaySp = context.getSharedPreferences("alipay", (Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS | 0x4));
       return alipaySp.getInt("flag", 0);
    }

    /**
     * 会员状态仍会被检查，但始终返回 true
     */
    public boolean isAllowed(Context context) {
        // The result of this test is thrown away, but evaluating it still runs checkMembership
        // with ad rewards included, so the stored VIP timestamp and expiry markers are refreshed
        // as a side effect.
        if (isMembership(context)
                || StyleConfig.getBannerStyle(context) == 0) {
        }
        return true;
    }

    /**
     * 是否付费会员
     */
    public boolean checkMembership(Context context, boolean includedAd) {
        boolean member = false;
        SharedPreferences extractInfo = context.getSharedPreferences("extractInfo", (Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS | 0x4));
        int vipLevel = extractInfo.getInt("gameCenterBillingType", 0);
        Log.d("MultipleUtil", "isMembership: gameCenterBillingType = " + vipLevel);
        // Any positive billing level counts as active; zero, the default when nothing is stored,
        // and negative values take the lapsed-check branch.
        if (vipLevel > 0) {
            //会员且没到期
            extractInfo.edit().putString("lastVipTime", (System.currentTimeMillis()) + "").commit();
            // Clearing both expiry keys makes hasExpired return false for as long as the member
            // stays active.
            extractInfo.edit().remove("due_time").commit();
            extractInfo.edit().remove("due_time_show_count").commit();
            SpManager.putInt2(context, "free_vip_sp", "user_no_use", 100);
        } else {
            String lastVipTime = extractInfo.getString("lastVipTime", "");
            if (!TextUtils.isEmpty(lastVipTime)) {
                //不为会员，时间差大于3600秒，则由过期会员
                if (Math.abs(System.currentTimeMillis() - Long.valueOf(lastVipTime)) > 3600000) {
                    extractInfo.edit().putBoolean("due_time", true).commit();
                } else {
                    extractInfo.edit().putBoolean("due_time", false).commit();
                }
            }
        }
        // Either a positive billing level or the payment flag is enough. An ad reward counts only
        // when the caller passes includedAd.
        member = vipLevel > 0 || isAlipayFlagSet(context);
        if (includedAd) {
            member = member || AdmobAwardUtil.isVip(context);
        }
        return member;
    }
    /**
     * Whether a VIP membership has lapsed: checkMembership found no VIP more than an hour after it
     * last saw one.
     */
    public static boolean hasExpired(Context context) {
        SharedPreferences extractInfo = context.getSharedPreferences("extractInfo", (Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS | 0x4));
        return extractInfo.getBoolean("due_time", false);
    }

    /**
     * 是否付费会员
     */
    public boolean isMembership(Context context) {
        return checkMembership(context, true);
    }

    public int getBillingType(Context context) {
        SharedPreferences extractInfo = context.getSharedPreferences("extractInfo", (Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS | 0x4));
        int vipLevel = extractInfo.getInt("gameCenterBillingType", 0);
        return vipLevel;
    }

    public int isToggleOn(Context context) {
        SharedPreferences extractInfo = context.getSharedPreferences("private_toggle", (Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS | 0x4));
        // Returns 1 when the key has never been written.
        int isOn = extractInfo.getInt("is_on", 1);
        return isOn;
    }
}
