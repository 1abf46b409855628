package com.peltadex.android.horizoncalllibrary.protocol;

/** The voice codec's quality for a call. */
public enum CodecQuality
{
	LOW,
	MEDIUM,
	HIGH
}
