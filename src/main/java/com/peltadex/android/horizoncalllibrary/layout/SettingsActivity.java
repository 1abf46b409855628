/*
 * Drives the account and settings screen: it shows registration status, caller IDs, message count,
 * balance and version, lets the user change the profile picture and friendly name, flips the
 * online, sponsor and voicemail-box settings, and edits two echo settings. Views, colours and
 * strings sit in static fields filled by onCreate, along with the static instance, so static
 * methods such as UpdateScreen, LoadDetails and LoadStatus can refresh the most recently created
 * screen from other code. Status refreshes go through updateHandler on the main looper, which runs
 * LoadStatus at most once per five seconds. onResume binds the CallManager service and reloads
 * status and settings. onPause saves the echo fields, unbinds, and, if any profile item changed
 * since the last pause, asks Session to send metadata before clearing the change set.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncall.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.tasks.BulkContactCheckerTask;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogEntrySetFriendlyName;
import com.peltadex.android.horizoncalllibrary.dialog.GreetingRecorder;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.reply.AdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.reply.NodeRequest;
import com.peltadex.android.horizoncalllibrary.message.RequestType;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.peltadex.android.horizoncall.uploader.DataMessageUploader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Implements OnItemSelectedListener so the activity itself can be handed to the caller-ID spinner
 * in LoadStatus; onItemSelected then stores the chosen caller ID.
 */
public class SettingsActivity extends Activity implements OnItemSelectedListener
{
    private static final String logTag = SettingsActivity.class.getName();
    /**
     * Set in onCreate and read by the static methods, the navigation methods and CallerIDAdapter.
     * Before the first onCreate it is null, and LoadStatus then fails inside its try block and
     * only logs.
     */
    protected static SettingsActivity instance;

    /**
     * Records which profile items changed since the last pause. As an EnumSet it holds each
     * PendingChange value at most once. It is created in onCreate, filled by onActivityResult and
     * the friendly-name dialog, and tested and cleared in onPause.
     */
    private EnumSet<PendingChange> changedProfileInfo;
    /**
     * Request code passed to the image chooser; onActivityResult acts only on results carrying
     * this code.
     */
    protected static final int GET_PROFILE_PICTURE = 12302;
    public static final int MY_PROFILE_PICTURE = -200;
    /**
     * Bound to the main looper, so Runnables posted from background threads, as in ShowToast and
     * the voicemail toggle, touch views on the UI thread.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected int showMessageDuration = 2000;
    /**
     * Fallbacks SaveSettings stores when the matching field holds text that Integer.parseInt
     * rejects.
     */
    public static final int DefaultEchoTailLength = 800;
    public static final int DefaultEchoDelayBufferSize = 24;
    /**
     * Starts as a directly constructed CallManager. It is replaced by the bound service's instance
     * in onServiceConnected and set to null in onServiceDisconnected.
     */
    protected static CallManager callManagerService = new CallManager();
    /**
     * Backing list for CallerIDAdapter. LoadStatus rebuilds it, and onItemSelected reads it by
     * spinner position, so positions in the list and in the spinner must match.
     */
    protected static List<String> callerIDList = new ArrayList<String>();

    protected static final int LOCATION_SETTINGS_REQUEST = 12301;

    /**
     * Colour values read from resources in onCreate; SetHumanReadableStatus and LoadStatus use
     * them to tint the status text.
     */
    protected static int colourRegisteredRed;
    protected static int colourRegisteredGreen;
    protected static int colourRegisteredOrange;

    /**
     * Static view references assigned in onCreate, so static methods can reach them; after a
     * second onCreate they point at the newer screen's views.
     */
    protected static RelativeLayout tableRowMe;
    protected static RelativeLayout tableRowVoicemailBox;
    protected static RelativeLayout tableRowTopUp;
    protected static LinearLayout tableRowTopupDivider;
    protected static RelativeLayout tableRowBalance;
    protected static RelativeLayout tableRowRentNumber;
    protected static RelativeLayout tableRowHistory;
    protected static RelativeLayout tableRowRates;
    protected static RelativeLayout tableRowInvite;
    protected static RelativeLayout tableRowFeedback;
    protected static RelativeLayout tableRowSettings;
    protected static RelativeLayout tableRowShare;

    protected static TextView textViewShare;
    protected static TextView textViewUserExtension;
    protected static TextView textViewCountryCodeLabel;
    protected static TextView textViewUserExtensionLabel;
    protected Button buttonSync;
    protected ImageView imageViewProfilePicture;
    protected TextView textViewChosenFriendlyName;
    protected Button buttonFindUsers;
    protected Button buttonBack;
    protected LinearLayout linearLayoutBack;
    protected static TextView editTextServerIP;
    protected static EditText editTextEchoTailLength;
    protected static EditText editTextEchoDelayBufferSize;
    protected static TextView textViewLink;
    protected static TextView textViewUserStatus;
    protected static TextView textViewNewMessages;
    protected static TextView textViewCreditBalance;
    protected static TextView textViewVersion;
    protected static ToggleButton toggleButtonOnline;
    protected static ToggleButton toggleButtonShowSponsors;
    protected static ToggleButton toggleButtonVoicemailBox;

    protected static Spinner spinnerCallerIDs;

