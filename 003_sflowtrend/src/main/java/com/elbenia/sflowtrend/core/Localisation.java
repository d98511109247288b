package com.elbenia.sflowtrend.core;

import com.elbenia.sflowtrend.support.ResourceLocalizer;

/**
 * The client's text bundle: {@link #init(String)} loads it once at start-up and the static
 * accessors format its messages. A missing key throws MissingResourceException.
 */
public class Localisation extends ResourceLocalizer {

    /** The bundle loaded by init. */
    private static Localisation instance;

    public Localisation(String bundleName) {
        super(bundleName);
    }

    /**
     * Loads the client bundle, e.g. "resources/bundles/sFlowTrend".
     */
    public static void init(String bundleName) {
        // A later call replaces the bundle for every caller.
        instance = new Localisation(bundleName);
    }

    /**
     * Gets the text of a key, formatted with MessageFormat when arguments are given.
     */
    public static String getText(String key, Object... args) {
        // init must run first; before it, instance is null and every call throws
        // NullPointerException.
        return instance.getMessage(key, args);
    }
}
