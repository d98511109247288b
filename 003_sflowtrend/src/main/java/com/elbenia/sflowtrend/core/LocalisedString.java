package com.elbenia.sflowtrend.core;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.support.ResourceLocalizer.LocalizedMessages;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds either a literal string or a resource with optional message key and arguments; literal
 * takes precedence everywhere when non-null.
 */
public class LocalisedString implements Cloneable {
	/** Prefix for encoded localised strings. */
	private static final String LOCALISE_PREFIX = "#!localise!#";
	private static final String SEPARATOR = "#";
	private static final String TERMINATOR = SEPARATOR;
	private static final String EMPTY_KEY_MARKER = TERMINATOR + TERMINATOR; 
	/**
	 * Matches PREFIX, a bundle name, SEPARATOR, an optional message key and TERMINATOR; the key
	 * group may be empty, which is the form localise() writes with EMPTY_KEY_MARKER.
	 */
	private static final Pattern PATTERN = Pattern.compile(LOCALISE_PREFIX + "([\\w\\.]+)" + SEPARATOR + "([\\w\\.]*)" + TERMINATOR);
	
	
	/** Literal string */
	private String literal = null;
	/** Localised resource */
	private LocalizedMessages resource = null;
	/** Localisation message key */
	private String messageKey = null;
	/** Arguments to localisation */
	private Object[] args;
	
	
	public LocalisedString(LocalizedMessages resource, Object... args) {
		this.resource = resource;
		this.args = args;
	}

	/**
	 * Create a localised string with a specific message key.
	 *
	 * @param	resource	the resource
	 * @param	messageKey	the localisation message key
	 * @param	args		any arguments
	 */
	public static LocalisedString of(LocalizedMessages resource, String messageKey, Object... args) {
		LocalisedString result = new LocalisedString(resource, args);
		result.messageKey = messageKey;
		return result;
	}
	
	public LocalisedString(String literal) {
		this.literal = literal;
	}

	/**
	 * Create a localised string from an encoded string  
	 *
	 * @param	resourceType	Class specifying locale resources.
	 * @param	encodedText		String encoded for localisation.
	 */
	public <T extends Enum<T> & LocalizedMessages> LocalisedString(Class<T> resourceType, String encodedText) throws IllegalArgumentException {
		// Whole-string match only; any text not in the encoded form is kept as a literal.
		// Enum.valueOf throws IllegalArgumentException if group 1 names no constant of
		// resourceType.
		Matcher matcher = PATTERN.matcher(encodedText);
		if (matcher.matches()) {
			resource = Enum.valueOf(resourceType, matcher.group(1));
			messageKey = matcher.group(2);
			// An empty key in the encoded form means no message key, so the resource's own format
			// is used.
			if (messageKey.isEmpty()) {
				messageKey = null;
			}
			args = null;
		} else {
			literal = encodedText;
		}
	}
	
	/**
	 * Localises nested LocalisedString arguments with the same locale. The array is copied only
	 * when at least one argument needs replacing, so args itself is never modified and is returned
	 * as is otherwise.
	 */
	private Object[] resolveArguments(Locale locale) {
		if (args != null) {
			Object[] evaluated = null;
			for (int i = 0; i < args.length; i++) {
				if (args[i] instanceof LocalisedString) {
					if (evaluated == null) {
						evaluated = new Object[args.length];
						System.arraycopy(args, 0, evaluated, 0, args.length);
					}
					
					evaluated[i] = ((LocalisedString) args[i]).localise(locale);
				}
			}
			
			return evaluated != null ? evaluated : args;
		} else {
			return null;
		}
	}
	
	/**
	 * Gets the localised value of this string.
	 * 
	 * @param	locale	the locale for the text
	 * @return	the localised text, the literal if one is set, or the encoded form if no locale is given
	 */
	public String localise(Locale locale) {
		if (literal != null) {
			return literal;
		} else {
			if (locale != null) {
				if (messageKey == null) {
					return resource.formatFor(locale, resolveArguments(locale)); 
				} else {
					return resource.formatKey(locale, messageKey, resolveArguments(locale)); 
				}
			} else if (args != null && args.length > 0) {
				/*
				 * No locale to localise with, while there are arguments.
				 */
				throw new IllegalArgumentException("LocalisedString.getLocalisedString: cannot get localised string with arguments without a locale: resource = " + resource + ", args = " + Arrays.toString(args)); 
			} else {
				// Produces text the encoded-string constructor parses back, giving a round trip
				// when there are no arguments.
				if (messageKey != null) {
					return LOCALISE_PREFIX + resource.getBundleName() + SEPARATOR + messageKey + TERMINATOR;
				} else {
					return LOCALISE_PREFIX + resource.getBundleName() + EMPTY_KEY_MARKER;
				}
			}
		}
	}
	
