package com.sseworks.sp.comm.xml.system;

/** Lists the files of a library, under a path and/or matching a name (empty = all). */
public class ListFilesRequest extends XmlMessage
{
	private int libraryId;
	private String path = "";
	private String name = "";

	public ListFilesRequest()
	{
	}

	public void setLibraryId(int libraryId)
	{
		this.libraryId = libraryId;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
