/*
 * Builds a table that maps each ReportType to a TableDefinitions.QueryInfo and writes it out as
 * pretty-printed JSON. main calls buildQueryMap, which asks getKeyFields for each report type's
 * grouping keys and buildColumnMap for its views. buildColumnMap takes each view's value columns
 * from getColumns and its pair of labels from getLabels. Each of these is asked twice, once with
 * hiddenDetail false and once with it true. The column tables, label pairs and time functions are
 * static constants, so one instance can appear under many report types. The static blocks run
 * first because the labels and functions below depend on the localisation they set up.
 */
package com.elbenia.sflowtrend.query2;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.SFlowTrend;
import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.database.query.function.AbstractTimeFunction;
import com.elbenia.sflowtrend.database.query.function.CountFunction;
import com.elbenia.sflowtrend.database.query.function.CountryNameFunction;
import com.elbenia.sflowtrend.database.query.function.FormatTimeFunction;
import com.elbenia.sflowtrend.database.query.function.FunctionArgument;
import com.elbenia.sflowtrend.database.query.function.Iso8601Function;
import com.elbenia.sflowtrend.database.query.function.IllegalParameterException;
import com.elbenia.sflowtrend.database.query.function.InterfaceNameFunction;
import com.elbenia.sflowtrend.database.query.function.InterfaceNameResolver;
import com.elbenia.sflowtrend.database.query.function.LocateSwitchFunction;
import com.elbenia.sflowtrend.database.query.function.MaxFunction;
import com.elbenia.sflowtrend.database.query.function.RateFunction;
import com.elbenia.sflowtrend.database.query.function.ScaleFunction;
import com.elbenia.sflowtrend.database.query.function.SubnetFunction;
import com.elbenia.sflowtrend.database.query.function.TimestampFunction;
import com.elbenia.sflowtrend.query.Metric;
import com.elbenia.sflowtrend.query.MetadataField;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.TableDefinitions;
import com.elbenia.sflowtrend.query.TimeField;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.support.LocalisedString;
import com.elbenia.sflowtrend.support.Pair;

import java.util.EnumMap;
import java.util.logging.Level;

import tools.jackson.core.JacksonException;

/**
 * Holds only static members and a main entry point; nothing here creates an instance.
 */
public class PredefinedQuery {
	// Localisation must be set up before the labels below are created
	static {
		// Static initialisers run in source order, so this block must stay above the
		// LocalisedString fields that follow.
		SFlowTrend.createLocalisation();
		SFlowTrend.initialiseHomeDir();
		// The debugger is set up here, before the later static block that may call
		// Debugger.reportInternalError.
		Debugger.initialise(Level.INFO);
	}

	/**
	 * Label keys in ValueField.labels for derived columns that have no ValueField of their own:
	 * bit rates built from octet or byte counts, and the three CountFunction columns. The duration
	 * key reuses the field's own name because its column is a scaled copy of that field.
	 */
	private static final LocalisedString bitsInKey = LocalisedString
			.create(ValueField.labels, "bitsIn");
	private static final LocalisedString bitsOutKey = LocalisedString
			.create(ValueField.labels, "bitsOut");
	private static final LocalisedString bitsTotalKey = LocalisedString
			.create(ValueField.labels, "bitsTotal");
	private static final LocalisedString bitsToServerKey = LocalisedString
			.create(ValueField.labels, "bitsToServer");
	private static final LocalisedString bitsFromServerKey = LocalisedString
			.create(ValueField.labels, "bitsFromServer");
	private static final LocalisedString countDestinationsKey = LocalisedString
			.create(ValueField.labels, "count.destinations");
	private static final LocalisedString countSourcesKey = LocalisedString
			.create(ValueField.labels, "count.sources");
	private static final LocalisedString countPairsKey = LocalisedString
			.create(ValueField.labels, "count.pairs");
	private static final LocalisedString httpDurationKey = LocalisedString
			.create(ValueField.labels, ValueField.httpDuration.getName());
	
	/**
	 * Each pair holds the two labels of a view. getLabels chooses which pair, if any, a report
	 * type and metric use. buildColumnMap then wraps getFirst and getSecond each in a
	 * LocalisedString.
	 */
	private static final Pair<ServerResource,ServerResource> ingressEgressLabels = new Pair<>(
			ServerResource.shortLabelIngress, ServerResource.shortLabelEgress);
	private static final Pair<ServerResource,ServerResource> receiveTransmitLabels = new Pair<>(
			ServerResource.shortLabelReceive, ServerResource.shortLabelTransmit);
	private static final Pair<ServerResource,ServerResource> toFromServerLabels = new Pair<>(
			ServerResource.shortLabelToServer, ServerResource.shortLabelFromServer);
	private static final Pair<ServerResource,ServerResource> readWriteLabels = new Pair<>(
			ServerResource.shortLabelRead, ServerResource.shortLabelWrite);
	private static final Pair<ServerResource,ServerResource> hostInOutLabels = new Pair<>(
			ServerResource.shortLabelHostIn, ServerResource.shortLabelHostOut);
	private static final Pair<ServerResource,ServerResource> requestResponseLabels = new Pair<>(
			ServerResource.shortLabelRequest, ServerResource.shortLabelResponse);
	
	/**
	 * Three presentations of the same TimeField.time column; each QueryInfo built in buildQueryMap
	 * receives these same three instances.
	 */
	private static final AbstractTimeFunction timestampField = new TimestampFunction(
			LocalisedString.create(TimeField.labels, "timestamp"), TimeField.time);

	private static final AbstractTimeFunction formatTimeField = new FormatTimeFunction(
			LocalisedString.create(TimeField.labels, "formatTime"), TimeField.time);

	private static final AbstractTimeFunction iso8601FormatTimeField = new Iso8601Function(
			LocalisedString.create(TimeField.labels, "iso8601FormatTime"), TimeField.time); 
	
	/**
	 * A ValueFields row groups one, two or three columns. In the two-column rows of these counter
	 * tables the in field comes before the out field, the same order as the first and second label
	 * of the pair getLabels returns. Octets are multiplied by 8.0 inside RateFunction, so 1,500
	 * octets become 12,000 bits before the rate is taken.
	 */
	private static final FieldMetadata.ValueFields[] bitsColumns = {
		new FieldMetadata.ValueFields(
				new RateFunction(new ScaleFunction(bitsInKey,
						ValueField.octetsIn, 8.0)),
				new RateFunction(new ScaleFunction(bitsOutKey,
						ValueField.octetsOut, 8.0)))
	};

