package com.elbenia.sflowtrend.ui.reports;

import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.core.Enableable;
import com.elbenia.sflowtrend.report.Named;
import com.elbenia.sflowtrend.report.Report;
import com.elbenia.sflowtrend.report.ReportSection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The reports of the server as a tree: folders (from the reports' paths), reports, and each
 * report's sections. Saving and deleting are given to the caller as actions to run off the event
 * thread: an action's isEnabled() runs it and tells whether the server took it.
 */
public class ReportTreeModel extends DefaultTreeModel {

    private static final long serialVersionUID = 1L;
    private final LocalClient server;
    private ReportsTab owner;

    public ReportTreeModel(LocalClient server) {
        // The root has no content and is hidden by ReportTree.
        super(new ReportNode(null));
        this.server = server;
    }

    public void setOwner(ReportsTab owner) {
        this.owner = owner;
    }

    /** The path of names from the root, without the root, as "/folder/report". */
    public static String toPathString(TreeNode[] path) {
        StringBuilder b = new StringBuilder();
        // Starts at 1 to leave out the root. A root with children "net" and "daily" gives
        // "/net/daily"; the root alone gives "".
        for (int i = 1; i < path.length; i++) b.append('/').append(path[i]);
        return b.toString();
    }

    public static String pathOf(ReportNode node) {
        return toPathString(node.getPath());
    }

    /** Replaces the tree with the given reports, in folders made from their paths. */
    public void setReports(Collection<Report> reports) {
        ReportNode root = new ReportNode(null);
        HashMap<String, ReportNode> folders = new HashMap<String, ReportNode>();
        // The root is filed under "", so the parent recursion in folder() stops there.
        folders.put("", root);
        for (Report report : reports) {
            // First pass: only reports without a name, which are the folders.
            if (report.getName() == null) folder(folders, report.getPath(), report);
        }
        for (Report report : reports) {
            if (report.getName() == null) continue;
            ReportNode node = new ReportNode(report);
            // Section nodes never take children.
            for (ReportSection section : report.getSections()) node.add(new ReportNode(section, false));
            // Reports are filed under their path, which is the path of their parent folder; save()
            // writes the path back the same way.
            folder(folders, report.getPath(), null).add(node);
        }
        setRoot(root);
    }

    /** The folder node of a path, made (with its parents) if new; a folder made for no report gets one that is not yet saved. */
    private ReportNode folder(HashMap<String, ReportNode> folders, String path, Report report) {
        // A null path and "/" both mean the root.
        path = path == null || path.equals("/") ? "" : path;
        ReportNode node = folders.get(path);
        if (node == null) {
            int slash = path.lastIndexOf('/');
            node = new ReportNode(new FolderItem(report != null ? report : new Report(null, path, null)));
            // The parent is everything before the last slash. "/a/b" goes under "/a" and "/a"
            // under "", so missing parents are made on the way up.
            folder(folders, path.substring(0, Math.max(0, slash)), null).add(node);
            folders.put(path, node);
        } else if (report != null && node.getContent() instanceof FolderItem) {
            // A folder first made as a placeholder, because a child path needed it, takes the real
            // report when that report comes.
            node.setUserObject(new FolderItem(report));
        }
        return node;
    }

    public boolean isReport(ReportNode node) {
        return node != null && node.getContent() instanceof Report;
    }

    /** True if a report node has no sections, or a folder has no reports. */
    public boolean isEmpty(ReportNode node) {
        // Also true for a section node, which never has children.
        return node.getChildCount() == 0;
    }

    /** The base name, or the base name with the first free number, among the node's children. */
    public String uniqueName(String base, ReportNode parent) {
        String name = base;
        // Numbering starts at 2: "Report", then "Report 2", "Report 3".
        for (int i = 2; hasChild(parent, name); i++) name = base + ' ' + i;
        return name;
    }

    private static boolean hasChild(ReportNode parent, String name) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (name.equals(parent.getChildAt(i).toString())) return true;
        }
        return false;
    }

    /** Renames the node's folder, report or section when its name is edited in the tree. */
    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        ReportNode node = (ReportNode) path.getLastPathComponent();
        node.getContent().setName(newValue.toString());
        nodeChanged(node);
    }

    public void refreshNode(ReportNode node, boolean expand) {
        nodeStructureChanged(node);
    }

    /**
     * Saves the report of a report or section node with its path and sections as the tree shows
     * them; for a folder, the folder and all below it.
     */
    public Enableable createSaveAction(final ReportNode node) {
        return new Enableable() {
            @Override
            public boolean isEnabled() {
                // A section is stored inside its report, so saving a section saves its report.
                ReportNode target = node.getContent() instanceof ReportSection ? (ReportNode) node.getParent() : node;
                try {
                    return save(target);
                } catch (ConnectionException e) {
                    // A connection failure is passed to the client's handler and counts as not
                    // saved.
                    server.handleConnectionException("ReportTreeModel.save", e);
                    return false;
                }
            }
        };
    }

    private boolean save(ReportNode node) throws ConnectionException {
        Named content = node.getContent();
        String parentPath = toPathString(((ReportNode) node.getParent()).getPath());
        if (content instanceof FolderItem) {
            Report folder = ((FolderItem) content).getReport();
            // A folder's path includes its own name, for example "/net/daily", so
            // FolderItem.getName reads the name from the last part.
            folder.setPath(pathOf(node));
            boolean saved = server.saveReport(folder);
            // Children are saved only after the folder, and saving stops at the first failure,
            // leaving the rest unsaved.
            for (int i = 0; saved && i < node.getChildCount(); i++) saved = save((ReportNode) node.getChildAt(i));
            return saved;
        }
        Report report = (Report) content;
        // A report's path is its parent folder's path, "" at the top level, matching how
        // setReports files it.
        report.setPath(parentPath);
        while (!report.getSections().isEmpty()) report.removeSection(report.getSections().get(0));
        for (int i = 0; i < node.getChildCount(); i++) {
            report.addSection((ReportSection) ((ReportNode) node.getChildAt(i)).getContent());
        }
        return server.saveReport(report);
    }

    /** Deletes the reports and folders at and below the node, and takes the node out of the tree. */
    public ArrayList<Enableable> createDeleteActions(final ReportNode node) {
        ArrayList<Enableable> actions = new ArrayList<Enableable>();
        if (node.getContent() instanceof ReportSection) {
            ReportNode report = (ReportNode) node.getParent();
            // The section leaves the tree at once. The single returned save action writes the
            // report without it.
            removeNodeFromParent(node);
            actions.add(createSaveAction(report));
            return actions;
        }
        // Breadth first, so a folder's delete action comes before those of its contents. Sections
        // and nodes without an id are skipped.
        Enumeration<TreeNode> en = node.breadthFirstEnumeration();
        while (en.hasMoreElements()) {
            Named content = ((ReportNode) en.nextElement()).getContent();
            final Report report = content instanceof FolderItem ? ((FolderItem) content).getReport()
                : content instanceof Report ? (Report) content : null;
            if (report == null || report.getId() == null) continue;
            actions.add(new Enableable() {
                @Override
                public boolean isEnabled() {
                    try {
                        return server.deleteReport(report.getId());
                    } catch (ConnectionException e) {
                        server.handleConnectionException("ReportTreeModel.delete", e);
                        return false;
                    }
                }
            });
        }
        // The node leaves the tree now, before any action runs and whether or not the deletes
        // succeed.
        removeNodeFromParent(node);
        return actions;
    }
}
