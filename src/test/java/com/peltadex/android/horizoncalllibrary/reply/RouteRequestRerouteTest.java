package com.peltadex.android.horizoncalllibrary.reply;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltadex.android.horizoncall.protocol_v2.MiniHeader_v2;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.message.RequestType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A node that answers a route with Rereoute and a node list has the route asked again of the listed node, marked as a reroute. */
@RunWith(RobolectricTestRunner.class)
public class RouteRequestRerouteTest
{
	private static byte[] reply(ReplyStatus status, boolean last, String... entries) throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (String entry : entries)
		{
			body.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) entry.length()).array());
			body.write(entry.getBytes("UTF-8"));
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(status.getCode());
		reply.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(body.size()).putShort((short) 0)
				.put((byte) entries.length).put((byte) (last ? 1 : 0)).array());
		reply.write(body.toByteArray());
		return reply.toByteArray();
	}

	/** Takes one route request and answers it with the replies; gives the request as text. */
	private static Future<String> serve(final ServerSocket node, final byte[]... replies)
	{
		return Executors.newSingleThreadExecutor().submit(new Callable<String>()
		{
			public String call() throws Exception
			{
				Socket socket = node.accept();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(0).put(new byte[] { 1, 2, 3, 4 }).array());
				byte[] mini = new byte[MiniHeader_v2.Length];
				in.readFully(mini);
				byte[] request = new byte[ByteBuffer.wrap(mini).order(ByteOrder.LITTLE_ENDIAN).getShort(10)];
				in.readFully(request);
				for (byte[] reply : replies)
					out.write(reply);
				out.flush();
				Thread.sleep(500);
				socket.close();
				return new String(request, "ISO-8859-1");
			}
		});
	}

	@Test
	public void aRereouteReplySendsTheRouteToTheListedNode() throws Exception
	{
		Session.context = RuntimeEnvironment.getApplication();
		ServerSocket node7 = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		ServerSocket node8 = new ServerSocket(node7.getLocalPort(), 5, InetAddress.getByName("127.0.0.2"));
		Settings2.setInt(SettingKey.BasePort, node7.getLocalPort());
		Settings2.set(SettingKey.NodeID, 7L);
		Settings2.set(SettingKey.UserExt, 4471234L);
		NodeAddresses.setHostOverrides("node7" + NodeAddresses.domainSuffix + ":127.0.0.1,node8" + NodeAddresses.domainSuffix + ":127.0.0.2");

		Future<String> first = serve(node7, reply(ReplyStatus.Rereoute, false, "", "8"), reply(ReplyStatus.NotReserved, true, ""));
		Future<String> second = serve(node8, reply(ReplyStatus.NotReserved, true, ""));

		new RouteRequest(4470000L, false, new LinkedBlockingQueue<Integer>(), false, "tag", RequestType.Message, false).send();

		assertFalse(first.get(10, TimeUnit.SECONDS).contains("Reroute"));
		assertTrue(second.get(10, TimeUnit.SECONDS).contains("Reroute"));
	}

	/** A last reply KeepOpen hands the route's socket to the registration, which keeps it: the node's end stays open. */
	@Test
	public void aKeepOpenReplyLeavesTheSocketOpenForTheRegistration() throws Exception
	{
		Session.context = RuntimeEnvironment.getApplication();
		final ServerSocket node = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Settings2.setInt(SettingKey.BasePort, node.getLocalPort());
		Settings2.set(SettingKey.NodeID, 7L);
		Settings2.set(SettingKey.UserExt, 4471234L);
		NodeAddresses.setHostOverrides("node7" + NodeAddresses.domainSuffix + ":127.0.0.1");
		Future<Boolean> open = Executors.newSingleThreadExecutor().submit(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				Socket socket = node.accept();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(0).put(new byte[] { 1, 2, 3, 4 }).array());
				byte[] mini = new byte[MiniHeader_v2.Length];
				in.readFully(mini);
				in.readFully(new byte[ByteBuffer.wrap(mini).order(ByteOrder.LITTLE_ENDIAN).getShort(10)]);
				out.write(reply(ReplyStatus.KeepOpen, true, ""));
				if (in.readByte() != ReplyStatus.KeepOpen.getCode())
					return false;
				out.write(ReplyStatus.OK.getCode());
				socket.setSoTimeout(2000);
				try
				{
					return in.read() != -1;
				}
				catch (SocketTimeoutException stillOpen)
				{
					return true;
				}
			}
		});

		new RouteRequest(4470000L, false, new LinkedBlockingQueue<Integer>(), false, "tag", RequestType.Message, false).send();

		assertTrue(open.get(10, TimeUnit.SECONDS));
	}
}
