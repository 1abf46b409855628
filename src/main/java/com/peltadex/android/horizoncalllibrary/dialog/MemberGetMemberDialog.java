/*
 * Asks whether to invite a member and, on confirmation, sends the invite in one of two ways chosen
 * by a setting. With the setting on, an admin request runs on a single worker thread and any text
 * reply is shown as a toast on the UI thread. Otherwise an InviteUserRequest is executed. In both
 * cases the dialog closes right away.
 */
package com.peltadex.android.horizoncalllibrary.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.reply.AdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.message.RequestType;
import com.peltadex.android.horizoncalllibrary.tasks.InviteUserRequest;
import com.peltadex.android.horizoncalllibrary.manager.NumberFormatter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MemberGetMemberDialog extends ConfirmDialog
{
	private static final String TAG = MemberGetMemberDialog.class.getName();

	protected Activity activity;
	protected String memberId;

	public MemberGetMemberDialog( Activity activity, String title, String message, String memberId)
	{
		// The title and message arguments are not used. The prompt is built from memberId, so
		// "1234" gives the prompt text followed by " 1234?".
		super( activity, "", Strings.memberGetMemberPrompt + " " + memberId + "?");
		this.activity = activity;
		this.memberId = memberId;
	}

	@Override
	protected View createView()
	{
		View view = super.createView();

		return view;
	}

	@Override
	public boolean dismissDialog()
	{
		if ( Settings2.getBoolean( SettingKey.MemberGetMemberEnabled))
		{
			// The request runs on a worker thread, and its reply is handed back to the UI thread,
			// so the dialog closes without waiting for the network.
			ExecutorService executor = Executors.newSingleThreadScheduledExecutor();

			executor.execute( new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						final String data = requestMemberGetMember();
						activity.runOnUiThread( new Runnable()
						{
							@Override
							public void run()
							{
								boolean isErr = false;
								try
								{
									// A reply that parses as an integer is not shown; only
									// non-empty, non-numeric text, such as the default "No
									// Response", appears as a toast.
									Integer.parseInt( data);
								}
								catch ( Exception nfe)
								{
									isErr = true;
								}
								if ( data.length() > 0 && isErr)
								{
									Toast.makeText( activity.getApplicationContext(), data, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
					catch ( Exception e)
					{
						Session.logError( TAG, "Exception executing DbAdmin request. ", e);
					}
				}
			});
			// shutdown lets the queued request finish and then ends the worker thread.
			executor.shutdown();
		}
		else
		{
			InviteUserRequest invite = new InviteUserRequest( activity, memberId);
			invite.Execute( new String[]
			{""});
		}

		return super.dismissDialog();
	}

	private String requestMemberGetMember()
	{
		// Returned unchanged when there is no result, no message list, or fewer than four
		// messages.
		String result = "No Response";

		AdminNodeRequest request = new AdminNodeRequest( RequestType.MemberGetMember, NumberFormatter.format( memberId), Settings2.getString( SettingKey.FriendlyName));
		request.send();

		if ( request.getResult() != null)
		{
			if ( request.getResult().getMessages() != null)
			{
				if ( request.getResult().getMessages().size() > 3)
				{
					// The reply text is the fourth message, at index 3.
					result = request.getResult().getMessages().get( 3);
				}
			}
		}

		return result;
	}
}
