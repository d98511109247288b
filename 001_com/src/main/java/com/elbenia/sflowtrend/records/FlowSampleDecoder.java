package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.datasrc.AbstractDatasrcDescriptor;
import com.elbenia.sflowtrend.address.MacAddress;
import com.elbenia.sflowtrend.address.NetworkAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Decodes one flow sample, v5 through readFlowSample or v2/v4 through readV2v4FlowSample, into one
 * flow record and one flow data object kept in fields, then passes them to a SampleListener.
 */
public class FlowSampleDecoder extends DataSourceDecoder {

	/**
	 * No cap beyond what the reader itself holds.
	 */
	private final static int MAX_LENGTH_UNBOUNDED = Integer.MAX_VALUE;
	private final static int VERSION_TWO = 2;
	private final static int SSID_LENGTH = 32;
	private final static int URI_MAX_LENGTH = 255;
	private final static int HOST_MAX_LENGTH = 64;
	private final static int REFERER_MAX_LENGTH = 255;
	private final static int USER_AGENT_MAX_LENGTH = 128;
	private final static int XFF_MAX_LENGTH = 64;
	private final static int AUTH_USER_MAX_LENGTH = 32;
	private final static int MIME_TYPE_MAX_LENGTH = 64;

	/**
	 * Set by the create methods; once set, its class decides which record kinds the rest of the
	 * sample may use.
	 */
	private AbstractFlowRecord flowRecord = null;
	private AbstractFlowData flowData = null;

	/**
	 * IEEE 802.11 Information, if included in a record.
	 */
	private Ieee80211FlowRecord dataSource2 = null;

	/**
	 * Filled from the sample header before any record is created; the create methods copy these
	 * into the new flow record.
	 */
	private long inputPort;
	private long sourceIdType;
	private long outputPort;
	private long sourceIdIndex;

	public FlowSampleDecoder(SFlowDataReader reader, long sampleId,
			boolean wide, NetworkAddress agent) {
		super(reader, sampleId, wide, agent);
	}

	/**
	 * Creates the sample's flow record on first use and returns the same one afterwards. Throws if
	 * an HTTP record already exists, since one sample holds one record kind. The casts keep only
	 * the low 16 bits of the source id fields.
	 */
	private FlowRecord createNetworkFlowRecord() throws SFlowDecodeException {
		if (flowRecord == null) {
			flowRecord = new FlowRecord(agent, inputPort,
					(short) sourceIdType, outputPort, (short) sourceIdIndex);
		} else if (!FlowRecord.class.isInstance(flowRecord)) {
			throw new SFlowDecodeException(agent,
					"FlowSample.createNetworkFlowRecord: sample "
							+ "already has flow record defined: " + flowRecord);
		}
		return (FlowRecord) flowRecord;
	}

	/**
	 * Same rule for the flow data: created once, and a sample that already has HTTP data throws.
	 */
	private NetworkFlowData createNetworkFlowData() throws SFlowDecodeException {
		if (flowData == null) {
			flowData = new NetworkFlowData();
		} else if (!NetworkFlowData.class.isInstance(flowData)) {
			throw new SFlowDecodeException(agent,
					"FlowSample.createNetworkFlowData: sample "
							+ "already has flow data defined: " + flowData);
		}
		return (NetworkFlowData) flowData;
	}

	/**
	 * HTTP counterpart of createNetworkFlowRecord; throws if a network record was created first in
	 * this sample.
	 */
	private HttpFlowRecord createHttpFlowRecord() throws SFlowDecodeException {
		if (flowRecord == null) {
			flowRecord = new HttpFlowRecord(agent, dataSource, inputPort,
					(short) sourceIdType, outputPort, (short) sourceIdIndex);
		} else if (!HttpFlowRecord.class.isInstance(flowRecord)) {
			throw new SFlowDecodeException(agent,
					"FlowSample.createHttpFlowRecord: sample "
							+ "already has flow record defined: " + flowRecord);
		}
		return (HttpFlowRecord) flowRecord;
	}

	private HttpFlowData createHttpFlowData() throws SFlowDecodeException {
		if (flowData == null) {
			flowData = new HttpFlowData();
		} else if (!HttpFlowData.class.isInstance(flowData)) {
			throw new SFlowDecodeException(agent,
					"FlowSample.createHttpFlowData: sample "
							+ "already has flow data defined: " + flowData);
		}
		return (HttpFlowData) flowData;
	}

