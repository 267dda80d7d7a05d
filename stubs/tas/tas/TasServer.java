// Stand-in of the TAS (test administration server) for tests and local runs; it is not the server itself.
// JDK only (com.sun.net.httpserver), everything in memory; its starting data is read from stubs/tas
// (users.txt, system.txt, help/, tas-keystore.p12), or from the folder named by -Dtas.dir.
//
// Start: java -cp "target/test-classes:target/classes:target/lib/*" tas.TasServer PORT [HTTPS_PORT]   (0 = a free port)
// In a test: TasServer s = new TasServer(0, -1); s.start(); ... s.getPort() ... s.stop();
//
// Adding request handlers: write a class in stubs/tas that implements TasServer.Module (public, with a public
// no-arg constructor) and add its full class name to MODULES below. Its install(server) calls
//     server.register(app, type, call -> ...)
// for each (app, type) it answers ("PRODUCT", "runscr", ...). A Handler gets a Call (server, session, flag, type,
// app, body XML) and returns a Reply: Reply.ok(bodyXml), new Reply(code, message, bodyXml), Reply.error(code, text);
// reply.withProgress("step", ...) adds interim 100 replies that a queued request (queue=1) gets first.
// Handlers answer from what earlier requests stored: server.store (a map shared by all handlers of this server),
// server.putFile/getFile (the /files store), and may push events with server.pushNotification(...) or
// call.session.pushNotification(...).
package tas;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** Stand-in of the TAS: the HTTP(S) server the client framework talks to, with request handlers added by modules. */
public class TasServer
{
	/** Classes (full names) whose install(server) registers request handlers; missing ones are skipped. */
	static final String[] MODULES = {
		"tas.ProductInfoModule",
		"tas.LibraryModule",
		"tas.DmfModule",
		"tas.TestServerModule",
		"tas.TdfModule",
		"tas.ImportModule",
		"tas.DeviceModule",
		"tas.RunModule",
		"tas.RunControlModule",
		"tas.ResultsModule",
	};

	/** The longest a /events poll or a /response wait is held open. */
	static final long MAX_WAIT = 30000;
	static final int MAX_EVENTS = 1000;
	static final String KEYSTORE = "tas-keystore.p12";
	static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	/** Answers one (app, type) request. */
	public interface Handler
	{
		Reply handle(Call call) throws Exception;
	}

	/** A set of handlers: install registers them on the server. */
	public interface Module
	{
		void install(TasServer server);
	}

	/** One request as a handler sees it. */
	public static final class Call
	{
		public final TasServer server;
		public final Session session;
		public final int flag;
		public final int type;
		public final String app;
		public final String body;

		Call(TasServer server, Session session, int flag, int type, String app, String body)
		{
			this.server = server;
			this.session = session;
			this.flag = flag;
			this.type = type;
			this.app = app;
			this.body = body;
		}
	}

	/** One reply: X-Code, X-Message and body; progress lines go first as 100 replies to a queued request. */
	public static final class Reply
	{
		public final int code;
		public final String message;
		public final String body;
		final List<String> progress = new ArrayList<String>();

		public Reply(int code, String message, String body)
		{
			this.code = code;
			this.message = message == null ? "" : message;
			this.body = body == null ? "" : body;
		}

		public static Reply ok(String body)
		{
			return new Reply(200, "OK", body);
		}

		public static Reply error(int code, String message)
		{
			return new Reply(code, message, "");
		}

		public Reply withProgress(String... messages)
		{
			for (String m : messages)
			{
				progress.add(m);
			}
			return this;
		}
	}

	/** A logged-in client: its user and its queue of pushed events. */
	public static final class Session
	{
		public final String user;
		public final int userId;
		final String token;
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		volatile boolean closed;
		/** Events queued for this session so far, and taken from its queue (sent or dropped): a reply's X-Events. */
		long pushed;
		long taken;

		Session(String user, int userId, String token)
		{
			this.user = user;
			this.userId = userId;
			this.token = token;
		}

		/** Queues one event element (see pushNotification / pushLog) for this client's next /events poll. */
		synchronized void push(String eventXml)
		{
			while (events.size() >= MAX_EVENTS)
			{
				events.poll();
				taken++;
			}
			events.add(eventXml);
			pushed++;
		}

