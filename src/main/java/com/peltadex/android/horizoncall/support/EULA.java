package com.peltadex.android.horizoncall.support;

import android.app.Activity;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.dialogs.AlertDialogConfirmCancel;
import com.peltadex.android.horizoncall.dialogs.AlertDialogOk;

/**
 * Shows the licence text (R.string.Text_EULA). With agreement, confirming stores
 * Preference.AcceptEULA and declining closes the activity; until the licence is accepted it is
 * shown again each time ShowWithAgreement is called.
 */
public class EULA
{
	protected final Activity activity;
	protected AgreementDialog agreementDialog;

	public EULA(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Does nothing once the licence was accepted. The dialog can't be cancelled with the back key.
	 */
	public void ShowWithAgreement()
	{
		if (Preferences.getBoolean(Preference.AcceptEULA))
			return;

		agreementDialog = new AgreementDialog(activity);
		agreementDialog.SetCanCancel(false);
		agreementDialog.Show();
	}

	public void ShowWithoutAgreement()
	{
		new AlertDialogOk(activity, activity.getString(R.string.Text_EULA_Title), activity.getString(R.string.Text_EULA)).Show();
	}

	/**
	 * Takes the agreement dialog off the screen without an answer; nothing is stored.
	 */
	public void Close()
	{
		if (agreementDialog != null)
			agreementDialog.Close();
	}

	protected static class AgreementDialog extends AlertDialogConfirmCancel
	{
		public AgreementDialog(Activity activity)
		{
			super(activity, activity.getString(R.string.Text_EULA_Title), activity.getString(R.string.Text_EULA));
		}

		@Override
		public void Confirm()
		{
			Preferences.setBoolean(Preference.AcceptEULA, true);
			super.Confirm();
		}

		@Override
		public void Cancel()
		{
			super.Cancel();
			if (weakActivity.get() != null)
				weakActivity.get().finish();
		}

		protected void Close()
		{
			if (alertDialog != null)
				alertDialog.dismiss();
		}
	}
}
