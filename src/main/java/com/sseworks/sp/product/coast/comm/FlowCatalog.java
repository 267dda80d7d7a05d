package com.sseworks.sp.product.coast.comm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The action and flow rows of one interface in a flow data file next to the subclass: lines of
 * '|'-separated fields "action|INTERFACES|ID|..." (6 fields) and "flow|INTERFACES|ID|..."; '#' starts a comment.
 */
public abstract class FlowCatalog
{
	private static final Map<Class<?>, List<String[]>> ROWS = new HashMap<Class<?>, List<String[]>>();

	protected final List<String[]> actions = new ArrayList<String[]>();
	protected final List<String[]> flows = new ArrayList<String[]>();

	/** The rows of data that apply to iface; flow rows have flowFields fields. */
	protected FlowCatalog(String data, int flowFields, String iface)
	{
		for (String[] r : Rows(getClass(), data, flowFields))
		{
			if (Applies(r[1], iface))
			{
				(r[0].equals("action") ? actions : flows).add(r);
			}
		}
	}

	/** The row of rows whose id field is id, or null. */
	protected static String[] Find(List<String[]> rows, int id)
	{
		for (String[] r : rows)
		{
			if (Integer.parseInt(r[2].trim()) == id)
			{
				return r;
			}
		}
		return null;
	}

	/** The non-empty trimmed items of a comma list. */
	protected static List<String> Items(String csv)
	{
		List<String> l = new ArrayList<String>();
		for (String s : csv.split(","))
		{
			if (s.trim().length() > 0)
			{
				l.add(s.trim());
			}
		}
		return l;
	}

	private static boolean Applies(String interfaces, String iface)
	{
		return interfaces.trim().equals("*") || Items(interfaces).contains(iface);
	}

	private static synchronized List<String[]> Rows(Class<?> c, String data, int flowFields)
	{
		List<String[]> rows = ROWS.get(c);
		if (rows == null)
		{
			rows = new ArrayList<String[]>();
			try (InputStream in = c.getResourceAsStream(data))
			{
				if (in == null)
				{
					throw new IllegalStateException("Missing " + data);
				}
				BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				int n = 0;
				for (String line; (line = r.readLine()) != null;)
				{
					n++;
					if (line.trim().length() == 0 || line.trim().startsWith("#"))
					{
						continue;
					}
					String[] f = line.split("\\|", -1);
					boolean ok = (f[0].equals("action") && f.length == 6) || (f[0].equals("flow") && f.length == flowFields);
					if (!ok)
					{
						throw new IllegalStateException(data + ":" + n + ": malformed line");
					}
					rows.add(f);
				}
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Unable to read " + data + ": " + e);
			}
			ROWS.put(c, rows);
		}
		return rows;
	}
}
