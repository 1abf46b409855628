/*
 * Stand-in for the library's servers: their web pages.
 * - REST pages on the app stand-in's HTTPS port (and on receiptPort): register, activate,
 *   migrate (auto-provision), reregister, firsttouch, invite, topup (voucher, Cashu, Ecocash),
 *   contactchecker, validatereceipt, customertopup (the online top-up page); JSON as the library's RestfulRequestTask subclasses post and
 *   parse it, each asked with Basic credentials equal to the REST setting (the system property
 *   horizon.rest.user / horizon.rest.password, else the environment variable HORIZON_REST_USER /
 *   HORIZON_REST_PASSWORD, the values the library's native Speex.getData()/getInfo() give). Also
 *   /pay?code= (the payment page a Cashu or Ecocash top-up leads to) and /vouchers?value=
 *   (issues a voucher of that many hundredths).
 * - Plain HTTP on mediaPort: the JSON sticker API (/userext/...: headers, readall, readone,
 *   preview, purchase), the encryption key page (/mvc/requestEncryptionKey/...), a Giphy-like API
 *   (/v1/gifs/search, trending, random, by id) with its images (/media/<id>.gif), and storage
 *   queues (/queues/<name>/messages: POST puts, GET takes the oldest).
 * Signed requests are checked with the library's PinHasher and the user's pins.
 */
package com.peltadex.android.horizoncall.stubserver;

import com.peltadex.android.horizoncalllibrary.util.PinHasher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

class LibraryPages implements HttpHandler
{
	static final String[] RestPages = { "/register", "/activate", "/migrate", "/reregister", "/firsttouch", "/invite", "/topup", "/contactchecker", "/validatereceipt",
			"/pay", "/vouchers", "/customertopup" };
	static final String[] MediaPages = { "/userext", "/mvc/requestEncryptionKey", "/v1/gifs", "/media", "/queues" };

	/** A refused request: its HTTP status and text. */
	static class Refused extends Exception
	{
		final int status;

		Refused(int status, String text)
		{
			super(text);
			this.status = status;
		}
	}

	/** A sticker set the store holds; its stickers, title (t01), tab (t02) and banner (b01) images. */
	static class StickerSet
	{
		final String id, name, category;
		final int price;
		final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();

		StickerSet(String id, String name, String category, int price)
		{
			this.id = id;
			this.name = name;
			this.category = category;
			this.price = price;
		}
	}

	/** A GIF the Giphy-like API holds: its words and how often it was fetched. */
	static class Gif
	{
		final String id, words;
		final byte[] image;
		int views;

		Gif(String id, String words, byte[] image)
		{
			this.id = id;
			this.words = words;
			this.image = image;
		}
	}

