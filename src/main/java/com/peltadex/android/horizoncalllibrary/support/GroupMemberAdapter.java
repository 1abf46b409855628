/*
 * Backs an expandable list of group members. Each member is one group row, showing the number,
 * contact name, role label and colours, an avatar and a status icon. Expanding a row shows exactly
 * one child row of action buttons: call, message, delete and toggle admin. The buttons hide their
 * panel and call the membership and permission methods. Those methods send a GroupAdminNodeRequest
 * through a single-thread executor and wait for the reply. On an accepted reply they save a
 * group-details message via Session and start a MessageTask to deliver it. currentMember is
 * resolved once in the constructor from this device's caller-id numbers and decides which buttons
 * the owner sees.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds.ColorRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.DrawableRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.LayoutRes;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.callerid.CallerIdNumbers;
import com.peltadex.android.horizoncalllibrary.feature.Clock;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.layout.AppContext;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncall.support.GroupMember;
import com.peltadex.android.horizoncalllibrary.message.GroupAction;
import com.peltadex.android.horizoncalllibrary.model.MemberRole;
import com.peltadex.android.horizoncalllibrary.records.ConversationRecord;
import com.peltadex.android.horizoncalllibrary.reply.GroupAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.messaging.MessageTask;
import com.peltadex.android.horizoncalllibrary.tasks.ContactPhotoLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Group positions map one-to-one onto members. getGroup and getChild return null and every id is
 * 0, so callers work from positions only.
 */
public class GroupMemberAdapter extends BaseExpandableListAdapter {

	private static final String LOG_TAG = GroupMemberAdapter.class.getName();
	
	protected MessagesActivity activity;
	protected List<GroupMember> members;
	protected LayoutInflater inflater;
	/**
	 * The member matching one of this device's caller-id numbers, or null when none matches. It is
	 * assigned only in the constructor, so it is not recomputed if members changes later.
	 */
	protected GroupMember currentMember;
	
	/**
	 * These are static, so every adapter instance shares them; each constructor call reloads them
	 * from the given activity's resources.
	 */
	protected static int colorWhite;
	protected static int colorBlack;
	protected static int recentChildBackgroundColor;
	
	/**
	 * Read once, for the conversation open at construction time, and passed to every saveMessage
	 * call and MessageTask.
	 */
	private boolean encryptionEnabled;

	/**
	 * members is kept by reference, so getGroupCount and getGroupView see later changes to the
	 * caller's list, while currentMember does not.
	 */
	public GroupMemberAdapter(MessagesActivity activity, List<GroupMember> members) {
		
		this.members = members;
		this.activity = activity;
		this.inflater = (LayoutInflater) this.activity.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		
		// Must come after members is assigned, because findCurrentMember iterates it.
		this.currentMember = findCurrentMember();

		colorBlack = this.activity.getResources().getColor(ColorRes.Black);
		colorWhite = this.activity.getResources().getColor(ColorRes.White);
		recentChildBackgroundColor = this.activity.getResources().getColor(ColorRes.RecentChildBackground);
		
		encryptionEnabled = Session.isEncryptionEnabled(MessagesActivity.getConversationId());

	}
	
	/**
	 * Matches on numbers, not strings: each side is parsed as a long and passed through
	 * Session.normalizeNumber, so differently formatted forms of the same number compare equal.
	 * The first caller-id number, in list order, that has any matching member wins.
	 */
	protected GroupMember findCurrentMember() {

		GroupMember currentMember = null;

		try {
			List<String> myNumbers = CallerIdNumbers.getNumbers();
			outerLoop:
			for(String myNumberString : myNumbers){
				try {
					// If a caller-id number or any member number fails to parse, the inner catch
					// skips the remaining members for this caller-id number, and the search moves
					// on to the next one.
					long myNumber = Long.valueOf(Long.parseLong(myNumberString));
					myNumber = Session.normalizeNumber(myNumber);

					String myNumberString2 = String.valueOf(myNumber);

					for(GroupMember member : members) {
						long memberNumber = Long.valueOf(Long.parseLong(member.getNumber()));
						memberNumber = Session.normalizeNumber(memberNumber);
						String memberNumberString = String.valueOf(memberNumber);

						if(myNumberString2.equalsIgnoreCase(memberNumberString)) {
							currentMember = member;
							// The labelled break leaves both loops at the first match, so later
							// duplicates are ignored.
							break outerLoop;
						}
					}
				} catch(Exception ex) {
				}
			}

		} catch (NumberFormatException ex) {
		}

		// Null when the caller-id list is empty or no normalised number matches.
		return currentMember;

	}
	
