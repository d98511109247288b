/*
 * Maps numeric MAC vendor prefixes to vendor names read from a bundled comma-separated resource.
 * The single instance is built on the first lookup, which loads the whole resource into a map;
 * later lookups only query that map. A missing resource or a read or parse failure is logged,
 * leaving the map empty or partly filled, so lookups for the absent codes return null.
 */
package com.elbenia.sflowtrend.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class MacVendorLookup {
    // definitions resource
    private static final String OUI_RESOURCE = "/resources/oui.txt";

    // comma split pattern for parsing definition
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");

    // package logger
    private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.util");

    // singleton instance
    private static MacVendorLookup instance = null;

    // vendor names by numeric code
    private Map<Integer,String> vendors = new HashMap<Integer,String>();

    //
    // Construct our vendor-lookup database.
    //

    private MacVendorLookup(String ouiResource) {
        try {
            try (InputStream ouiDefs = getClass().getResourceAsStream(ouiResource)) {
                if (ouiDefs == null)
                    LOG.warning("MACVendor.MACVendor: could not open definitions file " +
                                    ouiResource);
                else {
                    // No charset is given, so the resource is decoded with the platform default
                    // charset.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(ouiDefs));
                    String line;

                    while ((line = reader.readLine()) != null)
                        if (line.length() > 0) {
                            // split into vendor code/name pair
                            String[] vendorPair = COMMA_PATTERN.split(line, 2);

                            // The split limit of 2 keeps commas inside the name: "1A2B3C,Name,
                            // Ltd" gives key 0x1A2B3C (1715004) and name "Name, Ltd". A non-empty
                            // line with no comma is logged and skipped.
                            if (vendorPair.length != 2)
                                LOG.warning("MACVendor.MACVendor: illegal definition: " + line);
                            else
                                vendors.put(Integer.parseInt(vendorPair[0], 16), vendorPair[1]);
                        }
                }
            }
        } catch (IOException e) {
            LOG.warning("MACVendor.MACVendor: I/O exception: " + e);
        } catch (NumberFormatException e) {
            // This catch sits outside the read loop, so one bad hex code stops the load and only
            // lines read before it stay in the map.
            LOG.warning("MACVendor.MACVendor: illegal vendor code: " + e);
        }
    }

    //
    // Return the singleton MAC-address vendor instance.
    //

    private static MacVendorLookup getInstance() {
        // Built on first use; a load that failed still sets the instance, so the resource is not
        // read again.
        if (instance == null)
            instance = new MacVendorLookup(OUI_RESOURCE);

        return instance;
    }

    //
    // Return the string name of the vendor with the given numeric code.
    //

    public static String lookupVendor(Integer vendorCode) {
        // Gives null for a code with no entry, and for a null code, since HashMap accepts null
        // keys.
        return getInstance().vendors.get(vendorCode);
    }

}
