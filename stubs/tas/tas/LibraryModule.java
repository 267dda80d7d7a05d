// Stand-in of the TAS (not the server itself): the items of the libraries and the custom libraries.
// Items are kept per library and item type (0 test session, 2 message editor, 3 test case, 4 DMF) as the XML the
// client saved, in server.store "library.items" (key "LIBRARY_ID/TYPE" -> name -> XML); the system libraries start
// with the items of libraryitems.txt. PRODUCT 14 lists, 13 opens, 4 (test cases) and 15 delete, 17/26/47 save a
// test case, DMF and message editor, runscr 3 saves a test session; PRODUCT 33 adds, modifies and deletes custom
// libraries. Every test-case type of testcases.txt is served the jar of GenericLauncher, built here at the start.
package tas;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Stand-in of the TAS: library items (PRODUCT 4, 13, 14, 15, 17, 26, 47; runscr 3) and custom libraries (PRODUCT 33). */
public class LibraryModule implements TasServer.Module
{
	static final int SESSION = 0;
	static final int MSG_EDITOR = 2;
	static final int TEST_CASE = 3;
	static final int DMF = 4;
	static final int BASIC = -3;

	@Override
	public void install(TasServer server)
	{
		try
		{
			server.store.putIfAbsent("library.items", new ConcurrentHashMap<String, Map<String, String>>());
			readItems(server, new File(server.getDir(), "libraryitems.txt"));
		}
		catch (Exception e)
		{
			throw new IllegalStateException("TAS stand-in: cannot read libraryitems.txt: " + e, e);
		}
		servePlugins(server);
		server.register("PRODUCT", 14, LibraryModule::list);
		server.register("PRODUCT", 13, LibraryModule::open);
		server.register("PRODUCT", 4, call -> delete(call, true));
		server.register("PRODUCT", 15, call -> delete(call, false));
		server.register("PRODUCT", 17, call -> save(call, TEST_CASE));
		server.register("PRODUCT", 26, call -> save(call, DMF));
		server.register("PRODUCT", 47, call -> save(call, MSG_EDITOR));
		server.register("runscr", 3, call -> save(call, SESSION));
		server.register("PRODUCT", 33, LibraryModule::customLibrary);
	}

