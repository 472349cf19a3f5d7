package com.garnoria.android.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 *@ClassName: HanziToPinyin
 *@Package: com.garnoria.android.util
 *
 * Turns Chinese text into its pinyin spelling for the sort_key columns.
 */
public class HanziToPinyin {

	/**
	 * 汉字转拼音(小写、无声调)，非汉字原样保留
	 */
	public static String cn2Spell(String chinese) {
		StringBuilder spell = new StringBuilder();
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		char[] chars = chinese.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			String[] pinyin = null;
			try {
				pinyin = PinyinHelper.toHanyuPinyinStringArray(chars[i], format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			if (pinyin != null && pinyin.length > 0) {
				spell.append(pinyin[0]);
			} else {
				spell.append(chars[i]);
			}
		}
		return spell.toString();
	}
}
