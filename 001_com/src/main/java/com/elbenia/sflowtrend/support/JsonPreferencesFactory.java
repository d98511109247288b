package com.elbenia.sflowtrend.support;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.ObjectWriter;
import tools.jackson.databind.node.ObjectNode;

/**
 * Load and update a preferences tree to and from a JSON file.
 * <br/>
 * <br/>- Changes are written to the file after a delay, and when the JVM shuts down.
 * <br/>- Arrays are not supported as preference values.
 */
public class JsonPreferencesFactory implements PreferencesFactory {

	/**
	 * Logger
	 */
	final private static Logger logger = Logger.getLogger("com.elbenia.sflowtrend.util");

	/**
	 * Finds an unused rename filename for a JSON file. The new
	 * filename is created by appending a number one greater than
	 * the greatest existing number. The directory of the file
	 * is scanned to find the greatest number.
	 * 
	 * @param file original JSON file in original name
	 * @return new File for resetting the JSON file's name, or null
	 * 		   if the JSON file has no parent directory
	 */
	private static File nextNumberedFile(File file) {
	    // A file directly under the root has a null parent and cannot be renamed, so the caller
	    // falls back to deleting it.
	    File parent = file.getParentFile();
	    final String prefix = file.getName() + ".";
	    if (parent == null) {
	        return null;
	    }
	    File[] existing = parent.listFiles((File dir, String name) -> name.startsWith(prefix));
	    int maxNum = 0;
	    for (File e : existing) {
	        try {
	            String eName = e.getName();
	            // Suffixes that are not integers, such as "prefs.json.bak", throw here and are
	            // skipped, so they never affect the numbering.
	            int n = Integer.parseInt(eName.substring(prefix.length(), eName.length()));
	            maxNum = Math.max(maxNum, n);
	        }
	        catch (NumberFormatException ex) {
	            // ignored
	        }
	    }
	    // With no numbered siblings, maxNum stays 0 and the first rename target ends in ".1".
	    return new File(parent, prefix + (maxNum + 1));
	}

	/**
	 * Create the JSON preferences file at the specified fully qualified path. The
	 * calling software must specify the path to the JSON preferences file.
	 * 
	 * @param file the JSON preferences file
	 * @throws IOException if the file couldn't be read or written
	 * @throws SecurityException if the caller lacks appropriate permissions
	 * 		   to read or write the file
	 */
	public JsonPreferencesFactory(File file) throws IOException, SecurityException {
		// A freshly created empty file is not parsed, because an empty document does not read as
		// an object.
		boolean isNewFile = file.createNewFile();
		this.file = file;
		mapper = new ObjectMapper();
		prettyWriter = mapper.writerWithDefaultPrettyPrinter();
		if (isNewFile) {
		    root = mapper.createObjectNode();
		}
		else try (var inS = new FileInputStream(this.file)) {
		    root = mapper.readTree(inS);
		    // A scalar at the top level cannot hold keys or child nodes, so it is treated the same
		    // as unparseable JSON.
		    if (!root.isContainer()) {
		        logger.warning(() -> "JsonPreferencesFactory.constructor: illegal JSON in file " + this.file);
		        handleBadJsonFile();
		        // The tree is marked new so the node knows it has not been persisted yet.
		        isNewFile = true;
		    }
		}
		catch (JacksonException ex) {
		    logger.warning(() -> "JsonPreferencesFactory.constructor: illegal JSON in file " + this.file + ": " + ex);
		    handleBadJsonFile();
		    isNewFile = true;
		}
		// The root node has a null parent and an empty name, which AbstractPreferences requires of
		// a root.
		rootNode = new JsonPreferencesNode(null, "", root, isNewFile);

		// The timer runs as a daemon so it does not keep the JVM alive, and the shutdown hook
		// below writes out any changes still pending.
		flushTimer = new Timer(FLUSH_TASK_TIMER_NAME, true);
		Runtime.getRuntime().addShutdownHook(new Thread("ShutdownJsonPreferences " + file) {
			@Override
			public void run() {
				flushOnShutdown();
			}
		});
	}
	
