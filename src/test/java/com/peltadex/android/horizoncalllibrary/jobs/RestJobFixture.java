package com.peltadex.android.horizoncalllibrary.jobs;

import com.peltadex.android.horizoncall.stubserver.LibraryServerFixture;
import com.peltadex.android.horizoncall.stubserver.StubServer;
import com.peltadex.android.horizoncalllibrary.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The stand-ins with the REST pages and the media server where the library's tasks look for them, trusted as the real server is. */
public abstract class RestJobFixture extends LibraryServerFixture
{
	private SSLSocketFactory previous;
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	/** Starts the screen from its intent, as Android does; it is closed again after the test. */
	protected <T extends Activity> T open(Class<T> screen)
	{
		ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
		opened.add(0, controller);
		return controller.setup().get();
	}

	/** The home and its screens keep static references while they live: they leave as a user leaves them. */
	@After
	public void closeScreens()
	{
		for (Dialog left : ShadowDialog.getShownDialogs()) // a message left open would keep every later one from showing
			if (left.isShowing())
				left.dismiss();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // a search typed in the dialpad runs 333 ms later, on the home
		for (ActivityController<?> controller : opened)
			controller.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
	}

	public RestJobFixture()
	{
		restPort = Integer.parseInt(RuntimeEnvironment.getApplication().getString(R.string.activation_port));
		mediaPort = Integer.parseInt(RuntimeEnvironment.getApplication().getString(R.string.media_server).replaceFirst(".*:", ""));
	}

	@Before
	public void trustStandIn() throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("stubs/server/keystore.p12"), StubServer.KeystorePassword.toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		previous = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}

	@After
	public void restoreTrust()
	{
		if (previous != null)
			HttpsURLConnection.setDefaultSSLSocketFactory(previous);
	}

	/** Lets background requests finish and their replies reach the main thread. */
	protected static void settle() throws InterruptedException
	{
		for (int i = 0; i < 30; i++)
		{
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}
}
