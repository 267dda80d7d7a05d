/*
 * OutputStream that copies each write to standard output while stdOutOn is set, and to a tee
 * stream while one is attached. The two targets are checked independently, so with neither set the
 * bytes are dropped. setTeeOutput flushes and closes any previous tee before installing the new
 * one.
 */
package com.jalririx.ls.tcl;

import java.io.IOException;
import java.io.OutputStream;

class StdOutTeeAbleOutputStream extends OutputStream
{
	private OutputStream teeOutput = null;
	String teeName = null;
	boolean stdOutOn;

	public void setStdOutStreamOn(boolean on)
	{
		this.stdOutOn = on;
	}

	/**
	 * Failures while closing the old tee are swallowed so the swap itself never throws. Passing
	 * null closes the current tee and stops the copying, and teePath is only recorded.
	 */
	public void setTeeOutput(OutputStream out, String teePath)
	{
		if (teeOutput != null)
		{
			try
			{
				teeOutput.flush();
				teeOutput.close();
			}
			catch (Exception e)
			{
			}
		}
		teeOutput = out;
		teeName = teePath;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		if (stdOutOn)
		{
			System.out.write(b, off, len);
		}
		if (teeOutput != null)
		{
			teeOutput.write(b, off, len);
		}
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		if (stdOutOn)
		{
			System.out.write(b);
		}
		if (teeOutput != null)
		{
			teeOutput.write(b);
		}
	}

	@Override
	public void write(int b) throws IOException
	{
		if (stdOutOn)
		{
			System.out.write(b);
		}
		if (teeOutput != null)
		{
			teeOutput.write(b);
		}
	}

	@Override
	public void close() throws IOException
	{
		// close flushes both targets but closes only the tee, leaving System.out open.
		flush();
		if (teeOutput != null)
		{
			teeOutput.close();
		}
	}

	@Override
	public void flush() throws IOException
	{
		if (stdOutOn)
		{
			System.out.flush();
		}
		if (teeOutput != null)
		{
			teeOutput.flush();
		}
	}
}
