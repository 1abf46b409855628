/*
 * Confirm dialog with a single text field on the entry layout; the subclasses shown set the
 * field's input type, length limit and hint.
 */
package com.peltadex.android.horizoncalllibrary.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.LayoutRes;

public class EntryDialog extends ConfirmDialog
{
	protected EditText valueField;
	
	public EntryDialog( Activity activity, String title, String message)
	{
		super( activity, title, message);
	}
	
	@Override
	protected View createView()
	{
		View view = super.createView();
		valueField = (EditText) view.findViewById( IdRes.editTextValue);
		return view;
	}

	public void setInputEnabled(boolean enabled)
	{
		// valueField is set only once createView has run, so calling this earlier fails on a null
		// reference.
		valueField.setEnabled( enabled);
	}

	@Override
	protected int getLayoutId()
	{
		return LayoutRes.abbey_dialog_entry;
	}

}
