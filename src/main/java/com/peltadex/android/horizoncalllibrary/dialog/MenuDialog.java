/*
 * Builds a cancelable menu dialog from a list of buttons, stacked at a fixed size under an
 * optional title, with a cancel button. The view and the dialog are built once, in the
 * constructor. show2 displays the dialog, and both cancel and any dismissal clear a flag. That
 * flag is static, so across all MenuDialog instances show2 lets only one menu be shown at a time.
 */
package com.peltadex.android.horizoncalllibrary.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds.DimenRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.LayoutRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.StringRes;
import com.peltadex.android.horizoncalllibrary.support.TopNavButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MenuDialog
{
    protected final WeakReference<Activity> activityRef;
    protected Button cancelButton;
    protected LinearLayout optionsLayout;
    protected TextView titleView;
    protected AlertDialog dialog;
    protected String title;
    protected String cancelText;
    protected View view;
    protected ArrayList<TopNavButton> items;
    /**
     * Shared by every instance; set in show2 and cleared on dismiss or cancel.
     */
    protected static boolean menuShowing = false;

    public MenuDialog( Activity activity, String title, ArrayList<TopNavButton> buttonList)
    {
        activityRef = new WeakReference<>( activity);
        this.title = title;
        items = buttonList;
        cancelText = activity.getResources().getString(StringRes.Text_Cancel);
        // createView runs from the constructor, so a subclass override executes before that
        // subclass's own field initializers.
        view = createView();
    }

    protected View createView()
    {
        View view = null;
        int width;
        int height;
        if ( activityRef == null)
        {
            return view;
        }
        else
        {
            width = (int)activityRef.get().getResources().getDimension( DimenRes.MenuButtonWidth);
            height= (int)activityRef.get().getResources().getDimension( DimenRes.MenuButtonHeight);
        }
        view = LayoutInflater.from( activityRef.get()).inflate( getLayoutId(), null);

        cancelButton = (Button) view.findViewById( IdRes.buttonCancel);
        titleView = (TextView) view.findViewById( IdRes.textViewTitle);
        optionsLayout = (LinearLayout) view.findViewById( IdRes.linearLayoutOptions);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( width, height);
        // Each button gets a 3-pixel top margin, and this one params object is shared by all of
        // them.
        lp.setMargins( 0, 3, 0, 0);
        final AlertDialog.Builder builder = new AlertDialog.Builder( activityRef.get());
        cancelButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v)
            {
                cancel();
            }
        });

        // The title is shown only when it is non-null and non-empty; otherwise the title view is
        // left as inflated.
        if ( title != null && title.equalsIgnoreCase( "") == false)
        {
            titleView.setText( title);
            titleView.setVisibility( View.VISIBLE);
        }

        // Each button becomes a child of optionsLayout. A view that already has a parent cannot be
        // added again, so a button list can serve only one dialog.
        for(TopNavButton b : items)
        {
            b.setLayoutParams( lp);
            optionsLayout.addView( b);
        }

        builder.setView( view);
        // create the dialog
        dialog = builder.create();
        dialog.setCancelable( true);
        // Runs however the dialog closes, including cancel and back press, keeping the flag in
        // step with the screen.
        dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss( DialogInterface dialog) {
                menuShowing = false;
            }
        });

        return view;
    }

    public void show2()
    {
        if ( activityRef.get() != null && !activityRef.get().isFinishing() && dialog != null)
        {
            // A second show2 call while any menu is up does nothing.
            if (!menuShowing)
            {
                dialog.show();
                menuShowing = true;
            }
        }
    }

    public void cancel()
    {
        if ( activityRef.get() != null && !activityRef.get().isFinishing() && dialog != null)
        {
            dialog.cancel();
        }
        // Cleared even when the activity is gone, so a later menu can still be shown.
        menuShowing = false;
    }

    protected int getLayoutId()
    {
        return LayoutRes.abbey_dialog_menu;
    }


}
