package com.sseworks.sp.comm.xml.system;

/** An (id, name) pair: a test server's identity, or any named code. */
public class TsIdentity extends XmlMessage
{
	private int id;
	private String name;

	private TsIdentity()
	{
	}

	public TsIdentity(int id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/** The entry whose name (without regard to case) or id matches s; null if none. */
	public static TsIdentity findByName(TsIdentity[] table, String s)
	{
		if (table == null || s == null)
		{
			return null;
		}
		String t = s.trim();
		for (TsIdentity i : table)
		{
			if (i != null && i.name != null && i.name.equalsIgnoreCase(t)) { return i; }
		}
		for (TsIdentity i : table)
		{
			if (i != null && String.valueOf(i.id).equals(t)) { return i; }
		}
		return null;
	}

	@Override
	public String toString()
	{
		return name + "(" + id + ")";
	}
}
