package com.peltadex.android.horizoncalllibrary.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.peltadex.android.horizoncall.stubserver.LibraryServerFixture;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncalllibrary.message.AnalyticsEvent;
import com.peltadex.android.horizoncalllibrary.message.PacketHeader;
import com.peltadex.android.horizoncalllibrary.model.CallInfo;
import com.peltadex.android.horizoncalllibrary.network.Registrar;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.support.ActionType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The conversation screen, opened as its callers open it, sends a typed text through the node to the other user. */
@RunWith(RobolectricTestRunner.class)
public class MessagesActivitySendTest extends LibraryServerFixture
{
	/** The conversation with other, opened from a provisioned me as AppContext opens it. */
	private ActivityController<MessagesActivity> opened(String me, String other) throws Exception
	{
		Use(Provision(me));
		Settings2.setInt(SettingKey.CountryCode, 44);
		AppContext.openConversation("+" + other, ActionType.MESSAGE, null, null);
		return Robolectric.buildActivity(MessagesActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
	}

	/** The send button touched (ACTION_DOWN or ACTION_UP), and the main looper run. */
	private static void tap(MessagesActivity screen, int action)
	{
		screen.findViewById(R.id.linearLayoutSendButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aTextTypedInAConversationIsSavedAndReachesTheOtherUser() throws Exception
	{
		JSONObject sender = Provision("447700900301");
		JSONObject recipient = Provision("447700900302");
		Use(recipient);
		assertEquals(ReplyStatus.OK, Registrar.register(recipient.getLong("Cli"), false, true, AnalyticsEvent.None));
		SocketConnection polling = RegistrationTask.connection;
		Use(sender);
		Settings2.setBoolean(SettingKey.SendTypingAndSeenSet, true); // typing notices stay off: the text is the one push
		Settings2.setInt(SettingKey.CountryCode, 44); // as the activation leaves it

		Application app = RuntimeEnvironment.getApplication();
		AppContext.openConversation("+" + recipient.getString("Cli"), ActionType.MESSAGE, null, null);
		Intent opened = shadowOf(app).getNextStartedActivity();
		MessagesActivity screen = Robolectric.buildActivity(MessagesActivity.class, opened).setup().get();

		((EditText) screen.findViewById(R.id.editTextMessage)).setText("Hello there");
		tap(screen, MotionEvent.ACTION_UP);

		assertEquals(1, DatabaseUtils.longForQuery(DatabaseHelper.getInstance().getReadableDatabase(),
				"SELECT COUNT(*) FROM Messages WHERE Message=?", new String[] { "Hello there" }));
		byte[] push = new byte[PacketHeader.Length];
		polling.readFully(push, push.length, SocketConnection.DEFAULT_TIMEOUT);
		Use(recipient);
		PacketHeader header = new PacketHeader(push);
		assertEquals(sender.getLong("Cli"), header.getFrom());
		polling.write(ReplyStatus.RetryLater.getCode());
		CallInfo fetched = (CallInfo) new MessageFetchTask(new SocketConnection("127.0.0.1", library.nodePort), header, ReplyStatus.OK.getCode()).call();
		assertEquals("Hello there", fetched.getMessage());
	}

	@Test
	public void anEmptyMessageIsNotSaved() throws Exception
	{
		MessagesActivity screen = opened("447700900303", "447700900304").get();
		long before = DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance().getReadableDatabase(), "Messages");

		tap(screen, MotionEvent.ACTION_UP);

		assertEquals(before, DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance().getReadableDatabase(), "Messages"));
	}

	@Test
	public void aTapSendsTheTextOnceWhenTheFingerLifts() throws Exception
	{
		MessagesActivity screen = opened("447700900305", "447700900306").get();
		((EditText) screen.findViewById(R.id.editTextMessage)).setText("Press and lift");
		String[] typed = { "Press and lift" };

		tap(screen, MotionEvent.ACTION_DOWN);
		assertEquals(0, DatabaseUtils.longForQuery(DatabaseHelper.getInstance().getReadableDatabase(), "SELECT COUNT(*) FROM Messages WHERE Message=?", typed));
		tap(screen, MotionEvent.ACTION_UP);
		assertEquals(1, DatabaseUtils.longForQuery(DatabaseHelper.getInstance().getReadableDatabase(), "SELECT COUNT(*) FROM Messages WHERE Message=?", typed));
	}

	/** A send refreshes the list with a new cursor: the one it replaced is closed. */
	@Test
	public void aSendClosesTheCursorItsRefreshReplaced() throws Exception
	{
		MessagesActivity screen = opened("447700900307", "447700900308").get();
		((EditText) screen.findViewById(R.id.editTextMessage)).setText("First");
		tap(screen, MotionEvent.ACTION_UP);
		Cursor shown = ((CursorAdapter) ((ListView) screen.findViewById(R.id.listViewMessages)).getAdapter()).getCursor();

		((EditText) screen.findViewById(R.id.editTextMessage)).setText("Second");
		tap(screen, MotionEvent.ACTION_UP);

		assertTrue(shown.isClosed());
	}

	/** A conversation screen closed stops watching the media store for screenshots. */
	@Test
	public void aClosedConversationLeavesNoScreenshotWatchBehind() throws Exception
	{
		opened("447700900309", "447700900310").pause().stop().destroy();

		assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
	}
}
