// Stand-in of the TAS (not the server itself): its test servers and the PRODUCT requests about them:
// 2 TS info, 9 add, 10 modify, 11 delete, 12 recycle, 16 WLAN scan, 18/19/20 capture start/stop/list files,
// 25 TS configuration (retrieve: SystemRequest of a TsConfigMessage; apply: XmlRequest of a TsConfigElement).
// The test servers start from testservers.txt (and wlanscan.txt for what a WLAN scan finds) and change with what
// clients send; their id, name and management address are the "product.testServers" items of ProductInfoModule,
// the rest lives in server.store "ts.servers" (id -> Ts), the default version (system.txt) in "ts.defaultVersion".
// Nothing is ever sent to a test server's addresses: a test server added by a client stays "Offline". Capture files are empty pcap files stored under
// usr/sms/data/results/USER/ of the /files store when a capture stops. A recycle or an applied configuration ends
// the test server's captures; an apply with option "confirm" is not made (status "locked") while it captures.
package tas;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;


/** Stand-in of the TAS: test servers (info, add, modify, delete, recycle, WLAN scan, capture, configuration). */
public class TestServerModule implements TasServer.Module
{
	static final String RESULTS = "usr/sms/data/results/";

	/** A running capture. */
	static final class Capture
	{
		final String port;
		final String filter;

		Capture(String port, String filter)
		{
			this.port = port;
			this.filter = filter;
		}
	}

	/**
	 * A test server configuration: the TsConfig element (fields as child elements, String arrays as <item>s, row
	 * lists as <item>s of <item>s), kept whole so that what a client sent comes back as it was.
	 */
	static final class Config
	{
		final Document doc;

		Config(Document doc)
		{
			this.doc = doc;
		}

		Element field(String name)
		{
			Element f = TasServer.Child(doc.getDocumentElement(), name);
			if (f == null)
			{
				f = doc.createElement(name);
				doc.getDocumentElement().appendChild(f);
			}
			return f;
		}

		void set(String name, String value)
		{
			field(name).setTextContent(value);
		}

		/** The cells of a String array field. */
		List<Element> cells(String name)
		{
			return Children(field(name), "item");
		}

		String cell(String name, int i)
		{
			List<Element> c = cells(name);
			return i < c.size() ? c.get(i).getTextContent().trim() : "";
		}

		/** Cell i of every row of a row-list field. */
		List<String> column(String name, int i)
		{
			List<String> l = new ArrayList<String>();
			for (Element row : cells(name))
			{
				List<Element> c = Children(row, "item");
				l.add(i < c.size() ? c.get(i).getTextContent().trim() : "");
			}
			return l;
		}

	}

	/** What the stand-in knows of one test server beyond its directory entry. */
	static final class Ts
	{
		final Map<String, String> entry;
		String version = "";
		String status = "Offline";
		boolean portCapture;
		String password;
		/** null until the test server has answered (never, for one a client added). */
		Config config;
		final List<String[]> wlans = new ArrayList<String[]>();
		final List<String> wwans = new ArrayList<String>();
		final Map<String, Capture> captures = new LinkedHashMap<String, Capture>();
		/** (key, file name) of the capture files, in the order they were made. */
		final List<String[]> captureFiles = new ArrayList<String[]>();

		Ts(Map<String, String> entry)
		{
			this.entry = entry;
		}

		int id()
		{
			return Integer.parseInt(entry.get("id"));
		}

		String name()
		{
			return entry.get("name");
		}

		/** The names of its ports (config port list, WLAN and WWAN nodes). */
		List<String> ports()
		{
			List<String> l = new ArrayList<String>();
			if (config != null)
			{
				l.addAll(config.column("portList", 0));
			}
			for (String[] w : wlans)
			{
				l.add(w[0]);
			}
			l.addAll(wwans);
			return l;
		}
	}

