package com.peltadex.android.horizoncall.language;

import com.peltadex.android.horizoncall.ChineseToPinYin;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * The full pinyin of a text for searching, as ChineseToPinYin.ConvertPinyin; Latin text comes
 * back unchanged.
 */
public class PinYin
{
	public static String getPinYin(String text)
	{
		try
		{
			return ChineseToPinYin.ConvertPinyin(text);
		}
		catch (BadHanyuPinyinOutputFormatCombination e)
		{
			// The format is fixed and valid, so this is not reached.
			return text;
		}
	}
}
