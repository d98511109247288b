package com.elbenia.sflowtrend.ui.layout;

import com.elbenia.sflowtrend.support.SiNumberFormat;

import java.awt.Component;
import java.awt.Graphics;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/** 
 * Specialised {@link JTable} which allows the application of an
 * initial vertical offset as well as rendering numbers right-justified.
 * 
 */
public class NumberAwareTable extends JTable {

    private static final long serialVersionUID = 1L;
    
    /**
     * Number of rows scrolled off the top when painting. Zero means no offset.
     */
    private int rowOffset = 0;
    
    /**
     * Pixels added above the rows. setBounds adds them to the height and paintComponent shifts the
     * rows down by the same amount.
     */
    private int extraHeight;
    
    private final TableCellRenderer numberRenderer;

    /**
     * Constructs a table with a right-justifying default renderer for
     * cells containing numbers.
     *
     * @param model data model for the table.
     */
    public NumberAwareTable(TableModel model) {
        super(model);
        setOpaque(false); // Make table transparent
        numberRenderer =
                new NumberCellRenderer((DefaultTableCellRenderer)getDefaultRenderer(Number.class));
    }

    /**
     * Specifies a vertical offset, in lines, to be applied when the rows are painted.
     *
     * @param offset the vertical offset
     */
    void setRowOffset(int offset) {
        rowOffset = offset;
    }

    /**
     * Adds extra height to the table and shifts the painted rows down by the same amount.
     *
     * @param height additional height
     */
    public void setExtraHeight(int height) {
        extraHeight = height;
    }

    /**
     * Returns a specialised renderer if the value in the given cell is numeric. 
     */
    @Override
    public TableCellRenderer getCellRenderer(int row, int col) {
        // The choice depends on the cell's value, not the column class, so a mixed column gets
        // number formatting only where a cell holds a Number.
        if (getModel().getValueAt(row, col) instanceof Number) {
            return numberRenderer;
        }
        return super.getCellRenderer(row, col);
    }

    /**
     * Sizes and offsets the table so that the correct row ends up at the
     * top of the viewport.
     */
    @Override
    public void setBounds(int x, int y, int width, int height) {
        if ((rowOffset == 0) && (getTableHeader() != null)) {
            // Table is not offset and has a header
            super.setBounds(x, getTableHeader().getHeight(), width, getRowHeight() + extraHeight + getIntercellSpacing().height);
        } else {
            // Table is offset or has no header
            super.setBounds(x, 0, width, ((rowOffset + 1) * (getRowHeight() + getIntercellSpacing().height)) + extraHeight);
        }
    }

    /**
     * Translates the graphics coordinates before delegating to the normal paint method.
     */
    @Override
    public void paintComponent(Graphics g) {
        // Shifts the painting so row rowOffset lands at the top after the extra space. For
        // example, extraHeight 4, rowOffset 2 and row height 16 translate by 4 − 32 = −28.
        g.translate(0, extraHeight - (rowOffset * getRowHeight()));
        super.paintComponent(g);
    }

    /**
     * Adjusts the column widths so that all values and column names are fully visible.
     */
    void fitColumnsToContent() {
        for (int col = 0; col < getColumnCount(); col++) {
            int maxWidth = 0;
            for (int row = 0; row < getRowCount(); row++) {
                TableCellRenderer renderer = getCellRenderer(row, col);
                Component component = renderer.getTableCellRendererComponent(this, getValueAt(row, col), false, false, row, col);
                maxWidth = Math.max(component.getPreferredSize().width, maxWidth);
            }
            TableColumn column = getColumnModel().getColumn(col);
            if (getTableHeader() != null) {
                // Include Header renderer in column-fitting 
                TableCellRenderer renderer = column.getHeaderRenderer();
                if(renderer == null) {
                    renderer = getTableHeader().getDefaultRenderer();
                }
                maxWidth = Math.max(maxWidth,
                        renderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, 0, col).getPreferredSize().width);
            }
            // Adds 5 pixels of padding to the widest cell or header.
            column.setPreferredWidth(maxWidth + 5);
        }
    }

    /**
     * Specialised {@link TableCellRenderer} which delegates to
     * an existing default renderer and replaces the renderer's text,
     * formatting Double values with the number format for the default
     * locale. This also keeps the {@link DefaultTableCellRenderer}'s 
     * horizontal alignment preference, thus letting the numbers be right-justified.
     */
    private class NumberCellRenderer implements TableCellRenderer {
       
        private final NumberFormat numberFormat;
        
        private final DefaultTableCellRenderer delegate;

        /**
         * Construct a new instance from a default cell renderer.
         *
         * @param delegate A {@link DefaultTableCellRenderer} for which this
         * object may be substituted.
         */
        private NumberCellRenderer(DefaultTableCellRenderer delegate) {
            this.delegate = delegate;
            numberFormat 
                   = new SiNumberFormat(Locale.getDefault(), false,2);
        }

        /**
         * Reformat the specified value (if it is a Double).
         */
        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            delegate.getTableCellRendererComponent(table,
                                                   value,
                                                   isSelected, 
                                                   hasFocus,
                                                   row,
                                                   column);
            String txt;
            // Only Double values get the locale format with 2 digits. Other numbers use toString,
            // and a null value would throw.
            if (table.getValueAt(row, column) instanceof Double) {
                txt = numberFormat.format(value);
            } else {
                txt = value.toString(); 
            }
            delegate.setText(txt);
            return delegate;
        }
    }
    
}
