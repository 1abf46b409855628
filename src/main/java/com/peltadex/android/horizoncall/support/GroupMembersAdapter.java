/*
 * Shows group members in an expandable list: each member is a group row with name, number, photo
 * and status marks, and it has exactly one child row of action buttons. The constructor finds the
 * signed-in user's own entry among the members and loads shared colours. getChildView uses that
 * entry to hide calling yourself and to offer delete and ban only to an owner. Button actions send
 * a group command through a DataMessageUploader, then ask MessagesActivity to hide or show its
 * group menu.
 */
package com.peltadex.android.horizoncall.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.asynctask.BitmapLoaderTask;
import com.peltadex.android.horizoncall.groupmessaging.GroupMessage;
import com.peltadex.android.horizoncall.layout.MainActivity;
import com.peltadex.android.horizoncall.layout.MessagesActivity;
import com.peltadex.android.horizoncall.layout.RecentsFragment;
import com.peltadex.android.horizoncall.messaging.DbMessage;
import com.peltadex.android.horizoncall.uploader.DataMessageUploader;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GroupMembersAdapter extends BaseExpandableListAdapter {
	private static final String logTag = GroupMembersAdapter.class.getName();
	protected LinearLayout linearLayoutMemberRow;
	protected RelativeLayout relativeLayoutOptions;
	protected List<GroupMember> groupMembers;
	protected MessagesActivity messagesActivity;
	protected LayoutInflater inflater;
	/**
	 * The signed-in user's own entry in groupMembers, or null when absent; it is found once in the
	 * constructor and is not recomputed if the list changes later.
	 */
	protected GroupMember groupUser;
	/**
	 * Static, so each new adapter rewrites these colours for all instances; they hold 0 until the
	 * first adapter is built.
	 */
	protected static int ColourBlack;
	protected static int ColourWhite;
	protected static int ColourGreyed;

	protected class ViewHolder {
		protected Button buttonCall;
		protected Button buttonMessage;
		protected Button buttonDelete;
		protected Button buttonBan;

		protected LinearLayout linearLayoutMemberRow;

		protected TextView textViewId;
		protected TextView textViewPhoneNumber;
		protected TextView textViewDisplayName;
		protected ImageView imageViewContact;
		protected ImageView imageViewStatus;
	}

	public GroupMembersAdapter(MessagesActivity messagesActivity, List<GroupMember> groupMembers) {
		this.groupMembers = groupMembers;
		this.messagesActivity = messagesActivity;

		this.inflater = (LayoutInflater) this.messagesActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Must run after groupMembers is assigned, since GetGroupUser scans that list.
		groupUser = GetGroupUser();

		GroupMembersAdapter.ColourBlack = messagesActivity.getResources().getColor(R.color.Black);
		GroupMembersAdapter.ColourWhite = messagesActivity.getResources().getColor(R.color.White);
		GroupMembersAdapter.ColourGreyed = messagesActivity.getResources().getColor(R.color.RecentChildBackground);
	}

	@Override
	public int getGroupCount() {
		return groupMembers.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Items and ids are not exposed; the views read groupMembers by position directly, and
		// hasStableIds returns false, so the list does not rely on the zero ids.
		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupCount, boolean isExpanded, View view, ViewGroup parent) {
		// A new row is inflated on each call and the recycled view argument is not used, so every
		// field set below starts from the layout defaults.
		View groupView = this.inflater.inflate(R.layout.group_member_listitem, parent, false);

		final ViewHolder v = new ViewHolder();
		v.linearLayoutMemberRow = (LinearLayout) groupView.findViewById(R.id.linearLayoutMemberRow);
		v.textViewId = (TextView) groupView.findViewById(R.id.textViewId);
		v.textViewDisplayName = (TextView) groupView.findViewById(R.id.textViewDisplayName);
		v.textViewPhoneNumber = (TextView) groupView.findViewById(R.id.textViewPhoneNumber);
		v.imageViewContact = (ImageView) groupView.findViewById(R.id.imageViewContact);
		v.imageViewStatus = (ImageView) groupView.findViewById(R.id.imageViewStatus);

		GroupMember groupMember = groupMembers.get(groupCount);

		String number = groupMember.GetNumber();

		// The contact id and display name come from the Session caches first; on a miss the
		// phone-number lookup runs and its result is stored back, so later binds of this number
		// skip the lookup.
		Long contactId = Session.GetCachedID(number);

		if (contactId == null) {
			contactId = Session.GetContactIdFromPhoneNumber(number);
			Session.NumberIDMap.put(number, contactId);
		}

		String name = Session.GetCachedName(number);

		if (name == null) {
			name = Session.GetNameFromPhoneNumber(number);
			Session.NumberNameMap.put(number, name);
		}

		v.textViewPhoneNumber.setText(number);

		// Owner rows get a black background and pending invitees the time icon; the banned check
		// runs after this, so a banned member's ban icon replaces any icon set here.
		if (groupMember.IsOwner()) {
			v.linearLayoutMemberRow.setBackgroundColor(GroupMembersAdapter.ColourBlack);
		} else if (groupMember.IsInvited()) {
			v.imageViewStatus.setBackgroundResource(R.drawable.time_white);
		}

		if (groupMember.IsBanned()) {
			v.textViewPhoneNumber.setTextColor(GroupMembersAdapter.ColourGreyed);
			v.textViewDisplayName.setTextColor(GroupMembersAdapter.ColourGreyed);
			v.imageViewStatus.setBackgroundResource(R.drawable.ban_white);
		} else {
			v.textViewPhoneNumber.setTextColor(GroupMembersAdapter.ColourWhite);
			v.textViewDisplayName.setTextColor(GroupMembersAdapter.ColourWhite);
		}

		v.textViewDisplayName.setText(name);

		// An id of -1 or lower means no matching contact, so the default picture is shown;
		// otherwise a BitmapLoaderTask loads the photo into the view, with the default picture
		// handed to it.
		if (contactId > -1) {
			v.imageViewContact.setTag("R" + new Random(System.currentTimeMillis()));
			BitmapLoaderTask task = new BitmapLoaderTask(messagesActivity, v.imageViewContact, RecentsFragment.defaultContact);
			task.Execute(new Long[] { contactId });
		} else {
			v.imageViewContact.setImageDrawable(RecentsFragment.defaultContact);
		}

		return groupView;
	}

	@Override
	public View getChildView(int groupCount, int childCount, boolean isLastChild, View view, ViewGroup parent) {
		View childView = this.inflater.inflate(R.layout.group_member_options_listitem, parent, false);

		final ViewHolder v = new ViewHolder();
		v.buttonCall = (Button) childView.findViewById(R.id.buttonCall);
		v.buttonMessage = (Button) childView.findViewById(R.id.buttonMessage);
		v.buttonDelete = (Button) childView.findViewById(R.id.buttonDelete);
		v.buttonBan = (Button) childView.findViewById(R.id.buttonBan);

		// The listeners below capture this member and its number, so the row keeps acting on them
		// even if the list is changed later.
		final GroupMember groupMember = groupMembers.get(groupCount);

		final String number = groupMember.GetNumber();

		v.buttonCall.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Call(number);
			}
		});

		v.buttonMessage.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current screen is closed before the member's one-to-one conversation is
				// opened.
				messagesActivity.finish();
				MainActivity.ShowMessageActivity(number, StartType.NONE, null, null, StartType.ANONYMOUS_OFF);
			}
		});

		// GroupMember does not override equals, so this is an identity check, which works because
		// groupUser is taken from the same list. On the user's own row only the call button is
		// changed; delete and ban keep their layout visibility and get no listeners.
		if (groupMember.equals(groupUser)) {
			v.buttonCall.setVisibility(View.GONE);
		} else {
			v.buttonCall.setVisibility(View.VISIBLE);

			// Holds this member's number as the one entry of the list the upload methods take; if
			// reading it fails, the list stays empty and the error is only logged.
			final ArrayList<Long> memberList = new ArrayList<Long>();

			try {
				Long longNumber = groupMember.GetLongNumber();

				memberList.add(longNumber);
			} catch (Exception ex) {
				Session.logMessage(logTag, "Invalid Group Member number", ex);
			}

			// Delete and ban are offered only when the signed-in user is in the group and is its
			// owner.
			if (groupUser != null && groupUser.IsOwner()) {
				v.buttonDelete.setVisibility(View.VISIBLE);
				v.buttonBan.setVisibility(View.VISIBLE);
			} else {
				v.buttonDelete.setVisibility(View.GONE);
				v.buttonBan.setVisibility(View.GONE);
			}

			v.buttonDelete.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Remove(memberList);
				}
			});

			v.buttonBan.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles by the status held in this GroupMember: an unbanned member is
					// banned, a banned one unbanned.
					if (!groupMember.IsBanned()) {
						BanMember(memberList);
					} else {
						UnBanMember(memberList);
					}
				}
			});
		}

		return childView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	protected GroupMember GetGroupUser() {
		// Returns the first member whose numeric number equals the stored UserExt preference, or
		// null if none matches.
		long userext = Preferences.getLong(Preference.UserExt);

		for (GroupMember groupMember : groupMembers) {
			if (userext == groupMember.GetLongNumber()) {
				return groupMember;
			}
		}

		return null;
	}

	/**
	 * AddMember, Remove, BanMember and UnBanMember share one sequence and differ only in the
	 * command byte given to GroupMessage and in whether the group menu is then hidden or shown:
	 * build the command for the numbers, wrap it in a DbMessage addressed to
	 * MessagesActivity.GetContactUserext(), attach it to an uploader and start it. Any exception
	 * is logged and swallowed, and ShowGroupMenu is then skipped.
	 */
	protected void AddMember(final ArrayList<Long> memberList) {
		try {
			GroupMessage msg = new GroupMessage((byte) 1, memberList);
			DbMessage dbMsg = new DbMessage(MessagesActivity.GetContactUserext(), 1, "", (byte) 14, null, 255, false, null, null, 0);

			DataMessageUploader uploader = new DataMessageUploader(messagesActivity, dbMsg);

			uploader.AttachGroupMessage(msg);

			uploader.Execute(new Void[0]);

			messagesActivity.ShowGroupMenu(false);

		} catch (Exception ex) {
			Session.logMessage(logTag, "Error getting group members.", ex);
		}
	}

	protected void Call(String number) {
		messagesActivity.CallContact(number);
		messagesActivity.ShowGroupMenu(false);
	}

	/**
	 * The number argument is not used; this only hides the group menu.
	 */
	protected void Refresh(String number) {
		messagesActivity.ShowGroupMenu(false);
	}

	protected void Remove(final ArrayList<Long> memberList) {
		try {
			// Command byte 3; after starting the upload the group menu is shown rather than
			// hidden.
			GroupMessage msg = new GroupMessage((byte) 3, memberList);
			DbMessage dbMsg = new DbMessage(MessagesActivity.GetContactUserext(), 1, "", (byte) 14, null, 255, false, null, null, 0);

			DataMessageUploader uploader = new DataMessageUploader(messagesActivity, dbMsg);

			uploader.AttachGroupMessage(msg);

			uploader.Execute(new Void[0]);

			messagesActivity.ShowGroupMenu(true);

		} catch (Exception ex) {
			Session.logMessage(logTag, "Exception sending delete group member", ex);
		}
	}

	protected void BanMember(final ArrayList<Long> memberList) {
		try {
			// Same sequence as Remove apart from command byte 6.
			GroupMessage msg = new GroupMessage((byte) 6, memberList);
			DbMessage dbMsg = new DbMessage(MessagesActivity.GetContactUserext(), 1, "", (byte) 14, null, 255, false, null, null, 0);

			DataMessageUploader uploader = new DataMessageUploader(messagesActivity, dbMsg);

			uploader.AttachGroupMessage(msg);

			uploader.Execute(new Void[0]);

			messagesActivity.ShowGroupMenu(true);
		} catch (Exception ex) {
			Session.logMessage(logTag, "Error getting group members.", ex);
		}
	}

	protected void UnBanMember(final ArrayList<Long> memberList) {
		try {
			// Same sequence as Remove apart from command byte 7.
			GroupMessage msg = new GroupMessage((byte) 7, memberList);
			DbMessage dbMsg = new DbMessage(MessagesActivity.GetContactUserext(), 1, "", (byte) 14, null, 255, false, null, null, 0);

			DataMessageUploader uploader = new DataMessageUploader(messagesActivity, dbMsg);

			uploader.AttachGroupMessage(msg);

			uploader.Execute(new Void[0]);

			messagesActivity.ShowGroupMenu(true);
		} catch (Exception ex) {
			Session.logMessage(logTag, "Error getting group members.", ex);
		}

	}
}
