package com.peltadex.android.horizoncalllibrary.support;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.Session;

/**
* Extend the text view object to apply special tutorial font.
* @see TextView
*/
public class TextViewTutorial extends TextView {

    private static final String logTag = TextViewTutorial.class.getName();

    public TextViewTutorial(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            applyTutorialFont(context);
        }
    }

    /**
     * In the layout editor the font is skipped, because isInEditMode is true there.
     */
    public TextViewTutorial(Context context) {
        super(context);
        if (!isInEditMode()) {
            applyTutorialFont(context);
        }
    }

    public TextViewTutorial(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            applyTutorialFont(context);
        }
    }


    /**
     * Set the tutorial font from the assets, except for one excluded app package.
     * @param context - used to reach the assets.
     */
    protected void applyTutorialFont(Context context) {
        // A missing or unreadable font is logged, and the view keeps its default typeface. The one
        // excluded package also keeps the default typeface.
        String font = "fonts/clairehandbold.ttf";
        try {
            if (!Session.packageName.equals("com.tepplus")) {
                setTypeface(Typeface.createFromAsset(context.getAssets(), font));
            }
        } catch (Exception err) {
            Session.logException(logTag, "Font Not Found", err);
        }
    }
}
