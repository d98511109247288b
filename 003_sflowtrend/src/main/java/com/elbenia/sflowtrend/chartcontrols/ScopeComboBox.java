package com.elbenia.sflowtrend.chartcontrols;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.ui.Selection;
import com.elbenia.sflowtrend.ui.events.RowsEvent;
import com.elbenia.sflowtrend.ui.events.RowsListener;

import javax.swing.JComboBox;

/**
 * Chooses the hosts a query covers: all hosts, optionally all virtual hosts, or one host. It
 * follows the host list as a rows listener of the agent model.
 */
public class ScopeComboBox extends JComboBox<Object> implements RowsListener {

    private static final long serialVersionUID = 1L;

    /** The scopes of more than one host. */
    public enum Scope {
        /**
         * Declaration order is list order: all comes first, so it is the default after the list is
         * refilled.
         */
        all, allVirtual;

        public boolean isVirtual() {
            return this == allVirtual;
        }

        @Override
        public String toString() {
            return Localisation.getText("scope." + name());
        }
    }

    private final boolean withVirtual;

    /** @param withVirtual whether all virtual hosts is a choice */
    public ScopeComboBox(boolean withVirtual) {
        this.withVirtual = withVirtual;
        addScopes();
    }

    private void addScopes() {
        addItem(Scope.all);
        if (withVirtual) addItem(Scope.allVirtual);
    }

    /** Replaces the hosts, keeping the selection where it still is a choice. */
    @Override
    public void onRows(RowsEvent event) {
        // Read before removeAllItems, which clears the selection.
        Object selected = getSelectedItem();
        removeAllItems();
        addScopes();
        for (Selection host : event.getRows()) addItem(host);
        // A non-editable combo ignores an item that is not in the list. A host whose row has gone
        // therefore leaves all selected; an equal Selection among the new rows is kept.
        if (selected != null) setSelectedItem(selected);
    }
}
