package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.records.Datasrc.DsClass;
import com.elbenia.sflowtrend.address.NetworkAddress;

import java.util.logging.Logger;

/**
 * Utility class for extracting datasource information from larger structures.
 */
public class DataSourceDecoder {
  protected final static Logger logger = Logger.getLogger("com.elbenia.sflowtrend.sflow");

  protected SFlowDataReader reader;
  protected long sampleId;
  protected NetworkAddress agent;
  protected Datasrc dataSource;
  protected boolean wide;
  protected long sequenceNumber;
  protected long extraLong;

  public DataSourceDecoder(SFlowDataReader reader, long sampleId, boolean wide, NetworkAddress agent) {
    this.reader = reader;
    this.sampleId = sampleId;
    this.wide = wide;
    this.agent = agent;
  }
  
  void readDataSource() throws SFlowDecodeException {
    // The wide format stores the class and the index as two separate
    // unsigned ints.  The narrow format packs them into one: the class in
    // the high 8 bits and the index in the low 24 bits.
    long dsClass;
    long dsIndex;

    // Example of the narrow form: 0x01000005 gives class 1 and index 5.
    if(wide) {
        dsClass = reader.readUnsignedInt();
        dsIndex = reader.readUnsignedInt();
    } else {
      long dsOuter = reader.readUnsignedInt();
      dsClass = dsOuter >>> 24;
      dsIndex = dsOuter & 0xffffffl;
    }
    // Only classes 0 to 3 are recognised; any other value is rejected along with the agent that
    // sent it.
    switch((int)dsClass) {
    case 0:
      dataSource = new Datasrc(dsIndex, DsClass.ifIndex);
      break;
    case 1:
      dataSource = new Datasrc(dsIndex, DsClass.smonVLAN);
      break;
    case 2:
      dataSource = new Datasrc(dsIndex, DsClass.entPhysicalEntity);
      break;
    case 3:
      dataSource = new Datasrc(dsIndex, DsClass.entLogicalEntity);
      break;
    default:
      throw new SFlowDecodeException(agent, "Unknown DSClass: " + dsClass);
    }
  }
}
