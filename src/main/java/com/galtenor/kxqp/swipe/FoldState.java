/*
 * Static helpers and shared flags for the fold and swipe screens. They keep a colon-joined list of
 * removed package names under the "delepak" key of the "deleRomm" preferences, cache one
 * "extractInfo" preferences handle, send an optional state broadcast, and launch the fold, faster
 * and add-game screens inside this app's own package. appendDeletedPackage writes the list that
 * getDeletedPackages splits back into an array.
 */
package com.galtenor.kxqp.swipe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;

import com.galtenor.cloneapp.VersionManager;
import com.galtenor.kxqp.platforms.AddGameActivity;

import java.util.Map;

public class FoldState {
	

	private static SharedPreferences extractPrefs;
	public static String stateDele = "state_dele";
	public static String stateNormal = "state_normal";
	public static boolean broadcastEnabled = false;
	public static int defaultMode = 2;
	public static int launchCount = 0;
	public static int launchFlags = 0;
	public static String currentState = stateNormal;
	public static Map<String, Point> pointCache = null;
	public static boolean initialized = false;
	
	/**
	 * Appends to the stored list without checking for duplicates: from nothing, adding "a" gives
	 * "a" and then adding "b" gives "a:b". commit() writes synchronously. On API 11 and later,
	 * MODE_MULTI_PROCESS lets the app's other processes reread the file.
	 */
	public static void appendDeletedPackage(String packageName, Context context) {
		SharedPreferences prefs = context.getSharedPreferences("deleRomm", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		String deletedPackages = prefs.getString("delepak", null);
		
		if (deletedPackages != null) {
			deletedPackages += ":" + packageName;
		} else {
			deletedPackages = packageName;
		}
		prefs.edit().putString("delepak", deletedPackages).commit();

	}

	/**
	 * Broadcasts only while broadcastEnabled is set, using the stateNormal string as the action.
	 * It returns that flag so the caller knows whether anything was sent.
	 */
	public static boolean sendStateBroadcast(Context context) {
		boolean broadcastEnabled = FoldState.broadcastEnabled;
		if (broadcastEnabled) {
			Intent deleIntent = new Intent(FoldState.stateNormal);
			context.sendBroadcast(deleIntent);
		}
		
		return broadcastEnabled;
	}

	public static void startFasterActivity(Context context) {
		Intent intent = new Intent(context, FasterActivity.class);
		if (Build.VERSION.SDK_INT >= 4) {
			intent.setPackage(context.getPackageName());
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}


	public static void startFoldActivity(Context context) {
		// setPackage limits this implicit action to this app, and FLAG_ACTIVITY_NEW_TASK lets a
		// non-Activity context start it.
		Intent intent = new Intent("show_fold");
		if (Build.VERSION.SDK_INT >= 4) {
			intent.setPackage(context.getPackageName());
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}


	/**
	 * The preferences of the first context passed are cached in a static field and returned on
	 * every later call, whatever context is given then.
	 */
	public static SharedPreferences getExtractPrefs(Context context) {
		if (extractPrefs == null) {
			extractPrefs = context.getSharedPreferences("extractInfo", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		}
		
		return extractPrefs;
	}
	
	public static String[] getDeletedPackages(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("deleRomm", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		String deletedPackages = prefs.getString("delepak", null);
		// Returns null, not an empty array, when nothing is stored; "a:b" gives {"a", "b"}.
		return deletedPackages == null ? null : deletedPackages.split(":");
	}
	
	public static void startAddGame(Context context) {
		SwipeView.startSplashService(context, true);
		VersionManager.getInstance().setContext(context);
		Intent intent = new Intent(context, AddGameActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A plain Context cannot override the transition, so the launch asks for no animation.
		// With an Activity, zoom_in and zoom_out are applied after startActivity, and only if both
		// exist, because getIdentifier returns 0 for a missing name.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
		if (Build.VERSION.SDK_INT >= 4) {
			intent.setPackage(context.getPackageName());
		}
		context.startActivity(intent);
		
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			int enterAnim = context.getResources().getIdentifier("zoom_in",
					"anim", context.getPackageName());
			int exitAnim = context.getResources().getIdentifier("zoom_out",
					"anim", context.getPackageName());

			if (enterAnim != 0 && exitAnim != 0) {
				activity.overridePendingTransition(enterAnim, exitAnim);
			}
		}
	}
}
