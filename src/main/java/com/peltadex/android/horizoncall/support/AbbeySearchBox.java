/*
 * A search box that forwards each text change of its field to Filter; the clear button empties the
 * field, which also calls Filter, with an empty string.
 */
package com.peltadex.android.horizoncall.support;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.peltadex.android.horizoncall.R;

public class AbbeySearchBox extends LinearLayout {
	protected EditText editTextFilter;
	protected Button buttonClearSearch;
	
	public AbbeySearchBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		Init(getContext());
	}
	
	protected void Init(Context context) {
		editTextFilter = (EditText) findViewById(R.id.editTextFilter);
		buttonClearSearch = (Button) findViewById(R.id.buttonClearSearch);
		
		editTextFilter.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				Filter(s.toString());
			}
			
		});
		
		buttonClearSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editTextFilter.setText("");
			}
		});
	}
	
	/**
	 * Receives the current text after every edit, including clears.
	 */
	public void Filter(String search) {
		
	}
}
