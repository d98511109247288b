package com.elbenia.sflowtrend.database;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.elbenia.sflowtrend.filter.QueryException2;
import com.elbenia.sflowtrend.filter.TimeSpans;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;

/**
 * Implementations of this class provide a set of localized names and
 * descriptions.
 */
public interface Localizable {

	//------------------------------------------------------------
	// Interface methods
	//------------------------------------------------------------

	/**
	 * Returns 'true' if the field can be updated during runtime.
	 */
	public boolean isEditable();

	/**
	 * Returns 'true' if this field can be used to sort results in a table.
	 */
	public boolean isSortable();
	
	/**
	 * Returns 'true' if the field can be used as a filter.
	 */
	public boolean isFilterable();

	/**
	 * Returns 'true' if the field is one of the default fields.
	 */
	public boolean isDefault();
	
	/**
	 * name() returns the informal name of the field.
	 */
	public String getName();

	/**
	 * getLabel() returns the label of the field for the given locale.
	 * @param lang is the language/country code
	 */
	public String getLabel(Locale lang);

	/**
	 * description() returns a description of the field for the given locale.
	 */
	public String getDescription(Locale lang);
	
	/**
	 * The attribute set the value belongs to.
	 */
	public Set<Attribute2> getAttributes();

	//------------------------------------------------------------
	// Nested classes
	//------------------------------------------------------------

	public static class ValueDeserializer<T extends Localizable> extends JsonDeserializer<T> {
		private Class<T> valueType;
		
		public ValueDeserializer(Class<T> valueType) {
			this.valueType = valueType;
		}
		
		@Override
		public T deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
			// getValueAsString returns null for tokens with no string form, and those fall to
			// handleUnexpectedToken.
			String label = jp.getValueAsString();
			if (label != null) {
				try {
					Localizable value = TimeSpans.parseField(label);
					// A label that parses to another Localizable type is rejected as an unexpected
					// token instead of being cast.
					if (valueType.isInstance(value)) {
						return valueType.cast(value);
					}
				} catch(QueryException2 e) {
					// Converts the parse failure into a JSON error bound to the parser position.
					throw e.new JsonError(jp);
				}
			}
			ctxt.handleUnexpectedToken(valueType, jp);
			// Reached only if handleUnexpectedToken returns rather than throwing.
			return null;
		}

		public Class<T> handledType() {
			return valueType;
		}
	}

	/**
	 * This type deserializes field/counter names as keys.
	 */
	public static class KeyDeserializer2<T> extends KeyDeserializer {
		private Class<T> keyType;
		
		public KeyDeserializer2(Class<T> keyType) {
			this.keyType = keyType;
		}
		
		@Override
		public T deserializeKey(String label, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
			try {
				Localizable attr = TimeSpans.parseField(label);
				if (keyType.isInstance(attr)) {
					return keyType.cast(attr);
				}
			} catch(QueryException2 e) { }
			throw ctxt.weirdKeyException(keyType, label, 
					"not a valid value for specified field class");
		}
	}
	
	public static class LocalizedValueSerializer extends StdSerializer<Localizable> {
		private Locale lang;
		
		public LocalizedValueSerializer(Locale lang) {
			super(Localizable.class);
			this.lang = lang;
		}
		
		@Override
		public void serialize(Localizable value, JsonGenerator jgen, SerializerProvider provider)
				throws IOException, JsonProcessingException {
			// Written as a string value in the locale fixed at construction.
			jgen.writeString(value.getLabel(lang));
		}
	}
	
	public static class LocalizedFieldNameSerializer extends StdSerializer<Localizable> {
		private Locale lang;
		
		public LocalizedFieldNameSerializer(Locale lang) {
			super(Localizable.class);
			this.lang = lang;
		}
		
		@Override
		public void serialize(Localizable value, JsonGenerator jgen, SerializerProvider provider)
				throws IOException, JsonProcessingException {
			// Written as a field name, so it can only be used for map keys or object properties.
			jgen.writeFieldName(value.getLabel(lang));
		}
	}
}
