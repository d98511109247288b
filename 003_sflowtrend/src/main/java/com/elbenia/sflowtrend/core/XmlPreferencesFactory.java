/*
 * Backs the java.util.prefs API with one XML file per factory, where each preference node is an
 * XML element and each key/value pair is an attribute on it. A node's key is the element name,
 * followed by the marker and the id attribute value when the element has one, so siblings with the
 * same tag can be told apart. Each change to the in-memory JDOM tree is made under treeLock and
 * then calls markDirty, which schedules one delayed write of the whole document on a daemon timer.
 * A shutdown hook writes the document once more at exit. sync and updatePreferences reread the
 * file, check its structure and rebind the existing nodes to the new elements.
 */
package com.elbenia.sflowtrend.core;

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
import java.util.Iterator;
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
 * An implementation of {@link java.util.prefs.PreferencesFactory} that stores preferences in XML files.
 * Changes are written back to the file after a delay. A file with illegal XML is renamed to a
 * numbered backup (or deleted) and replaced by an empty one.
 */
public class XmlPreferencesFactory implements PreferencesFactory {
	
	private final static Logger log = Logger.getLogger("com.elbenia.sflowtrend.util");

    /**
     * Shared by all instances and filled lazily by userRoot and systemRoot; a failed creation
     * leaves them null, so the next call tries again.
     */
    private static Preferences userRootPrefs = null;
    private static Preferences systemRootPrefs = null;

    /**
     * With idAttributeName "id" the marker becomes "#id#", so an element host with id a1 has the
     * node key "host#id#a1".
     */
    private final static char separator = '#';
    private final static String flushTimerName = "flushTaskTimer";
    private final static Pattern slashPattern = Pattern.compile("/");
    /**
     * Milliseconds between the first unsaved change and the write, here 30 seconds.
     */
    private final static int flushDelay = 30000;

    // separates the element name from the id attribute value in a node key
    private final String nodeKeyMarker;
    /**
     * Holds a node's id; keysSpi and updateNode skip it, so it never shows up as a preference key.
     */
    private final String idAttributeName;
    private Preferences rootPreferences = null;
    private File file = null;
    /**
     * Replaced by handleBadXmlFile and updatePreferences; XmlNode elements must belong to this
     * document for flush to write them.
     */
    private Document document;
    private Timer flushTimer;
    /**
     * True while a write task is pending; read and set only under treeLock.
     */
    private boolean flushScheduled = false;
    // leaf lock held while the tree is changed or written, and around flushScheduled
    private final Object treeLock = new Object();

    /**
     * Turns off external general and parameter entities and external DTD loading, so parsing reads
     * nothing beyond the given stream.
     */
    private static SAXBuilder newBuilder() {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }

