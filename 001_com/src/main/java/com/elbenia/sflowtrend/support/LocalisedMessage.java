/*
 * Holds either literal text or a MessageFormat pattern with arguments, and formats it for a
 * locale. Any LocalisedString argument is first resolved to that locale. MessageSerializer writes
 * the formatted text for its fixed locale. MessageDeserializer reads only text and always builds a
 * literal, so pattern and arguments do not survive a round trip. Equality and hashing compare the
 * literal when one is set, and otherwise the pattern and arguments.
 */
package com.elbenia.sflowtrend.support;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueDeserializer;
import tools.jackson.databind.ser.std.StdSerializer;

public class LocalisedMessage implements Cloneable {
    private String pattern = null;
    private Object[] arguments;
    private String literal = null;

    public LocalisedMessage(String pattern, Object... arguments) {
        this.pattern = pattern;
        this.arguments = arguments;
    }
    public LocalisedMessage(String literal) {
        this.literal = literal;
    }

    /**
     * Copy-on-write: when no argument is a LocalisedString, the stored array itself is returned.
     * The first LocalisedString triggers a copy, so the stored arguments are never changed.
     * Example: {3, s} with s a LocalisedString gives a new array {3, s resolved for locale}.
     */
    private Object[] localiseArguments(Locale locale) {
        if (arguments == null) return null;
        Object[] localisedArgs = null;
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i] instanceof LocalisedString) {
                if (localisedArgs == null) {
                    localisedArgs = new Object[arguments.length];
                    System.arraycopy(arguments, 0, localisedArgs, 0, arguments.length);
                }
                localisedArgs[i] = ((LocalisedString)arguments[i]).getLocalisedString(locale);
            }
        }
        return localisedArgs == null ? arguments : localisedArgs;
    }

    public String format(Locale locale) {
        if (literal != null) return literal;
        // A new MessageFormat per call. The locale also controls how numbers and dates among the
        // arguments are formatted.
        return new MessageFormat(pattern, locale).format(localiseArguments(locale));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof  LocalisedMessage) {
            LocalisedMessage other = (LocalisedMessage)o;
            if (literal != null) return literal.equals(other.literal);
            // Arrays.equals compares arguments element by element with equals, one level deep.
            return other.literal == null && Objects.equals(pattern, other.pattern) && Arrays.equals(arguments, other.arguments);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Follows the same literal-first split as equals, so equal messages hash alike.
        if (literal != null) return literal.hashCode();
        return pattern.hashCode() ^ Arrays.hashCode(arguments);
    }

    @Override
    public String toString() { return format(Locale.getDefault()); }

    public static class MessageSerializer extends StdSerializer<LocalisedMessage> {
        private Locale locale;

        public MessageSerializer(Locale locale) {
            super(LocalisedMessage.class);
            this.locale = locale;
        }

        @Override
        public void serialize(LocalisedMessage message, JsonGenerator jsonGenerator, SerializationContext context) throws JacksonException {
            jsonGenerator.writeString(message.format(locale));
        }
    }

    public static class MessageDeserializer extends ValueDeserializer<LocalisedMessage> {
        @Override
        public LocalisedMessage deserialize(JsonParser jsonParser, DeserializationContext context) throws JacksonException {
            // Any scalar token with a text value becomes a literal message. Other tokens go to
            // handleUnexpectedToken.
            String literal = jsonParser.getValueAsString();
            if (literal != null)
                return new LocalisedMessage(literal);
            context.handleUnexpectedToken(handledType(), jsonParser);
            return null;
        }

        @Override
        public Class<?> handledType() {
            return LocalisedMessage.class;
        }
    }
}
