package com.sseworks.sp.common;

import java.math.BigInteger;

/** IPv4/IPv6 literal parsing and checks; ranges are {first, last} as BigInteger (IPv4 mapped to ::ffff:0:0/96). */
public class IpAddressUtil
{
	private static final BigInteger V4_MAPPED = BigInteger.valueOf(0xffffL).shiftLeft(32);

	private IpAddressUtil()
	{
	}

	/** null when host is an IP literal or a host name; else the reason. */
	public static String Validate(String host, boolean allowEmpty)
	{
		if (host == null || host.trim().length() == 0) { return allowEmpty ? null : "Address is empty"; }
		String h = host.trim();
		if (ParseV4(h) != null || ParseV6(h) != null) { return null; }
		String[] labels = h.split("\\.", -1);
		if (labels[labels.length - 1].matches("[0-9]+")) { return "Invalid IPv4 address: " + h; }
		if (h.length() > 253) { return "Host name too long: " + h; }
		for (String l : labels)
		{
			if (!l.matches("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?")) { return "Invalid host name: " + h; }
		}
		return null;
	}

	/** null when addr is an address literal of the given version; else the reason. */
	public static String IsValidAddress(String addr, boolean ipv4, boolean allowEmpty)
	{
		if (addr == null || addr.trim().length() == 0) { return allowEmpty ? null : "address is empty"; }
		String a = addr.trim();
		if (ipv4 ? ParseV4(a) != null : ParseV6(a) != null) { return null; }
		return a + " is not a valid " + (ipv4 ? "IPv4" : "IPv6") + " address";
	}

	public static boolean IsIPv4Address(String addr)
	{
		return addr != null && ParseV4(addr.trim()) != null;
	}

	/** Fills out with the 4 octets of an IPv4 or the 8 groups of an IPv6 literal; false if neither. */
	public static boolean ConvertIP(String addr, int[] out)
	{
		if (addr == null) { return false; }
		int[] v = ParseV4(addr.trim());
		if (v == null) { v = ParseV6(addr.trim()); }
		if (v == null || out == null || out.length < v.length) { return false; }
		System.arraycopy(v, 0, out, 0, v.length);
		return true;
	}

	/** A dotted IPv4 or an IPv6 mask whose one bits are contiguous from the top. */
	public static boolean IsValidMask(String mask)
	{
		return mask != null && MaskPrefix(mask.trim()) >= 0;
	}

	/** "/n" with n from 0 to 32 (IPv4) or 128 (IPv6). */
	public static boolean IsValidCidrMask(String mask, boolean ipv4)
	{
		if (mask == null || !mask.trim().matches("/[0-9]{1,3}")) { return false; }
		int n = Integer.parseInt(mask.trim().substring(1));
		return n <= (ipv4 ? 32 : 128);
	}

	/** null when count addresses from poolStart stay inside poolStart's subnet under mask; else why not. */
	public static String IsValidSubnet(String poolStart, String mask, int count)
	{
		String start = poolStart == null ? "" : poolStart.trim();
		boolean v4 = ParseV4(start) != null;
		if (!v4 && ParseV6(start) == null) { return "Invalid pool address: " + poolStart; }
		int bits = v4 ? 32 : 128;
		int prefix = -1;
		String m = mask == null ? "" : mask.trim();
		if (m.startsWith("/")) { prefix = IsValidCidrMask(m, v4) ? Integer.parseInt(m.substring(1)) : -1; }
		else if (IsIPv4Address(m) == v4) { prefix = MaskPrefix(m); }
		if (prefix < 0) { return "Invalid mask for pool address " + start + ": " + mask; }
		if (count < 0) { return "# of IPs must not be negative"; }
		BigInteger s = Raw(start);
		BigInteger size = BigInteger.ONE.shiftLeft(bits - prefix);
		BigInteger last = s.subtract(s.mod(size)).add(size).subtract(BigInteger.ONE);
		if (s.add(BigInteger.valueOf(count)).subtract(BigInteger.ONE).compareTo(last) > 0)
		{
			return count + " addresses from " + start + " exceed the subnet of mask " + mask;
		}
		return null;
	}

