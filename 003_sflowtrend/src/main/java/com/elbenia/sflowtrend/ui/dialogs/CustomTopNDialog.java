/*
 * Lets the user maintain a set of named custom top-N definitions, each a name plus a list of key
 * fields, stored as child nodes of a Preferences node. The constructor loads every child into an
 * in-memory table model and builds a modal dialog around a sortable table whose edit and delete
 * icon columns react to mouse clicks. Adding or editing goes through a second modal EditDialog
 * that validates input and then writes into the model, and only the OK button writes the whole
 * model back to preferences. Callers run showDialog, which blocks until the dialog hides, then
 * read getEntries and getEditing.
 */
package com.elbenia.sflowtrend.ui.dialogs;

import com.elbenia.sflowtrend.chartcontrols.FieldSelectorPanel;
import com.elbenia.sflowtrend.chartcontrols.Icons;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.query.TableDefinitions;
import com.elbenia.sflowtrend.query.TableName;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.table.RowTableModel;
import com.elbenia.sflowtrend.ui.layout.CustomTopN;

import java.awt.BorderLayout;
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
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

public class CustomTopNDialog implements ActionListener {
    private static final Logger LOGGER = Logger.getLogger("com.elbenia.sflowtrend.ui");

    /**
     * Prefix for every localisation key used here, e.g. customTopN.title.
     */
    private static final String PREFIX = "customTopN.";

    private static final String HELP_KEY = "network.topn.charts.custom";

    private static final String OK_COMMAND = "ok";
    private static final String CANCEL_COMMAND = "cancel";
    private static final String ADD_COMMAND = "add";

    /**
     * Extra pixels added to an icon's width when sizing the fixed-width icon columns.
     */
    private static final int ICON_PADDING = 8;

    private static String titleText() { 
        return Localisation.getText(PREFIX + "title",
                                    SFlowTrendUI.getHomeName()); 
    }
    private static String editTitleText() {
        return Localisation.getText(PREFIX + "edit.title",
                                    SFlowTrendUI.getHomeName());
    }
    
    /**
     * Table model for the definitions; as in AgentTableModel, a column index equals its Column
     * ordinal.
     */
    private static class CustomTopNTableModel extends RowTableModel<CustomTopN> {
        private static final long serialVersionUID = 1L;

        /**
         * Header text is resolved once when the enum is initialised; the edit and delete constants
         * also carry the icon their cells show.
         */
        private enum Column {
            name(String.class, Localisation.getText(PREFIX + "name"), null),
            fields(String.class, Localisation.getText(PREFIX + "fields"), null),
            edit(ImageIcon.class, "", Icons.edit),
            delete(ImageIcon.class, "", Icons.delete);
            
            private String          header;
            private ImageIcon       icon;
            private Class<?>        columnClass;
            
            private Column(Class<?> columnClass,  String header, ImageIcon icon) {
                this.header = header;
                this.icon = icon;
                this.columnClass = columnClass;
            }
        }
        
        private static final String[] columnHeaders;
        static {
            columnHeaders = new String[Column.values().length];
            for (Column col : Column.values())
                columnHeaders[col.ordinal()] = col.header;
        }

