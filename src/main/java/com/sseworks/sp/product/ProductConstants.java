package com.sseworks.sp.product;

/**
 * The client's own version strings: the release (major.minor.patch; the TAS release it is built
 * for is its major.minor) and the build, taken from the jar manifest (Implementation-Version),
 * "??" when the classes do not run from a jar that names one.
 */
public final class ProductConstants
{
	public static final String VERSION = "1.0.0";

	private static final ProductConstants INSTANCE = new ProductConstants();

	private final String buildVersion;

	private ProductConstants()
	{
		Package p = ProductConstants.class.getPackage();
		String v = p == null ? null : p.getImplementationVersion();
		buildVersion = v == null || v.length() == 0 ? "??" : v;
	}

	public static ProductConstants Instance()
	{
		return INSTANCE;
	}

	public String getFullVersion()
	{
		return VERSION;
	}

	public String getBuildVersion()
	{
		return buildVersion;
	}
}
