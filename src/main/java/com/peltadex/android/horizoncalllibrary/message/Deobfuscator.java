package com.peltadex.android.horizoncalllibrary.message;

/**
 * The step that reads a text or payload field as the node sent it. The node applies no
 * obfuscation to reply texts, entries, display names or message payloads, so the bytes come out
 * as they went in; this is the one place where a transform of those fields would be undone.
 */
public class Deobfuscator
{
	public byte[] deobfuscate(byte[] data)
	{
		return data;
	}
}
