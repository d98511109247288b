/*
 * Escapes ampersands, angle brackets and double quotes as XML entities.
 */
package com.elbenia.sflowtrend.support;

import java.util.regex.Pattern;

public class XmlEscaper {

    private static final Pattern LT_PATTERN = Pattern.compile("<");
    private static final Pattern GT_PATTERN = Pattern.compile(">");
    private static final Pattern AMP_PATTERN = Pattern.compile("&");
    private static final Pattern QUOTE_PATTERN = Pattern.compile("\"");

    public static final String escape(String input) {
        // Ampersands must be replaced first; otherwise the "&" in later entities would be escaped
        // again, giving "&amp;lt;".
        String pass1 = AMP_PATTERN.matcher(input).replaceAll("&amp;");
        String pass2 = LT_PATTERN.matcher(pass1).replaceAll("&lt;");
        String pass3 = GT_PATTERN.matcher(pass2).replaceAll("&gt;");
        return QUOTE_PATTERN.matcher(pass3).replaceAll("&quot;");
    }
}
