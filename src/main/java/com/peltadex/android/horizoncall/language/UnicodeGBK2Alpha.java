package com.peltadex.android.horizoncall.language;

import com.peltadex.android.horizoncall.ChineseToPinYin;

/**
 * The initials of a name for searching, as ChineseToPinYin.GetInitials.
 */
public class UnicodeGBK2Alpha
{
	public static String getSimpleCharsOfString(String text)
	{
		return ChineseToPinYin.GetInitials(text);
	}
}
