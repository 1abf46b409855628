/*
 * Checks whether any of several numbers is online, converting each one with Session.toExtension,
 * but only while status sharing is enabled and the session is online. fetchOnlineStatus tries the
 * ids in order and returns the first non-null status array, or null; if every id fails, it
 * publishes "Failed" as progress.
 */
package com.peltadex.android.horizoncalllibrary.tasks;

import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.manager.RegistrationClient;

public class ShareOnlineStatusTask extends ExecutorCompatTask
{
    protected Long []ids;
    public ShareOnlineStatusTask(Long... ids)
    {
        this.ids = ids;
    }

    protected long[] fetchOnlineStatus(Void... params)
    {
        long[] status = null;
        if ((Settings2.getBoolean(SettingKey.ShareOnlineStatus)) &&
                        (!Session.isOffline))
        {
            // Having no ids returns null without publishing "Failed".
            if (ids == null || ids.length == 0)
                return status;

            for (int i=0;i < ids.length;i++)
            {
                if (ids[i] != null)
                {
                    //Convert the number to extension
                    status = RegistrationClient.getOnlineStatus(new Long[] {Long.valueOf(Session.toExtension(ids[i].longValue()))});

                    if (status != null)
                        break;
                }
            }
            if (status == null)
            {
                publishProgress("Failed");
            }
        }
        return status;
    }
    
    @Override
    protected Object doInBackground(Object[] params)
    {
    	return fetchOnlineStatus(); // the task runs on a raw base: its params come as Object[], and none are read
    }
}
