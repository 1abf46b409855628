package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.support.CallType;
import com.peltadex.android.horizoncall.support.RecentCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The main screen's recents and dialpad: a saved call is listed; a number typed and Call pressed opens the call screen for it; a settings code is stored instead; too short a number does nothing. */
@RunWith(RobolectricTestRunner.class)
public class DialpadJobTest extends AppServerFixture
{
	static final int[] Digits = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

	MainActivity main;

	void Dial(String number)
	{
		View pad = main.getSupportFragmentManager().findFragmentByTag(MainActivity.DialpadFragmentTag).getView();
		for (char digit : number.toCharArray())
			pad.findViewById(Digits[digit - '0']).performClick();
		pad.findViewById(R.id.buttonCall).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aSavedCallIsListedADialledNumberIsCalledAndACodeSetsCallPreferences() throws Exception
	{
		Provisioned("7700901003");
		Login();
		// A call that ended earlier, saved as IpPhone saves it
		Session.SaveNumberToDb(new RecentCall(CallType.DIALLED, "447700900998", 61, 0, 0));
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).getNextStartedActivity();
		main.getSupportActionBar().setSelectedNavigationItem(0);
		ShadowLooper.idleMainLooper();
		ExpandableListView recents = (ExpandableListView) main.findViewById(R.id.expandableListViewRecents);
		assertEquals(1, recents.getExpandableListAdapter().getGroupCount());
		View row = recents.getExpandableListAdapter().getGroupView(0, false, null, recents);
		assertEquals("447700900998", ((TextView) row.findViewById(R.id.textViewDisplayName)).getText().toString());

		// The country the user set (the first start stores the default, none)
		Preferences.setInt(Preference.CountryCode, 44);
		main.findViewById(R.id.toggleButtonKeypad).performClick();
		ShadowLooper.idleMainLooper();

		Dial("000077335");
		assertEquals(5, Preferences.getInt(Preference.CallPrefs));
		assertEquals("5", DialpadFragment.ContactFilter.GetText());

		// Call pressed on an empty or too short number: nothing happens
		DialpadFragment.ContactFilter.SetText("");
		Dial("44");
		assertNull(shadowOf(main).getNextStartedActivity());

		DialpadFragment.ContactFilter.SetText("");
		Dial("447700900999");
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("447700900999", call.getStringExtra("PhoneNumber"));
	}

	@Test
	public void inACallCallBringsBackTheCallScreenAndDialsNothing() throws Exception
	{
		Provisioned("7700901004");
		Login();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Preferences.setInt(Preference.CountryCode, 44);
		main.findViewById(R.id.toggleButtonKeypad).performClick();
		ShadowLooper.idleMainLooper();
		while (shadowOf(main).getNextStartedActivity() != null);
		Session.SetCallInProgress(true);

		Dial("447700900999");

		Intent resume = shadowOf(main).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), resume.getComponent().getClassName());
		assertTrue(resume.getBooleanExtra("ResumeCall", false));
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
