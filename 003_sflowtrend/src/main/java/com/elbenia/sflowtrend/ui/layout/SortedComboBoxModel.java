package com.elbenia.sflowtrend.ui.layout;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.MutableComboBoxModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A combo box model with support for sorting and uniqueness.
 *
 * @param <ItemType> type of the items in the model
 */
public class SortedComboBoxModel<ItemType extends Comparable<ItemType>> implements MutableComboBoxModel<ItemType> {

    /**
     * Held as given, not copied: the constructor sorts the caller's list in place and later
     * changes write through to it.
     */
    protected LinkedList<ItemType> items;
    protected ItemType selectedItem;
    protected EventListenerList listeners = new EventListenerList();

    /**
     * Initialize this model with the specified list of items.
     * 
     * @param items list of items
     */
    public SortedComboBoxModel(LinkedList<ItemType> items) {
        this.items = items;
        // Sorting first means index 0 is the smallest item, so the initial selection is the first
        // entry shown.
        sort();
        if (getSize() > 0) {
            selectedItem = itemAt(0);
        }
    }

    /**
     * Initialize this model.
     */
    public SortedComboBoxModel() {
        this(new LinkedList<ItemType>());
    }

    /**
     * Resort the underlying list of items.
     */
    public synchronized void sort() {
        Collections.sort(items);
        fireContentsChanged(this, 0, getSize());
    }

    @Override
    public void setSelectedItem(Object value) {
        // Fires only when the selection really changes; null to null and an item to an equal item
        // are ignored.
        if ((selectedItem != null && !selectedItem.equals(value))
                || (selectedItem == null && value != null)) {
            // Unchecked cast: a value of another type is stored as is and shows up only when the
            // item is read as ItemType.
            selectedItem = (ItemType) value;
            fireContentsChanged(this, 0, getSize());
        }
    }

