package com.peltadex.android.horizoncalllibrary.jobs;

import static org.junit.Assert.assertEquals;

import com.peltadex.android.horizoncall.stubserver.LibraryServerFixture;
import com.peltadex.android.horizoncall.stubserver.StubServer;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.manager.SocketConnection;
import com.peltadex.android.horizoncalllibrary.message.AnalyticsEvent;
import com.peltadex.android.horizoncalllibrary.message.PacketHeader;
import com.peltadex.android.horizoncalllibrary.model.CallInfo;
import com.peltadex.android.horizoncalllibrary.network.Registrar;
import com.peltadex.android.horizoncalllibrary.reply.ReplyStatus;
import com.peltadex.android.horizoncalllibrary.tasks.MessageFetchTask;
import com.peltadex.android.horizoncalllibrary.tasks.RegistrationTask;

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

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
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

	/** A screen that binds the library's call service gets it, as Android runs it for the screen. */
	protected static void bindCallManager()
	{
		Intent call = new Intent(RuntimeEnvironment.getApplication(), CallManager.class);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(call.getComponent(),
				Robolectric.buildService(CallManager.class, call).create().get().onBind(call));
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

	/** The registration's polling socket, on which the node announces messages. */
	private static class Polling extends RegistrationTask
	{
		static SocketConnection socket()
		{
			return connection;
		}
	}

	/** The user's polling socket: where the node pushes what is put for them. */
	protected SocketConnection polling(JSONObject user) throws Exception
	{
		Use(user);
		assertEquals(ReplyStatus.OK, Registrar.register(user.getLong("Cli"), false, true, AnalyticsEvent.None));
		return Polling.socket();
	}

	/** What the node pushed to the user, fetched as the user's polling task does. */
	protected CallInfo fetch(JSONObject user, SocketConnection polling) throws Exception
	{
		byte[] push = new byte[PacketHeader.Length];
		polling.readFully(push, push.length, SocketConnection.DEFAULT_TIMEOUT);
		Use(user);
		polling.write(ReplyStatus.RetryLater.getCode());
		Object fetched = new MessageFetchTask(new SocketConnection("127.0.0.1", library.nodePort), new PacketHeader(push), ReplyStatus.OK.getCode()).call();
		ShadowLooper.idleMainLooper();
		return fetched instanceof CallInfo ? (CallInfo) fetched : null;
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
