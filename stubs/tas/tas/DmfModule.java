// Stand-in of the TAS (not the server itself): the DMFs with subflows that the system libraries start with, read
// from dmfs.txt and added to the library items that LibraryModule lists, opens and deletes.
package tas;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in of the TAS: adds the DMFs of dmfs.txt (with their host type and subflows) to the library items. */
public class DmfModule implements TasServer.Module
{
	@Override
	public void install(TasServer server)
	{
		server.store.putIfAbsent("library.items", new ConcurrentHashMap<String, Map<String, String>>());
		File f = new File(server.getDir(), "dmfs.txt");
		for (Map<String, String> line : ProductInfoModule.Items(f, "lib", "name", "description", "protocol", "hostType", "subflows"))
		{
			StringBuilder subflows = new StringBuilder();
			for (String s : line.get("subflows").split(";"))
			{
				String[] p = s.split("/", -1);
				if (p.length != 3)
				{
					if (s.trim().length() > 0) { System.err.println("TAS stand-in: " + f + ": bad subflow " + s); }
					continue;
				}
				subflows.append("<item><library>").append(p[0].trim()).append("</library><name>").append(TasServer.Esc(p[1].trim()))
					.append("</name><targetHost>").append(p[2].trim()).append("</targetHost></item>");
			}
			String xml = "<DmfData><hostType>" + line.get("hostType") + "</hostType><itemInfo><type>" + LibraryModule.DMF + "</type><uid>"
					+ line.get("lib") + "</uid><name>" + TasServer.Esc(line.get("name")) + "</name><description>"
					+ TasServer.Esc(line.get("description")) + "</description><saveLevel>" + System.currentTimeMillis()
					+ "</saveLevel></itemInfo><dataProtocol>" + TasServer.Esc(line.get("protocol")) + "</dataProtocol><subflow>"
					+ subflows + "</subflow></DmfData>";
			LibraryModule.Items(server, Integer.parseInt(line.get("lib")), LibraryModule.DMF).putIfAbsent(line.get("name"), xml);
		}
	}
}
