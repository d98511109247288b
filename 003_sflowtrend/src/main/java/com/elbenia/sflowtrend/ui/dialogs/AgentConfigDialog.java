/*
 * Shows a modal table of sFlow agents where the user adds, edits, deletes, enables and disables
 * entries, imports or exports them as XML, and then confirms or cancels. showDialog builds an
 * AgentTableModel from the caller's agents, wires the table, menu and buttons to actionPerformed
 * and a mouse handler, and blocks until the dialog is disposed. The caller then reads the outcome
 * through getAgentKeys, getRows and getAgents, and only after that calls release. Each path that
 * changes a row's enabled state also adjusts the shared enabledCount, which is checked against
 * maxAgents (-1 means no limit) and shown by updateTotals. The nested AgentEditDialog is one modal
 * form reused for new and existing rows, and its commitEdit validates the address, rejects
 * duplicates and enforces the enable limit.
 */
package com.elbenia.sflowtrend.ui.dialogs;

import com.elbenia.sflowtrend.chartcontrols.Icons;
import com.elbenia.sflowtrend.chartcontrols.TextAreaPanel;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.support.XmlUtil;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.snmp.Config;
import com.elbenia.sflowtrend.ui.BookmarkDetails;
import com.elbenia.sflowtrend.ui.ClientSFlowAgent;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.Options;
import com.elbenia.sflowtrend.ui.Query;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Acts as its own ActionListener for the menu items and buttons; actionPerformed dispatches on the
 * command strings declared below.
 */
public class AgentConfigDialog implements ActionListener {

    private static final Namespace NAMESPACE = Namespace.getNamespace("http://www.elbenia.com/sflowtrend/config");
    private static final String ROOT_TAG = "sFlowTrendConfig";    
    private static final String AGENTS_TAG = "agents";

    private static final String OK_COMMAND = "ok";
    private static final String ADD_COMMAND = "add";    
    private static final String CANCEL_COMMAND = "cancel";
    private static final String DELETE_ALL_COMMAND = "deleteAll";    
    private static final String ENABLE_ALL_COMMAND = "enableAll";
    private static final String DISABLE_ALL_COMMAND = "disableAll";       
    private static final String IMPORT_COMMAND = "import";
    private static final String EXPORT_COMMAND = "export";
    private static final String SWITCH_HELP_KEY = "configuration.switch";

    private static final String KEY_PREFIX = "agentConfig.";
    /**
     * MIN_COLUMN_GAP is the vertical spacing added to icon heights for the row height.
     * CELL_PADDING is the extra width given to icon columns: a 16-pixel icon gives a 24-pixel
     * column.
     */
    private static final int MIN_COLUMN_GAP = 4;
    private static final int CELL_PADDING = MIN_COLUMN_GAP + 4;

    /**
     * Recomputed on each call, so every dialog, warning and file chooser gets the localised title
     * with the current home name filled in.
     */
    private static String getDialogTitle() { 
        return Localisation.getText(KEY_PREFIX + "title", SFlowTrendUI.getHomeName());
    };

    private JDialog dialog;
    private Frame owner;
    /**
     * Limit on how many rows may be enabled at once, where -1 means unlimited. With the default of
     * 1, the edit form starts with its enable box unchecked.
     */
    private int maxAgents = 1;
    /**
     * Running count of enabled rows. It is not recomputed from the model, so every path that
     * enables, disables, adds or removes a row must update it by hand.
     */
    private int enabledCount = 0;
    /**
     * Created only in showDialog, so updateTotals must not run before the dialog has been built.
     */
    private JTextField totalsField;
    /**
     * Set to true when showDialog starts and cleared only by the OK button. Escape and the window
     * close button therefore both report a cancel.
     */
    private boolean cancelled;
    /**
     * Remembered after a successful import or export and offered again as the chooser's starting
     * file.
     */
    private File lastFile;

    /**
     * Changing the limit while the dialog is open refreshes only the totals text. The enable-all
     * and disable-all buttons are added or left out once, in showDialog, and stay that way.
     */
    public void setMaxAgents(int maxAgents) {
        this.maxAgents = maxAgents;
        if(dialog != null && dialog.isVisible()) updateTotals();
    }

    /**
     * Wraps each agent in an AgentEntry, marked by whether its address is in the added set, and
     * counts the enabled agents from scratch. It then replaces the table model, so any earlier
     * model and its removed rows are dropped.
     */
    private void populateRows(List<ClientSFlowAgent> agents, Set<NetworkAddress> added, Config globalConfig) {
        ArrayList<AgentEntry> rows = new ArrayList<AgentEntry>(agents.size());
        this.enabledCount = 0;
        for(ClientSFlowAgent agent : agents) {
            boolean addedToMonitor = added.contains(agent.getAgent());
            rows.add(new AgentEntry(agent, addedToMonitor));
            if(agent.isEnabled()) this.enabledCount++;
        }
        this.agentModel = new AgentTableModel(rows, globalConfig);
    }

    public void setOwner(Frame owner) {
        this.owner = owner;
    }

    /**
     * Collects the source agent of each row still in the model. Duplicate sources collapse into
     * one entry of the set.
     */
    public Set<ClientSFlowAgent> getAgentKeys() {
        int count = agentModel.getRowCount();
        Set<ClientSFlowAgent> keys = new HashSet<ClientSFlowAgent>(count);
        for(int index = 0; index < count; index++) {
            AgentEntry row = agentModel.getRow(index);
            keys.add(row.getSource());
        }
        return keys;
    }

