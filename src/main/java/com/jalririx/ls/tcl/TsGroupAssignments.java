/*
 * Exposes a list of process indices to the Tcl layer as a TsProcessAssignments object. Each list
 * element appears as one TcGroup child. Each GroupAssignment holds the same list plus its own
 * position, so setting ProcessIndex on a group writes straight into the shared list. Both classes
 * refuse create calls and point to the GenerateProcessAssignments perform command.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.common.AttributeKey;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclObjectAccess;
import com.sseworks.sp.common.TclUtil;

import java.util.List;

import tcl.lang.TclException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

public class TsGroupAssignments extends TclObjectAccess
{
	/**
	 * Shared by reference with the constructor's caller and with every GroupAssignment built from
	 * it.
	 */
	private List<Integer> processIndices;
	
	public TsGroupAssignments(List<Integer> processIndices)
	{
		super("TsProcessAssignments");
		this.processIndices = processIndices;		
	}

	/* (non-Javadoc)
	 * @see com.sseworks.sp.common.TclObjectAccess#getAllAttributes()
	 */
	@Override
	public TclObject getAllAttributes() throws TclException 
	{
		TclUtil attrs = new TclUtil();
        TclUtil children = new TclUtil();
        for (int i = 0; i < processIndices.size(); i++)
        {
            // Each child wraps the list and position i, so there is one TcGroup per element.
            children.add("TcGroup", new GroupAssignment(processIndices, i));
        }
        attrs.add(TclUtil.CreatePair("children", children.getList()));
		return attrs.getList();
	}
	
	@Override
	  public TclObject getAttribute(AttributeKey attr) // returns the child or attribute
	    throws TclException
	  {
		
	    String attrname = attr.name.toLowerCase();
	    // Check for an attribute
	    if (attrname.equals("children") || attrname.startsWith("children-"))
	    {
	      String child = TclUtil.ParseChild(attrname);

	      // Only an empty child name or "tcgroup" is accepted under children; any other name is
	      // rejected.
	      if (child.length() > 0 && !child.equals("tcgroup"))
	      {
	          throw TclUtil.UnknownChild(objectName, child);
	      }
	      TclUtil.Log(TclUtil.LOG_DEBUG, "CHILD: " + child);
	      TclUtil.Log(TclUtil.LOG_DEBUG, "Attr index: " + attr.index);
	      // -1 index means getting all children,
	      int i = attr.index;
	      // A negative index returns every group. For a three-element list, index 1 returns one
	      // TcGroup pair, and index 3 throws "No Group at index 3".
	      if (i < 0)
	      {
	        TclUtil children = new TclUtil();
	        for (int x = 0; x < processIndices.size(); x++)
	        {
	            children.add("TcGroup", new GroupAssignment(processIndices, x));
	        }
	        return children.getList();
	      }
	      else if (i < processIndices.size())
	      {
	          return TclUtil.CreatePair("TcGroup", new GroupAssignment(processIndices, i));
	      }
	      else
	      {
	        throw TclUtil.GenericException("No Group at index " + i);
	      }
	    }
	    // Reached for any attribute other than children, since this object has no plain
	    // attributes.
	    throw TclUtil.UnknownAttribute(objectName, attrname);
	  }
	
	 @Override
	  public TclAccess getChildHandle(List<AttributeKey> children)
	    throws TclException
	  {
		TclUtil.DisplayTrace(children);
		// Only the first key is used, so an empty key list makes get(0) throw.
		AttributeKey ak = children.get(0);
	    String child = ak.name.toLowerCase();
	    if (child.equals("tcgroup"))
	    {
	      // Child Arguments are like 0 (meaning the first record) or 1 (second record) etc
	      int argIndex = ak.index <= 0 ? 0 : ak.index;

	      // If selecting only 1 specific child, get that child and return it
	      if (argIndex < processIndices.size())
	      {
	    	  return new GroupAssignment(processIndices, argIndex);
	      }
	        throw TclUtil.GenericException("No TcGroup at index " + argIndex);
	      
	    }
	    throw TclUtil.UnknownChild(objectName, child);
	  }
	


	/* (non-Javadoc)
	 * @see com.sseworks.sp.common.TclObjectAccess#create(java.lang.String, tcl.lang.TclObject[])
	 */
	@Override
	public TclAccess create(String type, TclObject... args) 
			throws TclException 
	{
		// Both branches throw, so children can never be created here.
		if (type.equalsIgnoreCase("tcgroup"))
			throw TclUtil.GenericException("Cannot create Group, must use perform GenerateProcessAssignments");
		else
			throw TclUtil.NoChildrenMsg("TsProcessAssignments, must use perform GenerateProcessAssignments");
	}

	public class GroupAssignment extends TclObjectAccess
	{
		private List<Integer> processIndices;
		/**
		 * Fixed at construction; it selects which list element this group reads and writes.
		 */
		private int index = 0;
		public GroupAssignment(List<Integer> processIndices, int index) 
		{
			super("TcGroup");
			this.processIndices = processIndices;
			this.index = index;		
		}

		public void setAttribute(AttributeKey attr, TclObject value) throws TclException 
		{
		    String attrName = attr.name.toLowerCase();
		    try
		    {
			    if (attrName.equals("processindex"))
			    {
			        // The value must parse as a decimal int, or NotAnInteger is raised. The write
			        // replaces the list element, so the parent and every other view on the same
			        // position see the new value.
			        processIndices.set(index, Integer.parseInt(value.toString()));
			        return;
			    }
			    else
			    {
			        throw TclUtil.UnknownAttribute("TcGroup", attrName);
			    }
		    }
		    catch (NumberFormatException nfe)
		    {
		       throw TclUtil.NotAnInteger(value);
		    }
		}
		
		/* (non-Javadoc)
		 * @see com.sseworks.sp.common.TclObjectAccess#getAllAttributes()
		 */
		@Override
		public TclObject getAllAttributes() throws TclException 
		{
			TclUtil children = new TclUtil();          
			// Read from the list on each call, so the result reflects the latest setAttribute.
			children.add("ProcessIndex", processIndices.get(index).intValue());		
			return children.getList();
		}	
		
		@Override
		  public TclObject getAttribute(AttributeKey attr)
		    throws TclException
		{
			
		    String attrname = attr.name.toLowerCase();
	
		    // Check for an attribute
		    if (attrname.equals("children") || attrname.startsWith("children-"))
		    {
	            // A group has no children, so any children query returns an empty string.
	            return TclString.newInstance("");            
		    }
	        else if (attrname.equals("processindex"))
	        {
	        	return TclUtil.CreatePair("ProcessIndex", processIndices.get(index).intValue());    	            	            
	        }
	        else
	        {
	            throw TclUtil.UnknownAttribute("TcGroup", attrname);
	        }
		}

		@Override
		public TclAccess create(String type, TclObject... args)
				throws TclException {
			// Always throws, so groups can only come from the perform command.
			throw new TclException(null,
					"Use ls::perform GenerateProcessAssignments -TestSession HANDLE to create groups");
		}
	
	}		
}
