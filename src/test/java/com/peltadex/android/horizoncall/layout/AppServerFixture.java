package com.peltadex.android.horizoncall.layout;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import com.peltadex.android.horizoncall.CallManager;
import com.peltadex.android.horizoncall.DeviceContacts;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.asynctask.RegistrationThread;
import com.peltadex.android.horizoncall.network.ServerHub;
import com.peltadex.android.horizoncall.protocol.UserInfoGeneric;
import com.peltadex.android.horizoncall.protocol.UserStatus;
import com.peltadex.android.horizoncall.stubserver.StubServer;

import java.io.FileInputStream;
import java.net.BindException;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's stand-in server on free loopback ports, the app's ServerHub pointed at it. A page the app's WebView
 * would load is fetched here from the stand-in and handed to the page's JavaScript bridge as the WebView wraps plain text.
 */
public abstract class AppServerFixture
{
	protected StubServer server;
	/** When set, the stand-in's HTTPS pages listen on this port (the app's own HTTPS requests use activation_port). */
	protected int httpsPort;

	@Before
	public void startServer() throws Exception
	{
		DeviceContacts.Install();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int base = 47000 + new Random().nextInt(1500) * 10; server == null; base += 10)
		{
			StubServer candidate = new StubServer("127.0.0.1", httpsPort > 0 ? httpsPort : base + 3, base, base + 5);
			try
			{
				candidate.Start();
				server = candidate;
			}
			catch (BindException busy)
			{
				candidate.Stop();
			}
		}
		// A fresh process: no login, no service running (Robolectric keeps the app's statics between tests)
		ServerHub.userInfo = new UserInfoGeneric();
		ReflectionHelpers.setStaticField(CallManager.class, "registrationThread", null);
		ReflectionHelpers.setStaticField(CallManager.class, "loginThread", null); // a finished login whose result never reached the main looper stays RUNNING
		ReflectionHelpers.setStaticField(CallManager.class, "isStarted", false);
		Session.SetCallInProgress(false);
		Session.SetCallEnded(true);
		ReflectionHelpers.setStaticField(Session.class, "LastNumberDialled", "");
		Session.Server = new ServerHub("127.0.0.1", server.basePort);
		// Binding CallManager hands over its binder, as Android does for a bound service
		CallManager service = Robolectric.buildService(CallManager.class).create().get();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), CallManager.class), service.onBind(new Intent()));
	}

	@After
	public void stopServer() throws Exception
	{
		// The service's registration thread ends with the process on a device; here it is stopped and let finish
		RegistrationThread registration = ReflectionHelpers.getStaticField(CallManager.class, "registrationThread");
		if (registration != null)
		{
			registration.Shutdown();
			registration.cancel(true);
		}
		server.Stop();
		// and its loop has left before the next test's login, so it reports nothing into that test's screens
		for (int wait = 0; wait < 100 && RegistrationLoopRuns(); wait++)
			Thread.sleep(100);
	}

	static boolean RegistrationLoopRuns()
	{
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().equals(RegistrationThread.class.getName()))
					return true;
		return false;
	}

	/** A user registered and activated through the stand-in's pages, saved as ProvisioningActivity saves it; the app configured. */
	protected long Provisioned(String number) throws Exception
	{
		Page("https://127.0.0.1/quick_register?cli=" + number + "&pf=44&lang=en_GB");
		List<String> sms = server.GetSms("44" + number);
		String[] values = Page("https://127.0.0.1/activation?token=" + sms.get(sms.size() - 1).replaceFirst(".*webtoken=", "") + "&lang=en_GB")
				.replaceAll("<[^>]*>", "").split(";");
		Preferences.setLong(Preference.UserExt, Long.parseLong(values[0]));
		Preferences.setLong(Preference.UserPIN, Long.parseLong(values[1]));
		Preferences.setString(Preference.TerminalID, values[2]);
		Preferences.setLong(Preference.BillingID, Long.parseLong(values[3]));
		Preferences.setLong(Preference.TerminalPin1, Long.parseLong(values[4]));
		Preferences.setLong(Preference.TerminalPin2, Long.parseLong(values[5]));
		Preferences.setLong(Preference.TerminalPin3, Long.parseLong(values[6]));
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		return Long.parseLong(values[0]);
	}

	/** Runs the main looper until done holds, up to 30 s (a loaded machine is slow). */
	protected static boolean Await(java.util.concurrent.Callable<Boolean> done) throws Exception
	{
		for (int wait = 0; wait < 300 && !done.call(); wait++)
		{
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		return done.call();
	}

	/** The provisioned user logged in, as the app's service logs in; its number. */
	protected static long Login() throws Exception
	{
		assertEquals(UserStatus.Active, Session.Server.GetUserInfoMobileGeneric(Preferences.getLong(Preference.UserExt), Preferences.getString(Preference.TerminalID), Preferences.getLong(Preference.BillingID)));
		return Preferences.getLong(Preference.UserExt);
	}

	/** The phone's GPS on or off, its last fix at the place given, 10 m accurate. */
	protected static void GpsFix(Context context, boolean gps, double latitude, double longitude)
	{
		LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		Shadows.shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** The page at the path and query of url (a URL the app built), from the stand-in, as the WebView shows it to the bridge. */
	protected String Page(String url) throws Exception
	{
		URI uri = new URI(url);
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + server.httpsPort + uri.getRawPath() + "?" + uri.getRawQuery()).openConnection();
		connection.setSSLSocketFactory(StandInTrust().getSocketFactory());
		String text = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		return "<html><head></head><body><pre style=\"word-wrap: break-word; white-space: pre-wrap;\">" + text + "</pre></body></html>";
	}

	/** TLS that trusts the stand-in's certificate, as the app trusts the real server's. */
	protected static SSLContext StandInTrust() throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("stubs/server/keystore.p12"), StubServer.KeystorePassword.toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		return context;
	}
}
