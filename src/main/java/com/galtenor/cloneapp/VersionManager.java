/*
 * Keeps per-user lists of cloned apps as flat XML files (app_list.config, app_list<uid>.config)
 * and fetches server-side settings for the app. Each list is a listpack root holding one
 * self-closing glist element per app. Entries are added, edited and removed by searching and
 * splicing the raw text, and read back through XmlPullParser into AppInfo or GaltenorAppInfo
 * objects. Every full write goes to a temporary file that is then renamed over the list while
 * fileLock is held; some writes are instead posted to a Handler and finish later. The network
 * methods build GET or POST URLs from channel, version and device fields and store the parsed
 * replies in SharedPreferences. setContext must run first, because nearly every method reads the
 * context field or the static pkgFlags map that it creates.
 */
package com.galtenor.cloneapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.galtenor.kxqp.ads.InitFactory;
import com.galtenor.kxqp.config.SpManager;
import com.galtenor.kxqp.launcher.RemoteServiceProxy;
import com.galtenor.kxqp.pay.helper.PayHelper;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.swipe.GameListManager;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.ui.common.MembershipManager;
import com.galtenor.kxqp.util.AesUtil;
import com.galtenor.kxqp.util.PermissionUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Used as one shared instance from getInstance. The SwipeConfig callback onResult is implemented
 * as an empty method.
 */
public class VersionManager implements SwipeConfig {

	/**
	 * Created lazily on the first call to getInstance and kept for the life of the process.
	 */
	private static VersionManager instance = null;

	private static String defaultHost = "http://folder.service.example";
	/**
	 * Base host for genuser.php in fetchUid when GameUtil reports no server domain.
	 */
	private static String fallbackHost = "http://folder.service.example";
	/**
	 * Key handed to PayHelper.xorDecode to turn the queryVipPrice reply into text.
	 */
	private static String cipherKey = "YOUR_CIPHER_KEY";
	public static String actionSuffix = ".action.dlist";

	public static int STATUS_IDLE = 0;
	public static int STATUS_INSTALLED = 1;
	public static int STATUS_DOWNLOADING = 2;
	public static int STATUS_PAUSED = 3;
	public static int STATUS_WAITING = 4;
	public static int STATUS_INSTALLING = 5;

	/**
	 * When a GameDetail has no url, gpath is set to this null, and string concatenation then
	 * writes the four letters null into the gpath attribute.
	 */
	public static final String emptyValue = null;

	public static boolean fallbackFlag = false;
	public static boolean extraFlag = false;
	public final boolean forceLocal = false;
	/**
	 * While true, getPackageDirName returns the shared dygameres.apps name rather than this app's
	 * package name, so savePath checks and the external app directory point at the shared folder.
	 */
	public static boolean useSharedResDir = true;
	private boolean loaded = false;

	public static int MODE_NONE = 0;
	public static int MODE_SINGLE = 1;
	/**
	 * notifyAppStatus compares its type argument with this value to decide whether pkg carries a
	 * version after a slash.
	 */
	public static int MODE_PACKAGE_VERSION = 2;

	/**
	 * Static set, kept as a map, of package names whose value is always true; only presence
	 * matters to hasOpenedFlag. It stays null until the first setContext, which creates it and
	 * fills it from the internal list. postAddApp and editAppEntryInFile add names, and both
	 * remove methods take them out.
	 */
	private static Map<String, Boolean> pkgFlags = null;

	/**
	 * isBlockedPackage scans this array with exact equality. A few names appear twice, which
	 * changes nothing for that scan.
	 */
	private static final String[] blockedPackages = { "com.whatsapp",
		"com.facebook.orca", "com.facebook.katana", "com.qzone",
		"com.supercell.clashofclans", "com.tencent.qq.kddi",
		"com.weiboyi.hermione", "com.happyelements.AndroidAnimal",
		"jp.naver.line.android", "com.supercell.clashofclans", "com.bbm",
		"com.instagram.android", "kik.android", "com.supercell.clashroyale",
		"com.snapchat.android", "com.viber.voip", "com.zing.zalo",
		"com.bsb.hike", "com.cmcm.whatscall", "org.telegram.messenger",
		"com.hcg.cok.gp", "com.sgiggle.production", "com.skype.raider",
		"com.madhead.chronosgate", "com.twitter.android",
		"com.supercell.boombeach", "com.beetalk", "com.UCMobile.intl",
		"com.grindrapp.android", "com.google.android.youtube",
		"com.olacabs.customer", "com.google.android.gm", "com.uc.browser.en",
		"com.tencent.mobileqq", "com.ifreetalk.ftalk", "com.immomo.momo",
		"com.keramidas.TitaniumBackup", "com.eg.android.AlipayGphone",
		"com.tencent.qqlite", "com.jiabin.xiaozhu", "com.sina.weibo",
		"com.tencent.karaoke", "com.taobao.fleamarket",
		"com.tencent.minihd.qq", "com.soft.blued", "com.baidu.netdisk",
		"com.sgiggle.production", "com.tencent.mobileqqi",
		"com.i428.findthespy2", "com.wuba.huoyun", "com.p1.mobile.putong",
		"com.smile.gifmaker", "com.jingdong.app.mall",
		"com.supercell.clashofclans.wdj", "com.alimama.moon",
		"com.supercell.clashofclans.kunlun", "com.duowan.mobile" };

	/**
	 * Static guard for queryAdSwitcherConfig. A call that finds it set returns at once, and the
	 * query clears it after parsing, including after a caught exception.
	 */
	private static boolean adQuerying = false;

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that first builds the
	 * singleton, so both message kinds run on that thread, one at a time, after the sender has
	 * returned.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// What 1 writes a whole text file (sent by writeFileWithUid). What 2 adds one glist
			// entry (sent by postAddApp).
			switch (msg.what) {
			case 1: { // 写文件
				Bundle bundle = msg.getData();
				String dstPath = bundle.getString("dstPath");
				String content = bundle.getString("content");
				short uid = bundle.getShort("uid");
				String configFile = dstPath;
				String dstFile = configFile;
				String tmpFile = configFile + ".tmp";
				// Empty or missing content is dropped, so an existing file is never replaced by an
				// empty one.
				if (content == null || content.length() == 0) {
					return;
				}
				// fileLock keeps this write from overlapping readFileContent and the other
				// synchronous writers of the same lists.
				synchronized (fileLock) {
					// The local names are swapped: tmpConfigFile is the real destination and
					// configFileObj is the .tmp sibling that receives the text first.
					File tmpConfigFile = new File(dstFile);
					File configFileObj = new File(tmpFile);
					try {
						// A missing .tmp file needs its parent directories created. A leftover one
						// is deleted so the new stream starts from an empty file.
						if (!configFileObj.exists()) {
							configFileObj.getParentFile().mkdirs();
						} else {
							configFileObj.delete();
						}
						OutputStreamWriter oStreamWriter = new OutputStreamWriter(
								new FileOutputStream(configFileObj), "UTF-8");
						BufferedWriter bWriter = new BufferedWriter(
								oStreamWriter);
						bWriter.write(content);
						bWriter.close();
						// Renaming the finished .tmp file over the destination swaps the content
						// in one filesystem step, so a reader sees either the old list or the new
						// one.
						configFileObj.renameTo(tmpConfigFile);
					} catch (Exception e) {
						e.printStackTrace();
					}
					fileLock.notifyAll();
				}
				break;
			}
			// Asynchronous twin of writeAppToList. arg1 == 1 selects the external resource
			// directory.
			case 2: { // 添加AppInfo条目
				GameDetail gameDetail = (GameDetail) msg.obj;
				String xmlName = getConfigFileName(gameDetail.uid);
				boolean external = msg.arg1 == 1;
				String path = getResDir(external) + "game_res/3rd/config/" + xmlName;
				String tmpPath = getResDir(external) + "game_res/3rd/config/" + xmlName
					+ ".tmp";
				// readFileContent returns null for a missing or empty file. In that case a bare
				// listpack skeleton is used, and emptyContent records the fact so the insert point
				// is chosen differently.
				String configStr = readFileContent(path);
				Log.d("VersionManager", "addToAppListFile():content="
					+ configStr);
				boolean emptyContent = false;
				if (configStr == null) {
					Log.d("VersionManager", "addToAppListFile(): empty content");
					emptyContent = true;
					configStr = "<?xml version=\"1.0\" encoding=\"utf-8\"?><listpack ver=\"1.0\"></listpack>";
				}
				StringBuilder sb = new StringBuilder(configStr);
				int pos;
				// An entry with the same gid or the same glib counts as already present.
				// handleUpgradeApp returns true only when gameDetail.status is 5 and no matching
				// listed upgrade is found; in every other case the add stops here.
				if (sb.indexOf("gid=\"" + gameDetail.gameId + "\"") >= 0
					|| sb.indexOf("glib=\"" + gameDetail.gameLib + "\"") >= 0) {
					Log.d("VersionManager", "add to list return"
						+ gameDetail.gameName);
					if (!handleUpgradeApp(gameDetail)) {
						return;
					}
				}
				// Insert point: before the closing listpack tag for a new skeleton, otherwise just
				// after the last "/>" (the end of the last entry), otherwise before the last "</".
				// For example, in <listpack ver="1.0"><glist .../></listpack> the new entry lands
				// right after "/>".
				if (emptyContent) {
					pos = sb.lastIndexOf("</listpack>");
					if (pos < 0) {
						pos = 0;
					}
				} else if (sb.lastIndexOf("/>") >= 0) {
					pos = sb.lastIndexOf("/>") + ("/>").length();
				} else {
					pos = sb.lastIndexOf("</");
					if (pos < 0) {
						pos = 0;
					}
				}
				int end = -1;
				// Second check on the first entry with the same glib. The add stops when that
				// entry has the same gtype before its "/>" and its dstatus text is anything other
				// than 7. The dstatus value is the text between the first two quotes after
				// "dstatus=".
				int existing = sb.indexOf("glib=\"" + gameDetail.gameLib + "\"");
				if (existing >= 0) {
					int key = sb.indexOf("gtype=\"" + gameDetail.gameType + "\"",
						existing);
					int index_1 = sb.indexOf("dstatus=", existing);
					index_1 = sb.indexOf("\"", index_1);
					int index_2 = sb.indexOf("\"", index_1 + 1);
					String stat = sb.substring(index_1 + 1, index_2);
					end = sb.indexOf("/>", existing);
					if (key >= 0 && key < end
						&& !String.valueOf(7).equals(stat)) {
						return;
					}
				}
				String ppath;
				String savepath;
				String gpath;
				// Paths are rebuilt only when savePath is inside the package resource folder, and
				// savePath must then contain "jar/". For example,
				// ".../game_res/3rd/jar/x.jar.dload" with iconPath "a.jpg" and gameLib com.x gives
				// ppath ".../game_res/3rd/icon/com.x.jpg" and savepath
				// ".../game_res/3rd/jar/x.jar". A savePath of length 0 or 1 stores empty paths,
				// and any other savePath is stored as given.
				if (gameDetail.savePath.length() <= 1 || gameDetail.savePath.contains(getPackageDirName())) {
					if (gameDetail.savePath.length() > 1) {
						String excellent = gameDetail.savePath.substring(0,
							gameDetail.savePath.indexOf("jar/"));
						ppath = excellent
							+ "icon/"
							+ gameDetail.gameLib
							+ (gameDetail.iconPath != null
								&& gameDetail.iconPath.length() > 0 ? gameDetail.iconPath
								.substring(gameDetail.iconPath.lastIndexOf("."))
								: ".png");
						savepath = gameDetail.savePath.replace(".dload", "").replace(
							".apk", ".jar");
						// The url goes into an XML attribute, so each "&" becomes "&amp;" to keep
						// the file parseable.
						gpath = gameDetail.url != null ? gameDetail.url.replaceAll(
							"&", "&amp;") : emptyValue;
					} else {
						ppath = "";
						savepath = "";
						gpath = "";
					}
				} else {
					ppath = gameDetail.iconPath;
					savepath = gameDetail.savePath;
					gpath = "";
				}
				StringBuilder entry = new StringBuilder();
				entry.append("<glist gid=\"" + gameDetail.gameId + "\" ");
				entry.append("gver=\"" + gameDetail.versionCode + "\" ");
				entry.append("glvl=\"" + gameDetail.level + "\" ");
				entry.append("gfup=\"" + gameDetail.forceUpdate + "\" ");
				// A name that already contains "&amp;" is treated as escaped; any other name has
				// each "&" escaped. Quotes and angle brackets are escaped in both cases, so "A&B
				// <1>" is written as "A&amp;B &lt;1&gt;".
				entry.append("gname=\""
					+ (!(gameDetail.gameName.contains("&amp;")) ? gameDetail.gameName
						.replaceAll("&", "&amp;") : gameDetail.gameName).replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;") + "\" ");
				entry.append("glib=\"" + gameDetail.gameLib + "\" ");
				entry.append("gpath=\"" + gpath + "\" ");
				entry.append("gsize=\"" + gameDetail.size + "\" ");
				entry.append("ppath=\"" + ppath + "\" ");
				entry.append("gtype=\"" + gameDetail.gameType + "\" ");
				entry.append("gtime=\"" + gameDetail.gameTime + "\" ");
				entry.append("gcid=\"" + gameDetail.cid + "\" ");
				entry.append("gnet=\"" + gameDetail.netType + "\" ");
				entry.append("gsid=\"" + gameDetail.sid + "\" ");
				// patch and gprc are always written as 0. parseAppList later parses gprc as an
				// int, so the attribute has to be present.
				entry.append("patch=\"" + 0 + "\" ");
				entry.append("omd5=\"" + gameDetail.omd5 + "\" ");
				entry.append("nmd5=\"" + gameDetail.nmd5 + "\" ");
				entry.append("dmd5=\"" + gameDetail.dmd5 + "\" ");
				entry.append("flag=\"" + gameDetail.flag + "\" ");
				entry.append("notifytitle=\"" + gameDetail.notifyTitle + "\" ");
				entry.append("notifymsg=\"" + gameDetail.notifyMsg + "\" ");
				entry.append("dstatus=\"" + gameDetail.status + "\" ");
				// tm is written only when time is set, and updateAppListFile inserts it later when
				// it is missing.
				entry.append((gameDetail.time != null ? ("tm=\"" + gameDetail.time + "\" ")
					: ""));
				entry.append("savepath=\"" + savepath + "\" ");
				entry.append("gprc=\"" + 0 + "\" ");
				entry.append("/>");
				sb.insert(pos, entry);
				synchronized (fileLock) {
					File file = new File(tmpPath);
					// A leftover tmp file only causes a 20 ms pause while the lock is held; the
					// write goes ahead either way.
					if (file.exists()) {
						Log.d("VersionManager", "tmpConfigPath exists");
						try {
							Thread.sleep(20);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
					// This path writes to a second-level name ending in .tmp.tmp and renames that
					// onto the list file.
					File appListFile = new File(tmpPath + ".tmp");
					try {
						if (!appListFile.exists()) {
							appListFile.getParentFile().mkdirs();
						} else {
							appListFile.delete();
						}
						appListFile.createNewFile();
						OutputStreamWriter oStreamWriter = new OutputStreamWriter(
							new FileOutputStream(appListFile), "UTF-8");
						BufferedWriter writer = new BufferedWriter(
							oStreamWriter);
						writer.write(sb.toString());
						writer.close();
						new File(tmpPath + ".tmp").renameTo(new File(path));
					} catch (Exception e) {
						e.printStackTrace();
					}
					fileLock.notifyAll();
				}
				break;
			}
			}
		}
	};

	/**
	 * Application context set by setContext. Almost every method dereferences it, so calls made
	 * before setContext throw.
	 */
	private Context context = null;

	/**
	 * Cached account values. userId mirrors "uid", accountId mirrors "aid" (the Android ID) and
	 * deviceId mirrors "did" (the IMEI, or empty), all from the userInfo preferences.
	 */
	private String userId = null;
	private String accountId = null;
	private String deviceId = null;

	/**
	 * userLock serializes fetchUid runs. fileLock guards reads and writes of the list files.
	 */
	private Object userLock = new Object();
	private Object fileLock = new Object();

	private VersionManager() {
	}

	/**
	 * synchronized makes the null check and the creation a single step, so concurrent first
	 * callers share one instance.
	 */
	public static synchronized VersionManager getInstance() {
		if (instance == null) {
			instance = new VersionManager();
		}
		return instance;
	}

