/*
 * Builds the account and settings screen: onCreateView inflates the layout, stores most views in
 * static fields, shows or hides rows from flags in Settings2 and AppSettings.current, and wires
 * clicks to dialogs, activities and server requests. The static methods (updateScreen through
 * screenUpdateHandler, refreshStatus, clearBadge, updateNewItemBadges) redraw those views, so they
 * do real work only after onCreateView has filled the fields. onResume binds the CallManager
 * service, asks for a registration refresh and redraws balances, expiry countdowns and the caller
 * id spinner from stored settings. onPause writes the echo fields back, unbinds the service and
 * saves the profile when pendingChanges is non-empty. Picked files, picked pictures and crop
 * output come back through onActivityResult, keyed by request code.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.manager.AppSettings;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncalllibrary.feature.MessageType;
import com.peltadex.android.horizoncalllibrary.upload.BitmapLoader;
import com.peltadex.android.horizoncalllibrary.message.AnalyticsEvent;
import com.peltadex.android.horizoncalllibrary.message.RequestType;
import com.peltadex.android.horizoncalllibrary.callerid.CallerIdNumbers;
import com.peltadex.android.horizoncalllibrary.util.PinHasher;
import com.peltadex.android.horizoncalllibrary.reply.AdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.reply.NodeRequest;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.peltadex.android.horizoncalllibrary.tasks.BulkContactCheckerTask;
import com.peltadex.android.horizoncalllibrary.tasks.LocationAwareTask;
import com.peltadex.android.horizoncalllibrary.tasks.RegistrationTask;
import com.peltadex.android.horizoncalllibrary.dialog.BaseDialog;
import com.peltadex.android.horizoncalllibrary.dialog.GreetingRecorder;
import com.peltadex.android.horizoncalllibrary.dialog.LongEntryDialog;
import com.peltadex.android.horizoncalllibrary.dialog.OkDialog;
import com.peltadex.android.horizoncalllibrary.dialog.RecordMessageDialog;
import com.peltadex.android.horizoncalllibrary.dialog.UsernameEntryDialog;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The fragment is also the AdapterView listener through onItemSelected below, but the caller id
 * spinner gets the anonymous listener that updateScreen installs.
 */
