/*
 * Lists conference participants taken from ConferenceSupport.getContacts() in a ListView drawn by
 * ConferenceUsersAdapter. The back button finishes the screen, and the find-users button runs a
 * BulkContactCheckerTask subclass. The add-user button opens ConferenceAddDialog with the
 * isLineCall flag read from the intent in onResume. Views and flags live in static fields shared
 * across instances. activityRef lets closeActivity finish the current screen from elsewhere, and
 * onDestroy clears the shared views only for the instance that set them last.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncall.protocol.Contact;
import com.peltadex.android.horizoncalllibrary.dialog.ConferenceAddDialog;
import com.peltadex.android.horizoncalllibrary.support.ConferenceSupport;
import com.peltadex.android.horizoncalllibrary.tasks.BulkContactCheckerTask;
import com.peltadex.android.horizoncalllibrary.tasks.ContactPhotoLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ConferenceUsersActivity extends StatisticsActivity {
    private static final String TAG = ConferenceUsersActivity.class.getName();

    /**
     * Weak so the static field does not keep a destroyed activity from being collected. Each
     * onCreate replaces it, so it points at the newest instance.
     */
    protected static WeakReference<ConferenceUsersActivity> activityRef;
    protected static Button backButton;
    protected static Button findUsersButton;
    protected static Button addUserButton;

    public static View titleBar;

    protected static ListView participantsList;
    protected static Bitmap defaultAvatar;
    protected static EditText dummyEditText;
    protected static String errorText;

    protected static List<String> selectedNumbers = new ArrayList<String>();

    /**
     * Static, so it keeps its last value across instances. onResume only overwrites it when the
     * intent carries the extra.
     */
    protected static boolean isLineCall = false;

    protected static String searchQuery = "";

    {
        activityType = "B1";
    }

    /**
     * Bundles one row's views; getView attaches it to the row as its tag.
     */
    public class ContactRowHolder {

        public RelativeLayout rowLayout;
        public TextView displayNameView;
        public TextView phoneNumberView;
        public TextView idView;
        public ImageView avatarView;
        public ImageView userIconView;
        public CheckBox selectedBox;
    }

    public class ConferenceUsersAdapter extends ArrayAdapter<Contact> {
        protected List<String> names = new ArrayList<String>();
        protected LayoutInflater inflater;
        protected ArrayList<Contact> contacts;
        protected Context context;

        /**
         * Keeps its own reference to the list it is given, and getView reads rows from that list
         * by position.
         */
        public ConferenceUsersAdapter(final Context context, final ArrayList<Contact> incomingContacts) {
            super(context, ResourceIds.LayoutRes.conference_user_list_item, incomingContacts);
            inflater = LayoutInflater.from(context);
            this.context = context;
            this.contacts = incomingContacts;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // The views are looked up on every call, whether the row was just inflated or
            // recycled.
            final ContactRowHolder holder = new ContactRowHolder();

            // A new row is inflated only when there is no recycled view. Passing false leaves
            // attaching to the ListView.
            if (convertView == null) {
                convertView = inflater.inflate(ResourceIds.LayoutRes.conference_user_list_item, parent, false);
            }

            holder.rowLayout = (RelativeLayout) convertView.findViewById(ResourceIds.IdRes.linearLayoutContact);
            holder.displayNameView = (TextView) convertView.findViewById(ResourceIds.IdRes.textViewContactDisplayName);
            holder.phoneNumberView = (TextView) convertView.findViewById(ResourceIds.IdRes.textViewContactPhoneNumber);
            holder.idView = (TextView) convertView.findViewById(ResourceIds.IdRes.textViewContactId);
            holder.selectedBox = (CheckBox) convertView.findViewById(ResourceIds.IdRes.checkboxSelected);
            holder.avatarView = (ImageView) convertView.findViewById(ResourceIds.IdRes.imageViewContact);
            holder.userIconView = (ImageView) convertView.findViewById(ResourceIds.IdRes.imageViewUser);

            convertView.setTag(holder);

            final Contact contact = contacts.get(position);
            final String displayName = contact.getName();
            String phoneNumber = contact.getNumber();
            // The contact ID is looked up with the number as stored, before the 00 rewrite below.
            final Long contactId = Session.getContactId(phoneNumber);

            // Shows a leading international 00 as +, e.g. 0044123 becomes +44123. Only the first
            // match changes, and that is the leading pair.
            if (phoneNumber.startsWith("00")) {
                phoneNumber = phoneNumber.replaceFirst("00", "+");
            }

            holder.displayNameView.setText(displayName);
            holder.phoneNumberView.setText(phoneNumber);
            holder.idView.setText(contactId + "");

            // The user's own extension with a + prefix. A row matching it gets a light grey
            // background and a visible app-user icon.
            final String ext = "+" + Settings2.get(SettingKey.UserExt);

            if (Session.isAppUser(phoneNumber)) {
                holder.userIconView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space, so row text stays aligned.
                holder.userIconView.setVisibility(View.INVISIBLE);
            }

            if (phoneNumber.equalsIgnoreCase(ext)) {
                final int lightGrey = getContext().getResources().getColor(ResourceIds.ColorRes.LightGrey);
                holder.rowLayout.setBackgroundColor(lightGrey);
                holder.userIconView.setVisibility(View.VISIBLE);
            } else {
                holder.rowLayout.setBackgroundColor(Color.TRANSPARENT);
            }

            // Hides the number line when the name is just the number, compared case-insensitively.
            if (displayName.equalsIgnoreCase(phoneNumber)) {
                holder.phoneNumberView.setVisibility(View.GONE);
            } else {
                holder.phoneNumberView.setVisibility(View.VISIBLE);
            }

            final Random rand = new Random(System.currentTimeMillis());
            holder.avatarView.setTag("R" + rand);

            long invoiceNumber = 0;

            // The key stays 0 when the number is invalid or parsing throws.
            if (StringUtils.isValidNumber(phoneNumber)) {
                try {
                    invoiceNumber = Long.parseLong(Session.getNumberKey(phoneNumber));
                } catch (final Exception ex) {
                }
            }

            // The name-based avatar is shown at once as a placeholder. It also replaces the shared
            // defaultAvatar, which onCreate only decodes while it is null.
            defaultAvatar = Session.createNameAvatar(displayName);
            holder.avatarView.setImageBitmap(defaultAvatar);

            // Known contacts get their photo loaded asynchronously into this avatar view. Others
            // get a photo looked up by number key right away, and the placeholder stays when none
            // is found.
            if (contactId > 1) {
                new ContactPhotoLoader(ConferenceUsersActivity.this, holder.avatarView).execute(contactId);
            } else {

                Bitmap bitmap = Session.loadPhotoByKey(ConferenceUsersActivity.this, invoiceNumber);
                bitmap = Session.formatAvatar(bitmap);

                if (bitmap != null) {
                    holder.avatarView.setImageBitmap(bitmap);
                }
            }

            return convertView;
        }
    };

    /**
     * Does nothing if no instance was created or the last one has been collected.
     */
    public static void closeActivity() {

        if (activityRef != null) {
            final ConferenceUsersActivity activity = activityRef.get();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * Passes null as the last argument to BulkContactCheckerTask. The override only calls super.
     */
    class FindUsersTask extends BulkContactCheckerTask {
        public FindUsersTask(final Activity activity, final boolean moveToMain, final boolean notifyOnError) {
            super(activity, moveToMain, notifyOnError, null);
        }

        @Override
        protected void stopRefreshAnimation() {
            super.stopRefreshAnimation();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Decodes and formats the default avatar only when no cached one exists.
        if (defaultAvatar == null) {
            defaultAvatar = BitmapFactory.decodeResource(this.getResources(), ResourceIds.DrawableRes.default_avatar);
            defaultAvatar = Session.formatAvatar(defaultAvatar);
        }

        errorText = this.getResources().getString(ResourceIds.StringRes.Error_Error);

        setContentView(ResourceIds.LayoutRes.conference_users);

        titleBar = findViewById(ResourceIds.IdRes.linearLayoutTitleBar);
        // Each new instance takes over the reference, so closeActivity and onDestroy act on the
        // newest one.
        activityRef = new WeakReference<ConferenceUsersActivity>(this);

        backButton = (Button) findViewById(ResourceIds.IdRes.buttonBack);
        findUsersButton = (Button) findViewById(ResourceIds.IdRes.buttonFindUsers);
        addUserButton = (Button) findViewById(ResourceIds.IdRes.buttonAddUser);

        participantsList = (ListView) findViewById(ResourceIds.IdRes.listViewParticipants);
        participantsList.requestFocus();
        dummyEditText = (EditText) findViewById(ResourceIds.IdRes.editTextDummy);

        // Copies the contacts, so the adapter's list does not share structure with
        // ConferenceSupport's collection.
        final ArrayList<Contact> contacts = new ArrayList<Contact>(ConferenceSupport.getContacts());

        final ConferenceUsersAdapter adapter = new ConferenceUsersActivity.ConferenceUsersAdapter(this, contacts);
        participantsList.setAdapter(adapter);

        backButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }

        });

        findUsersButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Creates a new task on each click; both flags are set to true here.
                new FindUsersTask(ConferenceUsersActivity.this, true, true).Execute();
            }

        });

    }

    @Override
    public void onPause() {
        // Asks for the soft keyboard to stay hidden when the window gets focus again.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Only the most recent instance clears the shared view references.
        if (activityRef != null && activityRef.get() == this) {
            // When an older instance is destroyed after a newer one's onCreate, this block is
            // skipped, so the newer instance keeps its views.
            backButton = null;
            findUsersButton = null;
            addUserButton = null;
            titleBar = null;
            participantsList = null;
            dummyEditText = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read whether this is a line call

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without the extra, isLineCall keeps the value from a previous instance, or false if
            // none ever set it.
            if (getIntent().hasExtra("ExtraIsLineCall")) {
                isLineCall = extras.getBoolean("ExtraIsLineCall");
            }
        }

        // The listener is set again on every resume. Because the dialog reads isLineCall at click
        // time, it gets the value read just above.
        addUserButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final ConferenceAddDialog dialog = new ConferenceAddDialog(ConferenceUsersActivity.this, isLineCall);
                dialog.setCancelable(true);
                dialog.show3();

            }

        });
    }

}
