package com.elbenia.sflowtrend.core;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * The self-referencing type parameter lets load return the concrete subclass.
 */
public class PersistentObject<T extends PersistentObject<T>> {
    // package logger
    private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.util");

    // file serialization objects
    private transient ObjectWriter writer;
    private transient File file;

    //
    // Construct a PersistentObject from the given backing file, with respect to the given
    // type reference (which may be subclassed).
    //

    public static<T extends PersistentObject<T>> T load(File file, TypeReference<T> typeReference, boolean isClearOnFatalError)
            throws JsonMappingException, JsonParseException, IOException {
        ObjectMapper mapper = new ObjectMapper();

        // Disabling all auto-detection means only explicitly annotated members are serialised and
        // deserialised.
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.NONE);

        T newObject;

        // A missing or zero-length file is read as "{}", so every field takes its default value.
        if (!file.exists() || !(file.length() > 0)) {
            // our configuration file does not exist (or is empty), so create an empty state (to
            // use default values)
            newObject = mapper.readValue("{}", typeReference);
        } else {
            // try to re-instantiate our object from the file contents
            try {
                newObject = mapper.readValue(file, typeReference);
            } catch (IOException e) {
                // When clearing is not requested, a corrupt file is reported to the caller instead
                // of being silently replaced.
                if (!isClearOnFatalError)
                    throw e;

                // failed to create object, so fall back to an empty state
                LOG.warning("PersistentObject.createPersistentObject: exception instantiating object, clearing: " +
                        e.getLocalizedMessage());
                newObject = mapper.readValue("{}", typeReference);
            }
        }

        ((PersistentObject<T>) newObject).setStorage(file, mapper.writerWithDefaultPrettyPrinter());

        // The returned object already knows its file and writer, so save can be called straight
        // away.
        return newObject;
    }

    //
    // Set storage parameters.
    //

    private void setStorage(File file, ObjectWriter writer) {
        this.file = file;
        this.writer = writer;
    }

    //
    // Write our object back out to its backing file.
    //

    public synchronized void save() throws IOException {
        // Synchronised so concurrent saves do not interleave writes to the same file.
        writer.writeValue(file, this);
    }

}
