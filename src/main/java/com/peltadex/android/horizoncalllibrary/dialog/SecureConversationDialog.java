/*
 * Confirm dialog on the secure-conversation layout that also keeps that layout's change-password
 * button in a protected field; cancel behaves as in ConfirmDialog.
 */
package com.peltadex.android.horizoncalllibrary.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.LayoutRes;

public class SecureConversationDialog extends ConfirmDialog
{
	protected Button changePasswordButton;
	
	public SecureConversationDialog( Activity activity, String title, String message)
	{
		super( activity, title, message);
	}
	
	@Override
	protected View createView()
	{
		View view = super.createView();
		
		// Looked up in the view the parent has just inflated; no listener is attached here.
		changePasswordButton = (Button) view.findViewById( IdRes.buttonChangePassword);
		return view;
	}
	
	@Override
	protected int getLayoutId()
	{
		return LayoutRes.abbey_dialog_enable_secure_conversation;
	}

}
