/*
 * StandInServer: a stand-in for the app's server (service.questions-app.example) and for Twitter's
 * OAuth sign-in (api.twitter.com), for running and testing the app on this machine. JDK 17 only.
 *
 * Run it from the project root with   java stubs/server/standin/StandInServer.java
 * or call StandInServer.start() from a test (stubs/server is also a test source root).
 * It listens on 127.0.0.1: HTTP on port 80 and HTTPS on port 443 (key pair in stubs/keystore.p12,
 * password "standin"), with the same handler on both. Clients reach it through
 * -Djdk.net.hosts.file=stubs/hosts and trust it through src/main/res/raw/amtm_trusted_certs
 * (PKCS12, password amtmcerts). Requests for Host api.twitter.com go to the OAuth stand-in.
 *
 * State is in memory, seeded from stubs/server/seed.txt. Public API for tests:
 *   start()               starts the server once per JVM (later calls just return)
 *   reset()               reloads the seed; forgets devices, accounts, questions, purchases and
 *                         tokens, and turns payments back off
 *   allowPayments(bool)   purchases are declined unless a test has called allowPayments(true)
 * One extra path stands in for a friend replying through a social network:
 *   /stub/respond?question_id=ID&service=FB|TW&responder=NAME&text=TEXT
 */
package standin;

