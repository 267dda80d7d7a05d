package com.sseworks.sp.common;

/**
 * One element of a handle path or one attribute name: "Step(2)" gives name "Step" and index 2;
 * without a "(n)" suffix the index is -1.
 */
public class AttributeKey
{
	public String name;
	public int index = -1;

	public AttributeKey()
	{
	}

	public AttributeKey(String name, int index)
	{
		this.name = name;
		this.index = index;
	}

	@Override
	public String toString()
	{
		return index < 0 ? name : name + "(" + index + ")";
	}
}
