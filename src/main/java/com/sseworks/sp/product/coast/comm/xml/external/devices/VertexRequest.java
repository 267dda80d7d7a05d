package com.sseworks.sp.product.coast.comm.xml.external.devices;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** Adds (PRODUCT 0,84) or modifies (0,85) a Vertex device on the TAS. */
public class VertexRequest extends XmlMessage
{
	protected VertexInfo info;

	public VertexRequest()
	{
	}

	public void setInfo(VertexInfo i)
	{
		info = i;
	}
}
