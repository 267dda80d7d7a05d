// Stand-in of the TAS (not the server itself): its answer to the product-info request (PRODUCT type 1) and its
// PRODUCT notifications carrying the same data. The data starts from product.txt, libraries.txt, testservers.txt and
// testcases.txt in the stand-in's folder and lives in server.store, where other handlers change it:
//   "product.productVersion", "product.serverVersion"  String
//   "product.libraries", "product.testServers", "product.suts", "product.simnovators", "product.vertexes",
//   "product.testCaseTypes"  List<Map<String, String>>: one map (field name -> text) per item, e.g. a test server
//                           {id, name, ip}, a library {id, name, subLibraryName, rules}, a test-case type
//                           {type, jar, launcher}, a SUT with the fields the client sent for it.
// After changing them, a handler calls ProductInfoModule.Changed(server) to tell every client.
package tas;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in of the TAS: the product information of PRODUCT type 1. */
public class ProductInfoModule implements TasServer.Module
{
	public static final String[] LISTS = { "libraries", "testServers", "suts", "simnovators", "vertexes", "testCaseTypes" };

	@Override
	public void install(TasServer server)
	{
		File dir = server.getDir();
		Map<String, String> versions = ReadKeys(new File(dir, "product.txt"));
		server.store.putIfAbsent("product.productVersion", versions.getOrDefault("productVersion", ""));
		server.store.putIfAbsent("product.serverVersion", versions.getOrDefault("serverVersion", ""));
		server.store.putIfAbsent("product.libraries", Items(new File(dir, "libraries.txt"), "id", "name", "subLibraryName", "rules"));
		server.store.putIfAbsent("product.testServers", Items(new File(dir, "testservers.txt"), "id", "name", "ip"));
		List<Map<String, String>> types = Items(new File(dir, "testcases.txt"), "type", "jar", "launcher");
		for (Map<String, String> t : types)
		{
			File jar = new File(dir, t.getOrDefault("jar", ""));
			if (jar.isFile())
			{
				try
				{
					server.putFile(t.get("jar"), Files.readAllBytes(jar.toPath()));
				}
				catch (IOException e)
				{
					System.err.println("TAS stand-in: cannot read " + jar + ": " + e);
				}
			}
		}
		server.store.putIfAbsent("product.testCaseTypes", types);
		server.register("PRODUCT", 1, call -> TasServer.Reply.ok(Xml(call.server)));
	}

	/** Sends the current product information to every client as a PRODUCT notification. */
	public static void Changed(TasServer server)
	{
		server.pushNotification("PRODUCT", 1, "product", Xml(server));
	}

	/** The ProductInfo element of the current store. */
	@SuppressWarnings("unchecked")
	public static String Xml(TasServer server)
	{
		StringBuilder b = new StringBuilder("<ProductInfo>");
		b.append("<productVersion>").append(TasServer.Esc((String) server.store.get("product.productVersion"))).append("</productVersion>");
		b.append("<serverVersion>").append(TasServer.Esc((String) server.store.get("product.serverVersion"))).append("</serverVersion>");
		for (String l : LISTS)
		{
			b.append('<').append(l).append('>');
			List<Map<String, String>> items = (List<Map<String, String>>) server.store.get("product." + l);
			if (items != null)
			{
				synchronized (items)
				{
					for (Map<String, String> item : items)
					{
						b.append("<item>");
						for (Map.Entry<String, String> f : item.entrySet())
						{
							b.append('<').append(f.getKey()).append('>').append(TasServer.Esc(f.getValue())).append("</").append(f.getKey()).append('>');
						}
						b.append("</item>");
					}
				}
			}
			b.append("</").append(l).append('>');
		}
		return b.append("</ProductInfo>").toString();
	}

	/** Lines "a,b,c" of a data file as maps of the given field names; '#' starts a comment. */
	static List<Map<String, String>> Items(File f, String... fields)
	{
		List<Map<String, String>> items = Collections.synchronizedList(new ArrayList<Map<String, String>>());
		for (String line : Lines(f))
		{
			String[] parts = line.split(",", -1);
			Map<String, String> item = new LinkedHashMap<String, String>();
			for (int i = 0; i < fields.length; i++)
			{
				item.put(fields[i], i < parts.length ? parts[i].trim() : "");
			}
			items.add(item);
		}
		return items;
	}

	static Map<String, String> ReadKeys(File f)
	{
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String line : Lines(f))
		{
			int eq = line.indexOf('=');
			if (eq > 0) { m.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim()); }
		}
		return m;
	}

	private static List<String> Lines(File f)
	{
		List<String> lines = new ArrayList<String>();
		if (!f.isFile()) { return lines; }
		try
		{
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
			{
				int hash = line.indexOf('#');
				String l = (hash < 0 ? line : line.substring(0, hash)).trim();
				if (l.length() > 0) { lines.add(l); }
			}
		}
		catch (IOException e)
		{
			System.err.println("TAS stand-in: cannot read " + f + ": " + e);
		}
		return lines;
	}
}
