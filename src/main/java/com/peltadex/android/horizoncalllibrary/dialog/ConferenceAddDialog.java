/*
 * Shows a dialog with cancel, add-app-user and add-contact buttons for adding someone to a
 * conference. Each add button starts its own activity, passing the line-call flag as an extra, and
 * then closes the dialog. Cancel only dismisses it. The flag is fixed at construction and read
 * each time a button is pressed.
 */
package com.peltadex.android.horizoncalllibrary.dialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.LayoutRes;
import com.peltadex.android.horizoncalllibrary.layout.ConferenceAddContactActivity;
import com.peltadex.android.horizoncalllibrary.layout.ConferenceAddUserActivity;

public class ConferenceAddDialog extends BaseDialog
{
	protected Button cancelButton;
	protected Button addAppUserButton;
	protected Button addContactButton;
	protected boolean lineCall = false;
	
	public ConferenceAddDialog( Activity activity, boolean isLineCall)
	{
		super(activity, "", "");
		lineCall = isLineCall;
	}
	
	@Override
	protected View createView()
	{
		View view = super.createView();

		// Listeners are wired only when the inflated view exists; with a null view the button
		// fields stay unset and null is returned.
		if ( view != null)
		{
			cancelButton = (Button) view.findViewById( IdRes.buttonCancel);
			cancelButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v)
				{
					onCancel();
				}
			});
			addAppUserButton = (Button) view.findViewById( ResourceIds.IdRes.buttonAddAppUser);
			addContactButton = (Button) view.findViewById( ResourceIds.IdRes.buttonAddContactUser);
			addAppUserButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View view)
				{
					// The activity is started before the dialog closes, so activityRef must still
					// resolve to a live activity when the button is pressed.
					openAddUserActivity();
					dismissDialog();
				}
			});
			addContactButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View view)
				{
					openAddContactActivity();
					dismissDialog();
				}
			});
		}
		return view;
	}

	protected void openAddUserActivity()
	{
		Intent intent = new Intent( activityRef.get(), ConferenceAddUserActivity.class);
		// Uses the same extra key and value as openAddContactActivity, so both target activities
		// receive the flag the same way.
		intent.putExtra( "ExtraIsLineCall", lineCall);
		activityRef.get().startActivity( intent);
		
	}
	
	protected void openAddContactActivity()
	{
		Intent intent = new Intent( activityRef.get(), ConferenceAddContactActivity.class);
		intent.putExtra( "ExtraIsLineCall", lineCall);
		activityRef.get().startActivity( intent);
		
	}

	@Override
	protected int getLayoutId()
	{
		return LayoutRes.abbey_dialog_add_conference_user;
	}

	/**
	 * Closes the Android dialog directly, without going through the dismissDialog step that the
	 * add buttons use.
	 */
	public void onCancel()
	{
		dialog.dismiss();
	}
}
