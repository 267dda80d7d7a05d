package com.sseworks.sp.product.coast.comm.xml.system;

/** Test server process limits. */
public final class TsLicenseInfo
{
	/** Highest process index without a multi-process licence: one process, index 0. */
	private static final int BASE_MAX_PROCESS_INDEX = 0;

	private TsLicenseInfo()
	{
	}

	/** The highest process index a test server supports; indexes run from 0 up to it. */
	public static int GetMaxTsProcessesSupported()
	{
		return BASE_MAX_PROCESS_INDEX;
	}
}
