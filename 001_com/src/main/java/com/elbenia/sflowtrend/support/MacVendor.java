/*
 * Loads, on first lookup, a classpath resource of "hexcode,vendor name" lines into a map from
 * integer code to vendor name, and answers lookups from it. For example, the line "1A2B3C,Vendor"
 * stores key 0x1A2B3C = 1715004. Blank lines are skipped, and malformed lines are logged.
 */
package com.elbenia.sflowtrend.support;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class MacVendor {
    private static final String RESOURCE_PATH = "/resources/oui.txt";
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");
    private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.util");

    /**
     * Created by the first lookupVendor call through getInstance.
     */
    private static MacVendor instance = null;

    private Map<Integer,String> vendors = new HashMap<>();

    private MacVendor(String path) {
        try (InputStream inStream = getClass().getResourceAsStream(path)) {
            // A missing resource leaves the map empty, so every lookup returns null.
            if (inStream == null) {
                LOG.warning("MACVendor.MACVendor: could not open definitions file " + path);
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.length() > 0) {
                    // A limit of 2 keeps any later commas inside the vendor name.
                    String[] components = COMMA_PATTERN.split(line, 2);
                    if (components.length != 2) {
                        LOG.warning("MACVendor.MACVendor: illegal definition: " + line);
                    } else {
                        vendors.put(Integer.parseInt(components[0], 16), components[1]);
                    }
                }
            }
        } catch (IOException e) {
            LOG.warning("MACVendor.MACVendor: I/O exception: " + e);
        } catch (NumberFormatException e) {
            LOG.warning("MACVendor.MACVendor: illegal vendor code: " + e);
        }
    }
    private static MacVendor getInstance() {
        if (instance == null) {
            instance = new MacVendor(RESOURCE_PATH);
        }
        return instance;
    }
    public static String lookupVendor(Integer code) {
        // Returns null for an unknown code or a null code.
        return getInstance().vendors.get(code);
    }
}
