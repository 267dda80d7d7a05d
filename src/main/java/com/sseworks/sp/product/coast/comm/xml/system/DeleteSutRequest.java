package com.sseworks.sp.product.coast.comm.xml.system;

/** Deletes a SUT (PRODUCT 0,8): the caller fills in the id and name of getSut(). */
public class DeleteSutRequest extends SutRequest
{
	public DeleteSutRequest()
	{
		info = new SutInfo();
	}

	public SutInfo getSut()
	{
		return info;
	}
}
