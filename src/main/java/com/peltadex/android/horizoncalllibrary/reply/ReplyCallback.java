package com.peltadex.android.horizoncalllibrary.reply;

/**
 * Whoever waits on a call's node replies; the call holds one (Rejoiner.setReplyCallback). No
 * reply is delivered through it yet, so it has no methods.
 */
public interface ReplyCallback
{
}
