package com.elbenia.sflowtrend.support;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Map a country name into latitude and longitude for the country's
 * location.
 */
public class CountryCoordinates {
	private static final String RESOURCE_PATH = "/resources/countryCoord.txt";
	private static final Pattern COMMA_PATTERN = Pattern.compile(",");
	/**
	 * Logger
	 */
	private static final Logger logger = Logger.getLogger("com.elbenia.sflowtrend.util");

	/**
	 * Load the countries and coordinates from a resource to be used as the default
	 * country names and coordinates.
	 */
	private CountryCoordinates(String path) {
		try (InputStream resourceStream = this.getClass().getResourceAsStream(path)) {
			if (resourceStream != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(resourceStream));
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.length() > 0) {
						// Each line has the form "name,latitude,longitude". A country name that
						// contains a comma fails this check and is logged.
						String[] tokens = COMMA_PATTERN.split(line);
						if (tokens.length != 3) {
							logger.warning("CountryCoord.CountryCoord: illegal definition: " + line);
						} else {
							// A repeated name overwrites the earlier entry.
							coordinates.put(tokens[0], new Pair<>(
									Float.valueOf(tokens[1]), Float.valueOf(tokens[2])));
						}
					}
				}
			} else {
				logger.warning("CountryCoord.CountryCoord: could not open definitions file " + path);
			}
		} catch (IOException ex) {
			logger.warning("CountryCoord.CountryCoord: I/O exception: " + ex);
		} catch (NumberFormatException ex) {
			// One bad number ends loading, so lines after it are never read.
			logger.warning("CountryCoord.CountryCoord: illegal coordinate: " + ex);
		}
	}

	/**
	 * Map the country name to the latitude/longitude of its common location.
	 * 
	 * @param country country name to lookup.
	 * @return <code>Pair</code> of latitude, longitude or <code>null</code> if the country
	 * 		   couldn't be found in the list of known countries.
	 */
	private Pair<Float, Float> lookup(String country) {
		return coordinates.get(country);
	}

	/**
	 * Instance access to the country coordinates
	 * 
	 * @return the country coordinates singleton instance.
	 */
	private static CountryCoordinates getInstance() {
		// The instance is created lazily without locking, so concurrent first calls may load the
		// resource more than once.
		if (instance == null) {
			instance = new CountryCoordinates(RESOURCE_PATH);
		}
		return instance;
	}

	/**
	 * Map the country name to the latitude.
	 * 
	 * @param country name of the country to look up the latitude for
	 * @return the country's latitude or <code>null</code> if the
	 * 		   country couldn't be mapped to a latitude
	 */
	public static Float getLatitude(String country) {
		Float result = null;
		Pair<Float, Float> coord = getInstance().lookup(country);
		if (coord != null) {
			result = coord.getFirst();
		}
		return result;
	}

	/**
	 * Map the country name to the longitude.
	 * 
	 * @param country name of the country to look up the longitude for
	 * @return the country's longitude or <code>null</code> if the
	 * 		   country couldn't be mapped to a longitude
	 */
	public static Float getLongitude(String country) {
		Float result = null;
		Pair<Float, Float> coord = getInstance().lookup(country);
		if (coord != null) {
			result = coord.getSecond();
		}
		return result;
	}

	private static CountryCoordinates instance = null;
	/**
	 * Country coordinates in a map of country name to latitude/longitude pairs.
	 */
	private Map<String, Pair<Float, Float>> coordinates = new HashMap<>();
}
