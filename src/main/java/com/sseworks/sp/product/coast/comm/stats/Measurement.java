package com.sseworks.sp.product.coast.comm.stats;

import com.sseworks.sp.product.coast.comm.measurement.MeasurementId;

/** A graphable measurement: its tab, its shown name and the report item the server knows it by. */
public class Measurement
{
	public String tab;
	public MeasurementId source;
	private final String name;

	Measurement(MeasurementId source, boolean perInterval)
	{
		this.source = source;
		this.tab = source.tab;
		this.name = perInterval ? source.name + IntervalStats.PER_INTERVAL_SUFFIX : source.name;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return tab + "/" + name;
	}
}
