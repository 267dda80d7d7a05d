// Stand-in of the TAS (not the server itself): the test suite import tool, PRODUCT type 22. Each request is a
// RequestPdu {command, parameters = a ParameterList's XML}; replies are ResponsePdu {parameters}.
// Commands: 99 lock (force_flag), 0 read the suite uploaded to import/import.ste, 1 licence verification,
// 5 retarget/rename, 2 process, 4 unlock. The stand-in grants no licences: verification always refuses, so
// no suite is ever verified and process refuses too.
// A suite file here is text of key=value lines: name, version and type (DEEP for official suites, else user made).
// State in server.store: "import.lock" (user holding the lock), "import.suite" (Map of the suite read, with the
// target library and rename set by command 5).
package tas;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Stand-in of the TAS: the test suite import tool (PRODUCT 22). */
public class ImportModule implements TasServer.Module
{
	static final String SUITE_FILE = "import/import.ste";
	static final String LOCK = "import.lock";
	static final String SUITE = "import.suite";

	@Override
	public void install(TasServer server)
	{
		server.register("PRODUCT", 22, ImportModule::handle);
	}

	@SuppressWarnings("unchecked")
	private static synchronized TasServer.Reply handle(TasServer.Call call)
	{
		Document req = TasServer.parseXml(call.body);
		String command = req == null ? null : TasServer.text(req, "command");
		if (command == null)
		{
			return TasServer.Reply.error(400, "Invalid import request");
		}
		Map<String, String> params = Params(TasServer.text(req, "parameters"));
		String user = call.session.user;
		Object holder = call.server.store.get(LOCK);
		if (command.equals("99"))
		{
			if (holder != null && !holder.equals(user) && !"true".equals(params.get("force_flag")))
			{
				return new TasServer.Reply(200, "BUSY", "");
			}
			call.server.store.put(LOCK, user);
			call.server.store.remove(SUITE);
			return TasServer.Reply.ok(Pdu(new LinkedHashMap<String, String>()));
		}
		if (command.equals("4"))
		{
			if (user.equals(holder))
			{
				call.server.store.remove(LOCK);
				call.server.store.remove(SUITE);
			}
			return TasServer.Reply.ok(Pdu(new LinkedHashMap<String, String>()));
		}
		if (!user.equals(holder))
		{
			return holder == null ? TasServer.Reply.error(409, "Imports are not locked") : new TasServer.Reply(200, "BUSY", "");
		}
		Map<String, String> suite = (Map<String, String>) call.server.store.get(SUITE);
		switch (command)
		{
			case "0":
				byte[] file = call.server.getFile(SUITE_FILE);
				if (file == null)
				{
					return TasServer.Reply.error(404, "No test suite was uploaded");
				}
				suite = Suite(new String(file, StandardCharsets.UTF_8));
				if (suite == null)
				{
					return TasServer.Reply.error(422, "Not a valid test suite file");
				}
				call.server.store.put(SUITE, suite);
				Map<String, String> info = new LinkedHashMap<String, String>();
				info.put("name", suite.get("name"));
				info.put("version", suite.get("version"));
				info.put("type", suite.get("type"));
				return TasServer.Reply.ok(Pdu(info));
			case "1":
				if (suite == null)
				{
					return TasServer.Reply.error(409, "No test suite was read");
				}
				return TasServer.Reply.error(403, "Licence verification failed: no licence for test suite " + suite.get("name") + " " + suite.get("version"));
			case "5":
				if (suite == null)
				{
					return TasServer.Reply.error(409, "No test suite was read");
				}
				for (Map.Entry<String, String> e : params.entrySet())
				{
					if (e.getKey().startsWith("DoNot") || e.getKey().equals("IncludeSuts"))
					{
						suite.put(e.getKey(), e.getValue());
					}
					else
					{
						suite.put("rename", e.getKey());
						suite.put("library", e.getValue());
					}
				}
				return TasServer.Reply.ok(Pdu(suite));
			case "2":
				// verification never passes here, so there is nothing verified to process
				return TasServer.Reply.error(403, suite == null ? "No test suite was read" : "Test suite " + suite.get("name") + " has not passed licence verification");
			default:
				return TasServer.Reply.error(400, "Unknown import command " + command);
		}
	}

	/** The suite's keys, or null when name, version or type is missing. */
	static Map<String, String> Suite(String text)
	{
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String line : text.split("\r?\n"))
		{
			int eq = line.indexOf('=');
			if (eq > 0 && !line.trim().startsWith("#"))
			{
				m.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		for (String k : new String[] { "name", "version", "type" })
		{
			if (m.get(k) == null || m.get(k).length() == 0)
			{
				return null;
			}
		}
		return m;
	}

	/** The name/value items of a ParameterList's XML (empty when there is none). */
	static Map<String, String> Params(String xml)
	{
		Map<String, String> m = new LinkedHashMap<String, String>();
		Document d = xml == null || xml.length() == 0 ? null : TasServer.parseXml(xml);
		if (d == null)
		{
			return m;
		}
		NodeList items = d.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++)
		{
			Element it = (Element) items.item(i);
			m.put(Child(it, "name"), Child(it, "value"));
		}
		return m;
	}

	private static String Child(Element e, String name)
	{
		NodeList l = e.getElementsByTagName(name);
		return l.getLength() == 0 ? "" : l.item(0).getTextContent();
	}

	/** A ResponsePdu carrying these pairs as its ParameterList. */
	static String Pdu(Map<String, String> pairs)
	{
		StringBuilder p = new StringBuilder("<ParameterList><items>");
		for (Map.Entry<String, String> e : pairs.entrySet())
		{
			p.append("<item><name>").append(TasServer.Esc(e.getKey())).append("</name><value>").append(TasServer.Esc(e.getValue()))
				.append("</value></item>");
		}
		p.append("</items></ParameterList>");
		return "<ResponsePdu><parameters>" + TasServer.Esc(p.toString()) + "</parameters></ResponsePdu>";
	}
}
