/*
 * Holds one app-list entry: package, name, icon, paths, a flag string, game identifiers, sort key,
 * download state, and optional advertising and update fields. The two main constructors fill the
 * identity fields, and the longer one also fills the advertising texts. The copy constructor
 * duplicates most of another entry, and other changes go through setters or the public fields.
 * isShortcut classifies the entry from its flag.
 */
package com.galtenor.kxqp.platforms;

import android.content.Context;
import android.graphics.Bitmap;

import java.math.BigInteger;

public class GaltenorAppInfo{
	private String appName;
	private String appPackageName;
	private Bitmap appIcon;
	private String iconPath;
	private String path;
	/**
	 * Text whose digits isShortcut parses; a null value also marks a shortcut.
	 */
	private String flag;
	private String gameType;
	private String gameId;
	private boolean isNew;		//增加是否是新安装的应用
	private boolean isAnima;
	private int playTime;
	private int appStatus;		//下载状态
	private int appProgress;		//百分比
    public int advIconIndex;    //广告所在坑
    public int appType;         //应用类型
    public int cid;             //广告id
    public String adp;          //内部跳转广告地址
    public String adt;          //广告标题
    public String getime;       //广告图标过期时间
    public String promsg;       //广告滚动信息
    public String proic;        //广告图标地址
    /*==========================================更新=======*/
    private int uid ;
    private boolean forceUpdate;
    private int size;
    private boolean arm64;
    /*==========================================*/
    
    private boolean isPreToList;			
    
    /**
     * Key strings only; nothing in this class reads them.
     */
    public static final String APP_COUNT = "pref_key_app_count";
    public static final String APP_SHORTCUT_COUNT = "pref_key_app_shortcut_count";
    public static final String APP_SHORTCUT_INSTALLED = "pref_key_shortcut_installed";
    public static final String APP_SHORTCUT_GAME_LIST_PRIORITY="pref_key_shortcut_game_list_priority";
    public static final String APP_SHORTCUT_GAME_NEVER_REMIND="pref_key_shortcut_games_never_remind";
    public static final String APP_SHORTCUT_CHANGED ="pref_key_shortcut_changed";
    /**
     * Set only by the constructors; no setter exists.
     */
    private long sortId;
    
    public int count;
    /**
     * count and rename are public, and no constructor or method here touches them.
     */
    public boolean rename;
    /**
     * Stored by the two main constructors but never read in this class.
     */
    private Context context;
    
    /**
     * Sets the same fields as the ten-argument constructor plus the five advertising strings.
     * advIconIndex, appType and cid stay 0.
     */
    public GaltenorAppInfo(Context context,String packageName, String name, Bitmap icon, 
    		String iconPath,String path,String flag,String type,String gid,long sortId,
    		String adt,String adp,String getime,String msg,String ic) {
        this.context=context;    
    	this.appPackageName = packageName;
        this.appName = name;
        this.appIcon = icon;
        this.iconPath = iconPath;
        this.path = path;      
        this.flag=flag;
        this.gameType = type;
        this.gameId = gid;
        this.sortId=sortId;
        this.adp=adp;
        this.adt=adt;
        this.getime=getime;
        this.promsg=msg;
        this.proic=ic;
    }
    /**
     * Leaves the advertising strings null and every numeric or boolean field at its default.
     */
    public GaltenorAppInfo(Context context,String packageName, String name, Bitmap icon, 
    		String iconPath,String path,String flag,String type,String gid,long sortId) {
        this.context=context;    
    	this.appPackageName = packageName;
        this.appName = name;
        this.appIcon = icon;
        this.iconPath = iconPath;
        this.path = path;      
        this.flag=flag;
        this.gameType = type;
        this.gameId = gid;
        this.sortId=sortId;
    }

    /**
     * Ignores its argument and leaves every field at its default. context and flag are therefore
     * null, and isShortcut reports true.
     */
    public GaltenorAppInfo(Context context) {
    }
    
