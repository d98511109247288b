/*
 * Decompresses a gzipped MaxMind country database to a file once, opens it memory-mapped with a
 * read cache, and answers country lookups for IP addresses through static methods. initialize must
 * run before any lookup. Until it does, getCountryName returns the localised unknown-country text
 * and getCountryCode returns "". When an address has no record, lookup returns UNKNOWN_LOCATION,
 * and both static methods turn that sentinel into the same fallbacks. Any exception thrown during
 * a lookup is also swallowed and turned into those fallbacks.
 */
package com.elbenia.sflowtrend.support;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.maxmind.db.CHMCache;
import com.maxmind.db.MaxMindDbConstructor;
import com.maxmind.db.MaxMindDbParameter;
import com.maxmind.db.Reader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.zip.GZIPInputStream;

public class GeoIp {
    public record GeoLocation(@MaxMindDbParameter(name = "country") String countryName,
                              @MaxMindDbParameter(name = "country_code") String countryCode) {
        // the reader looks for the annotation on a constructor, not on the record
        @MaxMindDbConstructor
        public GeoLocation { }
    }

    /**
     * Set by the first initialize call only. Later calls are reported as internal errors and keep
     * the first reader.
     */
    private static GeoIp instance = null;
    private static final String UNKNOWN_COUNTRY = ServerResource.countryUnknown.getText();
    private static final String NOT_AVAILABLE = "N/A";
    private static final String UNKNOWN_CODE = "--";
    /**
     * Sentinel returned when the database has no record. Its field values are the markers that
     * getCountryName and getCountryCode test for.
     */
    private static final GeoLocation UNKNOWN_LOCATION = new GeoLocation(NOT_AVAILABLE, UNKNOWN_CODE);

    private Reader reader;

    /**
     * The reader is opened on outFile, so the whole decompressed stream must be written there
     * before the Reader is created. The finally block closes inStream even when the copy fails.
     */
    private GeoIp(GZIPInputStream inStream, File outFile) throws IOException {
        if (inStream == null) throw new IOException("GeoIP.GeoIP: no data available");
        try (FileOutputStream outStream = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[1024];
            for (int count; (count = inStream.read(buffer)) > 0; ) {
                outStream.write(buffer, 0, count);
            }
        } finally {
            inStream.close();
        }
        // Memory mapping plus the concurrent cache lets repeated lookups of the same record skip
        // decoding.
        reader = new Reader(outFile, Reader.FileMode.MEMORY_MAPPED, new CHMCache());
    }

    public static void initialize(GZIPInputStream inStream, File outFile) throws IOException {
        if (instance != null) {
            Debugger.reportInternalErrorText("GeoIP.GeoIP", "instance already created");
        } else {
            instance = new GeoIp(inStream, outFile);
        }
    }

    private final GeoLocation lookup(InetAddress address) throws IOException {
        GeoLocation location = reader.get(address, GeoLocation.class);
        // reader.get returns null when the address falls in no record of the database.
        return location != null ? location : UNKNOWN_LOCATION;
    }

    public static final String getCountryName(InetAddress address) {
        try {
            if (instance != null) {
                String countryName = instance.lookup(address).countryName();
                // NOT_AVAILABLE means the sentinel came back, so the code falls through to the
                // localised unknown text.
                if (! countryName.equals(NOT_AVAILABLE)) return countryName;
            }
        } catch (Exception e) { }
        return UNKNOWN_COUNTRY;
    }

    public static final String getCountryCode(InetAddress address) {
        try {
            if (instance == null) return "";
            String countryCode = instance.lookup(address).countryCode();
            // A record without a code and the sentinel "--" both become the empty string.
            return (countryCode == null || countryCode.equals(UNKNOWN_CODE) ?
                    "" : countryCode);
        } catch (Exception e) { }
        return "";
    }
}
