package com.sseworks.sp.product.coast.comm.tsconfig;

import com.sseworks.sp.comm.xml.system.XmlMessage;
import com.sseworks.sp.common.AttributeKey;
import com.sseworks.sp.common.TclUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * The editable configuration of one test server; in Tcl each String array is a list and each row
 * list a list of lists. Cells: managementFields 0 name, 1 IP, 2 mask, 3 gateway, 4 IPv6 address,
 * 5 pool IP, 6 # pool IPs, 7 IPv6 autoconfig, 8 IPv6 prefix, 9 IPv6 address 2, 10 IPv6 gateway,
 * 11 MTU, 12 status; localInterfaceFields 0 IPv4 pool start, 1 # IPv4, 2 IPv6 pool start, 3 # IPv6;
 * interfaceList 0 name, 1 base, 2 mask, 3 pool start, 4 # IPs, 5 enabled, 6 configured, 7 status,
 * 8 error; portList 0 name, 1 hybrid, 2 speed, 3 duplex, 4 MTU, 5 MAC, 6 hybrid type;
 * staticRoutes 0 destination, 1 mask, 2 gateway.
 */
public class TestServerConfig extends XmlMessage
{
	public static final String[] VALID_IPSEC_VALUES = { "disabled", "enabled" };
	public static final String[] TIME_SYNC_PROTOCOLS = { "ntp", "ptp" };
	public static final String[] PTP_TRANSPORT_MODES = { "ethernet", "ipv4" };
	public static final String[] PTP_IP_MODES = { "multicast", "unicast" };

	static final int MANAGEMENT_WIDTH = 13;
	static final int LOCAL_INTERFACE_WIDTH = 4;
	static final int NTP_WIDTH = 3;
	static final int INTERFACE_WIDTH = 9;
	static final int PORT_WIDTH = 7;
	static final int ROUTE_WIDTH = 3;

	/** The IPSec attribute of the last configuration read from a test server, or null. */
	private static volatile String ipSecAttribute;

	public int id = -1;
	public String name = "";
	public String type = "standard";
	public String platform = "OS";
	public String ipSec = "";
	public String[] managementFields = Row(MANAGEMENT_WIDTH);
	public String[] localInterfaceFields = Row(LOCAL_INTERFACE_WIDTH);
	public ArrayList<String[]> interfaceList = new ArrayList<String[]>();
	public ArrayList<String[]> portList = new ArrayList<String[]>();
	public ArrayList<String[]> staticRoutes = new ArrayList<String[]>();
	public String timeSyncProtocol = "ntp";
	public String ptpTransportMode = "ethernet";
	public String ptpIpMode = "multicast";
	public String ptpMasterIp = "";
	public String[] ntpIps = Row(NTP_WIDTH);

	public TestServerConfig()
	{
		super();
	}

	static String[] Row(int width)
	{
		String[] r = new String[width];
		java.util.Arrays.fill(r, "");
		return r;
	}

	/** A copy of r at least width wide, with null cells made empty. */
	static String[] Pad(String[] r, int width)
	{
		String[] p = Row(Math.max(width, r == null ? 0 : r.length));
		for (int i = 0; r != null && i < r.length; i++)
		{
			p[i] = r[i] == null ? "" : r[i];
		}
		return p;
	}

	public static String getIpSecAttribute()
	{
		return ipSecAttribute;
	}

	static void setIpSecAttribute(String value)
	{
		ipSecAttribute = value;
	}

	public String getType()
	{
		return type;
	}

	public String getPlatform()
	{
		return platform;
	}

	public String[] getManagementFields()
	{
		return managementFields;
	}

	public void setManagementFields(String[] f)
	{
		managementFields = Pad(f, MANAGEMENT_WIDTH);
	}

	public String[] getLocalInterfaceFields()
	{
		return localInterfaceFields;
	}

	public ArrayList<String[]> getInterfaceList()
	{
		return interfaceList;
	}

	public ArrayList<String[]> getPortList()
	{
		return portList;
	}

	public ArrayList<String[]> getStaticRoutes()
	{
		return staticRoutes;
	}

