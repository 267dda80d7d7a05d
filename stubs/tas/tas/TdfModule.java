// Stand-in of the TAS (not the server itself): the test data files of the libraries. A library's files live in
// the /files store under repo/files/uid<LIBRARY_ID>/ (where the client uploads and downloads them); PRODUCT type 34
// lists them, type 35 deletes one.
package tas;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/** Stand-in of the TAS: list files (PRODUCT 34) and delete a test data file (PRODUCT 35). */
public class TdfModule implements TasServer.Module
{
	/** The item type of a test data file in a library listing. */
	static final int TYPE_TDF = 7;

	@Override
	public void install(TasServer server)
	{
		server.register("PRODUCT", 34, TdfModule::list);
		server.register("PRODUCT", 35, TdfModule::delete);
	}

	/** The folder of a library's files in the /files store. */
	static String Folder(String libraryId)
	{
		return "repo/files/uid" + libraryId;
	}

	/** ListFilesRequest {libraryId, path, name}: the files directly in that folder (all, or the one named). */
	private static TasServer.Reply list(TasServer.Call call)
	{
		Document req = TasServer.parseXml(call.body);
		String lib = req == null ? null : TasServer.text(req, "libraryId");
		if (lib == null || lib.length() == 0)
		{
			return TasServer.Reply.error(400, "Invalid list files request");
		}
		String path = TasServer.text(req, "path");
		String name = TasServer.text(req, "name");
		String folder = Folder(lib) + (path == null || path.length() == 0 ? "" : "/" + path);
		List<String> names = new ArrayList<String>();
		for (String f : call.server.listFiles(folder))
		{
			if (f.indexOf('/') < 0 && (name == null || name.length() == 0 || name.equals(f)))
			{
				names.add(f);
			}
		}
		StringBuilder b = new StringBuilder("<QueryRepositoryResponse><items>");
		for (String f : names)
		{
			b.append("<item><type>").append(TYPE_TDF).append("</type><uid>").append(TasServer.Esc(lib)).append("</uid><name>")
				.append(TasServer.Esc(f)).append("</name></item>");
		}
		return TasServer.Reply.ok(b.append("</items></QueryRepositoryResponse>").toString());
	}

	/** DeleteTdfRequest {libraryId, name}. */
	private static TasServer.Reply delete(TasServer.Call call)
	{
		Document req = TasServer.parseXml(call.body);
		String lib = req == null ? null : TasServer.text(req, "libraryId");
		String name = req == null ? null : TasServer.text(req, "name");
		if (lib == null || name == null || name.length() == 0 || name.contains("/"))
		{
			return TasServer.Reply.error(400, "Invalid delete test data file request");
		}
		if (!call.server.deleteFile(Folder(lib) + "/" + name))
		{
			return TasServer.Reply.error(404, "Test Data File " + name + " not found in library " + lib);
		}
		return TasServer.Reply.ok("");
	}
}
