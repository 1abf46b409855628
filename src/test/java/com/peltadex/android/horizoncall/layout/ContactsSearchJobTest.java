package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListAdapter;

import com.peltadex.android.horizoncall.DeviceContacts;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The contacts tab's search box as the user types in it: a Chinese name found by its pinyin, others left out. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSearchJobTest extends AppServerFixture
{
	/** The device's contacts: two, neither starred. */
	public static class TwoContacts extends DeviceContacts
	{
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] { ContactsContract.Contacts._ID });
			if (projection != null && projection.length == 2 && selection != null && selection.contains("starred='0'"))
			{
				cursor.addRow(new Object[] { "1", "Alice Brown" });
				cursor.addRow(new Object[] { "2", "\u5f20\u4f1f" });
			}
			return cursor;
		}
	}

	static List<String> Listed()
	{
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = ContactsFragment.listViewContacts.getAdapter();
		// Section headers have no item
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) != null)
				names.add(((Cursor) adapter.getItem(i)).getString(1));
		return names;
	}

	@Test
	public void aChineseNameIsFoundByItsPinyin() throws Exception
	{
		Provisioned("7700900701");
		Robolectric.buildContentProvider(TwoContacts.class).create(ContactsContract.AUTHORITY);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getSupportActionBar().setSelectedNavigationItem(2);
		ShadowLooper.idleMainLooper();

		ContactsFragment.editTextFilter.setText("zhang");
		ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);

		assertEquals(java.util.Arrays.asList("\u5f20\u4f1f"), Listed());
	}
}
