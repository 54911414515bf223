package com.galtenor.kxqp.swipe;

import com.galtenor.cloneapp.PinyinHelper;

/**
 * One installed app of cache_list.config: package, label, versions, icon path and flags.
 */
public class CacheEntry {
	public String packageName;
	public String label;
	public int versionCode;
	public String versionName;
	public String iconPath;
	public int flag;
	
	public CacheEntry(String packageName, String label, int versionCode, String versionName, String iconPath, int flag) {
		super();
		this.packageName = packageName;
		this.label = label;
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.iconPath = iconPath;
		this.flag = flag;
	}

	/** The upper-case first pinyin letter of the label, or "#" when it is not A to Z. */
	public String getSection() {
		// A null or empty label goes straight to "#". Otherwise only the first character of the
		// pinyin form is kept, upper-cased.
		String letter = label == null || label.length() == 0 ? "#"
				: PinyinHelper.getInstance().toPinyin(label).substring(0, 1).toUpperCase();
		// Digits, symbols and anything else outside A to Z fall to "#".
		return letter.matches("[A-Z]") ? letter : "#";
	}

	/**
	 * The glist element of cache_list.config, glib first, as VersionManager.addCacheAppInfo
	 * expects. Ampersands in the label are escaped unless it already holds "&amp;". Quotes and
	 * angle brackets in the label, and these and ampersands in the version name, are escaped too.
	 */
	public static String toXml(CacheEntry entry) {
		// A label that already holds "&amp;" is left as it is, so "A &amp; B" is not doubled to
		// "&amp;amp; B".
		String name = entry.label == null || entry.label.contains("&amp;") ? entry.label : entry.label.replaceAll("&", "&amp;");
		// This runs after the ampersand step so the "&" of "&quot;" is not escaped a second time.
		name = name == null ? null : name.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		// Ampersands go first here for the same reason.
		String versionName = entry.versionName == null ? null : entry.versionName.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		return "<glist glib=\"" + entry.packageName + "\" gver=\"" + entry.versionCode + "\" gvname=\"" + versionName
				+ "\" gname=\"" + name + "\" ppath=\"" + entry.iconPath + "\" flag=\"" + entry.flag + "\" />";
	}
}
