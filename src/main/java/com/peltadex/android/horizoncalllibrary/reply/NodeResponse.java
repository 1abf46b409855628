package com.peltadex.android.horizoncalllibrary.reply;

import java.util.List;

/**
 * Read-only view of a node reply: status, message lines, whether it is the final response,
 * conversation id, callee's terminal, local and local MT coefficients, result code, number to
 * reserve, TCP port, caller id and an extra flag.
 */
public interface NodeResponse
{
    ReplyStatus getStatus();

    List<String> getMessages();

    boolean isFinalResponse();

    long getConversationId();

    String getCalleeTerminal();

    VoipCoefficients getLocalCoefs();

    VoipCoefficients getLocalMtCoefs();

    int getResultCode();

    long getNumberToReserve();

    int getTcpPort();

    long getCallerId();

    boolean hasExtraFlag();
}
