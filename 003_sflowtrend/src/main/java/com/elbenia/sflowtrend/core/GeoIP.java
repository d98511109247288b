package com.elbenia.sflowtrend.core;

import com.elbenia.sflowtrend.Debugger;
import com.maxmind.geoip.Country;
import com.maxmind.geoip.LookupService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.zip.GZIPInputStream;

public class GeoIP {
    // singleton instance
    private static GeoIP instance = null;

    // country lookup for an unknown country
    private static final String unknownCountryName = Localisation.getText("country.unknown");
    /**
     * These sentinel values are compared against by getCountryName and getCountryCode to detect
     * unknown addresses.
     */
    private static final Country UNKNOWN_COUNTRY = new Country("--", "N/A");

    // GeoIP database lookup service
    private LookupService countryV4Lookup, countryV6Lookup;

    //
    // Construct a value of this type using the files given as input. The files, one pair for each
    // IPv4 and IPv6, consist of an input GZIP stream and an output file. The stream is the
    // GZIP-compressed GeoIP database, and the file is a writable destination in which to save
    // the unpacked database.
    //

    private GeoIP(GZIPInputStream v4Resource, File v4DbFile, GZIPInputStream v6Resource,
                  File v6DbDile) throws IOException {
        // copy to the IPv4 GeoIP file and open IPv4 lookup structure
        copyToFile(v4Resource, v4DbFile);
        countryV4Lookup = new LookupService(v4DbFile);

        // copy to the IPv6 GeoIP file and open IPv6 lookup structure
        copyToFile(v6Resource, v6DbDile);
        countryV6Lookup = new LookupService(v6DbDile);
    }

    //
    // Copy the input stream into the output file.
    //

    private static void copyToFile(GZIPInputStream gzipInput, File outputFile) throws IOException {
        // A null stream is reported as an IOException so init fails instead of opening a missing
        // database.
        if (gzipInput != null)
            try {
                try (FileOutputStream fileOutput = new FileOutputStream(outputFile)) {
                    byte[] buf = new byte[1024];
                    int count;

                    do {
                        // copy a buffer at a time
                        if ((count = gzipInput.read(buf)) >= 0)
                            fileOutput.write(buf, 0, count);

                        // end when there is nothing left
                    } while (count > 0);
                }
            } finally {
                gzipInput.close();
            }
        else
            throw new IOException("GeoIP.GeoIP: no data available");
    }

    //
    // Initialise our GeoIP service instance. The files are those used to construct a GeoIP
    // instance. An IOException is thrown if the databases can't be set up.
    //

    public static void init(GZIPInputStream geoIPv4Stream, File geoIPv4File,
                            GZIPInputStream geoIPv6Stream, File geoIPv6File) throws IOException {
        // A second init is reported and ignored, leaving the first databases in place.
        if (instance != null)
            Debugger.reportInternalErrorMessage("GeoIP.GeoIP", "instance already created");
        else
            instance = new GeoIP(geoIPv4Stream, geoIPv4File, geoIPv6Stream, geoIPv6File);
    }

    //
    // Lookup function, which returns a Country describing the given 4-byte IP address.
    //

    private final Country lookupCountry(long ipAddress) {
        try {
            return countryV4Lookup.getCountry(ipAddress);
        } catch (Exception e) {
            Debugger.reportInternalError("GeoIP.lookupCountry",
                                new Exception("GeopIP.lookupCountry: exception looking up " + ipAddress, e));
            // Lookup failures degrade to the unknown country, which callers map to the localised
            // name or an empty code.
            return UNKNOWN_COUNTRY;
        }
    }

    //
    // Return the name of the country that matches the given 32-bit address; return the empty string
    // if we have no country name for this address.
    //

    public static final String getCountryName(long ipAddress) {
        if (instance != null) {
            // lookup and return the country name (return a localised string if we can't actually
            // map this address to a country)
            String countryName = instance.lookupCountry(ipAddress).getName();
            // An empty string means GeoIP was never initialised; the localised unknown name means
            // the address had no match.
            return countryName.equals("N/A")? unknownCountryName : countryName;
        } else
            // we have no information for this address
            return "";
    }

    //
    // Return the code for the country that matches the given 32-bit IP address; return the empty
    // string if we have no country name for this address.
    //

    public static final String getCountryCode(long ipAddress) {
        if (instance != null) {
            String countryCode = instance.lookupCountry(ipAddress).getCode();
            return !countryCode.equals("--")? countryCode : "";
        } else
            // we have no information for this address
            return "";
    }

    //
    // Lookup function, which returns a Country describing the given IPv6 IP address.
    //

    private final Country lookupCountryV6(InetAddress ipAddress) {
        try {
            return countryV6Lookup.getCountryV6(ipAddress);
        } catch (Exception e) {
            Debugger.reportInternalError("GeoIP.lookupCountry",
                    new Exception("GeopIP.lookupCountry: exception looking up " + ipAddress, e));
            return UNKNOWN_COUNTRY;
        }
    }

    //
    // Return the name of the country that matches the given IPv6 address; return the empty string
    // if we have no country name for this address.
    //

    public static final String getCountryNameV6(InetAddress ipAddress) {
        if (instance != null) {
            // lookup and return the country name (return a localised string if we can't actually
            // map this address to a country)
            String countryName = instance.lookupCountryV6(ipAddress).getName();
            return countryName.equals("N/A")? unknownCountryName : countryName;
        } else
            // we have no information for this address
            return "";
    }

    //
    // Return the code for the country that matches the given IPv6 address; return the empty
    // string if we have no country name for this address.
    //

    public static final String getCountryCodeV6(InetAddress ipAddress) {
        if (instance != null) {
            String countryCode = instance.lookupCountryV6(ipAddress).getCode();
            return !countryCode.equals("--")? countryCode : "";
        } else
            // we have no information for this address
            return "";
    }

}