		/** X-Events: the number of the last event queued for this client, so that it can handle them before the reply. */
		synchronized Map<String, String> eventsHeader()
		{
			Map<String, String> h = new HashMap<String, String>();
			h.put("X-Events", String.valueOf(pushed));
			return h;
		}

		/** app null for a system notification; payload is one XML element, or text when it does not start with '<'. */
		public void pushNotification(String app, int type, String from, String payload)
		{
			push(NotificationXml(app, type, from, payload));
		}
	}

	/** A user of users.txt. */
	static final class User
	{
		final String name;
		final String password;
		final int id;
		/** Epoch ms; 0 when the password does not expire. */
		final long passwordExpiry;

		User(String name, String password, int id, long passwordExpiry)
		{
			this.name = name;
			this.password = password;
			this.id = id;
			this.passwordExpiry = passwordExpiry;
		}
	}

	/** A queued request: its session and its replies in order. */
	static final class Queued
	{
		final Session session;
		final BlockingQueue<Reply> replies = new LinkedBlockingQueue<Reply>();

		Queued(Session session)
		{
			this.session = session;
		}
	}

	/** State shared by the handlers of this server (what earlier requests stored). */
	public final ConcurrentHashMap<String, Object> store = new ConcurrentHashMap<String, Object>();

	private final File dir;
	private final int requestedPort;
	private final int requestedHttpsPort;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> system = new LinkedHashMap<String, String>();
	private final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final Map<Integer, Queued> queued = new ConcurrentHashMap<Integer, Queued>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final AtomicInteger requestIds = new AtomicInteger();
	private final SecureRandom random = new SecureRandom();
	private volatile String adminMessage = "";
	private ExecutorService executor;
	private HttpServer http;
	private HttpsServer https;

	/** port / httpsPort 0 = a free port; httpsPort negative = no HTTPS listener. Data from -Dtas.dir or stubs/tas. */
	public TasServer(int port, int httpsPort) throws IOException
	{
		this(port, httpsPort, new File(System.getProperty("tas.dir", "stubs/tas")));
	}

