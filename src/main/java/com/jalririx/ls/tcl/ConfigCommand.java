/*
 * Implements the Tcl command "config HANDLE -ATTR VALUE ...". The handle is resolved to the shared
 * Client, the ApiOptions object, or an object reached by parsing the handle into an attribute key
 * path. parseAttributes then checks every pair and collects keys and values side by side. All of
 * them are applied in one TclUtil.SetAttributes call only after every pair has parsed, so a
 * malformed later pair stops the command before anything is set.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.common.AttributeKey;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;

import java.util.ArrayList;
import java.util.List;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * Tcl-visible (global) command "config" implementation.
 */
public final class ConfigCommand extends BaseCommand
{
    /** "config" command usage string. */
    public static final String USAGE = "Usage: config HANDLE [[ ATTRIBUTE VALUE] <...>]";

    /** Creates the "config" command implementation. */
    public ConfigCommand()
    {
        // Allowed before login so a script can, for example, set IsSecure on the client before
        // calling login.
        this.requiresLogin = false;
    }

    /* (non-Javadoc)
     * @see com.jalririx.ls.tcl.BaseCommand#cmd(tcl.lang.Interp, tcl.lang.TclObject[])
     */
    @Override
    protected final void cmd(Interp interp, TclObject argv[]) throws TclException
    {
        // At least four words are required: the command, the handle, one attribute and its value.
        // "config client -IsSecure 1" has exactly four.
        if (argv.length <= 3) throw TclUtil.InvalidArguments(USAGE);
        String h = argv[1].toString();
        TclAccess t_obj = null;
        // Support "client" and "apioptions" objects
        if ("client".equalsIgnoreCase(h) || "client1".equalsIgnoreCase(h))
        {
            t_obj = Client.GetInstance();
        }
        else if ("apioptions".equalsIgnoreCase(h))
        {
            t_obj = ApiOptions.GetInstance();
        }
        else
        {
            // Get the Handle Object reference
            List<AttributeKey> h_ref = TclUtil.Parse(h);
            if (h_ref == null || h_ref.size() <= 0)
            {
                throw new TclException(interp, "Invalid handle: " + argv[1]);
            }

            // Shows the parsed key path, which is printed only in debug mode.
            TclUtil.DisplayTrace(h_ref);    // display tokenized trace when --debug
            t_obj = TclUtil.GetHandle(h_ref);
        }
        if (t_obj != null)
        {
            ArrayList<List<AttributeKey>> keys = new ArrayList<>();
            ArrayList<TclObject> values = new ArrayList<>();
            parseAttributes(interp, argv, keys, values);
            if (keys.size() > 0)
            {
                TclUtil.SetAttributes(t_obj, keys, values);
                ActionLog.log("config: OK");
            }
            else
            {
                throw TclUtil.InvalidArguments(USAGE);
            }
        }
        else
        {
            throw TclUtil.InvalidHandle(argv[1]);
        }
    }

    private static void parseAttributes(Interp interp, final TclObject argv[],
                                        List<List<AttributeKey>> keys, List<TclObject> values) throws TclException
    {
        // Walks argv in pairs starting at index 2, so keys and values stay index-aligned for
        // SetAttributes.
        for (int i = 2; i < argv.length; i+=2)
        {
            String attr = argv[i].toString();
            // Must start with dash
            if (!attr.startsWith("-"))
            {
                throw new TclException(interp, "Invalid attribute: " + argv[i] + ", attributes must start with -");
            }
            // The leading dash is removed before parsing, so "-IsSecure" becomes the key path for
            // "IsSecure".
            attr = attr.substring(1);
            List<AttributeKey> new_keys = TclUtil.Parse(attr);
            if (new_keys == null || new_keys.isEmpty())
            {
                throw new TclException(interp, "Invalid attribute syntax: " + argv[i]);
            }
            else
            {
                keys.add(new_keys);
            }
            // Catches an odd count of trailing arguments. For example, "config client -A 1 -B"
            // parses -A, then reaches -B at the last index and throws "No value for attribute B".
            if (i >= argv.length-1)
            {
                throw new TclException(interp, "No value for attribute " + attr + ", " + USAGE);
            }
            values.add(argv[i+1]);
        }
    }
}
