package com.elbenia.sflowtrend.ui.reports;

import com.elbenia.sflowtrend.report.Named;

import javax.swing.tree.DefaultMutableTreeNode;

/** A node of the reports tree: a folder, a report or one of a report's sections. */
public class ReportNode extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 1L;

    public ReportNode(Named content) {
        super(content);
    }

    public ReportNode(Named content, boolean allowsChildren) {
        super(content, allowsChildren);
    }

    public Named getContent() {
        return (Named) getUserObject();
    }

    @Override
    public String toString() {
        // Path strings and uniqueName compare this text, so it must be the content's name. The
        // root has no content and shows "".
        return getContent() == null ? "" : getContent().getName();
    }
}
