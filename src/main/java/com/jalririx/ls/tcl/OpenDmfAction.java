package com.jalririx.ls.tcl;

import com.sseworks.sp.product.coast.client.RepositoryClient;
import com.sseworks.sp.product.coast.comm.tcprofile.DmfData;
import com.sseworks.sp.product.coast.comm.tcprofile.DmfParser;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;

/**
 * Opens the DMF of a library by name. open returns it, or null with error set.
 */
public class OpenDmfAction extends OpenItemAction<DmfData>
{
	public OpenDmfAction(LibraryInfo lib, String name)
	{
		super("OpenDmfAction", "ODA", "DMF", RepositoryClient.TYPE_DMF, lib, name);
	}

	@Override
	protected DmfData read(String xml)
	{
		DmfParser parser = new DmfParser();
		DmfData result = parser.parse(xml);
		if (result == null)
		{
			error = "Error parsing DMF: " + parser.getError();
		}
		return result;
	}
}
