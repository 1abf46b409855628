package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;

import com.peltadex.android.horizoncall.dialogs.AlertDialogEntry;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;

/**
 * Asks for the friendly name shown to other users, starting from the stored one. Confirm leaves the
 * trimmed entry in friendlyName for the caller to store; like the username entry it takes a person
 * name of at most 20 characters.
 */
public class AlertDialogEntrySetFriendlyName extends AlertDialogEntry {

	protected String friendlyName;

	public AlertDialogEntrySetFriendlyName(Activity activity, String title, String message) {
		super(activity, title, message);
	}

	@Override
	protected View BuildDialog() {
		View view = super.BuildDialog();
		if (editTextValue != null) {
			editTextValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
			editTextValue.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
			editTextValue.setText(Settings2.getString(SettingKey.FriendlyName));
		}
		return view;
	}

	@Override
	public void Confirm() {
		friendlyName = editTextValue.getText().toString().trim();
		HideKeyboard();
		super.Confirm();
	}
}
