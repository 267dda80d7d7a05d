/*
 * Holds the settings of one DMF library item as plain fields with defaults, plus static tables of
 * the allowed data protocols and the underlying layers each one permits. Validation methods return
 * null when a value passes and a message when it does not, and each nested settings block
 * validates its own fields the same way. The Tcl hooks send Name, Library, Description and
 * Keywords to the repository item and every other attribute to the superclass. create and
 * deleteChild manage the command and subflow lists and the two optional single children. toTcl
 * walks the fields by reflection to build a script that recreates the object.
 */
package com.sseworks.sp.product.coast.comm.tcprofile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sseworks.sp.comm.xml.system.XmlMessage;
import com.sseworks.sp.common.AttributeKey;
import com.sseworks.sp.common.Strings;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.ItemAttributes;
import com.sseworks.sp.product.coast.comm.xml.system.RepositoryItemInfo;
import com.sseworks.sp.product.coast.testcase.P_DMF;

import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * A DMF (data message flow) library item: the data protocol and its transport settings, the
 * subflows it starts and its command sequence. Its fields are its Tcl attributes (ls::create Dmf,
 * ls::get, ls::config) and its XML; Name, Library, Description and Keywords are those of its
 * repository item.
 */
public class DmfData extends XmlMessage
{
	/**
	 * getUnderlyingProtocols matches only some of these names; the rest, such as "tcp", "ping" or
	 * "lite", get null there, meaning there is no underlying layer to choose.
	 */
	public static final String[] DATA_PROTOCOLS = { "http", "http2", "ftp", "ftps", "ftps_implicit", "smtp", "pop3",
			"imap", "webauth", "abr", "sip", "rtsp", "rtp", "rtcp", "rtpfile", "rtpvoice", "rtpvideo", "wsp", "wv", "mms",
			"dns", "cust", "ulp", "lite", "twamp_lite", "tcp", "sctp", "udp", "raw", "ping", "tracert", "fb_udp", "fb_http",
			"fb_https", "fb_quic", "fb_abr" };
	/**
	 * The SECURE lists are the matching basic lists plus "tls", and the _EXT lists add "udp" and
	 * "quic". getUnderlyingProtocols returns these same array instances, so an element written by
	 * a caller is seen by every protocol mapped to that array.
	 */
	public static final String[] BASIC_UNDERLYINGS = { "tcp", "sctp" };
	public static final String[] SECURE_UNDERLYINGS = { "tcp", "sctp", "tls" };
	public static final String[] BASIC_UNDERLYINGS_EXT = { "tcp", "sctp", "udp", "quic" };
	public static final String[] SECURE_UNDERLYINGS_EXT = { "tcp", "sctp", "udp", "quic", "tls" };
	/**
	 * Used for wsp, wv and mms, the only protocols whose underlying layer can be "http".
	 */
	private static final String[] WAP_UNDERLYINGS = { "udp", "http" };
	private static final String[] DNS_UNDERLYINGS = { "udp", "tcp" };
	/**
	 * The first entry of each of these three arrays is the default of the matching field below.
	 */
	public static final String[] AKA_VERSIONS = { "AKAv1", "AKAv2" };
	public static final String[] SECURITY_ALGORITHMS = { "MD5", "MD5-sess", "SHA-256", "SHA-256-sess" };
	public static final String[] DISCONNECT_TYPES = { "FIN", "RST" };
	/**
	 * UlpSettings defaults to the second entry, "2.0", and its validate refuses any version not in
	 * this array.
	 */
	private static final String[] ULP_VERSIONS = { "1.0", "2.0" };
	/**
	 * DnsSettings starts at the first entry, "A", and its validate refuses any type not listed
	 * here.
	 */
	private static final String[] DNS_QUERY_TYPES = { "A", "AAAA", "CNAME", "MX", "NS", "PTR", "SRV", "TXT" };
	/**
	 * RtpVoiceSettings starts at the first entry, "G.711".
	 */
	private static final String[] RTP_CODECS = { "G.711", "G.729", "AMR", "AMR-WB", "EVS" };

	/** The host type of the mainflow's row in a Dmf parameter. */
	public int hostType;
	public int studioScenarioCount;

