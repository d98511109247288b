/*
 * Keeps a java.util.prefs tree as one JSON object in a file, where each preferences node wraps one
 * object inside a shared tree. The constructor loads the file or creates it, and unparsable or
 * scalar content is moved aside to a numbered backup and replaced by an empty object. Edits
 * through put, remove and child creation change the tree under treeLock and call markDirty, which
 * schedules one pretty-printed rewrite of the whole file 30 s later on a daemon timer; a shutdown
 * hook also flushes. sync flushes, rereads the file and passes it through updatePreferences and
 * mergeNode, which repoint every live node into the newly read tree before it replaces the old
 * one.
 */
package com.elbenia.sflowtrend.prefs;

import com.elbenia.sflowtrend.support.IllegalNodeException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

/**
 * A {@link PreferencesFactory} that creates {@link Preferences} stored as a JSON file. This
 * persistent storage used by {@link Preferences} to support {@link Preferences#systemRoot()} 
 * and {@link Preferences#userRoot()}
 * 
 */
public class JsonPreferencesFactory implements PreferencesFactory {
	private final static Logger logger = Logger.getLogger("com.elbenia.sflowtrend.util");

	/**
	 * Cached per JVM and shared by all factory instances; it stays null when creation fails, so
	 * the next userRoot call tries again.
	 */
	private static Preferences userRoot = null;

	private static Preferences systemRoot = null;
	
    private static final String flushTimerName = "jsonFlushTaskTimer";

    private static final int flushDelayMillis = 30000;

    private File file = null;
    
    /**
     * The whole document; every node's object points into it, and flush always serialises this
     * root regardless of which node calls it.
     */
    private JsonNode tree;
    
    private ObjectMapper mapper;
    
    private ObjectWriter writer;

	// Get the next numbered backup file
	private static File nextBackupFile(File prefsFileArg) {
		// Highest numbered suffix seen so far; with prefs.json.1, prefs.json.3 and prefs.json.bak
		// beside prefs.json, ".bak" fails to parse and is skipped, so the result is prefs.json.4,
		// or prefs.json.1 when no numbered backup exists.
		int lastBackupAttempt = 0;

		String prefsFileName = prefsFileArg.getName();

		File backupDirectory = prefsFileArg.getParentFile();
		String baseBackupName = prefsFileName + ".";

		// no parent file
		if (backupDirectory == null) {
			// A bare relative name has no parent directory, so no backup is offered and the caller
			// deletes the file instead.
			return null;
		}

		class BackupNameFilter implements FilenameFilter {
			public boolean accept(File dir, String name) {
				return name.startsWith(baseBackupName);
			}
		}

		File[] backupFiles = backupDirectory.listFiles(new BackupNameFilter());

		for (File fileStr : backupFiles) {
			try {
				String aBackupFileName = fileStr.getName();
				int backupAttempt = Integer.parseInt(aBackupFileName.substring(baseBackupName.length(),
						aBackupFileName.length()));

				// more recent backup file?
				if (backupAttempt > lastBackupAttempt) {
					lastBackupAttempt = backupAttempt;
				}
			} catch (NumberFormatException nfe) {
				// this is not a backup.
			}
		}

		// Append the next instance to the end.
		return new File(backupDirectory, baseBackupName + (lastBackupAttempt + 1));
	}
    
    /**
     * Root of the node tree handed out by getRoot; the timer task and the shutdown hook flush
     * through it.
     */
    private Preferences rootNode = null;

    private Timer flushTimer;

    /**
     * True from the moment a flush task is scheduled until that task starts; read and written only
     * under dirtyLock.
     */
    private boolean dirty = false;

    private final Object dirtyLock = new Object();

    // guards changes to the tree against concurrent serialisation
    private final Object treeLock = new Object();

