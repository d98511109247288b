package com.elbenia.sflowtrend.ui.tabstate;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.ui.layout.PreferencesTreeNode;

import java.util.ArrayList;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * This model is to allow us to configure the bookmark tree.
 * 
 *
 */
public class BookmarkTreeModel extends DefaultTreeModel {

    private static final long serialVersionUID = 1L;

    // preference entry used to contain the version os the bookmark tree data
    private static final String VERSION_KEY = "version";

    // current version
    private static final int VERSION = 1;

    private final String leafPrefix;
    private final String folderPrefix;
    
    // used for initial startup..
    private int version = 0;

    /**
     * Create the tree model for the bookmark system. Please note that we either
     *  reuse an existing preferences for for this tree. We don't create a child
     * node in the preferences tree.
     */
    public BookmarkTreeModel(Preferences prefs, String folderPrefix, String leafPrefix) throws BackingStoreException {
        super(null);
        // 0 means the prefs hold the old unversioned format, or nothing yet.
        this.version = prefs.getInt(VERSION_KEY, 0);
        this.leafPrefix = leafPrefix == null ? "" : leafPrefix;
        this.folderPrefix = folderPrefix == null ? "" : folderPrefix;

        // this will read the object data from the preferences
        TabState.TabStateLoader stateLoader = new TabState.TabStateLoader(this.version, VERSION);
        // The loader is given the stored and current versions so that nodes in the old format are
        // converted as they load.
        this.setRoot(new PreferencesTreeNode(prefs, stateLoader));

        // the preference tree is constructed on demand
        // - create the children now - so we have our entries...
        // - this causes all the internal state parameters to be loaded from the system
        ((PreferencesTreeNode)this.root).loadChildren(stateLoader);
        if (this.version == 0) {
            // we have now loaded the old format - upgrade the version
            this.version = VERSION;
            prefs.putInt(VERSION_KEY, this.version);
        }
        // The tree always has at least one folder, so there is somewhere to put bookmarks.
        if (this.root.getChildCount() == 0) {
            // we need a place for the data is no folders..
            this.addFolder((MutableTreeNode) this.root,Localisation.getText("bookmarks.unsorted"));
        }
    }
    
    /**
     * Create a tree model for the bookmark system that has no prefixes.
     */
    public BookmarkTreeModel(Preferences prefs) throws BackingStoreException {
        this(prefs, null, null);
    }

    /**
     * Insert a new leaf node.
     */
    public PreferencesTreeNode addLeaf(MutableTreeNode parent, TabState st, String name) {
        // The stored name carries the leaf prefix; labels shown to the user have it stripped.
        PreferencesTreeNode node = new PreferencesTreeNode(st, this.leafPrefix + name);
        // child added as last node...
        this.insertNodeInto(node, parent, parent.getChildCount());
        return node;
    }

    /**
     * Insert a new folder node.
     */
    public PreferencesTreeNode addFolder(MutableTreeNode parent,  String name) {
        PreferencesTreeNode folder = new PreferencesTreeNode(null, this.folderPrefix + name);
        // child added as last node...
        this.insertNodeInto(folder, parent, parent.getChildCount());
        return folder;
    }

    /**
     * Move the specified node/index to the correct parent and index. The 
     * parent can be the root if this is set.
     */
    public void moveNode(MutableTreeNode node, MutableTreeNode newParent, int index) {
        if (node == null || newParent == null) {
            // no change
            return;
        }

        MutableTreeNode profileParent = (MutableTreeNode) node.getParent();
        // In a move within the same parent, removal shifts later siblings up; moving from index 1
        // to index 4 inserts at index 3.
        if (profileParent == newParent) {
            // simple case
            if (index > profileParent.getIndex(node)) {
                index--; // going to remove this first
            }
            this.removeNodeFromParent(node);
            this.insertNodeInto(node, newParent, index);
        } else {
            // more complex. See if a rename is necessary.
            String name = getLabel(node);
            // Moving to another parent may clash with a sibling's label, so a unique label is
            // chosen before insertion.
            String suggestedName = this.uniqueLabel(name, node.getAllowsChildren(), newParent);

            // hide the node - shuffle preferences.
            this.removeNodeFromParent(node);

            if (!name.equals(suggestedName)) {
                // need to rename the profile.
                String prefixedName;
                if (node.getAllowsChildren()) {
                    // is a folder...
                    prefixedName = this.folderPrefix + suggestedName;
                } else {
                    // is a leaf
                    prefixedName = this.leafPrefix + suggestedName;
                }
                ((PreferencesTreeNode) node).setName(prefixedName);
            }
            this.insertNodeInto(node, newParent, index);
            this.nodeChanged(node);
        }
    }

