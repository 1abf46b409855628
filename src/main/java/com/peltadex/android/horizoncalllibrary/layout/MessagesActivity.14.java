package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.Resources2;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.call.CallInfoImpl;
import com.peltadex.android.horizoncalllibrary.database.DatabaseHelper;
import com.peltadex.android.horizoncalllibrary.dialog.ConfirmDialog;
import com.peltadex.android.horizoncalllibrary.dialog.MenuDialog;
import com.peltadex.android.horizoncalllibrary.group.InvitationResponse;
import com.peltadex.android.horizoncalllibrary.message.Clock;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.sticker.StickerReadOne;
import com.peltadex.android.horizoncalllibrary.support.ActionType;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.peltadex.android.horizoncalllibrary.support.TopNavButton;
import com.peltadex.android.horizoncalllibrary.tasks.BaseActivityTask;
import com.peltadex.android.horizoncalllibrary.tasks.ContactPhotoLoader;
import com.peltadex.android.horizoncalllibrary.tasks.LocationAwareTask;
import com.peltadex.android.horizoncalllibrary.voicemail.CallDirection;
import com.peltadex.android.horizoncalllibrary.voicemail.CallRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * Conversation screen. Most of its state lives in static fields, so only one conversation's state
 * exists at a time, shared by all instances.
 */
public class MessagesActivity extends StatisticsActivity implements LoaderManager.LoaderCallbacks, SensorEventListener{

    /**
     * Static handle used by nested classes and click listeners to reach the current activity.
     */
    public static MessagesActivity instance;
    
    protected static boolean isSecure;

    protected static Cursor messageCursor;
    
    protected static String conversationId;

    protected static AudioManager audioManager;
    
    protected static ScrollView scrollView;
    
    protected static TextView counterText;
    
    protected static int timedMessageSeconds;
    
    protected static GridView stickerGrid;
    
    protected static String[] pendingNumbers;
    
    protected static String currentNumber;
    protected static String lastNumber;
    public static long currentGroupId;
    public static boolean isGroup;
    /**
     * Confirm dialog for a conference. On dismiss it leaves the conference, updates the flags and
     * the conversation, sends a typing status of false and redraws, all before the dialog itself
     * is dismissed.
     */
    public class ConferenceTask extends ConfirmDialog {
        
        public ConferenceTask(Activity activity) {
            super(activity, dialogTitle, dialogMessage);
        }
               
        @Override
        public boolean dismissDialog(){
        	
        	// Cleared first so that every step below, including the screen refresh, runs with the
        	// flag already false.
        	isSecure = false;
        	Session.leaveConference(conversationId);
        	Session.setConferenceFlags(conversationId, false, true);
        	Session.updateConversation(conversationId);
        	// The last argument is true only when there is a current conversation id.
        	sendTypingStatus(instance, false, StringUtils.isNotEmpty(conversationId));
        	refreshScreen();

        	return super.dismissDialog();
        }
    }
    
    private static final String   logTag = MessagesActivity.class.getSimpleName();
    protected class SendResultTask extends LocationAwareTask {

        protected boolean forwardMode;
        
        public SendResultTask(MessagesActivity messagesActivity, boolean forwardMode) {
            super(messagesActivity);
            this.forwardMode = forwardMode;
        }

        @Override
        protected void onPostExecute(Object object) {
            // The result must be a non-null Integer. A null would throw when it is unboxed in
            // handleResult.
            handleResult((Integer) object);
        }

        @Override
        protected void handleResult(Integer id_) {
            // cleanUp runs before the branch, so it happens for every result code, including ones
            // not matched below.
            cleanUp();

            // A result of -1 means a location error, 1 sends the location, and 0 means location is
            // disabled. Any other value does nothing after cleanUp.
            if (id_.intValue() == -1) {
                AppContext.showError(MessagesActivity.this, Strings.locationErrorTitle, Strings.locationErrorMessage);
            }
            else if (id_.intValue() == 1) {
                sendLocation(latitude, longitude, LocationAwareTask.zoomLevel, LocationAwareTask.mapsLabel, this.forwardMode);
            }
            else if (id_.intValue() == 0) {
                AppContext.showMessage(MessagesActivity.this, Strings.locationDisabledMessage);
            }
        }

    }
    public class PictureSendTask extends BaseActivityTask {

