/*
 * Defines the set of fields a query can name, each with its external key, an aggregated flag, an
 * endpoint flag, a FieldType and a components array. Outer constants use the first constructor,
 * optionally listing component fields. Inner-header constants use the second constructor, which
 * copies everything except the key from a parent constant declared above them. After all constants
 * exist, the static block indexes them by key so findByKey can map incoming names back to
 * constants. The FunctionArgument overrides make every field report itself as a plain summary key
 * rather than a function, aggregate, rate or cumulative value.
 */
package com.elbenia.sflowtrend.query;

import static com.elbenia.sflowtrend.query.FieldType.address;
import static com.elbenia.sflowtrend.query.FieldType.booleanType;
import static com.elbenia.sflowtrend.query.FieldType.integer;
import static com.elbenia.sflowtrend.query.FieldType.longType;
import static com.elbenia.sflowtrend.query.FieldType.port;
import static com.elbenia.sflowtrend.query.FieldType.string;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.database.query.function.FunctionArgument;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// field names
public enum SFlowField implements FunctionArgument {
	/**
	 * Positional arguments are key, aggregated flag, endpoint flag and FieldType; no trailing
	 * components means the constructor makes the field its own sole component.
	 */
	agent						("agent",					false, true, address),
	agentInterface				("interface",				false, false, string),
	bgpAS						("bgpAS",					false, false, integer),
	bgpCommunities				("bgpCommunities",			false, false, string),
	bgpDestAS					("bgpDestinationAS",		false, false, integer),
	bgpDestASPath				("bgpDestinationASPath",	false, false, string),
	bgpDestPeerAS				("bgpDestinationPeerAS",	false, false, integer),
	bgpLocalPref				("bgpLocalPref",			false, false, integer),
	bgpNextHop					("bgpNextHop",				false, true, address),
	bgpSrcAS					("bgpSourceAS",				false, false, integer),
	bgpSrcPeerAS				("bgpSourcePeerAS",			false, false, integer),
	cDestMACAddr				("cMacDestination",			false, false, address),
	clientAddr					("clientAddress",			false, true, address),
	clientIfIndex				("clientIfIndex",			false, false, longType),
	clientInterface				("clientInterface",			false, false, string),
	clientIP					("ipClient",				false, true, address),
	clientMAC					("macClient",				false, false, address),
	clientPort					("clientPort",				false, true, port),
	clientPriority				("priorityClient",			false, false, integer),
	clientTCPPort				("tcpClientPort",			false, false, integer),
	clientUDPPort				("udpClientPort",			false, false, integer),
	clientVLAN					("vlanClient",				false, false, integer),
	cPriority					("cPriority",				false, false, integer),
	currThresholdMagnitude		("currThresholdMagnitude",	false, false, longType),
	cSrcMACAddr					("cMacSource",				false, false, address),
	cVLAN						("cVLAN",					false, false, integer),
	datasource					("datasource",				false, false, string),
	destAddr					("destinationAddress",		false, true, address),
	destIfIndex					("outputIfIndex",			false, false, longType),
	destInterface				("outputInterface",			false, false, string),
	destIPAddr					("ipDestination",			false, true, address),
	destMACAddr					("macDestination",			false, false, address),
	destMaskLength				("destinationMaskLength",	false, false, integer),
	destNATAddr					("destinationNATAddress",	false, true, address),
	destNATPort					("destinationNATPort",		false, false, integer),
	destPort					("destinationPort",			false, true, port),
	destPriority				("priorityDestination",		false, false, integer),
	destTCPPort					("tcpDestinationPort",		false, false, integer),
	destUDPPort					("udpDestinationPort",		false, false, integer),
	destVLAN					("vlanDestination",			false, false, integer),
	eventFormattedTime			("eventFormattedTime",		false, false, string),
	eventISOTime				("eventISOTime",			false, false, string),
	eventTime					("eventTime",				false, false, string),
	eventType					("type",					false, false, string),
	eventTypeName				("typeValue",				false, false, string),
	greKey						("greKey",					false, false, integer),
	greVersion					("greVersion",				false, false, integer),
	hostname					("hostname",				false, false, string),
	httpAuthUser				("httpAuthUser",			false, false, string),
	httpHost					("httpHost",				false, false, string),
	httpMethod					("httpMethod",				false, false, string),
	httpMimeType				("httpMimeType",			false, false, string),
	httpProtocol				("httpProtocol",			false, false, integer),
	httpReferrer				("httpReferrer",			false, false, string),
	httpStatus					("httpStatus",				false, false, integer),
	httpURI						("httpURI",					false, false, string),
	httpURIPath					("httpURIPath",				false, false, string),
	httpURIFile					("httpURIFile",				false, false, string),
	httpURIExtn					("httpURIExtn",				false, false, string),
	httpUserAgent				("httpUserAgent",			false, false, string),
	httpXFF						("httpXForwardedFor",		false, false, string),
	icmpType					("icmpType",				false, false, integer),
	id							("id",						false, false, longType),

