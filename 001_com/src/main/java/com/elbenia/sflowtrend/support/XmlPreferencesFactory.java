/*
 * Backs java.util.prefs trees with one XML file held as a JDOM document: each node is an element,
 * each key is an attribute, and a child whose element has the id attribute is named element name +
 * idMarker + id value, so same-named siblings stay apart. The constructor loads or creates the
 * file, and a file that fails to parse or validate is moved to a numbered backup before starting
 * empty. Each edit changes the document under treeLock and calls markDirty, which schedules one
 * delayed write of the whole document on a daemon timer; a shutdown hook writes it again.
 * updatePreferences and sync swap in a parsed document and reconcile the live nodes with syncNode.
 */
package com.elbenia.sflowtrend.support;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.ServerResource;

import java.io.File;
import java.io.FileInputStream;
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
 * Reimplementation of XMLPrferencesFactory to allow specification of rootNode type and
 * unique ID attribute in XML.
 *
 *
 */
public class XmlPreferencesFactory implements PreferencesFactory {
    private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.util");
    /**
     * Static, so these roots are shared by every factory in the JVM and built lazily by systemRoot
     * and userRoot.
     */
    private static Preferences userRootInstance = null;
    private static Preferences systemRootInstance = null;

    /**
     * Wraps the id attribute name to form idMarker; with "id" the marker is "#id#".
     */
    private static final char idSeparator = '#';
    private static final String FLUSH_TIMER_NAME = "flushTaskTimer";

    /**
     * A first change is written about 30 seconds later.
     */
    private static final int FLUSH_DELAY_MS = 30000;

    /**
     * Node over the document's root element; syncNode later repoints its element when a new
     * document is swapped in.
     */
    private Preferences root = null;

    private File file = null;
    private org.jdom2.Document document = null;

    private final String idMarker;
    private final String idAttribute;

    private Timer flushTimer;
    /**
     * Guarded by treeLock; true while a write is scheduled and has not yet started.
     */
    private boolean dirty = false;
    private final Object treeLock = new Object();

    private static final Pattern SLASH_PATTERN = Pattern.compile("/");


