/*
 * Stand-in for the app's server (its real backend can't be had), on this machine: the HTTPS
 * registration, activation and contact-checker pages, the binary router, voice and file servers
 * that network.ServerHub speaks to, and the UDP relay between the two legs of a call. It keeps
 * its users, their credit and their queued messages in memory and answers from what it was sent.
 */
package com.peltadex.android.horizoncall.stubserver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Ports: HTTPS pages on httpsPort; router on basePort, voice server on basePort + 1, file server
 * on basePort + 2 (ServerHub's layout, handed to the app in the activation reply); one UDP relay
 * port per call, the first free one from udpBasePort up. Credit is kept in hundredths of a unit;
 * prices are per started kilobyte (SMS: per started 160 bytes).
 *
 * Start: java -cp target/classes com.peltadex.android.horizoncall.stubserver.StubServer
 * [host [httpsPort [basePort [udpBasePort [keystore [nodePort [mediaPort [receiptPort]]]]]]]],
 * defaults 127.0.0.1 8443 3010 3000 stubs/server/keystore.p12 3020 18080 (no receipt port); the
 * last three are the library's stand-in (LibraryServer). An SMS the server sends (activation codes, SMS to numbers that are
 * no users) is kept in memory: page /sms?to=<number>, or GetSms(number).
 */
public class StubServer
{
	public static final String KeystorePassword = "horizoncall";

	public final String host;
	public final int httpsPort;
	public final int basePort;
	public final int udpBasePort;
	public File keystore = new File("stubs/server/keystore.p12");
	public boolean verbose = false;

	// Tariff and rules, in hundredths of a unit and seconds.
	public int startCredit = 500;
	public int textPrice = 1;
	public int voicemailPrice = 2;
	public int dataPrice = 2;
	public int smsPrice = 5;
	public int minGenericVersion = 1;
	public int tokenLifetime = 30 * 60;
	public int ringTimeout = 60;
	public int pingInterval = 60;

	final Map<Long, Account> accounts = new ConcurrentHashMap<Long, Account>();
	final Map<String, long[]> tokens = new ConcurrentHashMap<String, long[]>();
	/**
	 * Groups by number (from 999001 up): the owner first, then the invited members.
	 */
	final Map<Long, List<Long>> groups = new ConcurrentHashMap<Long, List<Long>>();
	final List<String[]> smsOutbox = new ArrayList<String[]>();
	final SecureRandom random = new SecureRandom();
	ExecutorService threads;
	WebPages webPages;
	final List<ServerSocket> listeners = new ArrayList<ServerSocket>();

	public StubServer(String host, int httpsPort, int basePort, int udpBasePort)
	{
		this.host = host;
		this.httpsPort = httpsPort;
		this.basePort = basePort;
		this.udpBasePort = udpBasePort;
	}

	public synchronized void Start() throws IOException, GeneralSecurityException
	{
		threads = Executors.newCachedThreadPool(new ThreadFactory()
		{
			public Thread newThread(Runnable runnable)
			{
				Thread thread = new Thread(runnable, "StubServer");
				thread.setDaemon(true);
				return thread;
			}
		});
		try
		{
			webPages = new WebPages(this);
			webPages.Start();
			for (int role = Requests.Router; role <= Requests.FileServer; role++)
			{
				final ServerSocket listener = new ServerSocket(basePort + role, 50, InetAddress.getByName(host));
				listeners.add(listener);
				final int serverRole = role;
				threads.execute(new Runnable()
				{
					public void run()
					{
						while (!listener.isClosed())
						{
							try
							{
								threads.execute(new Requests(StubServer.this, serverRole, listener.accept()));
							}
							catch (Exception ex)
							{
								// Closed by Stop, or a refused connection
							}
						}
					}
				});
			}
		}
		catch (IOException ex)
		{
			Stop();
			throw ex;
		}
		Log("Listening on " + host + ": HTTPS " + httpsPort + ", router " + basePort + ", voice " + (basePort + 1) + ", file " + (basePort + 2) + ", UDP relay from " + udpBasePort);
	}

	public synchronized void Stop()
	{
		if (webPages != null)
			webPages.Stop();
		webPages = null;
		for (ServerSocket listener : listeners)
		{
			try
			{
				listener.close();
			}
			catch (IOException ex)
			{
				// Already closed
			}
		}
		listeners.clear();
		for (Account account : accounts.values())
		{
			if (account.registration != null)
				account.registration.Close();
			if (account.call != null)
				account.call.End();
		}
		if (threads != null)
			threads.shutdownNow();
		threads = null;
	}

	/**
	 * Issues an activation token for a number (sent to it by SMS as the app's provisioning link).
	 */
	String IssueToken(long userExt, int countryCode)
	{
		String token = String.valueOf(10000000 + random.nextInt(90000000));
		tokens.put(token, new long[] { userExt, System.currentTimeMillis(), countryCode });
		SendSms(String.valueOf(userExt), "HORIZON", "horizoncall://provision?webtoken=" + token);
		return token;
	}

	void SendSms(String to, String from, String text)
	{
		synchronized (smsOutbox)
		{
			smsOutbox.add(new String[] { to, from, text });
		}
		Log("SMS to " + to + " from " + from + ": " + text);
	}

	/**
	 * The SMS sent to a number, oldest first, each "from;text".
	 */
	public List<String> GetSms(String to)
	{
		List<String> result = new ArrayList<String>();
		synchronized (smsOutbox)
		{
			for (String[] sms : smsOutbox)
			{
				if (sms[0].equals(to))
					result.add(sms[1] + ";" + sms[2]);
			}
		}
		return result;
	}

	/**
	 * The account a dialled or listed number names: digits only, without a leading + or 00.
	 */
	Account Find(String number)
	{
		String digits = number.replaceAll("[^0-9]", "").replaceFirst("^00", "");
		if (digits.length() == 0 || digits.length() > 18)
			return null;
		return accounts.get(Long.parseLong(digits));
	}

	long RandomLong()
	{
		return random.nextLong() & Long.MAX_VALUE;
	}

	void Log(String message)
	{
		if (verbose)
			System.out.println("[stub server] " + message);
	}

	public static void main(String[] args) throws Exception
	{
		StubServer server = new StubServer(args.length > 0 ? args[0] : "127.0.0.1",
				args.length > 1 ? Integer.parseInt(args[1]) : 8443,
				args.length > 2 ? Integer.parseInt(args[2]) : 3010,
				args.length > 3 ? Integer.parseInt(args[3]) : 3000);
		if (args.length > 4)
			server.keystore = new File(args[4]);
		server.verbose = true;
		server.Start();
		LibraryServer library = new LibraryServer(server, args.length > 5 ? Integer.parseInt(args[5]) : 3020, args.length > 6 ? Integer.parseInt(args[6]) : 18080);
		if (args.length > 7)
			library.receiptPort = Integer.parseInt(args[7]);
		library.Start();
		// The server's threads are daemons: wait here until the process is stopped.
		Thread.currentThread().join();
	}
}
