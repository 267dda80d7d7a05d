package com.sseworks.sp.product.coast.comm.xml.system;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/**
 * A library: system (Basic -3, Global -1, Extended -2), custom (id <= -5) or user (the user id),
 * or a sub-library of one of them; rules are the groups that may write to it ("all", "" or null).
 */
public class LibraryInfo extends XmlMessage
{
	private static final int MAX_NAME = 64;

	public static final LibraryInfo[] SYS_LIBRARIES = {
		new LibraryInfo(-3, "Basic", ""),
		new LibraryInfo(-1, "Global", "all"),
		new LibraryInfo(-2, "Extended", "")
	};

	private int id;
	private String name = "";
	private String subLibraryName = "";
	private String rules;

	public LibraryInfo()
	{
	}

	public LibraryInfo(LibraryInfo other)
	{
		this.id = other.id;
		this.name = other.name;
		this.subLibraryName = other.subLibraryName;
		this.rules = other.rules;
	}

	public LibraryInfo(int id, String name, String writeableGroups)
	{
		this.id = id;
		this.name = name;
		this.rules = writeableGroups;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/** The sub-library part of "library/sub"; "" for a top-level library. */
	public String getSubLibraryName()
	{
		return subLibraryName == null ? "" : subLibraryName;
	}

	public String getRules()
	{
		return rules;
	}

	/** null if name can name a library, otherwise why not. */
	public static String ValidateName(String name)
	{
		if (name == null || name.trim().length() == 0)
		{
			return "No library name entered";
		}
		if (!name.equals(name.trim()))
		{
			return "Library name cannot begin or end with spaces";
		}
		if (name.length() > MAX_NAME)
		{
			return "Library name cannot be longer than " + MAX_NAME + " characters";
		}
		for (char c : name.toCharArray())
		{
			if (c == '/' || c == '\\' || Character.isISOControl(c))
			{
				return "Library name cannot contain '/', '\\' or control characters";
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return getSubLibraryName().length() == 0 ? name : name + "/" + subLibraryName;
	}
}
