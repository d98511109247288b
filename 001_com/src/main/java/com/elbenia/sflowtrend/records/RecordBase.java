/*
 * Abstract base combining flow data with a self-typed binary value.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.support.BinaryValue;

abstract public class RecordBase extends AbstractFlowData implements BinaryValue<RecordBase> {

}
