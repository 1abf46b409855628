package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.CheckBox;

import com.peltadex.android.horizoncall.DeviceContacts;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The user finds which contacts use the app (settings, the contacts checker page), then views a contact: its app number is picked. */
@RunWith(RobolectricTestRunner.class)
public class ViewContactJobTest extends AppServerFixture
{
	{
		httpsPort = 8443;
	}

	/** The device's contacts: one, Bob Lee (id 1), with a mobile and a home number. */
	public static class OneContact extends DeviceContacts
	{
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			String[] columns = projection != null ? projection : new String[] { "_id", "contact_id", "display_name", "data1", "data2" };
			MatrixCursor cursor = new MatrixCursor(columns);
			String[][] phones = uri.toString().contains("phones") ? new String[][] { { "07700 900402", "2" }, { "020 7946 0000", "1" } } : new String[][] { { null, null } };
			for (String[] phone : phones)
			{
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++)
				{
					java.util.List<String> names = Arrays.asList("_id", "contact_id", "display_name", "data1", "data2", "starred");
					row[i] = new Object[] { "1", "1", "Bob Lee", phone[0], phone[1], "0" }[Math.max(0, names.indexOf(columns[i]))];
				}
				cursor.addRow(row);
			}
			return cursor;
		}
	}

	ViewContactActivity ViewBob() throws Exception
	{
		Intent intent = new Intent().putExtra(ViewContactActivity.ARG_CONTACT_ID, "1").putExtra(ViewContactActivity.ARG_CONTACT_NAME, "Bob Lee");
		return Robolectric.buildActivity(ViewContactActivity.class, intent).setup().get();
	}

	static boolean Picked(ViewContactActivity activity, int row)
	{
		return ((CheckBox) ViewContactActivity.contactsAdapter.getView(row, null, activity.listViewNumbers).findViewById(R.id.checkBoxUseNumber)).isChecked();
	}

	@Test
	public void theContactsAppNumberIsFoundAndPicked() throws Exception
	{
		Provisioned("7700900402");
		Provisioned("7700900401");
		Robolectric.buildContentProvider(OneContact.class).create(ContactsContract.AUTHORITY);
		Robolectric.buildActivity(MainActivity.class).setup();
		// As registration saved it
		Preferences.setInt(Preference.CountryCode, 44);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		settings.findViewById(R.id.buttonFindUsers).performClick();

		assertTrue(Await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Session.IsAppUser("07700 900402");
			}
		}));
		assertFalse(Session.IsAppUser("020 7946 0000"));
		ViewContactActivity activity = ViewBob();
		assertEquals("Bob Lee", activity.textViewName.getText().toString());
		assertTrue(Picked(activity, 0));
		assertFalse(Picked(activity, 1));
	}

	@Test
	public void withNoAppNumberNothingIsPickedToMessage() throws Exception
	{
		Provisioned("7700900403");
		Robolectric.buildContentProvider(OneContact.class).create(ContactsContract.AUTHORITY);
		Robolectric.buildActivity(MainActivity.class).setup();
		ViewContactActivity activity = ViewBob();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

		ViewContactActivity.floatingMenu.getButtonOptionMessage().performClick();

		assertFalse(Picked(activity, 0));
		assertEquals(activity.getString(R.string.Text_Please_Select_A_Number), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
