/*
 * Entry dialog for a short free-text message of at most 80 characters, with a short-message
 * keyboard and the entry hint. It reuses the parent's entry layout and field and changes only how
 * the field accepts input.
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
import com.peltadex.android.horizoncalllibrary.Strings;

public class LongEntryDialog extends EntryDialog
{
	protected String value;
	
	public LongEntryDialog( Activity activity, String title, String message)
	{
		super( activity, title, message);
	}
	
	@Override
	protected View createView()
	{
		View view = super.createView();
		valueField = (EditText) view.findViewById( IdRes.editTextValue);
		valueField.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
		InputFilter[] FilterArray = new InputFilter[1];
		// setFilters replaces any filters already on the field, so 80 becomes the only limit, and
		// typed or pasted text beyond it is cut off.
		FilterArray[0] = new InputFilter.LengthFilter( 80);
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
		valueField.setHint( Strings.entryHint);
		return view;
	}
	
	@Override
	protected int getLayoutId()
	{
		return LayoutRes.abbey_dialog_entry;
	}

}
