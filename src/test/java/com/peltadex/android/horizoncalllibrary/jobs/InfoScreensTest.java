package com.peltadex.android.horizoncalllibrary.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncall.DeviceContacts;
import com.peltadex.android.horizoncall.support.CallType;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.layout.ContactHistoryActivity;
import com.peltadex.android.horizoncalllibrary.layout.TutorialActivity;
import com.peltadex.android.horizoncalllibrary.layout.ViewEmailActivity;
import com.peltadex.android.horizoncalllibrary.support.CallRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Screens that show what the library keeps: an e-mail, a contact's call history, the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest
{
	private static String text(android.app.Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void anEmailShowsItsSenderSubjectAndLines()
	{
		// The extras a conversation's e-mail row opens it with
		Intent email = new Intent(RuntimeEnvironment.getApplication(), ViewEmailActivity.class).putExtra("ExtraTitle", "ann@mail.test")
				.putExtra("ExtraSubject", "Lunch").putExtra("ExtraBody", "See you\nat noon");
		ActivityController<ViewEmailActivity> controller = Robolectric.buildActivity(ViewEmailActivity.class, email).setup();
		ViewEmailActivity screen = controller.get();
		assertEquals("ann@mail.test", text(screen, R.id.textViewTitle));
		assertEquals("Lunch", text(screen, R.id.textViewSubject));
		assertEquals("See you\nat noon", text(screen, R.id.textViewBody));
		screen.findViewById(R.id.buttonBack).performClick();
		assertTrue(screen.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void aContactsHistoryListsTheirCallsOfThatKind()
	{
		DeviceContacts.Install();
		Session.addCallRecord(new CallRecord(CallType.DIALLED, "00447700900491", 125, 30, 2500));
		String date = DatabaseUtils.stringForQuery(DatabaseHelper.getInstance().getReadableDatabase(),
				"SELECT Date FROM Recent_Calls WHERE Number=?", new String[] { "00447700900491" });
		// The extras a recent call's row opens it with
		Intent history = new Intent(RuntimeEnvironment.getApplication(), ContactHistoryActivity.class).putExtra("ARG_CONTACT_ID", "-1")
				.putExtra("ARG_CONTACT_NAME", "Ann").putExtra("ARG_HISTORY_NUMBER", "7700900491")
				.putExtra("ARG_HISTORY_TYPE", CallType.DIALLED.getText()).putExtra("ARG_HISTORY_DATE", date);
		ActivityController<ContactHistoryActivity> controller = Robolectric.buildActivity(ContactHistoryActivity.class, history).setup();
		ListView calls = (ListView) controller.get().findViewById(R.id.listViewHistory);
		assertEquals(1, calls.getAdapter().getCount());
		View row = calls.getAdapter().getView(0, null, calls);
		assertEquals("00:02:05", ((TextView) row.findViewById(R.id.textViewDuration)).getText().toString());
		assertEquals("2kB", ((TextView) row.findViewById(R.id.textViewDataUsed)).getText().toString());
		assertEquals("Ann", text(controller.get(), R.id.textViewName));
		controller.pause().stop().destroy();
	}

	@Test
	public void theTutorialStepsThroughItsMarksToTheEnd()
	{
		ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
		TutorialActivity screen = controller.get();
		for (int next : new int[] { R.id.buttonNext1, R.id.buttonNext2, R.id.buttonNext3, R.id.buttonNext4 })
			screen.findViewById(next).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.coachMark5).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.coachMark4).getVisibility());
		screen.findViewById(R.id.buttonFinish).performClick();
		assertTrue(screen.isFinishing());
		controller.pause().stop().destroy();
	}
}