	// 802.11 flow fields
	ieee80211RxBSSID			("wifiRxBSSID",				true, false, address),
	ieee80211TxBSSID			("wifiTxBSSID",				true, false, address),
	/**
	 * A composite field: its components array is {ieee80211RxBSSID, ieee80211TxBSSID}, so
	 * isSingle() is false for it. The listed components are declared on the lines above so they
	 * are already constructed when this constant is built.
	 */
	ieee80211BSSID				("wifiBSSID",				true, false, address,			ieee80211RxBSSID, ieee80211TxBSSID),
								
	ieee80211RxChannel			("wifiRxChannel",			true, false, integer),
	ieee80211TxChannel			("wifiTxChannel",			true, false, integer),
	ieee80211Channel			("wifiChannel",				true, false, integer,			ieee80211RxChannel, ieee80211TxChannel),
								
	ieee80211CipherSuite		("wifiCipher",				false, false, integer),
	ieee80211CipherSuiteFormatted("wifiCipherFormatted",	false, false, string),
	ieee80211CipherSuiteName	("wifiCipherName",			false, false, string),
								
	ieee80211RxDuration			("wifiRxDuration",			true, false, longType),
	ieee80211TxDuration			("wifiTxDuration",			true, false, longType),
	ieee80211Duration			("wifiDuration",			true, false, longType,			ieee80211RxDuration, ieee80211TxDuration),

	ieee80211FrameControl		("wifiFrameControl",		false, false, integer),
	ieee80211Power				("wifiTxPower",				true, false, integer),
	ieee80211ReceiverAddr		("wifiReceiverAddress",		false, false, address),
	ieee80211RCPI				("wifiRCPI",				true, false, integer),
	ieee80211RSNI				("wifiRSNI",				true, false, integer),
	ieee80211RetransDuration	("wifiRetransmitDuration",	true, false, integer),
								
	ieee80211RxSpeed			("wifiRxSpeed",				true, false, longType),
	ieee80211TxSpeed			("wifiTxSpeed",				true, false, longType),
	ieee80211Speed				("wifiSpeed",				true, false, longType,			ieee80211RxSpeed, ieee80211TxSpeed),
								
	ieee80211RxSSID				("wifiRxSSID",				true, false, address),
	ieee80211TxSSID				("wifiTxSSID",				true, false, address),
	ieee80211SSID				("wifiSSID",				true, false, address,			ieee80211RxSSID, ieee80211TxSSID),
								
	ieee80211Transmissions		("wifiTransmissions",		true, false, integer),

	ieee80211TransmitterAddr	("wifiTransmitterAddress",	false, false, address),
	ieee80211RxVersion			("wifiRxVersion",			true, false, string),
	ieee80211TxVersion			("wifiTxVersion",			true, false, string),
	ieee80211Version			("wifiVersion",				true, false, string,			ieee80211RxVersion, ieee80211TxVersion),

	ifIndex						("ifIndex",					false, false, longType),
	ieee802SAP					("ieee802SAP",				false, false, integer),

