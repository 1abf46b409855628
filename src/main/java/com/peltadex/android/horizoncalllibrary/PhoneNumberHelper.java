package com.peltadex.android.horizoncalllibrary;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import com.google.i18n.phonenumbers.NumberParseException;

/**
 * Contact names that are phone numbers (a contact saved with its number as its name): they are
 * kept with the number's digits for search, and shown formatted.
 */
public class PhoneNumberHelper
{
	public static boolean isPhoneNumber(String name)
	{
		return name != null && name.trim().matches("[+]?[0-9 ()\\-.]{3,}");
	}

	/** The number without its separators ("+44 20-7946" gives "44207946"); text that is no number fails. */
	public static String stripNumber(String name) throws NumberParseException
	{
		String digits = Session.stripNumber(name);
		if (!digits.matches("[0-9]+"))
			throw new NumberParseException(NumberParseException.ErrorType.NOT_A_NUMBER, "Not a phone number: " + name);
		return digits;
	}

	/**
	 * The number as the contact list shows it (Session.formatNumber, national form). Declares the
	 * pinyin conversion's exception as the list's other name formatters do.
	 */
	public static String formatNumber(String name) throws BadHanyuPinyinOutputFormatCombination
	{
		return Session.formatNumber(name, true);
	}
}
