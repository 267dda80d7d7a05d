package com.sseworks.sp.comm.xml.system;

/** Modifies libraries; the parameters are the XML of the library list. */
public class ModifyLibraryRequest extends XmlMessage
{
	private String params;

	public ModifyLibraryRequest()
	{
	}

	public void setParams(String params)
	{
		this.params = params;
	}
}
