package com.peltadex.android.horizoncalllibrary.wire;

import com.peltadex.android.horizoncall.protocol.MiniHeader;

/** What a node pushes on the registration socket starts with a mini header: four marker bytes, 0x04, the instruction. */
public class WireFormat
{
	public static final int HeaderLength = MiniHeader.Length;
}
