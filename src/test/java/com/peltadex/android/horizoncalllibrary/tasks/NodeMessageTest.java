package com.peltadex.android.horizoncalllibrary.tasks;

import static org.junit.Assert.assertEquals;

import com.peltadex.android.horizoncall.stubserver.LibraryServerFixture;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncalllibrary.message.AnalyticsEvent;
import com.peltadex.android.horizoncalllibrary.message.MessagePacket;
import com.peltadex.android.horizoncalllibrary.message.MessageSegment;
import com.peltadex.android.horizoncalllibrary.message.PacketHeader;
import com.peltadex.android.horizoncalllibrary.model.CallInfo;
import com.peltadex.android.horizoncalllibrary.network.Registrar;
import com.peltadex.android.horizoncalllibrary.reply.PutDataRequest;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A message through the stand-in's node: put by one user, pushed on the other's polling socket, fetched by them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NodeMessageTest extends LibraryServerFixture
{
	@Test
	public void aMessagePutByOneUserIsPushedToAndFetchedByAnother() throws Exception
	{
		JSONObject sender = Provision("447700900201");
		JSONObject recipient = Provision("447700900202");
		Use(recipient);
		assertEquals(ReplyStatus.OK, Registrar.register(recipient.getLong("Cli"), false, true, AnalyticsEvent.None));
		SocketConnection polling = RegistrationTask.connection;

		Use(sender);
		MessagePacket packet = new MessagePacket(sender.getString("Cli"),
				Arrays.asList(new MessageSegment(MessageType.Text.getCode(), "Hello".getBytes("UTF-8"))), true);
		assertEquals(ReplyStatus.OK, new PutDataRequest(recipient.getLong("Cli"), packet, 30, 77L).send());

		Use(recipient);
		byte[] push = new byte[PacketHeader.Length];
		polling.readFully(push, push.length, SocketConnection.DEFAULT_TIMEOUT);
		PacketHeader header = new PacketHeader(push);
		assertEquals(sender.getLong("Cli"), header.getFrom());
		polling.write(ReplyStatus.RetryLater.getCode());
		CallInfo fetched = (CallInfo) new MessageFetchTask(new SocketConnection("127.0.0.1", library.nodePort), header, ReplyStatus.OK.getCode()).call();
		assertEquals("Hello", fetched.getMessage());
	}
}
