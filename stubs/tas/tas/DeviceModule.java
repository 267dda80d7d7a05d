// Stand-in of the TAS (not the server itself): the lab devices, SUTs (PRODUCT 5/7/8 add/modify/delete), Simnovators
// (79/80/81) and Vertexes (84/85/86). They live in server.store as ProductInfoModule's "product.suts",
// "product.simnovators" and "product.vertexes" (one map field -> text per device, the fields of the <info> the client
// sent), start from suts.txt, simnovators.txt and vertexes.txt, and every change is pushed with
// ProductInfoModule.Changed. A device added gets the next free id of its kind.
package tas;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Stand-in of the TAS: keeps the SUTs, Simnovators and Vertexes and gives them ids. */
public class DeviceModule implements TasServer.Module
{
	/** One kind of device: its list in the store, its name in replies and its starting-data fields. */
	private static final class Kind
	{
		final String list;
		final String label;
		final String[] fields;

		Kind(String list, String label, String... fields)
		{
			this.list = list;
			this.label = label;
			this.fields = fields;
		}
	}

	private static final Kind SUT = new Kind("suts", "SUT", "id", "name", "ip", "mgmtIp", "username", "password");
	private static final Kind SIMNOVATOR = new Kind("simnovators", "Simnovator", "id", "name", "address", "port", "type");
	private static final Kind VERTEX = new Kind("vertexes", "Vertex", "id", "name", "address", "port");

	@Override
	public void install(TasServer server)
	{
		for (Kind k : new Kind[] { SUT, SIMNOVATOR, VERTEX })
		{
			server.store.putIfAbsent("product." + k.list, ProductInfoModule.Items(new File(server.getDir(), k.list + ".txt"), k.fields));
		}
		register(server, SUT, 5, 7, 8);
		register(server, SIMNOVATOR, 79, 80, 81);
		register(server, VERTEX, 84, 85, 86);
	}

	private static void register(TasServer server, Kind k, int add, int modify, int delete)
	{
		server.register("PRODUCT", add, call -> add(call, k));
		server.register("PRODUCT", modify, call -> change(call, k, false));
		server.register("PRODUCT", delete, call -> change(call, k, true));
	}

	/** Stores the device under the next free id; a name already in use is refused (350). */
	private static TasServer.Reply add(TasServer.Call call, Kind k) throws Exception
	{
		Map<String, String> info = info(call.body);
		if (info == null)
		{
			return TasServer.Reply.error(400, "Invalid " + k.label + " request");
		}
		String name = info.getOrDefault("name", "");
		List<Map<String, String>> l = list(call.server, k);
		synchronized (l)
		{
			int id = 1;
			for (Map<String, String> d : l)
			{
				if (name.equals(d.get("name")))
				{
					return TasServer.Reply.error(350, k.label + " " + name + " already exists");
				}
				id = Math.max(id, Id(d) + 1);
			}
			info.put("id", String.valueOf(id));
			l.add(info);
		}
		ProductInfoModule.Changed(call.server);
		return TasServer.Reply.ok(info.get("id"));
	}

	/** Replaces the fields of the device with the id sent (its name stays), or with delete removes it. */
	private static TasServer.Reply change(TasServer.Call call, Kind k, boolean delete) throws Exception
	{
		Map<String, String> info = info(call.body);
		if (info == null)
		{
			return TasServer.Reply.error(400, "Invalid " + k.label + " request");
		}
		List<Map<String, String>> l = list(call.server, k);
		synchronized (l)
		{
			int i = find(l, info);
			if (i < 0)
			{
				return TasServer.Reply.error(404, k.label + " does not exist");
			}
			if (delete)
			{
				l.remove(i);
			}
			else if (!info.getOrDefault("name", "").equals(l.get(i).get("name")))
			{
				return TasServer.Reply.error(409, "The name of a " + k.label + " cannot be changed");
			}
			else
			{
				l.set(i, info);
			}
		}
		ProductInfoModule.Changed(call.server);
		return TasServer.Reply.ok("");
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> list(TasServer server, Kind k)
	{
		return (List<Map<String, String>>) server.store.get("product." + k.list);
	}

	/** The position of the stored device with the id of info, or -1. */
	private static int find(List<Map<String, String>> l, Map<String, String> info)
	{
		int id = Id(info);
		for (int i = 0; i < l.size(); i++)
		{
			if (id >= 0 && Id(l.get(i)) == id)
			{
				return i;
			}
		}
		return -1;
	}

	private static int Id(Map<String, String> d)
	{
		try
		{
			return Integer.parseInt(d.getOrDefault("id", "").trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/** The fields (name -> text) of the &lt;info&gt; element of a request, or null when it has none. */
	private static Map<String, String> info(String xml)
	{
		Document d = TasServer.parseXml(xml);
		Element info = d == null ? null : TasServer.Child(d.getDocumentElement(), "info");
		if (info == null)
		{
			return null;
		}
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (Element f : TasServer.Items(info))
		{
			m.put(f.getTagName(), f.getTextContent());
		}
		return m;
	}
}