	/**
	 * Holds Name, Library, Description and Keywords. The Tcl access methods consult it before the
	 * superclass, and toTcl writes its uid as -Library.
	 */
	private RepositoryItemInfo itemInfo = new RepositoryItemInfo(4);
	private String edition = "full";
	private String dataProtocol = "http";
	private String underlyingProtocol = "tcp";
	/**
	 * The three buffer lists can differ in length, so the getters size their arrays to the longest
	 * one.
	 */
	private List<String> bufferNames = new ArrayList<String>();
	private List<String> bufferSizes = new ArrayList<String>();
	private List<String> bufferInitialValues = new ArrayList<String>();
	private boolean persistentConnection;
	private boolean akaEnabled;
	private boolean digestEnabled;
	private boolean usernameEnabled;
	private String akaVersion = AKA_VERSIONS[0];
	private String username = "";
	private String nonceCount = "1";
	private String fixedNonce = "";
	private String securityAlgorithm = SECURITY_ALGORITHMS[0];
	private String initiatingSide = "Client";
	private String disconnectSide = "Client";
	private String disconnectType = DISCONNECT_TYPES[0];
	private int protocolId;
	private int clientPort;
	private boolean sequentialClientPorts;
	/**
	 * By default the client port range covers 1024 to 65535 inclusive.
	 */
	private int minClientPort = 1024;
	private int maxClientPort = 65535;
	private int serverPort = 80;
	private boolean keepConsistentRate;
	private int dataResponseTime = 30000;
	private int typeOfService;
	private int timeToLive = 64;
	private double hostDataExpansionRatio = 1;
	private int segmentSize = 1460;
	private int packetSize = 512;
	private int headerSize;
	private int maxPacketsToForceAck = 2;
	private int windowScaling;
	private int windowSize = 32768;
	private double transactionRate = 1;
	/**
	 * The verification tag mask and value are kept as hex text, not as numbers.
	 */
	private String vTagMask = "0x00000000";
	private String vTagValue = "0x00000000";
	private long sctpPayloadProtocolId;
	private int fixedRetryTime;
	private long totalTransactions;
	private int maxSegmentSize;
	private String intervalDistribution = "Fixed";
	private int intervalDeviation = 10;
	private String sizeDistribution = "Fixed";
	private int sizeDeviation = 10;
	private String dnsServerIpv4 = "";
	private String dnsServerIpv6 = "";
	private String dnsQueryDomain = "";
	private boolean dnsRequery;
	private List<String> httpDnsEntries = new ArrayList<String>();
	private List<String> httpDnsIpAddresses = new ArrayList<String>();
	private int transactionStartsBefore;
	private int transactionEndsAfter = -1;
	private int burstCount = 1;
	private boolean samplePacketMode;
	private int samplePacketRate = 5;
	private int clientControlPackets;
	private int serverControlPackets;
	private int videoFrameRate = 30;
	private int videoBitRate = 512;
	/**
	 * Starts as an unselected reference with id -1, so validateRtpFile fails until a file is
	 * chosen.
	 */
	private TdfRef rtpFile = new TdfRef();
	/**
	 * Stays null until create("InitializationTdf") builds it, and deleteChild sets it back to
	 * null.
	 */
	private TdfRef initializationTdf;
	/**
	 * Null means no definition; hasProtocolDefinition tests exactly that, and create or
	 * deleteChild toggle it.
	 */
	private ProtocolDefinition protocolDefinition;
	private RtpVoiceSettings rtpVoiceSettings = new RtpVoiceSettings();
	private UlpSettings ulpSettings = new UlpSettings();
	/**
	 * Besides the primary block there are secondary and extra ULP blocks, each with its own
	 * version and timeout.
	 */
	private UlpSettings ulpSecondarySettings = new UlpSettings();
	private UlpSettings ulpExtraSettings = new UlpSettings();
	private AbrSettings abrSettings = new AbrSettings();
	private QuicSettings quicSettings = new QuicSettings();
	private DnsSettings dnsSettings = new DnsSettings();
	private ExtendedSettings extendedSettings = new ExtendedSettings();
	/** Subflow targets of the command events are indexes into this list. */
	private List<P_DMF.Pair> subflow = new ArrayList<P_DMF.Pair>();
	/**
	 * create appends a new DmfCommand at the end, and deleteChild removes one by position, which
	 * shifts later commands down by one.
	 */
	private List<DmfCommand> command = new ArrayList<DmfCommand>();