	private TasServer server;
	private List<Map<String, String>> directory;
	/** id -> test server; guarded by itself, as is the directory. */
	private final Map<Integer, Ts> servers = new LinkedHashMap<Integer, Ts>();
	private final List<String[]> scans = new ArrayList<String[]>();
	private final AtomicInteger nextId = new AtomicInteger(1);
	private final AtomicInteger captureSeq = new AtomicInteger();
	private String tasAddress;

	@Override
	@SuppressWarnings("unchecked")
	public void install(TasServer server)
	{
		this.server = server;
		File dir = server.getDir();
		directory = (List<Map<String, String>>) server.store.computeIfAbsent("product.testServers",
				k -> ProductInfoModule.Items(new File(dir, "testservers.txt"), "id", "name", "ip"));
		Map<String, String> system = ProductInfoModule.ReadKeys(new File(dir, "system.txt"));
		tasAddress = system.getOrDefault("tasAddress", "127.0.0.1");
		server.store.put("ts.defaultVersion", system.getOrDefault("defaultTsVersion", ""));
		List<Map<String, String>> data = ProductInfoModule.Items(new File(dir, "testservers.txt"), "id", "name", "ip", "version",
				"portCapture", "password", "phys", "wlans", "wwans");
		for (Map<String, String> e : directory)
		{
			Ts ts = new Ts(e);
			for (Map<String, String> d : data)
			{
				if (d.get("id").equals(e.get("id")))
				{
					load(ts, d);
				}
			}
			servers.put(ts.id(), ts);
			nextId.set(Math.max(nextId.get(), ts.id() + 1));
		}
		for (Map<String, String> s : ProductInfoModule.Items(new File(dir, "wlanscan.txt"), "ts", "wlan", "ssid", "bssid", "channel", "signal"))
		{
			scans.add(new String[] { s.get("ts"), s.get("wlan"), s.get("ssid"), s.get("bssid"), s.get("channel"), s.get("signal") });
		}
		server.store.put("ts.servers", servers);
		server.register("PRODUCT", 2, onTs(true, false, this::info));
		server.register("PRODUCT", 9, this::add);
		server.register("PRODUCT", 10, onTs(false, false, this::modify));
		server.register("PRODUCT", 11, onTs(false, false, this::delete));
		server.register("PRODUCT", 12, onTs(true, true, this::recycle));
		server.register("PRODUCT", 16, onTs(false, true, this::scan));
		server.register("PRODUCT", 18, onTs(false, true, this::startCapture));
		server.register("PRODUCT", 19, onTs(false, false, this::stopCapture));
		server.register("PRODUCT", 20, onTs(false, false, this::captureFiles));
		server.register("PRODUCT", 25, this::configuration);
	}

	/** Fills a test server of the data file: it answers, with its phys, WLAN and WWAN nodes and configuration. */
	private void load(Ts ts, Map<String, String> d)
	{
		ts.version = d.get("version");
		ts.status = "Ready";
		ts.portCapture = Boolean.parseBoolean(d.get("portCapture"));
		ts.password = d.get("password");
		StringBuilder c = new StringBuilder("<TsConfig>");
		c.append("<id>").append(ts.id()).append("</id><name>").append(TasServer.Esc(ts.name())).append("</name>");
		c.append("<type>standard</type><platform>OS</platform><managementFields>");
		for (String m : new String[] { "eth0", ts.entry.get("ip"), "255.0.0.0", "127.0.0.1", "", "", "", "false", "", "", "", "1500", "up" })
		{
			c.append("<item>").append(TasServer.Esc(m)).append("</item>");
		}
		StringBuilder ports = new StringBuilder("<portList>");
		c.append("</managementFields><interfaceList>");
		int mac = 0x10;
		for (String phy : d.get("phys").split(";"))
		{
			String[] p = phy.trim().split("\\s+");
			if (p.length < 5)
			{
				continue;
			}
			c.append(Row(p[0], p[1], p[2], p[3], p[4], "true", "true", "up", ""));
			ports.append(Row(p[0], "false", "auto", "full", "1500", String.format("02:00:00:00:%02x:%02x", ts.id(), mac++), ""));
		}
		c.append("</interfaceList>").append(ports).append("</portList><timeSyncProtocol>ntp</timeSyncProtocol>");
		c.append("<tasAddress>").append(TasServer.Esc(tasAddress)).append("</tasAddress></TsConfig>");
		ts.config = new Config(TasServer.parseXml(c.toString()));
		for (String w : d.get("wlans").split(";"))
		{
			String[] p = w.trim().split("\\s+");
			if (p.length == 3)
			{
				ts.wlans.add(p);
			}
		}
		for (String w : d.get("wwans").split(";"))
		{
			if (w.trim().length() > 0)
			{
				ts.wwans.add(w.trim());
			}
		}
	}