	/**
	 * Gets the message arguments.
	 * 
	 * @return	the arguments to the message, or null
	 */
	public Object[] getArguments() {
		return args;
	}
	
	/**
	 * Makes a copy of this object (but not its arguments).
	 * 
	 * @return	a clone of this object.
	 */
	@Override
	public LocalisedString clone() {
		try {
			return (LocalisedString) super.clone();
		} catch (CloneNotSupportedException e) {
			Debugger.reportInternalError("LocalisedString.clone", e);
			return null;		// unreachable
		}
		
	}
	
	/**
	 * Determines if this object represents the same string as another.
	 * 
	 * @param	other	the other object
	 * @return	true if the object is the same, otherwise false
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof LocalisedString) {
			LocalisedString that = (LocalisedString) other;
			
			if (this.literal != null) {
				return this.literal.equals(that.literal);
			} else {
				// With a message key set, arguments take no part in equality; hashCode still mixes
				// them in, so equal objects with different arguments can hash differently.
				return that.literal == null &&
					   this.resource == that.resource &&
					   (this.messageKey != null ?
					       this.messageKey.equals(that.messageKey) :
					       that.messageKey == null && Arrays.equals(this.args, that.args));
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Gets the hash value for this object.
	 * 
	 * @return	the hash value
	 */
	@Override
	public int hashCode() {
		if (literal != null) {
			return literal.hashCode();
		} else {
			return resource.hashCode() ^
				   (messageKey != null ? messageKey.hashCode() : 0) ^
				   Arrays.hashCode(args);
		}
	}
	
	/**
	 * Gets a printable representation of this object.
	 * 
	 * @return	a printable string
	 */
	@Override
	public String toString() {
		// Throws IllegalArgumentException only when no default locale is available and there are
		// arguments; normally localises for the default locale.
		return localise(Locale.getDefault());
	}
	
	/**
	 * JSON serializer for LocalisedStrings.
	 */
	public static class LocalisedStringSerializer extends StdSerializer<LocalisedString> {
		private Locale locale;
		
		/**
		 * With no locale the serializer writes the encoded form, which fails for strings that
		 * carry arguments.
		 */
		public LocalisedStringSerializer() {
			this(null);
		}
				
		public LocalisedStringSerializer(Locale locale) {
			super(LocalisedString.class);
			this.locale = locale;
		}
		
		@Override
		public void serialize(LocalisedString value, JsonGenerator gen, SerializerProvider provider) throws IOException, JsonProcessingException {
			gen.writeString(value.localise(locale));
		}
		
	};
	
	/**
	 * JSON deserializer for LocalisedStrings.
	 */
	public static class LocalisedStringDeserializer<T extends Enum<T> & LocalizedMessages> extends JsonDeserializer<LocalisedString> {
		private Class<T> enumType;
		
		/**
		 * With no enum type every value is read back as a literal.
		 */
		public LocalisedStringDeserializer() {
			this(null);
		}
		
		public LocalisedStringDeserializer(Class<T> enumType) {
			this.enumType = enumType;
		}
		
		@Override
		public LocalisedString deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
			String value = p.getValueAsString();
			if (value != null) {
				if (enumType != null) {
					try {
						return new LocalisedString(enumType, value);
					} catch (IllegalArgumentException e) {
						// handleUnexpectedToken throws, so the following return is only there for
						// the compiler.
						ctxt.handleUnexpectedToken(handledType(), p);
						return null;		// this will not be reached
					}
				} else {
					return new LocalisedString(value);
				}
			} else {
				ctxt.handleUnexpectedToken(handledType(), p);
				return null;				// this will not be reached
			}
		}
		
		public Class<?> handledType() {
			return LocalisedString.class;
		}

	};
}
