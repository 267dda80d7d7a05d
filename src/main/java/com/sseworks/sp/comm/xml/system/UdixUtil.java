package com.sseworks.sp.comm.xml.system;

/** Repository item names as written inside a double-quoted Tcl word. */
public final class UdixUtil
{
	private UdixUtil()
	{
	}

	/** The name with the characters Tcl substitutes inside "..." escaped, so it reads back unchanged. */
	public static String toUdixName(String name)
	{
		if (name == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(name.length() + 8);
		for (char c : name.toCharArray())
		{
			switch (c)
			{
				case '\\': case '"': case '$': case '[': case ']': case '{': case '}':
					sb.append('\\').append(c);
					break;
				case '\n':
					sb.append("\\n");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
