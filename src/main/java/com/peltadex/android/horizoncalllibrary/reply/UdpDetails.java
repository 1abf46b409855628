/*
 * Holds the UDP port and IP text, a call index, a cid type, a conversation id, the NodeResponse
 * the values came with and a charging flag. The IP arrives either as text or as raw address bytes,
 * and the bytes are turned into text once, in the constructor. Four shared constants act as marker
 * results, and equals and hashCode cover all seven fields.
 */
package com.peltadex.android.horizoncalllibrary.reply;

import com.peltadex.android.horizoncalllibrary.Session;

import java.net.InetAddress;

public class UdpDetails {
	/**
	 * The four markers hold identical values, so equals treats them as equal and they share one
	 * hash code; tell them apart with == only.
	 */
	public static final UdpDetails CANCELLED = new UdpDetails(0, new byte[4], (byte) 0, (byte) 0, -1, null, true);
	public static final UdpDetails ABORTED = new UdpDetails(0, new byte[4], (byte) 0, (byte) 0, -1, null, true);
	public static final UdpDetails RESERVED = new UdpDetails(0, new byte[4], (byte) 0, (byte) 0, -1, null, true);
	public static final UdpDetails BUSY = new UdpDetails(0, new byte[4], (byte) 0, (byte) 0, -1, null, true);

	private static final String TAG = UdpDetails.class.getName();
	private final int udpPort;
	/**
	 * Not final because the byte-array constructor assigns it in both the try and the catch
	 * branch.
	 */
	private String udpIp;
	private final byte vCallIndex;
	private final byte cidType;
	private final long conversationId;
	private final NodeResponse reserveResponse;
	private final boolean startChargingImmediately;

	public UdpDetails(final int udpPort, final String udpIp, final byte vCallIndex, final byte cidType,
			final long conversationId, final NodeResponse reserveResponse, final boolean startChargingImmediately) {
		this.udpPort = udpPort;
		this.udpIp = udpIp;
		this.vCallIndex = vCallIndex;
		this.cidType = cidType;
		this.conversationId = conversationId;
		this.reserveResponse = reserveResponse;
		this.startChargingImmediately = startChargingImmediately;
	}

	public UdpDetails(final int udpPort, final byte[] udpIp, final byte vCallIndex, final byte cidType,
			final long conversationId, final NodeResponse reserveResponse, final boolean startChargingImmediately) {
		this.udpPort = udpPort;
		try {
			this.udpIp = InetAddress.getByAddress(udpIp).getHostAddress();
		} catch (final Exception ex) {
			Session.logDebug(TAG, "Exception finding host address from " + udpIp);
			this.udpIp = "";
		}
		this.vCallIndex = vCallIndex;
		this.cidType = cidType;
		this.conversationId = conversationId;
		this.reserveResponse = reserveResponse;
		this.startChargingImmediately = startChargingImmediately;
	}

	public NodeResponse getReserveResponse() {
		return reserveResponse;
	}

	public int getUdpPort() {
		return udpPort;
	}

	public String getUdpIp() {
		return udpIp;
	}

	public byte getVCallIndex() {
		return vCallIndex;
	}

	public byte getCidType() {
		return cidType;
	}

	@Override
	public boolean equals(final Object obj) {
		boolean retVal = false;
		if (this == obj) {
			retVal = true;
		} else if ((obj != null) && (getClass() == obj.getClass())) {
			final UdpDetails other = (UdpDetails) obj;
			// Compares every field and is null-safe for reserveResponse and udpIp; because it uses
			// getClass rather than instanceof, a subclass instance never equals a plain
			// UdpDetails.
			retVal = (cidType == other.cidType) && (conversationId == other.conversationId)
					&& ((reserveResponse == null) ? other.reserveResponse == null : reserveResponse
							.equals(other.reserveResponse)) && (startChargingImmediately == other.startChargingImmediately)
					&& ((udpIp == null) ? other.udpIp == null : udpIp.equals(other.udpIp)) && (udpPort == other.udpPort)
					&& (vCallIndex == other.vCallIndex);
		}
		return retVal;
	}

	public boolean isStartChargingImmediately() {
		return startChargingImmediately;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = (prime * result) + cidType;
		result = (prime * result) + (int) (conversationId ^ (conversationId >>> 32));
		result = (prime * result) + ((reserveResponse == null) ? 0 : reserveResponse.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false; the same seven
		// fields as in equals are mixed, so equal objects get equal hashes.
		result = (prime * result) + (startChargingImmediately ? 1231 : 1237);
		result = (prime * result) + ((udpIp == null) ? 0 : udpIp.hashCode());
		result = (prime * result) + udpPort;
		result = (prime * result) + vCallIndex;
		return result;
	}

	@Override
	public String toString() {
		return "UdpDetails [udpPort=" + udpPort + ", udpIp=" + udpIp + ", vCallIndex=" + vCallIndex + ", cidType="
				+ cidType + ", conversationId=" + conversationId + ", reserveResponse=" + reserveResponse
				+ ", startChargingImmediately=" + startChargingImmediately + "]";
	}

}
