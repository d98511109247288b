package com.elbenia.sflowtrend.ui.hoststats;

import com.elbenia.sflowtrend.database.Attribute2;
import com.elbenia.sflowtrend.database.CounterType;
import com.elbenia.sflowtrend.database.Localizable;
import com.elbenia.sflowtrend.filter.counters.CounterWrapper;

/**
 * Metric sets for host and virtual views, in pairs such as hostCpu/vCpu and hostMemory/vMemory.
 * Each set starts with the hostname attribute, followed by counter metrics in the order given.
 */
enum MetricGroup {
	
	hostCpu(
			Attribute2.hostname,  
			CounterType.loadOne, 
			CounterType.procRun, 
			CounterType.cpuNum, 
			CounterType.cpuUtil, 
			CounterType.cpuUserUtil, 
			CounterType.cpuSystemUtil,
			new CounterWrapper(CounterType.interrupts),
			new CounterWrapper(CounterType.contexts)),
	
	vCpu(
			Attribute2.hostname,  
			CounterType.vCpuNum,
			CounterType.vCpuTimeUtil),

	hostMemory(
			Attribute2.hostname,  
			CounterType.memoryTotal, 
			CounterType.memoryUsedUtil, 
			new CounterWrapper(CounterType.pageIn),
			new CounterWrapper(CounterType.pageOut),
			new CounterWrapper(CounterType.swapIn),
			new CounterWrapper(CounterType.swapOut)),
	
	vMemory(
			Attribute2.hostname,  
			CounterType.vMemoryMax,
			CounterType.vMemoryUtil),

	hostDisk(
			Attribute2.hostname,  
			CounterType.diskTotal, 
			CounterType.diskUsedUtil,
			new CounterWrapper(CounterType.diskReads),
			new CounterWrapper(CounterType.diskWrites),
			CounterType.readTime,
			CounterType.writeTime),

	vDisk(
			Attribute2.hostname,  
			CounterType.vDiskAlloc,
			CounterType.vDiskAllocUtil,
			new CounterWrapper(CounterType.vDiskReadReqs),
			new CounterWrapper(CounterType.vDiskWriteReqs)),
	
	hostNetwork(
			Attribute2.hostname,  
			new CounterWrapper(CounterType.hostBytesIn),
			new CounterWrapper(CounterType.hostPacketsIn),
			new CounterWrapper(CounterType.hostErrorsIn),
			new CounterWrapper(CounterType.hostDropsIn),
			new CounterWrapper(CounterType.hostBytesOut),
			new CounterWrapper(CounterType.hostPacketsOut),
			new CounterWrapper(CounterType.hostErrorsOut),
			new CounterWrapper(CounterType.hostDropsOut)),
	
	vNetwork(
			Attribute2.hostname,  
			new CounterWrapper(CounterType.vNetRxBytes),
			new CounterWrapper(CounterType.vNetRxPackets),
			new CounterWrapper(CounterType.vNetRxErrors),
			new CounterWrapper(CounterType.vNetRxDrops),
			new CounterWrapper(CounterType.vNetTxBytes),
			new CounterWrapper(CounterType.vNetTxPackets),
			new CounterWrapper(CounterType.vNetTxErrors),
			new CounterWrapper(CounterType.vNetTxDrops));
	
	/**
	 * Holds the varargs array exactly as passed.
	 */
	private final Localizable[] metrics;
	
	MetricGroup(Localizable... metrics){
		this.metrics = metrics;
	}
	
	/**
	 * Returns the shared array itself, not a copy. Changing it would change the group for every
	 * caller.
	 */
	Localizable[] getMetrics(){
		return metrics;
	}
}