	public void setStaticRoutes(ArrayList<String[]> r)
	{
		staticRoutes = r;
	}

	public String getTimeSyncProtocol()
	{
		return timeSyncProtocol;
	}

	public String getPtpTransportMode()
	{
		return ptpTransportMode;
	}

	public String getPtpIpMode()
	{
		return ptpIpMode;
	}

	public String getPtpMasterIp()
	{
		return ptpMasterIp;
	}

	public String[] getNtpIps()
	{
		return ntpIps;
	}

	/** Makes every field group and row at least as wide as the readers index, nulls empty. */
	void normalize()
	{
		managementFields = Pad(managementFields, MANAGEMENT_WIDTH);
		localInterfaceFields = Pad(localInterfaceFields, LOCAL_INTERFACE_WIDTH);
		ntpIps = Pad(ntpIps, NTP_WIDTH);
		interfaceList = PadRows(interfaceList, INTERFACE_WIDTH);
		portList = PadRows(portList, PORT_WIDTH);
		staticRoutes = PadRows(staticRoutes, ROUTE_WIDTH);
	}

	static ArrayList<String[]> PadRows(List<String[]> rows, int width)
	{
		ArrayList<String[]> l = new ArrayList<String[]>();
		for (int i = 0; rows != null && i < rows.size(); i++)
		{
			l.add(Pad(rows.get(i), width));
		}
		return l;
	}

	/** The row width of a row-list field, or 0 when the field is not one. */
	private static int RowWidth(Field f)
	{
		switch (f.getName())
		{
			case "interfaceList": return INTERFACE_WIDTH;
			case "portList": return PORT_WIDTH;
			case "staticRoutes": return ROUTE_WIDTH;
			default: return 0;
		}
	}

	@Override
	public TclObject getAllAttributes() throws TclException
	{
		TclObject all = super.getAllAttributes();
		for (String rows : new String[] { "InterfaceList", "PortList", "StaticRoutes" })
		{
			TclList.append(null, all, getAttribute(new AttributeKey(rows, -1)));
		}
		return all;
	}

	@Override
	@SuppressWarnings("unchecked")
	public TclObject getAttribute(AttributeKey key) throws TclException
	{
		Field f = FindField(getClass(), key.name);
		if (f == null || RowWidth(f) == 0)
		{
			return super.getAttribute(key);
		}
		TclObject list = TclList.newInstance();
		for (String[] row : (List<String[]>) fieldValue(f))
		{
			TclObject r = TclList.newInstance();
			for (String cell : row)
			{
				TclList.append(null, r, TclString.newInstance(cell == null ? "" : cell));
			}
			TclList.append(null, list, r);
		}
		return TclUtil.CreatePair(Character.toUpperCase(f.getName().charAt(0)) + f.getName().substring(1), list);
	}

	@Override
	public void setAttribute(AttributeKey key, TclObject value) throws TclException
	{
		Field f = FindField(getClass(), key.name);
		if (f == null || (f.getType() != String[].class && RowWidth(f) == 0))
		{
			super.setAttribute(key, value);
			return;
		}
		Object v;
		if (f.getType() == String[].class)
		{
			v = Pad(Cells(value), ((String[]) fieldValue(f)).length);
		}
		else
		{
			ArrayList<String[]> rows = new ArrayList<String[]>();
			for (TclObject row : TclList.getElements(null, value))
			{
				rows.add(Pad(Cells(row), RowWidth(f)));
			}
			v = rows;
		}
		try
		{
			f.set(this, v);
		}
		catch (IllegalAccessException e)
		{
			throw TclUtil.GenericException("Invalid value for " + key.name + ": " + value);
		}
	}

	/** The elements of a Tcl list as strings. */
	private static String[] Cells(TclObject list) throws TclException
	{
		TclObject[] c = TclList.getElements(null, list);
		String[] cells = new String[c.length];
		for (int i = 0; i < cells.length; i++)
		{
			cells[i] = c[i].toString();
		}
		return cells;
	}

	private Object fieldValue(Field f)
	{
		try
		{
			return f.get(this);
		}
		catch (IllegalAccessException e)
		{
			return null;
		}
	}
}
