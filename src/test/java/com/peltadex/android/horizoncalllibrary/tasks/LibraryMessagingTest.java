package com.peltadex.android.horizoncalllibrary.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncall.DeviceContacts;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.layout.CaptionMediaActivity;
import com.peltadex.android.horizoncalllibrary.layout.ImageViewerActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.layout.QuickAllContactsChooserActivity;
import com.peltadex.android.horizoncalllibrary.layout.QuickContactChooserActivity;
import com.peltadex.android.horizoncalllibrary.layout.QuickMessageActivity;
import com.peltadex.android.horizoncalllibrary.layout.QuickVoicemailActivity;
import com.peltadex.android.horizoncalllibrary.layout.StickerStoreActivity;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncalllibrary.model.CallInfo;
import com.peltadex.android.horizoncalllibrary.support.ActionType;
import com.peltadex.android.horizoncalllibrary.jobs.RestJobFixture;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

/**
 * The library's messaging jobs between two users through the stand-in node, from the conversation
 * screen (typing, recall, secure key, sticker, GIF, picture with caption, voicemail) and the quick screens.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryMessagingTest extends RestJobFixture
{
	private static MessagesActivity conversationWith(JSONObject other) throws Exception
	{
		AppContext.openConversation("+" + other.getString("Cli"), ActionType.MESSAGE, null, null);
		return started(MessagesActivity.class).get();
	}

	/** The screen the app asked Android to start, started. */
	private static <T extends Activity> ActivityController<T> started(Class<T> screen)
	{
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	@Test
	public void typingInAConversationShowsTheOtherUserTheTypingLabel() throws Exception
	{
		JSONObject user = Provision("447700900521");
		JSONObject other = Provision("447700900522");
		SocketConnection othersPolling = polling(other);
		Use(user);
		open(AppContext.class);
		MessagesActivity screen = conversationWith(other);

		((EditText) screen.findViewById(R.id.editTextMessage)).setText("Hel");
		settle();

		Use(other);
		MessagesActivity othersScreen = conversationWith(user);
		fetch(other, othersPolling);
		assertEquals(Strings.typingLabel + " ...", ((TextView) othersScreen.findViewById(R.id.textViewTyping)).getText().toString());
	}

	/** The user's copy (direction 1) is marked recalled, the other user's (0) removed; one database holds both here. */
	@Test
	public void aRecalledMessageIsMarkedRecalledForTheSenderAndRemovedForTheOtherUser() throws Exception
	{
		JSONObject user = Provision("447700900531");
		JSONObject other = Provision("447700900532");
		SocketConnection othersPolling = polling(other);
		Use(user);
		Settings2.setBoolean(SettingKey.SendTypingAndSeenSet, true); // typing notices stay off: the text and the recall are the pushes
		Settings2.setInt(SettingKey.CountryCode, 44); // as the activation leaves it
		open(AppContext.class);
		MessagesActivity screen = conversationWith(other);
		((EditText) screen.findViewById(R.id.editTextMessage)).setText("Sent by mistake");
		screen.findViewById(R.id.linearLayoutSendButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		settle();
		String received = String.valueOf(fetch(other, othersPolling).getMessageId());
		String countQuery = "SELECT COUNT(*) FROM Messages WHERE MessageId=? AND Direction=?";
		assertEquals(1, DatabaseUtils.longForQuery(DatabaseHelper.getInstance().getReadableDatabase(), countQuery, new String[] { received, "1" }));
		assertEquals(1, DatabaseUtils.longForQuery(DatabaseHelper.getInstance().getReadableDatabase(), countQuery, new String[] { received, "0" }));

		Use(user);
		screen.recallMessage(Long.parseLong(received), false);
		settle();
		assertEquals(Strings.recalledMessageText, DatabaseUtils.stringForQuery(DatabaseHelper.getInstance().getReadableDatabase(),
				"SELECT Message FROM Messages WHERE MessageId=? AND Direction=1", new String[] { received }));
		fetch(other, othersPolling);
		assertEquals(0, DatabaseUtils.longForQuery(DatabaseHelper.getInstance().getReadableDatabase(), countQuery, new String[] { received, "0" }));
	}

	@Test
	public void aStickerOfADownloadedSetAndAGifReachTheOtherUser() throws Exception
	{
		JSONObject user = Provision("447700900541");
		JSONObject other = Provision("447700900542");
		SocketConnection othersPolling = polling(other);
		Use(user);
		Settings2.setBoolean(SettingKey.SendTypingAndSeenSet, true);
		open(AppContext.class);
		AppContext.openConversation("+" + other.getString("Cli"), ActionType.MESSAGE, null, null);
		ActivityController<MessagesActivity> conversation = started(MessagesActivity.class);
		MessagesActivity screen = conversation.get();

		// The sticker panel, its store, the free set's download, back to the panel
		screen.findViewById(R.id.buttonShowStickersMenu).performClick();
		screen.findViewById(R.id.buttonStickerStore).performClick();
		ActivityController<StickerStoreActivity> store = started(StickerStoreActivity.class);
		settle();
		ListView sets = (ListView) store.get().findViewById(R.id.listViewStickerSets);
		for (int i = 0; i < sets.getChildCount(); i++)
		{
			TextView name = (TextView) sets.getChildAt(i).findViewById(R.id.textViewSetName);
			if (name != null && name.getText().toString().equals("Smiles"))
				sets.getChildAt(i).findViewById(R.id.imageViewStatus).performClick();
		}
		settle();
		store.pause().stop().destroy();
		conversation.pause().resume();
		GridView stickers = (GridView) screen.findViewById(R.id.gridViewStickers);
		stickers.getAdapter().getView(0, null, stickers).performClick();
		settle();
		assertEquals(MessageType.Sticker.getCode(), fetch(other, othersPolling).getType());

		// The GIF panel's trending GIFs (on mobile data, as the user allowed): one touched is sent
		Use(user);
		Settings2.setBoolean(SettingKey.AllowHighBandWidthContentOnMobileData, true);
		screen.findViewById(R.id.toggleButtonStickersGifs).performClick();
		settle();
		GridView gifs = (GridView) screen.findViewById(R.id.gridViewGifs);
		gifs.getAdapter().getView(0, null, gifs).performClick();
		settle();
		assertEquals(MessageType.Giphy.getCode(), fetch(other, othersPolling).getType());
	}

	/** The phone's contacts: one contact, id 7, with the one number given. */
	public static class OneContact extends DeviceContacts
	{
		public static String number;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			String[] columns = projection != null ? projection : new String[] { Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE };
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++)
				row[i] = columns[i].endsWith("_id") ? (Object) 7L : columns[i].equals(Phone.NUMBER) ? number : columns[i].equals(Phone.TYPE) ? "2"
						: columns[i].equals(Phone.STARRED) ? "0" : "Other";
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(row);
			return cursor;
		}

	}

	/** The phone's contacts, keeping each number the app looks up in them. */
	public static class Lookups extends DeviceContacts
	{
		public static final List<String> numbers = new ArrayList<String>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			if (uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString()))
				numbers.add(uri.getLastPathSegment());
			return super.query(uri, projection, selection, selectionArgs, sortOrder);
		}
	}

	/** Each lookup of a conversation's number in the phone's contacts has the number's digits, with + or 00 before them. */
	@Test
	public void aConversationLooksItsNumberUpInThePhonesContacts() throws Exception
	{
		Use(Provision("447700900581"));
		Settings2.setInt(SettingKey.CountryCode, 44);
		Robolectric.buildContentProvider(Lookups.class).create(ContactsContract.AUTHORITY);
		open(AppContext.class);
		AppContext.openConversation("+447700900582", ActionType.MESSAGE, null, null);
		started(MessagesActivity.class);
		assertFalse(Lookups.numbers.isEmpty());
		for (String number : Lookups.numbers)
			assertEquals("447700900582", number.replaceFirst("^(\\+|00)", ""));
	}

	/** The typing label's five-second restore runs on a thread that ends once it has run. */
	@Test
	public void typingSignalsLeaveNoThreadsBehind() throws Exception
	{
		Set<Thread> threads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		for (int i = 0; i < 3; i++)
			MessagesActivity.typingHandler.sendMessage(android.os.Message.obtain());
		ShadowLooper.idleMainLooper();
		Thread.sleep(6000);
		Set<Thread> left = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		left.removeAll(threads);
		assertEquals(left.toString(), 0, left.size());
	}

	@Test
	public void aQuickMessageGoesToTheContactChosenForIt() throws Exception
	{
		JSONObject user = Provision("447700900551");
		JSONObject other = Provision("447700900552");
		SocketConnection othersPolling = polling(other);
		Use(user);
		OneContact.number = "+" + other.getString("Cli");
		Robolectric.buildContentProvider(OneContact.class).create(ContactsContract.AUTHORITY);
		Session.addAppUser(OneContact.number);
		open(AppContext.class);
		QuickMessageActivity quick = open(QuickMessageActivity.class);

		quick.findViewById(R.id.buttonSendQuickMessage).performClick(); // nothing typed: the screen stays
		assertFalse(quick.isFinishing());
		((EditText) quick.findViewById(R.id.editTextQuickMessage)).setText("See you at six");
		quick.findViewById(R.id.buttonSendQuickMessage).performClick();
		Thread.sleep(500);
		started(QuickContactChooserActivity.class).get().findViewById(R.id.linearLayoutMoreContacts).performClick();
		QuickAllContactsChooserActivity chooser = started(QuickAllContactsChooserActivity.class).get();
		ListView contacts = (ListView) chooser.findViewById(R.id.listViewAllQuickContacts);
		contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.linearLayoutContact).performClick();
		settle();

		assertEquals("See you at six", fetch(other, othersPolling).getMessage());
	}

	@Test
	public void aQuickVoicemailRecordedFromAConversationReachesTheOtherUser() throws Exception
	{
		JSONObject user = Provision("447700900571");
		JSONObject other = Provision("447700900572");
		SocketConnection othersPolling = polling(other);
		Use(user);
		Settings2.setBoolean(SettingKey.SendTypingAndSeenSet, true);
		open(AppContext.class);
		MessagesActivity screen = conversationWith(other);
		long messages = DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance().getReadableDatabase(), "Messages");

		// Sent at once, nothing was recorded: nothing is sent
		screen.findViewById(R.id.buttonOptionVoicemail).performClick();
		ShadowLooper.idleMainLooper();
		started(QuickVoicemailActivity.class).get().findViewById(R.id.buttonSendVoicemail).performClick();
		assertEquals(messages, DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance().getReadableDatabase(), "Messages"));

		// The microphone gives its 8 kHz samples in real time: 20 ms for 320 bytes
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] audio, int offset, int size, boolean blocking)
			{
				SystemClock.sleep(size / 16);
				return size;
			}
		});
		screen.findViewById(R.id.buttonOptionVoicemail).performClick();
		ShadowLooper.idleMainLooper();
		QuickVoicemailActivity recorder = started(QuickVoicemailActivity.class).get();
		Thread.sleep(2000);
		recorder.findViewById(R.id.buttonSendVoicemail).performClick();
		settle();
		ShadowAudioRecord.clearSource();
		assertEquals(MessageType.VoiceMail.getCode(), fetch(other, othersPolling).getType());
	}

	@Test
	public void aQuickVoicemailCancelledStopsItsClock() throws Exception
	{
		ActivityController<QuickVoicemailActivity> screen = Robolectric.buildActivity(QuickVoicemailActivity.class).setup();
		TextView clock = (TextView) screen.get().findViewById(R.id.textViewRecordingTime);
		screen.get().findViewById(R.id.buttonCancelVoicemail).performClick();
		screen.pause().stop().destroy();
		String shown = clock.getText().toString();
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();
		assertEquals(shown, clock.getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the viewer decodes the picture from its file
	public void aPickedPictureWithACaptionReachesTheOtherUserWhoOpensIt() throws Exception
	{
		JSONObject user = Provision("447700900561");
		JSONObject other = Provision("447700900562");
		SocketConnection othersPolling = polling(other);
		Use(user);
		Settings2.setBoolean(SettingKey.SendTypingAndSeenSet, true);
		Application app = RuntimeEnvironment.getApplication();
		Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		ResolveInfo galleryApp = new ResolveInfo();
		galleryApp.activityInfo = new ActivityInfo();
		galleryApp.activityInfo.packageName = "gallery";
		galleryApp.activityInfo.name = "gallery.Pick";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(gallery, galleryApp);
		File picture = new File(app.getFilesDir(), "garden.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		open(AppContext.class);
		MessagesActivity screen = conversationWith(other);

		// The gallery, a picture picked, its caption, send
		screen.findViewById(R.id.buttonOptionGallery).performClick();
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		CaptionMediaActivity caption = started(CaptionMediaActivity.class).get();
		((EditText) caption.findViewById(R.id.editTextMediaCaption)).setText("Our garden");
		caption.findViewById(R.id.imageButtonSendMedia).performClick();
		settle();
		CallInfo received = fetch(other, othersPolling);
		assertEquals(MessageType.Png.getCode(), received.getType());
		assertEquals("Our garden", received.getMessage());

		// The other user touches the received picture: the viewer shows it with its caption
		ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, new Intent(app, ImageViewerActivity.class)
				.putExtra("PATH", received.getReference()).putExtra("CAPTION", received.getMessage())).setup().get();
		assertEquals("Our garden", ((TextView) viewer.findViewById(R.id.textViewCaption)).getText().toString());
		assertTrue(((ImageView) viewer.findViewById(R.id.imageViewView)).getDrawable() != null);

		// A picture of a type the app can't send is neither saved nor sent
		Use(user);
		long messages = DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance().getReadableDatabase(), "Messages");
		CaptionMediaActivity unsupported = Robolectric.buildActivity(CaptionMediaActivity.class, new Intent(app, CaptionMediaActivity.class)
				.putExtra("MEDIA_TYPE", "IMAGE").putExtra("MEDIA_PATH", new File(app.getFilesDir(), "garden.bmp").getPath())).setup().get();
		unsupported.findViewById(R.id.imageButtonSendMedia).performClick();
		assertEquals(messages, DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance().getReadableDatabase(), "Messages"));
	}

	/** A picked picture whose file name has no extension is refused as unsupported, as a .bmp is: nothing saved or sent. */
	@Test
	public void aPickedPictureWithoutAnExtensionIsRefused() throws Exception
	{
		Use(Provision("447700900563"));
		long messages = DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance().getReadableDatabase(), "Messages");
		CaptionMediaActivity caption = Robolectric.buildActivity(CaptionMediaActivity.class, new Intent(RuntimeEnvironment.getApplication(), CaptionMediaActivity.class)
				.putExtra("MEDIA_TYPE", "IMAGE").putExtra("MEDIA_PATH", "/storage/emulated/0/DCIM/Camera/IMG_0001")).setup().get();
		caption.findViewById(R.id.imageButtonSendMedia).performClick();
		assertEquals(messages, DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance().getReadableDatabase(), "Messages"));
	}

	/** With the GPS off, the network's fix is shared from the conversation's location option. */
	@Test
	public void aPositionTheNetworkAloneFindsReachesTheOtherUser() throws Exception
	{
		JSONObject user = Provision("447700900571");
		JSONObject other = Provision("447700900572");
		SocketConnection othersPolling = polling(other);
		Use(user);
		open(AppContext.class);
		MessagesActivity screen = conversationWith(other);
		LocationManager locations = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.125);
		fix.setAccuracy(30);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

		screen.findViewById(R.id.buttonOptionLocation).performClick();
		settle();
		assertEquals("51.5;-0.125;17", DatabaseUtils.stringForQuery(DatabaseHelper.getInstance().getReadableDatabase(),
				"SELECT Reference FROM Messages WHERE Type=? AND Direction=1", new String[] { String.valueOf(MessageType.GpsCoords.getCode()) }));
		assertEquals(Strings.mapsLabel, fetch(other, othersPolling).getMessage());
	}

	@Test
	public void aSecuredConversationsKeyReachesBothUsersAndTheOtherReadsItsFirstMessage() throws Exception
	{
		JSONObject user = Provision("447700900511");
		JSONObject other = Provision("447700900512");
		SocketConnection othersPolling = polling(other);
		Use(user);
		Settings2.setBoolean(SettingKey.SendTypingAndSeenSet, true);
		Settings2.setInt(SettingKey.CountryCode, 44);
		Session.addAppUser("+" + other.getString("Cli"));
		open(AppContext.class);
		MessagesActivity screen = conversationWith(other);

		screen.findViewById(R.id.buttonSecureConversation).performClick();
		settle();
		assertEquals(16 * 2, String.valueOf(Session.getSecureKey("+" + other.getString("Cli"))).length());

		((EditText) screen.findViewById(R.id.editTextMessage)).setText("Only for you");
		screen.findViewById(R.id.linearLayoutSendButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		settle();
		fetch(other, othersPolling); // the node's notice of the key: the other user fetches it from the key page
		CallInfo received = fetch(other, othersPolling);
		assertEquals("Only for you", received.getMessage());
		assertEquals(1, DatabaseUtils.longForQuery(DatabaseHelper.getInstance().getReadableDatabase(), // kept as a secure row
				"SELECT COUNT(*) FROM Messages WHERE MessageId=? AND Direction=0 AND Type=?", new String[] { String.valueOf(received.getMessageId()), String.valueOf(MessageType.Encrypted.getCode()) }));
	}
}
