package com.sseworks.sp.product.coast.comm.xml.external.devices;

/** A Vertex device registered on the TAS: its id, name, address and port. */
public class VertexInfo extends ExternalDeviceInfo
{
	public VertexInfo()
	{
	}

	public void copyFrom(VertexInfo o)
	{
		super.copyFrom(o);
	}
}