import com.sun.net.httpserver.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
	static final String APP_HOST = "service.questions-app.example";
	static final String TWITTER_HOST = "api.twitter.com";
	static final String SEED_FILE = "stubs/server/seed.txt";
	static final String KEY_STORE = "stubs/keystore.p12";
	static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();
	/** A coupon is "near" a location when its vendor is within this many miles of it. */
	static final double NEAR_MILES = 50;

	private static final Object LOCK = new Object();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();
	private static State state;
	private static boolean paymentsAllowed;
	private static boolean started;

	private StandInServer() {}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Stand-in server listening on 127.0.0.1:80 (HTTP) and 127.0.0.1:443 (HTTPS)");
		Thread.currentThread().join();
	}

	// ------------------------------------------------------------------ public API for tests

	/** Starts the server once per JVM; later calls return at once. */
	public static void start() {
		if (delegated("start", new Class<?>[0])) return;
		synchronized (LOCK) {
			if (started) return;
			state = new State(Path.of(SEED_FILE));
			try {
				var pool = Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stand-in-server");
					t.setDaemon(true);
					return t;
				});
				HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
				HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
				secure.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
				for (HttpServer s : List.of(plain, secure)) {
					s.createContext("/", StandInServer::handle);
					s.setExecutor(pool);
				}
				// The dispatcher threads take their daemon flag from the thread that starts them;
				// daemon ones let a test JVM exit when its tests are done (main() waits forever).
				Thread starter = new Thread(() -> { plain.start(); secure.start(); }, "stand-in-starter");
				starter.setDaemon(true);
				starter.start();
				starter.join();
				started = true;
			} catch (Exception e) {
				throw new IllegalStateException("Stand-in server could not start: " + e, e);
			}
		}
	}

	/** Lets purchases through (true) or declines them (false, the default). */
	public static void allowPayments(boolean allow) {
		if (delegated("allowPayments", new Class<?>[] {boolean.class}, allow)) return;
		synchronized (LOCK) {
			paymentsAllowed = allow;
		}
	}

	/** Back to the seed data: no devices, accounts, questions, purchases or tokens; payments off. */
	public static void reset() {
		if (delegated("reset", new Class<?>[0])) return;
		synchronized (LOCK) {
			state = new State(Path.of(SEED_FILE));
			paymentsAllowed = false;
		}
	}

	/**
	 * Robolectric loads its own copy of test classes in each sandbox class loader. Every copy hands
	 * its calls to the copy on the JVM's class path, so there is one server and one state per JVM.
	 */
	private static boolean delegated(String method, Class<?>[] types, Object... args) {
		Class<?> home;
		try {
			home = Class.forName(StandInServer.class.getName(), true, ClassLoader.getSystemClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			return false; // launched as a single source file: this copy is the only one
		}
		if (home == StandInServer.class) return false;
		try {
			home.getMethod(method, types).invoke(null, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Stand-in server: " + method + " failed", e);
		}
		return true;
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			ks.load(in, KEY_STORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEY_STORE_PASSWORD);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	// ------------------------------------------------------------------ HTTP plumbing

	record Reply(int status, String type, byte[] body) {
		static Reply xml(int status, String xml) {
			return new Reply(status, "application/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
		}

		static Reply text(int status, String type, String text) {
			return new Reply(status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Map<String, String> p = new HashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String contentType = ex.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.contains("application/x-www-form-urlencoded")) {
				parseForm(new String(body, StandardCharsets.UTF_8), p);
			}
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? APP_HOST : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			String path = ex.getRequestURI().getPath();
			synchronized (LOCK) {
				reply = host.equals(TWITTER_HOST)
						? state.twitter(ex.getRequestMethod(), path, p, ex.getRequestHeaders())
						: state.app(path, p);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.text(500, "text/plain", "stand-in server error: " + e);
		}
		ex.getResponseHeaders().set("Content-Type", reply.type());
		boolean noBody = reply.body().length == 0;
		ex.sendResponseHeaders(reply.status(), noBody ? -1 : reply.body().length);
		if (!noBody) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply.body());
			}
		}
		ex.close();
	}

	/** Splits a=b&c=d, percent-decoding names and values ("+" stays a plus). The first value wins. */
	static void parseForm(String raw, Map<String, String> into) {
		if (raw == null) return;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			into.putIfAbsent(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
		}
	}

	static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
					&& Character.digit(s.charAt(i + 2), 16) >= 0) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
			}
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	// ------------------------------------------------------------------ XML

	/** Root element, then one element per record, then text-only fields; nothing nested deeper. */
	static String record(String root, Map<String, ?> fields) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		appendRecord(sb, root, fields, "");
		return sb.toString();
	}

	static String list(String root, String item, List<? extends Map<String, ?>> records) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">\n");
		for (Map<String, ?> r : records) appendRecord(sb, item, r, "  ");
		return sb.append("</").append(root).append(">\n").toString();
	}

	private static void appendRecord(StringBuilder sb, String tag, Map<String, ?> fields, String indent) {
		sb.append(indent).append('<').append(tag).append(">\n");
		fields.forEach((k, v) -> sb.append(indent).append("  <").append(k).append('>')
				.append(escape(v == null ? "" : String.valueOf(v))).append("</").append(k).append(">\n"));
		sb.append(indent).append("</").append(tag).append(">\n");
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** An ordered map from alternating names and values. */
	static Map<String, Object> fields(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** An error the app must read: always HTTP 200, with error-code and error-message. */
	static Reply error(String root, String code, String message) {
		return Reply.xml(200, record(root, fields("error-code", code, "error-message", message)));
	}

	static Reply notFound(String what) {
		return Reply.xml(404, record("error", fields("error-code", "NOT_FOUND", "error-message", "No such " + what)));
	}

	static Reply badRequest(String message) {
		return Reply.xml(400, record("error", fields("error-code", "BAD_REQUEST", "error-message", message)));
	}

	/** No valid session: HTTP 401 with an empty element of the kind asked for. */
	static Reply unauthorized(String root) {
		return Reply.xml(401, list(root, "none", List.of()));
	}

	// ------------------------------------------------------------------ data

	static final class Area { String name, city, state, country; double lat, lon; Set<String> zips; }

	static final class Vendor { String id, name, description, website, pin; double lat, lon; }

	static final class Coupon {
		String id, vendorId, name, subtitle, description, finePrint, price, retailValue, savings, expiresAt;
		int quantity;
		Set<String> keywords;
	}

	static final class Device { int id; String fbId = "", twId = ""; }

	static final class Question {
		int id;
		String device, text, couponId = "";
		double[] location;
		Instant created = Instant.now();
		boolean closed, deactivated;
		List<Response> responses = new ArrayList<>();
		List<String> followups = new ArrayList<>();
	}

	static final class Response {
		int id, questionId;
		String service, text, responder;
		Instant created = Instant.now();
		boolean marked, unread = true;
	}

	static final class Account {
		int id;
		String login, password, zipcode;
		Set<String> liked = new HashSet<>(), followed = new HashSet<>();
		List<Profile> profiles = new ArrayList<>();
	}

	static final class Profile { int id; String name, last4, month, year, nameOnCard; }

	static final class Purchase { int id; String couponId, account, profileId, redeemedAt = ""; boolean redeemed; }

	/** A Twitter request token (with its PIN) or access token. */
	static final class Token { String token = randomHex(12), secret = randomHex(16), pin, username = ""; }

	// ------------------------------------------------------------------ state and endpoints

	static final class State {
		final List<Area> areas = new ArrayList<>();
		final Map<String, Vendor> vendors = new LinkedHashMap<>();
		final Map<String, Coupon> coupons = new LinkedHashMap<>();
		final Map<String, Device> devices = new HashMap<>();
		final Map<Integer, Question> questions = new LinkedHashMap<>();
		final Map<String, Account> accounts = new HashMap<>(); // by login
		final Map<String, String> sessions = new HashMap<>(); // session key -> login
		final List<Purchase> purchases = new ArrayList<>();
		final Map<String, Token> requestTokens = new HashMap<>(), accessTokens = new HashMap<>();
		int nextDevice = 1, nextQuestion = 1, nextResponse = 1, nextAccount = 1, nextProfile = 701, nextPurchase = 5001;

		State(Path seed) {
			List<String> lines;
			try {
				lines = Files.readAllLines(seed, StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read seed file " + seed.toAbsolutePath(), e);
			}
			for (int n = 0; n < lines.size(); n++) {
				String line = lines.get(n).strip();
				if (line.isEmpty() || line.startsWith("#")) continue;
				String[] f = line.split("\\|", -1);
				int want = switch (f[0]) { case "area", "vendor" -> 8; case "coupon" -> 13; default -> -1; };
				if (f.length != want || f[0].equals("coupon") && !vendors.containsKey(f[2]))
					throw new IllegalStateException(seed + ":" + (n + 1) + ": bad record: " + line);
				if (f[0].equals("area")) {
					Area a = new Area();
					a.name = f[1]; a.city = f[2]; a.state = f[3]; a.country = f[4];
					a.lat = Double.parseDouble(f[5]); a.lon = Double.parseDouble(f[6]);
					a.zips = Set.of(f[7].trim().split("\\s+"));
					areas.add(a);
				} else if (f[0].equals("vendor")) {
					Vendor v = new Vendor();
					v.id = f[1]; v.name = f[2]; v.description = f[3]; v.website = f[4];
					v.lat = Double.parseDouble(f[5]); v.lon = Double.parseDouble(f[6]); v.pin = f[7];
					vendors.put(v.id, v);
				} else {
					Coupon c = new Coupon();
					c.id = f[1]; c.vendorId = f[2]; c.name = f[3]; c.subtitle = f[4]; c.description = f[5];
					c.finePrint = f[6]; c.price = f[7]; c.retailValue = f[8]; c.savings = f[9];
					c.expiresAt = Instant.parse(f[10]).toString();
					c.quantity = Integer.parseInt(f[11]);
					c.keywords = Set.of(f[12].toLowerCase(Locale.ROOT).trim().split("\\s+"));
					coupons.put(c.id, c);
				}
			}
		}

		// -------------------------------------------------- routing

		Reply app(String path, Map<String, String> p) {
			switch (path) {
				case "/user.xml": return user(p);
				case "/user/register_credentials_facebook.xml": return facebook(p);
				case "/user/register_credentials_twitter.xml": return twitterCredentials(p);
				case "/questions.xml": return postQuestion(p);
				case "/questions/open.xml": return questionList(p, false);
				case "/questions/closed.xml": return questionList(p, true);
				case "/stub/respond": return stubRespond(p);
				case "/coupon_accounts/new.xml": return createAccount(p);
				case "/coupon_account_session_keys/new.xml": return login(p);
				case "/coupon_accounts/change_user_password.xml": return changePassword(p);
				case "/coupon_accounts/deactivate.xml": return deactivate(p);
				case "/coupon_accounts/reset_password": return resetPassword(p);
				case "/coupon_account_payment_profiles.xml": return profiles(p);
				case "/coupon_account_payment_profiles/new.xml": return newProfile(p);
				case "/areas/available": return areas();
				case "/coupons/me_daily.xml": return couponSearch(p, "daily");
				case "/coupons/me_local.xml": return couponSearch(p, "local");
				case "/coupons/me_keyword.xml": return couponSearch(p, "keyword");
				case "/coupons/announcements.xml": return announcements(p);
				case "/coupon_purchases.xml": return myPurchases(p);
				default: break;
			}
			Matcher m;
			if ((m = match("/questions/(\\d+)\\.xml", path)) != null) return question(m.group(1), p);
			if ((m = match("/questions/(\\d+)/(close|deactivate|followups|responses|related_coupons)\\.xml", path)) != null)
				return questionAction(m.group(1), m.group(2), p);
			if ((m = match("/questions/(\\d+)/responses/(\\d+)/(mark|unmark)\\.xml", path)) != null)
				return markResponse(m.group(1), m.group(2), m.group(3).equals("mark"), p);
			if ((m = match("/coupon_account_payment_profiles/(\\d+)/remove\\.xml", path)) != null) return removeProfile(m.group(1), p);
			if ((m = match("/coupons/(\\d+)\\.xml", path)) != null) return coupon(m.group(1), p);
			if ((m = match("/coupons/(\\d+)/(like|unlike)\\.xml", path)) != null) return like(m.group(1), m.group(2).equals("like"), p);
			if ((m = match("/coupons/(\\d+)/purchase\\.xml", path)) != null) return purchase(m.group(1), p);
			if ((m = match("/vendors/(\\d+)/(follow|unfollow)", path)) != null) return follow(m.group(1), m.group(2).equals("follow"), p);
			if ((m = match("/coupon_purchases/(\\d+)\\.xml", path)) != null) return onePurchase(m.group(1), p);
			if ((m = match("/coupon_purchases/(\\d+)/redeem\\.xml", path)) != null) return redeem(m.group(1), p);
			if ((m = match("/images/(\\d+)\\.png", path)) != null) return image(m.group(1));
			return notFound("path " + path);
		}

		static Matcher match(String regex, String path) {
			Matcher m = Pattern.compile(regex).matcher(path);
			return m.matches() ? m : null;
		}

		static String param(Map<String, String> p, String name) {
			return p.getOrDefault(name, "").trim();
		}

		// -------------------------------------------------- devices and social sign-in

		/** The device, registered on first sight; null for an empty device string. */
		Device device(Map<String, String> p) {
			String ds = param(p, "device_string");
			if (ds.isEmpty()) return null;
			return devices.computeIfAbsent(ds, k -> {
				Device d = new Device();
				d.id = nextDevice++;
				return d;
			});
		}

		static Reply userReply(Device d) {
			return Reply.xml(200, record("user", fields("id", d.id, "account-FB-id", d.fbId, "account-TW-id", d.twId)));
		}

		Reply user(Map<String, String> p) {
			Device d = device(p);
			return d == null ? badRequest("device_string is required") : userReply(d);
		}

		/** A non-empty access token links a Facebook id made from the token; an empty one links nothing. */
		Reply facebook(Map<String, String> p) {
			Device d = device(p);
			if (d == null) return badRequest("device_string is required");
			String token = param(p, "fb_access_token");
			if (!token.isEmpty()) d.fbId = "fb-user-" + sha256(token).substring(0, 10);
			return userReply(d);
		}

		/** Links the user name when the access key and secret were issued by the OAuth stand-in below. */
		Reply twitterCredentials(Map<String, String> p) {
			Device d = device(p);
			if (d == null) return badRequest("device_string is required");
			Token t = accessTokens.get(param(p, "oauth_access_key"));
			String username = param(p, "username");
			if (t != null && t.secret.equals(param(p, "oauth_access_secret")) && !username.isEmpty()) d.twId = username;
			return userReply(d);
		}

		// -------------------------------------------------- questions and responses

		Reply postQuestion(Map<String, String> p) {
			Device d = device(p);
			if (d == null) return badRequest("device_string is required");
			String text = param(p, "question");
			if (text.isEmpty()) return badRequest("question must not be empty");
			Question q = new Question();
			q.id = nextQuestion++;
			q.device = param(p, "device_string");
			q.text = text;
			q.location = point(param(p, "latitude"), param(p, "longitude"));
			questions.put(q.id, q);
			List<Coupon> related = related(q.text, q.location);
			if (!related.isEmpty()) {
				Coupon c = related.get(0);
				q.couponId = c.id;
				addResponse(q, "AMTM", "Local deals", "Try \"" + c.name + "\" at " + vendors.get(c.vendorId).name
						+ ": " + c.subtitle + " for " + c.price + ".");
			}
			return Reply.xml(200, record("question", questionFields(q)));
		}

		Response addResponse(Question q, String service, String responder, String text) {
			Response r = new Response();
			r.id = nextResponse++;
			r.questionId = q.id;
			r.service = service;
			r.responder = responder;
			r.text = text;
			q.responses.add(r);
			return r;
		}

		/** The device's question, or null when unknown, deactivated or another device's. */
		Question owned(String id, Map<String, String> p) {
			Question q = questions.get(toInt(id));
			return q == null || q.deactivated || !q.device.equals(param(p, "device_string")) ? null : q;
		}

		static Map<String, Object> questionFields(Question q) {
			long unread = q.responses.stream().filter(r -> r.unread).count();
			return fields("id", q.id, "created-at-pretty", ago(q.created), "response-count", q.responses.size(),
					"unread-responses", unread, "question-text", q.text, "coupon-id", q.couponId);
		}

		static Map<String, Object> responseFields(Response r) {
			return fields("id", r.id, "created-at-pretty", ago(r.created), "question-id", r.questionId, "service-name",
					r.service, "response-text", r.text, "marked", r.marked, "responder-name", r.responder);
		}

		/** Newest first. */
		Reply questionList(Map<String, String> p, boolean closed) {
			String ds = param(p, "device_string");
			List<Map<String, Object>> list = new ArrayList<>();
			for (Question q : questions.values())
				if (q.device.equals(ds) && !q.deactivated && q.closed == closed) list.add(0, questionFields(q));
			return Reply.xml(200, list("questions", "question", list));
		}

		Reply question(String id, Map<String, String> p) {
			Question q = owned(id, p);
			return q == null ? notFound("question " + id) : Reply.xml(200, record("question", questionFields(q)));
		}

		Reply questionAction(String id, String action, Map<String, String> p) {
			Question q = owned(id, p);
			if (q == null) return notFound("question " + id);
			switch (action) {
				case "close" -> q.closed = true;
				case "deactivate" -> q.deactivated = true;
				case "followups" -> {
					if (param(p, "followup").isEmpty()) return badRequest("followup must not be empty");
					q.followups.add(param(p, "followup"));
				}
				case "responses" -> { // oldest first; mark_as_read=1 clears the unread count
					String xml = list("responses", "response", q.responses.stream().map(State::responseFields).toList());
					if (param(p, "mark_as_read").equals("1")) q.responses.forEach(r -> r.unread = false);
					return Reply.xml(200, xml);
				}
				default -> { // related_coupons
					double[] at = locate(param(p, "geostring")), from = at != null ? at : q.location;
					return couponList(related(q.text, from), session(p), from);
				}
			}
			return Reply.xml(200, record("question", questionFields(q)));
		}

		Reply markResponse(String qid, String rid, boolean mark, Map<String, String> p) {
			Question q = owned(qid, p);
			if (q == null) return notFound("question " + qid);
			for (Response r : q.responses) {
				if (String.valueOf(r.id).equals(rid)) {
					r.marked = mark;
					return Reply.xml(200, record("response", responseFields(r)));
				}
			}
			return notFound("response " + rid);
		}

		/** A friend's reply arriving from a social network (a test helper, not an app call). */
		Reply stubRespond(Map<String, String> p) {
			String service = param(p, "service").toUpperCase(Locale.ROOT), text = param(p, "text");
			if (!service.equals("FB") && !service.equals("TW")) return badRequest("service must be FB or TW");
			if (text.isEmpty()) return badRequest("text must not be empty");
			Question q = questions.get(toInt(param(p, "question_id")));
			if (q == null || q.deactivated) return notFound("question " + param(p, "question_id"));
			String responder = param(p, "responder").isEmpty() ? "A friend" : param(p, "responder");
			return Reply.xml(200, record("response", responseFields(addResponse(q, service, responder, text))));
		}

		// -------------------------------------------------- coupon accounts

		Account session(Map<String, String> p) {
			String login = sessions.get(param(p, "session_key"));
			return login == null ? null : accounts.get(login);
		}

		Reply loggedIn(Account a) {
			String key = randomHex(16);
			sessions.put(key, a.login);
			return Reply.xml(200, record("coupon-account", fields("login", a.login, "zipcode", a.zipcode, "session-key", key)));
		}

		static Reply result(boolean ok, String message) {
			return Reply.xml(200, record("coupon-account", fields("result-code", ok ? "OK" : "ERR", "result-message", message)));
		}

		Reply createAccount(Map<String, String> p) {
			String login = param(p, "login"), password = p.getOrDefault("password", "");
			if (password.isEmpty()) return error("coupon-account", "INVALID_PASSWORD", "Password must not be empty");
			if (accounts.containsKey(login))
				return error("coupon-account", "LOGIN_TAKEN", "An account with that login already exists");
			Account a = new Account();
			a.id = nextAccount++;
			a.login = login;
			a.password = password;
			a.zipcode = (param(p, "geostring") + ",,").split(",", -1)[2].trim();
			accounts.put(a.login, a);
			return loggedIn(a);
		}

		Reply login(Map<String, String> p) {
			Account a = accounts.get(param(p, "login"));
			if (a == null || !a.password.equals(p.getOrDefault("password", "")))
				return error("coupon-account", "BAD_LOGIN", "Login or password is incorrect");
			return loggedIn(a);
		}

		Reply changePassword(Map<String, String> p) {
			Account a = session(p);
			if (a == null) return result(false, "Your session has expired; please log in again");
			if (!a.password.equals(p.getOrDefault("current_password", ""))) return result(false, "Current password is incorrect");
			String next = p.getOrDefault("new_password", "");
			if (next.isEmpty()) return result(false, "New password must not be empty");
			a.password = next;
			return result(true, "Your password has been changed");
		}

		Reply deactivate(Map<String, String> p) {
			Account a = session(p);
			if (a == null) return result(false, "Your session has expired; please log in again");
			if (!a.password.equals(p.getOrDefault("current_password", ""))) return result(false, "Current password is incorrect");
			accounts.remove(a.login);
			sessions.values().removeIf(a.login::equals);
			purchases.removeIf(pu -> pu.account.equals(a.login));
			return result(true, "Your coupon account has been deactivated");
		}

		/** Nothing is mailed and the password stays as it was; the answer only says it was sent. */
		Reply resetPassword(Map<String, String> p) {
			Account a = accounts.get(param(p, "login"));
			if (a == null) return error("coupon-account", "UNKNOWN_LOGIN", "No account with that login");
			return result(true, "A new password has been sent to " + a.login);
		}

		// -------------------------------------------------- payment profiles

		static Map<String, Object> profileFields(Account a, Profile pp) {
			return fields("id", pp.id, "name", pp.name, "cim-profile-id", "cim-" + pp.id, "coupon-account-id", a.id,
					"card-number", "XXXX" + pp.last4, "card-expiration-month", pp.month, "card-expiration-year", pp.year,
					"card-name-on-card", pp.nameOnCard);
		}

		Reply profiles(Map<String, String> p) {
			Account a = session(p);
			if (a == null) return unauthorized("payment-profiles");
			return Reply.xml(200, list("payment-profiles", "payment-profile",
					a.profiles.stream().map(pp -> profileFields(a, pp)).toList()));
		}

		Reply newProfile(Map<String, String> p) {
			String root = "payment-profile";
			Account a = session(p);
			if (a == null) return error(root, "INVALID_SESSION", "Your session has expired; please log in again");
			String number = param(p, "card_number").replaceAll("[ -]", "");
			if (!number.matches("\\d{13,19}")) return error(root, "INVALID_CARD_NUMBER", "Card number must be 13 to 19 digits");
			Profile pp = new Profile();
			pp.id = nextProfile++;
			pp.last4 = number.substring(number.length() - 4);
			pp.name = "Card ending " + pp.last4;
			pp.month = param(p, "card_expiration_month");
			pp.year = param(p, "card_expiration_year");
			pp.nameOnCard = param(p, "card_name_on_card");
			a.profiles.add(pp);
			return Reply.xml(200, record(root, profileFields(a, pp)));
		}

		Reply removeProfile(String id, Map<String, String> p) {
			Account a = session(p);
			if (a == null) return unauthorized("payment-profile");
			Profile pp = profile(a, id);
			if (pp == null) return notFound("payment profile " + id);
			a.profiles.remove(pp);
			return Reply.xml(200, record("payment-profile", profileFields(a, pp)));
		}

		static Profile profile(Account a, String id) {
			return a.profiles.stream().filter(pp -> String.valueOf(pp.id).equals(id)).findFirst().orElse(null);
		}

		// -------------------------------------------------- areas and coupons

		Reply areas() {
			return Reply.xml(200, list("areas", "area", areas.stream().map(a -> fields("name", a.name, "city", a.city,
					"state", a.state, "country", a.country, "latitude", a.lat, "longitude", a.lon)).toList()));
		}

		/** Geostring "lat,long,zip", ",,zip" or "lat,long,": its coordinates, else its zip's area, else null. */
		double[] locate(String geostring) {
			String[] g = (geostring + ",,").split(",", -1);
			double[] at = point(g[0], g[1]);
			if (at != null) return at;
			for (Area a : areas) if (a.zips.contains(g[2].trim())) return new double[] {a.lat, a.lon};
			return null;
		}

		static double[] point(String lat, String lon) {
			try {
				double la = Double.parseDouble(lat), lo = Double.parseDouble(lon);
				return Math.abs(la) <= 90 && Math.abs(lo) <= 180 ? new double[] {la, lo} : null;
			} catch (NumberFormatException e) {
				return null;
			}
		}

		/** Great-circle distance in miles from a point to the coupon's vendor. */
		double miles(Coupon c, double[] from) {
			Vendor v = vendors.get(c.vendorId);
			double dLat = Math.toRadians(v.lat - from[0]), dLon = Math.toRadians(v.lon - from[1]);
			double h = Math.pow(Math.sin(dLat / 2), 2)
					+ Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(v.lat)) * Math.pow(Math.sin(dLon / 2), 2);
			return 2 * 3958.8 * Math.asin(Math.sqrt(h));
		}

		/** Those of the coupons near the point, nearest first; none when the point is unknown. */
		List<Coupon> near(Collection<Coupon> list, double[] from) {
			if (from == null) return List.of();
			return list.stream().filter(c -> miles(c, from) <= NEAR_MILES)
					.sorted(Comparator.comparingDouble(c -> miles(c, from))).toList();
		}

		/** Coupons any of whose keywords is one of the words. */
		List<Coupon> matching(String text) {
			Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
			return coupons.values().stream().filter(c -> c.keywords.stream()
					.anyMatch(words::contains)).toList();
		}

		static List<Coupon> offered(List<Coupon> list) {
			return list.stream().filter(c -> !expired(c) && c.quantity > 0).toList();
		}

		/** Coupons on offer that match a question's text: the near ones when a location is known, else all. */
		List<Coupon> related(String text, double[] from) {
			List<Coupon> hits = offered(matching(text));
			return from == null ? hits : near(hits, from);
		}

		static boolean expired(Coupon c) {
			return Instant.now().isAfter(Instant.parse(c.expiresAt));
		}

		/** daily: on offer near the location; local: all near it; keyword: matches near it. Nearest first. */
		Reply couponSearch(Map<String, String> p, String kind) {
			double[] from = locate(param(p, "geostring"));
			List<Coupon> list = switch (kind) {
				case "daily" -> offered(near(coupons.values(), from));
				case "local" -> near(coupons.values(), from);
				default -> near(matching(param(p, "keywords")), from);
			};
			return couponList(list, session(p), from);
		}

		/** Coupons of the vendors this account follows, nearest first when the geostring locates. */
		Reply announcements(Map<String, String> p) {
			Account a = session(p);
			if (a == null) return unauthorized("coupons");
			double[] from = locate(param(p, "geostring"));
			List<Coupon> list = coupons.values().stream().filter(c -> a.followed.contains(c.vendorId)).toList();
			if (from != null) list = list.stream().sorted(Comparator.comparingDouble(c -> miles(c, from))).toList();
			return couponList(list, a, from);
		}

		Reply couponList(List<Coupon> list, Account a, double[] from) {
			return Reply.xml(200, list("coupons", "coupon", list.stream().map(c -> couponFields(c, a, from, purchaseOf(a, c))).toList()));
		}

		/** The account's latest not-yet-redeemed purchase of the coupon, else its latest one, else null. */
		Purchase purchaseOf(Account a, Coupon c) {
			Purchase found = null;
			for (Purchase pu : purchases)
				if (a != null && pu.account.equals(a.login) && pu.couponId.equals(c.id) && (found == null || !pu.redeemed || found.redeemed))
					found = pu;
			return found;
		}

		Map<String, Object> couponFields(Coupon c, Account a, double[] from, Purchase pu) {
			Vendor v = vendors.get(c.vendorId);
			BigDecimal price = money(c.price), retail = money(c.retailValue), saved = retail.subtract(price);
			long percent = retail.signum() == 0 ? 0
					: saved.multiply(BigDecimal.valueOf(100)).divide(retail, 0, RoundingMode.HALF_UP).longValue();
			Area area = areas.stream().min(Comparator.comparingDouble(ar -> miles(c, new double[] {ar.lat, ar.lon}))).orElseThrow();
			Map<String, Object> f = fields("id", c.id, "name", c.name,
					"coupon-image-url", "http://" + APP_HOST + "/images/" + c.id + ".png",
					"percentage-savings", c.savings, "city", area.city, "expires-at", c.expiresAt, "price", c.price,
					"retail-value", c.retailValue,
					"days-valid", Math.max(0, ChronoUnit.DAYS.between(Instant.now(), Instant.parse(c.expiresAt))),
					"subtitle", c.subtitle, "website-url", v.website, "calc-quantity-remaining", c.quantity,
					"retail-savings", "$" + saved.setScale(2, RoundingMode.HALF_UP), "description", c.description,
					"calc-percentage-savings", percent, "fine-print", c.finePrint, "latitude", v.lat, "longitude", v.lon,
					"vendor-id", v.id, "company-description", v.description);
			if (from != null) f.put("distance-pretty", String.format(Locale.US, "%.1f", miles(c, from)));
			f.put("liked", a != null && a.liked.contains(c.id));
			f.put("vendor-followed", a != null && a.followed.contains(v.id));
			f.put("purchased", pu != null);
			if (pu != null) {
				f.put("coupon-purchase-id", pu.id);
				f.put("redeemed", pu.redeemed);
				f.put("redeemed-at", pu.redeemedAt);
			}
			f.put("expired", expired(c));
			return f;
		}

		static BigDecimal money(String shown) {
			return new BigDecimal(shown.replaceAll("[^0-9.]", ""));
		}

		Reply coupon(String id, Map<String, String> p) {
			Coupon c = coupons.get(id);
			if (c == null) return notFound("coupon " + id);
			Account a = session(p);
			return Reply.xml(200, record("coupon", couponFields(c, a, null, purchaseOf(a, c))));
		}

		Reply like(String id, boolean like, Map<String, String> p) {
			Account a = session(p);
			if (a == null) return unauthorized("coupon");
			if (!coupons.containsKey(id)) return notFound("coupon " + id);
			if (like) a.liked.add(id); else a.liked.remove(id);
			return coupon(id, p);
		}

		Reply follow(String vendorId, boolean follow, Map<String, String> p) {
			Account a = session(p);
			if (a == null) return unauthorized("vendor");
			Vendor v = vendors.get(vendorId);
			if (v == null) return notFound("vendor " + vendorId);
			if (follow) a.followed.add(vendorId); else a.followed.remove(vendorId);
			return Reply.xml(200, record("vendor", fields("id", v.id, "name", v.name, "followed", follow)));
		}

		// -------------------------------------------------- purchases

		/** Billing: declined unless a test has called allowPayments(true). */
		Reply purchase(String id, Map<String, String> p) {
			Coupon c = coupons.get(id);
			if (c == null) return notFound("coupon " + id);
			Account a = session(p);
			if (a == null) return error("coupon", "INVALID_SESSION", "Your session has expired; please log in again");
			Profile pp = profile(a, param(p, "payment_profile_id"));
			if (pp == null) return error("coupon", "INVALID_PAYMENT_PROFILE", "Please choose one of your payment profiles");
			if (expired(c)) return error("coupon", "EXPIRED", "This coupon has expired");
			if (c.quantity <= 0) return error("coupon", "SOLD_OUT", "This coupon is sold out");
			if (!paymentsAllowed) return error("coupon", "PAYMENT_DECLINED", "The payment was declined");
			Purchase pu = new Purchase();
			pu.id = nextPurchase++;
			pu.couponId = c.id;
			pu.account = a.login;
			pu.profileId = String.valueOf(pp.id);
			purchases.add(pu);
			c.quantity--;
			return Reply.xml(200, record("coupon", couponFields(c, a, null, pu)));
		}

		/** The account's purchases, newest first, each as its coupon. */
		Reply myPurchases(Map<String, String> p) {
			Account a = session(p);
			if (a == null) return unauthorized("coupons");
			List<Map<String, Object>> list = new ArrayList<>();
			for (Purchase pu : purchases) if (pu.account.equals(a.login)) list.add(0, couponFields(coupons.get(pu.couponId), a, null, pu));
			return Reply.xml(200, list("coupons", "coupon", list));
		}

		Reply onePurchase(String id, Map<String, String> p) {
			Account a = session(p);
			if (a == null) return unauthorized("coupons");
			for (Purchase pu : purchases)
				if (String.valueOf(pu.id).equals(id) && pu.account.equals(a.login))
					return Reply.xml(200, list("coupons", "coupon", List.of(couponFields(coupons.get(pu.couponId), a, null, pu))));
			return notFound("coupon purchase " + id);
		}

		/** The app sends the COUPON id: this redeems the account's not-yet-redeemed purchase of it. */
		Reply redeem(String couponId, Map<String, String> p) {
			Coupon c = coupons.get(couponId);
			if (c == null) return notFound("coupon " + couponId);
			Account a = session(p);
			if (a == null) return error("coupon", "INVALID_SESSION", "Your session has expired; please log in again");
			Purchase pu = purchaseOf(a, c);
			if (pu == null) return error("coupon", "NOT_PURCHASED", "You have not purchased this coupon");
			if (pu.redeemed) return error("coupon", "ALREADY_REDEEMED", "This coupon has already been redeemed");
			if (expired(c)) return error("coupon", "EXPIRED", "This coupon has expired");
			if (!vendors.get(c.vendorId).pin.equals(param(p, "pin_code"))) return error("coupon", "WRONG_PIN", "The PIN is not correct");
			pu.redeemed = true;
			pu.redeemedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
			return Reply.xml(200, record("coupon", couponFields(c, a, null, pu)));
		}

		Reply image(String id) {
			if (!coupons.containsKey(id)) return notFound("image " + id);
			return new Reply(200, "image/png", IMAGES.computeIfAbsent(id, StandInServer::placeholderPng));
		}

		// -------------------------------------------------- Twitter's OAuth sign-in (PIN flow)

		Reply twitter(String method, String path, Map<String, String> p, Headers headers) {
			// Twitter verifies the OAuth signature and consumer key of each request; here the
			// Authorization header's parameters are only parsed and merged, and no signature is
			// checked.
			Map<String, String> oauth = new HashMap<>(p); // plus the OAuth parameters of the Authorization header
			String auth = headers.getFirst("Authorization");
			if (auth != null && auth.startsWith("OAuth ")) {
				Matcher m = Pattern.compile("([\\w-]+)=\"([^\"]*)\"").matcher(auth);
				while (m.find()) oauth.put(decode(m.group(1)), decode(m.group(2)));
			}
			String form = "application/x-www-form-urlencoded";
			switch (path) {
				case "/oauth/request_token": {
					Token t = new Token();
					// A PIN is issued with every request token, whatever oauth_callback says;
					// Twitter gives a PIN only for the out-of-band callback and otherwise
					// redirects to the callback URL.
					t.pin = String.format("%07d", RANDOM.nextInt(10_000_000));
					requestTokens.put(t.token, t);
					return Reply.text(200, form, "oauth_token=" + t.token + "&oauth_token_secret=" + t.secret
							+ "&oauth_callback_confirmed=true");
				}
				case "/oauth/authorize": {
					Token t = requestTokens.get(param(oauth, "oauth_token"));
					if (t == null) return Reply.text(404, "text/html", "<html><body><p>Unknown or used request token.</p></body></html>");
					// The password field is ignored and any non-empty user name is taken as the
					// screen name, whereas Twitter checks the account's credentials.
					if (method.equals("POST") && !param(p, "username_or_email").isEmpty()) t.username = param(p, "username_or_email");
					return Reply.text(200, "text/html", authorizePage(t));
				}
				case "/oauth/access_token": {
					Token t = requestTokens.get(param(oauth, "oauth_token"));
					// Only the request token and the PIN are checked; Twitter also verifies the
					// request's signature with the token secret.
					if (t == null || !t.pin.equals(param(oauth, "oauth_verifier"))) return Reply.text(401, "text/plain", "Invalid request token or PIN");
					requestTokens.remove(t.token);
					Token access = new Token();
					access.username = t.username;
					accessTokens.put(access.token, access);
					return Reply.text(200, form, "oauth_token=" + access.token + "&oauth_token_secret=" + access.secret
							+ "&screen_name=" + URLEncoder.encode(access.username, StandardCharsets.UTF_8));
				}
				default:
					return Reply.text(404, "text/plain", "Not found");
			}
		}

		/** Sign-in form (posts back to /oauth/authorize) and the PIN for the request token. */
		static String authorizePage(Token t) {
			return "<!DOCTYPE html>\n<html><head><title>Authorize application</title></head><body>\n"
					+ "<h1>Sign in to authorize the application</h1>\n"
					+ "<form id=\"login_form\" method=\"post\" action=\"http://" + TWITTER_HOST + "/oauth/authorize\">\n"
					+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + t.token + "\">\n"
					+ "<label>Username or email <input id=\"username_or_email\" name=\"username_or_email\" type=\"text\" value=\""
					+ escape(t.username) + "\"></label>\n"
					+ "<label>Password <input id=\"password\" name=\"password\" type=\"password\"></label>\n"
					+ "<button id=\"allow\" type=\"submit\">Authorize app</button>\n"
					+ "</form>\n"
					+ "<p>Enter this PIN in the application: <code id=\"oauth_pin\">" + t.pin + "</code></p>\n"
					+ "</body></html>\n";
		}
	}

	// ------------------------------------------------------------------ small helpers

	static String ago(Instant t) {
		long s = Duration.between(t, Instant.now()).getSeconds();
		if (s < 60) return "less than a minute ago";
		long n = s < 3600 ? s / 60 : s < 86400 ? s / 3600 : s / 86400;
		return n + (s < 3600 ? " minute" : s < 86400 ? " hour" : " day") + (n == 1 ? "" : "s") + " ago";
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	static String sha256(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static final int[] COLOURS = {0xE57373, 0x64B5F6, 0x81C784, 0xFFB74D, 0xBA68C8, 0x4DB6AC, 0xF06292, 0x9575CD,
			0xAED581, 0x4FC3F7, 0xFFD54F, 0xA1887F};

	/** A 160x120 PNG in one colour, picked from the coupon id. */
	static byte[] placeholderPng(String couponId) {
		BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		int rgb = COLOURS[Math.floorMod(toInt(couponId), COLOURS.length)];
		for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
