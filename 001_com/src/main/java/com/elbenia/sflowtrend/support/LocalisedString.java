package com.elbenia.sflowtrend.support;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.support.ResourceLocalizer.LocalizedMessages;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueDeserializer;
import tools.jackson.databind.ser.std.StdSerializer;

/**
 * String wrapper that handles localised resource bundles and the message formatting.  This is a
 * rather complicated class in the sense that it accepts a lot of different constructor subtypes
 * and pulls out the right information when it needs to be serialised into JSON.  It is however easy
 * to use as long as rules are followed and is very useful for localising both simple and complex
 * "number of ..." and similar text.
 */
public class LocalisedString implements Cloneable
{
	/** The fixed prefix of the localised string placeholder */
	private static final String prefix = "#!localise!#";
	
	/** The delimiter between the resource and the sub-key in the placeholder */
	private static final String delimiter = "#";

	/** The terminator to mark the end of the placeholder */
	private static final String terminator = "#";
	
	/** Special case of an empty sub-key followed by the terminator */
	private static final String emptyTerminator = "##";
	
	/** Pattern used to identify the localised string placeholder */
	private static final Pattern pattern = Pattern.compile(prefix + "([\\w\\.]+)" + delimiter + "([\\w\\.]*)" + terminator);
	
	/** The explicit string, or <code>null</code> if the string is localised from the resource */
	private String key = null;
	
	/** The actual localized resources to reference placeholders from. */
	private LocalizedMessages resource = null;
	
	/** The key within <code>resource</code> to reference placeholders from */
	private String subKey = null;
	
	/** The arguments to be inserted into the localised message */
	private Object[] args;
	
	
	/**
	 * Creates a new LocalisedString object using the given resource for placeholders and arguments
	 * to insert into the message.
	 * @param resource the resource to reference placeholders from
	 * @param args the arguments to be inserted into the message at the placeholders
	 */
	public LocalisedString(LocalizedMessages resource, Object... args)
	{
		// The resource is stored without a sub-key, so getLocalisedString formats the whole
		// message with formatFor rather than formatKey.
		this.resource = resource;
		this.args = args;
	}
	
	
	/**
	 * Creates a new LocalisedString object to reference the given key within the given resource for
	 * placeholders, and passes arguments to be inserted into the message.
	 * @param resource the resource to reference placeholders from
	 * @param subKey the sub-key within the resource to reference a placeholder from
	 * @param args the arguments to be inserted into the message at the placeholders
	 */
	public static LocalisedString create(LocalizedMessages resource, String subKey, Object... args)
	{
		// The sub-key is set after construction because the constructor with a resource and
		// varargs cannot also take a string, which would be absorbed as an argument.
		var localised = new LocalisedString(resource, args);
		localised.subKey = subKey;
		return localised;
	}
	
	
	/**
	 * Creates a new LocalisedString object to reference the existing string
	 * @param key the explicit string to wrap
	 */
	public LocalisedString(String key)
	{
		this.key = key;
	}
	
	
	/**
	 * Creates a new LocalisedString object to reference the localised string using the given
	 * string, which follows the pattern <code>#!localise!#&lt;resource>#&lt;subKey>#</code>.  The
	 * resource is the enumeration constant named in the placeholder.  A string that does not match
	 * the pattern is kept as an explicit string.
	 * @param enumType the enumeration class of the resource to reference
	 * @param key the string to reference the localised string
	 * @throws IllegalArgumentException if the resource cannot be referenced
	 */
	public <T extends Enum<T> & LocalizedMessages> LocalisedString(Class<T> enumType, String key)
		throws IllegalArgumentException
	{
		var matcher = pattern.matcher(key);
		if (matcher.matches())
		{
			// Enum.valueOf throws IllegalArgumentException when the placeholder names no constant
			// of enumType, which is the exception the deserializer catches.
			this.resource = Enum.valueOf(enumType, matcher.group(1));
			this.subKey = matcher.group(2);
			// An empty sub-key from the "##" form is normalised to null so that equals, hashCode
			// and the placeholder output treat it the same as a resource with no sub-key.
			if (subKey.isEmpty()) subKey = null;
			// A parsed placeholder never carries arguments, so it can be turned back into a
			// placeholder with a null locale without throwing.
			this.args = null;
		}
		else
			this.key = key;
	}

	
	/**
	 * Helper function that converts localised string arguments into normal strings in the correct
	 * language before rather than passing them through to the enclosing formatting.
	 * @param locale the locale to localise the arguments in
	 * @return the arguments with any localised strings converted, or <code>null</code> if there are no arguments
	 */
	private Object[] localiseArgs(Locale locale)
	{
		if (args != null)
		{
			// The copy is made lazily, so when no argument is a LocalisedString the caller's own
			// array is returned unchanged and nothing is allocated.
			Object[] localisedArgs = null;
			for (int i = 0; i < args.length; ++i)
			{
				if (args[i] instanceof LocalisedString)
				{
					if (localisedArgs == null)
					{
						localisedArgs = new Object[args.length];
						System.arraycopy(args, 0, localisedArgs, 0, args.length);
					}
					// Nested strings are localised recursively with the same locale, so an
					// argument that itself has arguments still needs a non-null locale.
					localisedArgs[i] = ((LocalisedString)args[i]).getLocalisedString(locale);
				}
			}
			return localisedArgs != null ? localisedArgs : args;
		}
		else return null;
	}
	
	
	/**
	 * Gets the localised string for the given locale, which may be <code>null</code> if a
	 * placeholder will be generated rather than a fully localised string.  The locale is ignored if
	 * the string is an explicit string.
	 * @param locale the locale to get the localised string for, or <code>null</code> to generate a placeholder without arguments
	 * @return the localised string, or the string reference if it's a explicit string
	 * @throws IllegalArgumentException if there are arguments but no locale was provided
	 */
	public String getLocalisedString(Locale locale)
	{
		// An explicit string takes priority over any resource, and the locale is then ignored.
		if (key != null)
			return key;
		else if (locale != null)
			if (subKey == null)
				return resource.formatFor(locale, localiseArgs(locale));
			else
				return resource.formatKey(locale, subKey, localiseArgs(locale));
		else
		{
			// A placeholder has no place to carry arguments, so they would be silently lost; an
			// empty argument array is still allowed.
			if (args != null && args.length > 0)
				throw new IllegalArgumentException("LocalisedString.getLocalisedString: cannot get localised string with arguments without a locale: resource = " + resource + ", args = " + Arrays.toString(args));
			
			// For example, resource "A" with sub-key "b" gives "#!localise!#A#b#", and without a
			// sub-key gives "#!localise!#A##"; both match the pattern read by the enum
			// constructor.
			if (subKey != null)
				return prefix + resource.getBundleName() + delimiter + subKey + terminator;
			else
				return prefix + resource.getBundleName() + emptyTerminator;
		}
	}
	
	
	/**
	 * Return the raw arguments not yet inserted into the message
	 * @return the arguments not yet inserted into the message
	 */
	public Object[] getArgs()
	{
		return args;
	}
	
	
	/**
	 * Creates a shallow-copy of this localised string.
	 */
	@Override
	public LocalisedString clone()
	{
		try
		{
			// The copy is shallow, so the clone shares the same args array with this object.
			return (LocalisedString)super.clone();
		}
		catch (CloneNotSupportedException cnse)
		{
			Debugger.reportInternalError("LocalisedString.clone", cnse);
			return null;
		}
	}
	
	
	/**
	 * Returns whether this localised string could possibly be the same as another, which means that
	 * if both use an explicit string, then they must be the same, and if neither do then it means
	 * the resources and arguments must be the same.
	 * @param o the object to test
	 * @return <code>true</code> if the object is a Localised string and could be the same as this
	 * one, or <code>false</code> if they differ
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof LocalisedString)
		{
			var other = (LocalisedString)o;
			
			// When this is an explicit string, only the explicit strings are compared; a
			// resource-based other has a null key and is never equal.
			if (key != null)
				return key.equals(other.key);
			else if (other.key != null || resource != other.resource)
				return false;
			
			// Null-safe comparison of the sub-keys: two nulls count as equal.
			if (subKey != null ? !subKey.equals(other.subKey) : other.subKey != null)
				return false;
			
			return Arrays.equals(args, other.args);
		}
		else
			return false;
	}
	

	/**
	 * Returns the hash code of the explicit string if it is an explicit string, or otherwise a
	 * hash code combined from the resource, the sub-key and the arguments.
	 */
	@Override
	public int hashCode()
	{
		if (key != null)
			return key.hashCode();
		else
			return resource.hashCode() ^ (subKey != null ? subKey.hashCode() : 0) ^ Arrays.hashCode(args);
	}
	

