/*
 * Fetches ad control settings from a remote server on a background thread and hands them to an
 * AdvCtrlListener as a map of AdvCtrlBean. execute() first checks networkOk, which the caller
 * sets. It then POSTs a JSON array built from device values and parses the reply into beans keyed
 * by "statId,appId". Entries whose valid time has already passed are dropped.
 * StatisticsManager.sDebugMode chooses between the configurable serverUrl and the fixed production
 * URL.
 */
package com.galtenor.staticslio.advctrl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.staticslio.StatisticsManager;
import com.galtenor.staticslio.beans.AdvCtrlBean;
import com.galtenor.staticslio.util.NetworkHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvCtrlInfoTask extends BaseCtrlTask {

	public final int taskType = 2;
	/**
	 * Static and public, so it can be changed before execute(); postRequest uses it only while
	 * StatisticsManager.sDebugMode is set.
	 */
	public static String serverUrl = "http://10.0.0.95:8007/multiadctrol.php";
	private boolean resultOk = false;
	private AdvCtrlListener listener;

	private String requestUrl = "";
	private String requestBody = "";

	/**
	 * Starts false; unless the caller sets it true before execute(), the worker thread sends no
	 * request and reports onResult(null, false).
	 */
	public boolean networkOk = false;
	private int errorCode = -1;
	private Context context;

	public interface AdvCtrlListener {
		void onBegin();
		void onResult(Map<String, AdvCtrlBean> advCtrlMap, boolean resultOk);
	}

	/**
	 * The first run is scheduled one period after construction, and the delay is handed to the
	 * base task.
	 */
	public AdvCtrlInfoTask(Context context, long period, long delay) {
		super();
		init(context,"");
		this.context = context;
		setDelay(delay);
		setNextTime(System.currentTimeMillis() + period);
		if (NetworkHelper.isDebug())
			NetworkHelper.log("", "Adv ctrlInfo task constructed!:" + getTaskId());
	}

	/**
	 * Static, so it can parse a stored reply without a task. A JSONException stops the loop, and
	 * the entries gathered so far are still returned.
	 */
	public static Map<String, AdvCtrlBean> parseCtrlInfo(String jsonStr) {
		Map<String, AdvCtrlBean> advCtrlMap = new HashMap<>();
		try {
			JSONObject results = new JSONObject(jsonStr);
			JSONArray jsonArray = results.getJSONArray("");
			if (StatisticsManager.sDebugMode) {
				NetworkHelper.log("", "" + jsonArray.toString());
			} else {

				NetworkHelper.log("", "" + jsonArray.toString());
			}

			JSONObject jsonObj;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObj = (JSONObject) jsonArray.opt(i);
				// valid_time arrives in seconds and is kept in milliseconds; 0 is kept as 0, which
				// isStillValid treats as never expiring.
				long validTime = jsonObj.getLong("valid_time")*1000;
				String statId = jsonObj.getString("stat_id");
				String uploadCycle = jsonObj.getString("upload_cycle");
				String behav = jsonObj.getString("behav");
				String appId = jsonObj.getString("appid");
				if (TextUtils.isEmpty(statId)) {
					continue;
				}
				// A stat id of 2000 or more ignores the sent appid, so such entries are keyed as
				// "statId,0".
				if(Integer.parseInt(statId) >= 2000){
					appId = "0";
				}
				// 验证广告控制的有效期，如果早于当前时间则为无效
				if (!isStillValid(validTime)) {
					continue;
				}

				long l = Long.valueOf(uploadCycle);
				// uploadCycle以秒为单位，小于24则取30秒
				l =   l < 24 ? 1000 * 30 : l * 1000;

				if(!NetworkHelper.isEmpty(statId)){
					AdvCtrlBean advCtrlBean = new AdvCtrlBean(Integer.valueOf(appId), Integer.valueOf(statId), Integer.valueOf(behav),l, validTime);
					putIfValid(advCtrlMap, advCtrlBean);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return advCtrlMap;
	}

	/**
	 * Later entries with the same "statId,appId" key replace earlier ones. The time test repeats
	 * isStillValid, except that a valid time equal to now is still accepted here.
	 */
	private static void putIfValid(Map<String, AdvCtrlBean> advCtrlMap, AdvCtrlBean advCtrlBean) {
		AdvCtrlBean advCtrlBean1 = advCtrlMap.get(String.valueOf(advCtrlBean.getStatId() + "," + advCtrlBean.getAppId()));
		if (advCtrlBean == null || advCtrlBean.getValidTime() == 0 || advCtrlBean.getValidTime() >= System.currentTimeMillis()) {
			advCtrlMap.put(String.valueOf(advCtrlBean.getStatId() + "," + advCtrlBean.getAppId()), advCtrlBean);
			if (NetworkHelper.isDebug())
				NetworkHelper.log("",
						"StatId:" + advCtrlBean.getStatId() + ", validtime:" + advCtrlBean.getValidTime() + ", AppId:" + advCtrlBean.getAppId());
		}
	}

	private static boolean isStillValid(long validTime) {
		return validTime == 0 || validTime > System.currentTimeMillis();
	}

	/**
	 * Returns the body only on HTTP 200; any other status, or any exception, yields null, which
	 * execute() treats as a failed result.
	 */
	private String postRequest() {
		String response = null;
		String urlString;
		if (StatisticsManager.sDebugMode) {
			urlString = serverUrl;
			if (NetworkHelper.isDebug())
				NetworkHelper.log("", "" + serverUrl);
		} else {
			urlString = "http://stats.example/multiadctrol.php";
			if (NetworkHelper.isDebug())
				NetworkHelper.log("", "\u6b63\u5f0f\u534f\u8bae\uff1a" + urlString);
		}
		StringBuilder result = new StringBuilder();
		try {
			URL url = new URL(urlString + "");
			// Stores the final URL string in the task for later inspection.
			requestUrl = url.toURI().toString();
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-type", "application/json");
			conn.setRequestMethod("POST");
			conn.setReadTimeout(60*1000);
			conn.setConnectTimeout(60*1000);
			conn.connect();

			// The body is built after connect(); writing still works because doOutput was enabled
			// before connecting.
			requestBody = buildRequestBody();
			OutputStream os = conn.getOutputStream();
			os.write(requestBody.getBytes());
			os.flush();
			os.close();
			Log.d("", "getResponseCode = " + conn.getResponseCode());
			if (conn.getResponseCode() == 200) {// 200表示连接成功
				BufferedReader
						reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				// Lines are joined without separators, which is enough for parsing JSON.
				while ((line = reader.readLine()) != null) {
					result.append(line);
				}
				response = result.toString();
				Log.d("", "result = " + result.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
			Log.d("", "exception = " + e.getMessage());
		}
		return response;
	}


	/**
	 * Wraps one object of device fields in an array. If a put throws, the error is logged and the
	 * array is returned without that object.
	 */
	private String buildRequestBody() {
		JSONArray jSONArray = new JSONArray();
		JSONObject obj = new JSONObject();
		try {
			obj.put("android_id", StatisticsManager.sAndroidId);
			obj.put("isnew",StatisticsManager.isNewCtrol);
			obj.put("", NetworkHelper.getValue(context, ""));
			obj.put("", NetworkHelper.getValue(context, ""));
			obj.put("", NetworkHelper.getValue(context, "VersionCode"));
			jSONArray.put(obj);
		} catch (Exception e) {
			if (NetworkHelper.isDebug())
				NetworkHelper.log("", "getCtrInfo error:" + e);
		}
		return jSONArray.toString();
	}

	@Override
	public void execute() {
		if (NetworkHelper.isDebug())
			NetworkHelper.log("", "Execute advCtrlInfoTask!");
		// Each call starts a new thread, so both listener callbacks arrive off the caller's
		// thread.
		new Thread(""){
			@Override
			public void run() {
				Map<String, AdvCtrlBean> advCtrlMap = null;
				if (listener != null) {
					listener.onBegin();
				}
				if (networkOk) {
					String advCtrlInfo = postRequest();
					NetworkHelper.log("", "" + advCtrlInfo);
					if (NetworkHelper.isEmpty(advCtrlInfo)){
						resultOk = false;
					} else {
						resultOk = true;
						if (NetworkHelper.isDebug()){
							NetworkHelper.log("", "httpConnectedOK  advCtrlInfo:" + advCtrlInfo);
						}
						advCtrlMap = parseCtrlInfo(advCtrlInfo);
					}
					listener.onResult(advCtrlMap, resultOk);
				} else {
					if (NetworkHelper.isDebug())
						NetworkHelper.log("", "Get ctrl info network is not ok and quit");
					resultOk = false;
					listener.onResult(null, resultOk);
				}
			}
		}.start();

	}

	/**
	 * Must be set before execute(), since the worker calls onResult on it in both branches.
	 */
	public void setListener(AdvCtrlListener listener) {
		this.listener = listener;
	}
}
