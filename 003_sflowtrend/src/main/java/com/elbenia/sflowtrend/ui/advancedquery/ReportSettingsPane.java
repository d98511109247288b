/*
 * Shows a report's description for editing and a table of its stored results, and turns clicks in
 * that table into viewing, opening in a browser or deleting a result. Description edits are
 * written straight into the Report held by the bound ReportNode, fire a "change" action event and
 * update the modified flag against the editedReport baseline. Results are loaded through
 * setResults, while bindSettings only clears the table. Each row is a ReportInstance, shown as a
 * time link followed by icon columns in ReportColumn enum order. A deletion removes the row and
 * notifies the registered ItemChangeListeners, and the reload button forwards its event with
 * RELOAD_COMMAND.
 */
package com.elbenia.sflowtrend.ui.advancedquery;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.chartcontrols.IconButton;
import com.elbenia.sflowtrend.chartcontrols.Icons;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.support.UrlUtil;
import com.elbenia.sflowtrend.http.MimeType;
import com.elbenia.sflowtrend.report.Report;
import com.elbenia.sflowtrend.report.ReportInstance;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.SFlowTrend;
import com.elbenia.sflowtrend.ui.dialogs.ReportResultDialog;
import com.elbenia.sflowtrend.ui.events.ItemChangeEvent;
import com.elbenia.sflowtrend.ui.events.ItemChangeListener;
import com.elbenia.sflowtrend.ui.events.NamedEvent;
import com.elbenia.sflowtrend.ui.reports.ReportNode;
import com.elbenia.sflowtrend.ui.table.RowTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

public class ReportSettingsPane extends BaseSettingsPanel<Report> {

	private static final long serialVersionUID = 1L;

	/**
	 * Each icon column's tooltip key is this prefix plus the enum constant name, e.g.
	 * reports.results.tooltip.pdf.
	 */
	private static final String tooltipKeyPrefix = "reports.results.tooltip.";
	/**
	 * Query parameter name under which openInBrowser passes the wanted MimeType.
	 */
	private static final String mimeTypeKey = "mimeType";

    private static final Logger logger = Logger.getLogger("com.elbenia.sflowtrend.ui.reports.settings");

    /**
     * Action command of the event the reload button forwards, so listeners can tell a reload
     * request from description changes, which use "change".
     */
    public static final String RELOAD_COMMAND = "reloadResults";

    /**
     * Extra width beyond the icon for each icon column: a 16-pixel icon gives a fixed 24-pixel
     * column.
     */
    private static final int ICON_PADDING = 8;
    private static final int ROW_PADDING = 4;

    /**
     * Base against which each ReportInstance URI is resolved when a row is clicked.
     */
    private URL baseUrl;

	/**
	 * Baseline for the modified check; when no earlier edit is passed in it is a clone, so typing
	 * that changes the node's Report does not reach it.
	 */
	private Report editedReport;
	private ReportNode settingsNode;
	private JTextField descriptionField;
	private ReportTableModel tableModel;
	private JTable resultsTable;
    private JButton reloadButton;
	/**
	 * View row whose time cell is drawn underlined, or -1 for none; LinkCellRenderer compares it
	 * with the view row it is rendering.
	 */
	private int hoveredRow = -1;
	/**
	 * Name handed to ReportResultDialog, set by setResults.
	 */
	private String reportName;

