package com.elbenia.sflowtrend.ui.advancedquery;

import com.elbenia.sflowtrend.ui.reports.ReportNode;

/**
 * An editor of the reports tab for one kind of tree item (a report, a section of one kind).
 *
 * @param <ItemType> the kind of item edited
 */
public interface EditorPanel<ItemType> {

    /**
     * Shows a node's item for editing.
     *
     * @param item the item as last saved, or null when that is the node's item
     */
    void load(ReportNode node, ItemType item);

    /** The item as last saved. */
    ItemType getEditedReport();

    /** The node being edited. */
    ReportNode getSettingsNode();

    /**
     * True while there are unsaved changes that triggerRevert would drop.
     */
    boolean isModified();

    /** Drops the unsaved changes. */
    void triggerRevert();

    void refreshTexts();
}