    /**
     * Resource strings copied into static fields during onCreate.
     */
    protected static String Text_Country_Code;
    protected static String Text_Country_Area_Code;
    protected static String Text_App_Number;

    protected static String LinkPageUrl;
    protected static String AccountPage;
    protected static String LinkPageDisplay;
    protected static String Error_Login;
    /**
     * The package versionName, read in onCreate and shown by LoadStatus.
     */
    protected static String version;

    /**
     * Guards bindService and unbindService so each bind is paired with one unbind across onResume
     * and onPause.
     */
    protected boolean isBound;

    /**
     * Resolves a file path for the picked image: it starts from the URI's own path, prefers
     * DateFormatter.getPathFromUri when that returns non-null, and on KitKat and later prefers
     * Session.GetKitKatPathFromURI when that returns non-null. The decoded bitmap is shown,
     * re-encoded as PNG and written as profile_picture.png in the image directory.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A result with null data is ignored, as is any other request code.
        if((requestCode == GET_PROFILE_PICTURE) && (data != null))
        {
            Uri selectedImageUri = data.getData();
            String fileManagerString = selectedImageUri.getPath();
            String selectedImagePath = DateFormatter.getPathFromUri(this, selectedImageUri);
            if(selectedImagePath == null)
            {
                // Falls back to the raw URI path when the helper cannot map the URI to a file
                // path.
                selectedImagePath = fileManagerString;
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                String kitKatImagePath = Session.GetKitKatPathFromURI(this, selectedImageUri);
                if(kitKatImagePath != null)
                {
                    selectedImagePath = kitKatImagePath;
                }
            }
            // The bitmap is shown before saving, so the view already has the new picture even if
            // the write below fails.
            Bitmap sendPicture = DataMessageUploader.DecodeBitmap(selectedImagePath, 50);
            imageViewProfilePicture.setImageBitmap(sendPicture);
            String imageFileName = "profile_picture.png";

            File currentFile = new File(StoragePaths.getImageDir(), imageFileName);
            // Removes any earlier profile picture so the write below starts from an empty file
            // name.
            if(currentFile.exists())
            {
                currentFile.delete();
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Encodes in memory first so StoragePaths.writeFile gets the full byte array in one
            // call.
            sendPicture.compress(Bitmap.CompressFormat.PNG, 100, stream);

            byte[] byteArray = stream.toByteArray();

            try
            {
                StoragePaths.writeFile(StoragePaths.getImageDir(), imageFileName, byteArray);
            }
            catch(Exception e)
            {
                Session.logMessage(logTag, "Error saving profile picture.", e);
                // Returning here skips marking the change, so onPause does not flag metadata for a
                // picture that was not saved.
                return;
            }

            // Marking the picture as changed makes onPause call Session.markMetaDataNeedsToBeSent.
            if(!changedProfileInfo.contains(PendingChange.ProfilePicture))
            {
                changedProfileInfo.add(PendingChange.ProfilePicture);
            }
        }
    }

    /**
     * Asks for any image through an ACTION_GET_CONTENT chooser. The chooser starts only when
     * MainActivity.CanHandleIntent approves the intent; otherwise the tap does nothing. The picked
     * image comes back to onActivityResult with GET_PROFILE_PICTURE.
     */
    public void GetProfilePicture(View view)
    {
        Intent selectPictureIntent = new Intent();
        selectPictureIntent.setType("image/*");
        selectPictureIntent.setAction(Intent.ACTION_GET_CONTENT);

        if(MainActivity.CanHandleIntent(selectPictureIntent))
        {
            startActivityForResult(Intent.createChooser(selectPictureIntent, AppStrings.Text_Profile_Picture), GET_PROFILE_PICTURE);
        }
    }

    /**
     * After the base dialog's Confirm, a non-empty friendlyName (a field of the base class) is
     * shown, stored under SettingKey.FriendlyName and marked as a pending change. A null or empty
     * name leaves the view, the setting and the change set as they were.
     */
    protected class SettingsAlertDialogEntrySetFriendlyName extends AlertDialogEntrySetFriendlyName
    {
        public SettingsAlertDialogEntrySetFriendlyName(Activity activity, String title, String message)
        {
            super(activity, title, message);
        }

        @Override
        public void Confirm()
        {
            super.Confirm();
            if(Strings.isNotNullAndNotEmpty(friendlyName))
            {
                textViewChosenFriendlyName.setText(String.valueOf(friendlyName));

                Settings2.setString(SettingKey.FriendlyName, friendlyName);

                if(!changedProfileInfo.contains(PendingChange.FriendlyName))
                {
                    changedProfileInfo.add(PendingChange.FriendlyName);
                }
            }
        }
    }

    /**
     * Opens the friendly-name dialog with an empty message; the Confirm override above does all
     * the saving.
     */
    public void GetFriendlyName(View view)
    {
        SettingsAlertDialogEntrySetFriendlyName alertDialogEntry = new SettingsAlertDialogEntrySetFriendlyName(this, AppStrings.Text_Friendly_Name, "");
        alertDialogEntry.Show();
    }

    /**
     * True only when the TrackingAllowed setting is on and the location service reports the
     * network or the GPS provider enabled. If the setting is off or the service is unavailable,
     * the result stays false.
     */
    protected boolean IsTrackingEnabled()
    {
        boolean tracking = false;

        if(Settings2.getBoolean(SettingKey.TrackingAllowed))
        {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if(locationManager != null)
            {
                boolean networkLocation = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if((networkLocation == true) || (gps == true))
                {
                    tracking = true;
                }
            }
        }
        return tracking;
    }

