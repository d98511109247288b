/*
 * Stores named preference maps as pretty-printed JSON files inside one directory, using Jackson
 * for both directions. The constructor makes sure the directory exists before any read or write.
 */
package com.elbenia.sflowtrend.agent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.elbenia.sflowtrend.ServerResourceMapper;
import com.elbenia.sflowtrend.support.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PreferencesManager {
	
	private static final TypeReference<Map<String,Object>> MAP_TYPE =
		new TypeReference<Map<String,Object>>() { };

	private File directory;
    private ObjectMapper mapper = ServerResourceMapper.createMapper(null, false);
    private ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
    
    PreferencesManager(File directory) throws IOException {
        this.directory = directory;
        FileUtil.ensureDirectory(directory, "PreferencesManager.PreferencesManager");
    }
    /**
     * A name that is not a readable regular file yields a new empty mutable map, not an error.
     * Invalid JSON in an existing file propagates as IOException.
     */
    Map<String,Object> readPreferences(String name) throws IOException {
    	File file = new File(directory, name);
        if(file.isFile() && file.canRead()) {
            return mapper.readValue(new File(directory, name), MAP_TYPE);
        }
        else return new HashMap<String,Object>();
    }
    /**
     * Replaces the whole file with the given map. Keys not in the map are not kept from the
     * previous file.
     */
    void writePreferences(String name, Map<String,Object> preference) throws IOException {
        writer.writeValue(new File(directory, name), preference);
    }
}
