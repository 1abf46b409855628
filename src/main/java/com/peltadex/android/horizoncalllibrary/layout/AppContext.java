package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.UpdateReason;
import com.peltadex.android.horizoncalllibrary.dialog.ConfirmDialog;
import com.peltadex.android.horizoncalllibrary.dialog.EntryDialog;
import com.peltadex.android.horizoncalllibrary.dialog.OkDialog;
import com.peltadex.android.horizoncalllibrary.dialog.OutOfCreditDialog;
import com.peltadex.android.horizoncalllibrary.support.ActionType;
import com.peltadex.android.horizoncalllibrary.support.TabOrder;
import com.peltadex.android.horizoncalllibrary.tasks.BadgeUpdateTask;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The library's home: the tabbed screen that hosts the tab fragments in the order of the
 * tab_order string, and the static helpers the library's screens, tasks and services use to act on
 * whatever activity is running (dialogs, toasts, opening screens and conversations, badges,
 * registration refresh). Other screens are started by class name, so this class needs only the
 * core to compile.
 */
public class AppContext extends Activity {
	private static final String TAG = AppContext.class.getName();
	private static final String SCREENS = AppContext.class.getPackage().getName() + ".";
	private static final String ROOT = Session.class.getPackage().getName() + ".";
	protected static final String EXTRA_TAB = "EXTRA_TAB";

	/** The home while it exists; mainActivity, activity and deleteDialogActivity are the same. */
	public static AppContext instance;
	public static Activity mainActivity, activity, deleteDialogActivity;
	/** The activity last created or resumed, kept after it pauses. */
	public static Activity context, currentActivity, currentContext;
	/** The resumed activity, null while none is in front. */
	public static Activity foregroundActivity;
	public static Context appContext;
	public static TabHost tabHost;
	public static CursorAdapter contactsAdapter;
	public static final ContactsHelper contactsHelper = new ContactsHelper();
	public static final UpdateReason conversationTarget = UpdateReason.Updating_From_Conversation_List;
	public static final String giftCentreScreen = "GiftCentreActivity";
	public static final String mailtoPrefix = "mailto:";
	public static final String externalUrlPrefix = mailtoPrefix;
	public static final String key0 = "0", key1 = "1", key2 = "2", key3 = "3", key4 = "4", key5 = "5", key6 = "6",
			key7 = "7", key8 = "8", key9 = "9", keyStar = "*", keyHash = "#", keyDelete = "DEL";
	public static final int showKeypadIcon = ResourceIds.DrawableRes.tab_dialpad_call;
	public static String deleteDialogTitle, deleteDialogMessage, dialogTitle, dialogMessage, missedCallsLabel,
			signInPrompt, showKeypadLabel, hideKeypadLabel, noNetworkMessage, notConnectedMessage,
			sessionExpiredMessage;
	/** Key presses and other events counted while GatherStatistics is on. */
	public static final Map<String, Integer> eventCounts = new HashMap<String, Integer>();

	protected static int savedPosition, savedOffset;
	protected static boolean noConnection;
	protected static final Handler ui = new Handler(Looper.getMainLooper());

