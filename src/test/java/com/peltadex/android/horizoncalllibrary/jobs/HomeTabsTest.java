package com.peltadex.android.horizoncalllibrary.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncall.DeviceContacts;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.dialog.MemberGetMemberDialog;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.ContactsFragment;
import com.peltadex.android.horizoncalllibrary.layout.CreateGroupActivity;
import com.peltadex.android.horizoncalllibrary.layout.RequestContactUploadPermissionActivity;
import com.peltadex.android.horizoncalllibrary.layout.StatisticsActivity;
import com.peltadex.android.horizoncalllibrary.message.GroupAction;
import com.peltadex.android.horizoncalllibrary.message.RequestType;
import com.peltadex.android.horizoncalllibrary.reply.AdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.reply.GroupAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.tasks.LibraryMessagingTest.OneContact;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The library's home shows its tabs (dialpad, contacts, conversations, settings) and each tab its page. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest extends RestJobFixture
{
	@Test
	public void eachTabOfTheHomeShowsItsPage() throws Exception
	{
		Use(Provision("447700900431"));
		bindCallManager(); // the settings page binds it
		AppContext home = open(AppContext.class);
		settle();

		String[] pages = { "DialpadFragment", "ContactsFragment", "ConversationsFragment", "SettingsFragment" };
		assertEquals(pages.length, AppContext.tabHost.getTabWidget().getTabCount());
		for (int tab = pages.length - 1; tab >= 0; tab--)
		{
			AppContext.tabHost.getTabWidget().getChildTabViewAt(tab).performClick();
			settle();
			Fragment page = home.getFragmentManager().findFragmentByTag(pages[tab]);
			assertTrue(pages[tab], page != null && page.isVisible());
		}
	}

	@Test
	public void anUnseenGiftIsMarkedOnTheSettingsPage() throws Exception
	{
		Use(Provision("447700900432"));
		bindCallManager();
		Settings2.setBoolean(SettingKey.HasUnseenGifts, true);
		AppContext home = open(AppContext.class);
		settle();
		AppContext.tabHost.getTabWidget().getChildTabViewAt(3).performClick();
		settle();
		Fragment page = home.getFragmentManager().findFragmentByTag("SettingsFragment");
		assertEquals(View.VISIBLE, page.getView().findViewById(R.id.imageViewNewGift).getVisibility());
	}

	/** A WebView that posts its form to the stand-in and hands the page to its JavaScript bridge, as a device's does; counts the posts. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView
	{
		static int posts;

		@Implementation
		protected void postUrl(String url, byte[] data) throws Exception
		{
			posts++;
			HttpsURLConnection post = (HttpsURLConnection) new URL(url).openConnection();
			post.setDoOutput(true);
			post.getOutputStream().write(data);
			String page = new Scanner(post.getInputStream(), "UTF-8").useDelimiter("\\A").next();
			Object bridge = getJavascriptInterface("HTMLOUT");
			Method processHtml = bridge.getClass().getMethod("processHTML", String.class);
			processHtml.setAccessible(true);
			processHtml.invoke(bridge, "<html><head></head><body>" + page + "</body></html>");
		}
	}

	/** The phone's contacts, one number each: two users, saved in national and international form, and one who is not yet. */
	public static class PhoneContacts extends DeviceContacts
	{
		static final String[] numbers = { "07700 900746", "+44 7700 900747", "020 7946 0746" };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			String[] columns = projection != null ? projection : new String[] { Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE };
			MatrixCursor cursor = new MatrixCursor(columns);
			for (int contact = 0; contact < numbers.length; contact++)
			{
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++)
					row[i] = columns[i].endsWith("_id") ? (Object) (10L + contact) : columns[i].equals(Phone.NUMBER) ? numbers[contact]
							: columns[i].equals(Phone.TYPE) ? "2" : columns[i].equals(Phone.STARRED) ? "0" : "Contact " + contact;
				cursor.addRow(row);
			}
			return cursor;
		}
	}

	@Test
	@Config(shadows = PostingWebView.class)
	public void findFriendsAsksForUploadThenCountsTheNewUsersAmongThePhonesContacts() throws Exception
	{
		Provision("447700900746");
		Provision("447700900747");
		Use(Provision("447700900433"));
		Settings2.set(SettingKey.AlreadyConfigured, true);
		PostingWebView.posts = 0;
		Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
		Intent call = new Intent(RuntimeEnvironment.getApplication(), CallManager.class); // the call service, as the app starts and binds it
		ServiceController<CallManager> manager = Robolectric.buildService(CallManager.class, call).create().startCommand(0, 1);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(call.getComponent(), manager.get().onBind(call));
		AppContext home = open(AppContext.class);
		AppContext.tabHost.getTabWidget().getChildTabViewAt(3).performClick();
		settle();
		Field type = StatisticsActivity.class.getDeclaredField("activityType");
		type.setAccessible(true);
		type.set(null, "WRONG"); // as a start leaves it where no statistics screen has opened yet

		home.findViewById(R.id.buttonFindUsers).performClick();
		settle();
		Intent asked = shadowOf(home).getNextStartedActivity();
		assertEquals(RequestContactUploadPermissionActivity.class.getName(), asked.getComponent().getClassName());
		Robolectric.buildActivity(RequestContactUploadPermissionActivity.class, asked).setup().get().findViewById(R.id.request_ok_button).performClick();
		settle();
		assertEquals(1, PostingWebView.posts);

		Provision("442079460746"); // the third contact joins
		home.findViewById(R.id.buttonFindUsers).performClick();
		settle();
		String shown = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) // the result, beside the progress that the post shows
			if (dialog.findViewById(R.id.textViewMessage) != null)
				shown = ((TextView) dialog.findViewById(R.id.textViewMessage)).getText().toString();
		assertEquals("New users found: 1 of your 3 contacts.", shown);
		manager.destroy();
		CallManager.socketTask = null;
	}

	@Test
	@Config(shadows = PostingWebView.class)
	public void aContactsRebuildAsksTheCheckerOnceAndMarksAFriendSavedInNationalForm() throws Exception
	{
		Provision("447700900744");
		Use(Provision("447700900432"));
		PostingWebView.posts = 0;
		Settings2.set(SettingKey.AlreadyConfigured, true);
		Settings2.setBoolean(SettingKey.AllowedUploadContacts, true); // Find friends allowed
		OneContact.number = "07700 900744";
		Robolectric.buildContentProvider(OneContact.class).create(ContactsContract.AUTHORITY);
		AppContext home = open(AppContext.class);
		AppContext.tabHost.getTabWidget().getChildTabViewAt(1).performClick();
		settle();

		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background); // a task's follow-ups wait for the next step

		((ContactsFragment) home.getFragmentManager().findFragmentByTag("ContactsFragment")).onRefresh(); // swiped down
		for (int step = 0; step < 4; step++) // the rebuild, its check, then quiet
		{
			background.runAll();
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the list's search runs 333 ms later
		}

		assertEquals(1, PostingWebView.posts);
		ListView list = (ListView) home.findViewById(R.id.listViewContacts);
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.imageViewUser).getVisibility()); // row 0: its section
	}

	@Test
	public void aFavouriteContactIsListedUnderItsHeaderAboveTheOthers() throws Exception
	{
		Use(Provision("447700900434"));
		Settings2.set(SettingKey.AlreadyConfigured, true);
		Settings2.setBoolean(SettingKey.IsContactDbAvailable, true);
		Session.saveContact(31, "Ann Starred", "Ann Starred", "07700 900748", true); // a favourite: a system contact, listed first
		Session.saveContact(32, "Bob Plain", "Bob Plain", "07700 900749", false);
		AppContext home = open(AppContext.class);
		AppContext.tabHost.getTabWidget().getChildTabViewAt(1).performClick();
		settle();

		ListView list = (ListView) home.findViewById(R.id.listViewContacts);
		assertEquals(4, list.getAdapter().getCount()); // the favourites' header, Ann, the B header, Bob
		assertEquals("Ann Starred", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.textViewContactDisplayName)).getText().toString());
		assertEquals("Bob Plain", ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.textViewContactDisplayName)).getText().toString());
	}

	/** Another request holds the node's lock until the latch returned counts down; answered is set if it waited 3 s in vain. */
	private static CountDownLatch busy(final Object lock, final AtomicBoolean answered) throws InterruptedException
	{
		final CountDownLatch busy = new CountDownLatch(1), done = new CountDownLatch(1);
		new Thread()
		{
			public void run()
			{
				synchronized (lock)
				{
					busy.countDown();
					try
					{
						answered.set(!done.await(3, TimeUnit.SECONDS));
					}
					catch (InterruptedException e)
					{
					}
				}
			}
		}.start();
		busy.await();
		return done;
	}

	@Test
	public void anInviteConfirmedWhileTheNodeIsBusyClosesAtOnceAndShowsTheReplyLater() throws Exception
	{
		Use(Provision("447700900435"));
		Settings2.setBoolean(SettingKey.MemberGetMemberEnabled, true);
		AppContext home = open(AppContext.class);
		new MemberGetMemberDialog(home, "", "", "447700900436").show3(); // as a contact's invite option shows it
		final AtomicBoolean answered = new AtomicBoolean();
		CountDownLatch done = busy(new AdminNodeRequest(RequestType.MemberGetMember).getLock(), answered); // another admin request, its answer slow to come

		ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirm).performClick();
		assertFalse(answered.get()); // the screen did not wait for the node
		done.countDown();
		settle();
		assertEquals("Invitation sent to +447700900436", ShadowToast.getTextOfLatestToast());
	}

	/** The screen that makes a group, opened on a user with one friend who uses the app: the friend ticked, Next pressed, the name typed. */
	private CreateGroupActivity namedGroup(String name) throws Exception
	{
		JSONObject friend = Provision("447700900437");
		Use(Provision("447700900438"));
		OneContact.number = "+" + friend.getString("Cli");
		Robolectric.buildContentProvider(OneContact.class).create(ContactsContract.AUTHORITY);
		Session.addAppUser(OneContact.number); // as the contacts checker's answer saves it
		CreateGroupActivity screen = open(CreateGroupActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.listViewContacts);
		list.getAdapter().getView(0, null, list).findViewById(R.id.checkboxSelected).performClick();
		screen.findViewById(R.id.buttonNext).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextValue)).setText(name);
		return screen;
	}

	@Test
	public void aGroupNamedWhileTheNodeIsBusyClosesAtOnceAndIsMadeWhenTheNodeAnswers() throws Exception
	{
		CreateGroupActivity screen = namedGroup("Friends");
		final AtomicBoolean answered = new AtomicBoolean();
		CountDownLatch done = busy(new GroupAdminNodeRequest(GroupAction.GetGroups).getLock(), answered); // another group request, its answer slow to come

		ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirm).performClick();
		assertFalse(answered.get()); // the screen did not wait for the node
		assertTrue(screen.isFinishing());
		done.countDown();
		settle();
		Cursor chats = DatabaseHelper.getInstance().getReadableDatabase().rawQuery("SELECT _id FROM Chats WHERE PrettyName=?", new String[] { "Friends" });
		assertTrue(chats.moveToFirst()); // the group's conversation, made from the node's answer
		chats.close();
	}

	@Test
	public void aGroupThatCannotBeMadeOfflineIsReportedAsNotMade() throws Exception
	{
		CreateGroupActivity screen = namedGroup("Friends");
		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null); // the phone loses its connection

		ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirm).performClick();
		settle();
		assertEquals("Unable to create group!", ShadowToast.getTextOfLatestToast());
	}
}