	// ---------------------------------------------------------------- requests

	/** A request about one test server: the request's XML and that test server. */
	private interface TsRequest
	{
		TasServer.Reply handle(TasServer.Call call, Document req, Ts ts);
	}

	/**
	 * A handler that finds the test server of the request (by tsId; with byName also by name when there is no tsId)
	 * under the servers' lock, answers 404 when there is none and, with answering, 503 when it does not answer.
	 */
	private TasServer.Handler onTs(boolean byName, boolean answering, TsRequest h)
	{
		return call ->
		{
			Document req = TasServer.parseXml(call.body);
			synchronized (servers)
			{
				Ts ts = byName ? find(req) : byId(req);
				if (ts == null)
				{
					return NotFound(req);
				}
				if (answering && ts.config == null)
				{
					return NotResponding(ts);
				}
				return h.handle(call, req, ts);
			}
		};
	}

	/** 2: the TsInfo of a test server given by id or name. */
	private TasServer.Reply info(TasServer.Call call, Document req, Ts ts)
	{
		return TasServer.Reply.ok(InfoXml(ts));
	}

	/** 9: adds a test server (name, management address); the reply carries its new id. */
	private TasServer.Reply add(TasServer.Call call)
	{
		Document req = TasServer.parseXml(call.body);
		String name = req == null ? null : TasServer.text(req, "name");
		String ip = req == null ? null : TasServer.text(req, "ip");
		if (name == null || name.length() == 0 || name.length() > 64 || name.contains(","))
		{
			return TasServer.Reply.error(400, "Invalid Test Server name: " + (name == null ? "" : name));
		}
		synchronized (servers)
		{
			TasServer.Reply bad = checkAddress(ip, -1);
			if (bad != null)
			{
				return bad;
			}
			if (byName(name) != null)
			{
				return TasServer.Reply.error(350, "Test Server " + name + " already exists");
			}
			Map<String, String> e = new LinkedHashMap<String, String>();
			e.put("id", String.valueOf(nextId.getAndIncrement()));
			e.put("name", name);
			e.put("ip", ip);
			Ts ts = new Ts(e);
			directory.add(e);
			servers.put(ts.id(), ts);
			ProductInfoModule.Changed(server);
			return TasServer.Reply.ok("<TsRequest><tsId>" + ts.id() + "</tsId><name>" + TasServer.Esc(name) + "</name></TsRequest>");
		}
	}

	/** 10: changes the management address of a test server given by id; its name cannot change. */
	private TasServer.Reply modify(TasServer.Call call, Document req, Ts ts)
	{
		String name = TasServer.text(req, "name");
		if (name != null && !name.equals(ts.name()))
		{
			return TasServer.Reply.error(400, "The name of Test Server " + ts.name() + " cannot be changed");
		}
		String ip = TasServer.text(req, "ip");
		TasServer.Reply bad = checkAddress(ip, ts.id());
		if (bad != null)
		{
			return bad;
		}
		setAddress(ts, ip);
		ProductInfoModule.Changed(server);
		return new TasServer.Reply(200, "Test Server " + ts.name() + " modified", "");
	}

