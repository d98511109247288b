package com.elbenia.sflowtrend.ui.event;

import com.elbenia.sflowtrend.ui.tabstate.TabState;

import java.awt.Font;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

/**
 * The details of one event. Its follow-up links open a tab: the link's tab state is reported to
 * the item listeners as a selected item.
 */
public class EventDetailPanel extends JPanel implements ItemSelectable {

    private static final long serialVersionUID = 1L;
    private final EventListenerList listeners = new EventListenerList();

    /** The font style of the follow-up links. */
    static int getLinkFontStyle() {
        return Font.BOLD;
    }

    void openTab(TabState state) {
        // The tab state travels as the event's item; listeners read it with getItem().
        ItemEvent event = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, state, ItemEvent.SELECTED);
        // Listeners run on the caller's thread, in the order they were added.
        for (ItemListener l : listeners.getListeners(ItemListener.class)) l.itemStateChanged(event);
    }

    @Override
    public void addItemListener(ItemListener l) {
        listeners.add(ItemListener.class, l);
    }

    @Override
    public void removeItemListener(ItemListener l) {
        listeners.remove(ItemListener.class, l);
    }

    @Override
    public Object[] getSelectedObjects() {
        // Nothing stays selected; a link only fires the event.
        return null;
    }
}
