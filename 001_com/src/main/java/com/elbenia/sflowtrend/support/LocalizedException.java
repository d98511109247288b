/*
 * Exception that carries a lookup key and a LocalisedString holder built from a message bundle and
 * its parameters. The text is produced only when asked for, in the JVM default locale via
 * getMessage or in a chosen locale via formatMessage. A wrapping exception reuses its cause's
 * holder rather than building a new one.
 */
package com.elbenia.sflowtrend.support;

import com.elbenia.sflowtrend.support.ResourceLocalizer.LocalizedMessages;

import java.util.Locale;

public class LocalizedException extends Exception {
    private String key;
    private LocalisedString message;

    public LocalizedException( String key, LocalizedMessages bundle, Object... messageParams) {
        super();
        this.key = key;
        this.message = new LocalisedString(bundle, messageParams);
    }

    public LocalizedException( String key, LocalizedException cause) {
        super(cause);
        this.key = key;
        // Shares the cause's holder, so the wrapper shows the same text as the cause under its own
        // key.
        this.message = cause.getMessageHolder();
    }


    public LocalizedException( String key, Exception cause, LocalizedMessages bundle, Object... messageParams) {
        super(cause);
        this.key = key;
        this.message = new LocalisedString(bundle, messageParams);
    }

    @Override
    public String getMessage() {
        return message.getLocalisedString(Locale.getDefault());
    }

    public String formatMessage( Locale locale) {
        return message.getLocalisedString(locale);
    }

    public LocalisedString getMessageHolder() { return message; }

    public String getKey() { return key; }

    @Override
    public String toString() {
        // Throwable.getLocalizedMessage returns getMessage here, so this text is always in the
        // default locale.
        return key + ": " + getLocalizedMessage();
    }
}
