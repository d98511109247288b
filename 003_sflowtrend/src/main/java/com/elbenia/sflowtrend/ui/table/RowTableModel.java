package com.elbenia.sflowtrend.ui.table;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import javax.swing.table.AbstractTableModel;

/**
 * <p>RowTableModel is a lightweight TableModel for collection rows of
 * a specified class.  It requires the user to define the list
 * of rows, the columnNames and how to retrieve the value of
 * a particular cell.
 *
 */
public abstract class RowTableModel<RowType> extends AbstractTableModel {
	public static final long serialVersionUID = 1L;

    protected static Character placeholder = '-';

	/**
	 * <code>columnNames</code> is an array of column names.
	 */
	protected String[] columnNames; 
	
	/**
	 * <code>rows</code> is a collection of rows
	 */
	protected List<RowType> rows;

	protected int sortIndex = 0;
	protected Set<Integer> selectedRows = new HashSet<Integer>();
	
	public RowTableModel(String[] columnNames) {
		setColumnNames(columnNames);
		rows = new ArrayList<RowType>();
	}

	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
	}

    static Character getPlaceholder() {
        return placeholder;
    }

    static void setPlaceholder(char placeholder) {
        RowTableModel.placeholder = placeholder;
    }

    public int getSortIndex() {
		return sortIndex;
	}

	public Set<Integer> getSelectedRows() {
		return selectedRows;
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public int getRowCount() {
		// A null row list counts as empty, although the constructor always creates one.
		return rows == null ? 0 : rows.size();
	}

	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Column class is taken from the first non-null value in the column; an empty model or an
		// all-null column reports Object.
		for (int row = 0; row < getRowCount(); row++) {
			Object value = getValueAt(row, columnIndex);
			if (value != null) return value.getClass();
		}
		return Object.class;
	}

    public int indexOfRow(RowType toFind) {
        int index = -1;
        // Loop stops at the first equals() match, so with duplicate rows the lowest index is
        // returned; -1 means no row matched.
        for(int i = 0; index == -1 && i < getRowCount();i++) {
            if(getRow(i).equals(toFind)) index = i;
        }
        return index;
    }

    public RowType getRow(int row) {
    	return rows.get(row);
    }

	public void removeRow(int row) {
		rows.remove(row);
        // Listeners are told after removal, using the index the row had before it was removed.
        fireTableRowsDeleted(row,row);
	}

	public String getCellText(int row, int col) {
		Object obj = getValueAt(row,col);
        // Null cells become empty text rather than the string "null".
        return obj == null ? "" : String.valueOf(obj);
	}

    public void clearRows() {
        if(rows != null && rows.size() > 0) {
            // The count is taken before clear() so the deleted range can be reported; with 5 rows
            // this fires rows 0 to 4. The size check above avoids firing a range of 0 to -1.
            int rows = getRowCount();
            this.rows.clear();
            fireTableRowsDeleted(0, rows -1);
        }
    }

	public void addRow(RowType row) {
		// No table event is fired here, unlike removeRow and clearRows; views stay stale until
		// refresh() or another fire call.
		rows.add(row);
	}

	public void refresh() {
		fireTableDataChanged();
	}

	public boolean rowMatches(int row, Matcher matcher) {
        for(int col = 0, cols = getColumnCount(); col < cols; col++) {
			// The matcher is reset onto each cell's text in turn and its state is left on the last
			// cell tried; null cells are tested as empty text.
			matcher.reset(getCellText(row,col));
			// find() matches anywhere in the text, so one matching cell is enough for the whole
			// row to match.
			if(matcher.find()) return true;
		}
		return false;
	}
	
	public void dump() {
		int rowCount = getRowCount();
		int columns = getColumnCount();
		for(int i = 0; i < rowCount; i++) {
			System.err.print("    row " + i + ":");
			for(int j = 0; j < columns; j++) {
				System.err.print("  " + getValueAt(i, j));
			}
			System.err.println();
		}
		System.err.println("--------------------------");		
	}	
}
