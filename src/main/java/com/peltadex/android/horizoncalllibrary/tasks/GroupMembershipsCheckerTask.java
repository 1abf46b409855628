/*
 * Fetches the user's group memberships, or the details of one given group, from the group admin
 * node in the background and creates a group conversation for each. runCheck picks its path from
 * groupId: with no id it asks for the group list; with an id it builds a one-entry map and then
 * asks for that group's details and member permissions. Each request is sent on its own
 * single-thread executor and awaited with Future.get, and a failed send becomes ReplyStatus.Error
 * instead of an exception. For every group it saves through Session and publishes two progress
 * messages. onPostExecute shows a count summary only on the list path.
 */
package com.peltadex.android.horizoncalllibrary.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.dialog.BaseDialog;
import com.peltadex.android.horizoncalllibrary.feature.Clock;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.message.GroupAction;
import com.peltadex.android.horizoncalllibrary.reply.GroupAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.model.CallInfo;
import com.peltadex.android.horizoncalllibrary.records.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@SuppressLint("UseSparseArrays")
public class GroupMembershipsCheckerTask extends BaseActivityTask
{

    /**
     * Static texts loaded from resources by each constructor, so creating any instance overwrites
     * them for all instances.
     */
    public static String infoRefreshedText;
    public static String existingGroupText;
    public static String membershipsFoundText;
    public static String serverErrorText;
    public static String networkErrorText;
    public static String unknownErrorText;
    private final String logTag = GroupMembershipsCheckerTask.class.getName();
    private final long groupId;
    private final String groupName;
    /**
     * The first constructor always sets this to true, but showSummary only consults it when
     * groupId is zero or less.
     */
    private final boolean shouldShowSummary;
    /**
     * Only the first constructor sets this; the second leaves it false.
     */
    private boolean skipSave = false;

    public GroupMembershipsCheckerTask(
            Activity activity,
            long groupId,
            String groupName,
            boolean skipSave
    )
    {
        // Writing the static fields through this has the same effect as assigning them by class
        // name.
        super(activity, false);
        this.serverErrorText = activity.getString(ResourceIds.StringRes.Error_Server_Error);
        this.networkErrorText = activity.getString(ResourceIds.StringRes.Error_Network_Error);
        this.unknownErrorText = activity.getString(ResourceIds.StringRes.Error_Unknown_Error);
        this.infoRefreshedText = activity.getString(ResourceIds.StringRes.Text_Group_Info_Refreshed);
        this.existingGroupText = activity.getString(ResourceIds.StringRes.Text_Existing_Group_Found);
        this.membershipsFoundText = activity.getString(ResourceIds.StringRes.Text_Group_Memberships_Found);

        this.groupId = groupId;
        this.groupName = groupName;
        this.shouldShowSummary = true;
        this.skipSave = skipSave;
    }

    public GroupMembershipsCheckerTask(
            Activity activity,
            boolean showSummary
    )
    {
        super(activity, false);
        this.serverErrorText = activity.getString(ResourceIds.StringRes.Error_Server_Error);
        this.networkErrorText = activity.getString(ResourceIds.StringRes.Error_Network_Error);
        this.unknownErrorText = activity.getString(ResourceIds.StringRes.Error_Unknown_Error);
        this.infoRefreshedText = activity.getString(ResourceIds.StringRes.Text_Group_Info_Refreshed);
        this.existingGroupText = activity.getString(ResourceIds.StringRes.Text_Existing_Group_Found);
        this.membershipsFoundText = activity.getString(ResourceIds.StringRes.Text_Group_Memberships_Found);

        // With groupId 0, runCheck takes the list path and asks the node for every membership.
        this.groupId = 0;
        this.groupName = "";
        this.shouldShowSummary = showSummary;
    }

    /**
     * Builds a group-details conversation record in which callDate fills both date arguments; only
     * the number, messageId and text vary between calls.
     */
    private CallInfo
    createGroupRecord(
            String phoneNumber,
            String callDate,
            long messageId,
            String text
    )
    {
        return new ConversationRecord(
                phoneNumber,
                1,
                text,
                MessageType.GroupDetails.getCode(),
                callDate,
                callDate,
                255,
                false,
                "",
                "",
                messageId,
                0,
                false,
                null,
                0);
    }

