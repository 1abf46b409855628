/*
 * Shows a message with a single confirm button that closes the dialog. The view is inflated and
 * the dialog is built in the constructor. show and cancel later act only if the activity is alive
 * and the dialog exists.
 */
package com.peltadex.android.horizoncalllibrary.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.LayoutRes;

import java.lang.ref.WeakReference;

public class OkDialog
{
	protected final WeakReference<Activity> activityRef;
	protected Button confirmButton;
	protected TextView messageView;
	/**
	 * Each OkDialog owns its own dialog. Show and cancel act only on this instance's dialog.
	 */
	protected AlertDialog dialog;
	protected String title;
	protected String message;
	protected View view;

	public OkDialog( Activity activity, String title, String message)
	{
		activityRef = new WeakReference<Activity>( activity);
		this.title = title;
		this.message = message;
		view = createView();
	}

	protected View createView()
	{
		View view = null;
		if ( activityRef == null)
		{
			return view;
		}

		view = LayoutInflater.from( activityRef.get()).inflate( getLayoutId(), null);

		confirmButton = (Button) view.findViewById( IdRes.buttonConfirm);
		messageView = (TextView) view.findViewById( IdRes.textViewMessage);

		confirmButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v)
			{
				cancel();
			}
		});

		final AlertDialog.Builder builder = new AlertDialog.Builder( activityRef.get());
		// The title is set only when it is non-null and non-empty; otherwise the dialog gets no
		// title text.
		if ( title != null && title.equalsIgnoreCase( "") == false)
		{
			builder.setTitle( title);
		}

		messageView.setText( message);
		builder.setView( view);

		// Create the dialog on the UI thread
		activityRef.get().runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// On the UI thread this runs at once. From another thread it is posted, and until
				// it runs dialog stays null, so show does nothing.
				dialog = builder.create();
			}
		});

		return view;
	}

	public void show()
	{
		// A dialog that is already showing is left alone.
		if ( !(activityRef.get() == null || activityRef.get().isFinishing()) && dialog != null && !dialog.isShowing())
		{
			// Show the dialog on the UI thread
			activityRef.get().runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					dialog.show();
				}
			});
		}
	}

	public void cancel()
	{
		// Cancels rather than dismisses, so any cancel listener set on the dialog also runs.
		if ( !(activityRef.get() == null || activityRef.get().isFinishing()) && dialog != null)
		{
			dialog.cancel();
		}
	}

	protected int getLayoutId()
	{
		return LayoutRes.abbey_dialog_ok;
	}
}