	/** 11: removes a test server given by id; not while it captures. */
	private TasServer.Reply delete(TasServer.Call call, Document req, Ts ts)
	{
		if (!ts.captures.isEmpty())
		{
			return TasServer.Reply.error(409, "Test Server " + ts.name() + " is capturing on " + String.join(", ", ts.captures.keySet()));
		}
		servers.remove(ts.id());
		directory.remove(ts.entry);
		ProductInfoModule.Changed(server);
		return new TasServer.Reply(200, "Test Server " + ts.name() + " deleted", "");
	}

	/**
	 * 12: recycles (or restarts) a test server given by id or name: its captures stop (their files are kept), and
	 * with confirmTasAddr it is pointed at this TAS.
	 */
	private TasServer.Reply recycle(TasServer.Call call, Document req, Ts ts)
	{
		boolean restart = "true".equals(TasServer.text(req, "restart"));
		boolean confirm = "true".equals(TasServer.text(req, "confirmTasAddr"));
		String what = restart ? "restarted" : "recycled";
		for (String key : new ArrayList<String>(ts.captures.keySet()))
		{
			stop(ts, key, call.session.user);
		}
		if (confirm)
		{
			ts.config.set("tasAddress", tasAddress);
		}
		ts.status = "Ready";
		return new TasServer.Reply(200, "Test Server " + ts.name() + " " + what, "")
				.withProgress((restart ? "Restarting " : "Recycling ") + ts.name(), confirm ? "Pointing " + ts.name() + " to TAS@" + tasAddress : "Waiting for " + ts.name());
	}

	/** 16: the networks a WLAN node of a test server sees, as text. */
	private TasServer.Reply scan(TasServer.Call call, Document req, Ts ts)
	{
		String wlan = TasServer.text(req, "wlan");
		String[] node = null;
		for (String[] w : ts.wlans)
		{
			if (w[0].equals(wlan))
			{
				node = w;
			}
		}
		if (node == null)
		{
			return TasServer.Reply.error(400, "Test Server " + ts.name() + " has no WLAN node " + wlan);
		}
		StringBuilder b = new StringBuilder();
		b.append(String.format("Scan of %s (802.11%s) on %s, %s s%n", wlan, node[1], ts.name(), TasServer.text(req, "timeoutSecs")));
		b.append(String.format("%-20s%-10s%-8s%s%n", "BSSID", "CHANNEL", "SIGNAL", "SSID"));
		for (String[] s : scans)
		{
			if (s[0].equals(ts.name()) && s[1].equals(wlan))
			{
				b.append(String.format("%-20s%-10s%-8s%s%n", s[3], s[4], s[5], s[2]));
			}
		}
		return TasServer.Reply.ok(b.toString());
	}

	/** 18: starts a capture on a port ("all eths" for every eth), alone or in run runId. */
	private TasServer.Reply startCapture(TasServer.Call call, Document req, Ts ts)
	{
		String port = TasServer.text(req, "port");
		if (port == null || (!port.equals("all eths") && !ts.ports().contains(port)))
		{
			return TasServer.Reply.error(400, "Test Server " + ts.name() + " has no port " + port);
		}
		String key = CaptureKey(req, port);
		if (ts.captures.containsKey(key))
		{
			return TasServer.Reply.error(350, "A capture is already running on " + port + " of " + ts.name());
		}
		ts.captures.put(key, new Capture(port, TasServer.text(req, "captureFilter")));
		return new TasServer.Reply(200, "Capture started on " + port + " of " + ts.name(), "");
	}

	/** 19: stops a capture; its files become available for the capture-file list and download. */
	private TasServer.Reply stopCapture(TasServer.Call call, Document req, Ts ts)
	{
		String port = TasServer.text(req, "port");
		String key = CaptureKey(req, port == null ? "" : port);
		if (!ts.captures.containsKey(key))
		{
			return TasServer.Reply.error(404, "No capture is running on " + port + " of " + ts.name());
		}
		int n = stop(ts, key, call.session.user);
		return new TasServer.Reply(200, "Capture stopped on " + port + " of " + ts.name() + ", " + n + " file(s)", "");
	}

