package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.chartcontrols.TextAreaPanel;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.support.Pair;
import com.elbenia.sflowtrend.ui.tabstate.TabState;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Provides static methods to format information about bookmarks.
 * <p>
 * Provides a method fitColumnWidths() that sets the preferred and minimum column widths to the width of their widest content.
 * <p>
 * Provides a method updateCounterView() that is used to update the agent counts and the progress indicator in the agent panel.
 * 
 */

public class BookmarkDetails {

    /**
     * Adds a labeled row to the given panel
     * 
     * @param layoutPanel the panel to which to add the row
     * @param labelKey the key used to obtain the localize string used in display the label
     * @param value the properly-formatted value
     * @param constraints layout constraints used on the most recently added row
     */
    private static void addLabeledRow(JPanel layoutPanel, final String labelKey, final TextAreaPanel value,
            GridBagConstraints constraints) {

        JLabel label = new JLabel(Localisation.getText(labelKey));
        // Ties the label to its value component for accessibility and mnemonics.
        label.setLabelFor(value);

        // The label column takes no extra width and is right-aligned against its value.
        constraints.gridx = 0;
        constraints.weightx = 0;
        constraints.anchor = GridBagConstraints.LINE_END;
        constraints.fill = GridBagConstraints.NONE;
        layoutPanel.add(label, constraints);

        // The value column absorbs all extra width and stretches horizontally.
        constraints.gridx = 1;
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        layoutPanel.add(value, constraints);

        // The constraints object is shared and mutated, so callers pass the same instance for
        // every row; advancing gridy places the next row below.
        constraints.gridy++;
    }

    /**
     * Returns a properly-formatted panel containing a description of a tab without any formatting (e.g., borders)
     * 
     * @param agentView the currently-selected collector
     * @param tab the selected tab, can be <code>null</code>
     * @return a properly-formatted panel containing a description of a tab without any formatting (e.g., borders)
     */
    public static JPanel createDetailPanel(final AgentView agentView, final TabState tab) {

        JPanel layoutPanel = new JPanel(new GridBagLayout());

        // A null tab yields an empty panel rather than an exception.
        if (tab == null)
            return layoutPanel;

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.gridy = 0;

        // The first row is always the tab type; the pairs from getTabLabels() follow in their
        // given order.
        TextAreaPanel value = new TextAreaPanel(tab.getTabType().getTitle());
        value.setLineWrap(false);
        value.setOpaque(false);

        addLabeledRow(layoutPanel, "tab.state.type", value, c); //$NON-NLS-1$

        // Each pair is cast to (label key, text) strings; a null list leaves only the type row.
        ArrayList<Pair<String, String>> labels = agentView.getTabLabels(tab);
        if (labels != null)
            for (Pair<String, String> l : labels) {
                value = new TextAreaPanel(l.getSecond());
                value.setLineWrap(false);
                value.setOpaque(false);
                addLabeledRow(layoutPanel, l.getFirst(), value, c);
            }

        return layoutPanel;
    }

    /**
     * Sets the preferred and minimum table column width to the width of the widest cell. It adds the minimum separation between
     * columns to each column.
     * 
     * @param table the table to have its column widths adjusted
     * @param maxIconWidth if not -1, assumed to be the width of the widest icon; columns containing icons will have their width fixed
     *            at a fixed size
     * @see javax.swing.JTable#sizeColumnsToFit(int)
     */
    public static void fitColumnWidths(JTable table, int maxIconWidth) {

        int rowCount = table.getRowCount();
        int colCount = table.getColumnCount();
        // The gap is at least one pixel even when the table has no intercell spacing.
        int gapX = Math.max(table.getIntercellSpacing().width, 1);

        for (int col = 0; col < colCount; col++) {

            int width = 0;

            for (int row = 0; row < rowCount; row++) {

                TableCellRenderer renderer = table.getCellRenderer(row, col);
                // Each cell is rendered unselected and unfocused just to measure it, so the cost
                // grows with rows times columns.
                Component comp = renderer.getTableCellRendererComponent(table, table.getValueAt(row, col), false, false, row, col);
                width = Math.max(comp.getPreferredSize().width, width);
            }

            TableColumn column = table.getColumnModel().getColumn(col);
            if (table.getTableHeader() != null) {

                TableCellRenderer renderer = column.getHeaderRenderer();
                // Columns without their own header renderer use the header's default one.
                if (renderer == null)
                    renderer = table.getTableHeader().getDefaultRenderer();

                Component comp = renderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, 0, col);

                width = Math.max(comp.getPreferredSize().width, width);
            }

            width += gapX;
            column.setPreferredWidth(width);

            // The view index is converted because getColumnClass() takes a model index and columns
            // may have been reordered.
            int colIndex = table.convertColumnIndexToModel(col);

            // The minimum equals the preferred width, so a column cannot shrink below its widest
            // content.
            column.setMinWidth(width);

            // Icon columns ignore their content width: with maxIconWidth 16 and gap 1, min and max
            // both become 20.
            if (maxIconWidth > -1 && table.getModel().getColumnClass(colIndex) == ImageIcon.class) {
                column.setMinWidth(maxIconWidth + 4 * gapX);
                column.setMaxWidth(maxIconWidth + 4 * gapX);
            }
        }
    }

    /**
     * Manages the counts and the visibility of the progress indicator in the agent panel.
     * <p>
     * The progress indicator is visible only if there are agents and at least one of them is online.
     * 
     * @param agentPanel the panel containing the indicator
     * @param localClient the object managing all collectors
     * @param visible <code>true</code> if the indicator is to be refreshed when it is visible
     */
    public static void updateCounterView(final AgentPanel agentPanel, final LocalClient localClient, final boolean visible) {

        final int numAgents = localClient.getAgentCount();
        // The active count is only queried when there are agents; otherwise it is forced to 0.
        final int numVisibleAgents = numAgents == 0 ? 0 : localClient.getActiveAgentCount();
        final int numBookmarks = localClient.getTotalAgentCount();

        agentPanel.updateCounts(numAgents, numVisibleAgents, numBookmarks);
        final int numOnlineAgents = numAgents == 0 ? 0 : localClient.getOnlineAgentCount();
        // The indicator needs at least one online agent. It is only refreshed when the caller also
        // says it is visible.
        boolean makeVisible = numAgents != 0 && numOnlineAgents != 0;
        agentPanel.setProgressVisible(makeVisible);
        if (makeVisible && visible)
            agentPanel.refreshProgress();
    }
}
