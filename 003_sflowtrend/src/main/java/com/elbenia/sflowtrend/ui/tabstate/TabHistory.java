package com.elbenia.sflowtrend.ui.tabstate;

import com.elbenia.sflowtrend.ui.AgentView;
import com.elbenia.sflowtrend.ui.SFlowTrend;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Object that keeps track of the UI history.
 * 
 *
 */
public class TabHistory {
    private static final String HISTORY_PATH = SFlowTrend.PREFS_ROOT + "/history";
    /** log access */
    private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.ui.history");
    
    /**
     * The saved history sits under per-position child nodes of this node; restoreHistory removes
     * the whole node after reading it.
     */
    private Preferences prefs = Preferences.userRoot().node(HISTORY_PATH);
    /** history entries */
    private LinkedList<TabState> entries;
    /** maximum number of entries */
    private int capacity;
    /**
     * Range: -1 [0 .. (entries.length - 1)] 
     * -1 is an empty history
     * 0..lastIndex are valid history entries
     */
    private int position;
    
    /**
     * Construct a history of a given size.
     */
    public TabHistory(int capacity) {
        this.capacity = capacity;
        this.entries = new LinkedList<TabState>();
        this.position = -1;
    }
    
    /**
     * @return the key for a particular position in the prefs used for
     * history.
     */
    private static Preferences getNodeHistoryAsPrefs(int position) {
        return Preferences.userRoot().node(HISTORY_PATH + '/' + position);
    }
    
    public synchronized void restoreHistory() {
        // Positions are read in order 0 to capacity - 1 so the oldest entry is pushed first and
        // the last one read becomes current.
        for (int i = 0; i < this.capacity; ++i) {
            TabState st = null;
            Preferences prefs = getNodeHistoryAsPrefs(i);
            try {
                st = TabState.createState(prefs);
                if (st != null) {
                    this.push(st);
                }
            } catch (Exception ignore) {
            }
        }
        try {
            // Removing after reading stops a later restore from loading the same entries twice.
            this.prefs.removeNode();
        } catch (BackingStoreException bse) {
            LOG.warning("UIHistory.restoreHistory: error removing UI history: " + bse.getLocalizedMessage());
        }
    }
    
    public synchronized void saveHistory() {
        // Entries after the current position are not saved, so after going back the forward
        // entries are lost on restart.
        int n = Math.min(this.entries.size() - 1, this.position);
        for (int i = 0; i <= n; ++i) {
            Preferences prefs = getNodeHistoryAsPrefs(i);
            TabState st = this.entries.get(i);
            try {
                st.savePreferences(prefs);
            } catch (IllegalArgumentException iae) {
                LOG.warning("UIHistory.saveHistory: error savingState: " + iae.getLocalizedMessage());
                try {
                    // A state that failed part way has its node removed, so restore does not build
                    // a partial state from it.
                    prefs.removeNode();
                } catch (BackingStoreException bse) {
                    LOG.warning("UIHistory.saveHistory: error removing partially saved state: " + bse.getLocalizedMessage());
                }
            }
        }
    }
    
    public synchronized void push(TabState st) {
        // if not at end, then loose entries after position...
        while (this.entries.size() > 0 && this.position < this.entries.size() - 1) {
            this.entries.removeLast();
        }
        // if previous is default, and new is not default and of the same tab type,
        // then the old one is replaced...
        if (this.entries.size() > 0) {
            TabState back = this.entries.getLast();
            // A default placeholder of the same tab type gives way to the first real state instead
            // of using up a slot.
            if (back.isDefault() && !st.isDefault() && back.getTabType() == st.getTabType()) {
                this.entries.removeLast();
            }
        }
        // maintain array at specified size
        while (this.entries.size() >= this.capacity) {
            this.entries.removeFirst();
        }
        
        this.entries.add(st);
        this.position = this.entries.size() - 1;
    }
    
    public synchronized TabState back() {
        TabState st = null;
        if (this.entries.size() > 0) {
            // Back stops at index 0 and returns null, without moving, when already at the oldest
            // entry.
            if (this.position > 0) {
                this.position--;
                st = this.entries.get(this.position);
            }
        }
        return st;
    }
    
    public synchronized TabState forward() {
        TabState st = null;
        if (this.entries.size() > 0) {
            if (this.position < this.entries.size() - 1) {
                this.position++;
                st = this.entries.get(this.position);
            }
        }
        return st;
    }
    
    /**
     * @return true if at newest state, false otherwise.
     */
    public synchronized boolean isAtNewest() {
        // Also true for an empty history, where position is -1 and size - 1 is -1.
        return this.position >= this.entries.size() - 1;
    }
    
    /**
     * @return true if at oldest state, false otherwise.
     */
    public synchronized boolean isAtOldest() {
        return this.position <= 0;
    }
    
    /**
     * Return the specified number of most/least recent nodes.
     * 
     * @param backwards true if from current position backwards, false if
     * from current position forwards.
     * @param numEntries number of nodes.
     */
    public synchronized ArrayList<TabState> getNeighbors(boolean backwards, int numEntries) {
        // The nearest entry comes first in either direction; the current entry is never included.
        ArrayList<TabState> neighbors = new ArrayList<TabState>(numEntries);
        if (backwards) {
            int n = this.position - 1;
            while (n >= 0 && neighbors.size() < numEntries) {
                neighbors.add(this.entries.get(n));
                n--;
            }
        } else {
            int n = this.position + 1;
            while (n < this.entries.size() && neighbors.size() < numEntries) {
                neighbors.add(this.entries.get(n));
                n++;
            }
        }
        return neighbors;
    }
    
   /**
    * Return the tab state last used by a context.
    */
   public synchronized TabState findLast(AgentView context) {
       // The search runs from newest to oldest, over all entries, not just from the current
       // position.
       ListIterator<TabState> iter = this.entries.listIterator(this.entries.size());
       while (iter.hasPrevious()) {
           TabState st = iter.previous();
           if (context.isSelected(st)) {
               return st;
           }
       }
       return null;
   }
   
   /**
    * Return the last tab state of the given tab type.
    */
   public synchronized TabState findLastOfKind(SFlowTrendUI.TabId tabId) {
       ListIterator<TabState> iter = this.entries.listIterator(this.entries.size());
       while (iter.hasPrevious()) {
           TabState st = iter.previous();
           if (st.getTabType() == tabId) {
               return st;
           }
       }
       return null;
   }
   
   /**
    * @return get the latest history state. In an ideal universe, history would never
    * be empty, but that isn't the real world.
    */
   public synchronized TabState getLatest() {
       // Throws NoSuchElementException when the history is empty.
       return this.entries.getLast();
   }

}