	/** {first, last} of count addresses from start; null if start is no address. */
	public static BigInteger[] GetIpRangeInteger(String start, int count)
	{
		String s = start == null ? "" : start.trim();
		if (ParseV4(s) == null && ParseV6(s) == null) { return null; }
		BigInteger first = ParseV4(s) != null ? V4_MAPPED.or(Raw(s)) : Raw(s);
		return new BigInteger[] { first, first.add(BigInteger.valueOf(count)).subtract(BigInteger.ONE) };
	}

	public static boolean Intersects(BigInteger[] a, BigInteger[] b)
	{
		if (a == null || b == null || a[1].compareTo(a[0]) < 0 || b[1].compareTo(b[0]) < 0) { return false; }
		return a[0].compareTo(b[1]) <= 0 && b[0].compareTo(a[1]) <= 0;
	}

	// ---- parsing

	private static int[] ParseV4(String s)
	{
		String[] p = s.split("\\.", -1);
		if (p.length != 4) { return null; }
		int[] v = new int[4];
		for (int i = 0; i < 4; i++)
		{
			if (!p[i].matches("[0-9]{1,3}")) { return null; }
			v[i] = Integer.parseInt(p[i]);
			if (v[i] > 255) { return null; }
		}
		return v;
	}

	private static int[] ParseV6(String s)
	{
		if (s.indexOf(':') < 0) { return null; }
		int dbl = s.indexOf("::");
		if (dbl >= 0 && s.indexOf("::", dbl + 1) >= 0) { return null; }
		String head = dbl >= 0 ? s.substring(0, dbl) : s;
		String tail = dbl >= 0 ? s.substring(dbl + 2) : "";
		int[] h = Groups(head, dbl < 0);
		int[] t = Groups(tail, true);
		if (h == null || t == null) { return null; }
		if (dbl < 0 ? h.length != 8 : h.length + t.length > 7) { return null; }
		int[] v = new int[8];
		System.arraycopy(h, 0, v, 0, h.length);
		System.arraycopy(t, 0, v, 8 - t.length, t.length);
		return v;
	}

	/** The 16-bit groups of one side of "::"; an IPv4 tail counts as two groups. */
	private static int[] Groups(String s, boolean mayEndWithV4)
	{
		if (s.length() == 0) { return new int[0]; }
		String[] p = s.split(":", -1);
		int n = p.length;
		int[] v4 = null;
		if (mayEndWithV4 && p[n - 1].indexOf('.') >= 0)
		{
			v4 = ParseV4(p[n - 1]);
			if (v4 == null) { return null; }
			n--;
		}
		int[] g = new int[n + (v4 == null ? 0 : 2)];
		for (int i = 0; i < n; i++)
		{
			if (!p[i].matches("[0-9A-Fa-f]{1,4}")) { return null; }
			g[i] = Integer.parseInt(p[i], 16);
		}
		if (v4 != null)
		{
			g[n] = (v4[0] << 8) | v4[1];
			g[n + 1] = (v4[2] << 8) | v4[3];
		}
		return g;
	}

	/** The address as an unsigned number of 32 or 128 bits. */
	private static BigInteger Raw(String s)
	{
		int[] v = ParseV4(s);
		int width = 8;
		if (v == null) { v = ParseV6(s); width = 16; }
		BigInteger r = BigInteger.ZERO;
		for (int x : v) { r = r.shiftLeft(width).or(BigInteger.valueOf(x)); }
		return r;
	}

	/** The prefix length of a mask literal, -1 if it is none or its ones are not contiguous. */
	private static int MaskPrefix(String mask)
	{
		boolean v4 = ParseV4(mask) != null;
		if (!v4 && ParseV6(mask) == null) { return -1; }
		int bits = v4 ? 32 : 128;
		BigInteger m = Raw(mask);
		int prefix = bits - m.not().and(BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE)).bitLength();
		BigInteger expect = BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE.shiftLeft(bits - prefix));
		return m.equals(expect) ? prefix : -1;
	}
}
