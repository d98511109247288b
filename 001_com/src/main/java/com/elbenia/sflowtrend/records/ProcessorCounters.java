/*
 * Decodes a processor counter block and only logs it at FINEST. The block is three unsigned 32-bit
 * CPU utilisation values followed by total and free memory as longs. Nothing is stored or
 * returned.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.address.NetworkAddress;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessorCounters {
  private static Logger logger = Logger.getLogger("com.elbenia.sflowtrend.sflow");

  public static void readProcessorCounters(SFlowDataReader reader, NetworkAddress nativeDevice, Datasrc datasrc) throws SFlowDecodeException {
    // All five reads happen even when logging is off, because they move the reader past this
    // block.
    long fiveSecUtil = reader.readUnsignedInt();
    long oneMinUtil = reader.readUnsignedInt();
    long fiveMinUtil = reader.readUnsignedInt();
    long totalMemory = reader.readLong();
    long freeMemory = reader.readLong();

    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("Processor counters\n" +
          "5s CPU: " + fiveSecUtil + "\n" +
          "1min CPU: " + oneMinUtil + "\n" +
          "5min CPU: " + fiveMinUtil + "\n" +
          "Total memory: " + totalMemory + "\n" +
          "Free memory: " + freeMemory + "\n");
    }
  }
}
