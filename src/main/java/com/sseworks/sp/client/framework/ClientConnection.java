package com.sseworks.sp.client.framework;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sseworks.sp.comm.xml.system.LogMessage;
import com.sseworks.sp.comm.xml.system.XmlMessage;

/**
 * The link to the server: HTTP/1.1 (HTTPS when secure, trusted through the JSSE trust store settings) to host:port.
 * Requests go to /request, queued ones are collected from /response, files to and from /files, and a reader thread
 * long-polls /events and hands notifications and log lines to their listeners.
 */
public class ClientConnection
{
	private static final int CONNECT_TIMEOUT = 10000;
	/** How long one /events poll may wait on the server for something to report. */
	private static final int EVENT_WAIT = 5000;

	private static volatile ClientConnection instance;

	private final String host;
	private final int port;
	private final boolean secure;
	private volatile String token;
	private volatile String status = "Not Connected";
	private volatile String lastError;
	private volatile boolean alive;
	private volatile boolean closed;
	private volatile Session session;
	private volatile ClosedConnectionInterface closedListener;
	private volatile LogMessageInterface logListener;
	private volatile Thread reader;
	private volatile HttpURLConnection polling;
	/** The number of the last server event handed on by the reader thread (the X-Events of its last poll). */
	private long eventsHandled;
	private final Object eventsLock = new Object();

	/** The reply of one HTTP exchange: the server response and the headers the callers need. */
	private static final class Exchange
	{
		ServerResponse response;
		byte[] payload;
		String sessionToken;
		String requestId;
		/** X-Events: the number of the last event the server had queued for this client; -1 when not given. */
		long events = -1;
	}

	public ClientConnection(String host, int port, boolean secure)
	{
		this.host = host;
		this.port = port;
		this.secure = secure;
		instance = this;
	}

	/** The connection the last login created. */
	public static ClientConnection getInstance()
	{
		return instance;
	}