	/**
	 * Starts the call through the activity, then hides the panel through the static
	 * MessagesActivity setter.
	 */
	protected void callNumber(String number) {
		
		activity.startCall(number);
		
		MessagesActivity.setPanelVisible(false);
		
	}
	
	/**
	 * The request and the handling of its reply run on a worker thread, so the calling (UI) thread
	 * does not wait for the reply; the panel is shown again on the UI thread afterwards. Send
	 * failures are turned into ReplyStatus.Error inside the callable, so get() returns normally. Only memberIds.get(0) is named in the local message; an empty list
	 * throws and is logged below.
	 */
	protected void grantAdminPermission(final List<Long> memberIds, String groupId) {
		new Thread(new Runnable() {@Override public void run() {
		
        try {
        	
            final GroupAdminNodeRequest nodeRequest = new GroupAdminNodeRequest(
					GroupAction.AddPermissions, groupId, memberIds, String.valueOf(MemberRole.ADMIN.getValue()));

			// A fresh single-thread executor is created per request. Calling shutdown right after
			// submit lets its thread end once the single task finishes, without cancelling that
			// task.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			Callable<GroupAdminNodeRequest> task = new Callable<GroupAdminNodeRequest>() {@Override public GroupAdminNodeRequest call() {

				try {

					nodeRequest.setStatus(nodeRequest.send());

				} catch (final Exception e) {
					nodeRequest.setStatus(ReplyStatus.Error);
				}

				return nodeRequest;

			}};

			Future<GroupAdminNodeRequest> future = executor.submit(task);
			executor.shutdown();

            GroupAdminNodeRequest reply = future.get();

            // OK, KeepOpen and CloseSocket all count as accepted. Any other status, including the
            // Error set inside the callable, skips the local message and only re-shows the panel.
            if(reply.getStatus()==ReplyStatus.OK || reply.getStatus()==ReplyStatus.KeepOpen || reply.getStatus()==ReplyStatus.CloseSocket) {

                // The same formatted time is used for both date fields of the record.
                String myMessageStatusDate = DateFormatter.format(Calendar
                        .getInstance());
                
                long originTimeMilli = Clock.currentTimeMillis();
                
                String message = String.format(Strings.adminGrantedFormat,
						Session.getContactName(String.valueOf(memberIds.get(0)), true));

                // The record's conversation key is the plain reply group id, while saveMessage
                // below stores it under the prefixed group id.
                ConversationRecord currentRecord = new ConversationRecord(
						reply.getGroupId(), 1, message,
						MessageType.GroupDetails.getCode(), myMessageStatusDate,
						myMessageStatusDate, 255, true, "",
						"", originTimeMilli, 0, false, null, 0);
                
                // The member map from reply.getUserPermissions() is both encoded into the saved message
                // and handed to MessageTask, so both see the same recipients.
                long messageId = Session.saveMessage(currentRecord, reply.getPrefixedGroupId(), GroupAction.encode(reply.getUserPermissions()), encryptionEnabled);

                Map<Long, Integer> associations = reply.getUserPermissions();

                MessageTask task2 = new MessageTask(AppContext.getContext(), messageId,
						currentRecord, originTimeMilli, Settings2.getLong(SettingKey.UserExt),
						GroupAction.AddPermissions, associations, encryptionEnabled);
                
                // getGroupId() has to parse as a long here. By this point the message has
                // already been saved.
                task2.setGroupId(Long.valueOf(reply.getGroupId()));
				task2.setContactKey(MessagesActivity.contactKey2);

                // The task is started without waiting, so this thread logs and re-shows the panel
                // while delivery runs.
                task2.start();
                
                Session.logInfo(LOG_TAG, message);
            }

			// Runs whether or not the reply was accepted. It is skipped only when an exception
			// reaches the catch, in which case the panel stays hidden.
			activity.runOnUiThread(new Runnable() {@Override public void run() {MessagesActivity.setPanelVisible(true);}});

        } catch(Exception ex) {
            Session.logError(LOG_TAG, "Error Changing the Group Members Permissions to Admin.", ex);
        }

		}}).start();
	}
	
	/**
	 * Removes memberIds from the group. When the first id is the current user, the leave path
	 * runs; otherwise the remove-others path runs. ownerPermission and ownerMember matter only on
	 * the leave path.
	 */
	public void changeGroupMembers(final List<Long> memberIds, String groupId, boolean ownerPermission, long ownerMember) {
		new Thread(new Runnable() {@Override public void run() {

        try {
        	
        	long currentUser = Settings2.getLong(SettingKey.UserExt);

			// Removing ourselves from the group.
        	if(currentUser==memberIds.get(0)) {

				Map<Long, Integer> associations;
				// An owner who leaves first hands ownership to ownerMember, synchronously on this
				// thread. If grantOwnerPermission returns null (failed or unaccepted request),
				// remove throws, the catch below logs it, and nothing further is sent.
				if(ownerPermission) {
					List<Long> newOwner = new ArrayList<Long>();
					newOwner.add(ownerMember);
					associations = grantOwnerPermission(newOwner, groupId);
					associations.remove(currentUser);
				} else {
					// A non-owner's recipients come from the member list stored locally for this
					// conversation, minus the leaving user.
					associations = GroupAction.parseMembers(Session.getGroupMembers(MessagesActivity.contactKey2));
					associations.remove(currentUser);
				}

                String myMessageStatusDate = DateFormatter.format(Calendar
                        .getInstance());
                
                long originTimeMilli = Clock.currentTimeMillis();
	            
	            String message = String.format(Strings.leftGroupFormat,
						Session.getContactName(String.valueOf(memberIds.get(0)), true));
	            
	            // The key here is "00" plus MessagesActivity.groupId, not a reply value, because
	            // the leave message is saved before any server request is made.
	            ConversationRecord currentRecord = new ConversationRecord("00"
						+ MessagesActivity.groupId, 1, message,
						MessageType.GroupDetails.getCode(), myMessageStatusDate,
						myMessageStatusDate, 255, true, "",
						"", originTimeMilli, 0, false, null, 0);
	            
                long messageId = Session.saveMessage(currentRecord, MessagesActivity.contactKey2, GroupAction.encode(associations),
						encryptionEnabled);
                
                MessageTask task3 = new MessageTask(AppContext.getContext(), messageId,
						currentRecord, originTimeMilli, Settings2.getLong(SettingKey.UserExt),
						GroupAction.LeaveGroup, associations, encryptionEnabled);
                
                task3.setGroupId(Long.valueOf(MessagesActivity.groupId));
				task3.setContactKey(MessagesActivity.contactKey2);

				task3.start();
				
				// get() is called before the LeaveGroup request is built, so the request goes out
				// only after it returns.
				task3.get();
        	
            // The role value sent is ADMIN for leave and remove requests as well.
            final GroupAdminNodeRequest nodeRequest = new GroupAdminNodeRequest(
					GroupAction.LeaveGroup, groupId, memberIds,
					String.valueOf(MemberRole.ADMIN.getValue()));

			ExecutorService executor = Executors.newSingleThreadExecutor();
			Callable<GroupAdminNodeRequest> task = new Callable<GroupAdminNodeRequest>() {@Override public GroupAdminNodeRequest call() {

				try {

					nodeRequest.setStatus(nodeRequest.send());

				} catch (final Exception e) {
					nodeRequest.setStatus(ReplyStatus.Error);
				}

				return nodeRequest;

			}};

			Future<GroupAdminNodeRequest> future = executor.submit(task);
			executor.shutdown();

			// The leave reply is awaited, but its status is not examined; the panel is re-shown
			// after it regardless.
			future.get();

        	
        	} else {
        	
				// Removing someone else: the request is sent first, and a local message is written
				// only on an accepted reply, the same flow as grantAdminPermission.
				final GroupAdminNodeRequest nodeRequest = new GroupAdminNodeRequest(
						GroupAction.RemoveGroupMembers, groupId, memberIds,
						String.valueOf(MemberRole.ADMIN.getValue()));

				ExecutorService executor = Executors.newSingleThreadExecutor();
				Callable<GroupAdminNodeRequest> task = new Callable<GroupAdminNodeRequest>() {@Override public GroupAdminNodeRequest call() {

					try {

						nodeRequest.setStatus(nodeRequest.send());

					} catch (final Exception e) {
						nodeRequest.setStatus(ReplyStatus.Error);
					}

					return nodeRequest;

				}};

				Future<GroupAdminNodeRequest> future = executor.submit(task);
				executor.shutdown();

	            GroupAdminNodeRequest reply = future.get();

	            if(reply.getStatus()==ReplyStatus.OK || reply.getStatus()==ReplyStatus.KeepOpen || reply.getStatus()==ReplyStatus.CloseSocket) {

	                String myMessageStatusDate = DateFormatter.format(Calendar
	                        .getInstance());
	                
	                long originTimeMilli = Clock.currentTimeMillis();
	                
	                // Unlike the other group messages, this text is built from a literal rather
	                // than a Strings format.
	                String message = "You removed " + Session.getContactName(String.valueOf(memberIds.get(0)), true);

	                ConversationRecord cr = new ConversationRecord(
							reply.getGroupId(), 1, message,
							MessageType.GroupDetails.getCode(), myMessageStatusDate,
							myMessageStatusDate, 255, true, "",
							"", originTimeMilli, 0, false, null, 0);
	                
	                long messageId = Session.saveMessage(cr, reply.getPrefixedGroupId(), GroupAction.encode(reply.getUserPermissions()),
							encryptionEnabled);

	                Map<Long, Integer> associations = reply.getUserPermissions();

	                MessageTask task2 = new MessageTask(AppContext.getContext(), messageId,
							cr, originTimeMilli, Settings2.getLong(SettingKey.UserExt),
							GroupAction.RemoveGroupMembers, associations,
							encryptionEnabled);
	                
	                task2.setGroupId(Long.valueOf(reply.getGroupId()));
					task2.setContactKey(MessagesActivity.contactKey2);

					task2.start();
	                
	                Session.logInfo(LOG_TAG, message);
	            }
	            
        	}

			// Reached after either branch, once the server has answered: the panel that the click
			// handlers hide when this returns is shown again.
			activity.runOnUiThread(new Runnable() {@Override public void run() {MessagesActivity.setPanelVisible(true);}});

        } catch(Exception ex) {
            // The same log text covers failures on both the leave and the remove path.
            Session.logError(LOG_TAG, "Error Changing the Group Members Permissions to Admin.", ex);
        }
		
		}}).start();
	}
	
	/**
	 * Same request-then-record flow as grantAdminPermission, but it sends RemovePermissions and
	 * uses the admin-revoked text; the role value sent is ADMIN in both directions.
	 */
	protected void revokeAdminPermission(final List<Long> memberIds, String groupId) {
		new Thread(new Runnable() {@Override public void run() {

        try {

            final GroupAdminNodeRequest nodeRequest = new GroupAdminNodeRequest(
					GroupAction.RemovePermissions, groupId, memberIds,
					String.valueOf(MemberRole.ADMIN.getValue()));

			ExecutorService executor = Executors.newSingleThreadExecutor();
			Callable<GroupAdminNodeRequest> task = new Callable<GroupAdminNodeRequest>() {@Override public GroupAdminNodeRequest call() {

				try {

					nodeRequest.setStatus(nodeRequest.send());

				} catch (final Exception e) {
					nodeRequest.setStatus(ReplyStatus.Error);
				}

				return nodeRequest;

			}};

			Future<GroupAdminNodeRequest> future = executor.submit(task);
			executor.shutdown();

            GroupAdminNodeRequest reply = future.get();

            if(reply.getStatus()==ReplyStatus.OK || reply.getStatus()==ReplyStatus.KeepOpen || reply.getStatus()==ReplyStatus.CloseSocket) {

                String myMessageStatusDate = DateFormatter.format(Calendar
                        .getInstance());
                
                long originTimeMilli = Clock.currentTimeMillis();
                
                String message = String.format(Strings.adminRevokedFormat,
						Session.getContactName(String.valueOf(memberIds.get(0)), true));

                ConversationRecord cr = new ConversationRecord(
						reply.getGroupId(), 1, message,
						MessageType.GroupDetails.getCode(), myMessageStatusDate,
						myMessageStatusDate, 255, true, "",
						"", originTimeMilli, 0, false, null, 0);
                
                long messageId = Session.saveMessage(cr, reply.getPrefixedGroupId(), GroupAction.encode(reply.getUserPermissions()),
						encryptionEnabled);

                Map<Long, Integer> associations = reply.getUserPermissions();

                MessageTask task2 = new MessageTask(AppContext.getContext(), messageId,
						cr, originTimeMilli, Settings2.getLong(SettingKey.UserExt),
						GroupAction.RemovePermissions, associations,
						encryptionEnabled);
                
                task2.setGroupId(Long.valueOf(reply.getGroupId()));
				task2.setContactKey(MessagesActivity.contactKey2);

				task2.start();
                
                Session.logInfo(LOG_TAG, message);
            }

			activity.runOnUiThread(new Runnable() {@Override public void run() {MessagesActivity.setPanelVisible(true);}});

        } catch(Exception ex) {
            Session.logError(LOG_TAG, "Error Demoting the Group Members Permissions from Admin.", ex);
        }
		
		}}).start();
	}
	
	/**
	 * Unlike the other permission methods, this runs on the caller's thread and blocks until the
	 * reply arrives, because changeGroupMembers needs the returned membership map. It returns null
	 * when the reply status is not accepted or an exception is caught.
	 */
	protected Map<Long, Integer> grantOwnerPermission(final List<Long> memberIds, String groupId) {
		
		Map<Long, Integer> associations = null;
		
        try {
        	
            final GroupAdminNodeRequest nodeRequest = new GroupAdminNodeRequest(
					GroupAction.AddPermissions, groupId, memberIds,
					String.valueOf(MemberRole.CREATOR.getValue()));

			ExecutorService executor = Executors.newSingleThreadExecutor();
			Callable<GroupAdminNodeRequest> task = new Callable<GroupAdminNodeRequest>() {@Override public GroupAdminNodeRequest call() {

				try {

					nodeRequest.setStatus(nodeRequest.send());

				} catch (final Exception e) {
					nodeRequest.setStatus(ReplyStatus.Error);
				}

				return nodeRequest;

			}};

			Future<GroupAdminNodeRequest> future = executor.submit(task);
			executor.shutdown();

            GroupAdminNodeRequest reply = future.get();

            if(reply.getStatus()==ReplyStatus.OK || reply.getStatus()==ReplyStatus.KeepOpen || reply.getStatus()==ReplyStatus.CloseSocket) {

                String myMessageStatusDate = DateFormatter.format(Calendar
                        .getInstance());
                
                long originTimeMilli = Clock.currentTimeMillis();

				String message = String.format(Strings.ownerGrantedFormat,
						Session.getContactName(String.valueOf(memberIds.get(0)), true));

                ConversationRecord currentRecord = new ConversationRecord(
						reply.getGroupId(), 1, message,
						MessageType.GroupDetails.getCode(), myMessageStatusDate,
						myMessageStatusDate, 255, true, "",
						"", originTimeMilli, 0, false, null, 0);
                
                long messageId = Session.saveMessage(currentRecord, reply.getPrefixedGroupId(), GroupAction.encode(reply.getUserPermissions()),
						encryptionEnabled);

                // Assigned before the MessageTask is built, so the caller receives the same map
                // that is used here as recipients.
                associations = reply.getUserPermissions();

                // Unlike the other requests, the sender passed here is the new owner,
                // memberIds.get(0), not SettingKey.UserExt.
                MessageTask task2 = new MessageTask(AppContext.getContext(), messageId,
						currentRecord, originTimeMilli, memberIds.get(0),
						GroupAction.AddPermissions, associations,
						encryptionEnabled);
                
                task2.setGroupId(Long.valueOf(reply.getGroupId()));
				task2.setContactKey(MessagesActivity.contactKey2);

                task2.start();
                
                Session.logInfo(LOG_TAG, message);
            }

			// Posted to the UI thread. When called from changeGroupMembers, this can re-show the
			// panel before the leave message is sent.
			activity.runOnUiThread(new Runnable() {@Override public void run() {MessagesActivity.setPanelVisible(true);}});

        } catch(Exception ex) {
            Session.logError(LOG_TAG, "Error Changing the Group Members Permissions to Admin.", ex);
        }
		
		return associations;

	}
	
	/**
	 * No child objects are exposed; getChildView reads the member by groupPosition.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	/**
	 * A new row is inflated on every call and the recycled view argument is not used, so each
	 * listener captures this row's own views and member.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View view, ViewGroup parent) {

		final View itemView = inflater.inflate(LayoutRes.group_member_options_listitem, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.callButton = (Button) itemView.findViewById(IdRes.buttonCall);
		holder.messageButton = (Button) itemView.findViewById(IdRes.buttonMessage);
		holder.deleteButton = (Button) itemView.findViewById(IdRes.buttonDelete);
		holder.toggleAdminButton = (Button) itemView.findViewById(IdRes.buttonToggleAdmin);

		final GroupMember member = members.get(groupPosition);

		final String number = member.getNumber();

		// The owner sees delete and toggle-admin on every row once the group has two or more
		// members; for example, with [owner (this device), B], both rows get both buttons.
		// Everyone else, including an owner who is the only member, sees delete only on their own
		// row.
		if (currentMember != null && currentMember.isOwner() && members.size() > 1) {
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.toggleAdminButton.setVisibility(View.VISIBLE);
		} else {
			
			// Compares the raw member number with UserExt as a decimal string, without the
			// normalisation used in findCurrentMember.
			if(member.getNumber().equals(String.valueOf(Settings2.getLong(SettingKey.UserExt)))) {
				holder.deleteButton.setVisibility(View.VISIBLE);
			} else {
				holder.deleteButton.setVisibility(View.GONE);
			}
			
			holder.toggleAdminButton.setVisibility(View.GONE);
		}
		
		holder.callButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {

	    		((View) itemView.getParent()).setVisibility(View.GONE);
	            
				String callNumber = number;

				// Prefixes "+" unless the number already starts with #, + or 00; for example,
				// "123" becomes "+123" and "00123" stays as it is.
				if(!callNumber.startsWith("#") && !callNumber.startsWith("+") && !callNumber.startsWith("00")) {
					callNumber = "+" + callNumber;
				}

				callNumber(callNumber);
				
	        }
	    });
		
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	
	    		((View) itemView.getParent()).setVisibility(View.GONE);

				List<Long> memberToDelete = new ArrayList<Long>();
				memberToDelete.add(Long.valueOf(member.getNumber()));

				// newOwner is the first member in list order whose number differs from the current
				// user; for example, with [me, B, C] it is B. It stays 0 if every member is the
				// current user, and it is used only when an owner removes themselves.
				long newOwner = 0;
				long currentUser = Settings2.getLong(SettingKey.UserExt);
				for(int i = 0; i < members.size(); i++) {
					if(Long.valueOf(members.get(i).getNumber()) != currentUser) {
						newOwner = Long.valueOf(members.get(i).getNumber());
						break;
					}
				}

				// With no current member nothing is sent, but the panel is still hidden below.
				if(currentMember!=null) {
					changeGroupMembers(memberToDelete, MessagesActivity.groupId, currentMember.isOwner(), newOwner);
				}
	    		
				MessagesActivity.setPanelVisible(false);
	        	
	        }
	    });
		
		holder.messageButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {

	    		((View) itemView.getParent()).setVisibility(View.GONE);

	    		// The activity is finished before the message action is started for the number.
	    		activity.finish();

	    		String callNumber = number;

	    		if(!callNumber.startsWith("#") && !callNumber.startsWith("+") && !callNumber.startsWith("00")) {
					callNumber = "+" + callNumber;
				}

				AppContext.startAction(callNumber,
						ActionType.MESSAGE, null, null);
	        }
	    });
		
		holder.toggleAdminButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				((View) itemView.getParent()).setVisibility(View.GONE);

				List<Long> memberToDelete = new ArrayList<Long>();
				memberToDelete.add(Long.valueOf(member.getNumber()));

				// Owners and admins are demoted and anyone else is promoted, so the owner's own
				// row, when shown, sends a revoke.
				if (member.isAdmin() == true || member.isOwner()) {
					revokeAdminPermission(memberToDelete, MessagesActivity.groupId);
				} else {
					grantAdminPermission(memberToDelete, MessagesActivity.groupId);
				}

				MessagesActivity.setPanelVisible(false);
			}
		});
		
		return itemView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every group has exactly one child, the options row.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		// One group per member in the live list.
		return members.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	/**
	 * Normalises the number the same way as findCurrentMember, falling back to the raw string if
	 * it does not parse. It then uses "+" plus the number as the key for the contact id and name
	 * caches, filling each cache on a miss.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View view, ViewGroup parent) {

		View itemView = inflater.inflate(LayoutRes.group_member_listitem, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.rowLayout = (LinearLayout) itemView.findViewById(IdRes.linearLayoutMemberRow);
		holder.idText = (TextView) itemView.findViewById(IdRes.textViewId);
		holder.displayNameText = (TextView) itemView.findViewById(IdRes.textViewDisplayName);
		holder.phoneNumberText = (TextView) itemView.findViewById(IdRes.textViewPhoneNumber);
		holder.contactImage = (ImageView) itemView.findViewById(IdRes.imageViewContact);
		holder.statusImage = (ImageView) itemView.findViewById(IdRes.imageViewStatus);

		GroupMember member = members.get(groupPosition);

		String number = member.getNumber();

		try {
			long uid3 = Long.valueOf(Long.parseLong(number));
			uid3 = Session.normalizeNumber(uid3);
			number = String.valueOf(uid3);
		} catch(NumberFormatException nfe) {
		}

		String callerId = "+" + number;

		Long contactId = Session.getCachedContactId(callerId);

		if (contactId==null) {

			contactId = Session.findContactId(callerId);

            // Stored under callerId so later rows for the same number skip findContactId.
            Session.contactIdCache.put(callerId, contactId);
		}

		String contactName = Session.getCachedContactName(callerId);

		if (contactName==null) {

			contactName = Session.getContactName(callerId, true);

            Session.contactNameCache.put(callerId, contactName);
			
		}
		
		holder.phoneNumberText.setText(callerId);
		holder.displayNameText.setText(contactName);
		
		// Owner takes precedence over admin, and the pending icon is shown only for members who
		// are neither.
		if(member.isOwner()) {
			holder.rowLayout.setBackgroundColor(colorBlack);
			holder.displayNameText.setText(contactName + " (" + Strings.ownerLabel + ")");
		} else if(member.isAdmin()) {
			holder.rowLayout.setBackgroundColor(colorBlack);
			holder.displayNameText.setText(contactName + " (" + Strings.adminLabel + ")");
		} else if(member.isPending()) {
			holder.statusImage.setBackgroundResource(DrawableRes.time_white);
		}
		
		// Banned styling overrides the role text colours, and its icon replaces any pending icon
		// set above.
		if(member.isBanned()) {
			holder.phoneNumberText.setTextColor(recentChildBackgroundColor);
			holder.displayNameText.setTextColor(recentChildBackgroundColor);
			holder.statusImage.setBackgroundResource(DrawableRes.ban_white);
		} else if(member.isOwner() || member.isAdmin()) {
			holder.phoneNumberText.setTextColor(colorWhite);
			holder.displayNameText.setTextColor(colorWhite);
		} else {
			holder.phoneNumberText.setTextColor(colorBlack);
			holder.displayNameText.setTextColor(colorBlack);
		}

		// The avatar is drawn from the final display text, so an appended role label is part of
		// its input.
		Bitmap nameAvatar = Session.getNameBitmap(String.valueOf(holder.displayNameText.getText()));

		holder.contactImage.setImageBitmap(nameAvatar);

		// contactId is unboxed here. A photo load starts when the id is above -1 or a contact
		// reference string is present.
		boolean hitAtPosition = contactId > -1 || StringUtils.isNotEmpty(Session.getContactReference(callerId));

        if((hitAtPosition)) {

			holder.contactImage.setTag("R" + new Random(System.currentTimeMillis()));

			if(StringUtils.isNotEmpty(callerId)) {
				try {
					Long.parseLong(Session.getContactIdString(callerId));
				} catch(Exception nfe) {
				}
			}

			// The loader is given the ImageView that already shows the name avatar.
			new ContactPhotoLoader(activity, holder.contactImage)
					.execute(new Long[]{contactId});
		}

		return itemView;

	}

	@Override
	public boolean hasStableIds() {
		// False because every group and child id is 0.
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		// Children are not selectable; all interaction goes through the buttons in the child row.
		return false;
	}
	
	/**
	 * A local bag of view references only: it is never set as a view tag, and group rows and child
	 * rows fill different fields.
	 */
	protected class ViewHolder {
		protected TextView idText;
		protected TextView phoneNumberText;
		protected TextView displayNameText;
		protected LinearLayout rowLayout;
		protected ImageView contactImage;
		protected ImageView statusImage;
		protected Button callButton;
		protected Button messageButton;
		protected Button deleteButton;
		protected Button toggleAdminButton;
	}
	
}
