/*
 * Base for settings objects stored as pretty-printed JSON in a file. loadOrCreate reads the file
 * into the subclass type. It builds a default instance from "{}" instead when the file is missing
 * or empty, or when it is unreadable and clearOnError is set. It then binds the file and a writer
 * to the result so that save can write it back. save works only on instances obtained this way,
 * since writer and file are otherwise null.
 */
package com.elbenia.sflowtrend.prefs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

public class PersistentObject<T extends PersistentObject<T>> {
    
    private static final Logger		LOG		= Logger.getLogger("com.elbenia.sflowtrend.util");
    
    private transient ObjectWriter		writer;
    private transient File				file;
    
    
    public static <T extends PersistentObject<T>> T load(File file, TypeReference<T> type, boolean clearOnError) throws JsonMappingException, JsonParseException, IOException {
    	return loadOrCreate(file, type, clearOnError, null);
    }
    
    public static <T extends PersistentObject<T>> T loadOrCreate(File file, TypeReference<T> type, boolean clearOnError, Module module) throws JsonMappingException, JsonParseException, IOException {
        T              persistent;
        ObjectMapper    mapper      = new ObjectMapper();
        
        // With automatic detection off for every accessor, only members the subclass explicitly
        // annotates, such as with @JsonProperty, are read and written.
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.NONE);
        
        if(module != null)
        	mapper.registerModule(module);

        if(file.exists() && file.length() > 0) {
            try {
                // If clearOnError is false, the parse error propagates and nothing is bound.
                persistent      = mapper.readValue(file, type);
            } catch (IOException e) {
                if(clearOnError) {
                    LOG.warning("PersistentObject.createPersistentObject: exception instantiating object, clearing: " + e.getLocalizedMessage());
                    persistent      = mapper.readValue("{}", type);
                
                } else
                    throw(e);
            }
        } else {
            persistent      = mapper.readValue("{}", type);
        }
        
        ((PersistentObject<T>) persistent).bind(file, mapper.writerWithDefaultPrettyPrinter());

        return(persistent);
    }
    
    private void bind(File file, ObjectWriter writer) {
        this.file           = file;
        this.writer         = writer;
    }
    
    /**
     * Synchronized so that concurrent saves of the same object do not interleave their writes to
     * its file.
     */
    public synchronized void save() throws IOException {
        writer.writeValue(file, this);
    }
}
