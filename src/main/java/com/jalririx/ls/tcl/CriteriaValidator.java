/*
 * Checks a session model's criteria by filling a CriteriaTable and asking it to validate. The
 * table is fed the model's script groups, one row per test step, and each criterion's definition.
 * The scriptGroups and rows lists are handed to the table once, at construction. refresh only
 * clears and refills them, never replaces them. validate always calls refresh first, so the table
 * reflects the model's current contents.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.product.coast.client.criteria.CriteriaTable;
import com.sseworks.sp.product.coast.comm.criteria.Criterion;
import com.sseworks.sp.product.coast.comm.xml.session.config.SessionModel;
import com.sseworks.sp.product.coast.comm.xml.session.config.TestStep;
import com.sseworks.sp.product.coast.comm.xml.session.config.TsGroup;
import com.sseworks.sp.product.coast.comm.xml.system.ScriptInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CriteriaValidator
{
	private SessionModel container;
	private ArrayList<ArrayList<ScriptInfo>> scriptGroups = new ArrayList<ArrayList<ScriptInfo>>();
	private CriteriaTable table;
	private ArrayList<Vector> rows = new ArrayList<Vector>();
	
	CriteriaValidator(SessionModel container)
	{
		this.container = container;
		table = new CriteriaTable(this.container.getCriteria(), scriptGroups, new ArrayList<Vector>(), rows);
	}
	
	public void refresh()
	{
		scriptGroups.clear();
		rows.clear();
		
		for (int i = 0; i < container.getTsGroups().size(); ++i)
		{
			TsGroup group = container.getTsGroups().get(i);
			ArrayList<ScriptInfo> groupInfo = new ArrayList<ScriptInfo>();
			scriptGroups.add(groupInfo);

			for (int j = 0; j < group.getScripts().size(); ++j)
			{
				ScriptInfo info = group.getScripts().get(j);
				groupInfo.add(info);
			}
		}

		for (TestStep step : container.getSteps())
		{
			// Each row has six cells: the step text at index 1, the step value as a string at
			// index 5, and empty strings elsewhere.
			Vector rowData = new Vector();
			rowData.add("");
			rowData.add(step.toString());

			rowData.add("");					
			rowData.add("");
			rowData.add("");

			rowData.add(String.valueOf(step.getValue()));

			rows.add(rowData);
		}

		// Reset before criteria are re-added, so repeated refreshes do not stack definitions.
		table.reset();

		for (int i = 0; i < container.getCriteria().size(); ++i)
		{
			Criterion criterion = container.getCriteria().get(i);
			// Each criterion's index is set to its list position. After its definition is added,
			// its four link fields are resolved from their stored link indexes.
			criterion.index = i;
			criterion.update();

			table.add(criterion.getDefinition());
			criterion.firstLink = getEntry(criterion.firstLinkIndex);
			criterion.secondLink = getEntry(criterion.secondLinkIndex);
			criterion.thirdLink = getEntry(criterion.thirdLinkIndex);
			criterion.fourthLink = getEntry(criterion.fourthLinkIndex);
		}
	}

	public String validate(List<String> errors)
	{
		refresh();
		return table.validate(errors);
	}
	
	/**
	 * Out-of-range indexes, such as -1 or one past the end of the list, yield null rather than
	 * throwing.
	 */
	private Criterion getEntry(int index)
	{
		if (index < 0 || index >= container.getCriteria().size())
		{
			return null;
		}

		return container.getCriteria().get(index);
	}
}
