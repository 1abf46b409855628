/*
 * Builds a registration request that always goes over TCP and treats any reply as accepted.
 */
package com.peltadex.android.horizoncalllibrary.reply;

import com.peltadex.android.horizoncalllibrary.Transport;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncalllibrary.message.AnalyticsEvent;
import com.peltadex.android.horizoncalllibrary.message.Message2;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.message.RegisterMessage;

public class RegisterRequest extends NodeRequest {

    /**
     * Lock shared by all RegisterRequest instances, distinct from the locks of other request
     * types.
     */
    private final static Object LOCK = new Object();
    final boolean tcpOnly;
    final boolean tcpFallback;
    final AnalyticsEvent registration;

    public RegisterRequest(final long id, final boolean tcpOnly, final boolean tcpFallback, final AnalyticsEvent registration) {
        super(id, MessageType.Register, MessageType.Unknown.getCode());
        this.tcpOnly = tcpOnly;
        this.tcpFallback = tcpFallback;

        this.registration = registration;
    }

    @Override
    protected ReplyStatus processReply(final SocketConnection appSocket, final Message2 msg) {
        return ReplyStatus.OK;
    }

    @Override
    protected Message2 buildRequest(final byte[] salt, final long requestId, final boolean reattempt) {
        // The message gets a single TCP flag, which is true when either tcpOnly or tcpFallback is
        // set.
        return new RegisterMessage(salt, requestId, tcpOnly || tcpFallback, registration);
    }

    @Override
    protected Transport getProtocol() {
        return Transport.Tcp;
    }

    @Override
    protected void onResponseText(String text) {

    }

    @Override
    public Object getLock() {
        return LOCK;
    }
}