	/**
	 * Reset an illegal JSON file to a reasonable state - this method moves the
	 * illegal JSON file to a numbered rename, or at least deletes it, then creates
	 * a new empty file and sets {@link #root} to an empty JSON object.
	 * 
	 * @throws IOException if a new file can't be written to the filesystem where
	 * 		   preferences are stored.
	 * @throws SecurityException if the calling user lacks write permissions for 
	 * 		   the preferences file
	 */
	private void handleBadJsonFile() throws IOException, SecurityException {
	    File newFile = nextNumberedFile(file);
	    boolean success = false;
	    if (newFile != null) {
	        // If the rename fails, the broken file is deleted instead of kept, so its contents are
	        // lost.
	        success = file.renameTo(newFile);
	    }
	    if (success) {
	        logger.warning(() -> "JsonPreferencesFactory.handleBadJsonFile: renaming illegal JSON preferences file " +
                                     file + " to " + newFile);
	    }
	    else {
            logger.warning(() -> "JsonPreferencesFactory.handleBadJsonFile: renaming illegal JSON preferences file " +
                                     file + " failed, deleting instead");
	        file.delete();
	    }
        // The file is recreated empty here, so a later flush writes to the same path.
        file.createNewFile();
        root = mapper.createObjectNode();	    
	}
	
	/**
	 * Flush the JSON file when the JVM shuts down and writing can still
	 * be done. Errors will be logged but never thrown.
	 */
	private void flushOnShutdown() {
		try {
			rootNode.flush();
		} catch (BackingStoreException ex) {
			Debugger.logWarning(logger,
					"JsonPreferencesFactory.shutdown()",
					ServerResource.filePreferencesErrorFlush,
					ex.getLocalizedMessage());
		}
	}