	public DmfData()
	{
		super();
		// This name appears in the errors thrown by create and deleteChild for an unknown or
		// undeletable child.
		objectName = "Dmf";
	}

	// ------------------------------------------------------------------ protocol rules

	/** The underlying layers allowed under a data protocol, or null when it has none. */
	public static String[] getUnderlyingProtocols(Object dataProtocol)
	{
		// String.valueOf lets a null argument become "null", which lands on default and returns
		// null instead of throwing inside the switch. A non-String argument is matched by its
		// toString text.
		switch (String.valueOf(dataProtocol))
		{
			// These protocols may run over tcp, sctp or tls.
			case "http": case "http2": case "smtp": case "pop3": case "imap": case "webauth": case "abr": case "ulp":
				return SECURE_UNDERLYINGS;
			case "ftp": case "ftps": case "ftps_implicit":
				return BASIC_UNDERLYINGS;
			// sip and the fireball HTTP and ABR protocols may also run over udp and quic, in
			// addition to the secure layers.
			case "sip": case "fb_http": case "fb_https": case "fb_abr":
				return SECURE_UNDERLYINGS_EXT;
			case "rtsp": case "rtp": case "rtcp": case "cust":
				return BASIC_UNDERLYINGS_EXT;
			case "wsp": case "wv": case "mms":
				return WAP_UNDERLYINGS;
			case "dns":
				return DNS_UNDERLYINGS;
			default:
				return null;
		}
	}

	public static boolean hasExtendedSettings(String dataProtocol)
	{
		// Only "http2" has extended settings; a null protocol gives false.
		return "http2".equals(dataProtocol);
	}

	public boolean isFireball()
	{
		// Matches every protocol with the "fb_" prefix, that is fb_udp, fb_http, fb_https, fb_quic
		// and fb_abr.
		return dataProtocol.startsWith("fb_");
	}

	/** Fireball DMFs run from a fixed client port. */
	public boolean requiresClientPort()
	{
		return isFireball();
	}

	public double getMaxTransactionRate()
	{
		// Fireball DMFs allow ten times the ceiling of the others: 1000000 against 100000.
		return isFireball() ? 1000000 : 100000;
	}

	/** One start/stop slot per event target 0..number of subflows. */
	public boolean[] getSubflowSlots()
	{
		// The array has one more entry than there are subflows. For example, two subflows give
		// three slots, indexes 0 to 2, all false.
		return new boolean[subflow.size() + 1];
	}

	public String validateLite()
	{
		// Subflows are checked first, so a lite DMF with both subflows and commands reports only
		// the subflow message.
		if (subflow.size() > 0) { return "No subflows are allowed with lite DMFs"; }
		if (command.size() > 0) { return "There cannot be any sequencing of commands/messages with lite DMFs"; }
		return null;
	}

	public String validateRtpFile()
	{
		if (rtpFile == null || !rtpFile.isSelected()) { return "RTP File (RtpFile) not selected"; }
		return null;
	}

	public String validateRtpVideo()
	{
		// Both bounds are inclusive, so 120 frames passes and 121 fails. The frame rate is checked
		// before the bit rate, and only the first failure is reported.
		if (videoFrameRate < 1 || videoFrameRate > 120) { return Strings.GTEandLTE("VideoFrameRate", "1", "120"); }
		if (videoBitRate < 1 || videoBitRate > 1000000) { return Strings.GTEandLTE("VideoBitRate", "1", "1000000"); }
		return null;
	}

	// ------------------------------------------------------------------ accessors

	public RepositoryItemInfo getItemInfo()
	{
		return itemInfo;
	}

	public String getEdition()
	{
		return edition;
	}

	public String getDataProtocol()
	{
		return dataProtocol;
	}

	public void setDataProtocol(String p)
	{
		dataProtocol = p;
	}

	public String getUnderlyingProtocol()
	{
		return underlyingProtocol;
	}

	public void setUnderlyingProtocol(String p)
	{
		underlyingProtocol = p;
	}