	/** 20: the capture files of a test server as (key, file name). */
	private TasServer.Reply captureFiles(TasServer.Call call, Document req, Ts ts)
	{
		StringBuilder b = new StringBuilder("<CaptureFiles><files>");
		for (String[] f : ts.captureFiles)
		{
			b.append("<item><name>").append(TasServer.Esc(f[0])).append("</name><value>").append(TasServer.Esc(f[1])).append("</value></item>");
		}
		return TasServer.Reply.ok(b.append("</files></CaptureFiles>").toString());
	}

	/** 25: retrieve (SystemRequest with a TsConfigMessage) or apply (XmlRequest with a TsConfigElement). */
	private TasServer.Reply configuration(TasServer.Call call) throws Exception
	{
		Document req = TasServer.parseXml(call.body);
		String root = req == null ? "" : req.getDocumentElement().getTagName();
		synchronized (servers)
		{
			if (root.equals("SystemRequest"))
			{
				Document msg = TasServer.parseXml(TasServer.text(req, "body"));
				if (msg == null)
				{
					return TasServer.Reply.error(400, "Invalid configuration request");
				}
				Ts ts = servers.get(Int(TasServer.text(msg, "tsId")));
				TasServer.Reply refused = checkAccess(ts, TasServer.text(msg, "password"), TasServer.text(msg, "tsId"));
				if (refused != null)
				{
					return refused;
				}
				String body = "<TsConfigMessage><tsId>" + ts.id() + "</tsId><configData>" + TasServer.Esc(TasServer.Xml(ts.config.doc))
						+ "</configData><tasAddress>" + TasServer.Esc(tasAddress) + "</tasAddress></TsConfigMessage>";
				return TasServer.Reply.ok("<SystemResponse><body>" + TasServer.Esc(body) + "</body></SystemResponse>");
			}
			if (root.equals("XmlRequest"))
			{
				Element e = TasServer.Child(req.getDocumentElement(), "TsConfigElement");
				if (e == null)
				{
					return TasServer.Reply.error(400, "Invalid configuration request");
				}
				String id = ChildText(e, "id");
				Ts ts = servers.get(Int(id));
				TasServer.Reply refused = checkAccess(ts, ChildText(e, "action"), id);
				if (refused != null)
				{
					return refused;
				}
				return apply(ts, e, call.session.user);
			}
			return TasServer.Reply.error(400, "Invalid configuration request");
		}
	}

	/** Checks a configuration sent for ts and stores it unless ts is in use and the client asked to be told. */
	private TasServer.Reply apply(Ts ts, Element e, String user) throws Exception
	{
		boolean confirm = false;
		Element options = TasServer.Child(e, "options");
		for (Node n = options == null ? null : options.getFirstChild(); n != null; n = n.getNextSibling())
		{
			confirm |= n instanceof Element && "confirm".equals(n.getTextContent().trim());
		}
		Document sent = TasServer.parseXml(ChildText(e, "config"));
		if (sent == null || !sent.getDocumentElement().getTagName().matches("TsConfig|TestServerConfig"))
		{
			return TasServer.Reply.error(400, "Invalid configuration for Test Server " + ts.name());
		}
		Config c = new Config(sent);
		List<String> ports = ts.config.column("portList", 0);
		if (!c.column("portList", 0).equals(ports))
		{
			return TasServer.Reply.error(400, "The ports of Test Server " + ts.name() + " are " + String.join(", ", ports));
		}
		for (String i : c.column("interfaceList", 0))
		{
			if (!i.startsWith("lo") && !ports.contains(i.replace("v6", "")))
			{
				return TasServer.Reply.error(400, "Test Server " + ts.name() + " has no port for interface " + i);
			}
		}
		String ip = c.cell("managementFields", 1);
		if (!ip.equals(ts.entry.get("ip")))
		{
			TasServer.Reply bad = checkAddress(ip, ts.id());
			if (bad != null)
			{
				return bad;
			}
		}
		String status = "applied";
		if (!ts.captures.isEmpty() && confirm)
		{
			status = "locked";
		}
		else
		{
			for (String key : new ArrayList<String>(ts.captures.keySet()))
			{
				stop(ts, key, user);
			}
			c.set("id", String.valueOf(ts.id()));
			c.set("name", ts.name());
			ts.config = c;
			if (!ip.equals(ts.entry.get("ip")))
			{
				setAddress(ts, ip);
				ProductInfoModule.Changed(server);
			}
		}
		return TasServer.Reply.ok("<XmlResponse><TsConfigElement><id>" + ts.id() + "</id><status>" + status + "</status></TsConfigElement></XmlResponse>");
	}

