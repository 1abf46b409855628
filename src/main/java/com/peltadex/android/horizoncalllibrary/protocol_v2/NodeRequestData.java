package com.peltadex.android.horizoncalllibrary.protocol_v2;

/** A node request's bytes as built (the v2 header with its data). */
public abstract class NodeRequestData
{
	protected byte[] headerBytes;
}
