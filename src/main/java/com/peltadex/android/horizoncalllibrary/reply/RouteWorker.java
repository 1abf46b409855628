package com.peltadex.android.horizoncalllibrary.reply;

import com.peltadex.android.horizoncall.protocol.InstructionsTerminal;
import com.peltadex.android.horizoncall.protocol.MiniHeader;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;

/**
 * Follows one line the node reserved for a call. It connects to the voice server the reserve
 * reply names (host and TCP port) and sends a mini header (ClientCalling) with the conversation
 * id. The server then sends a status byte at a time: Ack while the line rings (1 on the ring
 * signal queue), Busy (4 on the busy queue, BUSY on the response queue, and the worker is
 * acknowledged), or OK when answered, followed by the media leg: int
 * UDP port, 4-byte IP, call index byte, caller id type byte. The answered line's details go on
 * the response queue and the worker stays busy: it holds the call. It stops when acknowledged
 * (the route request signals its workers), on any other status, or when ringing times out.
 */
public class RouteWorker implements Runnable
{
	private static final String TAG = RouteWorker.class.getName();

	private final NodeResponse reply;
	private final BlockingQueue<UdpDetails> responseQueue;
	private final BlockingQueue<Byte> busyQueue;
	private final BlockingQueue<Integer> ringQueue;
	private volatile boolean busy;
	private volatile boolean acknowledged;

	public RouteWorker(NodeResponse reply, BlockingQueue<UdpDetails> responseQueue, BlockingQueue<Byte> busyQueue, BlockingQueue<Integer> ringQueue)
	{
		this.reply = reply;
		this.responseQueue = responseQueue;
		this.busyQueue = busyQueue;
		this.ringQueue = ringQueue;
	}

	@Override
	public void run()
	{
		SocketConnection socket = new SocketConnection(reply.getCalleeTerminal(), reply.getTcpPort(), 1000);
		try
		{
			ByteBuffer request = ByteBuffer.allocate(MiniHeader.Length + 8).order(ByteOrder.LITTLE_ENDIAN);
			request.put(new MiniHeader(InstructionsTerminal.ClientCalling).data);
			request.putLong(reply.getConversationId());
			socket.write(request.array());

			long deadline = System.currentTimeMillis() + Settings2.getInt(SettingKey.RingingTimeout) * 1000L;
			while (!acknowledged && System.currentTimeMillis() < deadline)
			{
				ReplyStatus status;
				try
				{
					status = ReplyStatus.fromCode(socket.readByte());
				}
				catch (SocketTimeoutException ex)
				{
					continue;
				}
				if (status == ReplyStatus.Ack)
				{
					ringQueue.offer(1);
				}
				else if (status == ReplyStatus.OK)
				{
					byte[] details = new byte[10];
					socket.readFully(details, details.length, SocketConnection.DEFAULT_TIMEOUT);
					ByteBuffer buffer = ByteBuffer.wrap(details).order(ByteOrder.LITTLE_ENDIAN);
					int udpPort = buffer.getInt();
					byte[] udpIp = new byte[4];
					buffer.get(udpIp);
					busy = true;
					responseQueue.offer(new UdpDetails(udpPort, udpIp, buffer.get(), buffer.get(), reply.getConversationId(), reply, false));
					break;
				}
				else
				{
					// Busy is this line's outcome: acknowledged, so the route request's watcher ends the call
					// at once; BUSY tells the reserve waiting on the response queue that a line was busy
					if (status == ReplyStatus.Reserved)
					{
						busyQueue.offer(ReplyStatus.Busy.getCode());
						responseQueue.offer(UdpDetails.BUSY);
						acknowledged = true;
					}
					break;
				}
			}
		}
		catch (IOException ex)
		{
			Session.logDebug(TAG, "Reserved line ended: " + ex);
		}
		finally
		{
			ringQueue.offer(0);
			socket.close();
		}
	}

	/** True once this worker's line answered: it holds the call. */
	public boolean isBusy()
	{
		return busy;
	}

	public boolean isAcknowledged()
	{
		return acknowledged;
	}

	public void setAcknowledged(boolean acknowledged)
	{
		this.acknowledged = acknowledged;
	}
}
