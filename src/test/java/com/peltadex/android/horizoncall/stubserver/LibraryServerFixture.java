package com.peltadex.android.horizoncall.stubserver;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.reply.NodeAddresses;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.URL;
import java.security.KeyStore;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's and the library's stand-ins on free loopback ports, with users provisioned through
 * the library's REST pages (Basic credentials from the REST setting, set here for the run).
 */
public abstract class LibraryServerFixture
{
	protected StubServer app;
	protected LibraryServer library;
	/** When set, the app stand-in's HTTPS pages listen on this port (the library's REST tasks use activation_port). */
	protected int restPort;
	/** When set, the library stand-in's JSON API and media listen on this port (the library reads media_server). */
	protected int mediaPort;

	@Before
	public void startServers() throws Exception
	{
		Session.init(RuntimeEnvironment.getApplication());
		System.setProperty("horizon.rest.user", "test");
		System.setProperty("horizon.rest.password", Long.toHexString(new Random().nextLong()));
		int waits = 0;
		for (int base = 45000 + new Random().nextInt(1500) * 10; library == null; base += 10)
		{
			StubServer candidate = new StubServer("127.0.0.1", restPort > 0 ? restPort : base, base + 1, base + 7);
			LibraryServer node = new LibraryServer(candidate, base + 4, mediaPort > 0 ? mediaPort : base + 6);
			try
			{
				candidate.Start();
				node.Start();
				app = candidate;
				library = node;
			}
			catch (BindException busy)
			{
				node.Stop();
				candidate.Stop();
				if (restPort + mediaPort > 0 && ++waits > 600) // a fixed port another run holds: wait up to a minute
					throw busy;
				if (restPort + mediaPort > 0)
					Thread.sleep(100);
			}
		}
	}

	@After
	public void stopServers()
	{
		library.Stop();
		app.Stop();
	}

	protected String Post(String page, String json) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("stubs/server/keystore.p12"), StubServer.KeystorePassword.toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + app.httpsPort + page).openConnection();
		connection.setSSLSocketFactory(context.getSocketFactory());
		String credentials = System.getProperty("horizon.rest.user") + ":" + System.getProperty("horizon.rest.password");
		connection.setRequestProperty("Authorization", "Basic " + android.util.Base64.encodeToString(credentials.getBytes(), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP));
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(json.getBytes("UTF-8"));
		out.close();
		return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/** Registers the number (country code 44), activates it with the code from its SMS: the activation reply. */
	protected JSONObject Provision(String number) throws Exception
	{
		Post("/register", new JSONObject().put("PhoneNumber", number).put("CountryCode", "44").toString());
		List<String> sms = app.GetSms(number);
		String code = sms.get(sms.size() - 1).replaceFirst(".*webtoken=", "");
		return new JSONObject(Post("/activate", new JSONObject().put("RegistrationCode", code).put("PhoneNumber", number).toString()));
	}

	/** What the library stores from an activation reply: it acts as that user. */
	protected void Use(JSONObject user) throws Exception
	{
		Settings2.set(SettingKey.UserExt, user.getLong("Cli"));
		Settings2.set(SettingKey.UserPIN, user.getLong("Pin"));
		Settings2.set(SettingKey.TerminalID, user.getString("TerminalId"));
		Settings2.set(SettingKey.BillingID, user.getLong("BillingId"));
		Settings2.set(SettingKey.TerminalPin1, user.getLong("SecKey1"));
		Settings2.set(SettingKey.TerminalPin2, user.getLong("SecKey2"));
		Settings2.set(SettingKey.TerminalPin3, user.getLong("SecKey3"));
		Settings2.set(SettingKey.NodeID, user.getLong("NodeId"));
		Settings2.setInt(SettingKey.BasePort, user.getInt("NodeBasePort"));
		NodeAddresses.setHostOverrides("node" + user.getLong("NodeId") + NodeAddresses.domainSuffix + ":127.0.0.1");
	}
}
