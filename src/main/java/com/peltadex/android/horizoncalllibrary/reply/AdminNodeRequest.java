/*
 * Sends an admin message to a node over TCP through the shared send() flow of NodeRequest, picking
 * one of three AdminMessage forms by which of token and PIN are non-empty. Each constructor fixes
 * the request id at 0 and the service type at the Unknown code. processReply adds no step of its
 * own, and reply lines go only to the base handling. The static readers let code that drives its
 * own socket read the salt header and one reply with the same ReplyParser logic.
 */
package com.peltadex.android.horizoncalllibrary.reply;

import android.annotation.SuppressLint;

import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Transport;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncalllibrary.message.AdminMessage;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.message.Message2;
import com.peltadex.android.horizoncalllibrary.message.RequestType;

import java.io.IOException;
import java.util.List;

public class AdminNodeRequest extends NodeRequest
{
    private final RequestType credentials;
    private final String token;
    private final String pin;
    /**
     * Static, so every AdminNodeRequest shares this lock and send() runs their exchanges one at a
     * time, apart from the locks of other subclasses.
     */
    private static final Object LOCK = new Object();

    /** Request without token or PIN. */
    public AdminNodeRequest(RequestType credentials)
    {
        super(0, MessageType.Admin, MessageType.Unknown.getCode());
        this.credentials = credentials;
        // An empty token makes buildRequest choose the salt-and-credentials form.
        token = "";
        pin = "";
    }

    /** Request with token and PIN. */
    public AdminNodeRequest(RequestType credentials, String token, String pin)
    {
        super(0, MessageType.Admin, MessageType.Unknown.getCode());
        this.credentials = credentials;
        this.token = token;
        this.pin = pin;
    }

    /** Request with token only. */
    public AdminNodeRequest(RequestType credentials, String token)
    {
        super(0, MessageType.Admin, MessageType.Unknown.getCode());
        this.credentials = credentials;
        this.token = token;
        pin = "";
    }

    @Override
    protected ReplyStatus processReply(SocketConnection socket, Message2 request)
    {

        // Returning OK lets send() go on to read the reply, passing this status into readReply.
        return ReplyStatus.OK;
    }

    @Override
    protected Message2 buildRequest(byte[] salt, long requestId, boolean reattempt)
    {
        Message2 request;
        // Token is tested before PIN, so a PIN without a token is dropped: token "" with PIN
        // "1234" still builds the two-argument form.
        if (StringUtils.isEmpty(token))
        {
            request = new AdminMessage(salt, credentials);
        }
        else if (StringUtils.isEmpty(pin))
        {
            request = new AdminMessage(salt, credentials, token);
        }
        else
        {
            request = new AdminMessage(salt, credentials, token, pin);
        }
        return request;
    }

    @Override
    protected Transport getProtocol()
    {
        return Transport.Tcp;
    }

    @Override
    protected void onResponseText(String text)
    {

    }

    @SuppressLint("UseSparseArrays")
    @Override
    protected void handleResponseLines(int entryCount, List<String> lines)
    {
        // Only the base handling runs, which may store new credentials or caller-id settings from
        // the reply.
        super.handleResponseLines(entryCount, lines);
    }

    @Override
    public Object getLock()
    {
        return LOCK;
    }

    /** Reads the node's salt header, for an exchange run outside send(). */
    public static byte[] readBytes(SocketConnection socket) throws IOException
    {
        // A new parser each call, so no state is shared with any request's own parser.
        return new ReplyParser().readHeader(socket);
    }

    /** Reads one reply (status byte and one block) of an exchange run outside send(). */
    public static NodeResponse readResponse(SocketConnection socket) throws IOException
    {
        return new ReplyParser().readNodeResponse(socket);
    }
}
