/*
 * Adapts a caller-supplied list of AgentEntry objects to a Swing table with one column per Column
 * constant, where the constant's ordinal is the column index. Cells read straight from each entry.
 * Only enable, and for switch agents useGlobal and snmpConfig, can be edited, and those edits are
 * written back into the entries. Rows taken out go to a separate removed list that the owner can
 * fetch through getRemoved, while clearRows throws away both the rows and that list.
 */
package com.elbenia.sflowtrend.ui.dialogs;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.snmp.Config;
import com.elbenia.sflowtrend.chartcontrols.Icons;
import com.elbenia.sflowtrend.ui.table.RowTableModel;

import java.util.ArrayList;

import javax.swing.ImageIcon;

public class AgentTableModel extends RowTableModel<AgentEntry> {
    private static final long serialVersionUID = 1L;

    /**
     * Declaration order defines column order: columnHeaders, getColumnClass and getValueAt all
     * index Column.values() by column number, so moving a constant moves its column.
     */
    public enum Column {
        status(AgentEntry.Status.class, false),
        type(AgentEntry.AgentType.class, false),
        dnsName(String.class, true),
        snmpAddress(NetworkAddress.class, true),
        agentAddress(NetworkAddress.class, true),
        useGlobal(Boolean.class, true),
        snmpConfig(Boolean.class, true),
        enable(Boolean.class, true),
        edit(Object.class, true),
        delete(ImageIcon.class, false);
        
        private final String    header;
        private final Class<?>        columnClass;
        
        /**
         * With prefix set, the header is the localised text under "agentConfig." plus the constant
         * name, e.g. dnsName reads key agentConfig.dnsName; without it the header is empty, as for
         * status, type and delete.
         */
        private Column(Class<?> columnClass, boolean prefix) {
            this.columnClass = columnClass;
            header = prefix ? Localisation.getText("agentConfig."+name())
                            : "";
        }
    }

    private static final ImageIcon deleteIcon = Icons.delete;
    public static final ImageIcon editIcon = Icons.edit;
    public static final int editIconWidth = deleteIcon.getIconWidth();

    // entries taken out of the table
    private ArrayList<AgentEntry> removed;
    /**
     * Config handed to an entry when its useGlobal cell is switched off; see setValueAt.
     */
    private Config globalConfig;

    private static final String[] columnHeaders;
    static {
        columnHeaders = new String[Column.values().length];
        for (Column col : Column.values())
            columnHeaders[col.ordinal()] = col.header;
    }

