/*
 * Stand-in for the library's servers: the little JSON they read and write. Requests are flat
 * objects (or an array of one) of strings, numbers and booleans; replies are built in order from
 * name/value pairs, nested objects and arrays. JDK only, so the stand-in runs without Android's
 * org.json.
 */
package com.peltadex.android.horizoncall.stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Json
{
	static final Pattern Field = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-+.0-9eE]+|true|false|null)");

	/**
	 * The string, number and boolean fields of the first object in the text, by name; values as
	 * text.
	 */
	static Map<String, String> Parse(String text)
	{
		Map<String, String> fields = new HashMap<String, String>();
		Matcher matcher = Field.matcher(text == null ? "" : text);
		while (matcher.find())
		{
			String name = Unescape(matcher.group(1));
			if (!fields.containsKey(name))
				fields.put(name, matcher.group(3) != null ? Unescape(matcher.group(3)) : matcher.group(2));
		}
		return fields;
	}

	static String Unescape(String text)
	{
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c != '\\' || i + 1 == text.length())
			{
				result.append(c);
				continue;
			}
			c = text.charAt(++i);
			if (c == 'u' && i + 4 < text.length())
			{
				result.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
				i += 4;
			}
			else
				result.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
		}
		return result.toString();
	}

	/**
	 * An object from name/value pairs: a value is a String, a Number, a Boolean, a List (an array)
	 * or an Object[] of pairs (a nested object).
	 */
	static String Object(Object... pairs)
	{
		StringBuilder text = new StringBuilder("{");
		for (int i = 0; i + 1 < pairs.length; i += 2)
			text.append(i > 0 ? "," : "").append(Quote(String.valueOf(pairs[i]))).append(':').append(Value(pairs[i + 1]));
		return text.append('}').toString();
	}

	static String Value(Object value)
	{
		if (value instanceof Object[])
			return Object((Object[]) value);
		if (value instanceof List)
		{
			List<String> items = new ArrayList<String>();
			for (Object item : (List<?>) value)
				items.add(Value(item));
			return "[" + WebPages.Join(items, ",") + "]";
		}
		if (value instanceof Number || value instanceof Boolean)
			return String.valueOf(value);
		return Quote(String.valueOf(value));
	}

	static String Quote(String text)
	{
		StringBuilder result = new StringBuilder("\"");
		for (char c : text.toCharArray())
		{
			if (c == '"' || c == '\\')
				result.append('\\').append(c);
			else if (c < 0x20)
				result.append(String.format("\\u%04x", (int) c));
			else
				result.append(c);
		}
		return result.append('"').toString();
	}
}
