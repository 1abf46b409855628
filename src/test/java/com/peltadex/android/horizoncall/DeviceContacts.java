package com.peltadex.android.horizoncall;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The device's contacts provider, with no contacts: a phone always has one, Robolectric none (its queries answer null).
 * The host's part for AppStart and the tests that start the app's screens.
 */
public class DeviceContacts extends ContentProvider
{
	public static void Install()
	{
		Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return new MatrixCursor(projection != null ? projection : new String[] { ContactsContract.Contacts._ID });
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
