/*
 * Entry dialog for a user name of at most 20 characters, with a person-name keyboard and the
 * username hint. Its cancel path runs through show2, which ConfirmDialog's button calls. That path
 * checks the typed text and, for one exact command, exports the database before closing.
 */
package com.peltadex.android.horizoncalllibrary.dialog;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.LayoutRes;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;

public class UsernameEntryDialog extends EntryDialog
{
	protected String value;
	
	public UsernameEntryDialog( Activity activity, String title, String message)
	{
		super( activity, title, message);
	}
	
	@Override
	protected View createView()
	{
		View view = super.createView();
		valueField = (EditText) view.findViewById( IdRes.editTextValue);
		valueField.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter( 20);
		// Replaces any earlier filters, so 20 characters is the only length limit.
		valueField.setFilters( FilterArray);
		valueField.addTextChangedListener( new TextWatcher()
		{
			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count){}

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after){}

			@Override
			public void afterTextChanged( Editable s){}
		});
		valueField.setHint( Strings.usernameHint);
		return view;
	}

	@Override
	public void show2()
	{
		// Only an exact, case-sensitive match triggers the export; any other text just dismisses.
		if ( valueField.getText().toString().equals( "Export DB"))
		{
			Session.exportDatabase();
		}
		// Dismisses directly, as ConfirmDialog.show2 does, whether or not the export ran.
		dialog.dismiss();
	}
	
	@Override
	protected int getLayoutId()
	{
		return LayoutRes.abbey_dialog_entry_username;
	}

}
