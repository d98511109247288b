package com.elbenia.sflowtrend.ui.layout;

/** One row of a tree table: the values of a tree node and the names of their columns. */
public interface TableRow {

    /**
     * All rows under one node must give the same columns. The parent's table takes its column
     * count and names from its first row.
     */
    int getColumnCount();

    String getColumnName(int column);

    /** The description of a column, or null. */
    String getColumnKey(int column);

    String[] getColumnNames();

    Object[] getRowValues();

    Object getValueAt(int column);

    boolean isCellEditable(int column);

    void setValueAt(Object value, int column);
}
