package com.sseworks.sp.product.coast.comm.stats;

/** One raw measurement value: a number, or the text the server sent when it is not one. */
public class StatValue
{
	private final String text;
	private final Double number;

	public StatValue(String text)
	{
		this.text = text;
		Double n = null;
		try
		{
			n = Double.valueOf(text.trim());
		}
		catch (NumberFormatException e)
		{
			// not a number: kept as text
		}
		this.number = n;
	}

	public StatValue(double number)
	{
		this.text = null;
		this.number = number;
	}

	public boolean isNumeric()
	{
		return number != null && !number.isNaN();
	}

	public double doubleValue()
	{
		return number == null ? Double.NaN : number;
	}

	/** The text as received; a computed number without a fraction is written as an integer. */
	@Override
	public String toString()
	{
		if (text != null)
		{
			return text.trim();
		}
		double d = number;
		if (d == Math.rint(d) && Math.abs(d) < 1e15)
		{
			return String.valueOf((long) d);
		}
		return String.valueOf(d);
	}
}
