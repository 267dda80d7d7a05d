/*
 * Checks a DMF profile's settings in a fixed order and returns the first failing rule as a
 * message, or null when every rule passes. validate reads the profile and also rewrites it as it
 * goes: it stores the checked data protocol, forces or narrows the underlying protocol, and clears
 * security flags for some protocols. General port, timing, size and window rules come first.
 * Protocol-specific checks follow, and most non-simple protocols end with validateCommands, run
 * for the client sequence and then for the server sequence. validateNoException wraps validate so
 * that a checked exception comes back as its message.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.gui.Features;
import com.sseworks.sp.common.IpAddressUtil;
import com.sseworks.sp.common.LongTextField;
import com.sseworks.sp.common.Strings;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.tcprofile.DmfCommand;
import com.sseworks.sp.product.coast.comm.tcprofile.DmfData;
import com.sseworks.sp.product.coast.comm.tcprofile.UlpSupport;
import com.sseworks.sp.product.coast.comm.xml.system.RepositoryItemInfo;

import java.util.HashSet;

import tcl.lang.TclException;

/**
 * Holds one profile per instance. Each call to validate may change that profile while checking it.
 */
public class DmfValidator 
{

  /**
   * The profile is both read and written by validate, so a caller sees the normalized protocol
   * fields after a call.
   */
  private DmfData profile;

  /**
   * Package-private. Nothing here checks prf for null; the first getter call in validate would
   * fail on it.
   */
  DmfValidator(DmfData prf)
  {
    profile = prf;
  }
  /**
   * Gives the same result as validate, but a checked exception such as TclException is returned as
   * its message text instead of being thrown.
   */
  public String validateNoException()
  {
    try
    {
      return validate();
    }
    catch(Exception ex)
    {
      // Runtime exceptions are rethrown unchanged, so only checked exceptions are turned into
      // messages.
      if(ex instanceof RuntimeException)
      {
        throw (RuntimeException)ex;
      }
      return ex.getMessage();
    }
  }

