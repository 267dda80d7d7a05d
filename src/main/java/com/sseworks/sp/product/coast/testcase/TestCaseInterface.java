package com.sseworks.sp.product.coast.testcase;

import java.util.Map;

/** A test case made by its launcher for one test server, as far as the client validates it. */
public interface TestCaseInterface
{
	/** Appends the problems found to messages; true when the test case needs user intervention. */
	boolean Validate(Map<String, String> params, StringBuffer messages);
}