    public JsonPreferencesFactory(File file) throws IOException, SecurityException {
        // createNewFile returns true only when the file did not exist, in which case the tree
        // starts as an empty object without reading anything.
        boolean newFile = file.createNewFile();
        this.file = file;
        mapper = new ObjectMapper();
        writer = mapper.writerWithDefaultPrettyPrinter();
        if (newFile) {
            tree = mapper.createObjectNode();
        } else {
            try (FileInputStream in = new FileInputStream(this.file)) {
                tree = mapper.readTree(in);
                // A top-level scalar such as a bare number parses but cannot hold keys or
                // children, so it is treated like a parse error.
                if (!tree.isContainerNode()) {
                	logger.warning("JsonPreferencesFactory.constructor: illegal JSON in file " + this.file);
                	handleBadJsonFile();
                    newFile = true;
            	}
            } catch (JsonProcessingException e) {
            	logger.warning("JsonPreferencesFactory.constructor: illegal JSON in file " + this.file + " : " + e);
            	handleBadJsonFile();
            	newFile = true;
            }
        }
        // newFile sets the root's newNode flag, telling AbstractPreferences the node had no stored
        // content before this object.
        rootNode = new JsonPreferencesNode(null, "",
                tree, newFile);
        // Daemon thread, so a pending write never keeps the JVM alive; the shutdown hook performs
        // the final write instead.
        flushTimer = new Timer(flushTimerName, true);
        Runtime.getRuntime().addShutdownHook(new Thread("ShutdownJsonPreferences " + file) {
            @Override
            public void run() {
                flushOnShutdown();
            }
	});
    }

    /**
     * Handle a bad JSON preferences file by renaming it, then creating a new, empty preferences file.
     * @throws IOException
     * @throws SecurityException
     */
    private void handleBadJsonFile() throws IOException, SecurityException {
        // Renames the bad file to the next backup name; if there is no parent directory or the
        // rename fails, the file is deleted, then an empty file and empty tree replace it.
        File nextBackupFile = nextBackupFile( file );
        boolean renameSucceeded = false;
        if( nextBackupFile != null ) {
        	renameSucceeded = file.renameTo( nextBackupFile );
        }
        if( renameSucceeded ) {
	        logger.warning( "JsonPreferencesFactory.handleBadJsonFile: renaming illegal JSON preferences file " + file + " to " + nextBackupFile );
        } else {
	        logger.warning( "JsonPreferencesFactory.handleBadJsonFile: renaming illegal JSON preferences file " + file + " failed, deleting instead");
        	file.delete();
        }
    	file.createNewFile();
        tree = mapper.createObjectNode();
    }
    
    /**
     * A shutdown hook cannot throw checked exceptions, so a failed final write is only logged.
     */
    private void flushOnShutdown() {
    	try {
    		rootNode.flush();
    	} catch (BackingStoreException e) {
    		Debugger.logWarning(logger, "JsonPreferencesFactory.shutdown()", ServerResource.filePreferencesErrorFlush,
    				e.getLocalizedMessage());
    	}
    }

