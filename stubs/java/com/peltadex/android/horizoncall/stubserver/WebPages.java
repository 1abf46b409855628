/*
 * Stand-in for the app's server: its HTTPS pages (TLS with stubs/server/keystore.p12, whose
 * certificate the app trusts through res/raw/truststore.bks). Plain-text replies in the forms
 * RegisterActivity, ProvisioningActivity and BulkContactCheckerTask parse, and the pages the app
 * opens in its web view (MainActivity.OpenBrowser: the FAQ, the link page, the tracker and the
 * account pages), and /advert?to=&from=&credit=&text=, which delivers an advert to a user.
 */
package com.peltadex.android.horizoncall.stubserver;

import com.peltadex.android.horizoncall.messaging.MessageType;
import com.peltadex.android.horizoncall.protocol.InstructionsTerminal;
import com.peltadex.android.horizoncall.protocol.RawDataMessage;
import com.peltadex.android.horizoncall.protocol.RawDataMessageSegment;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

class WebPages implements HttpHandler
{
	static final String QuickRegisterPage = "/quick_register";
	static final String ActivationPage = "/activation";
	static final String ContactsCheckerPage = "/contacts_checker";
	static final String SmsPage = "/sms";
	static final String AccountPage = "/account";
	static final String FaqPage = "/faq";
	static final String TrackerPage = "/tracker";
	static final String LinkPage = "/";
	static final String AdvertPage = "/advert";

	final StubServer server;
	HttpsServer https;

	WebPages(StubServer server)
	{
		this.server = server;
	}

	void Start() throws IOException, GeneralSecurityException
	{
		char[] password = StubServer.KeystorePassword.toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		FileInputStream stream = new FileInputStream(server.keystore);
		try
		{
			keyStore.load(stream, password);
		}
		finally
		{
			stream.close();
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);

		https = HttpsServer.create(new InetSocketAddress(server.host, server.httpsPort), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		for (String page : new String[] { QuickRegisterPage, ActivationPage, ContactsCheckerPage, SmsPage, AccountPage, FaqPage, TrackerPage, LinkPage, AdvertPage })
			https.createContext(page, this);
		https.setExecutor(server.threads);
		https.start();
	}

	void Stop()
	{
		if (https != null)
			https.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String reply;
		try
		{
			Map<String, String> fields = Fields(exchange.getRequestURI().getRawQuery());
			if ("POST".equals(exchange.getRequestMethod()))
				fields.putAll(Fields(new String(ReadAll(exchange.getRequestBody()), "UTF-8")));
			String page = exchange.getHttpContext().getPath();
			if (page.equals(QuickRegisterPage))
				reply = QuickRegister(fields.get("cli"), fields.get("pf"));
			else if (page.equals(ActivationPage))
				reply = Activate(fields.get("token"));
			else if (page.equals(ContactsCheckerPage))
				reply = CheckContacts(fields.get("cli"), fields.get("pin"), fields.get("users"));
			else if (page.equals(AdvertPage))
				reply = Advertise(fields.get("to"), fields.get("from"), Integer.parseInt(fields.get("credit")), fields.get("text"));
			else if (page.equals(SmsPage))
				reply = Join(server.GetSms(String.valueOf(fields.get("to"))), "\n");
			else
				reply = Page(exchange.getRequestURI().getPath(), fields);
			server.Log(page + " " + fields + ": " + reply);
		}
		catch (RuntimeException ex)
		{
			reply = "WRONGPARAMETERS";
		}
		byte[] body = (reply == null ? "No such page" : reply).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static byte[] ReadAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int count; (count = in.read(buffer)) > 0; )
			data.write(buffer, 0, count);
		return data.toByteArray();
	}