    /**
     * Picks the name after the highest numeric suffix: with prefs.xml.1 and prefs.xml.3 present it
     * returns prefs.xml.4, names such as prefs.xml.bak are skipped, and with no match it returns
     * prefs.xml.1. Returns null when the file has no parent, which makes the caller delete
     * instead.
     */
    private static File nextBackupFile( File file ) {
        final File parent = file.getParentFile();
        final String BASE = file.getName() + ".";
        if (parent == null)
            return null;

        File[] match = parent.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith(BASE);
            }
        });

        int max = 0;
        for (File f : match) {
            try {
                String name = f.getName();
                max = Math.max(max, Integer.parseInt(name.substring(BASE.length(), name.length())));
            } catch (NumberFormatException nfe) { /* ignore the non-conforming name */ }
        }

        return new File(parent, BASE + (max+1));
    }

    /**
     * createNewFile returns true only if the file did not exist; then a fresh document with the
     * given root element is used, otherwise the file is parsed and checked.
     */
    public XmlPreferencesFactory(final File file,
                                 final String rootNodeName,
                                 final String idAttrName) throws IOException, SecurityException
    {

        idAttribute = idAttrName;
        // With idAttrName "id" this gives "#id#", the marker used in every node key.
        idMarker = idSeparator + idAttribute + idSeparator;

        // Create document for new file.
        boolean newTree = file.createNewFile();
        {
            this.file = file;
            if (newTree)
                document = new Document(new Element(rootNodeName));
            else {
                boolean badTree = false;
                try (FileInputStream fis = new FileInputStream(this.file)) {
                    document = new SAXBuilder().build(fis);
                    // The root name must match, and isValidTree also rewrites the ids of the
                    // parsed document in place.
                    if (!document.getRootElement().getName().equals(rootNodeName) || !isValidTree(document.getRootElement())) {
                        LOG.warning("XMLPreferencesFactory.constructor: illegal XML in file " + this.file);
                        badTree = true;
                    }
                } catch (JDOMException jdome) {
                    LOG.warning("XMLPreferencesFactory.constructor: illegal XML in file " + this.file + " : " + jdome);
                    badTree = true;
                }
                // The stream is closed before the bad file is renamed or deleted.
                if (badTree) {
                    handleBadXmlFile(rootNodeName);
                    // The replaced tree counts as new, so the root node is flagged as new.
                    newTree = true;
                }
            }
        }
        // AbstractPreferences requires a null parent and empty name for a root node.
        root = new XmlNodePreferences(null, "", document.getRootElement(), newTree);
        // A daemon timer does not keep the JVM alive, so the shutdown hook writes anything still
        // pending.
        flushTimer = new Timer(FLUSH_TIMER_NAME, true);
        // flush up if JVM exit.
        ( Runtime.getRuntime()).addShutdownHook(
                new Thread("ShutdownXMLPreferences " + file) {
                    public void run() {
                        flushOnShutdown();
                    }
                });

    }

    /**
     * Keeps the bad file as a numbered backup if it can be renamed, else deletes it, then
     * recreates an empty file and a document holding only the root element.
     */
    private void handleBadXmlFile( String rootNodeName) throws IOException, SecurityException {
        File backupFile = nextBackupFile( file);
        boolean renamed = false;
        if (backupFile != null)
            renamed = file.renameTo(backupFile);
        if (renamed)
            LOG.warning("XMLPreferencesFactory.handleBadXmlFile: renaming illegal XML preferences file " + file + " to " + backupFile);
        else {
            LOG.warning("XMLPreferencesFactory.handleBadXmlFile: renaming illegal XML preferences file " + file + " failed, deleting instead");
            file.delete();
        }
        file.createNewFile();
        document = new Document(new Element(rootNodeName));
    }


    /**
     * Writes the current document whatever the dirty flag says; failures are logged, not thrown.
     */
    private void flushOnShutdown() {
        try {
            root.flush();
        } catch (BackingStoreException bse) {
            Debugger.logWarning(LOG,
                    "XMLPreferencesFactory.shutdown()",
                    ServerResource.filePreferencesErrorFlush,
                    bse.getLocalizedMessage());
        }
    }

    /**
     * Only the first change schedules a flush, and later changes ride on it. Dirty is cleared
     * before the write, so a change made during or after it, or after a failed write, schedules
     * another.
     */
    private void markDirty() {
        synchronized (treeLock) {
            if (!dirty) {
                dirty = true;
                // Runs on the timer thread; root.flush takes treeLock, so it waits for any edit in
                // progress.
                flushTimer.schedule(
                        new TimerTask() {
                            public void run() {
                                try {
                                    synchronized (treeLock) {
                                        dirty = false;
                                    }
                                    root.flush();
                                } catch (BackingStoreException bse) {
                                    Debugger.logWarning(LOG,
                                            "XMLPreferencesFactory.markDirty()",
                                            ServerResource.filePreferencesErrorFlush,
                                            bse.getLocalizedMessage());
                                }
                            }
                        },
                        FLUSH_DELAY_MS);
            }
        }
    }

    /**
     * Sibling elements must have unique names when they lack an id, and unique ids among same-named
     * siblings when they have one. This also rewrites every id attribute in place, removing '/' (a Preferences path
     * separator) and giving it ID type.
     */
    private boolean isValidTree(Element rootElement) {
        // Fresh sets in each call, so uniqueness is checked only among siblings of one parent.
        HashSet<String> names = new HashSet<String>();
        HashSet<String> ids = new HashSet<String>();

        for (Element element : rootElement.getChildren()) {
                String name = element.getName();
                String idVal = element.getAttributeValue(idAttribute);
                if (idVal != null) {
                    // Example: ids "a" and "a/" both become "a", so two host elements with them
                    // collide as "host#id#a".
                    idVal = SLASH_PATTERN.matcher(idVal).replaceAll("");
                    element.setAttribute(new Attribute(idAttribute, idVal, Attribute.ID_TYPE));
                }

                // Id-less names and ids are in separate sets, so a host element with no id and one
                // with id "a" may coexist.
                if ((idVal == null && names.contains(name)) || (idVal != null && ids.contains(name + idMarker + idVal)))
                    return false;
                if (idVal == null)
                    names.add(name);
                else
                    // Ids are recorded together with the element name, as node keys are.
                    ids.add(name + idMarker + idVal);
                if (!isValidTree(element))
                    return false;
        }
        return true;
    }

    /**
     * Fixed file at the filesystem root with root element "systemRoot"; on failure it logs and
     * returns null, and the next call tries again.
     */
    public Preferences systemRoot() {
        if (systemRootInstance == null) {
            File f = new File("/elbeniaPrefs.xml");
            try {
                systemRootInstance = new XmlPreferencesFactory(f, "systemRoot", "id").getRoot();
            } catch (Exception e) {
                Debugger.logWarning(LOG,
                        "XMLPreferencesFactory.systemRoot()",
                        ServerResource.filePreferencesErrorCreate,
                        e.getLocalizedMessage());
            }
        }
        return systemRootInstance;
    }

    public Preferences userRoot() {
        if (userRootInstance == null) {
            // Per-user file in the home directory with root element "userRoot".
            File f = new File(System.getProperty("user.home"), "elbeniaPrefs.xml");
            try {
                userRootInstance = new XmlPreferencesFactory(f, "userRoot", "id").getRoot();
            } catch (Exception e) {
                Debugger.logWarning(LOG,
                        "XMLPreferencesFactory.userRoot()",
                        ServerResource.filePreferencesErrorCreate,
                        e.getLocalizedMessage());
            }
        }
        return userRootInstance;
    }

    public Preferences getRoot() {
        return root;
    }

    public String getIdMarker() {
        return idMarker;
    }

    /**
     * Gets or creates a child of parent named after source, or prefix + idMarker + source name;
     * prefix "host", name "a" and marker "#id#" give "host#id#a", which childSpi turns into a host
     * element with id "a". Only source's own keys are copied, not its children, and keys whose
     * value reads as null are skipped.
     */
    public synchronized Preferences copyPreferences( Preferences source, Preferences parent, String prefix) throws BackingStoreException {
        String[] keys = source.keys();
        Preferences newRoot = parent.node((prefix == null) ? source.name() : prefix + idMarker + source.name());
        for (String key : keys) {
            String val = source.get(key, null);
            if (val != null)
                newRoot.put(key, val);
        }
        return newRoot;
    }

    /**
     * Updates contents of the Preferences tree rooted at preferences with the XML tree in the file
     * indicated by is.
     * @param is
     * @throws JDOMException
     * @throws IOException
     */
    public synchronized void updatePreferences(InputStream is, String rootElementName)
            throws JDOMException, IOException, IllegalNodeException, BackingStoreException
    {
        Document update = new SAXBuilder().build(is);
            // throws JDOMException

        if (!update.getRootElement().getName().equals(rootElementName) ||
                !document.getRootElement().getName().equals(rootElementName) ||
                !isValidTree(update.getRootElement()))
        {
            // Both the update and the current document must have the expected root name, and
            // isValidTree also normalises the update's ids.
            throw new IllegalNodeException("XMLPreferencesFactory", "updatePreferences",
                    update.getRootElement().getQualifiedName(), "illegal XMLPreference file");
        }

        // Nodes are repointed at the update's elements before the swap, so the write below sees
        // the same tree the nodes edit.
        syncNode(root, update.getRootElement());
        synchronized (treeLock) {
            document = update;
        }
        // Writes the new document at once instead of waiting for the timer.
        root.flush();  // can throw BackingStoreException
    }

    /**
     * Points each live node at the matching element of the new tree, so later gets and puts act on
     * the new document, and removes nodes whose key no longer appears.
     */
    private synchronized void syncNode(Preferences parent, Element nuElement) {

        ((XmlNodePreferences) parent).element = nuElement;

        List<Attribute> attributes = nuElement.getAttributes();
        for (Attribute  attribute : attributes) {
            String attrName = attribute.getName();

            // The id attribute is part of the node's name, not one of its keys.
            if (!idAttribute.equals(attrName)) {
                String newVal = attribute.getValue();
                String oldVal = parent.get(attrName, newVal);
                if ((oldVal == null && newVal != null) ||
                        (oldVal != null && !oldVal.equals(newVal)))
                {
                    parent.put(attrName, newVal);
                }
            }
        }

        // Keys are built as childrenNames returns them, so the two sets compare directly.
        HashSet<String> nuNodes = new HashSet<String>();
        for (Element elt : nuElement.getChildren()) {
            String key = getNodeKey(elt);
            nuNodes.add(key);
        }

        HashSet<String> oldNodes = new HashSet<String>();

        try {
            // If this fails, oldNodes stays empty and the loop below visits no node.
            oldNodes.addAll(Arrays.asList(parent.childrenNames()));
        } catch (BackingStoreException bse) {
            Debugger.logWarning(LOG,
                    "XMLPreferencesFactory.updatePreferences(Preferences,Element)",
                    ServerResource.filePreferencesErrorUpdate,
                    bse.getLocalizedMessage());
            for (String key : nuNodes) {
                nuElement.removeChildren(key);
            }
        }

        for (String key : oldNodes) {
            if (nuNodes.contains(key)) {
                Preferences child = parent.node(key);
                // Drops the id part, since getChildren matches on element name only.
                String elementName = getNodeName( key);
                // The element is matched by its full key, so siblings that share a name and differ
                // only by id each get their own element.
                Element childElt = null;
                for (Element elt : nuElement.getChildren(elementName)) {
                    if (getNodeKey(elt).equals(key)) {
                        childElt = elt;
                        break;
                    }
                }
                syncNode(child, childElt);
            } else {
                try {
                  parent.node(key).removeNode();
                } catch (BackingStoreException bse) {
                    Debugger.logWarning(LOG,
                            "XMLPreferencesFactory.updatePreferences(Preferences,Element)",
                            ServerResource.filePreferencesErrorUpdate,
                            bse.getLocalizedMessage());
                    // When removal fails, the node's old element is appended to the new tree.
                    XmlNodePreferences xmlChild = (XmlNodePreferences) parent.node(key);
                    nuElement.addContent(xmlChild.element);
                }
            }
        }
    }
    /**
     * "host#id#a" gives "host"; a key with no marker is returned whole.
     */
    private final String getNodeName(String key) {
        int pos = key.indexOf(idMarker);
        return (pos == -1) ? key : key.substring(0, pos);
    }

    /**
     * "host#id#a" gives "a"; null when the key has no marker.
     */
    private final String getIdValue( String key) {
        int pos = key.indexOf(idMarker);
        return (pos == -1) ? null : key.substring(pos + idMarker.length());
    }


    /**
     * Gives the id value when the key has one, else the whole key.
     */
    public final String stripIdValue( String key) {
        String idVal = getIdValue(key);
        return (idVal == null) ? key : idVal;
    }

    /**
     * A host element with id "a" gives "host#id#a"; the inverse of getNodeName and getIdValue.
     */
    private final String getNodeKey( Element elt) {
        String idValue = elt.getAttributeValue(idAttribute);
        return elt.getName() + ((idValue == null) ? "" : idMarker + idValue);
    }


    /**
     * Each node wraps one element: its keys are the element's attributes other than the id, and
     * its children are its child elements, named by getNodeKey. Caching and node locking come from
     * AbstractPreferences.
     */
    private class XmlNodePreferences extends AbstractPreferences {
        private Element element;

        /**
         * Creates a preference node with given parent and name.
         * @param parent the parent
         * @param _name  the name of this node.
         */
        protected XmlNodePreferences(AbstractPreferences parent, String _name, Element elt, boolean newNode) {
            super(parent, _name);
            element = elt;
            // newNode is the AbstractPreferences field that reports whether the node was just
            // created.
            if (newNode)
                this.newNode = true;
        }

        @Override
        protected AbstractPreferences childSpi(String name) {

            // Called by AbstractPreferences for an uncached child: the element is found by full
            // key, or else created, with an id attribute when the name holds the marker
            // ("host#id#a" gives a host element with id "a"), appended and marked dirty.
            String eltName = getNodeName(name);
            Element elt = null;
            // find child with matching key;
            for (Object o : element.getChildren(eltName)) {
                if (getNodeKey((Element) o).equals(name)) {
                    elt = (Element) o;
                    break;
                }
            }
            boolean newNode = false;
            if (elt == null) {
                elt = new Element(eltName);
                String idValue = getIdValue(name);
                if (!eltName.equals(name) && idValue != null) {
                    elt.setAttribute(new Attribute(idAttribute, idValue, Attribute.ID_TYPE));
                }
                synchronized (treeLock) {
                    element.addContent(elt);
                }
                newNode = true;
                XmlPreferencesFactory.this.markDirty();
            }
            return new XmlNodePreferences(this, name, elt, newNode);
        }


        @Override
        protected String[] childrenNamesSpi() {
            // Names come from the elements, so children read from the file are listed even before
            // their nodes are built.
            List<Element> children = element.getChildren();
            Object[] foo = children.toArray();
            String[] childNames = new String[foo.length];
            for (int i = 0; i < foo.length; i++) {
                childNames[i] = getNodeKey((Element) foo[i]);
            }
            return childNames;
        }

        /**
         * Overrides AbstractPreferences.flush so a call on any node writes the whole document
         * once, pretty-printed, replacing the file; it leaves the dirty flag as it is.
         */
        public void flush() throws BackingStoreException {
            // This holds the tree lock, which every change to the tree also takes.
            synchronized (treeLock) {
                try (OutputStream bo = new java.io.FileOutputStream(file)) {
                    new XMLOutputter(Format.getPrettyFormat()).output(document, bo);
                } catch (java.io.FileNotFoundException e) {
                    // Both kinds of I/O failure become a BackingStoreException carrying only the
                    // message.
                    throw new BackingStoreException(e.getLocalizedMessage());
                } catch (java.io.IOException e1) {
                    throw new BackingStoreException(e1.getLocalizedMessage());
                }
            }
        }

        @Override
        protected void flushSpi() {
            // not used
        }

        @Override
        protected String getSpi(String key) {
            // Null when the attribute is absent, so AbstractPreferences.get returns the caller's
            // default.
            return element.getAttributeValue(key);
        }

        @Override
        protected String[] keysSpi() {
            // Leaves out the id attribute, which belongs to the node's name.
            Object[] foo = element.getAttributes().toArray();
            ArrayList<String> keyList = new ArrayList<String>(foo.length);
            for (int i = 0; i < foo.length; i++) {
                String attrName = ((Attribute) foo[i]).getName();
                if (!idAttribute.equals(attrName))
                    keyList.add( attrName);
            }
            return keyList.toArray(new String[keyList.size()]);
        }

        @Override
        protected void putSpi(String key, String value) {
            synchronized (treeLock) {
                element.setAttribute(key, value);
            }
            XmlPreferencesFactory.this.markDirty();
        }

        @Override
        protected void removeNodeSpi() {
            // Detaches this element from its parent's element; AbstractPreferences removes
            // descendants before calling this.
            XmlNodePreferences parent = (XmlNodePreferences) parent();
            synchronized (treeLock) {
                parent.element.removeContent(element);
            }
            XmlPreferencesFactory.this.markDirty();
        }

        @Override
        protected void removeSpi(String key) {
            synchronized (treeLock) {
                element.removeAttribute(key);
            }
            XmlPreferencesFactory.this.markDirty();
        }

        @Override
        protected void syncSpi() {
            // not used.
        }

        /**
         * Rereads the file and reconciles the live tree through updatePreferences with the current
         * root name; any failure, including bad XML, becomes a BackingStoreException.
         */
        public void sync() throws BackingStoreException {
            synchronized (document) {
                if (isRemoved())
                    throw new IllegalStateException("Node has been removed");
                try (FileInputStream fis = new FileInputStream(file)) {
                    updatePreferences(fis, document.getRootElement().getName());
                } catch (Exception e) {
                    throw new BackingStoreException(e.getLocalizedMessage());
                }
            }
        }
    }


}
