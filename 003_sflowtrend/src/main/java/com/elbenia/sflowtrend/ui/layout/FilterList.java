package com.elbenia.sflowtrend.ui.layout;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A {@link JList} subclass that contains a {@link JTextField} subcomponent which applies a filter to the list.
 *
 * @param <E> the type of the list items
 */
public class FilterList<E> extends JList<E> {

    private static final long serialVersionUID = 1L;

    private static final int FIELD_WIDTH = 20;

    private FilterField filterField;

    /**
     * Constructs a new FilterList with the default {@link ListCellRenderer}.
     *
     * @see JList#JList()
     */
    public FilterList() {
        // A null renderer keeps JList's default renderer.
        this(null);
    }

    /**
     * Constructs a new FilterList with the supplied {@link ListCellRenderer}.
     *
     * @param cellRenderer The renderer (if any).
     * @see JList#JList()
     */
    public FilterList(ListCellRenderer<E> cellRenderer) {
        if (cellRenderer != null)
            setCellRenderer(cellRenderer);
        // The model must be set before the filter field exists, because the field's listener reads
        // the model.
        setModel (new FilterListModel());
        filterField = new FilterField(FIELD_WIDTH);
    }

    /**
     * Constructs a new FilterList with the supplied {@link ListCellRenderer}
     * and initial items.
     *
     * @param items The initial items.
     * @param cellRenderer The renderer (if any).
     * @see JList#JList(Object[])
     */
    public FilterList(E[] items, ListCellRenderer<E> cellRenderer) {
        this(cellRenderer);
        ((FilterListModel)getModel()).addItems(items);
    }

    /**
     * Only FilterListModel is accepted, because every method here casts the model to it. Any other
     * model throws IllegalArgumentException.
     */
    @Override
    public void setModel(ListModel<E> model) {
        if (!(model instanceof FilterListModel))
            throw new IllegalArgumentException();
        super.setModel(model);
    }

    /**
     * Adds an additional item to this list.
     *
     * @param item The new item.
     */
    public void addItem (E item) {
        ((FilterListModel)getModel()).addItem(item);
    }

    /**
     * Adds additional items to this list.
     *
     * @param items The new items.
     */
    public void addItems(E[] items) {
        ((FilterListModel)getModel()).addItems(items);
    }

    /**
     * Removes all items from the list.
     */
    public void clearItems() {
        ((FilterListModel)getModel()).clear();
    }

    /**
     * Return an unmodifiable view of the items in this list.
     *
     * @return The items in this list.
     */
    public List<E> getItems() {
        // The view reflects later additions and clears, since it wraps the live list; callers
        // cannot modify the list through it.
        return Collections.unmodifiableList(((FilterListModel)getModel()).items);
    }

    /**
     * Return the {@link JTextField} subcomponent which manages the filter.
     *
     * @return The filter field.
     */
    public JTextField getFilterField() {
        return filterField;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling also clears the selection, so a disabled list shows nothing chosen.
        filterField.setEnabled(enabled);
        if (!enabled)
            getSelectionModel().clearSelection();
        super.setEnabled(enabled);
    }

    /**
     * A {@link javax.swing.ListModel} subclass that handles reapplying
     * the filter when items are added or removed or the filter field's
     * content changes.
     *
     * @see FilterList#setModel(javax.swing.ListModel)
     * 
     */
    class FilterListModel extends AbstractListModel<E> {
        
        private static final long serialVersionUID = 1L;

        /**
         * items holds everything added. visibleItems is the subset matching the current filter
         * text and is what the JList shows.
         */
        ArrayList<E> items = new ArrayList<E>();
        ArrayList<E> visibleItems = new ArrayList<E>();

        /**
         * Returns the visible item at the specified index.
         *
         * @param index The item index.
         * @return The visible item at the index, or <code>null</code> if there is none.
         */
        @Override
        public E getElementAt(int index) {
            // Indices past the visible size return null instead of throwing.
            if (index < visibleItems.size()) {
                return visibleItems.get(index);
            } else {
                return null;
            }
        }

        /**
         * Returns the count of visible items in this list.
         *
         * @return The number of visible items.
         */
        @Override
        public int getSize() {
            return visibleItems.size();
        }

        /**
         * Adds an additional item to the list, updates the list data,
         * reapplies the filter, and notifies any listeners that the
         * list was changed.
         *
         * @param item The new item.
         */
        public void addItem(E item) {
            items.add(item);
            applyFilter();
        }

        /**
         * Adds additional items to the list, updates the list data,
         * reapplies the filter, and notifies any listeners that the
         * list was changed.
         *
         * @param values The items.
         */
        public void addItems(E[] values) {
            for (E item : values) {
                items.add(item);
            }
            applyFilter();
        }

        /**
         * Removes all items from the list, updates the list data,
         * reapplies the filter, and notifies any listeners that the
         * list was changed.
         */
        public void clear() {
            items.clear();
            applyFilter();
        }

        /**
         * Reapplies the filter.
         */
        private void applyFilter() {
            visibleItems.clear();
            FilterList.this.clearSelection();

            String filter = FilterList.this.getFilterField().getText().trim().toLowerCase(Locale.getDefault());
            ListCellRenderer cellRenderer = FilterList.this.getCellRenderer();
            for (E item : items) {
                String strItem;

                // Use the item's label, if any, or item.toString() if not. 
                Component c = cellRenderer.getListCellRendererComponent(FilterList.this, item, 1, true, true);
                if (c instanceof JLabel) {
                    String t = ((JLabel)c).getText();
                    if (t == null) {
                        strItem = item.toString();
                    } else {
                        t = t.trim();
                        // A blank label falls back to toString, so items rendered without text can
                        // still match.
                        strItem = t.length() == 0 ? item.toString() : t;
                    }
                } else {
                    strItem = item.toString();
                }

                // The match is a case-insensitive substring test in the default locale. For
                // example, filter "eth" matches "Eth0".
                if (strItem.toLowerCase(Locale.getDefault()).indexOf(filter) != -1) {
                    visibleItems.add(item);
                }
            }
            // The whole range is reported as changed, because the visible size may have grown or
            // shrunk.
            fireContentsChanged(FilterListModel.this, 0, getSize());
            if (getSize() > 0) {
                FilterList.this.setSelectedIndex(0);
            }
        }
    }

    /**
     * A {@link JTextField} subclass that handles adjusting the {@link JList}'s
     * filter criteria and updating the displayed items when the user enters or
     * changes the filter criteria.
     *
     */
    class FilterField extends JTextField implements DocumentListener {
        
        private static final long serialVersionUID = 1L;

        /**
         * Constructs a new TextField with the specified width.
         *
         * @param columns The number of columns in this text field.
         */
        FilterField(int columns) {
            super(columns);
            getDocument().addDocumentListener(this);
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            ((FilterListModel)getModel()).applyFilter();
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            ((FilterListModel)getModel()).applyFilter();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            ((FilterListModel)getModel()).applyFilter();
        }
    }
}
