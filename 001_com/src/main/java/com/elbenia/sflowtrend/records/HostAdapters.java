/*
 * Decodes a host adapters counter record into a map from MAC address to adapter index. The map is
 * built once in the constructor.
 */
package com.elbenia.sflowtrend.records;

import com.elbenia.sflowtrend.address.MacAddress;

import java.util.HashMap;
import java.util.Map;

public class HostAdapters {
    private Map<MacAddress,Long> adapters;

    HostAdapters(SFlowDataReader reader) throws SFlowDecodeException {
        int n = (int)reader.readUnsignedInt();
        adapters = new HashMap<MacAddress,Long>();
        // The record holds n adapters, each given as an index and a count m of MAC addresses. When
        // n is zero the map is empty.
        for(int i = 0; i < n; i++) {
            long index = reader.readUnsignedInt();
            int m = (int)reader.readUnsignedInt();
            for(int j = 0; j < m; j++) {
                MacAddress hwa = reader.readMacAddress();
                // Every MAC of an adapter maps to that adapter's index. If a MAC appears again,
                // the later index replaces the earlier one.
                adapters.put(hwa, index);
                // Consumes the two bytes that follow each six-byte MAC, so each address takes
                // eight bytes and the next field starts on a four-byte boundary.
                reader.readUnsignedShort();
            }
        }
    }

    public Map<MacAddress,Long> getAdapters() {
       // Returns the map held by this object, not a copy.
       return adapters;
    }

    public String toString() {
        return "HostAdapters{" +
                adapters +
                '}';
    }
}