	public TasServer(int port, int httpsPort, File dir) throws IOException
	{
		this.dir = dir;
		this.requestedPort = port;
		this.requestedHttpsPort = httpsPort;
		readUsers(new File(dir, "users.txt"));
		readSystem(new File(dir, "system.txt"));
		for (String name : MODULES)
		{
			try
			{
				((Module) Class.forName(name).getDeclaredConstructor().newInstance()).install(this);
			}
			catch (ClassNotFoundException e)
			{
				System.err.println("TAS stand-in: module " + name + " not found, skipped");
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException("TAS stand-in: cannot install module " + name + ": " + e, e);
			}
		}
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 1 || args.length > 2)
		{
			System.err.println("usage: tas.TasServer PORT [HTTPS_PORT]");
			System.exit(2);
		}
		TasServer s = new TasServer(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : -1);
		s.start();
		System.out.println("TAS stand-in: http port " + s.getPort() + (s.getHttpsPort() > 0 ? ", https port " + s.getHttpsPort() : ""));
	}

	// ---------------------------------------------------------------- life cycle

	public synchronized void start() throws IOException
	{
		executor = Executors.newCachedThreadPool(r ->
		{
			Thread t = new Thread(r, "tas-stand-in");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress(requestedPort), 0);
		setup(http);
		http.start();
		if (requestedHttpsPort >= 0)
		{
			https = HttpsServer.create(new InetSocketAddress(requestedHttpsPort), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			setup(https);
			https.start();
		}
	}

	public synchronized void stop()
	{
		for (Session s : sessions.values())
		{
			close(s);
		}
		if (http != null)
		{
			http.stop(0);
		}
		if (https != null)
		{
			https.stop(0);
		}
		if (executor != null)
		{
			executor.shutdownNow();
		}
	}

	public int getPort()
	{
		return http.getAddress().getPort();
	}

	/** -1 when there is no HTTPS listener. */
	public int getHttpsPort()
	{
		return https == null ? -1 : https.getAddress().getPort();
	}

	public File getDir()
	{
		return dir;
	}

	private void setup(HttpServer s)
	{
		s.setExecutor(executor);
		s.createContext("/login", safe(this::login));
		s.createContext("/request", safe(this::request));
		s.createContext("/response", safe(this::response));
		s.createContext("/events", safe(this::events));
		s.createContext("/files/", safe(this::files));
		s.createContext("/help/", safe(this::help));
	}

	private SSLContext sslContext() throws IOException
	{
		try (InputStream in = new FileInputStream(new File(dir, KEYSTORE)))
		{
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, KEYSTORE_PASSWORD);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, KEYSTORE_PASSWORD);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException("Cannot set up HTTPS: " + e, e);
		}
	}

	// ---------------------------------------------------------------- API for modules and tests

	/** Makes h answer the requests of (app, type); app null for requests without an application. */
	public void register(String app, int type, Handler h)
	{
		handlers.put(key(app, type), h);
	}

	public void putFile(String path, byte[] content)
	{
		files.put(normalize(path), content);
	}

	/** null when no such file was stored. */
	public byte[] getFile(String path)
	{
		return files.get(normalize(path));
	}

	/** Removes a file of the /files store; false when there was none. */
	public boolean deleteFile(String path)
	{
		return files.remove(normalize(path)) != null;
	}

	/** The paths of the /files store that lie in folder (path relative to the folder, sorted). */
	public List<String> listFiles(String folder)
	{
		String f = normalize(folder);
		String prefix = f.length() == 0 ? "" : f + "/";
		List<String> l = new ArrayList<String>();
		for (String p : files.keySet())
		{
			if (p.startsWith(prefix))
			{
				l.add(p.substring(prefix.length()));
			}
		}
		java.util.Collections.sort(l);
		return l;
	}

	/** The id of a user of users.txt, or -1. */
	public int getUserId(String name)
	{
		User u = users.get(name);
		return u == null ? -1 : u.id;
	}

	/** The sessions logged in now. */
	public List<Session> getSessions()
	{
		return new ArrayList<Session>(sessions.values());
	}

	/** Sends an admin message (type 22) to every client; empty text or text ending in '|' clears it. */
	public void pushAdminMessage(String text)
	{
		String t = text == null ? "" : text.trim();
		adminMessage = t.length() == 0 || t.endsWith("|") ? "" : t;
		broadcast(NotificationXml(null, 22, "admin", text == null ? "" : text));
	}

	/** Sends a real-time log line to every client. */
	public void pushLog(int userId, String level, String text)
	{
		broadcast("<LogMessage><userId>" + userId + "</userId><time>" + System.currentTimeMillis() + "</time><level>"
				+ Esc(level) + "</level><text>" + Esc(text) + "</text></LogMessage>");
	}

	/** Sends a notification to every client: app null for a system one; payload an XML element or text. */
	public void pushNotification(String app, int type, String from, String payload)
	{
		broadcast(NotificationXml(app, type, from, payload));
	}

	/** Ends every session of the user, as a server-side drop: their next /events poll fails. */
	public void disconnect(String user)
	{
		for (Session s : getSessions())
		{
			if (s.user.equals(user))
			{
				close(s);
			}
		}
	}

	private void broadcast(String eventXml)
	{
		for (Session s : sessions.values())
		{
			s.push(eventXml);
		}
	}

	private void close(Session s)
	{
		sessions.remove(s.token);
		s.closed = true;
		s.events.add("");
	}

	static String NotificationXml(String app, int type, String from, String payload)
	{
		String p = payload == null ? "" : payload.trim();
		return "<Notification type=\"" + type + "\" from=\"" + Esc(from == null ? "" : from) + "\""
				+ (app == null ? "" : " app=\"" + Esc(app) + "\"") + ">"
				+ (p.startsWith("<") ? p : Esc(payload == null ? "" : payload)) + "</Notification>";
	}

	public static String Esc(String s)
	{
		if (s == null)
		{
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- the endpoints

	private interface Endpoint
	{
		void handle(HttpExchange ex) throws Exception;
	}

	private HttpHandler safe(Endpoint e)
	{
		return ex ->
		{
			try
			{
				e.handle(ex);
			}
			catch (Exception err)
			{
				try
				{
					send(ex, 500, "Server error: " + err, null, null);
				}
				catch (IOException ignored)
				{
				}
			}
			finally
			{
				ex.close();
			}
		};
	}

	/** POST /login: headers X-User, X-Password, X-Client; body LoginRequest. Reply: system info, X-Session; message the time zone. */
	private void login(HttpExchange ex) throws Exception
	{
		String name = header(ex, "X-User");
		String password = header(ex, "X-Password");
		User u = name == null ? null : users.get(name);
		if (u == null || !u.password.equals(password))
		{
			send(ex, 401, "Invalid username or password", null, null);
			return;
		}
		Document req = parseXml(readBody(ex));
		boolean sysInfo = req != null && "true".equals(text(req, "includeSystemInfo"));
		boolean userList = req != null && "true".equals(text(req, "includeUserList"));
		StringBuilder b = new StringBuilder("<SysInfoMessage>");
		if (sysInfo)
		{
			b.append("<licenseHoursLeft>").append(Integer.parseInt(system.getOrDefault("licenseHoursLeft", "-1").trim())).append("</licenseHoursLeft>");
			b.append("<passwordExpiryFlag>").append(u.passwordExpiry == 0 ? 0 : 1).append("</passwordExpiryFlag>");
			b.append("<passwordExpiryTime>").append(u.passwordExpiry).append("</passwordExpiryTime>");
			b.append("<adminMessage>").append(Esc(adminMessage)).append("</adminMessage>");
		}
		b.append("<loginName>").append(Esc(u.name)).append("</loginName>");
		if (userList)
		{
			b.append("<users><ids>");
			for (User o : users.values())
			{
				b.append("<entry key=\"").append(Esc(o.name)).append("\">").append(o.id).append("</entry>");
			}
			b.append("</ids></users>");
		}
		if (sysInfo)
		{
			b.append("<settings>");
			for (Map.Entry<String, String> e : system.entrySet())
			{
				if (e.getKey().startsWith("setting."))
				{
					b.append("<entry key=\"").append(Esc(e.getKey().substring(8))).append("\">").append(Esc(e.getValue())).append("</entry>");
				}
			}
			// The stand-in has no feature licences: the feature table stays empty.
			b.append("</settings><features/>");
		}
		b.append("</SysInfoMessage>");
		byte[] t = new byte[16];
		random.nextBytes(t);
		StringBuilder token = new StringBuilder();
		for (byte x : t)
		{
			token.append(String.format("%02x", x));
		}
		Session s = new Session(u.name, u.id, token.toString());
		pushLog(u.id, "INFO", "User " + u.name + " logged in (" + header(ex, "X-Client") + ")");
		sessions.put(s.token, s);
		Map<String, String> h = new HashMap<String, String>();
		h.put("X-Session", s.token);
		send(ex, 200, system.getOrDefault("timeZone", java.util.TimeZone.getDefault().getID()), b.toString().getBytes(StandardCharsets.UTF_8), h);
	}

	/** POST /request?flag=F&type=T&app=A[&queue=1]. */
	private void request(HttpExchange ex) throws Exception
	{
		Session s = session(ex);
		if (s == null)
		{
			return;
		}
		Map<String, String> q = query(ex);
		int flag;
		int type;
		try
		{
			flag = Integer.parseInt(q.getOrDefault("flag", "0"));
			type = Integer.parseInt(q.getOrDefault("type", ""));
		}
		catch (NumberFormatException e)
		{
			send(ex, 400, "Invalid flag or type", null, null);
			return;
		}
		String app = q.get("app");
		Handler h = handlers.get(key(app, type));
		if (h == null)
		{
			send(ex, 501, "No handler for " + (app == null ? "" : app + " ") + "type " + type, null, null);
			return;
		}
		Call call = new Call(this, s, flag, type, app, readBody(ex));
		if ("1".equals(q.get("queue")))
		{
			int id = requestIds.incrementAndGet();
			Queued qd = new Queued(s);
			queued.put(id, qd);
			executor.execute(() ->
			{
				Reply r = run(h, call);
				for (String p : r.progress)
				{
					qd.replies.add(new Reply(100, p, ""));
				}
				qd.replies.add(r);
			});
			Map<String, String> hd = new HashMap<String, String>();
			hd.put("X-Request", String.valueOf(id));
			send(ex, 202, "Queued", null, hd);
			return;
		}
		Reply r = run(h, call);
		send(ex, r.code, r.message, r.body.getBytes(StandardCharsets.UTF_8), s.eventsHeader());
	}

	private static Reply run(Handler h, Call call)
	{
		try
		{
			Reply r = h.handle(call);
			return r == null ? Reply.error(500, "No reply") : r;
		}
		catch (Exception e)
		{
			return Reply.error(500, "Server error: " + e);
		}
	}

	/** GET /response?id=N&wait=MS: the next reply of queued request N (408 when none came in time). */
	private void response(HttpExchange ex) throws Exception
	{
		Session s = session(ex);
		if (s == null)
		{
			return;
		}
		Map<String, String> q = query(ex);
		int id;
		long wait;
		try
		{
			id = Integer.parseInt(q.getOrDefault("id", ""));
			wait = Math.min(MAX_WAIT, Math.max(0, Long.parseLong(q.getOrDefault("wait", "0"))));
		}
		catch (NumberFormatException e)
		{
			send(ex, 400, "Invalid id or wait", null, null);
			return;
		}
		Queued qd = queued.get(id);
		if (qd == null || qd.session != s)
		{
			send(ex, 404, "Unknown request " + id, null, null);
			return;
		}
		Reply r = qd.replies.poll(wait, TimeUnit.MILLISECONDS);
		if (r == null)
		{
			send(ex, 408, "No reply to request " + id + " yet", null, null);
			return;
		}
		if (r.code != 100)
		{
			queued.remove(id);
		}
		send(ex, r.code, r.message, r.body.getBytes(StandardCharsets.UTF_8), s.eventsHeader());
	}

	/** GET /events?wait=MS: &lt;Events&gt; with the session's queued Notification and LogMessage elements, in order. */
	private void events(HttpExchange ex) throws Exception
	{
		Session s = session(ex);
		if (s == null)
		{
			return;
		}
		long wait;
		try
		{
			wait = Math.min(MAX_WAIT, Math.max(0, Long.parseLong(query(ex).getOrDefault("wait", "0"))));
		}
		catch (NumberFormatException e)
		{
			send(ex, 400, "Invalid wait", null, null);
			return;
		}
		List<String> out = new ArrayList<String>();
		String first = s.events.poll(wait, TimeUnit.MILLISECONDS);
		Map<String, String> taken = new HashMap<String, String>();
		synchronized (s)
		{
			if (first != null)
			{
				out.add(first);
				s.events.drainTo(out);
			}
			s.taken += out.size();
			taken.put("X-Events", String.valueOf(s.taken));
		}
		if (s.closed)
		{
			send(ex, 401, "Session closed by the server", null, null);
			return;
		}
		StringBuilder b = new StringBuilder("<Events>");
		for (String e : out)
		{
			b.append(e);
		}
		b.append("</Events>");
		send(ex, 200, "OK", b.toString().getBytes(StandardCharsets.UTF_8), taken);
	}

	/** PUT /files/PATH stores, GET /files/PATH returns a file of the in-memory store. */
	private void files(HttpExchange ex) throws Exception
	{
		if (session(ex) == null)
		{
			return;
		}
		String path = normalize(ex.getRequestURI().getPath().substring("/files/".length()));
		if ("PUT".equals(ex.getRequestMethod()) || "POST".equals(ex.getRequestMethod()))
		{
			files.put(path, readBytes(ex.getRequestBody()));
			send(ex, 200, "OK", null, null);
			return;
		}
		byte[] content = files.get(path);
		if (content == null)
		{
			send(ex, 404, "No such file: " + path, null, null);
			return;
		}
		send(ex, 200, "OK", content, null);
	}

	/** GET /help/PATH: a file of the help folder (HTTP 404 when missing); no login needed. */
	private void help(HttpExchange ex) throws Exception
	{
		File root = new File(dir, "help").getCanonicalFile();
		File f = new File(root, ex.getRequestURI().getPath().substring("/help/".length())).getCanonicalFile();
		if (!f.toPath().startsWith(root.toPath()) || !f.isFile())
		{
			byte[] m = "Not found".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("X-Code", "404");
			ex.getResponseHeaders().set("X-Message", "Not%20found");
			ex.sendResponseHeaders(404, m.length);
			ex.getResponseBody().write(m);
			return;
		}
		send(ex, 200, "OK", Files.readAllBytes(f.toPath()), null);
	}

	// ---------------------------------------------------------------- helpers

	/** The session of the X-Session header; replies 401 and returns null when there is none. */
	private Session session(HttpExchange ex) throws IOException
	{
		String token = ex.getRequestHeaders().getFirst("X-Session");
		Session s = token == null ? null : sessions.get(token);
		if (s == null)
		{
			send(ex, 401, "Not logged in", null, null);
		}
		return s;
	}

	private static void send(HttpExchange ex, int code, String message, byte[] body, Map<String, String> headers) throws IOException
	{
		byte[] b = body == null ? new byte[0] : body;
		ex.getResponseHeaders().set("X-Code", String.valueOf(code));
		ex.getResponseHeaders().set("X-Message", URLEncoder.encode(message == null ? "" : message, StandardCharsets.UTF_8));
		ex.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		if (headers != null)
		{
			for (Map.Entry<String, String> h : headers.entrySet())
			{
				ex.getResponseHeaders().set(h.getKey(), h.getValue());
			}
		}
		ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
		{
			try (OutputStream out = ex.getResponseBody())
			{
				out.write(b);
			}
		}
	}

	private static String header(HttpExchange ex, String name)
	{
		String v = ex.getRequestHeaders().getFirst(name);
		return v == null ? null : URLDecoder.decode(v, StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(HttpExchange ex)
	{
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
		{
			for (String p : raw.split("&"))
			{
				int eq = p.indexOf('=');
				if (eq > 0)
				{
					q.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static String readBody(HttpExchange ex) throws IOException
	{
		return new String(readBytes(ex.getRequestBody()), StandardCharsets.UTF_8);
	}

	private static byte[] readBytes(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
		{
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** null when the text is not XML. */
	static Document parseXml(String xml)
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new java.io.StringReader(xml)));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** The text of the first element of that name, or null. */
	static String text(Document doc, String element)
	{
		org.w3c.dom.NodeList l = doc.getElementsByTagName(element);
		return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
	}

	/** The first child element of that name, or null (also when e is null). */
	static Element Child(Element e, String name)
	{
		if (e == null)
		{
			return null;
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && n.getNodeName().equals(name))
			{
				return (Element) n;
			}
		}
		return null;
	}

	/** The child elements (the items of a list or the entries of a map); none when e is null. */
	static List<Element> Items(Element e)
	{
		List<Element> l = new ArrayList<Element>();
		if (e != null)
		{
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (n instanceof Element)
				{
					l.add((Element) n);
				}
			}
		}
		return l;
	}

	/** The trimmed text of a child element, "" when missing. */
	static String Text(Element e, String name)
	{
		Element c = Child(e, name);
		return c == null ? "" : c.getTextContent().trim();
	}

	/** The XML text of a node, without an XML declaration. */
	static String Xml(Node n) throws Exception
	{
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(n), new StreamResult(w));
		return w.toString();
	}

	private static String key(String app, int type)
	{
		return (app == null ? "" : app) + "/" + type;
	}

	private static String normalize(String path)
	{
		StringBuilder b = new StringBuilder();
		for (String part : path.replace('\\', '/').split("/"))
		{
			if (part.length() > 0 && !part.equals("."))
			{
				b.append(b.length() == 0 ? "" : "/").append(part);
			}
		}
		return b.toString();
	}

	/** users.txt: "name,password,id[,password expiry in days from the server start]" per line; '#' starts a comment. */
	private void readUsers(File f) throws IOException
	{
		long now = System.currentTimeMillis();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
		{
			String l = line.trim();
			if (l.length() == 0 || l.startsWith("#"))
			{
				continue;
			}
			String[] p = l.split(",", -1);
			if (p.length < 3)
			{
				throw new IOException(f + ": expected name,password,id[,expiry days]: " + l);
			}
			long expiry = p.length > 3 && p[3].trim().length() > 0 ? now + Long.parseLong(p[3].trim()) * 24L * 3600 * 1000 : 0;
			users.put(p[0].trim(), new User(p[0].trim(), p[1], Integer.parseInt(p[2].trim()), expiry));
		}
	}

	/** system.txt: "key=value" lines: licenseHoursLeft, timeZone, setting.NAME; '#' starts a comment. */
	private void readSystem(File f) throws IOException
	{
		if (!f.isFile())
		{
			return;
		}
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
		{
			String l = line.trim();
			int eq = l.indexOf('=');
			if (l.length() == 0 || l.startsWith("#") || eq <= 0)
			{
				continue;
			}
			system.put(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
		}
	}
}
