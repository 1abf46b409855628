/*
 * Asks a reservation server over a short-lived socket whether a conversation can be rejoined,
 * returning true only when the single reply byte equals the OK code. The request is a 14-byte
 * little-endian header made of a role-dependent instruction header followed by the conversation
 * id. The server is reached by its IPv4 bytes or by a name resolved with the domain suffix. When
 * that resolution comes back empty, it is retried once after a two-second pause. Any exception
 * from connecting, writing or reading is logged and yields false.
 */
package com.peltadex.android.horizoncalllibrary.reply;

import com.peltadex.android.horizoncalllibrary.CallerRole;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncall.protocol.MiniHeader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RejoinChecker {

    private static final String TAG = RejoinChecker.class.getName();

    private final CallerRole callerRole;

    public RejoinChecker(final CallerRole callerRole) {
        this.callerRole = callerRole;
    }

    public boolean tryRejoin(final long conversationId, final int port, final String reservationServer) {
        boolean retVal = false;

        // The buffer holds exactly 14 bytes, so the instruction header plus the 8-byte id must
        // fit. array() sends all 14 bytes whatever was written into them.
        final ByteBuffer header = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN);
        // The header is built with 13 for the Caller role and 14 for any other role.
        MiniHeader protocolField = new MiniHeader(callerRole == CallerRole.Caller ? 13 : 14);
        header.put(protocolField.data);                            //Instruction
        header.putLong(conversationId);
        
		byte[] ipBytes = null;
		String resolvedAddress = "";
		
		
		// For an IPv4 literal, resolvedAddress is not set in this branch, so the socket below is
		// opened from the parsed bytes. The name lookup here only feeds recordAddress.
		if (NodeAddresses.isValidIpv4(reservationServer)) {
			ipBytes = NodeAddresses.parseIpBytes(reservationServer);
			String[] an = {
					 NodeAddresses.resolveHost(reservationServer + NodeAddresses.domainSuffix)};
			AppState.NumberFormatter.recordAddress(an[0]);
		} else {
			resolvedAddress = NodeAddresses.resolveHost(reservationServer + NodeAddresses.domainSuffix);
			
			String[] an = {
					 NodeAddresses.resolveHost(reservationServer + NodeAddresses.domainSuffix)};
			AppState.NumberFormatter.recordAddress(an[0]);
			
			if (StringUtils.isEmpty(resolvedAddress)) {
				Session.logDebug(TAG, "Error looking up DNS.  Giving another pause to allow the network to return");
				// Waits two seconds and re-sets the interrupt flag if woken early, then resolves
				// once more.
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				
				resolvedAddress = NodeAddresses.resolveHost(reservationServer + NodeAddresses.domainSuffix);
				AppState.NumberFormatter.recordAddress(NodeAddresses.resolveHost(reservationServer + NodeAddresses.domainSuffix));
			}
		}

        try {

            SocketConnection socket;
            if(StringUtils.isEmpty(resolvedAddress)){
				socket = new SocketConnection(ipBytes, port);
			}
			else{
				socket = new SocketConnection(resolvedAddress, port);
            }
            final byte response;
            try {
                socket.write(header.array());
                response = socket.readByte();
            } finally {
                socket.close();
            }
            // Only a reply byte equal to OK's code counts as approval. Every other byte,
            // OK_ExtraCost included, is treated as a rejection.
            if(response == ReplyStatus.OK.getCode()){
				Session.logDebug(TAG, "Rejoin approved. response: " + response + " after connecting on ip " + ipBytes + "("+resolvedAddress+") and port " + port);
                retVal = true;
            }
			else{
                Session.logDebug(TAG, "Rejoin rejected. response: " + response + " after connecting on ip " + ipBytes + "("+resolvedAddress+") and port " + port);
            }
        } catch (Exception ex) {
			Session.logDebug(TAG,"Exception thrown while sending rejoin request: " + ex.toString()+"\n");
			for(int i = 0; i < ex.getStackTrace().length; i++){
				Session.logDebug(TAG,ex.getStackTrace()[i].toString());
			}
			Session.logDebug(TAG,"Rejoin rejected after exception");
        }
        return retVal;
    }
}