public class SettingsFragment extends Fragment implements AdapterView.OnItemSelectedListener
{
    /**
     * The full class name is used as the tag for every Session.logError and Session.logDebug call
     * in this class.
     */
    private static final String logTag = SettingsFragment.class.getName();
    /**
     * Stays null until onCreateView creates it empty. The friendly name dialog and both profile
     * picture branches of onActivityResult add to it. onPause saves the profile only when it holds
     * something, then clears it. An EnumSet keeps at most one entry per change kind.
     */
    private EnumSet<PendingChange> pendingChanges;
    /**
     * Pairs bindCallService with unbindCallService, so a second onResume does not bind twice and
     * onPause does not unbind something that was never bound. It is per instance, unlike the
     * static callManager.
     */
    protected boolean serviceBound;
    /**
     * Starts as a plain CallManager object. callServiceConnection replaces it with the bound
     * service's instance on connect and sets it to null on disconnect, so code reading it must
     * allow for null once a disconnect has happened.
     */
    protected static CallManager callManager = new CallManager();
    /**
     * Shared by updateScreen, CallerIdAdapter and both onItemSelected handlers. Spinner positions
     * index straight into it, so it has to be rebuilt before the adapter is set or the spinner is
     * read.
     */
    protected static List<String> callerIds = new ArrayList<String>();
    /**
     * Gates showTopUpTutorial in onResume. It is set false when the tutorial opens and back to
     * true ten seconds later, so quick pause and resume cycles do not reopen it. Being static, it
     * outlives a recreated fragment.
     */
    protected static boolean topUpReminderEnabled = true;
    /**
     * Sets chosenMediaText from the stored ChosenCustomProgressMedia path through shortFileName.
     * refreshStatus calls handleMessage directly, so the update runs on the caller's thread, not
     * through the looper queue. Any exception, such as touching the view from a non-UI thread, is
     * caught and logged.
     */
    protected static final Handler statusHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message message)
        {
            try
            {
                String status = (String) message.obj;
                chosenMediaText.setText(shortFileName(Settings2.getString(SettingKey.ChosenCustomProgressMedia)));
            }
            catch (Exception ex)
            {
                Session.logError(logTag, "Update chosen custom progress media from text field from handler failed.", ex);
            }
        }
    };
    /**
     * Rate-limits updateScreen. requestScreenUpdate posts messages to it from any thread, and the
     * redraw always runs on the main looper.
     */
    static final Handler screenUpdateHandler = new Handler(Looper.getMainLooper())
    {
        // Zero means no update has happened yet. After that it holds the earliest time in
        // milliseconds at which the next redraw may run.
        private long nextUpdateMillis = 0;

        @Override
        public void handleMessage(Message message)
        {
            // On the first message the deadline is set one millisecond in the past, so that
            // message passes the check. Example: a first message at t=1000 sets 999, draws, and
            // moves the deadline to 6000. A message at 3000 is dropped, not deferred. One at 6001
            // draws again.
            if (nextUpdateMillis == 0)
            {
                nextUpdateMillis = new Date().getTime() - 1;
            }
            long now = new Date().getTime();
            // Throttle screen updates to one every five seconds
            if (now > nextUpdateMillis)
            {
                // The redraw runs only while NodeRequest.isRunning() is true. When it is false the
                // deadline is not moved, so the next message is checked again straight away.
                if (NodeRequest.isRunning())
                {
                    updateScreen();
                    nextUpdateMillis = now + (5 * 1000);
                }
            }
        }
    };
    /**
     * Copies stored account state into the static views: gift highlight, extension, caller id
     * spinner, message count, balances and three expiry countdowns, bundle rows and version. It is
     * called directly by onResume and through screenUpdateHandler. Every failure, including views
     * that are still null before onCreateView, is caught and logged, so the screen keeps its old
     * contents.
     */
    private static void updateScreen()
    {
        try
        {
            // An unseen gift shows the new-gift icon and paints the gift centre row with the
            // highlight colour. Otherwise both go back to the normal row colour.
            if (Settings2.getBoolean(SettingKey.HasUnseenGifts))
            {
                newGiftImage.setVisibility(View.VISIBLE);
                giftCentreTableRow.setBackgroundColor(newGiftHighlightColor);
            }
            else
            {
                newGiftImage.setVisibility(View.GONE);
                giftCentreTableRow.setBackgroundColor(settingsRowColor);
            }

            // Any registration status other than -99 fills in the account details. For -99 only
            // the status text colour changes, and every other view keeps what it showed before.
            if (AppSettings.current.getRegistrationStatus() != -99)
            {

                userExtensionText.setText("+" + AppSettings.current.getUserExtension());

                // The list is cleared and rebuilt on every redraw, and a new adapter is attached
                // each time, so the spinner never keeps stale entries.
                callerIds.clear();

                int cidIndex = 0;
                callerIdSpinner.setEnabled(true);
                downArrowImage.setVisibility(View.VISIBLE);
                String cid = String.valueOf(Settings2.getLong(SettingKey.UserCID));

                // With two or more caller ids, every id is listed and the stored UserCID picks the
                // selected row. Example: ids "100", "200", "300" with UserCID 200 give cidIndex 1.
                // When nothing matches, the index stays 0.
                List<String> cids = CallerIdNumbers.getCallerIds();
                if (cids.size() > 1)
                {
                    for (int i = 0; i < cids.size(); i++)
                    {
                        String item = cids.get(i);
                        callerIds.add(item);
                        if (cid.equalsIgnoreCase(item))
                        {
                            cidIndex = i;
                        }
                    }
                }
                else
                {
                    // Default to using user extension as caller id
                    callerIds.add(String.valueOf(Session.formatExtension(Settings2.getLong(SettingKey.UserExt))));
                    // With zero or one caller id, the only entry is the formatted user extension,
                    // and the spinner and its arrow are disabled so the user cannot change it.
                    callerIdSpinner.setEnabled(false);
                    downArrowImage.setVisibility(View.GONE);
                }

                // Create the adapter and pass it to the Spinner.
                CallerIdAdapter spinnerArrayAdapter = settingsInstance.new CallerIdAdapter();
                // The adapter reads callerIds directly and is built with settingsInstance, so
                // onCreateView must have set that instance. Drop-down rows use this layout, and
                // the closed spinner uses the layout inflated in CallerIdAdapter.getView.
                spinnerArrayAdapter.setDropDownViewResource(ResourceIds.LayoutRes.spinner_caller_ids_textview);
                callerIdSpinner.setAdapter(spinnerArrayAdapter);
                callerIdSpinner.setSelection(cidIndex);
                callerIdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {

                        // The chosen entry is parsed as a long and stored as UserCID, so every
                        // entry put into callerIds has to be a plain number.
                        Long cid = Long.parseLong(callerIds.get(position));
                        Settings2.set(SettingKey.UserCID, cid.longValue());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                });

                // Prefixing an empty string turns the count into text for setText.
                newMessagesText.setText("" + AppSettings.current.getNewMessageCount());
                String balance = AppSettings.current.getCreditBalanceText();
                creditBalanceText.setText(balance);

                String giftBalance = Settings2.getString(SettingKey.GiftCreditBalance);
                giftBalanceText.setText(giftBalance);

                // Each expiry is shown in the largest unit that gives a positive count: days, then
                // hours, then minutes. Example: an expiry 30 minutes from now gives days 0 and
                // hours 0, so the text is "30 minutes". A blank stored date shows the no-expiry
                // text.
                String expiryStr = Settings2.getString(SettingKey.GiftCreditExpiryDate);
                String expiryText = "";

                if (StringUtils.isNotBlank(expiryStr))
                {
                    long days = daysUntil(expiryStr);
                    if (days > 0)
                    {
                        expiryText = days + " " + Strings.days;
                    }
                    else
                    {
                        long hours = hoursUntil(expiryStr);
                        if (hours > 0)
                        {
                            expiryText = hours + " " + Strings.hours;
                        }
                        else
                        {
                            long minutes = minutesUntil(expiryStr);
                            expiryText = minutes + " " + Strings.minutes;
                        }
                    }
                }
                else
                {
                    expiryText = Strings.noExpiry;
                }

                giftBalanceExpiryText.setText(expiryText);

                // The main credit expiry uses the same days, hours, minutes cascade as the gift
                // credit above.
                expiryStr = Settings2.getString(SettingKey.MainCreditExpiryDate);
                expiryText = "";

                if (StringUtils.isNotBlank(expiryStr))
                {
                    long days = daysUntil(expiryStr);
                    if (days > 0)
                    {
                        expiryText = days + " " + Strings.days;
                    }
                    else
                    {
                        long hours = hoursUntil(expiryStr);
                        if (hours > 0)
                        {
                            expiryText = hours + " " + Strings.hours;
                        }
                        else
                        {
                            long minutes = minutesUntil(expiryStr);
                            expiryText = minutes + " " + Strings.minutes;
                        }
                    }
                }
                else
                {
                    expiryText = Strings.noExpiry;
                }

                creditBalanceExpiryText.setText(expiryText);

                String bundleRemaining = Settings2.getString(SettingKey.SMSBundleRemaining);
                smsBundleRemainingText.setText(bundleRemaining);

                // The SMS bundle expiry uses the same cascade, with the same no-expiry fallback
                // for a blank date.
                expiryStr = Settings2.getString(SettingKey.SMSBundleExpiryDate);
                expiryText = "";

                if (StringUtils.isNotBlank(expiryStr))
                {
                    long days = daysUntil(expiryStr);
                    if (days > 0)
                    {
                        expiryText = days + " " + Strings.days;
                    }
                    else
                    {
                        long hours = hoursUntil(expiryStr);
                        if (hours > 0)
                        {
                            // expiryText was reset to empty just above, so appending here gives
                            // the same text as assigning.
                            expiryText += hours + " " + Strings.hours;
                        }
                        else
                        {
                            long minutes = minutesUntil(expiryStr);
                            expiryText += minutes + " " + Strings.minutes;
                        }
                    }
                }
                else
                {
                    expiryText = Strings.noExpiry;
                }

                smsBundleExpiryText.setText(expiryText);

                // Row visibility is decided from the raw gift and SMS strings, not from the
                // countdown text.
                updateBundleRows(giftBalance, bundleRemaining);

                // versionName is read from the package info in onCreateView, so it is still null
                // if that lookup has not run.
                versionText.setText(versionName);
            }
            else
            {

                // Only the red status colour is set in this class. The green and orange colours
                // are loaded in onCreateView but not applied here.
                userStatusText.setTextColor(registeredRed);
            }
        }
        catch (Exception e)
        {
            Session.logError(logTag, "Unable to update screen.", e);
        }
    }

    /**
     * Called from onPause. Nothing is written while Session reports the echo configuration as
     * locked. A positive number is stored. Zero or a negative number leaves the old setting in
     * place. Text that does not parse, including an empty field, resets the value to the
     * SettingsActivity default. Example: "256" is stored, "0" keeps the old value, "abc" stores
     * the default.
     */
    private void saveEchoSettings()
    {
        if (!Session.isEchoConfigLocked())
        {
            try
            {
                // Each field has its own try, so a bad tail length does not stop the delay buffer
                // from being saved.
                int tail = Integer.parseInt(echoTailLengthInput.getText().toString());
                if (tail > 0)
                {
                    Settings2.set(SettingKey.EchoTailLength, tail);
                }
            }
            catch (NumberFormatException nfe)
            {
                Settings2.set(SettingKey.EchoTailLength, SettingsActivity.DefaultEchoTailLength);
            }

            try
            {
                int buffer = Integer.parseInt(echoDelayBufferInput.getText().toString());
                if (buffer > 0)
                {
                    Settings2.set(SettingKey.EchoDelayBufferSize, buffer);
                }
            }
            catch (NumberFormatException nfe)
            {
                Settings2.set(SettingKey.EchoDelayBufferSize, SettingsActivity.DefaultEchoDelayBufferSize);
            }
        }
    }

    /**
     * These view fields belong to the instance, unlike the static views below. They are set in
     * onCreateView and used by the click handlers and onActivityResult.
     */
    protected ImageView profileBackgroundImage;
    protected ImageView profileOverlayImage;
    protected ImageView profilePictureImage;
    protected ToggleButton optionsToggle;
    protected Button syncButton;
    protected Button findUsersButton;


    /**
     * Starts the location lookup and returns true straight away. The result arrives later in
     * RestrictedZoneTask.handleResult, which decides whether the top-up screen opens.
     */
    private boolean GetGPS()
    {
        new RestrictedZoneTask(getActivity()).Execute(new String[0]);
        return true;
    }

    /**
     * Gets the device position through LocationAwareTask, then checks it against the
     * RestrictedGPSZones setting before allowing a top-up. A result of -1 or 0 shows the
     * location-unavailable message, 1 runs the zone check, and any other value does nothing.
     */
    protected class RestrictedZoneTask extends LocationAwareTask
    {
        public RestrictedZoneTask(Activity activity)
        {
            super(activity);
        }

        @Override
        protected void handleResult(Integer result)
        {
            // cleanUp runs before the result is examined, so it happens for every outcome.
            cleanUp();
            if (result == -1)
            {
                AppContext.showMessage(GetActivity(), Strings.locationUnavailable);
            }
            else if (result == 0)
            {
                AppContext.showMessage(GetActivity(), Strings.locationUnavailable);
            }
            else if (result == 1)
            {
                // latitude and longitude are fields of LocationAwareTask and are read only in the
                // result-1 case.
                double latPt = this.latitude;
                double longPt = this.longitude;
                String combZone = Settings2.getString(SettingKey.RestrictedGPSZones);
                boolean allowdial = false;
                // The setting is read as bracketed triples of latitude, longitude and radius in
                // kilometres, joined by commas. Example: "[1.5,2.5,10],[3,4,5]" splits into
                // "[1.5,2.5,10" and "3,4,5]", and the bracket removal below leaves "1.5,2.5,10"
                // and "3,4,5".
                String[] zone = combZone.split("\\],\\[");
                for (int i = 0; i < zone.length; ++i)
                {
                    zone[i] = zone[i].replace("[", "");
                    zone[i] = zone[i].replace("]", "");

                    String[] sa = zone[i].split(",");
                    // The flag is reset for each zone and set true only after that zone parses and
                    // the point lies outside it. The first zone containing the point ends the loop
                    // with false. An entry that fails number parsing leaves false for that pass,
                    // so the result reflects the last entry processed.
                    allowdial = false;
                    try
                    {
                        double destLat = Double.valueOf(sa[0]);// latitude
                        double destLng = Double.valueOf(sa[1]);// longitude
                        double rad = Double.valueOf(sa[2]);// radius in km

                        float[] results = new float[5];
                        // distanceBetween writes the distance in metres to results[0], which is
                        // turned into kilometres before being compared with the radius. A point
                        // exactly on the edge counts as inside. Example: 10000 m against radius 10
                        // gives 10, which is not greater than 10, so top-up is refused.
                        Location.distanceBetween(latPt, longPt, destLat, destLng, results);
                        // Inside a restricted zone
                        if (!((results[0] / 1000) > rad))
                        {
                            allowdial = false;
                            break;
                        }
                        allowdial = true;
                    }
                    catch (NumberFormatException ex)
                    {
                    }
                }

                // Outside every zone the normal top-up screen opens, the same one CreditTopUp
                // opens when no zones are configured.
                if (allowdial)
                {
                    SettingsFragment.this.startActivity(new Intent(SettingsFragment.this.getActivity(), SelectTopUpActivity.class));
                }
                else
                {

                    // Top-up is not allowed inside a restricted zone

                    RegistrationTask.setPendingRefreshReason(AnalyticsEvent.GeoFenceRefused);
                    // A refused top-up records GeoFenceRefused as the reason for the next
                    // registration refresh, starts that refresh and shows the not-available
                    // dialog.
                    AppContext.refreshRegistration();
                    new BaseDialog(SettingsFragment.this.getActivity(), "", Strings.topUpNotAvailableHere).show3();

                }
            }
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The task result is cast to Integer and passed on, so every outcome goes through
            // handleResult.
            handleResult((Integer) result);
        }
    }

    /**
     * Spinner adapter backed by the static callerIds list rather than ArrayAdapter's own storage,
     * so count and items always come from that list. It is built on AppContext.mainActivity, so that
     * activity must be set.
     */
    public class CallerIdAdapter extends ArrayAdapter implements SpinnerAdapter
    {
        /**
         * The activity is captured when the adapter is built. getView inflates rows with its
         * layout inflater.
         */
        protected Activity adapterActivity;

        public CallerIdAdapter()
        {
            // ArrayAdapter's own list stays empty. getCount and getItem are overridden to read
            // callerIds, so ArrayAdapter's drop-down rows are filled from that list too.
            super(AppContext.mainActivity, ResourceIds.LayoutRes.spinner_caller_ids_textview);
            adapterActivity = AppContext.mainActivity;
        }

        public String getCallerIdAt(int position)
        {
            return callerIds.get(position);
        }

        @Override
        public int getCount()
        {
            return callerIds.size();
        }

        @Override
        public Object getItem(int i)
        {
            return getCallerIdAt(i);
        }

        @Override
        public long getItemId(int i)
        {
            // The item id is just the position, so ids change whenever callerIds is rebuilt.
            return (long) i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled row views are reused and only their text is replaced. A new row is inflated
            // only when the spinner gives none.
            if (convertView == null)
            {
                convertView = adapterActivity.getLayoutInflater().inflate(ResourceIds.LayoutRes.spinner_caller_ids, parent, false);
            }

            TextView callerIdText = (TextView) convertView.findViewById(ResourceIds.IdRes.textViewCallerId);
            callerIdText.setText(callerIds.get(position));

            return convertView;
        }
    }

    protected static RelativeLayout meRow;

    /**
     * Called from both the top-up row and the credit row. When restricted zones are configured,
     * the location check decides whether the top-up screen opens. Otherwise it opens at once. Only
     * the top-up row clears badge 2 before calling this.
     */
    public void CreditTopUp()
    {
        if (StringUtils.isNotEmpty(Settings2.getString(SettingKey.RestrictedGPSZones)))
        {
            GetGPS();
        }
        else
        {
            Intent intent = new Intent(getActivity(), SelectTopUpActivity.class);
            startActivity(intent);
        }

    }

    /**
     * Static view references, filled in onCreateView and used by the static update methods. They
     * always point at the views of the most recently created fragment, and they stay null until
     * its onCreateView has run.
     */
    static protected RelativeLayout listenVoicemailRow;
    static protected RelativeLayout recordRingBackRow;
    static protected RelativeLayout listenRingBackRow;
    static protected LinearLayout dividerRow;
    static protected LinearLayout bundlesLayout;
    static protected TextView displayFriendlyName;
    static protected TextView displaySocialStatus;
    static protected TextView friendlyNameText;
    static protected TextView socialStatusText;
    static protected TextView voicemailBoxText;
    static protected TextView listenVoicemailText;
    static protected TextView customProgressMediaText;
    static protected TextView listenRingBackText;
    static protected TextView giftCentreLabel;
    static protected ToggleButton showSponsorsToggle;
    static protected ToggleButton voicemailBoxToggle;

    static protected ToggleButton customProgressMediaToggle;
    static protected TextView chosenMediaText;

    static protected Button showConversationsButton;

    static protected TextView badgeText;

    static protected ImageView optionsBadgeNew;
    static protected TextView topUpBadgeText;
    static protected ImageView topUpBadgeNew;
    static protected TextView subscriptionsBadgeText;
    static protected ImageView subscriptionsBadgeNew;
    static protected TextView ratesBadgeText;
    static protected ImageView ratesBadgeNew;
    static protected TextView stickersBadgeText;
    static protected ImageView stickersBadgeNew;
    static protected TextView settingsBadgeText;
    static protected ImageView settingsBadgeNew;
    static protected TextView optionsBadgeText;

    static protected TextView userExtensionText;
    static protected TextView userStatusText;
    static protected Spinner callerIdSpinner;
    static protected TextView newMessagesText;
    static protected TextView creditBalanceText;
    static protected TextView creditBalanceExpiryText;
    /**
     * Strings and colours loaded from resources in onCreateView. Session.brand is applied to
     * appNumber before it is shown.
     */
    static protected String countryAreaCode;
    static protected String loginErrorText;
    static protected String appNumber;
    static protected String accountPageUrl;
    static protected String versionName;
    static protected String nameTooShortText;
    static protected TextView giftBalanceText;
    static protected TextView giftBalanceExpiryText;
    static protected TextView smsBundleRemainingText;
    static protected TextView smsBundleExpiryText;
    static protected TextView versionText;
    static protected TextView userExtensionLabel;
    static protected TextView countryCodeLabel;
    static protected TextView serverIpText;
    static protected RelativeLayout creditRow;
    static protected RelativeLayout giftCentreLabelsRow;
    static protected RelativeLayout smsBundleRow;
    static protected RelativeLayout giftCentreBalanceRow;
    static protected RelativeLayout noBundlesRow;
    static protected ImageView newGiftImage;
    static protected ImageView downArrowImage;
    static protected EditText echoTailLengthInput;
    static protected EditText echoDelayBufferInput;
    static protected TextView shareText;
    static protected int registeredGreen;
    static protected int registeredOrange;
    static protected int registeredRed;
    static protected int settingsRowColor;
    static protected int newGiftHighlightColor;
    static protected String linkPageDisplay;
    static protected String linkPageUrl;
    static protected String countryCode;
    static protected RelativeLayout voicemailRow;
    static protected RelativeLayout customProgressMediaRow;

    static protected RelativeLayout topUpRow;
    static protected LinearLayout balancesLayout;
    static protected RelativeLayout subscriptionsRow;
    static protected LinearLayout subscriptionsDivider;
    static protected RelativeLayout rentNumberRow;
    static protected RelativeLayout ratesRow;
    static protected RelativeLayout webClientRow;
    static protected RelativeLayout inviteRow;
    static protected RelativeLayout settingsRow;
    static protected RelativeLayout shareRow;
    static protected RelativeLayout giftCentreTableRow;
    static protected LinearLayout stickerSpacer;
    static protected RelativeLayout stickersRow;
    static protected LinearLayout giftCentreDivider;
    static protected RelativeLayout optionsPanel;

    static protected RelativeLayout friendlyNameRow;
    static protected RelativeLayout socialStatusRow;
    static protected RelativeLayout recordVoicemailRow;

    protected RelativeLayout profilePictureRow;

    /**
     * Badge numbers 1 to 6 hide the new icon and counter on the options toggle, top-up,
     * subscriptions, rates, stickers and settings rows, in that order. Any other number hides
     * nothing, but the same number is still passed to Session.clearNewItemBadge.
     */
    private void hideBadge(int badgenum)
    {
        switch (badgenum)
        {
            case 1:
            {
                optionsBadgeNew.setVisibility(View.GONE);
                optionsBadgeText.setVisibility(View.GONE);
                break;
            }
            case 2:
            {

                topUpBadgeNew.setVisibility(View.GONE);
                topUpBadgeText.setVisibility(View.GONE);
                break;
            }
            case 3:
            {

                subscriptionsBadgeNew.setVisibility(View.GONE);
                subscriptionsBadgeText.setVisibility(View.GONE);
                break;
            }
            case 4:
            {

                ratesBadgeNew.setVisibility(View.GONE);
                ratesBadgeText.setVisibility(View.GONE);
                break;
            }
            case 5:
            {
                stickersBadgeNew.setVisibility(View.GONE);
                stickersBadgeText.setVisibility(View.GONE);
                break;
            }
            case 6:
            {
                settingsBadgeNew.setVisibility(View.GONE);
                settingsBadgeText.setVisibility(View.GONE);
                break;
            }
        }
        Session.clearNewItemBadge(badgenum);
    }

    /**
     * Chooses which balance rows show from the stored gift credit and SMS bundle text. Text that
     * does not parse counts as zero. "unlimited" in any letter case counts as gift credit.
     * Example: gift "0.00" with SMS "25" shows the labels row and the SMS row, and hides the gift
     * balance row and the no-bundles row.
     */
    protected static void updateBundleRows(String giftCredit, String smsCredit)
    {
        boolean hasGiftCredit = false;
        boolean hasSMSCredit = false;

        boolean unlimited = false;

        float gift = 0;
        try
        {
            if (giftCredit.toLowerCase().equals("unlimited"))
            {
                unlimited = true;
            }
            else
            {
                gift = Float.valueOf(giftCredit);
            }
        }
        catch (NumberFormatException ex)
        {
        }

        // The SMS value is parsed as an integer, so text with a decimal point, such as "25.0",
        // fails and counts as zero.
        int sms = 0;
        try
        {
            sms = Integer.valueOf(smsCredit);
        }
        catch (NumberFormatException ex)
        {
        }

        if (gift > 0 || unlimited) hasGiftCredit = true;
        if (sms > 0) hasSMSCredit = true;

        // With both kinds of credit the labels row is hidden. With one kind it stays and only that
        // balance row shows. With neither, only the labels row and the no-bundles row show.
        if (hasGiftCredit && hasSMSCredit)
        {
            giftCentreLabelsRow.setVisibility(View.GONE);
            giftCentreBalanceRow.setVisibility(View.VISIBLE);
            smsBundleRow.setVisibility(View.VISIBLE);
            noBundlesRow.setVisibility(View.GONE);
        }
        else if (hasGiftCredit)
        {
            giftCentreLabelsRow.setVisibility(View.VISIBLE);
            giftCentreBalanceRow.setVisibility(View.VISIBLE);
            smsBundleRow.setVisibility(View.GONE);
            noBundlesRow.setVisibility(View.GONE);
        }
        else if (hasSMSCredit)
        {
            giftCentreLabelsRow.setVisibility(View.VISIBLE);
            giftCentreBalanceRow.setVisibility(View.GONE);
            smsBundleRow.setVisibility(View.VISIBLE);
            noBundlesRow.setVisibility(View.GONE);
        }
        else
        {
            giftCentreLabelsRow.setVisibility(View.VISIBLE);
            giftCentreBalanceRow.setVisibility(View.GONE);
            smsBundleRow.setVisibility(View.GONE);
            noBundlesRow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns whether some app can handle the intent. When none can, it shows the no-app message
     * itself, so callers only need to check the result.
     */
    public static boolean isIntentSupported(Intent intent)
    {
        if (AppContext.canHandleIntent(intent))
        {
            return true;
        }
        else
        {
            AppContext.showMessage(Strings.noAppToHandleIntent);
            return false;
        }
    }

    /**
     * Turns a stored media path into the short label shown beside the progress media toggle. The
     * name after the last '/' is used, or after the last '\' when there is no '/'. A name over 20
     * characters keeps its first 19. Example: ".../a_very_long_ringback_name.mp3" shows as "
     * [a_very_long_ringbac]". A path with no separator is returned unchanged and without brackets.
     */
    public static String shortFileName(String mediaPath)
    {
        String fileName = mediaPath;
        int index = fileName.lastIndexOf("/");
        if (index == -1)
        {
            index = fileName.lastIndexOf("\\");
        }

        if (index != -1)
        {
            fileName = fileName.substring(index + 1, fileName.length());
            // The recorded file's fixed name shows as the localized default label instead of the
            // file name.
            if (fileName.equals("progress_media.spx"))
            {
                fileName = "  [ " + Strings.defaultProgressMedia + " ]";
            }
            else
            {
                if (fileName.length() > 20)
                {
                    fileName = fileName.substring(0, 19);
                }
                fileName = "  [" + fileName + "]";
            }
        }
        return fileName;
    }

    public static Calendar parseExpiryDate(String expiryDate)
    {
        // Expected format: yyyy-MM-dd HH:mm:ss[.fraction]

        String[] dateAndTime = expiryDate.split(" ");
        // Missing parts raise ArrayIndexOutOfBoundsException and non-numeric parts raise
        // NumberFormatException. Callers in updateScreen rely on its catch to log them.
        String date = dateAndTime[0];
        String time = dateAndTime[1];

        String[] dateParts = date.split("-");
        String year = dateParts[0];
        String month = dateParts[1];
        String day = dateParts[2];

        String[] timeParts = time.split(":");
        String hour = timeParts[0];
        String minute = timeParts[1];
        // Any fractional seconds after the dot are dropped before parsing.
        String second = timeParts[2].split("\\.")[0];

        // The date is read as UTC. set() leaves the millisecond field alone, so it keeps the
        // current time's milliseconds.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Calendar months count from zero, so the month is lowered by one. Example: "07" becomes
        // 6.
        cal.set(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day), Integer.parseInt(hour),
            Integer.parseInt(minute), Integer.parseInt(second));

        return cal;
    }

    /**
     * Counts whole days between the expiry and the current UTC time with its hour set to zero,
     * keeping minutes and seconds. A count of at least one is raised by one, so a part day counts
     * as a full day. Example: a gap of 2 days and 3 hours gives 2, shown as 3. A gap under one day
     * gives 0, and the caller falls back to hours.
     */
    private static long daysUntil(String expiryDate)
    {
        Calendar expiry = parseExpiryDate(expiryDate);
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        now.set(Calendar.HOUR_OF_DAY, 0);

        long expiryMs = expiry.getTimeInMillis();
        long nowMs = now.getTimeInMillis();
        // The difference is taken as an absolute value, so an expiry already in the past gives a
        // count of the same form as one still ahead.
        long diff = Math.abs(nowMs - expiryMs);
        long days = TimeUnit.MILLISECONDS.toDays(diff);
        if (days > 0)
        {
            days++;
        }
        return days;
    }

    /**
     * Same method as daysUntil, but the current time is used without zeroing the hour. A count of
     * at least one is raised by one. Example: 90 minutes gives 1, shown as 2. Under an hour gives
     * 0, and the caller falls back to minutes.
     */
    private static long hoursUntil(String expiryDate)
    {
        Calendar expiry = parseExpiryDate(expiryDate);
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        long expiryMs = expiry.getTimeInMillis();
        long nowMs = now.getTimeInMillis();
        long diff = Math.abs(nowMs - expiryMs);
        long hours = TimeUnit.MILLISECONDS.toHours(diff);
        if (hours > 0)
        {
            hours++;
        }
        return hours;
    }

    /**
     * Whole minutes of absolute difference, truncated and not raised. Example: 30 minutes 40
     * seconds gives 30. Under a minute gives 0, shown as "0 minutes".
     */
    private static long minutesUntil(String expiryDate)
    {
        Calendar expiry = parseExpiryDate(expiryDate);
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        long expiryMs = expiry.getTimeInMillis();
        long nowMs = now.getTimeInMillis();
        long diff = Math.abs(nowMs - expiryMs);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
        return minutes;
    }

    /**
     * Before onCreateView sets badgeText this does nothing at all. Even the stored badge count in
     * Session stays as it was.
     */
    public static void clearBadge()
    {
        if (badgeText != null)
        {
            Session.clearBadgeCount();
            badgeText.setVisibility(View.GONE);
        }
    }

    /**
     * Runs statusHandler's handler code directly on the calling thread instead of queueing a
     * message, so it must be called on the main thread to change the view. The status string put
     * in the message is not what gets displayed.
     */
    public static void refreshStatus()
    {
        try
        {
            Message msg = new Message();
            String status = "";
            msg.obj = status;
            if (chosenMediaText != null)
            {
                statusHandler.handleMessage(msg);
            }
        }
        catch (Exception ex)
        {
            Session.logError(logTag, "Exception UpdatingStatus.", ex);
        }
    }

    /**
     * Can be called from any thread, because the redraw runs on the main looper through
     * screenUpdateHandler. A null userStatusText means onCreateView has not run yet, so no message
     * is sent.
     */
    public static void requestScreenUpdate()
    {
        try
        {
            if (userStatusText != null && screenUpdateHandler != null)
            {
                Message msg = new Message();
                // Requests inside the five-second window are dropped by the handler, so a change
                // made right after a redraw may not show until the next request passes.
                screenUpdateHandler.sendMessage(msg);
            }
        }
        catch (Exception ex)
        {
            Session.logError(logTag, "Exception updating screen.", ex);
        }
    }

    /**
     * Passes each options, top-up, subscriptions, rates, stickers and settings badge view to
     * AppContext.UpdateNewItemBadges, which decides its state.
     */
    public static void updateNewItemBadges()
    {
        AppContext.UpdateNewItemBadges(optionsBadgeNew);
        AppContext.UpdateNewItemBadges(optionsBadgeText);
        AppContext.UpdateNewItemBadges(topUpBadgeNew);
        AppContext.UpdateNewItemBadges(topUpBadgeText);
        AppContext.UpdateNewItemBadges(subscriptionsBadgeNew);
        AppContext.UpdateNewItemBadges(subscriptionsBadgeText);
        AppContext.UpdateNewItemBadges(ratesBadgeNew);
        AppContext.UpdateNewItemBadges(ratesBadgeText);
        AppContext.UpdateNewItemBadges(stickersBadgeNew);
        AppContext.UpdateNewItemBadges(stickersBadgeText);
        AppContext.UpdateNewItemBadges(settingsBadgeNew);
        AppContext.UpdateNewItemBadges(settingsBadgeText);
    }

    /**
     * Goes through the throttled handler, so a call within five seconds of the last redraw does
     * not redraw.
     */
    public static void loadDetails()
    {
        try
        {
            requestScreenUpdate();
        }
        catch (Exception e)
        {
            Session.logError(logTag, "LoadDetails", e);

        }
    }

    /**
     * In limited mode the gift centre row and the four voicemail and ring-back rows are hidden.
     * This method never makes them visible again.
     */
    protected void hideVoicemailRows()
    {
        if (Session.limitedMode)
        {
            giftCentreTableRow.setVisibility(View.GONE);
            recordVoicemailRow.setVisibility(View.GONE);
            listenVoicemailRow.setVisibility(View.GONE);
            recordRingBackRow.setVisibility(View.GONE);
            listenRingBackRow.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a chooser for any image. The result comes back to onActivityResult under
     * SettingsActivity.GET_PROFILE_PICTURE. When no app can handle the request, nothing happens
     * and no message is shown.
     */
    public void pickProfileImage(View view)
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        if (AppContext.canHandleIntent(intent))
        {
            startActivityForResult(Intent.createChooser(intent, Strings.selectProfilePicture), SettingsActivity.GET_PROFILE_PICTURE);
        }
    }

    /**
     * Everything after inflation runs inside one try. A failure partway through is logged and the
     * view is still returned, but later fields stay unset and their listeners are never attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Load the layout
        View view = inflater.inflate(ResourceIds.LayoutRes.settings, container, false);

        try
        {

            // A new empty set for every created view, so changes counted before an earlier onPause
            // do not carry over.
            pendingChanges = EnumSet.noneOf(PendingChange.class);

            // Set early because updateScreen, RecordMessageDialog, openMe and cropProfileImage all
            // reach this fragment through the static field.
            settingsInstance = this;
            meRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.tableRowMe);
            voicemailRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.tableRowVoicemailBox);
            customProgressMediaRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.tableRowCustomProgressMedia);
            topUpRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.tableRowTopUp);
            balancesLayout = (LinearLayout) view.findViewById(ResourceIds.IdRes.linearLayoutBalances);
            subscriptionsRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.tableRowSubscriptions);
            subscriptionsDivider = (LinearLayout) view.findViewById(ResourceIds.IdRes.linearLayoutDividerSubscriptions);
            giftCentreLabel = (TextView) view.findViewById(ResourceIds.IdRes.textViewGiftCentreLabel);

            // The profile row is made visible only for one fixed application package. For others
            // it keeps the visibility from the layout.
            if (Session.appPackage.equals("com.example.brand"))
            {
                meRow.setVisibility(View.VISIBLE);
            }

            // ShowBundles shows or hides the subscriptions row and divider together and picks the
            // matching gift centre label. onResume checks the same flag again for the bundles
            // layout.
            if (Settings2.getBoolean(SettingKey.ShowBundles))
            {
                subscriptionsRow.setVisibility(View.VISIBLE);
                subscriptionsDivider.setVisibility(View.VISIBLE);
                giftCentreLabel.setText(Strings.giftCentreAndBundles);
            }
            else
            {
                subscriptionsRow.setVisibility(View.GONE);
                subscriptionsDivider.setVisibility(View.GONE);
                giftCentreLabel.setText(Strings.giftCentre);
            }

            // The voicemail and custom progress media rows are only hidden here when their
            // features are off. They are never shown again from code.
            if (!Settings2.getBoolean(SettingKey.AllowVoicemailBoxFeature))
            {
                voicemailRow.setVisibility(View.GONE);
            }

            if (!Settings2.getBoolean(SettingKey.AllowCustomProgressMedia))
            {
                customProgressMediaRow.setVisibility(View.GONE);
            }

            rentNumberRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.tableRowRentNumber);
            ratesRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.tableRowRates);
            webClientRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.tableRowWebClient);
            if (Settings2.getBoolean(SettingKey.IsWebClientEnabled))
            {
                webClientRow.setVisibility(View.VISIBLE);
            }
            else
            {
                webClientRow.setVisibility(View.GONE);
            }
            inviteRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.tableRowInvite);
            settingsRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.tableRowSettings);
            shareRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.tableRowShare);
            giftCentreTableRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.tableRowGiftCentre);
            stickerSpacer = (LinearLayout) view.findViewById(ResourceIds.IdRes.linearLayoutStickerSpacer);
            stickersRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.tableRowStickers);
            shareText = (TextView) view.findViewById(ResourceIds.IdRes.textViewShare);
            giftCentreDivider = (LinearLayout) view.findViewById(ResourceIds.IdRes.linearLayoutDividerGiftCentre);
            creditRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutCredit);
            giftCentreBalanceRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutGiftCentre);
            noBundlesRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutNoBundles);

            optionsToggle = (ToggleButton) view.findViewById(ResourceIds.IdRes.toggleButtonOptions);
            optionsPanel = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutOptions);
            friendlyNameRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutFriendlyName);
            socialStatusRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutUserSocialStatus);
            recordVoicemailRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutRecordVoicemail);
            listenVoicemailRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutListenToVoicemail);
            recordRingBackRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutRecordRingBackTune);
            listenRingBackRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutListenToRingBackTune);
            dividerRow = (LinearLayout) view.findViewById(ResourceIds.IdRes.linearLayoutDivider);
            bundlesLayout = (LinearLayout) view.findViewById(ResourceIds.IdRes.linearlayoutBundles);
            displayFriendlyName = (TextView) view.findViewById(ResourceIds.IdRes.textViewDisplayFriendlyName);
            displaySocialStatus = (TextView) view.findViewById(ResourceIds.IdRes.textViewDisplayUserSocialStatus);
            friendlyNameText = (TextView) view.findViewById(ResourceIds.IdRes.textViewFriendlyName);
            socialStatusText = (TextView) view.findViewById(ResourceIds.IdRes.textViewUserSocialStatus);
            voicemailBoxText = (TextView) view.findViewById(ResourceIds.IdRes.textViewVoicemailBox);
            listenVoicemailText = (TextView) view.findViewById(ResourceIds.IdRes.textViewListenToVoicemail);
            customProgressMediaText = (TextView) view.findViewById(ResourceIds.IdRes.textViewCustomProgressMedia);
            listenRingBackText = (TextView) view.findViewById(ResourceIds.IdRes.textViewListenToRingBackTune);

            listenRingBackText = (TextView) view.findViewById(ResourceIds.IdRes.textViewListenToRingBackTune);
            listenVoicemailText = (TextView) view.findViewById(ResourceIds.IdRes.textViewListenToVoicemail);

            badgeText = (TextView) view.findViewById(ResourceIds.IdRes.textViewBadge);
            // The badge counter starts hidden. clearBadge hides it again on each resume.
            badgeText.setVisibility(View.GONE);

            optionsBadgeText = (TextView) view.findViewById(ResourceIds.IdRes.toggleButtonOptionsBadge);
            optionsBadgeNew = (ImageView) view.findViewById(ResourceIds.IdRes.toggleButtonOptionsBadgeNew);
            topUpBadgeText = (TextView) view.findViewById(ResourceIds.IdRes.tableRowTopUpBadge);
            topUpBadgeNew = (ImageView) view.findViewById(ResourceIds.IdRes.tableRowTopUpBadgeNew);
            subscriptionsBadgeText = (TextView) view.findViewById(ResourceIds.IdRes.tableRowSubscriptionsBadge);
            subscriptionsBadgeNew = (ImageView) view.findViewById(ResourceIds.IdRes.tableRowSubscriptionsBadgeNew);
            ratesBadgeText = (TextView) view.findViewById(ResourceIds.IdRes.tableRowRatesBadge);
            ratesBadgeNew = (ImageView) view.findViewById(ResourceIds.IdRes.tableRowRatesBadgeNew);
            stickersBadgeText = (TextView) view.findViewById(ResourceIds.IdRes.tableRowStickersBadge);
            stickersBadgeNew = (ImageView) view.findViewById(ResourceIds.IdRes.tableRowStickersBadgeNew);
            settingsBadgeText = (TextView) view.findViewById(ResourceIds.IdRes.tableRowSettingsBadge);
            settingsBadgeNew = (ImageView) view.findViewById(ResourceIds.IdRes.tableRowSettingsBadgeNew);

            // The options toggle clears badge 1 before flipping the panel. toggleOptions uses the
            // panel's visibility, not the toggle's checked state.
            optionsToggle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    hideBadge(1);
                    toggleOptions();
                }
            });
            // An empty click listener makes the panel clickable, so taps on its blank areas are
            // consumed by the panel instead of reaching views beneath it.
            optionsPanel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                }
            });

            friendlyNameRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onFriendlyNameClick(v);
                }
            });

            socialStatusRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onSocialStatusClick(v);
                }
            });
            recordVoicemailRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // callOnClick runs the toggle's listener without flipping the button. The
                    // voicemail listener flips the stored setting itself, so this row has the same
                    // effect as tapping the toggle.
                    voicemailBoxToggle.callOnClick();
                }
            });
            listenVoicemailRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onListenVoicemail();
                }
            });
            recordRingBackRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // callOnClick does not change the checked state, so the progress media
                    // listener acts on whatever state the toggle already shows.
                    customProgressMediaToggle.callOnClick();
                }
            });
            listenRingBackRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onListenRingBackClick();
                }
            });

            profilePictureRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutProfilePicture);
            profilePictureImage = (ImageView) view.findViewById(ResourceIds.IdRes.imageViewProfilePicture);
            profileBackgroundImage = (ImageView) view.findViewById(ResourceIds.IdRes.imageViewProfilePictureBackground);
            profileOverlayImage = (ImageView) view.findViewById(ResourceIds.IdRes.imageViewProfilePictureBackgroundOverlay);

            friendlyNameText = (TextView) view.findViewById(ResourceIds.IdRes.textViewFriendlyName);
            socialStatusText = (TextView) view.findViewById(ResourceIds.IdRes.textViewUserSocialStatus);
            String friendlyname = Settings2.getString(SettingKey.FriendlyName);
            String socialstatus = Settings2.getString(SettingKey.SocialStatus);
            socialStatusText.setText(socialstatus);
            friendlyNameText.setText(StringUtils.isNotEmpty(friendlyname) ? friendlyname : Strings.friendlyNameHint);
            displaySocialStatus.setText(socialstatus);
            // socialStatusText ends up with the prompt text. The stored status itself is shown in
            // displaySocialStatus.
            socialStatusText.setText(Strings.socialStatusMessage);
            displayFriendlyName.setText(friendlyname);
            profilePictureImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    pickProfileImage(view);
                }
            });
            // The saved picture for the user's extension becomes a blurred background and a
            // rounded foreground. The overlay is 0.85 opaque below KitKat and 0.5 from KitKat on.
            // onActivityResult repeats the same steps for a new picture.
            Bitmap bitmap = Session.loadProfilePicture(getActivity(), AppSettings.current.getUserExtension());

            if (bitmap != null)
            {
                profileBackgroundImage.setImageBitmap(Session.blurBitmap(getActivity(), bitmap));
                profilePictureImage.setImageBitmap(Session.roundBitmap(bitmap));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                {
                    profileOverlayImage.setAlpha(0.85f);
                }
                else
                {
                    profileOverlayImage.setAlpha(0.50f);
                }
            }

            // The top-up row shows when at least one of the five top-up methods is enabled. The
            // count is only compared with zero.
            boolean b1 = Settings2.getBoolean(SettingKey.UsesGlobalPhoneCredit);
            boolean b2 = Settings2.getBoolean(SettingKey.AllowVoucherTopUp);
            boolean b3 = Settings2.getBoolean(SettingKey.AllowInAppPurchases);
            boolean b4 = Settings2.getBoolean(SettingKey.AllowEcoCashTopUp);
            boolean b5 = Settings2.getBoolean(SettingKey.AllowCashUTopUp);

            int count = 0;
            if (b1) count++;
            if (b2) count++;
            if (b3) count++;
            if (b4) count++;
            if (b5) count++;

            if (count > 0)
            {
                topUpRow.setVisibility(View.VISIBLE);
            }
            else
            {
                topUpRow.setVisibility(View.GONE);
            }

            // Runs after the top-up decision above, so showCredit being off hides the top-up row
            // even when top-up methods are enabled.
            if (!AppSettings.current.showCredit)
            {
                topUpRow.setVisibility(View.GONE);
                giftCentreTableRow.setVisibility(View.GONE);
                ratesRow.setVisibility(View.GONE);
                subscriptionsRow.setVisibility(View.GONE);
                balancesLayout.setVisibility(View.GONE);
            }

            // Runs after the credit check, so suppressing sponsored calls hides the gift centre
            // row and its divider whatever showCredit says.
            if (Settings2.getBoolean(SettingKey.SupressDisplayOfSponsoredCalls))
            {
                giftCentreTableRow.setVisibility(View.GONE);
                giftCentreDivider.setVisibility(View.GONE);
            }

            String shareString = shareText.getText().toString();
            // The branding substitution is applied to the share text as it comes from the layout.
            shareText.setText(Session.brand(shareString));

            meRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    openMe();
                }
            });

            // Top-up clears badge 2 first and then follows the same route as the credit row,
            // including the zone check.
            topUpRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    hideBadge(2);
                    CreditTopUp();
                }
            });

            subscriptionsRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    hideBadge(3);
                    openSubscriptions(view);
                }
            });
            rentNumberRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    openRentNumber();
                }
            });
            ratesRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    hideBadge(4);
                    openRates();
                }
            });

            webClientRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    openWebClient();
                }
            });

            inviteRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    openInvite();
                }
            });
            settingsRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    hideBadge(6);
                    openSettings(view);
                }
            });
            shareRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    openShare();
                }
            });

            giftCentreTableRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    openGiftCentre();
                }
            });

            stickersRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    hideBadge(5);
                    // Stickers clears badge 5 and opens the sticker store directly.
                    Intent intent = new Intent(view.getContext(), StickerStoreActivity.class);
                    startActivity(intent);
                }
            });

            // Handler for Credit Button
            creditRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Tapping the balances opens top-up, through the same zone check, without
                    // clearing any badge.
                    CreditTopUp();
                }
            });

            // Handler for GiftCentre Button
            giftCentreBalanceRow.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                }
            });

            syncButton = (Button) view.findViewById(ResourceIds.IdRes.buttonSync);
            countryCodeLabel = (TextView) view.findViewById(ResourceIds.IdRes.textViewCountryCodeLabel);
            serverIpText = (TextView) view.findViewById(ResourceIds.IdRes.editTextServerIp);
            echoTailLengthInput = (EditText) view.findViewById(ResourceIds.IdRes.editTextEchoTailLength);
            echoDelayBufferInput = (EditText) view.findViewById(ResourceIds.IdRes.editTextEchoDelayBufferSize);

            giftCentreLabelsRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutGiftCentreLabels);
            smsBundleRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutSMSBundle);
            giftCentreBalanceRow = (RelativeLayout) view.findViewById(ResourceIds.IdRes.relativeLayoutGiftCentre);

            userExtensionText = (TextView) view.findViewById(ResourceIds.IdRes.textViewUserExtension);

            userStatusText = (TextView) view.findViewById(ResourceIds.IdRes.textViewUserStatus);

            callerIdSpinner = (Spinner) view.findViewById(ResourceIds.IdRes.spinnerCallerIDs);

            newMessagesText = (TextView) view.findViewById(ResourceIds.IdRes.textViewNewMessages);
            creditBalanceText = (TextView) view.findViewById(ResourceIds.IdRes.textViewCreditBalance);
            giftBalanceText = (TextView) view.findViewById(ResourceIds.IdRes.textViewGiftBalance);
            creditBalanceExpiryText = (TextView) view.findViewById(ResourceIds.IdRes.textViewCreditBalanceExpiry);
            giftBalanceExpiryText = (TextView) view.findViewById(ResourceIds.IdRes.textViewGiftBalanceExpiry);
            smsBundleRemainingText = (TextView) view.findViewById(ResourceIds.IdRes.textViewSMSBundleRemaining);
            smsBundleExpiryText = (TextView) view.findViewById(ResourceIds.IdRes.textViewSMSBundleExpiry);
            versionText = (TextView) view.findViewById(ResourceIds.IdRes.textViewVersion);
            newGiftImage = (ImageView) view.findViewById(ResourceIds.IdRes.imageViewNewGift);

            downArrowImage = (ImageView) view.findViewById(ResourceIds.IdRes.imageDownArrow);

            // Colours and strings are resolved once per created view and kept in static fields for
            // the static update code.
            Resources r = getResources();

            registeredGreen = r.getColor(ResourceIds.ColorRes.RegisteredGreen);
            registeredOrange = r.getColor(ResourceIds.ColorRes.RegisteredOrange);
            registeredRed = r.getColor(ResourceIds.ColorRes.RegisteredRed);
            settingsRowColor = r.getColor(ResourceIds.ColorRes.SettingsRow);
            newGiftHighlightColor = r.getColor(ResourceIds.ColorRes.NewGiftHighlight);

            linkPageDisplay = r.getString(ResourceIds.StringRes.link_page_display);
            linkPageUrl = r.getString(ResourceIds.StringRes.link_page_url);
            accountPageUrl = r.getString(ResourceIds.StringRes.account_page);
            countryCode = r.getString(ResourceIds.StringRes.Text_Country_Code);
            countryAreaCode = r.getString(ResourceIds.StringRes.Text_Country_Area_Code);
            loginErrorText = getString(ResourceIds.StringRes.Error_Login);
            nameTooShortText = r.getString(ResourceIds.StringRes.Text_Name_Too_Short);

            // Sync clears RegisterRefreshCompleted, records Sync as the refresh reason and starts
            // a registration refresh. onResume does the same with the More reason.
            syncButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Settings2.set(SettingKey.RegisterRefreshCompleted, false);
                    RegistrationTask.setPendingRefreshReason(AnalyticsEvent.Sync);
                    AppContext.refreshRegistration();
                }
            });

            findUsersButton = (Button) view.findViewById(ResourceIds.IdRes.buttonFindUsers);
            findUsersButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    new BulkContactCheckerTask(AppContext.mainActivity, true, true, null).Execute(new String[0]);
                }
            });

            showConversationsButton = (Button) view.findViewById(ResourceIds.IdRes.buttonShowConversations);
            showConversationsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppContext.showConversations();
                }
            });

            // The conversations button gets its listener but is hidden straight away, so it does
            // nothing unless other code shows it.
            showConversationsButton.setVisibility(View.GONE);

            // The server address field is shown disabled, so it cannot be edited here.
            serverIpText.setEnabled(false);

            appNumber = r.getString(ResourceIds.StringRes.Text_App_Number);
            appNumber = Session.brand(appNumber);
            userExtensionLabel = (TextView) view.findViewById(ResourceIds.IdRes.textViewUserExtensionLabel);
            userExtensionLabel.setText(appNumber);

            showSponsorsToggle = (ToggleButton) view.findViewById(ResourceIds.IdRes.toggleButtonShowSponsors);

            // The click flips the stored flag, not the button's state. loadAdvancedSettings sets
            // the checked state from the stored flag on every resume.
            showSponsorsToggle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    boolean current = Settings2.getBoolean(SettingKey.ShowSponsorOffers);
                    Settings2.set(SettingKey.ShowSponsorOffers, !current);
                }
            });

            chosenMediaText = (TextView) view.findViewById(ResourceIds.IdRes.textViewChosenCustomProgressMedia);

            customProgressMediaToggle = (ToggleButton) view.findViewById(ResourceIds.IdRes.toggleButtonCustomProgressMedia);

            customProgressMediaToggle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // isChecked already holds the new state, because a normal tap toggles the
                    // button before its listener runs.
                    boolean on = customProgressMediaToggle.isChecked();
                    String mediaFilename = StoragePaths.getMediaDirectory(false) + "/" + "progress_media.spx";
                    String oldMediaFilename = StoragePaths.getMediaDirectory(false) + "/" + "progress_media.mp3";

                    // Turning the toggle on opens the recording dialog for this fragment. Turning
                    // it off deletes the fixed progress_media.spx in the media directory and
                    // clears the stored path. A file picked from elsewhere stays on disk, and only
                    // its stored path is cleared.
                    if (on)
                    {
                        new RecordMessageDialog(settingsInstance, Strings.customProgressMediaTitle, Strings.customProgressMediaMessage).show3();
                    }
                    else
                    {
                        File file = new File(mediaFilename);
                        if (file.exists())
                        {
                            file.delete();
                        }
                        Settings2.set(SettingKey.ChosenCustomProgressMedia, "");
                        chosenMediaText.setText("");
                    }
                }
            });

            // The stored media path is kept only while the file still exists. Otherwise the path
            // is cleared and the toggle turned off, so the label and toggle never point at a
            // missing file.
            String mediaPath = Settings2.getString(SettingKey.ChosenCustomProgressMedia);
            if (StringUtils.isNotEmpty(mediaPath))
            {
                File file = new File(mediaPath);
                if (file.exists())
                {
                    chosenMediaText.setText(shortFileName(mediaPath));
                    customProgressMediaToggle.setChecked(true);
                }
                else
                {
                    chosenMediaText.setText("");
                    Settings2.set(SettingKey.ChosenCustomProgressMedia, "");
                    customProgressMediaToggle.setChecked(false);
                }
            }
            else
            {
                chosenMediaText.setText("");
                Settings2.set(SettingKey.ChosenCustomProgressMedia, "");
                customProgressMediaToggle.setChecked(false);
            }

            // The stored flag is read before the toggle is looked up and is applied only after the
            // listener is attached.
            boolean on = Settings2.getBoolean(SettingKey.VoicemailBoxFeatureEnabled);
            voicemailBoxToggle = (ToggleButton) view.findViewById(ResourceIds.IdRes.toggleButtonVoicemailBox);

            voicemailBoxToggle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The setting is flipped before the server answers. The background request
                    // flips it back if the server reports an error or sends no result.
                    boolean current = Settings2.getBoolean(SettingKey.VoicemailBoxFeatureEnabled);
                    Settings2.set(SettingKey.VoicemailBoxFeatureEnabled, !current);

                    // Each click gets its own single-thread executor. shutdown() straight after
                    // submit lets that thread end once the request finishes.
                    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                    Future<ReplyStatus> future = executor.submit(new Callable<ReplyStatus>()
                    {

                        public ReplyStatus toggleVoicemailOnServer()
                        {
                            ReplyStatus replyStatus = ReplyStatus.Error;

                            AdminNodeRequest request = new AdminNodeRequest(RequestType.ToggleVoicemailBoxEnabled);
                            request.send();

                            // A missing result is treated like an error reply. Both undo the
                            // earlier flip and return Error.
                            if (request.getResult() != null)
                            {
                                if (request.getResult().getStatus() == ReplyStatus.Error)
                                {
                                    // failed - reset
                                    boolean on = Settings2.getBoolean(SettingKey.VoicemailBoxFeatureEnabled);
                                    // Undoing inverts whatever is stored at this moment, which is
                                    // the value this click wrote unless something changed it in
                                    // between.
                                    Settings2.set(SettingKey.VoicemailBoxFeatureEnabled, !on);
                                    replyStatus = ReplyStatus.Error;
                                }
                                else
                                {
                                    replyStatus = ReplyStatus.OK;
                                }
                            }
                            else
                            {
                                boolean on = Settings2.getBoolean(SettingKey.VoicemailBoxFeatureEnabled);
                                Settings2.set(SettingKey.VoicemailBoxFeatureEnabled, !on);
                                replyStatus = ReplyStatus.Error;
                            }

                            return replyStatus;
                        }

                        @Override
                        public ReplyStatus call() throws Exception
                        {
                            return toggleVoicemailOnServer();
                        }
                    });
                    executor.shutdown();

                    // Blocks the main thread for up to SocketConnection.DEFAULT_TIMEOUT. On a timeout
                    // the exception is logged and the toggle keeps its clicked state. The
                    // background request may still revert the setting afterwards.
                    try
                    {
                        ReplyStatus reply = (ReplyStatus) future.get(SocketConnection.DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
                        if (reply != null)
                        {
                            // A successful reply asks AppSettings for a refresh with the argument
                            // 200. Then the toggle is set from the stored flag, which already
                            // reflects any undo. An enabled box opens the greeting recorder.
                            if (reply != ReplyStatus.Error)
                            {
                                AppSettings.current.requestRefresh(200);
                            }

                            boolean on = Settings2.getBoolean(SettingKey.VoicemailBoxFeatureEnabled);
                            voicemailBoxToggle.setChecked(on);

                            if (on)
                            {
                                // Record voicemail greeting
                                new GreetingRecorder(getActivity(), Strings.voicemailGreetingTitle, Strings.voicemailGreetingMessage).show3();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Session.logError(logTag, "Exception enabling voicemail box. ", e);
                    }
                }
            });
            // The initial checked state comes from the stored flag. Later clicks reread the
            // setting instead of relying on this state.
            voicemailBoxToggle.setChecked(on);

            // getPackageInfo may throw NameNotFoundException, which the outer catch logs.
            // updateScreen later shows versionName in the version text.
            PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pi.versionName;

            // Runs last, after every view field is assigned, and goes through the throttled screen
            // update.
            loadDetails();

        }
        catch (Exception e)
        {
            // Failures from lookups, casts or settings reads land here. They are logged and the
            // inflated view is still returned.
            Session.logError(logTag, "Error creating SettingsFragment", e);
        }

        return view;
    }

    /**
     * Makes the same UserCID write as the listener updateScreen installs, except that an entry
     * that is not a number is ignored here.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {
            Long cid = Long.parseLong(callerIds.get(position));
            Settings2.set(SettingKey.UserCID, cid.longValue());
        }
        catch (NumberFormatException e)
        {

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    /**
     * Echo fields are saved and the service unbound before the profile save. A failure in any step
     * skips the rest of the try, but super.onPause still runs.
     */
    @Override
    public void onPause()
    {
        try
        {
            saveEchoSettings();
            unbindCallService();

            // A profile save is needed only when a friendly name or profile picture change was
            // recorded since the view was created or last paused.
            boolean save = pendingChanges.size() > 0;

            if (save)
            {
                Session.saveProfile();
            }

            pendingChanges.clear();

        }
        catch (Exception e)
        {
            Session.logError(logTag, "Error Pausing Settings.", e);
        }

        super.onPause();
    }

    /**
     * super.onResume runs first, then the service bind and a registration refresh with the More
     * reason. The screen is redrawn directly, not through the throttle, so this redraw always
     * runs. loadAdvancedSettings then replaces the echo fields with stored values.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        bindCallService();
        Settings2.set(SettingKey.RegisterRefreshCompleted, false);
        RegistrationTask.setPendingRefreshReason(AnalyticsEvent.More);
        AppContext.refreshRegistration();
        updateScreen();
        loadAdvancedSettings();
        hideVoicemailRows();

        clearBadge();

        // The tutorial needs MustTopUpBeforeUsing, the ten-second reminder gate and
        // Session.shouldShowTopUp all to be true.
        if (Settings2.getBoolean(SettingKey.MustTopUpBeforeUsing) && topUpReminderEnabled && Session.shouldShowTopUp())
        {
            showTopUpTutorial();
        }

        // High-bandwidth content controls the social status views. displaySocialStatus becomes
        // INVISIBLE, not GONE, so it keeps its space in the layout while the other two are
        // removed.
        if (Settings2.getBoolean(SettingKey.AllowHighBandwidthContent))
        {
            socialStatusRow.setVisibility(View.VISIBLE);
            displaySocialStatus.setVisibility(View.VISIBLE);
            socialStatusText.setVisibility(View.VISIBLE);
        }
        else
        {
            socialStatusRow.setVisibility(View.GONE);
            displaySocialStatus.setVisibility(View.INVISIBLE);
            socialStatusText.setVisibility(View.GONE);
        }

        // Stickers are hidden when the sticker message type is not an enabled feature. They are
        // not shown again here when it is.
        if (!AppSettings.current.isFeatureEnabled(MessageType.Sticker.getCode()))
        {
            stickerSpacer.setVisibility(View.GONE);
            stickersRow.setVisibility(View.GONE);
        }

        // Unlike the sticker rows, the bundles layout and its divider are shown or hidden on every
        // resume to match ShowBundles.
        if (!Settings2.getBoolean(SettingKey.ShowBundles))
        {
            bundlesLayout.setVisibility(View.GONE);
            dividerRow.setVisibility(View.GONE);
        }
        else
        {
            bundlesLayout.setVisibility(View.VISIBLE);
            dividerRow.setVisibility(View.VISIBLE);
        }

        updateNewItemBadges();
    }

    /**
     * Opens the friendly name dialog. Its dismissDialog checks, stores and uploads the name.
     */
    public void onFriendlyNameClick(View view)
    {
        new FriendlyNameDialog(getActivity(), Strings.friendlyNameTitle, Strings.friendlyNameMessage).show3();
    }

    protected void onListenRingBackClick()
    {
    }

    public void onSocialStatusClick(View view)
    {
        new SocialStatusDialog(getActivity(), Strings.socialStatusTitle, Strings.socialStatusMessage).show3();
    }

    protected void onListenVoicemail()
    {
    }

    /**
     * Points at the most recently created fragment. It is set in onCreateView and used by static
     * code and callbacks that need an instance.
     */
    protected static SettingsFragment settingsInstance;

    /**
     * Dialog for editing the friendly name. Saving updates both name views, Settings2 and the
     * server profile, and marks the change for the profile save in onPause.
     */
    protected class FriendlyNameDialog extends UsernameEntryDialog
    {

        private final Activity activity;
        String hashAlgorithm = "SHA-256";
        byte[] hashAlgorithmBytes = hashAlgorithm.getBytes();

        public FriendlyNameDialog(Activity activity, String title, String message)
        {
            super(activity, title, message);
            this.activity = activity;
        }

        /**
         * Hides the keyboard opened for the value field. It uses the activity passed to the
         * constructor, not the fragment's current one.
         */
        protected void hideKeyboard()
        {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(valueField.getWindowToken(), 0);
        }

        @Override
        public boolean dismissDialog()
        {
            value = valueField.getText().toString();
            // Names shorter than two characters show the too-short toast and return false without
            // calling super, so the base dismiss step is skipped. Example: "A" is refused, "Al" is
            // accepted.
            if (value.length() < 2)
            {
                SettingsFragment.this.showToast(nameTooShortText);
                return false;
            }

            hideKeyboard();

            // The edit field gets the name, the profile header shows it, and the setting is stored
            // before the profile update reads it back from Settings2.
            friendlyNameText.setText(String.valueOf(value));
            displayFriendlyName.setText(value);
            Settings2.set(SettingKey.FriendlyName, value);

            // The profile update takes the extension, social status and friendly name from
            // Settings2, so the value stored just above is the one sent.
            Session.updateProfile(activity, Settings2.getLong(SettingKey.UserExt), null, Settings2.getString(SettingKey.SocialStatus), Settings2
                .getString(SettingKey.FriendlyName));

            // Recording the change makes onPause call Session.saveProfile.
            if (!pendingChanges.contains(PendingChange.FriendlyName))
            {
                pendingChanges.add(PendingChange.FriendlyName);
            }

            return super.dismissDialog();
        }
    }

    /**
     * Dialog for the social status, with the same flow as FriendlyNameDialog. It reuses the
     * name-too-short message, and it adds nothing to pendingChanges, so onPause saves the profile
     * for a status change only when another change is also pending.
     */
    protected class SocialStatusDialog extends LongEntryDialog
    {

        private final Activity activity;

        public SocialStatusDialog(Activity activity, String title, String message)
        {
            super(activity, title, message);
            this.activity = activity;
        }

        protected void hideKeyboard()
        {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(valueField.getWindowToken(), 0);
        }

        @Override
        public boolean dismissDialog()
        {
            value = valueField.getText().toString();
            if (value.length() < 2)
            {
                SettingsFragment.this.showToast(nameTooShortText);
                return false;
            }

            hideKeyboard();

            displaySocialStatus.setText(value);
            Settings2.set(SettingKey.SocialStatus, value);

            Session.updateProfile(activity, Settings2.getLong(SettingKey.UserExt), null, Settings2.getString(SettingKey.SocialStatus), Settings2
                .getString(SettingKey.FriendlyName));

            return super.dismissDialog();
        }
    }

    /**
     * Posts to the main looper, so dialogs and background code can call it. getActivity() is read
     * when the toast runs and may be null by then if the fragment has been detached.
     */
    public void showToast(final String message)
    {
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    protected int pollIntervalMs = 2 * 1000;
    /**
     * Main-looper handler used by showToast to move toast creation onto the UI thread.
     */
    protected final Handler uiHandler = new Handler(Looper.getMainLooper());

    protected void toggleOptions()
    {
        // Only GONE counts as hidden. A panel that is VISIBLE or INVISIBLE is hidden by the next
        // toggle.
        if (optionsPanel.getVisibility() == View.GONE)
        {
            showOptions();
        }
        else
        {
            hideOptions();
        }
    }

    /**
     * Builds the subscriptions page address from the extension, terminal id and locale, signs the
     * query string and opens it in the in-app web view. Example: extension 1234, terminal "T1" and
     * locale en_US give "?cli=1234&terminalId=T1&lang=en_US&sig=<hex>" appended to the page
     * address.
     */
    protected void openSubscriptions(View view)
    {
        long ext = Settings2.getLong(SettingKey.UserExt);
        String terminalId = Settings2.getString(SettingKey.TerminalID);
        String lang = Locale.getDefault().toString();

        String pageUri = getString(ResourceIds.StringRes.subscriptions_page);
        String title = getResources().getString(ResourceIds.StringRes.Text_Settings_Subscriptions);

        // Values are added without URL encoding, and the signature covers this query string
        // starting at '?', not the page address in front of it.
        String uri = "?cli=" + ext + "&terminalId=" + terminalId + "&lang=" + lang;
        String sig = signRequest(uri);
        uri = uri + "&" + "sig" + "=" + sig;
        uri = pageUri + uri;

        AppContext.openWebPage(getActivity(), title, uri);
    }

    /**
     * Hashes the given text with the three terminal PINs and the user PIN through PinHasher and
     * returns it as hex. If the hash algorithm is unavailable, the error is logged and an empty
     * string is returned, and openSubscriptions still appends it as sig.
     */
    protected String signRequest(String uri)
    {
        long pin1 = Settings2.getLong(SettingKey.TerminalPin1);
        long pin2 = Settings2.getLong(SettingKey.TerminalPin2);
        long pin3 = Settings2.getLong(SettingKey.TerminalPin3);
        long pin = Settings2.getLong(SettingKey.UserPIN);

        String hash = "";
        try
        {
            byte[] hashBytes = PinHasher.hash(uri, pin1, pin2, pin3, pin);
            hash = DateFormatter.toHex(hashBytes);
        }
        catch (NoSuchAlgorithmException e)
        {
            Session.logError(logTag, "Unable to sign request", e);
        }
        return hash;
    }

    /**
     * The options panel and the profile picture row take turns: showing the panel hides the
     * picture row, and hideOptions reverses both.
     */
    protected void showOptions()
    {
        optionsPanel.setVisibility(View.VISIBLE);
        profilePictureRow.setVisibility(View.GONE);
    }

    public void openSettings(View v)
    {
        Intent intent = new Intent(v.getContext(), SettingsMainActivity.class);
        startActivity(intent);
    }

    protected void hideOptions()
    {
        optionsPanel.setVisibility(View.GONE);
        profilePictureRow.setVisibility(View.VISIBLE);
    }

    /**
     * Picks an audio file for the custom progress media. isIntentSupported shows a message when
     * nothing can handle the request. The result comes back to onActivityResult under request code
     * 12303.
     */
    public void pickRingBackFile()
    {
        Intent intent = new Intent();
        intent.setType("audio/mpeg3");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        if (isIntentSupported(intent))
        {
            startActivityForResult(Intent.createChooser(intent, Strings.customProgressMediaTitle), 12303);
        }
    }

    public void showTopUpTutorial()
    {
        Intent intent = new Intent(getActivity(), TopUpTutorialActivity.class);
        startActivity(intent);
        // The reminder is switched off as soon as the tutorial starts and switched on again ten
        // seconds later by a one-shot scheduled task. Example: a resume five seconds after the
        // tutorial opened does not open it again, and a resume after eleven seconds may.
        topUpReminderEnabled = false;
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                topUpReminderEnabled = true;
            }
        }, 10, TimeUnit.SECONDS);
        // shutdown() does not cancel a task that is already scheduled, so the flag is still reset
        // after the delay, and the thread then ends.
        scheduler.shutdown();
    }

    protected void loadAdvancedSettings()
    {
        try
        {
            // The options toggle is reset to unchecked, and the echo fields and sponsor toggle are
            // filled from stored settings. saveEchoSettings reads the same fields back in onPause.
            optionsToggle.setChecked(false);
            echoTailLengthInput.setText("" + Settings2.getInt(SettingKey.EchoTailLength));
            echoDelayBufferInput.setText("" + Settings2.getInt(SettingKey.EchoDelayBufferSize));
            boolean show = Settings2.getBoolean(SettingKey.ShowSponsorOffers);
            showSponsorsToggle.setChecked(show);
        }
        catch (Exception e)
        {
            Session.logError(logTag, "Exception loading advanced settings", e);
        }
    }

    public void openRentNumber()
    {
        AppContext.openRentNumber(this.getActivity());
    }

    /**
     * Handles three results: a progress media file (12303), a picked profile picture and the crop
     * output. The first two check only for null data, not resultCode. The crop error branch is
     * reached only for request codes that match none of the earlier branches.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 12303)
        {
            if (data != null)
            {
                Uri uri = data.getData();
                // Three path sources are tried in turn: the URI's own path, DateFormatter.getPath,
                // and from KitKat on Session.getRealPath. Each later non-null result replaces the
                // one before.
                String uriString = uri.getPath();

                String dUriString = DateFormatter.getPath(this.getActivity(), uri);
                uriString = dUriString != null ? dUriString : uriString;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    String adUriString = Session.getRealPath(this.getActivity(), uri);
                    uriString = adUriString != null ? adUriString : uriString;
                }

                File file = new File(uriString);
                // If the resolved file does not exist, nothing changes and the toggle stays
                // checked.
                if (file.exists())
                {
                    // Only names ending in lowercase ".mp3" or ".spx" are accepted. Any other file
                    // turns the toggle off and shows the invalid-file dialog.
                    if (file.getAbsolutePath().endsWith(".mp3") || file.getAbsolutePath().endsWith(".spx"))
                    {
                        Settings2.set(SettingKey.ChosenCustomProgressMedia, uriString);
                        chosenMediaText.setText(shortFileName(uriString));
                    }
                    else
                    {
                        customProgressMediaToggle.setChecked(false);
                        OkDialog dialog = new OkDialog(this.getActivity(), Strings.invalidFileTitle, Strings.invalidFileMessage);
                        dialog.show();
                    }
                }
            }
            else
            {
                // Null data means the pick was cancelled, so the toggle goes back to unchecked.
                customProgressMediaToggle.setChecked(false);
            }
        }
        else if (requestCode == SettingsActivity.GET_PROFILE_PICTURE)
        {
            if (data != null)
            {

                Uri uri = data.getData();
                String uriString = uri.getPath();

                String dUriString = DateFormatter.getPath(this.getActivity(), uri);
                uriString = dUriString != null ? dUriString : uriString;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    String adUriString = Session.getRealPath(this.getActivity(), uri);
                    uriString = adUriString != null ? adUriString : uriString;
                }

                File photoFile = new File(uriString);
                // Files too large for MessagesActivity.hasMemoryFor show a warning and stop here,
                // before cropping or decoding.
                if (!MessagesActivity.hasMemoryFor(photoFile.length()))
                {
                    AppContext.showWarning(this, Strings.fileTooLarge);
                }
                else
                {

                    // Normally this starts the cropper and the picture is saved later in the crop
                    // branch. This block runs only when the crop could not be started, and then
                    // saves the picked image directly.
                    if (!cropProfileImage(uri))
                    {
                        // The picture is decoded through BitmapLoader with a size argument of 200,
                        // re-encoded as PNG at quality 100 and written over any old
                        // profile_picture.png.
                        Bitmap btp = BitmapLoader.load(uriString, 200);
                        File picture = new File(StoragePaths.getProfileDirectory(), "profile_picture.png");
                        if (picture.exists())
                        {
                            picture.delete();
                        }

                        try
                        {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            btp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] array = stream.toByteArray();
                            StoragePaths.writeFile(StoragePaths.getProfileDirectory(), "profile_picture.png", array);
                        }
                        catch (Exception e)
                        {
                            Session.logError(logTag, "Failed to save profile picture: ", e);
                        }

                        Bitmap mainImage = Session.roundBitmap(btp);
                        profilePictureImage.setImageBitmap(mainImage);
                        profileBackgroundImage.setImageBitmap(Session.blurBitmap(SettingsFragment.this.getActivity(), btp));
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                        {
                            profileOverlayImage.setAlpha(0.85f);
                        }
                        else
                        {
                            profileOverlayImage.setAlpha(0.50f);
                        }

                        // The upload path joins the profile directory and file name with no
                        // separator between them, so getProfileDirectory() must end with one.
                        // cropProfileImage builds its destination the same way.
                        Session.uploadProfilePicture(SettingsFragment.this.getActivity(), Settings2.getLong(SettingKey.UserExt), StoragePaths.getProfileDirectory() + "profile_picture.png", "CONTACT");
                        // Recording the change makes onPause save the profile.
                        if (!pendingChanges.contains(PendingChange.ProfilePicture))
                        {
                            pendingChanges.add(PendingChange.ProfilePicture);
                        }

                    }
                }
            }
        }
        else if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP)
        {
            if (data != null)
            {
                // UCrop.getOutput returns the destination set in cropProfileImage, which is the
                // same profile_picture.png that is about to be rewritten.
                final Uri resultUri = UCrop.getOutput(data);
                String uriString = resultUri.getPath();

                String dUriString = DateFormatter.getPath(this.getActivity(), resultUri);
                uriString = dUriString != null ? dUriString : uriString;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    String adUriString = Session.getRealPath(this.getActivity(), resultUri);
                    uriString = adUriString != null ? adUriString : uriString;
                }

                File photoFile = new File(uriString);
                if (!MessagesActivity.hasMemoryFor(photoFile.length()))
                {
                    AppContext.showWarning(this, Strings.fileTooLarge);
                }
                else
                {
                    {
                        // The cropped image is decoded before the file is deleted. The order
                        // matters because the crop output and the saved picture are the same file.
                        Bitmap btp = BitmapLoader.load(uriString, 200);
                        File picture = new File(StoragePaths.getProfileDirectory(), "profile_picture.png");
                        if (picture.exists())
                        {
                            picture.delete();
                        }

                        try
                        {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            btp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] array = stream.toByteArray();
                            StoragePaths.writeFile(StoragePaths.getProfileDirectory(), "profile_picture.png", array);
                        }
                        catch (Exception e)
                        {
                            Session.logError(logTag, "Failed to save cropped profile picture: ", e);
                        }

                        Bitmap mainImage = Session.roundBitmap(btp);
                        profilePictureImage.setImageBitmap(mainImage);
                        profileBackgroundImage.setImageBitmap(Session.blurBitmap(SettingsFragment.this.getActivity(), btp));
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                        {
                            profileOverlayImage.setAlpha(0.85f);
                        }
                        else
                        {
                            profileOverlayImage.setAlpha(0.50f);
                        }

                        // The cropped picture is uploaded and marked for the profile save, the
                        // same as the uncropped path above.
                        Session.uploadProfilePicture(SettingsFragment.this.getActivity(), Settings2.getLong(SettingKey.UserExt), StoragePaths.getProfileDirectory() + "profile_picture.png", "CONTACT");

                        if (!pendingChanges.contains(PendingChange.ProfilePicture))
                        {
                            pendingChanges.add(PendingChange.ProfilePicture);
                        }
                    }
                }
            }
        }
        else if (resultCode == UCrop.RESULT_ERROR)
        {
            // For a failed crop, UCrop.getError reads the error from the result intent and it is
            // only logged. The picture views stay as they were.
            final Throwable cropError = UCrop.getError(data);
            Session.logError(logTag, "Error in cropping image.", cropError);
        }
    }

    public void openMe()
    {
        // Uses the activity of settingsInstance, the most recently created fragment, not
        // necessarily this one.
        AppContext.openProfile(settingsInstance.getActivity());
    }

    public void openShare()
    {
        AppContext.openShare(this.getActivity());
    }

    public void openRates()
    {
        AppContext.openRates(getActivity());
    }

    public void openWebClient()
    {
        AppContext.openWebClient(this.getActivity());
    }

    public void openInvite()
    {
        AppContext.openInvite(this.getActivity());
    }

    public void openGiftCentre()
    {
        Intent intent = new Intent(getActivity(), GiftCentreActivity.class);
        startActivity(intent);
    }

    /**
     * Connection for the bound CallManager service. The binder is cast to CallManager.LocalBinder,
     * so the service has to return that binder type.
     */
    ServiceConnection callServiceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder)
        {
            callManager = ((CallManager.LocalBinder) binder).getService();
            Session.logDebug(logTag, "Call Service Connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // After a disconnect the static callManager is null until the service connects again.
            callManager = null;
            Session.logDebug(logTag, "Call Service has Crashed.");
        }

    };

    void bindCallService()
    {
        if (!serviceBound)
        {
            // BIND_AUTO_CREATE creates the service if it is not running. serviceBound is set when
            // binding is requested, not when onServiceConnected arrives.
            getActivity().bindService(new Intent(getActivity(), CallManager.class), callServiceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Unbinds only if bindCallService bound earlier. It uses the same connection object that was
     * passed to bindService.
     */
    void unbindCallService()
    {
        if (serviceBound)
        {
            getActivity().unbindService(callServiceConnection);
            serviceBound = false;
        }
    }

    // Default to not using custom progress media
    public void resetProgressToggle()
    {
        // Only unchecks the toggle. The stored media path and chosenMediaText are left as they
        // are.
        customProgressMediaToggle.setChecked(false);
    }

    /**
     * Starts the cropper on the picked image with a square aspect and at most 300 by 300, writing
     * to profile_picture.png in the profile directory. Returns true once the crop activity has
     * been started. It returns false when preparing the file throws IOException, and then the
     * caller saves the picture uncropped.
     */
    public boolean cropProfileImage(Uri imageUri)
    {
        boolean cropping = false;

        try
        {
            String fileName = "profile_picture.png";
            String filePath = StoragePaths.getProfileDirectory();
            // The destination file is prepared before the crop starts, and this call is the source
            // of the IOException handled below.
            StoragePaths.prepareFile(filePath, fileName);
            String destination = StoragePaths.getProfileDirectory() + "profile_picture.png";
            Uri destinationUri = Uri.fromFile(new File(destination));

            UCrop.Options options = new UCrop.Options();
            options.setStatusBarColor(getResources().getColor(ResourceIds.ColorRes.TopNavColor));
            options.setToolbarColor(getResources().getColor(ResourceIds.ColorRes.TopNavColor));
            options.setActiveWidgetColor(getResources().getColor(ResourceIds.ColorRes.TopNavColor));
            options.withAspectRatio(1.0f, 1.0f);
            options.withMaxResultSize(300, 300);
            options.setToolbarTitle(Strings.cropImageTitle);
            // Starting with settingsInstance as the fragment sends the crop result to that
            // fragment's onActivityResult, where the REQUEST_CROP branch saves it.
            UCrop.of(imageUri, destinationUri).withOptions(options).start(getActivity(), settingsInstance);

            cropping = true;
        }
        catch (IOException ex)
        {
            Session.logError(logTag, "Failed to crop image.", ex);
        }
        return cropping;
    }
}