    /**
     * Returns the name one past the highest numeric suffix: with prefs.xml.1, prefs.xml.3 and
     * prefs.xml.bak present, it returns prefs.xml.4.
     */
    private static File nextBackupFile(File fileToBackup) {
        File dir = fileToBackup.getParentFile();
        final String prefix = fileToBackup.getName() + '.';
        // A file with no parent directory gets no backup name, and handleBadXmlFile then deletes
        // the file instead.
        if (dir == null) return null;
        File[] backups = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix);
            }
        });
        int lastBackup = 0;
        for (File f : backups) {
            try {
                String suffix = f.getName();
                // Names whose suffix is not a whole number throw here and are ignored.
                int n = Integer.parseInt(suffix.substring(prefix.length(), suffix.length()));
                lastBackup = Math.max(lastBackup, n);
            } catch (NumberFormatException x) {}
        }
        return new File(dir, prefix + (lastBackup + 1));
    }

    /**
     * Keeps all of its data in one element, so pointing element at another tree (updateNode) makes
     * the node read and write that tree.
     */
    private class XmlNode extends AbstractPreferences {

        private Element element;

        protected XmlNode(AbstractPreferences parent, String name, Element element, boolean newNode) {
            super(parent, name);
            this.element = element;
            // Tells AbstractPreferences the node was created rather than found in the file.
            if (newNode) this.newNode = true;
        }

        /**
         * Looks for an existing child element whose node key matches; if none matches, creates the
         * element, attaches it to this element and schedules a write.
         */
        protected AbstractPreferences childSpi(String nameKey) {
            XmlNode result;
            String elname = getElementName(nameKey);
            Iterator<Element> i = element.getChildren(elname).iterator();
            result = null;
            while (i.hasNext()) {
                Element el = i.next();
                if (nodeKeyOf(el).equals(nameKey)) {
                    result = new XmlNode(this, nameKey, el, false);
                    break;
                }
            }
            if (result == null) {
                Element el = new Element(elname);
                String nodeId = extractNodeId(nameKey);
                // The id attribute is set only when the key contains the marker, so the key "host"
                // gives a plain host element.
                if (!elname.equals(nameKey) && nodeId != null) {
                    el.setAttribute(new Attribute(idAttributeName, nodeId, Attribute.ID_TYPE));
                }
                synchronized (treeLock) {
                    element.addContent(el);
                }
                result = new XmlNode(this, nameKey, el, true);
                markDirty();
            }
            return result;
        }

        /**
         * Returns the node key of each child element, which may repeat an element name but not a
         * name and id pair once isValidStructure has passed.
         */
        protected String[] childrenNamesSpi() {
            Object[] c = element.getChildren().toArray();
            String[] result = new String[c.length];
            for (int i = 0; i < c.length; i++) {
                result[i] = nodeKeyOf((Element) c[i]);
            }
            return result;
        }

        /**
         * Writes the whole document whatever node it is called on. It locks the factory so the
         * timer, the shutdown hook, sync and updatePreferences don't overlap.
         */
        public void flush() throws BackingStoreException {
            synchronized(XmlPreferencesFactory.this) {
                try {
                    // Opening the stream truncates the file; locks are taken in the order factory,
                    // then treeLock, as in the other paths that write.
                    try (OutputStream os = new FileOutputStream(file)) {
                        synchronized (treeLock) {
                            new XMLOutputter(Format.getPrettyFormat()).output(document, os);
                        }
                    }
                } catch (FileNotFoundException x) {
                    throw new BackingStoreException(x.getLocalizedMessage());
                } catch (IOException x) {
                    throw new BackingStoreException(x.getLocalizedMessage());
                }
            }
        }

        /**
         * Left empty because flush is overridden to write the whole tree in one go.
         */
        protected void flushSpi() {
        }

        protected String getSpi(String key) {
            return element.getAttributeValue(key);
        }

        /**
         * The id attribute is filtered out so that it can't be read or removed as an ordinary key.
         */
        protected String[] keysSpi() {
            Object[] et = element.getAttributes().toArray();
            ArrayList<String> keys = new ArrayList<String>(et.length);
            for (int i = 0; i < et.length; i++) {
                String key = ((Attribute) et[i]).getName();
                if (!idAttributeName.equals(key)) keys.add(key);
            }
            return keys.toArray(new String[keys.size()]);
        }

        protected void putSpi(String key, String value) {
            synchronized (treeLock) {
                element.setAttribute(key, value);
            }
            markDirty();
        }

        /**
         * Detaches this element from the parent's element; the parent must be an XmlNode, since
         * the root has no parent to remove it from.
         */
        protected void removeNodeSpi() {
            synchronized (treeLock) {
                ((XmlNode) parent()).element.removeContent(element);
            }
            markDirty();
        }

        protected void removeSpi(String key) {
            synchronized (treeLock) {
                element.removeAttribute(key);
            }
            markDirty();
        }

        /**
         * Writes any pending changes first, so they are not lost when the file is read back in.
         */
        public void sync() throws BackingStoreException {
            synchronized(document) {
                if (!isRemoved()) {
                    if (flushScheduled) flush();
                    try {
                        try (InputStream is = new FileInputStream(file)) {
                            // The current root tag is passed as the expected root, so a file whose
                            // root was changed is rejected.
                            updatePreferences(is, document.getRootElement().getName());
                        }
                    } catch (Exception x) {
                        throw new BackingStoreException(x.getLocalizedMessage());
                    }
                } else {
                    throw new IllegalStateException("Node has been removed");
                }
            }
        }

        /**
         * Left empty because sync is overridden to reload the whole file.
         */
        protected void syncSpi() {
        }
    }

    /**
     * Loads an existing file or starts an empty tree under rootTag; a file that fails to parse or
     * to validate is set aside by handleBadXmlFile, leaving an empty tree.
     */
    public XmlPreferencesFactory(File _file, String rootTag, String _idAttributeName) throws IOException, SecurityException {
        idAttributeName = _idAttributeName;
        nodeKeyMarker = Character.toString(separator) + idAttributeName + separator;
        // createNewFile returns true only when it had to create the file, which marks the root as
        // new.
        boolean newRoot = _file.createNewFile(); // file does not exist
        file = _file;
        if (newRoot) {
            document = new Document(new Element(rootTag));
        } else {
            try {    
                try (InputStream is = new FileInputStream(file)) { // file now exists
                    document = newBuilder().build(is);
                }
                // A wrong root tag or duplicate siblings are handled like unparsable XML, once the
                // stream is closed.
                if (!document.getRootElement().getName().equals(rootTag) || !isValidStructure(document.getRootElement())) {
                    log.warning("XMLPreferencesFactory.constructor: illegal XML in file " + file);
                    handleBadXmlFile(rootTag);
                    newRoot = true;
                }
            } catch (JDOMException x) {
                log.warning("XMLPreferencesFactory.constructor: illegal XML in file " + file + " : " + x);
                handleBadXmlFile(rootTag);
                newRoot = true;
            }
        }
        // newRoot is true both for a fresh file and for a replaced bad one.
        rootPreferences = new XmlNode(null, "", document.getRootElement(), newRoot);
        // The timer thread is a daemon, so it won't keep the JVM alive; the shutdown hook below
        // covers any write still pending.
        flushTimer = new Timer(flushTimerName, true);
        Runtime.getRuntime().addShutdownHook(
            new Thread("ShutdownXMLPreferences " + _file) {
                public void run() {
                    flushRoot();
                }
            }
        );
    }

    /**
     * Renames the file to the next numbered backup, or deletes it if there is no backup name or
     * the rename fails, then creates an empty file and an empty tree.
     */
    private void handleBadXmlFile(String rootTag) throws IOException, SecurityException {
        File backup = nextBackupFile(file);
        boolean success = false;
        if (backup != null) success = file.renameTo(backup);
        if (success) {
            log.warning("XMLPreferencesFactory.handleBadXmlFile: renaming illegal XML preferences file " +
                    file + " to " + backup);
        } else {
            log.warning("XMLPreferencesFactory.handleBadXmlFile: renaming illegal XML preferences file " +
                    file + " failed, deleting instead");
            file.delete();
        }
        file.createNewFile(); // file no longer exists
        document = new Document(new Element(rootTag));
    }

    /**
     * Called from the shutdown hook, which cannot throw, so a failed write is only logged.
     */
    private void flushRoot() {
        try {
            rootPreferences.flush();
        } catch (BackingStoreException x) {
			Debugger.logWarning(log, "XMLPreferencesFactory.shutdown()", ServerResource.filePreferencesErrorFlush, x.getLocalizedMessage());
        }
    }

    /**
     * The flag lets only one task be pending at a time. It is cleared before the flush, so a
     * change made during or after it, or after a failed flush, schedules another.
     */
    private void markDirty() {
        synchronized (treeLock) {
            if (!flushScheduled) {
                flushScheduled = true;
                flushTimer.schedule(new TimerTask() {
                    public void run() {
                        try {
                            synchronized (treeLock) {
                                flushScheduled = false;
                            }
                            rootPreferences.flush();
                        } catch (BackingStoreException x) {
							Debugger.logWarning(log, "XMLPreferencesFactory.markDirty()", ServerResource.filePreferencesErrorFlush,  x.getLocalizedMessage());
                        }
                    }
                }, flushDelay);
            }
        }
    }
    
    // checks that sibling elements are unique by name or id; strips slashes from id attributes
    private boolean isValidStructure(Element element) {
        // Walks the tree depth-first and stops at the first duplicate among siblings; ids are
        // rewritten in place on the way, even when the check fails later.
        boolean result = true;
        HashSet<String> childElements = new HashSet<String>();
        HashSet<String> childKeys = new HashSet<String>();
        Iterator<Element> i = element.getChildren().iterator();
        while (result && i.hasNext()) {
            Element child = i.next();
            String name = child.getName();
            String key = child.getAttributeValue(idAttributeName);
            String id = null;
            // Siblings without an id must have distinct element names. Siblings with an id must
            // have distinct name and id pairs.
            if (key == null) {
                id = key;
            } else {
                id = slashPattern.matcher(key).replaceAll("");
                // Slashes are removed because preference node names can't contain '/', so the id
                // a/b becomes ab.
                child.setAttribute(new Attribute(idAttributeName, id, Attribute.ID_TYPE));
            }
            // With marker "#id#", two host children with ids a1 and a2 give the keys host#id#a1
            // and host#id#a2 and pass, while two host children without ids fail.
            if ((id == null && childElements.contains(name)) || (id != null && childKeys.contains(name + nodeKeyMarker + id))) {
                result = false;
            } else {
                childElements.add(name);
                if (id != null) childKeys.add(name + nodeKeyMarker + id);
                if (!isValidStructure(child)) result = false;
            }
        }
        return result;
    }

    /**
     * Creates a factory on /elbeniaPrefs.xml with root tag systemRoot and id attribute id, and
     * keeps only its root node.
     */
    public Preferences systemRoot() {
        if (systemRootPrefs == null) {
            File file = new File("/elbeniaPrefs.xml");
            try {
                systemRootPrefs = new XmlPreferencesFactory(file, "systemRoot", "id").getRootPreferences();
            } catch (Exception x) {
				Debugger.logWarning(log, "XMLPreferencesFactory.systemRoot()", ServerResource.filePreferencesErrorCreate, x.getLocalizedMessage());
            }
        }
        return systemRootPrefs;
    }

    /**
     * Same as systemRoot, but the file is elbeniaPrefs.xml in the user's home directory and the
     * root tag is userRoot.
     */
    public Preferences userRoot() {
        if (userRootPrefs == null) {
            File file = new File(System.getProperty("user.home"), "elbeniaPrefs.xml");
            try {
                userRootPrefs = new XmlPreferencesFactory(file, "userRoot", "id").getRootPreferences();
            } catch (Exception x) {
				Debugger.logWarning(log, "XMLPreferencesFactory.userRoot()", ServerResource.filePreferencesErrorCreate, x.getLocalizedMessage());
            }
        }
        return userRootPrefs;
    }

    public Preferences getRootPreferences() {
        return rootPreferences;
    }

    public String getNodeKeyMarker() {
        return nodeKeyMarker;
    }

    /**
     * Copies only the keys, not the child nodes. With an id, the new key is idAttributeValue +
     * marker + old name, so childSpi makes an element named idAttributeValue whose id is the old
     * name.
     */
    public synchronized Preferences copyNode(Preferences oldNode, Preferences newParent, String idAttributeValue) throws BackingStoreException {
        String[] keys = oldNode.keys();
        Preferences result = newParent.node(idAttributeValue == null ? oldNode.name() :
            (idAttributeValue + nodeKeyMarker + oldNode.name()));
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            String value = oldNode.get(key, null);
            if (value != null) result.put(key, value);
        }
        return result;
    }

    public synchronized void updatePreferences(InputStream is, String root) 
            throws JDOMException, IOException, IllegalNodeException, BackingStoreException {
        // Parses the whole stream before anything is checked, so a parse error leaves the current
        // tree as it was.
        Document doc = newBuilder().build(is);
        // Both the new root and the current root must carry the expected tag, and the new tree
        // must have unique siblings.
        if (!(doc.getRootElement().getName().equals(root) &&
                document.getRootElement().getName().equals(root)
                && isValidStructure(doc.getRootElement()))) {
            throw new IllegalNodeException("XMLPreferencesFactory", "updatePreferences", doc.getRootElement().getQualifiedName(),
                    "illegal XMLPreference file");
        }
        // Nodes are rebound before the document is swapped and the result written, so flush writes
        // the tree the nodes now point to.
        updateNode(rootPreferences, doc.getRootElement());
        document = doc;
        rootPreferences.flush();
    }


    /**
     * Points the node at element, copies changed attributes into it, recurses into children found
     * in both, and removes cached children that the element no longer has.
     */
    private synchronized void updateNode(Preferences node, Element element) {
        XmlNode xNode = (XmlNode) node;
        // Rebinding first makes childrenNames below list the new element's children together with
        // the children already cached.
        xNode.element = element;
        Iterator i = element.getAttributes().iterator();
        while (i.hasNext()) {
            Attribute at = (Attribute) i.next();
            String name = at.getName();
            if (!idAttributeName.equals(name)) {
                String value = at.getValue();
                String existing = node.get(name, value);
                // put runs only when the node reports a different value, so unchanged keys trigger
                // no listener and no write.
                if ((existing == null && value != null) || (existing != null && !existing.equals(value))) {                
                    node.put(name, value);
                }
            }
        }
        HashSet<String> elementSet = new HashSet<String>();
        i = element.getChildren().iterator();
        while (i.hasNext()) {
            elementSet.add(nodeKeyOf((Element) i.next()));
        }
        HashSet<String> nodeSet = new HashSet<String>();
        try {
            nodeSet.addAll(Arrays.asList(node.childrenNames()));
        } catch (BackingStoreException x) {
			Debugger.logWarning(log, "XMLPreferencesFactory.updatePreferences(Preferences,Element)", ServerResource.filePreferencesErrorUpdate, x.getLocalizedMessage());
            Iterator<String> j = elementSet.iterator();
            while (j.hasNext()) {
                element.removeChildren(j.next());
            }
        }
        i = nodeSet.iterator();
        while (i.hasNext()) {
            String nextName = (String) i.next();
            // A name found in both sets is matched to the element with the same node key and
            // updated recursively.
            if (elementSet.contains(nextName)) {
                Element child = null;
                for (Element c : element.getChildren(getElementName(nextName))) {
                    if (nodeKeyOf(c).equals(nextName)) child = c;
                }
                updateNode(node.node(nextName), child);
            } else {
                // A cached child missing from the new element is removed; if removal fails, its
                // old element is attached to the new tree so that it is kept.
                try {
                    node.node(nextName).removeNode();
                } catch (BackingStoreException x) {
					Debugger.logWarning(log, "XMLPreferencesFactory.updatePreferences(Preferences,Element)", ServerResource.filePreferencesErrorUpdate, x.getLocalizedMessage());
                    element.addContent(((XmlNode)node.node(nextName)).element);
                }
            }
        }
    }

    /**
     * Gives the part before the marker, so "host#id#a1" yields host and "host" stays host.
     */
    private final String getElementName(String nodeKey) {
        String result;
        int x = nodeKey.indexOf(nodeKeyMarker);
        result = (x== -1) ? nodeKey : nodeKey.substring(0, x);
        return result;
    }

    /**
     * Gives the part after the marker, so "host#id#a1" yields a1; it returns null when there is no
     * marker.
     */
    private final String extractNodeId(String nodeKey) {
        String result = null;
        int x = nodeKey.indexOf(nodeKeyMarker);
        if (x!= -1) result = nodeKey.substring(x + nodeKeyMarker.length());
        return result;
    }

    /**
     * Shows the id when the key has one, otherwise the whole key.
     */
    public final String displayName(String nodeKey) {
        String result;
        String id = extractNodeId(nodeKey);
        result = (id == null) ? nodeKey : id;
        return result;
    }

    /**
     * The inverse of getElementName and extractNodeId: the element host with id a1 gives
     * "host#id#a1", and one without an id gives just "host".
     */
    private final String nodeKeyOf(Element element) {
        String id = element.getAttributeValue(idAttributeName);
        String name = element.getName();
        return name + ((id == null) ? "" : (nodeKeyMarker + id));
    }

}
