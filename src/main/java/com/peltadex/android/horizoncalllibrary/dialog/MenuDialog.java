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

/**
 * Shows the given TopNavButton list as a menu with a cancel button. The static menuShowing flag
 * lets at most one MenuDialog be shown at a time.
 */
public class MenuDialog
{
    protected final WeakReference<Activity> activityRef2;
    protected Button cancelButton;
    protected LinearLayout optionsLayout;
    protected TextView titleView2;
    protected AlertDialog dialog2;
    protected String title2;
    protected String cancelText;
    protected View view2;
    protected ArrayList<TopNavButton> items;
    /**
     * Shared by all instances. show2 sets it; cancel and the dismiss listener clear it.
     */
    protected static boolean menuShowing = false;

    public MenuDialog( Activity activity, String title2, ArrayList<TopNavButton> buttonList)
    {
        activityRef2 = new WeakReference<>( activity);
        this.title2 = title2;
        items = buttonList;
        // Uses the activity argument directly, before the weak reference is consulted, so it must
        // not be null.
        cancelText = activity.getResources().getString(StringRes.Text_Cancel);
        view2 = createView();
    }

    protected View createView()
    {
        View view2 = null;
        int width;
        int height;
        if ( activityRef2 == null)
        {
            return view2;
        }
        else
        {
            // Dimensions are cast to int, dropping any fractional pixels.
            width = (int)activityRef2.get().getResources().getDimension( DimenRes.MenuButtonWidth);
            height= (int)activityRef2.get().getResources().getDimension( DimenRes.MenuButtonHeight);
        }
        view2 = LayoutInflater.from( activityRef2.get()).inflate( getLayoutId(), null);

        cancelButton = (Button) view2.findViewById( IdRes.buttonCancel);
        titleView2 = (TextView) view2.findViewById( IdRes.textViewTitle);
        optionsLayout = (LinearLayout) view2.findViewById( IdRes.linearLayoutOptions);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( width, height);
        // setMargins takes pixels, so the 3 px top gap does not scale with screen density.
        lp.setMargins( 0, 3, 0, 0);
        final AlertDialog.Builder builder = new AlertDialog.Builder( activityRef2.get());
        cancelButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v)
            {
                cancel();
            }
        });

        if ( title2 != null && title2.equalsIgnoreCase( "") == false)
        {
            titleView2.setText( title2);
            titleView2.setVisibility( View.VISIBLE);
        }

        // Every button shares one LayoutParams. A view can have only one parent, so buttons
        // already placed in another menu make addView throw.
        for(TopNavButton b : items)
        {
            b.setLayoutParams( lp);
            optionsLayout.addView( b);
        }

        builder.setView( view2);
        // create the dialog
        dialog2 = builder.create();
        dialog2.setCancelable( true);
        dialog2.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss( DialogInterface dialog) {
                // Runs on every dismissal, including back press and touches outside, because the
                // dialog is cancelable.
                menuShowing = false;
            }
        });

        return view2;
    }

    public void show2()
    {
        if ( activityRef2.get() != null && !activityRef2.get().isFinishing() && dialog2 != null)
        {
            // While another menu is showing, this call does nothing.
            if (!menuShowing)
            {
                dialog2.show();
                menuShowing = true;
            }
        }
    }

    public void cancel()
    {
        if ( activityRef2.get() != null && !activityRef2.get().isFinishing() && dialog2 != null)
        {
            dialog2.cancel();
        }
        // Cleared even when the dialog could not be cancelled, for example because the activity is
        // finishing.
        menuShowing = false;
    }

    protected int getLayoutId()
    {
        return LayoutRes.abbey_dialog_menu;
    }


}