	/**
	 * Reads an sFlow v5 flow sample and the flow records it contains.
	 *
	 * @param listener
	 *            callback when flow data found.
	 * @param emit
	 *            flag to indicate whether to send or not.
	 * @param map
	 *            Map of SFlow agents vs. last update time.
	 * @return true if the sample was valid, accepted and emitted.
	 *
	 * @throws SFlowDecodeException
	 *             on malformed sample data
	 */
	public boolean readFlowSample(final SampleListener listener,
			final boolean emit, final Map<NetworkAddress, Long> map)
			throws SFlowDecodeException {

		// valid is overwritten by each record of types 1 to 4 and 2206, so the last one decides; a
		// sample holding only extended records is never emitted. matched starts true and only a
		// probe record can clear it.
		boolean valid = false;
		boolean matched = true;
		// The first word is the sample length, held in sequenceNumber; the check after the loop
		// compares the bytes read from start against it.
		sequenceNumber = reader.readUnsignedInt();
		final int start = reader.getPosition();

		// sample sequence number
		extraLong = reader.readUnsignedInt();

		// source id type
		readDataSource();

		final long samplingRate = reader.readUnsignedInt();
		final long samplePool = reader.readUnsignedInt();

		final long sampleDrops = reader.readUnsignedInt();
		if (wide) {
			sourceIdType = reader.readUnsignedInt();
			inputPort = reader.readUnsignedInt();
			sourceIdIndex = reader.readUnsignedInt();
			outputPort = reader.readUnsignedInt();
		} else {
			final long inputPacked = reader.readUnsignedInt();
			final long outputPacked = reader.readUnsignedInt();
			// In the compact form the top two bits of each packed word are a format code, so
			// sourceIdType and sourceIdIndex hold only those two bits here, not a full index.
			sourceIdType = inputPacked >>> 30;
			sourceIdIndex = outputPacked >>> 30;
			// The whole word is kept only for format 0, whose top bits are already zero; any other
			// input format reports port 0.
			inputPort = sourceIdType == 0 ? inputPacked : 0;
			// Output formats 0 and 1 keep the low 30 bits. Example: 0x40000003 gives sourceIdIndex
			// 1 and outputPort 3, while 0x80000005 gives format 2 and outputPort 0.
			outputPort = sourceIdIndex == 0 || sourceIdIndex == 1
					? (outputPacked & 0x3fffffff) : 0;
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Flow sample \n" + "Sample length: " + sequenceNumber
					+ "\n" + "Sample sequence number: " + extraLong + "\n"
					+ "DS Class: " + dataSource.getDsClass() + "\n" + "DS Index: "
					+ dataSource.getIndex() + "\n" + "Sampling rate: " + samplingRate
					+ "\n" + "Sample pool: " + samplePool + "\n"
					+ "Sample drops: " + sampleDrops + "\n" + "Input port: "
					+ inputPort + "\n" + "Output port: " + outputPort + "\n");
		}

		final long recordCount = reader.readUnsignedInt();
		reader.checkPosition("FlowSample.readFlowSample");
		// keep track of extended records
		final List<FlowRecord2> records = new ArrayList<FlowRecord2>(2);

