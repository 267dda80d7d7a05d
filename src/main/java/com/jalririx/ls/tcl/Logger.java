package com.jalririx.ls.tcl;

import java.util.ArrayList;
import java.util.List;

/**
 * Run log of one test session: lines are appended as notifications arrive; getAll returns them
 * all and getUnviewed those not returned by getUnviewed before.
 */
public class Logger
{
	private final List<String> lines = new ArrayList<>();
	private int viewed = 0;

	public synchronized void addLine(String line)
	{
		lines.add(line);
	}

	public synchronized String getAll()
	{
		return join(0);
	}

	public synchronized String getUnviewed()
	{
		String s = join(viewed);
		viewed = lines.size();
		return s;
	}

	private String join(int from)
	{
		StringBuilder s = new StringBuilder();
		for (int i = from; i < lines.size(); i++)
		{
			s.append(lines.get(i)).append("\n");
		}
		return s.toString();
	}
}