        protected final String filePath;
        protected final boolean compressed;
        protected long messageId;
		protected final boolean deleteAfter;
		protected final boolean deleteAfter2;
        public PictureSendTask(MessagesActivity activity, String filePath, boolean compressed, boolean deleteAfter, boolean deleteAfter2) {
            super(activity, false);
            this.filePath = filePath;
            this.compressed = compressed;
            this.messageId = -1;
            this.deleteAfter = deleteAfter;
            this.deleteAfter2 = deleteAfter2;
        }

        @Override
        protected Object doInBackground(Object[] arguments) {
            // The arguments must be a String array, or the cast throws.
            return sendPicture((String[]) arguments);
        }

        protected Integer sendPicture(String... args) {
            
        	try {
                
            	// messageId starts at -1 in the constructor, so sendImage is used unless a
            	// positive id is set on the task before it runs.
            	if (messageId > 0){
            		sendMediaFile(filePath, this.compressed, this.deleteAfter, this.deleteAfter2);
            	} else {

            		sendImage(filePath, compressed, messageId, this.deleteAfter, this.deleteAfter2);
            	}
            	
            } catch (Exception error) {
            	Session.logError(logTag, "Error sending picture", error);
            }
            
            return 0;
            
        }

    }

    protected static RelativeLayout bottomBar3;
    protected static LinearLayout bottomBar1;
    protected static ImageView bannerImage;
    
    protected static TextView titleView;   
    protected static TextView attachmentNameView;
    public static String contactKey2;
    protected static PlayVoicemailTask audioPlayer;
    protected static String labelAddContact;
    protected static String labelViewContact;
    protected static String labelForward;
	protected static String labelDelete;
	protected static String labelCopy;
	
	public static boolean isLoading;
    
    protected static DatabaseHelper conversation;

    protected static DatabaseHelper databaseHelper;

    /**
     * The adapter is a static class. It reaches the conversation through the activity's static
     * fields and MessagesActivity.instance.
     */
    public static class MessagesAdapter extends CursorAdapter implements Filterable {

        protected boolean isSelected = false;
        
        /**
         * Shows the given progress bar while the sticker read runs and hides it once the result
         * has been handled.
         */
        protected class ProgressTask extends StickerReadOne {
            
            protected ProgressBar progressBar;
            
            public ProgressTask(Activity activity, String messageId, ProgressBar progressBar, boolean isSent) {
                super(activity, messageId, isSent);
                this.progressBar = progressBar;
            }

            @Override
            protected void onResult(Integer retVal) {
                // The base handling runs before the bar is hidden, so the bar stays visible until
                // it finishes.
                super.onResult(retVal);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            protected void onPostExecute(Object object) {
                onResult((Integer) object);
            }
            
            // Shows the progress bar while the task runs.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
                
            }            
            
        }
        
        protected static class ContactListAdapter extends MenuDialog {
            
            public ContactListAdapter(Activity activity, String message, ArrayList<TopNavButton> options){
                super(activity, message, options);
            }
        
        }
        
        protected MessagesActivity activity = null; 
        
        protected ContactListAdapter contactListAdapter;
             
        TextView headerText;
        
        TextView durationText;
        
        ImageView avatarView;
        
        ImageView avatarView2;
        
        LinearLayout contentLayout;
        LinearLayout sendLayout;
        
        LinearLayout playLayout;
        
        ProgressBar progressBar;
        
        Button loudspeakerButton;
        
        /**
         * The colors are static, so every adapter instance shares them.
         */
        protected static int colorBlack;
        protected static int colorSent;
        protected static int colorInbound;
        
        protected void addMembersToGroup(long groupId) {
            try {
            	new InvitationResponse((byte) 2, (byte) 1);
                new CallInfoImpl(conversationId, 1, "", MessageType.GroupManagement.getCode(),
                        null, 255, false, null, null, Clock.now(), 0L, false, null,
                        MessagesActivity.timedMessageSeconds);
                Session.addGroupMembers(groupId, false);
            } catch (Exception error) {
                Session.logError("AlertDialogEntryInviteToGroup", "Error adding members", error);
            }
        }
        
