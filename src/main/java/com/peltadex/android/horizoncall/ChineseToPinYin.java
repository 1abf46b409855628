package com.peltadex.android.horizoncall;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of Chinese names for searching and sorting contacts (pinyin4j). Each Chinese character
 * gives its first reading, lower case without tone, "v" for "ü"; other characters stay as they
 * are. E.g. "张三" gives "zhangsan" and initials "zs".
 */
public class ChineseToPinYin
{
	protected static final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	static
	{
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * True when the text holds a character that has a pinyin reading.
	 */
	public static boolean ContainsPinYin(String text)
	{
		for (char c : text.toCharArray())
		{
			if (PinyinHelper.toHanyuPinyinStringArray(c) != null)
				return true;
		}
		return false;
	}

	public static String ConvertPinyin(String text) throws BadHanyuPinyinOutputFormatCombination
	{
		StringBuilder result = new StringBuilder();
		for (char c : text.toCharArray())
		{
			String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			result.append(readings != null && readings.length > 0 ? readings[0] : String.valueOf(c));
		}
		return result.toString();
	}

	/**
	 * The first letter of each character's pinyin; other characters stay as they are.
	 */
	public static String GetInitials(String text)
	{
		StringBuilder result = new StringBuilder();
		for (char c : text.toCharArray())
		{
			String[] readings = PinyinHelper.toHanyuPinyinStringArray(c);
			result.append(readings != null && readings.length > 0 ? readings[0].charAt(0) : c);
		}
		return result.toString();
	}
}
