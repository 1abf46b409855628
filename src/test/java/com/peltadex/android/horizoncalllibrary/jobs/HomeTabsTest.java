package com.peltadex.android.horizoncalllibrary.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.ContactsFragment;
import com.peltadex.android.horizoncalllibrary.tasks.LibraryMessagingTest.OneContact;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/** The library's home shows its tabs (dialpad, contacts, conversations, settings) and each tab its page. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest extends RestJobFixture
{
	@Test
	public void eachTabOfTheHomeShowsItsPage() throws Exception
	{
		Use(Provision("447700900431"));
		// The settings page binds the library's call service, which Android runs for it.
		Intent call = new Intent(RuntimeEnvironment.getApplication(), CallManager.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(call.getComponent(),
				Robolectric.buildService(CallManager.class, call).create().get().onBind(call));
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

	@Test
	@Config(shadows = PostingWebView.class)
	public void aContactsRebuildAsksTheCheckerOnceAndMarksAFriendSavedInNationalForm() throws Exception
	{
		Provision("447700900744");
		Use(Provision("447700900432"));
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
}
