/*
 * Holds a user-visible message either as fixed text or as a MessageFormat pattern with arguments,
 * and renders it for a requested locale. Formatting first swaps any LocalisedString arguments for
 * their text in that locale, then applies the pattern. The nested Jackson serializer writes only
 * the rendered text, in a locale fixed when it is built. The deserializer turns a JSON string back
 * into a fixed-text message, so a pattern and its arguments do not survive a round trip.
 */
package com.elbenia.sflowtrend.core;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;

//
// A formatted message whose arguments may be localised strings.
//

public class FormattedMessage implements Cloneable {

    // message patten (or null if we have literal message)
    private String pattern = null;

    // message arguments
    private Object[] arguments;

    // literal string (or null if we have pattern)
    private String literal = null;

    // constructor for pattern and arguments message
    public FormattedMessage(String pattern, Object... arguments) {
        // The varargs array is stored as passed; a caller that hands in an explicit array shares
        // that array with this message.
        this.pattern = pattern;
        this.arguments = arguments;
    }

    // constructor for literal message
    public FormattedMessage(String literal) {
        // Pattern and arguments stay null, so format, equals and hashCode all take their literal
        // branch for this message.
        this.literal = literal;
    }

    // substitute any localised string arguments
    private Object[] resolveArguments(Locale locale) {
        // The array is copied only when the first LocalisedString is met, so the stored arguments
        // are left unaltered and a call with no LocalisedString returns the stored array itself.
        // Example: arguments (42, ls) give a new array (42, ls localised to the locale).
        if (arguments != null) {
            Object[] resolved = null;

            for (int i = 0; i < arguments.length; i++) {
                if (arguments[i] instanceof LocalisedString) {
                    if (resolved == null) {
                        resolved = new Object[arguments.length];
                        System.arraycopy(arguments, 0, resolved, 0, arguments.length);
                    }
                    resolved[i] = ((LocalisedString) arguments[i]).localise(locale);
                }
            }

            return (resolved != null) ? resolved : arguments;
        } else
            return null;
    }

    // format the message with the given locale
    public String format(Locale locale) {
        // A new MessageFormat is built on each call so that numbers and dates in the arguments
        // follow the given locale; for example, pattern "{0} of {1}" with arguments (3, 10) yields
        // "3 of 10".
        return (literal != null) ? literal :
                new MessageFormat(pattern, locale).format(resolveArguments(locale));
    }

    // standard override
    public boolean equals(Object o) {
        if (o instanceof FormattedMessage) {
            FormattedMessage other = (FormattedMessage) o;

            // A literal message equals only another message holding the same literal; a pattern
            // message needs the other to have no literal and element-wise equal arguments.
            return (literal != null) ? literal.equals(other.literal) :
                    other.literal == null &&
                            pattern == other.pattern && Arrays.equals(arguments, other.arguments);
        } else
            return false;
    }

    // standard override
    public int hashCode() {
        return (literal != null) ? literal.hashCode() :
                pattern.hashCode() ^ Arrays.hashCode(arguments);
    }

    // standard override
    public String toString() {
        // Renders in the JVM default locale, so the same message can print differently on machines
        // with different defaults.
        return format(Locale.getDefault());
    }

    //
    // JSON serializer for FormattedMessage
    //
    public static class FormattedMessageSerializer extends StdSerializer<FormattedMessage> {
        // serialization locale
        private Locale locale;

        public FormattedMessageSerializer(Locale locale) {
            super(FormattedMessage.class);
            this.locale = locale;
        }

        @Override
        public void serialize(FormattedMessage message, JsonGenerator generator,
                              SerializerProvider provider) throws IOException, JsonProcessingException {
            // Only the rendered text is written, so a reader gets the wording for this
            // serializer's locale and cannot re-localise it.
            generator.writeString(message.format(locale));
        }

    }

    //
    // JSON deserializer for FormattedMessage
    //
    public static class FormattedMessageDeserializer extends JsonDeserializer<FormattedMessage> {

        @Override
        public FormattedMessage deserialize(JsonParser parser, DeserializationContext context)
                throws IOException, JsonProcessingException {
            // String and other scalar tokens come back as text and become a literal message;
            // objects and arrays give null and go to the error branch.
            String valueAsString = parser.getValueAsString();
            if (valueAsString != null)
                // just deserialize as literal message
                return new FormattedMessage(valueAsString);
            else {
                context.handleUnexpectedToken(handledType(), parser);

                // should never get here
                return null;
            }
        }

        @Override
        public Class<?> handledType() {
            return FormattedMessage.class;
        }

    }

}
