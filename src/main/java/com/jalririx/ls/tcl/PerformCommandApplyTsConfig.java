/*
 * Implements the Tcl command "perform ApplyTsConfiguration". cmd checks the arguments and the
 * handle, then either runs only validateTsConfig (with -checkOnly) or calls execute, and turns any
 * returned message into a Tcl error. execute runs validateTsConfig again, wraps the configuration
 * in a TsConfigElement inside an XmlRequest, sends it over the shared ClientConnection and reads
 * the reply, reporting each stage through a TclLoggedAction. validateTsConfig returns the first
 * problem it finds as a message, or null. It also rewrites some fields of the configuration it
 * checks, so execute sends the adjusted values.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.comm.xml.system.XmlRequest;
import com.sseworks.sp.comm.xml.system.XmlResponse;
import com.sseworks.sp.common.IpAddressUtil;
import com.sseworks.sp.common.Strings;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.CoastClientHelper;
import com.sseworks.sp.product.coast.comm.tsconfig.TsConfigElement;
import com.sseworks.sp.product.coast.comm.tsconfig.TsConfigBuilder;
import com.sseworks.sp.product.coast.comm.tsconfig.TestServerConfig;
import com.sseworks.sp.product.coast.testcase.DataUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class PerformCommandApplyTsConfig extends BaseCommand
{
  /**
   * Serves as the getHelp text and is appended to every argument error raised by cmd.
   */
  public static final String USAGE = "--Applies a test server configuration\n\n"
      + "Usage: perform ApplyTsConfiguration  TS_CONFIGURATION_HANDLE  PASSWORD < -force >\n";

  /*
   * (non-Javadoc)
   * 
   * @see com.jalririx.ls.tcl.BaseCommand#cmd(tcl.lang.Interp, tcl.lang.TclObject[])
   */
  @Override
  protected void cmd(Interp interp, TclObject[] objv) throws TclException
  {

    // At least four words are needed: perform, the subcommand, the handle and the password; a
    // fifth word is optional.
    if (objv.length < 4)
    {
      ActionLog.log("Invalid Arguments");
      throw TclUtil.InvalidArguments(USAGE);
    }

    String command = null;

    // The subcommand is lowercased first, so "ApplyTsConfiguration" matches in any letter case.
    if ((command = objv[1].toString().toLowerCase()).equals("applytsconfiguration"))
    {
      String pw = objv[3].toString();
      TclAccess handle;
      // The handle string is resolved through TclUtil.GetHandle; a null result fails instanceof,
      // so an unknown handle gets the same usage error as a handle of the wrong type.
      if (!((handle = TclUtil.GetHandle(objv[2].toString())) instanceof TestServerConfig))
      {
        ActionLog.log("Invalid Handle");
        throw TclUtil.InvalidArguments(USAGE);
      }
      
      // "-checkOnly" as the fifth word, in any case, runs the validation and sends nothing to the
      // server.
      boolean onlyCheckValidity = (objv.length > 4 && "-checkOnly".equalsIgnoreCase(objv[4].toString()));
      
      String errMessage = null;
      if (onlyCheckValidity)
      {
        // check validity of config and nothing else
        errMessage = validateTsConfig((TestServerConfig) handle);
      }
      else
      {
        // applying config
        boolean notForced = (objv.length == 4 || !"-force".equalsIgnoreCase(objv[4].toString()));
        // notForced is false only when the fifth word is "-force" in any case; with no fifth word,
        // or any other word, the request carries the confirm option.
        errMessage = execute(interp, (TestServerConfig) handle, pw, notForced);
      }
      
      // A message from either path becomes a generic Tcl exception; on success the Tcl result is
      // whatever execute set, or is left untouched for a check-only run.
      if (null != errMessage)
      {
        throw TclUtil.GenericException(errMessage);
      }
    }
    else
    {
      ActionLog.log("Invalid command");
      throw new TclException(interp, "Invalid command, " + USAGE);
    }

  }

  /**
   * Validates the configuration and sends it to the server.
   *
   * @return an error message, or null on success
   */
  public final String execute(Interp interp, TestServerConfig tsConfig, String pw, boolean notForced) throws TclException
  {
    // Every exit below first posts a progress update at 95 and then calls done, so the progress
    // display is always closed before returning.
    final TclLoggedAction logAction = new TclLoggedAction("AddTsAction");
    new CoastClientHelper();

    ActionLog.log("PC.applyTsConfiguration id=" + tsConfig.id);
    logAction.progress.init("Applying Test Server Configuration", "id=" + tsConfig.id);
    String errorDetail = null;

    logAction.progress.update(10, "Validating the Configuration");
    // execute validates on its own, so direct callers get the same checks as cmd, and a failure
    // returns before any request is built.
    if( (errorDetail = validateTsConfig(tsConfig)) != null)
    {
    	logAction.progress.update(95,errorDetail);
    	logAction.progress.done();
    	ActionLog.log("perform failed: " + errorDetail);
    	return errorDetail;
    }
    
    logAction.progress.update(25, "Sending Request to the TAS");

    final XmlRequest request = new XmlRequest();
    final TsConfigElement tsCE = new TsConfigElement();
    request.setMessageType(4);

    // The password argument travels in the element's action field.
    tsCE.setAction(pw);
    tsCE.setId(tsConfig.id);
    // Only unforced requests carry the confirm option, and only then does a "locked" reply count
    // as a failure below.
    if (notForced)
      tsCE.addOption("confirm");

    // The configuration is serialized after validation, so fields that validateTsConfig rewrote
    // are the ones sent.
    tsCE.setConfig(TsConfigBuilder.build(tsConfig));
    request.addElement(tsCE.toElement());

    final ClientConnection conn = ClientConnection.getInstance();
    // A null response means the request could not be sent; the connection's last error text is
    // reported instead.
    final ServerResponse response = conn.sendRequest(0, 25, "PRODUCT", request.toXml(true), 75000L);

    // Check that we got a good response..
    if (response == null)
    {
      errorDetail = "Error sending request: " + conn.getLastError();
      logAction.progress.update(95,errorDetail);
      logAction.progress.done();
      ActionLog.log("perform failed: " + errorDetail);
      return errorDetail;
    }

    logAction.progress.update(85, "Received Response");

    // Check that server gave a good response..
    if ((response.getStatus() == 200) || (response.getStatus() == 100))
    {
      final XmlResponse xmlResponse = new XmlResponse();
      // The reply is parsed in two steps, first the XML envelope and then its TsConfigElement;
      // either failure includes the raw body in the message.
      if (!xmlResponse.parse(response.getBody()))
      {
        errorDetail = "Error parsing response " + response.getBody() ;
        logAction.progress.update(95, errorDetail);
        logAction.progress.done();
        ActionLog.log("perform failed: " + errorDetail);
        return errorDetail;
      }
      
      final TsConfigElement configResponse = new TsConfigElement();
      if (!configResponse.parse(xmlResponse.getElement()))
      {
        errorDetail = "Error parsing config element " + response.getBody();
        logAction.progress.update(95, errorDetail);
        logAction.progress.done();
        ActionLog.log("perform failed: " + errorDetail);
        return errorDetail;
      }

      try
      {
        // A "locked" status fails only when notForced is true; otherwise the reply counts as success.
        if (notForced && configResponse.getStatus().equals("locked"))
        {
          errorDetail = "The Test Server is currently in use";
          logAction.progress.update(95, errorDetail);
          logAction.progress.done();
          ActionLog.log("perform failed: " + errorDetail);
          return errorDetail;
        }
        else
        {
          logAction.progress.update(95, "Parsing Configuration");
          // On success the Tcl result is set to an empty string.
          interp.setResult("");
          logAction.progress.done();
          ActionLog.log("perform: OK");
        }
      }
      catch (final Exception e)
      {
        // Any exception from the status check, for example a NullPointerException if the status is
        // null, is turned into an error message and is not rethrown.
        e.printStackTrace();
        errorDetail = "Exception parsing the configuration: " + e;
        logAction.progress.update(95, errorDetail);
        logAction.progress.done();
        ActionLog.log("perform failed: " + errorDetail);
        return errorDetail;
      }
    }
    else
    {
      errorDetail = "Error Response: " + response.getMessage();
      logAction.progress.update(95, "Response: " + response.getMessage());
      logAction.progress.done();
      ActionLog.log("perform failed: " + errorDetail);
      return errorDetail;
    }
    
    // null tells cmd that the configuration was applied.
    return null;
  }

  /**
   * Proactively disallow known invalid configurations
   *
   * @param tsConfig
   * @throws TclException
   */
  private static String validateTsConfig(TestServerConfig tsConfig) throws TclException
  {
    // Container-type servers (compared without regard to case) are rejected before any field is
    // read.
    if ("container".equalsIgnoreCase(tsConfig.getType()))
      return "A Container TS is not configurable from the UI";

    // Scratch buffer for ConvertIP; only the boolean results are used, and the same buffer is
    // reused by every address check below.
    int[] octets = new int[32];
    // totalAddrs adds up the management pool and the counted interface pools for the overall limit
    // checked after the interface loop.
    int totalAddrs = 0;
    // Starts at 1 and rises by one for each counted interface pool, which widens the overall limit
    // by 5 addresses per pool.
    int addrNames = 1; // ports counted toward the total address limit

    // Management fields are positional: 1 is compared as the management IP, 5 is the pool IP, 6
    // its count, 7 a flag, 8 and 9 are cleared by that flag, 10 the V6 gateway, 11 the MTU, and 12
    // is always cleared.
    String[] mgmt_s = tsConfig.getManagementFields();

    String mgmtPoolIp = mgmt_s[5];
    String mgmtNumIps = mgmt_s[6];
    // The pool IP and count are checked only when at least one of them is filled; both empty skips
    // this block.
    if (mgmtPoolIp.length() > 0 || mgmtNumIps.length() > 0)
    {

      if (mgmtPoolIp.trim().length() <= 0)
      {
        return "Management Port - Pool IP must be filled out";
      }
      if (mgmtPoolIp.trim().equals(tsConfig.getManagementFields()[1]))
        return "Managment Port - Pool IP should not equal the management IP";

      try
      {
        // The count is not trimmed, so " 5" fails to parse and gets the "0 to 1000" message, while
        // a parsed value outside 0..1000 gets the "greater than 1000" message.
        int tmpAddrs = Integer.parseInt(mgmtNumIps);
        if (tmpAddrs < 0 || tmpAddrs > 1000)
          return "Management Port - # IPs cannot be greater than 1000";
        totalAddrs += tmpAddrs;
      }
      catch (NumberFormatException ne)
      {
        return "Management Port - # IPs must be 0 to 1000";
      }
    }

    // Field 12 is always emptied, and fields 8 and 9 are emptied when field 7 is "true" in any
    // case; these edits reach the configuration through setManagementFields below.
    mgmt_s[12] = "";
    if (Boolean.parseBoolean(mgmt_s[7]))
    {
      mgmt_s[8] = "";
      mgmt_s[9] = "";
    }

    // A filled pool address must both convert and be IPv4.
    if (mgmt_s[5].length() > 0
         && (!IpAddressUtil.ConvertIP(mgmt_s[5], octets) || !IpAddressUtil.IsIPv4Address(mgmt_s[5])))
    {
      return "Management Port - Invalid Pool Address: " + mgmt_s[5];
    }

    if (mgmt_s[10].trim().length() > 0)
    {
      // The V6 gateway must convert and must not be an IPv4 address.
      if (!IpAddressUtil.ConvertIP(mgmt_s[10], octets) || IpAddressUtil.IsIPv4Address(mgmt_s[10]))
      {
        return "Management Port - Invalid V6 gateway address: " + mgmt_s[10];
      }
    }

    if (mgmt_s[11].length() > 0)
    {
      try
      {
        // The MTU is trimmed and must be 1..1500: "1500" passes, while "0", "9000" and "abc" all
        // reach the same range message through the NumberFormatException.
        final String mtu = mgmt_s[11].trim();
        final int v = Integer.parseInt(mtu);
        if (v <= 0 || v > 1500)
        {
          throw new NumberFormatException();
        }
      }
      catch (NumberFormatException ne)
      {
        return Strings.GTEandLTE("Management Port - MTU", "1", "1500");
      }
    }
    // Writes the edited management array back into the configuration.
    tsConfig.setManagementFields(mgmt_s);

    // Local interface fields: 0 is the IPv4 pool start, 1 its count, 2 the IPv6 pool start, 3 its
    // count.
    String[] localUp = tsConfig.getLocalInterfaceFields();
    if (localUp[0].length() > 0)
    {
      if (!IpAddressUtil.ConvertIP(localUp[0], octets)
          || !IpAddressUtil.IsIPv4Address(localUp[0]))
      {
        return "Local Interface - Invalid starting pool address: "
            + localUp[0];
      }
      // The count must be one or more digits after trimming, with no upper bound: "0" passes,
      // while "-1" and an empty count fail.
      if (!localUp[1].trim().matches("[0-9][0-9]*"))
        return "Local Interface - Invalid number of ips: "
            + localUp[1];
    }
    else if (localUp[1].trim().length() > 0)
    {
      // A count without a start address is rejected; both being empty is accepted.
      return "There must be a local loopback port starting pool address if number of nodes is filled out";
    }
    if (localUp[2].length() > 0)
    {
      if (!IpAddressUtil.ConvertIP(localUp[2], octets)
          || IpAddressUtil.IsIPv4Address(localUp[2]))
      {
        return "Local Interface - Invalid V6 starting pool address: "
            + localUp[2];
      }
      if (!localUp[3].trim().matches("[0-9][0-9]*"))
        return "Local Interface - Invalid V6 pool number of ips: "
            + localUp[3];
    }
    else if (localUp[3].trim().length() > 0)
    {
      return "There must be a local loopback V6 starting pool address if number of nodes is filled out";
    }

    // Interface rows: 0 name, 1 base address, 2 mask, 3 pool start, 4 count, 5 enabled flag.
    // ranges holds each checked pool's address range, keyed by interface name, for the overlap
    // test.
    ArrayList<String[]> al = tsConfig.getInterfaceList();
    Map<String, BigInteger[]> ranges = new HashMap<String, BigInteger[]>();

    for (int j = 0; j < al.size(); j++)
    {
      final String ifaceName = al.get(j)[0].trim();
      final String pre = "Eth(" + j + "), '" + ifaceName + "' - ";
      final String mask = al.get(j)[2].trim();
      final String baseAddress = al.get(j)[1].trim();
      final String poolStart = al.get(j)[3].trim();
      final String numAddresses = al.get(j)[4].trim();

      // Disabled rows are skipped. For enabled rows, field 6 is set to "true" and fields 7 and 8
      // are cleared in the list's own arrays.
      boolean enabled = Boolean.parseBoolean(al.get(j)[5]);
      if (enabled)
      {
        al.get(j)[6] = String.valueOf(Boolean.TRUE);
        al.get(j)[7] = "";
        al.get(j)[8] = "";
        // A row is IPv6 when "v6" appears after the first character of its name: "eth0v6" is IPv6,
        // but "v6eth" is not, because indexOf returns 0.
        boolean usev6 = ifaceName.indexOf("v6") > 0;

        if (baseAddress.length() <= 0)
        {
          return pre + "Base address must be filled out";
        }
        // IsIPv4Address equal to usev6 means the versions differ, for example an IPv4 base on an
        // interface treated as IPv6.
        if (!IpAddressUtil.ConvertIP(baseAddress, octets)
            || IpAddressUtil.IsIPv4Address(baseAddress) == usev6)
          return pre + "Invalid Base address";

        if (mask.length() <= 0)
        {
          return pre + "Mask must be filled out";
        }
        // The mask is either dotted (valid, and the same version as the interface) or CIDR
        // starting with "/", checked with the IPv4 flag set to !usev6.
        if (!mask.startsWith("/"))
        {
          if (!IpAddressUtil.IsValidMask(mask))
          {
            return pre + "Invalid IP Mask: " + mask;
          }
          if ((IpAddressUtil.IsIPv4Address(mask) == usev6))
          {
            return pre + "Mask address doesn't match interface version (V4 vs V6)";
          }
        }
        else if (!IpAddressUtil.IsValidCidrMask(mask, !usev6))
        {
          return pre + "Invalid CIDR/Mask: " + mask;
        }

        // The pool is checked when either the pool start or the count is filled; then the pool
        // start is required, must match the interface version, and the count must parse.
        if (poolStart.length() > 0 || numAddresses.length() > 0)
        {
          if (poolStart.length() <= 0)
          {
            return pre + "Pool address must be filled out";
          }
          else if (!IpAddressUtil.ConvertIP(poolStart, octets)
              || IpAddressUtil.IsIPv4Address(poolStart) == usev6)
          {
            return pre + "Invalid Pool address";
          }
          try
          {
            final int tmpAddrs = Integer.parseInt(numAddresses);
            // The 0..2000 cap and the totals apply only on the "OS" platform and only to names not
            // starting with "lo"; other rows are bounded only by the subnet check.
            if (!ifaceName.startsWith("lo") && "OS".equals(tsConfig.getPlatform()))
            {
              if (tmpAddrs <= 2000 && tmpAddrs >= 0)
              {
                totalAddrs += tmpAddrs;
                
                ++addrNames;
                                 
              }
              else
              {
                return pre + "# of IPs cannot be greater than 2000";
              }
            }
            // verify that addresses don't overlap any loop back or other ports
            final int[] raw = new int[8];
            // IsValidSubnet returns null when the pool fits the mask and otherwise returns a
            // message, which is prefixed with the row label.
            String error = IpAddressUtil.IsValidSubnet(poolStart, mask, tmpAddrs);
            if (error != null)
            {
              return pre + error;
            }
            if (!IpAddressUtil.ConvertIP(poolStart, raw))
            {
              break;
            }
            // The new range is compared with every range stored by earlier enabled rows; because
            // keys are names, a later row with the same name replaces the earlier stored range.
            BigInteger[] range = IpAddressUtil.GetIpRangeInteger(poolStart, tmpAddrs);
            for (Map.Entry<String, BigInteger[]> entry : ranges.entrySet())
              if (IpAddressUtil.Intersects(entry.getValue(), range))
              {
                return pre + "Addresses overlap the address range defined by '" + entry.getKey() + "' subnet";
              }
            ranges.put(ifaceName, range);
          }
          catch (NumberFormatException ne)
          {
            // Also reached when the pool start is filled but the count is empty.
            return pre + "# of IPs must be a decimal number";
          }
        }
      }
    }

    // The limit grows by 5 per counted pool: three counted pools make addrNames 4, the limit 24015
    // and the message "less than 24016". Management IPs add to the total but not to addrNames.
    if ("OS".equals(tsConfig.getPlatform()) && totalAddrs > (24000 + ((addrNames - 1) * 5)) )
    {
      // add 5 addresses for each additional port
      return "Total number of IPs across all ports must be less than " + (24001 + ((addrNames - 1) * 5));
    }

    // Verify all ports use the same Hybrid Type
    String globalHybridType = "";
    // Port rows: 0 name, 1 hybrid flag compared with DataUtil.TRUE, 6 hybrid type; a null type
    // skips the row.
    ArrayList<String[]> pl = tsConfig.getPortList();
    for (int j = 0; j < pl.size(); j++)
    {
      final String if_name = pl.get(j)[0].trim();
      final String isHybrid = pl.get(j)[1].trim();
      final String hybridType = pl.get(j)[6];

      final String pre = "Port(" + j + "), '" + if_name + "' - ";

      if (DataUtil.TRUE.equals(isHybrid) && hybridType != null)
      {
        // The first hybrid port must have a non-empty type, which becomes the shared type; each
        // later hybrid port must match it exactly, with case counting.
        if (globalHybridType.length() == 0)
        {
          if (hybridType.length() == 0)
            return pre + "If Hybrid mode is enabled, please set a Hybrid Type";
        }
        else if (!globalHybridType.equals(hybridType))
        {
          return pre + "All ports using Hyrbid mode must use the same Hybrid Type";
        }
        globalHybridType = hybridType;
      }
    }

    // Verify all static routes
    ArrayList<String[]> srl = tsConfig.getStaticRoutes();
    // Static route rows: 0 destination, 1 mask, 2 gateway; all three are required after trimming.
    for (int j = 0; j < srl.size(); j++)
    {
      final String pre = "StaticRoute (" + j + ") - ";
      final String mask = srl.get(j)[1].trim();
      final String destination = srl.get(j)[0].trim();
      final String gateway = srl.get(j)[2].trim();
      final boolean invalid = mask.length() <= 0 || destination.length() <= 0
          || gateway.length() <= 0;
      if (invalid)
      {
        return pre + "All fields (destination/mask/gateway) must be filled out";
      }

      if (!IpAddressUtil.ConvertIP(destination, octets))
        return pre + "Invalid Destination Address";

      // The destination's version decides how the mask and the gateway are checked.
      final boolean isV4 = IpAddressUtil.IsIPv4Address(destination);

      // "/" followed by 1–2 digits for IPv4, or 1–3 for IPv6, is treated as CIDR; anything else
      // must convert as an address of the destination's version.
      if (!mask.matches(isV4 ? "/[0-9]{1,2}" : "/[0-9]{1,3}"))
      {
        if (!IpAddressUtil.ConvertIP(mask, octets))
          return pre + "Invalid IP Mask: " + mask;
        else if (IpAddressUtil.IsIPv4Address(mask) != isV4)
          return pre + "Mask doesn't match destination version (V4 vs V6)";
      }
      else if (!IpAddressUtil.IsValidCidrMask(mask, isV4))
      {
        return pre + "Invalid IP Mask: " + mask;
      }

      if (!IpAddressUtil.ConvertIP(gateway, octets))
        return pre + "Invalid Gateway Address";

      if (IpAddressUtil.IsIPv4Address(gateway) != isV4)
        return pre + "Gateway address doesn't match destination version (V4 vs V6)";
    }
    // Writes the route list back to the configuration.
    tsConfig.setStaticRoutes(srl);

    try {
      // The IPSec attribute is read statically from TestServerConfig, not from this instance; a
      // null value skips the check, and a non-null value must equal one of VALID_IPSEC_VALUES
      // exactly.
      if (TestServerConfig.getIpSecAttribute() != null) {

        boolean found = false;
        for (String n : TestServerConfig.VALID_IPSEC_VALUES) {
          if (TestServerConfig.getIpSecAttribute().equals(n)) {
            found = true;
            break;
          }
        }
        if (found == false) {
          return "Invalid IPSec attribute value";
        }
      }
    }
    catch (Exception e) {}

    // time sync protocol
    String syncProtocol = tsConfig.getTimeSyncProtocol();
    // An empty protocol skips the range check and falls through to the NTP branch below.
    if (!"".equals(syncProtocol))
    {
      TclUtil.CheckRange("TimeSyncProtocol", syncProtocol, TestServerConfig.TIME_SYNC_PROTOCOLS);
    }

    // Any protocol other than empty or "ntp" is checked as PTP: transport mode, then the IP mode
    // for "ipv4", then the master IP for "unicast"; a non-null IsValidAddress result means the
    // address is invalid.
    if (!"".equals(syncProtocol) && !"ntp".equals(syncProtocol)) // any protocol other than ntp
    {
      String transport = tsConfig.getPtpTransportMode();
      TclUtil.CheckRange("PtpTransportMode", transport, TestServerConfig.PTP_TRANSPORT_MODES);
      if ("ipv4".equals(transport))
      {
        String ipMode = tsConfig.getPtpIpMode();
        TclUtil.CheckRange("PtpIpMode", ipMode, TestServerConfig.PTP_IP_MODES);
        if ("unicast".equals(ipMode)) // check ip
        {
          if (null != IpAddressUtil.IsValidAddress(tsConfig.getPtpMasterIp(), true, false))
          {
            return "Invalid PTP Master IP";
          }
        }
      }
    } else {
        // check ntp configuration
        String[] ntpIps = tsConfig.getNtpIps();
        // Empty NTP entries are allowed, and null entries are set to "" in the array returned by
        // getNtpIps. Messages number entries from the second one on: index 0 gives "Invalid NtpIP
        // address", index 2 gives "Invalid NtpIP3 address".
        for (int i=0; i< ntpIps.length; i++) {
            if (null == ntpIps[i]) {
                ntpIps[i] = ""; // set to empty to prevent null pointer
            }
            if (!ntpIps[i].isEmpty() && null != IpAddressUtil.IsValidAddress(ntpIps[i], true, false)) {
                return "Invalid NtpIP" + (i>0 ? i+1 : "") + " address";
            }
        }
    }

    // null means every check passed.
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.jalririx.ls.tcl.BaseCommand#getHelp(tcl.lang.Interp, int, tcl.lang.TclObject[])
   */
  @Override
  public boolean getHelp(Interp interp, int index, TclObject[] objv)
  {
    // Help for this command is always the usage text.
    interp.setResult(USAGE);
    return true;
  }
}