    /**
     * Returns the rows in model order, not in the sorted order the user sees.
     */
    public List<AgentEntry> getRows() {
        int count = agentModel.getRowCount();
        List<AgentEntry> rows = new ArrayList<AgentEntry>(count);
        for(int index = 0; index < count; index++) {
            AgentEntry row = agentModel.getRow(index);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Despite its name, returns the source agents of the rows removed from the model during the
     * dialog. Rows whose source is null are skipped.
     */
    public List<ClientSFlowAgent> getAgents() {
        ArrayList<AgentEntry> removed = agentModel.getRemoved();
        ArrayList<ClientSFlowAgent> deleted = new ArrayList<ClientSFlowAgent>(removed.size());
        for(AgentEntry row : removed) {
            ClientSFlowAgent agent = row.getSource();
            if(agent != null) deleted.add(agent);
        }
        return deleted;
    }

    /**
     * Empties and drops the model. getAgentKeys, getRows and getAgents all read the model, so they
     * must be called before this.
     */
    public void release() {
        agentModel.clearRows();
        agentModel = null;
    }

    /**
     * Installs the renderers, editor and column widths, then attaches one mouse handler that
     * serves both as click listener and motion listener. All column positions come from
     * AgentTableModel.Column ordinals, so they assume the view columns have not been reordered.
     */
    private void setupTable(JTable table) {
        // Wraps the table's own Boolean renderer so that checkboxes show only in editable cells.
        EditableCellRenderer enableRenderer = new EditableCellRenderer(table.getDefaultRenderer(Boolean.class));
        table.setDefaultRenderer(Boolean.class, enableRenderer);
        
        TableColumn col = table.getColumnModel().getColumn(AgentTableModel.Column.status.ordinal());
        StatusCellRenderer statusRenderer = new StatusCellRenderer();
        col.setCellRenderer(statusRenderer);
        // The status column is capped at the renderer's maximum width plus padding. The type
        // column reuses the same renderer and cap below.
        int width = statusRenderer.getMaximumSize().width + CELL_PADDING;
        col.setMaxWidth(width);
        
        col = table.getColumnModel().getColumn(AgentTableModel.Column.type.ordinal());
        col.setCellRenderer(statusRenderer);
        col.setMaxWidth(width);

        int enableIndex = AgentTableModel.Column.enable.ordinal();
        col = table.getColumnModel().getColumn(enableIndex);
        // Enabling goes through EnableCellEditor, which checks the limit and keeps enabledCount up
        // to date as each checkbox is edited.
        col.setCellEditor(new EnableCellEditor());

        int editIndex = AgentTableModel.Column.edit.ordinal();
        col = table.getColumnModel().getColumn(editIndex);
        col.setCellRenderer(new ButtonCellRenderer());
        
        // The edit column is sized from the edit icon width plus padding, so the icon is never
        // clipped.
        int iconWidth = AgentTableModel.editIcon.getIconWidth();
        col.setMinWidth(iconWidth + CELL_PADDING);
        col.setPreferredWidth(iconWidth + CELL_PADDING);        
        
        BookmarkDetails.fitColumnWidths(table, AgentTableModel.editIconWidth);
        
        MouseAdapter mouseHandler = new MouseAdapter() {
            private final int deleteIndex = AgentTableModel.Column.delete.ordinal();

            @Override
            public void mouseMoved(MouseEvent e) {
                Point pt = e.getPoint();
                int row = table.rowAtPoint(pt);
                int col = table.columnAtPoint(pt);
                // rowAtPoint and columnAtPoint return -1 outside the cells. In that case, and in
                // any cell not handled below, the default cursor is restored.
                if (row != -1 && col != -1) {
                    col = table.convertColumnIndexToModel(col);
                    // Converts to model indices because the row sorter reorders view rows. Without
                    // this, the wrong AgentEntry would be looked up.
                    row = table.convertRowIndexToModel(row);
                    AgentEntry agent = AgentConfigDialog.this.agentModel.getRow(row);
                    // Shows a hand cursor over the delete column for any row, and over the edit
                    // column only for switch agents.
                    if((col == editIndex && agent.isSwitchAgent()) || col == deleteIndex)
                        table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    else
                        table.setCursor(Cursor.getDefaultCursor());
                }
                else
                    table.setCursor(Cursor.getDefaultCursor());
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                Point pt = e.getPoint();
                int row = table.rowAtPoint(pt);
                int col = table.columnAtPoint(pt);
                if (row != -1 && col != -1) {
                    row = table.convertRowIndexToModel(row);
                    col = table.convertColumnIndexToModel(col);
                    AgentEntry agent = AgentConfigDialog.this.agentModel.getRow(row);                    
                    if (row >= 0 && col >= 0) {
                        // Loads the clicked row into the shared edit dialog, which is modal and
                        // blocks here until the user closes it. editDialog is created in
                        // showDialog, so this handler relies on showDialog having run.
                        if(col == editIndex) AgentConfigDialog.this.editDialog.loadAgent(agent);
                        else if(col == deleteIndex) {
                            boolean proceed = false;
                            // Asks for confirmation only while the delete warning is switched on
                            // and the row is not marked for SNMP configuration. Otherwise the row
                            // is removed at once.
                            if(Options.getInstance().isWarningEnabled(Query.deleteAgent) && !agent.getSnmpConfig()) {
                                proceed = confirmDelete(agent);
                            }
                            else proceed = true;
                            if(proceed) {
                                AgentConfigDialog.this.agentModel.removeRow(row);
                                // Reads the row's enabled flag from the entry after it has left
                                // the model, keeping enabledCount in step with the rows that
                                // remain.
                                if(agent.getEnabled()) AgentConfigDialog.this.enabledCount--;
                                updateTotals();
                            }
                        }
                    }
                }
            }

            // Shows the modal confirm dialog. If its checkbox was ticked, later deletes skip the
            // question. The result is read after dispose, which leaves the dialog's own fields
            // intact.
            private boolean confirmDelete(AgentEntry agent) {
                Query query = Query.deleteAgent;                           
                ConfirmDialog dialog = 
                        new ConfirmDialog(AgentConfigDialog.this.owner, 
                                getDialogTitle(), query, agent.toString());
                dialog.setVisible(true);
                if(dialog.isChecked()) Options.getInstance().setWarningEnabled(query, false);
                dialog.dispose();
                return dialog.isConfirmed();
            }

        };
        
        table.addMouseListener(mouseHandler);
        table.addMouseMotionListener(mouseHandler);                
    }

    private AgentTableModel agentModel;

    /**
     * Builds and shows the modal agent dialog, blocking until it closes. Returns true only if OK
     * was pressed. The edit dialog is created after pack and before setVisible, because setVisible
     * does not return until the main dialog is disposed.
     */
    public boolean showDialog(List<ClientSFlowAgent> inputAgents, Set<NetworkAddress> added, Config globalConfig) {
        
        this.cancelled = true;

        populateRows(inputAgents, added, globalConfig);

        final JTable table = new JTable(agentModel);
        setupTable(table);        
        table.setRowSelectionAllowed(false);
        table.setColumnSelectionAllowed(false);
        table.setFillsViewportHeight(true);
        
        TableRowSorter<AgentTableModel> sorter = new TableRowSorter<AgentTableModel>(agentModel);

        // Every index in the model's returned set is made unsortable before the sorter is
        // installed.
        Set<Integer> columns = agentModel.getSelectedRows();
        Iterator<Integer> iter = columns.iterator();
        while(iter.hasNext()) {
            sorter.setSortable(iter.next(), false);
        }
        table.setRowSorter(sorter);

        List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>(sorter.getSortKeys());
        // Appends an ascending key on the model's sort column to any existing keys, so the rows
        // appear sorted on first display.
        sortKeys.add(new RowSorter.SortKey(agentModel.getSortIndex(), SortOrder.ASCENDING));
        sorter.setSortKeys(sortKeys);
        
        int textHeight = table.getFontMetrics(table.getFont()).getHeight();
        // The row height is the taller of the edit and delete icons plus the gap, or the font
        // height if that is larger. For example, 16-pixel icons and a 15-pixel font give 20-pixel
        // rows.
        table.setRowHeight(Math.max(Math.max(Icons.edit.getIconHeight(), Icons.delete.getIconHeight()) + MIN_COLUMN_GAP, textHeight));

        JScrollPane scrollPane = new JScrollPane(table);

        Dimension tableSize = table.getPreferredSize();
        // Sizes the viewport to show the whole table width plus a vertical scrollbar, and 20 rows
        // plus a horizontal scrollbar. With 20-pixel rows that is 400 pixels plus the scrollbar
        // height.
        table.setPreferredScrollableViewportSize(
                new Dimension(tableSize.width + scrollPane.getVerticalScrollBar().getPreferredSize().width,                            
                        table.getRowHeight() * 20 + scrollPane.getHorizontalScrollBar().getPreferredSize().height));

        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu(Localisation.getText(KEY_PREFIX + "menu.file"));
        menuBar.add(fileMenu);

        JMenuItem item = new JMenuItem(Localisation.getText(KEY_PREFIX + "menu.file.import"));
        item.setActionCommand(IMPORT_COMMAND);
        item.addActionListener(this);
        fileMenu.add(item);

        item = new JMenuItem(Localisation.getText(KEY_PREFIX + "menu.file.export"));
        item.setActionCommand(EXPORT_COMMAND);
        item.addActionListener(this);
        fileMenu.add(item);
        
        JButton okButton = new JButton(Localisation.getText("dialog.ok"));
        okButton.setActionCommand(OK_COMMAND);
        okButton.addActionListener(this);

        JButton cancelButton = new JButton(Localisation.getText("dialog.cancel"));
        cancelButton.setActionCommand(CANCEL_COMMAND);
        cancelButton.addActionListener(this);

        JButton helpButton = new JButton(Localisation.getText("dialog.help"));
        OnlineHelp helper = new OnlineHelp();
        OnlineHelp.setHelpId(helpButton, SWITCH_HELP_KEY);
        helpButton.addActionListener(helper.createSourceListener());

        JButton addButton = new JButton(Localisation.getText(KEY_PREFIX + "add"));
        addButton.setActionCommand(ADD_COMMAND);
        addButton.addActionListener(this);
        
        JButton deleteAllButton = new JButton(Localisation.getText("dialog.deleteAll"));
        deleteAllButton.setActionCommand(DELETE_ALL_COMMAND);
        deleteAllButton.addActionListener(this);

        Box buttonBox = Box.createHorizontalBox();
        buttonBox.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonBox.add(addButton);
        buttonBox.add(Box.createRigidArea(new Dimension(10, 0)));        
        buttonBox.add(deleteAllButton);

        // Enable-all and disable-all exist only without a limit. This lets actionPerformed set
        // enabledCount to the full row count without checking maxAgents.
        if(maxAgents == -1) {
            buttonBox.add(Box.createRigidArea(new Dimension(10, 0)));

            JButton enableAllButton = new JButton(Localisation.getText("dialog.enableAll"));
            enableAllButton.setActionCommand(ENABLE_ALL_COMMAND);
            enableAllButton.addActionListener(this);
            buttonBox.add(enableAllButton);

            buttonBox.add(Box.createRigidArea(new Dimension(10, 0)));

            JButton disableAllButton = new JButton(Localisation.getText("dialog.disableAll"));
            disableAllButton.setActionCommand(DISABLE_ALL_COMMAND);
            disableAllButton.addActionListener(this);

            buttonBox.add(disableAllButton);            
        }
        
        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.add(okButton);
        buttonBox.add(Box.createHorizontalStrut(10));
        buttonBox.add(cancelButton);
        buttonBox.add(Box.createHorizontalStrut(10));
        buttonBox.add(helpButton);

        buttonBox.setBorder(BorderFactory.createEmptyBorder(5, 3, 3, 3));

        totalsField = new JTextField();
        totalsField.setBackground(Color.WHITE);
        totalsField.setEditable(false);

        updateTotals();

        // Lets the field stretch in width but pins its height to its preferred height, so the
        // vertical box does not grow it.
        totalsField.setMaximumSize(new Dimension(Integer.MAX_VALUE, totalsField.getPreferredSize().height));

        Box northBox = Box.createVerticalBox();
        northBox.add(totalsField);
        northBox.add(Box.createHorizontalStrut(5));        
        northBox.add(buttonBox);

        // Modal, so the setVisible call at the end of this method blocks until the dialog is
        // disposed. The totals field and buttons go at the bottom and the table fills the rest.
        dialog = new JDialog(owner, getDialogTitle(), true);
        dialog.setJMenuBar(menuBar);
        // Closing the window disposes it without touching cancelled, which is still true, so the
        // method returns false.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout());

        contentPane.add(scrollPane, BorderLayout.CENTER);
        contentPane.add(northBox, BorderLayout.PAGE_END);                      

        SFlowTrendUI.centerDialog(dialog, owner);
        
        // Escape is bound at window level so it cancels no matter which component has focus.
        JComponent pane = dialog.getRootPane();
        InputMap inputMap = pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inputMap.put(KeyStroke.getKeyStroke("ESCAPE"), "escape");
        pane.getActionMap().put("escape", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                    cancelled = true;
                    dialog.dispose();
            }
        });

        dialog.pack();
        
        helper.enableDialogHelpKey(dialog, SWITCH_HELP_KEY);
        
        editDialog = new AgentEditDialog(dialog, globalConfig);
        dialog.setVisible(true);

        return !cancelled;
    }

