/*
 * Adds a cancel button to the base dialog, using the confirm-and-cancel layout. The button closes
 * the dialog through show2, so a subclass can change what cancel does by overriding show2 alone.
 */
package com.peltadex.android.horizoncalllibrary.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.LayoutRes;

public class ConfirmDialog  extends BaseDialog
{
	protected Button cancelButton;
	
	public ConfirmDialog( Activity activity, String title, String message)
	{
		super( activity, title, message);
	}

	public ConfirmDialog( Activity activity, String title, String message, boolean cancelable)
	{
		super( activity, title, message, cancelable);
	}
	
	@Override
	protected View createView()
	{
		View view = super.createView();

		if ( view != null)
		{
			cancelButton = (Button) view.findViewById( IdRes.buttonCancel);
			cancelButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v)
				{
					// Routed through show2 rather than dismissing directly, so an override such as
					// the one in UsernameEntryDialog runs on cancel.
					show2();
				}
			});
		}
		
		return view;
	}
	
	public void show2()
	{
		dialog.dismiss();
	}
	
	@Override
	protected int getLayoutId()
	{
		return LayoutRes.abbey_dialog_confirm_cancel;
	}

}
