/*
 * Shows a titled message with the app icon and a confirm button that dismisses the fragment.
 * Callers set the title and message through setTitle2 and setMessage before the dialog is created.
 * onCreateDialog reads the title and createView reads the message, each only once.
 */
package com.peltadex.android.horizoncalllibrary.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.LayoutRes;

public class TitledDialogFragment extends DialogFragment
{
	protected String title = "";
	protected String message = "";

	/** Creates a new instance of TitledDialogFragment */
	public static TitledDialogFragment newInstance( int num)
	{
		TitledDialogFragment f = new TitledDialogFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt( "number", num);
		f.setArguments( args);

		return f;
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( getActivity());
		// createView must run before create(), and both need the fragment to be attached, since
		// getActivity supplies the context and the inflater.
		dialogBuilder.setView( createView());

		return dialogBuilder.setIcon( ResourceIds.DrawableRes.icon_app).setTitle( title).create();
	}

	protected View createView()
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate( LayoutRes.abbey_dialog_ok, null);

		Button confirmButton = (Button) view.findViewById( IdRes.buttonConfirm);
		TextView messageView = (TextView) view.findViewById( IdRes.textViewMessage);

		// The message is read at inflation time, so calling setMessage after the dialog exists
		// does not change the text shown.
		messageView.setText( message);

		confirmButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v)
			{
				dismissDialog();
			}
		});

		return view;
	}

	public void setTitle2( String t)
	{
		// Takes effect only if called before onCreateDialog runs.
		title = t;
	}

	public void dismissDialog()
	{
		dismiss();
	}

	public void setMessage( String m)
	{
		message = m;
	}
}