	static Map<String, String> Fields(String query) throws IOException
	{
		Map<String, String> fields = new HashMap<String, String>();
		if (query != null)
		{
			for (String pair : query.split("&"))
			{
				int split = pair.indexOf('=');
				if (split > 0)
					fields.put(URLDecoder.decode(pair.substring(0, split), "UTF-8"), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
			}
		}
		return fields;
	}

	static String Join(Iterable<String> values, String separator)
	{
		StringBuilder text = new StringBuilder();
		for (String value : values)
			text.append(text.length() > 0 ? separator : "").append(value);
		return text.toString();
	}

	/**
	 * cli: the number without its leading zeros, pf: the country code. The user's number is
	 * both together; its activation code goes to it by SMS.
	 */
	String QuickRegister(String cli, String prefix)
	{
		if (cli == null || prefix == null)
			return "WRONGPARAMETERS;The number and the country code are needed.";
		if (!prefix.matches("[1-9][0-9]{0,3}"))
			return "NOSUCHPREFIX";
		if (!cli.matches("[1-9][0-9]{3,13}") || prefix.length() + cli.length() > 15)
			return "WRONGNUMBERFORMAT;" + cli + " is not a valid number.";
		long userExt = Long.parseLong(prefix + cli);
		server.IssueToken(userExt, Integer.parseInt(prefix));
		return "SUCCESS;An activation code has been sent by SMS to +" + userExt + ".";
	}

	/**
	 * A token from QuickRegister, used once: a new user gets an account with the start credit;
	 * a known one keeps credit and messages, and its former terminal is cancelled.
	 */
	String Activate(String token)
	{
		if (token == null || token.length() == 0)
			return "WRONGPARAMETERS";
		long[] issued = server.tokens.remove(token);
		if (issued == null)
			return "WRONGTOKEN";
		if (System.currentTimeMillis() - issued[1] > server.tokenLifetime * 1000L)
			return "TOKENEXPIRED;";

		Account account;
		synchronized (server.accounts)
		{
			account = server.accounts.get(issued[0]);
			if (account == null)
			{
				account = new Account(issued[0], (int) issued[2], server.startCredit);
				account.billingId = server.accounts.size() + 1;
				server.accounts.put(account.ext, account);
			}
		}
		Registration former = account.registration;
		synchronized (account)
		{
			account.pin = 1000 + server.random.nextInt(9000);
			StringBuilder terminalId = new StringBuilder();
			for (int i = 0; i < 10; i++)
				terminalId.append((char) ('A' + server.random.nextInt(26)));
			account.terminalId = terminalId.toString();
			for (int i = 0; i < 3; i++)
				account.terminalKeys[i] = server.RandomLong();
			account.sessionId = null;
		}
		if (former != null)
			former.Cancel();
		return account.ext + ";" + account.pin + ";" + account.terminalId + ";" + account.billingId + ";" + account.terminalKeys[0] + ";" + account.terminalKeys[1] + ";"
				+ account.terminalKeys[2] + ";IPV4=" + server.host + ";" + server.basePort + ";1;" + account.latitude + ";" + account.longitude + ";0";
	}

	/**
	 * users: numbers separated by ';'. Replies the users' numbers among them; a number with one
	 * leading 0, or one that matches no user, is taken in the asking user's country (without its 0).
	 */
	String CheckContacts(String cli, String pin, String users)
	{
		Account account = cli == null ? null : server.Find(cli);
		if (account == null || pin == null || !pin.equals(String.valueOf(account.pin)) || users == null)
			return "WRONGPARAMETER";
		StringBuilder reply = new StringBuilder("OK");
		for (String number : users.split(";"))
		{
			String digits = number.replaceAll("[^0-9]", "");
			Account user = digits.matches("0[1-9].*") ? null : server.Find(number);
			if (user == null)
				user = server.Find(account.countryCode + digits.replaceFirst("^0", ""));
			if (user != null && user != account)
				reply.append(';').append(user.ext);
		}
		return reply.toString();
	}

	/**
	 * A page the app opens in its web view, as plain text; null when there is none. The link page
	 * and the FAQ are for anyone; the tracker and the account pages (/account + me_page and the
	 * other *_page strings) name the user of the number and PIN given (cli, pin) and its credit.
	 */
	String Page(String path, Map<String, String> fields)
	{
		String site = "https://" + server.host + ":" + server.httpsPort;
		if (path.equals(LinkPage))
			return "HorizonCall on " + site + "\nHelp: " + site + FaqPage;
		if (path.equals(FaqPage))
			return String.format(Locale.US, "How do I call? Dial the number or pick a contact and press Call.\nWhat does it cost? A new user gets %.2f credit; "
					+ "see Rates in the menu.\nHow do I top up? Open Top up and enter a voucher code.\nNo credit? A sponsor's advert can pay for the call.",
					server.startCredit / 100.0);
		String name = path.startsWith(AccountPage + "/") ? path.substring(AccountPage.length()) : path.equals(TrackerPage) ? path : "";
		if (!name.matches("/(me|topup|expired|history|rates|share|invite|feedback|about|purchase_did|tracker)"))
			return null;
		Account account = fields.get("cli") == null ? null : server.Find(fields.get("cli"));
		if (account == null || !String.valueOf(account.pin).equals(fields.get("pin")))
			return "Sign in: no user " + fields.get("cli") + " with this PIN.";
		String user = "+" + account.ext + ", credit " + String.format(Locale.US, "%.2f", account.credit / 100.0);
		if (name.equals("/topup"))
			return user + "\nTop up: enter a voucher code under Top up in the app.";
		if (name.equals("/expired"))
			return user + "\nThis version of the app has expired: install the new one.";
		if (name.equals("/rates"))
			return user + String.format(Locale.US, "\nPer started kilobyte: text %.2f, voicemail %.2f, data %.2f; SMS %.2f per 160 characters.",
					server.textPrice / 100.0, server.voicemailPrice / 100.0, server.dataPrice / 100.0, server.smsPrice / 100.0);
		if (name.equals("/share") || name.equals("/invite"))
			return user + "\nInvite a friend: they register their number in the app and call you on +" + account.ext + ".";
		if (name.equals("/feedback"))
			return user + "\nTell us what you think in a message to us from the app.";
		if (name.equals("/about"))
			return user + "\nHorizonCall " + fields.get("ver");
		if (name.equals("/purchase_did"))
			return user + "\nYour number: +" + account.ext;
		if (name.equals("/tracker"))
			return user + "\nLast position: " + account.latitude + ", " + account.longitude;
		return user;
	}

	/**
	 * Queues for the user (to) an advert from the advertiser (from), as a data message in the form
	 * RawDataMessage reads it: segments 20 (advert id, the credit in hundredths it gives the user's
	 * calls, expiry a week on in .NET ticks), 0 (the text), 1 (its sound: none), 7 (its duration,
	 * 5 s) and 3 (a PNG image). A call the user routes with the advert's id is sponsored by it.
	 */
	String Advertise(String to, String from, int credit, String text) throws IOException
	{
		Account account = to == null ? null : server.Find(to);
		if (account == null || from == null || text == null || credit <= 0)
			return "WRONGPARAMETERS";
		long advertiser = Long.parseLong(from.replaceAll("[^0-9]", ""));
		long id = server.RandomLong();
		long expiry = 621355968000000000L + (System.currentTimeMillis() + 7 * 86400000L) * 10000L;
		byte[] advert = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putLong(id).putInt(credit).putLong(expiry).array();
		byte[] body = new RawDataMessage(Arrays.asList(new RawDataMessageSegment(MessageType.ADVERT, advert), new RawDataMessageSegment(MessageType.TEXT, text.getBytes("UTF-8")),
				new RawDataMessageSegment(MessageType.VOICEMAIL, new byte[0]), new RawDataMessageSegment(MessageType.DURATION, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(5).array()),
				new RawDataMessageSegment((byte) 3, LibraryPages.Image("png", 0x2060C0)))).GetBytes();
		account.adverts.put(id, credit);
		account.Queue(new Account.Message(InstructionsTerminal.PushData, MessageType.ADVERT, advertiser, advertiser, body));
		return "OK;" + id;
	}
}
