package com.elbenia.sflowtrend.prefs;

import com.elbenia.sflowtrend.support.IllegalNodeException;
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
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;
import java.util.regex.Pattern;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * A {@link PreferencesFactory} that creates {@link Preferences} stored as an
 * XML document in a file. This persistent storage is used by
 * {@link java.util.prefs.Preferences} to support {@link Preferences#systemRoot()} and
 * {@link Preferences#userRoot()}
 * 
 */
public class XmlPreferencesFactory implements PreferencesFactory {
	private final static Logger logger = Logger.getLogger("com.elbenia.sflowtrend.util");

	private static Preferences userRoot = null;

	private static Preferences systemRoot = null;
	
	private static final char separator = '#';
		
    private static final String flushTimerName = "flushTaskTimer";

    private static final int flushDelayMillis = 30000;

	// Get the next numbered backup file.
	private static File nextBackupFile(File prefsFileArg) {
		int lastBackupAttempt = 0;		
		
    	String prefsFileName = prefsFileArg.getName();
    	
        File backupDirectory = prefsFileArg.getParentFile(); 
        String baseBackupName = prefsFileName + ".";
        
        // no parent file
        if (backupDirectory == null) {
        	return null;
        }
        
        class BackupNameFilter implements FilenameFilter {

        	public boolean accept(File dir, String name) {
				return name.startsWith(baseBackupName);
			}
        	
        }
 
		File[] backupFiles = backupDirectory.listFiles(new BackupNameFilter());
		
		// Names sharing the prefix but with a non-numeric suffix are skipped by the catch below.
		for (File fileStr : backupFiles) {
			try {
				String aBackupFileName = fileStr.getName();
				// The suffix is parsed as an int, so a suffix beyond int range is treated as not a
				// backup.
				int backupAttempt = Integer.parseInt(aBackupFileName
						.substring(baseBackupName.length(), aBackupFileName.length()));
				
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

    // parser that does not load external entities or DTDs
    private static SAXBuilder newSafeBuilder() {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        builder.setExpandEntities(false);
        return builder;
    }
	
    private File file = null;

    private Document document;

    // guards changes to the document tree against concurrent serialisation
    private final Object documentLock = new Object();

    private Preferences rootNode = null;

    private Timer flushTimer;

    private boolean dirty = false;

    private final String idSeparator;
    
    private final String idAttribute;

    public XmlPreferencesFactory(File file, String rootTag, String idAttribute)
            throws IOException, SecurityException {
    	this.idAttribute = idAttribute;
    	// The id marker is the id attribute wrapped in '#', e.g. "#id#". Node keys join element
    	// name and id with it, as in "host#id#a1".
    	this.idSeparator = separator + idAttribute + separator;
        // createNewFile tells a first run apart from an existing file. An existing file is parsed,
        // and if it is unreadable it is replaced with an empty document.
        boolean newFile = file.createNewFile();
        this.file = file;
        if (newFile) {
            document = new Document(new Element(rootTag));
        } else {
            boolean badFile = false;
            try (FileInputStream in = new FileInputStream(this.file)) {
                document = newSafeBuilder().build(in);
                if (!document.getRootElement().getName().equals(rootTag) ||
                		!isValid(document.getRootElement())) {
                	logger.warning("XMLPreferencesFactory.constructor: illegal XML in file " + this.file);
                	badFile = true;
            	}
            } catch (JDOMException e) {
            	logger.warning("XMLPreferencesFactory.constructor: illegal XML in file " + this.file + " : " + e);
            	handleBadXmlFile(rootTag);
            	newFile = true;
            }
            // the stream is closed before the bad file is renamed or deleted
            if (badFile) {
            	handleBadXmlFile(rootTag);
                // The root node is then marked new because the stored contents were discarded.
                newFile = true;
            }
        }
        rootNode = new XmlPreferencesNode(null, "",
                document.getRootElement(), newFile);
        // A daemon timer, so pending flushes never keep the JVM alive. The shutdown hook below
        // writes whatever is left.
        flushTimer = new Timer(flushTimerName, true);
        Runtime.getRuntime().addShutdownHook(new Thread("ShutdownXMLPreferences " + file) {
            @Override
            public void run() {
                flushOnShutdown();
            }
	});
    }

    /**
     * Handle a bad XML preferences file by renaming it, then creating a new, empty preferences file.
     * @param rootTag The root XML tag for the preferences file
     * @throws IOException
     * @throws SecurityException
     */
    private void handleBadXmlFile( String rootTag ) throws IOException, SecurityException {
        File nextBackupFile = nextBackupFile( file );
        boolean renameSucceeded = false;
        if( nextBackupFile != null ) {
        	renameSucceeded = file.renameTo( nextBackupFile );
        }
        if( renameSucceeded ) {
	        logger.warning( "XMLPreferencesFactory.handleBadXmlFile: renaming illegal XML preferences file " + file + " to " + nextBackupFile );
        } else {
	        logger.warning( "XMLPreferencesFactory.handleBadXmlFile: renaming illegal XML preferences file " + file + " failed, deleting instead");
        	file.delete();
        }
    	file.createNewFile();
        document = new Document( new Element( rootTag ));
    }
    
    private void flushOnShutdown() {
    	try {
    		rootNode.flush();
    	} catch (BackingStoreException e) {
    		Debugger.logWarning(logger, "XMLPreferencesFactory.shutdown()", ServerResource.filePreferencesErrorFlush,
    				e.getLocalizedMessage());
    	}
    }

    /**
     * Only the first change in a quiet period schedules a write, 30 s later. Later changes ride on
     * that same write until the task clears dirty, which it does before the write, so a change
     * made during or after it, or after a failed write, schedules another.
     */
    private void markDirty() {
        synchronized (flushTimer) {
            if (!dirty) {
                dirty = true;
                flushTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            synchronized (flushTimer) {
                                dirty = false;
                            }
                            rootNode.flush();
                        } catch (BackingStoreException e) {
                    		Debugger.logWarning(logger, "XMLPreferencesFactory.markDirty()", ServerResource.filePreferencesErrorFlush,
                    				e.getLocalizedMessage());
                        }
                    }
                }, flushDelayMillis);
            }
        }
    }

    /**
     * Recursively rejects siblings that repeat both name and id, or repeat an element name when
     * neither has an id. As a side effect it strips "/" from ids, because "/" separates path
     * components in Preferences.
     */
    private boolean isValid( Element element ) {
    	HashSet<String> keys = new HashSet<String>();
    	HashSet<String> ids = new HashSet<String>();
    	
    	for (Object object : element.getChildren()) {
    		Element child = (Element) object;
    		String name = child.getName();
    		String id = child.getAttributeValue( idAttribute );
    		if( id != null ) {
    			// remove /'s from id
    			id = slashPattern.matcher( id ).replaceAll("");
    			child.setAttribute( new Attribute( idAttribute, id, Attribute.ID_TYPE ));
    			if (ids.contains( name + idSeparator + id ))
    				return false;
    		}
    		else if (keys.contains( name ))
    			return false;  // duplicate key
   			keys.add( name );
   			if (id != null)
   				ids.add( name + idSeparator + id );
    		if (!isValid(child))
    			return false; 		
    	}
    	return true;
    }
    
    @Override
    public Preferences systemRoot() {
        if (systemRoot == null) {
            // The system file sits at the filesystem root. If creation fails, null is returned and
            // the next call tries again.
            File prefFile = new File("/elbeniaPrefs.xml");
            try {
                systemRoot = new XmlPreferencesFactory(prefFile, "systemRoot", "id").getRoot();
            } catch (Exception e) {
        		Debugger.logWarning(logger, "XMLPreferencesFactory.systemRoot()", ServerResource.filePreferencesErrorCreate,
        				e.getLocalizedMessage());
            }
        }
        return systemRoot;
    }

    @Override
    public Preferences userRoot() {
        if (userRoot == null) {
            // The user file sits inside the home directory.
            File prefFile = new File(System.getProperty("user.home"), "elbeniaPrefs.xml");
            try {
                userRoot = new XmlPreferencesFactory(prefFile, "userRoot", "id").getRoot();
            } catch (Exception e) {
        		Debugger.logWarning(logger, "XMLPreferencesFactory.userRoot()", ServerResource.filePreferencesErrorCreate,
        				e.getLocalizedMessage());
            }
        }
        return userRoot;
    }

    public Preferences getRoot() {
        return rootNode;
    }
    
    public String getIdMarker() {
    	return idSeparator;
    }

    /**
     * Copies only the keys of source, not its children, into a node under root. When oldPrefix is
     * given, the new node name is oldPrefix, then the id marker, then the source name.
     */
    public synchronized Preferences copyPreferences( Preferences source, Preferences root, String oldPrefix ) 
    	throws BackingStoreException {
    	String[] keys = source.keys();
    	Preferences copy = root.node( oldPrefix == null ? source.name() 
    			: oldPrefix + idSeparator + source.name() );
    	for (String key : keys) {
    		String value = source.get( key, null );
    		if( value != null ) {
    			copy.put( key, value );
    		}
    	}
    	return copy;
    }
    
    /**
     * Both the incoming root and the current root must carry the tag. The live node tree is then
     * repointed at the new elements before the new document replaces the old one, so nodes never
     * point into a discarded document.
     */
    public synchronized void updatePreferences( InputStream in, String tag ) 
    	throws JDOMException, IOException, IllegalNodeException, BackingStoreException {
    	Document update = newSafeBuilder().build( in );
    	// need to check for duplicate names/ids and other errors in update
    	if( !update.getRootElement().getName().equals( tag ) ||
    		!document.getRootElement().getName().equals( tag ) ||
    		!isValid( update.getRootElement() )) {
    		throw new IllegalNodeException("XMLPreferencesFactory","updatePreferences",
    				update.getRootElement().getQualifiedName(), "illegal XMLPreference file");
    	}
    	// merge the changes up to the root and flush, so all pointers reference the updated Document
    	mergeElement( rootNode, update.getRootElement() );
    	document = update;
    	rootNode.flush();		
    }

    /**
     * Walks the node tree and the update element together. Attribute values are copied into prefs,
     * existing child nodes recurse, and nodes absent from the update are removed. Children only in
     * the update are reached later through childSpi on the new element.
     */
    private synchronized void mergeElement( Preferences prefs, Element element ) {
    	// make sure our local copy is consistent with the document
    	((XmlPreferencesNode) prefs).element = element;
    	// update attributes
    	for (Attribute attribute : element.getAttributes()) {
    		String attributeName = attribute.getName();
    		if( idAttribute.equals( attributeName )) {
    			continue;
    		}
    		String value = attribute.getValue();
    		// The element value serves as the default, so an absent key compares equal and is not
    		// rewritten.
    		String prefsValue = prefs.get( attributeName, value );
    		if(( prefsValue == null && value != null ) || 
    				( prefsValue != null && !prefsValue.equals( value )) ) {
    			prefs.put( attributeName, value );
    		}
    	}
    	// get list of children from document
    	HashSet<String> nameFromDoc = new HashSet<String>();
    	for (Object object : element.getChildren()) {
			Element child = (Element) object;
    		nameFromDoc.add( getNodeKey( child ));    		
    	}
    	// get list of children from prefs
    	HashSet<String> nameFromPrefs = new HashSet<String>();
		try {
			nameFromPrefs.addAll( Arrays.<String>asList( prefs.childrenNames() ));
		} catch (BackingStoreException e) {
    		Debugger.logWarning(logger, "XMLPreferencesFactory.updatePreferences(Preferences,Element)", ServerResource.filePreferencesErrorUpdate,
    				e.getLocalizedMessage());
			// removals won't work but adds will, preferences matches document 
			for (String name : nameFromDoc) {
				// If prefs children cannot be listed, the document children are dropped so the two
				// stay consistent.
				element.removeChildren( name );
			}
		}
    	// update children names in each iteration
    	for (String name : nameFromPrefs) {
    		if( nameFromDoc.contains( name )) {
    			// the child element is matched on both name and id
    			mergeElement( prefs.node( name ), getChildElement( element, name ));
    		} else {
    			try {
    				prefs.node( name ).removeNode();
    			} catch (BackingStoreException e) {
    	    		Debugger.logWarning(logger, "XMLPreferencesFactory.updatePreferences(Preferences,Element)", ServerResource.filePreferencesErrorUpdate,
    	    				e.getLocalizedMessage());
    				// failed to remove preferences node, add back from Document
    				element.addContent(((XmlPreferencesNode) prefs.node( name )).element );
    			}
    		}
    	}
    }

    private static final Pattern slashPattern = Pattern.compile( "/" );

    // find the child element whose node key matches nameKey
    private Element getChildElement( Element element, String nameKey ) {
    	for (Element child : element.getChildren( getNodeName( nameKey ))) {
    		if( getNodeKey( child ).equals( nameKey )) {
    			return child;
    		}
    	}
    	return null;
    }
    
    // extract node name for matching with element name
    private final String getNodeName( String nameKey ) {
		int markerOffset = nameKey.indexOf( idSeparator );
		return markerOffset == -1 ? nameKey : nameKey.substring( 0, markerOffset );
    }

    // extract node id for matching with id attribute
    private final String getNodeId( String nameKey ) {
		int markerOffset = nameKey.indexOf( idSeparator );
		return markerOffset == -1 ? null : nameKey.substring( markerOffset + idSeparator.length() );
    }

    // get the display name for a nameKey
    public final String getDisplayName( String nameKey ) {
    	String id = getNodeId( nameKey );
    	return id == null ? nameKey : id;
    }
    
    /**
     * Inverse of getNodeName/getNodeId: the element name plus the marker and id when the id
     * attribute is present.
     */
    private final String getNodeKey( Element element ) {
		String id = element.getAttributeValue( idAttribute );
    	return element.getName() + 
    			( id == null ? "" : idSeparator + id );
    }
    
	private class XmlPreferencesNode extends AbstractPreferences {
        private Element element;

        protected XmlPreferencesNode(AbstractPreferences parent, String name,
                Element element, boolean newNode) {
            super(parent, name);
            this.element = element;
            if (newNode) {
                this.newNode = true;
            }
        }

        @Override
        protected AbstractPreferences childSpi(String name) {
        	// Among same-named elements, the one whose full key matches is chosen; otherwise a new
        	// element is created, carrying the id attribute if the name had one.
        	String nodeName = getNodeName( name );
            Element childElement = null;
            for (Object object : element.getChildren(nodeName)) {
                if (getNodeKey((Element) object).equals(name)) {
                    childElement = (Element) object;
                    break;
                }
            }
            boolean isNew = false;
            if (childElement == null) {
                childElement = new Element(nodeName);
                // add the new element to the document
                String id = getNodeId( name );
                if( !nodeName.equals( name ) && id != null ) {
                	childElement.setAttribute( new Attribute( idAttribute, id, Attribute.ID_TYPE ));
                }
                synchronized (documentLock) {
                    element.addContent(childElement);
                }
                isNew = true;
                markDirty();
            }
            return new XmlPreferencesNode(this, name, childElement, isNew);
        }

        @Override
        protected String[] childrenNamesSpi() {
            Object[] arr = element.getChildren().toArray();
            String[] names = new String[arr.length];
            for (int i = 0; i < arr.length; i++) {
                names[i] = getNodeKey((Element) arr[i]);
            }
            return names;
        }

        @Override
        public void flush() throws BackingStoreException {
        	// Writes the whole document from any node. It locks the document object current at
        	// entry, which updatePreferences may replace.
        	synchronized( document ) {
	            try (OutputStream outputStream = new FileOutputStream(file)) {
	                XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
	                synchronized (documentLock) {
	                    outputter.output(document, outputStream);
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

        @Override
        protected String getSpi(String key) {
            return element.getAttributeValue(key);
        }

        @Override
        protected String[] keysSpi() {
            // The id attribute is identity, not a preference, so it is hidden from keys().
            Object[] arr = element.getAttributes().toArray();
            List<String> keys = new ArrayList<String>( arr.length );
            for (int i = 0; i < arr.length; i++) {
            	String key = ((Attribute) arr[i]).getName();
            	if( !idAttribute.equals( key )) {
            		keys.add( key );
            	}
            }
            return keys.toArray( new String[keys.size()] );
        }

        @Override
        protected void putSpi(String key, String value) {
            synchronized (documentLock) {
                element.setAttribute(key, value);
            }
            markDirty();
        }

        @Override
        protected void removeNodeSpi() {
            synchronized (documentLock) {
                ((XmlPreferencesNode) parent()).element.removeContent(element);
            }
            markDirty();
        }

        @Override
        protected void removeSpi(String key) {
            synchronized (documentLock) {
                element.removeAttribute(key);
            }
            markDirty();
        }

		@Override
		protected void syncSpi() {
			// do not read from file until sync api is invoked
		}

		/**
		 * Updates preferences from the file.
		 */
		@Override
		public void sync() throws BackingStoreException {
			// Rereads the file and merges it over the in-memory state. Any failure is rethrown as
			// BackingStoreException.
			synchronized (document) {
				if (!isRemoved()) {
					try (FileInputStream inputStream = new FileInputStream( file )) {
						// rebuild the preferences from the file
						updatePreferences( inputStream, document.getRootElement().getName());
						
					} catch (Exception e) {
						throw new BackingStoreException( e.getLocalizedMessage() );
					}
				} else {
					throw new IllegalStateException("Node has been removed");
				}
			}
		}

    }

}