        public CustomTopNTableModel() {
            super(columnHeaders);
            // Listing the icon columns here lets the outer constructor mark them unsortable
            // through getSelectedRows.
            selectedRows.add(Column.edit.ordinal());
            selectedRows.add(Column.delete.ordinal());
            sortIndex = Column.name.ordinal();
        }
        
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return Column.values()[columnIndex].columnClass; }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // getRow takes a model index, so callers convert view indices first.
            CustomTopN ctn = getRow(rowIndex);
            Column column = Column.values()[columnIndex];
            switch (column) {
            case name: return ctn.getName();
            // Key names come back as a String, matching the String class declared for this column.
            case fields: return ctn.getKeyNames();
            case edit: return column.icon;
            case delete: return column.icon;
            }
            return null;
        }

        /**
         * Case-insensitive lookup: both sides are uppercased with the English locale so the result
         * does not depend on the default locale's case rules, e.g. "web" finds an entry named
         * "Web". Returns the first match or null.
         */
        private CustomTopN findByName(String name) {
            name = name.toUpperCase(Locale.ENGLISH);
            for (CustomTopN ctn : rows)
                if (ctn.getName().toUpperCase(Locale.ENGLISH).equals(name))
                    return ctn;
            return null;
        }
    }

    /**
     * Modal editor used both to create and to change entries; callers run add or edit2, which
     * block until the dialog hides, then read accepted and entry.
     */
    private class EditDialog extends JDialog {
        private static final long serialVersionUID = 1L;
        
        private JOptionPane optionPane;
        private final JTextField nameField;
        private final FieldSelectorPanel<SFlowField> keysPanel;

        /**
         * accepted turns true only after commit passes every check; entry holds the new or edited
         * definition; creating tells commit which of the two cases applies.
         */
        private boolean accepted;
        private CustomTopN entry;
        private boolean creating;
        
        private EditDialog(JDialog parent, TableName collector, TableDefinitions counterReader) {
            super(parent, editTitleText(), true);

            JPanel panel = new JPanel();
            panel.setLayout(new GridBagLayout());
            
            GridBagConstraints c = new GridBagConstraints(); 
            c.insets = new Insets(2, 5, 2, 5);

            nameField = new JTextField(20);
            JLabel lbl = new JLabel(Localisation.getText(PREFIX+"name"));
            lbl.setLabelFor(nameField);
            c.anchor = GridBagConstraints.LINE_END;
            panel.add(lbl, c);
            c.gridwidth = GridBagConstraints.RELATIVE;
            c.anchor= GridBagConstraints.LINE_START;
            panel.add(nameField, c);
            c.gridwidth = GridBagConstraints.REMAINDER;
            panel.add(Box.createHorizontalGlue(), c);

            // The selectable key fields come from counterReader for the given collector; the
            // chosen list starts empty and is filled for each showing by edit2 or add.
            keysPanel = new FieldSelectorPanel<>(
                                new ArrayList<>(counterReader.getKeyFields(collector)),
                                new ArrayList<>(),
                                2, -1,
                                false, false, this);
            panel.add(keysPanel, c);

            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            optionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE,
                                         JOptionPane.OK_CANCEL_OPTION);            
            optionPane.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent e) {

                    String prop = e.getPropertyName();
                    // Only a value change on this pane while the dialog is visible and focused
                    // counts as a button press.
                    if (isVisible()
                    && (e.getSource() == optionPane)
                    && isFocused()
                    && prop.equals(JOptionPane.VALUE_PROPERTY)) {
                        Object result = e.getNewValue();
                        // Any value other than OK_OPTION counts as cancelling.
                        boolean cancelled = !result.equals(JOptionPane.OK_OPTION);
                        commit(!cancelled);
                        // Resetting the value lets the next press of the same button fire a fresh
                        // change event, since JOptionPane only reports values that change.
                        optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
                    }
                }
            });
            setContentPane(optionPane);
            pack();
        }

        /**
         * Loads an existing entry into the fields and shows the dialog in edit mode; on acceptance
         * that same object is changed.
         */
        void edit2(CustomTopN ctn) {
            entry = ctn;
            nameField.setText(entry.getName());
            keysPanel.setFields(entry.getKeyFields());
            display(false);
        }

        /**
         * Clears the fields and shows the dialog in create mode; on acceptance entry is a new
         * CustomTopN.
         */
        void add() {
            entry = null;
            nameField.setText("");
            keysPanel.setFields(new SFlowField[0]);
            display(true);
        }

        private void display(boolean creating) {
            // Clears any leftover value so the first press in this showing is reported.
            optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
            this.creating = creating;
            accepted = false;
            nameField.requestFocusInWindow();
            setMinimumSize(getPreferredSize());
            setLocationRelativeTo(getOwner());
            setTitle(editTitleText());

            pack();
            // The dialog is modal, so this returns only after commit hides it.
            this.setVisible(true);
        }

        /**
         * Keeps the dialog open: accepted stays false, the pane value is reset for another try,
         * and focus returns to the offending component with any text in it selected.
         */
        private void showError(String err, JComponent comp) {
            accepted = false;
            setCursor(Cursor.getDefaultCursor());
            JOptionPane.showMessageDialog(this, err,
                                          titleText(),
                                          JOptionPane.ERROR_MESSAGE);
            optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
            if (comp instanceof JTextField)
                ((JTextField) comp).selectAll();
            comp.requestFocusInWindow();
        }
        
        private void commit(boolean confirmed) {
            if (confirmed) {
                // Checks run in this order and stop at the first failure: empty name, name longer
                // than maxNameLength, no key fields, keys rejected by CustomTopN.fitsLimit,
                // duplicate name.
                String name = nameField.getText().trim();
                ArrayList<SFlowField> keys = keysPanel.getFunctionFields();
                if (name.isEmpty()) {
                    showError(Localisation.getText(PREFIX+"noName"),
                              nameField);
                } else
                if (name.length() > maxNameLength) {
                    showError(Localisation.getText(PREFIX+"longName",
                                                   maxNameLength),
                              nameField);
                } else
                if (keys.isEmpty()) {
                    showError(Localisation.getText(PREFIX+"noKeys"),
                              keysPanel);
                } else
                if (!CustomTopN.fitsLimit(keys)) {
                    showError(Localisation.getText(PREFIX+"maxKeys"),
                              keysPanel);
                } else {
                    String msgid = PREFIX+"duplicate";

                    CustomTopN duplicate = model.findByName(name);
                    // A duplicate is an error when creating, or when editing and the match is a
                    // different entry; renaming an entry from "Web" to "WEB" finds itself and
                    // passes.
                    if ((duplicate != null)
                    && (creating || entry != duplicate)) {
                        showError(Localisation.getText(msgid, name), nameField);
                    } else {
                        if (creating) {
                            entry = new CustomTopN(name, keys);
                        } else {
                            entry.setName(name);
                            entry.setKeyFields(keys);
                        }
                        accepted = true;
                        setVisible(false);
                    }
                }
            } else {
                // Cancelling clears entry and leaves accepted false.
                entry = null;
                setVisible(false);
            }
        }
    }
    
    /**
     * prefs is the node whose children each hold one definition; sourceKey is passed to CustomTopN
     * when saving and when sizing names.
     */
    private final Preferences prefs;
    private final String sourceKey;
    /**
     * Upper limit on name length, from CustomTopN.getRemainingWidth for sourceKey.
     */
    private final int maxNameLength;
    private final JDialog dialog;
    private final EditDialog editDialog;
    private final JTable table;
    /**
     * Initialised with the field declaration, so it exists before the constructor body calls
     * loadFromPrefs.
     */
    private final CustomTopNTableModel model = new CustomTopNTableModel();

    /**
     * cancelled is false only after OK; editing is the entry last added or accepted in the editor
     * during this showing, or null.
     */
    private boolean cancelled = true;
    private CustomTopN editing = null;
    
    public CustomTopNDialog(Frame owner, TableName collector,
                            TableDefinitions counterReader,
                            Preferences prefs, String sourceKey) {
        super();
        dialog = new JDialog(owner, titleText(), true);
        this.prefs = prefs;
        this.sourceKey = sourceKey;
        // Set before EditDialog is created, since its commit checks names against this limit.
        maxNameLength = CustomTopN.getRemainingWidth(sourceKey);
        loadFromPrefs();
        editDialog = new EditDialog(dialog, collector, counterReader);
                
        table = new JTable(model);
        table.setFillsViewportHeight(true);
        JScrollPane scrollPane = new JScrollPane(table);
        table.setRowSelectionAllowed(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        TableRowSorter<CustomTopNTableModel> sorter = 
                new TableRowSorter<CustomTopNTableModel>(model);

        // Icon columns are excluded from sorting, and the table starts sorted ascending by name.
        for (Integer row : model.getSelectedRows())
            sorter.setSortable(row, false);
        table.setRowSorter(sorter);
        // Copying the sorter's existing keys keeps any it already has and appends the name key
        // after them.
        List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>(sorter.getSortKeys());
        sortKeys.add(new RowSorter.SortKey(model.getSortIndex(), SortOrder.ASCENDING));
        sorter.setSortKeys(sortKeys);

        setupColumns();

        JButton buttonAdd = new JButton(Localisation.getText(PREFIX + "add"));
        buttonAdd.setActionCommand(ADD_COMMAND);
        buttonAdd.addActionListener(this);

        JButton buttonOK = new JButton(Localisation.getText("dialog.ok"));
        buttonOK.setActionCommand(OK_COMMAND);
        buttonOK.addActionListener(this);

        JButton buttonCancel  = new JButton(Localisation.getText("dialog.cancel"));
        buttonCancel.setActionCommand(CANCEL_COMMAND);
        buttonCancel.addActionListener(this);

        JButton buttonHelp = new JButton(Localisation.getText("dialog.help"));
        OnlineHelp help = new OnlineHelp();
        OnlineHelp.setHelpId(buttonHelp, HELP_KEY);
        buttonHelp.addActionListener(help.createSourceListener());

        Box buttonPanel = Box.createHorizontalBox();
        buttonPanel.add(buttonAdd);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(buttonOK);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(buttonCancel);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(buttonHelp);
        
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(20, 5, 5, 5));
        
        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(scrollPane, BorderLayout.CENTER);
        contentPane.add(buttonPanel, BorderLayout.PAGE_END);

        SFlowTrendUI.centerDialog(dialog, owner);

        // Preferred height is twenty lines of the owner's font, e.g. 300 pixels for a 15-pixel
        // line height; the packed width is kept.
        int rowHeight = 20 * owner.getFontMetrics(owner.getFont()).getHeight();
        dialog.setPreferredSize(new Dimension(dialog.getPreferredSize().width,
                                              rowHeight));
        
        // Escape hides the dialog without touching cancelled, which showDialog set to true, so it
        // acts as Cancel but leaves editing as it was.
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
                put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        dialog.getRootPane().getActionMap().
                put("escape",  new AbstractAction() {
                    private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) { dialog.setVisible(false); }
        });
        OnlineHelp.setHelpId(contentPane, HELP_KEY);
        help.enableDialogHelpKey(dialog, HELP_KEY);
        dialog.pack();
    }


    /**
     * Fixes both icon columns to icon width plus padding, e.g. a 16-pixel icon gives a 24-pixel
     * column, and wires the mouse handling for them.
     */
    private void setupColumns() {
        final int editIndex = CustomTopNTableModel.Column.edit.ordinal();
        TableColumn editColumn =
                table.getColumnModel().getColumn(editIndex);
        
        editColumn.setMinWidth(CustomTopNTableModel.Column.edit.icon.getIconWidth()+ICON_PADDING);
        editColumn.setMaxWidth(editColumn.getMinWidth());

        final int deleteIndex = CustomTopNTableModel.Column.delete.ordinal();
        TableColumn deleteColumn =
                table.getColumnModel().getColumn(deleteIndex);
        
        deleteColumn.setMinWidth(CustomTopNTableModel.Column.delete.icon.getIconWidth()+ICON_PADDING);
        deleteColumn.setMaxWidth(deleteColumn.getMinWidth());
        
        MouseAdapter m = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                Point p = e.getPoint();

                int col = table.columnAtPoint(p);
                // The hand cursor marks the clickable icon columns.
                if ((col == editIndex) || (col == deleteIndex))
                    table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                else
                    table.setCursor(Cursor.getDefaultCursor());
            }
            
            @Override
            public void mouseClicked(MouseEvent e) {
                Point p = e.getPoint();

                int row = table.rowAtPoint(p);
                // rowAtPoint gives -1 below the last row; clicks there are ignored.
                if (row == -1 || row > table.getRowCount()-1) return;
                
                int col = table.columnAtPoint(p);
                // The sorter may reorder rows, so view indices are mapped to model indices before
                // rows are fetched.
                row = table.convertRowIndexToModel(row);
                col = table.convertColumnIndexToModel(col);
                
                if ((row > -1) && (row < model.getRowCount())) {
                    if (col == deleteIndex) {
                        // Deleting the entry recorded as editing also clears editing so it never
                        // names a removed entry.
                        if (model.getRow(row) == editing)
                            editing = null;
                        model.removeRow(row);
                    } else {
                        if (col == editIndex) {
                            // edit2 blocks until the editor closes; only an accepted edit updates
                            // editing and repaints the row.
                            editDialog.edit2(model.getRow(row));
                            if (editDialog.accepted) {  // update the model
                                editing = model.getRow(row);
                                model.fireTableRowsUpdated(row, row);
                            }
                        }
                    }
                }
            }            
        };
        
        table.addMouseListener(m);
        table.addMouseMotionListener(m);
    }

    
    /**
     * Each child node becomes one row; a child that CustomTopN rejects with
     * IllegalArgumentException is logged and skipped, while a BackingStoreException stops loading.
     */
    private void loadFromPrefs() {
        try {
            for (String childName : prefs.childrenNames()) {
                try {
                    CustomTopN ctn = new CustomTopN(prefs.node(childName));
                    model.addRow(ctn);
                } catch (IllegalArgumentException ex) {
                    LOGGER.warning("CustomTopNEditor.readFromPrefs error restoring custom top n: "+ex);
                }
            }
            model.refresh();
        } catch (BackingStoreException ex) {
            LOGGER.severe("CustomTopNEditor.readFromPrefs backing store exception: "+ex);
        }
    }
    
    /**
     * Rewrites storage from scratch: every existing child is removed, then each row is saved in
     * model order, so deleted rows vanish from preferences. A BackingStoreException part way
     * through leaves whatever was done up to that point.
     */
    private void saveToPrefs() {
        try {
            for (String name : prefs.childrenNames())
                prefs.node(name).removeNode();
            for (int i=0; i<model.getRowCount(); ++i) {
                CustomTopN ctn = model.getRow(i);
                ctn.save(prefs, sourceKey);
            }
        } catch (BackingStoreException ex) {
            LOGGER.severe("CustomTopNEditor.saveToPrefs backing store exception: "+ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        // The add path blocks in the editor and only adds a row when the entry was accepted.
        if (ADD_COMMAND.equals(command)) {
            editDialog.add();
            if (editDialog.accepted) {
                CustomTopN ctn = editDialog.entry;
                model.addRow(ctn);
                model.refresh();
                editing = ctn;
            }
        } else if (CANCEL_COMMAND.equals(command)) {
            // Cancel only hides the dialog; preferences keep their last saved state.
            cancelled = true;
            editing = null;
            dialog.setVisible(false);
        } else if (OK_COMMAND.equals(command)) {
            // OK is the only path that writes to preferences.
            cancelled = false;
            saveToPrefs();
            dialog.setVisible(false);
         }
    }

    /**
     * Blocks while the modal dialog is shown; returns true only if OK closed it.
     */
    public boolean showDialog() {
        cancelled = true;
        editing = null;
        dialog.setTitle(titleText());
        dialog.setVisible(true);
        return !cancelled;
    }
    

    /**
     * Returns a new list in model order holding the model's own entry objects.
     */
    public ArrayList<CustomTopN> getEntries() {
        int rows = model.getRowCount();
        ArrayList<CustomTopN> result = new ArrayList<CustomTopN>(rows);
        for (int i=0; i<rows; ++i)
            result.add(model.getRow(i));
        return result;
    }
    
    /**
     * Entry last added or edited in the latest showing, or null.
     */
    public CustomTopN getEditing() { return editing; }
}
