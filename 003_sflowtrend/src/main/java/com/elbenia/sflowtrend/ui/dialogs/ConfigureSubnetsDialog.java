/*
 * A modal Swing dialog for reviewing, adding, editing and deleting a list of subnets, each a name,
 * a network address and a prefix length. editSubnets copies the caller's entries into a table
 * model, shows the dialog, and reports whether OK was pressed; getSubnets then reads the working
 * rows back. Clicks on the two icon columns either open a nested EditDialog on that row or remove
 * it, and the Add button opens the same EditDialog in adding mode. EditDialog validates the entry
 * and sets its confirmed flag, which the outer dialog reads once the nested dialog's setVisible
 * call has returned.
 */
package com.elbenia.sflowtrend.ui.dialogs;

import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.address.IPv4Address;
import com.elbenia.sflowtrend.address.Ipv6Address;
import com.elbenia.sflowtrend.chartcontrols.Icons;
import com.elbenia.sflowtrend.config.SubnetInfo;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.ui.BookmarkDetails;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.table.RowTableModel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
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
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableRowSorter;

/**
 * Owns the working rows in its table model, so the caller's list is untouched until it asks for
 * getSubnets; the cancelled flag decides what editSubnets returns.
 */
@SuppressWarnings("serial")
public class ConfigureSubnetsDialog extends BusyDialog implements
        ActionListener {

    // ===== PRIVATE CONSTANTS

    private static final long serialVersionUID = 1L;

    /** Key base for text strings. */
    private final static String KEY_PREFIX = "configureSubnets.";

    /**
     * Used for the Help button, both content panes and the help key, so both dialogs open the same
     * help topic.
     */
    private final static String HELP_TOPIC = "configuration.subnets";

    /**
     * Each button's action command selects a branch in actionPerformed; the Add label is also
     * looked up as KEY_PREFIX plus this command.
     */
    private final static String OK_COMMAND = "ok";

    private final static String CANCEL_COMMAND = "cancel";

    private final static String ADD_COMMAND = "add";

    /** Number of pixels of padding around edit or delete icon. */
    private final static int ROW_PADDING = 4;

    /**
     * Also used as the title of EditDialog's error messages.
     */
    private static String dialogTitle() {
        return Localisation.getText("configureSubnets.title", SFlowTrendUI.getHomeName());
    }

    private static String editTitle() {
        return Localisation.getText("configureSubnets.edit.title", SFlowTrendUI.getHomeName());
    }

    /**
     * Table model implementation for the subnet table.
     *
     */
    private static class SubnetTableModel extends
            RowTableModel<SubnetInfo> {

        private static final long serialVersionUID = 1L;

        ///// CONSTANTS

        private enum Column {
            /**
             * Declaration order fixes the model column indexes through ordinal(). The flag gives
             * the two icon columns an empty header, and their ImageIcon class lets the table draw
             * them as images.
             */
            name(String.class, true), address(NetworkAddress.class, true), mask(
                    Integer.class, true), edit(ImageIcon.class, false), delete(
                    ImageIcon.class, false);

            Column(Class<?> columnClass, boolean title) {
                this.columnClass = columnClass;
                // The header key is KEY_PREFIX plus the constant's name, e.g.
                // "configureSubnets.mask".
                this.header = title ? Localisation.getText(KEY_PREFIX
                        + name()) : "";
            }

            private final Class<?> columnClass;

            private final String header;
        }

        /**
         * One shared icon instance is returned for every row of the edit and delete columns.
         */
        private final static ImageIcon editIcon = Icons.edit;

        private final static ImageIcon deleteIcon = Icons.delete;

        /** Width for the edit and delete icons required to show full images. */
        private static final int actionColumnWidth = Math.max(
                editIcon.getIconWidth(), deleteIcon.getIconWidth());

        /**
         * Filled by ordinal in the static block, so header i belongs to Column.values()[i].
         */
        private static final String[] columnNames = new String[Column.values().length];
        static {
            for (Column column : Column.values()) {
                columnNames[column.ordinal()] = column.header;
            }
        }

        /**
         * @see RowTableModel
         */
        SubnetTableModel(List<SubnetInfo> subnets) {
            super(columnNames);
            this.rows = subnets;
            // These icon column indexes are read back by the dialog constructor through
            // getSelectedRows, which marks them unsortable.
            selectedRows.add(Column.edit.ordinal());
            selectedRows.add(Column.delete.ordinal());

            // Read back through getSortIndex to build the table's initial sort key on the name
            // column.
            sortIndex = Column.name.ordinal();
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return Column.values()[columnIndex].columnClass;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Indexes past the last column yield null instead of failing on the enum array.
            if (columnIndex >= getColumnCount()) {
                return null;
            }

            // rowIndex is a model index; callers holding a view index must convert it first,
            // because the table is sorted.
            SubnetInfo subnet = rows.get(rowIndex);
            Column column = Column.values()[columnIndex];

            switch (column) {
            case name:
                return subnet.getName();
            case address:
                return subnet.getAddress();
            case mask:
                return subnet.getMask();
            case edit:
                return editIcon;
            case delete:
                return deleteIcon;
            }
            // Reached only if the switch matched nothing; the compiler needs a return after a
            // switch over an enum that has no default branch.
            return null;
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            if (columnIndex >= getColumnCount()) {
                return;
            }

            // Only the address column is ever stored; every other column falls to the default
            // branch and changes nothing.
            SubnetInfo subnet = rows.get(rowIndex);
            Column column = Column.values()[columnIndex];

            // Type check
            if (value.getClass().isAssignableFrom(getColumnClass(columnIndex)))
                switch (column) {
                case address:
                    subnet.setAddress((NetworkAddress) value);
                    break;
                default:
            }
            // Fired whether or not a value was stored, so the view repaints the row either way.
            fireTableRowsUpdated(rowIndex, rowIndex);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            if (columnIndex >= getColumnCount()) {
                return false;
            }
            Column column = Column.values()[columnIndex];

            // Only the icon columns report editable; names, addresses and masks change only
            // through EditDialog.
            if (column == Column.edit || column == Column.delete) {
                return true;
            }
            return false;
        }

        /**
         * Find subnet by name, ignoring case.
         *
         * @param name target name
         * @return subnet, or null for no such subnet
         */
        private SubnetInfo findByName(String name) {
            // Upper-casing with a fixed locale keeps the comparison independent of the default
            // locale, so "office" matches "Office" or "OFFICE".
            String target = name.toUpperCase(Locale.ENGLISH);
            for (SubnetInfo subnet : rows) {
                if (subnet.getName().toUpperCase(Locale.ENGLISH).equals(target)) {
                    return subnet;
                }
            }
            // Also the result for an empty table.
            return null;
        }

        /**
         * Find subnet with the same network and prefix length.
         *
         * @param a address within the network
         * @param mask prefix length
         * @return subnet, or null for no such subnet
         */
        private SubnetInfo findByNetwork(NetworkAddress a, int mask) {
            // Both the candidate and every stored entry go through mask with their own prefix
            // length before comparison, and the lengths must also be equal. So an entry with the
            // same network but a different prefix length is never reported as a conflict.
            NetworkAddress newNetwork = a.mask(mask);
            for (SubnetInfo subnet : rows) {
                if (subnet.getAddress().mask(subnet.getMask()).equals(newNetwork)) {
                    if (mask ==  subnet.getMask())
                        return subnet;
                }
            }
            return null;

        }
    }

    /**
     * maxPrefix bounds the mask spinner; defaultPrefix is the spinner's starting value and its
     * fallback when a switch of version would leave it above the new maximum.
     */
    public enum IpVersion {
        v4(32, 24),
        v6(128, 48);

        private int maxPrefix;
        private int defaultPrefix;

        private IpVersion(int maxPrefix, int defaultPrefix) {
            this.maxPrefix = maxPrefix;
            this.defaultPrefix = defaultPrefix;
        }

        public int getMaxPrefix() {
            return maxPrefix;
        }

        public int getDefaultPrefix() {
            return defaultPrefix;
        }

        public static String maskFor(int prefix) {
            String mask = "";
            // Prefix lengths above 32, such as IPv6 lengths, yield the empty string.
            if (prefix <= 32)
                for (int i = 0; i < 4; i++) {
                    // Once prefix has gone to zero or below, min gives a non-positive count and
                    // the octet is 0.
                    int octet = Math.min(prefix, 8);
                    octet = octet > 0 ? (byte) 0x80 >> (octet - 1): 0;
                    mask += octet  & 0xff;
                    prefix -= 8;
                    if (i < 3)
                        mask += ".";
                }
            return mask;
        }
    }

    // ===== PRIVATE INSTANCE DATA

    /** User interface state. */
    private boolean cancelled = true;

    /** Table representing list of subnets. */
    private final JTable table;

    /** Table model. */
    private final SubnetTableModel model;

    /** Dialog for editing a subnet. */
    private EditDialog editDialog;

    // ===== PUBLIC METHODS

    /**
     * Construct configure subnets dialog.
     *
     * @param owner owner frame
     */
    public ConfigureSubnetsDialog(Frame owner) {
        // editSubnets reads cancelled straight after setVisible(true), so it relies on this call
        // making the dialog modal.
        super(owner, dialogTitle(), true);

        // Built before the table, because the mouse handler added below calls editDialog.
        editDialog = new EditDialog(this);

        // Starts empty; editSubnets refills it each time the dialog is opened.
        model = new SubnetTableModel(new ArrayList<SubnetInfo>());
        table = new JTable(model);
        // Selection is turned off because clicks are handled by the mouse handler added below
        // rather than by selecting rows.
        table.setRowSelectionAllowed(false);
        table.setColumnSelectionAllowed(false);
        table.setFillsViewportHeight(true);

        // Set sort key for this table, making non-sortable any icon columns
        TableRowSorter<SubnetTableModel> sorter = new TableRowSorter<SubnetTableModel>(
                model);
        // The icon columns recorded in the model are made unsortable.
        for (int column : model.getSelectedRows()) {
            sorter.setSortable(column, false);
        }
        table.setRowSorter(sorter);
        // The existing keys are copied into a new list before the name key is appended, and the
        // descending name key is then installed as the initial sort.
        List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>(sorter.getSortKeys());
        sortKeys.add(new RowSorter.SortKey(model.getSortIndex(), SortOrder.DESCENDING));
        sorter.setSortKeys(sortKeys);

        // Size table rows to fit icons
        FontMetrics metrics = table.getFontMetrics(table.getFont());
        int textHeight = metrics.getHeight();
        // The row height is the larger of the font's line height and the taller icon plus
        // ROW_PADDING; with 16-pixel icons and a 15-pixel font line, rows are 20 pixels high.
        int iconHeight = Math.max(Icons.edit.getIconHeight(),
                Icons.delete.getIconHeight())
                + ROW_PADDING;
        table.setRowHeight(Math.max(iconHeight, textHeight));
        addCursorAndEditHandlers(table);

        table.setPreferredScrollableViewportSize(table.getPreferredSize());

        JButton addButton = new JButton(Localisation.getText(KEY_PREFIX
                + ADD_COMMAND));
        addButton.setActionCommand(ADD_COMMAND);
        addButton.addActionListener(this);

        JButton okButton = new JButton(Localisation.getText("dialog.ok"));
        okButton.setActionCommand(OK_COMMAND);
        okButton.addActionListener(this);

        JButton cancelButton = new JButton(
                Localisation.getText("dialog.cancel"));
        cancelButton.setActionCommand(CANCEL_COMMAND);
        cancelButton.addActionListener(this);

        JButton helpButton = new JButton(Localisation.getText("dialog.help"));
        OnlineHelp onlineHelp = new OnlineHelp();
        OnlineHelp.setHelpId(helpButton, HELP_TOPIC);
        helpButton.addActionListener(onlineHelp.createSourceListener());

        // Add sits at the left, and the glue pushes OK, Cancel and Help to the right edge.
        Box buttons = Box.createHorizontalBox();
        buttons.add(addButton);
        buttons.add(Box.createHorizontalGlue());
        buttons.add(okButton);
        buttons.add(Box.createHorizontalStrut(5));
        buttons.add(cancelButton);
        buttons.add(Box.createHorizontalStrut(5));
        buttons.add(helpButton);
        buttons.setBorder(BorderFactory.createEmptyBorder(20, 5, 5, 5));

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(new JScrollPane(table), BorderLayout.CENTER);
        contentPane.add(buttons, BorderLayout.PAGE_END);

        SFlowTrendUI.centerDialog(this, owner);

        // The packed width is kept, and the height becomes 20 lines of the owner's font; with a
        // 16-pixel line that is 320 pixels.
        int preferredWidth = getPreferredSize().width;
        metrics = owner.getFontMetrics(owner.getFont());
        int lineHeight = 20 * metrics.getHeight();
        setPreferredSize(new Dimension(preferredWidth, lineHeight));

        // Enable Escape to dismiss dialog
        JRootPane root = getRootPane();
        // Escape only hides the dialog and leaves cancelled as editSubnets set it, so it acts as
        // Cancel.
        InputMap inputMap = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inputMap.put(KeyStroke.getKeyStroke("ESCAPE"), "escape");
        ActionMap actionMap = root.getActionMap();
        actionMap.put("escape", new AbstractAction() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent evt) {
                setVisible(false);
            }
        });

        OnlineHelp.setHelpId(contentPane, HELP_TOPIC);
        onlineHelp.enableDialogHelpKey(this, HELP_TOPIC);
        pack();
    }

    /**
     * Add cursor and click handlers for the edit and delete column of the table.
     * <p>
     * Listen to mouse clicks in these columns and emulate a button.
     *
     * @param table sub-net table
     */
    private void addCursorAndEditHandlers(final JTable table) {
        // The same adapter is registered for clicks and for motion, and it maps view indexes to
        // model indexes because columns can move and rows are sorted.
        final MouseAdapter handler = new MouseAdapter() {
            private final int deleteColumn = SubnetTableModel.Column.delete.ordinal();
            private final int editColumn = SubnetTableModel.Column.edit.ordinal();

            @Override
            public void mouseMoved(MouseEvent evt) {
                // Shows a hand cursor over the edit and delete cells so they look like buttons;
                // anywhere else, including outside any row, the default cursor is used.
                Point p = evt.getPoint();
                int row = table.rowAtPoint(p);
                int viewColumn = table.columnAtPoint(p);
                if (row == -1 || viewColumn == -1) {
                    table.setCursor(Cursor.getDefaultCursor());
                } else {
                    int column = table.convertColumnIndexToModel(viewColumn);
                    if (column == editColumn || column == deleteColumn) {
                        table.setCursor(Cursor.getPredefinedCursor(
                                Cursor.HAND_CURSOR));
                    } else {
                        table.setCursor(Cursor.getDefaultCursor());
                    }
                }
            }

            @Override
            public void mouseClicked(MouseEvent evt) {
                Point p = evt.getPoint();
                int row = table.rowAtPoint(p);
                int viewColumn = table.columnAtPoint(p);
                if (row != -1 && viewColumn != -1) {
                    // The sorter reorders rows, so the clicked view row has to be converted before
                    // it is used with the model.
                    int modelRow = table.convertRowIndexToModel(row);
                    int modelColumn = table.convertColumnIndexToModel(viewColumn);
                    if (modelColumn == editColumn) {
                        // EditDialog edits this row's SubnetInfo object in place, so on
                        // confirmation an update event for the row is enough.
                        editDialog.editSubnet(model.getRow(modelRow));
                        if (editDialog.confirmed) {
                            model.fireTableRowsUpdated(modelRow, modelRow);
                        }
                    } else if (modelColumn == deleteColumn) {
                        setGlassPaneVisible(true);
                        // Deletion takes effect at once, with no confirmation; Cancel on the main
                        // dialog still discards it, because only the working rows change.
                        model.removeRow(modelRow);
                        setGlassPaneVisible(false);
                    }
                }
            }
        };
        table.addMouseListener(handler);
        table.addMouseMotionListener(handler);
    }

    /**
     * Prompt for changes to a list of subnet descriptions.
     * <p>
     * The caller's list is not updated. Instead, clone the input list and
     * update the clones, since subnet descriptions are mutable. This allows the
     * dialog to cancel out with (logical) changes discarded.
     *
     * @param subnets list of subnets
     * @return true if OK pressed
     */
    public boolean editSubnets(List<SubnetInfo> subnets) {
        // Each caller entry is rebuilt as a new SubnetInfo from its name, address and mask, so
        // edits made in the dialog change the working rows and not the caller's objects.
        model.clearRows();
        for (SubnetInfo subnet : subnets) {
            model.addRow(new SubnetInfo(subnet.getName(), subnet.getAddress(), subnet.getMask()));
        }
        model.refresh();
        // The icon columns are sized to actionColumnWidth, the wider of the two icons.
        BookmarkDetails.fitColumnWidths(table, SubnetTableModel.actionColumnWidth);
        setTitle(dialogTitle());
        cancelled = true;
        setVisible(true);

        return !cancelled;
    }

    /**
     * Return edited subnets.
     * @return list of edited subnets
     */
    public List<SubnetInfo> getSubnets() {
        // Rows are returned in model order, not the sorted order shown in the table, and are the
        // model's own objects.
        List<SubnetInfo> subnets = new ArrayList<SubnetInfo>(
                model.getRowCount());
        for (int i = 0; i < model.getRowCount(); ++i) {
            subnets.add(model.getRow(i));
        }
        return subnets;
    }

    // ===== ActionListener methods

    @Override
    public void actionPerformed(ActionEvent ev) {
        String command = ev.getActionCommand();
        if (OK_COMMAND.equals(command) || CANCEL_COMMAND.equals(command)) {
            // Only OK clears the cancelled flag. editSubnets resets it to true each time the
            // dialog is opened.
            cancelled = CANCEL_COMMAND.equals(command);
            setVisible(false);
        } else if (ADD_COMMAND.equals(command)) {
            // prepareAdd returns after the edit dialog closes; on confirmation getSubnet holds the
            // new SubnetInfo built by accept.
            editDialog.prepareAdd();
            if (editDialog.confirmed) {
                model.addRow(editDialog.getSubnet());
                model.refresh();
            }
        }
    }

    // ===== PRIVATE CLASSES

    /**
     * Modal dialog to edit a subnet's details.
     * <p>
     * The dialog content consists of a {@link JOptionPane}, to which a custom
     * content panel is added.
     *
     */
    private class EditDialog extends BusyDialog {

        private static final long serialVersionUID = 1L;

        /** Subnet being edited or added, null when nothing being edited or added. */
        private SubnetInfo subnet;

        /** Interactive option pane holding the content panel. */
        private JOptionPane optionPane;

        /** Subnet name editor. */
        private JTextField nameField;

        /** Subnet address editor. */
        private JTextField addressField;

        /**
         * The selected version sets the mask spinner's maximum and whether the dotted mask label
         * is shown.
         */
        private JComboBox<IpVersion> versionBox;
        /** prefix bits editor. */
        private JSpinner maskSpinner;
        private JLabel maskLabel;
        /**
         * Shared by the spinner, the change listener and accept, which reads the prefix length
         * from it.
         */
        private SpinnerNumberModel maskModel;
        /** Adding not editing. */
        private boolean adding;

        /** User action. */
        private boolean confirmed = false;

        /**
         * @see JDialog
         */
        EditDialog(Dialog owner) {
            super(owner, editTitle(), true);

            nameField = new JTextField("");
            versionBox = new JComboBox<IpVersion>(IpVersion.values());
            addressField = new JTextField("");
            // The initial range is 1 to 32 in steps of 1; the version listener raises or lowers
            // the maximum.
            maskModel = new SpinnerNumberModel(1, 1, IpVersion.v4.getMaxPrefix(), 1);
            maskSpinner = new JSpinner(maskModel);
            maskLabel = new JLabel("");

            {
                // A two-column grid with labels on the left and editors on the right, one row per
                // field.
                JPanel input = new JPanel(new GridBagLayout());

                GridBagConstraints labelConstraints = new GridBagConstraints(0,
                        0, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_END,
                        GridBagConstraints.NONE, new Insets(0, 2, 4, 2), 0, 0);

                GridBagConstraints boxConstraints = new GridBagConstraints(1, 0,
                        1, 1, 1.0, 1.0, GridBagConstraints.LINE_START,
                        GridBagConstraints.NONE, new Insets(0, 2, 4, 2), 0, 0);
                final Box maskHolder = Box.createHorizontalBox();
                maskHolder.add(maskSpinner);
                maskHolder.add(Box.createHorizontalStrut(5));
                maskHolder.add(maskLabel);
                maskHolder.add(Box.createHorizontalGlue());
                // The widest dotted mask is set before the preferred size is fixed, so the label's
                // width stays the same as its text changes.
                maskLabel.setText("255.255.255.255");
                maskLabel.setPreferredSize(maskLabel.getPreferredSize());


                // Parallel arrays: entry i of each fills grid row i.
                JComponent[] editors = { nameField, versionBox, addressField, maskHolder };
                String [] labelKeys = {KEY_PREFIX + "name", KEY_PREFIX + "version", KEY_PREFIX + "address", KEY_PREFIX + "mask"};
                for (int i = 0; i < editors.length; i++) {
                    labelConstraints.gridy = i;
                    labelConstraints.anchor = GridBagConstraints.LINE_END;
                    labelConstraints.fill = GridBagConstraints.NONE;
                    labelConstraints.gridx = 0;
                    labelConstraints.weightx = 0.0;
                    input.add(new JLabel(Localisation.getText(labelKeys[i])),
                            labelConstraints);

                    boxConstraints.gridy = i;
                    boxConstraints.fill = GridBagConstraints.NONE;
                    boxConstraints.anchor = GridBagConstraints.LINE_START;
                    // Text fields stretch across the column, while the combo box and the mask box
                    // keep their natural width.
                    if (editors[i] instanceof JTextField) {
                        boxConstraints.fill = GridBagConstraints.HORIZONTAL;
                    }
                    boxConstraints.gridx = 1;
                    boxConstraints.weightx = 1.0;
                    input.add(editors[i], boxConstraints);
                }
                // Keeps the dotted mask in step with the spinner, but only while the label is
                // shown, which means IPv4 is selected.
                maskSpinner.addChangeListener(new ChangeListener() {

                    @Override
                    public void stateChanged(ChangeEvent e) {
                        if (maskLabel.isVisible()) {
                            maskLabel.setText(IpVersion.maskFor(maskModel.getNumber().intValue()));
                        }
                    }
                });
                maskLabel.setFocusable(false);
                maskLabel.setFont(addressField.getFont());
                maskModel.setValue(((IpVersion)versionBox.getSelectedItem()).getDefaultPrefix());

                // On a new selection the spinner maximum follows the version; a value above the
                // new maximum, such as 64 on a switch to v4, falls back to the default of 24. The
                // address is cleared, and the dotted mask is shown only for v4.
                versionBox.addItemListener( new ItemListener() {

                    @Override
                    public void itemStateChanged(ItemEvent evt) {
                        if (evt.getStateChange() ==  ItemEvent.SELECTED) {
                            IpVersion version = (IpVersion)evt.getItem();
                            maskModel.setMaximum(version.getMaxPrefix());
                            if (maskModel.getNumber().intValue() > version.getMaxPrefix()) {
                                maskSpinner.setValue(version.getDefaultPrefix());
                            }
                            addressField.setText("");
                            maskLabel.setVisible(version == IpVersion.v4);
                            if (maskLabel.isVisible())
                                maskLabel.setText(IpVersion.maskFor(maskModel.getNumber().intValue()));
                        }

                    }
                });

                input.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                optionPane = new JOptionPane(input);
                optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
                optionPane.addPropertyChangeListener(new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        String prop = evt.getPropertyName();
                        // Only "value" changes while the dialog is showing and focused are acted
                        // on. display resets the value before the dialog is shown, so the
                        // isVisible check ignores that reset; any value other than OK_OPTION
                        // cancels.
                        if (isVisible() && evt.getSource() == optionPane
                                && isFocused() && prop.equals("value")) {
                            if (evt.getNewValue().equals(JOptionPane.OK_OPTION)) {
                                accept();
                            } else {
                                cancel();
                            }
                        }
                    }

                });
                setContentPane(optionPane);
                OnlineHelp.setHelpId(getContentPane(),
                        ConfigureSubnetsDialog.HELP_TOPIC);
            }
        }

        /**
         * After an add this is the new entry, after a confirmed edit it is the table's row, and
         * after cancel it is null.
         */
        SubnetInfo getSubnet() {
            return subnet;
        }

        /**
         * Update dialog content with subnet and display the dialog.
         *
         * @param subnet subnet to be edited
         */
        void editSubnet(SubnetInfo subnet) {
            // Keeps a reference to the table's own row, so accept updates that object directly.
            this.subnet = subnet;
            nameField.setText(subnet.getName());
            IpVersion ipVersion = subnet.getAddress() instanceof IPv4Address ? IpVersion.v4 : IpVersion.v6;
            // The version is selected before the address is filled in, because a change of version
            // clears the address field, and before the mask is set, so a v6 length above 32 is
            // within the spinner's maximum.
            versionBox.setSelectedItem(ipVersion);
            addressField.setText(subnet.getAddress().toString());
            maskSpinner.setValue(subnet.getMask());
            display(false);
        }


        /**
         * Prepare to add a new subnet.
         */
        void prepareAdd() {
            // Only the name and address are cleared; the version and mask keep whatever the
            // previous use left.
            subnet = null;
            nameField.setText("");
            nameField.setEditable(true);
            addressField.setText("");
            display(true);
        }

        private void display(boolean adding) {
            // Reset before each showing so that pressing the same button again is a value change
            // and fires the property listener.
            optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
            confirmed = false;
            this.adding = adding;

            nameField.requestFocusInWindow();
            setLocationRelativeTo(getOwner());
            setTitle(editTitle());
            pack();
            setVisible(true);
        }



        /**
         * User accepts entered details.
         * <p>
         * Validate details and accept only if valid: subnet, IP address or mask.
         */
        private void accept() {
            // Checks run in order: empty name, name already used by another entry, unparsable or
            // empty address, same network already listed, address not of the chosen version. The
            // first failure shows an error and leaves the dialog open.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            String name = nameField.getText().trim();
            String addressString = addressField.getText().trim();
            int mask = maskModel.getNumber().intValue();
            IpVersion version = ((IpVersion)versionBox.getSelectedItem());
            try {
                NetworkAddress a = null;
                if (name.length() == 0) {
                    showError(Localisation.getText(KEY_PREFIX + "noName"), nameField);
                } else if (model.findByName(name) != null
                        && (adding || subnet != model.findByName(name))) {
                    showError(Localisation.getText(KEY_PREFIX + "duplicate",
                            name), nameField);
                } else {
                    // In adding mode the new SubnetInfo is built from the text straight away, and
                    // its address is used in the remaining checks.
                    if (adding) {
                        subnet = new SubnetInfo(name, addressString, mask);
                        a = subnet.getAddress();
                    } else {
                        // An empty address is routed to the catch below, so it gets the same
                        // invalid-address message as an unparsable one.
                        if (addressString == null || addressString.length() == 0) {
                            throw new UnknownHostException();
                        }
                        a = NetworkAddress.parse3(addressString);
                    }
                    SubnetInfo conflict = model.findByNetwork(a, mask);
                    // A match on the subnet being edited is not a conflict, so saving an unchanged
                    // network succeeds.
                    if (conflict != null && subnet != conflict) {
                        showError(Localisation.getText(KEY_PREFIX + "duplicate",
                                a + "/" + mask), addressField);
                    } else if (a instanceof IPv4Address && version != IpVersion.v4 ||
                                a instanceof Ipv6Address && version != IpVersion.v6) {
                        showError(Localisation.getText(KEY_PREFIX + "invalidVersion",
                                a, version.name()), versionBox);
                    } else {
                        // The table row is changed only after every check has passed; in adding
                        // mode the new object already holds these values.
                        if (!adding) {
                            subnet.setName(name);
                            subnet.setAddress(a);
                            subnet.setMask(mask);
                        }
                        confirmed = true;
                        setCursor(Cursor.getDefaultCursor());
                        setVisible(false);
                    }
                }
            } catch (UnknownHostException ue) {
                showError(Localisation.getText(KEY_PREFIX + "invalidSubnet",
                                addressString), addressField);
            }
        }

        /**
         * Show modal error dialog after an error on details entry.
         *
         * @param message longer message
         * @param component component with entry error
         */
        private void showError(String message, JComponent component) {
            // Resets confirmed, restores the cursor set by accept, and clears the option pane's
            // value so OK can fire again. It then selects the bad text and focuses the field that
            // needs correcting.
            confirmed = false;
            setCursor(Cursor.getDefaultCursor());
            JOptionPane.showMessageDialog(this, message,
                    dialogTitle(), JOptionPane.ERROR_MESSAGE);
            optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
            if (component instanceof JTextField) {
                JTextField field = (JTextField) component;
                field.selectAll();
            }
            component.requestFocusInWindow();
        }

        /**
         * User cancels change.
         */
        private void cancel() {
            // Clearing subnet makes getSubnet return null, and confirmed stays false, so the outer
            // dialog ignores this edit or add.
            confirmed = false;
            subnet = null;
            nameField.setText("");
            addressField.setText("");
            setVisible(false);
        }
    }

}
