package com.sseworks.sp.product.coast.comm.xml.resources.simnovator;

import com.sseworks.sp.product.coast.comm.xml.external.devices.SimnovatorRequest;

/** Deletes a Simnovator device (PRODUCT 0,81) given by setInfo. */
public class DeleteSimnovatorRequest extends SimnovatorRequest
{
	public DeleteSimnovatorRequest()
	{
	}
}