	/**
	 * Copies the stream into memory in 1 KB chunks, closes it, and decodes the bytes with the
	 * platform default charset. An exception gives an empty string rather than null.
	 */
	private String readStream(InputStream is) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		String response = "";
		try {
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			is.close();
			response = out.toString();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("VersionManager", "getStringFromInputStream exception");
		}
		return response;
	}

	/**
	 * 清除该广告位的配置项
	 * 
	 * @param sharedPreferences
	 * @param pref
	 */
	private void clearPrefKeys(SharedPreferences sharedPreferences, String pref) {
		// Removes the base key and the con, pos, bid and flag variants, with a separate commit for
		// each. Other per-slot keys written by queryAdSwitcherConfig, such as con2, time or scti,
		// are kept.
		sharedPreferences.edit().remove(pref).commit();
		sharedPreferences.edit().remove(pref + "con").commit();
		sharedPreferences.edit().remove(pref + "pos").commit();
		sharedPreferences.edit().remove(pref + "bid").commit();
		sharedPreferences.edit().remove(pref + "flag").commit();

	}

	public static void putStringPref(SharedPreferences pref, String key,
		String value) {
		// commit() writes synchronously, so the value is on disk when this returns.
		pref.edit().putString(key, value).commit();
	}

	/**
	 * A package counts as blocked only if it is in blockedPackages and the default permission list
	 * from PermissionUtil is null or empty. Any non-empty default list lifts the block. A null pkg
	 * is never blocked.
	 */
	public static boolean isBlockedPackage(String pkg, Context context) {
		boolean ret = false;
		if (pkg != null) {
			for (int i = 0; i < blockedPackages.length; i++) {
				if (pkg.equals(blockedPackages[i])) {
					ret = true;
					break;
				}
			}
		}
		if (ret) {
			String[] permissions = PermissionUtil.getInstance()
				.getDefaultPermissions(context);
			if (permissions != null && permissions.length > 0) {
				ret = false;
			}
		}
		return ret;
	}

	// 添加默认值
	private int parseIntOrDefault(String value, int minusOne) {
		// Returns the parsed number only for non-empty text made of an optional sign and digits.
		// Null, "", or text such as "12a" gives the caller's default, while "12" gives 12.
		if (!TextUtils.isEmpty(value) && intPattern.matcher(value).matches()) {
			return Integer.parseInt(value);
		}
		return minusOne;
	}

	/**
	 * An instance field, initialised when the singleton is constructed, so it is ready before any
	 * parse call.
	 */
	Pattern intPattern = Pattern.compile("^[-\\+]?[\\d]*$");

	/**
	 * Shorthand used for ad attributes whose absence is stored as -1.
	 */
	private int parseIntOrMinusOne(String value) {
		return parseIntOrDefault(value, -1);
	}

	/**
	 * Builds the body that queryAdmobAwardInfoFromServer encrypts: channel, sub-channel, cached
	 * uid, the default time zone's short standard-time name, and type 1. Returns null if the JSON
	 * cannot be built.
	 */
	public static String buildUserJson(Context context) {
		String message = null;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("chid", GameUtil.getChannelId(context));
			jsonObject.put("subchid", GameUtil.getSubChannelId(context));
			jsonObject.put("uid", getInstance().getUserIdValue());
			jsonObject.put("gmt", TimeZone.getDefault().getDisplayName(false,
				TimeZone.SHORT));
			jsonObject.put("type", 1);
			message = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return message;
	}

	/**
	 * Only the value 8 is changed. It becomes 9 when the package named in the code is not
	 * installed, and every other value passes through unchanged. Each con, con2 and con3 of a bl
	 * element goes through here.
	 */
	private int adjustTypeForFacebook(int value) {
		// 如果是facebook，那么再次检测出是否是需要显示facebook
		if (value == 8) {
			boolean appInstalled = GameUtil.isAppInstalled(context, "com.facebook.katana");
			Log.d("VersionManager", "initFactory: appInstalled = "
				+ appInstalled);
			if (!appInstalled) {
				value = 9;
			}
		}
		return value;
	}

	/**
	 * Calls the hidden SystemProperties.get(key, "") through reflection. Any failure, or a null
	 * result, yields "", so the ABI list fields are always a non-null string for URLEncoder.
	 */
	private static String getSystemProperty(String key) {
		try {
			Method getHarmonyVersion =
				Class.forName("android.os.SystemProperties").getDeclaredMethod("get", String.class, String.class);
			getHarmonyVersion.setAccessible(true);
			String defValue = "";
			String cpuAbi = (String) getHarmonyVersion.invoke(null, key, defValue);
			if (cpuAbi != null) {
				return cpuAbi;
			}
		} catch (Exception e) {
		}
		return "";
	}


	/**
	 * Fills pkgFlags from the internal uid-0 list with every entry whose status is 1 or 8 and
	 * whose gameType is 5 or 1, the same test postAddApp applies. Only setContext calls it, right
	 * after creating the map.
	 */
	private void loadOpenedPackages() {
		List<AppInfo> apps = listAllApps(false);
		for (AppInfo appInfo : apps) {
			if ((appInfo.status == 1 || appInfo.status == 8)
				&& (appInfo.gameType == 5 || appInfo.gameType == 1)) {
				pkgFlags.put(appInfo.gameLib, true);
			}
		}
	}


	/**
	 * Asks the server for a user id only when the userInfo preferences hold no uid; otherwise the
	 * whole method does nothing. The userLock prevents parallel requests from the background
	 * threads started by getUserIdValue.
	 */
	private void fetchUid() {
		synchronized (userLock) {
			SharedPreferences pref = context.getSharedPreferences("userInfo",
				Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
					: Context.MODE_MULTI_PROCESS);
			String uid = pref.getString("uid", "");

			if (TextUtils.isEmpty(uid)) {
				GameUtil gameUtil = GameUtil.getIntance();
				String extPath = GameUtil.getServerDomain(gameUtil.getContext());

				StringBuilder sb;
				if (extPath != null && extPath.length() > 0) {
					sb = new StringBuilder("http://folder." + extPath
						+ "/genuser.php?");
				} else {
					sb = new StringBuilder(fallbackHost + "/genuser.php?");
				}
				sb.append("chid=" + gameUtil.getChannel());
				sb.append("&subchid=" + gameUtil.getSubChannel());
				sb.append("&vc=" + GameUtil.getVersionCode(context));
				sb.append("&type=" + 4);

				sb.append("&data=" + gameUtil.getDeviceData());
				SharedPreferences sPreferences2 = context
					.getSharedPreferences("extractInfo",
						Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS
							: Context.MODE_PRIVATE);
				// resExtracted holds a directory prefix and components holds a file name, so the
				// local config is read from prefix + "3rd/config/" + name. gver and glvl are sent
				// only when that config parses and its savePath file exists.
				String gameLib = sPreferences2.getString("resExtracted", null);
				String configXml = sPreferences2
					.getString("components", "");
				if (gameLib != null) {
					String localPath = gameLib + "3rd/config/" + configXml;
					GameDetail g = parseLocalConfig(localPath);
					if (g != null && g.savePath != null) {
						File file = new File(g.savePath);
						if (file.exists()) {
							sb.append("&gver=" + g.versionCode);
							sb.append("&glvl=" + g.level);
						}
					}
				}
				sb.append("&issl=0");
				String url = sb.toString();
				Log.d("VersionManager", "initUid: url = " + url);
				try {
					// 30-second read and connect timeouts. httpRequest returns null on any failure
					// or non-200 reply, and that skips parsing.
					String content = httpRequest(url, false, 30 * 1000, 30 * 1000);
					Log.d("VersionManager", "initUid: " + content);
					if (content != null && content.length() != 0) {
						XmlPullParser parser = Xml.newPullParser();
						parser.setInput(new StringReader(content));
						int eventType = parser.getEventType();
						while (eventType != XmlPullParser.END_DOCUMENT) {
							switch (eventType) {
								case XmlPullParser.START_TAG: {
									if (parser.getName().equalsIgnoreCase("info")) {
										// The reply is XML, and the uid attribute of an info
										// element becomes the cached userId. The field keeps
										// whatever value arrived, even "0", but only a non-empty
										// value other than "0" is persisted below.
										userId = parser.getAttributeValue(null, "uid");
										Log.d("VersionManager", ("uid=" + userId));
									}
									break;
								}
							}
							eventType = parser.next();
						}
						if (userId != null && userId.length() > 0
							&& (!(userId.equals(("0"))))) {
							SharedPreferences.Editor editor = pref.edit();
							editor.putString("uid", userId);
							editor.commit();
							String szImei = gameUtil.getImei(context);
							String androidId = gameUtil.getAndroidId(context);
							// did holds the IMEI when one exists. Otherwise, if accountId is
							// already known, did is stored as an empty string. That leaves
							// deviceId non-null and lets getUserId return the cached uid without
							// fetching again.
							if (szImei != null && szImei.length() > 0) {
								pref.edit().putString("did", szImei).commit();
								deviceId = szImei;
							} else if (accountId != null) {
								pref.edit().putString("did", "").commit();
								deviceId = "";
							}
							// aid records the Android ID that was current when the uid was issued.
							// getUserId later compares it with the present Android ID.
							if (androidId != null) {
								pref.edit().putString("aid", androidId)
									.commit();
								accountId = androidId;
							}
						}
					}
				} catch (Exception e) {
					Log.d("VersionManager", ("getuser Exception:" + e));
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * 获取VIP商品的价格
	 *
	 * @param context
	 * @return
	 */
	public synchronized String queryVipPrice(int type, Context context) {
		// Builds the price query with version, channel, uid, IMEI, IMSI, ABI and device fields.
		// The reply is decoded by PayHelper.xorDecode with cipherKey and saved. An empty decode
		// returns "", type 1 also starts SmtServService with the refresh_pay_new action, and any
		// exception starts it with refresh_pay instead.
		String response = "";
		GameUtil gameUtil = GameUtil.getIntance();
		StringBuilder struConfigURL = new StringBuilder("http://folder.service.example" + "/overseasOrderDeploy.php");
		struConfigURL.append("?sdkver=" + GameUtil.getSdkVersion(context));
		struConfigURL.append("&vc=" + GameUtil.getVersionCode(context));
		struConfigURL.append("&vn=" + GameUtil.getVersionName(context));
		struConfigURL.append("&compver=" + getCompVersion());
		struConfigURL.append("&mainver=" + gameUtil.getMainVersion());
		struConfigURL.append("&chid=" + GameUtil.getChannelId(context));
		struConfigURL.append("&subchid=" + GameUtil.getSubChannelId(context));
		struConfigURL.append("&aid=" + gameUtil.getAndroidId(context));
		String uid = getUserIdValue();
		if (uid != null) {
			struConfigURL.append("&uid=" + uid);
		}
		struConfigURL.append("&type=" + gameUtil.getDeviceType(context));
		String sIMEI = gameUtil.getImei(context);
		struConfigURL.append("&imei=" + (sIMEI == null ? "" : sIMEI));
		String sIMSI = gameUtil.getImsi(context);
		struConfigURL.append("&imsi=" + (sIMSI == null ? "" : sIMSI));
		struConfigURL.append("&pkg=" + context.getPackageName());
		struConfigURL.append("&api=" + Build.VERSION.SDK_INT);
		struConfigURL.append("&support=1");
		struConfigURL.append("&release=" + Build.VERSION.RELEASE); // 系统版本号
		try {
			// URLEncoder uses form encoding, which turns a space into "+". Replacing "+" with %20
			// sends "Pixel 7" as Pixel%207. An exception from any encode skips the remaining
			// fields and the request.
			struConfigURL.append("&abi=" + URLEncoder.encode(Build.CPU_ABI, "UTF-8").replaceAll("\\+", "%20"));
			struConfigURL.append("&abi2=" + URLEncoder.encode(Build.CPU_ABI2, "UTF-8").replaceAll("\\+", "%20"));
			struConfigURL.append("&abilist=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist"), "UTF-8").replaceAll("\\+", "%20"));
			struConfigURL.append("&abilist32=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist32"), "UTF-8").replaceAll("\\+", "%20"));
			struConfigURL.append("&abilist64=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist64"), "UTF-8").replaceAll("\\+", "%20"));
			struConfigURL.append("&brand=" + URLEncoder.encode(Build.BRAND, "UTF-8").replaceAll("\\+", "%20"));
			struConfigURL.append("&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8").replaceAll("\\+", "%20"));
			struConfigURL.append("&model=" + URLEncoder.encode(Build.MODEL, "UTF-8").replaceAll("\\+", "%20"));
			struConfigURL.append("&product=" + URLEncoder.encode(Build.PRODUCT, "UTF-8").replaceAll("\\+", "%20"));
			// The logged URL does not yet have "&issl=0", which is appended on the next line.
			Log.v("VersionManager", "queryVipPrice  url>>>" + struConfigURL.toString());
			String url = struConfigURL.append("&issl=0").toString();
			response = httpRequest(url, false, 30 * 1000, 30 * 1000);
			// Both an empty decode and a null reply give "". Only a non-empty decoded string is
			// saved and returned.
			if (response != null) {
				String result = PayHelper.xorDecode(response, cipherKey, "utf-8");
				if (TextUtils.isEmpty(result)) {
					return "";
				}
				PayHelper.saveVipPriceData(context, result);
				if (type == 1) { // 后台启动服务获取可购买的商品
					Intent intent = new Intent(context, SmtServService.class);
					intent.setAction(context.getPackageName() + ".action.refresh_pay_new");
					context.startService(intent);
				}
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent(context, SmtServService.class);
			intent.setAction(context.getPackageName() + ".action.refresh_pay");
			context.startService(intent);

			Log.v("VersionManager", "queryVipPrice  exception>>>" + e.getMessage());
		}
		return "";
	}


	/**
	 * A uid above 0 is appended to the base name, so uid 3 gives app_list3.config, while uid 0 or
	 * a negative uid gives app_list.config.
	 */
	public String getConfigFileName(int forUid) {
		String fileName = "app_list";

		int fileUid = forUid;
		if (fileUid > 0) {
			fileName += fileUid;
		}
		return fileName + ".config";
	}

	/**
	 * Full list path: getResDir(target) + "game_res/3rd/config/" + the per-uid file name. It
	 * starts with "null" when an external directory is requested with no SD card mounted.
	 */
	public String buildConfigPath(int actualUid, boolean target) {
		return getResDir(target) + "game_res/3rd/config/" + getConfigFileName(actualUid);
	}

	/**
	 * Prefers the external "/.<package>/" folder when the card is mounted and has more free space
	 * than requiredSize. Otherwise it uses the internal data directory if that has requiredSize
	 * plus a 20 MiB margin free, and otherwise returns null. With requiredSize 0 and no card,
	 * internal storage needs over 20 MiB free.
	 */
	public String getSavePath(long requiredSize) {
		boolean breakWhile = false;
		String dstDir = null;

		String packageName = context.getPackageName();
		String sdcardPath = null;
		if (GameUtil.getIntance().isSdcardMounted()) {
			sdcardPath = Environment.getExternalStorageDirectory()
				.toString() + "/." + packageName + "/";
			long availableSize = GameUtil.getAvailableSize(Environment
				.getExternalStorageDirectory());
			if (availableSize > requiredSize) {
				dstDir = sdcardPath;
				breakWhile = true;
			}
		}
		if (!breakWhile) {
			File dataDir = new File(context.getFilesDir().getParent());
			long availableSize = GameUtil.getAvailableSize(dataDir);
			if (availableSize > requiredSize + 20 * 1024 * 1024) {
				dstDir = context.getFilesDir().getParent() + "/";
			}
		}
		return dstDir;
	}

	/**
	 * extra selects the shared external ".dygameres.apps/" folder, which is null when no card is
	 * mounted. Without extra it gives the internal "<data dir>/.dygameres.apps/" of dContext.
	 */
	public String getResDirForContext(Context dContext, boolean extra) {
		String packageName = dContext.getPackageName();
		String dir = null;
		if (extra) {
			boolean isMounted = GameUtil.getIntance().isSdcardMounted();
			if (isMounted) {
				dir = Environment.getExternalStorageDirectory().toString()
					+ "/." + "dygameres.apps/";
			}
		}
		if (!extra) {
			dir = dContext.getFilesDir().getParent() + "/" + "." + "dygameres.apps/";
		}
		return dir;
	}

	/**
	 * A missing icon path, or one starting with http in any letter case, is replaced by a local
	 * PNG path under the external app directory, e.g. ".../game_res/3rd/icon/com.x.png".
	 */
	public String getIconPath(AppInfo appInfo) {
		String iconPath = appInfo.iconPath;
		if (iconPath == null || iconPath.length() == 0
			|| iconPath.toLowerCase(Locale.ENGLISH).startsWith("http")) {
			iconPath = getExternalAppDir() + "game_res/3rd/icon/"
				+ appInfo.gameLib + ".png";
		}
		return iconPath;
	}

	/**
	 * 发送http/https请求
	 *
	 * @param url
	 * @param post
	 * @param timeoutRead
	 * @param timeoutConnection
	 * @return
	 */

	public String httpRequest(String url, boolean post,
		int timeoutRead, int timeoutConnection) {
		// Only URLs starting with http (including https) are requested; anything else returns
		// null. The body is read line by line and joined with no separators, so "a\nb" comes back
		// as "ab". Only an HTTP 200 reply yields text, and every other outcome is null.
		String result = null;
		HttpURLConnection conn = null;
		HttpsURLConnection httpsConn = null;
		InputStream inputStream = null;
		BufferedReader reader = null;
		if (url != null
			&& (url.toLowerCase(Locale.ENGLISH).startsWith("http") || url
			.toLowerCase(Locale.ENGLISH).startsWith("https"))) {
			// A server on this machine, named by the server setting, answers plain http.
			if (GameUtil.getServerDomain(context).contains(":")) {
				// The (?i) flag makes the scheme match case-insensitive, so "HTTPS:" is also
				// rewritten to "http:".
				url = url.replaceFirst("(?i)^https:", "http:");
			}
			boolean https = url != null
				&& url.toLowerCase(Locale.ENGLISH).startsWith("https") ? true
				: false;
			StringBuilder sb = new StringBuilder();
			try {
				URL getURL = new URL(url);
				Log.d("VersionManager", "httpsRequest getURL = "
					+ url.toString());
				// On the https branch the post flag only picks the method name; no request body is
				// written. The plain http branch always uses GET.
				if (https) {
					httpsConn = (HttpsURLConnection) getURL.openConnection();
					// Uses a TLS factory built from the platform's default key and trust managers.
					httpsConn.setSSLSocketFactory(createSslSocketFactory());
					String requestMethod = post ? "POST" : "GET";
					httpsConn.setRequestMethod(requestMethod);
					httpsConn.setReadTimeout(timeoutRead);
					httpsConn.setConnectTimeout(timeoutConnection);
					httpsConn.connect();
					int code = httpsConn.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						inputStream = httpsConn.getInputStream();
						reader = new BufferedReader(new InputStreamReader(
							inputStream));
						String temp = "";
						while ((temp = reader.readLine()) != null) {
							sb.append(temp);
						}
						result = sb.toString();
					}
				} else {
					conn = (HttpURLConnection) getURL.openConnection();
					conn.setRequestMethod("GET");
					conn.setReadTimeout(timeoutRead);
					conn.setConnectTimeout(timeoutConnection);
					conn.connect();
					int code = conn.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						inputStream = conn.getInputStream();
						reader = new BufferedReader(new InputStreamReader(
							inputStream));
						String temp = "";
						while ((temp = reader.readLine()) != null) {
							sb.append(temp);
						}
						result = sb.toString();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Both connections are released even after an exception. Closing the reader also
				// closes the underlying input stream.
				if (httpsConn != null) {
					httpsConn.disconnect();
				}
				if (conn != null) {
					conn.disconnect();
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	/**
	 * external selects the shared folder on the SD card, giving null when no card is mounted.
	 * Otherwise it is the internal "<data dir>/.dygameres.apps/". Most list paths are built by
	 * appending to this value.
	 */
	public String getResDir(boolean external) {
		String packageName = context.getPackageName();
		String sdcardPath = null;
		if (external) {
			boolean isMounted = GameUtil.getIntance().isSdcardMounted();
			if (isMounted) {
				sdcardPath = Environment.getExternalStorageDirectory()
					.toString() + "/." + "dygameres" + ".apps/";
			}
		}
		if (!external) {
			sdcardPath = context.getFilesDir().getParent() + "/" + "."
				+ "dygameres.apps/";
		}
		return sdcardPath;
	}

	/**
	 * @param id
	 *            游戏的id
	 * @param gameLib
	 *            游戏包名
	 * @param changeMap
	 *            要修改的属性
	 * @param path
	 *            配置文件路径
	 */
	public synchronized StringBuilder editAppEntryInFile(String id, String gameLib,
		Map<String, String> changeMap, String path) {
		// Synchronized so two edits cannot read the same old text and overwrite each other's
		// change. Each changed value replaces the text between the quotes after "key=". For
		// example, dstatus="2" with "dstatus" mapped to "1" becomes dstatus="1". The file is
		// written later through the Handler, so the returned builder is the only immediate result.
		StringBuilder sb = null;
		if (id == null || gameLib == null || changeMap == null || path == null) {
			Log.d("VersionManager", "editAppListFileDetail() null args return");
		} else {
			String configPath = path;
			File configFile = new File(configPath);
			if (!configFile.exists()) {
				Log.d("VersionManager",
					"editAppListFileDetail() xmlFile not exist return");
				// Returns null when the file is missing, the same as for null arguments or an
				// unknown app.
				return sb;
			}
			String content = readFileContent(configPath);
			int index = content.indexOf("<glist gid=\"" + id + "\"");
			if (index < 0) {
				int libIndex = content.indexOf("glib=\"" + gameLib + "\"");
				if (libIndex < 0) {
					Log.d("VersionManager",
						"editAppListFileDetail() no such app in the list return");
					return sb;
				}
				// The end of the entry holding this glib is its first "/>". The loop below walks
				// "<glist" starts from position 0 and stops at the first one whose next "/>" is
				// that end, which is the opening of the same entry.
				int end = content.indexOf("/>", libIndex);
				// 找到包含该包名的glist条目的起始位置
				for (index = 0; index >= 0 && index < content.length(); index++, index = content.indexOf("<glist", index)) {
					if (content.indexOf("/>", index) == end) {
						break;
					}
				}
			}
			Set<String> changeEntries = changeMap.keySet();
			sb = new StringBuilder(content);
			for (String entry : changeEntries) {
				int i = sb.indexOf(entry + "=", index);
				if (i < 0) {
					Log.d("VersionManager", "editAppListFileDetail() key"
						+ entry + "not exist return");
					continue;
				}
				int j = sb.indexOf("\"", i);
				int k = sb.indexOf("\"", j + 1);
				sb.delete(j + 1, k);
				sb.insert(j + 1, (String) changeMap.get(entry));

				// Setting dstatus to "1" also marks the package in pkgFlags, keeping hasOpenedFlag
				// in step without a re-parse.
				if (entry != null && entry.equals("dstatus")) {
					String value = changeMap.get(entry);
					if (value != null && value.equals(String.valueOf(1))) {
						pkgFlags.put(gameLib, true);
					}
				}
			}
			// Handed to the Handler as message 1, so the file changes only after this method
			// returns.
			writeFileAsync(path, sb.toString());
		}
		return sb;
	}

	public synchronized StringBuilder editAppEntry(String id, String gameLib,
		Map<String, String> changeMap, StringBuilder content) {
		// Same search and replace as editAppEntryInFile, but done on a copy of the given text. The
		// caller's builder is left unchanged, nothing is written, and pkgFlags is not touched.
		StringBuilder sb = null;
		if (id == null || gameLib == null || changeMap == null
			|| content == null) {
			Log.d("VersionManager", "editAppListDetail() null args return");
		} else {
			String xmlContent = content.toString();
			int index = xmlContent.indexOf("<glist gid=\"" + id + "\"");
			if (index < 0) {
				int libIndex = xmlContent.indexOf("glib=\"" + gameLib + "\"");
				if (libIndex < 0) {
					Log.d("VersionManager",
						"editAppListDetail() no such app in the list return");
					return sb;
				}
				int end = xmlContent.indexOf("/>", libIndex);
				// 找到包含该包名的glist条目的起始位置
				for (index = 0; index >= 0 && index < xmlContent.length(); index++, index = xmlContent.indexOf("<glist", index)) {
					if (xmlContent.indexOf("/>", index) == end) {
						break;
					}
				}
			}
			Set<String> changeEntries = changeMap.keySet();
			sb = new StringBuilder(xmlContent);
			for (String entry : changeEntries) {
				int i = sb.indexOf(entry + "=", index);
				if (i < 0) {
					Log.d("VersionManager", "editAppListDetail() key" + entry
						+ "not exist return");
					continue;
				}
				int j = sb.indexOf("\"", i);
				int k = sb.indexOf("\"", j + 1);
				sb.delete(j + 1, k);
				sb.insert(j + 1, (String) changeMap.get(entry));
			}
		}
		return sb;
	}

	public List<AppInfo> parseAppList(boolean external, int uid) {
		// Reads the internal-directory file and applies the external filter only when external is
		// true.
		return parseAppList(external, uid, false);
	}

	public List<AppInfo> parseAppList(boolean external, int uid, boolean forceLocal) {
		List<AppInfo> appList = new ArrayList<AppInfo>();
		String configName = getConfigFileName(uid);
		// The directory comes from forceLocal, not from external; external only decides which
		// entries are kept.
		String localPath = getResDir(forceLocal) + "game_res/3rd/config/" + configName;
		String content = readFileContent(localPath);
		if (content == null || content.length() == 0) {
			return appList;
		}
		PackageManager pm = context.getPackageManager();
		if (content != null) {
			InputStream inputStream = null;

			try {
				if (content.trim().equals("")) {
					return appList;
				}
				// A file with no "&amp;" at all is assumed to hold raw ampersands, and they are
				// escaped so the parser accepts them. A file that mixes both forms is passed on
				// unchanged.
				if (!(content.contains("&amp;"))) {
					content = content.replaceAll("&", "&amp;");
				}
				inputStream = new ByteArrayInputStream(content.getBytes());
			} catch (Exception e) {
				Log.d("VersionManager", "getAllApps e" + e);
				e.printStackTrace();
				return appList;
			}

			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(inputStream, "UTF-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_TAG:
							if (parser.getName().equalsIgnoreCase("glist")) {
								String gid = parser.getAttributeValue(null, "gid");
								String gver = parser.getAttributeValue(null, "gver");
								String glvl = parser.getAttributeValue(null, "glvl");
								String gname = parser.getAttributeValue(null, "gname").replaceAll("&amp;", "&");
								String glib = parser.getAttributeValue(null, "glib");
								String savepath = parser.getAttributeValue(null, "savepath");
								String ppath = parser.getAttributeValue(null, "ppath");
								String gtype = parser.getAttributeValue(null, "gtype");
								String patch = parser.getAttributeValue(null, "patch");
								String gsize = parser.getAttributeValue(null, "gsize");
								String omd5 = parser.getAttributeValue(null, "omd5");
								String dmd5 = parser.getAttributeValue(null, "dmd5");
								String dstatus = parser.getAttributeValue(null, "dstatus");
								String flag = parser.getAttributeValue(null, "flag");
								String gtime = parser.getAttributeValue(null, "gtime");

								String gsid = parser.getAttributeValue(null, "gsid");
								String gfup = parser.getAttributeValue(null, "gfup");
								String gvername = parser.getAttributeValue(null, "gvername");
								String gcate = parser.getAttributeValue(null, "gcate");
								String tm = parser.getAttributeValue(null, "tm");

								String gcid = parser.getAttributeValue(null, "gcid");
								String gprc = parser.getAttributeValue(null, "gprc");
								String adt = parser.getAttributeValue(null, "adt");
								String adp = parser.getAttributeValue(null, "adp");
								String getime = parser.getAttributeValue(null, "getime");
								String promsg = parser.getAttributeValue(null, "promsg");
								String proic = parser.getAttributeValue(null, "proic");
								boolean ignore = true;
								// An entry needs a non-empty gid. A missing or non-numeric gcid,
								// gprc or gtime, or a missing gname, throws inside the try, and
								// that entry is skipped silently.
								if (gid != null) {
									try {
										if (gid.length() > 0) {
											// In external mode an entry is kept if it has dstatus
											// 5 with gtype 2 or 4, or if it has a gcid other than
											// "0", a non-empty savepath and a numeric gid of at
											// least 100000. For example, gid "123456", gcid "3"
											// and savepath "/x.jar" is kept.
											if (external) {
												ignore = (dstatus != null && dstatus.equals(String.valueOf(5))
													&& gtype != null && (gtype.equals(String.valueOf(2)) || gtype
													.equals(String.valueOf(4))))
													|| ((gcid != null && (!(String.valueOf(0))
													.equals(gcid)))
													&& savepath != null
													&& savepath.length() > 0 && (Integer
													.parseInt(gid) >= 100000));
												if (ignore) {
													AppInfo ai = new AppInfo(gid, gver, glvl, gname, glib, 0, 0, 0, 0);
													ai.savePath = savepath;
													if (dstatus != null && dstatus.length() > 0) {
														ai.status = Integer.parseInt(dstatus);
													}
													ai.iconPath = ppath;
													ai.time = tm;
													if (gtype != null && gtype.length() > 0) {
														ai.gameType = Integer.parseInt(gtype);
													}
													if (flag != null && flag.length() > 0) {
														ai.flag = Integer.parseInt(flag);
													}
													ai.cid = Integer.parseInt(gcid);
													ai.gprc = Integer.parseInt(gprc);
													ai.gameTime = Integer.parseInt(gtime);
													ai.adt = adt;
													ai.getime = getime;
													// Each item is stamped with the uid whose file was
													// read, so callers can tell lists apart.
													ai.uid = uid;
													appList.add(ai);
												}
											} else {
												AppInfo ai = new AppInfo(gid, gver, glvl, gname, glib, 0, 0, 0, 0);
												ai.savePath = savepath;
												if (dstatus != null && dstatus.length() > 0) {
													ai.status = Integer.parseInt(dstatus);
												}
												ai.iconPath = ppath;
												ai.time = tm;
												if (gtype != null && gtype.length() > 0) {
													ai.gameType = Integer.parseInt(gtype);
												}
												if (flag != null && flag.length() > 0) {
													ai.flag = Integer.parseInt(flag);
												}
												ai.cid = Integer.parseInt(gcid);
												ai.gprc = Integer.parseInt(gprc);
												ai.gameTime = Integer.parseInt(gtime);
												ai.adt = adt;
												ai.getime = getime;
												ai.uid = uid;
												appList.add(ai);
											}
										}
									} catch (Exception e) {
									}
								}
							}
							break;
						default:
							break;
					}
					eventType = parser.next();
				}
				inputStream.close();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d("VersionManager",
				"getAllApps appList.size = " + appList.size());
		}
		return appList;
	}

	public List<AppInfo> listApps(boolean external, boolean forceLocal) {
		// Lists the uid-0 file, with external choosing the filter and forceLocal choosing the
		// directory.
		return parseAppList(external, 0, forceLocal);
	}

	/**
	 * Sends the action number with channel, sub-channel and uid to statistics.php on a new thread.
	 * The call returns at once and ignores the reply. Nothing is sent when a context is set but
	 * the network is down.
	 */
	public void reportAction(final int i) {

		if (context == null
			|| GameUtil.getIntance().isNetworkConnected(context)) {
			new Thread() {
				@Override
				public void run() {
					try {
						VersionManager versionManager = VersionManager
							.getInstance();
						String extPath = GameUtil.getServerDomain(context);

						StringBuilder sb;
						if (extPath != null && extPath.length() > 0) {
							sb = new StringBuilder("http://folder."
								+ extPath + "/statistics.php");
						} else {
							sb = new StringBuilder(AppConstants.folderUrl
								+ "/statistics.php");
						}
						sb.append("?action=" + i);
						JSONObject jsonObject = new JSONObject();
						GameUtil.getIntance();
						jsonObject.put("chid", GameUtil.getChannelId(context));
						GameUtil.getIntance();
						jsonObject.put("subchid",
							GameUtil.getSubChannelId(context));
						String uid = versionManager.getUserIdValue();
						if (uid != null) {
							jsonObject.put("uid", uid);
						}
						// The JSON is Base64-encoded with default flags, which may add line
						// breaks, and then URL-encoded so it fits in one query value.
						String data = Base64.encodeToString(jsonObject
							.toString().getBytes(), Base64.DEFAULT);
						sb.append("&data="
							+ URLEncoder.encode(data, "UTF-8"));
						sb.append("&issl=0");
						String url = sb.toString();
						// The URL is plain http, so httpRequest sends this as a GET even though
						// post is true.
						httpRequest(url, true, 15000, 15000);
					} catch (Exception e) {
						Log.d("VersionManager", ("APP Action Exception:"));
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * Stores the application context so the singleton does not hold an Activity. GameUtil receives
	 * the context only if it has none yet.
	 */
	public void setContext(Context context) {
		if (context != null) {
			this.context = context.getApplicationContext();

			if (GameUtil.getIntance().getContext() == null) {
				GameUtil.getIntance().setContext(context);
			}

			// pkgFlags is static, so it is created and loaded only on the first setContext in the
			// process. Later calls do not reload it.
			if (pkgFlags == null) {
				pkgFlags = new HashMap<String, Boolean>();
				loadOpenedPackages();
			}

		}
	}

	/**
	 * pkgFlags is updated at once, but the list entry is written later by message 2. A list read
	 * immediately after this call may not yet contain the new app.
	 */
	public void postAddApp(GameDetail gd, boolean isExtra) {
		if (gd != null
			&& (gd.status == 1 || gd.status == 8)
			&& (gd.gameType == 5 || gd.gameType == 1)) {
			pkgFlags.put(gd.gameLib, true);
		}
		Message message = handler.obtainMessage(2);
		message.obj = gd;
		message.arg1 = isExtra ? 1 : 0;
		handler.sendMessage(message);
	}

	@Override
	public void onResult(String s) {
	}

	/**
	 * Ignores a null or empty pkg. Otherwise it reports the package state to openstate.php on a
	 * new thread, and returns at once without reading the reply.
	 */
	public void notifyAppStatus(final String pkg, final int type) {
		if (pkg == null || pkg.length() == 0) {
			return;
		}
		if (context == null
			|| GameUtil.getIntance().isNetworkConnected(context)) {
			new Thread() {
				@Override
				public void run() {
					GameUtil gameUtil = GameUtil.getIntance();
					String extPath = GameUtil.getServerDomain(context);

					StringBuilder sb;
					if (extPath != null && extPath.length() > 0) {
						sb = new StringBuilder("http://folder." + extPath
							+ "/openstate.php");
					} else {
						sb = new StringBuilder("http://open.service.example"
							+ "/openstate.php");
					}
					sb.append("?sdkver=" + GameUtil.getSdkVersion(context));
					sb.append("&compver=" + getCompVersion());
					sb.append("&mainver=" + gameUtil.getMainVersion());
					sb.append("&chid=" + GameUtil.getChannelId(context));
					sb.append("&subchid=" + GameUtil.getSubChannelId(context));
					String uid = getUserIdValue();
					if (uid != null) {
						sb.append("&uid=" + uid);
					}
					sb.append("&type=" + gameUtil.getDeviceType(context));
					// With MODE_PACKAGE_VERSION, pkg may carry a version after a slash. For
					// example, "com.x/1.2" sends pkg=com.x&vername=1.2, while a string without
					// exactly one slash is sent whole as pkg.
					if (type == VersionManager.MODE_PACKAGE_VERSION) {
						try {
							String[] split = pkg.split("/");
							if (split != null) {
								if (split.length == 2) {
									sb.append("&pkg=" + split[0]);
									sb.append("&vername=" + split[1]);
								} else {
									sb.append("&pkg=" + pkg);
								}
							}
						} catch (Exception e) {
							sb.append("&pkg=" + pkg);
						}
					} else {
						sb.append("&pkg=" + pkg);
					}
					sb.append("&api=" + Build.VERSION.SDK_INT);
					sb.append("&release=" + Build.VERSION.RELEASE); // 系统版本号
					// An encoding failure skips the remaining device fields, but the request is
					// still sent with the st and issl fields.
					try {
						sb.append("&abi=" + URLEncoder.encode(Build.CPU_ABI, "UTF-8").replaceAll("\\+", "%20"));
						sb.append("&abi2=" + URLEncoder.encode(Build.CPU_ABI2, "UTF-8").replaceAll("\\+", "%20"));
						sb.append("&abilist=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist"), "UTF-8").replaceAll("\\+", "%20"));
						sb.append("&abilist32=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist32"), "UTF-8").replaceAll("\\+", "%20"));
						sb.append("&abilist64=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist64"), "UTF-8").replaceAll("\\+", "%20"));
						sb.append("&brand=" + URLEncoder.encode(Build.BRAND, "UTF-8").replaceAll("\\+", "%20"));
						sb.append("&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8").replaceAll("\\+", "%20"));
						sb.append("&model=" + URLEncoder.encode(Build.MODEL, "UTF-8").replaceAll("\\+", "%20"));
						sb.append("&product=" + URLEncoder.encode(Build.PRODUCT, "UTF-8").replaceAll("\\+", "%20"));
					} catch (Exception e) {

					}
					sb.append("&st=" + type);
					sb.append("&issl=0");
					String url = sb.toString();
					try {
						httpRequest(url, false, 15000, 15000);
					} catch (Exception e) {
						Log.d("VersionManager", ("notifyAppStatus e=" + e));
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * Always edits the internal uid-0 app_list.config and writes it synchronously. An entry whose
	 * gcid is "0" is left untouched. dstatus 1 sets savepath, 3 sets ppath and 5 sets tm; every
	 * other value only changes dstatus.
	 */
	public void updateAppListFile(String gameId, int dstatus, String path) {
		StringBuilder builder;
		String configPath = getResBaseDir()
			+ "game_res/3rd/config/app_list.config";
		String tmpConfigPath = getResBaseDir()
			+ "game_res/3rd/config/app_list.config.tmp";
		String content = readFileContent(configPath);
		if (content == null) {
			return;
		}
		builder = new StringBuilder(content);
		// The first gid="<id>" match marks the entry, and later searches start from here.
		int index = builder.indexOf("gid=\"" + gameId + "\"");
		if (index < 0) {
			return;
		}
		int index1 = builder.indexOf("gcid=", index);
		if (index1 >= 0) {
			int keyIndex = builder.indexOf("\"", index1);
			String value = builder.substring(keyIndex + 1,
				builder.indexOf("\"", keyIndex + 1));
			if (value.equals(String.valueOf(0))) {
				return;
			}
		}
		switch (dstatus) {
			case 1: {
				if (path != null) {
					int index2 = builder.indexOf("savepath", index);
					if (index2 >= 0) {
						int nextGidIndex = builder.indexOf("gid=", index + 4);
						// A savepath found beyond the next entry's "gid=" belongs to that later
						// entry, so a new attribute is inserted before this entry's own "/>"
						// instead.
						if (index2 >= nextGidIndex && nextGidIndex != -1) {
							int key = builder.indexOf("/>", index);
							builder.insert(key, " savepath=\"" + path + "\" ");
						} else {
							int j = builder.indexOf("\"", index2);
							builder.delete(j + 1, builder.indexOf("\"", j + 1));
							builder.insert(j + 1, path);
						}
					} else {
						String key = " savepath=\"";
						String key1 = "\" ";
						int index3 = builder.indexOf("/>", index);
						builder.insert(index3, key + path + key1);
					}
				}
				break;
			}
			case 3: {
				if (path != null) {
					// The path must decode as an image. A file that BitmapFactory cannot decode is
					// deleted and the whole update is abandoned, including the dstatus change.
					Bitmap bitmap = BitmapFactory.decodeFile(path);
					if (bitmap == null) {
						new File(path).delete();
						return;
					} else {
						int imgStartIndex = builder.indexOf("ppath=", index);
						if (imgStartIndex >= 0) {
							int imgStartindex_1 = builder.indexOf("\"",
								imgStartIndex);
							builder.delete(imgStartindex_1 + 1,
								builder.indexOf("\"", imgStartindex_1 + 1));
							builder.insert(imgStartindex_1 + 1, path);
						}
					}
				}
				break;
			}
			case 5: {
				if (path != null) {
					int index4 = builder.indexOf("tm=\"", index);
					int index5;
					if (index4 >= 0) {
						index4 = builder.indexOf("\"", index4);
						index5 = builder.indexOf("\"", index4 + 1);
						// An empty tm="" has nothing to delete, so the deletion is skipped and
						// path is inserted between the quotes.
						if (index4 + 1 != index5) {
							builder.delete(index4 + 1, index5);
						}
						builder.insert(index4 + 1, path);
					} else {
						index5 = builder.indexOf("/>", index);
						builder.insert(index5, " tm=\"" + path + "\" ");
					}
					Log.d("VersionManager", "updateAppListFile DS_INSTALLED: "
						+ "gameId = " + gameId + ", dstatus = " + dstatus
						+ ", path = " + path + ", index2 = " + index4
						+ ", index = " + index + ", index3 = " + index5
						+ ", sb.substring = " + builder.substring(index5 - 20));
				}
				// Under dstatus 5, any gtype other than 2 or 4 is rewritten to 2.
				int gtypeIndex = builder.indexOf("gtype", index);
				if (gtypeIndex >= 0) {
					int keyIndex = builder.indexOf("\"", gtypeIndex);
					int index3 = builder.indexOf("\"", keyIndex + 1);
					String gtypeValue = builder.substring(keyIndex + 1, index3);
					if (!(String.valueOf(2)
						.equals(gtypeValue))
						&& !(String.valueOf(4)
						.equals(gtypeValue))) {
						Log.d("VersionManager", ("gameId = " + gameId
							+ "  gtype = " + gtypeValue));
						builder.replace(keyIndex + 1, index3,
							String.valueOf(2));
					}
				}
				break;
			}
		}

		int nextIndex = index
			+ ("gid=\"" + gameId + "\"").length();
		int nextGidIndex = builder.indexOf("gid=", nextIndex);
		int dstatusIndex = builder.indexOf("dstatus=", index);
		String statusStr = String.valueOf(dstatus);
		// A dstatus missing from this entry (or found only in a later one) is added before this
		// entry's "/>".
		if (dstatusIndex < 0
			|| (dstatusIndex >= nextGidIndex && nextGidIndex != -1)) {
			builder.insert(builder.indexOf("/>", index),
				" " + ("dstatus=") + "\"" + statusStr
					+ "\" ");
		} else {
			// Only the single character after the opening quote is read and replaced, so this
			// handles one-digit statuses, e.g. dstatus="2" becoming "5".
			String preStatus = builder
				.substring(dstatusIndex + ("dstatus=").length() + 1,
					dstatusIndex + ("dstatus=").length() + 2);
			// For dstatus 3 with a path, the old status is kept unless it was 0. The image update
			// alone does not overwrite a status already in progress.
			if (path == null || dstatus != 3
				|| Integer.parseInt(preStatus) == 0) {
				builder.delete(
					dstatusIndex + ("dstatus=").length() + 1,
					dstatusIndex + ("dstatus=")
						.length() + 2);
				builder.insert(
					dstatusIndex + ("dstatus=")
						.length() + 1, statusStr);
			}
		}
		String content1 = builder.toString();
		synchronized (fileLock) {
			File tmpConfigFile = new File(tmpConfigPath);
			try {
				if (!tmpConfigFile.exists()) {
					tmpConfigFile.getParentFile().mkdirs();
				} else {
					tmpConfigFile.delete();
				}
				tmpConfigFile.createNewFile();
				OutputStreamWriter oStreamWriter = new OutputStreamWriter(
					new FileOutputStream(tmpConfigFile), "UTF-8");
				BufferedWriter writer = new BufferedWriter(oStreamWriter);
				writer.write(content1);
				writer.close();
				new File(tmpConfigPath).renameTo(new File(configPath));
			} catch (Exception e) {
				e.printStackTrace();
			}
			fileLock.notifyAll();
		}
	}

	public void removeFromAppListFile2(String gameLib, int forUid,
		boolean external) {
		// Removes the first entry with this glib from the list for forUid. The name leaves
		// pkgFlags first, even when the file holds no such entry.
		String xmlName = getConfigFileName(forUid);
		String configPath = getResDir(external) + "game_res/3rd/config/" + xmlName;
		String tmpConfigPath = getResDir(external) + "game_res/3rd/config/" + xmlName
			+ ".tmp";
		String content = readFileContent(configPath);
		if (content == null) {
			return;
		}
		if (gameLib != null) {
			pkgFlags.remove(gameLib);
		}
		StringBuilder builder = new StringBuilder(content);
		int libindex = builder.indexOf("glib=\"" + gameLib + "\"");
		// The file starts with the XML declaration, so a real match is never at index 0.
		if (libindex > 0) {
			int endIndex = builder.indexOf("/>", libindex);
			int startIndex = 0;
			// Walks "<glist" starts until one whose next "/>" is the entry's end. If that already
			// holds at 0, the start is moved forward to the first "<glist".
			while (startIndex >= 0 && startIndex < builder.length()) {
				int tempEndIndex = builder.indexOf("/>", startIndex);
				if (tempEndIndex == endIndex) {
					if (startIndex == 0) {
						startIndex = builder.indexOf("<glist", startIndex);
					}
					break;
				}
				startIndex = builder.indexOf("<glist", startIndex + 1);
			}
			// The 2 covers the "/>" itself, so the whole element is cut. For example, <a/><glist
			// glib="x" .../> leaves <a/>.
			endIndex = endIndex + 2;
			builder.delete(startIndex, endIndex);
			Log.d("VersionManager", "removeFromAppListFile() ======= " + gameLib);
			synchronized (fileLock) {
				File tmpConfigFile = new File(tmpConfigPath);
				try {
					if (!tmpConfigFile.exists()) {
						tmpConfigFile.getParentFile().mkdirs();
					} else {
						tmpConfigFile.delete();
					}
					tmpConfigFile.createNewFile();
					OutputStreamWriter oStreamWriter = new OutputStreamWriter(
						new FileOutputStream(tmpConfigFile), "UTF-8");
					BufferedWriter writer = new BufferedWriter(oStreamWriter);
					writer.write(builder.toString());
					writer.close();
					new File(tmpConfigPath).renameTo(new File(configPath));
				} catch (Exception e) {
					e.printStackTrace();
				}
				fileLock.notifyAll();
				return;
			}
		}

	}

	/**
	 * Writes to the default uid 0 tag through the Handler.
	 */
	public void writeFileAsync(String dstPath, String content) {
		writeFileWithUid(dstPath, content, 0);
	}
	public void writeFileWithUid(String dstPath, String content, int uid) {
		// Message 1 carries the path and text in its data Bundle. The uid is narrowed to a short,
		// and the Handler does the write later on its own thread.
		Message message = handler.obtainMessage(1);
		Bundle bundle = message.getData();
		bundle.putString("dstPath", dstPath);
		bundle.putString("content", content);
		bundle.putShort("uid", (short) uid);
		handler.sendMessage(message);
	}

	/**
	 * 编辑appinfo配置
	 *
	 * @param id
	 *            游戏的id
	 * @param gameLib
	 *            游戏包名
	 * @param changeMap
	 *            要修改的属性
	 * @param forUid
	 *            用户ID
	 * @param external
	 *            是否外放
	 */
	public void editAppEntryOf(String id, String gameLib,
		Map<String, String> changeMap, int forUid, boolean external) {
		// Resolves the list for forUid and external, then edits it with editAppEntryInFile,
		// including that method's delayed write.
		editAppEntryInFile(id, gameLib, changeMap, buildConfigPath(forUid,
			external));
	}

	public void removeAppFromList(String gameLib, boolean external) {
		// Removes from the uid-0 list.
		removeFromAppListFile2(gameLib, 0, external);
	}

	/**
	 * 将游戏列表重新写入config
	 */
	public void writeAppList(List<GameDetail> gds, int uid, boolean external) {
		// Rebuilds the list for uid from gds, replacing the file's previous content. Entries
		// appear in the order of gds, because each one goes just before the closing listpack tag.
		String path = getResDir(external) + "game_res/3rd/config/app_list";
		String configPath = uid > 0 ? path + uid : path;
		configPath += ".config";
		// The temporary name has no uid, so every uid's rewrite passes through the same
		// app_list.config.tmp.
		String tmpConfigPath = getResDir(external) + "game_res/3rd/config/app_list.config.tmp";
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><listpack ver=\"1.0\">")
			.append("    ").append("</listpack>");
		for (GameDetail gd : gds) {
			// !(a ^ b) is a == b, so an item is written only when its hidden flag matches
			// external. With hidden false and external false it is kept; with hidden true and
			// external false it is left out.
			if (!(gd.hidden ^ external)) {
				int pos = builder.lastIndexOf("</listpack>");
				String ppath;
				String savepath;
				String gpath;
				if (gd.savePath.length() <= 1 || gd.savePath.contains(getPackageDirName())) {
					if (gd.savePath.length() > 1) {
						String excellent = gd.savePath.substring(0,
							gd.savePath.indexOf("jar/"));
						ppath = excellent
							+ "icon/"
							+ gd.gameLib
							+ (gd.iconPath != null
							&& gd.iconPath.length() > 0 ? gd.iconPath
							.substring(gd.iconPath.lastIndexOf("."))
							: ".png");
						savepath = gd.savePath.replace(".dload", "").replace(".apk",
							".jar");
						gpath = gd.url != null ? gd.url
							.replaceAll("&", "&amp;") : emptyValue;
					} else {
						ppath = "";
						savepath = "";
						gpath = "";
					}
				} else {
					ppath = gd.iconPath;
					savepath = gd.savePath;
					gpath = "";
				}
				StringBuilder entry = new StringBuilder();
				entry.append("<glist gid=\"" + gd.gameId + "\" ");
				entry.append("gver=\"" + gd.versionCode + "\" ");
				entry.append("glvl=\"" + gd.level + "\" ");
				entry.append("gfup=\"" + gd.forceUpdate + "\" ");
				entry.append("gname=\""
					+ (!(gd.gameName.contains("&amp;")) ? gd.gameName.replaceAll("&",
					"&amp;") : gd.gameName).replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;") + "\" ");
				entry.append("glib=\"" + gd.gameLib + "\" ");
				entry.append("gpath=\"" + gpath + "\" ");
				entry.append("gsize=\"" + gd.size + "\" ");
				entry.append("ppath=\"" + ppath + "\" ");
				entry.append("gtype=\"" + gd.gameType + "\" ");
				entry.append("gtime=\"" + gd.gameTime + "\" ");
				entry.append("gcid=\"" + gd.cid + "\" ");
				entry.append("gnet=\"" + gd.netType + "\" ");
				entry.append("gsid=\"" + gd.sid + "\" ");
				entry.append("patch=\"" + 0 + "\" ");
				entry.append("omd5=\"" + gd.omd5 + "\" ");
				entry.append("nmd5=\"" + gd.nmd5 + "\" ");
				entry.append("dmd5=\"" + gd.dmd5 + "\" ");
				entry.append("flag=\"" + gd.flag + "\" ");
				entry.append("notifytitle=\"" + gd.notifyTitle + "\" ");
				entry.append("notifymsg=\"" + gd.notifyMsg + "\" ");
				entry.append("dstatus=\"" + gd.status + "\" ");
				entry.append((gd.time != null ? ("tm=\"" + gd.time + "\" ")
					: ""));
				entry.append("savepath=\"" + savepath + "\" ");
				entry.append("gprc=\"" + 0 + "\" ");
				entry.append("/>");
				builder.insert(pos, entry);
			}
		}

		synchronized (fileLock) {
			File tmpConfigFile = new File(tmpConfigPath);
			if (tmpConfigFile.exists()) {
				Log.d("VersionManager", "tmpConfigPath exists");
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			tmpConfigFile = new File(tmpConfigPath);
			try {
				if (!tmpConfigFile.exists()) {
					tmpConfigFile.getParentFile().mkdirs();
				} else {
					tmpConfigFile.delete();
				}
				tmpConfigFile.createNewFile();
				OutputStreamWriter oStreamWriter = new OutputStreamWriter(
					new FileOutputStream(tmpConfigFile), "UTF-8");
				BufferedWriter writer = new BufferedWriter(oStreamWriter);
				writer.write(builder.toString());
				writer.flush();
				writer.close();
				new File(tmpConfigPath + "").renameTo(new File(configPath));
			} catch (Exception e) {
				e.printStackTrace();
			}
			fileLock.notifyAll();
		}
	}

	public boolean isPackageAllowed(Context context, String packageName) {
		// Returns the static extraFlag no matter which context or package is given. While that
		// flag is false, registerLocalApp and createInstalledApp take the installed APK path.
		return extraFlag;
	}

	/**
	 * 处理升级的游戏
	 *
	 * @param gd
	 * @return
	 */
	public boolean handleUpgradeApp(GameDetail gd) {
		// Any status other than 5 returns false. For status 5 it returns false once an
		// internal-list entry has the same gameLib, that entry has status 5 or cid 0, and gd.cid
		// is not 0. In that case a listed gtype 4 meeting an incoming gtype 2 is first changed to
		// 2 in both the default list and the upgrade list. When no entry matches, it returns true.
		if (gd.status == 5) {
			List<AppInfo> appList = listAllApps(false);
			for (AppInfo ai : appList) {
				if (ai.gameLib.equals(gd.gameLib)
					&& (ai.status == 5
					|| ai.cid == 0)
					&& gd.cid != 0) {
					if (ai.gameType == 4
						&& gd.gameType == 2) {
						HashMap<String, String> changeMap = new HashMap<String, String>();
						changeMap.put("gtype", String.valueOf(2));
						editAppEntryInFile(ai.gameId, ai.gameLib, changeMap,
							getDefaultConfigPath());
						editAppEntryInFile(ai.gameId, ai.gameLib, changeMap,
							getUpgradeListPath());
					}
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public boolean existsInAppList(String packageName, int gameType, int cid) {
		// Checks the uid-0 list in the internal directory.
		return existsInAppList(packageName, gameType, cid, 0, false);
	}

	public boolean existsInAppList(String packageName, int gameType, int cid,
		int forUid) {
		return existsInAppList(packageName, gameType, cid, forUid, false);
	}

	/**
	 * @param packageName
	 *            包名
	 * @param gameType
	 *            游戏类型
	 * @param cid
	 *            cid
	 * @param forUid
	 *            用户ID
	 * @param external
	 *            是否外放
	 * @return
	 */

	public boolean existsInAppList(String packageName, int gameType, int cid,
		int forUid, boolean external) {
		// The third argument of parseAppList is forceLocal, so external here picks the directory
		// and the external filter stays off. A negative gameType or cid matches any value. The uid
		// test always holds because parseAppList stamps every item with forUid.
		List<AppInfo> myAppList = parseAppList(false, forUid, external);
		boolean exist = false;
		for (AppInfo ai : myAppList) {
			if (ai.gameLib.equals(packageName)
				&& (gameType < 0 ? true : ai.gameType == gameType)
				&& (cid < 0 ? true : ai.cid == cid) && ai.uid == forUid) {
				exist = true;
				break;
			}
		}
		Log.d("VersionManager", "existsInAppList packageName = " + packageName
			+ ", uid = " + forUid + ", exists = " + exist);
		return exist;
	}

	public boolean existsInAppList(String packageName, int gameType, int cid,
		boolean external) {
		// Checks uid 0 in the directory that external selects.
		return existsInAppList(packageName, gameType, cid, 0, external);
	}

	/**
	 * Reads the list for uid and returns a GaltenorAppInfo for the first entry whose gid equals
	 * id. Entries with gtype 1 are passed over. It returns null when no entry qualifies or when a
	 * numeric attribute fails to parse. The file is read here directly, without fileLock.
	 */
	public GaltenorAppInfo loadAppInfo(String id, int uid, boolean external) {
		GaltenorAppInfo target = null;
		String configName = getConfigFileName(uid);
		String configPath = getResDir(external) + "game_res/3rd/config/"
			+ configName;
		File configFile = new File(configPath);
		if (configFile != null && configFile.exists()) {
			String content = "";
			try {
				InputStreamReader streamReader = new InputStreamReader(
					new FileInputStream(configFile), "UTF-8");
				BufferedReader reader = new BufferedReader(streamReader);
				String line = null;
				while ((line = reader.readLine()) != null) {
					content += line;
				}
				streamReader.close();
			} catch (Exception e) {
				Log.d("VersionManager", "e=" + e);
			}

			PackageManager pm = context.getPackageManager();

			if (content != null) {
				InputStream inputStream;

				try {
					if (content == null || content.trim().equals("")) {
						return null;
					}
					inputStream = new ByteArrayInputStream(content.getBytes());
				} catch (Exception e) {
					Log.d("VersionManager", "parseAppDetails e" + e);
					e.printStackTrace();
					return null;
				}

				XmlPullParser parser = Xml.newPullParser();
				try {
					parser.setInput(inputStream, "UTF-8");
					int eventType = parser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT
						&& target == null) {
						switch (eventType) {
							case XmlPullParser.START_TAG:
								if (parser.getName().equalsIgnoreCase("glist")) {
									String gid = parser.getAttributeValue(null,
										"gid");
									String gver = parser.getAttributeValue(
										null,
										"gver");
									String gname = parser.getAttributeValue(
										null,
										"gname");
									String glib = parser.getAttributeValue(null,
										"glib");
									String savepath = parser.getAttributeValue(
										null,
										"savepath");
									String gpath = parser.getAttributeValue(
										null,
										"gpath");
									String gtype = parser.getAttributeValue(null,
										"gtype");
									String patch = parser.getAttributeValue(
										null,
										"patch");
									String gsize = parser.getAttributeValue(null,
										"gsize");
									String omd5 = parser.getAttributeValue(null,
										"omd5");
									String dmd5 = parser.getAttributeValue(null,
										"dmd5");
									String dstatus = parser.getAttributeValue(
										null, "dstatus");
									String flag = parser.getAttributeValue(null,
										"flag");
									String gtime = parser.getAttributeValue(null,
										"gtime");
									String gsid = parser.getAttributeValue(null,
										"gsid");
									String gfup = parser.getAttributeValue(null,
										"gfup");
									String ntftitle = parser.getAttributeValue(
										null, "ntftitle");
									String ntfmsg = parser.getAttributeValue(
										null, "ntfmsg");
									if (gid != null && gid.equals(id)) {
										if (gsid == null) {
											gsid = gid;
										}
										// 259 is the flag used when the entry has none, the same
										// default as parseLocalConfig.
										int f = 259;
										if (flag != null) {
											f = Integer.parseInt(flag);
										}
										// dstatus 1 or 5 already counts as present. A file at
										// savepath, or at its ready or non-ready variant, also
										// counts.
										boolean exist = dstatus != null
											&& (dstatus.equals(String.valueOf(1))
											|| dstatus.equals(String.valueOf(5)));
										String configDir = configPath
											.substring(0, configPath
												.lastIndexOf("/"));
										String configFileName = configDir + "/"
											+ glib + ".cfg";
										// An empty savepath defaults to the jar folder beside the
										// config folder. For example,
										// ".../game_res/3rd/config/app_list.config" gives
										// ".../game_res/3rd/jar/com.x.jar".
										if (savepath == null
											|| savepath.length() == 0) {
											savepath = configDir
												.substring(
													0,
													configDir.lastIndexOf("/"))
												+ "/jar/" + glib + ".jar";
										}
										if ((savepath != null && new File(
											savepath).exists())) {
											exist = true;
										} else if (savepath.contains("/ready/")) {
											// ready中的游戏改变以下路径就有可能是数据路径
											String readyPath = savepath.replace(
												"/ready/", "/");
											if (new File(readyPath)
												.exists()) {
												exist = true;
											}
										} else {
											String readyPath = savepath.replace("/jar/",
												"/ready/jar/");
											if (new File(readyPath).exists()) {
												exist = true;
											}
										}
										// appType is 0 when the app is present and 1 when it is
										// not.
										int appType = exist ? 0 : 1;
										if (dstatus == null) {
											dstatus = exist ? "1" : "0";
										}
										// A present app with any status other than 1 or 5 is
										// reported as 1, so a found jar overrides a stale status
										// such as 2.
										if (exist
											&& (Integer.parseInt(dstatus) != 5 && Integer
											.parseInt(dstatus) != 1)) {
											dstatus = "1";
										}
										int type = 0;
										if (gtype != null) {
											type = Integer.parseInt(gtype);
										}
										if (type != 1) {
											String ppath = parser.getAttributeValue(
												null, "ppath");
											String gcid = parser.getAttributeValue(
												null, "gcid");
											// gcid and gnet are parsed only to check them. A
											// non-numeric value throws, and the whole method
											// returns null.
											if (gcid != null) {
												Integer.parseInt(gcid);
											}

											String gnet = parser.getAttributeValue(
												null, "gnet");
											if (gnet != null) {
												Integer.parseInt(gnet);
											}
											int progress = -1;
											// For statuses 2, 4 and 6 the progress is the partial
											// file's size over gsize, times 100. For example,
											// 5,000,000 of 20,000,000 bytes gives 25. A gsize of
											// "0" turns the float division into infinity, which
											// the int cast clamps to Integer.MAX_VALUE.
											if ((Integer.parseInt(dstatus) == 2
												|| Integer.parseInt(dstatus) == 4
												|| Integer.parseInt(dstatus) == 6)
												&& savepath != null) {
												File downloadFile = new File(savepath
													.substring(
														0,
														savepath
															.lastIndexOf("/") + 1)
													+ glib
													+ ".jar"
													+ ".dload");
												if (downloadFile.exists()) {
													progress = (int) (((float) downloadFile
														.length())
														/ (Integer
														.parseInt(gsize)) * 100);
												} else {
													Log.d("VersionManager",
														("parseAppDetails savePath DS_ONGOING not exist gameLib = " + glib));
												}
											}
											target = new GaltenorAppInfo(context,
												glib,
												gname,
												null,
												ppath,
												savepath,
												String.valueOf(f),
												gtype,
												gid,
												Long.parseLong(gsid));
											// gsid falls back to gid, and both it and gtime must
											// be numeric; otherwise the parse throws and the
											// method returns null.
											target.setPlayTime(Integer
												.parseInt(gtime));
											target.setAppStatus(Integer
												.parseInt(dstatus));
											if (progress != -1) {
												target.setAppProgress(progress);
											}
											target.setUid(uid);
											target.appType = appType;
										}
									}
								}
								break;
							default:
								break;
						}
						eventType = parser.next();
					}
					inputStream.close();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return target;
	}


	public GaltenorAppInfo loadAppInfoDefault(String id, boolean external) {
		// Looks up by id in the uid-0 list.
		return loadAppInfo(id, 0, external);
	}

	/**
	 * Fills each missing cached value from userInfo, then returns the cached uid when uid, Android
	 * ID and device id are all present and the stored aid equals the current Android ID. Otherwise
	 * it reloads the uid and, if uid or device id is still null, runs fetchUid on the calling
	 * thread. That call can block for both 30-second timeouts.
	 */
	public String getUserId() {
		String aid = GameUtil.getIntance().getAndroidId(context);
		if (userId == null) {
			SharedPreferences sPreferences = context.getSharedPreferences(
				"userInfo",
				Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
					: Context.MODE_MULTI_PROCESS);
			userId = sPreferences.getString("uid", null);
		}
		if (accountId == null) {
			SharedPreferences sPreferences = context.getSharedPreferences(
				"userInfo",
				Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
					: Context.MODE_MULTI_PROCESS);
			accountId = sPreferences.getString("aid", null);
		}
		if (deviceId == null) {
			SharedPreferences sPreferences = context.getSharedPreferences(
				"userInfo",
				Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
					: Context.MODE_MULTI_PROCESS);
			deviceId = sPreferences.getString("did", null);
		}
		if (userId != null && aid != null && accountId != null
			&& accountId.equals(aid) && deviceId != null) {
			return userId;
		}
		SharedPreferences userPref = context.getSharedPreferences(
			"userInfo",
			Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS);
		userId = userPref.getString("uid", null);
		// fetchUid contacts the server only when the stored uid is empty. A uid that exists with a
		// null deviceId therefore returns that uid without a new request.
		if (userId == null || deviceId == null) {
			fetchUid();
		}
		return userId;
	}

	/**
	 * 从服务器查询看视频获取VIP的信息并保存
	 *
	 * @param context
	 * @return 服务器返回内容，失败时为null
	 */
	public String queryAdmobAwardInfoFromServer(Context context) {
		// Posts the AES-encrypted buildUserJson body and needs a known uid, returning null without
		// one. On HTTP 200 the URL-decoded reply is stored in SpManager under
		// admob_award/server_info, while the raw reply is what gets returned. Any other code or
		// exception gives null.
		String uid = getUserIdValue();
		Log.d("VersionManager", "toServer: userId = " + uid);
		if (TextUtils.isEmpty(uid)) {
			return null;
		}
		String data = AesUtil.encrypt(buildUserJson(context));
		String url = "http://folder.service.example/lookVideoGetVip.php";
		boolean https = url != null && url.startsWith("https");
		HttpsURLConnection httpsConn = null;
		HttpURLConnection conn = null;
		try {
			OutputStream outputStream;
			// The server setting routes the app's server hosts.
			GameUtil.getServerDomain(context);
			URL serverUrl = new URL(url);
			if (https) {
				httpsConn = (HttpsURLConnection) serverUrl.openConnection();
				httpsConn.setSSLSocketFactory(createSslSocketFactory());
				httpsConn.setRequestMethod("POST");
				httpsConn.setReadTimeout(30000);
				httpsConn.setConnectTimeout(30000);
				httpsConn.setDoOutput(true);
				outputStream = httpsConn.getOutputStream();
			} else {
				conn = (HttpURLConnection) serverUrl.openConnection();
				conn.setRequestMethod("POST");
				conn.setReadTimeout(30000);
				conn.setConnectTimeout(30000);
				conn.setDoOutput(true);
				outputStream = conn.getOutputStream();
			}
			// The connection sends the body only after the stream is closed and getResponseCode is
			// called.
			outputStream.write(data.getBytes());
			outputStream.flush();
			outputStream.close();
			int responseCode = https ? httpsConn.getResponseCode() : conn.getResponseCode();
			Log.d("VersionManager", "run: responseCode = " + responseCode);
			Log.d("VersionManager", "queryAdmobAwardInfoFromServer: " + responseCode);
			if (responseCode != 200) {
				return null;
			}
			String response = readStream(https ? httpsConn.getInputStream() : conn.getInputStream());
			String decoded = URLDecoder.decode(response, "utf-8");
			Log.d("VersionManager", "queryAdmobAwardInfoFromServer: response = " + response);
			SpManager.putString2(context, "admob_award", "server_info", decoded);
			return response;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (httpsConn != null) {
				httpsConn.disconnect();
			}
		}
		return null;
	}

	/**
	 * Never blocks: returns the cached uid or the one stored in preferences. When neither exists
	 * it starts a thread running fetchUid and returns null for now. Each such call starts another
	 * thread, and userLock makes later threads find the stored uid and skip the request.
	 */
	public String getUserIdValue() {
		if (userId != null) {
			return userId;
		}
		if (context == null) {
			return userId;
		}
		SharedPreferences pref = context.getSharedPreferences(
			"userInfo",
			Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS);
		userId = pref.getString("uid", null);
		if (userId == null) {
			new Thread() {
				@Override
				public void run() {
					fetchUid();
				}
			}.start();
		}
		return userId;
	}

	public List<AppInfo> listAllApps(boolean external) {
		// Lists uid 0 from the internal directory.
		return parseAppList(external, 0);
	}

	public void addApp(GameDetail gameDetail) {
		// Posts the add for the internal directory; it runs later on the Handler.
		postAddApp(gameDetail, false);
	}

	/**
	 * Installs the package through PlatSdk and then makes sure the list holds one gtype 5 entry
	 * for it. If the installation fails, a stale entry is removed and null is returned. Any
	 * exception returns the item built so far, which may still be null.
	 */
	public AppInfo registerLocalApp(String packageName, int forUid,
		boolean external) {
		AppInfo item = null;
		try {
			String path = null;
			if (isPackageAllowed(context, packageName)) {
				GameUtil.getIntance().preparePackage(packageName);
				path = getJarPath(packageName);
			} else {
				path = GameUtil.getIntance().getApkPath(packageName); // 如果是非本地jar包的情况
			}
			// The classes.dex lookup only logs when the entry is missing; installation goes ahead
			// either way.
			ZipFile file = new ZipFile(path);
			ZipEntry classesDexEntry = file.getEntry(("classes.dex"));
			if (classesDexEntry == null) {
				Log.d("VersionManager", "no classes.dex continue apk = " + path);
			}
			boolean result = PlatSdk.getInstance().installAppAtIndex(context, path, forUid);
			if (!result) {
				if (existsInAppList(packageName, -1, 0, external)) {
					removeFromAppListFile2(packageName, forUid, external);
				}
				return item;
			}
			PackageManager pManager = context.getPackageManager();
			PackageInfo packageInfo = pManager.getPackageInfo(packageName, 0);
			if (packageInfo == null) {
				return item;
			}
			String gameName = packageInfo.applicationInfo.loadLabel(pManager)
				.toString();
			String gameLib = packageInfo.packageName;
			String versionName = packageInfo.versionName;
			int versionCode = packageInfo.versionCode;
			Drawable drawable = packageInfo.applicationInfo.loadIcon(pManager);
			// The id is the decimal hash of name plus package, so it can be negative, and the same
			// app always gets the same id.
			item = new AppInfo("" + (gameName + gameLib).hashCode(),
				versionName, "0", gameName, gameLib, 5,
				1, 0, 1);
			item.versionCode = "" + versionCode;
			item.icon = drawable;
			item.status = 1;
			item.iconPath = getIconPath(item);
			item.dmd5 = "";
			item.omd5 = "";
			item.nmd5 = "";
			item.orderIndex = 0;
			item.autodl = false;
			item.forceUpdate = "0";
			item.size = 0L;
			item.savePath = path;
			item.cid = 0;
			item.sid = 0;
			item.patch = false;
			item.notifyTitle = "";
			item.notifyMsg = "";
			item.netType = 1;
			item.level = "1";
			item.time = null;
			item.uid = forUid;
			// An app already listed as gtype 5 with cid 0 is updated in place in both the uid list
			// and the upgrade list. The key "cid" matches the "cid=" inside "gcid=", so the gcid
			// value is the one that changes.
			if (existsInAppList(packageName, 5, 0, forUid, external)) {
				Map<String, String> changeMap = new HashMap<String, String>();
				changeMap.put("gtype", String.valueOf(5));
				changeMap.put("cid", "0");
				changeMap.put("savepath", path);
				changeMap.put("dstatus", String.valueOf(1));
				editAppEntryInFile("" + (gameName + packageName).hashCode(),
					packageName, changeMap, buildConfigPath(forUid, external));
				editAppEntryInFile("" + (gameName + packageName).hashCode(),
					packageName, changeMap, getUpgradeListPath());
				return item;
			}
			// Saves the launcher icon as a full-quality PNG at iconPath, which getIconPath placed
			// in the local icon folder.
			Bitmap bitmap = GameUtil.drawableToBitmap(item.icon);
			OutputStream os;
			try {
				os = new FileOutputStream(item.iconPath);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The old entry is removed synchronously before the add is posted, so the later
			// Handler write reads a list that no longer holds it.
			if (existsInAppList(packageName, -1, 0, forUid,
				external)) {
				removeFromAppListFile2(packageName, forUid, external);
			}
			postAddApp(item, external);
		} catch (Exception e) {
			e.printStackTrace();
			return item;
		}
		return item;
	}

	/**
	 * Uses "/.<getPackageDirName()>/" on the SD card when one is mounted, and otherwise the
	 * internal data directory's parent folder.
	 */
	public String getExternalAppDir() {
		String packageName = context.getPackageName();
		String sdcardPath = null;
		boolean sdcardExist = GameUtil.getIntance().isSdcardMounted();
		if (sdcardExist) {
			sdcardPath = Environment.getExternalStorageDirectory().toString()
				+ "/." + getPackageDirName() + "/";
		}
		if (sdcardPath == null) {
			sdcardPath = context.getFilesDir().getParent() + "/";
		}
		return sdcardPath;
	}

	/**
	 * Holds fileLock while reading, so a reader never overlaps a synchronous write. Line breaks
	 * are dropped when joining lines. A missing or empty file gives null, and an error partway
	 * through returns the lines read so far.
	 */
	public String readFileContent(String filePath) {
		synchronized (fileLock) {
			Log.d("VersionManager", "getAppListFileContent: ");
			String content = "";
			File xmlFile = new File(filePath);
			if (xmlFile != null && xmlFile.exists()) {

				try {
					InputStreamReader streamReader = new InputStreamReader(
						new FileInputStream(xmlFile), "UTF-8");
					BufferedReader reader = new BufferedReader(streamReader);
					String line = null;
					while ((line = reader.readLine()) != null) {
						content += line;
					}
					streamReader.close();
				} catch (Exception e) {
					Log.d("VersionManager", "getAppListFileContent: " + "Exception = " + content);
					e.printStackTrace();
				}
			}
			if (content.length() == 0) {
				content = null;
			}
			fileLock.notifyAll();
			return content;
		}
	}


	/**
	 * 获取开屏广告配置
	 *
	 * @param context
	 */
	public void fetchSplashConfig(Context context) {
		// Fetches splash settings from a fixed host and saves them under splash_config_new. Keys
		// are renamed on the way, e.g. borderImgUrl becomes btn_bg and innerFrequency becomes
		// start_frequency. A missing int becomes 0 through optInt, and an empty con stores
		// ad_source 9.
		String url = "http://open.service.example/overseasNadcontroller.php";
		GameUtil gameUtil = GameUtil.getIntance();
		// GameUtil takes this context before the channel and device getters below read from it.
		gameUtil.setContext(context);
		StringBuilder str = new StringBuilder(url);
		str.append("?vc=" + GameUtil.getVersionCode(context));

		str.append("&vn=" + GameUtil.getVersionName(context));

		str.append("&chid=" + gameUtil.getChannel());
		str.append("&subchid=" + gameUtil.getSubChannel());
		str.append("&imei=" + gameUtil.getImei(context));
		str.append("&imsi=" + gameUtil.getImsi(context));
		String pkg = context.getPackageName();
		str.append("&pkg=" + pkg);
		str.append("&api=" + gameUtil.getApiLevel());
		str.append("&release=" + gameUtil.getRelease());

		str.append("&brand=" + gameUtil.getBrand());

		str.append("&manufacturer=" + gameUtil.getManufacturer());

		str.append("&model=" + gameUtil.getBrand());


		String response = httpRequest(str.toString(), false, 30 * 1000, 30 * 1000);
		// An empty or failed reply leaves the stored values as they were.
		if (!TextUtils.isEmpty(response)) {
			JSONObject object = null;
			try {
				object = new JSONObject(response);
				String bgUrl = object.optString("backgroundImgUrl");
				String borderImgUrl = object.optString("borderImgUrl");
				int type = object.optInt("type");
				int frequency = object.optInt("frequency");
				int minInterTime = object.optInt("minInterTime");
				int innerFrequency = object.optInt("innerFrequency");
				int innerMinInterTime = object.optInt("innerMinInterTime");

				int adSource = 0;
				String con = object.optString("con");
				int switcher = object.optInt("switch");

				if (!TextUtils.isEmpty(con)) {
					adSource = Integer.parseInt(con);
				} else {
					adSource = 9;
				}

				SpManager.putString2(context, "splash_config_new", "bg_url", bgUrl);
				SpManager.putString2(context, "splash_config_new", "btn_bg", borderImgUrl);
				SpManager.putInt2(context, "splash_config_new", "frequency", frequency);
				SpManager.putInt2(context, "splash_config_new", "minInterTime", minInterTime);
				SpManager.putInt2(context, "splash_config_new", "start_frequency", innerFrequency);
				SpManager.putInt2(context, "splash_config_new", "start_min_intertime", innerMinInterTime);
				SpManager.putInt2(context, "splash_config_new", "ad_source", adSource);
				SpManager.putInt2(context, "splash_config_new", "switch", switcher);
				SpManager.putInt2(context, "splash_config_new", "type", type);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取配置，使用包名匹配appinfo
	 *
	 * @param id
	 * @param uid
	 * @param external
	 * @return
	 */

	public GaltenorAppInfo loadAppInfoById(String id, int uid, boolean external) {
		// Same lookup as loadAppInfo, except that it matches id against glib and an empty id
		// returns null. It sets arm64 from external and does not set status or progress on the
		// result.
		GaltenorAppInfo target = null;

		if (TextUtils.isEmpty(id)) {
			return null;
		}

		String configName = getConfigFileName(uid);
		String configPath = getResDir(external) + "game_res/3rd/config/"
			+ configName;
		File configFile = new File(configPath);
		if (configFile != null && configFile.exists()) {
			String content = "";
			try {
				InputStreamReader streamReader = new InputStreamReader(
					new FileInputStream(configFile), "UTF-8");
				BufferedReader reader = new BufferedReader(streamReader);
				String line = null;
				while ((line = reader.readLine()) != null) {
					content += line;
				}
				streamReader.close();
			} catch (Exception e) {
				Log.d("VersionManager", "e=" + e);
			}

			PackageManager pm = context.getPackageManager();

			if (content != null) {
				InputStream inputStream;

				try {
					if (content == null || content.trim().equals("")) {
						return null;
					}
					inputStream = new ByteArrayInputStream(content.getBytes());
				} catch (Exception e) {
					Log.d("VersionManager", "parseAppDetails e" + e);
					e.printStackTrace();
					return null;
				}

				XmlPullParser parser = Xml.newPullParser();
				try {
					parser.setInput(inputStream, "UTF-8");
					int eventType = parser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT
						&& target == null) {
						switch (eventType) {
							case XmlPullParser.START_TAG:
								if (parser.getName().equalsIgnoreCase("glist")) {
									String gid = parser.getAttributeValue(null,
										"gid");
									String gver = parser.getAttributeValue(
										null,
										"gver");
									String gname = parser.getAttributeValue(
										null,
										"gname");
									String glib = parser.getAttributeValue(null,
										"glib");
									String savepath = parser.getAttributeValue(
										null,
										"savepath");
									String gpath = parser.getAttributeValue(
										null,
										"gpath");
									String gtype = parser.getAttributeValue(null,
										"gtype");
									String patch = parser.getAttributeValue(
										null,
										"patch");
									String gsize = parser.getAttributeValue(null,
										"gsize");
									String omd5 = parser.getAttributeValue(null,
										"omd5");
									String dmd5 = parser.getAttributeValue(null,
										"dmd5");
									String dstatus = parser.getAttributeValue(
										null, "dstatus");
									String flag = parser.getAttributeValue(null,
										"flag");
									String gtime = parser.getAttributeValue(null,
										"gtime");
									String gsid = parser.getAttributeValue(null,
										"gsid");
									String gfup = parser.getAttributeValue(null,
										"gfup");
									String ntftitle = parser.getAttributeValue(
										null, "ntftitle");
									String ntfmsg = parser.getAttributeValue(
										null, "ntfmsg");
									// The first entry whose glib equals id, and whose gtype is not
									// 1, is returned.
									if (id.equals(glib)) {
										if (gsid == null) {
											gsid = gid;
										}
										int f = 259;
										if (flag != null) {
											f = Integer.parseInt(flag);
										}
										boolean exist = dstatus != null
											&& (dstatus.equals(String.valueOf(1))
											|| dstatus.equals(String.valueOf(5)));
										String configDir = configPath
											.substring(0, configPath
												.lastIndexOf("/"));
										String configFileName = configDir + "/"
											+ glib + ".cfg";
										if (savepath == null
											|| savepath.length() == 0) {
											savepath = configDir
												.substring(
													0,
													configDir.lastIndexOf("/"))
												+ "/jar/" + glib + ".jar";
										}
										if ((savepath != null && new File(
											savepath).exists())) {
											exist = true;
										} else if (savepath.contains("/ready/")) {
											// ready中的游戏改变以下路径就有可能是数据路径
											String readyPath = savepath.replace(
												"/ready/", "/");
											if (new File(readyPath)
												.exists()) {
												exist = true;
											}
										} else {
											String readyPath = savepath.replace("/jar/",
												"/ready/jar/");
											if (new File(readyPath).exists()) {
												exist = true;
											}
										}
										int appType = exist ? 0 : 1;
										if (dstatus == null) {
											dstatus = exist ? "1" : "0";
										}
										if (exist
											&& (Integer.parseInt(dstatus) != 5 && Integer
											.parseInt(dstatus) != 1)) {
											dstatus = "1";
										}
										int type = 0;
										if (gtype != null) {
											type = Integer.parseInt(gtype);
										}
										if (type != 1) {
											String ppath = parser.getAttributeValue(
												null, "ppath");
											String gcid = parser.getAttributeValue(
												null, "gcid");
											if (gcid != null) {
												Integer.parseInt(gcid);
											}

											String gnet = parser.getAttributeValue(
												null, "gnet");
											if (gnet != null) {
												Integer.parseInt(gnet);
											}
											int progress = -1;
											if ((Integer.parseInt(dstatus) == 2
												|| Integer.parseInt(dstatus) == 4
												|| Integer.parseInt(dstatus) == 6)
												&& savepath != null) {
												File downloadFile = new File(savepath
													.substring(
														0,
														savepath
															.lastIndexOf("/") + 1)
													+ glib
													+ ".jar"
													+ ".dload");
												if (downloadFile.exists()) {
													progress = (int) (((float) downloadFile
														.length())
														/ (Integer
														.parseInt(gsize)) * 100);
												} else {
													Log.d("VersionManager",
														("parseAppDetails savePath DS_ONGOING not exist gameLib = " + glib));
												}
											}
											target = new GaltenorAppInfo(context,
												glib,
												gname,
												null,
												ppath,
												savepath,
												String.valueOf(f),
												gtype,
												gid,
												Long.parseLong(gsid));
											target.setPlayTime(Integer
												.parseInt(gtime));
											target.setUid(uid);
											target.setArm64(external);
											target.appType = appType;
										}
									}
								}
								break;
							default:
								break;
						}
						eventType = parser.next();
					}
					inputStream.close();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return target;
	}

	/**
	 * The shared name, or the host package name when useSharedResDir is false. An exception while
	 * reading the package name leaves "".
	 */
	public String getPackageDirName() {
		String ret = "";
		if (useSharedResDir) {
			ret = "dygameres" + ".apps";
		} else {
			try {
				ret = context.getPackageName();
			} catch (Exception e) {

			}
		}
		return ret;
	}

	public void removeAppFromFile(String gameLib) {
		// Removes from the internal uid-0 list.
		removeFromAppListFile2(gameLib, 0, false);
	}

	/**
	 * Always the internal resource directory, used for the default list, the upgrade list and the
	 * cache list.
	 */
	public String getResBaseDir() {
		String dir = getResDir(false);
		return dir;
	}

	/**
	 * Ignores null or blank text. The value is written to "<save path>game_res/compVersion",
	 * replacing any older file, and current_version in the platform preferences is set only after
	 * the file write succeeds.
	 */
	public void writeCompVersion(String compVersion) {
		if (compVersion != null && compVersion.trim().length() > 0) {
			String savePath = getSavePath(0);
			String compVersionPath = savePath + "game_res/" + "compVersion";
			File file = new File(compVersionPath);
			try {
				if (file.exists()) {
					file.delete();
				}
				file.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(file);
				os.write(compVersion.getBytes());
				os.flush();
				os.close();
				SharedPreferences pref = context.getSharedPreferences("platform",
					Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
						: Context.MODE_MULTI_PROCESS);
				putStringPref(pref, "current_version", compVersion);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public AppInfo registerAppByPkg(String pkg) {
		// Registers the package in the internal uid-0 list.
		return registerLocalApp(pkg, 0, false);
	}

	/**
	 * Reads current_version and, when that is non-positive or non-numeric, falls back to the first
	 * line of the compVersion file. A missing value, or one below GameUtil's default, is replaced
	 * by the default and written back. For example, a stored "0", file "12" and default 15 return
	 * "15". An exception returns the value read so far.
	 */
	public String getCompVersion() {
		String compVersionPath = "";
		String compVersion = "";
		try {
			String savePath = getSavePath(0);
			compVersionPath = savePath + "game_res/" + "compVersion";
			File file = new File(compVersionPath);
			SharedPreferences pref = context.getSharedPreferences("platform",
				Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
					: Context.MODE_MULTI_PROCESS);
			compVersion = pref.getString("current_version", String.valueOf(0));
			int compVersionValue = 0;
			try {
				compVersionValue = Integer.parseInt(compVersion);
			} catch (Exception e) {
			}
			if (compVersionValue <= 0 && file.exists()) {
				InputStreamReader inputStreamReader = new InputStreamReader(
					new FileInputStream(file), "UTF-8");
				BufferedReader reader = new BufferedReader(inputStreamReader);
				compVersion = reader.readLine();
				inputStreamReader.close();
			}
			int mainVersion = GameUtil.getIntance().getDefaultCompVersion(context);
			if (compVersion == null || compVersion.length() <= 0 || Integer.parseInt(compVersion) < mainVersion) {
				compVersion = String.valueOf(GameUtil.getIntance().getDefaultCompVersion(context));
				writeCompVersion(compVersion);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return compVersion;
	}

	public int getDefaultVersion() {
		return 0;
	}

	/**
	 * vt_pkg is a semicolon list saved by queryVirtualPkgConfig. A package matches when its name
	 * contains any non-empty part, so "com.a;com.b;" matches "com.a.x" and the empty tail is
	 * skipped.
	 */
	public boolean isVirtualPackage(String pkgName) {
		if (context == null || pkgName == null) {
			return false;
		}
		SharedPreferences sp = context.getSharedPreferences("appsConfig",
			Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS);
		String vtPkg = sp.getString("vt_pkg", null);

		if (vtPkg != null) {
			String vt_pkg[] = vtPkg.split(";");
			if (vt_pkg != null) {
				for (int i = 0; i < vt_pkg.length; i++) {
					if (vt_pkg[i].length() > 0 && pkgName.contains(vt_pkg[i])) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 请求虚拟pkg配置
	 *
	 * @return
	 */
	public int queryVirtualPkgConfig() {
		// Fetches the virtual package list and saves the pl attribute of a vti element as vt_pkg.
		// Returns 0 after a full parse, or -1 for an empty reply or any exception. A reply without
		// vti keeps the old value.
		int ret = -1;
		GameUtil gameUtil = GameUtil.getIntance();
		String extPath = GameUtil.getServerDomain(context);
		String url;
		StringBuilder struConfigURL;
		if (extPath != null && extPath.length() > 0) {
			struConfigURL = new StringBuilder("http://folder." + extPath
				+ "/virtualtpkg.php");
		} else {
			struConfigURL = new StringBuilder("http://open.service.example"
				+ "/virtualtpkg.php");
		}
		struConfigURL.append("?sdkver=" + GameUtil.getSdkVersion(context));
		struConfigURL.append("&compver=" + getCompVersion());
		struConfigURL.append("&mainver=" + gameUtil.getMainVersion());
		struConfigURL.append("&chid=" + GameUtil.getChannelId(context));
		struConfigURL.append("&subchid=" + GameUtil.getSubChannelId(context));
		struConfigURL.append("&type=" + gameUtil.getDeviceType(context));
		struConfigURL.append("&pkg=" + context.getPackageName());
		struConfigURL.append("&api=" + Build.VERSION.SDK_INT);
		struConfigURL.append("&release=" + Build.VERSION.RELEASE); // 系统版本号
		struConfigURL
			.append("&language=" + Locale.getDefault().getLanguage());// 语言
		struConfigURL.append("&country=" + Locale.getDefault().getCountry());// 国家
		try {
			struConfigURL.append("&abi=" + URLEncoder.encode(Build.CPU_ABI, "UTF-8").replaceAll("\\+", "%20"));
			struConfigURL.append("&abi2=" + URLEncoder.encode(Build.CPU_ABI2, "UTF-8").replaceAll("\\+", "%20"));
			struConfigURL.append("&abilist=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist"), "UTF-8").replaceAll("\\+", "%20"));
			struConfigURL.append("&abilist32=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist32"), "UTF-8").replaceAll("\\+", "%20"));
			struConfigURL.append("&abilist64=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist64"), "UTF-8").replaceAll("\\+", "%20"));
			struConfigURL.append("&brand=" + URLEncoder.encode(Build.BRAND, "UTF-8").replaceAll("\\+", "%20"));
			struConfigURL.append("&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8").replaceAll("\\+", "%20"));
			struConfigURL.append("&model=" + URLEncoder.encode(Build.MODEL, "UTF-8").replaceAll("\\+", "%20"));
			struConfigURL.append("&product=" + URLEncoder.encode(Build.PRODUCT, "UTF-8").replaceAll("\\+", "%20"));
		} catch (Exception e) {

		}
		struConfigURL.append("&issl=1");
		try {
			url = struConfigURL.toString();
			InputStream inputStream = null;
			// httpRequest takes the read timeout first, so this waits 12 s on reads and 24 s on
			// connecting.
			String response = httpRequest(url, false, 12 * 1000, 24 * 1000);
			if (response != null && response.length() > 0) {
				String xml = "";
				if (response != null) {
					xml = response;
				}
				if (xml != null && !xml.trim().equals("")) {
					inputStream = new ByteArrayInputStream(xml.getBytes());
				}
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(inputStream, "UTF-8");
				int eventType = parser.getEventType();

				SharedPreferences pref = context.getSharedPreferences("appsConfig",
					Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
						: Context.MODE_MULTI_PROCESS);
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_TAG: {
							String name = parser.getName();

							if (name.equalsIgnoreCase("vti")) {
								String pl = parser.getAttributeValue(null, "pl");
								if (pl != null) {
									pref.edit().putString(("vt_pkg"), pl)
										.commit();
								}
							}
						}
						break;
					}
					eventType = parser.next();
				}

				inputStream.close();
				ret = 0;
			} else {
				Log.d("VersionManager", "queryConfigVirtSDPkg error");
				ret = -1;
			}
		} catch (Exception e) {
			Log.d("VersionManager", "queryConfigVirtSDPkg e=" + e);
			e.printStackTrace();
			ret = -1;
		}
		return ret;
	}

	/**
	 * Jar location in the external app directory, e.g. ".../game_res/3rd/jar/com.x.jar".
	 */
	public String getJarPath(String pkg) {
		String savePath = getExternalAppDir();
		String jarPath = savePath + "game_res/3rd/jar/" + pkg + ".jar";
		return jarPath;
	}

	/**
	 * 清理虚拟pkg缓存
	 */
	public void clearVirtualPkgCache() {
		// For every non-empty vt_pkg part, calls queryFlag on each app in InitialData's list whose
		// package contains that part. An app that matches two parts is handled twice, and nothing
		// happens when the list is empty.
		if (context == null) {
			return;
		}
		SharedPreferences sp = context.getSharedPreferences("appsConfig",
			Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
				: Context.MODE_MULTI_PROCESS);
		String vtPkg = sp.getString(("vt_pkg"), null);

		if (vtPkg != null) {
			String vt_pkg[] = vtPkg.split(";");
			if (vt_pkg == null) {
				return;
			}

			InitialData initial = InitialData.getInstance(context);
			ArrayList<GaltenorAppInfo> allAppList = initial.getAllAppList();
			RemoteServiceProxy proxy = RemoteServiceProxy.getInstance();
			if (allAppList.size() > 0) {
				for (int i = 0; i < vt_pkg.length; i++) {
					if (vt_pkg[i].length() > 0) {
						for (GaltenorAppInfo appInfo : allAppList) {
							if (appInfo.getAppPackageName().contains(vt_pkg[i])) {
								proxy.queryFlag(0,
									appInfo.getAppPackageName(),
									1048576L, false);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 将当前app信息添加到待预装的列表中
	 */
	public void addCacheAppInfo(String content) {
		// Merges one glist element into cache_list.config and passes the file to GameListManager.
		// The file must already exist; when it does not, nothing is written or saved. An empty
		// file is seeded with the listpack skeleton around the new text.
		String configPath = getResBaseDir()
			+ "game_res/3rd/config/cache_list.config";
		File configFile = new File(configPath);
		StringBuilder builder = new StringBuilder();
		if (configFile != null && configFile.exists()) {
			try {
				InputStreamReader streamReader = new InputStreamReader(
					new FileInputStream(configFile), "UTF-8");
				BufferedReader reader = new BufferedReader(streamReader);
				String line = null;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				streamReader.close();
			} catch (Exception e) {
				Log.d("VersionManager", "addCacheAppInfo: " + "Exception");
				e.printStackTrace();
			}
			boolean empty = false;
			if (builder.length() == 0) {
				empty = true;
			}
			int pos = 0;
			if (empty) {
				builder.append(("<?xml version=\"1.0\" encoding=\"utf-8\"?><listpack ver=\"1.0\">"));
				builder.append(content).append("</listpack>");
			} else {
				String cacheEntryKey = ("<glist glib=\"");
				String cacheLibEndKey = ("gver=\"");
				// The matching key runs from `<glist glib="` up to `gver="`. For example, <glist
				// glib="com.x" gver="3" .../> yields `<glist glib="com.x" `, and every existing
				// element with that prefix is deleted before the new one is inserted.
				int cacheEntryStartIndex = content.indexOf(cacheEntryKey);
				int cacheLibEndIndex = content.indexOf(cacheLibEndKey);
				if (cacheEntryStartIndex >= 0 && cacheLibEndIndex > cacheEntryStartIndex) {
					String cacheGameLibId = content.substring(
						cacheEntryStartIndex, cacheLibEndIndex);

					while (true) {
						int startIndex = builder.indexOf(cacheGameLibId);
						if (startIndex < 0) {
							break;
						}
						// When no "/>" follows, indexOf gives -1 and the sum is 1. That is not
						// beyond startIndex, so the loop ends instead of deleting a wrong range.
						int endIndex = builder.indexOf(("/>"), startIndex) + ("/>").length();
						if (endIndex < 0 || endIndex <= startIndex) {
							break;
						}
						Log.v("VersionManager",
							builder.substring(startIndex, endIndex));
						builder.delete(startIndex, endIndex);
					}
				}

				// The new element goes after the last existing "/>", or before the last closing
				// tag when no element remains.
				if (builder.lastIndexOf(("/>")) >= 0) {
					pos = builder.lastIndexOf(("/>")) + ("/>").length();
				} else {
					pos = builder.lastIndexOf(("</"));
					if (pos < 0) {
						pos = 0;
					}
				}
				builder.insert(pos, content);
			}
			File tmpConfigFile;
			// Written through a .tmp file and rename, without fileLock.
			tmpConfigFile = new File(configPath + ".tmp");
			try {
				if (!tmpConfigFile.exists()) {
					tmpConfigFile.getParentFile().mkdirs();
				} else {
					tmpConfigFile.delete();
				}
				tmpConfigFile.createNewFile();
				OutputStreamWriter oStreamWriter = new OutputStreamWriter(
					new FileOutputStream(tmpConfigFile), "UTF-8");
				BufferedWriter writer = new BufferedWriter(oStreamWriter);
				writer.write(builder.toString());
				writer.close();
				new File(configPath + ".tmp").renameTo(new File(configPath));
			} catch (Exception e) {
				e.printStackTrace();
			}
			GameListManager.saveGameList(context, configPath);
		}
	}

	/**
	 * The internal uid-0 app_list.config.
	 */
	public String getDefaultConfigPath() {
		return buildConfigPath(0, false);
	}

	/**
	 * Separate list kept beside app_list.config in the internal directory; handleUpgradeApp and
	 * registerLocalApp edit it.
	 */
	public String getUpgradeListPath() {
		String upgradeListPath = getResBaseDir()
			+ "game_res/3rd/config/upgrade_list.config";
		return upgradeListPath;
	}

	/**
	 * Passing null key and trust managers makes SSLContext use the platform defaults, so
	 * certificates are checked against the system trust store.
	 */
	public SSLSocketFactory createSslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, null, new SecureRandom());
		SSLSocketFactory socketFactory = context.getSocketFactory();
		return socketFactory;
	}


	/**
	 * For members, every adSwitcher preference is cleared and no request is made. Otherwise the
	 * reply's tags are stored slot by slot. Slot prefixes come from InitFactory.getPref, and
	 * totals are kept as b_total, sp_total and ch_total.
	 */
	public void queryAdSwitcherConfig() {
		// 是会员就清空adSwitcher对应的sharedPreferences
		if (MembershipManager.getInstance().isMembership(context)) {
			context.getSharedPreferences("adSwitcher",
				Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
					: Context.MODE_MULTI_PROCESS).edit().clear().commit();
		} else {

			if (adQuerying) {
				return;
			}

			adQuerying = true;
			Log.d("VersionManager", "tester:query entered");
			GameUtil gameUtil = GameUtil.getIntance();
			StringBuilder sb = new StringBuilder("http://open.service.example"
				+ "/nadcontrollernew.php");
			sb.append("?sdkver=" + GameUtil.getSdkVersion(context));
			sb.append("&vc=" + GameUtil.getVersionCode(context));
			sb.append("&vn=" + GameUtil.getVersionName(context));
			sb.append("&compver=" + getCompVersion());

			sb.append("&mainver=" + gameUtil.getMainVersion());
			sb.append("&chid=" + GameUtil.getChannelId(context));
			sb.append("&subchid=" + GameUtil.getSubChannelId(context));

			Log.d("VersionManager", "chid=" + GameUtil.getChannelId(context) + "subchid=" + GameUtil.getSubChannelId(context));

			String uid = getUserIdValue();
			if (uid != null) {
				sb.append("&uid=" + uid);
			}
			sb.append("&type=" + gameUtil.getDeviceType(context));
			String sIMEI = gameUtil.getImei(context);
			sb.append("&imei=" + (sIMEI == null ? "" : sIMEI));
			String sIMSI = gameUtil.getImsi(context);
			sb.append("&imsi=" + (sIMSI == null ? "" : sIMSI));
			sb.append("&pkg=" + context.getPackageName());
			sb.append("&api=" + Build.VERSION.SDK_INT);
			sb.append("&release=" + Build.VERSION.RELEASE); // 系统版本号
			try {
				sb.append("&abi=" + URLEncoder.encode(Build.CPU_ABI, "UTF-8").replaceAll("\\+", "%20"));
				sb.append("&abi2=" + URLEncoder.encode(Build.CPU_ABI2, "UTF-8").replaceAll("\\+", "%20"));
				sb.append("&abilist=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist"), "UTF-8").replaceAll("\\+", "%20"));
				sb.append("&abilist32=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist32"), "UTF-8").replaceAll("\\+", "%20"));
				sb.append("&abilist64=" + URLEncoder.encode(getSystemProperty("ro.product.cpu.abilist64"), "UTF-8").replaceAll("\\+", "%20"));
				sb.append("&brand=" + URLEncoder.encode(Build.BRAND, "UTF-8").replaceAll("\\+", "%20"));
				sb.append("&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8").replaceAll("\\+", "%20"));
				sb.append("&model=" + URLEncoder.encode(Build.MODEL, "UTF-8").replaceAll("\\+", "%20"));
				sb.append("&product=" + URLEncoder.encode(Build.PRODUCT, "UTF-8").replaceAll("\\+", "%20"));
			} catch (Exception e) {

			}
			// The apl value is fixed text sent with every request.
			sb.append("&apl=baidu;wdj");
			try {
				String getURL = sb.toString();
				InputStream inputStream = null;
				String response = httpRequest(getURL, false, 15 * 1000, 15 * 1000);
				Log.d("VersionManager", "queryAdSwitcherNew:"+ "-----getURL = " + getURL);
				String xml = "";
				if (response != null) {
					xml = response;
				}
				Log.d("VersionManager", "qasNew xml=" + xml);
				if (xml != null && !xml.trim().equals("")) {
					inputStream = new ByteArrayInputStream(xml.getBytes());
				}
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(inputStream, "UTF-8");

				int eventType = parser.getEventType();

				// Per-response counters. bannerSum holds the b_total left by the previous run
				// (read at bar), and bottomSum counts this run's bl elements, so stale bl slots
				// can be cleared after the loop.
				int splashCount = 0;

				int backToppleSum = 0;

				int bottomSum = 0;

				int bannerSum = 0;

				JSONArray adArray = null;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:

							String name = parser.getName();

							Log.d("VersionManager",
								"queryAdSwitcherNew: " + "name = " + name);
							// adpl stores dis under its pn name and ti under pn + "ti". The pair
							// is stored only when all three attributes are present and both
							// numbers parse.
							if (name.equalsIgnoreCase(("adpl"))) {
								SharedPreferences sharedPreferences = context
									.getSharedPreferences(
										"adSwitcher",
										Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
											: Context.MODE_MULTI_PROCESS);
								String pn = parser.getAttributeValue(null, "pn");
								String dis = parser.getAttributeValue(null, "dis");
								String ti = parser.getAttributeValue(null, "ti");
								if (dis != null && pn != null && ti != null) {
									try {
										int disValue = Integer.parseInt(dis);
										int tiValue = Integer.parseInt(ti);
										sharedPreferences.edit()
											.putInt(pn, disValue).commit();
										sharedPreferences.edit()
											.putInt(pn + "ti", tiValue)
											.commit();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							// 根据标签类型，为相应对象赋值
							if (name.equals(("bar"))) {
								SharedPreferences sharedPreferences = context
									.getSharedPreferences(
										"adSwitcher",
										Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
											: Context.MODE_MULTI_PROCESS);

								InitFactory.b_total = sharedPreferences.getInt(
									"b_total", 0);
								bannerSum = InitFactory.b_total;
								Log.v("VersionManager", "b_total:"
									+ InitFactory.b_total);
							} else if (name.equals(("sp"))) {
								SharedPreferences sharedPreferences = context
									.getSharedPreferences(
										"adSwitcher",
										Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
											: Context.MODE_MULTI_PROCESS);
								InitFactory.sp_total = sharedPreferences.getInt(
									"sp_total", 0);
								Log.v("VersionManager", "sp_total"
									+ InitFactory.sp_total);

								// Clears splash slots 1 through the larger of sp_total and 8: a
								// total of 3 clears 1 to 8, and a total of 12 clears 1 to 12. The
								// count then restarts at 0 for the sl elements that follow.
								for (int i = 1; i <= InitFactory.sp_total
									|| i <= 8; i++) {
									String pref = InitFactory.getPref("sl", i);
									clearPrefKeys(sharedPreferences, pref);
								}
								sharedPreferences.edit().putInt(("sp_total"), 0).commit();
								splashCount = 0;
							} else if (name.equals(("ch"))) {
								SharedPreferences sharedPreferences = context
									.getSharedPreferences(
										"adSwitcher",
										Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
											: Context.MODE_MULTI_PROCESS);
								InitFactory.ch_total = sharedPreferences.getInt(
									"ch_total", 0);
								Log.v("VersionManager", "ch_total: " + backToppleSum);
								Log.v("VersionManager", "ch_total"
									+ InitFactory.ch_total);

								// Same reset as sp, for the cl slots and ch_total.
								for (int i = 1; i <= InitFactory.ch_total
									|| i <= 8; i++) {
									String pref = InitFactory.getPref("cl", i);
									clearPrefKeys(sharedPreferences, pref);
								}
								sharedPreferences
									.edit()
									.putInt(("ch_total"), 0)
									.commit();
								backToppleSum = 0;
							} else if (name.equals(("bl"))) {
								// A bl slot is keyed by its order in the reply, not by pos. The
								// stored total rises to pos when pos is larger, so order 2 with
								// pos 5 stores b_total 5.
								bottomSum += 1; // 第几个广告列表项
								SharedPreferences sharedPreferences = context
									.getSharedPreferences(
										"adSwitcher",
										Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
											: Context.MODE_MULTI_PROCESS);
								String pref = InitFactory.getPref(name,
									bottomSum);
								int pos = parseIntOrMinusOne(parser.getAttributeValue(
									null, "pos"));
								if (bottomSum < pos) {
									bottomSum = pos;
								}
								sharedPreferences.edit().putInt(("b_total"),
									bottomSum).commit();
								Log.v("VersionManager", "b_total:"
									+ bottomSum + " pref:" + pref);
								int con = parseIntOrMinusOne(parser
									.getAttributeValue(null, "con"));

								int con2 = parseIntOrMinusOne(parser
									.getAttributeValue(null, "con2"));

								int con3 = parseIntOrMinusOne(parser
									.getAttributeValue(null, "con3"));
								int flag = parseIntOrDefault(
									parser.getAttributeValue(null, "flag"), 0);
								int scti = parseIntOrDefault(
									parser.getAttributeValue(null, "scti"), 5);
								String bid = parser.getAttributeValue(null, "bid");

								Log.d("VersionManager",
									("queryAdSwitcherNew: " + con + ", " + con2 + ", " + con3));
								// Each con value is passed through adjustTypeForFacebook before it
								// is stored, so 8 may be saved as 9.
								int value = 0;
								value = adjustTypeForFacebook(con);
								sharedPreferences.edit()
									.putInt(pref + "con", value).commit();
								int value2 = 0;
								value2 = adjustTypeForFacebook(con2);
								sharedPreferences.edit()
									.putInt(pref + "con2", value2).commit();

								int value3 = 0;
								value3 = adjustTypeForFacebook(con3);
								sharedPreferences.edit()
									.putInt(pref + "con3", value3).commit();
								Log.d("VersionManager",
									("queryAdSwitcherNew: " + "value = " + value + ", " + value2 + ", " + value3));
								sharedPreferences.edit()
									.putInt(pref + "pos", pos).commit();
								sharedPreferences.edit()
									.putInt(pref + "flag", flag).commit();
								sharedPreferences.edit()
									.putInt(pref + "scti", scti).commit();
								if (bid != null) {
									sharedPreferences.edit()
										.putString(pref + "bid", bid).commit();
								}
							} else if (name.equals(("sl"))) {
								splashCount += 1; // 第几个广告列表项
								SharedPreferences sharedPreferences = context
									.getSharedPreferences(
										("adSwitcher"),
										Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
											: Context.MODE_MULTI_PROCESS);
								int pos = parseIntOrMinusOne(parser.getAttributeValue(
									null, "pos"));
								// An sl slot is keyed by its pos attribute, so a missing pos uses
								// the -1 slot. The total becomes the larger of the running count
								// and pos.
								String pref = InitFactory.getPref(name, pos);
								if (splashCount < pos) {
									splashCount = pos;
								}
								sharedPreferences.edit().putInt(("sp_total"),splashCount).commit();
								int con = parseIntOrMinusOne(parser.getAttributeValue(
									null, "con"));
								int con2 = parseIntOrMinusOne(parser.getAttributeValue(
									null, "con2"));
								int con3 = parseIntOrMinusOne(parser.getAttributeValue(
									null, "con3"));
								int time = parseIntOrMinusOne(parser.getAttributeValue(
									null, "time"));
								int flag = parseIntOrDefault(
									parser.getAttributeValue(null, "flag"), 0);
								String bid = parser.getAttributeValue(null, "bid");
								int minInterTime = parseIntOrDefault(
									parser.getAttributeValue(null, "minInterTime"),
									0);
								int startTime = parseIntOrDefault(
									parser.getAttributeValue(null, "startTime"), 0);
								sharedPreferences.edit()
									.putInt(pref + "con", con).commit();
								sharedPreferences.edit()
									.putInt(pref + "con2", con2).commit();
								sharedPreferences.edit()
									.putInt(pref + "con3", con3).commit();
								sharedPreferences.edit()
									.putInt(pref + "pos", pos).commit();
								sharedPreferences.edit()
									.putInt(pref + "time", time).commit();
								sharedPreferences.edit()
									.putInt(pref + "flag", flag).commit();
								if (bid != null) {
									sharedPreferences.edit()
										.putString(pref + "bid", bid).commit();
								}
								// minInterTime and startTime go in one edit; startTime is stored
								// under the key splashStartMinute.
								sharedPreferences
									.edit()
									.putInt(pref + "minInterTime",
										minInterTime)
									.putInt(pref + "splashStartMinute",
										startTime).commit();
							} else if (name.equals(("cl"))) {
								backToppleSum += 1; // 第几个广告列表项
								SharedPreferences sharedPreferences = context
									.getSharedPreferences(
										("adSwitcher"),
										Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
											: Context.MODE_MULTI_PROCESS);
								int pos = parseIntOrMinusOne(parser.getAttributeValue(
									null, "pos"));
								// Like sl, a cl slot is keyed by pos. Its title text is stored as
								// given, and may be null.
								String pref = InitFactory.getPref(name,
									pos);
								if (backToppleSum < pos) {
									backToppleSum = pos;
								}
								sharedPreferences.edit().putInt(("ch_total"),
									backToppleSum).commit();
								Log.v("VersionManager", "b_total:"
									+ bottomSum + " pref:" + pref);
								int con = parseIntOrMinusOne(parser.getAttributeValue(
									null, "con"));
								int time = parseIntOrMinusOne(parser.getAttributeValue(
									null, "time"));
								int ch = parseIntOrDefault(
									parser.getAttributeValue(null, "ch"), 0);
								int flag = parseIntOrDefault(
									parser.getAttributeValue(null, "flag"), 0);
								String bid = parser.getAttributeValue(null, "bid");
								sharedPreferences.edit()
									.putInt(pref + "ch", ch).commit();
								sharedPreferences
									.edit()
									.putString(pref + "title",
										parser.getAttributeValue(null, "title"))
									.commit();
								sharedPreferences.edit()
									.putInt(pref + "con", con).commit();
								sharedPreferences.edit()
									.putInt(pref + "pos", pos).commit();
								sharedPreferences.edit()
									.putInt(pref + "time", time).commit();
								sharedPreferences.edit()
									.putInt(pref + "flag", flag).commit();
								if (bid != null) {
									sharedPreferences.edit()
										.putString(pref + "bid", bid).commit();
								}
							} else if (name.equals(("bdallice"))) {
								int con = parseIntOrMinusOne(parser.getAttributeValue(
									null, "con"));
								int pos = parseIntOrMinusOne(parser.getAttributeValue(
									null, "pos"));
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("con", con);
								jsonObject.put("pos", pos);
								context.getSharedPreferences(
									("adSwitcher"),
									Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
										: Context.MODE_MULTI_PROCESS)
									.edit()
									.putString(name, jsonObject.toString())
									.commit();
								Log.v("VersionManager", name + ":"
									+ jsonObject.toString());
							} else if (name.equals(("order"))) {
								String blcon = parser.getAttributeValue(null, "blcon");
								String iccon = parser.getAttributeValue(null, "iccon");
								String spcon = parser.getAttributeValue(null, "spcon");
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("blcon", blcon);
								jsonObject.put("iccon", iccon);
								// The spcon attribute is stored under the JSON name slcon.
								jsonObject.put("slcon", spcon);
								context.getSharedPreferences(
									("adSwitcher"),
									Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
										: Context.MODE_MULTI_PROCESS)
									.edit()
									.putString(name, jsonObject.toString())
									.commit();
								Log.v("VersionManager", jsonObject.toString());
							} else if (name.equals("ad")) {
								// Every ad element is collected, and the list is saved as one JSON
								// array under "ad" after parsing. A reply without ad elements
								// keeps the previous array.
								if (adArray == null) {
									adArray = new JSONArray();
								}
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("con",
									parser.getAttributeValue(null, "con"));
								jsonObject
									.put("jn", parser.getAttributeValue(null, "jn"));
								jsonObject
									.put("jf", parser.getAttributeValue(null, "jf"));
								adArray.put(jsonObject);
							} else if (name.equals("baidubanner")) {
								SharedPreferences sharedPreferences = context
									.getSharedPreferences(
										("adSwitcher"),
										Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
											: Context.MODE_MULTI_PROCESS);
								// nextText reads the element's text. A missing or non-numeric
								// number is stored as -1.
								long delayTime = parseIntOrMinusOne(parser.nextText());
								Log.v("VersionManager", "------bdBannerDelayTime>>>"
									+ delayTime);
								sharedPreferences.edit()
									.putLong("bdBannerDelayTime", delayTime)
									.commit();
							} else if (name.equals("back")) {
								SharedPreferences sharedPreferences = context
									.getSharedPreferences(
										("adSwitcher"),
										Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
											: Context.MODE_MULTI_PROCESS);
								long back = parseIntOrMinusOne(parser.nextText());
								Log.v("VersionManager", "------rePullAdTime>>>" + back);
								sharedPreferences.edit()
									.putLong("rePullAdTime", back).commit();
							} else if (name.equals("reqcount")) {
								SharedPreferences sharedPreferences = context
									.getSharedPreferences(
										("adSwitcher"),
										Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
											: Context.MODE_MULTI_PROCESS);
								int count = parseIntOrMinusOne(parser.nextText());
								sharedPreferences.edit()
									.putInt("splashRequestCount", count).commit();
							} else if (name.equals("stoptime")) {
								SharedPreferences sharedPreferences = context
									.getSharedPreferences(
										("adSwitcher"),
										Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
											: Context.MODE_MULTI_PROCESS);
								int outTime = parseIntOrMinusOne(parser.nextText());
								sharedPreferences.edit()
									.putInt("splashOutTime", outTime).commit();
							} else if (name.equals("overseasFlag")) {
								// The text is stored unparsed under the key adOptimization.
								String flag = parser.nextText();
								Log.d("VersionManager",
									"queryAdSwitcherNew: " + "overseasFlag = "
										+ flag);
								context.getSharedPreferences(("adSwitcher"), Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putString("adOptimization", flag).commit();
							}
							break;
						default:
							break;
					}
					eventType = parser.next();
				}
				inputStream.close();
				if (adArray != null) {
					Log.v("VersionManager", adArray.toString());
					context.getSharedPreferences(("adSwitcher"), Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putString("ad", adArray.toString()).commit();
				}

				// 清空已经失效的开关数据
				if (bannerSum > 0 && bannerSum > bottomSum) {
					SharedPreferences sharedPreferences = context
						.getSharedPreferences(
							"adSwitcher",
							Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
								: Context.MODE_MULTI_PROCESS);
					for (int i = bottomSum + 1; i <= bannerSum && i <= 8; i++) {
						String pref = InitFactory.getPref("bl", i);
						clearPrefKeys(sharedPreferences, pref);
					}
				}

			} catch (Exception e) {
				Log.d("VersionManager", ("queryAppConfig e=" + e));
				e.printStackTrace();
			}
			// Cleared after the try, so a failed query does not block later ones.
			adQuerying = false;
		}
	}

	/**
	 * 添加AppInfo条目
	 *
	 * @param gameDetail
	 *            添加的游戏
	 */
	public void writeAppToList(GameDetail gameDetail, boolean external) {
		// Synchronous version of message 2, with the same duplicate checks, path rules and entry
		// layout, writing to the list for gameDetail.uid in the chosen directory. It returns after
		// the file is renamed into place.
		String xmlName = getConfigFileName(gameDetail.uid);
		String path = getResDir(external) + "game_res/3rd/config/" + xmlName;
		String tmpConfigPath = getResDir(external) + "game_res/3rd/config/" + xmlName
			+ ".tmp";
		String configStr = readFileContent(path);
		Log.d("VersionManager", "addToAppListFile():content=" + configStr);
		boolean emptyContent = false;
		if (configStr == null) {
			emptyContent = true;
			configStr = "<?xml version=\"1.0\" encoding=\"utf-8\"?><listpack ver=\"1.0\"></listpack>";
		}

		StringBuilder sb = new StringBuilder(configStr);
		int pos;
		if (sb.indexOf("gid=\"" + gameDetail.gameId + "\"") >= 0
			|| sb.indexOf("glib=\"" + gameDetail.gameLib + "\"") >= 0) {
			Log.d("VersionManager", "add to list return" + gameDetail.gameName);
			if (!handleUpgradeApp(gameDetail)) {
				return;
			}
		}
		// Here the insert point is not clamped. When neither closing tag exists, lastIndexOf gives
		// -1 and the insert throws.
		if (emptyContent) {
			pos = sb.lastIndexOf("</listpack>");
		} else if (sb.lastIndexOf("/>") >= 0) {
			pos = sb.lastIndexOf("/>") + ("/>").length();
		} else {
			pos = sb.lastIndexOf("</");
		}
		int end = -1;
		int i = sb.indexOf("glib=\"" + gameDetail.gameLib + "\"");
		if (i >= 0) {
			int key = sb.indexOf("gtype=\"" + gameDetail.gameType + "\"", i);
			int index_1 = sb.indexOf("dstatus=", i);
			index_1 = sb.indexOf("\"", index_1);
			int index_2 = sb.indexOf("\"", index_1 + 1);
			String stat = sb.substring(index_1 + 1, index_2);
			end = sb.indexOf("/>", i);
			if (key >= 0 && key < end && !String.valueOf(7).equals(stat)) {
				return;
			}
		}
		String ppath;
		String savepath;
		String gpath;
		if (gameDetail.savePath.length() <= 1 || gameDetail.savePath.contains(getPackageDirName())) {
			if (gameDetail.savePath.length() > 1) {
				String excellent = gameDetail.savePath.substring(0,
					gameDetail.savePath.indexOf("jar/"));
				ppath = excellent
					+ "icon/"
					+ gameDetail.gameLib
					+ (gameDetail.iconPath != null
					&& gameDetail.iconPath.length() > 0 ? gameDetail.iconPath
					.substring(gameDetail.iconPath.lastIndexOf(".")) : ".png");
				savepath = gameDetail.savePath.replace(".dload", "").replace(".apk",
					".jar");
				gpath = gameDetail.url != null ? gameDetail.url.replaceAll("&",
					"&amp;") : emptyValue;
			} else {
				ppath = "";
				savepath = "";
				gpath = "";
			}
		} else {
			ppath = gameDetail.iconPath;
			savepath = gameDetail.savePath;
			gpath = "";
		}
		StringBuilder entry = new StringBuilder();
		entry.append("<glist gid=\"" + gameDetail.gameId + "\" ");
		entry.append("gver=\"" + gameDetail.versionCode + "\" ");
		entry.append("glvl=\"" + gameDetail.level + "\" ");
		entry.append("gfup=\"" + gameDetail.forceUpdate + "\" ");
		entry.append("gname=\""
			+ (!(gameDetail.gameName.contains("&amp;")) ? gameDetail.gameName.replaceAll(
			"&", "&amp;") : gameDetail.gameName).replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;") + "\" ");
		entry.append("glib=\"" + gameDetail.gameLib + "\" ");
		entry.append("gpath=\"" + gpath + "\" ");
		entry.append("gsize=\"" + gameDetail.size + "\" ");
		entry.append("ppath=\"" + ppath + "\" ");
		entry.append("gtype=\"" + gameDetail.gameType + "\" ");
		entry.append("gtime=\"" + gameDetail.gameTime + "\" ");
		entry.append("gcid=\"" + gameDetail.cid + "\" ");
		entry.append("gnet=\"" + gameDetail.netType + "\" ");
		entry.append("gsid=\"" + gameDetail.sid + "\" ");
		entry.append("patch=\"" + 0 + "\" ");
		entry.append("omd5=\"" + gameDetail.omd5 + "\" ");
		entry.append("nmd5=\"" + gameDetail.nmd5 + "\" ");
		entry.append("dmd5=\"" + gameDetail.dmd5 + "\" ");
		entry.append("flag=\"" + gameDetail.flag + "\" ");
		entry.append("notifytitle=\"" + gameDetail.notifyTitle + "\" ");
		entry.append("notifymsg=\"" + gameDetail.notifyMsg + "\" ");
		entry.append("dstatus=\"" + gameDetail.status + "\" ");
		entry.append((gameDetail.time != null ? ("tm=\"" + gameDetail.time + "\" ")
			: ""));
		entry.append("savepath=\"" + savepath + "\" ");
		entry.append("gprc=\"" + 0 + "\" ");
		entry.append("/>");
		sb.insert(pos, entry);
		synchronized (fileLock) {
			File tmpConfigFile = new File(tmpConfigPath);
			if (tmpConfigFile.exists()) {
				Log.d("VersionManager", "tmpConfigPath exists");
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			tmpConfigFile = new File(tmpConfigPath);
			try {
				if (!tmpConfigFile.exists()) {
					tmpConfigFile.getParentFile().mkdirs();
				} else {
					tmpConfigFile.delete();
				}
				tmpConfigFile.createNewFile();
				OutputStreamWriter oStreamWriter = new OutputStreamWriter(
					new FileOutputStream(tmpConfigFile), "UTF-8");
				BufferedWriter writer = new BufferedWriter(oStreamWriter);
				writer.write(sb.toString());
				writer.close();
				new File(tmpConfigPath + "").renameTo(new File(path));
			} catch (Exception e) {
				e.printStackTrace();
			}
			fileLock.notifyAll();
		}
	}

	/**
	 * 移除AppInfo条目
	 *
	 * @param id
	 *            要移除的游戏的id
	 * @param gameLib
	 *            游戏包名
	 * @param forUid
	 *            用户ID
	 */
	public void removeAppEntry(String id, String gameLib, int forUid) {
		// Deletes the entry whose element starts with <glist gid="id" from the internal list for
		// forUid. The package leaves pkgFlags only when that entry is found.
		String xmlName = getConfigFileName(forUid);
		String path = getResBaseDir() + "game_res/3rd/config/" + xmlName;
		String tmpConfigPath = getResBaseDir() + "game_res/3rd/config/"
			+ xmlName + ".tmp";
		String content = readFileContent(path);
		if (content == null) {
			return;
		}
		StringBuilder builder = new StringBuilder(content);
		int index = builder.indexOf("<glist gid=\"" + id + "\"");
		if (index < 0) {
			return;
		}
		if (gameLib != null) {
			pkgFlags.remove(gameLib);
		}
		int end = builder.indexOf("/>", index);
		// end + 2 includes the "/>" so the whole element is removed.
		builder.delete(index, end + 2);
		synchronized (fileLock) {
			File tmpConfigFile = new File(tmpConfigPath);
			try {
				if (!tmpConfigFile.exists()) {
					tmpConfigFile.getParentFile().mkdirs();
				} else {
					tmpConfigFile.delete();
				}
				tmpConfigFile.createNewFile();
				OutputStreamWriter oStreamWriter = new OutputStreamWriter(
					new FileOutputStream(tmpConfigFile), "UTF-8");
				BufferedWriter writer = new BufferedWriter(oStreamWriter);
				writer.write(builder.toString());
				writer.close();
				new File(tmpConfigPath).renameTo(new File(path));
			} catch (Exception e) {
				e.printStackTrace();
			}
			fileLock.notifyAll();
		}
	}

	public boolean hasOpenedFlag(String pkg) {
		// False before setContext creates the map, and false for any package never flagged.
		if (pkgFlags == null) {
			return false;
		}
		return pkgFlags.get(pkg) == null ? false : true;
	}

	/**
	 * 从本地的XML文件中解析GameDetail对象
	 *
	 * @param filePath
	 * @return
	 */
	public GameDetail parseLocalConfig(String filePath) {
		// Reads a single-app config whose ginfo element maps abbr to the package and gametype to
		// the type. Defaults are filled for missing attributes: size 0, flag 259, level "1", gfup
		// "1", type, cid and gnet 1. If there are several ginfo elements, the last one wins.
		// Returns null when the file is missing, empty or unparseable before any ginfo.
		GameDetail gameDetail = null;
		File configFile = new File(filePath);
		Log.d("VersionManager",
			("parseLocalConfig:" + filePath + " exists=" + configFile.exists()));
		InputStream inputStream = null;
		if (configFile != null && configFile.exists()) {
			byte[] buffer = new byte[1024];
			int index = 0;
			StringBuilder builder = new StringBuilder();
			try {
				inputStream = new FileInputStream(configFile);
				while ((index = inputStream.read(buffer)) > 0) {
					builder.append(new String(buffer, 0, index, "UTF-8"));
				}
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			String content = builder.toString();
			if (content == null || content.length() == 0) {
				return gameDetail;
			}
			inputStream = null;
			try {
				if (content == null || content.trim().equals("")) {
					return gameDetail;
				}
				if (!(content.contains("&amp;"))) {
					content = content.replaceAll("&", "&amp;");
				}
				inputStream = new ByteArrayInputStream(content.getBytes());
			} catch (Exception e) {
				Log.d("VersionManager", "parseLocalConfig e" + e);
				e.printStackTrace();
				return gameDetail;
			}
			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(inputStream, "UTF-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							if (parser.getName().equalsIgnoreCase("ginfo")) {
								String gameId = parser.getAttributeValue(null, "id");
								String version = parser.getAttributeValue(null,
									"version");
								String gameName = parser.getAttributeValue(null,
									"name");
								String gameLib = parser.getAttributeValue(null,
									"abbr");
								String savePath = parser.getAttributeValue(null,
									"savepath");
								String url = parser.getAttributeValue(null, "url");
								String networkStr = parser.getAttributeValue(null,
									"gametype");
								String patchStr = parser.getAttributeValue(null,
									"patch");
								String omd5 = parser.getAttributeValue(null, "omd5");
								String nmd5 = parser.getAttributeValue(null, "nmd5");
								String dmd5 = parser.getAttributeValue(null, "dmd5");
								String sizeStr = parser.getAttributeValue(null,
									"size");
								sizeStr = sizeStr == null ? "0" : sizeStr;
								String flagStr = parser.getAttributeValue(null,
									"flag");
								int flag = 259;
								if (flagStr != null) {
									flag = Integer.parseInt(flagStr);
								}
								String ntfTitle = parser.getAttributeValue(null,
									"ntftitle");
								String ntfmsg = parser
									.getAttributeValue(null, "ntfmsg");
								String level = parser.getAttributeValue(null, "level");
								level = level == null ? "1" : level;
								String gfup = parser.getAttributeValue(null, "gfup");
								gfup = gfup == null ? "1" : gfup;
								int gameType = 1;
								if (networkStr != null) {
									gameType = Integer.parseInt(networkStr);
								}
								String icon = parser.getAttributeValue(null, "icon");
								int cid = 1;
								String cidStr = parser.getAttributeValue(null, "cid");
								if (cidStr != null) {
									cid = Integer.parseInt(cidStr);
								}

								int network = 1;
								String netStr = parser.getAttributeValue(null,
									"gnet");
								if (netStr != null) {
									network = Integer.parseInt(netStr);
								}
								// patch "1" sets autodl, and adl "1" sets adl; any other value, or
								// none, leaves them false.
								boolean autodl = patchStr != null
									&& patchStr.equals("1") ? true : false;
								String adlString = parser.getAttributeValue(null,
									"adl");
								boolean adl = adlString != null
									&& adlString.equals("1") ? true : false;
								String parent = "";
								// A missing savepath is derived from filePath, which must contain
								// "game_res/". With filePath ".../game_res/3rd/config/a.cfg" and
								// url ".../g.apk", savePath is the external app directory +
								// "game_res/3rd/jar/g.apk.dload". Without a url,
								// ".../game_res/3rd/jar/a.jar" is used only if that file exists.
								if (savePath == null || savePath.length() == 0) {
									parent = filePath.substring(0,
										filePath.lastIndexOf("/"));
									String appResDir = getExternalAppDir()
										+ parent.substring(parent.indexOf("game_res/"),
										parent.lastIndexOf("/"));
									if (url != null && url.length() > 0) {
										savePath = appResDir
											+ "/jar/"
											+ url.substring(url.lastIndexOf("/") + 1)
											+ ".dload";
									} else {
										String path = filePath.replace(
											"/config/", "/jar/");
										// 检查是否有jar包
										path = path.substring(0,
											path.lastIndexOf('.'))
											+ ".jar";
										if (new File(path).exists()) {
											savePath = path;
										}
									}
								}

								Log.d("VersionManager", ("gameId=" + gameId
									+ " version=" + version
									+ " level=" + level
									+ " gameLib=" + gameLib));
								gameDetail = new GameDetail(gameId, gameLib,
									gameName, url, gameType,
									network, savePath, filePath,
									Long.parseLong(sizeStr), version,
									level,
									gfup, icon, cid, autodl,
									omd5, nmd5,
									dmd5, adl, flag,
									ntfTitle, ntfmsg);
							}
							break;

						default:
							break;
					}
					eventType = parser.next();
				}
				inputStream.close();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return gameDetail;
	}

	/**
	 * 对本地游戏列表目验证之后，在config中注册相应的本地游戏
	 */

	public AppInfo createInstalledApp(String packageName, int forUid, boolean external) {
		// Builds the same gtype 5 item as registerLocalApp with status 8 but installs nothing. An
		// app already listed as gtype 5 with cid 0 is returned without touching the file.
		// Otherwise the icon is saved and, if no entry of any type exists, the item is written
		// synchronously by writeAppToList.
		String path;
		PackageManager pManager;
		try {
			if (isPackageAllowed(context, packageName)) {
				path = getJarPath(packageName);
			} else {
				path = GameUtil.getIntance().getApkPath(packageName);
			}
			pManager = context.getPackageManager();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		AppInfo item = null;
		try {
			PackageInfo packageInfo = pManager.getPackageInfo(packageName, 0);
			if (packageInfo == null) {
				return item;
			}
			String gameName = packageInfo.applicationInfo.loadLabel(pManager)
				.toString();
			String gameLib = packageInfo.packageName;
			String versionName = packageInfo.versionName;
			int versionCode = packageInfo.versionCode;
			Drawable drawable = packageInfo.applicationInfo.loadIcon(pManager);
			item = new AppInfo("" + (gameName + gameLib).hashCode(),
				versionName, "0", gameName, gameLib, 5,
				1, 0, 1);
			item.versionCode = "" + versionCode;
			item.icon = drawable;
			item.status = 8;
			item.iconPath = getIconPath(item);
			item.dmd5 = "";
			item.omd5 = "";
			item.nmd5 = "";
			item.orderIndex = 0;
			item.autodl = false;
			item.forceUpdate = "0";
			item.size = 0L;
			item.savePath = path;
			item.cid = 0;
			item.sid = 0;
			item.patch = false;
			item.notifyTitle = "";
			item.notifyMsg = "";
			item.netType = 1;
			item.level = "1";
			item.time = null;
			item.uid = forUid;
			if (existsInAppList(packageName, 5, 0, forUid, external)) {
				return item;
			}
			Bitmap bitmap = GameUtil.drawableToBitmap(item.icon);
			OutputStream os;
			try {
				os = new FileOutputStream(item.iconPath);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (!existsInAppList(packageName, -1, 0, forUid, external)) {
				writeAppToList(item, external);
			}
		} catch (Exception e) {
			// Any exception returns the item as far as it was built, which may be null.
			return item;
		}
		return item;
	}

	public String getConfigPath(int forUid) {
		// Internal list path for forUid.
		return buildConfigPath(forUid, false);
	}

	public String getResConfigPath(boolean externalDir) {
		// uid-0 list path in the directory that externalDir selects.
		return buildConfigPath(0, externalDir);
	}
}
