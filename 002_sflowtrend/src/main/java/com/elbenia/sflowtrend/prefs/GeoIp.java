/*
 * Resolves IP addresses to country names and ISO codes from a GeoIP2 database held in one
 * process-wide instance. init must run first: it copies the gzip-compressed stream to the given
 * file and opens a DatabaseReader on that file. Until then both lookups return an empty string.
 * Failed lookups map to the localised unknown-country text for names and to an empty string for
 * codes.
 */
package com.elbenia.sflowtrend.prefs;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.GeoIp2Exception;
import com.maxmind.geoip2.record.Country;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.zip.GZIPInputStream;

public class GeoIp {
	
    private static GeoIp	instance	        = null;
    private static final String UNKNOWN_COUNTRY = ServerResource.countryUnknown.getText();
    
    private DatabaseReader  reader;
    
    /**
     * Copies the stream in 1024-byte chunks until read returns -1 or 0, closing the input in every
     * case, then opens the reader on the written file. A null stream fails with IOException and no
     * instance is created.
     */
    private GeoIp(GZIPInputStream in, File file) throws IOException {
        
        if(in != null) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                byte[]	chunk	= new byte[1024];
                int		count;
                
                do {
                    count = in.read(chunk);
                    if(count >= 0)
                        out.write(chunk, 0, count);
                } while(count > 0);
            } finally {
                in.close();
            }
            
            reader     = new DatabaseReader.Builder(file).build();
        } else
            throw(new IOException("GeoIP.GeoIP: no data available"));
    }
    
    public static void init(GZIPInputStream in, File file) throws IOException {
        // A second call leaves the first instance in place and only reports an internal error.
        if(instance != null)
            Debugger.reportInternalErrorMessage("GeoIP.GeoIP", "instance already created");
        else
            instance	=  new GeoIp(in, file);
    }
	
    private final Country lookupCountry(InetAddress ipAddr) throws IOException, GeoIp2Exception {
        return(reader.country(ipAddr).getCountry());
    }
    
    public static final String getCountryName(InetAddress ipAddr) {
        String countryName;

        try {
            if(instance == null)
                countryName	= "";
            else {
                countryName = instance.lookupCountry(ipAddr).getName();
                if(countryName.equals("N/A"))
                    countryName = UNKNOWN_COUNTRY;
            }

        } catch (Exception e) {
            // Lookup failures of any kind fall back silently to the unknown text, unlike
            // getCountryCode, which also reports them.
            countryName = UNKNOWN_COUNTRY;
        }

        return(countryName);
    }
    
    public static final String getCountryCode(InetAddress ipAddr) {
        String countryCode;

        try {
            if(instance == null)
                countryCode	= "";
            else {
                countryCode = instance.lookupCountry(ipAddr).getIsoCode();
                // A null code and "--" both become an empty string, the same value returned before
                // init.
                if(countryCode == null || countryCode.equals("--"))
                	countryCode	= "";
            }

        } catch (Exception e) {
            Debugger.reportInternalErrorMessage("GeoIP.lookupCountryCode", e.toString());
            countryCode	= "";
        }

        return(countryCode);
    }
    
}
