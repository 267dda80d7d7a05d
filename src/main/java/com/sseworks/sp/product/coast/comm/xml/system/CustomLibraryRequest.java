package com.sseworks.sp.product.coast.comm.xml.system;

import java.util.ArrayList;
import java.util.List;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** A custom-library operation: an operation marker entry followed by the library concerned. */
public class CustomLibraryRequest extends XmlMessage
{
	private List<LibraryInfo> libraries = new ArrayList<LibraryInfo>();

	public CustomLibraryRequest()
	{
	}

	public List<LibraryInfo> getLibraries()
	{
		return libraries;
	}
}
