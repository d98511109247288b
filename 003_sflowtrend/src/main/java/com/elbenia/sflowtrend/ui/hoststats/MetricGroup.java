/*
 * Lists the metric dimensions to query for each host statistics group. Each group starts with
 * SFlowField.hostname, followed by value fields, some of them wrapped in RateFunction. The groups
 * come in pairs, a host group followed by its v-prefixed one, for CPU, memory, disk and network.
 */
package com.elbenia.sflowtrend.ui.hoststats;

import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.database.query.function.RateFunction;

enum MetricGroup {
	
	/**
	 * Load, process, CPU count and utilisation fields are used as they are; interrupts and
	 * contexts are wrapped in RateFunction.
	 */
	hostCpu(
			SFlowField.hostname,  
			ValueField.loadOne, 
			ValueField.procRun, 
			ValueField.cpuNum, 
			ValueField.cpuUtil, 
			ValueField.cpuUserUtil, 
			ValueField.cpuSystemUtil,
			new RateFunction(ValueField.interrupts),
			new RateFunction(ValueField.contexts)),
	
	vCpu(
			SFlowField.hostname,  
			ValueField.vCpuNum,
			ValueField.vCpuTimeUtil),

	hostMemory(
			SFlowField.hostname,  
			ValueField.memoryTotal, 
			ValueField.memoryUsedUtil, 
			new RateFunction(ValueField.pageIn),
			new RateFunction(ValueField.pageOut),
			new RateFunction(ValueField.swapIn),
			new RateFunction(ValueField.swapOut)),
	
	vMemory(
			SFlowField.hostname,  
			ValueField.vMemoryMax,
			ValueField.vMemoryUtil),

	hostDisk(
			SFlowField.hostname,  
			ValueField.diskTotal, 
			ValueField.diskUsedUtil,
			new RateFunction(ValueField.diskReads),
			new RateFunction(ValueField.diskWrites),
			ValueField.readTime,
			ValueField.writeTime),

	vDisk(
			SFlowField.hostname,  
			ValueField.vDiskAlloc,
			ValueField.vDiskAllocUtil,
			new RateFunction(ValueField.vDiskReadReqs),
			new RateFunction(ValueField.vDiskWriteReqs)),
	
	/**
	 * Every traffic field in both network groups is wrapped in RateFunction, listed as bytes,
	 * packets, errors and drops, with the inbound or receive side first.
	 */
	hostNetwork(
			SFlowField.hostname,  
			new RateFunction(ValueField.hostBytesIn),
			new RateFunction(ValueField.hostPacketsIn),
			new RateFunction(ValueField.hostErrorsIn),
			new RateFunction(ValueField.hostDropsIn),
			new RateFunction(ValueField.hostBytesOut),
			new RateFunction(ValueField.hostPacketsOut),
			new RateFunction(ValueField.hostErrorsOut),
			new RateFunction(ValueField.hostDropsOut)),
	
	vNetwork(
			SFlowField.hostname,  
			new RateFunction(ValueField.vNetRxBytes),
			new RateFunction(ValueField.vNetRxPackets),
			new RateFunction(ValueField.vNetRxErrors),
			new RateFunction(ValueField.vNetRxDrops),
			new RateFunction(ValueField.vNetTxBytes),
			new RateFunction(ValueField.vNetTxPackets),
			new RateFunction(ValueField.vNetTxErrors),
			new RateFunction(ValueField.vNetTxDrops));
	
	private final MetricDimension[] metrics;
	
	/**
	 * Varargs keep the declaration order, so hostname is element 0 in every group.
	 */
	MetricGroup(MetricDimension... metrics){
		this.metrics = metrics;
	}
	
	/**
	 * Returns the constant's own array, not a copy; callers share it and must not change its
	 * elements.
	 */
	MetricDimension[] getMetrics(){
		return metrics;
	}
}
