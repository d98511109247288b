/*
 * Holds the state of the thresholds tab: the object scope viewed, a switch address when the scope
 * is singleSwitch, and the table's sort column and order. The prefs constructor accepts two stored
 * forms of the view key and of the sort order, while writeState only writes the name forms.
 * getTarget yields the switch address for singleSwitch and the scope otherwise; getValueLabel
 * turns that target into display text for toString, looking the switch up in the controller.
 */
package com.elbenia.sflowtrend.ui.tabstate;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.ui.AgentThresholdTableModel;
import com.elbenia.sflowtrend.ui.ClientSFlowAgent;
import com.elbenia.sflowtrend.ui.ObjectScope;
import com.elbenia.sflowtrend.ui.SFlowTrend;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;

import java.net.UnknownHostException;
import java.util.prefs.Preferences;

import javax.swing.SortOrder;

public class ViewTabState extends TabState {
    // kind of tab that processes this state
    public static final SFlowTrendUI.TabId thresholdsKind = SFlowTrendUI.TabId.thresholds;
    // keys for persistent storage
    private static final String VIEW_KEY = "view";
    private static final String SORT_COLUMN_KEY = "sortColumn";
    private static final String SORT_ORDER_KEY = "sortOrder";
    // the important state parameters - immutable
    private ObjectScope viewKind;
    private NetworkAddress switchView;
    private AgentThresholdTableModel.Column sortColumn;
    private SortOrder sortOrder;
    
    public ViewTabState(Preferences prefs) throws IllegalArgumentException, UnknownHostException {
        // The view key holds either an ObjectScope name or an agent address; it is first tried as
        // a scope name and, if that throws, read as an address with scope singleSwitch.
        String t = prefs.get(VIEW_KEY, null);
        if (t == null) {
            throw new IllegalArgumentException("View is null");
        } else {
            this.viewKind = null;
            try {
               // new
                this.viewKind= ObjectScope.valueOf(t);
                // A stored singleSwitch name is thrown into the same catch below, so that text is
                // then handed to NetworkAddress.parse3 as well.
                if (this.viewKind == ObjectScope.singleSwitch) {
                    throw new IllegalArgumentException("Inconsistent parameters: " + this.viewKind + ", " + switchView);
                }
                this.switchView = null;
            } catch (IllegalArgumentException ex) {
                // old - was stored as an agent address
                this.switchView = NetworkAddress.parse3(t);
                this.viewKind= ObjectScope.singleSwitch;
            }
        }
        
        t = prefs.get(SORT_COLUMN_KEY, null);
        if (t == null) {
            throw new IllegalArgumentException("Column is null");
        } else {
            // An unknown column name makes valueOf throw IllegalArgumentException out of the
            // constructor.
            this.sortColumn= AgentThresholdTableModel.Column.valueOf(t);
        }
        
        // getInt gives -999 both when the key is absent and when its value is not an integer, so a
        // stored name such as ASCENDING reaches valueOf, a missing key fails there on null and
        // falls back to UNSORTED, and a numeric value goes straight to UNSORTED.
        if (prefs.getInt(SORT_ORDER_KEY, -999) == -999) {
            try {
                this.sortOrder = SortOrder.valueOf(prefs.get(SORT_ORDER_KEY, null));
            } catch (Exception ex) {
                // missing is fine, just use default 
                this.sortOrder= SortOrder.UNSORTED;
            }
        } else {
            // old numeric storage
            this.sortOrder= SortOrder.UNSORTED;
        }
    }
    
    public ViewTabState(ObjectScope viewType, NetworkAddress target, AgentThresholdTableModel.Column sortCol, SortOrder ascending) throws IllegalArgumentException {
        if (viewType == null) {
            throw new IllegalArgumentException("View type is null");
        }
        // Only singleSwitch needs a target; other scopes still store one, but getTarget ignores
        // it. Null sort column and order are accepted, and writeState then omits them, so the
        // prefs constructor rejects such a saved state for its missing column.
        if (viewType == ObjectScope.singleSwitch && target == null) {
            throw new IllegalArgumentException("Inconsistent parameters: " + viewType + ", " + target);
        }
        this.viewKind= viewType;
        this.switchView= target;
        this.sortColumn= sortCol;
        this.sortOrder= ascending;
    }

    // get view type
    @Override 
    public Object getTarget() {
        if (this.viewKind== ObjectScope.singleSwitch) {
            return this.switchView;
        } else {
            return this.viewKind;
        }
    }
    
    // identifier for the class that can process this state...
    public SFlowTrendUI.TabId getTabType() {
        return thresholdsKind;
    }
    
    // we are never default
    public boolean isDefault() {
        return false;
    }
    
    // we will always be precise
    public String getSaveError() {
        return null;
    }
    
    // persistence
    protected void writeState(Preferences prefs) {
        String s = null;
        // A singleSwitch state stores the address text under the view key, which the prefs
        // constructor sends to its address branch because valueOf does not accept it as a scope
        // name.
        if (this.viewKind== ObjectScope.singleSwitch) {
            s = this.switchView.toString();
        } else {
            s = this.viewKind.name();
        }
        if (s!= null) {
            prefs.put(VIEW_KEY, s);
        }
        if (this.sortColumn!= null) {
            prefs.put(SORT_COLUMN_KEY, this.sortColumn.name());
        }
        if (this.sortOrder!= null) {
            prefs.put(SORT_ORDER_KEY, this.sortOrder.name());
        }
    }

    // get discrete state parameters - required by the Tab provider to set the tab state
    public ObjectScope getViewKind() {
        return viewKind;
    }

    public NetworkAddress getSwitchView() {
        return switchView;
    }

    public AgentThresholdTableModel.Column getSortColumn() {
        return sortColumn;
    }
    
    public SortOrder  getSortOrder() {
        return this.sortOrder;
    }
    
    /**
     * @return Description of the associated switch (if non-null).
     */
    public String getValueLabel() {
        Object obj = getTarget();
        if (obj == null) {
            return Localisation.getText("tab.state.none");
        } else if (obj instanceof NetworkAddress) {
            // The address is resolved through the controller; an agent it does not know falls back
            // to the address's own text.
            ClientSFlowAgent agent = SFlowTrend.getInstance().getController().getAgent((NetworkAddress) obj);
            if (agent == null) {
                return obj.toString();
            }else {
               return agent.toString();
            }
        } else {
            // otherwise it is a view kind
            return obj.toString();
        }
    }
    
    public String toString() {
        // return a message about describing us...
        String agentDetails = getValueLabel();
        return Localisation.getText("tab.state." + getTabType().name(), agentDetails);
    }

    public String describe() {
        StringBuilder desc = new StringBuilder();
        // viewKind.name() needs a scope, which both constructors set; switch, column and order
        // print as null when absent.
        desc.append("tab state: ").append(getTabType())
            .append(',').append(this.viewKind.name())
            .append(',').append(this.switchView)
            .append(',').append(this.sortColumn)
            .append(',').append(this.sortOrder);
        return desc.toString();
    }

}
