package com.sseworks.sp.product.coast.comm.xml.system;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.sseworks.sp.comm.xml.system.UdixUtil;
import com.sseworks.sp.comm.xml.system.XmlMessage;
import com.sseworks.sp.product.coast.comm.csv.CsvCriterion;
import com.sseworks.sp.product.coast.comm.ueinfo.UeCriterion;
import com.sseworks.sp.product.coast.testcase.LauncherInterface;
import com.sseworks.sp.product.coast.testcase.P_TestNode;
import com.sseworks.sp.product.coast.testcase.P_WirelessNode;

import tcl.lang.TclException;

/**
 * A test case: its type, its library item (library and name), the item it was derived from (root),
 * its P2 parameters (the inherited parameter map) and its criteria; plus the run state the session
 * updates and the launcher of its type.
 */
public class ScriptInfo extends ParametersHandle
{
	private String type = "";
	private RepositoryItemInfo repositoryItem = new RepositoryItemInfo(3);
	private int rootRepository = -3;
	private String rootName = "";
	/** 4: the test case's type is not available. */
	private int code;
	private List<UeCriterion> criteria = new ArrayList<UeCriterion>();
	private List<CsvCriterion> csvCriteria = new ArrayList<CsvCriterion>();
	private UeInfoItemsConfig ueInfoItemsConfig = new UeInfoItemsConfig();

	public transient int progress;
	public transient String progressMessage = "";
	public transient String state;
	public transient UeCriterion.UeCriterionStatus pfStatus;
	public transient CsvCriterion.CsvCriterionStatus csvStatus;
	private transient LauncherInterface launcher;

	/** UE info monitoring/reporting settings: how many UEs and which info items. */
	public static class UeInfoItemsConfig extends XmlMessage
	{
		private static final int MAX_UES = 100;

		public int maxUes;
		public List<String> items = new ArrayList<String>();

		public UeInfoItemsConfig()
		{
		}

		/** null if valid, otherwise the error. */
		public String validate()
		{
			if (maxUes < 0 || maxUes > MAX_UES)
			{
				return "MaxUes must be >= 0 and <= " + MAX_UES;
			}
			if (maxUes > 0 && items.isEmpty())
			{
				return "No UE Info items selected for " + maxUes + " UE(s)";
			}
			return null;
		}
	}

	public ScriptInfo()
	{
	}

	public String getType()
	{
		return type;
	}

	public String getName()
	{
		return repositoryItem.getName();
	}

	public int getCode()
	{
		return code;
	}

	public RepositoryItemInfo getRepositoryItem()
	{
		return repositoryItem;
	}

	/** The library id of the test case. */
	public int getRepository()
	{
		return repositoryItem.getUid();
	}

	/** The library of the test case it derives from. */
	public int getRootRepository()
	{
		return rootRepository;
	}

	public void setRootRepository(int id)
	{
		this.rootRepository = id;
	}

	/** The name of the test case it derives from (its own name when it is a root). */
	public String getRootName()
	{
		return rootName == null || rootName.length() == 0 ? getName() : rootName;
	}

	/** The P2 parameters: name → value (a String or a P_* parameter object). */
	public Map<String, String> getP2Parameters()
	{
		return variables;
	}

	public LauncherInterface getLauncher()
	{
		return launcher;
	}

	public void setLauncher(LauncherInterface launcher)
	{
		this.launcher = launcher;
	}

	public List<UeCriterion> getCriteria()
	{
		return criteria;
	}

	public List<CsvCriterion> getCsvCriteria()
	{
		return csvCriteria;
	}

	public UeInfoItemsConfig getUeInfoItemsConfig()
	{
		return ueInfoItemsConfig;
	}

	/** The eth interfaces the test nodes use; withForced adds the eths nodes are forced onto. */
	public Collection<String> getUsedEths(boolean withForced)
	{
		return usedInterfaces("eth", withForced);
	}

	/** The WLAN interfaces the test nodes use; withForced adds the interfaces nodes are forced onto. */
	public Collection<String> getUsedWlans(boolean withForced)
	{
		return usedInterfaces("wlan", withForced);
	}

	public Collection<String> getUsedWwans()
	{
		return usedInterfaces("wwan", false);
	}

	/** The WLANs named by the wireless-node parameters. */
	public String[] getAssociatedWlans()
	{
		TreeSet<String> s = new TreeSet<String>();
		for (Object v : ((Map<?, ?>) variables).values())
		{
			if (v instanceof P_WirelessNode && ((P_WirelessNode) v).name != null && ((P_WirelessNode) v).name.length() > 0)
			{
				s.add(((P_WirelessNode) v).name);
			}
		}
		return s.toArray(new String[0]);
	}

	/** The test nodes' interfaces named prefix..., with the interfaces they are forced onto when withForced. */
	private Collection<String> usedInterfaces(String prefix, boolean withForced)
	{
		TreeSet<String> s = new TreeSet<String>();
		for (Object v : ((Map<?, ?>) variables).values())
		{
			if (v instanceof P_TestNode)
			{
				addIf(s, ((P_TestNode) v).nodeInterface, prefix);
				if (withForced)
				{
					addIf(s, ((P_TestNode) v).forcedEthInterface, prefix);
				}
			}
		}
		return s;
	}

	private static void addIf(Collection<String> s, String iface, String prefix)
	{
		if (iface != null && iface.toLowerCase().startsWith(prefix))
		{
			s.add(iface);
		}
	}

	/**
	 * Appends the ls::config lines that set this test case's parameters on handle: String values
	 * directly, the simple fields of object values through the parameter's child handle. reportIds
	 * (statistic id → report and label) is listed first as comments.
	 */
	public void dumpTclConfig(String handle, StringBuilder out, Map<String, String> reportIds) throws TclException
	{
		if (reportIds != null && !reportIds.isEmpty())
		{
			out.append("# Report ids of this test case:\n");
			for (Map.Entry<String, String> e : reportIds.entrySet())
			{
				out.append("#   ").append(e.getKey()).append(" = ").append(e.getValue()).append("\n");
			}
		}
		for (String k : variables.keySet())
		{
			Object v = valueOf(k);
			boolean ownName = FindField(getClass(), k) != null;
			if (v == null)
			{
				continue;
			}
			if (v instanceof String)
			{
				if (ownName)
				{
					out.append("ls::config ").append(handle).append(".").append(k).append(" -Value \"");
				}
				else
				{
					out.append("ls::config ").append(handle).append(" -").append(k).append(" \"");
				}
				out.append(UdixUtil.toUdixName((String) v)).append("\"\n");
				continue;
			}
			StringBuilder attrs = new StringBuilder();
			for (Field f : TestCaseParams.ValueFields(v))
			{
				Object fv;
				try
				{
					fv = f.get(v);
				}
				catch (IllegalAccessException e)
				{
					continue;
				}
				if (fv != null)
				{
					attrs.append(" -").append(TestCaseParams.Display(f.getName())).append(" \"")
						.append(UdixUtil.toUdixName(fv.toString())).append("\"");
				}
			}
			if (attrs.length() > 0)
			{
				out.append("ls::config ").append(handle).append(".").append(k).append(attrs).append("\n");
			}
			else
			{
				out.append("# ").append(k).append(" (").append(TestCaseParams.ClassName(v)).append(") is kept as retrieved\n");
			}
		}
	}

	@Override
	public String toString()
	{
		return type + ":" + getName();
	}
}
