package com.peltadex.android.horizoncalllibrary.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;

import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
