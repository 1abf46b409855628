package com.peltadex.android.horizoncalllibrary.reply;

import java.util.List;

/**
 * Read-only view of a node reply: status, message lines, result code, timing, count and balance
 * before and after.
 */
public interface NodeResponse
{
    ReplyStatus getStatus();

    List<String> getMessages();

    boolean isSuccess();

    long getRequestId();

    String getErrorText();

    VoipCoefficients getBalanceBefore();

    VoipCoefficients getBalanceAfter();

    int getResultCode();

    long getTimestamp();

    int getCount();

    long getDuration();

    boolean isComplete();
}