	/** Opens the top-up screen, for accounts that must top up before use. */
	public static final Handler topUpHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			openScreen("SelectTopUpActivity");
		}
	};
	/** The messages screen asks for a top-up the same way. */
	public static final Handler mainHandler = topUpHandler, handler = topUpHandler;
	/** The secure messaging tutorial, shown over the messages screen once. */
	public static final Screen tutorialOverlay = new Screen("TutorialSecureMessagingActivity");
	/** The display the screens lay their grids out on. */
	public static final Screen display = new Screen(null);

	/** A screen of the library started by name, and the display's measures. */
	public static class Screen {
		protected final String name;

		Screen(String name) {
			this.name = name;
		}

		public void show() {
			openScreen(name);
		}

		public int getScreenWidth() {
			return Session.getContext().getResources().getDisplayMetrics().widthPixels;
		}
	}

	public static Screen getAppState() {
		return display;
	}

	public static int getScreenWidth() {
		return display.getScreenWidth();
	}

	/** Leaving a conversation changes what the list and the badges show. */
	public static void onMessagesPaused() {
		refresh();
	}

	/** Offers the newer version the server announced; activity is the screen to ask on. */
	public static final ActivityHandler updateHandler = new ActivityHandler() {
		@Override
		public void handleMessage(Message msg) {
			showMessage(activity != null ? activity : getCurrentActivity(),
					text(R.string.Error_Wrong_Version));
		}
	};
	/** New credentials arrived from the node: register again with them. */
	public static final Handler credentialsUpdateHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Settings2.setBoolean(SettingKey.RegisterRefreshCompleted, false);
			refreshRegistration();
		}
	};
	/** The node rejected this account's request. */
	public static final Handler rejectedHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			showMessage(getCurrentActivity(), Strings.accountError);
		}
	};

	public static class ActivityHandler extends Handler {
		public Activity activity;

		public ActivityHandler() {
			super(Looper.getMainLooper());
		}
	}

	/** After the contacts table is rebuilt, cached contact names and ids are stale. */
	public static class ContactsHelper {
		public void reload() {
			Session.contactNameCache.clear();
			Session.contactIdCache.clear();
			Session.contactIdsByNumber.clear();
		}
	}

	protected int pagesId;
	protected String[] tabScreens;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Session.init(getApplicationContext());
		super.onCreate(savedInstanceState);
		instance = this;
		mainActivity = activity = deleteDialogActivity = this;
		deleteDialogTitle = text(R.string.Text_Erase_Call_History);
		deleteDialogMessage = text(R.string.Text_Delete_Recent_Call);
		dialogTitle = text(R.string.Text_Delete_Conversation);
		dialogMessage = text(R.string.Text_Delete_All_Messages);
		missedCallsLabel = text(R.string.Text_Missed_Calls_Text);
		signInPrompt = text(R.string.Text_Not_Connected);
		showKeypadLabel = text(R.string.Text_Show_Keypad);
		hideKeypadLabel = text(R.string.Text_Hide_Keypad);
		noNetworkMessage = text(R.string.Text_No_Internet_Connection);
		notConnectedMessage = text(R.string.Text_Not_Connected);
		sessionExpiredMessage = text(R.string.Text_Session_Expired_Message);
		buildTabs();
		selectTab(getIntent().getIntExtra(EXTRA_TAB, 0));
	}

	/** One tab per entry of tab_order, at its position; BROWSER is the travel page. */
	protected void buildTabs() {
		TabOrder order = TabOrder.getInstance();
		String[] screens = new String[5];
		int count = 0;
		int[] positions = order == null ? new int[0] : new int[] { order.getRecentsTab(), order.getContactsTab(),
				order.getConversationsTab(), order.getSettingsTab(), order.getBrowserTab() };
		String[] names = { "DialpadFragment", "ContactsFragment", "ConversationsFragment", "SettingsFragment",
				"TravelFragment" };
		for (int i = 0; i < positions.length; i++) {
			if (positions[i] >= 0 && positions[i] < screens.length) {
				screens[positions[i]] = names[i];
				count = Math.max(count, positions[i] + 1);
			}
		}
		tabScreens = new String[count];
		System.arraycopy(screens, 0, tabScreens, 0, count);

		tabHost = new TabHost(this, null);
		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		TabWidget tabs = new TabWidget(this);
		tabs.setId(android.R.id.tabs);
		FrameLayout tabContent = new FrameLayout(this);
		tabContent.setId(android.R.id.tabcontent);
		FrameLayout pages = new FrameLayout(this);
		pagesId = View.generateViewId();
		pages.setId(pagesId);
		column.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		column.addView(tabContent, new LinearLayout.LayoutParams(0, 0));
		column.addView(pages, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		tabHost.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		tabHost.setup();
		for (int i = 0; i < count; i++) {
			if (tabScreens[i] == null)
				continue;
			tabHost.addTab(tabHost.newTabSpec(tabScreens[i]).setIndicator(tabIndicator(tabScreens[i].replace("Fragment", "")))
					.setContent(new TabHost.TabContentFactory() {
						@Override
						public View createTabContent(String tag) {
							return new View(AppContext.this);
						}
					}));
		}
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tag) {
				showPage(tag);
			}
		});
		setContentView(tabHost);
		if (count > 0)
			showPage(tabHost.getCurrentTabTag());
	}

	/** The tab's icon, title and badge views, with the ids the badge code looks up. */
	protected View tabIndicator(String label) {
		LinearLayout indicator = new LinearLayout(this);
		indicator.setOrientation(LinearLayout.VERTICAL);
		ImageView icon = new ImageView(this);
		icon.setId(ResourceIds.IdRes.imageView);
		TextView title = new TextView(this);
		title.setId(ResourceIds.IdRes.textViewTitle);
		title.setText(label);
		TextView badge = new TextView(this);
		badge.setId(ResourceIds.IdRes.textViewBadge);
		badge.setVisibility(View.GONE);
		indicator.addView(icon);
		indicator.addView(title);
		indicator.addView(badge);
		return indicator;
	}

	/** Shows the fragment of the tab, keeping the others attached to the fragment manager. */
	protected void showPage(String screen) {
		if (screen == null || isFinishing())
			return;
		FragmentManager fm = getFragmentManager();
		android.app.FragmentTransaction ft = fm.beginTransaction();
		for (String other : tabScreens) {
			Fragment f = other == null ? null : fm.findFragmentByTag(other);
			if (f != null && !other.equals(screen))
				ft.detach(f);
		}
		Fragment page = fm.findFragmentByTag(screen);
		if (page == null)
			ft.add(pagesId, Fragment.instantiate(this, SCREENS + screen), screen);
		else
			ft.attach(page);
		ft.commitAllowingStateLoss();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.hasExtra(EXTRA_TAB))
			selectTab(intent.getIntExtra(EXTRA_TAB, 0));
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshTabBadges();
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
			mainActivity = activity = deleteDialogActivity = null;
			tabHost = null;
		}
		super.onDestroy();
	}

	/** Keeps currentActivity, foregroundActivity and context on the running screens. */
	public static void track(Application application) {
		appContext = application;
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) {
				context = currentActivity = currentContext = a;
			}

			public void onActivityStarted(Activity a) {
			}

			public void onActivityResumed(Activity a) {
				context = currentActivity = currentContext = foregroundActivity = a;
			}

			public void onActivityPaused(Activity a) {
				if (foregroundActivity == a)
					foregroundActivity = null;
			}

			public void onActivityStopped(Activity a) {
			}

			public void onActivitySaveInstanceState(Activity a, Bundle b) {
			}

			public void onActivityDestroyed(Activity a) {
				if (currentActivity == a)
					context = currentActivity = currentContext = instance;
			}
		});
	}

	// ----- the running activities

	public static AppContext getInstance() {
		return instance;
	}

	/** The home, or the current screen when the home is not running. */
	public static Activity getActivity() {
		return instance != null ? instance : currentActivity;
	}

	public static Activity getCurrentActivity() {
		return currentActivity != null ? currentActivity : instance;
	}

	public static Activity get() {
		return getCurrentActivity();
	}

	/** The screen to act on for resources, services and tasks: the home, else the current one. */
	public static Activity getContext() {
		return getActivity();
	}

	public static Activity getAppContext() {
		return getActivity();
	}

	protected static String text(int id) {
		return Session.getContext().getString(id);
	}

	protected static void onUi(Runnable r) {
		ui.post(r);
	}

	// ----- tabs

	public static void selectTab(final int index) {
		onUi(new Runnable() {
			public void run() {
				if (tabHost != null && index >= 0 && index < tabHost.getTabWidget().getTabCount())
					tabHost.setCurrentTab(index);
			}
		});
	}

	/** Brings the home to the front on the tab. */
	public static void openTab(int index) {
		Activity from = getCurrentActivity();
		if (from != null && from == instance) {
			selectTab(index);
			return;
		}
		Context c = from != null ? from : Session.getContext();
		Intent home = new Intent(c, AppContext.class);
		home.addFlags(from != null ? Intent.FLAG_ACTIVITY_REORDER_TO_FRONT : Intent.FLAG_ACTIVITY_NEW_TASK);
		home.putExtra(EXTRA_TAB, index);
		c.startActivity(home);
	}

	public static void showConversations() {
		openTab(TabOrder.getInstance().getConversationsTab());
	}

	public static void lockTabs() {
		setTabsEnabled(false);
	}

	public static void unlockTabs() {
		setTabsEnabled(true);
	}

	protected static void setTabsEnabled(final boolean enabled) {
		onUi(new Runnable() {
			public void run() {
				if (tabHost != null)
					tabHost.getTabWidget().setEnabled(enabled);
			}
		});
	}

	public static void onKeyboardShown() {
		setTabBarVisible(false);
	}

	public static void onKeyboardHidden() {
		setTabBarVisible(true);
	}

	protected static void setTabBarVisible(final boolean visible) {
		onUi(new Runnable() {
			public void run() {
				if (tabHost != null)
					tabHost.getTabWidget().setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	public static void onKeypadExpanded() {
		setRecentsTabIcon(ResourceIds.DrawableRes.minimize_dialpad);
	}

	public static void onKeypadCollapsed() {
		setRecentsTabIcon(showKeypadIcon);
	}

	protected static void setRecentsTabIcon(int drawable) {
		if (tabHost != null && TabOrder.getInstance().getRecentsTab() >= 0) {
			View tab = tabHost.getTabWidget().getChildTabViewAt(TabOrder.getInstance().getRecentsTab());
			if (tab != null)
				setIcon(tab.findViewById(ResourceIds.IdRes.imageView), drawable);
		}
	}

	public static void setIcon(View icon, int drawable) {
		if (icon != null)
			icon.setBackgroundResource(drawable);
	}

	/** Closes an options panel: the panel goes, the toggle is released and the title returns. */
	public static void animateIn(CompoundButton toggle, View panel, View title) {
		toggle.setChecked(false);
		if (panel.getVisibility() == View.VISIBLE)
			panel.startAnimation(AnimationUtils.loadAnimation(panel.getContext(), android.R.anim.fade_out));
		panel.setVisibility(View.GONE);
		if (title != null)
			title.setVisibility(View.VISIBLE);
	}

	/** Opens an options panel in place of the title. */
	public static void animateOut(CompoundButton toggle, View panel, View title) {
		toggle.setChecked(true);
		panel.setVisibility(View.VISIBLE);
		panel.startAnimation(AnimationUtils.loadAnimation(panel.getContext(), android.R.anim.fade_in));
		if (title != null)
			title.setVisibility(View.GONE);
	}

	public static void showOptions(CompoundButton toggle, View panel, View title) {
		animateIn(toggle, panel, title);
	}

	public static void hideOptions(CompoundButton toggle, View panel, View title) {
		animateOut(toggle, panel, title);
	}

	public static void saveScrollPosition(int position, int offset) {
		savedPosition = position;
		savedOffset = offset;
	}

	public static int getSavedPosition() {
		return savedPosition;
	}

	public static int getSavedOffset() {
		return savedOffset;
	}

	/** The recents list is about to be reloaded: its unread count is no longer news. */
	public static void prepareRecents() {
		setTabBadge(TabOrder.getInstance().getRecentsTab(), 0);
	}

	public static void onFragmentResumed() {
		refreshTabBadges();
	}

	// ----- badges and status

	/** Shows the view's badge if an unseen highlight is stored for its uiId (the view's tag). */
	public static void UpdateNewItemBadges(View badge) {
		Activity owner = badge != null && badge.getContext() instanceof Activity ? (Activity) badge.getContext()
				: getActivity();
		if (badge == null || badge.getTag() == null || owner == null)
			return;
		new BadgeUpdateTask(owner, badge).Execute(badge.getTag() + ":" + (badge instanceof TextView ? "2" : "1"));
	}

	public static void refreshTabBadges() {
		if (tabHost == null || TabOrder.getInstance() == null)
			return;
		setTabBadge(TabOrder.getInstance().getConversationsTab(), Session.getUnreadTotal());
	}

	protected static void setTabBadge(final int tab, final int count) {
		onUi(new Runnable() {
			public void run() {
				if (tabHost == null || tab < 0 || tab >= tabHost.getTabWidget().getTabCount())
					return;
				TextView badge = (TextView) tabHost.getTabWidget().getChildTabViewAt(tab)
						.findViewById(ResourceIds.IdRes.textViewBadge);
				badge.setText(String.valueOf(count));
				badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
			}
		});
	}

	public static void refreshBadges() {
		refreshTabBadges();
	}

	/** Reloads what the home shows: the open tab's page and the badges. */
	public static void refresh() {
		onUi(new Runnable() {
			public void run() {
				if (instance != null && tabHost != null)
					instance.showPage(tabHost.getCurrentTabTag());
			}
		});
		refreshTabBadges();
	}

	public static void refreshConnectionStatus() {
		if (Session.isConnected())
			hideConnectionWarning();
		else
			showConnectionWarning();
	}

	public static void setNoConnection(boolean value) {
		noConnection = value;
		refreshConnectionStatus();
	}

	public static void showConnectionWarning() {
		setHomeTitle(notConnectedMessage);
	}

	public static void hideConnectionWarning() {
		setHomeTitle(noConnection ? noNetworkMessage : null);
	}

	protected static void setHomeTitle(final String warning) {
		onUi(new Runnable() {
			public void run() {
				if (instance != null)
					instance.setTitle(warning != null ? warning : Session.appName);
			}
		});
	}

	public static void resetConnection() {
		noConnection = !Session.isConnected();
		if (!noConnection)
			refreshRegistration();
	}

	public static void refreshCallState() {
		refreshBadges();
	}

	public static void refreshAfterCall() {
		refreshRegistration();
		refreshBadges();
	}

	public static void updateNotifications() {
		refreshBadges();
	}

	public static void onPushHandled() {
		refreshBadges();
	}

	public static void onContactsRebuilt() {
		refresh();
	}

	public static void onNewDay() {
		refreshRegistration();
	}

	public static void onTokenRefreshed() {
		refreshRegistration();
	}

	// ----- registration

	/** Starts the registration service, which registers again while RegisterRefreshCompleted is false. */
	public static void refreshRegistration() {
		Context c = Session.getContext();
		c.startService(new Intent().setClassName(c, ROOT + "CallManager"));
	}

	public static void onRegistered() {
		hideConnectionWarning();
		refreshBadges();
	}

	/** Provisioning stored new account details: register with them and redraw the home. */
	public static void onActivated() {
		Session.refreshIdentity();
		Settings2.setBoolean(SettingKey.RegisterRefreshCompleted, false);
		refreshRegistration();
		refresh();
	}

	public static void initialize() {
		onActivated();
	}

	public static void reloadState() {
		onActivated();
	}

	public static void reloadSettings() {
		onActivated();
	}

	/** A provisioning link arrived by SMS: provisioning continues with its token. */
	public static void applyWebToken(String webToken) {
		Context c = Session.getContext();
		Intent i = new Intent().setClassName(c, SCREENS + "ProvisioningActivity");
		i.putExtra("EXTRA_WEB_TOKEN", webToken);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(i);
	}

	public static void promptUploadContacts() {
		openScreen("RequestContactUploadPermissionActivity");
	}

	// ----- the licence

	protected static final String LICENSING_SERVICE = "com.android.vending.licensing.ILicensingService";
	protected static final String LICENSING_LISTENER = "com.android.vending.licensing.ILicenseResultListener";
	protected static final int LICENSED = 0, LICENSED_OLD_KEY = 2, NO_ANSWER = -1;

	/**
	 * Asks the store's licensing service about this install. LicenceCheckSuccessful is set only by
	 * a LICENSED answer whose signature verifies against the build's licence key and whose nonce
	 * and package match the question. Without the service, the key or a valid answer the check
	 * fails and is asked again after the next registration.
	 */
	public static void checkLicence() {
		final Context c = Session.getContext();
		final long nonce = new SecureRandom().nextLong();
		Session.licenceStatus = NO_ANSWER;
		Session.licenceTimeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (service == null) {
					c.unbindService(this);
					return;
				}
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(LICENSING_SERVICE);
					data.writeLong(nonce);
					data.writeString(c.getPackageName());
					data.writeStrongBinder(new LicenceListener(nonce, c, this));
					service.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
				} catch (RemoteException e) {
					Session.logError(TAG, "Licence check failed", e);
					c.unbindService(this);
				} finally {
					data.recycle();
				}
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent service = new Intent(LICENSING_SERVICE).setPackage("com.android.vending");
		if (!c.bindService(service, connection, Context.BIND_AUTO_CREATE))
			Session.logDebug(TAG, "No licensing service; the licence stays unchecked.");
	}

	/** Receives verifyLicense(responseCode, signedData, signature) from the licensing service. */
	protected static class LicenceListener extends android.os.Binder {
		protected final long nonce;
		protected final Context context;
		protected final ServiceConnection connection;

		LicenceListener(long nonce, Context context, ServiceConnection connection) {
			this.nonce = nonce;
			this.context = context;
			this.connection = connection;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
			if (code != FIRST_CALL_TRANSACTION)
				return false;
			data.enforceInterface(LICENSING_LISTENER);
			int responseCode = data.readInt();
			String signedData = data.readString();
			String signature = data.readString();
			boolean licensed = isLicensed(responseCode, signedData, signature);
			// A licensed code that does not verify is no answer.
			if (licensed || (responseCode != LICENSED && responseCode != LICENSED_OLD_KEY))
				Session.licenceStatus = responseCode;
			Settings2.setBoolean(SettingKey.LicenceCheckSuccessful, licensed);
			context.unbindService(connection);
			return true;
		}

		/** signedData is responseCode|nonce|package|versionCode|userId, then :extras. */
		protected boolean isLicensed(int responseCode, String signedData, String signature) {
			int keyId = context.getResources().getIdentifier("licence_public_key", "string", context.getPackageName());
			if ((responseCode != LICENSED && responseCode != LICENSED_OLD_KEY) || keyId == 0 || signedData == null
					|| signature == null)
				return false;
			try {
				PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
						new X509EncodedKeySpec(Base64.decode(context.getString(keyId), Base64.DEFAULT)));
				Signature check = Signature.getInstance("SHA1withRSA");
				check.initVerify(key);
				check.update(signedData.getBytes("UTF-8"));
				if (!check.verify(Base64.decode(signature, Base64.DEFAULT)))
					return false;
				String[] fields = signedData.split(":")[0].split("\\|");
				return fields.length >= 3 && Integer.parseInt(fields[0]) == responseCode
						&& Long.parseLong(fields[1]) == nonce && fields[2].equals(context.getPackageName());
			} catch (Exception e) {
				Session.logError(TAG, "Licence answer not valid", e);
				return false;
			}
		}
	}

	// ----- opening screens

	/** Starts a screen of the library by its class name. */
	public static void openScreen(String screen) {
		Activity from = getCurrentActivity();
		Context c = from != null ? from : Session.getContext();
		Intent i = new Intent().setClassName(c, SCREENS + screen);
		if (from == null)
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(i);
	}

	/** Opens the conversation with number in the messages screen, starting the given action there. */
	public static void startAction(String number, ActionType action, String message, String searchText) {
		Activity from = getCurrentActivity();
		Context c = from != null ? from : Session.getContext();
		Intent i = new Intent().setClassName(c, SCREENS + "MessagesActivity");
		i.putExtra("ARG_USEREXT", number);
		i.putExtra("ARG_ACTION", action == null ? ActionType.MESSAGE.name() : action.name());
		if (message != null)
			i.putExtra("ARG_MESSAGE", message);
		if (searchText != null)
			i.putExtra("ARG_SEARCH_STRING", searchText);
		if (from == null)
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(i);
	}

	public static void openConversation(String number, ActionType action, String message, String searchText) {
		startAction(number, action, message, searchText);
	}

	public static void startSection(String number, ActionType action, String message, String searchText) {
		startAction(number, action, message, searchText);
	}

	public static void launchAction(Activity from, String number, ActionType action, String message,
			String searchText) {
		startAction(number, action, message, searchText);
	}

	public static void openContact(Activity from, String number, ActionType action, String message,
			String searchText) {
		startAction(number, action, message, searchText);
	}

	/** Opens the web page screen on url. */
	public static void openWebPage(Activity from, String title, String url) {
		Intent i = new Intent().setClassName(from, SCREENS + "WebViewActivity");
		i.putExtra("EXTRA_URL", url);
		i.putExtra("EXTRA_TITLE", title);
		from.startActivity(i);
	}

	/** Opens one of the account site's pages for this account. */
	protected static void openAccountPage(Activity from, int title, int page) {
		String url = text(R.string.account_page) + text(page) + "?cli=" + Settings2.getLong(SettingKey.UserExt)
				+ "&pin=" + Settings2.getLong(SettingKey.UserPIN);
		openWebPage(from, title == 0 ? "" : text(title), url);
	}

	public static void openProfile(Activity from) {
		openAccountPage(from, 0, R.string.me_page);
	}

	public static void openRates(Activity from) {
		openAccountPage(from, 0, R.string.rates_page);
	}

	public static void openRentNumber(Activity from) {
		openAccountPage(from, R.string.Text_Purchase_Number, R.string.purchase_did_page);
	}

	public static void openShare(Activity from) {
		openAccountPage(from, 0, R.string.share_page);
	}

	public static void showHistory(Activity from) {
		openAccountPage(from, 0, R.string.history_page);
	}

	public static void showAbout(Activity from) {
		openAccountPage(from, 0, R.string.about_page);
	}

	public static void showFeedback(Activity from) {
		openWebPage(from, "", text(R.string.faq_page));
	}

	public static void showEula(Activity from) {
		openWebPage(from, "", text(R.string.eula_page));
	}

	/** The recorder screen: its recording goes to the open conversation, or to a contact chosen afterwards. */
	public static void startVoiceRecording(Activity from, boolean chooseContact) {
		from.startActivity(new Intent(from, QuickVoicemailActivity.class).putExtra(QuickVoicemailActivity.chooseContactExtra, chooseContact));
	}

	/** The store page of this package, where a newer version is offered. */
	public static void checkForUpdates(Activity from) {
		openUrl(from, "market://details?id=" + from.getPackageName());
	}

	/** Sends the invitation text through whatever app the user picks. */
	public static void openInvite(Activity from) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, Session.prepareInviteText(
				text(R.string.Text_SMSInvite) + " " + text(R.string.Text_SMSInvite_Url)));
		if (canHandleIntent(send))
			from.startActivity(Intent.createChooser(send, text(R.string.Text_Invite)));
	}

	/** The web companion is paired by scanning its QR code. */
	public static void openWebClient(Activity from) {
		openScreen("ScanQrCodeActvity");
	}

	public static void openSettings(Activity from, int page) {
		openTab(TabOrder.getInstance().getSettingsTab());
	}

	public static void openUrl(Activity from, String url) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (canHandleIntent(view))
			from.startActivity(view);
	}

	public static boolean isIntentAvailable(Intent intent) {
		return Session.getContext().getPackageManager().resolveActivity(intent, 0) != null;
	}

	/** Like isIntentAvailable, but tells the user when no app can do it. */
	public static boolean canHandleIntent(Intent intent) {
		if (isIntentAvailable(intent))
			return true;
		showToast(text(R.string.Error_Not_Available));
		return false;
	}

	public static void prepareWindow(Activity call) {
		call.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	// ----- calls

	/** Starts the call screen for number, unless an account or dialling rule stops it first. */
	public static void placeCall(Activity from, String number, boolean showMissedCallback) {
		if (from == null || isActionBlocked(from, null, number))
			return;
		Intent call = new Intent().setClassName(from, SCREENS + "CallActivity");
		call.putExtra("PhoneNumber", number);
		call.putExtra("ShowMissedCallback", showMissedCallback);
		// A new call for the call screen to create, as the other screens that dial ask for it
		call.putExtra("CreateCall", true);
		Session.setCallPending(true);
		from.startActivity(call);
	}

	public static void dial(Activity from, String number, boolean showMissedCallback) {
		if (!tryShortCode(from, null, number))
			placeCall(from, number, showMissedCallback);
	}

	public static void dialNumber(Activity from, String number, boolean showMissedCallback) {
		dial(from, number, showMissedCallback);
	}

	/** Network service codes (*...# and #...#) go to the phone's own dialler. */
	public static boolean tryShortCode(Activity from, Fragment fragment, String number) {
		if (number == null || !number.endsWith("#") || !(number.startsWith("*") || number.startsWith("#"))
				|| number.length() < 3)
			return false;
		Activity a = from != null ? from : fragment != null ? fragment.getActivity() : getCurrentActivity();
		Intent dialer = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number)));
		if (a != null && canHandleIntent(dialer))
			a.startActivity(dialer);
		return true;
	}

	/**
	 * True when a call or message to number must not go ahead because no country code is set for a
	 * national number (the country prompt opens). Callers check the top-up rule before.
	 */
	public static boolean isActionBlocked(Activity from, Fragment fragment, String number) {
		if (Settings2.getInt(SettingKey.CountryCode) == 0 && number != null && !number.startsWith("+")
				&& !number.startsWith("00")) {
			showCountryPrompt(from != null ? from : fragment != null ? fragment.getActivity() : null, 1);
			return true;
		}
		return false;
	}

	public static boolean handleSpecialCall(Activity from, Fragment fragment, String number) {
		return tryShortCode(from, fragment, number) || isActionBlocked(from, fragment, number);
	}

	/** In restricted mode only app users can be reached; calledFrom is 1 for a call, 2 for a message. */
	public static boolean handleRestrictedCall(Activity from, String number, int calledFrom) {
		if (Session.restrictedMode && !Session.isHorizonUser(number)) {
			showUpgradePrompt(null);
			return true;
		}
		return calledFrom == 2 ? handleSpecialNumber(from, number, calledFrom) : false;
	}

	/** Service numbers take no messages; a message also needs the country code first. */
	public static boolean handleSpecialNumber(Activity from, String number, int calledFrom) {
		if (Session.isSpecialNumber(number)) {
			showMessage(from, Session.serviceNames.get(number));
			return true;
		}
		if (Settings2.getInt(SettingKey.CountryCode) == 0 && !number.startsWith("+") && !number.startsWith("00")) {
			showCountryPrompt(from, calledFrom);
			return true;
		}
		return false;
	}

	/** Asks for the country code national numbers are dialled with. */
	public static void showCountryPrompt(final Activity from, final int calledFrom) {
		if (from == null)
			return;
		from.runOnUiThread(new Runnable() {
			public void run() {
				new EntryDialog(from, text(R.string.Text_Set_Country_Code), text(R.string.Text_CountryCodePrompt)) {
					@Override
					protected View createView() {
						View view = super.createView();
						valueField.setInputType(InputType.TYPE_CLASS_NUMBER);
						return view;
					}

					@Override
					public boolean dismissDialog() {
						try {
							int code = Integer.parseInt(valueField.getText().toString().replace("+", "").trim());
							if (code > 0)
								Settings2.setInt(SettingKey.CountryCode, code);
						} catch (NumberFormatException e) {
							showToast(from, text(R.string.Text_Country_Code));
						}
						return super.dismissDialog();
					}
				}.show3();
			}
		});
	}

	public static void promptSignIn(Fragment fragment, String title, String message) {
		showMessage(fragment.getActivity(), title, message);
	}

	/** Accounts in limited mode are offered the full registration. */
	public static void showUpgradePrompt(final String message) {
		final Activity from = getCurrentActivity();
		if (from == null)
			return;
		from.runOnUiThread(new Runnable() {
			public void run() {
				new ConfirmDialog(from, "", message != null ? message : text(R.string.Text_Upgrade_Account)) {
					@Override
					public boolean dismissDialog() {
						openScreen("NewRegisterActivity");
						return super.dismissDialog();
					}
				}.show3();
			}
		});
	}

	/** Records the call in the recent calls list. */
	public static void logCall(Activity from, String number, String endReason, long sponsorId) {
		Session.logDebug(TAG, "Call to " + number + " ended: " + endReason + (sponsorId != 0 ? " (sponsored)" : ""));
		onUi(new Runnable() {
			public void run() {
				refreshBadges();
			}
		});
	}

	/** An advert was clicked: its click is reported with the next registration. */
	public static void handleAdClick() {
		refreshRegistration();
	}

	public static void trackEvent(String event) {
		if (!Settings2.getBoolean(SettingKey.GatherStatistics))
			return;
		synchronized (eventCounts) {
			Integer n = eventCounts.get(event);
			eventCounts.put(event, n == null ? 1 : n + 1);
		}
	}

	// ----- dialogs and toasts

	public static void showMessage(String message) {
		showMessage(getCurrentActivity(), "", message);
	}

	public static void showMessage(Context where, String message) {
		if (where instanceof Activity)
			showMessage((Activity) where, "", message);
		else
			showToast(message);
	}

	public static void showMessage(final Activity where, final String title, final String message) {
		if (where == null) {
			showToast(message);
			return;
		}
		where.runOnUiThread(new Runnable() {
			public void run() {
				new OkDialog(where, title, message).show();
			}
		});
	}

	public static void showMessage(Fragment where, String message) {
		showMessage(where.getActivity(), "", message);
	}

	public static void showNotice(Activity where, String message) {
		showMessage(where, "", message);
	}

	public static void showAlert(Activity where, String message) {
		showMessage(where, "", message);
	}

	public static void showAlert(Activity where, String title, String message) {
		showMessage(where, title, message);
	}

	public static void showError(Activity where, String message) {
		showMessage(where, text(R.string.Error_Error), message);
	}

	public static void showError(Activity where, String title, String message) {
		showMessage(where, title, message);
	}

	public static void showErrorDialog(Activity where, String message) {
		showError(where, message);
	}

	public static void showErrorDialog(Activity where, String title, String message) {
		showMessage(where, title, message);
	}

	public static void showMessageDialog(Activity where, String title, String message) {
		showMessage(where, title, message);
	}

	public static void showDialog(Activity where, String title, String message) {
		showMessage(where, title, message);
	}

	public static void showWarning(Fragment fragment, String message) {
		showMessage(fragment.getActivity(), "", message);
	}

	public static void showVideoCompressionError() {
		showError(getCurrentActivity(), Strings.videoOpenError);
	}

	public static void showVideoTooLargeError() {
		showError(getCurrentActivity(), Strings.videoTooLarge);
	}

	/** Offers a top-up when a message could not be paid for. */
	public static void showCreditDialog(final Activity where, final String message) {
		if (where == null)
			return;
		where.runOnUiThread(new Runnable() {
			public void run() {
				new OutOfCreditDialog(where, text(R.string.Error_Out_Of_Credit), message) {
					@Override
					public boolean dismissDialog() {
						topUpHandler.sendMessage(Message.obtain());
						return super.dismissDialog();
					}
				}.show3();
			}
		});
	}

	public static void showCreditExpiredDialog(Activity where) {
		showCreditDialog(where, text(R.string.Error_Credit_Expired));
	}

	public static void showToast(String message) {
		showToast(getCurrentActivity(), message);
	}

	public static void showToast(Activity where, int message) {
		showToast(where, text(message));
	}

	public static void showToast(final Activity where, final String message) {
		onUi(new Runnable() {
			public void run() {
				Toast.makeText(where != null ? where : Session.getContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void showTaggedToast(String tag, String message) {
		Session.logDebug(tag, message);
		showToast(message);
	}
}