	// ---------------------------------------------------------------- helpers

	/** null when ts exists, answers and the password is its configuration password. */
	private static TasServer.Reply checkAccess(Ts ts, String password, String id)
	{
		if (ts == null)
		{
			return TasServer.Reply.error(404, "Test Server " + id + " not found");
		}
		if (ts.config == null)
		{
			return NotResponding(ts);
		}
		if (!ts.password.equals(password))
		{
			return TasServer.Reply.error(401, "Invalid password for Test Server " + ts.name());
		}
		return null;
	}

	/** null when ip is an address literal no other test server (but except) uses. */
	private TasServer.Reply checkAddress(String ip, int except)
	{
		if (!IsAddress(ip))
		{
			return TasServer.Reply.error(400, "Invalid management address: " + (ip == null ? "" : ip));
		}
		for (Ts t : servers.values())
		{
			if (t.id() != except && ip.equals(t.entry.get("ip")))
			{
				return TasServer.Reply.error(350, "Management address " + ip + " is used by Test Server " + t.name());
			}
		}
		return null;
	}

	private void setAddress(Ts ts, String ip)
	{
		synchronized (directory)
		{
			ts.entry.put("ip", ip);
		}
		if (ts.config != null && ts.config.cells("managementFields").size() > 1)
		{
			ts.config.cells("managementFields").get(1).setTextContent(ip);
		}
	}

	/** Stops capture key of ts and stores its files (one per eth for "all eths"); returns how many. */
	private int stop(Ts ts, String key, String user)
	{
		Capture c = ts.captures.remove(key);
		List<String> ports = new ArrayList<String>();
		if (c.port.equals("all eths"))
		{
			for (String p : ts.ports())
			{
				if (p.startsWith("eth"))
				{
					ports.add(p);
				}
			}
		}
		else
		{
			ports.add(c.port);
		}
		for (String p : ports)
		{
			String file = ts.name() + "_" + key + (key.endsWith(p) ? "" : "_" + p) + "_" + captureSeq.incrementAndGet() + ".pcap";
			server.putFile(RESULTS + user + "/" + file, Pcap());
			ts.captureFiles.add(new String[] { key, file });
		}
		return ports.size();
	}

	/** The version of test server id ("" when it is not known or has not answered). */
	@SuppressWarnings("unchecked")
	static String Version(TasServer server, int id)
	{
		Map<Integer, Ts> servers = (Map<Integer, Ts>) server.store.get("ts.servers");
		synchronized (servers)
		{
			Ts ts = servers.get(id);
			return ts == null ? "" : ts.version;
		}
	}

	/** An empty capture: the pcap file header (Ethernet, whole packets). */
	static byte[] Pcap()
	{
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(24).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.putInt(0xa1b2c3d4).putShort((short) 2).putShort((short) 4).putInt(0).putInt(0).putInt(65535).putInt(1);
		return b.array();
	}

	/** "eth" for all eths, "R" + run id + port within a run, else the port. */
	private static String CaptureKey(Document req, String port)
	{
		if (port.equals("all eths"))
		{
			return "eth";
		}
		String run = TasServer.text(req, "runId");
		return run == null ? port : "R" + run + port;
	}

	/** The test server of the request's tsId, or of its name when it has none. */
	private Ts find(Document req)
	{
		Ts ts = byId(req);
		if (ts == null && req != null && TasServer.text(req, "tsId") == null)
		{
			ts = byName(TasServer.text(req, "name"));
		}
		return ts;
	}

