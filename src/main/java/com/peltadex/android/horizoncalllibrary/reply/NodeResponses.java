package com.peltadex.android.horizoncalllibrary.reply;

import java.util.ArrayList;

/** Replies made on this side, as markers in queues of node replies. */
public class NodeResponses
{
	/** Ends a Surf request's queue of replies. */
	public static final NodeResponse FINAL = NodeResponse2.create(ReplyStatus.OK.getCode(), "", new ArrayList<String>(), true);
}