    /**
     * Copies field by field from info; the bitmap reference is shared, not cloned. context, isNew,
     * isAnima, count, rename, advIconIndex, forceUpdate, size and arm64 are not copied and keep
     * their defaults.
     */
    public GaltenorAppInfo(GaltenorAppInfo info) {
        this.appPackageName = info.getAppPackageName();
        this.appName = info.getAppName();
        this.appIcon = info.getAppIcon();
        this.iconPath = info.getAppIconPath();
        this.path = info.getPath();
        this.flag=info.getFlag();
        this.playTime = info.getPlayTime();
        this.gameType = info.getGameType();
        this.gameId = info.getGameId();
        this.sortId=info.getSortId();
        this.playTime = info.getPlayTime();
        this.appStatus = info.getDownloadStatus();
        this.appProgress = info.getDownloadProgress();       
        this.appType=info.appType;
        this.cid=info.cid;
        this.adp=info.adp;
        this.adt=info.adt;
        this.getime=info.getime;
        this.promsg=info.promsg;
        this.proic=info.proic;
        this.isPreToList = info.isPreToList;
        this.uid = info.uid;
    }

    /**
     * A null flag counts as a shortcut. Otherwise every non-digit character is stripped, and the
     * remaining digits are read as a decimal number and tested against bit 0x100; "256" is a
     * shortcut, "255" is not.
     */
    public boolean isShortcut(){
    	if(flag==null) return true;
    	String digits = flag.replaceAll("[^0-9]", "");
    	if (digits.length()>0 && new BigInteger(digits).testBit(8)) return true;
    	else return false;
    }

    public boolean isNewApp() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	
	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setIcon(Bitmap appIcon) {
		this.appIcon = appIcon;
	}

	public void setIconPath(String appIconPath) {
		this.iconPath = appIconPath;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setPlayTime(int playTime) {
		this.playTime = playTime;
	}

	/**
	 * Read back through getDownloadStatus; setAppProgress pairs the same way with
	 * getDownloadProgress.
	 */
	public void setAppStatus(int status) {
		this.appStatus = status;
	}

	public void setAppProgress(int progress) {
		this.appProgress = progress;
	}

	public String getFlag() {
		return flag;
	}

	public int getPlayTime() {
		return playTime;
	}

	public String getAppName() { return appName; }

	public String getAppPackageName() { return appPackageName; }

	public Bitmap getAppIcon() { return appIcon; }

	/**
	 * getAppIconPath and getIconPath both return the same iconPath field.
	 */
	public String getAppIconPath() { return iconPath; }

	public String getIconPath() { return iconPath; }

	public String getPath() { return path; }

	public String getGameType() { return gameType; }

	public String getGameId() { return gameId; }

	public int getDownloadStatus() { return appStatus; }

	public int getDownloadProgress() { return appProgress; }
	
	public boolean isAnima() {
		return isAnima;
	}

	public void setIsAnima(boolean isAnima) {
		this.isAnima = isAnima;
	}
	
	public long getSortId(){
		return sortId;
	}
	public String getAdp() {
		return adp;
	}
	public int getCid() {
		return cid;
	}
	public String getAdt() {
		return adt;
	}
	public String getGetime() {
		return getime;
	}
	public String getPromsg() {
		return promsg;
	}
	public String getProic() {
		return proic;
	}
	public void setCid(int cid) {
		this.cid = cid;
	}
	public void setAdp(String adp) {
		this.adp = adp;
	}
	public void setAdt(String adt) {
		this.adt = adt;
	}
	public void setPromsg(String promsg) {
		this.promsg = promsg;
	}
	public void setProic(String proic) {
		this.proic = proic;
	}
	public void setGetime(String getime) {
		this.getime = getime;
	}	
	public boolean isPreToList() {
		return isPreToList;
	}

	public void setPreToList(boolean isPreToList) {
		this.isPreToList = isPreToList;
	}
	public int getUid() {
		return uid;
	}

	/**
	 * uid is the only one of the update fields that the copy constructor carries over.
	 */
	public void setUid(int uid) {
		this.uid = uid;
	}
	
	public int getAppSize() {
		return size;
	}

	public void setAppSize(int size) {
		this.size = size;
	}

	public boolean getForceUpdate() {
		return forceUpdate;
	}
	public void setForceUpdate(boolean force) {
		this.forceUpdate = force;
	}
	public boolean isArm64() {
		return arm64;
	}
	public void setArm64(boolean arm64) {
		this.arm64 = arm64;
	}	
}
