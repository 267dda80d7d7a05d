package com.sseworks.sp.product.coast.client;

import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;

/**
 * The marker entries put first in a custom-library request (PRODUCT 0,33): they tell the TAS
 * whether the library after them is to be added, modified or deleted.
 */
public final class ClientConstants
{
	public static final LibraryInfo ADD_LIBRARY_ENTRY = new LibraryInfo(0, "Add", null);
	public static final LibraryInfo MODIFY_LIBRARY_ENTRY = new LibraryInfo(0, "Modify", null);
	public static final LibraryInfo DELETE_LIBRARY_ENTRY = new LibraryInfo(0, "Delete", null);

	private ClientConstants()
	{
	}
}
