/*
 * Shows a ReportTreeModel as a single-selection tree with its root hidden. getExpandedNodes and
 * restoreState let a caller record the expanded nodes and reapply them after the model changes,
 * together with a selected node. Only nodes still attached to the current root are restored.
 */
package com.elbenia.sflowtrend.ui.reports;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/** The tree of report folders, reports and sections of the reports tab. */
public class ReportTree extends JTree {

    private static final long serialVersionUID = 1L;
    private ReportsTab owner;

    public ReportTree(ReportTreeModel model) {
        super(model);
        setRootVisible(false);
        // Root handles let top-level folders, children of the hidden root, still show expand
        // controls.
        setShowsRootHandles(true);
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    public void setOwner(ReportsTab owner) {
        this.owner = owner;
    }

    public ReportNode getSelectedNode() {
        TreePath path = getSelectionPath();
        return path == null ? null : (ReportNode) path.getLastPathComponent();
    }

    public ArrayList<ReportNode> getExpandedNodes() {
        ArrayList<ReportNode> nodes = new ArrayList<ReportNode>();
        // Returns null when the root path is not expanded, which the loop guards against. The
        // entries are the expanded paths at that moment.
        Enumeration<TreePath> en = getExpandedDescendants(new TreePath(getModel().getRoot()));
        while (en != null && en.hasMoreElements()) nodes.add((ReportNode) en.nextElement().getLastPathComponent());
        return nodes;
    }

    /** Expands the given nodes again and selects the given node, where they are still in the tree. */
    public void restoreState(ArrayList<ReportNode> expanded, ReportNode selected) {
        Object root = getModel().getRoot();
        for (ReportNode node : expanded) {
            // Skips nodes that were removed or belong to a root since replaced, because their
            // paths no longer match the model.
            if (node.getRoot() == root) expandPath(new TreePath(node.getPath()));
        }
        // Applies the same check to the selection, which is left unchanged when the node is gone.
        if (selected != null && selected.getRoot() == root) setSelectionPath(new TreePath(selected.getPath()));
    }
}
