package com.peltadex.android.horizoncall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.peltadex.android.horizoncall.asynctask.RegistrationThread;
import com.peltadex.android.horizoncall.database.AppDb;
import com.peltadex.android.horizoncall.layout.MessageConversationsFragment;
import com.peltadex.android.horizoncall.layout.ProvisioningActivity;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.protocol.UserStatus;
import com.peltadex.android.horizoncall.stubserver.OtherUser;
import com.peltadex.android.horizoncall.stubserver.StubServer;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host of the start command (start.sh), not a test: surefire's default patterns leave it out. Robolectric creates
 * the manifest's Application (Session); then, as Android would, this starts the launcher activity, or the declared
 * activity named by -Dstart.activity from an intent carrying -Dstart.extras (lines "key=value", "key:int|long|double=value";
 * true/false are booleans), and prints what each screen shows. A screen that finishes at once hands over to the activity
 * it started, which is started and printed in turn.
 * With -Dstart.registered=NUMBER the stand-in runs in this process: the launcher's hand-over to RegisterActivity is
 * followed as the user goes on (licence agreed, NUMBER typed in the country shown, the page's answer, the code from the
 * SMS typed in ProvisioningActivity), the main screen and its service are started, and another user's text is pushed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Application: " + app.getClass().getName());
		DeviceContacts.Install();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A screen that binds the app's or the library's call service gets its binder, as Android creates the service
		// and hands over what its onBind returns
		for (Class<? extends Service> bound : Arrays.asList(CallManager.class, com.peltadex.android.horizoncalllibrary.CallManager.class))
		{
			Intent bind = new Intent(app, bound);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), Robolectric.buildService(bound, bind).create().get().onBind(bind));
		}
		String name = System.getProperty("start.activity", "").trim();
		Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				: new Intent().setComponent(new ComponentName(app, Declared(app, name)));
		Extras(intent, System.getProperty("start.extras", ""));
		String number = System.getProperty("start.registered", "").trim();
		StubServer server = null;
		if (!number.isEmpty())
		{
			// Its router on the port a fresh install's ServerHub uses until the app starts again after activation
			server = new StubServer("127.0.0.1", 8443, ServerHub.GetVoipRouterPort(), ServerHub.GetVoipRouterPort() + 3);
			server.Start();
		}

		Activity activity = null;
		for (int screens = 0; intent != null && screens < 5; screens++)
		{
			activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			ShadowLooper.idleMainLooper();
			Print(activity);
			for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
				System.out.println("  starts service " + service.getComponent().getClassName());
			Intent next = shadowOf(activity).getNextStartedActivity();
			intent = activity.isFinishing() ? next : null;
			for (; next != null; next = shadowOf(activity).getNextStartedActivity())
				System.out.println("  starts " + next.getComponent().getClassName());
		}
		if (server != null)
			Registered(app, server, activity, number);
	}

	/** From RegisterActivity on, as the user goes: the number registered and provisioned, then another user's text received. */
	static void Registered(Application app, StubServer server, Activity register, String number) throws Exception
	{
		ShadowAlertDialog.getLatestDialog().findViewById(R.id.buttonConfirm).performClick();
		System.out.println("  presses OK on the licence: " + (Preferences.getBoolean(Preference.AcceptEULA) ? "agreed" : "not agreed"));
		String prefix = ((TextView) register.findViewById(R.id.textViewCountryCode)).getText().toString().replace("+", "");
		((EditText) register.findViewById(R.id.editTextMobileNumber)).setText(number);
		System.out.println("  types " + number + " in +" + prefix + ", presses Let's start");
		register.findViewById(R.id.buttonLetsStart).performClick();
		Load(register, server);
		System.out.println("  page answers: " + ((TextView) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView()).getText());
		List<String> sms = server.GetSms(prefix + number.replaceFirst("^0+", ""));
		String token = sms.get(sms.size() - 1).replaceFirst(".*webtoken=", "");
		System.out.println("  SMS received: " + sms.get(sms.size() - 1) + "; presses Enter code");
		register.findViewById(R.id.buttonEnterCode).performClick();

		Activity provisioning = Robolectric.buildActivity(ProvisioningActivity.class, shadowOf(register).getNextStartedActivity()).setup().get();
		System.out.println("== " + provisioning.getClass().getName() + ": types " + token + ", presses Let's start");
		((EditText) provisioning.findViewById(R.id.editTextToken)).setText(token);
		provisioning.findViewById(R.id.buttonLetsStart).performClick();
		Load(provisioning, server);
		Intent main = shadowOf(provisioning).getNextStartedActivity();
		System.out.println("  saved: user " + Preferences.getLong(Preference.UserExt) + ", configured " + Preferences.getBoolean(Preference.AlreadyConfigured) + "; starts " + main.getComponent().getClassName());

		Activity activity = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
		Intent started = shadowOf(app).getNextStartedService();
		System.out.println("  starts service " + started.getComponent().getClassName());
		Robolectric.buildService(CallManager.class, started).create().startCommand(0, 1);
		for (int wait = 0; wait < 100 && ServerHub.userInfo.GetUserStatus() != UserStatus.Registered; wait++)
			Idle(100);
		System.out.println("  status: " + ServerHub.userInfo.GetUserStatus() + " (registered with the router: 200)");

		long other = Long.parseLong(prefix + "2025550199");
		Get(server, "/quick_register?cli=2025550199&pf=" + prefix);
		List<String> otherSms = server.GetSms(String.valueOf(other));
		Get(server, "/activation?token=" + otherSms.get(0).replaceFirst(".*webtoken=", ""));
		String text = "Hello from +" + other;
		System.out.println("  user +" + other + " sends: " + text);
		OtherUser.SendText(server, other, Preferences.getLong(Preference.UserExt), text);
		for (int wait = 0; wait < 100 && Count("Messages") == 0; wait++)
			Idle(100);
		Idle(500);
		for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		System.out.println("  taps the Conversations tab");
		((AppCompatActivity) activity).getSupportActionBar().setSelectedNavigationItem(1);
		Idle(500);
		Print(activity);
		ListView conversations = ReflectionHelpers.getStaticField(MessageConversationsFragment.class, "listViewConversations");
		for (int i = 0; i < conversations.getAdapter().getCount(); i++)
		{
			List<String> row = new ArrayList<String>();
			Texts(conversations.getAdapter().getView(i, null, conversations), row, false);
			System.out.println("  conversation " + i + ": " + row);
		}

		RegistrationThread registration = ReflectionHelpers.getStaticField(CallManager.class, "registrationThread");
		if (registration != null)
			registration.Shutdown();
		server.Stop();
	}

	/** The page the activity's WebView loads, from the stand-in, handed to its JavaScript bridge as the WebView wraps plain text. */
	static void Load(Activity activity, StubServer server) throws Exception
	{
		ShadowLooper.idleMainLooper();
		WebView webView = ReflectionHelpers.getField(activity, "webView");
		URL url = new URL(shadowOf(webView).getLastLoadedUrl());
		String page = "<html><head></head><body><pre style=\"word-wrap: break-word; white-space: pre-wrap;\">" + Get(server, url.getFile()) + "</pre></body></html>";
		Object bridge = shadowOf(webView).getJavascriptInterface("HTMLOUT");
		Method processHTML = bridge.getClass().getMethod("processHTML", String.class);
		processHTML.setAccessible(true);
		processHTML.invoke(bridge, page);
		ShadowLooper.idleMainLooper();
	}

	static String Get(StubServer server, String file) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(server.keystore), StubServer.KeystorePassword.toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https", server.host, server.httpsPort, file).openConnection();
		connection.setSSLSocketFactory(context.getSocketFactory());
		return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	static int Count(String table)
	{
		android.database.Cursor cursor = new AppDb().getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null);
		cursor.moveToFirst();
		int rows = cursor.getInt(0);
		cursor.close();
		return rows;
	}

	static void Idle(long millis) throws InterruptedException
	{
		Thread.sleep(millis);
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** The declared activity by full name, ".relative" name or simple name; fails for any other. */
	static String Declared(Application app, String name) throws PackageManager.NameNotFoundException
	{
		if (name.startsWith("."))
			name = app.getPackageName() + name;
		for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities)
			if (info.name.equals(name) || info.name.endsWith("." + name))
				return info.name;
		throw new IllegalArgumentException(name + " is no activity the manifest declares");
	}

	static void Extras(Intent intent, String extras)
	{
		for (String line : extras.split("\n"))
		{
			int eq = line.indexOf('=');
			if (eq <= 0)
				continue;
			String key = line.substring(0, eq).trim(), value = line.substring(eq + 1), type = "";
			if (key.contains(":"))
			{
				type = key.substring(key.indexOf(':') + 1);
				key = key.substring(0, key.indexOf(':'));
			}
			if (type.equals("int")) intent.putExtra(key, Integer.parseInt(value));
			else if (type.equals("long")) intent.putExtra(key, Long.parseLong(value));
			else if (type.equals("double")) intent.putExtra(key, Double.parseDouble(value));
			else if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
			else intent.putExtra(key, value);
		}
	}

	static void Print(Activity activity)
	{
		System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
		if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null)
		{
			ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
			for (int i = 0; i < bar.getTabCount(); i++)
			{
				ActionBar.Tab tab = bar.getTabAt(i);
				CharSequence title = tab.getText() == null && tab.getCustomView() instanceof TextView ? ((TextView) tab.getCustomView()).getText() : tab.getText();
				System.out.println("  tab " + i + ": " + title + (bar.getSelectedNavigationIndex() == i ? " (selected)" : ""));
			}
		}
		List<String> texts = new ArrayList<String>();
		Texts(activity.getWindow().getDecorView(), texts);
		for (String text : texts)
			System.out.println("  " + text);
	}

	/** Texts of the TextViews (buttons too) under view that show inside the window, in layout order. */
	static void Texts(View view, List<String> texts)
	{
		Texts(view, texts, true);
	}

	/** The same, of a view not in the window when inWindow is false (a list's row). */
	static void Texts(View view, List<String> texts, boolean inWindow)
	{
		if (view.getVisibility() != View.VISIBLE || inWindow && !view.getGlobalVisibleRect(new Rect()))
			return;
		if (view instanceof TextView)
		{
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0)
				texts.add(view.getClass().getSimpleName() + ": " + text.toString().trim().replace("\n", " / "));
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				Texts(((ViewGroup) view).getChildAt(i), texts, inWindow);
	}
}
