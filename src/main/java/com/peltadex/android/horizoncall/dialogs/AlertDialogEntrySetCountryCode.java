/*
 * Two-field dialog that saves a country code, and for code 1 an area code, to preferences. A
 * watcher shows the area field only while the country text is exactly "1" and clears and hides it
 * otherwise. Confirm saves both values, writing 0 for any that fail to parse, and closes only
 * while the countryCode field is nonzero.
 */
package com.peltadex.android.horizoncall.dialogs;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;

public class AlertDialogEntrySetCountryCode extends AlertDialogEntry{
	protected EditText editTextValue2;
	protected int countryCode = 0;
	protected int areaCode = 0;

	public AlertDialogEntrySetCountryCode(Activity parentActivity, String title, String message) {
		// The message argument is not used; an empty message is passed up instead.
		super(parentActivity, title, "");
	}

	@Override
	protected View BuildDialog(){
		
		View view = super.BuildDialog();
		if(view != null){
			editTextValue = (EditText)view.findViewById(R.id.editTextValue);
			editTextValue2 = (EditText)view.findViewById(R.id.editTextValue2);
			
			editTextValue.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable text) {
					
					/******
					 * If it's america, make area code field visible.
					 * Otherwise gone.
					 */
					String countryCode = text.toString();
					if(countryCode != null && countryCode.equalsIgnoreCase("1"))
					{
						editTextValue2.setVisibility(View.VISIBLE);
					}
					else
					{
						// Clearing the field makes a hidden area code fail to parse on Confirm, so
						// AreaCode is saved as 0.
						editTextValue2.setText("");
						editTextValue2.setVisibility(View.GONE);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			});
			
			editTextValue.setHint(AppStrings.Text_Country_Code);
			editTextValue2.setHint(AppStrings.Text_Area_Code);
		}
		
		return view;
	}
	
	@Override
	public void Confirm(){

		//get country code
		try
		{
			// Example: "44" stores 44; "" throws and stores 0, and the countryCode field keeps the
			// value it had before.
			countryCode = Integer.parseInt(editTextValue.getText().toString());
			Preferences.setInt(Preference.CountryCode, countryCode);
		}
		catch(NumberFormatException e)
		{
			Preferences.setInt(Preference.CountryCode, 0);
		}
		
		try
		{
			areaCode = Integer.parseInt(editTextValue2.getText().toString());
			Preferences.setInt(Preference.AreaCode, areaCode);
		}
		catch(NumberFormatException e)
		{
			Preferences.setInt(Preference.AreaCode, 0);
		}
		
		// Zero leaves the dialog open, with the preferences already written.
		if(countryCode != 0){
			
			HideKeyboard();
			super.Confirm();
		}
	}
	
	@Override
	protected int GetLayout(){
		return R.layout.abbey_dialog_double_entry;
	}

}
