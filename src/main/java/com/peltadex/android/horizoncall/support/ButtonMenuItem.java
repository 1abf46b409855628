/*
 * A button created in code whose label is set from the text passed in.
 */
package com.peltadex.android.horizoncall.support;

import android.content.Context;
import android.widget.Button;

public class ButtonMenuItem extends Button {

	public ButtonMenuItem(Context context, String text) {
		super(context);
		
		SetLayout(context, text);
	}
	
	protected void SetLayout(Context context, String text) {
		
		setText(text);
	}
}
