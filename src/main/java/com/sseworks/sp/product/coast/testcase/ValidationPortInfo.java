package com.sseworks.sp.product.coast.testcase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** A port a test case validates IEs on: the Ethernet port and the IE protocols checked there. */
public class ValidationPortInfo
{
	public final Optional<String> ethPort;
	public final Optional<List<String>> ieProtocols;

	public ValidationPortInfo(String ethPort, List<String> ieProtocols)
	{
		this.ethPort = Optional.of(ethPort);
		this.ieProtocols = Optional.of(new ArrayList<String>(ieProtocols));
	}
}
