package com.elbenia.sflowtrend.ui.layout;

import com.elbenia.sflowtrend.Debugger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A node in a tree that mirrors the contents of a {@link Preferences} hierarchy.
 */
public class PreferencesTreeNode
        implements MutableTreeNode {

    protected static final String CHILD_INDEX_KEY = "childIndex"; // Preferences key used to store child index

    protected static final String STATE_KEY = "state"; // Preferences child node name for the persistent state

    private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.ui");

    /**
     * An empty enumeration of {@link PreferencesTreeNode}s.
     */
    public static final Enumeration<PreferencesTreeNode> EMPTY_ENUMERATION =
            new Enumeration<PreferencesTreeNode>() {

                @Override
                public boolean hasMoreElements() {
                    return false;
                }

                @Override
                public PreferencesTreeNode nextElement() {
                    throw new NoSuchElementException("No more elements");
                }
            };

    // Parent node
    protected PreferencesTreeNode parent;

    // Children
    protected ArrayList<PreferencesTreeNode> children;

    // The mirrored Preferences for this node
    private Preferences preferences;

    // This node's name
    private String name;

    // This node's state, if any
    private PreferencesSavable state;

    // The index of this child of its parent
    private int childIndex = 0;
    
    // True if this node may have children.
    private boolean allowsChildren = true;

    /**
     * Constructs a node from a {@link Preferences} that mirrors its contents.
     *
     * @param prefs The the preferences.
     * @param stateLoader The state loader
     *
     * @throws BackingStoreException  If the operation cannot be completed due
     *                                to a backing store exception.
     * @throws IllegalArgumentException If the preferences could not be
     *                                loaded or are missing fields
     * @throws IllegalStateException If the state cannot be loaded.
     */
    public PreferencesTreeNode(Preferences prefs, StateLoader stateLoader)
            throws BackingStoreException, IllegalArgumentException, IllegalStateException {
        children = new ArrayList<PreferencesTreeNode>();
        parent = null;

        // Load preferences
        preferences = prefs;
        name = prefs.name();
        children = new ArrayList<PreferencesTreeNode>();
        // Having a state node is what makes a node a leaf, so such a node can never accept
        // children.
        if (prefs.nodeExists(STATE_KEY)) {
            // If we have a state node, load it, and designate this as a leaf
            state = stateLoader.load(prefs.node(STATE_KEY));
            allowsChildren = false;
        } else {
            allowsChildren = true;
        }
    }

    /**
     * Constructs a non-root node with the supplied user data.
     *
     * @param state The user data object for this node (if a leaf).
     * @param name The name of this node
     *
     */
    public PreferencesTreeNode(PreferencesSavable state, String name) {
        children = new ArrayList<PreferencesTreeNode>();
        this.state = state;
        this.name = name;
        // Nodes built with a state are leaves, and nodes built without one may hold children.
        // These nodes have no preferences until they get a parent.
        this.allowsChildren = state == null;
    }

    /**
     * Loads this node's children, and recursively theirs, from the mirrored
     * preferences, ordered by their stored child index.
     *
     * @param stateLoader The state loader
     * @throws BackingStoreException If the child names cannot be read.
     */
    public void loadChildren(StateLoader stateLoader) 
            throws BackingStoreException {

        if (getAllowsChildren()) {

            // Sort child list by preference index.
            String[] childNames = preferences.childrenNames();
            ArrayList<Preferences> childPreferences = new ArrayList<Preferences>(childNames.length);
            for (int i = 0; i < childNames.length; i++) {
                childPreferences.add(preferences.node(childNames[i]));
            }
            // Sorts children by their stored childIndex. Children with no stored index get −1 and
            // come first; ties keep childrenNames order.
            Collections.sort(childPreferences, new Comparator<Preferences>() {
                @Override
                public int compare(Preferences p1, Preferences p2) {
                    int index1 = p1.getInt(CHILD_INDEX_KEY, -1);
                    int index2 = p2.getInt(CHILD_INDEX_KEY, -1);
                    if (index1 < index2) {
                        return -1;
                    }
                    if (index1 > index2) {
                        return 1;
                    }
                    return 0;
                }
            });

            for (Preferences childPref : childPreferences) {
                PreferencesTreeNode newChild;
                // A child that fails to load is logged and skipped so the rest of the tree still
                // loads. insert renumbers the childIndex values in storage.
                try {
                    newChild = new PreferencesTreeNode(childPref, stateLoader);
                    insert(newChild, getChildCount());
                    newChild.loadChildren(stateLoader);
                } catch (Exception ex) {
                    LOG.warning("PreferencesTreeNode.loadChildren: " + ex);
                }
            }
        }
    }

    /**
     * Returns this node's name.
     *
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     * Renames this node.
     *
     * @param newName The new name
     */
    public void setName(String newName) {
        if (name.equals(newName)) {
            return;
        }
        String oldName = name;

        if (parent != null) {
            renameSubtree(parent.preferences, this, newName);
            try {
                // Remove obsolete branch
                parent.preferences.node(oldName).removeNode();
            } catch (BackingStoreException ex) {
                Debugger.reportInternalError("PreferencesTreeNode.renameNode(String)", ex);
            }
        } else {
            name = newName;
        }
    }

    /**
     * Returns the children of the receiver as an Enumeration.
     *
     * @return the children of the receiver as an Enumeration.
     */
    @Override
    public Enumeration<PreferencesTreeNode> children() {
        // The count is taken when the enumeration is created, so children added while iterating
        // are not visited.
        return new Enumeration<PreferencesTreeNode>() {
            int index = 0;
            final int count = getChildCount();

            @Override
            public boolean hasMoreElements() {
                return index < count;
            }

            @Override
            public PreferencesTreeNode nextElement() {
                if (index < count) {
                    return children.get(index++);
                }
                throw new NoSuchElementException("PreferencesTreeNode Enumeration");
            }
        };
    }

    /**
     * Returns whether or not the receiver allows children.
     *
     * @return <code>true</code> if the receiver allows children,
     * <code>false</code> otherwise.
     */
    @Override
    public boolean getAllowsChildren() {
        return allowsChildren;
    }

    /**
     * Returns the child TreeNode at a given index.
     *
     * @param childIndex the child's index
     * @return the child TreeNode at a given index.
     */
    @Override
    public TreeNode getChildAt(int childIndex) {
        return children.get(childIndex);
    }

    /**
     * Returns the number of children of the receiver.
     *
     * @return the number of children of the receiver.
     */
    @Override
    public int getChildCount() {
        return children.size();
    }

    /**
     * Answers if the receiver contains a given node.
     *
     * @param node the object to find
     * @return <code>true</code> if <code>node</code> is one of the receiver's
     * children or <code>false</code> if not.
     */
    public boolean containsChild(TreeNode node) {
        if (node == null) {
            return false;
        }
        if (getChildCount() == 0) {
            return false;
        }
        // Membership is decided by the node's parent field, not by searching the list.
        return node.getParent()
                == this;
    }

    /**
     * Returns the index of a given child node.
     *
     * @param node the object to find
     * @return the index of <code>node</code>, or <code>-1</code> if
     * <code>node</code> is not one of the receiver's children.
     */
    @Override
    public int getIndex(TreeNode node) throws IllegalArgumentException {
        if (node == null) {
            throw new IllegalArgumentException("argument is null");
        }
        if (!containsChild(node)) {
            return -1;
        }
        return children.indexOf(node);
    }

    /**
     * Returns the receiver's parent TreeNode.
     *
     * @return the receiver's parent TreeNode.
     */
    @Override
    public TreeNode getParent() {
        return parent;
    }

    /**
     * Answers if the receiver references a node that has no parent.
     *
     * @return <code>true</code> if the receiver is a root node or
     * <code>false</code> if it is not.
     */
    public boolean isRoot() {
        return getParent() == null;
    }

    /**
     * Returns <code>true</code> if this node has no children.
     *
     * @return <code>true</code> if the receiver is a leaf node, or <code>false</code> otherwise.
     */
    @Override
    public boolean isLeaf() {
        return getChildCount() == 0;
    }

    /**
     * Answers if the receiver is a decendant of a given node
     *
     * @param node to compare
     * @return <code>true</code> if the receiver is a decendant of the node given as the argument
     * or <code>false</code> if not. If a node is passed and it is equal to the receiver
     * then the return value is <code>true</code>.
     */
    public boolean isDescendant(TreeNode node) {
        if (node == null) {
            return false;

        }
        // Walks up from this node, so the node itself counts as its own descendant.
        for (TreeNode traversal = this; traversal != null; traversal = traversal.getParent()) {
            if (traversal
                    == node) {
                return true;

            }
        }
        return false;

    }

    /**
     * Sets the child index of node.
     *
     * @param index The new index
     */
    private void setChildIndex(int index) {
        childIndex = index;
        preferences.putInt(CHILD_INDEX_KEY, childIndex);
    }

    /**
     * Insert the receiver in a node in the parent TreeNode at the specified index.
     *
     * @param node The new node to add.
     * @param index The index for this node.
     */
    @Override
    public void insert(MutableTreeNode node, int index)
            throws IllegalArgumentException,
            IllegalStateException,
            IndexOutOfBoundsException {

        // Can the receiver have children?
        if (!getAllowsChildren()) {
            throw new IllegalStateException("node does not allow children");
        }

        // Argument check: null children are not allowed
        if (node == null) {
            throw new IllegalArgumentException("new child is null");
        }

        // Argument check: inserting a parent of the given node is not allowed!
        if (this.isDescendant(node)) {
            throw new IllegalArgumentException("new child is an ancestor");
        }

        if (node instanceof PreferencesTreeNode) {

            // Remove node from previous parent
            MutableTreeNode oldParent = (MutableTreeNode) node.getParent();
            if (oldParent != null) {
                oldParent.remove(node);
            }

            // Add node to new parent
            node.setParent(this);

            if (children == null) {
                children = new ArrayList<PreferencesTreeNode>();
            }
            children.add(index, (PreferencesTreeNode) node);

            // Adjust child indexes for added child
            ((PreferencesTreeNode) node).setChildIndex(index);
            // Children after the insertion point shift up by one, and their stored indices are
            // rewritten to match.
            for (int i = index + 1; i < children.size(); i++) {
                children.get(i).setChildIndex(i);
            }
        } else {
            throw new IllegalArgumentException("Invalid child (" + node + "( for PreferencesTreeNode");
        }
    }

    /**
     * Removes the child at a given index.
     *
     * @param index the index of the child to remove.
     */
    @Override
    public void remove(int index) throws IndexOutOfBoundsException {
        // Remove this subtree from the tree's preferences
        PreferencesTreeNode child = children.get(index);
        try {
            // The preferences are deleted first. If that fails, the child stays in the list and
            // the error is only reported.
            child.preferences.removeNode();

            // Remove this child from its parent's list
            children.remove(index);

            // Fix up the indexes of the following children
            for (int i = index; i < children.size(); i++) {
                children.get(i).setChildIndex(i);
            }
            // Disconnect removed node
            child.childIndex = -1;
            child.setParent(null);
        } catch (BackingStoreException ex) {
            Debugger.reportInternalError("PreferencesTreeNode.remove(int)", ex);
        }
    }

    /**
     * Removes the child. If the given node is not a child, an
     * IllegalArgumentException is thrown.
     *
     * @param node the child to remove.
     */
    @Override
    public void remove(MutableTreeNode node)
            throws ArrayIndexOutOfBoundsException,
            IllegalArgumentException {

        if (node == null) {
            throw new IllegalArgumentException("argument is null");
        }
        if (!containsChild(node)) {
            throw new IllegalArgumentException("argument is not a child");
        }
        remove(getIndex(node));

    }

    /**
     * Removes the receiver from its parent, and in the process deletes it from its storage as well
     */
    @Override
    public void removeFromParent() {
        if (parent != null) {
            parent.remove(this);
        }
    }

    /**
     * Removes all the children of this node.
     */
    public void removeAllChildren() {
        // Removes from the end so each removal renumbers no remaining children.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            remove(i);
        }
    }

    /**
     * Change the name of this node in this and its descendants.
     *
     * @param prefs New parent node within which this node's branch should be located
     * @param node This node
     * @param newName The new name
     */
    private void renameSubtree(Preferences prefs, PreferencesTreeNode node, String newName) {
        // Rename this node in this branch
        Preferences newPrefs = prefs.node(newName);
        node.name = newName;
        node.preferences = newPrefs;

        if (node.state != null) {
            node.state.savePreferences(newPrefs.node(STATE_KEY));
        }
        newPrefs.putInt(CHILD_INDEX_KEY, node.childIndex);

        // Now rename all descendants
        for (PreferencesTreeNode child : node.children) {
            renameSubtree(newPrefs, child, child.name);
        }
    }

    /**
     * Sets the parent of the receiver to <code>parent</code>; given a <code>null</code>
     * parent, this has the effect of removing the receiver from its previous parent.
     *
     * A non-null parent causes this node's branch to be stored under the parent's preferences.
     * @param parent The new parent node
     * @throws IllegalArgumentException If parent is of the wrong type
     */
    @Override
    public void setParent(MutableTreeNode parent) throws IllegalArgumentException {
        if (parent != null && !(parent instanceof PreferencesTreeNode)) {
            throw new IllegalArgumentException("Invalid parent (" + parent + ") for PreferencesTreeNode");
        }
        // Attaching a node always rewrites its whole branch under the parent's preferences,
        // keeping its current name.
        this.parent = (PreferencesTreeNode) parent;
        if (parent != null) {
            renameSubtree(this.parent.preferences, this, this.name);
        }
    }

    /**
     * Resets the user object of the receiver to <code>object</code>.
     *
     * @param object the new user object.
     * @throws IllegalArgumentException if the user object is not of  the correct type
     */
    @Override
    public void setUserObject(Object object) throws IllegalArgumentException {
        try {
            // Replacing the state first removes the old "state" node, so stale keys are not merged
            // into the new state. A String argument renames the node instead.
            if (object instanceof PreferencesSavable) {
                state = (PreferencesSavable) object;
                if (preferences != null) {
                    if (preferences.nodeExists(STATE_KEY)) {
                        preferences.node(STATE_KEY).removeNode();
                    }
                    state.savePreferences(preferences.node(STATE_KEY));
                }
            } else if (object instanceof String) {
                setName((String) object);
            } else {
                throw new IllegalArgumentException("Invalid userObject (" + object + ") for PreferencesTreeNode");
            }
        } catch (BackingStoreException ex) {
            Debugger.reportInternalError("PreferencesTreeNode.setUserObject", ex);
        }
    }

    /**
     * Returns the user object of the receiver.
     *
     * @return the user object.
     */
    public PreferencesSavable getState() {
        return state;
    }

    /**
     * Returns the string representation of the receiver.
     *
     * @return the string representation of the receiver.
     */
    @Override
    public String toString() {
        if (name == null) {
            return "";
        }
        return name;
    }

}