	/**
	 * Returns the localised string in the default locale
	 */
	@Override
	public String toString()
	{
		return getLocalisedString(Locale.getDefault());
	}
	
	
	/**
	 * Writes the localised string out as a string.
	 */
	public static class Serializer extends StdSerializer<LocalisedString>
	{
		private Locale locale;
		
		public Serializer()
		{
			// With a null locale the serializer writes placeholders, which throws for any string
			// that has arguments.
			this(null);
		}
		
		
		public Serializer(Locale locale)
		{
			super(LocalisedString.class);
			this.locale = locale;
		}
		

		@Override
	        public void serialize(LocalisedString localised, JsonGenerator generator, SerializationContext context) throws JacksonException
	        {
			generator.writeString(localised.getLocalisedString(locale));
	        }
	}
	
	
	/**
	 * Reads in a string, which is either an explicit string or, if an enumeration type is given,
	 * may be a localised string placeholder.
	 */
	public static class Deserializer<T extends Enum<T> & LocalizedMessages> extends ValueDeserializer<LocalisedString>
	{
		private Class<T> enumType;
		
		
		public Deserializer()
		{
			// Without an enumType every incoming string is kept as an explicit string, even one
			// that looks like a placeholder.
			this(null);
		}
		
		
		public Deserializer(Class<T> enumType)
		{
			this.enumType = enumType;
		}
		
		
		@Override
	        public LocalisedString deserialize(JsonParser parser, DeserializationContext context) throws JacksonException
	        {
			var string = parser.getValueAsString();
			if (string != null)
				if (enumType != null)
					try
					{
						return new LocalisedString(enumType, string);
					}
					catch (IllegalArgumentException iae)
					{
						// A placeholder naming an unknown resource is reported as an unexpected
						// token rather than kept as an explicit string.
						context.handleUnexpectedToken(handledType(), parser);
						return null;
					}
				else
					return new LocalisedString(string);
			else
			{
				// A null or non-string token cannot become a LocalisedString.
				context.handleUnexpectedToken(handledType(), parser);
				return null;
			}
	        }

	        public Class<?> handledType()
	        {
	        	return LocalisedString.class;
		}
	}
}
