package com.sseworks.sp.product.coast.comm.xml.session.config;

/**
 * Checks the order of a step sequence: a step that names a test case as its predecessor must come
 * after a step that starts that test case (for predecessor test case -1, after steps that start
 * every test case of that TS group), and no step may wait for itself. The callers check the
 * indexes themselves.
 */
public class StepSequenceValidator
{
	/** The first step found out of order; getStepIndex() is its 0-based position. */
	public static class StepValidationException extends Exception
	{
		private static final long serialVersionUID = 1L;
		private final int stepIndex;

		public StepValidationException(int stepIndex, String message)
		{
			super(message);
			this.stepIndex = stepIndex;
		}

		public int getStepIndex()
		{
			return stepIndex;
		}
	}

	private final TestStep[] steps;

	public StepSequenceValidator(TestStep[] steps)
	{
		this.steps = steps == null ? new TestStep[0] : steps;
	}

	/** True when a step before step s starts test case ts/tc. */
	private boolean startedBefore(int s, int ts, int tc)
	{
		for (int p = 0; p < s; p++)
		{
			if (steps[p] != null && steps[p].getTsIndex() == ts && steps[p].getTcIndex() == tc)
			{
				return true;
			}
		}
		return false;
	}

	/** Throws at the first step out of order; model is the session the steps belong to. */
	public void validate(SessionModel model) throws StepValidationException
	{
		for (int s = 0; s < steps.length; s++)
		{
			TestStep step = steps[s];
			if (step == null)
			{
				throw new StepValidationException(s, "Missing step");
			}
			int ts = step.getTsIndex();
			int tc = step.getTcIndex();
			int pts = step.getPredecessorTsIndex();
			int ptc = step.getPredecessorTcIndex();
			if (pts < 0)
			{
				// the start of the run or a special step: nothing to order
				continue;
			}
			if (pts == ts && ptc == tc)
			{
				throw new StepValidationException(s, "A step cannot be its own predecessor");
			}
			if (ptc >= 0)
			{
				if (!startedBefore(s, pts, ptc))
				{
					throw new StepValidationException(s, "Predecessor ts" + pts + "::tc" + ptc + " is not started by an earlier step");
				}
				continue;
			}
			// the whole group is the predecessor: each of its test cases must be started earlier
			int count = model != null && pts < model.getTsGroups().size() ? model.getTsGroups().get(pts).getScripts().size() : 0;
			for (int c = 0; c < count; c++)
			{
				if (!startedBefore(s, pts, c))
				{
					throw new StepValidationException(s, "Predecessor ts" + pts + " has test case tc" + c + " not started by an earlier step");
				}
			}
		}
	}
}
