/*
 * Formats a statistics event as one string of nine "||"-joined fields and uploads it on a new
 * thread, with a numeric category taken from the event id. Each uploadStatic overload fills only
 * some of the slots and passes null for the rest.
 */
package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.staticslio.StatisticsManager;

/**
 * 日志打点工具类（编码）
 *
 */
public class EventReporter2 {

	/**
	 * 大数据统计编码类型
	 */
	public static int getStatCode(String statCode) {		
		// Null or empty gives 0; "490" gives 101, "483" gives 45, and any other non-empty value,
		// such as "100", gives 103.
		if(TextUtils.isEmpty(statCode))
        	return 0;
		if(statCode.equals("460") || statCode.equals("490")){
			return 101;
		}else if(statCode.equals("461")) {
			return 102;
		}else if(statCode.equals("483")) {
			return 45;
		}else if(statCode.equals("524")) {
			return 59;
		}else {
			return 103;
		}
	}
	
	/** 上传大数据统计事件 */
	public static void uploadStatic(Context context, String eventId, String eventType, String value) {
		// Arguments move by one slot here: eventType fills the appName position and value fills
		// the eventType position, while pkgName is null.
		uploadStaticAsync(context, eventId, null, eventType, value, null, null, null, null, null);
	}
	
	/** 上传大数据统计事件 */
	public static void uploadStatic(Context context, String eventId, String pkgName, String eventType, String value) {
		uploadStaticAsync(context, eventId, pkgName, eventType, value, null, null, null, null, null);
	}
	
	/** 上传大数据统计事件 */
	public static void uploadStatic(Context context, String eventId, String pkgName, String appName, String eventType, String statCode) {
		uploadStaticAsync(context, eventId, pkgName, appName, eventType, null, null, null, statCode, null);
	}
	
	/** 上传大数据统计事件 */
	public static void uploadStatic(Context context, String eventId, String pkgName, String appName, String eventType, String suppressType, String statCode) {
		uploadStaticAsync(context, eventId, pkgName, appName, eventType, suppressType, null, null, statCode, null);
	}
	
	/** 上传大数据统计事件，times 不参与上报 */
	public static void uploadStatic(Context context, String eventId, String pkgName, String appName, String eventType, String suppressType, String times, String statCode) {
		// times is accepted but null is sent in its slot.
		uploadStaticAsync(context, eventId, pkgName, appName, eventType, suppressType, null, null, statCode, null);
	}
	
	/**
	 * 在新线程中上传大数据统计事件，各字段以 "||" 拼接
	 */
	public static void uploadStaticAsync(final Context context, final String eventId, final String pkgName, 
			final String appName, final String eventType, final String suppressType, final String times, 
			final String extraInfo, final String statCode, final String statTypeCode) {
		// Each call starts its own thread, so uploads from separate calls have no guaranteed
		// order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				StringBuffer statBf = new StringBuffer();		
				// StringBuffer appends a null field as the text "null". With eventId "461" and
				// only pkgName "p" set, the result is
				// "461||p||null||null||null||null||null||null||null": nine fields and eight
				// separators.
				statBf.append(eventId).append("||");
				statBf.append(pkgName).append("||");
				statBf.append(appName).append("||");
				statBf.append(eventType).append("||");
				statBf.append(suppressType).append("||");
				statBf.append(times).append("||");
				statBf.append(extraInfo).append("||");
				statBf.append(statCode).append("||"); 
				statBf.append(statTypeCode);
				try {
					// The category comes from eventId, not from the statCode argument. A null or
					// non-numeric eventId makes Integer.valueOf throw; the exception is caught and
					// logged, so nothing is uploaded.
					StatisticsManager.getInstance(context).uploadStaticData(EventReporter2.getStatCode(eventId), Integer.valueOf(eventId), statBf.toString());
				}catch(Exception e) {
					Log.e("UploadstaticData", "statics error:"+e);
				}						
			}
		}).start();
	}
}
