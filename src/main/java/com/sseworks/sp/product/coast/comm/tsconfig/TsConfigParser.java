package com.sseworks.sp.product.coast.comm.tsconfig;

import com.sseworks.sp.comm.xml.system.XmlMessage;
import com.sseworks.sp.common.TclObjectAccess;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Reads the configuration data of a test server (as TsConfigBuilder writes it) into a TsConfig. */
public final class TsConfigParser
{
	private TsConfigParser()
	{
	}

	/** Settings the configuration has no field for are listed in errors; bad data throws. */
	public static TsConfig parse(String configData, StringBuilder errors) throws Exception
	{
		if (configData == null || configData.trim().length() == 0)
		{
			throw new IllegalArgumentException("No configuration data");
		}
		Element root = XmlMessage.ParseDocument(configData).getDocumentElement();
		String tag = root.getTagName();
		if (!tag.equals(TsConfig.class.getSimpleName()) && !tag.equals(TestServerConfig.class.getSimpleName()))
		{
			throw new IllegalArgumentException("Not a test server configuration: " + tag);
		}
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && TclObjectAccess.FindField(TsConfig.class, n.getNodeName()) == null)
			{
				errors.append("Unknown setting: ").append(n.getNodeName()).append('\n');
			}
		}
		TsConfig ts = new TsConfig();
		XmlMessage.ReadFields(ts, root);
		ts.normalize();
		if (ts.ipSec != null && ts.ipSec.length() > 0)
		{
			TestServerConfig.setIpSecAttribute(ts.ipSec);
		}
		return ts;
	}
}