	iPriority					("iPriority",				false, false, integer),
	ipTTL						("ipTTL",					false, false, integer),
	ipTOS						("ipTOS",					false, false, integer),
	ipProtocol					("ipProtocol",				false, false, integer),
	isBroadcast					("isBroadcast",				false, false, booleanType),
	isGRE						("isGRE",					false, false, booleanType),
	isL3Multicast				("isL3Multicast",			false, false, booleanType),
	isMPLS						("isMPLS",					false, false, booleanType),
	isMulticast					("isMulticast",				false, false, booleanType),
	isNVGRE						("isNVGRE",					false, false, booleanType),
	isPBB						("isPBB",					false, false, booleanType),
	isQinQ						("isQinQ",					false, false, booleanType),
	isRouted					("isRouted",				false, false, booleanType),
	isUnicast					("isUnicast",				false, false, booleanType),
	isVirtual					("isVirtual",				false, false, booleanType),
	isVXLAN						("isVXLAN",					false, false, booleanType),
	isWireless					("isWireless",				false, false, booleanType),
	iSID						("iSID",					false, false, integer),
	isGeneve					("isGeneve",				false, false, booleanType),
	localIP						("ipLocal",					false, true, address),
	localPort					("localPort",				false, true, port),
	localTCPPort				("tcpLocalPort",			false, false, integer),
	localUDPPort				("udpLocalPort",			false, false, integer),
	machineType					("machineType",				false, false, string),
	message						("message",					false, false, string),
	mplsLabelStackIn			("mplsLabelStackIn",		false, false, string),
	mplsLabelStackOut			("mplsLabelStackOut",		false, false, string),
	nextHop						("ipNextHopRouter",			false, true, address),
	osName						("osName",					false, false, string),
	osRelease					("osRelease",				false, false, string),
	parent						("parent",					false, false, string),
	prevThresholdMagnitude		("prevThresholdMagnitude",	false, false, longType),
	remoteIP					("ipRemote",				false, true, address),
	remotePort					("remotePort",				false, true, port),
	remoteTCPPort				("tcpRemotePort",			false, false, integer),
	remoteUDPPort				("udpRemotePort",			false, false, integer),
	reportId					("reportId",				false, false, string),
	reportScheduleId			("reportScheduleId",		false, false, FieldType.uuid),
	reportScheduleFormattedStartTime("reportScheduleFormattedStartTime",	false, false, string),
	reportScheduleFormattedStopTime("reportScheduleFormattedStopTime",		false, false, string),
	serverAddr					("serverAddress",			false, true, address),
	serverIfIndex				("serverIfIndex",			false, false, longType),
	serverInterface				("serverInterface",			false, false, string),
	serverIP					("ipServer",				false, true, address),
	serverMAC					("macServer",				false, false, address),
	serverPort					("serverPort",				false, true, port),
	serverPriority				("priorityServer",			false, false, integer),
	serverTCPPort				("tcpServerPort",			false, false, integer),
	serverUDPPort				("udpServerPort",			false, false, integer),
	serverVLAN					("vlanServer",				false, false, integer),
	service						("service",					false, false, string),
	severity					("severity",				false, false, string),
	severityName				("severityValue",			false, false, string),
	sPriority					("sPriority",				false, false, integer),
	srcAddr						("sourceAddress",			false, true, address),
	srcIfIndex					("inputIfIndex",			false, false, longType),
	srcInterface				("inputInterface",			false, false, string),
	srcIPAddr					("ipSource",				false, true, address),
	srcMACAddr					("macSource",				false, false, address),
	srcMaskLength				("sourceMaskLength",		false, false, integer),
	srcNATAddr					("sourceNATAddress",		false, true, address),
	srcNATPort					("sourceNATPort",			false, false, integer),
	/**
	 * Another composite: inputOrOutputIfIndex has components {srcIfIndex, destIfIndex}, which are
	 * declared earlier in the list, and is flagged aggregated while both of its components are
	 * not.
	 */
	srcOrDestIfIndex			("inputOrOutputIfIndex",	true, false, longType,		srcIfIndex, destIfIndex),
	srcOrDestInterface			("inputOrOutputInterface",	true, false, string,			srcInterface, destInterface),
	srcPriority					("prioritySource",			false, false, integer),
	srcPort						("sourcePort",				false, true, port),
	srcTCPPort					("tcpSourcePort",			false, false, integer),
	srcUDPPort					("udpSourcePort",			false, false, integer),
	srcVLAN						("vlanSource",				false, false, integer),
	sVLAN						("sVLAN",					false, false, integer),

