/*
 * Implements the Tcl command "perform ListLibraryItems". cmd checks the argument count and
 * subcommand, takes the item type from argv[2], and resolves the library through findLibrary,
 * starting at argv index 3. execute maps the type word to a repository type code and sends one of
 * two server requests. Both replies are parsed into the same QueryRepositoryResponse, and
 * convertRepoItems appends its items to the TclUtil list that cmd sets as the interpreter result.
 * execute reports failure as a returned string, which cmd turns into a Tcl exception.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.comm.xml.system.ListFilesRequest;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.RepositoryClient;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;
import com.sseworks.sp.product.coast.comm.xml.system.QueryRepositoryRequest;
import com.sseworks.sp.product.coast.comm.xml.system.QueryRepositoryResponse;
import com.sseworks.sp.product.coast.comm.xml.system.RepositoryItemInfo;

import java.util.List;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * ListLibraryItems
 *
 */
class PerformCommandListLibraryItems extends BaseCommand {


    /**
     * Returned whole by getHelp and appended to the argument and command error messages below.
     */
    public static final String USAGE =
"--Lists the contents of a library\n" +
"\n" +
"Usage: perform ListLibraryItems [ Dmf | TestSession | TestCase | Tdf | MessageEditor ] \\\n" +
"            LIBRARY_TYPE LIBRARY_VALUE < -allInfo > \n";
    

    @Override
    protected void cmd(final Interp interp, final TclObject argv[]) throws TclException
    {
        // argv[0] is the command word, argv[1] the subcommand, argv[2] the item type, and argv[3]
        // and argv[4] the library type and value, so five elements are the minimum; a sixth may
        // carry -allInfo.
        if (argv.length < 5)
        {
            ActionLog.log("Invalid Arguments");
            throw TclUtil.InvalidArguments(USAGE);
        }

        // Lowercased so the subcommand matches in any case, e.g. "ListLibraryItems" becomes
        // "listlibraryitems".
        final String sCommand = argv[1].toString().toLowerCase();

        if (sCommand.equals("listlibraryitems"))
        {
            // returns a list of lists. Each element is a 1 or more element list with:
            // name, description, keywords, save level, version (major.minor)
            TclUtil retVal = new TclUtil();
            final String sType = argv[2].toString();
            // A null result means no library could be resolved from argv[3] onward; it is reported
            // here as a usage error before execute runs.
            final LibraryInfo library = findLibrary(argv, 3);
            if (library == null)
            {
                throw TclUtil.InvalidArguments("No Library Specified\n" + USAGE);
            }
            
            boolean bAllInfo = false;
            
            // Only argv[5] is examined and compared without regard to case; any other word there,
            // or any argument after it, leaves bAllInfo false without an error.
            if ( argv.length > 5)
            {
                final String sAllInfo = argv[5].toString();
                bAllInfo = "-allinfo".equalsIgnoreCase(sAllInfo);
            }
            

            // The type is lowercased so that execute's exact string comparisons accept "Dmf",
            // "DMF" and so on.
            final String sErr = execute(sType.toLowerCase(), library, bAllInfo, retVal);
            if (sErr != null)
            {
                throw TclUtil.GenericException(sErr);
            }
            // retVal is only set as the result after execute returned null, so a failed query
            // never yields a partial list.
            interp.setResult(retVal.getList());
        }
        else
        {
            ActionLog.log("invalid command");
            throw TclUtil.GenericException("Invalid command, " + USAGE);
        }
    }

