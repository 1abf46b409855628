/*
 * Sends one message as a BitmapLoader task, then updates the interface. After the inherited result
 * handling it resets the session's failure count on success, reports a recalled message, and
 * either redraws the sending progress bar on the list rows that were visible or refreshes the
 * messages screen. Typing notices can be turned into "cleared" notices by replacing the first
 * message segment.
 */
package com.peltadex.android.horizoncalllibrary.messaging;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.model.CallInfo;
import com.peltadex.android.horizoncall.asynctaskmessaging.ListViewHelper;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.manager.AppState;
import com.peltadex.android.horizoncalllibrary.message.MessageSegment;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.upload.BitmapLoader;
import com.peltadex.android.horizoncall.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncall.viewprofile.ProgressBarProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MessageListTask extends BitmapLoader {
	protected boolean limitReached;
	protected ListView listView;

	//These are used to make sure only the visible images are refereshed
	protected int firstVisiblePosition;
	protected int lastVisiblePosition;
	/**
	 * When false and no list view is set, a finished send leaves the messages screen as it is.
	 */
	protected boolean showOnMessageList = true;
	/** A typing notice says whether text is being typed (true) or was cleared (false). */
	protected boolean typing = true;
	

	public MessageListTask(Activity activity, long rowId, CallInfo target, long messageId,
			boolean secure, int timedSeconds) {
		super(activity, rowId, target, messageId, secure, timedSeconds);

	}

	/**
	 * The visible range is captured once here, so later scrolling does not change which rows are
	 * redrawn. With a null view both positions stay 0.
	 */
	public MessageListTask(Activity activity, ListView view, long rowId, String number, String text, 
			byte priority, String fileName, String messageId, long timeStamp,
			boolean secure, int timedSeconds) {
		super(activity, rowId, number, text, priority, fileName, messageId, timeStamp, secure, timedSeconds);

		if(view != null) {
			this.listView = view;
			firstVisiblePosition = listView.getFirstVisiblePosition();
			lastVisiblePosition = listView.getLastVisiblePosition();
		}
		

	}

	public void setPriority(byte i) {
		priority = i;
	}

	/**
	 * Builds a single update that makes progressBarSending visible and passes it with the session
	 * id and row range to ListViewHelper.DrawRow.
	 */
	public void showProgressBar(int firstVisiblePosition, int lastVisiblePosition) {
		ArrayList<BaseViewProfile> itemsToUpdate = new ArrayList<BaseViewProfile>();
		itemsToUpdate.add(new ProgressBarProfile(R.id.progressBarSending, View.VISIBLE));
		
		ListViewHelper.DrawRow(sessionId, listView, firstVisiblePosition, lastVisiblePosition, itemsToUpdate);
	}

	public void setMessageId(long id) {
		messageId = id;
	}

	@Override
	protected void handleResult(Integer result) {
		// The inherited handling runs first; the steps below only add to it.
		super.handleResult(result);
		
		// Only an OK result resets the failure count to 0 and records 200 as the last send result.
		if(result == ReplyStatus.OK.getCode()){
			Session.setFailureCount(sessionId, 0);
			AppState.AppSettings.setLastSendResult(200);
		}

		if (messageType == MessageType.MetaData.getCode()) {

		}
		else if(messageType == MessageType.RecallMessage.getCode()) {
			// A recall is reported to the session only when the server accepted it.
			if(result == ReplyStatus.OK.getCode()) {
				Session.onMessageRecalled(messageId);
			}
		}
		
		// A list view takes priority: the rows are redrawn and the screen refresh is skipped.
		if(listView != null) {
			showProgressBar(firstVisiblePosition, this.lastVisiblePosition);
		}
		else if (showOnMessageList)
			MessagesActivity.refreshScreen();

	}

	public void setShowOnMessageList(boolean show) {
		showOnMessageList = show;
	}

	/** Typing notices are silent: a failure is only logged. */
	public void setTyping(boolean typing) {
		this.typing = typing;
		setSilent(true);
	}

	@Override
	protected List<MessageSegment> getSegments() throws IOException {
		List<MessageSegment> segments = super.getSegments();
		if (messageType == MessageType.TypingOrSeen.getCode() && !typing)
			segments.set(0, segment(MessageType.TypingOrSeen, new byte[] { 0 }));
		return segments;
	}

	public void setLimitReached(boolean b) {
		limitReached = b;
		
	}
	
	@Override
	protected byte[] getBody() {
		return super.getBody();
	}
	
	@Override
	protected void onPostExecute(Object result) {
		handleResult((Integer) result);
	}


}
