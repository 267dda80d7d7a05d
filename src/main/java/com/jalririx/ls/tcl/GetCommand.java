/*
 * Runs the Tcl "get" command. It resolves a handle to a TclAccess object, then returns all its
 * attributes, one attribute, or a list of several. "client1" and "apioptions", in any letter case,
 * map to singleton instances. Any other handle is parsed by TclUtil.Parse into an AttributeKey
 * path and resolved with TclUtil.GetHandle. Each "-attribute" word is parsed into a key path. A
 * path with more than one key walks child handles from the resolved object down to the object that
 * owns the last key. Errors while walking are raised again as "Invalid DAN Path" Tcl errors.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.common.AttributeKey;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;

import java.util.ArrayList;
import java.util.List;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

public final class GetCommand extends BaseCommand
{
    public static final String USAGE = "Usage: get HANDLE << ATTRIBUTE > ... >";
    
    public GetCommand()
    {
        super();
        // Both inherited flags are cleared. Every path through cmd either sets its own result or
        // throws.
        requiresLogin = false;
        returnsDefaultSuccess = false;
    }

    @Override
    protected final void cmd(Interp ip, TclObject[] argv) throws TclException
    {
        // argv[0] is the command word, argv[1] the handle, and argv[2] onward the attributes.
        if (argv.length < 2) { throw TclUtil.InvalidArguments(USAGE); }

        String handle = argv[1].toString();
        TclAccess parent;

        // The two reserved names are checked before parsing, so they never reach TclUtil.Parse.
        if ("client1".equalsIgnoreCase(handle))
        {
            parent = Client.GetInstance();
        }
        else if ("apioptions".equalsIgnoreCase(handle))
        {
            parent = ApiOptions.GetInstance();
        }
        else
        {
            List<AttributeKey> handleParts = TclUtil.Parse(handle);
            if (handleParts == null || handleParts.size() <= 0) { throw new TclException(ip, "Invalid handle: " + argv[1]); }

            TclUtil.DisplayTrace(handleParts);
            parent = TclUtil.GetHandle(handleParts);
        }

        // GetHandle may return null for a parsed handle that names no object.
        if (parent == null) { throw new TclException(ip, "Invalid handle"); }

        List<List<AttributeKey>> attributes = new ArrayList<List<AttributeKey>>();
        for (int i = 2; i < argv.length; i++)
        {
            String attribute = argv[i].toString();
            // Each attribute must start with "-". The dash is stripped before parsing, and an
            // empty parse is a syntax error.
            if (!attribute.startsWith("-")) { throw new TclException(ip, "Invalid attribute: " + argv[i] + ", attributes must start with -"); }

            attribute = attribute.substring(1);
            List<AttributeKey> attributeParts = TclUtil.Parse(attribute);
            if (attributeParts == null || attributeParts.isEmpty()) { throw new TclException(ip, "Invalid attribute syntax: " + argv[i]); }

            attributes.add(attributeParts);
        }

        // With no attributes, the whole attribute set is returned. One attribute gives a value
        // passed through PrepareForReturn. Several give a Tcl list whose values are not passed
        // through it.
        if (attributes.size() == 0)
        {
            ip.setResult(parent.getAllAttributes());
        }
        else if (attributes.size() == 1)
        {
            getSingleAttribute(ip, parent, attributes.get(0));
        }
        else
        {
            getMultipleAttributes(ip, parent, attributes);
        }
    }

    private static void getMultipleAttributes(Interp ip, final TclAccess parent, List<List<AttributeKey>> attributes) throws TclException
    {
        TclUtil list = new TclUtil();
        // The marker is element 0 of the built list. The copy loop below starts at index 1, so the
        // marker never reaches the result.
        list.add(TclString.newInstance("__multi-response-marker__"));
        for (List<AttributeKey> attribute : attributes)
        {
            TclUtil.DisplayTrace(attribute);

            if (attribute.size() > 1)
            {
                try
                {
                    TclAccess current = parent;
                    // For a path a.b.c, step 0 passes [a,b,c] to the parent's getChildHandle and
                    // step 1 passes [b,c] to that child. c is then read from the second child.
                    for (int i = 0; i < attribute.size() - 1; i++)
                        // Walk child handles until at the last key in the path
                    {
                        String name = attribute.get(i).name;
                        TclAccess child = current.getChildHandle(attribute.subList(i, attribute.size()));
                        if (child == null) { throw TclUtil.GenericException("Invalid handle spec, no object " + name); }

                        current = child;
                    }
                    list.add(current.getAttribute(attribute.get(attribute.size() - 1)));
                }
                catch (TclException e)
                {
                    // A failure while walking or reading a multi-key path is raised again with its
                    // original message. Single-key reads in the else branch are not wrapped.
                    throw TclUtil.GenericException("Invalid DAN Path: " + e.getMessage());
                }
            }
            else
            {
                list.add(parent.getAttribute(attribute.get(0)));
            }
        }

        // The built list is split back into separate Tcl objects, so the marker can be dropped by
        // index.
        TclObject[] elements = TclList.getElements(ip, list.getList());

        TclUtil values = new TclUtil();
        for (int i = 1; i < elements.length; i++)
        {
            values.add(elements[i]);
        }
        ip.setResult(values.getList());
    }

    private static void getSingleAttribute(Interp ip, TclAccess parent, List<AttributeKey> attribute) throws TclException
    {
        TclUtil.DisplayTrace(attribute);

        if (attribute.size() > 1)
        {
            try
            {
                TclAccess current = parent;
                for (int i = 0; i < attribute.size() - 1; i++)
                    // Walk child handles until at the last key in the path
                {
                    String name = attribute.get(i).name;
                    TclAccess child = current.getChildHandle(attribute.subList(i, attribute.size()));
                    if (child == null) { throw TclUtil.GenericException("Invalid handle spec, no object " + name); }

                    current = child;
                }
                // Only the final key is read as an attribute. Every earlier key only selects the
                // next child handle.
                ip.setResult(TclUtil.PrepareForReturn(current.getAttribute(attribute.get(attribute.size() - 1))));
            }
            catch (TclException e)
            {
                throw TclUtil.GenericException("Invalid DAN Path: " + e.getMessage());
            }
        }
        else
        {
            ip.setResult(TclUtil.PrepareForReturn(parent.getAttribute(attribute.get(0))));
        }
    }

    public static void getHelp(Interp ip, TclObject[] argv, int flags)
    {
        ip.setResult(USAGE);
    }

}
