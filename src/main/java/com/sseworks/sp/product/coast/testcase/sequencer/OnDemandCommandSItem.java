package com.sseworks.sp.product.coast.testcase.sequencer;

import com.sseworks.sp.product.coast.testcase.TcCommandInfo;

/** The sequencer item of one on-demand command. */
public class OnDemandCommandSItem
{
	public TcCommandInfo odc;

	public OnDemandCommandSItem(TcCommandInfo odc)
	{
		this.odc = odc;
	}
}
