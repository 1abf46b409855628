/*
 * Adds one to a hexadecimal string and returns the result as lowercase hex, either as is or forced
 * to three digits.
 */
package com.peltadex.android.horizoncalllibrary.sticker;

public class HexCounter {

	static protected int radix = 16;

	static public String incrementHex(String stickerId) {

		int digit = Integer.parseInt(stickerId, radix);
		digit++;

		return Integer.toHexString(digit);
	}

	static public String incrementHexPadded(String stickerId) {
		

		int digit = Integer.parseInt(stickerId, radix);
		digit++;

		String result = Integer.toHexString(digit);
		
		// For example "0ff" becomes "100"; padding with zeros and then keeping the last three
		// characters turns "a" into "00b".
		result = "000" + result;
		result = result.substring(result.length() - 3);

		return result;
	}
}