	/**
	 * Save the JSON file from the timer thread after a delay, so that a burst
	 * of preference changes is saved at once. Errors saving the file are
	 * logged, not propagated. A flag prevents requesting the timer again
	 * while a requested flush hasn't run yet.
	 */
	private void scheduleFlush() {
		synchronized (flushLock) {
			// Any number of changes made before the timer fires share one write, which happens
			// FLUSH_DELAY_MILLIS, or 30 seconds, after the first change.
			if (!flushPending) {
				flushPending = true;
				flushTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						try {
							// The flag is cleared before the write, so any change made during or after
							// the write, or after a failed write, schedules a new timed flush.
							synchronized (flushLock) {
								flushPending = false;
							}
							rootNode.flush();
						} catch (BackingStoreException ex) {
							Debugger.logWarning(logger, "JsonPreferencesFactory.markDirty()",
									ServerResource.filePreferencesErrorFlush, ex.getLocalizedMessage());
						}
					}
				}, FLUSH_DELAY_MILLIS);
			}
		}
	}

	/**
	 * Returns the system root preference node for the JSON preferences 
	 * file at the fully qualified path /elbeniaPrefs.json.
	 */
	@Override
	public Preferences systemRoot() {
		// The cache is static, so every factory instance shares the same system root; if creation
		// fails, null is returned and creation is tried again on the next call.
		if (systemRootCache == null) {
			File file = new File("/elbeniaPrefs.json");
			try {
				systemRootCache = new JsonPreferencesFactory(file).getRootNode();
			} catch (Exception ex) {
				Debugger.logWarning(logger, "JsonPreferencesFactory.systemRoot()",
						ServerResource.filePreferencesErrorCreate, ex.getLocalizedMessage());
			}
		}
		return systemRootCache;
	}
	
	/**
	 * Returns the user root preference node for the JSON preferences file
	 * elbeniaPrefs.json in the current user's home directory.
	 */
	@Override
	public Preferences userRoot() {
		// The cache is static and shared like the system root; if creation fails, null is returned
		// and creation is retried on the next call.
		if (userRootCache == null) {
			File file = new File(System.getProperty("user.home"), "elbeniaPrefs.json");
			try {
				userRootCache = new JsonPreferencesFactory(file).getRootNode();
			} catch (Exception ex) {
				Debugger.logWarning(logger, "JsonPreferencesFactory.userRoot()",
						ServerResource.filePreferencesErrorCreate, ex.getLocalizedMessage());
			}
		}
		return userRootCache;
	}
	
	/**
     * Returns the root node for this preferences factory's JSON
     * file.
     * @return The root node of the preferences tree.
	 */
    public Preferences getRootNode() {
        return rootNode;
    }
    
    /**
     * Update the in-memory preferences exposed by the {@link #getRootNode()} 
     * method from an {@link InputStream} containing a legal JSON document,
     * then write them to the file.
     * The {@link InputStream} is read all the way to the end; it is the
     * responsibility of the caller to ensure that the input that should
     * be read is delimited.
     * 
     * @param container {@link InputStream} containing a legal JSON
     * 		  document.
     */
    public synchronized void updatePreferences(InputStream container)
            throws IOException, IllegalNodeException, BackingStoreException {
        // The whole stream is read as one document, so trailing data after it is also consumed.
        JsonNode updateRoot = new ObjectMapper().readTree(container);
        if (updateRoot.isContainer()) {
            applyJsonToPreferences(rootNode, updateRoot);
            // The root is replaced only after the nodes have been updated; flush writes this new
            // tree.
            root = updateRoot;
            rootNode.flush();
        }
        else {
            throw new IllegalNodeException("JsonPreferencesFactory", "updatePreferences",
                    updateRoot.asString(), "illegal JsonPreference file");
        }
    }

    /**
     * Update one {@link Preferences} node and its children with preferences
     * from the JSON subtree supplied.
     * 
     * @param p preferences node to update
     * @param parent JSON node associated with the {@link Preferences} node.
     */
    private synchronized void applyJsonToPreferences(Preferences p, JsonNode parent) {
        ((JsonPreferencesNode) p).json = parent;
        //Set the preference values first
        HashSet<String> subnodes = new HashSet<>();
        // Value keys are handled before child nodes so each node's own entries are current before
        // recursing. Arrays count as containers and are treated as subnodes.
        for (Map.Entry<String, JsonNode> current : parent.properties()) {
            String key = current.getKey();
            JsonNode value = current.getValue();
            if (value.isValueNode()) {
                String newValue = value.asString();
                // Using the new value as the default means a key missing from the node reads as
                // equal to it, so no put is made for it.
                String oldValue = p.get(key, newValue);
                // Values are written only when they differ, because each put schedules a file
                // flush.
                if (oldValue == null && newValue != null || (oldValue != null && !oldValue.equals(newValue))) {
                    p.put(key, newValue);
                }
            } else if (value.isContainer()) {
                subnodes.add(key);
            }
        }

        // Update child nodes present in the JSON subtree and remove the ones which aren't
        HashSet<String> enumerationS = new HashSet<>();
        try {
            // Only children the node already knows are visited. Container keys present only in the
            // JSON are not walked here.
            enumerationS.addAll(Arrays.asList(p.childrenNames()));
        } catch (BackingStoreException ex) {
            Debugger.logWarning(logger, "XMLPreferencesFactory.updatePreferences(Preferences,JsonNode)",
                    ServerResource.filePreferencesErrorUpdate, ex.getLocalizedMessage());
            // If the child names cannot be listed, the subtrees are dropped from the incoming
            // JSON, and enumerationS stays empty, so nothing is recursed into.
            for (String obj : subnodes) {
                ((ObjectNode) parent).remove(obj);
            }
        }

        for (String key : enumerationS) {
            if (subnodes.contains(key)) {
                // path() never returns null, so the recursion always receives a node.
                applyJsonToPreferences(p.node(key), parent.path(key));
            } else {
                try {
                    // A child that is missing from the update is removed from both the preferences
                    // tree and its parent JSON.
                    p.node(key).removeNode();
                } catch (BackingStoreException ex) {
                    Debugger.logWarning(logger, "JsonPreferencesFactory.updatePreferences(Preferences,JsonNode)",
                            ServerResource.filePreferencesErrorUpdate, ex.getLocalizedMessage());
                    ((ObjectNode) parent).set(key, ((JsonPreferencesNode) p.node(key)).json);
                }
            }
        }
    }

    /**
     * Implementation of each node in a JSON-based Java {@link Preferences} tree.
     */
    private class JsonPreferencesNode extends AbstractPreferences {
        private JsonNode json;

        /**
         * Create a node of JSON preferences (a set of name-value pairs
         * under the same key path).
         * 
         * @param parent parent JSON preferences node
         * @param name JSON node name
         * @param json {@link JsonNode} wrapped by this JSON preferences node
         * @param isNewNode true if this node is new and hasn't been persisted
         */
        protected JsonPreferencesNode(AbstractPreferences parent, String name, JsonNode json, boolean isNewNode) {
            // AbstractPreferences reads newNode after construction to decide whether to fire a
            // node-added event.
            super(parent, name);
            this.json = json;
            if (isNewNode) {
                newNode = true;
            }
        }

        /**
         * Put a preference value.
         * 
         * @param k preference key
         * @param v preference value
         */
        @Override
        protected void putSpi(String k, String v) {
            synchronized (treeLock) {
                ((ObjectNode) json).put(k, v);
            }
            scheduleFlush();
        }

        /**
         * Fetch a preference value by name.
         * 
         * @param k preference key
         */
        @Override
        protected String getSpi(String k) {
            JsonNode j = json.path(k);
            // Keys that are missing return null, which makes AbstractPreferences fall back to the
            // caller's default.
            return j.isMissingNode() ? null : j.stringValue();
        }

        /**
         * Remove a preference value by name.
         * 
         * @param k preference key
         */
        @Override
        protected void removeSpi(String k) {
            ((ObjectNode) json).remove(k);
            scheduleFlush();
        }

        /**
         * Remove the JSON key-value pair that contains this node. The key
         * for this node is removed from the parent JSON node and a flush
         * of the file is scheduled.
         */
        @Override
        protected void removeNodeSpi() {
            ((ObjectNode) ((JsonPreferencesNode) parent()).json).remove(name());
            scheduleFlush();
        }

        /**
         * Produce the keys for this preferences node in a String array.
         */
        @Override
        protected String[] keysSpi() {
            var acc = new ArrayList<String>(json.size());
            for (Map.Entry<String,JsonNode> current : json.properties()) {
                if (current.getValue().isValueNode()) {
                    acc.add(current.getKey());
                }
            }
            // Only scalar values are keys; object or array members are listed as children instead.
            return acc.toArray(new String[acc.size()]);
        }

        /**
         * Produce the children names of this node: the keys whose JSON
         * values are containers. The value returned is a String array.
         */
        @Override
        protected String[] childrenNamesSpi() {
            var acc = new ArrayList<String>(json.size());
            for (Map.Entry<String,JsonNode> current : json.properties()) {
                if (current.getValue().isContainer()) {
                    acc.add(current.getKey());
                }
            }
            return acc.toArray(new String[acc.size()]);
        }

        /**
         * Return the child node for the name, creating a new JSON subnode
         * if it doesn't exist yet.
         * 
         * @param name child node name
         */
        @Override
        protected AbstractPreferences childSpi(String name) {
            // The JSON is looked up directly because AbstractPreferences calls this only for
            // children it does not have cached.
            JsonNode old = json.get(name);
            boolean isNewNode = false;
            if (old == null) {
                // A name containing "/" would be read as a nested pointer, but AbstractPreferences
                // rejects such names before calling this.
                old = json.withObject("/" + name);
                isNewNode = true;
                scheduleFlush();
            }
            return new JsonPreferencesNode(this, name, old, isNewNode);
        }

        @Override
        protected void syncSpi() {
            // Synchronization is done by sync()
        }

        @Override
        public void sync() throws BackingStoreException {
            // The lock is on the current root tree. Because updatePreferences replaces root, later
            // callers can lock a different object.
            synchronized (root) {
                if (isRemoved()) {
                    throw new IllegalStateException("Node has been removed");
                }
                // Sync writes pending changes first, then rereads the file and applies it over
                // memory.
                flush();
                try (var in = new FileInputStream(file)) {
                    updatePreferences(in);
                } catch (Exception ex) {
                    throw new BackingStoreException(ex.getLocalizedMessage());
                }
            }
        }

        @Override
        public void flush() throws BackingStoreException {
            synchronized (root) {
                // The file is truncated and rewritten whole on every flush, not just the changed
                // nodes.
                try (var out = new FileOutputStream(file)) {
                    synchronized (treeLock) {
                        prettyWriter.writeValue(out, root);
                    }
                } catch (IOException ex) {
                    throw new BackingStoreException(ex.getLocalizedMessage());
                }
            }
        }

        @Override
        protected void flushSpi() {
            // Writing is done by flush()
        }
    }

	/**
	 * Name of the {@link Timer} thread that can write preferences to the filesystem. 
	 */
	private final static String FLUSH_TASK_TIMER_NAME = "jsonFlushTaskTimer";
	/**
	 * Amount of time to wait before flushing the in-memory preferences data to the
	 * JSON document on the filesystem.
	 */
	final private static int FLUSH_DELAY_MILLIS = 30000;

	/**
	 * Flag set to indicate that a timer delay is already running on 
	 * the {@link JsonPreferencesFactory#rootNode} associated with this
	 * {@link JsonPreferencesFactory}.
	 */
	private boolean flushPending = false;
	/**
	 * Lock guarding {@link #flushPending}, kept apart from the factory monitor.
	 */
	private final Object flushLock = new Object();
	/**
	 * Lock held while the JSON tree is changed or written.
	 */
	private final Object treeLock = new Object();
	/**
	 * Timer used to write in-memory preferences to the file. The write operation
	 * is run by this timer.
	 */
	private Timer flushTimer;
    /**
     * Local cache of the system root preference (the file at the fully specified
     * path "/elbeniaPrefs.json").
     */
	private static Preferences systemRootCache = null;
    /**
     * Local cache of the user root preference (the file "elbeniaPrefs.json"
     * inside the current user's home directory).
     */
	private static Preferences userRootCache = null;

	/**
	 * The {@link Preferences} object for the root of the tree.
	 */
	private Preferences rootNode = null;
    /**
     * The JSON preferences file under this preferences factory.
     */
	private File file;
	/**
	 * The JSON client instance.
	 */
	private ObjectMapper mapper;
	/**
	 * Pre-configured {@link ObjectWriter} instance.
	 */
	private ObjectWriter prettyWriter;
    /**
     * Preferences read from {@link JsonPreferencesFactory#file}.
     */
	private JsonNode root;

}
