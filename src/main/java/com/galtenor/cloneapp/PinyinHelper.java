package com.galtenor.cloneapp;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of app labels for the letter sections of the add-app lists: Chinese characters are
 * written in lower-case pinyin without tones through pinyin4j, other characters stay as they are.
 */
public class PinyinHelper {
	private static PinyinHelper instance;
	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	private PinyinHelper() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	/**
	 * Synchronized so that threads asking at once share one instance and its format.
	 */
	public static synchronized PinyinHelper getInstance() {
		if (instance == null) {
			instance = new PinyinHelper();
		}
		return instance;
	}

	/** The first reading of each Chinese character, joined; for example "微信" gives "weixin". */
	public String toPinyin(String text) {
		StringBuilder sb = new StringBuilder();
		// text must not be null; an empty string gives an empty result.
		for (char c : text.toCharArray()) {
			String[] readings = null;
			try {
				// pinyin4j gives null for a character that is not Chinese, so the else branch
				// keeps it as it is.
				readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			if (readings != null && readings.length > 0) {
				// A character with several readings uses only the first, so its section follows
				// that reading.
				sb.append(readings[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public String getPinyin(String text) {
		return toPinyin(text);
	}
}