		// Each record is a type word, a length word, then a body of that length.
		for (int record = 0; record < recordCount; ++record) {

			final int recordType = (int) reader.readUnsignedInt();
			final long recordLength = reader.readUnsignedInt();
			final int recordStart = reader.getPosition();
			// Checked before decoding, so a record claiming more bytes than remain fails here
			// rather than partway through a decoder.
			if (reader.remaining() < recordLength) {
				throw new SFlowDecodeException(
						"Truncated flow sample. Need "
								+ recordLength + " bytes, "
								+ (reader.limit() - recordStart)
								+ " remaining. \n" + flowRecord);
			}
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Record # " + record + " of " + recordCount
						+ " Record type " + recordType);
			}
			// Checkstyle: ignore MagicNumber
			switch (recordType) {

			///////////////////////
			// sampled packet header
			case 1:
				// The create methods return the same record and data objects for every record in
				// the sample, so header, switch and encapsulated records all fill one flow record.
				valid = readFlowSampleHeader(createNetworkFlowRecord(),
						createNetworkFlowData(), records);
				break;

			//////////////////////
			// sampled Ethernet frame information
			case 2:
				valid = readPacketFlowRecord(createNetworkFlowRecord(),
						createNetworkFlowData());
				break;
			////////////////////////
			// sampled IPv4 header
			case 3:
				valid = readIpv4FlowRecord(createNetworkFlowRecord(),
						createNetworkFlowData());
				break;

			/////////////////////////
			// sampled IPv6 header
			case 4:
				valid = readIpv6FlowRecord(createNetworkFlowRecord(),
						createNetworkFlowData());
				break;

			///////////////////////////
			// Extended fields
			case 1001:
				readExtendedSwitch(createNetworkFlowRecord());
				// Fills fields of the shared flow record instead of adding an extended record.
				break;

			case 1002:
				records.add(readExtendedRouter());
				break;

			case 1003:
				records.add(readExtendedGateway());
				break;

			case 1004:
				// User and URL values are only logged; nothing is added to the extended records.
				readExtendedUser();
				break;

			case 1005:
				readExtendedUrl();
				break;

			case 1006:
				records.add(readExtendedMpls());
				break;

			case 1007:
				records.add(readExtendedNatAddress());
				break;

			case 1008:
				// fall through
			case 1009:
				// fall through
			case 1010:
				// fall through
			case 1011:
				// fall through
			case 1012:
				// fall through
			case 17612803:
				// not decoded, skipped
				if (logger.isLoggable(Level.FINE)) {
					logger.fine(agent + ": No decode for flow sample type: "
							+ recordType);
				}
				// Known but undecoded types are stepped over by their declared length.
				reader.skipQuads(recordLength);
				break;

			////////////////////////////
			// encapsulated sample
			case 1013:
				readEncapsulatedSample(createNetworkFlowRecord(), records,
						createNetworkFlowData());
				break;

			case 1014:
				records.add(read80211RxRecord());
				break;

			case 1015:
				records.add(read80211TxRecord());
				break;

			case 1020:
				records.add(readExtendedNatPort());
				break;

			case 1029:
				records.add(readExtendedVniEgress());
				break;

			case 1030:
				records.add(readExtendedVniIngress());
				break;

			case 2100:
				records.add(readExtendedIpv4Socket());
				break;

			case 2101:
				records.add(readExtendedIpv6Socket());
				break;

			case 2206:
				// An HTTP record always counts as valid; combining it with records 1 to 4 in one
				// sample throws from the create methods.
				fillHttpRecord(createHttpFlowRecord(), createHttpFlowData());
				valid = true;
				break;

			////////////////////////////////////////
			// ElbeNia probe record
			case 17612801:
				// A later probe record in the same sample replaces an earlier result.
				matched = readElbeNiaProbeRecord();
				break;

			/////////////////////////
			// Unknown record
			default:
				if (logger.isLoggable(Level.FINE)) {
					logger.fine(agent + ": Unknown flow sample type: "
							+ recordType);
				}
				reader.skipQuads(recordLength);
				break;
			}
			// Moves to the end of the record whatever the decoder consumed, so a decoder that
			// reads less than recordLength does not shift the next record's type and length words.
			reader.skipToLength("FlowSample record", recordStart, recordLength);
		}
		// Compares the bytes read since start with the length read at the top of the sample.
		reader.checkLength("FlowSample", start, sequenceNumber);

		if (valid && matched) {

			final AbstractDatasrcDescriptor descr =
					flowRecord.getDescriptor();
			// Counters and the agent's update time are recorded only when the record has a
			// descriptor, and even when emit is false.
			if (descr != null) {
				listener.onCounters(agent, dataSource, descr);
				map.put(agent, System.currentTimeMillis());
			}

			if (emit) {
				// The 802.11 record from a type 15 header or an encapsulated sample joins the
				// extended records only when emitting.
				if (dataSource2 != null) {
					records.add(dataSource2);
				}
				flowRecord.setExtendedRecords(records);
				listener.onFlowSample(dataSource, flowRecord, flowData,
						samplingRate, samplePool);
			}
		}
		// Returns false when emit is false even if the sample decoded and its counters were
		// reported.
		return valid && matched && emit;
	}

	/**
	 * Reads a version two/four record.
	 *
	 * @param listener
	 *            The data listener where the record is sent when found
	 * @param emit
	 *            flag to indicate whether to send or not.
	 * @param map
	 *            The map of SFlow agent to last update time
	 * @return true if the sample was valid and emitted.
	 *
	 * @throws SFlowDecodeException
	 *             on malformed or unsupported sample data
	 */
	public boolean readV2v4FlowSample(final SampleListener listener,
			final boolean emit, final Map<NetworkAddress,
			Long> map) throws SFlowDecodeException {

		logger.finest("v2v4 Flow Sample");
		boolean viable = false;
		long samplePool;
		long outputs;
		int extendedTag;
		long extendedCount;
		outputs = 1;

		extraLong = reader.readUnsignedInt();

		// srcId Type
		readDataSource();
		final long samplingRate = reader.readUnsignedInt();
		samplePool = reader.readUnsignedInt();
		final long sampleDrops = reader.readUnsignedInt();
		inputPort = reader.readUnsignedInt();
		sourceIdType = 0;
		outputPort = reader.readUnsignedInt();
		sourceIdIndex = 0;

		// high bit set: the low bits hold the number of output ports
		if ((outputPort & 0x80000000) != 0) {
			// Example: 0x80000004 sets outputs to 4 and clears outputPort, so no single output
			// port is reported.
			outputs = (outputPort & 0x7fffffff);
			outputPort = 0;
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Flow sample \n" + "Sample sequence number: "
					+ extraLong + "\n" + "DS Class: " + dataSource.getDsClass()
					+ "\n" + "DS Index: " + dataSource.getIndex() + "\n"
					+ "Sampling rate: " + samplingRate + "\n" + "Sample pool: "
					+ samplePool + "\n" + "Sample drops: " + sampleDrops + "\n"
					+ "Input port: " + inputPort + "\n" + "Output port: "
					+ outputPort + "\n" + "Number of output ports: " + outputs
					+ "\n");
		}

		final int flowTag = (int) reader.readUnsignedInt();
		reader.checkPosition("FlowSample.readV2v4FlowSample.flowTag");
		// keep track of extended records
		final List<FlowRecord2> records = new ArrayList<FlowRecord2>(2);

		// Checkstyle: ignore MagicNumber
		switch (flowTag) {
		case 1:

			final boolean validFlow = readFlowSampleHeader(
					createNetworkFlowRecord(), createNetworkFlowData(),
					records);
			// The extended records are read even when the header was not decodable, so the reader
			// stays in step for the rest of the datagram.
			extendedCount = reader.readUnsignedInt();
			reader.checkPosition("FlowSample.readV2v4FlowSample.exTag");
			for (int rec = 0; rec < extendedCount; rec++) {
				extendedTag = (int) reader.readUnsignedInt();

				// Checkstyle: ignore MagicNumber
				switch (extendedTag) {
				case 1: // extended switch
					readExtendedSwitch(createNetworkFlowRecord());
					break;
				case 3: // extended gateway
					if (sampleId == 2) {
						// Version 2 extended gateway info has no next hop
						readExtendedGatewayV2();
					} else {
						records.add(readExtendedGateway());
					}
					break;
				case 2: // extended router
					records.add(readExtendedRouter());
					break;
				case 4: // extended user
					readExtendedUser();
					break;
				case 5: // extended URL

					readExtendedUrl();
					break;
				default:
					// v2/v4 extended records carry no length word, so an unknown tag cannot be
					// stepped over and the whole sample is rejected; the v5 loop instead skips
					// unknown records by their length.
					throw new SFlowDecodeException(agent,
							"Unknown v2v4 extended flow tag: " + extendedTag);
				}
			}
			if (validFlow) {

				// Unlike the v5 path, the descriptor is passed on without a null check.
				listener.onCounters(agent, dataSource,
						flowRecord.getDescriptor());

				if (emit) {
					flowRecord.setExtendedRecords(records);
					listener.onFlowSample(dataSource, flowRecord, flowData,
							samplingRate, samplePool);
				}

				// Updated whenever the header was valid, also when emit is false.
				map.put(agent, System.currentTimeMillis());
				viable = validFlow;
			}
			break;
		case 2:
		case 3:
			throw new SFlowDecodeException(agent,
					"no v2v4 flow decode: " + flowTag);
		default:
			throw new SFlowDecodeException(agent,
					"Unknown v2v4 flow tag: " + flowTag);
		}
		return viable && emit;
	}

	////////////////////////////
	// Methods that decode a record

	private boolean readPacketFlowRecord(final FlowRecord record,
			final NetworkFlowData data) throws SFlowDecodeException {

		final long frameLength = reader.readUnsignedInt();
		record.setSrcMac(reader.readMacAddress());
		// Misalignment filler
		reader.readUnsignedShort();
		record.setDstMac(reader.readMacAddress());
		// Misalignment filler
		reader.readUnsignedShort();
		record.setLayer2Sap((int) reader.readUnsignedInt());
		// A header record (type 1) sets the byte count unconditionally; this record fills it only
		// when nothing set it yet.
		if (data.getBytes() == 0) {
			data.setBytes(frameLength);
		}
		return true;
	}

	private boolean readIpv4FlowRecord(final FlowRecord record,
			final NetworkFlowData data) throws SFlowDecodeException {

		final long frameLength = reader.readUnsignedInt();

		// Checkstyle: ignore MagicNumber
		// EtherType IPv4
		record.setLayer2Sap(2048);
		record.setIpProtocol((int) reader.readUnsignedInt());
		record.setSrcIp(reader.readIPv4Address());
		record.setDstIp(reader.readIPv4Address());
		record.setSrcPort((int) reader.readUnsignedInt());
		record.setDstPort((int) reader.readUnsignedInt());
		// Only the low byte carries TCP flags; bit 2 is SYN and bit 0x10 is ACK.
		final long tcpFlags = 0xff & reader.readUnsignedInt();
		record.setIpTos((int) reader.readUnsignedInt());
		if (data.getBytes() == 0) {
			data.setBytes(frameLength);
		}
		// Checkstyle: ignore MagicNumber
		final boolean syn = (tcpFlags & 2) != 0;
		// Example: flags 0x12 give syn and synAck both 1; 0x10 alone gives 0 and 0.
		final boolean synAck = syn && (tcpFlags & 0x10) != 0;

		// Overwrites earlier counts with 0 or 1, since the record describes one packet.
		data.setSyns(syn ? 1 : 0);
		data.setSynAcks(synAck ? 1 : 0);
		return true;
	}

	private boolean readIpv6FlowRecord(final FlowRecord record,
			final NetworkFlowData data) throws SFlowDecodeException {

		final long frameLength = reader.readUnsignedInt();
		// EtherType IPv6
		record.setLayer2Sap(34525);
		record.setIpProtocol((int) reader.readUnsignedInt());
		record.setSrcIp(reader.readIPv6Address());
		record.setDstIp(reader.readIPv6Address());
		record.setSrcPort((int) reader.readUnsignedInt());
		record.setDstPort((int) reader.readUnsignedInt());
		// Same flag rules as the IPv4 record: low byte only, SYN 2, ACK 0x10.
		final long tcpFlags = 0xff & reader.readUnsignedInt();
		record.setIpTos((int) reader.readUnsignedInt());
		if (data.getBytes() == 0) {
			data.setBytes(frameLength);
		}
		// Checkstyle: ignore MagicNumber
		final boolean syn = (tcpFlags & 2) != 0;
		final boolean synAck = syn && (tcpFlags & 0x10) != 0;

		data.setSyns(syn ? 1 : 0);
		data.setSynAcks(synAck ? 1 : 0);
		return true;
	}

	private boolean readFlowSampleHeader(final FlowRecord record,
			final NetworkFlowData data, final List<FlowRecord2> records)
					throws SFlowDecodeException {

		boolean found = true;

		reader.checkPosition("FlowSample.readFlowSampleHeader");
		final int headerProtocol = (int) reader.readUnsignedInt();
		long strippedBytes = 0;
		// Get size of packet before sampling
		final long frameLength = reader.readUnsignedInt();

		// from v5 of sFlow, stripped bytes field is present
		if (sampleId >= 5) {
			strippedBytes = reader.readUnsignedInt();
		}
		// Set unconditionally, replacing a length from an earlier Ethernet, IPv4 or IPv6 record in
		// the same sample.
		data.setBytes(frameLength);
		final long headerLength = reader.readUnsignedInt();
		final int headerStart = reader.getPosition();

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Header protocol " + headerProtocol + "\n"
					+ "Frame length " + frameLength + "\n"
					+ "Stripped bytes " + strippedBytes + "\n"
					+ "Header Length " + headerLength);
		}
		// Checkstyle: ignore MagicNumber
		switch (headerProtocol) {
		case 1:
			// Ethernet header
			decodeEthernetHeader(headerStart, (int) headerLength, record,
					records, data);
			break;
		case 2:
			// fall through
		case 3:
			// fall through
		case 4:
			// fall through
		case 5:
			// fall through
		case 6:
			// fall through
		case 7:
			// fall through
		case 8:
			// fall through
		case 9:
			// fall through
		case 10:
			// fall through
		case 13:
			// fall through
		case 14:
			logger.finest(agent + ": No decode for headerProtocol="
					+ headerProtocol);
			// The header bytes are still consumed below; returning false leaves the sample invalid
			// unless a later header record succeeds.
			found = false;
			break;
		case 11:
			// IPv4 header
			decodeIpv4Header(headerStart, (int) headerLength, record,
					records, data);
			break;
		case 12:
			// IPv6 header
			decodeIpv6Header(headerStart, (int) headerLength, record,
					records, data);
			break;
		case 15:
			// IEEE 802.11 MAC header
			if (dataSource2 == null) {
				dataSource2 = new Ieee80211FlowRecord();
			}
			decodeTunnelHeader(headerStart, (int) headerLength, record,
					dataSource2, records, data);
			break;
		default:
			logger.finest(agent + ": Undefined headerProtocol="
					+ headerProtocol);
			found = false;
			break;
		}

		// The header decoders read through their own bounded readers, so the main reader is moved
		// past the header here for every protocol, including unrecognised ones.
		reader.skipQuads(headerLength);
		return found;
	}

	/**
	 * Decodes an Ethernet frame.
	 *
	 * @param start
	 *            start of MAC header
	 * @param length
	 *            length of MAC header
	 * @param record
	 *            flow record
	 * @param records
	 *            list of flow record extensions
	 * @param data
	 *            flow data
	 * @throws SFlowDecodeException
	 *             on error
	 */
	private void decodeEthernetHeader(final int start, final int length,
			final FlowRecord record, final List<FlowRecord2> records,
			final NetworkFlowData data) throws SFlowDecodeException {

		// The decoder gets a reader limited to length bytes from start, so it cannot read past the
		// sampled header.
		Mac8023Decoder.decode(new SFlowDataReader(reader, start, length),
				length, record, records, data);
	}

	/**
	 * Decodes an IEEE 802.11 MAC header.
	 *
	 * @param start
	 *            start of MAC header
	 * @param length
	 *            length of MAC header
	 * @param record
	 *            flow record
	 * @param dataSource2
	 *            flow record for 802.11
	 * @param records
	 *            list of flow record extensions
	 * @param data
	 *            flow data
	 * @throws SFlowDecodeException
	 *             on error
	 */
	private void decodeTunnelHeader(final int start, final int length,
			final FlowRecord record, final Ieee80211FlowRecord dataSource2,
			final List<FlowRecord2> records, final NetworkFlowData data)
					throws SFlowDecodeException {

		MacHeaderParser.parse(new SFlowDataReader(reader, start, length),
				length, record, dataSource2, records, data);
	}

	/**
	 * Decodes an IPv4 header.
	 *
	 * @param start
	 *            start of the header
	 * @param length
	 *            length of the header
	 * @param record
	 *            flow record
	 * @param records
	 *            list of flow record extensions
	 * @param data
	 *            flow data
	 *
	 * @throws SFlowDecodeException
	 *             on error
	 */
	private void decodeIpv4Header(final int start, final int length,
			final FlowRecord record, final List<FlowRecord2> records,
			final NetworkFlowData data) throws SFlowDecodeException {

		IpDecoder.decodeIpv4(new SFlowDataReader(reader, start, length),
				length, record, records, data);
		// Set after decoding, so it replaces any value the IPv4 decoder stored.
		record.setLayer2Sap(2048);
	}

	/**
	 * Decodes an IPv6 header.
	 *
	 * @param start
	 *            start of the header
	 * @param length
	 *            length of the header
	 * @param record
	 *            flow record
	 * @param records
	 *            list of flow record extensions
	 * @param data
	 *            flow data
	 * @throws SFlowDecodeException
	 *             on error
	 */
	private void decodeIpv6Header(final int start, final int length,
			final FlowRecord record, final List<FlowRecord2> records,
			final NetworkFlowData data) throws SFlowDecodeException {

		IpDecoder.decodeIpv6(new SFlowDataReader(reader, start, length),
				length, record, records, data);
		// Set after decoding, so it replaces any value the IPv6 decoder stored.
		record.setLayer2Sap(34525);
	}

	////////////////////
	// extended records parsing methods

	private void readExtendedSwitch(final FlowRecord record)
			throws SFlowDecodeException {

		reader.checkPosition("FlowSample.readExSwitch");

		final long inVlan = reader.readUnsignedInt();
		// VLAN and priority values are narrowed to short; only the low 16 bits survive.
		record.setSrcVlan((short) inVlan);
		final long inPriority = reader.readUnsignedInt();
		record.setSrcPriority((short) inPriority);
		final long outVlan = reader.readUnsignedInt();
		record.setDstVlan((short) outVlan);
		final long outPriority = reader.readUnsignedInt();
		record.setDstPriority((short) outPriority);

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Extended switch:" + "\nIn VLAN: " + inVlan
					+ "\nIn priority: " + inPriority + "\nOut VLAN: " + outVlan
					+ "\nOut priority: " + outPriority);
		}
	}

	private ExtRouterFlowRecord readExtendedRouter()
			throws SFlowDecodeException {

		reader.checkPosition("FlowSample.readExRouter");

		final NetworkAddress nextHop = reader.readAddress();
		final long srcMaskLength = reader.readUnsignedInt();
		final long dstMaskLength = reader.readUnsignedInt();

		// Mask lengths are narrowed to byte.
		final ExtRouterFlowRecord rec = new ExtRouterFlowRecord(nextHop,
				(byte) srcMaskLength, (byte) dstMaskLength);

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Extended router:" + "\nNext hop: " + nextHop
					+ "\nSource subnet mask: " + srcMaskLength
					+ "\nDestination sunbet mask: " + dstMaskLength);
		}
		return rec;
	}

	/**
	 * Decodes the sFlow v2 extended gateway record, which carries no next hop.
	 * The values are only logged.
	 *
	 * @throws SFlowDecodeException
	 *             on error
	 */
	private void readExtendedGatewayV2() throws SFlowDecodeException {

		final long myAs = reader.readUnsignedInt();
		final long srcAs = reader.readUnsignedInt();
		final long srcPeerAs = reader.readUnsignedInt();
		int pathLength;

		pathLength = (int) reader.readUnsignedInt();
		String pathText = "";
		long firstAs = 0;
		long lastAs = 0;

		// A count of 2^31 or more turns negative in the int cast and reads no path.
		if (pathLength > 0) {
			// each AS number takes four bytes of the datagram
			if (pathLength > reader.remaining() / 4) {
				// Rejects the count before allocating; with 40 bytes left at most 10 AS numbers
				// are accepted.
				throw new SFlowDecodeException(agent,
						"Extended gateway AS path length " + pathLength
								+ " exceeds remaining sample data");
			}
			final long[] asPath = new long[pathLength];

			for (int index = 0; index < pathLength; index++) {
				asPath[index] = reader.readUnsignedInt();
				pathText += asPath[index];
				if (index < pathLength - 1) {
					pathText += "-";
				}
			}
			// pathLength is above zero here, so the array has at least one entry.
			firstAs = asPath[0];

			lastAs = asPath[pathLength - 1];
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Extended gateway:" + "\nMy AS: " + myAs
					+ "\nSource AS: " + srcAs + "\nSource peer AS: " + srcPeerAs
					+ "\nDestination AS: " + lastAs + "\nSource peer AS: "
					+ firstAs + "\nDestination AS path length: " + pathLength
					+ "\nDestination AS path: " + pathText);
		}
	}

	/**
	 * Reads an extended gateway record.
	 *
	 * @return the gateway record.
	 * @throws SFlowDecodeException
	 *             on error
	 */
	private ExtGatewayFlowRecord readExtendedGateway()
			throws SFlowDecodeException {

		NetworkAddress nextHop = null;
		if (sampleId >= 5) {
			nextHop = reader.readAddress();
		}
		final long myAs = reader.readUnsignedInt();

		final long srcAs = reader.readUnsignedInt();
		final long srcPeerAs = reader.readUnsignedInt();
		final int pathSegments = (int) reader.readUnsignedInt();
		long destPeerAs = 0;
		long destAs = 0;
		final StringBuilder asPath = new StringBuilder();
		// Example: a type 2 segment [100, 200] then a type 1 segment [300] gives "100-200-(300)",
		// destPeerAs 100 and destAs 0, because the last segment is not type 2.
		for (int seg = 0; seg < pathSegments; seg++) {
			final long segType = reader.readUnsignedInt();
			final long segLength = reader.readUnsignedInt();
			if (seg > 0) {
				asPath.append('-');
			}
			// segment type 1 is shown in parentheses
			if (segType == 1) {
				asPath.append('(');
			}
			for (int as = 0; as < segLength; as++) {
				final long asValue = reader.readUnsignedInt();
				// peer and destination AS are taken from type 2 segments
				if (segType == 2) {
					if (seg == 0 && as == 0) {
						destPeerAs = asValue;
					}
					if (seg == pathSegments - 1 && as == segLength - 1) {
						destAs = asValue;
					}
				}
				if (as > 0) {
					asPath.append('-');
				}
				asPath.append(asValue);
			}
			if (segType == 1) {
				asPath.append(')');
			}
		}

		final int communityCount = (int) reader.readUnsignedInt();

		final StringBuilder communities = new StringBuilder();

		for (int community = 0; community < communityCount; community++) {

			if (community != 0) {
				communities.append(",");
			}
			final long communityValue = reader.readUnsignedInt();
			// Checkstyle: ignore MagicNumber
			communities.append(communityValue >>> 16);
			communities.append(":");
			// Checkstyle: ignore MagicNumber
			communities.append(communityValue & 0xffff);
		}

		final long localPref = reader.readUnsignedInt();
		final ExtGatewayFlowRecord rec = new ExtGatewayFlowRecord(
				nextHop, myAs, srcAs, srcPeerAs, destAs, destPeerAs,
				asPath.toString(), communities.toString(), localPref);

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Extended gateway:" + "\nMy AS: " + myAs
					+ "\nSource AS: " + srcAs
					+ "\nSource peer AS: " + srcPeerAs
					+ "\nDestination AS: " + destAs
					+ "\nDestination peer AS: " + destPeerAs
					+ "\nDestination AS path: " + asPath
					+ "\nBGP next hop: "
					+ ((nextHop != null) ? nextHop.toString() : "")
					+ "\nBGP communities: " + communities
					+ "\nLocal preference: " + localPref);
		}
		return rec;
	}

	/**
	 * Reads an extended user record. The values are only logged.
	 *
	 * @throws SFlowDecodeException
	 *             on error
	 */
	private void readExtendedUser() throws SFlowDecodeException {

		long sourceCharSet = 0;
		long destCharSet = 0;

		// When sampleId is below 5 no charset word precedes the name, so the charset stays 0 and
		// the name is read as US-ASCII.
		if (sampleId >= 5) {
			sourceCharSet = reader.readUnsignedInt();
		}

		// character set 106 is UTF-8
		final String sourceCharSetName =
				sourceCharSet == 106 ? "UTF-8" : "US-ASCII";

		final String sourceUser = reader.readString(MAX_LENGTH_UNBOUNDED,
				sourceCharSetName);
		if (sampleId >= 5) {
			destCharSet = reader.readUnsignedInt();
		}

		final String destCharSetName =
				destCharSet == 106 ? "UTF-8" : "US-ASCII";

		final String destUser = reader.readString(MAX_LENGTH_UNBOUNDED,
				destCharSetName);

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Extended user:" + "\nSource user char set: "
					+ sourceCharSet + "\nSource user: " + sourceUser
					+ "\nDestination user char set: " + destCharSet
					+ "\nDestination user: " + destUser);
		}

	}

	/**
	 * Reads an extended URL section. The values are only logged.
	 *
	 * @throws SFlowDecodeException
	 *             on error
	 */
	private void readExtendedUrl() throws SFlowDecodeException {

		final long urlDirection = reader.readUnsignedInt();
		final String url = reader.readAsciiString(MAX_LENGTH_UNBOUNDED);

		String host = "";

		// The host string is present only when sampleId is 5 or more.
		if (sampleId >= 5) {
			host = reader.readAsciiString(MAX_LENGTH_UNBOUNDED);
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Extended URL:" + "\nURL direction: " + urlDirection
					+ "\nURL: " + url + "\nHost: " + host);
		}
	}

	/**
	 * Reads an extended NAT source/destination address record in a flow sample.
	 *
	 * @return the NAT address record.
	 *
	 * @throws SFlowDecodeException
	 *             on error
	 */
	private ExtNATAddrFlowRecord readExtendedNatAddress()
			throws SFlowDecodeException {

		final NetworkAddress srcAddress = reader.readAddress();
		final NetworkAddress dstAddress = reader.readAddress();

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Extended NAT address:" + "\nsrcAddress: "
					+ srcAddress + "\ndstAddress: " + dstAddress + "\n");
		}
		return new ExtNATAddrFlowRecord(srcAddress, dstAddress);
	}

	/**
	 * Reads an extended NAT source/destination port record in a flow sample.
	 *
	 * @return the NAT port record.
	 *
	 * @throws SFlowDecodeException
	 *             on error
	 */
	private ExtNATPortFlowRecord readExtendedNatPort()
			throws SFlowDecodeException {

		final int srcPort = (int) reader.readUnsignedInt();
		final int dstPort = (int) reader.readUnsignedInt();

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Extended NAT port:" + "\nsrcPort: " + srcPort
					+ "\ndstPort: " + dstPort + "\n");
		}
		return new ExtNATPortFlowRecord(srcPort, dstPort);
	}

	/**
	 * Reads an extended VNI egress record in a flow sample.
	 *
	 * @return the VNI egress record.
	 *
	 * @throws SFlowDecodeException
	 *             on error
	 */
	private ExtVniEgressFlowRecord readExtendedVniEgress()
			throws SFlowDecodeException {

		final long vni = reader.readUnsignedInt();

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Extended VNI Egress:" + "\nVNI: " + vni + "\n");
		}
		return new ExtVniEgressFlowRecord(vni);
	}

	/**
	 * Reads an extended VNI ingress record in a flow sample.
	 *
	 * @return the VNI ingress record.
	 *
	 * @throws SFlowDecodeException
	 *             on error
	 */
	private ExtVniIngressFlowRecord readExtendedVniIngress()
			throws SFlowDecodeException {

		final long vni = reader.readUnsignedInt();

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Extended VNI Ingress:" + "\nVNI: " + vni + "\n");
		}
		return new ExtVniIngressFlowRecord(vni);
	}

	/**
	 * Unwraps an encapsulated sample: stores the cipher suite in the 802.11
	 * record and decodes the enclosed frame.
	 *
	 * @param record
	 *            flow record
	 * @param records
	 *            list to add flow record extensions to.
	 * @param data
	 *            flow data
	 * @throws SFlowDecodeException
	 *             on error
	 */
	private void readEncapsulatedSample(final FlowRecord record,
			final List<FlowRecord2> records, final NetworkFlowData data)
					throws SFlowDecodeException {

		if (dataSource2 == null) {
			dataSource2 = new Ieee80211FlowRecord();
		}

		// The cipher suite goes into the shared 802.11 record, which is later added to the
		// extended records.
		dataSource2.setCipherSuite(reader.readUnsignedInt());

		final int encapLength = (int) reader.readUnsignedInt();
		// LlcDecoder reads from a separate reader starting at the current position; skipQuads then
		// moves the main reader past the encapsulated bytes.
		LlcDecoder.decode(new SFlowDataReader(reader, reader.getPosition(),
				encapLength), encapLength, record, records, data, false);
		reader.skipQuads(encapLength);

	}

	/**
	 * Reads an 802.11 RX extended flow record.
	 *
	 * @return the 802.11Rx record.
	 * @throws SFlowDecodeException
	 *             on error
	 */
	private Ext80211RxFlowRecord read80211RxRecord() throws SFlowDecodeException {

		// The SSID is read with a cap of 32 characters.
		final String ssid = reader.readAsciiString(SSID_LENGTH);
		final MacAddress bssid = reader.readMacAddress();
		// Misalignment filler
		reader.readUnsignedShort();

		final long version = reader.readUnsignedInt();
		final long channel = reader.readUnsignedInt();
		final long rawValue = reader.readLong();
		final long rsni = reader.readUnsignedInt();
		final long rcpi = reader.readUnsignedInt();
		final long packetDuration = reader.readUnsignedInt();

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("802.11Rx extended flow record" + "\nssid: " + ssid
					+ "\nbssid: " + bssid + "\nversion: " + version
					+ "\nchannel: " + channel + "\nrsni: " + rsni + "\nrcpi: "
					+ rcpi + "\npacket duration: " + packetDuration);
		}

		return new Ext80211RxFlowRecord(ssid, bssid, (int) version,
				(byte) channel, rawValue, (int) rsni, (int) rcpi,
				packetDuration);
	}

	/**
	 * Reads an 802.11 TX extended flow record.
	 *
	 * @return the 802.11Tx record.
	 * @throws SFlowDecodeException
	 *             on error
	 */
	private Ext80211TxFlowRecord read80211TxRecord()
			throws SFlowDecodeException {

		final String ssid = reader.readAsciiString(SSID_LENGTH);
		final MacAddress bssid = reader.readMacAddress();
		// Misalignment filler
		reader.readUnsignedShort();

		final long version = reader.readUnsignedInt();
		final long transmissions = reader.readUnsignedInt();
		final long packetDuration = reader.readUnsignedInt();
		final long retransDuration = reader.readUnsignedInt();
		// Checkstyle: ignore MagicNumber
		final long channel = reader.readUnsignedInt();
		final long speed = reader.readLong();
		final long power = reader.readUnsignedInt();

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("802.11Tx extended flow record" + "\nssid: " + ssid
					+ "\nbssid: " + bssid + "\nversion: " + version
					+ "\ntransmissions: " + transmissions
					+ "\npacket duration: " + packetDuration
					+ "\nretrans duration: " + retransDuration + "\nchannel: "
					+ channel + "\nspeed: " + speed + "\npower: " + power);
		}
		return new Ext80211TxFlowRecord(ssid, bssid, (int) version,
				(int) transmissions, packetDuration, retransDuration,
				(byte) channel, speed, (int) power);
	}

	/**
	 * Returns an extended IPv4 socket record.
	 *
	 * @return the socket record.
	 * @throws SFlowDecodeException
	 *             on error
	 */
	private ExtSocketFlowRecord readExtendedIpv4Socket()
			throws SFlowDecodeException {

		final ExtSocketFlowRecord socket = new ExtSocketFlowRecord(
				(int) reader.readUnsignedInt(), reader.readIPv4Address(),
				reader.readIPv4Address(), (int) reader.readUnsignedInt(),
				(int) reader.readUnsignedInt());

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Extended IPv4 socket:\n" + this);
		}
		return socket;
	}

	/**
	 * Returns an extended IPv6 socket record.
	 *
	 * @return the socket record.
	 * @throws SFlowDecodeException
	 *             on error
	 */
	private ExtSocketFlowRecord readExtendedIpv6Socket()
			throws SFlowDecodeException {

		final ExtSocketFlowRecord socket = new ExtSocketFlowRecord(
				(int) reader.readUnsignedInt(), reader.readIPv6Address(),
				reader.readIPv6Address(), (int) reader.readUnsignedInt(),
				(int) reader.readUnsignedInt());

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Extended IPv6 socket:\n" + this);
		}
		return socket;
	}

	/**
	 * Reads an extended MPLS record: the next hop, which is skipped, followed
	 * by the in and out label stacks.
	 *
	 * @return the MPLS record.
	 * @throws SFlowDecodeException
	 *             on error
	 */
	private ExtMplsFlowRecord readExtendedMpls() throws SFlowDecodeException {

		// The next hop is read only to move past it.
		reader.readAddress();

		final int inCount = (int) reader.readUnsignedInt();
		final StringBuilder inStack = new StringBuilder();

		for (int index = 0; index < inCount; index++) {
			if (index != 0) {
				inStack.append("-");
			}
			inStack.append(reader.readUnsignedInt());
		}
		final int outCount = (int) reader.readUnsignedInt();
		final StringBuilder outStack = new StringBuilder();

		for (int index = 0; index < outCount; index++) {
			if (index != 0) {
				outStack.append("-");
			}
			outStack.append(reader.readUnsignedInt());
		}

		final ExtMplsFlowRecord rec = new ExtMplsFlowRecord(
				inStack.toString(), outStack.toString());
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Extended MPLS:" + "\nin_stack: "
					+ inStack + "\nout_stack: " + outStack);
		}
		return rec;
	}

	/**
	 * Read an ElbeNia Probe record.
	 *
	 * @return true if the source type is sflow or sflowMib, false otherwise.
	 *
	 * @throws SFlowDecodeException
	 *             on error
	 */
	private boolean readElbeNiaProbeRecord() throws SFlowDecodeException {

		final int addressType = (int) reader.readUnsignedInt();
		NetworkAddress srcAddress = null;

		// AddrType: 1=AddrV4, 2=AddrV6, otherwise don't display the
		// address field
		switch (addressType) {
		// Checkstyle: ignore MagicNumber
		case 1:
			srcAddress = reader.readIPv4Address();
			break;
		case 2:
			srcAddress = reader.readIPv6Address();
			break;
		default:
			break;
		}
		final long secondsAgo = reader.readUnsignedInt();
		final long multiplier = reader.readUnsignedInt();

		final long srcType = reader.readUnsignedInt();

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("ElbeNia extended probe record" + "\nsrcAddress: "
					+ srcAddress + "\nsecondsAgo: " + secondsAgo
					+ "\nmultiplier: " + multiplier + "\nsrcType: " + srcType);
		}

		// Only sflow and sflowMib sources keep the sample; false clears matched in readFlowSample,
		// so the sample is neither reported nor emitted.
		if (srcType == DataSourceType.SourceType.sflow.getCode()
				|| srcType == DataSourceType.SourceType.sflowMib.getCode()) {
			return true;
		}
		logger.finest(agent + ": Forwarded xrmon, netflow, "
				+ "lfap, counters not accepted");
		return false;
	}

	private void fillHttpRecord(final HttpFlowRecord record,
			final HttpFlowData data) throws SFlowDecodeException {
		// The method code is narrowed to byte.
		final byte method = (byte) reader.readUnsignedInt();

		final int protocol = (int) reader.readUnsignedInt();
		// Each string is read with its own cap from the constants above.
		final String uri = reader.readAsciiString(URI_MAX_LENGTH);
		final String host = reader.readAsciiString(HOST_MAX_LENGTH);
		final String referer = reader.readAsciiString(REFERER_MAX_LENGTH);
		final String userAgent = reader.readAsciiString(USER_AGENT_MAX_LENGTH);
		final String xff = reader.readAsciiString(XFF_MAX_LENGTH);
		final String authUser = reader.readAsciiString(AUTH_USER_MAX_LENGTH);
		final String mimeType = reader.readAsciiString(MIME_TYPE_MAX_LENGTH);
		// Request and response byte counts are 64-bit values.
		final long requestBytes = reader.readLong();
		final long responseBytes = reader.readLong();
		final long duration = reader.readUnsignedInt();
		final int status = (int) reader.readUnsignedInt();

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("HTTP flow record" + "\n" + "    method: " + method
					+ "\n" + "    protocol: " + protocol + "\n" + "    uri: "
					+ uri + "\n" + "    host: " + host + "\n" + "    referer: "
					+ referer + "\n" + "    userAgent: " + userAgent + "\n"
					+ "    xff: " + xff + "\n" + "    authUser: " + authUser
					+ "\n" + "    mimeType: " + mimeType + "\n"
					+ "    requestBytes: " + requestBytes + "\n"
					+ "    responseBytes: " + responseBytes + "\n"
					+ "    duration: " + duration + "\n" + "    status: "
					+ status);
		}
		record.setFields(method, protocol, uri, host, referer, userAgent, xff,
				authUser, mimeType, status);
		data.setCounters(requestBytes, responseBytes, duration);

	}
}
