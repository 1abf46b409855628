package com.peltadex.android.horizoncalllibrary.manager;

import com.peltadex.android.horizoncall.network.UDP;
import com.peltadex.android.horizoncalllibrary.protocol.MetaCode;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The call's media leg to the relay (the app's UDP underneath): Speex frames, video tiles and
 * meta packets, whose first byte is a MetaCode. Receiving waits at most the timeout given when
 * built and gives null when nothing came. Counts packets both ways, and the packets received
 * since the last control packet.
 */
public class UdpConnection
{
	protected UDP udp;
	protected int receivedCount;
	protected long packetsIn;
	protected long packetsOut;

	public UdpConnection(String host, int port, int timeout)
	{
		try
		{
			udp = new UDP(host, port, timeout, false);
		}
		catch (Exception ex)
		{
			udp = null;
		}
	}

	/** A meta packet is sent at the meta packet length, padded with zeros. */
	public void send(byte[] data, int length, boolean meta)
	{
		if (udp == null)
			return;
		if (meta && length < UDP.MetaPacketLength)
		{
			byte[] padded = new byte[UDP.MetaPacketLength];
			System.arraycopy(data, 0, padded, 0, length);
			data = padded;
			length = padded.length;
		}
		udp.SendPacket(data, length);
		packetsOut++;
	}

	public void sendMeta(int code)
	{
		send(new byte[] { (byte) code }, 1, true);
	}

	/** HANG_UP carrying the conference the call moves to, the call's time and its units. */
	public void sendConferenceEnd(long conferenceId, long duration, float units)
	{
		ByteBuffer buffer = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
		buffer.put((byte) MetaCode.HANG_UP);
		buffer.putLong(conferenceId);
		buffer.putLong(duration);
		buffer.putFloat(units);
		send(buffer.array(), buffer.capacity(), true);
	}

	public DatagramPacket receive(int maxLength)
	{
		DatagramPacket packet = receiveDiscarded(maxLength);
		if (packet != null)
			receivedCount++;
		return packet;
	}

	/** Receives a packet that is to be dropped: it does not count as received since the last control packet. */
	public DatagramPacket receiveDiscarded(int maxLength)
	{
		DatagramPacket packet = udp == null ? null : udp.RecievePacket(maxLength);
		if (packet != null)
			packetsIn++;
		return packet;
	}

	public int getReceivedCount()
	{
		return receivedCount;
	}

	public void setReceivedCount(int count)
	{
		receivedCount = count;
	}

	public long getPacketsIn()
	{
		return packetsIn;
	}

	public long getPacketsOut()
	{
		return packetsOut;
	}

	public void close()
	{
		if (udp != null)
			udp.Close();
	}
}
