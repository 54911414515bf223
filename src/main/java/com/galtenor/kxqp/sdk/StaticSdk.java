/*
 * A lazily created singleton that holds a Context and configures the StatisticsManager library:
 * initBasicInfo passes the ids and channel through, then sets the product id, disables logging,
 * sets a 48-hour new-user window, sets a 6-second check period and disables saving to a file.
 */
package com.galtenor.kxqp.sdk;

import android.content.Context;

import com.galtenor.staticslio.StatisticsManager;

public class StaticSdk {
	/** 双开助手海外版product id */
	private static final int SHUANGKAI_OVERSEAS_ID = 5100;
	
	private Context mContext;
	public static StaticSdk instance = null;
	
	public StaticSdk(Context context){
		mContext = context;
	}
	
	/**
	 * The first context passed in is kept; later calls return the same instance, and the check is
	 * unsynchronized.
	 */
	public static StaticSdk getInstance(Context cxt){
		if(instance == null){
			instance = new StaticSdk(cxt);
		}
		return instance;
	}
	
	public void initBasicInfo(String bundleID, String conversionKey, String channel, int staticTime){
		StatisticsManager.initBasicInfo( bundleID, conversionKey, channel, staticTime);
		
		StatisticsManager.getInstance(mContext);
		
		StatisticsManager.getInstance(mContext).enableLog(false);
		StatisticsManager.getInstance(mContext).setProductId(SHUANGKAI_OVERSEAS_ID);
		// 在统计后台区分新老用户的时间界限
		StatisticsManager.getInstance(mContext).setNewUserValidTime(48*60*60*1000L);
        StatisticsManager.getInstance(mContext).setCheckPeriod(3*2*1000L, 2);
        StatisticsManager.getInstance(mContext).saveToFile(false);
	}
}
