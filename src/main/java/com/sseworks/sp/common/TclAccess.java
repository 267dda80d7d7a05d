package com.sseworks.sp.common;

import java.util.List;

import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * The contract behind ls::get, ls::config, ls::create and ls::delete: read all attributes, read one,
 * write one, walk to a child, create a child and delete one.
 */
public interface TclAccess
{
	TclObject getAllAttributes() throws TclException;

	TclObject getAttribute(AttributeKey key) throws TclException;

	void setAttribute(AttributeKey key, TclObject value) throws TclException;

	TclAccess getChildHandle(List<AttributeKey> path) throws TclException;

	TclAccess create(String type, TclObject... args) throws TclException;

	void deleteChild(AttributeKey key) throws TclException;
}