	final LibraryServer lib;
	final StubServer app;
	final List<StickerSet> stickerSets = new ArrayList<StickerSet>();
	final List<Gif> gifs = new ArrayList<Gif>();
	final Map<String, Long> vouchers = new ConcurrentHashMap<String, Long>();
	final Map<String, Long> registrationVouchers = new ConcurrentHashMap<String, Long>();
	final Map<String, long[]> payments = new ConcurrentHashMap<String, long[]>();
	final Map<String, Integer> downloadTokens = new ConcurrentHashMap<String, Integer>();
	final Map<String, LinkedList<String>> queues = new HashMap<String, LinkedList<String>>();
	final String created = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.US).format(new Date());
	HttpServer media;
	HttpsServer receipts;

	LibraryPages(LibraryServer lib) throws IOException
	{
		this.lib = lib;
		this.app = lib.app;
		String[][] sets = { { "smiles", "Smiles", "free", "0" }, { "animal", "Animals", "paid", "50" }, { "planes", "Planes", "paid", "100" } };
		for (int s = 0; s < sets.length; s++)
		{
			StickerSet set = new StickerSet(sets[s][0], sets[s][1], sets[s][2], Integer.parseInt(sets[s][3]));
			for (String image : new String[] { "001", "002", "003", "t01", "t02", "b01" })
				set.images.put(image, Image("png", 0x304060 * (s + 1) + image.hashCode() * 0x10101));
			stickerSets.add(set);
		}
		String[][] colours = { { "red", "ff0000" }, { "orange", "ff8000" }, { "yellow", "ffff00" }, { "green", "00c000" }, { "blue", "0040ff" }, { "purple", "8000c0" },
				{ "black", "000000" }, { "white", "ffffff" } };
		for (String[] colour : colours)
			gifs.add(new Gif(colour[0] + "1", colour[0] + " colour " + (colour[1].startsWith("ff") ? "warm" : "cool"), Image("gif", Integer.parseInt(colour[1], 16))));
	}

	/** A 16x16 image of one colour. */
	static byte[] Image(String format, int rgb) throws IOException
	{
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++)
		{
			for (int y = 0; y < 16; y++)
				image.setRGB(x, y, rgb & 0xFFFFFF);
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ImageIO.write(image, format, data);
		return data.toByteArray();
	}

	void Start() throws IOException
	{
		for (String page : RestPages)
			app.webPages.https.createContext(page, this);
		if (lib.receiptPort > 0)
		{
			receipts = HttpsServer.create(new InetSocketAddress(app.host, lib.receiptPort), 50);
			receipts.setHttpsConfigurator(app.webPages.https.getHttpsConfigurator());
			receipts.createContext("/validatereceipt", this);
			receipts.setExecutor(app.threads);
			receipts.start();
		}
		media = HttpServer.create(new InetSocketAddress(app.host, lib.mediaPort), 50);
		for (String page : MediaPages)
			media.createContext(page, this);
		media.setExecutor(app.threads);
		media.start();
	}

	void Stop()
	{
		if (media != null)
			media.stop(0);
		if (receipts != null)
			receipts.stop(0);
		if (app.webPages != null)
		{
			for (String page : RestPages)
			{
				try
				{
					app.webPages.https.removeContext(page);
				}
				catch (IllegalArgumentException ex)
				{
					// Not there
				}
			}
		}
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		try
		{
			String page = exchange.getHttpContext().getPath();
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = WebPages.Fields(exchange.getRequestURI().getRawQuery());
			String request = new String(WebPages.ReadAll(exchange.getRequestBody()), "UTF-8");
			Object reply;
			if (page.equals("/media"))
				reply = GifImage(path);
			else if (page.equals("/v1/gifs"))
				reply = Giphy(path.substring(page.length()), query);
			else if (page.equals("/userext"))
				reply = Stickers(path);
			else if (page.equals("/mvc/requestEncryptionKey"))
				reply = Key(path, Json.Parse(request));
			else if (page.equals("/queues"))
				reply = Queue(path, exchange.getRequestMethod(), request);
			else if (page.equals("/pay"))
				reply = Pay(query.get("code"));
			else if (page.equals("/vouchers"))
				reply = IssueVoucher(WebPages.Fields(exchange.getRequestURI().getRawQuery()).get("value"));
			else if (page.equals("/customertopup"))
				reply = CustomerTopUp(exchange);
			else if (page.equals("/validatereceipt"))
				reply = ValidateReceipt(exchange, request);
			else
			{
				Authorize(exchange);
				reply = Rest(page, path, Json.Parse(request), exchange.getRequestHeaders().getFirst("OHG-Custom"), request);
			}
			app.Log(exchange.getRequestMethod() + " " + path + ": " + (reply instanceof String ? reply : "(image)"));
			if (reply instanceof byte[])
			{
				body = (byte[]) reply;
				type = "image/" + (page.equals("/media") ? "gif" : "png");
			}
			else
			{
				body = ((String) reply).getBytes("UTF-8");
				if (!((String) reply).matches("(?s)[\\[{].*"))
					type = "text/plain; charset=utf-8";
			}
			if (body.length == 0)
				status = 204;
		}
		catch (Refused ex)
		{
			status = ex.status;
			body = ex.getMessage().getBytes("UTF-8");
			type = "text/plain; charset=utf-8";
		}
		catch (RuntimeException ex)
		{
			status = 400;
			body = String.valueOf(ex).getBytes("UTF-8");
			type = "text/plain; charset=utf-8";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static String Setting(String property, String variable)
	{
		String value = System.getProperty(property);
		if (value == null)
			value = System.getenv(variable);
		return value == null ? "" : value;
	}

	/** The library's REST requests carry Basic credentials (URL-safe base64) equal to the REST setting. */
	static void Authorize(HttpExchange exchange) throws Refused
	{
		String given = exchange.getRequestHeaders().getFirst("Authorization");
		String expected = Setting("horizon.rest.user", "HORIZON_REST_USER") + ":" + Setting("horizon.rest.password", "HORIZON_REST_PASSWORD");
		try
		{
			if (given != null && given.startsWith("Basic ")
					&& expected.equals(new String(Base64.getDecoder().decode(given.substring(6).trim().replace('-', '+').replace('_', '/')), "UTF-8")))
				return;
		}
		catch (IllegalArgumentException | IOException ex)
		{
			// Not base64: refused below
		}
		throw new Refused(401, "Unauthorized");
	}

	static String Hex(byte[] bytes)
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	/** The path's "name/value" pairs from the given segment on, names in lower case. */
	static Map<String, String> Pairs(String path)
	{
		Map<String, String> pairs = new HashMap<String, String>();
		String[] parts = path.replaceFirst("^/", "").split("/");
		for (int i = 0; i + 1 < parts.length; i += 2)
			pairs.put(parts[i].toLowerCase(Locale.US), parts[i + 1]);
		return pairs;
	}

	static String Money(long hundredths)
	{
		return String.format(Locale.US, "%.2f", hundredths / 100.0);
	}

	String Rest(String page, String path, Map<String, String> fields, String custom, String request) throws Refused, IOException
	{
		if (page.equals("/register"))
			return Register(fields);
		if (page.equals("/activate"))
			return Activate(fields.get("RegistrationCode"), fields.get("PhoneNumber"));
		if (page.equals("/migrate"))
			return Reprovision(fields.get("PhoneNumber"), fields.get("UserPin"));
		if (page.equals("/reregister"))
			return Reprovision(fields.get("Cli"), fields.get("Pin"));
		if (page.equals("/firsttouch"))
			return FirstTouch(fields.get("DeviceUniqueId"));
		if (page.equals("/invite"))
			return Invite(fields);
		if (page.equals("/topup"))
			return TopUp(path.substring(page.length()));
		return CheckContacts(custom, request);
	}

	/** Sends an activation code by SMS (the app stand-in's token); a voucher given is kept for the activation. */
	String Register(Map<String, String> fields)
	{
		String number = String.valueOf(fields.get("PhoneNumber"));
		String country = String.valueOf(fields.get("CountryCode"));
		if (!number.matches("[1-9][0-9]{5,14}") || !country.matches("[1-9][0-9]{0,3}") || !number.startsWith(country))
			return Json.Object("Result", "Failure", "Text", "+" + number + " is not a valid number.");
		String voucher = fields.get("VoucherCode");
		if (voucher != null && !vouchers.containsKey(voucher))
			return Json.Object("Result", "Failure", "Text", "The voucher " + voucher + " is not valid.");
		if (voucher != null)
			registrationVouchers.put(number, vouchers.remove(voucher));
		app.IssueToken(Long.parseLong(number), Integer.parseInt(country));
		return Json.Object("Result", "Success", "Text", "An activation code has been sent by SMS to +" + number + ".");
	}

	/** The credentials the library stores after an activation, auto-provision or re-registration. */
	String Provisioned(Account account, String message)
	{
		return Json.Object("Result", "Success", "Message", message, "Cli", account.ext, "Pin", account.pin, "CreditBalance", account.credit, "TerminalId",
				account.terminalId, "BillingId", account.billingId, "SecKey1", account.terminalKeys[0], "SecKey2", account.terminalKeys[1], "SecKey3",
				account.terminalKeys[2], "NodeId", lib.nodeId, "DeviceId", account.billingId, "CordX", String.valueOf(account.latitude), "CordY",
				String.valueOf(account.longitude), "NodeBasePort", lib.nodePort, "GPC", false, "PhoneNumber", account.ext);
	}

	/** The code from the SMS for the number it went to: the account gets a new terminal (the app stand-in's activation). */
	String Activate(String code, String number)
	{
		long[] issued = code == null ? null : app.tokens.get(code);
		if (issued == null || !String.valueOf(issued[0]).equals(number))
			return Json.Object("Result", "Failure", "Message", "The code is not valid for this number.");
		if (!app.webPages.Activate(code).matches("[0-9].*"))
			return Json.Object("Result", "Failure", "Message", "The code has expired.");
		Account account = app.accounts.get(issued[0]);
		Long voucher = registrationVouchers.remove(number);
		if (voucher != null)
		{
			synchronized (account)
			{
				account.credit += voucher;
			}
		}
		return Provisioned(account, "Activated");
	}

	/** A user who knows the account's PIN moves it to this device: a new terminal. */
	String Reprovision(String number, String pin)
	{
		Account account = number == null ? null : app.Find(number);
		if (account == null || !String.valueOf(account.pin).equals(pin))
			return Json.Object("Result", "Failure", "Message", "The number or the PIN is wrong.");
		lib.NewTerminal(account);
		return Provisioned(account, "Registered on this device");
	}

	/** One download token per device. */
	String FirstTouch(String device)
	{
		if (device == null)
			return Json.Object("Result", "Failure");
		synchronized (downloadTokens)
		{
			if (!downloadTokens.containsKey(device))
				downloadTokens.put(device, downloadTokens.size() + 1);
			return Json.Object("DownloadToken", downloadTokens.get(device));
		}
	}

	/** An invitation by SMS with the user's text, unless the number uses the app already. */
	String Invite(Map<String, String> fields)
	{
		Account account = fields.get("Cli") == null ? null : app.Find(fields.get("Cli"));
		String number = String.valueOf(fields.get("InviteNumber"));
		Account invited = app.Find(number);
		int status;
		String text, code = "";
		if (account == null || !String.valueOf(account.pin).equals(fields.get("Pin")))
		{
			status = 3;
			text = "The number or the PIN is wrong.";
		}
		else if (invited != null)
		{
			status = 2;
			text = "+" + invited.ext + " already uses the app.";
		}
		else
		{
			status = 1;
			code = String.valueOf(10000000 + app.random.nextInt(90000000));
			app.SendSms(number.replaceAll("[^0-9]", ""), String.valueOf(account.ext), fields.get("Text"));
			text = "Invitation " + code + " sent to " + number + ".";
		}
		return "[" + Json.Object("InvitationCode", code, "InvitationStatus", status, "Text", text) + "]";
	}

	/**
	 * Top-ups: [/type/cashu|ecocash]/cli/<ext>/pin/<pin>/brandname/<brand>/lang/<lang>/(vouchercode/<code>|amount/<amount>)/tid/<terminal>/sig/0x<hex>,
	 * signed over "cli/..." up to the terminal id (SHA-512 with the terminal pins). A voucher adds
	 * its value; Cashu leads to the payment page; Ecocash sends the payment link by SMS.
	 */
	String TopUp(String path) throws IOException
	{
		int signedFrom = path.indexOf("cli/");
		int signedTo = path.lastIndexOf("/sig/0x");
		Map<String, String> pairs = Pairs(path);
		Account account = pairs.containsKey("cli") ? app.Find(pairs.get("cli")) : null;
		if (signedFrom < 0 || signedTo < signedFrom || account == null || !String.valueOf(account.pin).equals(pairs.get("pin"))
				|| !account.terminalId.equals(pairs.get("tid")) || !Signed(path.substring(signedFrom, signedTo), path.substring(signedTo + 7), account))
			return Json.Object("Result", "Failure", "Message", "The top-up was refused.");
		String type = pairs.containsKey("type") ? pairs.get("type") : "voucher";
		if (type.equals("voucher"))
		{
			Long value = vouchers.remove(String.valueOf(pairs.get("vouchercode")));
			if (value == null)
				return Json.Object("Result", "Failure", "Message", "The voucher " + pairs.get("vouchercode") + " is not valid.");
			synchronized (account)
			{
				account.credit += value;
			}
			return Json.Object("Result", "Success", "Message", "Voucher of " + Money(value) + " added; your credit is " + Money(account.credit) + ".", "Value",
					value / 100.0);
		}
		long amount;
		try
		{
			amount = Math.round(Double.parseDouble(String.valueOf(pairs.get("amount"))) * 100);
		}
		catch (NumberFormatException ex)
		{
			amount = 0;
		}
		if (amount <= 0 || !type.matches("cashu|ecocash"))
			return Json.Object("Result", "Failure", "Message", "The amount " + pairs.get("amount") + " can't be paid by " + type + ".");
		String code = String.valueOf(1000000000L + (app.RandomLong() % 9000000000L));
		payments.put(code, new long[] { account.ext, amount });
		String link = "https://" + app.host + ":" + app.httpsPort + "/pay?code=" + code;
		if (type.equals("cashu"))
			return Json.Object("Result", "Redirect", "Message", "Pay " + Money(amount) + " to top up.", "RedirectUrl", link, "TransactionCode", code);
		app.SendSms(String.valueOf(account.ext), "ECOCASH", "Confirm the payment of " + Money(amount) + ": " + link);
		return Json.Object("Result", "Pending", "Message", "Confirm the payment of " + Money(amount) + " on your phone.");
	}

	boolean Signed(String text, String signature, Account account) throws IOException
	{
		try
		{
			return Hex(PinHasher.hash(text, account.terminalKeys[0], account.terminalKeys[1], account.terminalKeys[2])).equalsIgnoreCase(signature);
		}
		catch (java.security.NoSuchAlgorithmException ex)
		{
			throw new IOException(ex);
		}
	}

	/** The payment page: pays a Cashu or Ecocash top-up once. */
	String Pay(String code)
	{
		long[] payment = code == null ? null : payments.remove(code);
		Account account = payment == null ? null : app.accounts.get(payment[0]);
		if (account == null)
			return "No payment " + code + " is open.";
		synchronized (account)
		{
			account.credit += payment[1];
		}
		return "Paid " + Money(payment[1]) + " to +" + account.ext + "; the credit is " + Money(account.credit) + ".";
	}

	/**
	 * The online top-up page (customer_topup_endpoint), opened in the library's web view with the
	 * user in OHG-Custom (client;device;user;PIN): a payment link for each amount.
	 */
	String CustomerTopUp(HttpExchange exchange) throws Refused
	{
		Authorize(exchange);
		String[] user = String.valueOf(exchange.getRequestHeaders().getFirst("OHG-Custom")).split(";");
		Account account = user.length > 3 ? app.Find(user[2]) : null;
		if (account == null || !user[3].equals(String.valueOf(account.pin)))
			throw new Refused(403, "Sign in to top up.");
		StringBuilder page = new StringBuilder("<html><body><h1>Top up +" + account.ext + "</h1>");
		for (long amount : new long[] { 500, 1000, 2000 })
		{
			String code = String.valueOf(1000000000L + (app.RandomLong() % 9000000000L));
			payments.put(code, new long[] { account.ext, amount });
			page.append("<p><a href=\"https://" + app.host + ":" + app.httpsPort + "/pay?code=" + code + "\">Pay " + Money(amount) + "</a></p>");
		}
		return page.append("</body></html>").toString();
	}

	String IssueVoucher(String value)
	{
		long hundredths = Long.parseLong(String.valueOf(value));
		String code = String.valueOf(100000000000L + (app.RandomLong() % 900000000000L));
		vouchers.put(code, hundredths);
		return code;
	}

	/** The static contact checker: the numbers posted (';'), the user in OHG-Custom; "OK;number,user;...". */
	String CheckContacts(String custom, String numbers) throws Refused
	{
		String[] user = String.valueOf(custom).split(";");
		Account account = user.length > 3 ? app.Find(user[2]) : null;
		if (account == null || !user[3].equals(String.valueOf(account.pin)))
			throw new Refused(403, "WRONGPARAMETER");
		StringBuilder reply = new StringBuilder("OK");
		for (String number : numbers.split(";"))
		{
			Account found = app.Find(number);
			if (found != null && found != account)
				reply.append(';').append(number.replaceAll("[^0-9]", "")).append(',').append(found.ext);
		}
		return reply.toString();
	}

	/**
	 * PurchaseValidator's receipt check, posted as JSON (user in OHG-Custom, signature "0x" and
	 * SHA-512 over the user and the fields) or asked with a query (signature over "?" and the
	 * query before "&sig="). The in-app billing stand-in sells nothing, so no token is a
	 * purchase: a valid check answers "ERROR,...".
	 */
	String ValidateReceipt(HttpExchange exchange, String request) throws IOException
	{
		String query = exchange.getRequestURI().getQuery();
		Map<String, String> fields;
		String signed, signature, cli;
		if ("POST".equals(exchange.getRequestMethod()))
		{
			fields = Json.Parse(request);
			String[] user = String.valueOf(exchange.getRequestHeaders().getFirst("OHG-Custom")).split(";");
			cli = user.length > 2 ? user[2] : "";
			signed = cli + fields.get("packageName") + fields.get("productId") + fields.get("token") + fields.get("language") + fields.get("deviceType")
					+ fields.get("terminalId");
			signature = String.valueOf(fields.get("signature")).replaceFirst("^0x", "");
		}
		else
		{
			query = String.valueOf(query);
			int sig = query.lastIndexOf("&sig=");
			fields = WebPages.Fields(exchange.getRequestURI().getRawQuery());
			cli = String.valueOf(fields.get("cli"));
			signed = "?" + (sig < 0 ? query : query.substring(0, sig));
			signature = String.valueOf(fields.get("sig"));
		}
		Account account = app.Find(cli);
		if (account == null || !account.terminalId.equals(fields.get("terminalId")) || !Signed(signed, signature, account))
			return "ERROR,The purchase check was refused";
		return "ERROR,No purchase of " + fields.get("productId") + " was made with token " + fields.get("token");
	}

	/**
	 * The JSON sticker API: /userext/<ext>/language/../protocolversion/../appversion/../gename/../terminalid/<terminal>,
	 * then filter/<filter>, stickersetid/<set> or stickerid/<sticker>, /signature/<hex>/<verb>;
	 * signed over the path before "/signature" and "/" (SHA-256 with the terminal pins and the
	 * user's PIN).
	 */
	String Stickers(String path) throws Refused, IOException
	{
		int signatureAt = path.indexOf("/signature/");
		if (signatureAt < 0)
			throw new Refused(404, "No signature");
		Map<String, String> pairs = Pairs(path.substring(0, signatureAt));
		String[] tail = path.substring(signatureAt + 11).split("/");
		Account account = app.Find(String.valueOf(pairs.get("userext")));
		try
		{
			if (account == null || tail.length < 2 || !account.terminalId.equals(pairs.get("terminalid"))
					|| !Hex(PinHasher.hash(path.substring(0, signatureAt) + "/", account.terminalKeys[0], account.terminalKeys[1], account.terminalKeys[2],
							account.pin, "SHA-256")).equalsIgnoreCase(tail[0]))
				throw new Refused(403, "Not signed by a user's terminal");
		}
		catch (java.security.NoSuchAlgorithmException ex)
		{
			throw new IOException(ex);
		}
		NodeUser user = lib.User(account.ext);
		String verb = tail[1];
		String id = pairs.containsKey("stickerid") ? pairs.get("stickerid") : String.valueOf(pairs.get("stickersetid"));
		if (verb.equals("headers"))
		{
			String filter = String.valueOf(pairs.get("filter"));
			List<Object> banners = new ArrayList<Object>(), sets = new ArrayList<Object>();
			for (StickerSet set : stickerSets)
			{
				// "paid" lists the sets that cost; the store's own list ("free", browsed freely) every set, with banners for those that cost
				if (filter.equals(set.category) || !filter.equals("paid"))
				{
					sets.add(SetJson(set, user, false));
					if (set.price > 0)
						banners.add(new Object[] { "setid", set.id, "bannergraphicid", set.id + "b01" });
				}
			}
			return Json.Object("banners", banners, "stickersets", sets);
		}
		StickerSet set = null;
		for (StickerSet candidate : stickerSets)
		{
			if (id.toLowerCase(Locale.US).startsWith(candidate.id))
				set = candidate;
		}
		if (set == null)
			throw new Refused(404, "No sticker set " + id);
		boolean owned;
		synchronized (user)
		{
			owned = set.price == 0 || user.stickerSets.contains(set.id);
		}
		if (verb.equals("readall") && owned)
			return Json.Value(SetJson(set, user, true));
		if (verb.equals("preview"))
			return Json.Object("id", set.id + "t01", "image", Base64.getEncoder().encodeToString(set.images.get("t01")));
		if (verb.equals("readone"))
		{
			String image = id.length() >= 9 ? id.substring(6, 9).toLowerCase(Locale.US) : "";
			if (!set.images.containsKey(image) || !(owned || image.matches("[tb].*")))
				throw new Refused(403, "Sticker " + id + " is not yours");
			return Json.Object("id", set.id + image, "alttext", set.name + " " + image, "imagetype", "png", "image", Base64.getEncoder().encodeToString(set.images.get(image)));
		}
		if (verb.equals("purchase"))
			return Purchase(account, user, set);
		throw new Refused(403, "Buy the set first");
	}

	Object[] SetJson(StickerSet set, NodeUser user, boolean images)
	{
		List<Object> stickers = new ArrayList<Object>();
		for (Map.Entry<String, byte[]> image : set.images.entrySet())
		{
			if (image.getKey().matches("[0-9]+"))
				stickers.add(images ? new Object[] { "id", set.id + image.getKey(), "alttext", set.name + " " + image.getKey(), "imagetype", "png", "image",
						Base64.getEncoder().encodeToString(image.getValue()) } : new Object[] { "id", set.id + image.getKey(), "alttext", set.name + " " + image.getKey(),
						"imagetype", "png" });
		}
		boolean owned;
		synchronized (user)
		{
			owned = user.stickerSets.contains(set.id);
		}
		return new Object[] { "setid", set.id, "setname", set.name, "description", set.name + " stickers", "titlegraphicid", set.id + "t01", "tabgraphicid",
				set.id + "t02", "rank", stickerSets.indexOf(set) + 1, "datecreated", created, "dateupdated", created, "tandc", "", "previousprice", set.price / 100.0,
				"category", set.category, "price", Money(set.price), "currencysymbol", "$", "currencycode", "USD", "owned", owned ? "1" : "0", "stickers", stickers };
	}

	/** Charges the set's price to the user's credit once; code 200 when the set is the user's. */
	String Purchase(Account account, NodeUser user, StickerSet set)
	{
		String message;
		int code = 200;
		synchronized (user)
		{
			if (user.stickerSets.contains(set.id))
				message = "You have " + set.name + " already.";
			else if (account.Charge(set.price))
			{
				user.stickerSets.add(set.id);
				message = set.name + " is yours.";
			}
			else
			{
				code = 402;
				message = "Your credit of " + Money(account.credit) + " does not cover " + Money(set.price) + ".";
			}
		}
		return Json.Object("creditbalance", account.credit / 100.0, "code", code, "displayMessage", message, "systemMessage", code == 200 ? "OK" : "InsufficientCredit");
	}

	/**
	 * EncryptionKeyManager's key request: /mvc/requestEncryptionKey/keyId/<id>/cli/<user>/lang/../pin/<pin>/brand/..,
	 * body {"signature": base64 SHA-256 of the upper-case path}; the key goes to the users of its
	 * conversation (or the group's members) only.
	 */
	String Key(String path, Map<String, String> body) throws IOException
	{
		Map<String, String> pairs = Pairs(path.substring("/mvc/requestEncryptionKey".length()));
		String[] key = lib.keys.get((int) NodeRequests.Number(String.valueOf(pairs.get("keyid"))));
		Account account = app.Find(String.valueOf(pairs.get("cli")));
		byte[] digest;
		try
		{
			digest = MessageDigest.getInstance("SHA-256").digest(path.toUpperCase(Locale.US).getBytes("UTF-8"));
		}
		catch (java.security.NoSuchAlgorithmException ex)
		{
			throw new IOException(ex);
		}
		if (key == null)
			return Json.Object("StatusCode", 404, "Message", "No key " + pairs.get("keyid"));
		boolean party = false;
		if (account != null)
		{
			LibraryServer.Group group = key[1].startsWith("g") ? lib.groups.get(Long.parseLong(key[1].substring(1))) : null;
			party = group != null ? group.members.containsKey(account.ext) : Arrays.asList(key[1].split(":")).contains(String.valueOf(account.ext));
		}
		if (!party || !String.valueOf(account.pin).equals(pairs.get("pin")) || !Base64.getEncoder().encodeToString(digest).equals(String.valueOf(body.get("signature")).trim()))
			return Json.Object("StatusCode", 403, "Message", "The key is not yours");
		return Json.Object("StatusCode", 200, "key", key[0], "expiryTime", System.currentTimeMillis() / 1000 + 30 * 24 * 3600);
	}

	Object[] GifJson(Gif gif)
	{
		String url = "http://" + app.host + ":" + lib.mediaPort + "/media/" + gif.id + ".gif";
		Object[] image = { "url", url, "width", "16", "height", "16" };
		return new Object[] { "type", "gif", "id", gif.id, "title", gif.words, "images", new Object[] { "fixed_width", image, "fixed_width_downsampled", image } };
	}

	/** search?q= (GIFs with any of the words), trending (most fetched first), random, /<id>; an API key is needed. */
	String Giphy(String endpoint, Map<String, String> query) throws Refused
	{
		if (query.get("api_key") == null || query.get("api_key").trim().length() == 0)
			throw new Refused(401, Json.Object("message", "No API key"));
		List<Gif> found = new ArrayList<Gif>();
		synchronized (gifs)
		{
			if (endpoint.equals("/search") || endpoint.equals("/random"))
			{
				String words = String.valueOf(query.containsKey("q") ? query.get("q") : query.get("tag"));
				for (Gif gif : gifs)
				{
					for (String word : words.toLowerCase(Locale.US).split("[ +]+"))
					{
						if (!found.contains(gif) && (word.length() > 0 && gif.words.contains(word) || !query.containsKey("q") && !query.containsKey("tag")))
							found.add(gif);
					}
				}
			}
			else if (endpoint.equals("/trending"))
			{
				found.addAll(gifs);
				Collections.sort(found, new Comparator<Gif>()
				{
					public int compare(Gif a, Gif b)
					{
						return b.views != a.views ? b.views - a.views : a.id.compareTo(b.id);
					}
				});
			}
			else
			{
				for (Gif gif : gifs)
				{
					if (endpoint.equals("/" + gif.id))
						return Json.Object("data", GifJson(gif));
				}
				throw new Refused(404, Json.Object("message", "No GIF " + endpoint.substring(1)));
			}
		}
		if (endpoint.equals("/random"))
		{
			if (found.isEmpty())
				return Json.Object("data", new ArrayList<Object>());
			Gif gif = found.get(app.random.nextInt(found.size()));
			String url = "http://" + app.host + ":" + lib.mediaPort + "/media/" + gif.id + ".gif";
			return Json.Object("data", new Object[] { "type", "gif", "id", gif.id, "image_url", url, "fixed_width_downsampled_url", url });
		}
		int offset = (int) Math.max(0, NodeRequests.Number(String.valueOf(query.get("offset"))));
		int limit = query.containsKey("limit") ? (int) NodeRequests.Number(query.get("limit")) : 25;
		List<Object> data = new ArrayList<Object>();
		for (int i = offset; i < found.size() && data.size() < limit; i++)
			data.add(GifJson(found.get(i)));
		return Json.Object("data", data, "pagination", new Object[] { "total_count", found.size(), "count", data.size(), "offset", offset });
	}

	byte[] GifImage(String path) throws Refused
	{
		synchronized (gifs)
		{
			for (Gif gif : gifs)
			{
				if (path.equals("/media/" + gif.id + ".gif"))
				{
					gif.views++;
					return gif.image;
				}
			}
		}
		throw new Refused(404, "No image " + path);
	}

	/** /queues/<name>/messages: POST puts the body, GET takes the oldest (nothing: 204). */
	String Queue(String path, String method, String body) throws Refused
	{
		String[] parts = path.split("/");
		if (parts.length != 4 || !parts[3].equals("messages"))
			throw new Refused(404, "No queue " + path);
		synchronized (queues)
		{
			LinkedList<String> queue = queues.get(parts[2]);
			if (queue == null)
				queues.put(parts[2], queue = new LinkedList<String>());
			if (method.equals("POST"))
			{
				queue.add(body);
				return Json.Object("queue", parts[2], "count", queue.size());
			}
			return queue.isEmpty() ? "" : queue.removeFirst();
		}
	}
}