  /**
   * Returns null on success or the text of the first rule that fails. Later checks depend on
   * fields normalized by earlier steps, so reordering the steps can change results.
   */
  public String validate() throws TclException
  {
    RepositoryItemInfo info;
    // Item info comes first: without it no name can be reported, and later messages use it.
    if((info = profile.getItemInfo()) == null ) return "Invalid Name, Library, Description"; 

    String validate = info.validate();
    if(validate != null) return validate;

    String protocol;
    String str;
    // The checked protocol picks a license key of the form ts_data_ plus the protocol. A null
    // license value blocks the protocol unless feat_export is "SSE".
    if((str = Features.getValue("ts_data_"+(protocol = TclUtil.CheckRange("DataProtocol", profile.getDataProtocol(), DmfData.DATA_PROTOCOLS)))) == null && !"SSE".equals(Features.getValue("feat_export")))
    {
      return "Not Licensed for Data Protocol "+profile.getDataProtocol();
    }
    // Writes the protocol returned by CheckRange back, so later getDataProtocol calls see the same
    // value as the local protocol.
    profile.setDataProtocol(protocol);
    // Simple protocols have no underlying layer, no commands and no subflows; this flag is used
    // again near the end for the size deviation checks.
    boolean isSimpleProtocol = isSimpleProtocol(protocol);
    if(isSimpleProtocol)
    {
      profile.setUnderlyingProtocol("none");
    }
    else if("rtpfile".equals(profile.getDataProtocol()) || "rtpvoice".equals(profile.getDataProtocol()))
    {
      // rtpfile is forced to udp here, and rtpvoice is as well. Neither reaches the
      // allowed-underlyings check below.
      profile.setUnderlyingProtocol("udp");
    }
    else
    {
      String[] allowedUnderlyings;
      // A null list means the protocol has no underlying choices, so the underlying protocol is
      // reset to none.
      if((allowedUnderlyings = DmfData.getUnderlyingProtocols(protocol)) != null)
      {
        // The arrays are compared by reference, so the downgrade happens only when
        // getUnderlyingProtocols returns one of the two secure constants themselves and
        // ts_data_https is unlicensed.
        if((allowedUnderlyings == DmfData.SECURE_UNDERLYINGS || allowedUnderlyings == DmfData.SECURE_UNDERLYINGS_EXT) && (str = Features.getValue("ts_data_https")) == null && !"SSE".equals(Features.getValue("feat_export")))
        {
          if(profile.getUnderlyingProtocol().equals("tls"))
            return "Not Licensed for Data Protocol tls";
          // Each secure list maps to its basic counterpart, so an unlicensed profile is checked
          // against the list without tls.
          allowedUnderlyings = allowedUnderlyings == DmfData.SECURE_UNDERLYINGS ? DmfData.BASIC_UNDERLYINGS : DmfData.BASIC_UNDERLYINGS_EXT;
        }
        String tmpProt = TclUtil.CheckRange("UnderlyingProtocol", profile.getUnderlyingProtocol(), allowedUnderlyings);
        profile.setUnderlyingProtocol(tmpProt);
      }
      else if(!"none".equals(profile.getUnderlyingProtocol()))
        profile.setUnderlyingProtocol("none");

      // Names are stored upper-cased, so "Buf1" and "BUF1" count as duplicates.
      HashSet<String> set = new HashSet<String>();
      // The loop runs over the initial values array and indexes names and sizes with the same x,
      // so the three arrays are read in parallel.
      for(int x = 0; x < profile.getBufferInitialValues().length; x++)
      {
        String name;
        if((name = profile.getBufferNames()[x]) == null || name.length() <= 0 || name.length() > 15)
        {
          return "Name for buffer "+x+" must have between 1 and 15 characters";
        }
        if(!name.matches("[a-zA-Z0-9_]*"))
        {
          return "Buffer names must consist of valid letters, numbers, and underscores only";
        }
        if(!set.add(name.toUpperCase()))
          return "Paste Buffer Names cannot be equal (case ignore)";
        // A size of 0 is allowed only with an empty initial value.
        if(profile.getBufferSizes()[x] == 0 && profile.getBufferInitialValues()[x].length() > 0)
        {
          return "Paster Buffer "+x+" cannot have a 0 size and an initial value";
        }
        if(profile.getBufferSizes()[x] < 0 || profile.getBufferSizes()[x] > 4096)
        {
          return "Paste Buffer "+x+" must be between 0 and 4096";
        }
        // The initial value must fit in the size. For example, size 4 with value "abcdef" (length
        // 6) fails.
        if(profile.getBufferSizes()[x] < profile.getBufferInitialValues()[x].length())
        {
          return "Paste Buffer "+x+" initial value is too large for buffer size";
        }
      }

      if(profile.isPersistentConnection() && "webauth".equals(profile.getDataProtocol()))
      {
        return "Persistent Connection is not supported with webauth Protocol";
      }
      // lite and webauth take no security settings, so all three flags are cleared instead of
      // rejected.
      if("lite".equals(profile.getDataProtocol()) || "webauth".equals(profile.getDataProtocol()))
      {
        profile.setAkaEnabled(false);
        profile.setDigestEnabled(false);
        profile.setUsernameEnabled(false);
        if(profile.isAkaEnabled() || profile.isDigestEnabled() || profile.isUsernameEnabled())
        {
          return "DMF protocol does not support Security settings";
        }
      }
      else if((profile.isAkaEnabled() || profile.isDigestEnabled() || profile.isUsernameEnabled()))
      {
        // AKA, digest and username settings are checked only when at least one of them is on.
        if(profile.isAkaEnabled())
        {
          if(profile.getAkaVersion() == null || !Strings.Contains(DmfData.AKA_VERSIONS, profile.getAkaVersion()))
          {
            return "Invalid AKA Version";
          }
        }
        if(profile.isUsernameEnabled())
        {
          // The username must be 1 to 34 characters long, using letters, digits and underscores
          // only.
          if(profile.getUsername() == null || profile.getUsername().length() <= 0 || profile.getUsername().length() > 34)
          {
            return "Usernames must be between 1 and 34 characters";
          }
          if(!profile.getUsername().matches("[a-zA-Z0-9_]*"))
          {
            return "Usernames must consist of valid letters, numbers, and underscores only";
          }
        }

        if(profile.isAkaEnabled() || profile.isDigestEnabled())
        {
          String nonceCnt;
          // The nonce count may be decimal digits such as "00000001" or 0x-prefixed hex such as
          // "0x1A". An empty or null value fails.
          if((nonceCnt = profile.getNonceCount()) == null || nonceCnt.length() == 0 ||
              (!nonceCnt.matches("0x[0-9a-fA-F]*") && !nonceCnt.matches("[0-9]*")) )
          {
            return "Nonce Count must either be a sequence of digits or 0x prefixed hex string";
          }
          String fixedKey;
          // A null or one-character fixed nonce skips this check. Otherwise the value must be 34
          // characters long, which is the "0x" prefix plus 32 hex characters.
          if((fixedKey = profile.getFixedNonce()) != null && fixedKey.length() > 1 &&
              (fixedKey.length() != 34 || !fixedKey.startsWith("0x")))
          {
            return "Fixed RAND/Nonce must be exactly 32 hex characters in length starting with 0x";
          }
          // Only the first two entries of SECURITY_ALGORITHMS are accepted.
          if(!DmfData.SECURITY_ALGORITHMS[0].equals(profile.getSecurityAlgorithm()) && !DmfData.SECURITY_ALGORITHMS[1].equals(profile.getSecurityAlgorithm()))
          {
            return "Invalid Security Algorithm";
          }
        }
      }
    }

    int minServerPort = 1;
    // The server port may be 0 for the ftp family, for a raw underlying layer, or when the server
    // initiates. In every other case it must be at least 1.
    if(protocol.equals("ftp") || protocol.equals("ftps") || protocol.equals("ftps_implicit") || "raw".equals(profile.getUnderlyingProtocol()) || profile.getInitiatingSide().equals("Server")) minServerPort = 0;
    if(profile.getUnderlyingProtocol().equals("raw"))
    {
      // With a raw underlying layer the protocol id must fit in one byte, 0 to 255.
      if(profile.getProtocolId() < 0 || profile.getProtocolId() > 0xFF)
        return Strings.GTEandLTE("ProtocolId", "0", "255");
    }
    // When a client port is required it must be 1 to 65535, and a sequential port range is
    // rejected. Otherwise the allowed range is 0 to 65535.
    if(profile.requiresClientPort())
    {
      if(profile.getClientPort() <= 0 || profile.getClientPort() > 0xFFFF)
        return Strings.GTEandLTE("ClientPort", "1", "65535");
      if(profile.isSequentialClientPorts())
        return "Fireball does not support ClientPortRange";
    }
    else if(profile.getClientPort() < 0 || profile.getClientPort() > 0xFFFF)
      return Strings.GTEandLTE("ClientPort", "0", "65535");
    // A sequential range is refused for udp, rtpvideo and rtpvoice. For other protocols, min and
    // max must each be in 1 to 65535, and min must not exceed max.
    if(profile.isSequentialClientPorts())
    {
      if("udp".equals(profile.getDataProtocol()) || "rtpvideo".equals(profile.getDataProtocol()) || "rtpvoice".equals(profile.getDataProtocol()))
      {
        return "Sequential Client Ports are not supported with DMF Protocol "+profile.getDataProtocol();
      }
      if(profile.getMinClientPort() <= 0 || profile.getMinClientPort() > 0xFFFF)
        return Strings.GTEandLTE("Minimum Client Port", "1", "Max Port");
      if(profile.getMaxClientPort() <= 0 || profile.getMaxClientPort() > 0xFFFF)
        return Strings.GTEandLTE("Maximum Client Port", "Min Port", "65535");
      // A client port of 0 skips the range check. Any other client port must lie in the range; for
      // example, min 1000 and max 2000 with client port 2500 fails.
      if(profile.getClientPort() != 0 && (profile.getClientPort() < profile.getMinClientPort() || profile.getClientPort() > profile.getMaxClientPort()))
        return Strings.GTEandLTE("Client Port", "Min Port", "Max Port");
      if(profile.getMinClientPort() > profile.getMaxClientPort())
        return Strings.GTEandLTE("Minimum Client Port", "1", "Max Port");
    }
    // minServerPort was decided above: 0 or 1, with 65535 as the upper bound.
    if(profile.getServerPort() < minServerPort || profile.getServerPort() > 0xFFFF)
      return Strings.GTEandLTE("ServerPort", String.valueOf(minServerPort), "65535");
    // A consistent rate allows response times down to 1. Otherwise the minimum is 3000, so 2000
    // fails without that flag.
    int minRespTime = profile.isKeepConsistentRate() ? 1 : 3000;
    if(profile.getDataResponseTime() < minRespTime || profile.getDataResponseTime() > 2000000000)
      return Strings.GTEandLTE("DataResponseTime", String.valueOf(minRespTime), "2000000000");
    if(profile.getTypeOfService() < 0 || profile.getTypeOfService() > 255)
      return Strings.GTEandLTE("TypeOfService", "0", "255");
    // A time to live of 0 is rejected; the range is 1 to 255.
    if(profile.getTimeToLive() <= 0 || profile.getTimeToLive() > 255)
      return Strings.GTEandLTE("TimeToLive", "1", "255");
    if(profile.getHostDataExpansionRatio() < 0 || profile.getHostDataExpansionRatio() > 100)
      return Strings.GTEandLTE("HostDataExpansionRatio", "0", "100");
    // The cast detects a fraction. For example, 2.5 truncates to 2, which differs from 2.5, so it
    // is rejected unless the profile is Fireball.
    if((int)profile.getHostDataExpansionRatio() != profile.getHostDataExpansionRatio() && !profile.isFireball())
      return "HostDataExpansionRatio must be an integer for non-Fireball DMFs";
    // The segment size bounds the packet size for twamp_lite and the header size further down, so
    // it must be checked before them.
    if(profile.getSegmentSize() < 64 || profile.getSegmentSize() > 0xFFFF)
      return Strings.GTEandLTE("SegmentSize", "64", "65535");
    // For twamp_lite the packet size must be at least 42 and strictly less than the segment size;
    // for example, with segment 1500 a packet of 1500 fails.
    if("twamp_lite".equals(profile.getDataProtocol()) && (profile.getPacketSize() < 42 || profile.getPacketSize() >= profile.getSegmentSize()))
    {
      return "PacketSize must be at least 42 and less than SegmentSize for twamp_lite";
    }
    if(profile.getMaxPacketsToForceAck() < 0 || profile.getMaxPacketsToForceAck() > 255)   
      return Strings.GTEandLTE("MaxPacketsToForceAck", "0", "255");

    {
      // Decide which transport protocols has window size
      boolean hasWindowSize = false;
      // The protocol and underlying layer here are the values already normalized above.
      String proto = profile.getDataProtocol();
      String undProto = profile.getUnderlyingProtocol();

      if("http".equals(proto) || "ftp".equals(proto) || "ftps".equals(proto) || "ftps_implicit".equals(proto) 
          || "smtp".equals(proto) || "pop3".equals(proto) || "imap".equals(proto) || "http2".equals(proto) || "webauth".equals(proto))
      {
        hasWindowSize = true;
      }
      else if ("rtcp".equals(proto) && ("tcp".equals(undProto) || "sctp".equals(undProto)))
        hasWindowSize = true;
      else if ("rtp".equals(proto) && ("tcp".equals(undProto) || "sctp".equals(undProto)))
        hasWindowSize = true;
      else if ("sip".equals(proto) && ("tcp".equals(undProto) || "sctp".equals(undProto)))
        hasWindowSize = true;
      else if ("rtsp".equals(proto) && ("tcp".equals(undProto) || "sctp".equals(undProto)))
        hasWindowSize = true;
      else if ("cust".equals(proto) && ("tcp".equals(undProto) || "sctp".equals(undProto)))
        hasWindowSize = true;
      else if ("wsp".equals(proto) && ("http".equals(undProto)))
        hasWindowSize = true;
      else if ("wv".equals(proto) && ("http".equals(undProto)))
        hasWindowSize = true;
      else if ("mms".equals(proto) && ("http".equals(undProto)))
        hasWindowSize = true;
      else if ("tcp".equals(proto) || "sctp".equals(proto))
        hasWindowSize = true;
      else if ("abr".equals(proto))
        hasWindowSize = true;
      
      // When scaling is above 0, the window must be 2000 to 65535 and the scaling factor at most
      // 14. Without scaling, the window may reach 1073741824, which is 1024*1024*1024.
      if(hasWindowSize)
      {
        if(profile.getWindowScaling() > 0)
        {
          if(profile.getWindowSize() < 2000 || profile.getWindowSize() > 65535)
            return Strings.GTEandLTE("With Scaling, Window Size", "2000", "65535");
          if(profile.getWindowScaling() < 0 || profile.getWindowScaling() > 14)
            return Strings.GTEandLTE("WindowScaling", "0", "14");
        }
        else
        {
          if(profile.getWindowSize() < 2000 || profile.getWindowSize() > (1024*1024*1024))
            return Strings.GTEandLTE("WindowSize", "2000", "1073741824");
        }
      }
    }
    // The upper bound comes from the profile's own getMaxTransactionRate, and the message reports
    // it.
    if(profile.getTransactionRate() <= 0 || profile.getTransactionRate() > profile.getMaxTransactionRate())
      return "TransactionRate for given protocol must be greater than 0.0 and less than or equal to "+profile.getMaxTransactionRate();
    // These results are not kept; any failure is left to CheckRange itself.
    TclUtil.CheckRange("Disconnect Side", profile.getDisconnectSide(), sideNames);
    TclUtil.CheckRange("Initiating Side", profile.getInitiatingSide(), sideNames);
    TclUtil.CheckRange("Disconnect Type",profile.getDisconnectType(), DmfData.DISCONNECT_TYPES);
    // The "0x" prefix plus 1 to 8 hex digits gives a length of 3 to 10. For example, "0xFFFF"
    // passes and "0x" alone fails.
    if(!(profile.getVTagMask().startsWith("0x") && profile.getVTagMask().substring(2).matches("[a-fA-F0-9]*") && profile.getVTagMask().length() <= 10 && profile.getVTagMask().length() >= 3))
      return "VTagMask must be hex string, 1-8 digits long, prefixed with 0x";
    if(!(profile.getVTagValue().startsWith("0x") && profile.getVTagValue().substring(2).matches("[a-fA-F0-9]*") && profile.getVTagValue().length() <= 10 && profile.getVTagValue().length() >= 3))
      return "VTagValue must be hex string, 1-8 digits long, prefixed with 0x";
    // The payload id must fit in an unsigned 32-bit value.
    if(profile.getSctpPayloadProtocolId() < 0 || profile.getSctpPayloadProtocolId() > LongTextField.MAX_UINT32)
      return Strings.GTEandLTE("SctpPayloadProtocolId", "0", String.valueOf(LongTextField.MAX_UINT32));
    // A retry time of 0 means dynamic. Any other value must be 100 to 30000.
    if(profile.getFixedRetryTime() != 0 && (profile.getFixedRetryTime() < 100 || profile.getFixedRetryTime() > 30000))
    {
      return "FixedRetryTime must be 0 (Dynamic) or between between 100 and 30000";
    }
    if(profile.getTotalTransactions() < 0)
      return Strings.GTE("TotalTransactions", "0");
    if(profile.getMaxSegmentSize() < 0)
      return Strings.GTE("MaxSegmentSize", "0");
    // A chosen initialization file must have a real id and a name; an id of -1 or an empty name
    // counts as not selected.
    if(profile.getInitializationTdf() != null && (profile.getInitializationTdf().getId() == -1 || profile.getInitializationTdf().getName().length() == 0))
    {
      return "Test Data File (InitializationTdf) not selected";
    }
    // A Normal distribution allows a deviation of 0 to 100. Any other distribution needs 1 to 99.
    if("Normal".equals(profile.getIntervalDistribution()))
    {
      if(profile.getIntervalDeviation() < 0 || profile.getIntervalDeviation() > 100)
        return Strings.GTEandLTE("IntervalDeviation (Standard)", "0", "100");
    }
    else if(profile.getIntervalDeviation() <= 0 || profile.getIntervalDeviation() > 99)
      return Strings.GTEandLTE("IntervalDeviation (Maximum)", "1", "99");
    // The DNS rules apply only when an IPv4 server is set. The IPv6 address and the query domain
    // are checked only in that case.
    if(profile.getDnsServerIpv4().length() > 0)
    {
      String addrString;
      if((addrString = IpAddressUtil.IsValidAddress(profile.getDnsServerIpv4(), true, false)) != null)
        return "Invalid DNS Server IPv4 Address: " + addrString;
      else if((addrString = IpAddressUtil.IsValidAddress(profile.getDnsServerIpv6(), false, false)) != null)
        return "Invalid DNS Server IPv6 Address: " + addrString;
      else 
      {
        // The query domain must be 1 to 128 characters, using letters, digits, dots and hyphens.
        if(profile.getDnsQueryDomain().length() == 0 || profile.getDnsQueryDomain().length() > 128 || !profile.getDnsQueryDomain().matches("[a-zA-Z0-9.\\-]*"))
          return "Invalid Domain Name for DNS Query";
      }
    }
    // The size deviation ranges mirror the interval ranges above, but they are checked only for
    // simple protocols.
    if(isSimpleProtocol)
    {
      if("Normal".equals(profile.getSizeDistribution()))
      {
        if(profile.getSizeDeviation() < 0 || profile.getSizeDeviation() > 100)
          return Strings.GTEandLTE("SizeDeviation (Standard)", "0", "100");
      }
      else if(profile.getSizeDeviation() <= 0 || profile.getSizeDeviation() > 99)
        return Strings.GTEandLTE("SizeDeviation (Maximum)", "1", "99");
    }
    // Protocol specific checks, including subflows and commands
    {
      String errMsg = null;
      // This gives the same result as the isSimpleProtocol local computed earlier from the same
      // protocol.
      if(isSimpleProtocol(protocol))
      {
        if(profile.getSubflows().size() > 0)
        {
          return "No subflows are allowed with this protocol";
        }
        if(profile.getCommands().size() > 0)
        {
          return "There cannot be any sequencing of commands/messages with the selected protocol";
        }
        // A burst count of 0 or 1 skips the burst rules.
        if(profile.getBurstCount() > 1)
        {
          if(!"udp".equals(protocol) && !"fb_udp".equals(protocol))
          {
            return "Burst Mode is only supported for udp and fb_udp protocols";
          }
          // For example, segment 1400 with packet 1400 and header 12 gives 1400 < 1412, so the
          // burst is rejected.
          if(profile.getSegmentSize() < (profile.getPacketSize() + profile.getHeaderSize()))
          {
            return "Burst Mode (BurstCount > 1) cannot be used when known to be fragmenting (segment size < packet size + header size)";
          }
          if(profile.getBurstCount() > 20)
          {
            return Strings.GTEandLTE("Burst Count", "0", "20");
          }
        }
        // Sample packet mode needs the udp protocol, the vw_owd_est_kpis license set to ON (or
        // feat_export "SSE"), and a rate of 5 to 10.
        if(profile.isSamplePacketMode())
        {
          if(!"udp".equals(protocol))
          {
            return "Sample Packet Mode is only supported for udp protocol";
          }
          if(!"ON".equalsIgnoreCase(Features.getValue("vw_owd_est_kpis")) && !"SSE".equals(Features.getValue("feat_export")))
          {
            return "Not Licensed for UDP Estimated Stats";
          }
          if(profile.getSamplePacketRate() > 10 || profile.getSamplePacketRate() < 5)
          {
            return Strings.GTEandLTE("Sample Packet Rate", "5", "10");
          }
        }
        // The header must be non-negative and smaller than the segment. A header of 0 forbids
        // control packets on both sides.
        if(profile.getHeaderSize() < 0 || profile.getHeaderSize() >= profile.getSegmentSize())
          return "Header Size must be greater than or equal to 0 and (much) less than Segment Size";
        if(profile.getHeaderSize() == 0 && (profile.getClientControlPackets() > 0 || profile.getServerControlPackets() > 0))
          return "# of Control Packets must be 0 when Header Size is 0";
      }
      else if("lite".equals(protocol))
      {
        // The checks for lite, rtpfile and rtpvideo are left to the profile itself.
        errMsg = profile.validateLite();
      }
      else if("rtpfile".equals(protocol))
      {
        errMsg = profile.validateRtpFile();
      }
      else if("rtpvideo".equals(protocol))
      {
        errMsg = profile.validateRtpVideo();
      }
      else if("rtpvoice".equals(protocol))
      {
        // Only when the voice settings validate is the file name checked; a name without ".wav" is
        // only logged and does not fail.
        if((errMsg = profile.getRtpVoiceSettings().validate()) == null)
        {
          if(!profile.getRtpVoiceSettings().testDataFile.getName().endsWith(".wav"))
            TclUtil.Log("DMF '"+profile.getItemInfo().getName()+"', RTP Voice Test Data File must be a valid wav file");
        }
        if(errMsg == null)
        {
          String codec = profile.getRtpVoiceSettings().codec;
          // The EVS codec needs its own license unless feat_export is "SSE".
          if("EVS".equals(codec) && !"ON".equalsIgnoreCase(Features.getValue("ts_rtp_evs")) && !"SSE".equals(Features.getValue("feat_export")))
            errMsg = "Not Licensed for RTP Voice Codec EVS";
        }
      }
      else if("ulp".equals(protocol))
      {
        // The secondary settings are checked after the primary ones pass. The extra settings are
        // checked only when UlpSupport says the primary settings need them.
        if((errMsg = profile.getUlpSettings().validate()) == null)
        {
          if((errMsg = profile.getUlpSecondarySettings().validate()) != null)
            return errMsg;
          if(UlpSupport.needsExtraSettings(profile.getUlpSettings()))
          {
            if((errMsg = profile.getUlpExtraSettings().validate()) != null)
              return errMsg;
          }
        }
      }
      else
      {
        // These header rules repeat the simple-protocol ones for every protocol that reaches this
        // branch.
        if(profile.getHeaderSize() < 0 || profile.getHeaderSize() >= profile.getSegmentSize())
          return "Header Size must be greater than or equal to 0 and (much) less than Segment Size";
        if(profile.getHeaderSize() == 0 && (profile.getClientControlPackets() > 0 || profile.getServerControlPackets() > 0))
          return "# of Control Packets must be 0 when Header Size is 0";

        // A protocol definition takes the place of the http DNS entry check.
        if(profile.hasProtocolDefinition())
        {
          errMsg = profile.getProtocolDefinition().validate(protocol);
        }
        else if("http".equals(protocol))
        {
          // Ten DNS entry slots are read in parallel. Each slot needs both a host name and an
          // address, or neither.
          for(int x = 0; x < 10; x++)
          {
            if(profile.getHttpDnsEntries()[x].length() > 0 && profile.getHttpDnsIpAddresses()[x].length() == 0 || profile.getHttpDnsEntries()[x].length() == 0 && profile.getHttpDnsIpAddresses()[x].length() > 0)
              return "HttpDnsEntry("+x+"], you must provide both HostName and IpAddress or neither";
          }  
        }
        // This chain runs whether or not a protocol definition was checked, so it can replace an
        // error message set there.
        if("abr".equals(protocol))
        {
          errMsg = profile.getAbrSettings().validate();
        }
        else if("fb_quic".equals(protocol))
        {
          errMsg = profile.getQuicSettings().validate(false);
        }
        else if("dns".equals(protocol))
        {
          // Keep Consistent Rate with dns requires a udp underlying layer and a port mode other
          // than sequential. These rules are checked only after the dns settings pass.
          if((errMsg = profile.getDnsSettings().validate()) == null && profile.isKeepConsistentRate())
          {
            if(!"udp".equals(profile.getUnderlyingProtocol()))
              return "DNS with Keep Consistent Attempted Transaction Rate requires Underlying Layer to be UDP";
            if(profile.isSequentialClientPorts())
              return "DNS with Keep Consistent Attempted Transaction Rate requires Client Port Mode = Fixed or Random";
          }
        }
        else if("fb_abr".equals(protocol))
        {
          // The underlying check returns before the ABR error is used, so a non-quic layer is
          // reported first. QUIC settings are validated in Fireball mode only after ABR passes.
          errMsg = profile.getAbrSettings().validate();
          if(!"quic".equals(profile.getUnderlyingProtocol()))
            return "Fireball ABR requires Underlying Layer to be QUIC";
          if(errMsg == null)
          {
            errMsg = profile.getQuicSettings().validate(true);
          }
        }
        if(errMsg == null)
        {
          // The first failure wins: more than 324 subflows, then the client sequence, then the
          // server sequence. The server sequence runs only when the client one passes.
          errMsg =  
          profile.getSubflows().size() > 324 ? "A maximum of 324 subflows is allowed" :
            ((errMsg = validateCommands(true)) != null ? "Client Sequence: "+errMsg :
              ((errMsg = validateCommands(false)) != null ? "Server Sequence: "+errMsg : errMsg));
          // Re-query needs the transaction loop to cover every command. It must start before
          // command 0 and end at -1 or at the last command; for example, 5 commands ending after 3
          // fails, since 3 < 4.
          if(profile.getDnsServerIpv4().length() > 0 && profile.isDnsRequery() && (profile.getTransactionStartsBefore() > 0 || (profile.getTransactionEndsAfter() != -1 && profile.getTransactionEndsAfter() < (profile.getCommands().size()-1))))
          {
            return "DNS Re-query cannot be done if the transaction loop is not over entire message flow";
          }
        }
      }
      // Extended settings are checked only when no earlier check set an error. A direct return
      // above skips them.
      if(errMsg == null && DmfData.hasExtendedSettings(protocol))
        errMsg = profile.getExtendedSettings().validate();
      return errMsg;
    }
  }
  /**
   * These six protocols carry raw traffic with no underlying layer, commands or subflows.
   */
  private static boolean isSimpleProtocol(String protocol)
  {
    return "tcp".equals(protocol) || "sctp".equals(protocol) || "ping".equals(protocol) || "raw".equals(protocol) || "udp".equals(protocol) || "tracert".equals(protocol);
  }
  /**
   * Checks every command's events and the messages on one side, using isClient to pick the side.
   * It returns the first error prefixed with the command index, or null.
   */
  private final String validateCommands(boolean isClient) throws TclException
  {
    int numOfDirectionsUsed = 0;
    int totalData = 0;
    // For fb_http and fb_https this stays true until a command is found for the requested side,
    // and then the missing command is reported.
    boolean commandReqd = "fb_http".equals(profile.getDataProtocol()) || "fb_https".equals(profile.getDataProtocol());
    // Tracks which subflows are started, in command order, for this one side. A stop must follow a
    // start for the same subflow.
    boolean[] subFlowStatus = new boolean[profile.getSubflowSlots().length];
    for(int i = 0; i < profile.getCommands().size(); i++)
    {
      String errorName = "Command("+i+")";
      DmfCommand cmd = profile.getCommands().get(i);
      String err = null;
      // Events are stored flat as triples of direction, target and event, so length/3 is the event
      // count; for example, 15 entries is 5 events and is rejected.
      int[] ev = cmd.waitEvents;
      if(ev.length/3 > 4)
      {
        err = "There cannot be more than 4 WaitForEvents per Command";
      }
      else
      {
        // The loop index moves by three per event, so the number in the prefix is the array offset
        // of the triple (0, 3, 6, 9).
        for(int e = 0; e < ev.length;)
        {
          String prefix = ".WaitForEvent("+e+") ";
          int dir = ev[e++];
          int who = ev[e++];
          int event = ev[e++];
          if(dir < 0 || dir > 2)
          {
            err = prefix + "AppliesTo must be 0/BOTH, 1/Client, or 2/Server";
            break;
          }
          if(event < 0 || event > 29)
          {
            err = prefix + Strings.GTEandLTE("Event", "0", "29");
            break;
          }
          // Targets run from the external target value up to the subflow count.
          if(who < DmfCommand.EXTERNAL_TARGET.getValue() || who > profile.getSubflows().size())
          {
            err = prefix + Strings.GTEandLTE("Target", "-2/External", "# of Subflows");
            break;
          }
        }
      }
      if(err == null)
      {
        ev = cmd.sendEvents;
        if(ev.length/3 > 4)
        {
          err = "There cannot be more than 4 SendEvents per Command";
        }
        else
        {
          for(int e = 0; e < ev.length;)
          {
            String prefix = ".SendEvent("+e+") ";
            int dir = ev[e++];
            int who = ev[e++];
            int event = ev[e++];
            if(dir < 0 || dir > 2)
            {
              err = prefix + "AppliesTo must be 0/BOTH, 1/Client, or 2/Server";
              break;
            }
            if(event < 0 || event > 29)
            {
              err = prefix + Strings.GTEandLTE("Event", "0", "29");
              break;
            }
            if(who < DmfCommand.EXTERNAL_TARGET.getValue() || who > profile.getSubflows().size())
            {
              err = prefix + Strings.GTEandLTE("Target", "-2/External", "# of Subflows");
              break;
            }
            // Events 1 and 2 start and stop a subflow. Each needs a target of 0 or more, and the
            // start/stop state is updated as the events are read.
            if(event == 1)   // Start subflow
            {
              if(who < 0)
              {
                err = prefix + Strings.GTEandLTE("Subflow Target", "0", "# of Subflows");
                break;
              }
              if(subFlowStatus[who] == true)
              {
                err = prefix + "cannot start a subflow that is already started";
                break;
              }
              subFlowStatus[who] = true;
            }
            else if(event == 2)  // stop subflow
            {
              if(who < 0)
              {
                err = prefix + Strings.GTEandLTE("Subflow Target", "0", "# of Subflows");
                break;
              }
              if(subFlowStatus[who] == false)
              {
                err = prefix + "cannot stop a subflow if was not started";
                break;
              }
              subFlowStatus[who] = false;
            }
          }
        }
      }
      if(err != null)
      {
        return errorName+err;
      }
      
      // A command is used when its client and server flags are equal, or when its client flag
      // matches isClient. For example, on the server side, client=false and server=true is used.
      if(cmd.client == cmd.server || (isClient == cmd.client))
      {
        commandReqd = false;  // Found at least one command going in the proper direction(s)
        if(isClient)
        {
          if(cmd.client) ++numOfDirectionsUsed;
        }
        else
        {
          if(cmd.server) ++numOfDirectionsUsed;
        }
        // Each message type must be 0 to 2. A type of 0 means no message on that side, so that
        // side's validation is skipped.
        TclUtil.CheckRange(errorName+".ClientType", cmd.clientMessage.type, 0L, 2L);
        TclUtil.CheckRange(errorName+".ServerType", cmd.serverMessage.type, 0L, 2L);
        // Equal types are allowed only when both are 0.
        if(cmd.clientMessage.type == cmd.serverMessage.type && cmd.serverMessage.type != 0)
        {
          return errorName+" Invalid ClientType/ServerType combination";
        }
        if(cmd.clientMessage.type != 0)
        {
          try
          {
            err = cmd.clientMessage.validate();
            // A dist file list on a client message is turned into an error by throwing inside the
            // try. The catch below turns it into the returned text.
            if(cmd.clientMessage.distTdfs.size() > 0)
            {
              throw new RuntimeException(errorName+"Invalid Message, DistTdf not allowed on Client Message");
            }
            totalData += cmd.clientMessage.data.length();
          }
          catch(Exception ex)
          {
            // Any exception from message validation becomes the error text for that message
            // instead of leaving this method.
            err = ex.getMessage();
          }
          if(err != null)
          {
            return errorName+".Client"+err;
          }
        }
        // Server messages may carry dist files, so only validation and the data length are
        // checked.
        if(cmd.serverMessage.type != 0)
        {
          try
          {
            err = cmd.serverMessage.validate();
            totalData += cmd.serverMessage.data.length();
          }
          catch(Exception ex)
          {
            err = ex.getMessage();
          }
          if(err != null)
          {
            return errorName+".Server"+err;
          }
        }
      }
    } // end for commands
    // This runs after the loop, so a single command that matches is enough to clear it.
    if(commandReqd)
      return "There must be at least one command for Fireball DMFs, both client/server views";
    // Only commands whose flag is set for the requested side are counted toward the 2048 limit.
    if(numOfDirectionsUsed > 2048)
      return "DMFs can only have up to 2048 Command Rows (Req/Rsp Message Pairs)";
    // TransactionStartsBefore must lie between 0 and the command count. TransactionEndsAfter must
    // too, and it may not come before the start.
    TclUtil.CheckRange("TransactionStartsBefore", profile.getTransactionStartsBefore(), 0L, (long)profile.getCommands().size());
    if(profile.getCommands().size() > 0)
    {
      TclUtil.CheckRange("TransactionEndsAfter", profile.getTransactionEndsAfter(), 0L, (long)profile.getCommands().size());
      if(profile.getTransactionStartsBefore() > profile.getTransactionEndsAfter())
        return "TransactionStartsBefore must be at least one command before TransactionEndsAfter";
    }
    else if(profile.getTransactionEndsAfter() != -1)
    {
      // With no commands, -1 is the only accepted TransactionEndsAfter.
      return "TransactionEndsAfter must be equal to -1 when there are no commands";
    }
    // message data is counted in hex characters, two per byte
    if(totalData > 20000000)
      return "Total Message Data cannot be greater than 10000000 bytes.   Total for this DMF: "+(totalData / 2);
    return null;  // Success
  }
  /**
   * The accepted values for the disconnect side and the initiating side checks in validate.
   */
  private static String[] sideNames = { "Client", "Server" };

}
