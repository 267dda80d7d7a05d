package com.sseworks.sp.product.coast.comm.tcprofile;

/** Rules of the ULP (user plane location) DMF settings. */
public class UlpSupport
{
	/** Whether the primary ULP settings call for the extra settings block (ULP 2.0 and later). */
	public static boolean needsExtraSettings(DmfData.Settings ulpSettings)
	{
		return ulpSettings instanceof DmfData.UlpSettings && !"1.0".equals(((DmfData.UlpSettings) ulpSettings).version);
	}
}