    /**
     * Shows a save or open chooser, filtered to XML files, over the main dialog and starting at
     * the last used file. Returns null when the user does not approve.
     */
    private File chooseFile(File lastFile, boolean export) {

        int useMode;
        String titleKey;

        if(export) {
            useMode = JFileChooser.SAVE_DIALOG;
            titleKey = KEY_PREFIX + "export.title";
        }
        else {
            useMode = JFileChooser.OPEN_DIALOG;
            titleKey = KEY_PREFIX + "import.title";
        }

        final JFileChooser chooser = new JFileChooser();

        chooser.setDialogType(useMode);

        FileNameExtensionFilter xmlFilter = new FileNameExtensionFilter(Localisation.getText("agentConfig.xmlFile"), "xml");

        chooser.setFileFilter(xmlFilter);
        // With no earlier file, a default XML file name is suggested.
        chooser.setSelectedFile(lastFile == null ? new File("sftConfig.xml") : lastFile);
        chooser.setApproveButtonText(Localisation.getText("dialog.ok"));
        
        chooser.setDialogTitle(Localisation.getText(titleKey, SFlowTrendUI.getHomeName()));

        int ok = export ? chooser.showSaveDialog(this.dialog) : chooser.showOpenDialog(this.dialog);

        File file = null;            
        if(ok == JFileChooser.APPROVE_OPTION) {
            file = chooser.getSelectedFile();
        }

        return file;
    }

