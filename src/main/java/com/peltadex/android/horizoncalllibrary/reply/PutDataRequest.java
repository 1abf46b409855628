/*
 * Sends a put-data message for one data id, then streams the message payload over the same socket
 * once the node answers with an OK status byte. buildRequest creates the PutDataMessage that
 * processReply later casts back to read the payload, so the two must stay paired. When the
 * response lines arrive and the third line is non-empty, the data id is stamped with the stored
 * CurrentCentralGeDate setting.
 */
package com.peltadex.android.horizoncalllibrary.reply;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Transport;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncalllibrary.message.Message2;
import com.peltadex.android.horizoncalllibrary.message.MessagePacket;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.message.PutDataMessage;

import java.io.IOException;
import java.util.List;

public class PutDataRequest extends NodeRequest {

    /**
     * One lock shared by every PutDataRequest instance and returned from getLock, separate from
     * the locks of other request types.
     */
    private final static Object LOCK = new Object();
    protected final MessagePacket data;
    protected final long dataId;

    public PutDataRequest(final long id, final MessagePacket data, final int responseTimeoutSeconds, final long dataId) {
        super(id, MessageType.PutDataMessage, responseTimeoutSeconds);
        this.data = data;
        this.dataId = dataId;
    }

    @Override
    protected ReplyStatus processReply(final SocketConnection appSocket, final Message2 msg) throws IOException {
        // The payload is written only when the status byte equals OK. Any other status is returned
        // without sending it.
        ReplyStatus retVal = response.toStatus(appSocket.readByte());
        if (retVal == ReplyStatus.OK) {
        	appSocket.write(((PutDataMessage)msg).getPayload());
            retVal = ReplyStatus.OK;
        }
        return retVal;
    }

    @Override
    protected Message2 buildRequest(final byte[] salt, final long requestId, final boolean reattempt) {
        return new PutDataMessage(salt, requestId, data, dataId);
    }

    @Override
    protected Transport getProtocol() {
        return AppState.getTransport(serviceType);
    }

    @Override
    protected void onResponseText(String text) {

    }
    
    @Override
    protected void handleResponseLines(final int count, final List<String> lines) {
        super.handleResponseLines(count, lines);
        Session.logDebug(super.getLogTag(), lines.get(0));
        // The date is recorded only when at least one entry was counted and there are three or
        // more lines, the third of them non-empty.
        if (count > 0 && lines.size() > 2){
            if(StringUtils.isNotEmpty(lines.get(2))){
                final long currentCentralGeDate = Settings2.getLong(SettingKey.CurrentCentralGeDate);
                Session.setDataDate(dataId, currentCentralGeDate);
            }
        }
    }

    @Override
    public Object getLock() {
        return LOCK;
    }
}
