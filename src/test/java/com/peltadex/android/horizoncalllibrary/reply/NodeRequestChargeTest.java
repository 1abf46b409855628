package com.peltadex.android.horizoncalllibrary.reply;

import static org.junit.Assert.assertEquals;

import com.peltadex.android.horizoncall.protocol_v2.MiniHeader_v2;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.callerid.CallerIdNumbers;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.message.RequestType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What a node request costs: taken from the credit once the exchange with a node on loopback is over. */
@RunWith(RobolectricTestRunner.class)
public class NodeRequestChargeTest
{
	private static final String ACCOUNT = "1;5000;0.5;0.25;0.125;0.3;0";
	private ServerSocket node;

	@Before
	public void setUp() throws Exception
	{
		Session.context = RuntimeEnvironment.getApplication();
		node = new ServerSocket(0);
		Settings2.setInt(SettingKey.BasePort, node.getLocalPort());
		Settings2.set(SettingKey.NodeID, 7L);
		Settings2.set(SettingKey.UserExt, 4471234L);
		Settings2.set(SettingKey.TerminalID, "TERMINAL01");
		NodeAddresses.setHostOverrides("node7" + NodeAddresses.domainSuffix + ":127.0.0.1");
	}

	/** The node: salt header, then the request, then a status byte and one final block with the entries. */
	private Future<Void> serve(final String... entries)
	{
		return Executors.newSingleThreadExecutor().submit(new Callable<Void>()
		{
			public Void call() throws Exception
			{
				Socket socket = node.accept();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(0).put(new byte[] { 5, 6, 7, 8 }).array());
				byte[] mini = new byte[MiniHeader_v2.Length];
				in.readFully(mini);
				in.readFully(new byte[ByteBuffer.wrap(mini).order(ByteOrder.LITTLE_ENDIAN).getShort(10)]);
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (String entry : entries)
				{
					body.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) entry.length()).array());
					body.write(entry.getBytes("UTF-8"));
				}
				out.write(ReplyStatus.OK.getCode());
				out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(body.size()).putShort((short) 0)
						.put((byte) entries.length).put((byte) 1).array());
				out.write(body.toByteArray());
				in.readByte();
				socket.close();
				return null;
			}
		});
	}

	@Test
	public void aReplyWithTheAccountsRatesIsChargedForTheTraffic() throws Exception
	{
		Future<Void> served = serve("Valid", "", ACCOUNT);
		AdminNodeRequest request = new AdminNodeRequest(RequestType.VerifyPin, "4471234", "1234");
		assertEquals(ReplyStatus.OK, request.send());
		served.get();

		float traffic = 0.25f * request.connection.getBytesOut() / 1024f + 0.125f * request.connection.getBytesIn() / 1024f;
		assertEquals(50f - (0.5f + traffic), AppState.AppSettings.getCredit(), 0.0001f);
	}

	@Test
	public void aReplyWithoutRatesCostsTheBaseChargeAlone() throws Exception
	{
		new CallerIdNumbers(ACCOUNT.split(";"), MessageType.Admin);
		Future<Void> served = serve("Valid");
		assertEquals(ReplyStatus.OK, new AdminNodeRequest(RequestType.VerifyPin, "4471234", "1234").send());
		served.get();

		assertEquals(50f - 0.5f, AppState.AppSettings.getCredit(), 0.0001f);
	}
}