    protected Integer runCheck(String... args)
    {
        Integer result = 1;

        try
        {
            Map<Long, String> groupList;
            // Zero or a negative id selects the list path.
            if (groupId <= 0)
            {
                GroupAdminNodeRequest request =
                        new GroupAdminNodeRequest(GroupAction.GetGroups);
                // A fresh single-thread executor per request; shutdown lets its thread end after
                // the one task, and sent.get blocks this background thread until the send returns.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Future sent = executor
                                                             .submit(
                                                                     new Callable() {
                                                                         private final GroupAdminNodeRequest request1 =
                                                                                 request;

                                                                         public GroupAdminNodeRequest sendRequest()
                                                                         {
                                                                             try
                                                                             {
                                                                                 // The result of send becomes the status, and any
                                                                                 // exception from send is recorded as
                                                                                 // ReplyStatus.Error instead of surfacing through
                                                                                 // get.
                                                                                 request1.setStatus(
                                                                                         request1.send());
                                                                             }
                                                                             catch (Exception ex)
                                                                             {
                                                                                 request1.setStatus(
                                                                                         ReplyStatus.Error);
                                                                             }
                                                                             return request1;
                                                                         }

                                                                         @Override
                                                                         public Object call()
                                                                         {
                                                                             return sendRequest();
                                                                         }
                                                                     }
                                                             );
                executor.shutdown();
                GroupAdminNodeRequest nodeRequest = (GroupAdminNodeRequest) sent.get();

                // A failed send ends the whole check with -99, as does any exception here.
                if (nodeRequest.getStatus() == ReplyStatus.Error)
                {
                    return -99;
                }
                groupList = nodeRequest.getGroupMemberships();
            }
            else
            {
                // A one-entry map, so the loop below handles the given group like a listed one.
                groupList = new HashMap<>();
                groupList.put(groupId, groupName);
            }

            for (long id : groupList.keySet())
            {
                String currentGroupName;
                CallInfo record;
                Map<Long, Integer> userList = null;

                // The detail path runs when the map has one entry and groupId is nonzero, which
                // includes a one-group list reply while groupId is negative.
                if (groupList.keySet().size() == 1 && groupId != 0)
                {
                    // Get the member details as well...
                    GroupAdminNodeRequest request =
                            new GroupAdminNodeRequest(
                                    GroupAction.GetGroupDetails,
                                    String.valueOf(id));
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    Future sent = executor
                                                                 .submit(
                                                                         new Callable() {
                                                                             private final GroupAdminNodeRequest request1 =
                                                                                     request;

                                                                             public GroupAdminNodeRequest sendRequest()
                                                                             {
                                                                                 try
                                                                                 {
                                                                                     request1.setStatus(
                                                                                             request1.send());
                                                                                 }
                                                                                 catch (Exception ex)
                                                                                 {
                                                                                     request1.setStatus(
                                                                                             ReplyStatus.Error);
                                                                                 }
                                                                                 return request1;
                                                                             }

                                                                             @Override
                                                                             public Object call()
                                                                             {
                                                                                 return sendRequest();
                                                                             }
                                                                         }
                                                                 );
                    executor.shutdown();
                    GroupAdminNodeRequest nodeRequest = (GroupAdminNodeRequest) sent.get();

                    if (nodeRequest.getStatus() != ReplyStatus.Error)
                    {
                        currentGroupName = nodeRequest.getPrettyName();
                        // A null or empty pretty name, or skipSave, skips this group without
                        // saving, yet it still counts in the size returned below.
                        if (!StringUtils.isNullOrEmpty(currentGroupName) && !skipSave)
                        {
                            Calendar cal = Calendar.getInstance();
                            String callDate = DateFormatter.format(cal);
                            long messageId = Clock.currentTimestamp();
                            // The record's number is the prefixed group id the node returns, and
                            // the member permissions are kept for encoding below.
                            record =
                                    createGroupRecord(nodeRequest.getPrefixedGroupId(),
                                                      callDate,
                                                      messageId,
                                                      infoRefreshedText);
                            userList = nodeRequest.getUserPermissions();
                        }
                        else
                        {
                            // No group name, or saving is skipped.
                            continue;
                        }
                    }
                    else
                    {
                        // The call to get the group details failed.
                        continue;
                    }
                }
                else
                {
                    // Only got the ids of the groups, haven't got more yet.
                    currentGroupName = groupList.get(id);

                    // Create bogus CallInfo record.
                    String phoneNumber = "00" + id;
                    // Listed groups get a number made of "00" and the id, so id 42 becomes 0042,
                    // with the existing-group text.
                    Calendar cal = Calendar.getInstance();
                    String callDate = DateFormatter.format(cal);
                    long messageId = Clock.currentTimestamp();
                    record = createGroupRecord(phoneNumber, callDate, messageId, existingGroupText);
                }

                if (record != null)
                {
                    // Member permissions are encoded only when present and non-empty; otherwise an
                    // empty string is passed.
                    Session.createGroupConversation(record,
                              currentGroupName,
                              userList != null && userList.size() != 0 ? GroupAction.encode(userList) : "",
                              false);
                    // Two progress updates per saved group: "1002" alone, then "1008" with the id,
                    // the record's number and the group name, all as strings.
                    publishProgress(new String[]{"1002"});
                    publishProgress(new String[]{
                            "1008",
                            String.valueOf(id),
                            record.getNumber(),
                            currentGroupName
                    });
                }
            }

            // The count is the size of the map, including groups passed over by continue, so the
            // summary can count groups that were not saved.
            result = groupList.size();
        }
        catch (Exception ex)
        {
            // Any exception, including those from Future.get or the casts, maps to -99.
            Session.logError(logTag, "GroupMembershipsCheckerTask", ex);
            result = -99;
        }
        return result;
    }

    protected void showSummary(Integer result)
    {
        // Runs the base post-execute step before deciding on the summary.
        super.onPostExecute(result);
        // The summary is shown only on the list path, e.g. "3 " followed by membershipsFoundText.
        // A -99 result shows an error text instead.
        if (groupId <= 0)
        {
            if (shouldShowSummary)
            {
                showMessage(result == -99 ? unknownErrorText : result + " " + membershipsFoundText);
            }
        }
    }

    protected void showMessage(String message)
    {
        // Dialogs are shown only while the activity exists and is not finishing.
        if (!ActivityIsNull() && !GetActivity().isFinishing())
        {
            BaseDialog dlg = new BaseDialog(GetActivity(), "", message);
            dlg.show3();
        }
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        // Called without arguments; runCheck does not read its varargs.
        return runCheck();
    }

    @Override
    protected void onPostExecute(Object result)
    {
        // runCheck always returns an Integer, so this cast holds.
        showSummary((Integer) result);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }
}
