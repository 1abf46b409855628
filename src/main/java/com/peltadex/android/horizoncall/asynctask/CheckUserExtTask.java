package com.peltadex.android.horizoncall.asynctask;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.layout.MainActivity;

/**
 * Asks the server whether one extension belongs to an app user, then records the answer in the
 * session.
 */
public class CheckUserExtTask extends AbstractAsyncTask<Void, String, Integer> {

	protected Long userExt;
	protected static final Integer Status_User_Exists = 1;
	protected static final Integer Status_Not_A_User = 0;
	protected static final Integer Status_Task_Failed = -1;
	
	public CheckUserExtTask(Long userext)
	{
		userExt = userext;
	}
		
	@Override
	protected Integer doInBackground(Void... values) {
		// Starts as failed, so any reply other than 200 or 3 ends as Status_Task_Failed.
		Integer status = Status_Task_Failed;
		
		//Null condition
		if( userExt == null )
		{
			return status;
		}
		String terminalId = Preferences.getString(Preference.TerminalID);
		long billingId = Preferences.getLong(Preference.BillingID);
		int temp = Session.Server.CheckUserExt(terminalId, billingId, userExt);
		
		if( temp == 200 )
		{
			status = Status_User_Exists;
		}
		else if( temp == 3 )
		{
			status = Status_Not_A_User;
		}
		return status;
	}
	@Override
	protected void onPostExecute(Integer result) {
		if (result != -4&&result != 23)
		{}
		else
		{
			MainActivity.ShowTitleMessageWithOk(AppStrings.Error_Out_Of_Credit, AppStrings.Text_New_Message + " " + AppStrings.Error_Download_Failed);
			return;
			
		}
		
		// Only a confirmed user is added to the app-user list. Both known answers update
		// last-seen: 1 for a user, 0 for a non-user.
		if( result == Status_User_Exists )
		{
			Session.AddNumberToAppUsers(""+userExt);
			Session.UpdateUserLastSeen(String.valueOf(userExt),1);
		}
		else if( result == Status_Not_A_User )
		{
			Session.UpdateUserLastSeen(String.valueOf(userExt),0);
		}
	}
}
