/*
 * Serializable record for one app or game entry, kept in public fields with a few accessors. It
 * holds identifiers, download and storage details, checksums, notification text and ordering
 * fields. Callers either assign fields after the empty constructor or use one of three
 * constructors that set larger and larger subsets.
 */
package com.galtenor.cloneapp;

import java.io.Serializable;

public class GameDetail implements Serializable{

	public String gameId;
	public String gameLib;
	public String gameName;
	public String url;
	public int gameType;
	public int netType;
	public String savePath;
	public String version;
	public String level;
	public String forceUpdate;
	public String iconPath;
	public int cid;
	public String cfgPath;
	public boolean patch;
	public String omd5;
	public String nmd5;
	public String dmd5;
	public boolean autodl;
	public String notifyTitle;
	public String notifyMsg;
	public int flag;
	public String extraInfo;
	public int sid;
	public String appProvider; // 厂商
	public String extraData;
	public long size;
	public String sortLetters;
	public boolean isAd; //是否广告
	public int orderIndex;
	public int priority;
	public boolean hidden;
	public int rankNo;
	public int gameTime;
	public int uid;
	public String versionCode;
	public int status;
	public String time;
	
	/**
	 * Leaves every field at its Java default (null, 0 or false) for callers that assign fields one
	 * by one.
	 */
	public GameDetail(){
		
	}
	
	/**
	 * Sets only identity, type and network fields; url, savePath, size and the rest keep their
	 * defaults.
	 */
	public GameDetail(String gameId, String version, String level, String gameName, String gameLib, int gameType,
			int flag, int cid, int netType) {
		super();
		this.gameId = gameId;
		this.version = version;
		this.level = level;
		this.gameName = gameName;
		this.gameLib = gameLib;
		this.gameType = gameType;
		this.flag = flag;
		this.cid = cid;
		this.netType = netType;
	}

	/**
	 * The int size is widened into the long field. autodl and flag are assigned their default
	 * values explicitly, and the patch and checksum fields stay unset.
	 */
	public GameDetail(String gameId, String gameLib, String gameName, String url, int gameType, int netType,
			String savePath, String cfgPath,int size, String version, String level, 
			String forceUpdate, String icon, int cid) {
		super();
		this.gameId = gameId;
		this.gameLib = gameLib;
		this.gameName = gameName;
		this.url = url;
		this.gameType = gameType;
		this.netType = netType;
		this.savePath = savePath;
		this.cfgPath = cfgPath;
		this.size = size;
		this.version = version;
		this.level = level;
		this.forceUpdate = forceUpdate;
		this.iconPath = icon;
		this.cid = cid;
		autodl = false;
		flag = 0;
	}

	/**
	 * Full form: sets every field of the previous constructor plus the patch flag, three
	 * checksums, auto-download, flag and notification text.
	 */
	public GameDetail(String gameId, String gameLib, String gameName, String url, int gameType, int netType,
			String savePath, String cfgPath, long size, String version, String level, 
			String forceUpdate, String icon, int cid, boolean patch, String omd5, String nmd5, String dmd5,
			boolean autodl, int flag, String notifyTitle, String notifyMsg) {
		super();
		this.gameId = gameId;
		this.gameLib = gameLib;
		this.gameName = gameName;
		this.url = url;
		this.gameType = gameType;
		this.netType = netType;
		this.savePath = savePath;
		this.cfgPath = cfgPath;
		this.size = size;
		this.version = version;
		this.level = level;
		this.forceUpdate = forceUpdate;
		this.iconPath = icon;
		this.cid = cid;
		this.patch = patch;
		this.omd5 = omd5;
		this.nmd5 = nmd5;
		this.dmd5 = dmd5;
		this.autodl = autodl;
		this.flag = flag;
		this.notifyTitle = notifyTitle;
		this.notifyMsg = notifyMsg;
	}

	public String getGameLib() {
		return gameLib;
	}

	public void setSortLetters(String sortStr) {
		this.sortLetters = sortStr;
	}

	public String getSavePath() {
		return savePath;
	}

	public boolean isAd() {
		return isAd;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	/**
	 * Omits extraInfo, extraData, orderIndex, priority, hidden, rankNo, uid, versionCode, status
	 * and time, so two entries can print alike yet differ.
	 */
	@Override
	public String toString(){
		return "GameDetail [gameId=" + gameId + ", gameLib=" + gameLib + ", gameName=" + gameName + ", url=" + url + ", gameType=" + gameType
				+ ", nettype=" + netType + ", savePath=" + savePath + ", size=" + size + ", version=" + version + ", level=" + level
				+ ", forceUpdate=" + forceUpdate + ", icon=" + iconPath + ", cid=" + cid + ", cfgPath=" + cfgPath + ", patch=" + patch + ", omd5=" + omd5 + ", nmd5=" + nmd5 
				+ ", dmd5=" + dmd5 + ", autodl=" + autodl + ", notifyTitle=" + notifyTitle + ", notifyMsg=" + notifyMsg + ", flag=" + flag 
				+ ", sid=" + sid + ", gameTime=" + gameTime + ", appProvider=" + appProvider
				+ ", sortLetters=" + sortLetters + ", isAd=" + isAd + "]";
	}
}
