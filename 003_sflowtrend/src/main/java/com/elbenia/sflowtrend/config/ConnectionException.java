/*
 * Checked exception for connection failures that carries a localized message, a "component.key"
 * location string and an optional detail string; the two operation constructors route through the
 * string-key one, so every instance gets both message and location, and toString joins them.
 */
package com.elbenia.sflowtrend.config;

import com.elbenia.sflowtrend.core.Localisation;

public class ConnectionException extends Exception {
    private static final long serialVersionUID = 1L;
    private String location;
    private String detail = null;

    public ConnectionException(String component, String key, String messageKey, Object... args) {
        super(Localisation.getText(messageKey, args));
        // For example component "server" and key "login" give the location "server.login".
        location = component + '.' + key;
    }

    public ConnectionException(String component, ApiOperation operation, String messageKey, Object... args) {
        this(component, operation.name(), messageKey, args);
    }

    public ConnectionException(String component, ApiOperation operation, boolean withDetail, String detail, String messageKey, Object... args) {
        this(component, operation.name(), messageKey, args);
        if (withDetail) {
            this.detail = detail;
        }
    }

    @Override
    public String toString() {
        if (detail != null) {
            return "ConnectionException: " + location + ": " + getLocalizedMessage() + ", detail: " + detail;
        }

        return "ConnectionException: " + location + ": " + getLocalizedMessage();
    }
}
