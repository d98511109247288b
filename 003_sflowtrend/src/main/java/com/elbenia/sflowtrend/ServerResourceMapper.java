package com.elbenia.sflowtrend;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.elbenia.sflowtrend.core.FormattedMessage;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.core.LocalisedDate;
import com.elbenia.sflowtrend.core.LocalisedString;
import com.elbenia.sflowtrend.database.Attribute2;
import com.elbenia.sflowtrend.database.CounterType;
import com.elbenia.sflowtrend.database.Localizable;
import com.elbenia.sflowtrend.database.filter.Filter;
import com.elbenia.sflowtrend.database.filter.fields.DataField;
import com.elbenia.sflowtrend.database.filter.fields.NumericField;
import com.elbenia.sflowtrend.database.filter.fields.Column;

import java.util.Locale;

public class ServerResourceMapper {
    private static final String bundlePath = "resources/bundles/sFlowTrend-server";
    
    /**
     * Shared by every ServerResource lookup. It stays null until a ServerResourceMapper is
     * constructed, so localising before that cannot reach any bundle.
     */
    public static Localisation bundle;
    
    /**
     * Each construction replaces the shared static bundle, so the last instance created decides
     * what every caller sees.
     */
    public ServerResourceMapper() {
        bundle = new Localisation(bundlePath);
        // ServerResource formats through the server's localisation, which the server start makes.
        SFlowTrend.createLocalisation();
    }
    
    /**
     * Registers both a value deserializer and a map-key deserializer, so the type can be read both
     * as a JSON value and as an object field name.
     */
    private static <T extends Localizable> void addDeserializers(SimpleModule module, Class<T> c) {
        module.addDeserializer(c, new Localizable.ValueDeserializer<>(c));
        module.addKeyDeserializer(c, new Localizable.KeyDeserializer2<>(c));
    }
    
    /**
     * Builds a new mapper on each call. The human flag selects locale-formatted text for
     * LocalisedString; otherwise a form that deserializes against ServerResource keys.
     */
    public static ObjectMapper createMapper(Locale locale, boolean human) {
        ObjectMapper mapper = new ObjectMapper();

        // Writing a value must not close the caller's stream, so the caller can keep writing to it
        // or close it itself.
        mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

        // Disable automatic detection of fields and accessors
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        // Fields are set to NONE separately as well as ALL, so only what the registered
        // serializers and deserializers handle, or what annotations expose, is written.
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.NONE);

        // Localisation extensions
        SimpleModule module = new SimpleModule(new Version(1, 0, 0, null, "custom", "custom"));

        // Localisation classes
        addDeserializers(module, Localizable.class);
        // Each Localizable subtype is registered on its own, so a property declared with that
        // exact type finds a deserializer, not only one declared as Localizable.
        addDeserializers(module, Attribute2.class);
        addDeserializers(module, CounterType.class);
        addDeserializers(module, Column.class);
        addDeserializers(module, NumericField.class);
        addDeserializers(module, DataField.class);
        // Serializers go on the base Localizable type only and use the locale given to this
        // mapper, so output text depends on that locale.
        module.addSerializer(Localizable.class, new Localizable.LocalizedValueSerializer(locale));
        module.addKeySerializer(Localizable.class, new Localizable.LocalizedFieldNameSerializer(locale));
        module.addSerializer(Filter.class, new Filter.FilterSerializer(locale));

        // LocalisedDate
        module.addDeserializer(LocalisedDate.class, new LocalisedDate.LocalisedDateDeserializer());
        // Dates are written with this mapper's locale, but reading one takes no locale.
        module.addSerializer(LocalisedDate.class, new LocalisedDate.LocalisedDateSerializer(locale));

        module.addDeserializer(FormattedMessage.class, new FormattedMessage.FormattedMessageDeserializer());
        // Messages are read without a locale and written as text for the mapper's locale.
        module.addSerializer(FormattedMessage.class, new FormattedMessage.FormattedMessageSerializer(locale));
        
        // LocalisedString
        if(human) {
            // Human mode reads and writes display text in the given locale.
            module.addDeserializer(LocalisedString.class, new LocalisedString.LocalisedStringDeserializer<>());
            module.addSerializer(LocalisedString.class, new LocalisedString.LocalisedStringSerializer(locale));
        } else {
            // Non-human mode ties the deserializer to ServerResource, and its serializer takes no
            // locale, so the output does not depend on language.
            module.addDeserializer(LocalisedString.class, new LocalisedString.LocalisedStringDeserializer<>(ServerResource.class));
            module.addSerializer(LocalisedString.class, new LocalisedString.LocalisedStringSerializer());
        }
        
        // The module is registered last, once every serializer and deserializer has been added to
        // it.
        mapper.registerModule(module);
        
        return mapper;
    }

}
