/*
 * Hosts the contacts list. onCreate stores the support fragment manager in a static field and
 * shows a ContactsFragment in R.id.fragment_content. ShowContact opens ViewContactActivity for one
 * contact, passing its id and name as extras.
 */
package com.peltadex.android.horizoncall.layout;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;

public class ContactsFragmentActivity extends FragmentActivity 
{	
	private static final String ContactsFragmentTag = "TagContactsFragment";
	/**
	 * Static, so it holds the manager of the most recently created instance; ShowContactsFragment
	 * reads it and needs onCreate to have run first.
	 */
	protected static FragmentManager fragmentManager = null;
	private static final String logTag = ContactsFragmentActivity.class.getName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_fragment_display);
		
		fragmentManager = getSupportFragmentManager();
		
		ShowContactsFragment();
		
	}	

	public void ShowContactsFragment()
	{
		Fragment fragmentContacts;
		
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		// When a fragment with this tag already exists, for example one restored with the
		// activity, replace swaps in a fresh ContactsFragment; otherwise add places the first one.
		fragmentContacts = fragmentManager.findFragmentByTag(ContactsFragmentTag);
		
		if (fragmentContacts == null)
			fragmentTransaction.add(R.id.fragment_content, new ContactsFragment(), ContactsFragmentTag);
		else
			fragmentTransaction.replace(R.id.fragment_content, new ContactsFragment(), ContactsFragmentTag);
		fragmentTransaction.commit();
	}
	
	public void ShowContact(String contactId, String contactName)
	{
		Bundle extras;
		Intent viewContactIntent;
		
		try
		{
			extras = new Bundle();
			// The receiving activity has to read these extras under exactly these key strings.
			extras.putString("ARG_CONTACT_ID", contactId);
			extras.putString("ARG_CONTACT_NAME", contactName);
			
			viewContactIntent = new Intent(this, ViewContactActivity.class);
			viewContactIntent.putExtras(extras);
			startActivity(viewContactIntent);
		}
		catch(Exception ex)
		{
			// Failures are logged and swallowed, so the user stays on the list.
			Session.logMessage(logTag, "Error Selecting Contact", ex);
		}
	}
}
