package com.sseworks.sp.product.coast.comm;

import java.util.Vector;

import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.xml.system.RepositoryItemInfo;

import tcl.lang.TclException;
import tcl.lang.TclObject;

/** The Tcl attributes a library item takes from its repository item: Name, Library, Description, Keywords. */
public final class ItemAttributes
{
	private ItemAttributes()
	{
	}

	/** The attribute among names that key names, as a name/value pair, or null when it names none. */
	public static TclObject Get(RepositoryItemInfo info, String[] names, String key) throws TclException
	{
		String a = Find(names, key);
		if (a == null)
		{
			return null;
		}
		switch (a)
		{
			case "Name": return TclUtil.CreatePair(a, info.getName() == null ? "" : info.getName());
			case "Library": return TclUtil.CreatePair(a, info.getUid());
			case "Description": return TclUtil.CreatePair(a, info.getDescription() == null ? "" : info.getDescription());
			default: return TclUtil.CreatePair(a, info.getKeywordsAsString());
		}
	}

	/** Sets the attribute among names that key names, once the value is valid; false when it names none. */
	public static boolean Set(RepositoryItemInfo info, String[] names, String key, TclObject value) throws TclException
	{
		String a = Find(names, key);
		if (a == null)
		{
			return false;
		}
		String v = value.toString();
		String err = null;
		switch (a)
		{
			case "Name":
				if ((err = RepositoryItemInfo.IsValidName(v)) == null) { info.setName(v); }
				break;
			case "Library":
				info.setUid(TclUtil.ParseInt(value));
				break;
			case "Description":
				if ((err = RepositoryItemInfo.IsValidDescription(v)) == null) { info.setDescription(v); }
				break;
			default:
				Vector<String> keywords = new Vector<String>();
				for (String k : v.trim().split(" +"))
				{
					if (k.length() > 0) { keywords.add(k); }
				}
				if ((err = RepositoryItemInfo.IsValidKeywords(keywords)) == null) { info.setKeywords(keywords); }
		}
		if (err != null)
		{
			throw TclUtil.GenericException(err);
		}
		return true;
	}

	private static String Find(String[] names, String key)
	{
		for (String a : names)
		{
			if (a.equalsIgnoreCase(key)) { return a; }
		}
		return null;
	}
}
