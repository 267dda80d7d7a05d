package com.sseworks.sp.product.coast.comm.xml.topology.vertex;

import com.sseworks.sp.product.coast.comm.xml.external.devices.VertexRequest;

/** Deletes a Vertex device (PRODUCT 0,86) given by setInfo. */
public class DeleteVertexRequest extends VertexRequest
{
	public DeleteVertexRequest()
	{
	}
}