    /**
     * Queries the server for the items of the given type in the library.
     * Returns null on success, otherwise an error message.
     */
    public final String execute(final String sType, final LibraryInfo library, boolean bAllInfo, TclUtil retVal)
            throws TclException
    {
        int nLibraryId = 0;
        // Every return path below calls progress.done() after init, so the logged action is always
        // closed, including on the error exits.
        TclLoggedAction TclAction = new TclLoggedAction("ListLibraryItemsAction");

        {
            ActionLog.log("PC.ListLibraryItems" + " type=" + sType + " lib=" + library);
            TclAction.progress.init("Listing Library Items", "type=" + sType + " lib=" + library);
            TclAction.progress.update(10, "Validating");
        }

        // Repeats cmd's null check, so callers that reach execute directly also get an error
        // string instead of a NullPointerException at getId.
        if (library == null)
        {
            final String sError = "Library does not exist";
            ActionLog.log("perform failed: " + sError);
            TclAction.progress.update(sError);
            TclAction.progress.done();
            return sError;
        }
        nLibraryId = library.getId();

        // repository item type code
        int nType;
        // The type word picks the repository code; tdf uses the literal 7, which also selects the
        // file-list request further down, and an unknown word ends the call with an error string.
        if ("testcase".equals(sType))
        {
            nType = RepositoryClient.TYPE_TEST_CASE;
        }
        else if ("testsession".equals(sType))
        {
            nType = RepositoryClient.TYPE_SESSION;
        }
        else if ("dmf".equals(sType))
        {
            nType = RepositoryClient.TYPE_DMF;
        }
        else if ("tdf".equals(sType))
        {
            nType = 7;
        }
        else if ("messageeditor".equals(sType))
        {
            nType = RepositoryClient.TYPE_MSG_EDITOR;
        }
        else
        {
            final String sError = "Unknown type=" + sType;
            ActionLog.log("perform failed: " + sError);
            TclAction.progress.update(sError);
            TclAction.progress.done();
            return sError;
        }

        TclAction.progress.update(25, "Sending query to the TAS");
        String sError;
        final QueryRepositoryResponse queryResponse = new QueryRepositoryResponse();
        // Only the tdf code takes this branch; it uses request code 34 with a ListFilesRequest,
        // while every other type uses code 14 with a QueryRepositoryRequest.
        if (nType == 7)
        {
            // TDF items are listed with a file list request
            final ListFilesRequest request = new ListFilesRequest();
            request.setLibraryId(nLibraryId);
            request.setName("");
            final ServerResponse response = ClientConnection.getInstance().sendRequest(0, 34, "PRODUCT", request.toXml(true), 10000L);
            if (response == null)
            {
                sError = "Error sending list files request message to the server: " + ClientConnection.getInstance().getLastError();
            }
            else if (response.getStatus() != 200 || !response.getMessage().equals("OK"))
            {
                sError = "Error: " + response.getMessage();
            }
            else if (!queryResponse.parse(response.getBody()))
            {
                sError = "Error parsing response: " + queryResponse.getParseError();
            }
            else
            {
                sError = null;
            }
        }
        else
        {
            final QueryRepositoryRequest request = new QueryRepositoryRequest();
            request.setType(nType);
            request.setLibraryId(nLibraryId);

            final ServerResponse response = ClientConnection.getInstance().sendRequest(0, 14, "PRODUCT", request.toXml(true), 10000L);
            if (response == null)
            {
                sError = "Error sending list files request message to the server: " + ClientConnection.getInstance().getLastError();
            }
            else if (response.getStatus() != 200 || !response.getMessage().equals("OK"))
            {
                sError = "Error: " + response.getMessage();
            }
            else if (!queryResponse.parse(response.getBody()))
            {
                sError = "Error parsing response: " + queryResponse.getParseError();
            }
            else
            {
                sError = null;
            }
        }

        // Both branches share this single error exit, so logging and progress handling for a
        // failed request live in one place.
        if (sError != null)
        {
            ActionLog.log("perform failed: " + sError);
            TclAction.progress.update(sError);
            TclAction.progress.done();
            return sError;
        }

        // bIds is passed as false, so with -allInfo each sublist carries the description and
        // keywords rather than the uid.
        convertRepoItems(queryResponse.getItems(), bAllInfo, false, retVal);
        TclAction.progress.update(95, "List returned");
        TclAction.progress.done();
        ActionLog.log("perform: OK");
        return null;
    }

    /**
     * For each item, appends either the bare name or a sublist of name, description, keywords,
     * save level and version; with bIds the uid replaces description and keywords, giving four
     * fields instead of five. For items A and B without bAllInfo the result is {A B}; an empty
     * item list adds nothing.
     */
    public void convertRepoItems(final List<RepositoryItemInfo> items, boolean bAllInfo, boolean bIds, TclUtil retVal) throws TclException
    {
        for (final RepositoryItemInfo i : items)
        {
            if ( bAllInfo)
            {
                // name, description, keywords (or uid), save level, version (major.minor)
                TclUtil subOne = new TclUtil();
                subOne.add(TclString.newInstance(i.getName()));
                if ( bIds)
                {
                    subOne.add(TclString.newInstance(String.valueOf(i.getUid())));
                }
                else
                {
                    subOne.add(TclString.newInstance(i.getDescription()));
                    subOne.add(TclString.newInstance(i.getKeywordsAsString()));
                }
                // The save level and version are rendered through the toString of the objects
                // returned by their getters.
                subOne.add(TclString.newInstance(i.getSaveLevelAsDate().toString()));
                subOne.add(TclString.newInstance(i.getVersion().toString()));
                retVal.add(subOne.getList());
            }
            else
            {
                retVal.add(TclString.newInstance(i.getName()));
            }
        }
    }

    /**
     * Ignores level and objv and always reports that help was given.
     */
    @Override
    public boolean getHelp(Interp interp, int level, TclObject[] objv)
    {
        interp.setResult(USAGE);
        return true;
    }
}
