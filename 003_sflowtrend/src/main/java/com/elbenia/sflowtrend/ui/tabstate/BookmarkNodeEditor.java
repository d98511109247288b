package com.elbenia.sflowtrend.ui.tabstate;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

/**
 * This is a dummy node editor for the tree. It is used to 
 * provide access to the field. Its used when we want to
 * edit folder or tab names.
 * 
 */
public class BookmarkNodeEditor extends JTextField implements TreeCellEditor {

    private static final long serialVersionUID = 1L;

    /**
     * The model that supplies labels and validates names for the node being edited.
     */
    BookmarkTreeModel owner;
    
    /**
     * Set when editing starts and cleared on cancel; stopCellEditing reads it.
     */
    MutableTreeNode editedNode;
    
    public BookmarkNodeEditor(BookmarkTreeModel owner) {
        // create an empty text field
        super("");

        this.owner = owner;
        
        // validate the entered name when the user presses return...
        addActionListener(new ActionListener() {
            // On return, a valid name ends the edit and notifies listeners; an invalid one keeps
            // the editor open and shows a warning.
            public void actionPerformed(ActionEvent evt) {
                /* stop editing is a success if the value ends up true */
                if (stopCellEditing()){
                    fireEditingStopped();
                } else {
                    JOptionPane.showMessageDialog(getTopLevelAncestor(),
                            Localisation.getText("bookmarks.invalidName", getText()),
                            Localisation.getText("bookmarks.show.title", SFlowTrendUI.getHomeName()),
                            JOptionPane.WARNING_MESSAGE);

                }
            }
        });
    }

    /**
     * Called prior to editing a cell.
     * 
     * @param tree
     * @param value the tree node being edited.
     * @param arg2 not used - tree selected
     * @param arg3 not used - tree expanded
     * @param arg4 not used - node is leaf
     * @param arg5 not used - row
     * @return this editor instance.
     */
    public Component getTreeCellEditorComponent(JTree tree, Object value, boolean arg2, boolean arg3, boolean arg4, int arg5) {
        // Remember the node so that validation can check its siblings and its folder or leaf
        // prefix.
        editedNode = (MutableTreeNode) value;
        // The field is seeded with the label without its prefix, so the user never sees or edits
        // the prefix.
        setText(owner.getLabel(editedNode));
        return this;
    }

    /**
     * @return the updated value.
     */
    public Object getCellEditorValue() {
        // Returns the bare text; the model's valueForPathChanged adds the prefix back.
        return getText();
    }

    /* ******************************** 
     * (non-Javadoc)
     * @see javax.swing.CellEditor#isCellEditable(java.util.EventObject)
     */
    public boolean isCellEditable(EventObject evt) {
        boolean retVal = true;
        // A null event is a programmatic start of editing, and it is always allowed.
        if (evt == null) {
            /* no event - we accept...*/
        } else {
            if (evt.getSource() instanceof JTree) {
                /*if we are on the root element - we do not allow edit yet...*/
                TreePath tp = ((JTree)evt.getSource()).getSelectionPath();
                // Editing needs a selected path, so a source tree with no selection is refused.
                if (tp == null) {
                    // nothing selected - can't edit.
                    retVal = false;
                } else {
                    // The root is the bookmark preferences node and has no editable name.
                    if (owner.getRoot() == tp.getLastPathComponent()) {
                        /* the root element cannot be edited */
                        retVal = false;
                    }
                }
            } else {
                /*shouldn't happen...*/
                retVal = false;
            }
        }
        return retVal;
    }

    public boolean shouldSelectCell(EventObject arg0) {
        return true;
    }

    public boolean stopCellEditing() {
         // This only reports validity; listeners are notified by the return-key handler.
         return owner.isValidName(editedNode, this.getText());
    }

    public void cancelCellEditing() {
        // Clears the node so that a stale node is not validated after a cancel.
        editedNode = null;
        setText("");
    }

    public void addCellEditorListener(CellEditorListener l) {
        // The JTextField's own listener list stores the editor listeners, keyed by type.
        listenerList.add(CellEditorListener.class, l);
    }

    public void removeCellEditorListener(CellEditorListener l) {
        listenerList.remove(CellEditorListener.class, l);
    }

    protected void fireEditingStopped() {
        ChangeEvent evt = new ChangeEvent(this);
        CellEditorListener[] listeners = listenerList.getListeners(CellEditorListener.class);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].editingStopped(evt);
        }
    }

}