	/** The paste buffers: the three lists are read in step, the shorter ones padded. */
	public String[] getBufferNames()
	{
		// Slots beyond the end of the names list stay null, unlike the initial values, which are
		// padded with "". For example, two names and three sizes give a three-element array whose
		// last entry is null.
		String[] a = new String[bufferCount()];
		for (int i = 0; i < bufferNames.size(); i++) { a[i] = bufferNames.get(i); }
		return a;
	}

	public String[] getBufferInitialValues()
	{
		String[] a = new String[bufferCount()];
		Arrays.fill(a, "");
		// Null entries are returned as "", just like padding slots.
		for (int i = 0; i < bufferInitialValues.size(); i++) { a[i] = bufferInitialValues.get(i) == null ? "" : bufferInitialValues.get(i); }
		return a;
	}

	/** Sizes that are not whole numbers read as -1, which the range check refuses. */
	public int[] getBufferSizes()
	{
		// Padding slots keep the int default of 0.
		int[] a = new int[bufferCount()];
		for (int i = 0; i < bufferSizes.size(); i++)
		{
			try
			{
				// For example, sizes "64", " 12 " and "x" give 64, 12 and -1. A null entry also
				// gives -1, because the NullPointerException from trim is a RuntimeException and
				// is caught here.
				a[i] = Integer.parseInt(bufferSizes.get(i).trim());
			}
			catch (RuntimeException e)
			{
				a[i] = -1;
			}
		}
		return a;
	}

	private int bufferCount()
	{
		return Math.max(bufferNames.size(), Math.max(bufferSizes.size(), bufferInitialValues.size()));
	}

	public boolean isPersistentConnection()
	{
		return persistentConnection;
	}

	public boolean isAkaEnabled()
	{
		return akaEnabled;
	}

	public void setAkaEnabled(boolean b)
	{
		akaEnabled = b;
	}

	public boolean isDigestEnabled()
	{
		return digestEnabled;
	}

	public void setDigestEnabled(boolean b)
	{
		digestEnabled = b;
	}

	public boolean isUsernameEnabled()
	{
		return usernameEnabled;
	}

	public void setUsernameEnabled(boolean b)
	{
		usernameEnabled = b;
	}

	public String getAkaVersion()
	{
		return akaVersion;
	}

	public String getUsername()
	{
		return username;
	}

	public String getNonceCount()
	{
		return nonceCount;
	}

	public String getFixedNonce()
	{
		return fixedNonce;
	}

	public String getSecurityAlgorithm()
	{
		return securityAlgorithm;
	}

	public String getInitiatingSide()
	{
		return initiatingSide;
	}

	public String getDisconnectSide()
	{
		return disconnectSide;
	}

	public String getDisconnectType()
	{
		return disconnectType;
	}

	public int getProtocolId()
	{
		return protocolId;
	}

	public int getClientPort()
	{
		return clientPort;
	}

	public boolean isSequentialClientPorts()
	{
		return sequentialClientPorts;
	}

	public int getMinClientPort()
	{
		return minClientPort;
	}