    /**
     * Binds before loading, then refills status and settings views each time the screen returns to
     * the foreground, so values changed elsewhere appear.
     */
    protected void onResume()
    {
        super.onResume();

        bindService();

        LoadStatus();
        LoadSettings();
    }

    /**
     * Saves the echo fields and unbinds first, then turns any recorded profile change into one
     * metadata-send request for Session. Any exception is logged.
     */
    protected void onPause()
    {
        try
        {
            SaveSettings();
            unbindService();

            // One or more pending items is enough. A picture change and a name change together
            // still give one markMetaDataNeedsToBeSent call.
            boolean modifiedProfileInfo = changedProfileInfo.size() > 0;

            if(modifiedProfileInfo)
            {
                Session.markMetaDataNeedsToBeSent();
            }

            // Clearing means the next visit starts with an empty change set and does not flag old
            // changes again.
            changedProfileInfo.clear();

            super.onPause();
        }
        catch(Exception eP)
        {
            Session.logMessage(logTag, "Error Pausing Settings.", eP);
        }
    }

    /**
     * Each time the screen is created, it clears RegisterRefreshCompleted and triggers
     * re-registration, then finds views, wires click handlers and loads details. The whole body
     * sits in one try block, so a failure at any step is logged, and the steps after it do not
     * run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            // Created before anything that can touch it; onActivityResult, the name dialog and
            // onPause all rely on a non-null set.
            changedProfileInfo = EnumSet.noneOf(PendingChange.class);
            // The completion flag is cleared before the trigger, the same pair the sync button and
            // ToggleDoNotDisturb use.
            Settings2.setBoolean(SettingKey.RegisterRefreshCompleted, false);
            MainActivity.triggerReregistration();
            // Set before any listener or static method that reads instance can run.
            instance = this;
            setContentView(R.layout.settings);

            tableRowMe = (RelativeLayout) findViewById(R.id.tableRowMe);
            tableRowVoicemailBox = (RelativeLayout) findViewById(R.id.tableRowVoicemailBox);
            tableRowTopUp = (RelativeLayout) findViewById(R.id.tableRowTopUp);
            tableRowTopupDivider = (LinearLayout) findViewById(R.id.tableRowTopupDivider);
            tableRowBalance = (RelativeLayout) findViewById(R.id.tableRowBalance);
            // Non-prepaid accounts hide the top-up row, its divider and the balance row.
            boolean isPrepaid = ServerHub.userInfo.isPrepaid;
            if(!isPrepaid)
            {
                tableRowTopUp.setVisibility(View.GONE);
                tableRowTopupDivider.setVisibility(View.GONE);
                tableRowBalance.setVisibility(View.GONE);
            }
            // The voicemail-box row is hidden unless the AllowVoicemailBoxFeature setting is on.
            boolean voicemailBoxFeatureAllowed = Settings2.getBoolean(SettingKey.AllowVoicemailBoxFeature);
            if(!voicemailBoxFeatureAllowed)
            {
                tableRowVoicemailBox.setVisibility(View.GONE);
            }
            tableRowRentNumber = (RelativeLayout) findViewById(R.id.tableRowRentNumber);
            tableRowHistory = (RelativeLayout) findViewById(R.id.tableRowHistory);
            tableRowRates = (RelativeLayout) findViewById(R.id.tableRowRates);
            tableRowInvite = (RelativeLayout) findViewById(R.id.tableRowInvite);
            tableRowFeedback = (RelativeLayout) findViewById(R.id.tableRowFeedback);
            tableRowSettings = (RelativeLayout) findViewById(R.id.tableRowSettings);
            tableRowShare = (RelativeLayout) findViewById(R.id.tableRowShare);
            textViewShare = (TextView) findViewById(R.id.textViewShare);
            imageViewProfilePicture = (ImageView) findViewById(R.id.imageViewProfilePicture);
            textViewChosenFriendlyName = (TextView) findViewById(R.id.textViewChosenFriendlyName);
            String friendlyName = Settings2.getString(SettingKey.FriendlyName);

            // A null or empty stored name shows as an empty label.
            textViewChosenFriendlyName.setText(Strings.isNotNullAndNotEmpty(friendlyName) ? friendlyName : "");
            Bitmap myProfilePicture = Session.LoadProfilePhoto(this, MY_PROFILE_PICTURE);
            // The layout's default image stays when no stored photo loads.
            if(myProfilePicture != null)
            {
                imageViewProfilePicture.setImageBitmap(myProfilePicture);
            }

            // The picture and the name row call their handlers here (the app's settings share the layout)
            imageViewProfilePicture.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    GetProfilePicture(v);
                }
            });
            findViewById(R.id.relativeLayoutFriendlyName).setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    GetFriendlyName(v);
                }
            });

            // The share label's layout text is passed through Session.ReplaceAppName before
            // display.
            String shareText = textViewShare.getText().toString();
            shareText = Session.ReplaceAppName(shareText);
            textViewShare.setText(shareText);

            // Passes the static instance, not this; the two are the same object while this is the
            // most recently created settings screen.
            tableRowMe.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    MainActivity.ShowMyAccount(instance);
                }
            });

            tableRowTopUp.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CreditTopUp(v);
                }
            });

            tableRowRentNumber.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ShowRentNumberPage();
                }
            });

            tableRowHistory.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ShowHistoryPage();
                }
            });

            tableRowRates.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ShowRatesPage();
                }
            });

            tableRowInvite.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ShowInvitePage();
                }
            });

            tableRowFeedback.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ShowFeedbackPage();
                }
            });

            tableRowSettings.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ShowMore(v);
                }
            });

            tableRowShare.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ShowSharePage();
                }
            });

            buttonSync = (Button) findViewById(R.id.buttonSync);
            textViewCountryCodeLabel = (TextView) findViewById(R.id.textViewCountryCodeLabel);
            // Shows the server address in a field that is disabled further down, so the user
            // cannot edit it.
            editTextServerIP = (TextView) findViewById(R.id.editTextServerIp);
            editTextEchoTailLength = (EditText) findViewById(R.id.editTextEchoTailLength);
            editTextEchoDelayBufferSize = (EditText) findViewById(R.id.editTextEchoDelayBufferSize);
            textViewUserExtension = (TextView) findViewById(R.id.textViewUserExtension);
            textViewUserStatus = (TextView) findViewById(R.id.textViewUserStatus);
            spinnerCallerIDs = (Spinner) findViewById(R.id.spinnerCallerIDs);
            textViewNewMessages = (TextView) findViewById(R.id.textViewNewMessages);
            textViewCreditBalance = (TextView) findViewById(R.id.textViewCreditBalance);

            // Colours and strings are cached in static fields so static methods can use them
            // without a Context.
            Resources resources = getResources();
            colourRegisteredGreen = resources.getColor(R.color.RegisteredGreen);
            colourRegisteredOrange = resources.getColor(R.color.RegisteredOrange);
            colourRegisteredRed = resources.getColor(R.color.RegisteredRed);
            LinkPageDisplay = resources.getString(R.string.link_page_display);
            LinkPageUrl = resources.getString(R.string.link_page_url);
            AccountPage = resources.getString(R.string.account_page);
            Text_Country_Code = resources.getString(R.string.Text_Country_Code);
            Text_Country_Area_Code = resources.getString(R.string.Text_Country_Area_Code);
            Error_Login = getString(R.string.Error_Login);

            // Manual sync repeats the create-time sequence: clear the completion flag, then
            // trigger re-registration.
            buttonSync.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Settings2.setBoolean(SettingKey.RegisterRefreshCompleted, false);
                    MainActivity.triggerReregistration();
                }
            });

            buttonBack = (Button) findViewById(R.id.buttonBack);
            buttonBack.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });

            buttonFindUsers = (Button) findViewById(R.id.buttonFindUsers);
            buttonFindUsers.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    FindFriends(v);
                }
            });

            editTextServerIP.setEnabled(false);

            linearLayoutBack = (LinearLayout) findViewById(R.id.linearLayoutBack);

            textViewVersion = (TextView) findViewById(R.id.textViewVersion);

            // The extension label text is passed through Session.ReplaceAppName before use.
            Text_App_Number = resources.getString(R.string.Text_App_Number);
            Text_App_Number = Session.ReplaceAppName(Text_App_Number);
            textViewLink = (TextView) findViewById(R.id.textViewLink);
            textViewUserExtensionLabel = (TextView) findViewById(R.id.textViewUserExtensionLabel);
            textViewUserExtensionLabel.setText(Text_App_Number);

            // The back strip and the back button both just finish the activity.
            linearLayoutBack.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });

            textViewLink.setText(LinkPageDisplay);
            // Opens LinkPageUrl inside this activity through OpenBrowser, replacing the settings
            // layout.
            textViewLink.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    OpenBrowser(LinkPageUrl);
                }
            });

            toggleButtonOnline = (ToggleButton) findViewById(R.id.toggleButtonOnline);
            // A ToggleButton flips its checked state before calling the click listener, so
            // ToggleDoNotDisturb reads the new state.
            toggleButtonOnline.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TryToggleDoNotDisturb();
                }
            });

            toggleButtonShowSponsors = (ToggleButton) findViewById(R.id.toggleButtonShowSponsors);
            // Flips the stored setting instead of reading the button. The two stay matched because
            // LoadSettings sets the button from the setting on each resume.
            toggleButtonShowSponsors.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    boolean currentSetting = Settings2.getBoolean(SettingKey.ShowSponsorOffers);
                    Settings2.setBoolean(SettingKey.ShowSponsorOffers, !currentSetting);
                }
            });

            toggleButtonVoicemailBox = (ToggleButton) findViewById(R.id.toggleButtonVoicemailBox);
            // Flips the preference at once, then sends the server request in the background. If
            // the server rejects the change, the flip is undone, and the UI is updated on the main
            // thread.
            toggleButtonVoicemailBox.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    boolean currentSetting = Settings2.getBoolean(SettingKey.VoicemailBoxFeatureEnabled);
                    Settings2.setBoolean(SettingKey.VoicemailBoxFeatureEnabled, !currentSetting);
                    // A single-thread executor runs the submitted tasks one after another in
                    // submission order, which the Runnable below depends on.
                    ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                    Callable<ReplyStatus> toggleVoicemailTask = new Callable<ReplyStatus>()
                    {
                        @Override
                        public ReplyStatus call() throws Exception
                        {
                            ReplyStatus status = null;
                            // The request is sent synchronously on the executor thread, so its
                            // result can be checked right after send returns.
                            AdminNodeRequest enableVoicemailBoxRequest = new AdminNodeRequest(RequestType.ToggleVoicemailBoxEnabled);
                            enableVoicemailBoxRequest.send();
                            // A null result counts as a failure just like an Error status.
                            if(enableVoicemailBoxRequest.getResult() == null || enableVoicemailBoxRequest.getResult().getStatus() == ReplyStatus.Error)
                            {
                                // Revert the local setting when the server rejected the toggle
                                boolean currentSetting = Settings2.getBoolean(SettingKey.VoicemailBoxFeatureEnabled);
                                Settings2.setBoolean(SettingKey.VoicemailBoxFeatureEnabled, !currentSetting);
                                status = ReplyStatus.Error;
                            }
                            else
                            {
                                status = ReplyStatus.OK;
                            }
                            return status;
                        }
                    };
                    // The Future carries the OK or Error result to the UI step.
                    final Future<ReplyStatus> future = executor.submit(toggleVoicemailTask);
                    // Runs on the executor after the request task, then hands the UI work to the
                    // main thread, so the click handler does not wait on the network.
                    executor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        // The request task has finished before this runs, so
                                        // the button and dialog below always reflect the final
                                        // preference value.
                                        ReplyStatus result = future.get();
                                        if(result != ReplyStatus.Error)
                                        {
                                            // On success the user status becomes 200, which
                                            // SetHumanReadableStatus shows as registered in green.
                                            ServerHub.userInfo.SetUserStatus(200);
                                        }
                                        boolean voicemailBoxEnabled = Settings2.getBoolean(SettingKey.VoicemailBoxFeatureEnabled);
                                        toggleButtonVoicemailBox.setChecked(voicemailBoxEnabled);
                                        // The greeting recorder opens only when the feature ends
                                        // up enabled after any revert.
                                        if(voicemailBoxEnabled)
                                        {
                                            GreetingRecorder dialog = new GreetingRecorder(instance, AppStrings.Text_Record_Greeting, AppStrings.Text_Record_New_Greeting);
                                            dialog.show3();
                                        }

                                    }
                                    catch(Exception ex)
                                    {
                                        Session.logMessage(logTag, "Exception enabling voicemail box. ", ex);
                                    }
                                }
                            });
                        }
                    });
                    // Shutdown lets both queued tasks finish, and the thread then ends; no further
                    // tasks are accepted.
                    executor.shutdown();
                }
            });

            // Initial button state comes from the stored preference.
            boolean voicemailBoxEnabled = Settings2.getBoolean(SettingKey.VoicemailBoxFeatureEnabled);
            toggleButtonVoicemailBox.setChecked(voicemailBoxEnabled);

            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;

            // Queues the first status refresh through updateHandler.
            LoadDetails();
        }
        catch(Exception eC)
        {
            Session.logMessage(logTag, "Error creating SettingsActivity.", eC);
        }
    }

    /**
     * Swaps the static callManagerService for the running service's instance via its LocalBinder,
     * and sets it to null if the service goes away.
     */
    ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            callManagerService = ((CallManager.LocalBinder) service).getService();
            Session.logMessage(logTag, "Call Service Connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            callManagerService = null;
            Session.logMessage(logTag, "Call Service has Crashed.");
        }
    };

    /**
     * Copies a status string from msg.obj into the status view. The cast and setText are inside
     * try, so a non-string object or a missing view is only logged.
     */
    protected static final Handler statusHandler = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message msg)
        {
            try
            {
                String newStatus = (String) msg.obj;
                textViewUserStatus.setText(newStatus);
            }
            catch(Exception eP)
            {
                Session.logMessage(logTag, "UpdateScreen from handler failed.", eP);
            }
        }
    };

    // Reloads the status at most once per update period
    static final Handler updateHandler = new Handler(Looper.getMainLooper())
    {
        // Minimum gap, in milliseconds, between two LoadStatus runs.
        private static final long UPDATE_PERIOD = 5000L;
        private long nextUpdateTime = 0;

        public void handleMessage(Message msg)
        {
            // On the first message the next time is set one millisecond in the past, so the first
            // refresh always runs. Example: now is 10000, so the next time is 9999 and the load
            // runs, and the next time becomes 15000. A message at 12000 is dropped and one at
            // 15001 loads.
            if(nextUpdateTime == 0)
            {
                nextUpdateTime = new Date().getTime() - 1;
            }
            long currentTime = new Date().getTime();
            if(currentTime > nextUpdateTime)
            {
                // While a NodeRequest is running, the message is dropped without rescheduling, and
                // the next refresh waits for a later message.
                if(!NodeRequest.isRunning())
                {
                    LoadStatus();
                    nextUpdateTime = currentTime + UPDATE_PERIOD;
                }
            }
        }
    };

    /**
     * Calls handleMessage directly, so the text is set at once on the calling thread rather than
     * queued. Nothing happens before onCreate has found the status view.
     */
    private static void UpdateStatus(String statusText)
    {
        try
        {
            Message tempMessage = new Message();
            tempMessage.obj = statusText;
            if(textViewUserStatus != null)
            {
                statusHandler.handleMessage(tempMessage);
            }
        }
        catch(Exception eU)
        {
            Session.logMessage(logTag, "Exception UpdatingStatus.", eU);
        }
    }

    /**
     * Queues an empty message so LoadStatus runs on the main looper under the five-second limit.
     * Nothing is queued before onCreate has found the status view.
     */
    public static void UpdateScreen()
    {
        try
        {
            if((textViewUserStatus != null) && (updateHandler != null))
            {
                Message tempMessage = new Message();
                updateHandler.sendMessage(tempMessage);
            }
        }
        catch(Exception eP)
        {
            Session.logMessage(logTag, "Exception updating screen.", eP);
        }
    }

    /**
     * Uses the static instance as the Toast context.
     */
    public static void ShowMessageWithOk(String message)
    {
        Toast.makeText(instance, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Writes the readable status, then, unless the status is -99, fills the extension, caller-ID
     * spinner, message count, balance and version. For -99 the status text keeps its registered
     * wording but is recoloured red, and the other fields keep their previous values.
     */
    private static void LoadStatus()
    {
        try
        {
            textViewUserStatus.setText(SetHumanReadableStatus());

            if(ServerHub.userInfo.GetUserStatus() != -99)
            {
                textViewUserExtension.setText("+" + ServerHub.userInfo.GetUserExt());

                // The list is cleared and rebuilt on every call, so the adapter below always sees
                // the current DID list.
                callerIDList.clear();

                // The stored UserCID is matched as text against each DID. Example: UserCID 4412
                // and the list ["100","4412"] select index 1. With no match the index stays 0.
                long id = Settings2.getLong(SettingKey.UserCID);
                String defaultCallerID = String.valueOf(id);
                int callerIndex = 0;
                List<String> callerIDs = ServerHub.userInfo.GetUserDIDList();
                if(callerIDs.size() > 0)
                {
                    for(int i = 0; i < callerIDs.size(); i++)
                    {
                        String cid = callerIDs.get(i);
                        callerIDList.add(cid);
                        if(defaultCallerID.equalsIgnoreCase(cid))
                        {
                            callerIndex = i;
                        }
                    }
                }
                else
                {
                    // With an empty DID list the spinner offers a single entry, the stored
                    // UserExt.
                    callerIDList.add(String.valueOf(Settings2.getLong(SettingKey.UserExt)));
                }

                // A fresh adapter is built each time; instance.new is needed because
                // CallerIDAdapter is an inner class and this method is static.
                CallerIDAdapter callerIDAdapter = instance.new CallerIDAdapter();
                spinnerCallerIDs.setAdapter(callerIDAdapter);
                spinnerCallerIDs.setSelection(callerIndex);
                spinnerCallerIDs.setOnItemSelectedListener(instance);

                textViewNewMessages.setText(String.valueOf(ServerHub.userInfo.GetMessageCount()));

                String balance = ServerHub.userInfo.GetCreditDisplay();
                textViewCreditBalance.setText(balance);

                textViewVersion.setText(version);
            }
            else
            {
                textViewUserStatus.setTextColor(colourRegisteredRed);
            }
        }
        catch(Exception eL)
        {
            Session.logMessage(logTag, "Unable to update screen.", eL);
        }
    }

    /**
     * Does nothing while a call is in progress. When offline it only sets the local user status to
     * 1. When online it runs ToggleDoNotDisturb on a new thread, so the re-registration work does
     * not run on the UI thread.
     */
    public void TryToggleDoNotDisturb()
    {
        if(Session.IsCallInProgress() == false)
        {
            if(Session.IsOnline() == false)
            {
                ServerHub.userInfo.SetUserStatus(1);
            }
            else
            {
                try
                {
                    Thread registerThread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                ToggleDoNotDisturb();
                            }
                            catch(Exception eR)
                            {
                                Session.logMessage(logTag, "TryRegister", eR);
                            }
                        }
                    });
                    registerThread.start();
                }
                catch(Exception eR)
                {
                    Session.logMessage(logTag, "TryRegister", eR);
                }
            }
        }
    }

    /**
     * Checked means online: DoNotDisturb becomes false and the user status is set to 1. Unchecked
     * sets DoNotDisturb to true. Both paths clear RegisterRefreshCompleted, trigger
     * re-registration and queue a status refresh.
     */
    public void ToggleDoNotDisturb()
    {
        try
        {
            if(toggleButtonOnline.isChecked())
            {
                Settings2.setBoolean(SettingKey.DoNotDisturb, false);
                ServerHub.userInfo.SetUserStatus(1);
                Settings2.setBoolean(SettingKey.RegisterRefreshCompleted, false);
                MainActivity.triggerReregistration();
            }
            else
            {
                Settings2.setBoolean(SettingKey.DoNotDisturb, true);
                Settings2.setBoolean(SettingKey.RegisterRefreshCompleted, false);
                MainActivity.triggerReregistration();
            }
            LoadDetails();
        }
        catch(Exception eT)
        {
            Session.logMessage(logTag, "ToggleDoNotDisturb", eT);
        }
    }

    /**
     * Maps the user status code to display text and sets the status view's colour as a side
     * effect. Codes 200, -99 and -56 give green "registered". Code -6 gives red no-DNS text. Code
     * 1 gives the active text in red. The other listed codes give red "not registered". An
     * unlisted code, such as 42, returns "42" and leaves the colour unchanged.
     */
    private static String SetHumanReadableStatus()
    {
        String statusText = "";
        int connectionStatus = ServerHub.userInfo.GetUserStatus();
        switch(connectionStatus)
        {
        case 0:
            textViewUserStatus.setTextColor(colourRegisteredRed);
            statusText = AppStrings.Text_Not_Registered;
            break;
        case 1:
            textViewUserStatus.setTextColor(colourRegisteredRed);
            statusText = AppStrings.Text_Active;
            break;
        case 2:
            textViewUserStatus.setTextColor(colourRegisteredRed);
            statusText = AppStrings.Text_Not_Registered;
            break;
        case 3:
            textViewUserStatus.setTextColor(colourRegisteredRed);
            statusText = AppStrings.Text_Not_Registered;
            break;
        case 200:
            textViewUserStatus.setTextColor(colourRegisteredGreen);
            statusText = AppStrings.Text_Registered;
            break;
        case 255:
            textViewUserStatus.setTextColor(colourRegisteredRed);
            statusText = AppStrings.Text_Not_Registered;
            break;
        case -99:
            textViewUserStatus.setTextColor(colourRegisteredGreen);
            statusText = AppStrings.Text_Registered;
            break;
        case -56:
            textViewUserStatus.setTextColor(colourRegisteredGreen);
            statusText = AppStrings.Text_Registered;
            break;
        case -3:
            textViewUserStatus.setTextColor(colourRegisteredRed);
            statusText = AppStrings.Text_Not_Registered;
            break;
        case -2:
            textViewUserStatus.setTextColor(colourRegisteredRed);
            statusText = AppStrings.Text_Not_Registered;
            break;
        case -1:
            textViewUserStatus.setTextColor(colourRegisteredRed);
            statusText = AppStrings.Text_Not_Registered;
            break;
        case -6:
            textViewUserStatus.setTextColor(colourRegisteredRed);
            statusText = AppStrings.Text_No_DNS;
            break;
        default:
            return String.valueOf(connectionStatus);
        }
        return statusText;
    }

    public void EnterToken(View v)
    {
    }

    /**
     * Starts a BulkContactCheckerTask for this activity with an empty argument array.
     */
    public void FindFriends(View v)
    {
        BulkContactCheckerTask bulkContactCheckerTask = new BulkContactCheckerTask(this, true, true, null);
        bulkContactCheckerTask.Execute(new String[] {});
    }

    protected boolean IsNullOrEmpty(String S)
    {
        return Strings.isNullOrEmpty(S);
    }

    /**
     * True when either the stored extension or the stored PIN is 0. Example: extension 5551234
     * with PIN 0 gives true.
     */
    public static boolean HasNoSettings()
    {
        long userExt = Settings2.getLong(SettingKey.UserExt);
        long userPIN = Settings2.getLong(SettingKey.UserPIN);
        return(userExt == 0) || (userPIN == 0);
    }

    /**
     * Fills the echo fields from stored ints. The online toggle is the inverse of DoNotDisturb,
     * matching how ToggleDoNotDisturb writes it.
     */
    protected void LoadSettings()
    {
        try
        {
            editTextEchoTailLength.setText(String.valueOf(Settings2.getInt(SettingKey.EchoTailLength)));
            editTextEchoDelayBufferSize.setText(String.valueOf(Settings2.getInt(SettingKey.EchoDelayBufferSize)));

            boolean showSponsors = Settings2.getBoolean(SettingKey.ShowSponsorOffers);

            boolean isOnline = !Settings2.getBoolean(SettingKey.DoNotDisturb);
            toggleButtonOnline.setChecked(isOnline);
            toggleButtonShowSponsors.setChecked(showSponsors);
        }
        catch(Exception eL)
        {
            Session.logMessage(logTag, "Exception loading advanced settings", eL);
        }
    }

    /**
     * Skipped entirely during a call, so values typed then are not saved on that pause. For each
     * field, a positive integer is stored, zero or a negative number leaves the old setting, and
     * text parseInt rejects, empty included, stores the default. Example: "1200" stores 1200, "0"
     * changes nothing, "abc" stores 800.
     */
    private void SaveSettings()
    {
        if(Session.IsCallInProgress() == false)
        {
            int echoTailLength = DefaultEchoTailLength;
            try
            {
                String enteredEchoTailLength = editTextEchoTailLength.getText().toString();
                echoTailLength = Integer.parseInt(enteredEchoTailLength);
                if(echoTailLength > 0)
                {
                    Settings2.setInt(SettingKey.EchoTailLength, echoTailLength);
                }
            }
            catch(NumberFormatException ePe)
            {
                Settings2.setInt(SettingKey.EchoTailLength, DefaultEchoTailLength);
            }

            int delayBufferLength = DefaultEchoDelayBufferSize;
            try
            {
                String enteredDelayBufferLength = editTextEchoDelayBufferSize.getText().toString();
                delayBufferLength = Integer.parseInt(enteredDelayBufferLength);
                if(delayBufferLength > 0)
                {
                    Settings2.setInt(SettingKey.EchoDelayBufferSize, delayBufferLength);
                }
            }
            catch(NumberFormatException ePe)
            {
                Settings2.setInt(SettingKey.EchoDelayBufferSize, DefaultEchoDelayBufferSize);
            }
        }
    }

    /**
     * Saves, reports RESULT_OK with an empty intent and finishes; onPause then runs SaveSettings
     * once more.
     */
    public void SaveSettingsButtonClick(View v)
    {
        SaveSettings();
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Appends the stored UserExt and UserPIN as the cli and pin query parameters of AccountPage
     * and opens the result in OpenBrowser.
     */
    public void ViewCustomerAccount()
    {
        long number = Settings2.getLong(SettingKey.UserExt);
        long pin = Settings2.getLong(SettingKey.UserPIN);
        String accountUrl = AccountPage + "?cli=" + number + "&pin=" + pin;
        OpenBrowser(accountUrl);
    }

    /**
     * Replaces the whole content view with a new WebView with JavaScript enabled. The settings
     * layout is no longer on screen, while the static fields still refer to its views. Load errors
     * appear as a short toast with the error code and description.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void OpenBrowser(String url)
    {
        final Activity activity = this;
        WebView webview = new WebView(this);
        setContentView(webview);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebChromeClient(new WebChromeClient()
        {
            public void onProgressChanged(WebView view, int progress)
            {
                activity.setProgress(progress * 1000);
            }
        });
        webview.setWebViewClient(new WebViewClient()
        {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                Toast.makeText(activity, "Error " + errorCode + " : " + description, Toast.LENGTH_SHORT).show();
            }
        });
        webview.loadUrl(url);
    }

    /**
     * Static entry point so code outside this activity, and ToggleDoNotDisturb, can queue a
     * throttled status refresh.
     */
    public static void LoadDetails()
    {
        try
        {
            UpdateScreen();
        }
        catch(Exception eL)
        {
            Session.logMessage(logTag, "LoadDetails", eL);
        }
    }

    /**
     * Starts the top-up screen using the clicked view's context.
     */
    public void CreditTopUp(View v)
    {
        Intent settingsActivity = new Intent(v.getContext(), SelectTopUpActivity.class);
        startActivity(settingsActivity);
    }

    /**
     * Starts MoreActivity using the clicked view's context.
     */
    public void ShowMore(View v)
    {
        Intent settingsActivity = new Intent(v.getContext(), MoreActivity.class);
        startActivity(settingsActivity);
    }

    /**
     * The page methods here pass the static instance to MainActivity, not this.
     */
    public void ShowRentNumberPage()
    {
        MainActivity.ShowRentNumberPage(instance);
    }

    public void ShowHistoryPage()
    {
        MainActivity.ShowHistoryPage(instance);
    }

    public void ShowRatesPage()
    {
        MainActivity.ShowRatesPage(instance);
    }

    public void ShowInvitePage()
    {
        MainActivity.ShowInvitePage(instance);
    }

    public void ShowFeedbackPage()
    {
        MainActivity.ShowFeedbackPage(instance);
    }

    public void ShowSharePage()
    {
        MainActivity.ShowSharePage(instance);
    }

    /**
     * Posts to the main-thread handler, so callers on any thread can show a toast.
     */
    public void ShowToast(String msg)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), msg, showMessageDuration).show();
            }

        });
    }

    /**
     * Calls Context.bindService with BIND_AUTO_CREATE, which creates the CallManager service if it
     * is not running. The isBound check stops repeated onResume calls from binding twice.
     */
    void bindService()
    {
        if(isBound == false)
        {
            bindService(new Intent(this, CallManager.class), connection, Context.BIND_AUTO_CREATE);
            isBound = true;
        }
    }

    /**
     * Unbinds only when a bind was made, so onPause without a prior bind does nothing.
     */
    void unbindService()
    {
        if(isBound)
        {
            unbindService(connection);
            isBound = false;
        }
    }

    /**
     * Reads the static callerIDList on every call instead of holding a copy, so the list and
     * adapter must be replaced together, as LoadStatus does.
     */
    public class CallerIDAdapter extends BaseAdapter implements SpinnerAdapter
    {
        protected Activity activity;

        /**
         * Takes the activity from the static instance and uses it only to get a LayoutInflater.
         */
        public CallerIDAdapter()
        {
            activity = SettingsActivity.instance;
        }

        @Override
        public int getCount()
        {
            return callerIDList.size();

        }

        @Override
        public Object getItem(int position)
        {
            return callerIDList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses the recycled row when given one and inflates spinner_caller_ids only when
            // convertView is null.
            View view = convertView;

            if(view == null)
            {
                LayoutInflater inflater = activity.getLayoutInflater();
                view = inflater.inflate(R.layout.spinner_caller_ids, null);
            }

            TextView textViewCallerID = (TextView) view.findViewById(R.id.textViewCallerId);
            String id = callerIDList.get(position);

            textViewCallerID.setText(id);

            return view;
        }

    }

    /**
     * Parses the chosen entry as a long and stores it as UserCID, which LoadStatus uses to
     * preselect that entry next time. An entry that is not a number is ignored, and the stored
     * caller ID stays as it was.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {
            String selectedCallerID = callerIDList.get(position);
            Long cid = Long.parseLong(selectedCallerID);
            Settings2.setLong(SettingKey.UserCID, cid);
        }
        catch(NumberFormatException e)
        {

        }
    }

    /**
     * Clearing the selection leaves the stored caller ID unchanged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
}