	/** Checks that the server accepts connections (and, when secure, that its certificate is trusted). */
	public void start() throws Exception
	{
		if (closed)
		{
			throw new IOException("Connection closed");
		}
		InetSocketAddress address = new InetSocketAddress(host, port);
		if (address.isUnresolved())
		{
			throw new UnknownHostException(host);
		}
		try (Socket s = new Socket())
		{
			s.connect(address, CONNECT_TIMEOUT);
			s.setSoTimeout(CONNECT_TIMEOUT);
			if (secure)
			{
				try (SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, host, port, false))
				{
					SSLParameters p = ssl.getSSLParameters();
					p.setEndpointIdentificationAlgorithm("HTTPS");
					ssl.setSSLParameters(p);
					ssl.startHandshake();
				}
			}
		}
		alive = true;
		status = "Connected";
	}

	public void close()
	{
		closed = true;
		alive = false;
		token = null;
		status = "Closed";
		Thread r = reader;
		HttpURLConnection p = polling;
		if (r != null && r != Thread.currentThread())
		{
			r.interrupt();
			if (p != null)
			{
				p.disconnect();
			}
		}
	}

	public boolean isAlive()
	{
		return alive;
	}

	public String getStatus()
	{
		return status;
	}

	public String getLastError()
	{
		return lastError;
	}

	public void setSession(Session session)
	{
		this.session = session;
	}

	public void setClosedConnectionListener(ClosedConnectionInterface listener)
	{
		closedListener = listener;
	}

	public void setLogMessageListener(LogMessageInterface listener)
	{
		logListener = listener;
	}

	/** POST /login; on acceptance (200/202) keeps the session token and starts reading the server's events. */
	public ServerResponse sendLoginRequest(int flag, int type, String app, String xml, int timeoutMs, String user, String pass, String clientVersion)
	{
		if (closed)
		{
			lastError = "Connection closed";
			return null;
		}
		try
		{
			HttpURLConnection c = open("POST", "/login?" + query(flag, type, app), timeoutMs);
			c.setRequestProperty("X-User", encode(user));
			c.setRequestProperty("X-Password", encode(pass));
			c.setRequestProperty("X-Client", encode(clientVersion));
			Exchange x = exchange(c, xml == null ? null : xml.getBytes(StandardCharsets.UTF_8));
			int code = x.response.getStatus();
			if (code == 200 || code == 202)
			{
				if (x.sessionToken == null || x.sessionToken.length() == 0)
				{
					lastError = "The server sent no session with its login reply";
					return null;
				}
				token = x.sessionToken;
				alive = true;
				status = "Logged In";
				startReader();
			}
			return x.response;
		}
		catch (IOException e)
		{
			lastError = describe(e);
			return null;
		}
	}

	/** POST /request; null when not sent or no reply (reason in getLastError()). */
	public ServerResponse sendRequest(int flag, int type, String app, String xml, long timeoutMs)
	{
		try
		{
			return eventsHandled(exchange(openRequest("POST", "/request?" + query(flag, type, app), timeoutMs),
					xml == null ? null : xml.getBytes(StandardCharsets.UTF_8)));
		}
		catch (IOException e)
		{
			lastError = describe(e);
			return null;
		}
	}

	/** Queues a request on the server; returns its id for waitForResponse, or -1 when it was not queued. */
	public int queueRequest(int flag, int type, String app, String xml, Object context, long timeoutMs)
	{
		try
		{
			Exchange x = exchange(openRequest("POST", "/request?" + query(flag, type, app) + "&queue=1", timeoutMs),
					xml == null ? null : xml.getBytes(StandardCharsets.UTF_8));
			if (x.requestId == null)
			{
				lastError = x.response.getStatus() + ":" + x.response.getMessage();
				return -1;
			}
			return Integer.parseInt(x.requestId.trim());
		}
		catch (IOException | NumberFormatException e)
		{
			lastError = describe(e);
			return -1;
		}
	}

	/**
	 * The next reply to a queued request: interim ones (100) first, then the final one. With block the server waits up
	 * to timeoutMs for it; null when none came (reason in getLastError()).
	 */
	public ServerResponse waitForResponse(int requestId, boolean block, long timeoutMs)
	{
		long wait = block ? Math.max(0, timeoutMs) : 0;
		try
		{
			ServerResponse r = eventsHandled(exchange(openRequest("GET", "/response?id=" + requestId + "&wait=" + wait, wait + CONNECT_TIMEOUT), null));
			if (r.getStatus() == 408)
			{
				lastError = r.getMessage();
				return null;
			}
			return r;
		}
		catch (IOException e)
		{
			lastError = describe(e);
			return null;
		}
	}

	/** PUT /files/remotePath with the content of the local file. */
	public ServerResponse sendFile(String localPath, String remotePath, int timeoutMs)
	{
		try
		{
			byte[] content = Files.readAllBytes(new File(localPath).toPath());
			return exchange(openRequest("PUT", "/files/" + encodePath(remotePath), timeoutMs), content).response;
		}
		catch (IOException e)
		{
			lastError = describe(e);
			return null;
		}
	}

	/** GET /files/remotePath into the local file (written only on 200). */
	public ServerResponse downloadFile(String remotePath, String localPath, int timeoutMs)
	{
		try
		{
			Exchange x = exchange(openRequest("GET", "/files/" + encodePath(remotePath), timeoutMs), null);
			if (x.response.getStatus() == 200)
			{
				File f = new File(localPath);
				if (f.getAbsoluteFile().getParentFile() != null)
				{
					f.getAbsoluteFile().getParentFile().mkdirs();
				}
				Files.write(f.toPath(), x.payload);
			}
			return new ServerResponse(x.response.getStatus(), x.response.getMessage(), "");
		}
		catch (IOException e)
		{
			lastError = describe(e);
			return null;
		}
	}

	// ---------------------------------------------------------------- events

	private synchronized void startReader()
	{
		if (reader != null)
		{
			return;
		}
		reader = new Thread(this::readEvents, "TAS events " + host + ":" + port);
		reader.setDaemon(true);
		reader.start();
	}

	private void readEvents()
	{
		while (!closed)
		{
			Exchange x;
			try
			{
				HttpURLConnection c = openRequest("GET", "/events?wait=" + EVENT_WAIT, EVENT_WAIT + CONNECT_TIMEOUT);
				polling = c;
				x = exchange(c, null);
				polling = null;
				if (x.response.getStatus() != 200)
				{
					throw new IOException(x.response.getStatus() + " " + x.response.getMessage());
				}
			}
			catch (IOException | RuntimeException e)
			{
				if (!closed)
				{
					connectionLost("Connection to the server lost: " + describe(e));
				}
				return;
			}
			if (!closed)
			{
				dispatch(x.response.getBody());
			}
			synchronized (eventsLock)
			{
				eventsHandled = Math.max(eventsHandled, x.events);
				eventsLock.notifyAll();
			}
		}
	}

	/**
	 * The response of x once the reader thread has handed on the events the server queued before it, so that
	 * what a request changed (e.g. a PRODUCT notification) is in the client's model when the caller reads it.
	 */
	private ServerResponse eventsHandled(Exchange x)
	{
		if (x.events <= 0 || Thread.currentThread() == reader)
		{
			return x.response;
		}
		long end = System.currentTimeMillis() + EVENT_WAIT;
		synchronized (eventsLock)
		{
			for (long left = EVENT_WAIT; eventsHandled < x.events && !closed && left > 0; left = end - System.currentTimeMillis())
			{
				try
				{
					eventsLock.wait(left);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		return x.response;
	}

	private void connectionLost(String message)
	{
		alive = false;
		closed = true;
		status = "Closed: " + message;
		lastError = message;
		ClosedConnectionInterface l = closedListener;
		if (l != null)
		{
			l.connectionClosed(message);
		}
	}

	/**
	 * Hands on the events of one poll, in order. The body is &lt;Events&gt; holding &lt;LogMessage&gt; elements (log lines)
	 * and &lt;Notification type="N" from="USER" [app="APP"]&gt; elements whose content is one XML element or text.
	 */
	private void dispatch(String xml)
	{
		if (xml == null || xml.trim().length() == 0)
		{
			return;
		}
		Document doc;
		try
		{
			doc = XmlMessage.ParseDocument(xml);
		}
		catch (Exception e)
		{
			System.err.println("Unreadable events from the server: " + e.getMessage());
			return;
		}
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof Element))
			{
				continue;
			}
			Element e = (Element) n;
			try
			{
				if ("LogMessage".equals(e.getTagName()))
				{
					LogMessage m = new LogMessage();
					LogMessageInterface l = logListener;
					if (m.parse(e) && l != null)
					{
						l.processLogMessage(m);
					}
				}
				else if ("Notification".equals(e.getTagName()))
				{
					int type = Integer.parseInt(e.getAttribute("type").trim());
					Node payload = null;
					for (Node k = e.getFirstChild(); k != null && payload == null; k = k.getNextSibling())
					{
						if (k instanceof Element)
						{
							payload = k;
						}
					}
					if (payload == null)
					{
						payload = doc.createTextNode(e.getTextContent());
					}
					String app = e.getAttribute("app");
					if (app.length() == 0)
					{
						Session s = session;
						if (s != null)
						{
							s.handleNotification(type, e.getAttribute("from"), payload);
						}
					}
					else
					{
						NotificationDispatcher.getInstance().dispatch(app, type, e.getAttribute("from"), payload);
					}
				}
			}
			catch (RuntimeException ex)
			{
				System.err.println("Unable to handle a server event: " + ex);
			}
		}
	}

	// ---------------------------------------------------------------- HTTP

	private HttpURLConnection openRequest(String method, String path, long timeoutMs) throws IOException
	{
		if (closed || token == null)
		{
			throw new IOException("Not logged in");
		}
		return open(method, path, timeoutMs);
	}

	private HttpURLConnection open(String method, String path, long timeoutMs) throws IOException
	{
		String h = host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host;
		HttpURLConnection c = (HttpURLConnection) new URL((secure ? "https" : "http") + "://" + h + ":" + port + path).openConnection();
		int t = (int) Math.min(Integer.MAX_VALUE, Math.max(1, timeoutMs));
		c.setRequestMethod(method);
		c.setConnectTimeout(Math.min(t, CONNECT_TIMEOUT));
		c.setReadTimeout(t);
		c.setUseCaches(false);
		String s = token;
		if (s != null)
		{
			c.setRequestProperty("X-Session", s);
		}
		return c;
	}

	private static Exchange exchange(HttpURLConnection c, byte[] body) throws IOException
	{
		if (body != null)
		{
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
			c.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = c.getOutputStream())
			{
				out.write(body);
			}
		}
		int rc = c.getResponseCode();
		Exchange x = new Exchange();
		x.payload = readAll(rc >= 400 ? c.getErrorStream() : c.getInputStream());
		x.sessionToken = c.getHeaderField("X-Session");
		x.requestId = c.getHeaderField("X-Request");
		String events = c.getHeaderField("X-Events");
		if (events != null)
		{
			try
			{
				x.events = Long.parseLong(events.trim());
			}
			catch (NumberFormatException e)
			{
				throw new IOException("Invalid reply header from the server: " + e.getMessage());
			}
		}
		String code = c.getHeaderField("X-Code");
		String message = c.getHeaderField("X-Message");
		String text = new String(x.payload, StandardCharsets.UTF_8);
		if (code == null)
		{
			x.response = new ServerResponse(rc, c.getResponseMessage(), text);
		}
		else
		{
			try
			{
				x.response = new ServerResponse(Integer.parseInt(code.trim()),
						message == null ? "" : URLDecoder.decode(message, StandardCharsets.UTF_8), text);
			}
			catch (IllegalArgumentException e)
			{
				throw new IOException("Invalid reply header from the server: " + e.getMessage());
			}
		}
		return x;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		if (in == null)
		{
			return new byte[0];
		}
		try (InputStream i = in)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = i.read(buf)) > 0;)
			{
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}

	private static String query(int flag, int type, String app)
	{
		return "flag=" + flag + "&type=" + type + (app == null ? "" : "&app=" + encode(app));
	}

	private static String encode(String s)
	{
		return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static String encodePath(String path)
	{
		StringBuilder b = new StringBuilder();
		for (String part : path.replace('\\', '/').split("/"))
		{
			if (part.length() > 0)
			{
				b.append(b.length() == 0 ? "" : "/").append(encode(part));
			}
		}
		return b.toString();
	}

	private static String describe(Exception e)
	{
		return e.getMessage() == null ? e.toString() : e.getClass().getSimpleName() + ": " + e.getMessage();
	}
}
