/*
 * Searchable country list. Each change to the filter field builds a new adapter, which clears and
 * reloads the country lists through CountryCodeLoader using the filter text. Tapping a row looks
 * up that country's ISO code in the full, unfiltered list, passes the resulting index to
 * RegisterFragment and closes the screen. Rows handle their own clicks, because the adapter
 * reports every item as disabled.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.ListActivity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;

import java.util.ArrayList;
import java.util.List;

public class RegisterCountryPicker extends ListActivity {

	protected static int selectedPosition = -1;

	/**
	 * Overwritten by each load with the index the loader reports.
	 */
	protected static int initialPosition = 0;

	protected EditText filterField;

	/**
	 * One loader serves filtering, the full-list lookup in selectCountry and the first scroll
	 * position.
	 */
	protected final CountryCodeLoader countryLoader = new CountryCodeLoader();

	/**
	 * Parallel lists for the current filter: the same index gives dialing code, name and ISO code.
	 */
	protected List<String> countryCodes = new ArrayList<String>();
	protected List<String> countryNames = new ArrayList<String>();
	protected List<String> countryIsoCodes = new ArrayList<String>();

	protected void applyFilter(String filter) {
		CountryListAdapter adapter = new CountryListAdapter(this, filter);

		setListAdapter(adapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register_country_chooser);

		filterField = (EditText) findViewById(R.id.editTextFilter);

		if (filterField != null) {
			filterField.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable filter) {
					// Every edit rebuilds the adapter and reloads the lists using the whole
					// current text.
					applyFilter(filter.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

			});
		}

		applyFilter("");
		// Scrolls to the index the loader reported during the load just above.
		this.getListView().setSelection(countryLoader.getCountryIndex());
	}

	public class CountryListAdapter implements android.widget.ListAdapter {

		protected Activity activity;

		public CountryListAdapter(Activity activity, String filter) {
			this.activity = activity;

			loadCountries(activity, filter);
		}

		/**
		 * The position refers to the filtered list; RegisterFragment gets the country's place in
		 * the whole list.
		 */
		public void selectCountry(int position) {
			List<String> allIsoCodes = new ArrayList<String>();
			// The full list is loaded into throwaway code and name lists only to find the ISO
			// code's index there. If the filter leaves Germany at position 0 and Germany is 80th
			// in the full list, RegisterFragment receives 79.
			countryLoader.loadCountries(activity, new ArrayList<String>(), new ArrayList<String>(), allIsoCodes, "");
			RegisterFragment.setSelectedCountry(allIsoCodes.indexOf(countryIsoCodes.get(position)));

			finish();
		}

		/**
		 * Loads the country data from the ISO resource.
		 * 
		 * @param activity
		 *            The currently active activity that provides the context for
		 *            accessing resources.
		 */
		public void loadCountries(Activity activity, String filter) {

			// The lists are shared with the activity, so they are cleared before each reload.
			countryCodes.clear();
			countryNames.clear();
			countryIsoCodes.clear();
			countryLoader.loadCountries(activity, countryCodes, countryNames, countryIsoCodes, filter);

			initialPosition = countryLoader.getCountryIndex();
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Items report as disabled so the list itself does not handle taps; the click listener
			// set in getView selects the country.
			return false;
		}

		@Override
		public int getCount() {
			return countryNames.size();
		}

		@Override
		public Object getItem(int position) {
			return countryCodes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.spinner_country_code, null);
			}

			RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutCountryCode);

			// Set again on every bind, so a reused row selects the position it now shows.
			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					selectCountry(position);
				}
			});

			TextView countryNameView = (TextView) convertView.findViewById(R.id.textViewCountryName);
			TextView countryCodeView = (TextView) convertView.findViewById(R.id.textViewCountryCode);

			String countryName = countryNames.get(position);
			String countryCode = countryCodes.get(position);

			countryNameView.setText(countryName);
			countryCodeView.setText("+" + countryCode);

			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		/**
		 * No observers are kept; a filter change replaces the whole adapter instead of notifying.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {

		}

	}
}
