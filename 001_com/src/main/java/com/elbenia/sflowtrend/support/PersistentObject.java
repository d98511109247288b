/*
 * Base for objects stored as JSON files. load reads the file into the subclass type. When the file
 * is missing or empty, or unreadable with clearOnError set, it builds a default instance from "{}"
 * instead. It then binds the file and a pretty-printing writer to the instance, so save writes it
 * back to the same place. Default visibility is NONE, so only explicitly annotated members are
 * read and written, and dates are written as timestamps. save works only on instances returned by
 * load or loadOrCreate, since bindStorage is the only place that sets the writer and file.
 */
package com.elbenia.sflowtrend.support;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import tools.jackson.core.JacksonException;
import tools.jackson.core.exc.StreamReadException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.DatabindException;
import tools.jackson.databind.JacksonModule;
import tools.jackson.databind.ObjectWriter;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.json.JsonMapper;

public class PersistentObject<T extends PersistentObject<T>> {
    private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.util");
    private ObjectWriter writer;
    private File file;

    @SuppressWarnings("unchecked")
    public static <T extends PersistentObject<T>> T loadOrCreate(File file, TypeReference<T> type, boolean clearOnError)
            throws DatabindException, StreamReadException {
        // The same as load with no extra Jackson module.
        return load(file, type, clearOnError, null);
    }
    public static <T extends PersistentObject<T>> T load(File file, TypeReference<T> type, boolean clearOnError,
                                                           JacksonModule module) throws DatabindException, StreamReadException {
        T instance;
        JsonMapper.Builder defaultBuilder = JsonMapper.builder();
        defaultBuilder.changeDefaultVisibility((checker) -> checker.with(JsonAutoDetect.Visibility.NONE));
        defaultBuilder.enable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS);
        if (module != null) defaultBuilder.addModule(module);
        JsonMapper mapper = defaultBuilder.build();
        // An empty file counts as absent, so it yields a default instance instead of a parse
        // error.
        if (file.exists() && file.length() > 0) {
            try {
                instance = mapper.readValue(file, type);
            } catch (JacksonException e) {
                // Without clearOnError the original parse exception reaches the caller and the
                // file is left untouched.
                if (! clearOnError) throw e;
                LOG.warning("PersistentObject.createPersistentObject: exception " +
                        "instantiating object, clearing: " + e.getLocalizedMessage());
                // Parsing "{}" runs the subclass's normal creation path, so its default field
                // values apply. The bad file is replaced only on the next save.
                instance = mapper.readValue("{}", type);
            }
        } else {
            instance = mapper.readValue("{}", type);
        }
        ((PersistentObject<?>) instance).bindStorage(file, mapper.writerWithDefaultPrettyPrinter());
        return instance;
    }

    private void bindStorage(File file, ObjectWriter writer) {
        this.file = file;
        this.writer = writer;
    }

    /**
     * Synchronized so two saves of one object cannot interleave their writes to the file.
     */
    public synchronized void save() throws IOException {
        writer.writeValue(file, this);
    }
}