	public int getMaxClientPort()
	{
		return maxClientPort;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public boolean isKeepConsistentRate()
	{
		return keepConsistentRate;
	}

	public int getDataResponseTime()
	{
		return dataResponseTime;
	}

	public int getTypeOfService()
	{
		return typeOfService;
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public double getHostDataExpansionRatio()
	{
		return hostDataExpansionRatio;
	}

	public int getSegmentSize()
	{
		return segmentSize;
	}

	public int getPacketSize()
	{
		return packetSize;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public int getMaxPacketsToForceAck()
	{
		return maxPacketsToForceAck;
	}

	public int getWindowScaling()
	{
		return windowScaling;
	}

	public int getWindowSize()
	{
		return windowSize;
	}

	public double getTransactionRate()
	{
		return transactionRate;
	}

	public String getVTagMask()
	{
		return vTagMask;
	}

	public String getVTagValue()
	{
		return vTagValue;
	}

	public long getSctpPayloadProtocolId()
	{
		return sctpPayloadProtocolId;
	}

	public int getFixedRetryTime()
	{
		return fixedRetryTime;
	}

	public long getTotalTransactions()
	{
		return totalTransactions;
	}

	public int getMaxSegmentSize()
	{
		return maxSegmentSize;
	}

	public TdfRef getInitializationTdf()
	{
		return initializationTdf;
	}

	public String getIntervalDistribution()
	{
		return intervalDistribution;
	}

	public int getIntervalDeviation()
	{
		return intervalDeviation;
	}

	public String getSizeDistribution()
	{
		return sizeDistribution;
	}

	public int getSizeDeviation()
	{
		return sizeDeviation;
	}

	public String getDnsServerIpv4()
	{
		return dnsServerIpv4;
	}

	public String getDnsServerIpv6()
	{
		return dnsServerIpv6;
	}

	public String getDnsQueryDomain()
	{
		return dnsQueryDomain;
	}

	public boolean isDnsRequery()
	{
		return dnsRequery;
	}

	/** Ten host name entries, empty where unset. */
	public String[] getHttpDnsEntries()
	{
		return TenEntries(httpDnsEntries);
	}

	/** The IP addresses of the ten host name entries, empty where unset. */
	public String[] getHttpDnsIpAddresses()
	{
		return TenEntries(httpDnsIpAddresses);
	}

	private static String[] TenEntries(List<String> entries)
	{
		// The array is always at least ten long, and a longer list keeps every entry. Three
		// entries give ten slots with the last seven "", and twelve entries give twelve.
		String[] a = new String[Math.max(10, entries.size())];
		Arrays.fill(a, "");
		for (int i = 0; i < entries.size(); i++) { a[i] = entries.get(i) == null ? "" : entries.get(i); }
		return a;
	}

	public List<P_DMF.Pair> getSubflows()
	{
		// Returns the live list itself, so adding or removing through it changes this DMF directly
		// and moves the indexes that command events use.
		return subflow;
	}

	public List<DmfCommand> getCommands()
	{
		// Returns the live command list, not a copy.
		return command;
	}

	public int getTransactionStartsBefore()
	{
		return transactionStartsBefore;
	}

	public int getTransactionEndsAfter()
	{
		return transactionEndsAfter;
	}

	public int getBurstCount()
	{
		return burstCount;
	}

	public boolean isSamplePacketMode()
	{
		return samplePacketMode;
	}

	public int getSamplePacketRate()
	{
		return samplePacketRate;
	}

	public int getClientControlPackets()
	{
		return clientControlPackets;
	}

	public int getServerControlPackets()
	{
		return serverControlPackets;
	}

	public RtpVoiceSettings getRtpVoiceSettings()
	{
		return rtpVoiceSettings;
	}

	/**
	 * The ULP getters hand back their blocks as plain Settings, so callers can only reach validate
	 * and the Tcl access they inherit.
	 */
	public Settings getUlpSettings()
	{
		return ulpSettings;
	}

	public Settings getUlpSecondarySettings()
	{
		return ulpSecondarySettings;
	}

	public Settings getUlpExtraSettings()
	{
		return ulpExtraSettings;
	}

	public boolean hasProtocolDefinition()
	{
		return protocolDefinition != null;
	}

	public ProtocolDefinition getProtocolDefinition()
	{
		return protocolDefinition;
	}

	public Settings getAbrSettings()
	{
		return abrSettings;
	}

	public QuicSettings getQuicSettings()
	{
		return quicSettings;
	}

	public Settings getDnsSettings()
	{
		return dnsSettings;
	}

	public Settings getExtendedSettings()
	{
		return extendedSettings;
	}

	// ------------------------------------------------------------------ Tcl access

	private static final String[] ITEM_ATTRIBUTES = { "Name", "Library", "Description", "Keywords" };

	@Override
	public TclObject getAllAttributes() throws TclException
	{
		TclUtil attrs = new TclUtil();
		// The four item attributes come first, in fixed order, followed by the superclass list
		// flattened element by element into the same list.
		for (String a : ITEM_ATTRIBUTES) { attrs.add(ItemAttributes.Get(itemInfo, ITEM_ATTRIBUTES, a)); }
		for (TclObject o : TclList.getElements(null, super.getAllAttributes())) { attrs.add(o); }
		return attrs.getList();
	}

	@Override
	public TclObject getAttribute(AttributeKey key) throws TclException
	{
		// A null from the item lookup means the key is not one of the four, so the superclass
		// answers instead.
		TclObject item = ItemAttributes.Get(itemInfo, ITEM_ATTRIBUTES, key.name);
		return item != null ? item : super.getAttribute(key);
	}

	@Override
	public void setAttribute(AttributeKey key, TclObject value) throws TclException
	{
		// When the item attributes do not take the key, it is passed to the superclass.
		if (!ItemAttributes.Set(itemInfo, ITEM_ATTRIBUTES, key.name, value))
		{
			super.setAttribute(key, value);
		}
	}

	/** Children that can be created: Command, Subflow, InitializationTdf and ProtocolDefinition. */
	@Override
	public TclAccess create(String type, TclObject... args) throws TclException
	{
		// The type is matched without regard to case, and the list children accept both singular
		// and plural. Each call appends a new entry, so its index equals the list size before the
		// call.
		switch (type.toLowerCase())
		{
			case "command": case "commands":
				DmfCommand c = new DmfCommand();
				command.add(c);
				return c;
			case "subflow": case "subflows":
				P_DMF.Pair p = new P_DMF.Pair(0, "");
				subflow.add(p);
				return p;
			// Each call replaces any existing initialization TDF or protocol definition with a
			// fresh one. The assignment's value is what gets returned.
			case "initializationtdf":
				return initializationTdf = new TdfRef();
			case "protocoldefinition":
				return protocolDefinition = new ProtocolDefinition();
			default:
				throw TclUtil.UnknownChild(objectName, type);
		}
	}

	@Override
	public void deleteChild(AttributeKey key) throws TclException
	{
		String k = key.name.toLowerCase();
		// The match is by prefix, so "command", "commands" and any other name starting with
		// "command" all reach the command list.
		List<?> l = k.startsWith("command") ? command : k.startsWith("subflow") ? subflow : null;
		if (l != null)
		{
			// The index must lie in 0 to size-1. With two commands, index 2 is refused with an
			// error.
			if (key.index < 0 || key.index >= l.size())
			{
				throw TclUtil.GenericException("No " + key.name + " at index " + key.index);
			}
			// key.index is an int, so this removes by position, not by value.
			l.remove(key.index);
		}
		else if (k.equals("initializationtdf")) { initializationTdf = null; }
		else if (k.equals("protocoldefinition")) { protocolDefinition = null; }
		else { throw TclUtil.UndeletableChild(objectName, key.name); }
	}

	// ------------------------------------------------------------------ Tcl script

	/** The Tcl script that recreates this DMF as $dmf_. */
	public String toTcl() throws TclException
	{
		// The script first creates the DMF with its item fields and simple options in one command,
		// then adds one line for each child, all addressed through $dmf_.
		StringBuilder sb = new StringBuilder("set dmf_ [ls::create Dmf");
		sb.append(" -Library ").append(itemInfo.getUid());
		sb.append(" -Name ").append(Word(itemInfo.getName()));
		sb.append(" -Description ").append(Word(itemInfo.getDescription()));
		sb.append(" -Keywords ").append(Word(itemInfo.getKeywordsAsString()));
		// Every simple field of this object is added as an option of the same ls::create command.
		AppendOptions(sb, this);
		sb.append("]\n");
		AppendChildren(sb, "$dmf_", this);
		return sb.toString();
	}

	/** -Attribute value for each simple field (and list of simple values) of bean. */
	private static void AppendOptions(StringBuilder sb, Object bean) throws TclException
	{
		for (Field f : DataFields(bean.getClass()))
		{
			Object v = Get(f, bean);
			// Null fields are left out, so the recreated object keeps its own default for them.
			// Child objects are written later by AppendChildren.
			if (v == null || v instanceof TclAccess) { continue; }
			if (IsSimple(f.getType()) || IsSimpleList(f, v))
			{
				// Each value passes through Word, so a value containing spaces still reaches the
				// option as one argument.
				sb.append(" -").append(DisplayName(f)).append(" ").append(Word(ToTcl(v).toString()));
			}
		}
	}

	/** ls::config lines for the child objects of bean, ls::create lines for its list children. */
	private static void AppendChildren(StringBuilder sb, String path, Object bean) throws TclException
	{
		for (Field f : DataFields(bean.getClass()))
		{
			Object v = Get(f, bean);
			// The repository item is already written in the ls::create header, so it is skipped
			// here.
			if (v instanceof RepositoryItemInfo) { continue; }
			if (v instanceof TclAccess)
			{
				// The two optional children may be absent in a new object, so they are created
				// under the parent. Other child objects are built by their field initializers, so
				// they only need ls::config.
				String created = f.getName().equals("initializationTdf") || f.getName().equals("protocolDefinition")
						? "ls::create " + DisplayName(f) + " -under " + path : "ls::config " + path + "." + DisplayName(f);
				StringBuilder opts = new StringBuilder();
				AppendOptions(opts, v);
				// A child line is written only when the child has at least one option, but the
				// recursion into its own children still runs either way.
				if (opts.length() > 0) { sb.append(created).append(opts).append("\n"); }
				AppendChildren(sb, path + "." + DisplayName(f), v);
			}
			else if (v instanceof List)
			{
				List<?> l = (List<?>) v;
				for (int i = 0; i < l.size(); i++)
				{
					// Plain list items, such as buffer names, are already written as simple lists
					// by AppendOptions, so only object items get their own ls::create line.
					if (!(l.get(i) instanceof TclAccess)) { continue; }
					sb.append("ls::create ").append(DisplayName(f)).append(" -under ").append(path);
					AppendOptions(sb, l.get(i));
					sb.append("\n");
					// Each list child is addressed by its position in the list. For example, the
					// third item gets the suffix "(2)" on its path.
					AppendChildren(sb, path + "." + DisplayName(f) + "(" + i + ")", l.get(i));
				}
			}
		}
	}

	/** s as one Tcl word. */
	private static String Word(String s) throws TclException
	{
		// A one-element Tcl list prints its element with the quoting Tcl needs. For example, "a b"
		// becomes "{a b}" and an empty or null string becomes "{}".
		TclObject list = TclList.newInstance();
		TclList.append(null, list, TclString.newInstance(s == null ? "" : s));
		return list.toString();
	}

	// ------------------------------------------------------------------ helper types

	/** A test data file chosen from a library; id -1 means none. */
	public static class TdfRef extends com.sseworks.sp.common.TclObjectAccess
	{
		public int library;
		public int id = -1;
		public String name = "";

		public TdfRef()
		{
			super("Tdf");
		}

		public int getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}

		public boolean isSelected()
		{
			// Both conditions must hold. For example, id 5 with an empty name is not selected, and
			// neither is id -1 with a name.
			return id != -1 && name != null && name.length() > 0;
		}
	}

	/** A block of protocol-specific settings. */
	public static abstract class Settings extends com.sseworks.sp.common.TclObjectAccess
	{
		protected Settings(String objectName)
		{
			super(objectName);
		}

		/** null when the settings are valid, otherwise the reason. */
		public abstract String validate();
	}

	public static class RtpVoiceSettings extends Settings
	{
		public TdfRef testDataFile = new TdfRef();
		public String codec = RTP_CODECS[0];

		public RtpVoiceSettings()
		{
			super("RtpVoiceSettings");
		}

		@Override
		public String validate()
		{
			// The codec is checked before the file, so an invalid codec is the only message
			// reported even when no file is chosen.
			if (!Strings.Contains(RTP_CODECS, codec)) { return "Invalid RTP Voice Codec " + codec; }
			if (testDataFile == null || !testDataFile.isSelected()) { return "RTP Voice Test Data File not selected"; }
			return null;
		}
	}

	/** User plane location settings; version 2.0 and later also use the extra settings. */
	public static class UlpSettings extends Settings
	{
		public String version = ULP_VERSIONS[1];
		public int responseTimeout = 10;

		public UlpSettings()
		{
			super("UlpSettings");
		}

		@Override
		public String validate()
		{
			if (!Strings.Contains(ULP_VERSIONS, version)) { return "Invalid ULP Version " + version; }
			// The timeout must be between 1 and 600 inclusive.
			if (responseTimeout < 1 || responseTimeout > 600) { return Strings.GTEandLTE("ULP ResponseTimeout", "1", "600"); }
			return null;
		}
	}

	/** Adaptive bit rate streaming: the manifest to fetch and the segment length in seconds. */
	public static class AbrSettings extends Settings
	{
		public String manifestPath = "/index.m3u8";
		public int segmentDuration = 10;

		public AbrSettings()
		{
			super("AbrSettings");
		}

		@Override
		public String validate()
		{
			// A path without the leading slash, such as "index.m3u8", is refused.
			if (manifestPath == null || !manifestPath.startsWith("/")) { return "ABR ManifestPath must start with /"; }
			if (segmentDuration < 1 || segmentDuration > 60) { return Strings.GTEandLTE("ABR SegmentDuration", "1", "60"); }
			return null;
		}
	}

	public static class DnsSettings extends Settings
	{
		public String queryType = DNS_QUERY_TYPES[0];
		public String queryName = "www.example.com";

		public DnsSettings()
		{
			super("DnsSettings");
		}

		@Override
		public String validate()
		{
			if (!Strings.Contains(DNS_QUERY_TYPES, queryType)) { return "Invalid DNS QueryType " + queryType; }
			// The name must be 1 to 255 characters long, made only of letters, digits, dots and
			// hyphens. "my_host" fails because of the underscore.
			if (queryName == null || queryName.length() == 0 || queryName.length() > 255 || !queryName.matches("[a-zA-Z0-9.\\-]*"))
			{
				return "Invalid DNS QueryName";
			}
			return null;
		}
	}

	/** The HTTP/2 stream settings. */
	public static class ExtendedSettings extends Settings
	{
		public long maxConcurrentStreams = 100;
		public long initialWindowSize = 65535;

		public ExtendedSettings()
		{
			super("ExtendedSettings");
		}

		@Override
		public String validate()
		{
			// The fields are longs so that values beyond the int range can be held and then
			// refused here rather than overflowing.
			if (maxConcurrentStreams < 1 || maxConcurrentStreams > Integer.MAX_VALUE)
			{
				return Strings.GTEandLTE("MaxConcurrentStreams", "1", String.valueOf(Integer.MAX_VALUE));
			}
			if (initialWindowSize < 0 || initialWindowSize > Integer.MAX_VALUE)
			{
				return Strings.GTEandLTE("InitialWindowSize", "0", String.valueOf(Integer.MAX_VALUE));
			}
			return null;
		}
	}

	public static class QuicSettings extends com.sseworks.sp.common.TclObjectAccess
	{
		public int maxStreams = 100;
		public int idleTimeout = 30000;

		public QuicSettings()
		{
			super("QuicSettings");
		}

		/** null when valid; fireballAbr names the ABR use in the messages. */
		public String validate(boolean fireballAbr)
		{
			// The prefix only changes the wording of the messages; the limits are the same for
			// both uses.
			String prefix = fireballAbr ? "Fireball ABR QUIC " : "QUIC ";
			if (maxStreams < 1 || maxStreams > 1000) { return Strings.GTEandLTE(prefix + "MaxStreams", "1", "1000"); }
			if (idleTimeout < 0 || idleTimeout > 600000) { return Strings.GTEandLTE(prefix + "IdleTimeout", "0", "600000"); }
			return null;
		}
	}

	/** A user definition of the protocol's messages: its name and field names. */
	public static class ProtocolDefinition extends com.sseworks.sp.common.TclObjectAccess
	{
		public String name = "";
		public List<String> fields = new ArrayList<String>();

		public ProtocolDefinition()
		{
			super("ProtocolDefinition");
		}

		public String validate(String dataProtocol)
		{
			// The name must be 1 to 64 characters long. Field names are then checked in order, and
			// the first one that is empty or contains any character other than a letter, digit or
			// underscore fails.
			if (name == null || name.length() == 0 || name.length() > 64)
			{
				return "Protocol Definition for " + dataProtocol + " must have a name of 1 to 64 characters";
			}
			for (String f : fields)
			{
				if (!f.matches("[a-zA-Z0-9_]+"))
				{
					return "Protocol Definition field names must consist of letters, numbers, and underscores only";
				}
			}
			return null;
		}
	}
}
