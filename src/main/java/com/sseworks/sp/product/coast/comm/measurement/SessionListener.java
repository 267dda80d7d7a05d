package com.sseworks.sp.product.coast.comm.measurement;

/** Told by IntervalStats when measurement data of a run arrives. */
public interface SessionListener
{
	/** Action code of measurementAction: the values of the current interval changed. */
	int VALUES_UPDATED = 0;

	/** A new interval began; intervalIndex is its number. */
	void intervalAdded(int intervalIndex);

	/** The kept interval history was thinned to half (IntervalStats keeps a fixed history and never does). */
	void intervalsHalved();

	/** Measurement values changed; action says how. */
	void measurementAction(int action);
}
