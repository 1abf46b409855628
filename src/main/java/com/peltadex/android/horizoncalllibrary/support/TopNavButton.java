/*
 * Button created in code with the given label and its text tinted with the TopNavColor resource.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.content.Context;
import android.widget.Button;

import com.peltadex.android.horizoncalllibrary.ResourceIds;

/**
* Button drawn in the top navigation colour.
* @see Button
*/
public class TopNavButton extends Button {
    public TopNavButton(Context context, String text) {
        super(context);

        setupButton(context, text);
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own fields are
     * initialised.
     */
    protected void setupButton(Context context, String text) {
        setText(text);
        this.setTextColor(context.getResources().getColor(ResourceIds.ColorRes.TopNavColor));

    }
}
