/*
 * Looks up messages in one properties resource bundle and formats them with MessageFormat when
 * arguments are given. getMessage uses the bundle opened at construction for the default locale.
 * getLocalizedMessage loads the bundle for the given locale on each call.
 */
package com.elbenia.sflowtrend.support;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class ResourceLocalizer {


    private static final Logger LOGGER = Logger.getLogger("com.elbenia.sflowtrend.util");

    /**
     * Limits lookups to the properties format and turns off fallback to the default locale when
     * the requested locale has no bundle.
     */
    private static final ResourceBundle.Control NO_FALLBACK_CONTROL =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private String bundleName;
    private ResourceBundle bundle;

    /**
     * If the bundle cannot be found, the error is logged and bundle stays null.
     */
    public ResourceLocalizer(String bundleName) {
        try {
            this.bundleName = bundleName;
            bundle = ResourceBundle.getBundle(bundleName, NO_FALLBACK_CONTROL);
        } catch (java.util.MissingResourceException e) {
            LOGGER.severe("Localisation.Localisation: could not open resource bundle: " + e);
        }
    }


    /**
     * With no arguments the stored string is returned raw, so quotes and braces in it are not
     * processed.
     */
    public final String getMessage(String key, Object... args) throws MissingResourceException {
        if (args != null && args.length != 0) {
           return MessageFormat.format(bundle.getString(key), args);
        } else {
            return bundle.getString(key);
        }
    }

    /**
     * The bundleName parameter is used as the message key. The bundle is always the one named at
     * construction, loaded for the given locale.
     */
    public final String getLocalizedMessage(Locale locale, String bundleName, Object... args)
            throws MissingResourceException {

        if (args == null || args.length == 0) {
            return getBundle(this.bundleName, locale).getString(bundleName);
        } else {
            return new MessageFormat(getBundle(this.bundleName, locale).getString(bundleName), locale).format(args);
        }
    }


    public interface LocalizedMessages {
        public String formatFor(Locale locale, Object... arguments) throws MissingResourceException;

        public String formatKey(Locale locale, String key, Object... arguments) throws MissingResourceException;

        public String format(Object... arguments) throws MissingResourceException;

        public String getBundleName();
    }

    public static ResourceBundle getBundle(String name, Locale locale) {
        return ResourceBundle.getBundle(name, locale, NO_FALLBACK_CONTROL);
    }
}
