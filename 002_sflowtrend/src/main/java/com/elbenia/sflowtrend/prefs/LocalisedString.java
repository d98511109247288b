package com.elbenia.sflowtrend.prefs;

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
 * An immutable type that can be used for strings that are supposed to be resolved from a resource bundle
 * according to the user's locale.  LocalisedStrings can be serialised and deserialised using Jackson.
 */

public class LocalisedString implements Cloneable {
	
	/* String prefix, separator and pattern used when the string is serialised. */
	private static final String LOCALISE_PREFIX	= "#!localise!#";
	private static final String KEY_SEPARATOR	= "#";
	private static final String ARG_SEPARATOR	= "#";
	private static final String NO_KEY_SUFFIX	= KEY_SEPARATOR + KEY_SEPARATOR;
	/**
	 * Group 1 is the enum constant name and group 2 is the optional key; an empty key means there
	 * is none. The separators must match KEY_SEPARATOR.
	 */
	private static final Pattern PATTERN		= Pattern.compile("#!localise!#([\\w\\.]+)#([\\w\\.]*)#");
	
	
	private String text					= null;
	private LocalizedMessages resource			= null;
	private String key						= null;
	private Object[] arguments;
	
	/**
	 * 
	 * @param arguments an array of zero or more objects to be inserted into the localised string.  Elements
	 * can be any object that has a String toString() method except LocalisedStrings, which will be
	 * localised and inserted into the resulting string.
	 */
	
	public LocalisedString(LocalizedMessages resource, Object ... arguments) {
		this.resource = resource;
		this.arguments = arguments;
	}
	
	public static LocalisedString of(LocalizedMessages resource, String key, Object ... arguments) {
		LocalisedString ls = new LocalisedString(resource, arguments);
		ls.key = key;
		return(ls);
	}
	
	public LocalisedString(String text) {
		this.text = text;
	}
	
	/**
	 * Parses the form written by localise(null). Text that does not match is kept as literal text.
	 * A matching text with an unknown enum name throws IllegalArgumentException.
	 */
	public <T extends Enum<T> & LocalizedMessages> LocalisedString(Class<T> resourceType, String text) throws IllegalArgumentException {
		Matcher matcher = PATTERN.matcher(text);
		if(matcher.matches()) {
			this.resource	= Enum.valueOf(resourceType, matcher.group(1));
			this.key		= matcher.group(2);
			if(key.isEmpty())
				key	= null;
			arguments		= null;
		} else
			this.text = text;
	}
	
	/* Helper method that determines the proper arguments array for formatting. */
	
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
		} else
			return(null);
	}
	
	/**
	 * Generate a localised string.  If the locale is null, we return a format string that can be resolved
	 * later into a localised string.
	 */
	public String localise(Locale locale) {
		if(text != null)
			return text;
		else if(locale != null) {
			if(key == null)
				return(resource.formatFor(locale, resolveArguments(locale)));
			else
				return(resource.formatKey(locale, key, resolveArguments(locale)));
		}
		else if(arguments != null && arguments.length > 0)
			throw(new IllegalArgumentException("LocalisedString.getLocalisedString: cannot get localised string with arguments without a locale: resource = " + resource + ", args = " + Arrays.toString(arguments)));
		else {
			// Example: resource NAME with key k gives "#!localise!#NAME#k#"; with no key it gives
			// "#!localise!#NAME##".
			if(key != null)
				return(LOCALISE_PREFIX + resource.getBundleName() + KEY_SEPARATOR + key + KEY_SEPARATOR);
			else
				return(LOCALISE_PREFIX + resource.getBundleName() + NO_KEY_SUFFIX);
		}
	}
	
	public Object[] getArguments() {
		return(arguments);
	}

	@Override
	public LocalisedString clone() {
		try {
			// The copy is shallow, so it shares the arguments array with the original.
			return((LocalisedString)super.clone());
		} catch (CloneNotSupportedException e) {
			Debugger.reportInternalError("LocalisedString.clone", e);
			return(null);
		}
	}
	
        @Override
	public boolean equals(Object o) {
		if(o instanceof LocalisedString) {
			LocalisedString localisedString = (LocalisedString)o;
			if(text != null)
				return text.equals(localisedString.text);
			else
				return	localisedString.text == null && 
						resource == localisedString.resource &&
						(key != null ? key.equals(localisedString.key) : localisedString.key == null) &&
						Arrays.equals(arguments, localisedString.arguments);
		} else
			return false;
	}

        @Override
	public int hashCode() {
		if(text != null)
			return text.hashCode();
		else
			return resource.hashCode() ^ (key != null ? key.hashCode() : 0) ^ Arrays.hashCode(arguments);				
	}

        @Override
	public String toString() {
		return localise(Locale.getDefault());
	}
	
	/* Jackson stuff */
	
	public static class LocalisedStringSerializer extends StdSerializer<LocalisedString> {
		private Locale locale;
		
		public LocalisedStringSerializer() {
			this(null);
		}
		
		/**
		 * A null locale writes the "#!localise!#" form, so the string can be read back later by a
		 * deserializer that has a resourceType.
		 */
		public LocalisedStringSerializer(Locale locale) {
			super(LocalisedString.class);
			this.locale = locale;
		}

                @Override
		public void serialize(LocalisedString value, JsonGenerator generator, SerializerProvider provider) throws IOException, JsonProcessingException {
			generator.writeString(value.localise(locale));
		}
		
	}
	
	public static class LocalisedStringDeserializer<T extends Enum<T> & LocalizedMessages> extends JsonDeserializer<LocalisedString> {

		private Class<T> resourceType;
		
		public LocalisedStringDeserializer() {
			this(null);
		}
		
		public LocalisedStringDeserializer(Class<T> resourceType) {
			this.resourceType = resourceType;
		}
		
                @Override
		public LocalisedString deserialize(JsonParser parser, DeserializationContext context) throws IOException,
				JsonProcessingException {
			String text = parser.getValueAsString();
			if(text != null) {
				// Without a resourceType, even text in the "#!localise!#" form is kept as plain
				// text.
				if(resourceType != null) {
					try {
						return new LocalisedString(resourceType, text);
					} catch(IllegalArgumentException e) {
						// handleUnexpectedToken throws, so the return below is never reached.
						context.handleUnexpectedToken(handledType(), parser);	// raises exception
						return null;
					}
				}
				return new LocalisedString(text);
			} else {
				context.handleUnexpectedToken(handledType(), parser);	// raises exception
				return null;
			}
		}
		
                @Override
		public Class<?> handledType() {
			return LocalisedString.class;
		}
		
	}
	
}
