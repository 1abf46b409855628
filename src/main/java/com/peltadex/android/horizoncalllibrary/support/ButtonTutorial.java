/*
 * Button that, outside the layout editor, applies a typeface loaded from the app's assets in every
 * constructor.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.peltadex.android.horizoncalllibrary.Session;

/**
* Extend the button object to apply special tutorial font.
* @see Button
*/
public class ButtonTutorial extends Button {

    private static final String logTag = ButtonTutorial.class.getName();

    public ButtonTutorial(Context context) {
        super(context);
        if (!isInEditMode()) {
            applyTutorialFont(context);
        }
    }

    public ButtonTutorial(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            applyTutorialFont(context);
        }
    }

    public ButtonTutorial(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            applyTutorialFont(context);
        }
    }

    /**
     * The four-argument View constructor exists only from API 21.
     */
    public ButtonTutorial(Context context, AttributeSet attrs, int defStyle,
            int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        if (!isInEditMode()) {
            applyTutorialFont(context);
        }
    }


    /**
     * Set the tutorial font from the assets, except for one excluded app package.
     * @param context - used to reach the assets.
     */
    protected void applyTutorialFont(Context context) {
        // Loading a missing asset font throws inside the try block; the exception is logged and
        // the default typeface stays.
        String font = "fonts/clairehandbold.ttf";
        try {
            // One package name is excluded; a null Session.packageName throws here and is caught
            // and logged the same way.
            if (!Session.packageName.equals("com.tepplus")) {
                setTypeface(Typeface.createFromAsset(context.getAssets(), font));
            }
        } catch (Exception err) {
            Session.logException(logTag, "Font Not Found", err);
        }
    }
}
