/*
 * Settings screen for GPS latitude and longitude, country and area codes, and an automatic quality
 * toggle. refreshFields loads the fields from Settings2 on each resume, and saveFields writes them
 * back on pause and on destroy, while the toggle saves as soon as it changes. The field views are
 * static so updateGpsFields can refresh them from outside the screen, and the inner GpsLookupTask
 * fills them after a lookup. The softInputShown flag gates showKeyboard's toggle call, and
 * hideKeyboard and back navigation reset it.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.Service;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.tasks.LocationAwareTask;

import java.text.DecimalFormat;

public class SettingsCallActivity extends StatisticsActivity{

	/**
	 * Static so updateGpsFields can reach them; onDestroy sets them back to null.
	 */
	protected static EditText latitudeField, longitudeField;
	protected static EditText countryCodeField, areaCodeField;
	protected static Button setCountryCodeButton, setGpsButton;
	protected static ToggleButton autoQualityToggle;
	protected static LinearLayout autoQualityRow;
	protected Button backButton;
	protected Activity activity;
	protected EditText dummyEditText;
	/**
	 * Needed because a toggle call would hide a keyboard that is already open.
	 */
	protected boolean softInputShown = false;
	protected static String countryCodeLabel;

	/**
	 * Does nothing while latitudeField is null. It shows the stored values, not the field text,
	 * with at most two decimals, e.g. 51.50734 becomes 51.51 and 12.0 becomes 12.
	 */
	public static void updateGpsFields()
	{
		if(latitudeField != null)
		{
			DecimalFormat df = new DecimalFormat("#.##");
			latitudeField.setText(df.format(Settings2.getFloat(SettingKey.GPSLatitude)));
			longitudeField.setText(df.format(Settings2.getFloat(SettingKey.GPSLongitude)));
		}
	}
	
	protected class GpsLookupTask extends LocationAwareTask {

		public GpsLookupTask(Activity activity) {
			super(activity);
		}

		@Override
		protected void onPostExecute(Object result) {
			// The untyped result is cast to Integer and routed through handleResult.
			handleResult((Integer) result);
		}
		
		@Override
		protected void handleResult(Integer result) {
			super.handleResult(result);
			// Only result 1 fills the fields, and only while a screen exists. The coordinates are
			// not stored here; saveFields stores them from the field text on pause.
			if(result == 1 && latitudeField != null)
			{
				double latitude = this.latitude;
				double longitude=this.longitude;
				DecimalFormat df = new DecimalFormat("#.##");
				latitudeField.setText(df.format(latitude));
				longitudeField.setText(df.format(longitude));
			}
		}
		
	}
	
	protected void GetGPS()
	{
		new GpsLookupTask(this).Execute();
	}
	
	public void SetCountryCode(View v)
	{
		// The keyboard is requested before focus moves to the country code field.
		showKeyboard(v);
		countryCodeField.requestFocus();
	}
	
	protected void refreshFields()
	{
		updateGpsFields();
		// A stored 0 counts as unset and shows an empty field rather than 0.
		int i = Settings2.getInt(SettingKey.CountryCode);
		if(i != 0)
			countryCodeField.setText("" + i);
		else
			countryCodeField.setText("");
		i = Settings2.getInt(SettingKey.AreaCode);
		// The area code field is hidden entirely when no area code is stored.
		if(i != 0)
		{
			areaCodeField.setVisibility(View.VISIBLE);
			areaCodeField.setText("" + i);
		}
		else
		{
			areaCodeField.setVisibility(View.GONE);
			areaCodeField.setText("");
		}
		// setChecked fires the change listener, which writes the same value back.
		autoQualityToggle.setChecked(Settings2.getBoolean(SettingKey.EnableAutomaticQualitySwitching));
	}
	
	protected void showKeyboard(View view)
	{
		if(view != null)
		{
			if(AppContext.getContext() != null)
			{
				// softInputShown is set even when no toggle happens, so repeated calls keep the
				// keyboard open.
				if(!softInputShown)
				{
					InputMethodManager imm = (InputMethodManager) AppContext.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.toggleSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
				}
				
				softInputShown = true;
			}
		}
	}
	
	/**
	 * Each field is parsed in its own try, so a bad value in one does not block the others. A
	 * failed parse leaves that setting unchanged, so clearing a field keeps the old value. Commas
	 * become dots, so 51,5 is stored as 51.5.
	 */
	protected void saveFields()
	{
		try
		{
			Settings2.setFloat(SettingKey.GPSLatitude, Float.valueOf(latitudeField.getText().toString().replace(',', '.')));
		}
		catch(Exception e)
		{
			
		}
		try
		{
			Settings2.setFloat(SettingKey.GPSLongitude, Float.valueOf(longitudeField.getText().toString().replace(',', '.')));
		}
		catch(Exception e)
		{
			
		}
		try
		{
			Settings2.setInt(SettingKey.CountryCode, Integer.valueOf(countryCodeField.getText().toString()));
		}
		catch(Exception e)
		{
			
		}
		try
		{
			Settings2.setInt(SettingKey.AreaCode, Integer.valueOf(areaCodeField.getText().toString()));
		}
		catch(Exception e)
		{
			
		}
	}
	
	protected void hideKeyboard()
	{
	    InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
		// Uses dummyEditText's window token, so this depends on onCreate having run.
		imm.hideSoftInputFromWindow(dummyEditText.getWindowToken(), 0);
		softInputShown = false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Resetting the flag lets the next showKeyboard call toggle the keyboard again.
		softInputShown = false;
	}
	
	public void onCreate(Bundle savedInstanceState) 
	{
	    // Assigned before super.onCreate, so the value is already set while the superclass sets
	    // up.
	    activityType = "L1";
	    super.onCreate(savedInstanceState);
	    setContentView(ResourceIds.LayoutRes.settings_call);
	    this.activity = AppContext.currentActivity;
	    countryCodeLabel = getResources().getString(ResourceIds.StringRes.Text_Country_Code);
	    
	    backButton = (Button)findViewById(ResourceIds.IdRes.buttonBack);
	    dummyEditText = (EditText)findViewById(ResourceIds.IdRes.editTextDummy);
	    backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) 
			{
				finish();				
			}});
	    
	    latitudeField = (EditText)findViewById(ResourceIds.IdRes.editTextGPSLatitude);
	    longitudeField = (EditText)findViewById(ResourceIds.IdRes.editTextGPSLongitude);
	    countryCodeField = (EditText)findViewById(ResourceIds.IdRes.editTextCountryCode);
	    areaCodeField = (EditText)findViewById(ResourceIds.IdRes.editTextAreaCode);
	    setCountryCodeButton = (Button)findViewById(ResourceIds.IdRes.buttonSetCountryCode);
	    setGpsButton = (Button)findViewById(ResourceIds.IdRes.buttonSetGPS);
	    
	    autoQualityRow = (LinearLayout)findViewById(ResourceIds.IdRes.tableRowAutoQualitySwitch);
	    autoQualityToggle = (ToggleButton)findViewById(ResourceIds.IdRes.toggleButtonAutoQualityAdjustment);
	    
	    setCountryCodeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) 
			{
				SetCountryCode(countryCodeField);
			}});
	    
	    setGpsButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) 
			{
				GetGPS();
			}});
	    
	    // Only the row's visibility depends on this setting; the toggle is still wired and set
	    // below.
	    if(Settings2.getBoolean(SettingKey.AllowAutomaticQualitySwitching))
	    	autoQualityRow.setVisibility(View.VISIBLE);
	    else
	    	autoQualityRow.setVisibility(View.GONE);
	    
	    // The listener is attached before setChecked, so the initial setChecked also stores the
	    // value.
	    autoQualityToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
	    {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	        {
	        	Settings2.setBoolean(SettingKey.EnableAutomaticQualitySwitching, isChecked);
	        }});
	    
	    autoQualityToggle.setChecked(Settings2.getBoolean(SettingKey.EnableAutomaticQualitySwitching));

	    InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
	    imm.showSoftInput(countryCodeField, InputMethodManager.SHOW_IMPLICIT);
	    imm.showSoftInput(areaCodeField, InputMethodManager.SHOW_IMPLICIT);
	    imm.showSoftInput(latitudeField, InputMethodManager.SHOW_IMPLICIT);
	    imm.showSoftInput(longitudeField, InputMethodManager.SHOW_IMPLICIT);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Edits are stored here and on pause.
		saveFields();
		hideKeyboard();
		// saveFields runs first because it reads these fields. The statics are cleared only when
		// latitudeField is still this screen's view, so fields already replaced by a newer screen
		// are kept.
		if(latitudeField != null && latitudeField == findViewById(ResourceIds.IdRes.editTextGPSLatitude))
		{
			latitudeField = longitudeField = null;
			countryCodeField = areaCodeField = null;
			setCountryCodeButton = setGpsButton = null;
			autoQualityToggle = null;
			autoQualityRow = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		saveFields();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on resume shows values changed elsewhere, such as by updateGpsFields.
		refreshFields();
	}
}
