/*
 * Decodes a host's parent data source from two unsigned 32-bit ints, the class and then the index,
 * and keeps it as a Datasrc. A class that DsClass.fromType rejects becomes an
 * SFlowDecodeException.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.records.Datasrc.DsClass;

/**
 * Holds the parent data source of a host.
 */
public class HostParent {
  private Datasrc dataSource;

  HostParent(SFlowDataReader reader) throws SFlowDecodeException {
    int dsClass = (int)reader.readUnsignedInt();
    long dsIndex = reader.readUnsignedInt();

    try {
      dataSource = new Datasrc(dsIndex, DsClass.fromType(dsClass));
    } catch(IllegalClassIDException e) {
      throw new SFlowDecodeException("HostParentCountersRecord.HostParentCountersRecord: illegal datasource: " + e);
    }
  }

  public Datasrc getDataSource() {
    return dataSource;
  }

  @Override
  public String toString() {
    return "HostParent{" + dataSource + "}";
  }
}
