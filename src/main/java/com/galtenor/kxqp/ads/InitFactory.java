/*
 * Turns a numeric ad-network id into an AdsFactory instance through class names and reflection.
 * getFactoryByType first looks for a FactoryData row whose "con" equals the id and takes the jar
 * and class names from it. If no row matches, it falls back to a built-in switch. When a jar name
 * is set, it asks a reflectively found InitialData to load that jar, then calls the factory
 * class's static getInstance(Context). The other statics are preference key names and public
 * mutable weights and limits.
 */
package com.galtenor.kxqp.ads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.cloneapp.GameUtil;
import com.galtenor.kxqp.util.ReflectUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class InitFactory {
	private static final String TAG = "InitFactory";
	private static final boolean DEBUG = false;

	public static final String ADSP_NAME = "adSwitcher";
	public static final String KEY_BANNER_NAME = "bl";
	public static final String KEY_CH_NAME = "cl";
	public static final String KEY_SPLASH_NAME = "sl";
	public static final String KEY_ICON_NAME = "ic";
	public static final String KEY_TRYLUCKY_NAME = "trylucky";

	public static final String KEY_TITLE = "title";
	public static final String KEY_CON = "con";
	public static final String KEY_B_TOTAL = "b_total";
	public static final String KEY_SP_TOTAL = "sp_total";
	public static final String KEY_CH_TOTAL = "ch_total";
	public static final String KEY_BDCC = "bdallice";
	public static final String KEY_BID = "bid";
	public static final String KEY_POS= "pos";
	public static final String KEY_SPLASH_TAG = "sp";
	public static final String KEY_CH = "ch";
	public static final String KEY_CH_LASTTYPE = "lasttype";
	public static final String KEY_TIME = "time";
	public static final String KEY_LASTTIME = "lasttime";
	public static final String KEY_FAILE_COUNT= "failedcount";
	public static final String KEY_BAN_SC_TIME= "scti";
	public static final String KEY_FLAG = "flag";

	/**开屏广告最小间隔时间的键*/
	public static final String KEY_SPLASH_MININTER_TIME = "minInterTime";
	/**开屏广告开始展示时间的键*/
	public static final String KEY_SPLASH_START_TIME = "splashStartMinute";

	/**
	 * Twenty short jar names. clib has no case in the switch of getFactoryByType, and that switch
	 * also uses wdj and loadJdJar, which are not in this list.
	 */
	public static final String[] JAR_NAMES = {
			"bd",
			"zh",
			"jc",
			"al",
			"gdt",
			"cc",
			"fb",
			"admob",
			"mt",
			"jrtt",
			"gdtnew",
			"xf",
			"pp",
			"clib",
			"yc",
			"kx",
			"it",
			"yz",
			"ls",
			"ht",
	};

	/** 最大的失败次数 */
	public static int failedMaxCount = 2;

	/*
	 * 总权重
	 */
	public static int b_total = 1;

	/** 开屏节点总权重 */
	public static int sp_total = 1;
	
	/** 渠道广告总权重 */
	public static int ch_total = 1;
	
	/**
	 * getFactoryByType declares a local of the same name, so it reads FactoryData's list and not
	 * this field.
	 */
	private static ArrayList<HashMap<String, String>> factoryData = new ArrayList<HashMap<String, String>>();

	public static AdsFactory getFactoryByType(Context context, int type){
		Log.d(TAG, "getFactoryByType:_" + type);
		// Keys in each configuration row: jf holds the factory class name, jn the jar name, and
		// con the network id as a decimal string.
		final String jfName = "jf";
		final String jnName = "jn";
		final String conName = KEY_CON;
		String factoryName = "";
		String jarName = null;
		// Fills ReflectUtil's shared loader only while it is still null, so an existing loader is
		// kept.
		if(ReflectUtil.classLoader == null) {
        	ReflectUtil.classLoader = context.getApplicationContext().getClassLoader();
		}
		boolean hasFactory = false;
		ArrayList<HashMap<String, String>> factoryData = FactoryData.getFactoryData(false, context);
		for(int i = 0; i < factoryData.size(); i++){
			HashMap<String, String> map = factoryData.get(i);
			//获取广告的类型，即BD,ZH,JC等
			String conStr = map.get(conName);
			// Compares as strings, so type 5 matches con "5" but not "05" or " 5".
			String str = Integer.valueOf(type).toString();
			//如果获得的类型就是我们指定的type，即返回对应的factory
			if(str.equals(conStr)){
				// A matching row may lack jn or jf and give null. A null jf is rejected below, and
				// a null jn skips the jar load. The first matching row wins and later duplicates
				// are not read.
				jarName = map.get(jnName);
				factoryName = map.get(jfName);
				hasFactory = true;
				break;
			}
		}

		if(!hasFactory){
			Log.d(TAG, "type:_" + type);
			switch (type) {
			case AdsFactory.BD:
				// Only the BD fallback attaches the context to GameUtil, so a configured BD row
				// skips this call.
				GameUtil.getIntance().attachContext(context);
				jarName = "bd";
				factoryName = "com.galtenor.kxqp.ads.baidu.BdFactory";
				break;
			case AdsFactory.ZH:
				Log.d(TAG, "type:_zh" + type);
				jarName = "zh";
				factoryName = "com.galtenor.kxqp.ads.zhanghong.ZhFactory";
				break;
			case AdsFactory.JC:
				Log.d(TAG, "type:_jc" + type);
				jarName = "jc";
				factoryName = "com.galtenor.kxqp.ads.jicheng.JcFactory";
				break;
			case AdsFactory.AL:
				jarName  = "al";
				factoryName = "com.galtenor.kxqp.ads.alimama.AliFactory";
				break;
			// JD and WDJ set a jar name but an empty class name, so the check below returns null
			// for them.
			case AdsFactory.JD:
				jarName = "loadJdJar";
				factoryName = "";
				break;
			case AdsFactory.FB:
				jarName  = "fb";
				factoryName = "com.galtenor.kxqp.ads.facebook.FbFactory";
				break;
			case AdsFactory.ADMOB:
				jarName = "admob";
				factoryName = "com.galtenor.kxqp.ads.admob.AdmobFactory";
				break;
			case AdsFactory.CC:
				jarName = "cc";
				factoryName = "com.galtenor.kxqp.ads.commercial_cash.CcFactory";
				break;
			case AdsFactory.WDJ:
				jarName = "wdj";
				factoryName = "";
				break;
			case AdsFactory.MT:
				jarName = "mt";
				factoryName = "com.galtenor.kxqp.ads.meitu.MtFactory";
				break;
			case AdsFactory.GDT:
				jarName = "gdt";
				factoryName = "com.galtenor.kxqp.ads.guangdiantong.GdtFactory";
				break;
			case AdsFactory.TOUTIAO_STREAM:
			case AdsFactory.JRTT:
				jarName = "jrtt";
				factoryName = "com.galtenor.kxqp.ads.jinritoutiao.JrttFactory";
				break;
			case AdsFactory.GDTNEW:
				jarName = "gdtnew";
				factoryName = "com.galtenor.kxqp.ads.guangdiantongnew.GdtnewFactory";
				break;
			case AdsFactory.XF:
				jarName = "xf";
				factoryName = "com.galtenor.kxqp.ads.xunfei.XfFactory";
				break;
			case AdsFactory.PP:
				jarName = "pp";
				factoryName = "com.galtenor.kxqp.ads.pphelper.PpFactory";
				break;
			case AdsFactory.YC:
				jarName = "yc";
				factoryName = "com.galtenor.kxqp.ads.yincheng.YcFactory";
				break;
			case AdsFactory.KX:
				jarName = "kx";
				factoryName = "com.galtenor.kxqp.ads.kuxian.KxFactory";
				break;
			case AdsFactory.IT:
				jarName = "it";
				factoryName = "com.galtenor.kxqp.ads.imageter.ItFactory";
				break;
			case AdsFactory.YZ:
				jarName = "yz";
				factoryName = "com.galtenor.kxqp.ads.youzi.YzFactory";
				break;
			case AdsFactory.HT:
				jarName = "ht";
				factoryName = "com.galtenor.kxqp.ads.hongtu.HtFactory";
				break;
			case AdsFactory.LS:
				jarName = "ls";
				factoryName = "com.galtenor.kxqp.ads.lianshang.LsFactory";
				break;
			// Unknown ids such as 3 leave factoryName empty, so the method returns null.
			default:
				break;
			}
		}

		// Rejects null, empty and the literal text "null", which a configuration row can hold as
		// jf.
		if(factoryName == null || "null".equals(factoryName) || "".equals(factoryName)){
			return null;
		}
		
		AdsFactory factory = null;
		// Loads the network's jar before the factory class is loaded. If the InitialData class or
		// its getInstance result is null, the load is skipped without notice.
		if(!TextUtils.isEmpty(jarName)) {
			final Class initialData = ReflectUtil.loadClass("com.galtenor.kxqp.ui.InitialData");
			if(initialData != null) {
				final Object obj = ReflectUtil.invokeStaticMethod(Context.class, context, "getInstance", initialData);

				if(obj != null) {
					ReflectUtil.invokeMethodWithArgs(new Class[] {String.class, String.class},
							new Object[]{jarName, factoryName}, "loadDynamicJar", obj);
				}
			}
		}

		// A null class leaves factory null, and that null is what the method returns.
		Class<AdsFactory> clazz = (Class<AdsFactory>) ReflectUtil.loadClass(factoryName);
		if(clazz != null){
			factory = (AdsFactory) ReflectUtil.invokeStaticMethod(Context.class, context, "getInstance",clazz);

			if(factory != null) {
				Log.v(TAG, jarName + " version:" + factory.version);
			}
		}

		return factory;
	}

	/**
	 * Builds a per-type key; for example, getPref("bl", 5) gives "bl_5".
	 */
	public static String getPref(String prefName, int type){
		return prefName + "_" + type;
	}

	/**
	 * Maps a bid code to a network id string: 1 becomes "1" (BD) and 3 stays "3". Any other bid
	 * gives null.
	 */
	public static String convertBid(int bid){
		String id = null;
		switch (bid) {
		case 1:
			id = String.valueOf(AdsFactory.BD);
			break;
		case 3:
			id = String.valueOf(3);
			break;
		}
		return id;
	}

}