    @Override
    public Object getSelectedItem() {
        return selectedItem;
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public ItemType getElementAt(int index) {
        return itemAt(index);
    }

    /**
     * Get the item at the specified index.
     * 
     * @param index index of the item to retrieve
     * @return the item
     * @throws IndexOutOfBoundsException if the index is invalid
     */
    public ItemType itemAt(int index) {
        return items.get(index);
    }

    /**
     * Get the index of the specified item.
     * 
     * @param anItem a reference to an object
     * @return the index of an object in the list, -1 if the object is not in
     * the list
     */
    public int indexOfItem(Object anItem) {
        return items.indexOf(anItem);
    }

    /**
     * Add an item at the correct location in the sorted list, unless an equal
     * item is already present.
     * 
     * @param anItem item to add
     */
    @Override
    public void addElement(ItemType anItem) {
        // Null items are ignored so the list keeps a total order under compareTo.
        if (anItem != null) {
            boolean isFound = false;
            int index = 0;
            int count = getSize();
            int c;
            while (index < count) {
                // Linear scan for the first item not smaller than anItem; a result of zero means
                // an equal item is already present, and anItem is dropped.
                if ((c = anItem.compareTo(itemAt(index))) <= 0) {
                    if (c == 0) {
                        isFound = true;
                    }
                    break;
                }
                index++;
            }
            if (!isFound) {
                insertElementAt(anItem, index);
            }
            // Only the first item ever added becomes the selection automatically; later adds leave
            // the selection as it is.
            if (getSize() == 1 && selectedItem == null) {
                setSelectedItem(anItem);
            }
        }
    }

    /**
     * Add the specified items to this model.
     * 
     * @param items items to add
     */
    public void addAll(Collection<ItemType> items) {
        // Appends without a duplicate check, so unlike addElement this can leave equal items in
        // the model.
        for (ItemType item : items) {
            this.items.add(item);
        }
        if (!items.isEmpty()) {
            // A single resort and one contents event cover the whole batch instead of one insert
            // event per item.
            sort();
            if (selectedItem == null) {
                setSelectedItem(itemAt(0));
            }
        }
    }

    @Override
    public void insertElementAt(ItemType item, int index) {
        items.add(index, item);
        fireIntervalAdded(this, index, index);
    }

    @Override
    public void removeElementAt(int index) {
        // Compares by identity, so an equal but distinct instance does not move the selection. If
        // it is the same instance, the next item is chosen, or the previous one when the removed
        // item is not first.
        if (getElementAt(index) == selectedItem) {
            if (index == 0) {
                setSelectedItem(
                        getSize() == 1 ? null : getElementAt(index + 1));
            } else {
                setSelectedItem(getElementAt(index - 1));
            }
        }

        // The selection is moved before the removal, so listeners still see valid indices while
        // the item is being removed.
        items.remove(index);

        fireIntervalRemoved(this, index, index);
    }

    @Override
    public void removeElement(Object obj) {
        int index = indexOfItem(obj);
        if (index != -1) {
            removeElementAt(index);
        }
    }

    /**
     * Remove the specified items from this model.
     * 
     * @param items items to remove
     */
    public void removeAll(List<ItemType> items) {
        // first and last are taken before removal, so the event covers the old range, e.g. 0..4
        // when five items shrink to two.
        if (getSize() > 0) {
            int first = 0;
            int last = getSize() - 1;
            for (Object item : items) {
                // Each call removes only the first equal item, so one duplicate left by addAll can
                // remain.
                this.items.remove(item);
            }

            // select the first item in the model if the selected item is in
            // the list of removed items
            if (items.contains(selectedItem)) {
                if (getSize() > 0) {
                    selectedItem = itemAt(0);
                } else {
                    selectedItem = null;
                }
            }

            // Sends a single contents event in place of one removal event per item; the selection
            // is changed without an event of its own.
            fireContentsChanged(this, first, last);
        } else {
            selectedItem = null;
        }
     }

    /**
     * Clear the model.
     */
    public void clear() {
        if (getSize() > 0) {
            int first = 0;
            int last = getSize() - 1;
            items.clear();
            selectedItem = null;
            fireIntervalRemoved(this, first, last);
        } else {
            selectedItem = null;
        }
    }

    @Override
    public void addListDataListener(ListDataListener l) {
        listeners.add(ListDataListener.class, l);
    }

    @Override
    public void removeListDataListener(ListDataListener l) {
        listeners.remove(ListDataListener.class, l);
    }
    
    protected void fireContentsChanged(Object source, int index0, int index1) {
        Object[] listeners = this.listeners.getListenerList();
        ListDataEvent e = null;

        // EventListenerList stores class and listener pairs, so the loop steps by two from the end
        // and notifies the newest listener first. A single event is made lazily and shared.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ListDataListener.class) {
                if (e == null) {
                    e = new ListDataEvent(source, ListDataEvent.CONTENTS_CHANGED, index0, index1);
                }
                ((ListDataListener) listeners[i + 1]).contentsChanged(e);
            }
        }
    }
    
    protected void fireIntervalAdded(Object source, int index0, int index1) {
        Object[] listeners = this.listeners.getListenerList();
        ListDataEvent e = null;

        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ListDataListener.class) {
                if (e == null) {
                    e = new ListDataEvent(source, ListDataEvent.INTERVAL_ADDED, index0, index1);
                }
                ((ListDataListener) listeners[i + 1]).intervalAdded(e);
            }
        }
    }

    protected void fireIntervalRemoved(Object source, int index0, int index1) {
       Object[] listeners = this.listeners.getListenerList();
        ListDataEvent e = null;

        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ListDataListener.class) {
                if (e == null) {
                    e = new ListDataEvent(source, ListDataEvent.INTERVAL_REMOVED, index0, index1);
                }
                ((ListDataListener) listeners[i + 1]).intervalRemoved(e);
            }
        }
    }


}
