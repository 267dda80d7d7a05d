package com.sseworks.sp.comm.xml.system;

/** Deletes a test data file from a library. */
public class DeleteTdfRequest extends XmlMessage
{
	private int libraryId;
	private String name;

	public DeleteTdfRequest()
	{
	}

	public void setLibraryId(int libraryId)
	{
		this.libraryId = libraryId;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
