/*
 * Describes one library item and checks whether its name, description and keywords may be saved.
 * validate runs the three static checks in that order and returns the first error, so a bad name
 * hides any description or keyword error. The static checks also work on their own, on raw input.
 */
package com.sseworks.sp.product.coast.comm.xml.system;

import java.util.Date;
import java.util.Vector;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** A library item: type (0 session, 2 msgeditor, 3 testcase, 4 dmf, 7 tdf), library id (uid), name, description, keywords. */
public class RepositoryItemInfo extends XmlMessage
{
	private static final int MAX_NAME = 64;
	private static final int MAX_DESCRIPTION = 256;
	private static final int MAX_KEYWORD = 32;
	private static final int MAX_KEYWORDS = 16;
	/**
	 * Characters refused in item names; control characters are refused as well.
	 */
	private static final String BAD_NAME_CHARS = "\\/:*?\"<>|";

	private int type;
	private int uid;
	private String name = "";
	private String description = "";
	private Vector<String> keywords = new Vector<String>();
	/** Time of the last save, ms since the epoch. */
	private long saveLevel;
	/**
	 * A new item starts at version 1.0.
	 */
	private Version version = new Version();

	/** The item's version, shown as major.minor. */
	public static class Version
	{
		private int major = 1;
		private int minor;

		private Version()
		{
		}

		@Override
		public String toString()
		{
			return major + "." + minor;
		}
	}

	private RepositoryItemInfo()
	{
	}

	public RepositoryItemInfo(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public int getUid()
	{
		return uid;
	}

	public void setUid(int uid)
	{
		this.uid = uid;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setKeywords(Vector<String> keywords)
	{
		// null becomes an empty vector, so getKeywordsAsString gives "" rather than failing.
		this.keywords = keywords == null ? new Vector<String>() : keywords;
	}

	public String getKeywordsAsString()
	{
		// Keywords are joined with single spaces, e.g. ["lte", "load"] gives "lte load"; validated
		// keywords hold no spaces, so splitting on spaces restores them.
		return String.join(" ", keywords);
	}

	public Date getSaveLevelAsDate()
	{
		// An item never saved has saveLevel 0, which gives the epoch.
		return new Date(saveLevel);
	}

	public Version getVersion()
	{
		return version;
	}

	/** null if the item can be saved, otherwise why not ("No name entered" when only the name is missing). */
	public String validate()
	{
		String err;
		if ((err = IsValidName(name)) != null) { return err; }
		if ((err = IsValidDescription(description)) != null) { return err; }
		return IsValidKeywords(keywords);
	}

	public static String IsValidName(String n)
	{
		// A name of only spaces counts as no name, which is why this test comes before the spaces
		// rule.
		if (n == null || n.trim().length() == 0)
		{
			return "No name entered";
		}
		if (!n.equals(n.trim()))
		{
			return "Name cannot begin or end with spaces";
		}
		if (n.length() > MAX_NAME)
		{
			return "Name cannot be longer than " + MAX_NAME + " characters";
		}
		for (char c : n.toCharArray())
		{
			if (BAD_NAME_CHARS.indexOf(c) >= 0 || Character.isISOControl(c))
			{
				return "Name cannot contain any of " + BAD_NAME_CHARS + " or control characters";
			}
		}
		return null;
	}

	public static String IsValidDescription(String d)
	{
		// A null description is accepted.
		if (d != null && d.length() > MAX_DESCRIPTION)
		{
			return "Description cannot be longer than " + MAX_DESCRIPTION + " characters";
		}
		return null;
	}

	public static String IsValidKeywords(Vector<String> k)
	{
		// A null keyword list is accepted.
		if (k == null)
		{
			return null;
		}
		// The count is checked before the words: 17 keywords fail here even if each one is valid.
		if (k.size() > MAX_KEYWORDS)
		{
			return "No more than " + MAX_KEYWORDS + " keywords are allowed";
		}
		for (String s : k)
		{
			// An empty or spaced keyword fails before its length is checked.
			if (s == null || s.length() == 0 || s.indexOf(' ') >= 0)
			{
				return "Keywords must be single words";
			}
			if (s.length() > MAX_KEYWORD)
			{
				return "Keyword " + s + " is longer than " + MAX_KEYWORD + " characters";
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