    /**
     * Adds an imported row. If the model already holds an equal row, that row is replaced first
     * and its enabled state is taken out of the count. The new row keeps its enabled flag only
     * while there is room. For example, with maxAgents 2 and enabledCount 2, an enabled row that
     * replaces a disabled one is stored disabled, but if it replaces an enabled one the count
     * drops to 1 and the new row stays enabled.
     */
    private void addRow(AgentEntry row) {
        int newIndex = agentModel.indexOfRow(row);
        if(newIndex != -1) {
            AgentEntry oldRow = agentModel.getRow(newIndex);
            agentModel.removeRow(newIndex);
            if(oldRow.getEnabled()) this.enabledCount--;
        }
        if(row.getEnabled()) {
            if(maxAgents == -1 || this.enabledCount < maxAgents)
                this.enabledCount++;
            else row.setEnabled(false);            
        }
        agentModel.addRow(row);
    }

    /**
     * Reads agent entries from a chosen XML file and merges them into the table through addRow.
     * Any exception from opening, parsing or building an entry is shown as an error message and
     * leaves the earlier rows of that file in place.
     */
    private void importConfig() {
        File file = chooseFile(lastFile, false);
        if(file != null) {
            try(FileInputStream stream = new FileInputStream(file)) {

                final SAXBuilder builder = new SAXBuilder();
                // reject DOCTYPE declarations so no external entities are resolved
                builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

                Document doc = builder.build(stream);
                Element root = doc.getRootElement();

                // A file whose root element has another name or namespace, or that has no agents
                // element, imports nothing and shows no message.
                if(XmlUtil.isNamed(root, ROOT_TAG, NAMESPACE)) {
                    Element agentsTag = root.getChild(AGENTS_TAG, NAMESPACE);
                    if(agentsTag != null) {

                        // Each child of the agents element, whatever its tag, is turned into an
                        // AgentEntry.
                        for(Element agentElement : agentsTag.getChildren()) {
                            AgentEntry row = new AgentEntry(agentElement, NAMESPACE);
                            addRow(row);
                        }                            
                        
                        // The model is refreshed once after all rows are added rather than after
                        // each row.
                        this.agentModel.refresh();
                        updateTotals();
                    }
                }
                // Recorded even when the root did not match, as long as no exception was thrown.
                this.lastFile = file;
            }
            catch(Exception ex) {

                // The localised prefix is joined directly to the exception's message, which may be
                // null for some exceptions.
                String error = Localisation.getText(KEY_PREFIX + "xml.importError") + ex.getLocalizedMessage();
                JOptionPane.showMessageDialog(dialog, error, 
                        getDialogTitle(), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Writes every row as a child of the agents element under the namespaced root and saves the
     * result as pretty-printed XML. The stream is closed by try-with-resources even when writing
     * fails.
     */
    private void exportConfig() {
        File file = chooseFile(lastFile, true);
        if(file != null) {
            try(FileOutputStream stream = new FileOutputStream(file)) {

                Element root = new Element(ROOT_TAG, NAMESPACE);
                Element agentsTag = new Element(AGENTS_TAG, NAMESPACE);

                // Iterates model indices, so the file follows model order and not the on-screen
                // sort order.
                int rowCount = this.agentModel.getRowCount();
                for(int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                    AgentEntry row = this.agentModel.getRow(rowIndex);
                    Element agentElement = row.toXml(NAMESPACE);
                    agentsTag.addContent(agentElement);
                }

                root.addContent(agentsTag);

                Document doc = new Document(root);

                XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
                outputter.output(doc, stream);
                this.lastFile = file;
            }
            catch(Exception ex) {

                String error = Localisation.getText(KEY_PREFIX + "xml.exportError") + ex.getLocalizedMessage();
                JOptionPane.showMessageDialog(dialog, error, 
                        getDialogTitle(), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Fills the read-only totals line with the row count, the enabled count and the limit, showing
     * the localised word for unlimited when maxAgents is -1. The model and totalsField must both
     * exist, which holds only after showDialog has started.
     */
    private void updateTotals() {
        String maxAgentsText = maxAgents == -1 ? Localisation.getText("agentConfig.unlimited") : String.valueOf(maxAgents);
        totalsField.setText(
                Localisation.getText("agentConfig.totals",
                        String.valueOf(this.agentModel.getRowCount()),
                        String.valueOf(enabledCount),
                        maxAgentsText));
    }

    /**
     * Renders the status and type columns as centred icons with tooltips. A status cell's tooltip
     * comes from its model row, while a type cell's tooltip is the type's text.
     */
    class StatusCellRenderer extends DefaultTableCellRenderer {        
        private static final long serialVersionUID = 1L;

        StatusCellRenderer() {
            super.setHorizontalAlignment(JLabel.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {

            ImageIcon icon = null;
            String toolTip = "";
                        
            // Converted once because the tooltip lookup below indexes the model, not the sorted
            // view.
            int modelRow = table.convertRowIndexToModel(row);

            if(value instanceof AgentEntry.Status) {

                AgentEntry.Status status = (AgentEntry.Status)value;                                
                icon = status.getIcon();                
                toolTip = AgentConfigDialog.this.agentModel.getRow(modelRow).buildTooltip();
            }
            else if(value instanceof AgentEntry.AgentType) {

                AgentEntry.AgentType type = (AgentEntry.AgentType)value;
                icon = type.getIcon();
                toolTip = value.toString();
            }

            setIcon(icon);            
            // The superclass call sets the cell text from the value. Clearing the text afterwards,
            // only when an icon was found, leaves an icon-only cell. A value with no icon falls
            // back to plain text.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if(icon != null) super.setValue(null);

            setToolTipText(toolTip);

            return this;
        }
    };
    
    /**
     * Draws the delegate's checkbox only in editable cells. Other cells are drawn as empty strings
     * by the table's String renderer, so they show no checkbox. The constructor casts the delegate
     * to JComponent, so it must be a Swing component.
     */
    class EditableCellRenderer implements TableCellRenderer {

        private TableCellRenderer delegate;

        EditableCellRenderer(TableCellRenderer delegate) {
            this.delegate = delegate;
            ((JComponent)delegate).setOpaque(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, 
                boolean hasFocus, int row, int column) {
            Component c = null;
            if(table.isCellEditable(row, column)) {
                c = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
            else {
                TableCellRenderer defaultDelegate = table.getDefaultRenderer(String.class);
                c = defaultDelegate.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
            }
            return c;
        }        
    }
    
    /**
     * Centred checkbox editor that enforces maxAgents at the moment an edit is committed and
     * updates enabledCount and the totals line.
     */
    private class EnableCellEditor extends DefaultCellEditor {        
        private static final long serialVersionUID = 1L;

        public EnableCellEditor() {
            super(new JCheckBox());
            JCheckBox checkBox = (JCheckBox)super.getComponent();
            checkBox.setHorizontalAlignment(JCheckBox.CENTER);
        }
        
        private void showLimitWarning() {        
            // The agent argument of the limit message is left empty because no single agent is
            // named here.
            String str = Localisation.getText("agentConfig.exceededMax", "", String.valueOf(AgentConfigDialog.this.maxAgents));
            JOptionPane.showMessageDialog(AgentConfigDialog.this.owner, 
                    str, 
                    getDialogTitle(), 
                    JOptionPane.PLAIN_MESSAGE);  
        }
        
        @Override
        public Object getCellEditorValue() {
            if(((JCheckBox)super.getComponent()).isSelected()) {
                if(AgentConfigDialog.this.enabledCount >= AgentConfigDialog.this.maxAgents && AgentConfigDialog.this.maxAgents != -1) {  
                    showLimitWarning();
                    return false;
                }
                AgentConfigDialog.this.enabledCount++;
                updateTotals();
                return true;    
            }
            else {
                AgentConfigDialog.this.enabledCount--;
                updateTotals();
                return false;
            }            
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {

        String cmd = event.getActionCommand();              

        if(OK_COMMAND.equals(cmd) || CANCEL_COMMAND.equals(cmd)) {
            // Only OK clears cancelled. Both OK and Cancel also dispose the edit dialog, which
            // otherwise stays alive between uses.
            this.cancelled = CANCEL_COMMAND.equals(cmd);
            this.editDialog.dispose();
            this.dialog.dispose();
        }
        else if(ADD_COMMAND.equals(cmd)) {
            // Resets the form for a new agent and shows it. The call blocks, and accepted reports
            // whether commitEdit kept the entry.
            editDialog.clearForm();
            if(editDialog.accepted) {
                AgentEntry newRow = editDialog.getAgent();
                // Goes straight to the model instead of through addRow, because commitEdit has
                // already rejected duplicates and counted the new row if it is enabled.
                agentModel.addRow(newRow);
                agentModel.refresh();
                updateTotals();                
            }            
        }
        else if(DELETE_ALL_COMMAND.equals(cmd)) {
            // The removed rows are recorded by the model itself and can still be read through
            // getAgents.
            agentModel.removeAllRows();
            this.enabledCount = 0;
            updateTotals();
        }
        else if(ENABLE_ALL_COMMAND.equals(cmd)) {
            this.dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The wait cursor covers a change that may touch many rows. The count can equal the
            // row count because these buttons exist only when there is no limit.
            agentModel.setEnableAll(true);
            this.enabledCount = agentModel.getRowCount();
            this.dialog.setCursor(Cursor.getDefaultCursor());
            updateTotals();
        }
        else if(DISABLE_ALL_COMMAND.equals(cmd)) {
            this.dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            agentModel.setEnableAll(false);
            this.enabledCount = 0;
            this.dialog.setCursor(Cursor.getDefaultCursor());
            updateTotals();            
        }
        else if(EXPORT_COMMAND.equals(cmd)) exportConfig();
        else if(IMPORT_COMMAND.equals(cmd)) importConfig();
    }
    
    /**
     * Created in showDialog with the current global SNMP config and reused for every add and edit
     * until OK or Cancel disposes it.
     */
    private AgentEditDialog editDialog;    

    /**
     * Modal form for one agent: its SNMP address, whether to use global SNMP parameters or its
     * own, the SNMP flag and the enabled flag, plus a details pane for existing agents. loadAgent
     * and clearForm fill the form and then show it through configureFields. commitEdit runs when
     * an option button is pressed and hides the form only when the input is accepted.
     */
    class AgentEditDialog extends JDialog {
        private static final long serialVersionUID = 1L;

        private JOptionPane optionPane;

        private JTextField addressField;
        private JCheckBox useGlobalBox;
        private JButton paramsButton;               
        private JCheckBox snmpBox;
        private JCheckBox enableBox;
        private Config resolvedConfig;
        private TextAreaPanel detailPanel;
        
        /**
         * Chooses the path in commitEdit: a new entry is built from the form, while an existing
         * entry is updated in place.
         */
        private boolean newAgent = true;
        /**
         * The entry being edited, or the one built for a new agent. After an accepted add, the
         * caller reads it through getAgent.
         */
        private AgentEntry agent;
        
        /**
         * Reset each time the form is shown and set true only after a successful commit. Read by
         * actionPerformed after clearForm returns.
         */
        private boolean accepted = false;

        private final String detailsTitle = Localisation.getText(KEY_PREFIX + "details");
        private final String settingsTitle = Localisation.getText(KEY_PREFIX + "settings");

        public AgentEditDialog(JDialog parent, Config globalConfig) {
            super(parent, getDialogTitle(), true);

            addressField = new JTextField("");
            // Sized to the length of a full dotted IPv4 address, 15 columns.
            addressField.setColumns("255.255.255.255".length());
        
            useGlobalBox = new JCheckBox(Localisation.getText(KEY_PREFIX + "useGlobal"), true);
            // The parameters button is usable only while the use-global box is unticked.
            useGlobalBox.addItemListener(new ItemListener(){
                @Override
                public void itemStateChanged(ItemEvent ev) {
                    boolean useGlobal = ev.getStateChange() == ItemEvent.SELECTED;
                    paramsButton.setEnabled(!useGlobal);
                }
            });
                    
            paramsButton = new JButton(Localisation.getText(KEY_PREFIX + "changeParams"));
            
            final AgentEditDialog self = this;
            final SnmpEditPanel editPanel = new SnmpEditPanel();
            paramsButton.addActionListener(new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent ev) {
                    String address = addressField.getText();                        
                    String title = Localisation.getText(KEY_PREFIX + "snmpTitle", address);
                    editPanel.setBorderTitle(title);
 
                    // Editing starts from the global config unless the form holds its own config,
                    // the agent already exists and it does not use the parent parameters.
                    boolean useGlobal = resolvedConfig == null || newAgent || agent.getUseParentParams();

                    Config snmpConfig = editPanel.edit(self, useGlobal ? globalConfig : resolvedConfig);
                    // A null result from the panel leaves the current config as it was. A non-null
                    // result becomes the config that commitEdit stores.
                    if(snmpConfig != null) {
                        resolvedConfig = snmpConfig;
                    }
                }
                
            });

            Box globalBox = Box.createHorizontalBox();
            globalBox.add(useGlobalBox);
            globalBox.add(Box.createHorizontalStrut(5));
            globalBox.add(paramsButton);
            
            JComponent[] snmpFields = null;
            
            // With a limit of exactly one, a new agent starts unticked. clearForm and
            // configureFields then set the box again before each showing.
            boolean enable = maxAgents != 1;            
            
            enableBox = new JCheckBox(Localisation.getText(KEY_PREFIX + "enable"), enable);              
            
            snmpBox = new JCheckBox(Localisation.getText(KEY_PREFIX + "snmpConfig"), false);
            
            // These rows are laid out one per line under the address field, each spanning the full
            // width.
            snmpFields = new JComponent[] { globalBox, enableBox, snmpBox };            
                                    
            detailPanel = new TextAreaPanel("");
            detailPanel.setOpaque(false);       
            detailPanel.setLineWrap(false);
            
            Border detailsBorder = BorderFactory.createEtchedBorder();
            detailPanel.setBorder(BorderFactory.createTitledBorder(detailsBorder, detailsTitle));
            
            JPanel formPanel = new JPanel(new GridBagLayout());

            GridBagConstraints gbc = new GridBagConstraints();

            gbc.insets = new Insets(2, 2, 2, 2);
            gbc.anchor = GridBagConstraints.FIRST_LINE_START;

            gbc.gridx = 0;

            JLabel addressLabel = new JLabel(Localisation.getText(KEY_PREFIX + "snmpAddress"));
            addressLabel.setLabelFor(addressField);
            formPanel.add(addressLabel, gbc);

            gbc.gridx = 1;
            gbc.weightx = 1D;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            formPanel.add(addressField, gbc);                               

            // From here on, each component takes the remaining columns of a new row.
            gbc.gridx = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            
            for(JComponent comp : snmpFields) {
                formPanel.add(comp, gbc);
            }                          

            Border etched = BorderFactory.createEtchedBorder();
            formPanel.setBorder(BorderFactory.createTitledBorder(etched, settingsTitle));

            JPanel contentPanel = new JPanel(new GridBagLayout());
            
            gbc.insets = new Insets(0, 0, 0, 0);

            contentPanel.add(formPanel, gbc);

            gbc.weighty = 1.0d;
            gbc.anchor = GridBagConstraints.PAGE_START;

            contentPanel.add(detailPanel, gbc);
            
            // The option pane supplies the OK and Cancel buttons, and the listener below turns its
            // value changes into commits.
            optionPane = new JOptionPane(contentPanel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
            optionPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

            optionPane.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    String prop = e.getPropertyName();
                    // Reacts only to value changes of this pane while the dialog is shown and
                    // focused. This filters out the reset below and changes made while an error
                    // message has the focus.
                    if (AgentEditDialog.this.isVisible() && (e.getSource() == optionPane)
                            && isFocused() && (prop.equals(JOptionPane.VALUE_PROPERTY))) {

                        // OK_OPTION is 0, so any other value, including a closed pane, is treated
                        // as cancel.
                        boolean ok = e.getNewValue().equals(0);
                        
                        commitEdit(ok, globalConfig);
                        // Resetting the value makes the next press of the same button fire a
                        // change again. Without it, a second OK after a rejected entry would be
                        // ignored.
                        optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
                    }
                }
            });

            this.setContentPane(optionPane);
        }
                                                          
        /**
         * Copies an existing entry into the form, fills the details pane with its names, address
         * and tooltip text, then shows the form modally. Edits are applied to this same entry
         * object by commitEdit.
         */
        void loadAgent(AgentEntry agent) {
            this.agent = agent;            
            addressField.setText(this.agent.getSnmpAddress().toString());
            useGlobalBox.setSelected(this.agent.getUseParentParams());
            paramsButton.setEnabled(!useGlobalBox.isSelected());
            this.resolvedConfig = this.agent.getSnmpParams();
            snmpBox.setSelected(this.agent.getSnmpConfig());
            enableBox.setSelected(this.agent.getEnabled());

            StringBuffer buf = new StringBuffer();

            buf.append(Localisation.getText(KEY_PREFIX + "sysName"));
            buf.append(": ");
            buf.append(this.agent.getAlias());
            buf.append("\n");
            
            buf.append(Localisation.getText(KEY_PREFIX + "dnsName"));
            buf.append(": ");
            buf.append(this.agent.getDisplayName());
            buf.append("\n");
            
            buf.append(Localisation.getText(KEY_PREFIX + "agentAddress"));
            buf.append(": ");
            buf.append(this.agent.getAgentAddress().toString());
            buf.append("\n");
                       
            buf.append(this.agent.buildTooltip());
            
            this.detailPanel.setText(buf.toString());
            this.detailPanel.setVisible(true);

            configureFields(false);
        }
                
        /**
         * Resets the form for a new agent: empty address, SNMP ticked, global parameters ticked
         * and no own config. Enabled is pre-ticked only while there is room under the limit. The
         * form is then shown modally.
         */
        void clearForm() {
            addressField.setText("");            
            snmpBox.setSelected(true);
            useGlobalBox.setSelected(true);            
            this.resolvedConfig = null;
            paramsButton.setEnabled(false);
            this.enableBox.setSelected(AgentConfigDialog.this.enabledCount < AgentConfigDialog.this.maxAgents || AgentConfigDialog.this.maxAgents == -1);            
            this.detailPanel.setText("");
            this.detailPanel.setVisible(false);            
            configureFields(true);
        }

        /**
         * Shared final step of loadAgent and clearForm. It clears accepted, records which mode the
         * form is in, decides whether the enable box may be used, and shows the dialog. Since the
         * dialog is modal, setVisible blocks until commitEdit or Cancel hides it.
         */
        private void configureFields(boolean newAgent) {
            
            this.accepted = false;
            this.newAgent = newAgent;
            
            // The box stays usable for an existing agent that is already enabled, or whenever
            // there is room. Otherwise it is unticked and locked, with a tooltip giving the limit.
            // For example, with maxAgents 1 and one enabled row, adding a second agent locks the
            // box.
            if((enableBox.isSelected() && !this.newAgent) ||
                    AgentConfigDialog.this.enabledCount < AgentConfigDialog.this.maxAgents || AgentConfigDialog.this.maxAgents == -1) {
                this.enableBox.setEnabled(true);
            }
            else {
                this.enableBox.setEnabled(false);
                this.enableBox.setSelected(false);
                String maxMsg = Localisation.getText("agentConfig.exceededMax", "", String.valueOf(AgentConfigDialog.this.maxAgents));
                this.enableBox.setToolTipText(maxMsg);
            }
                        
            addressField.requestFocusInWindow();            
            this.setLocationRelativeTo(this.getOwner());                        
            this.setTitle(getDialogTitle());
            this.pack();
            
            this.setVisible(true);

        }

        AgentEntry getAgent() {
            return agent;
        }
                      
        /**
         * Applies or discards the form. On OK it resolves the address, rejects a duplicate,
         * enforces the enable limit, and either builds a new entry or updates the loaded one. It
         * hides the dialog only on success or on cancel. An invalid or duplicate address leaves
         * the form open with the address selected for retyping.
         */
        private void commitEdit(boolean ok, Config globalConfig) {
                                
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            
            if(ok) {
                String addressText = addressField.getText();

                NetworkAddress address = null;

                // Asking for own parameters without ever editing them falls back to a copy of the
                // global config reference.
                if(this.resolvedConfig == null && !useGlobalBox.isSelected()) {
                    this.resolvedConfig = globalConfig;
                }
                
                try {

                    // For a new agent the AgentEntry constructor parses the text and may throw
                    // UnknownHostException. For an existing agent an empty field raises the same
                    // exception, so both cases reach the invalid-address message.
                    if(newAgent) {                                    
                        agent = new AgentEntry(addressText, useGlobalBox.isSelected(), 
                                this.resolvedConfig, snmpBox.isSelected(), enableBox.isSelected());
                        address = agent.getSnmpAddress();
                    }
                    else {
                        if(addressText == null || addressText.equals("")) throw new UnknownHostException();
                        address = NetworkAddress.parse3(addressText);
                    }

                    boolean rejected = false;

                    if(AgentConfigDialog.this.agentModel.containsAddress(address)) {
                        // A new agent may not share any address already in the table. An existing
                        // agent may keep an address that matches its own SNMP or agent address,
                        // but it may not take another row's address.
                        if(newAgent || (!newAgent && (!address.equals(agent.getSnmpAddress()) && !address.equals(agent.getAgentAddress())))) {
                            rejected = true;
                            setCursor(Cursor.getDefaultCursor());
                            accepted = false;
                            String message = null;
                            if(newAgent)
                                message = Localisation.getText(KEY_PREFIX + "duplicateAdd", address);
                            else message = Localisation.getText(KEY_PREFIX + "duplicateEdit", address);
                            JOptionPane.showMessageDialog(AgentConfigDialog.this.owner, message, getDialogTitle(),
                                    JOptionPane.ERROR_MESSAGE);
                            if(!newAgent) {
                                addressField.setText(this.agent.getSnmpAddress().toString());
                            }
                            addressField.selectAll();
                            addressField.requestFocusInWindow();                                    
                        }
                    }

                    if(!rejected) {                                
                        if(enableBox.isSelected()) {
                            // Enabling is refused only when the limit is reached and the agent was
                            // not already counted. For example, with maxAgents 2 and enabledCount
                            // 2, a new enabled agent is kept but stored disabled after the
                            // message. An already enabled agent being edited passes and the count
                            // is unchanged.
                            if(AgentConfigDialog.this.maxAgents != -1 && 
                                    AgentConfigDialog.this.enabledCount >= AgentConfigDialog.this.maxAgents &&
                                    (newAgent || (!newAgent && !agent.getEnabled()))) {
                                JOptionPane.showMessageDialog(AgentConfigDialog.this.owner, 
                                        Localisation.getText("agentConfig.exceededMax", agent, String.valueOf(AgentConfigDialog.this.maxAgents)),   
                                                getDialogTitle(), 
                                                JOptionPane.ERROR_MESSAGE);
                                optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);                                        
                                // The entry is still accepted and saved, only disabled, so the
                                // form closes after the message.
                                this.agent.setEnabled(false);
                            }
                            else if(newAgent || (!newAgent && !agent.getEnabled())) {                                        
                                this.agent.setEnabled(true);
                                AgentConfigDialog.this.enabledCount++;
                            }
                            if(!newAgent) {
                                this.agent.setSnmpAddress(address);
                                // The display name comes from the address prefix, or from the full
                                // address text when the prefix is empty.
                                this.agent.setDisplayName(address.getPrefix());
                                if(this.agent.getDisplayName().length() == 0) this.agent.setDisplayName(address.toString());

                                this.agent.setUseParentParams(useGlobalBox.isSelected());
                                this.agent.setSnmpParams(this.resolvedConfig);
                                this.agent.setSnmpConfig(snmpBox.isSelected());
                            }
                            accepted = true;
                            setCursor(Cursor.getDefaultCursor());
                            setVisible(false);
                        }
                        else {
                            // Saving an existing agent with the box unticked applies the same
                            // field updates. If the agent was enabled, it is also disabled and
                            // uncounted.
                            if(!newAgent) {
                                this.agent.setSnmpAddress(address);
                                this.agent.setDisplayName(address.getPrefix());
                                if(this.agent.getDisplayName().length() == 0) this.agent.setDisplayName(address.toString());

                                this.agent.setUseParentParams(useGlobalBox.isSelected());
                                this.agent.setSnmpParams(this.resolvedConfig);
                                this.agent.setSnmpConfig(snmpBox.isSelected());

                                if(this.agent.getEnabled()) {
                                    this.agent.setEnabled(false);
                                    AgentConfigDialog.this.enabledCount--;
                                }
                            }
                            accepted = true;
                            setCursor(Cursor.getDefaultCursor());
                            setVisible(false);
                        }                                    
                    }

                    // Edits change the entry in place, so the model is told to repaint that row.
                    // New rows are added by actionPerformed instead.
                    if(!newAgent && accepted) {
                        int entryIndex = AgentConfigDialog.this.agentModel.indexOfRow(this.agent);
                        if(entryIndex != -1) {
                            AgentConfigDialog.this.agentModel.fireTableRowsUpdated(entryIndex, entryIndex);
                        }
                    }

                } catch(UnknownHostException ex) {                            
                    // Invalid addresses keep the form open. The pane value is reset so the user
                    // can press OK again.
                    setCursor(Cursor.getDefaultCursor());
                    accepted = false;
                    JOptionPane.showMessageDialog(AgentConfigDialog.this.owner, Localisation.getText(KEY_PREFIX + "invalidIP", addressText),
                            getDialogTitle(),
                            JOptionPane.ERROR_MESSAGE);
                    optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
                    addressField.selectAll();
                    addressField.requestFocusInWindow();
                }
                // Runs after every OK attempt, whether accepted or rejected, so the totals line
                // follows any change to enabledCount.
                updateTotals();
            } 
            else {
                // Cancel discards the form contents and leaves the entry and counts untouched.
                accepted = false;
                setCursor(Cursor.getDefaultCursor());
                setVisible(false);
            }                    
        }
    }

    /**
     * Renders the edit column's cell values, with text centred below any icon.
     */
    private static class ButtonCellRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;

        ButtonCellRenderer() {                       
            super.setVerticalTextPosition(SwingConstants.BOTTOM);
            super.setHorizontalTextPosition(JLabel.CENTER);
            super.setAlignmentX(Component.CENTER_ALIGNMENT);               
        }

        @Override
        public void setValue(Object value) {
            if(value == null) {
                super.setText(null);
            }
            else if(value instanceof String) { 
                super.setIcon(null);
                super.setText((String)value);
            }
            else if(value instanceof Icon) {
                super.setText(null);
                super.setIcon((Icon)value);
            }
            else super.setText(value.toString());
        }
    };

}
