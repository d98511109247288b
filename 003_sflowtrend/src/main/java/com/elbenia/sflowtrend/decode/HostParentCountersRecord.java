/*
 * Reads a parent datasource as an address type word followed by a 32-bit value, and turns a type
 * code that fromCode rejects into a DecodeException.
 */
package com.elbenia.sflowtrend.decode;

import com.elbenia.sflowtrend.core.RegistryException;

public class HostParentCountersRecord {
    private Address src ;

    HostParentCountersRecord(HeaderDecodeContext hdc) throws DecodeException {
        int addrType = (int)hdc.readUInt32();
        long addrVal = hdc.readUInt32();
        try {
            src = new Address(addrVal, Address.Type.fromCode(addrType));
        } catch (RegistryException re) {
            throw new DecodeException("HostParentCountersRecord.HostParentCountersRecord: illegal datasource: " + re);
        }
    }

    public Address getDatasource() {
        return src;
    }

    @Override
    public String toString() {
        return "HostParent{" + src + '}';
    }

}
