/*
 * Exposes a list of measurement ids to Tcl as attributes: getAllAttributes returns the
 * MeasurementIds pair plus an empty children pair, and getAttribute answers one attribute by name,
 * ignoring case. Both build the ids through ids(), which reads the list given to the constructor
 * on each call, so the values reflect that list when asked.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.common.AttributeKey;
import com.sseworks.sp.common.TclObjectAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.measurement.MeasurementId;

import java.util.List;

import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * Tcl view of one measurement list of a test session (Chart0..4, Favorites, Favorites2): its
 * attribute MeasurementIds lists the ids of the measurements, in order.
 */
public class MeasurementListTclAccess extends TclObjectAccess
{
	private final transient List<MeasurementId> measurements;

	public MeasurementListTclAccess(String name, List<MeasurementId> measurements)
	{
		super(name);
		this.measurements = measurements;
	}

	@Override
	public TclObject getAllAttributes() throws TclException
	{
		TclUtil attrs = new TclUtil();
		attrs.add(TclUtil.CreatePair("MeasurementIds", ids()));
		attrs.add(TclUtil.CreatePair("children", TclString.newInstance("")));
		return attrs.getList();
	}

	@Override
	public TclObject getAttribute(AttributeKey key) throws TclException
	{
		// Lowercasing makes the match case-insensitive, so MEASUREMENTIDS and measurementIds both
		// match.
		String attr = key.name.toLowerCase();
		if (attr.equals("measurementids"))
		{
			return TclUtil.CreatePair("MeasurementIds", ids());
		}
		// The list has no children: children and any children-SUFFIX attribute give an empty
		// string.
		if (attr.equals("children") || attr.startsWith("children-"))
		{
			return TclString.newInstance("");
		}
		throw TclUtil.UnknownAttribute(objectName, key.name);
	}

	private TclObject ids() throws TclException
	{
		TclObject list = TclList.newInstance();
		// A null list yields an empty Tcl list, not an error.
		if (measurements != null)
		{
			for (MeasurementId m : measurements)
			{
				// Ids are appended as strings in list order, so ids 7 and 12 give the Tcl list "7
				// 12".
				TclList.append(null, list, TclString.newInstance(String.valueOf(m.getId())));
			}
		}
		return list;
	}
}