    public AgentTableModel(ArrayList<AgentEntry> agents, Config globalConfig) {
        super(columnHeaders);
        // The delete and edit indices go into the base class's selectedRows list; CustomTopNDialog
        // reads the same list for its own model through getSelectedRows to turn off sorting on
        // icon columns.
        selectedRows.add(Column.delete.ordinal());
        selectedRows.add(Column.edit.ordinal());
        this.globalConfig = globalConfig;
        // The caller's list is the row store itself, not a copy, so removeRow changes show in it
        // until removeAllRows swaps in a fresh list.
        rows = agents;
        sortIndex = Column.dnsName.ordinal();
        removed = new ArrayList<AgentEntry>();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return Column.values()[columnIndex].columnClass;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Indexes past the last column give null rather than an exception.
        if (columnIndex >= getColumnCount()) return null;
        AgentEntry entry = rows.get(rowIndex);
        Column column = Column.values()[columnIndex];
        switch (column) {
        case status: return entry.getStatusColor();
        case type: return entry.getAgentType();
        case dnsName: return entry.getDisplayName();
        case snmpAddress: return entry.getSnmpAddress();
        case agentAddress: return entry.getAgentAddress();
        // Non-switch agents show false in useGlobal and snmpConfig whatever the entry holds, and a
        // blank string instead of the edit icon.
        case useGlobal: return entry.isSwitchAgent() ? entry.getUseParentParams() : false;
        case snmpConfig: return entry.isSwitchAgent() ? entry.getSnmpConfig() : false;
        case enable: return entry.getEnabled();

        case edit: return (entry.isSwitchAgent()) ? editIcon : ""; 
        case delete: return deleteIcon;
        
        default: return null;
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        if (columnIndex >= getColumnCount()) return false;
        Column column = Column.values()[columnIndex];
        AgentEntry entry = rows.get(rowIndex);
        // enable is editable on every row; useGlobal and snmpConfig only on switch agents,
        // matching the false placeholders getValueAt shows for other agents; edit and delete are
        // never editable here.
        return (column == Column.enable)
               || (entry.isSwitchAgent()
                   && ((column == Column.useGlobal)
                        || (column == Column.snmpConfig)));
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        if (columnIndex >= getColumnCount()) return;
        AgentEntry entry = rows.get(rowIndex);
        Column column = Column.values()[columnIndex];
        // Only values whose class passes this check reach the entry; the row is repainted
        // afterwards either way.
        if (value.getClass().isAssignableFrom(getColumnClass(columnIndex))) {
            switch (column) {
            case useGlobal: {
                    Boolean global = (Boolean)value;
                    entry.setUseParentParams(global);
                    // Turning useGlobal on clears the entry's own SNMP parameters to null; turning
                    // it off gives the entry globalConfig as its parameters.
                    entry.setSnmpParams(global ? null : globalConfig);
                }
                break;
                
            case snmpConfig:
                entry.setSnmpConfig((Boolean)value);
                break;
                
            case enable:
                entry.setEnabled((Boolean)value);
                break;
                
            default:
                break;
            }
        }
        fireTableRowsUpdated(rowIndex, rowIndex);
    }

    public void removeAllRows() {
        if (rows != null && rows.size() > 0) {
            // The count is taken before the list is replaced so the event covers the old range,
            // e.g. 5 rows fires deleted 0 to 4.
            int rc = getRowCount();
            // Unlike clearRows, the entries are kept in removed, and the caller's original list
            // stays intact because a new list replaces it.
            removed.addAll(rows);
            rows = new ArrayList<AgentEntry>();
            fireTableRowsDeleted(0, rc-1);
        }
    }

    @Override
    public void clearRows() {
        // Does nothing on an empty table, so removed is then left as it was.
        if (rows != null && rows.size() > 0) {
            int rc = getRowCount();
            rows.clear();
            // Earlier removals are forgotten too, so getRemoved is empty afterwards.
            removed.clear();
            fireTableRowsDeleted(0, rc-1);
        }
    }

    @Override
    public void removeRow(int row) {
        AgentEntry entry = rows.get(row);
        // remove(Object) drops the first element equal to the entry found at that index.
        rows.remove(entry);
        removed.add(entry);
        fireTableRowsDeleted(row, row);
    }
    
    public void setEnableAll(boolean value) {
        int colindex = Column.enable.ordinal();
        if (colindex != -1) {
            // Each row goes through setValueAt, so the class check and a per-row update event
            // apply to every row.
            int rows = getRowCount();
            for (int i=0; i<rows; ++i)
                setValueAt(value, i, colindex);
        }
    }
    
    public ArrayList<AgentEntry> getRemoved() { return removed; }

    /**
     * Matches on the agent address only and returns the first hit, or null when nothing matches.
     */
    public AgentEntry findByAddress(NetworkAddress address) {
        for (AgentEntry entry : rows)
            if (entry.getAgentAddress().equals(address))
                return entry;
        return null;
    }
    
    /**
     * Unlike findByAddress, a match on the SNMP address also counts.
     */
    public boolean containsAddress(NetworkAddress address) {
        for (AgentEntry entry : rows) {
            if (entry.getAgentAddress().equals(address)
            || entry.getSnmpAddress().equals(address))
                return true;
        }
        return false;
    }
}