        protected void showMessageMenu(final long rowId, final String messageId, final boolean isGroup, final byte messageType, final int inbound, final String contactNumber, final String contactText, final byte messageSecurity){
            
            final ArrayList<TopNavButton> options = new ArrayList<TopNavButton>();
            

            TopNavButton menuButton1 = new TopNavButton(activity, MessagesActivity.labelAddContact);
            TopNavButton menuButton2 = new TopNavButton(activity, MessagesActivity.labelViewContact);
            TopNavButton menuButton2_2 = new TopNavButton(activity, Strings.labelSendMessage);
            TopNavButton menuButton2_3 = new TopNavButton(activity, Strings.labelSendVoicemail);
            TopNavButton forwardButton = new TopNavButton(activity, MessagesActivity.labelForward); 
            TopNavButton deleteButton = new TopNavButton(activity, MessagesActivity.labelDelete); 
            TopNavButton copyButton = new TopNavButton(activity, MessagesActivity.labelCopy); 
            
            int width =(int) activity.getResources().getDimension(Resources2.DimenRes.MenuButtonWidth);
            int height = (int)  activity.getResources().getDimension(Resources2.DimenRes.MenuButtonHeight);
            LinearLayout.LayoutParams lp =  new LinearLayout.LayoutParams(width, height);
            // Margins are in pixels. Each button has 3 px above it, and the dimension values are
            // truncated to whole pixels.
            lp.setMargins(0, 3, 0, 0);
            menuButton1.setLayoutParams(lp);

            menuButton2.setLayoutParams(lp);
            
            menuButton2_2.setLayoutParams(lp);
            
            menuButton2_3.setLayoutParams(lp);
            
            forwardButton.setLayoutParams(lp);
            deleteButton.setLayoutParams(lp);
            copyButton.setLayoutParams(lp);
            
            copyButton.setText(MessagesActivity.labelCopy);
            

            forwardButton.setOnClickListener(new View.OnClickListener() {
                
                 @Override
                public void onClick(View view) {
                    forwardMessage(messageId, messageType, contactText, inbound);
                    
                    contactListAdapter.cancel();
                }
            });
            
            // The contact buttons get click actions only when the number is non-empty and its
            // contact id parses as a long. A NumberFormatException leaves both buttons without an
            // action, but they can still be added to the menu below.
            if (StringUtils.isNotEmpty(contactNumber)){

                try {
                    final long contactId = Long.parseLong(Session.getContactId(contactNumber));
    
    
                    menuButton1.setOnClickListener(new View.OnClickListener() {
                        
                         @Override
                        public void onClick(View view) {
                            addContact(String.valueOf(contactId), MessagesActivity.instance);
                            contactListAdapter.cancel();
                        }
                    });
                    
                    menuButton2.setOnClickListener(new View.OnClickListener() {
                        
                         @Override
                        public void onClick(View view) {
                            openContact(contactNumber);
                            
                            contactListAdapter.cancel();
                        }
                    });
                    
                } catch (NumberFormatException nfe){
                    
                    
                }
            
            }
            
            menuButton2_2.setOnClickListener(new View.OnClickListener() {
                
                 @Override
                public void onClick(View view) {
                	instance.finish();
                	// The current screen is finished before the new conversation opens. The number
                	// gets a leading "+" unless it already has one, so "123" becomes "+123".
                	AppContext.openConversation(contactNumber.startsWith("+") ? contactNumber : "+" + contactNumber, ActionType.MESSAGE, null, null);
                    contactListAdapter.cancel();
                }
            });
            
            menuButton2_3.setOnClickListener(new View.OnClickListener() {
                
                 @Override
                public void onClick(View view) {
                	// The row id is narrowed to int for this lookup.
                	final long messageId2 = Session.getMessageId((int)rowId);
                	
                	// The second argument is whether contactKey2 is non-empty.
                	instance.sendVoiceMail(messageId2, StringUtils.isNotEmpty(contactKey2));
                	
                    contactListAdapter.cancel();
                }
            });
            
            deleteButton.setOnClickListener(new View.OnClickListener() {
                
                 @Override
                public void onClick(View view) {
                    handleMessageAction(rowId, isGroup, messageType);
                    contactListAdapter.cancel();
                }
            });
            copyButton.setOnClickListener(new View.OnClickListener() {
                
                 @Override
                public void onClick(View view) {
                    copyToClipboard(messageId);

                    contactListAdapter.cancel();
                }
            });
            
            
            
            // Forward is offered only for these content types. Other types get a menu without it.
            if (messageType == MessageType.Text.getCode() || messageType == MessageType.Sms.getCode() || messageType == MessageType.VoiceMail.getCode() || messageType == MessageType.Jpeg.getCode() || messageType == MessageType.Png.getCode() || messageType == MessageType.Mp4.getCode() || messageType == MessageType.Giphy.getCode()){
                options.add(forwardButton);
            }
            // Delete is the one option every message gets.
            options.add(deleteButton);
            
            if (MessagesActivity.isGroup && inbound == 0){
            	options.add(menuButton2_2);
            }
            
            // Voicemail reply needs inbound 1, a conversation id that is not an email and a
            // message that is not encrypted.
            if (inbound == 1 && ViewContactActivity.isNotEmail(conversationId) && messageSecurity != MessageType.Encrypted.getCode()){
            	options.add(menuButton2_3);
            }            
            
            // The view or add contact option appears only while contactKey2 is non-empty. Which
            // one appears depends on whether the number is already a contact.
            if (StringUtils.isNotEmpty(contactKey2)){
                if (Session.isContact(instance, contactNumber)) {
                    options.add(menuButton2);
                } else {
                    options.add(menuButton1);
                }
            }
            
            if (messageType == MessageType.Sms.getCode() || messageType == MessageType.Text.getCode()) {
                options.add(copyButton);
            }
            
            
            
            // A new dialog replaces the field each time, so every listener above cancels the
            // dialog that is currently showing.
            contactListAdapter = new ContactListAdapter(activity, "", options);
           
            contactListAdapter.show2();
            
        }
        