    /**
     * Remove a prefix if necessary. 
     */
    private String stripPrefix(String name) 
    {
        // The folder prefix is tested first; if one prefix starts with the other, the longer
        // prefix should be the folder prefix.
        if (name.startsWith(this.folderPrefix)) {
            return name.substring(this.folderPrefix.length());
        }
        if (name.startsWith(this.leafPrefix)) {
            return name.substring(this.leafPrefix.length());
        }

        return name;
    }

    /**
     * @return the Label for the node (but not the toString() value)
     */
    public String getLabel(MutableTreeNode node) {
        if (node instanceof PreferencesTreeNode) {
            return this.stripPrefix(((PreferencesTreeNode) node).getName());
        } else {
            // no need to include warning - as this is just fallback.
            return node.toString();
        }
    }

    /**
     * @return index of child the name specified.
     */
    public int indexOfLabel(MutableTreeNode node, String name) {
        int count = node.getChildCount();
        for (int index = 0; index < count; ++index) {
            TreeNode child = node.getChildAt(index);
            String childPrefName;
            if (child instanceof PreferencesTreeNode) {
                childPrefName = ((PreferencesTreeNode) child).getName();
            } else {
                // Shouldn't happen - but fallback code.
                childPrefName = child.toString();
            }
            String childName = this.stripPrefix(childPrefName);
            if (childName.equals(name)) {
                return index;
            }
        }
        return -1;
    }
    
    

    // the maximum length of node name is 80..
    public int maxLabelLength(boolean isFolder) {
       // The label and its prefix together are at most 80 characters; a 3-character leaf prefix
       // leaves 77.
       return 80 - (isFolder ? folderPrefix.length() : leafPrefix.length());
    }
    
    /**
     * Check to see if this is a valid folder name.
     * 
     * @param node presumably a folder node...
     * @param name entered name.
     * @return is the name acceptable for this node (strip prefix always)
     */
    public boolean isValidName(MutableTreeNode node, String name) 
    {
        // The rules are: not null, within the length limit, no '/', and either unchanged or not
        // used by any sibling.
        return  (name != null) &&
               (name.length() <= this.maxLabelLength(node.getAllowsChildren())) &&
               (name.indexOf('/') == -1) &&
                // the name is unchanged
               (name.equals(this.stripPrefix(node.toString())) ||
                        // check for conflicts with other nodes
               (indexOfLabel((MutableTreeNode)node.getParent(), name) == -1));
    }

    /**
     * Generate a unique folder name for the specified node.
     */
    public String uniqueLabel(String name, boolean isFolder, MutableTreeNode parent) 
    {
        int maxLabelLength = this.maxLabelLength(isFolder);
        int cnt = parent.getChildCount();
        String result = name;
        // The name is cut to the length limit before any suffix is added.
        if (result.length() > maxLabelLength) {
            result = result.substring(0, maxLabelLength);
        }
        int component = 1;
        // collect the labels of the existing children
        ArrayList<String> childLabels = new ArrayList<String>(cnt);
        for (int index = 0; index < cnt; ++index) {
            PreferencesTreeNode prefNode = (PreferencesTreeNode) parent.getChildAt(index);
            childLabels.add(this.stripPrefix(prefNode.getName()));
        }

        // attempt to create a nice description.
        boolean conflict;
        String toCompare = result;
        do {
            conflict = false;
            for (String childLabel : childLabels) {
                if (childLabel.equals(toCompare)) {
                    // our candidate is already taken - try the next suffix
                    conflict = true;
                    // Clashing candidates go "name", "name (2)", "name (3)" and so on.
                    component++;
                    String suffix = " (" + component + ')';
                    int suffixLength = suffix.length();
                    // If the suffix would not fit, the base is shortened by the suffix length and
                    // counting starts again; the loop then tries the shorter bare name.
                    if (result.length() + suffixLength > maxLabelLength) {
                        // we need to truncate the length of the name
                        component = 1;
                        result = result.substring(0, maxLabelLength - suffixLength);
                        toCompare = result;
                    } else {
                        toCompare = result + suffix;
                    }
                    break;
                }
            }
        } while (conflict);
        return toCompare;
    }

    // override the super to add the prefix to new names
    public void valueForPathChanged(TreePath path, Object newValue) throws IllegalArgumentException {
        MutableTreeNode aNode = (MutableTreeNode) path.getLastPathComponent();

        if (newValue instanceof String) {
            String prefix = aNode.getAllowsChildren() ? this.folderPrefix : this.leafPrefix;
            // The editor returns bare text, and the prefix for the node kind is added back here.
            aNode.setUserObject(prefix + (String) newValue);
            nodeChanged(aNode);
        } else {
            aNode.setUserObject(newValue);
            nodeChanged(aNode);
        }
    }
}