	/**
	 * Five in/out rows, each stored counter wrapped in RateFunction; getColumns returns this table
	 * for the frames metric of counters and countersSwitch.
	 */
	private static final FieldMetadata.ValueFields[] framesColumns = {
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.unicastsIn),
				new RateFunction(ValueField.unicastsOut)),
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.multicastsIn),
				new RateFunction(ValueField.multicastsOut)),
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.broadcastsIn),
				new RateFunction(ValueField.broadcastsOut)),
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.discardsIn),
				new RateFunction(ValueField.discardsOut)),
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.errorsIn),
				new RateFunction(ValueField.errorsOut))
	};
			
	/**
	 * Utilisation fields are used as stored, without RateFunction, unlike the counter tables
	 * around them.
	 */
	private static final FieldMetadata.ValueFields[] utilizationColumns = {
		new FieldMetadata.ValueFields(
				ValueField.utilIn,
				ValueField.utilOut)
	};

	/**
	 * The row of bitsColumns followed by the rows of framesColumns, built as separate instances;
	 * served for Metric.all of counters and countersSwitch.
	 */
	private static final FieldMetadata.ValueFields[] allColumns = {
		new FieldMetadata.ValueFields(
				new RateFunction(new ScaleFunction(bitsInKey,
						ValueField.octetsIn, 8.0)),
				new RateFunction(new ScaleFunction(bitsOutKey,
						ValueField.octetsOut, 8.0))),
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.unicastsIn),
				new RateFunction(ValueField.unicastsOut)),
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.multicastsIn),
				new RateFunction(ValueField.multicastsOut)),
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.broadcastsIn),
				new RateFunction(ValueField.broadcastsOut)),
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.discardsIn),
				new RateFunction(ValueField.discardsOut)),
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.errorsIn),
				new RateFunction(ValueField.errorsOut))
	};
		
	/**
	 * Single-column totals used only by the three topFlowsAnd report types, for bytes and frames;
	 * unlike the other top-list tables these carry no RateFunction.
	 */
	private static final FieldMetadata.ValueFields[] bytesTotalColumns = {
			new FieldMetadata.ValueFields(ValueField.bytesTotal)
		};
			
	private static final FieldMetadata.ValueFields[] framesTotalColumns = {
		new FieldMetadata.ValueFields(ValueField.framesTotal)
	};
				
	/**
	 * CPU summary for Metric.all of hostCpuCountersSummary, one column per row. Only interrupts
	 * and contexts go through RateFunction; the other fields are used as stored.
	 */
	private static final FieldMetadata.ValueFields[] hostCpuSummaryColumns = {
		new FieldMetadata.ValueFields(ValueField.loadOne),
		new FieldMetadata.ValueFields(ValueField.procRun),
		new FieldMetadata.ValueFields(ValueField.cpuNum),
		new FieldMetadata.ValueFields(ValueField.cpuUtil),
		new FieldMetadata.ValueFields(ValueField.cpuUserUtil),
		new FieldMetadata.ValueFields(ValueField.cpuSystemUtil),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.interrupts)),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.contexts)),
		new FieldMetadata.ValueFields(ValueField.vCpuNum),
		new FieldMetadata.ValueFields(ValueField.vCpuTimeUtil),
	};

	/**
	 * The interrupts and contexts rows of the summary as a table of their own, served for
	 * Metric.count of hostCpuInterrupts.
	 */
	private static final FieldMetadata.ValueFields[] cpuInterruptsColumns = {
		new FieldMetadata.ValueFields(new RateFunction(ValueField.interrupts)),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.contexts))
	};
		
	/**
	 * Two separate one-column rows despite the indentation: cpuNum and procRun are distinct
	 * columns.
	 */
	private static final FieldMetadata.ValueFields[] cpuProcessesColumns = {
		new FieldMetadata.ValueFields(
				ValueField.cpuNum),
				new FieldMetadata.ValueFields(
				ValueField.procRun)
	};
			
	private static final FieldMetadata.ValueFields[] cpuLoadColumns = {
		new FieldMetadata.ValueFields(ValueField.loadOne),
		new FieldMetadata.ValueFields(ValueField.loadFive),
		new FieldMetadata.ValueFields(ValueField.loadFifteen)
	};
			
	/**
	 * Six utilisation columns for hostCpuUtil, while the summary above carries cpuUtil,
	 * cpuUserUtil and cpuSystemUtil instead.
	 */
	private static final FieldMetadata.ValueFields[] cpuUtilColumns = {
		new FieldMetadata.ValueFields(ValueField.cpuUserUtil),
		new FieldMetadata.ValueFields(ValueField.cpuNiceUtil),
		new FieldMetadata.ValueFields(ValueField.cpuSystemUtil),
		new FieldMetadata.ValueFields(ValueField.cpuWIOUtil),
		new FieldMetadata.ValueFields(ValueField.cpuIntrUtil),
		new FieldMetadata.ValueFields(ValueField.cpuSoftIntrUtil)
	};
		
	private static final FieldMetadata.ValueFields[] vCpuUtilColumns = {
		new FieldMetadata.ValueFields(ValueField.vCpuTimeUtil)
	};

	/**
	 * Memory summary for Metric.all of hostMemoryCountersSummary. Paging and swapping counts are
	 * rated, while sizes and utilisation stay as stored.
	 */
	private static final FieldMetadata.ValueFields[] hostMemorySummaryColumns = {
		new FieldMetadata.ValueFields(ValueField.memoryTotal),
		new FieldMetadata.ValueFields(ValueField.memoryUsedUtil),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.pageIn)),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.pageOut)),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.swapIn)),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.swapOut)),
		new FieldMetadata.ValueFields(ValueField.vMemoryMax),
		new FieldMetadata.ValueFields(ValueField.vMemoryUtil),
	};

	/**
	 * Served for Metric.bytes of hostMemoryUtil; each figure is its own column and getLabels gives
	 * this report no labels.
	 */
	private static final FieldMetadata.ValueFields[] memoryUtilColumns = {
		new FieldMetadata.ValueFields(ValueField.memoryUsed),
		new FieldMetadata.ValueFields(ValueField.memoryShared),
		new FieldMetadata.ValueFields(ValueField.memoryBuffers),
		new FieldMetadata.ValueFields(ValueField.memoryCache),
		new FieldMetadata.ValueFields(ValueField.memoryFree)
	};
			
	private static final FieldMetadata.ValueFields[] vMemoryColumns = {
		new FieldMetadata.ValueFields(ValueField.vMemory),
		new FieldMetadata.ValueFields(ValueField.vMemoryFree)
	};
				
	/**
	 * Pages in and out share one row, so the view shows them as a pair under hostInOutLabels; the
	 * swap table below is laid out the same way.
	 */
	private static final FieldMetadata.ValueFields[] memoryPagesColumns = {
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.pageIn),
				new RateFunction(ValueField.pageOut))
	};
			
	private static final FieldMetadata.ValueFields[] memorySwapsColumns = {
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.swapIn),
				new RateFunction(ValueField.swapOut))
	};
				
	/**
	 * Disk summary for Metric.all. Read and write counts are rated, while readTime, writeTime and
	 * the size fields are used as stored.
	 */
	private static final FieldMetadata.ValueFields[] hostDiskSummaryColumns = {
		new FieldMetadata.ValueFields(ValueField.diskTotal),
		new FieldMetadata.ValueFields(ValueField.diskUsedUtil),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.diskReads)),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.diskWrites)),
		new FieldMetadata.ValueFields(ValueField.readTime),
		new FieldMetadata.ValueFields(ValueField.writeTime),
		new FieldMetadata.ValueFields(ValueField.vDiskAlloc),
		new FieldMetadata.ValueFields(ValueField.vDiskAllocUtil),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.vDiskReadReqs)),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.vDiskWriteReqs)),
	};

	/**
	 * Used and free space are separate one-column rows, served for Metric.bytes of hostDiskSpace
	 * with no labels.
	 */
	private static final FieldMetadata.ValueFields[] diskSpaceColumns = {
		new FieldMetadata.ValueFields(ValueField.diskUsed),
		new FieldMetadata.ValueFields(ValueField.diskFree)
	};
			
			
	private static final FieldMetadata.ValueFields[] vDiskSpaceColumns = {
		new FieldMetadata.ValueFields(ValueField.vDiskAlloc),
		new FieldMetadata.ValueFields(ValueField.vDiskAvail)
	};
			
	/**
	 * The disk bytes table and the disk operations table each hold one read/write row. hostDiskIO
	 * picks between them by metric, bytes or operations, and labels both with readWriteLabels. The
	 * virtual-disk tables work the same way for vDiskIO.
	 */
	private static final FieldMetadata.ValueFields[] diskBytesColumns = {
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.bytesRead),
				new RateFunction(ValueField.bytesWritten))
	};
			
	private static final FieldMetadata.ValueFields[] vDiskBytesColumns = {
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.vDiskReadBytes),
				new RateFunction(ValueField.vDiskWriteBytes))
	};
			
	private static final FieldMetadata.ValueFields[] diskOpsColumns = {
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.diskReads),
				new RateFunction(ValueField.diskWrites))
	};
				
	private static final FieldMetadata.ValueFields[] vDiskOpsColumns = {
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.vDiskReadReqs),
				new RateFunction(ValueField.vDiskWriteReqs))
	};
			
	/**
	 * Host network summary for Metric.all. It has sixteen one-column rows, each direction of each
	 * counter a rated column of its own.
	 */
	private static final FieldMetadata.ValueFields[] hostNetSummaryColumns = {
			new FieldMetadata.ValueFields(new RateFunction(ValueField.hostBytesIn)),
			new FieldMetadata.ValueFields(new RateFunction(ValueField.hostBytesOut)),
			new FieldMetadata.ValueFields(new RateFunction(ValueField.hostPacketsIn)),
			new FieldMetadata.ValueFields(new RateFunction(ValueField.hostPacketsOut)),
			new FieldMetadata.ValueFields(new RateFunction(ValueField.hostErrorsIn)),
			new FieldMetadata.ValueFields(new RateFunction(ValueField.hostErrorsOut)),
			new FieldMetadata.ValueFields(new RateFunction(ValueField.hostDropsIn)),
			new FieldMetadata.ValueFields(new RateFunction(ValueField.hostDropsOut)),
			new FieldMetadata.ValueFields(new RateFunction(ValueField.vNetRxBytes)),
			new FieldMetadata.ValueFields(new RateFunction(ValueField.vNetTxBytes)),
			new FieldMetadata.ValueFields(new RateFunction(ValueField.vNetRxPackets)),
			new FieldMetadata.ValueFields(new RateFunction(ValueField.vNetTxPackets)),
			new FieldMetadata.ValueFields(new RateFunction(ValueField.vNetRxErrors)),
			new FieldMetadata.ValueFields(new RateFunction(ValueField.vNetTxErrors)),
			new FieldMetadata.ValueFields(new RateFunction(ValueField.vNetRxDrops)),
			new FieldMetadata.ValueFields(new RateFunction(ValueField.vNetTxDrops)),
	};

	/**
	 * One in/out row of rated byte counts, served for Metric.bytes of hostNetIOBytes under
	 * hostInOutLabels.
	 */
	private static final FieldMetadata.ValueFields[] netIOBytesColumns = {
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.hostBytesIn),
				new RateFunction(ValueField.hostBytesOut))
	};
			
	private static final FieldMetadata.ValueFields[] vNetBytesColumns = {
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.vNetRxBytes),
				new RateFunction(ValueField.vNetTxBytes))
	};
			
	/**
	 * Three in/out rows (packets, errors and drops) served for Metric.frames of hostNetIOPackets.
	 */
	private static final FieldMetadata.ValueFields[] netIOPacketsColumns = {
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.hostPacketsIn),
				new RateFunction(ValueField.hostPacketsOut)),
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.hostErrorsIn),
				new RateFunction(ValueField.hostErrorsOut)),
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.hostDropsIn),
				new RateFunction(ValueField.hostDropsOut))
	};
				
	/**
	 * Same three-row layout as netIOPacketsColumns, built from the receive and transmit fields of
	 * the virtual interface.
	 */
	private static final FieldMetadata.ValueFields[] vNetPacketsColumns = {
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.vNetRxPackets),
				new RateFunction(ValueField.vNetTxPackets)),
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.vNetRxErrors),
				new RateFunction(ValueField.vNetTxErrors)),
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.vNetRxDrops),
				new RateFunction(ValueField.vNetTxDrops))
	};
				
	/**
	 * Nine one-column rows, one rated count per method field, served only for Metric.operations of
	 * httpMethodCounters.
	 */
	private static final FieldMetadata.ValueFields[] httpMethodColumns = {
		new FieldMetadata.ValueFields(new RateFunction(ValueField.httpMethodHeadCount)),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.httpMethodGetCount)),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.httpMethodPostCount)),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.httpMethodPutCount)),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.httpMethodDeleteCount)),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.httpMethodOptionCount)),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.httpMethodConnectCount)),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.httpMethodTraceCount)),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.httpMethodOtherCount)),
	};

	/**
	 * Six rated counts, one per status class field, served only for Metric.operations of
	 * httpStatusCounters.
	 */
	private static final FieldMetadata.ValueFields[] httpStatusColumns = {
		new FieldMetadata.ValueFields(new RateFunction(ValueField.httpStatus1xxCount)),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.httpStatus2xxCount)),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.httpStatus3xxCount)),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.httpStatus4xxCount)),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.httpStatus5xxCount)),
		new FieldMetadata.ValueFields(new RateFunction(ValueField.httpStatusOtherCount)),
	};

	/**
	 * The operation rate of every HTTP top list is framesTotal through RateFunction; this one
	 * table serves all fifteen httpTop report types.
	 */
	private static final FieldMetadata.ValueFields[] httpOperationsColumns = {
		new FieldMetadata.ValueFields(new RateFunction(ValueField.framesTotal))
	};
			
	/**
	 * One three-column row of rated total, request and response bytes; for Metric.bytes getLabels
	 * supplies requestResponseLabels.
	 */
	private static final FieldMetadata.ValueFields[] httpBytesColumns = {
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.httpTotalBytes),
				new RateFunction(ValueField.httpRequestBytes),
				new RateFunction(ValueField.httpResponseBytes)),
	};

	/**
	 * Duration is not rated but multiplied by 0.000001, so a stored 2,500,000 becomes 2.5.
	 */
	private static final FieldMetadata.ValueFields[] httpDurationColumns = {
		new FieldMetadata.ValueFields(new ScaleFunction(httpDurationKey,
				ValueField.httpDuration, 0.000001))
	};

	/**
	 * These are not final because the try below assigns them. If a MaxFunction constructor throws,
	 * the fields not yet assigned stay null. getColumns then returns null for that summary metric,
	 * and buildColumnMap leaves the view out.
	 */
	private static FieldMetadata.ValueFields[] framesSummaryColumns;
	private static FieldMetadata.ValueFields[] errorsSummaryColumns;
	private static FieldMetadata.ValueFields[] utilSummaryColumns;
		
	static {
		// Runs after the constants above and before those below, in source order, so that an
		// IllegalParameterException from MaxFunction is caught here rather than escaping class
		// initialisation.
		try {
			// Each summary column combines an in field and its out field through MaxFunction.
			// Frames and errors-plus-discards are then wrapped in RateFunction; utilisation is
			// not.
			framesSummaryColumns = new FieldMetadata.ValueFields[] {
					new FieldMetadata.ValueFields(
							new RateFunction(
									new MaxFunction(ValueField.framesIn,
											ValueField.framesOut))),
					};
			
			errorsSummaryColumns = new FieldMetadata.ValueFields[] {
					new FieldMetadata.ValueFields(
							new RateFunction(
									new MaxFunction(ValueField.errorsAndDiscardsIn,
											ValueField.errorsAndDiscardsOut))),
					};

			utilSummaryColumns = new FieldMetadata.ValueFields[] {
					new FieldMetadata.ValueFields(
							new MaxFunction(ValueField.utilIn, ValueField.utilOut)),
					};
		} catch(IllegalParameterException ex) {
			// Reports the failure and carries on, so class initialisation completes and the
			// constants below are still built.
			Debugger.reportInternalError("PredefinedQuery.<static>", ex);
		}
	}
	
	/**
	 * Top-list tables use three-slot rows: total first, then in, then out. The variants with a
	 * null third slot serve hiddenDetail false and the full ones serve hiddenDetail true. For
	 * example, topSources with Metric.bits gets total and in bits here, and topAllBitsColumns adds
	 * out bits.
	 */
	private static final FieldMetadata.ValueFields[] topBitsColumns = {
		new FieldMetadata.ValueFields(
				new RateFunction(new ScaleFunction(bitsTotalKey,
						ValueField.bytesTotal, 8.0)),
				new RateFunction(new ScaleFunction(bitsInKey,
						ValueField.bytesIn, 8.0)),
				null)
	};
			
	private static final FieldMetadata.ValueFields[] topAllBitsColumns = {
		new FieldMetadata.ValueFields(
				new RateFunction(new ScaleFunction(bitsTotalKey,
						ValueField.bytesTotal, 8.0)),
				new RateFunction(new ScaleFunction(bitsInKey,
						ValueField.bytesIn, 8.0)),
				new RateFunction(new ScaleFunction(bitsOutKey,
						ValueField.bytesOut, 8.0)))
	};
				
	private static final FieldMetadata.ValueFields[] topFramesColumns = {
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.framesTotal),
				new RateFunction(ValueField.framesIn),
				null)
	};
				
	/**
	 * The full frame variant: served when hiddenDetail is true, and to topSSIDs, topChannels and
	 * topIEEE80211Versions in both modes.
	 */
	private static final FieldMetadata.ValueFields[] topFramesAirColumns = {
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.framesTotal),
				new RateFunction(ValueField.framesIn),
				new RateFunction(ValueField.framesOut))
	};
	
	/**
	 * Air utilisation fields are used as stored, not rated. topConnections, topServers, topClients
	 * and topProtocols have an airUtilization view only when hiddenDetail is true.
	 */
	private static final FieldMetadata.ValueFields[] airUtilColumns = {
		new FieldMetadata.ValueFields(
				ValueField.ieee80211AirUtilTotal,
				ValueField.ieee80211AirUtilIn,
				null)
	};

	private static final FieldMetadata.ValueFields[] airUtilAllColumns = {
		new FieldMetadata.ValueFields(
				ValueField.ieee80211AirUtilTotal,
				ValueField.ieee80211AirUtilIn,
				ValueField.ieee80211AirUtilOut)
	};

	/**
	 * The server-side variant splits the total into to-server and from-server bits. It serves
	 * topConnections, topServers, topClients and topProtocols when hiddenDetail is false, under
	 * toFromServerLabels.
	 */
	private static final FieldMetadata.ValueFields[] topBitsServerColumns = {
		new FieldMetadata.ValueFields(
				new RateFunction(new ScaleFunction(bitsTotalKey,
						ValueField.bytesTotal, 8.0)),
				new RateFunction(new ScaleFunction(bitsToServerKey,
						ValueField.bytesToServer, 8.0)),
				new RateFunction(new ScaleFunction(bitsFromServerKey,
						ValueField.bytesFromServer, 8.0)))
	};
				
	private static final FieldMetadata.ValueFields[] topFramesServerColumns = {
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.framesTotal),
				new RateFunction(ValueField.framesToServer),
				new RateFunction(ValueField.framesFromServer))
	};
			
	/**
	 * Both count tables use CountFunction over the same two address fields and differ only in
	 * label. The grouping key that getKeyFields gives each report separates them: srcAddr for
	 * topSrcsByNumDests, destAddr for topDestsByNumSrcs.
	 */
	private static final FieldMetadata.ValueFields[] srcCountColumns = {
		new FieldMetadata.ValueFields(
				new CountFunction(countDestinationsKey,
						SFlowField.srcAddr, SFlowField.destAddr))
	};
					
	private static final FieldMetadata.ValueFields[] destCountColumns = {
		new FieldMetadata.ValueFields(
				new CountFunction(countSourcesKey,
						SFlowField.srcAddr, SFlowField.destAddr))
	};
						
	/**
	 * Counts over source address, destination address and destination port, for
	 * topDestProtocolsByNumPairs, whose only key is destPort.
	 */
	private static final FieldMetadata.ValueFields[] pairCountColumns = {
		new FieldMetadata.ValueFields(
				new CountFunction(countPairsKey,
						SFlowField.srcAddr, SFlowField.destAddr, SFlowField.destPort))
	};
			
	/**
	 * Two received/transmitted rows of rated counters, served for Metric.frames of
	 * ieee80211FramesCounters under ingressEgressLabels.
	 */
	private static final FieldMetadata.ValueFields[] wifiFramesColumns = {
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.ieee80211ReceivedFragments),
				new RateFunction(ValueField.ieee80211TransmittedFragments)),
		new FieldMetadata.ValueFields(
				new RateFunction(ValueField.ieee80211ReceivedMulticasts),
				new RateFunction(ValueField.ieee80211TransmittedMulticasts))
	};

	/**
	 * Three-slot rows with the total slot null and only one of the other two slots filled. RTS
	 * successes and failures sit in the third slot and ACK failures in the second.
	 */
	private static final FieldMetadata.ValueFields[] wifiControlColumns = {
		new FieldMetadata.ValueFields(
				null, null,
				new RateFunction(ValueField.ieee80211RTSSuccesses)),
		new FieldMetadata.ValueFields(
				null, null,
				new RateFunction(ValueField.ieee80211RTSFailures)),
		new FieldMetadata.ValueFields(
				null,
				new RateFunction(ValueField.ieee80211AckFailure),
				null)
	};

	/**
	 * Duplicates, FCS errors and undecryptable frames fill the second slot; failed, retried and
	 * multiply-retried counts fill the third.
	 */
	private static final FieldMetadata.ValueFields[] wifiErrorColumns = {
		new FieldMetadata.ValueFields(
				null,
				new RateFunction(ValueField.ieee80211FrameDuplicates),
				null),
		new FieldMetadata.ValueFields(
				null,
				new RateFunction(ValueField.ieee80211FCSErrors),
				null),
		new FieldMetadata.ValueFields(
				null,
				new RateFunction(ValueField.ieee80211WEPUndecryptables),
				null),
		new FieldMetadata.ValueFields(
				null, null,
				new RateFunction(ValueField.ieee80211Failed)),
		new FieldMetadata.ValueFields(
				null, null,
				new RateFunction(ValueField.ieee80211Retries)),
		new FieldMetadata.ValueFields(
				null, null,
				new RateFunction(ValueField.ieee80211MultipleRetries))
	};

	/**
	 * A single plain column served for Metric.count of ieee80211AssociationCounters, for which
	 * getLabels returns no labels.
	 */
	private static final FieldMetadata.ValueFields[] wifiAssociationColumns = {
		new FieldMetadata.ValueFields(ValueField.ieee80211AssociatedStations)
	};

	/**
	 * Lost polls fill the third slot; every other QoS counter here fills the second, with the
	 * total slot null throughout.
	 */
	private static final FieldMetadata.ValueFields[] wifiQoSColumns = {
		new FieldMetadata.ValueFields(
				null,
				new RateFunction(ValueField.ieee80211QoSCFPollsReceived),
				null),
		new FieldMetadata.ValueFields(
				null,
				new RateFunction(ValueField.ieee80211QoSCFPollsUnused),
				null),
		new FieldMetadata.ValueFields(
				null,
				new RateFunction(ValueField.ieee80211QoSCFPollsUnusable),
				null),
		new FieldMetadata.ValueFields(
				null, null,
				new RateFunction(ValueField.ieee80211QoSCFPollsLost)),
		new FieldMetadata.ValueFields(
				null,
				new RateFunction(ValueField.ieee80211QoSDiscards),
				null)
	};

	/**
	 * Per-direction functions for the extra key column of the three topFlowsAnd reports. Each
	 * takes a null label and wraps one address field, and the same instances go into both key sets
	 * that getKeyFields builds.
	 */
	private static final FunctionArgument srcSubnetKey = new SubnetFunction(null, SFlowField.srcAddr);
	private static final FunctionArgument destSubnetKey = new SubnetFunction(null, SFlowField.destAddr);
	private static final FunctionArgument srcSwitchKey = new LocateSwitchFunction(null, SFlowField.srcAddr);
	private static final FunctionArgument destSwitchKey = new LocateSwitchFunction(null, SFlowField.destAddr);
	private static final FunctionArgument srcCountryKey = new CountryNameFunction(null, SFlowField.srcAddr);
	private static final FunctionArgument destCountryKey = new CountryNameFunction(null, SFlowField.destAddr);

	/**
	 * Returns the source-side extra key for the three topFlowsAnd report types and null for any
	 * other type; getKeyFields calls it only for those three.
	 */
	private static FunctionArgument srcKey(ReportType type) {
		return switch (type) {
		case topFlowsAndSubnets -> srcSubnetKey;
		case topFlowsAndSwitches -> srcSwitchKey;
		case topFlowsAndCountries -> srcCountryKey;
		default -> null;
		};
	}

	/**
	 * Destination-side counterpart of srcKey, following the same three-way choice.
	 */
	private static FunctionArgument destKey(ReportType type) {
		return switch (type) {
		case topFlowsAndSubnets -> destSubnetKey;
		case topFlowsAndSwitches -> destSwitchKey;
		case topFlowsAndCountries -> destCountryKey;
		default -> null;
		};
	}
	
	/**
	 * Returns the varargs array as given; reports built with it keep the same keys whether or not
	 * detail is hidden.
	 */
	private static final FieldMetadata.KeyField[] keys(FieldMetadata.KeyField... fields) {
		return fields;
	}

	/**
	 * Returns null when hiddenDetail is true; otherwise it returns the fields as given, which is
	 * an empty array when there are none. For counters, for example, the result is an empty array
	 * when not hidden and null when hidden.
	 */
	private static final FieldMetadata.KeyField[] keysUnlessHidden(boolean hiddenDetail, FieldMetadata.KeyField... fields) {
		if(hiddenDetail)
			return null;
		return fields;
	}

	/**
	 * Builds the grouping keys of one report type for one hiddenDetail value. Reports built with
	 * keysUnlessHidden lose their keys in hidden mode. Reports built with keys keep the same
	 * fields and pass hiddenDetail only to the address resolvers; their port resolvers are created
	 * with true. An unlisted type throws QueryException, which stops buildQueryMap.
	 */
	private static FieldMetadata.KeyField[] getKeyFields(ReportType type, boolean hiddenDetail) throws QueryException {

		switch(type) {
		case counters:
		case utilization:
		case ieee80211FramesCounters:
		case ieee80211ControlCounters:
		case ieee80211ErrorCounters:
		case ieee80211AssociationCounters:
		case ieee80211QoSCounters:
			// No grouping key for these counter types: an empty array when not hidden, null when
			// hidden.
			return keysUnlessHidden(hiddenDetail);

		case countersSwitch:
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.ifIndex));
		
		case countersSummary:
			// Agent and interface index. The interface column also carries a name function and a
			// resolver over agentInterface, both created with a null label.
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.agent),
					new FieldMetadata.KeyField(SFlowField.ifIndex,
							new InterfaceNameFunction(null, SFlowField.agentInterface),
							new InterfaceNameResolver(null, SFlowField.agentInterface))
			);
		
		case hostCpuCountersSummary:
		case hostMemoryCountersSummary:
		case hostDiskCountersSummary:
		case hostNetIOCountersSummary:
			// The four host summaries share six keys, from agent through parent, and lose them all
			// in hidden mode.
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.agent),
					new FieldMetadata.KeyField(SFlowField.datasource),
					new FieldMetadata.KeyField(SFlowField.isVirtual),
					new FieldMetadata.KeyField(SFlowField.hostname),
					new FieldMetadata.KeyField(SFlowField.uuid),
					new FieldMetadata.KeyField(SFlowField.parent)
			);
		
		// These host, virtual and HTTP counter reports have no grouping key, like the counter
		// types above.
		case hostCpuInterrupts:
		case hostCpuProcesses:
		case hostCpuUtil:
		case hostCpuLoad:
		case hostMemoryUtil:
		case hostMemoryPages:
		case hostMemorySwaps:
		case hostDiskIO:
		case hostDiskSpace:
		case hostNetIOBytes:
		case hostNetIOPackets:
		case vCpuUtil:
		case vMemoryUtil:
		case vDiskSpace:
		case vDiskIO:
		case vNetIOBytes:
		case vNetIOPackets:
		case httpMethodCounters:
		case httpStatusCounters:
			return keysUnlessHidden(hiddenDetail);
		
		case topFlowsAndSubnets:
		case topFlowsAndSwitches:
		case topFlowsAndCountries:
			// Six keys, the source side first and then the destination side. After each address
			// comes an extra column whose field is null and whose second argument is the function
			// from srcKey or destKey.
			return keys(
					new FieldMetadata.KeyField(SFlowField.srcAddr,
							TableDefinitions.createResolver(SFlowField.srcAddr, hiddenDetail)),
					new FieldMetadata.KeyField(null,
							srcKey(type)),
					new FieldMetadata.KeyField(SFlowField.srcPort,
							TableDefinitions.createResolver(SFlowField.srcPort, true)),
					new FieldMetadata.KeyField(SFlowField.destAddr,
							TableDefinitions.createResolver(SFlowField.destAddr, hiddenDetail)),
					new FieldMetadata.KeyField(null,
							destKey(type)),
					new FieldMetadata.KeyField(SFlowField.destPort,
							TableDefinitions.createResolver(SFlowField.destPort, true)));

		// Both source reports group by source address alone, so the count table for
		// topSrcsByNumDests is grouped per source.
		case topSources:
		case topSrcsByNumDests:
			return keys(
					new FieldMetadata.KeyField(SFlowField.srcAddr,
							TableDefinitions.createResolver(SFlowField.srcAddr, hiddenDetail)));
		
		case topDestinations:
		case topDestsByNumSrcs:
			return keys(
					new FieldMetadata.KeyField(SFlowField.destAddr,
							TableDefinitions.createResolver(SFlowField.destAddr, hiddenDetail)));
		
		case topInputVLANs:
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.srcVLAN));
		
		case topOutputVLANs:
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.destVLAN));
		
		// Source then destination address, both resolved according to hiddenDetail.
		case topPairs:
			return keys(
					new FieldMetadata.KeyField(SFlowField.srcAddr,
							TableDefinitions.createResolver(SFlowField.srcAddr, hiddenDetail)),
					new FieldMetadata.KeyField(SFlowField.destAddr,
							TableDefinitions.createResolver(SFlowField.destAddr, hiddenDetail)));
		
		// The same four address and port keys for the three flow-style lists, without the extra
		// subnet, switch or country columns.
		case topFlows:
		case topL3Multicasts:
		case topL2Broadcasts:
			return keys(
					new FieldMetadata.KeyField(SFlowField.srcAddr,
							TableDefinitions.createResolver(SFlowField.srcAddr, hiddenDetail)),
					new FieldMetadata.KeyField(SFlowField.srcPort,
							TableDefinitions.createResolver(SFlowField.srcPort, true)),
					new FieldMetadata.KeyField(SFlowField.destAddr,
							TableDefinitions.createResolver(SFlowField.destAddr, hiddenDetail)),
					new FieldMetadata.KeyField(SFlowField.destPort,
							TableDefinitions.createResolver(SFlowField.destPort, true)));
		
		case topInterVLANPairs:
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.srcVLAN),
					new FieldMetadata.KeyField(SFlowField.destVLAN));
		
		// Server address and port come before client address and port; this order is the order of
		// the key columns.
		case topConnections:
			return keys(
					new FieldMetadata.KeyField(SFlowField.serverAddr,
							TableDefinitions.createResolver(SFlowField.serverAddr, hiddenDetail)),
					new FieldMetadata.KeyField(SFlowField.serverPort,
							TableDefinitions.createResolver(SFlowField.serverPort, true)),
					new FieldMetadata.KeyField(SFlowField.clientAddr,
							TableDefinitions.createResolver(SFlowField.clientAddr, hiddenDetail)),
					new FieldMetadata.KeyField(SFlowField.clientPort,
							TableDefinitions.createResolver(SFlowField.clientPort, true)));
		
		case topServers:
			return keys(
					new FieldMetadata.KeyField(SFlowField.serverAddr,
							TableDefinitions.createResolver(SFlowField.serverAddr, hiddenDetail)),
					new FieldMetadata.KeyField(SFlowField.serverPort,
							TableDefinitions.createResolver(SFlowField.serverPort, true)));
		
		// topClients puts the server port before the client address.
		case topClients:
			return keys(
					new FieldMetadata.KeyField(SFlowField.serverPort,
							TableDefinitions.createResolver(SFlowField.serverPort, true)),
					new FieldMetadata.KeyField(SFlowField.clientAddr,
							TableDefinitions.createResolver(SFlowField.clientAddr, hiddenDetail)));
		
		case topProtocols:
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.serverPort,
							TableDefinitions.createResolver(SFlowField.serverPort, true)));
		
		case topDestProtocolsByNumPairs:
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.destPort,
							TableDefinitions.createResolver(SFlowField.destPort, true)));
		
		// The cipher suite key is given two fields, the formatted value and the name.
		case topCipherSuites:
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.ieee80211CipherSuiteFormatted, SFlowField.ieee80211CipherSuiteName));
		
		case topSSIDs:
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.ieee80211SSID));
		
		case topChannels:
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.ieee80211Channel));
		
		case topIEEE80211Versions:
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.ieee80211Version));
		
		// Each HTTP top list groups by its single HTTP field and, through keysUnlessHidden, has no
		// keys in hidden mode.
		case httpTopMethods:
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.httpMethod));

		case httpTopUris:
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.httpURI));
		
		case httpTopUriPaths:
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.httpURIPath));
		
		case httpTopUriFiles:
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.httpURIFile));
		
		case httpTopUriExtns:
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.httpURIExtn));
		
		case httpTopUriHosts:
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.httpHost));

		case httpTopMimeTypes:
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.httpMimeType));
		
		case httpTopUserAgents:
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.httpUserAgent));
		
		case httpTopAuthUsers:
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.httpAuthUser));
		
		case httpTopReferrers:
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.httpReferrer));

		case httpTopXFF:
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.httpXFF));

		case httpTopStatus:
			return keysUnlessHidden(hiddenDetail,
					new FieldMetadata.KeyField(SFlowField.httpStatus));

		// The HTTP server, client and connection lists use keys, so unlike the other HTTP top
		// lists they keep their keys when hiddenDetail is true.
		case httpTopServers:
			return keys(
					new FieldMetadata.KeyField(SFlowField.serverIP,
							TableDefinitions.createResolver(SFlowField.serverIP, hiddenDetail))
					);
		
		case httpTopClients:
			return keys(
					new FieldMetadata.KeyField(SFlowField.clientIP,
							TableDefinitions.createResolver(SFlowField.clientIP, hiddenDetail))
					);

		case httpTopConnections:
			return keys(
					new FieldMetadata.KeyField(SFlowField.clientIP,
							TableDefinitions.createResolver(SFlowField.clientIP, hiddenDetail)),
					new FieldMetadata.KeyField(SFlowField.serverIP,
							TableDefinitions.createResolver(SFlowField.serverIP, hiddenDetail)),
					new FieldMetadata.KeyField(SFlowField.serverPort,
							TableDefinitions.createResolver(SFlowField.serverPort, hiddenDetail)));
		
		// Neither report has a grouping key in either mode, so both get an empty array rather than
		// null.
		case customTopFlows:
		case time:
			return new FieldMetadata.KeyField[0];

		// Any report type not listed above makes the whole table build fail.
		default:
			throw new QueryException("PredefinedQuery.getKeyFields",
					ServerResource.queryUnknownQuery, type);
		}
	}

	/**
	 * Returns the table only for the one metric a report type supports and null for all others;
	 * getColumns uses null to mean the combination has no view.
	 */
	private static FieldMetadata.ValueFields[] columnsIfMatch(Metric metric,
			Metric required, FieldMetadata.ValueFields[] columns) {
		if(metric == required)
			return columns;
		
		return null;
		
	}
	/**
	 * Chooses the value columns for one report type and metric, where null means no view. Every
	 * branch returns, including the default of each nested switch, so no outer case falls into the
	 * next; a nested branch without a return would. For example, countersSummary with
	 * Metric.frames returns null, since only the three summary metrics are handled.
	 */
	private static FieldMetadata.ValueFields[] getColumns(ReportType type,
			Metric metric, boolean hiddenDetail) throws QueryException {

		switch(type) {
		case counters:
		case countersSwitch:
			switch(metric) {
			case bits: return bitsColumns;
			case frames: return framesColumns;
			case all: return allColumns;
			default: return null;
			}

		case utilization:
			return columnsIfMatch(metric, Metric.utilization, utilizationColumns);

		case ieee80211FramesCounters:
			return columnsIfMatch(metric, Metric.frames, wifiFramesColumns);
		
		case ieee80211ControlCounters:
			return columnsIfMatch(metric, Metric.frames, wifiControlColumns);
		
		case ieee80211ErrorCounters:
			return columnsIfMatch(metric, Metric.frames, wifiErrorColumns);

		case ieee80211AssociationCounters:
			return columnsIfMatch(metric, Metric.count, wifiAssociationColumns);
		
		case ieee80211QoSCounters:
			return columnsIfMatch(metric, Metric.frames, wifiQoSColumns);
		
		case countersSummary:
			switch(metric) {
			case framesSummary: return framesSummaryColumns;
			case utilSummary: return utilSummaryColumns;
			case errorsSummary: return errorsSummaryColumns;
			default: return null;
			}
		
		case hostCpuCountersSummary:
			return columnsIfMatch(metric, Metric.all, hostCpuSummaryColumns);
		case hostMemoryCountersSummary:
			return columnsIfMatch(metric, Metric.all, hostMemorySummaryColumns);
		case hostDiskCountersSummary:
			return columnsIfMatch(metric, Metric.all, hostDiskSummaryColumns);
		case hostNetIOCountersSummary:
			return columnsIfMatch(metric, Metric.all, hostNetSummaryColumns);

		case hostCpuInterrupts:
			return columnsIfMatch(metric, Metric.count, cpuInterruptsColumns);
	
		case hostCpuProcesses:
			return columnsIfMatch(metric, Metric.count, cpuProcessesColumns);
	
		case hostCpuUtil:
			return columnsIfMatch(metric, Metric.utilization, cpuUtilColumns);
		case hostCpuLoad:
			return columnsIfMatch(metric, Metric.count, cpuLoadColumns);
	
		case hostMemoryUtil:
			return columnsIfMatch(metric, Metric.bytes, memoryUtilColumns);
		case hostMemoryPages:
			return columnsIfMatch(metric, Metric.count, memoryPagesColumns);
		case hostMemorySwaps:
			return columnsIfMatch(metric, Metric.count, memorySwapsColumns);
	
		case hostDiskIO:
			switch(metric) {
			case operations: return diskOpsColumns;
			case bytes: return diskBytesColumns;
			default: return null;
			}
		case hostDiskSpace:
			return columnsIfMatch(metric, Metric.bytes, diskSpaceColumns);

		case hostNetIOBytes:
			return columnsIfMatch(metric, Metric.bytes, netIOBytesColumns);
		case hostNetIOPackets:
			return columnsIfMatch(metric, Metric.frames, netIOPacketsColumns);
	
		case vCpuUtil:
			return columnsIfMatch(metric, Metric.utilization, vCpuUtilColumns);
	
		case vMemoryUtil:
			return columnsIfMatch(metric, Metric.bytes, vMemoryColumns);
	
		case vDiskSpace:
			return columnsIfMatch(metric, Metric.bytes, vDiskSpaceColumns);

		case vDiskIO:
			switch(metric) {
			case operations: return vDiskOpsColumns;
			case bytes: return vDiskBytesColumns;
			default: return null;
			}
	
		case vNetIOBytes:
			return columnsIfMatch(metric, Metric.bytes, vNetBytesColumns);
		case vNetIOPackets:
			return columnsIfMatch(metric, Metric.frames, vNetPacketsColumns);
			
		case httpMethodCounters:
			return columnsIfMatch(metric, Metric.operations, httpMethodColumns);
			
		case httpStatusCounters:
			return columnsIfMatch(metric, Metric.operations, httpStatusColumns);
			
		case topFlowsAndSubnets:
		case topFlowsAndSwitches:
		case topFlowsAndCountries:
			switch(metric) {
			case frames: return framesTotalColumns;
			case bytes: return bytesTotalColumns;
			default: return null;
			}

		case topSources:
		case topDestinations:
		case topInputVLANs:
		case topOutputVLANs:
		case topPairs:
		case topFlows:
		case topL3Multicasts:
		case topL2Broadcasts:
		case topInterVLANPairs:
		case topCipherSuites:
		case customTopFlows:
			// hiddenDetail picks the three-slot tables with the out column filled; otherwise the
			// out slot is null.
			if(hiddenDetail) {
				switch(metric) {
				case bits: return topAllBitsColumns;
				case frames: return topFramesAirColumns; 
				case airUtilization: return airUtilAllColumns; 
				default: return null;
				}
			} else {
				switch(metric) {
				case bits: return topBitsColumns;
				case frames: return topFramesColumns;
				case airUtilization: return airUtilColumns; 
				default: return null;
				}
			}
					
		case topSrcsByNumDests:
			return columnsIfMatch(metric, Metric.count, srcCountColumns);

		case topDestsByNumSrcs:
			return columnsIfMatch(metric, Metric.count, destCountColumns);

		case topConnections:
		case topServers:
		case topClients:
		case topProtocols:
			// When not hidden, the server-side lists use to/from-server columns and have no
			// airUtilization view; in hidden mode they match the other top lists.
			if(hiddenDetail) {
				switch(metric) {
				case bits: return topAllBitsColumns;
				case frames: return topFramesAirColumns; 
				case airUtilization: return airUtilAllColumns; 
				default: return null;
				}
			} else {
				switch(metric) {
				case bits: return topBitsServerColumns;
				case frames: return topFramesServerColumns;
				default: return null;
				}
			}

		case topDestProtocolsByNumPairs:
			return columnsIfMatch(metric, Metric.count, pairCountColumns);
		
		// The wireless top lists always get the full tables, whatever hiddenDetail is.
		case topSSIDs:
		case topChannels:
		case topIEEE80211Versions:
			switch(metric) {
			case bits: return topAllBitsColumns;
			case frames: return topFramesAirColumns;
			case airUtilization: return  airUtilAllColumns;
			default: return null;
			}
			
		case httpTopMethods:
		case httpTopUris:
		case httpTopUriPaths:
		case httpTopUriFiles:
		case httpTopUriExtns:
		case httpTopUriHosts:
		case httpTopMimeTypes:
		case httpTopUserAgents:
		case httpTopAuthUsers:
		case httpTopReferrers:
		case httpTopXFF:
		case httpTopStatus:
		case httpTopServers:
		case httpTopClients:
		case httpTopConnections:
			// Operations, bytes and duration are the only HTTP top-list metrics with views.
			switch(metric) {
			case operations: return httpOperationsColumns;
			case bytes: return httpBytesColumns;
			case duration: return httpDurationColumns;
			default: return null;
			}

		// time has no value columns, but an empty array is not null, so buildColumnMap stores an
		// unlabelled view with no columns for every metric.
		case time:
			return new FieldMetadata.ValueFields[0];
		
		default:
			throw new QueryException("PredefinedQuery.getKeyFields",
					ServerResource.queryUnknownQuery, type);
		}
	}

	/**
	 * Builds the views of one report type for one hiddenDetail value. Each Metric for which
	 * getColumns gives a non-null table gets a ViewInfo, labelled when getLabels returns a pair;
	 * metrics without columns get no entry. For example, hostDiskIO yields two entries, operations
	 * and bytes, both labelled with readWriteLabels.
	 */
	private static EnumMap<Metric,TableDefinitions.ViewInfo> buildColumnMap(ReportType type,
			boolean hiddenDetail) throws QueryException {
		var views = new EnumMap<Metric,TableDefinitions.ViewInfo>(Metric.class);
		// Metric.values() is in declaration order, and EnumMap keeps its keys in that ordinal
		// order too.
		for(var metric : Metric.values()) {
			var columns = getColumns(type, metric, hiddenDetail);
			if(columns != null) {
				// Labels are looked up only once columns exist, so what getLabels returns for a
				// metric without a view is never used.
				Pair<ServerResource,ServerResource> labels = getLabels(type, metric, hiddenDetail);
				if(labels != null)
					views.put(metric, new TableDefinitions.ViewInfo(columns,
							new LocalisedString(labels.getFirst()),
							new LocalisedString(labels.getSecond())));
				else
					views.put(metric, new TableDefinitions.ViewInfo(columns, null, null));
			}
		}
		
		return views;
	}
	
	/**
	 * Picks the label pair for a view, where null means an unlabelled view. Some choices depend on
	 * hiddenDetail. The general top lists have no labels when not hidden and ingress/egress when
	 * hidden. The server-side lists switch from to/from-server to ingress/egress.
	 */
	private static Pair<ServerResource,ServerResource> getLabels(ReportType type,
			Metric metric, boolean hiddenDetail) {
		switch(type) {
		// lists:
		case topFlowsAndSubnets:
		case topFlowsAndSwitches:
		case topFlowsAndCountries:
		case topSources:
		case topDestinations:
		case topInputVLANs:
		case topOutputVLANs:
		case topPairs:
		case topFlows:
		case topL3Multicasts:
		case topL2Broadcasts:
		case topInterVLANPairs:
		case customTopFlows:
			if(hiddenDetail)
				return ingressEgressLabels;
			return null;
			
		case counters:
		case utilization:
		case ieee80211FramesCounters:
		case ieee80211ControlCounters:
		case ieee80211ErrorCounters:
		case ieee80211QoSCounters:
		case countersSummary:
			return ingressEgressLabels;
		// Association counts form a single plain column, so no pair is given.
		case ieee80211AssociationCounters:
			return null;
			
		case hostCpuCountersSummary:
		case hostMemoryCountersSummary:
		case hostDiskCountersSummary:
		case hostNetIOCountersSummary:
		case hostMemoryPages:
		case hostMemorySwaps:
		case hostNetIOBytes:
		case hostNetIOPackets:
		case vNetIOBytes:
		case vNetIOPackets:
			return hostInOutLabels;
			
		case hostDiskIO:
		case vDiskIO:
			return readWriteLabels;
			
		case topConnections:
		case topServers:
		case topClients:
		case topProtocols:
			if(hiddenDetail)
				return ingressEgressLabels;
			return toFromServerLabels;
			
		// Cipher suites get receive/transmit labels in hidden mode and none otherwise, even though
		// their columns follow the general top lists.
		case topCipherSuites:
			if(hiddenDetail)
				return receiveTransmitLabels;
			return null;
		
		case topSSIDs:
		case topChannels:
		case topIEEE80211Versions:
			return receiveTransmitLabels;

		case hostCpuInterrupts:
		case hostCpuProcesses:
		case hostCpuUtil:
		case hostCpuLoad:
		case hostMemoryUtil:
		case hostDiskSpace:
		case vCpuUtil:
		case vMemoryUtil:
		case vDiskSpace:
		case httpMethodCounters:
		case httpStatusCounters:
		case topSrcsByNumDests:
		case topDestsByNumSrcs:
		case topDestProtocolsByNumPairs:
			return null;
			
		case httpTopMethods:
		case httpTopUris:
		case httpTopUriPaths:
		case httpTopUriFiles:
		case httpTopUriExtns:
		case httpTopUriHosts:
		case httpTopMimeTypes:
		case httpTopUserAgents:
		case httpTopAuthUsers:
		case httpTopReferrers:
		case httpTopXFF:
		case httpTopStatus:
		case httpTopServers:
		case httpTopClients:
		case httpTopConnections:
			// Among the HTTP top-list metrics only bytes, with its three-column row, gets labels.
			switch(metric) {
			case bytes: return requestResponseLabels;
			default: return null;
			}
		// Covers time and any type not listed; unlike getKeyFields and getColumns this method
		// never throws.
		default: return null;
		}
	}

	/**
	 * Builds the whole table: one QueryInfo per ReportType, holding both key sets and both view
	 * maps. A QueryException for any type stops the build and reaches main before anything is
	 * written.
	 */
	private static EnumMap<ReportType,TableDefinitions.QueryInfo> buildQueryMap()
			throws QueryException {
		var queries = new EnumMap<ReportType,TableDefinitions.QueryInfo>(ReportType.class);
		for(var type : ReportType.values()) {			
			// Keys are built non-hidden first, views hidden first. The QueryInfo arguments follow
			// that same mixed order, which must stay in step with its parameter list.
			FieldMetadata.KeyField[] keys = getKeyFields(type, false);
			FieldMetadata.KeyField[] keysHidden = getKeyFields(type, true);
						
			EnumMap<Metric,TableDefinitions.ViewInfo> hiddenViews = buildColumnMap(type, true);
			EnumMap<Metric,TableDefinitions.ViewInfo> views = buildColumnMap(type, false);
			
			// Stays null for report types without a filter; otherwise prependFilter is called with
			// the type and a null second argument.
			String filterPrefix = null;
			if(type.getFilter() != null) {
				filterPrefix = AbstractFilter.prependFilter(type, null);
			}
			
			// Ranked report types get MetadataField.isOther as an extra field and other types
			// null; noData is passed for every type.
			queries.put(type, new TableDefinitions.QueryInfo(type.getGroup(), timestampField,
					formatTimeField, iso8601FormatTimeField,
					(type.isRanked()) ? MetadataField.isOther : null, MetadataField.noData,
					keys, keysHidden,
					hiddenViews, views,
					filterPrefix));
		}
		
		return queries;
	}
	
	/**
	 * Writes the full predefined query table as pretty-printed JSON to the file named by the
	 * first argument (the build makes /resources/queries.json this way), or to standard output
	 * without one. Build errors and serialisation errors are reported on standard error instead,
	 * and nothing partial is written for a build failure, since the map is built before writing
	 * starts.
	 */
	public static void main(String[] args) {
		try {
			var series = buildQueryMap();
			// The pretty-printing writer is created only after the map has been built, so a build
			// failure never reaches it.
			var mapper = SFlowTrend.createObjectMapper(null, false, false)
				.writerWithDefaultPrettyPrinter();
			// With no argument the JSON goes to standard output.
			if (args.length > 0) {
				var file = new java.io.File(args[0]);
				// A bare file name has no parent, so getParentFile returns null and no directories
				// are made; the result of mkdirs is not checked.
				if (file.getParentFile() != null)
					file.getParentFile().mkdirs();
				mapper.writeValue(file, series);
			} else
				mapper.writeValue(System.out, series);
		} catch(QueryException ex) {
			// On a build failure the message and stack trace go to standard error and main returns
			// normally.
			System.err.println("**Exception: " + ex);
			ex.printStackTrace();
		} catch(JacksonException ex) {
			// A serialisation failure is reported the same way as a build failure.
			System.err.println("**Exception: " + ex);
			ex.printStackTrace();
		}
	}
}