        protected void handleMessageAction(long rowId, boolean isGroup, int type) {
            if (type == MessageType.Advert.getCode()){
                Session.deleteAdvert(rowId);
            }

           // The Adverts row is removed first. The unread count and the screen change only when
           // the message row itself was deleted, and the count only for group messages.
           if (Session.deleteMessage(rowId)){
               if (isGroup){
            	   Session.updateUnreadCount(currentGroupId, -1);
               }
               refreshScreen();
           } 
        }
        
        public void setThumbnail(Bitmap bitmap, Long photoId){
            String tag = "R" + new Random(System.currentTimeMillis());
            avatarView2.setImageBitmap(bitmap);
            avatarView2.setTag(tag);

            // photoId must be non-null because it is unboxed here. The loader runs only for a
            // positive id, so otherwise the given bitmap stays.
            if (photoId > 0){
                new ContactPhotoLoader(activity, avatarView2).execute(photoId);
            }
        }
        
        /**
         * Used for the 1000 ms click guard in onRecordingClick. It is per adapter instance.
         */
        private long lastClickTime = 0;
        
        
        protected void onRecordingClick(View view, final int messageId, final String messageId2, final int messageType, final int messageState, final int inbound, final boolean isGroup) { 

            byte messageType2 =  (byte) messageType;

            // stopAudioIfPlaying() is checked first, so a click while audio plays only stops it.
            // Clicks during a call are ignored. Clicks less than 1000 ms apart on the monotonic
            // clock are dropped too: one at 5000 ms is taken, one at 5600 ms is ignored, and one
            // at 6000 ms is taken.
            if (!stopAudioIfPlaying() && !Session.isInCall() && SystemClock.elapsedRealtime() - this.lastClickTime >= 1000){
                this.lastClickTime = SystemClock.elapsedRealtime();
                
                final String messageId3 = Session.getMessageFileName(messageId);
                if (messageType2 == MessageType.VoiceMail.getCode() || messageType2 == MessageType.Advert.getCode()) {
                    String string = "";
                    
                    // Only inbound values 1 and 0 choose a folder. Any other value leaves the path
                    // empty, so only the bare file name is passed to playVoicemail.
                    if (inbound == 1) {
                        string = StoragePaths.getOutboxPath();

                        // In states 4 and 6 the file is handed to sendVoicemailFile instead of
                        // being played. The early return skips playback.
                        if (messageState == 4 || messageState == 6){
                            sendVoicemailFile(messageId, messageId3, new CallRecord(messageId3, CallDirection.OUTBOUND), Session.getMessageId(messageId));
                            return;
                        }
                        
                    } else if (inbound == 0) {
                        // The inbox folder depends on the activity-wide isSecure flag, not on
                        // anything stored with the message.
                        string = StoragePaths.getInboxPath(MessagesActivity.isSecure);

                        if (isGroup){
                        	Session.updateUnreadCount(currentGroupId, -1);
            			}
                    }
                    playVoicemail(activity, messageId, inbound, isGroup, messageState, string + messageId3);
                
                }
            }
        }