    public ReportSettingsPane (URL baseUrl) {

        this.baseUrl = baseUrl;

        GridBagConstraints constraints;
        JPanel editPanel = new JPanel ();
        editPanel.setLayout (new GridBagLayout ());
        constraints = new GridBagConstraints ();
        constraints.insets = new Insets (5, 5, 5, 5);
        constraints.anchor = GridBagConstraints.FIRST_LINE_START;

        constraints.gridx = 0;
        constraints.gridy = 0;

        descriptionField = new JTextField ();
        descriptionField.setColumns (50);
        JLabel descriptionLabel = new JLabel (Localisation.getText("reports.reportDescription"));
        descriptionLabel.setLabelFor (descriptionField);
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.gridwidth = 1;
        editPanel.add (descriptionLabel, constraints);
        constraints.gridx++;
        constraints.weightx = 1;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        editPanel.add (descriptionField, constraints);

        JLabel resultsLabel = new JLabel (Localisation.getText("reports.results"));
        // The model starts with an empty list, and setResults fills it later.
        tableModel = new ReportTableModel(new ArrayList<ReportInstance>());
        resultsTable = new JTable (tableModel);
        resultsTable.setRowSelectionAllowed(false);
        TableRowSorter<ReportTableModel> sorter = new TableRowSorter<ReportTableModel>(tableModel);
        // Time cells hold the ReportInstance itself, so the sorter needs this comparator to order by
        // timestamp and not by the link's string form.
        sorter.setComparator(ReportTableModel.timeColumnIndex(), new Comparator<ReportInstance>(){
			@Override
			public int compare(ReportInstance o1, ReportInstance o2) {
				return o1.getTimestamp().compareTo(o2.getTimestamp());
			}
        });
        resultsTable.setRowSorter(sorter);
        // The existing sort keys are copied and timestamp descending is appended, so the newest
        // result is listed first.
        List<RowSorter.SortKey>sortKeys = new ArrayList<RowSorter.SortKey>(sorter.getSortKeys());
        sortKeys.add(new RowSorter.SortKey(ReportTableModel.timeColumnIndex(), SortOrder.DESCENDING));
        sorter.setSortKeys(sortKeys);
        // The model lists the icon column indexes here (every column but time), and they are made
        // unsortable because they show the same icon in every row.
        for(Integer col : tableModel.getSelectedRows()){
        	sorter.setSortable(col, false);
        }
        configureColumns(resultsTable);
        
        // Row height is the larger of the tallest column icon and the font's line height, plus
        // ROW_PADDING: 16-pixel icons with a 15-pixel line give 20.
        int baseLineHeight = resultsTable.getFontMetrics(resultsTable.getFont()).getHeight();
        int rowHeight = Math.max(ReportTableModel.ReportColumn.maxIconHeight(), baseLineHeight) + ROW_PADDING;
        resultsTable.setRowHeight(rowHeight);
        resultsTable.setFillsViewportHeight(true);
        resultsLabel.setLabelFor (resultsTable);

        reloadButton = new IconButton(Localisation.getText("reports.reloadResults"),
        		Localisation.getText("reports.tooltip.reloadResults"),
        		Icons.navRefreshBlue, null);
        // The click event is forwarded as received, so its source is the button and its command is
        // RELOAD_COMMAND.
        reloadButton.setActionCommand(RELOAD_COMMAND);
        reloadButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent event) {
				fireActionEvent(event);
			}});
        
        JToolBar bottomToolbar = new JToolBar();
        bottomToolbar.setFloatable(false);
        bottomToolbar.add(reloadButton);
        bottomToolbar.setBorderPainted(false);
        bottomToolbar.setOpaque(false);
        
        
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.gridwidth = 1;
        constraints.weightx = 0;
        editPanel.add (resultsLabel, constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1;
        editPanel.add (new JScrollPane(resultsTable), constraints);
        constraints.weightx = 0;
        constraints.gridy++;
        // Giving the last row all the vertical weight keeps the rows above it together at the top.
        constraints.weighty = 1;
        editPanel.add(bottomToolbar, constraints);

        editPanel.setBorder (BorderFactory.createEmptyBorder (10, 10, 10, 10));

        JScrollPane scrollPane = new JScrollPane (editPanel);
        // make scroll pane background transparent
        scrollPane.setOpaque (false);

        add (scrollPane, BorderLayout.CENTER);

        // Each edit writes the field text into the Report held by the node rather than into
        // editedReport, then compares the two; setText calls from bindSettings and restoreSettings
        // also pass through here.
        descriptionField.getDocument().addDocumentListener(new DocumentListener(){

			private void applyDescription() {
				((Report)getSettingsNode().getContent()).setDescription(descriptionField.getText());
				// The "change" event, with the pane as source, tells action listeners that the
				// node's report content changed.
				ActionEvent actionEvent = new ActionEvent(ReportSettingsPane.this, ActionEvent.ACTION_PERFORMED, "change");
				fireActionEvent(actionEvent);
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				applyDescription();
				setModified(isDescriptionModified());
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				applyDescription();
				setModified(isDescriptionModified());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				applyDescription();
				setModified(isDescriptionModified());
			}});
    }

    /**
     * Gives the time column a link renderer and each icon column its own icon renderer with a
     * fixed width, then installs one mouse adapter for hover and clicks. Model indexes are used as
     * column model indexes, which holds while the columns keep their initial order.
     */
    private void configureColumns (final JTable table) {

		int timeColumnIndex = 0;
		
    	for(ReportTableModel.ReportColumn col : ReportTableModel.ReportColumn.values()){

    		int modelIndex = ReportTableModel.columnIndex(col);
    		TableColumn column = table.getColumnModel().getColumn(modelIndex);
    		
    		// The time column index is remembered so the hover logic underlines only that column's
    		// cells.
    		if(col == ReportTableModel.ReportColumn.time){
    			timeColumnIndex = modelIndex;
        		LinkCellRenderer cellRenderer = new LinkCellRenderer();
        		column.setCellRenderer(cellRenderer);
    		} else {
        		IconCellRenderer cellRenderer = new IconCellRenderer(col);
        		column.setCellRenderer(cellRenderer);
        		column.setMaxWidth(col.getIcon().getIconWidth() + ICON_PADDING);
        		// Equal minimum and maximum widths keep the icon column from being resized.
        		column.setMinWidth(column.getMaxWidth());
    		}
    	}
    	
        // add mouse listeners
		final int finalTimeColumnIndex = timeColumnIndex;
		MouseAdapter mouseAdapter = new MouseAdapter() {
			
			/* (non-Javadoc)
			 * @see java.awt.event.MouseAdapter#mouseMoved(java.awt.event.MouseEvent)
			 */
			@Override
			public void mouseMoved(MouseEvent e) {
				Point point = e.getPoint();
				int row = table.rowAtPoint(point);
				int col = table.columnAtPoint(point);
				// Outside any cell, the hover state and cursor are left as they are.
				if(row == -1 || col == -1){
					return;
				}
				int modelCol = table.convertColumnIndexToModel(col);
				int hovered = -1;
				// Only the time column counts as hovered; moving onto an icon column resets
				// hoveredRow to -1.
				if(modelCol == finalTimeColumnIndex){
					hovered = row;
				}
				// Repaints only when the hovered row changes, not on every mouse move.
				if(hovered != hoveredRow){
					hoveredRow = hovered;
					table.repaint();
				}
				// Delete cells get the plain cursor while deletion is not allowed; every other
				// cell gets the hand cursor.
				if(modelCol == ReportTableModel.columnIndex(ReportTableModel.ReportColumn.delete) && !canDeleteReport ()){
					table.setCursor(Cursor.getDefaultCursor());
				} else {
					table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}
			}
			
			/* (non-Javadoc)
			 * @see java.awt.event.MouseAdapter#mouseExited(java.awt.event.MouseEvent)
			 */
			@Override
			public void mouseExited(MouseEvent e) {
				// Leaving the table drops the underline.
				hoveredRow = -1;
				table.repaint();
			}
	
			@Override
			public void mouseClicked(MouseEvent event) {
	
				Point point = event.getPoint();
				int row = table.rowAtPoint(point);
				int col = table.columnAtPoint(point);
				if(row == -1 || col == -1){
					return;
				}
				// Row and column are converted to model indexes because sorting reorders rows;
				// hoveredRow, by contrast, stays a view index.
				int modelRow = table.convertRowIndexToModel(row);
				int modelCol = table.convertColumnIndexToModel(col);
				ReportInstance reportLink = tableModel.getRow(modelRow);
				URL url = null;
				try {
					// The instance URI is resolved against baseUrl, so a relative path is joined
					// to the base; if that fails the error is reported and url stays null.
					url = new URL(baseUrl, reportLink.getUri().toString());
				} catch (MalformedURLException e) {
					Debugger.reportInternalError("ReportSettingsPane.MouseAdapter.mouseClicked", e);
				}
				// The clicked column is chosen by its enum constant; time and view both open the
				// result in a dialog inside the application.
				switch(ReportTableModel.columns[modelCol]){
				case time:
				case view:
					ReportResultDialog resultDialog = new ReportResultDialog((Window)getTopLevelAncestor(), reportName, "reports.", url, reportLink.getFormattedTime());
					resultDialog.setVisible(true);
					break;
				case viewExternally:
					// viewExternally and pdf open the same URL in a browser and differ only in the
					// MimeType added to the query.
					openInBrowser(url, MimeType.textHtml);
					break;
				case pdf:
					openInBrowser(url, MimeType.applicationPdf);
					break;
				case delete:
					// check again that deleting is allowed
					if(canDeleteReport ()){
						// The cursor only hints that deletion is blocked; this check is what stops
						// a click from deleting.
						fireDeleted(reportLink);
					}
					break;
				}
			}
		};
		// The same adapter is added as both mouse and motion listener, since it handles clicks,
		// exits and moves.
		table.addMouseListener(mouseAdapter);
		table.addMouseMotionListener(mouseAdapter);
	}

	/**
	 * These listeners share the panel's listenerList under the ItemChangeListener key and are told
	 * only about deletions.
	 */
	public void addReportListener(ItemChangeListener listener){
	    listenerList.add(ItemChangeListener.class, listener);
	}
	
	public void removeReportListener(ItemChangeListener listener){
        listenerList.remove(ItemChangeListener.class, listener);
	}
	
	/**
	 * Removes the row from the model first, then walks the listener array from its end in class
	 * and listener pairs, so the last-added listener is told first. One event is built lazily and
	 * shared by all listeners, and none is built if no listener is registered.
	 */
	private void fireDeleted(ReportInstance reportLink){
		tableModel.removeRow(tableModel.indexOfRow(reportLink));
		Object[] listeners = listenerList.getListenerList();
		ItemChangeEvent changeEvent = null;
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i] == ItemChangeListener.class) {
                if (changeEvent == null) {
                    changeEvent = new ItemChangeEvent(this, reportLink, ItemChangeEvent.ChangeType.deleted);
                }
                ((ItemChangeListener)listeners[i+1]).onItemChanged(changeEvent);
            }
        }
	}
	
	/**
	 * Passes the mimeType key with the enum constant's name to UrlUtil.addQuery, then asks the
	 * application to browse the result; a false return is only logged, and a malformed URL is
	 * reported as an internal error.
	 */
	private static void openInBrowser(URL url, MimeType mimeType){
		try {
			String urlStr = url.toExternalForm();
			urlStr = UrlUtil.addQuery(urlStr,mimeTypeKey, mimeType.name());
			boolean success = SFlowTrend.getInstance().browseUrl(new URL(urlStr));
			if (!success) {
				logger.warning("ReportSettingsPane.linkClicked: could not display URL " + urlStr);
			}
		} catch (MalformedURLException ex) {
			Debugger.reportInternalError("ReportSettingsPane.displayURLInBrowser", ex);
		}
	}

    @Override
    public ReportNode getSettingsNode () {
        return settingsNode;
    }

    @Override
    public Report getEditedReport () {
        return editedReport;
    }

    @Override
    public void refreshTexts () {
        super.refreshTexts ();
        OnlineHelp.setHelpId (this, "reports.edit.report");
        OnlineHelp.setHelpId (reloadButton, "reports.edit.report");
    }

    @Override
    public void bindSettings (ReportNode settingsNode, Report reportToEdit) {
        this.settingsNode = settingsNode;
        Report databaseReport = (Report) settingsNode.getContent();
        if (reportToEdit == null) {
        	// Cloned so that description edits, which change the node's Report, leave the baseline
        	// unchanged.
        	this.editedReport = databaseReport.clone();
        } else {
        	this.editedReport = reportToEdit;
        }

        // Setting the text triggers the description listener, which writes it back to the node and
        // fires a "change" event.
        descriptionField.setText (databaseReport.getDescription());
        tableModel.clearRows();
        // Reset because a view row from the old rows means nothing in the new, empty table.
        hoveredRow = -1;
        
        setModified (isDescriptionModified ());
    }

    @Override
    protected void restoreSettings () {
        // Goes through the description listener, so the baseline description is also written back
        // to the node.
        descriptionField.setText (editedReport.getDescription());
    }

    @Override
    protected void captureSettings () {
    	// A clone of the node's current report becomes the new baseline, so later edits to the
    	// node's report do not reach it.
    	editedReport = ((Report) settingsNode.getContent()).clone();
    }

    @Override
    protected boolean validateSettings () {
        return true;
    }

    private boolean isDescriptionModified () {
        // Descriptions are compared with equals, so changes in case or whitespace count as
        // modifications.
        return !((Report) settingsNode.getContent()).getDescription().equals(editedReport.getDescription());
    }
    
    @Override
    public void onNamedValue(NamedEvent event){
    	super.onNamedValue(event);
		ReportTableModel.ReportColumn col = ReportTableModel.ReportColumn.delete;
		int colIndex = ReportTableModel.columnIndex(col);
		DefaultTableCellRenderer renderer = (DefaultTableCellRenderer)resultsTable.getCellRenderer(0, colIndex);
		renderer.setEnabled(canDeleteReport());
    }
    
    /**
     * Replaces all rows; a null collection leaves the table empty and skips refresh. The name is
     * kept for the result dialog.
     */
    public void setResults(String reportName, Collection<ReportInstance> results){
    	this.reportName = reportName;
    	tableModel.clearRows();
    	if(results != null){
    		for(ReportInstance result : results){
    			tableModel.addRow(result);
    		}
    		tableModel.refresh();
    	}
    }
	/**
	 * Font attributes that make the hovered time cell look like a blue, underlined link.
	 */
	private static Hashtable<TextAttribute, Object> underlineAttributes() {
		Hashtable<TextAttribute, Object> attributes = new Hashtable<TextAttribute, Object>();
		attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		attributes.put(TextAttribute.FOREGROUND, Color.BLUE);
		return attributes;
	}

	/**
	 * Read-only model whose columns come from ReportColumn in declaration order, with each
	 * column's index equal to its ordinal, so reordering the enum reorders the table.
	 */
	private static class ReportTableModel extends RowTableModel<ReportInstance>{

		private static final long serialVersionUID = 1L;

		private enum ReportColumn {
			time(null),
			view(Icons.documentView),
			viewExternally(Icons.documentViewExternal),
			pdf(Icons.pdf),
			delete(Icons.delete);
			
			private Icon icon;
			ReportColumn(Icon icon){
				this.icon = icon;
			}
			/**
			 * Tallest icon among the columns; time has no icon and is skipped, and the result is 0
			 * if no column has one.
			 */
			static int maxIconHeight(){
				int maxHeight = 0;
				for(ReportColumn column : values()){
					if(column.getIcon() != null){
						maxHeight = Math.max(maxHeight, column.getIcon().getIconHeight());
					}
				}
				return maxHeight;
			}
			Icon getIcon(){
				return icon;
			}
			String getTooltip(){
				return Localisation.getText(tooltipKeyPrefix + name());
			}
		};
		
		private static ReportColumn[] columns = ReportColumn.values();
		private static int columnIndex(ReportColumn column){
			return column.ordinal();
		}

		public ReportTableModel(List<ReportInstance> rows) {
			// Only time gets a localised header and becomes the sort column; icon columns get
			// empty headers, and their indexes go into selectedRows, which the pane reads to turn
			// sorting off for them.
			super(new String[columns.length]);
			for(int i = 0; i < columns.length; i++){
				ReportColumn column = columns[i];
				if(column == ReportColumn.time){
					columnNames[i] = Localisation.getText("reports." + column);
					sortIndex = i;
				} else {
					columnNames[i] = "";
					selectedRows.add(i);
				}
			}
			// The given list is kept by reference, not copied.
			this.rows = rows;
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
		 */
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			ReportColumn column = ReportTableModel.columns[columnIndex];
			switch(column){
			case time:
				return String.class;
			}
			return Icon.class;
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// A column index beyond the enum yields null.
			if(columnIndex >= columns.length){
				return null;
			}
			ReportInstance link = rows.get(rowIndex);
			ReportColumn column = columns[columnIndex];
			switch(column){
			case time:
				// Time cells hold the ReportInstance itself; icon cells hold the column's icon,
				// the same one for every row.
				return link;
			}
			return column.getIcon();
		}

		/* (non-Javadoc)
		 * @see com.elbenia.sflowtrend.ui.table.RowTableModel#setValueAt(java.lang.Object, int, int)
		 */
		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
		}

		/* (non-Javadoc)
		 * @see com.elbenia.sflowtrend.ui.table.RowTableModel#isCellEditable(int, int)
		 */
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Cells are never edited in place; the pane's mouse adapter handles clicks instead.
			return false;
		}

		static int timeColumnIndex() {
			return columnIndex(ReportColumn.time);
		}
	}

	private class LinkCellRenderer extends DefaultTableCellRenderer{

		private static final long serialVersionUID = 1L;

		/* (non-Javadoc)
		 * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			// The value must be a ReportInstance, which the model supplies for the time column, and
			// the cell shows its formatted time.
			Component cellControl = super.getTableCellRendererComponent(table,
					((ReportInstance)value).getFormattedTime(), isSelected, hasFocus, row, column);
			
			// Only the hovered row is underlined; the call to super sets the font back to the
			// table's font on each call, so other rows lose the underline when repainted.
			if(row == hoveredRow){
				cellControl.setFont(table.getFont().deriveFont(underlineAttributes()));
			}
			
			return cellControl;
		}
	
	}

    private class IconCellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		/**
         * Create the icon cell renderer
         */
        public IconCellRenderer (ReportTableModel.ReportColumn col) {
            // Tooltip and icon are fixed per column here, since every row of a column shows the
            // same icon.
            setToolTipText (col.getTooltip());
        	Icon icon = col.getIcon();
        	setIcon(icon);
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Component getTableCellRendererComponent (JTable table,
                                                        Object value,
                                                        boolean isSelected,
                                                        boolean hasFocus,
                                                        int row,
                                                        int column) {

            super.getTableCellRendererComponent (table,
                                            value,
                                            isSelected,
                                            hasFocus,
                                            row,
                                            column);
            
            // super sets the label text from the cell value, which is the icon; clearing it leaves
            // only the icon set in the constructor.
            setValue (null);
            return this;
        }
    }
}
