package com.sseworks.sp.product.coast.testcase.sequencer;

/** What a test case's launcher supplies to the sequencer: the on-demand command validator, if any. */
public class SequencerContext
{
	public OdcValidator odc;

	/** Checks an on-demand command; may rewrite item.odc.args to their current form. */
	public interface OdcValidator
	{
		/** null when the command is valid, otherwise the reason. */
		String validate(OnDemandCommandSItem item) throws Exception;
	}
}