	private Ts byId(Document req)
	{
		return req == null ? null : servers.get(Int(TasServer.text(req, "tsId")));
	}

	private Ts byName(String name)
	{
		for (Ts t : servers.values())
		{
			if (t.name().equals(name))
			{
				return t;
			}
		}
		return null;
	}

	private static TasServer.Reply NotFound(Document req)
	{
		String id = req == null ? null : TasServer.text(req, "tsId");
		return TasServer.Reply.error(404, "Test Server " + (id != null ? id : req == null ? "" : TasServer.text(req, "name")) + " not found");
	}

	private static TasServer.Reply NotResponding(Ts ts)
	{
		return TasServer.Reply.error(503, "Test Server " + ts.name() + " is not responding");
	}

	private static int Int(String s)
	{
		try
		{
			return s == null ? -1 : Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/** An IPv4 or IPv6 address literal (no name lookups). */
	static boolean IsAddress(String ip)
	{
		if (ip == null)
		{
			return false;
		}
		if (ip.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
		{
			for (String o : ip.split("\\."))
			{
				if (Integer.parseInt(o) > 255)
				{
					return false;
				}
			}
			return true;
		}
		if (!ip.contains(":") || !ip.matches("[0-9a-fA-F:.]+"))
		{
			return false;
		}
		try
		{
			InetAddress.getByName(ip);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private static List<Element> Children(Element parent, String name)
	{
		List<Element> l = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && n.getNodeName().equals(name))
			{
				l.add((Element) n);
			}
		}
		return l;
	}

	/** A row of a row-list field. */
	private static String Row(String... cells)
	{
		StringBuilder b = new StringBuilder("<item>");
		for (String c : cells)
		{
			b.append("<item>").append(TasServer.Esc(c)).append("</item>");
		}
		return b.append("</item>").toString();
	}

	private static String ChildText(Element parent, String name)
	{
		Element e = TasServer.Child(parent, name);
		return e == null ? null : e.getTextContent();
	}

	/** The TsInfo element of a test server: the eth phys are the interfaces of its configuration. */
	static String InfoXml(Ts ts)
	{
		StringBuilder b = new StringBuilder("<TsInfo>");
		b.append("<id>").append(ts.id()).append("</id><name>").append(TasServer.Esc(ts.name())).append("</name>");
		b.append("<managementIp>").append(TasServer.Esc(ts.entry.get("ip"))).append("</managementIp>");
		b.append("<status>").append(TasServer.Esc(ts.status)).append("</status><version>").append(TasServer.Esc(ts.version)).append("</version>");
		b.append("<portCapture>").append(ts.portCapture).append("</portCapture><nodeIps>");
		if (ts.config != null)
		{
			List<String> names = ts.config.column("interfaceList", 0);
			List<String> bases = ts.config.column("interfaceList", 1);
			List<String> counts = ts.config.column("interfaceList", 4);
			List<String> enabled = ts.config.column("interfaceList", 5);
			for (int i = 0; i < names.size(); i++)
			{
				b.append("<item><name>").append(TasServer.Esc(names.get(i))).append("</name><base>").append(TasServer.Esc(bases.get(i)))
						.append("</base><numIps>").append(Math.max(0, Int(counts.get(i)))).append("</numIps><down>")
						.append(!Boolean.parseBoolean(enabled.get(i))).append("</down></item>");
			}
		}
		b.append("</nodeIps><wifiNodes>");
		for (String[] w : ts.wlans)
		{
			b.append("<item><name>").append(TasServer.Esc(w[0])).append("</name><version80211>").append(TasServer.Esc(w[1]))
					.append("</version80211><mac>").append(TasServer.Esc(w[2])).append("</mac></item>");
		}
		b.append("</wifiNodes><wwans>");
		for (String w : ts.wwans)
		{
			b.append("<item><name>").append(TasServer.Esc(w)).append("</name></item>");
		}
		return b.append("</wwans></TsInfo>").toString();
	}
}