	thresholdType				("thresholdType",			false, false, string),
	/**
	 * The key is upper case, so findByKey("UUID") returns this constant while findByKey("uuid")
	 * returns null.
	 */
	uuid						("UUID",					false, false, string),
	vlanStack					("vlanStack",				false, false, string),
	vni							("vni",						false, false, integer),
	vniEgress					("egressVNI",				false, false, integer),
	vniIngress					("ingressVNI",				false, false, integer),
	vsid						("vsid",					false, false, integer),

	// inner header fields, sharing the attributes of their outer field
	innerClientAddr				("clientAddress.1",			clientAddr),
	innerClientIP				("ipClient.1",				clientIP),
	innerClientMAC				("macClient.1",				clientMAC),
	innerClientPort				("clientPort.1",			clientPort),
	innerClientPriority			("priorityClient.1",		clientPriority),
	innerClientTCPPort			("tcpClientPort.1",			clientTCPPort),
	innerClientUDPPort			("udpClientPort.1",			clientUDPPort),
	innerClientVLAN				("vlanClient.1",			clientVLAN),

	innerDestAddr				("destinationAddress.1",	destAddr),
	innerDestIPAddr				("ipDestination.1",			destIPAddr),
	innerDestMACAddr			("macDestination.1",		destMACAddr),
	innerDestPort				("destinationPort.1",		destPort),
	innerDestPriority			("priorityDestination.1",	destPriority),
	innerDestTCPPort			("tcpDestinationPort.1",	destTCPPort),
	innerDestUDPPort			("udpDestinationPort.1",	destUDPPort),
	innerDestVLAN				("vlanDestination.1",		destVLAN),

	innerIcmpType				("icmpType.1",				icmpType),
	innerIeee802SAP				("ieee802SAP.1",			ieee802SAP),

	innerIpTTL					("ipTTL.1",					ipTTL),
	innerIpTOS					("ipTOS.1",					ipTOS),
	innerIpProtocol				("ipProtocol.1",			ipProtocol),
	innerIsBroadcast			("isBroadcast.1",			isBroadcast),
	innerIsMulticast			("isMulticast.1",			isMulticast),
	innerIsL3Multicast			("isL3Multicast.1",			isL3Multicast),
	innerIsUnicast				("isUnicast.1",				isUnicast),

	innerServerAddr				("serverAddress.1",			serverAddr),
	innerServerIP				("ipServer.1",				serverIP),
	innerServerMAC				("macServer.1",				serverMAC),
	innerServerPort				("serverPort.1",			serverPort),
	innerServerPriority			("priorityServer.1",		serverPriority),
	innerServerTCPPort			("tcpServerPort.1",			serverTCPPort),
	innerServerUDPPort			("udpServerPort.1",			serverUDPPort),
	innerServerVLAN				("vlanServer.1",			serverVLAN),

	innerSrcAddr				("sourceAddress.1",			srcAddr),
	innerSrcIPAddr				("ipSource.1",				srcIPAddr),
	innerSrcMACAddr				("macSource.1",				srcMACAddr),
	innerSrcPriority			("prioritySource.1",		srcPriority),
	innerSrcPort				("sourcePort.1",			srcPort),
	innerSrcTCPPort				("tcpSourcePort.1",			srcTCPPort),
	innerSrcUDPPort				("udpSourcePort.1",			srcUDPPort),
	innerSrcVLAN				("vlanSource.1",			srcVLAN),

	/**
	 * The semicolon ends the constant list. Every constant is constructed before the static fields
	 * below are initialized, so constructors must not touch fieldsByKey.
	 */
	;

	/**
	 * Public constant that is not read anywhere in this enum.
	 */
	public static final String KEY_FIELD_NAME = "KeyField";
	/**
	 * Resource used only by getShortLabel to format a field key for a locale.
	 */
	public static final ServerResource keyLabel = ServerResource.keyFieldLabel;

	/**
	 * Exact-match index from getName() keys to constants. It is filled once in the static block
	 * and only read afterwards.
	 */
	private static final Map<String, SFlowField> fieldsByKey = new HashMap<>();

	static {
		// A key used twice would keep only the later constant in declaration order, because put
		// overwrites the earlier entry.
		for (SFlowField field : SFlowField.values() ) {
			fieldsByKey.put(field.getName(), field);
		}
	}

