package com.peltadex.android.horizoncalllibrary;

/**
 * Null-safe checks on text. Empty means null or no characters; blank means empty or only
 * whitespace; numeric means one or more of the digits 0-9 and nothing else.
 */
public class StringUtils
{
	/** Phone and extension numbers have at least this many digits. */
	private static final int MinNumberDigits = 6;

	public static boolean isEmpty(CharSequence text)
	{
		return text == null || text.length() == 0;
	}

	public static boolean isNullOrEmpty(CharSequence text)
	{
		return isEmpty(text);
	}

	public static boolean isNotEmpty(CharSequence text)
	{
		return !isEmpty(text);
	}

	public static boolean isBlank(CharSequence text)
	{
		return isEmpty(text) || text.toString().trim().length() == 0;
	}

	public static boolean isNotBlank(CharSequence text)
	{
		return !isBlank(text);
	}

	public static boolean hasText(CharSequence text)
	{
		return !isBlank(text);
	}

	public static boolean hasValue(CharSequence text)
	{
		return !isBlank(text);
	}

	public static boolean isValid(CharSequence text)
	{
		return !isBlank(text);
	}

	/** A code the user typed is invalid when it is blank or holds anything but digits. */
	public static boolean isInvalid(CharSequence text)
	{
		return !isNumeric(text == null ? null : text.toString().trim());
	}

	public static boolean isNumeric(CharSequence text)
	{
		if (isEmpty(text))
			return false;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c < '0' || c > '9')
				return false;
		}
		return true;
	}

	public static boolean isNumber(CharSequence text)
	{
		return isNumeric(text);
	}

	/** Digits with an optional leading "+", at least MinNumberDigits of them. */
	public static boolean isValidNumber(CharSequence text)
	{
		if (isEmpty(text))
			return false;
		String number = text.toString().trim();
		if (number.startsWith("+"))
			number = number.substring(1);
		return isNumeric(number) && number.length() >= MinNumberDigits;
	}

	/**
	 * A number as people write it: an optional leading "+", then digits with spaces, dashes, dots
	 * or brackets between them, with at least MinNumberDigits digits.
	 */
	public static boolean isPhoneNumber(CharSequence text)
	{
		if (isBlank(text))
			return false;
		String number = text.toString().trim();
		if (number.startsWith("+"))
			number = number.substring(1);
		int digits = 0;
		for (int i = 0; i < number.length(); i++)
		{
			char c = number.charAt(i);
			if (c >= '0' && c <= '9')
				digits++;
			else if (" -.()".indexOf(c) < 0)
				return false;
		}
		return digits >= MinNumberDigits;
	}

	/** Only keys a dial pad has: digits, "*", "#" and "+". */
	public static boolean isDialable(CharSequence text)
	{
		if (isEmpty(text))
			return false;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if ((c < '0' || c > '9') && c != '*' && c != '#' && c != '+')
				return false;
		}
		return true;
	}

	/** Group conversations have numbers in the 999 range, written bare or with "00" before. */
	public static boolean isGroupId(CharSequence text)
	{
		if (!isNumeric(text))
			return false;
		String id = text.toString();
		return id.startsWith("999") || id.startsWith("00999");
	}

	/** A file name to save under: not blank, no path separators, not "." or "..". */
	public static boolean isValidFileName(CharSequence text)
	{
		if (isBlank(text))
			return false;
		String name = text.toString();
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
				&& !name.equals(".") && !name.equals("..");
	}
}