    /**
     * Schedules one write 30 s after the first change. Dirty is cleared before the write, so a
     * change made during or after it, or after a failed write, schedules another.
     */
    private void markDirty() {
        synchronized (dirtyLock) {
            if (!dirty) {
                dirty = true;
                flushTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            synchronized (dirtyLock) {
                                dirty = false;
                            }
                            rootNode.flush();
                        } catch (BackingStoreException e) {
                    		Debugger.logWarning(logger, "JsonPreferencesFactory.markDirty()", ServerResource.filePreferencesErrorFlush,
                    				e.getLocalizedMessage());
                        }
                    }
                }, flushDelayMillis);
            }
        }
    }

    @Override
    public Preferences systemRoot() {
        if (systemRoot == null) {
            // Fixed absolute path at the filesystem root; if it cannot be created, the warning is
            // logged and null is returned.
            File prefFile = new File("/elbeniaPrefs.json");
            try {
                systemRoot = new JsonPreferencesFactory(prefFile).getRoot();
            } catch (Exception e) {
        		Debugger.logWarning(logger, "JsonPreferencesFactory.systemRoot()", ServerResource.filePreferencesErrorCreate,
        				e.getLocalizedMessage());
            }
        }
        return systemRoot;
    }

    @Override
    public Preferences userRoot() {
        if (userRoot == null) {
            // The user file sits inside the home directory.
            File prefFile = new File(System.getProperty("user.home"), "elbeniaPrefs.json");
            try {
                userRoot = new JsonPreferencesFactory(prefFile).getRoot();
            } catch (Exception e) {
        		Debugger.logWarning(logger, "JsonPreferencesFactory.userRoot()", ServerResource.filePreferencesErrorCreate,
        				e.getLocalizedMessage());
            }
        }
        return userRoot;
    }

    public Preferences getRoot() {
        return rootNode;
    }
    
    /**
     * Synchronized on the factory, so two updates never merge at once; a top-level scalar in the
     * stream is rejected before any node is touched.
     */
    public synchronized void updatePreferences( InputStream in ) 
    	throws JsonProcessingException, IOException, IllegalNodeException, BackingStoreException {
    	JsonNode update = new ObjectMapper().readTree( in );
    	if( !update.isContainerNode()) {
    		throw new IllegalNodeException("JsonPreferencesFactory","updatePreferences",
    				update.asText(), "illegal JsonPreference file");
    	}
    	// merge the changes up to the root and flush, so all pointers reference the updated Document
    	mergeNode( rootNode, update );
    	tree = update;
    	rootNode.flush();		
    }
    
    private synchronized void mergeNode( Preferences preferences, JsonNode update ) {
    	// make sure our local copy is consistent with the document
    	JsonPreferencesNode node = (JsonPreferencesNode) preferences;
    	// Repointed first, so every later read and write on this node in the merge acts on
    	// update's object.
    	node.node = update;
    	// update values and get list of children from document
    	Iterator<Entry<String,JsonNode>> children = update.fields();
    	HashSet<String> nameFromDoc = new HashSet<String>();
    	while( children.hasNext() ) {
    		Entry<String,JsonNode> child = children.next();
    		String key = child.getKey();
    		JsonNode value = child.getValue();
    		// Scalar fields are preference values and object or array fields are children,
    		// matching keysSpi and childrenNamesSpi.
    		if( value.isValueNode() ) {
    			String jsonValue = value.asText();
    			String preferencesValue = preferences.get( key, jsonValue );
    			if(( preferencesValue == null && jsonValue != null ) 
    			|| ( preferencesValue != null && !preferencesValue.equals( jsonValue ))) {
    				preferences.put( key, jsonValue );
    			}
    		} else if( value.isContainerNode() ) {
    			nameFromDoc.add( key );
    		}
    	}
    	// get list of children from prefs
    	HashSet<String> nameFromPrefs = new HashSet<String>();
		try {
			// AbstractPreferences returns cached child nodes plus the names childrenNamesSpi reads
			// from the repointed object, so a cached child absent from update is still listed and
			// then removed below.
			nameFromPrefs.addAll( Arrays.<String>asList( preferences.childrenNames() ));
		} catch (BackingStoreException e) {
    		Debugger.logWarning(logger, "XMLPreferencesFactory.updatePreferences(Preferences,JsonNode)", ServerResource.filePreferencesErrorUpdate,
    				e.getLocalizedMessage());
			// removals won't work but adds will, preferences matches document 
			for (String name : nameFromDoc) {
				((ObjectNode)update).remove( name );
			}
		}
    	// update children names in each iteration
    	for (String childKey : nameFromPrefs) {
    		// A child present on both sides is merged recursively; any other listed child is
    		// removed, which also marks the tree dirty.
    		if( nameFromDoc.contains( childKey )) {
    			JsonNode child = update.path( childKey );
    			mergeNode( preferences.node( childKey ), child );
    		} else {
    			try {
    				preferences.node( childKey ).removeNode();
    			} catch (BackingStoreException e) {
    	    		Debugger.logWarning(logger, "JsonPreferencesFactory.updatePreferences(Preferences,JsonNode)", ServerResource.filePreferencesErrorUpdate,
    	    				e.getLocalizedMessage());
    				// failed to remove preferences node, add back from Document
    				((ObjectNode)update).set( childKey, ((JsonPreferencesNode)preferences.node( childKey )).node );
    			}
    		}
    	}

    }

	/**
	 * Preferences node backed by one JSON object: scalar fields are its keys and object fields its
	 * children, so one name cannot be both a key and a child in the same object.
	 */
	private class JsonPreferencesNode extends AbstractPreferences {
        private JsonNode node;

        protected JsonPreferencesNode(AbstractPreferences parent, String name,
                JsonNode node, boolean newNode) {
            super(parent, name);
            this.node = node;
            if (newNode) {
                this.newNode = true;
            }
        }

        @Override
        protected void putSpi( String key, String value ) {
            // ObjectNode.put stores a text node, replacing any existing field of that name, child
            // objects included.
            synchronized (treeLock) {
                ((ObjectNode) node).put( key, value );
            }
            markDirty();
        }

        @Override
        protected String getSpi(String key) {
            // path yields a missing node instead of null for absent keys, and textValue is null
            // for non-text fields, which AbstractPreferences.get turns into the caller's default.
            JsonNode valueNode = node.path(key);
            return valueNode.isMissingNode() ? null : valueNode.textValue();
        }

        @Override
        protected void removeSpi(String key) {
            synchronized (treeLock) {
                ((ObjectNode) node).remove(key);
            }
            markDirty();
        }

        @Override
        protected void removeNodeSpi() {
            // Removes this node's field from the parent's object by name; AbstractPreferences has
            // already removed the descendants by then.
            synchronized (treeLock) {
                ((ObjectNode) ((JsonPreferencesNode) parent()).node ).remove(name());
            }
            markDirty();
        }

        @Override
        protected String[] keysSpi() {
            // Example: for {"a":"1","b":{}} this returns ["a"] while childrenNamesSpi returns
            // ["b"].
            Iterator<Entry<String,JsonNode>> children = node.fields();
            List<String> keys = new ArrayList<String>( node.size() );
            while( children.hasNext() ) {
            	Entry<String,JsonNode> key = children.next();
            	if( key.getValue().isValueNode()) {
            		keys.add( key.getKey() );
            	}
            }
            return keys.toArray( new String[keys.size()] );
        }

        @Override
        protected String[] childrenNamesSpi() {
            Iterator<Entry<String,JsonNode>> children = node.fields();
            List<String> names = new ArrayList<String>( node.size() );
            while( children.hasNext() ) {
            	Entry<String,JsonNode> name = children.next();
            	if( name.getValue().isContainerNode()) {
            		names.add( name.getKey());
            	}
            }
            return names.toArray( new String[names.size()] );
        }

        @Override
        protected AbstractPreferences childSpi(String name) {
            // get returns null when the field is absent; withObject with the pointer "/name" then
            // adds an empty object under that name, and the child is flagged new.
            JsonNode childNode = node.get( name );
            boolean isNew = false;
            if( childNode == null ) {
                synchronized (treeLock) {
                    childNode = node.withObject( "/" + name );
                }
                isNew = true;
                markDirty();
            }
            return new JsonPreferencesNode( this, name, childNode, isNew );
        }

		/**
		 * Updates preferences from the file.
		 */
		@Override
		public void sync() throws BackingStoreException {
			// Flushes first so in-memory edits still waiting for the timer are written before the
			// file is reread and merged back.
			synchronized (tree) {
				if (!isRemoved()) {
					// write pending changes before rereading the file
					flush();
					try (FileInputStream inputStream = new FileInputStream( file )) {
						// rebuild the preferences from the file
						updatePreferences( inputStream );
						
					} catch (Exception e) {
						// Any read, parse or merge failure, including IllegalNodeException, is
						// rethrown as BackingStoreException carrying only its message.
						throw new BackingStoreException( e.getLocalizedMessage() );
					}
				} else {
					throw new IllegalStateException("Node has been removed");
				}
			}
		}

		@Override
		protected void syncSpi() {
			// do not read from file until sync api is invoked
		}
		
        /**
         * Writes the whole tree from whichever node is called; treeLock is held while serialising
         * so put, remove or child creation cannot change the tree mid-write.
         */
        @Override
        public void flush() throws BackingStoreException {
        	synchronized( tree ) {
	            try (OutputStream outputStream = new FileOutputStream(file)) {
	            	synchronized (treeLock) {
	            		writer.writeValue( outputStream, tree );
	            	}
	            } catch (FileNotFoundException e) {
	        		throw new BackingStoreException(e.getLocalizedMessage());
				} catch (IOException e) {
	        		throw new BackingStoreException(e.getLocalizedMessage());
				}
        	}
        }

		@Override
		protected void flushSpi() {
			// do not persist until flush api is invoked
		}
    }
}
