package com.galtenor.cloneapp;

import android.graphics.drawable.Drawable;

/**
 * App entry that adds a drawable icon and a position to GameDetail.
 */
public class AppInfo extends GameDetail {

	/** 应用的图标 */
	public Drawable icon;
	
	public int position;

	public int gprc;
	public String adt;
	public String getime;
	public int origin;
	
	/**
	 * Passes every argument unchanged to GameDetail, in the same order.
	 */
	public AppInfo(String gameId, String version, String level, String gameName,
            String gameLib, int gameType, int flag, int cid, int netType) {
        super(gameId, version, level, gameName, gameLib, gameType, flag, cid, netType);
    }
}
