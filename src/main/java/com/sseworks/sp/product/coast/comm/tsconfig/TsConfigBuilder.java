package com.sseworks.sp.product.coast.comm.tsconfig;

/** Writes a test server configuration as the configuration data TsConfigParser reads. */
public final class TsConfigBuilder
{
	private TsConfigBuilder()
	{
	}

	public static String build(TestServerConfig c)
	{
		c.normalize();
		return c.toXml(false);
	}
}