	@SuppressWarnings("unchecked")
	static Map<String, String> Items(TasServer server, int libraryId, int type)
	{
		Map<String, Map<String, String>> all = (Map<String, Map<String, String>>) server.store.get("library.items");
		return all.computeIfAbsent(libraryId + "/" + type, k -> Collections.synchronizedMap(new LinkedHashMap<String, String>()));
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, String>> Libraries(TasServer server)
	{
		return (List<Map<String, String>>) server.store.get("product.libraries");
	}

	/** The library entry of that id, or null. */
	static Map<String, String> Library(TasServer server, String id)
	{
		List<Map<String, String>> libs = Libraries(server);
		synchronized (libs)
		{
			for (Map<String, String> l : libs)
			{
				if (l.get("id").equals(id)) { return l; }
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- items

	/** QueryRepositoryRequest {type, libraryId}: the repository items of that type in the library. */
	private static TasServer.Reply list(TasServer.Call call) throws Exception
	{
		Document req = TasServer.parseXml(call.body);
		String lib = req == null ? null : TasServer.text(req, "libraryId");
		String type = req == null ? null : TasServer.text(req, "type");
		if (lib == null || type == null)
		{
			return TasServer.Reply.error(400, "Invalid query repository request");
		}
		if (Library(call.server, lib) == null)
		{
			return TasServer.Reply.error(404, "Library not found at id " + lib);
		}
		Map<String, String> items = Items(call.server, Integer.parseInt(lib), Integer.parseInt(type));
		StringBuilder b = new StringBuilder("<QueryRepositoryResponse><items>");
		synchronized (items)
		{
			for (String xml : items.values())
			{
				Element ri = ItemInfo(TasServer.parseXml(xml).getDocumentElement());
				b.append("<item>");
				for (Node n = ri.getFirstChild(); n != null; n = n.getNextSibling())
				{
					b.append(TasServer.Xml(n));
				}
				b.append("</item>");
			}
		}
		return TasServer.Reply.ok(b.append("</items></QueryRepositoryResponse>").toString());
	}

	/** RepositoryRequest {item {type, uid, name}}: RepositoryResponse with the item's XML, or with why not. */
	private static TasServer.Reply open(TasServer.Call call)
	{
		String[] item = RequestedItem(call.body);
		if (item == null)
		{
			return TasServer.Reply.error(400, "Invalid repository request");
		}
		String xml = Library(call.server, item[1]) == null ? null : Items(call.server, Integer.parseInt(item[1]), Integer.parseInt(item[0])).get(item[2]);
		if (xml == null)
		{
			return TasServer.Reply.ok(Response(NotFound(item), null));
		}
		return TasServer.Reply.ok(Response("", xml));
	}

	/** RepositoryRequest: a test case's reply is a RepositoryResponse (message "" when deleted), the others' a plain status. */
	private static TasServer.Reply delete(TasServer.Call call, boolean testCase)
	{
		String[] item = RequestedItem(call.body);
		if (item == null)
		{
			return TasServer.Reply.error(400, "Invalid repository request");
		}
		boolean deleted = Library(call.server, item[1]) != null
				&& Items(call.server, Integer.parseInt(item[1]), Integer.parseInt(item[0])).remove(item[2]) != null;
		if (testCase)
		{
			return TasServer.Reply.ok(Response(deleted ? "" : NotFound(item), null));
		}
		return deleted ? TasServer.Reply.ok("") : TasServer.Reply.error(404, NotFound(item));
	}

	/** SaveItemRequest {itemXml, overwrite}: stores the item with its save time; 350 when it exists without overwrite. */
	private static TasServer.Reply save(TasServer.Call call, int type) throws Exception
	{
		Document req = TasServer.parseXml(call.body);
		String itemXml = req == null ? null : TasServer.text(req, "itemXml");
		Document item = itemXml == null ? null : TasServer.parseXml(itemXml);
		Element ri = item == null ? null : ItemInfo(item.getDocumentElement());
		if (ri == null)
		{
			return TasServer.Reply.error(400, "Invalid save request");
		}
		String lib = TasServer.Text(ri, "uid");
		String name = TasServer.Text(ri, "name");
		if (Library(call.server, lib) == null)
		{
			return TasServer.Reply.error(404, "Library not found at id " + lib);
		}
		if (lib.equals(String.valueOf(BASIC)))
		{
			return TasServer.Reply.error(403, "Cannot save to the Basic library");
		}
		if (name.length() == 0)
		{
			return TasServer.Reply.error(400, "No name entered");
		}
		Map<String, String> items = Items(call.server, Integer.parseInt(lib), type);
		synchronized (items)
		{
			if (items.containsKey(name) && !"true".equals(TasServer.text(req, "overwrite")))
			{
				return TasServer.Reply.error(350, "Item " + name + " exists");
			}
			SetChild(ri, "saveLevel", String.valueOf(System.currentTimeMillis()));
			String saved = TasServer.Xml(item.getDocumentElement());
			items.put(name, saved);
			return TasServer.Reply.ok("<SaveItemResponse><itemXml>" + TasServer.Esc(saved) + "</itemXml></SaveItemResponse>");
		}
	}

	/** {type, library id, name} of the item of a RepositoryRequest, or null. */
	private static String[] RequestedItem(String body)
	{
		Document req = TasServer.parseXml(body);
		Element ri = req == null ? null : ItemInfo(req.getDocumentElement());
		if (ri == null || TasServer.Text(ri, "type").length() == 0 || TasServer.Text(ri, "uid").length() == 0)
		{
			return null;
		}
		return new String[] { TasServer.Text(ri, "type"), TasServer.Text(ri, "uid"), TasServer.Text(ri, "name") };
	}

	private static String NotFound(String[] item)
	{
		return "Item " + item[2] + " not found in library " + item[1];
	}

	private static String Response(String message, String content)
	{
		return "<RepositoryResponse><message>" + TasServer.Esc(message) + "</message>"
				+ (content == null ? "" : "<content>" + TasServer.Esc(content) + "</content>") + "</RepositoryResponse>";
	}

	/** The repository item of an item or request element: the child element that has uid and name. */
	static Element ItemInfo(Element root)
	{
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && TasServer.Child((Element) n, "uid") != null && TasServer.Child((Element) n, "name") != null)
			{
				return (Element) n;
			}
		}
		return null;
	}

	private static void SetChild(Element parent, String name, String value)
	{
		Element e = TasServer.Child(parent, name);
		if (e == null)
		{
			e = parent.getOwnerDocument().createElement(name);
			parent.appendChild(e);
		}
		e.setTextContent(value);
	}

	/** libraryitems.txt: "kind,library id,name,description,settings" (see the file). */
	private static void readItems(TasServer server, File f) throws Exception
	{
		for (Map<String, String> line : ProductInfoModule.Items(f, "kind", "lib", "name", "description", "settings"))
		{
			String[] settings = line.get("settings").split(";");
			StringBuilder fields = new StringBuilder();
			String root;
			int type;
			if (line.get("kind").equals("testcase"))
			{
				root = "ScriptInfo";
				type = TEST_CASE;
				fields.append("<type>").append(TasServer.Esc(settings[0].trim())).append("</type><variables>");
				for (int i = 1; i < settings.length; i++)
				{
					String[] nv = settings[i].split("=", 2);
					fields.append("<entry key=\"").append(TasServer.Esc(nv[0].trim())).append("\">")
						.append(TasServer.Esc(nv.length > 1 ? nv[1].trim() : "")).append("</entry>");
				}
				fields.append("</variables>");
			}
			else if (line.get("kind").equals("dmf"))
			{
				root = "DmfData";
				type = DMF;
				for (String s : settings)
				{
					String[] nv = s.split("=", 2);
					String n = nv[0].trim();
					fields.append('<').append(n).append('>').append(TasServer.Esc(nv.length > 1 ? nv[1].trim() : "")).append("</").append(n).append('>');
				}
			}
			else if (line.get("kind").equals("testsession"))
			{
				root = "SessionModel";
				type = SESSION;
				StringBuilder steps = new StringBuilder();
				fields.append("<tsGroups>");
				for (int i = 0; i < settings.length; i++)
				{
					String[] tc = settings[i].split("=", 2);
					String tcXml = tc.length < 2 ? null : Items(server, Integer.parseInt(line.get("lib")), TEST_CASE).get(tc[1].trim());
					if (tcXml == null)
					{
						System.err.println("TAS stand-in: " + f + ": no test case for " + settings[i]);
						continue;
					}
					Element tcRoot = TasServer.parseXml(tcXml).getDocumentElement();
					fields.append("<item><tsId>").append(TasServer.Esc(tc[0].trim())).append("</tsId><scripts><item>");
					for (Node n = tcRoot.getFirstChild(); n != null; n = n.getNextSibling())
					{
						fields.append(TasServer.Xml(n));
					}
					fields.append("</item></scripts></item>");
					steps.append("<item><tsIndex>").append(i).append("</tsIndex><tcIndex>0</tcIndex></item>");
				}
				fields.append("</tsGroups><steps>").append(steps).append("</steps>");
			}
			else
			{
				System.err.println("TAS stand-in: " + f + ": unknown kind " + line.get("kind"));
				continue;
			}
			String info = "<type>" + type + "</type><uid>" + TasServer.Esc(line.get("lib")) + "</uid><name>" + TasServer.Esc(line.get("name"))
					+ "</name><description>" + TasServer.Esc(line.get("description")) + "</description><saveLevel>" + System.currentTimeMillis() + "</saveLevel>";
			String tag = type == TEST_CASE ? "repositoryItem" : type == SESSION ? "repositoryInfo" : "itemInfo";
			String xml = "<" + root + "><" + tag + ">" + info + "</" + tag + ">" + fields + "</" + root + ">";
			Items(server, Integer.parseInt(line.get("lib")), type).putIfAbsent(line.get("name"), xml);
		}
	}

	/** Puts the jar of GenericLauncher at the jar path of every test-case type that has no file of its own. */
	@SuppressWarnings("unchecked")
	private static void servePlugins(TasServer server)
	{
		List<Map<String, String>> types = (List<Map<String, String>>) server.store.get("product.testCaseTypes");
		if (types == null)
		{
			return;
		}
		byte[] jar;
		try
		{
			jar = LauncherJar();
		}
		catch (IOException e)
		{
			System.err.println("TAS stand-in: cannot build the launcher jar: " + e);
			return;
		}
		synchronized (types)
		{
			for (Map<String, String> t : types)
			{
				String path = t.getOrDefault("jar", "");
				if (path.length() > 0 && server.getFile(path) == null && GenericLauncher.class.getName().equals(t.get("launcher")))
				{
					server.putFile(path, jar);
				}
			}
		}
	}

	/** A jar holding the class files of GenericLauncher, read from the class path. */
	static byte[] LauncherJar() throws IOException
	{
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(out, m))
		{
			String entry = GenericLauncher.class.getName().replace('.', '/') + ".class";
			try (InputStream in = GenericLauncher.class.getClassLoader().getResourceAsStream(entry))
			{
				if (in == null)
				{
					throw new IOException("class file " + entry + " not found");
				}
				jar.putNextEntry(new JarEntry(entry));
				in.transferTo(jar);
				jar.closeEntry();
			}
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- custom libraries

	/**
	 * A CustomLibraryRequest {libraries: the operation entry (name Add, Modify or Delete), the library}, found in the
	 * request element or in the XML text of one of its fields.
	 */
	@SuppressWarnings("unchecked")
	private static TasServer.Reply customLibrary(TasServer.Call call)
	{
		Document req = TasServer.parseXml(call.body);
		Element clr = req == null ? null : FindCustomLibraryRequest(req.getDocumentElement());
		Element libs = clr == null ? null : TasServer.Child(clr, "libraries");
		List<Element> entries = TasServer.Items(libs);
		if (entries.size() != 2)
		{
			return TasServer.Reply.error(400, "Invalid custom library request");
		}
		String op = TasServer.Text(entries.get(0), "name");
		Element lib = entries.get(1);
		String name = TasServer.Text(lib, "name");
		String rules = TasServer.Text(lib, "rules");
		List<Map<String, String>> all = Libraries(call.server);
		synchronized (all)
		{
			Map<String, String> existing = null;
			Map<String, String> sameName = null;
			int lowest = -4;
			for (Map<String, String> l : all)
			{
				int id = Integer.parseInt(l.get("id"));
				if (id <= -5)
				{
					lowest = Math.min(lowest, id);
					if (l.get("id").equals(TasServer.Text(lib, "id"))) { existing = l; }
					if (l.get("name").equals(name) && l.get("subLibraryName").length() == 0) { sameName = l; }
				}
			}
			if (op.equals("Add"))
			{
				if (sameName != null)
				{
					return TasServer.Reply.error(409, "Custom Library " + name + " exists");
				}
				Map<String, String> l = new LinkedHashMap<String, String>();
				l.put("id", String.valueOf(lowest - 1));
				l.put("name", name);
				l.put("subLibraryName", "");
				l.put("rules", rules);
				all.add(l);
			}
			else if (op.equals("Modify") || op.equals("Delete"))
			{
				if (existing == null)
				{
					return TasServer.Reply.error(404, "Custom Library @ id=" + TasServer.Text(lib, "id") + " does not exist");
				}
				String oldName = existing.get("name");
				boolean top = existing.get("subLibraryName").length() == 0;
				if (op.equals("Modify") && sameName != null && sameName != existing)
				{
					return TasServer.Reply.error(409, "Custom Library " + name + " exists");
				}
				// a library's sub-libraries carry its name: they go and are renamed with it
				for (Map<String, String> l : new ArrayList<Map<String, String>>(all))
				{
					boolean member = l == existing || (top && Integer.parseInt(l.get("id")) <= -5 && l.get("name").equals(oldName));
					if (member && op.equals("Delete"))
					{
						all.remove(l);
						Map<String, Map<String, String>> items = (Map<String, Map<String, String>>) call.server.store.get("library.items");
						String prefix = l.get("id") + "/";
						items.keySet().removeIf(k -> k.startsWith(prefix));
					}
					else if (member && top)
					{
						l.put("name", name);
					}
				}
				if (op.equals("Modify"))
				{
					existing.put("rules", rules);
				}
			}
			else
			{
				return TasServer.Reply.error(400, "Unknown custom library operation " + op);
			}
		}
		ProductInfoModule.Changed(call.server);
		return TasServer.Reply.ok("");
	}

	private static Element FindCustomLibraryRequest(Element e)
	{
		if (e.getNodeName().equals("CustomLibraryRequest"))
		{
			return e;
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			Element found = null;
			if (n instanceof Element)
			{
				String text = n.getTextContent().trim();
				Element inner = TasServer.Child((Element) n, "CustomLibraryRequest");
				if (inner != null || n.getNodeName().equals("CustomLibraryRequest"))
				{
					found = FindCustomLibraryRequest((Element) n);
				}
				else if (text.startsWith("<"))
				{
					Document d = TasServer.parseXml(text);
					found = d == null ? null : FindCustomLibraryRequest(d.getDocumentElement());
				}
			}
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
}