        // Fills an advert row from the Adverts table and sets up its recording controls.
        @SuppressLint("NewApi")
        protected void bindAdvertView(final View itemView, final int messageId, final String extraText, final String messageText, final byte messageType, final int messageState, final int inbound, final boolean isGroup, final String contactText, final String attachmentInfo, Spannable spannable, final byte messageSecurity) {
            SQLiteDatabase writableDatabase = MessagesActivity.databaseHelper.getWritableDatabase();
            Cursor cursor = null;
            try {
                // Rows come in descending CurrentBalance order and only the first is read, so the
                // advert with the highest current balance is used.
                cursor = writableDatabase.rawQuery("SELECT * FROM Adverts WHERE fMessageID=" + messageId
                        + " ORDER BY CurrentBalance DESC", null);
                if (cursor != null && cursor.moveToFirst()) {
                    TextView advertMessageView = (TextView) itemView.findViewById(Resources2.id.textViewAdvertMessage);
                    TextView sponsorView = (TextView) itemView.findViewById(Resources2.id.textViewSponsor);
                    TextView unitsView = (TextView) itemView.findViewById(Resources2.id.textViewUnitsValue);
                    TextView expirationView = (TextView) itemView.findViewById(Resources2.id.textViewExpirationDate);
                    ImageView bannerView = (ImageView) itemView.findViewById(Resources2.id.imageViewBanner);
                    int advertIdIndex = cursor.getColumnIndex("AdvertID");
                    int durationIndex = cursor.getColumnIndex("Duration");
                    int totalBalanceIndex = cursor.getColumnIndex("TotalBalance");
                    int currentBalanceIndex = cursor.getColumnIndex("CurrentBalance");
                    int bannerIndex = cursor.getColumnIndex("AdvertBanner");
                    int expirationIndex = cursor.getColumnIndex("ExpirationDate");
                    cursor.getLong(advertIdIndex);
                    cursor.getInt(durationIndex);
                    int totalBalance = cursor.getInt(totalBalanceIndex);
                    int currentBalance = cursor.getInt(currentBalanceIndex);
                    String bannerPath = cursor.getString(bannerIndex);
                    String expirationDate = cursor.getString(expirationIndex);
                    // Balances are divided by 100 for display, so a current balance of 250 and a
                    // total of 1000 give "2.5/10.0".
                    String units = currentBalance / 100.0F + "/" + totalBalance / 100.0F;
                    File file = new File(bannerPath);
                    if (file.exists()) {
                        bannerView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                    }
                    advertMessageView.setVisibility(View.VISIBLE);
                    advertMessageView.setMovementMethod(LinkMovementMethod.getInstance());
                    advertMessageView.setAutoLinkMask(11);
                    headerText.setVisibility(View.GONE);
                    sponsorView.setText("");
                    unitsView.setText(units);
                    advertMessageView.setText(spannable);
                    // Only the text before the first space is shown, so a value with a time part
                    // shows just its first word. A null value throws here and lands in the catch
                    // above.
                    expirationView.setText(expirationDate.split(" ")[0]);
                    advertMessageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onRecordingClick(itemView, messageId, extraText, messageType, messageState, inbound, isGroup);
                        }
                    });
                    bannerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onRecordingClick(itemView, messageId, extraText, messageType, messageState, inbound, isGroup);
                        }
                    });
                    advertMessageView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            showMessageMenu(messageId, messageText, isGroup, messageType, inbound, "", contactText, messageSecurity);
                            // Returning false leaves the long press unconsumed, so the view's
                            // click listener still runs when the finger lifts. The contact number
                            // passed is empty, so the add and view contact buttons get no click
                            // action.
                            return false;
                        }
                    });
                    bannerView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            showMessageMenu(messageId, messageText, isGroup, messageType, inbound, "", contactText, messageSecurity);
                            return false;
                        }
                    });
                }
            } catch (Exception error) {
                Session.logError(logTag, "Error getting advert information", error);
            } finally {
                // Closed in finally so the cursor is released whether the query succeeds, finds
                // nothing or throws.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            LinearLayout layout = (LinearLayout) itemView.findViewById(Resources2.id.linearLayoutRecording);
            if (layout != null) {
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleAttachmentClick(view, messageId, extraText, messageText, messageType, messageState, inbound, isGroup, attachmentInfo);
                    }
                });
            }
            // Only inbound 0 counts as INBOUND. Every other value is treated as OUTBOUND.
            CallDirection direction = CallDirection.OUTBOUND;
            if (inbound == 0) {
                direction = CallDirection.INBOUND;
            }
            String fileName = Session.getMessageFileName(messageId);
            int duration;
            // A message with no file name shows a duration of 0.
            if (fileName != null) {
                duration = new CallRecord(fileName, direction).getDuration();
            } else {
                duration = 0;
            }
            headerText.setVisibility(View.VISIBLE);
            durationText.setText(formatSeconds(duration));
            // The button image and the speakerphone both follow the value returned by
            // toggleSpeaker(). With no player active, a tap does nothing.
            loudspeakerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MessagesActivity.audioPlayer != null) {
                        if (MessagesActivity.audioPlayer.toggleSpeaker()) {
                            if (MessagesAdapter.this.loudspeakerButton != null) {
                                MessagesAdapter.this.loudspeakerButton.setBackgroundResource(Resources2.drawable.message_loudspeaker_on);
                            }
                            if (MessagesActivity.audioManager != null) {
                                MessagesActivity.audioManager.setSpeakerphoneOn(true);
                            }
                        } else {
                            if (MessagesAdapter.this.loudspeakerButton != null) {
                                MessagesAdapter.this.loudspeakerButton.setBackgroundResource(Resources2.drawable.message_loudspeaker_off);
                            }
                            if (MessagesActivity.audioManager != null) {
                                MessagesActivity.audioManager.setSpeakerphoneOn(false);
                            }
                        }
                    }
                }
            });
            // State 0 shows play but hides send. States 4 and 6 show both.
            if (messageState == 0) {
                layout.setVisibility(View.GONE);
                durationText.setVisibility(View.VISIBLE);
                durationText.setText(formatSeconds(duration));
                playLayout.setBackgroundResource(Resources2.drawable.play);
                playLayout.setVisibility(View.VISIBLE);
                sendLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                loudspeakerButton.setVisibility(View.GONE);
            } else if (messageState != 1 && messageState != 2 && (messageState == 4 || messageState == 6)) {
                layout.setVisibility(View.GONE);
                durationText.setVisibility(View.VISIBLE);
                durationText.setText(formatSeconds(duration));
                playLayout.setBackgroundResource(Resources2.drawable.play);
                playLayout.setVisibility(View.VISIBLE);
                sendLayout.setBackgroundResource(Resources2.drawable.send);
                sendLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                loudspeakerButton.setVisibility(View.GONE);
            }
        }

        /**
         * The three strings go out as the title, subject and body extras in that order.
         */
        protected void openEmail(View view, String messageId, String messageId2, String messageId3){
            
            Intent intent = new Intent(view.getContext(), ViewEmailActivity.class);
            intent.putExtra("ExtraTitle", messageId);
            intent.putExtra("ExtraSubject", messageId2);
            intent.putExtra("ExtraBody", messageId3);

            activity.startActivity(intent);
           
        }
        
        /**
         * The clipboard is read from the Session context rather than the activity. Its contents
         * are replaced with plain text.
         */
        protected void copyToClipboard(String string){
            
            ClipboardManager clipboard = (ClipboardManager) Session.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(string);
        }  
        
    }
    
}