	/**
	 * External name used for lookup and labels. It is unique per constant only if the declarations
	 * keep it so.
	 */
	private String key;
	/**
	 * Set per constant for outer fields; inner fields inherit their parent's value.
	 */
	private boolean aggregated;
	/**
	 * Read only through isEndpointField().
	 */
	private boolean isEndpoint;
	private FieldType dataType;
	/**
	 * Never empty after construction: either the listed component fields or a one-element array
	 * holding the field itself.
	 */
	private SFlowField[] components;
	/**
	 * Non-null only for inner-header constants built with the second constructor.
	 */
	private SFlowField parentField = null;
	
	/**
	 * The varargs array is stored as passed, not copied. Example: agent passes nothing and stores
	 * {agent}, while ieee80211Channel stores {ieee80211RxChannel, ieee80211TxChannel}.
	 */
	SFlowField(String key, boolean aggregate, boolean endpoint, FieldType dataType, SFlowField... components) {
		this.key		= key;
		this.aggregated = aggregate;
		this.isEndpoint	= endpoint;
		this.dataType	= dataType;

		// a field without components is its own single component
		if ( components.length == 0 )
			this.components = new SFlowField[] {this};
		else
			this.components	= components;
	}
	
	/**
	 * The parent must be declared earlier in the list. Its fields are read here, so an
	 * uninitialized parent would fail on the first dereference.
	 */
	SFlowField(String key, SFlowField parentField) {
		this.key		= key;
		this.parentField = parentField;
		this.aggregated = parentField.aggregated;
		this.isEndpoint	= parentField.isEndpoint;
		this.dataType	= parentField.dataType;
		// This shares the parent's array instance, so an inner field's components point at outer
		// constants and never at the inner field itself.
		this.components	= parentField.components;
	}
	
	/**
	 * EnumSet.copyOf on a List throws IllegalArgumentException when no fields are passed, and a
	 * null element fails as well. Duplicates collapse into one entry.
	 */
	public static EnumSet<SFlowField> of(SFlowField... fields) {
		return EnumSet.copyOf(Arrays.asList(fields));
	}

	@SafeVarargs
	public static EnumSet<SFlowField> unionOf(Set<SFlowField>... sets) {
		EnumSet<SFlowField> result = EnumSet.noneOf(SFlowField.class);
		for ( Set<SFlowField> s : sets ) {
			result.addAll(s);
		}
		return result;
	}
	
	@Override
	public String getName() {
		return key;
	}

	@Override
	public String getLabel(Locale locale) {
		return getName();
	}

	@Override
	public String getShortLabel(Locale locale) {
		return keyLabel.formatKey(locale, getName());
	}

	public FieldType getDataType() {
		return dataType;
	}
	
	/**
	 * Case-sensitive exact lookup. It returns null for any unknown or differently cased key, so
	 * callers must handle null.
	 */
	public static SFlowField findByKey(String key) {
		return fieldsByKey.get(key);
	}

	@Override
	public boolean isSummary() {
		return true;
	}
	@Override
	public boolean isAggregate() {
		return false;
	}
	@Override
	public boolean isCumulative() {
		return false;
	}
	@Override
	public boolean isRate() {
		return false;
	}
	@Override
	public boolean isFunction() {
		return false;		
	}
	
	@Override
	public Set<SFlowField> getKeys() {
		return EnumSet.of(this);
	}
	
	/**
	 * Reports the constructor's aggregate argument, or the inherited value for inner fields. This
	 * is distinct from isAggregate(), which is always false.
	 */
	public final boolean isAggregated() {
		return aggregated;
	}
	
	/**
	 * True only when the sole component is this very constant. Traced: agent has {agent} and gives
	 * true; ieee80211SSID has two components and gives false; innerSrcIPAddr has {srcIPAddr},
	 * which is not itself, and gives false.
	 */
	public final boolean isSingle() {
		return components.length == 1 && components[0] == this;
	}

	public final boolean isEndpointField() {
		return isEndpoint;
	}

	/**
	 * Returns the stored array itself, so callers see the same instance that inner fields share
	 * with their parent.
	 */
	public final SFlowField[] getComponents() {
		return components;
	}

	/**
	 * Null for every outer field; for inner fields it is the constant whose attributes were
	 * copied.
	 */
	public SFlowField getParentField() {
		return parentField;
	}
}
