/*
 * Holds either a MessageFormat pattern with arguments, rendered per locale, or a fixed text.
 * Rendering builds a new MessageFormat for the requested locale and first replaces any
 * LocalisedString arguments with their text for that locale. The serializer always writes the
 * rendered string, and the deserializer reads any string back as fixed text. A round trip
 * therefore keeps only the text for the serializer's locale.
 */
package com.elbenia.sflowtrend.prefs;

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

/**
 * An immutable localised message
 *
 */
public class LocalisedMessage implements Cloneable {
	
	private String pattern = null;
	private Object[] arguments;
	
	private String text = null;
	
	public LocalisedMessage(String pattern, Object ... arguments) {
		this.pattern = pattern;
		this.arguments = arguments;
	}
	
	public LocalisedMessage(String text) {
		this.text = text;
	}
	
	/**
	 * Copies the array only when the first LocalisedString is found, so the stored arguments are
	 * left unchanged. For example, {5, s} becomes a new array {5, s localised}, while {5, "x"} is
	 * returned as is. A null argument array stays null.
	 */
	private Object[] resolveArguments(Locale locale) {
		if(arguments != null) {
			/* If we have any localised string arguments, we need
			 * to get a separate, localised argument object array
			 * to pass to the formatter */
			Object[] localisedArguments = null;
			for(int i = 0; i < arguments.length; ++i) {
				if(arguments[i] instanceof LocalisedString) {
					if(localisedArguments == null) {
						localisedArguments = new Object[arguments.length];
						System.arraycopy(arguments, 0, localisedArguments, 0, arguments.length);
					}
					localisedArguments[i] = ((LocalisedString)arguments[i]).localise(locale);
				}
			}
			return (localisedArguments != null ? localisedArguments : arguments);
		}
		return null;
	}
	
	public String localise(Locale locale) {
		if(text != null)
			return text;
		else {
			// A MessageFormat is built on each call, so the pattern is parsed again every time the
			// message is rendered.
			return new MessageFormat(pattern, locale).format(resolveArguments(locale));
		}
	}

        /**
         * A text-form message never equals a pattern-form one, even when the pattern renders to
         * the same text.
         */
        @Override
	public boolean equals(Object o) {
		if(o instanceof LocalisedMessage) {
			LocalisedMessage localisedMessage = (LocalisedMessage)o;
			if(text != null)
				return text.equals(localisedMessage.text);
			else
				return localisedMessage.text == null &&
						pattern == localisedMessage.pattern &&
						Arrays.equals(arguments, localisedMessage.arguments);
		} else
			return false;
	}

        @Override
	public int hashCode() {
		if(text != null)
			return text.hashCode();
		else
			return pattern.hashCode() ^ Arrays.hashCode(arguments);
	}

        @Override
	public String toString() {
		return localise(Locale.getDefault());
	}
	
	/* Jackson stuff */
	
	public static class LocalisedMessageSerializer extends StdSerializer<LocalisedMessage> {
		private Locale locale;
		
		public LocalisedMessageSerializer(Locale locale) {
			super(LocalisedMessage.class);
			this.locale = locale;
		}

                @Override
		public void serialize(LocalisedMessage value, JsonGenerator generator, SerializerProvider provider) throws IOException,
				JsonProcessingException {
			generator.writeString(value.localise(locale));
		}
		
	}
	
	public static class LocalisedMessageDeserializer extends JsonDeserializer<LocalisedMessage> {

                @Override
		public LocalisedMessage deserialize(JsonParser parser, DeserializationContext context) throws IOException,
				JsonProcessingException {
			String text = parser.getValueAsString();
			// Any string token, including a rendered pattern message, comes back in text form.
			if(text != null)
				return new LocalisedMessage(text);
			else {
				context.handleUnexpectedToken(handledType(), parser);	// raises exception
				return null;
			}
		}
		
                @Override
		public Class<?> handledType() {
			return LocalisedMessage.class;
		}
		
	}
	
}
