/*
 * Builds a Swing form for editing an advanced report query and converts it to and from an
 * AdvancedQuerySection. The table combo drives the rest of the form: it decides which selector
 * card is shown (agents with interfaces, hosts, or service hosts), which fields the field selector
 * offers and which source names the filter panel lists. Field changes flow through the
 * ListDataListener methods into a rebuilt sort combo and recomputed outputs. buildReport reads
 * every widget into a new section, and loadReport pushes a section's values back into the widgets.
 * Listeners wrap their UI updates in Runnables handed to scheduleRefresh, and agent-model
 * listeners replace list models while keeping the user's selections. The constructor's order
 * matters: the view selector creates tableCombo before the field selector reads it, and the sort
 * panel is built after the field selector because createSortModel reads its fields.
 */
package com.elbenia.sflowtrend.ui.advancedquery;

import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.report.StatsCategory;
import com.elbenia.sflowtrend.report.BasicQuerySection;
import com.elbenia.sflowtrend.report.AdvancedQuerySection;
import com.elbenia.sflowtrend.report.ScriptedQuerySection;
import com.elbenia.sflowtrend.report.ReportSection;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.chartcontrols.FilterPanel;
import com.elbenia.sflowtrend.chartcontrols.ServiceComboBox;
import com.elbenia.sflowtrend.chartcontrols.InterfaceComboBox;
import com.elbenia.sflowtrend.chartcontrols.FieldSelectorPanel;
import com.elbenia.sflowtrend.chartcontrols.ItemFontRenderer;
import com.elbenia.sflowtrend.chartcontrols.TooltipListCellRenderer;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.query2.AbstractFilter;
import com.elbenia.sflowtrend.query.TableDefinitions;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.AppProtocol;
import com.elbenia.sflowtrend.ui.events.ColumnsEvent;
import com.elbenia.sflowtrend.ui.events.ItemsEvent;
import com.elbenia.sflowtrend.ui.events.ItemsListener;
import com.elbenia.sflowtrend.ui.events.ListListener;
import com.elbenia.sflowtrend.ui.events.RowsEvent;
import com.elbenia.sflowtrend.ui.events.RowsListener;
import com.elbenia.sflowtrend.ui.services.ServiceEntry;
import com.elbenia.sflowtrend.ui.ChartColumn;
import com.elbenia.sflowtrend.ui.layout.ComponentLayout;
import com.elbenia.sflowtrend.ui.Query;
import com.elbenia.sflowtrend.ui.ChartType;
import com.elbenia.sflowtrend.ui.ClientAgentController;
import com.elbenia.sflowtrend.ui.ServicesHost;
import com.elbenia.sflowtrend.ui.Interface;
import com.elbenia.sflowtrend.ui.Selection;
import com.elbenia.sflowtrend.ui.ClientSFlowAgent;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.Options;
import com.elbenia.sflowtrend.ui.ConfigSnapshot;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Allows an advanced query to be built. Fields can be selected from the chosen database table.
 */
public class AdvancedQuerySettingsPane extends AbstractReportPanel implements ListDataListener {
    private static final long serialVersionUID = 1L;

    /**
     * Localised once when the class loads. The sort combo holds this exact instance, and
     * refreshSortModel and buildReport recognise it by reference, so a different string with equal
     * text would not count as the unsorted choice.
     */
    private static final String UNSORTED_TEXT = Localisation.getText("reports.unsorted");
    /**
     * Returned by currentQuery and used as the option key for the warning check in
     * isConfirmRequired.
     */
    private static final Query ADVANCED_QUERY = Query.changeAdvancedQuery;

    /**
     * The selected statistics table decides the offered fields, the filter source names, the
     * visible selector card, the span and which branch buildReport takes.
     */
    private JComboBox<StatsCategory> tableCombo;

    /**
     * When checked, each of these boxes makes buildReport skip the matching list's selection. Its
     * listener also governs whether that list is enabled.
     */
    private JCheckBox allAgentsCheck;
    private JCheckBox allHostsCheck;
    private JCheckBox allServicesCheck;

    private JList<ClientSFlowAgent> agentList;
    private JList<Selection> hostList;
    private JList<ServicesHost> serviceList;

    private InterfaceComboBox interfaceCombo;
    private ServiceComboBox serviceCombo;

    /**
     * Chooses the query fields. Its list events reach this pane through the ListDataListener
     * methods, which rebuild the sort combo and the outputs.
     */
    private FieldSelectorPanel<MetricDimension> fieldSelector;
    /**
     * Holds aggregate fields and possibly UNSORTED_TEXT, hence the Object element type.
     */
    private JComboBox<Object> sortCombo;
    /**
     * When checked, no row limit applies and UNSORTED_TEXT is offered as the sort choice. It
     * starts checked.
     */
    private JCheckBox topNAllCheck;

    /**
     * Free-text format string that buildReport passes unchanged into the section. Every edit
     * schedules a refresh.
     */
    private JTextField formatField = new JTextField(30);

    /**
     * Constructs the settings panel
     *
     * @param client  the client through which to retrieve data from the server
     * @param parent  the parent frame
     */
    public AdvancedQuerySettingsPane(LocalClient client, Frame parent) {
        super(client, parent);

        JPanel gridPanel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        // A fixed column with RELATIVE rows stacks each added section beneath the previous one,
        // stretched to the full width.
        constraints.gridy = GridBagConstraints.RELATIVE;
        constraints.anchor = GridBagConstraints.FIRST_LINE_START;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(2, 0, 2, 0);
        constraints.weightx = 1.0D;

        // Must run before the field selector is built, because it creates tableCombo, whose
        // initial selection supplies the first field list and filter sources.
        gridPanel.add(buildViewSelector(), constraints);

        List<MetricDimension> initialItems = ((StatsCategory) tableCombo.getSelectedItem()).getSeries(client.getServerModel());
        // Starts with the table's series as choices and no chosen fields. The 2 and -1 match the
        // arguments that TablePicked passes to loadFields when the table changes.
        fieldSelector = new FieldSelectorPanel<MetricDimension>(initialItems, new ArrayList<MetricDimension>(), 2, -1, true, true, parent);
        // Registers this pane so that adding, removing or changing fields triggers
        // scheduleSortRefresh.
        fieldSelector.addListDataListener2(this);
        fieldSelector.setBorder(BorderFactory.createTitledBorder(Localisation.getText("reports.fields.title")));
        gridPanel.add(fieldSelector, constraints);

        // Must come after fieldSelector is assigned, because buildSortPanel calls createSortModel,
        // which reads the selector's fields.
        gridPanel.add(buildSortPanel(), constraints);
        gridPanel.add(timeRangeCombo, constraints);

        // The filter's source names follow the current table. Any filter action only schedules a
        // plain refresh with no extra work.
        filterPanel = new FilterPanel(
            ((StatsCategory) tableCombo.getSelectedItem()).getSourceNames(client.getServerModel()),
            null,
            false,
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    AdvancedQuerySettingsPane.this.scheduleRefresh(null);
                }
            });

        gridPanel.add(filterPanel, constraints);
        // Set only before the last row, so spare vertical space goes to the output panel rather
        // than to the sections above it.
        constraints.weighty = 1.0D;
        gridPanel.add(buildOutputPanel(), constraints);

        gridPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // The scroll pane lets the whole form shrink below its preferred height.
        JScrollPane scroller = new JScrollPane(gridPanel);
        add(scroller, BorderLayout.CENTER);
    }

    /**
     * Builds a panel for selecting the database table,
     * and the agents, hosts or services to query
     *
     * @return  the selector panel
     */
    @SuppressWarnings("unchecked")
    private JPanel buildViewSelector() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);

        // Three cards, keyed network, host and service, share one slot. Only the card for the
        // current table is visible.
        final CardLayout layout = new CardLayout();
        final JPanel cardPanel = new JPanel(layout);
        cardPanel.setOpaque(false);

        ClientAgentController agentModel = context.getAgentModel();
        cardPanel.add(buildAgentPanel(agentModel), "network");
        cardPanel.add(buildHostPanel(agentModel), "host");
        cardPanel.add(buildServicePanel(agentModel), "service");

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.insets = new Insets(0, 0, 5, 5);

        JLabel tableLabel = new JLabel(Localisation.getText("reports.dbTable"));
        tableCombo = new JComboBox<StatsCategory>(StatsCategory.values());
        tableLabel.setLabelFor(tableCombo);
        // Changing the table fires DESELECTED for the old item and SELECTED for the new one. Only
        // the SELECTED event schedules a TablePicked action.
        tableCombo.addItemListener(new ItemListener() {
                private Runnable createAction(final ItemEvent e) {
                    class TablePicked implements Runnable {
                        public void run() {
                            // Reads the table from the captured event rather than from the combo,
                            // so the action works on the item that fired, even if it runs later.
                            StatsCategory value = (StatsCategory) e.getItem();
                            TableDefinitions model = context.getServerModel();

                            // Reloads the filter source names and the field choices for the new
                            // table from the server model.
                            filterPanel.setItems(value.getSourceNames(model));
                            fieldSelector.loadFields(value.getSeries(model), 2, -1);

                            // Chooses the card: hostCounters shows host, serviceCounters and
                            // services show service, and every other table shows network.
                            String cardName = "network";

                            if (value == StatsCategory.hostCounters) {
                                cardName = "host";
                            } else if (value == StatsCategory.serviceCounters || value == StatsCategory.services) {
                                cardName = "service";
                            }

                            layout.show(cardPanel, cardName);
                        }
                    }

                    return new TablePicked();
                }

                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        scheduleRefresh(createAction(e));
                    }
                }
            } );

        Box tableView = Box.createHorizontalBox();
        tableView.add(tableLabel);
        tableView.add(Box.createHorizontalStrut(5));
        tableView.add(tableCombo);
        tableView.add(Box.createHorizontalGlue());

        constraints.gridx = 0;
        constraints.gridy = 0;
        panel.add(tableView, constraints);

        // Sets the initial card from the first selection: host for hostCounters, network
        // otherwise. Later changes go through TablePicked.
        layout.show(cardPanel, tableCombo.getSelectedItem() == StatsCategory.hostCounters ? "host" : "network");

        constraints.gridx = 0;
        // The card row takes all extra space in both directions.
        constraints.weightx = 1.0D;
        constraints.gridy += 1;
        constraints.weighty = 1.0D;
        panel.add(cardPanel, constraints);

        panel.setBorder(BorderFactory.createTitledBorder(Localisation.getText("reports.view.title")));
        return panel;
    }

    /**
     * Builds a panel for choosing which agents and interfaces to query
     *
     * @param agentModel  the source model
     * @return  a panel for choosing which agents and interfaces to query
     */
    private JPanel buildAgentPanel(ClientAgentController agentModel) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.insets = new Insets(0, 0, 5, 5);

        JLabel agentViewLabel = new JLabel(Localisation.getText("reports.agentView"));
        allAgentsCheck = new JCheckBox(Localisation.getText("reports.allAgents"));
        // Every toggle, whether checked or cleared, schedules an AllAgentsToggled action built
        // from the event.
        allAgentsCheck.addItemListener(new ItemListener() {
                private Runnable createAction(final ItemEvent e) {
                    class AllAgentsToggled implements Runnable {
                        public void run() {
                            // Checked: the agent list and interface combo are both disabled, and
                            // the combo offers only Interface.ALL, so buildReport sends no
                            // interface index.
                            if (e.getStateChange() == ItemEvent.SELECTED) {
                                agentList.setEnabled(false);
                                interfaceCombo.setEnabled(false);
                                List<Interface> interfaces = new ArrayList<Interface>(1);
                                interfaces.add(Interface.ALL);
                                interfaceCombo.setInterfaces(interfaces, null);
                            } else {
                                // Cleared: the list is re-enabled, then its selection is cleared
                                // and set to the same rows. When rows were selected, this fires
                                // selection events, so InterfaceSelectionListener rebuilds the
                                // interface combo for those agents.
                                int[] selected = agentList.getSelectedIndices();
                                agentList.setEnabled(true);
                                agentList.clearSelection();
                                agentList.setSelectedIndices(selected);
                            }
                        }
                    }

                    return new AllAgentsToggled();
                }

                public void itemStateChanged(ItemEvent e) {
                    scheduleRefresh(createAction(e));
                }
            } );

        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.weightx = 0.0D;
        panel.add(agentViewLabel, constraints);
        constraints.gridx += 1;
        panel.add(allAgentsCheck, constraints);

        JLabel ifViewLabel = new JLabel(Localisation.getText("reports.ifView"));
        interfaceCombo = new InterfaceComboBox();
        ifViewLabel.setLabelFor(interfaceCombo);
        // Any item event on the interface combo, including deselection, schedules a plain refresh.
        interfaceCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    scheduleRefresh(null);
                }
            } );

        constraints.gridx += 1;
        panel.add(ifViewLabel, constraints);
        constraints.gridx += 1;
        constraints.weightx = 1.0D;
        panel.add(interfaceCombo, constraints);

        // Sorted once here by the agents' natural order. Later updates from the agent model keep
        // whatever order the event supplies.
        List<ClientSFlowAgent> sources = agentModel.getAgents();
        Collections.sort(sources);
        agentList = new JList<ClientSFlowAgent>(createListModel(sources));
        agentList.setCellRenderer(new ItemFontRenderer(agentList.getCellRenderer()));

        // One listener serves two sources: agent-model updates replace the list's model, and list
        // selection changes rebuild the interface combo.
        InterfaceSelectionListener ifSyncer = new InterfaceSelectionListener();
        agentModel.addDataListener(ifSyncer);
        agentList.addListSelectionListener(ifSyncer);
        ifViewLabel.setLabelFor(agentList);

        JScrollPane scroller = new JScrollPane(agentList);
        // Fixes the scroller height at 100 pixels while keeping its preferred width. The host and
        // service panels do the same.
        scroller.setPreferredSize(new Dimension(scroller.getPreferredSize().width, 100));
        constraints.gridx = 1;
        constraints.gridy += 1;
        constraints.weightx = 1.0D;
        panel.add(scroller, constraints);
        return panel;
    }

    /**
     * Builds a panel for choosing which host to query
     *
     * @param agentModel  the source model
     * @return  a panel for choosing which host to query
     */
    private JPanel buildHostPanel(ClientAgentController agentModel) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.insets = new Insets(0, 0, 5, 5);

        JLabel hostViewLabel = new JLabel(Localisation.getText("reports.hostView"));
        allHostsCheck = new JCheckBox(Localisation.getText("reports.allHosts"));
        allHostsCheck.addItemListener(new ItemListener() {
                private Runnable createAction(final ItemEvent e) {
                    class AllHostsToggled implements Runnable {
                        public void run() {
                            // The host list is enabled exactly when the event cleared the box,
                            // that is, when individual hosts must be picked.
                            hostList.setEnabled(e.getStateChange() == ItemEvent.DESELECTED);
                         }
                    }

                    return new AllHostsToggled();
                 }

                 public void itemStateChanged(ItemEvent e) { scheduleRefresh(createAction(e)); }
            } );

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0.0D;
        panel.add(hostViewLabel, constraints);
        constraints.gridx += 1;
        panel.add(allHostsCheck, constraints);

        // Copied into a new list so this sort reorders only the copy, not the collection returned
        // by the agent model.
        List<Selection> sources = new ArrayList<Selection>(agentModel.getServices());
        Collections.sort(sources);
        hostList = new JList<Selection>(createListModel(sources));

        // HostModelUpdater replaces the host list's model whenever the agent model reports new
        // host rows.
        agentModel.addServiceListener(new HostModelUpdater() );
        hostList.setCellRenderer(new TooltipListCellRenderer(hostList.getCellRenderer()));

        hostList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Ignores events while a selection is still being adjusted, so a refresh is
                    // scheduled once for each settled selection.
                    if (!e.getValueIsAdjusting()) {
                        scheduleRefresh(null);
                    }
                }
            } );

        hostViewLabel.setLabelFor(hostList);
        JScrollPane scroller = new JScrollPane(hostList);
        scroller.setPreferredSize(new Dimension(scroller.getPreferredSize().width, 100));
        constraints.gridx = 1;
        constraints.gridy += 1;
        constraints.weightx = 1.0D;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(scroller, constraints);

        return panel;
    }

    /**
     * Builds a panel for choosing which service to query
     *
     * @param agentModel  the source model
     * @return  a panel for choosing which service to query
     */
    private JPanel buildServicePanel(ClientAgentController agentModel) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.insets = new Insets(0, 0, 5, 5);

        JLabel hostViewLabel = new JLabel(Localisation.getText("reports.hostView"));
        allServicesCheck = new JCheckBox(Localisation.getText("reports.allHosts"));
        allServicesCheck.addItemListener(new ItemListener() {
                private Runnable createAction(final ItemEvent e) {
                    class AllServicesToggled implements Runnable {
                        public void run() {
                            // Checked: the service list is disabled and the service combo is
                            // rebuilt from every listed host. Cleared: the list is re-enabled and
                            // its selection re-applied, which fires the list's listener and so
                            // leads back to updateServiceSelection.
                            if (e.getStateChange() == ItemEvent.SELECTED) {
                                serviceList.setEnabled(false);
                                updateServiceSelection();
                            } else {
                                int[] selected = serviceList.getSelectedIndices();
                                serviceList.setEnabled(true);
                                serviceList.clearSelection();
                                serviceList.setSelectedIndices(selected);
                            }
                        }
                    }

                    return new AllServicesToggled();
                 }

                 public void itemStateChanged(ItemEvent e) { scheduleRefresh(createAction(e)); }
            } );

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0.0D;
        panel.add(hostViewLabel, constraints);
        constraints.gridx += 1;
        panel.add(allServicesCheck, constraints);

        JLabel serviceLabel = new JLabel(Localisation.getText("reports.serviceView"));
        serviceCombo = new ServiceComboBox();
        serviceLabel.setLabelFor(serviceCombo);
        // Only the newly selected service schedules a refresh. The matching DESELECTED event is
        // ignored.
        serviceCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        scheduleRefresh(null);
                    }
                }
            } );

        constraints.gridx += 1;
        panel.add(serviceLabel, constraints);
        constraints.gridx += 1;
        constraints.weightx = 1.0D;
        panel.add(serviceCombo, constraints);

        // ServicesHost.collectServices derives the service hosts from the agents, and the result
        // is sorted before it fills the list.
        List<ServicesHost> sources = new ArrayList<ServicesHost>(ServicesHost.collectServices(agentModel.getAgents()));
        Collections.sort(sources);
        serviceList = new JList<ServicesHost>(createListModel(sources));
        // ServiceModelUpdater replaces the service list whenever the agent model reports new
        // columns, then refreshes the service combo.
        agentModel.addTableListener(new ServiceModelUpdater());
        serviceList.addListSelectionListener(new ListSelectionListener() {
                private Runnable createAction() {
                    class ServiceChanged implements Runnable {
                        public void run() {
                            updateServiceSelection();
                        }
                    }

                    return new ServiceChanged();
                }

                // Once a selection settles, ServiceChanged rebuilds the service combo from it.
                public void valueChanged(ListSelectionEvent e) {
                    if (!e.getValueIsAdjusting()) {
                        scheduleRefresh(createAction());
                    }
                }
            } );

        serviceLabel.setLabelFor(serviceList);
        JScrollPane scroller = new JScrollPane(serviceList);
        scroller.setPreferredSize(new Dimension(scroller.getPreferredSize().width, 100));
        constraints.gridx = 1;
        constraints.gridy += 1;
        constraints.weightx = 1.0D;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(scroller, constraints);

        return panel;
    }

    /**
     * Updates the services combo from the currently selected service list entries
     */
    private void updateServiceSelection() {
        // The list of service entries to offer is chosen by the all box and by how many hosts are
        // selected, then handed to serviceCombo.setServices.
        List<ServiceEntry> entries = null;

        // All box checked: service types are gathered from every entry in the list, whether
        // selected or not.
        if (allServicesCheck.isSelected()) {
            int entryCount = serviceList.getModel().getSize();

            List<ServicesHost> serviceHosts = new ArrayList<ServicesHost>(entryCount);

            for (int i = 0; i < entryCount; i++) {
                serviceHosts.add(serviceList.getModel().getElementAt(i));
            }

            entries = ServiceEntry.collectTypes(serviceHosts);
        } else {
            List<ServicesHost> selectedHosts = serviceList.getSelectedValuesList();

            // No host selected yields an empty list, so the combo offers nothing. One host uses
            // collectTypesWithIndex on that host alone. Several hosts, for example three, are
            // copied and passed together to collectTypes.
            if (selectedHosts.size() == 0) {
                entries = new ArrayList<ServiceEntry>();
            } else if (selectedHosts.size() == 1) {
                entries = ServiceEntry.collectTypesWithIndex(selectedHosts.get(0));
            } else {
                List<ServicesHost> copiedHosts = new ArrayList<ServicesHost>(selectedHosts.size());
                copiedHosts.addAll(selectedHosts);
                entries = ServiceEntry.collectTypes(copiedHosts);
            }
        }

        serviceCombo.setServices(entries);
    }

    /**
     * Builds a list model holding the specified items in order
     *
     * @param items  the items to hold
     * @return  a list model containing the items
     */
    private static <T> DefaultListModel<T> createListModel(List<T> items) {
        // Items are added in the given order, so callers sort before calling.
        DefaultListModel<T> model = new DefaultListModel<T>();

        for (T item : items) {
            model.addElement(item);
        }

        return model;
    }

    /**
     * Builds a panel detailing sort rules
     *
     * @return  a panel detailing sort rules
     */
    private JPanel buildSortPanel() {
        // topNLabel and topNSpinner come from the superclass. This row lays them out with the all
        // box, the sort label and the sort combo.
        JPanel topNPanel = new JPanel(new ComponentLayout());
        topNPanel.setOpaque(false);

        topNPanel.add(topNLabel);
        topNPanel.add(Box.createHorizontalStrut(1));
        topNPanel.add(topNSpinner);
        topNPanel.add(Box.createHorizontalStrut(3));

        // Created before the sort combo, because createSortModel reads this box's state.
        topNAllCheck = new JCheckBox(Localisation.getText("reports.topn.all"));
        topNAllCheck.setSelected(true);
        topNAllCheck.addItemListener(new ItemListener() {
                private Runnable createAction(final ItemEvent e) {
                    class Scheduler implements Runnable {
                        public void run() {
                            // Checked: the top-N spinner and the sort combo are disabled, and the
                            // combo is set to UNSORTED_TEXT, which is first added if missing so it
                            // never appears twice.
                            if (ItemEvent.SELECTED == e.getStateChange()) {
                                topNSpinner.setEnabled(false);
                                sortCombo.setEnabled(false);

                                DefaultComboBoxModel<Object> model = (DefaultComboBoxModel<Object>) sortCombo.getModel();

                                if (model.getIndexOf(UNSORTED_TEXT) == -1) {
                                    sortCombo.addItem(UNSORTED_TEXT);
                                }

                                sortCombo.setSelectedItem(UNSORTED_TEXT);
                            } else {
                                // Cleared: UNSORTED_TEXT is removed, so an actual field must be
                                // the sort key, and both controls are enabled.
                                topNSpinner.setEnabled(true);
                                sortCombo.removeItem(UNSORTED_TEXT);
                                sortCombo.setEnabled(true);
                            }
                        }
                    }

                    return new Scheduler();
                }

                public void itemStateChanged(ItemEvent e) {
                    scheduleRefresh(createAction(e));
                }
            } );

        topNPanel.add(topNAllCheck);

        // Built while topNAllCheck is still checked, so the first model always ends with
        // UNSORTED_TEXT.
        sortCombo = new JComboBox<Object>(createSortModel());
        // The combo's width is measured from this sample text rather than from its changing items.
        sortCombo.setPrototypeDisplayValue("count(inputOrOutputInterface");
        // Wraps the default renderer so fields appear under their localised labels.
        sortCombo.setRenderer(new SortCellRenderer(sortCombo.getRenderer()));
        sortCombo.setAlignmentX(Component.LEFT_ALIGNMENT);
        sortCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (ItemEvent.SELECTED == e.getStateChange()) {
                        scheduleRefresh(null);
                    }
                }
            } );

        JLabel sortLabel = new JLabel(Localisation.getText("reports.sort"));
            sortLabel.setLabelFor(sortCombo);

        topNPanel.add(Box.createHorizontalStrut(1));
        topNPanel.add(sortLabel);
        topNPanel.add(Box.createHorizontalStrut(3));
        topNPanel.add(sortCombo);
        topNPanel.add(Box.createHorizontalGlue());
        // Starts disabled to match the checked all box.
        topNSpinner.setEnabled(false);

        // More than one item means at least one aggregate field exists besides UNSORTED_TEXT. For
        // example, two aggregate fields give three items, and the click clears the box so a sort
        // field and a row limit apply. With no aggregate fields the count is 1 and the box stays
        // checked.
        if (sortCombo.getItemCount() > 1) {
            topNAllCheck.doClick();
        }

        return topNPanel;
    }

    /**
     * Builds the panel for configuring the output format and type
     *
     * @return  the panel
     */
    protected JPanel buildOutputPanel() {
        GridBagConstraints constraints = new GridBagConstraints();
        // The superclass builds the panel and fills the shared constraints. This method then
        // reuses them for the format row.
        JPanel panel = super.buildOutputPanel(constraints);

        JLabel formatLabel = new JLabel(Localisation.getText("reports.output.formatString"));
        formatLabel.setLabelFor(formatField);

        // Every insert, removal or attribute change in the format text schedules a plain refresh.
        formatField.getDocument().addDocumentListener(new DocumentListener() {
                private void createAction() {
                    scheduleRefresh(null);
                }

                public void insertUpdate(DocumentEvent e) {
                    createAction();
                }

                public void removeUpdate(DocumentEvent e) {
                    createAction();
                }

                public void changedUpdate(DocumentEvent e) {
                    createAction();
                }
            });

        JPanel formatPanel = new JPanel(new ComponentLayout());
        formatPanel.setOpaque(false);
        formatPanel.add(formatLabel);
        formatPanel.add(Box.createHorizontalStrut(1));
        formatPanel.add(formatField);

        // Places the format row at grid row 1, spanning all remaining columns, unstretched and
        // anchored top-left, and gives it the spare vertical space.
        constraints.gridx = 0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1.0D;
        constraints.gridy = 1;
        constraints.weighty = 1.0D;
        constraints.anchor = GridBagConstraints.FIRST_LINE_START;
        constraints.fill = GridBagConstraints.NONE;
        panel.add(formatPanel, constraints);

        return panel;
    }

    public void refreshTexts() {
        // Re-applies the superclass texts, then binds this panel to its online help topic.
        super.refreshTexts();

        OnlineHelp.setHelpId(this, "reports.edit.query.advanced");
    }

    /**
     * Gets whether the panel's properties represent a valid report, showing an error dialog if not
     *
     * @return  true if all of the panel's properties are set to values that will produce a valid report,
     *          or false if the panel contains an invalid report configuration
     */
    protected boolean validateSettings() {
        Collection<MetricDimension> fields =  fieldSelector.getFields();

        // An empty field set is rejected for every output type, with an error dialog over the
        // parent frame.
        if (fields.size() == 0) {
            String title = Localisation.getText("reports.dialog.title", SFlowTrendUI.getHomeName());
            String text = Localisation.getText("reports.error.noFields");

            JOptionPane.showMessageDialog(parentFrame, text, title, JOptionPane.ERROR_MESSAGE);
            return false;
        } else if (outputTypeCombo.getSelectedItem() != com.elbenia.sflowtrend.report.ChartType.table && outputTypeCombo.getSelectedItem() != com.elbenia.sflowtrend.report.ChartType.tableTrend) {
            String message = null;
            boolean keyFound = false;
            boolean valueFound = false;

            // Stops as soon as both kinds have been seen. For example, fields [aggregate a,
            // summary s, aggregate b] end the loop after s with both flags true.
            for (Iterator<MetricDimension> iter = fields.iterator(); iter.hasNext() && (!keyFound || !valueFound);) {
                MetricDimension field = iter.next();
                keyFound |= field.isAggregate();
                valueFound |= field.isSummary();
            }

            // Trended charts need only one aggregate field. Other charts need both an aggregate
            // and a summary field, so a pie of aggregates only, for instance, is rejected with the
            // noKeyOrValue text.
            if (((com.elbenia.sflowtrend.report.ChartType) outputTypeCombo.getSelectedItem()).isTrended()) {
                if (!keyFound) {
                    message = Localisation.getText("reports.error.noValue");
                }
            } else if (!keyFound || !valueFound) {
                message = Localisation.getText("reports.error.noKeyOrValue");
            }

            if (message != null) {
                String title = Localisation.getText("reports.dialog.title", SFlowTrendUI.getHomeName());

                JOptionPane.showMessageDialog(parentFrame, message, title, JOptionPane.ERROR_MESSAGE);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Returns {@link Query#changeAdvancedQuery}
     *
     * @return  {@link Query#changeAdvancedQuery}
     */
    protected Query currentQuery() {
        return ADVANCED_QUERY;
    }

    /**
     * Gets whether to request a warning dialog or not
     *
     * @return  true if the current section is a basic query and the advanced query warning is enabled,
     *          or false otherwise
     */
    protected boolean isConfirmRequired() {
        // True only when the section being edited is a BasicQuerySection and the user still has
        // the warning for this query enabled in the options.
        return getSettingsNode().getContent() instanceof BasicQuerySection &&
               Options.getInstance().isWarningEnabled(ADVANCED_QUERY);
    }

    /**
     * Gets the span of the selected table, as reported by the server model
     *
     * @return  the span of the selected table
     */
    protected long getSpanMillis() {
        // Asks the selected table category for its value against the server model on each call, so
        // the result follows the current table selection.
        return ((StatsCategory) tableCombo.getSelectedItem()).getValue(context.getServerModel());
    }

    /**
     * Builds data for the sort combo box
     *
     * @return  data for the sort combo box
     */
    private DefaultComboBoxModel<Object> createSortModel() {
        Vector<Object> sortFields = new Vector<Object>();

        // Only aggregate fields can be sort keys. An aggregate field already in the list is
        // skipped, judged by equality.
        for (MetricDimension currentField : fieldSelector.getFields()) {
            if ((currentField.isAggregate() && !sortFields.contains(currentField))) {
                sortFields.add(currentField);
            }
        }

        // Sorted case-insensitively by label in the default locale. For example, labels "dstPort",
        // "Bytes" and "agent" come out as agent, Bytes, dstPort.
        Collections.sort(sortFields, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                return ((MetricDimension) o1).getLabel(Locale.getDefault()).compareToIgnoreCase(((MetricDimension) o2).getLabel(Locale.getDefault()));
            }
        } );

        // UNSORTED_TEXT is appended last when no field can sort or the all box is checked. With no
        // aggregate fields the model therefore holds only UNSORTED_TEXT.
        if (sortFields.size() == 0 || topNAllCheck.isSelected()) {
            sortFields.add(AdvancedQuerySettingsPane.UNSORTED_TEXT);
        }

        // A DefaultComboBoxModel built from a non-empty Vector selects its first element.
        // refreshSortModel either keeps or replaces that selection.
        return new DefaultComboBoxModel<Object>(sortFields);
    }

    /**
     * Rebuilds the sort combo box model, adding or removing {@link AdvancedQuerySettingsPane#UNSORTED_TEXT}
     */
    private void refreshSortModel() {
        // Remembered so that the user's sort choice survives the rebuild while that field is still
        // offered.
        Object current = sortCombo.getSelectedItem();

        DefaultComboBoxModel<Object> model = createSortModel();
        // The first aggregate field has just appeared while only UNSORTED_TEXT was offered. The
        // fuller model is installed, the box is enabled and clicked clear, so sorting and a row
        // limit become available.
        if (topNAllCheck.isSelected() && current == AdvancedQuerySettingsPane.UNSORTED_TEXT && sortCombo.getItemCount() == 1 && model.getSize() > 1) {
            sortCombo.setModel(model);
            topNAllCheck.setEnabled(true);
            topNAllCheck.doClick();
        } else if (!topNAllCheck.isSelected() && model.getSize() == 1 && model.getElementAt(0) == AdvancedQuerySettingsPane.UNSORTED_TEXT) {
            sortCombo.setModel(model);
            topNAllCheck.doClick();
            topNAllCheck.setEnabled(false);
        } else {
            // Otherwise the model's default first-element selection is cleared and the model
            // installed. The previous choice is restored if still present; failing that, the first
            // item is chosen; an empty model leaves nothing selected.
            model.setSelectedItem(null);
            sortCombo.setModel(model);

            if (model.getIndexOf(current) != -1) {
                model.setSelectedItem(current);
            } else if (model.getSize() > 0) {
                model.setSelectedItem(model.getElementAt(0));
            }
        }
    }

    /**
     * Builds a report from the panel's properties
     *
     * @return  the report with the same configuration as the panel
     */
    protected ScriptedQuerySection buildReport() {
        // Fills the selection arguments for one table kind only. Those not set for the current
        // table stay null in the section.
        StatsCategory type = (StatsCategory) tableCombo.getSelectedItem();
        NetworkAddress[] addresses = null;
        Long ifIndex = null;
        Selection[] targets = null;
        Datasrc service = null;
        AppProtocol protocol = null;

        // Host tables: targets stay null when all hosts are checked or none is selected. Otherwise
        // they hold the selected hosts in list order.
        if (type == StatsCategory.hostCounters ) {
            if (!allHostsCheck.isSelected()) {
                List<Selection> selectedHosts = hostList.getSelectedValuesList();

                if (selectedHosts.size() != 0) {
                    targets = new Selection[selectedHosts.size()];

                    for (int i = 0; i < selectedHosts.size(); i++) {
                        targets[i] = selectedHosts.get(i);
                    }
                }
            }
        } else if (type == StatsCategory.serviceCounters || type == StatsCategory.services) {
            // Service tables: addresses are the agents of the selected service hosts, unless the
            // all box is checked or nothing is selected.
            if (!allServicesCheck.isSelected()) {
                List<ServicesHost> selectedHosts = serviceList.getSelectedValuesList();

                if (selectedHosts.size() != 0) {
                    addresses = new NetworkAddress[selectedHosts.size()];

                    for (int i = 0; i < selectedHosts.size(); i++) {
                        addresses[i] = selectedHosts.get(i).getAgent().getAgent();
                    }
                }
            }

            // A combo entry without a data-source index selects a whole service type. One with an
            // index becomes an entLogicalEntity data source. At most one of protocol and service
            // is therefore set.
            ServiceEntry entry = (ServiceEntry) serviceCombo.getSelectedItem();

            if (entry != null) {
                if (entry.getDsIndex() == null) {
                    protocol = entry.getServiceType();
                } else {
                    service = new Datasrc(entry.getDsIndex().longValue(), Datasrc.DsClass.entLogicalEntity);
                }
            }
        } else {
            // Agent tables: addresses come from the selected agents unless all agents are checked.
            if (!allAgentsCheck.isSelected()) {
                List<ClientSFlowAgent> selectedAgents = agentList.getSelectedValuesList();

                if (selectedAgents.size() != 0) {
                    addresses = new NetworkAddress[selectedAgents.size()];

                    for (int i = 0; i < selectedAgents.size(); i++) {
                        addresses[i] = selectedAgents.get(i).getAgent();
                    }
                }

                Interface currentInterface = interfaceCombo.getSelectedInterface();

                // An interface index is sent only for exactly one agent and a concrete interface.
                // Two agents, or Interface.ALL, leave ifIndex null.
                if (addresses != null && addresses.length == 1 && currentInterface != null && currentInterface != Interface.ALL) {
                    ifIndex = currentInterface.getIndex();
                }
            }
        }

        Object selectedItem = sortCombo.getSelectedItem();
        ValueExpression sort = null;

        // No selection or UNSORTED_TEXT means no sort. Any other item is a field added by
        // createSortModel, used here as a ValueExpression.
        if (selectedItem != null && selectedItem != AdvancedQuerySettingsPane.UNSORTED_TEXT) {
            sort = (ValueExpression) selectedItem;
        }

        // Builds the section from the edited report's name, the selections above, the output
        // fields, the filter text, the time range, the sort, the row limit, the chart type and the
        // format text.
        return new AdvancedQuerySection(getEditedReport().getName(), type, addresses, ifIndex, toColumnSpecs(targets), service, protocol,
                                        getSelectedOutputs(), filterPanel.getFilterText(), false, timeRangeCombo.getTimePeriod(),
                                        timeRangeCombo.getCustomTimePeriod(), sort, getTopN(),
                                        (com.elbenia.sflowtrend.report.ChartType) outputTypeCombo.getSelectedItem(), formatField.getText(), null, null);
    }

    /**
     * Gets whether a specified report can be loaded into the panel
     *
     * @param template  a report that may or may not represent a compatible type
     * @return  true if the specified report is an {@link AdvancedQuerySection}, or false otherwise
     */
    protected boolean accepts(ReportSection template) {
        // Guards populateFields, which casts the template to AdvancedQuerySection without
        // checking.
        return template instanceof AdvancedQuerySection;
    }

    /**
     * Populates all of the panel's properties from a specified report
     *
     * @param template  a report specifying output properties
     */
    protected void populateFields(ReportSection template) {
        loadReport((AdvancedQuerySection) template);
    }

    /**
     * Loads the properties of the specified report into the panel
     *
     * @param section  a report specifying output properties
     */
    private void loadReport(AdvancedQuerySection section) {
        StatsCategory type = section.getTable();

        // The table is set first. The combo's listener then schedules TablePicked for the new
        // table, which reloads fields, filter sources and the card.
        tableCombo.setSelectedItem(type);

        // Only counters and flows use the agent list. A table not named in these branches leaves
        // every selector untouched.
        if (type == StatsCategory.counters || type == StatsCategory.flows ) {
            selectAgents(section);
        } else if (type == StatsCategory.hostCounters ) {
            selectHosts(section);
        } else if (type == StatsCategory.serviceCounters || type == StatsCategory.services) {
            selectServices(section);
        }

        // Setting the fields produces list events, which schedule a rebuild of the sort combo.
        fieldSelector.setFields(section.getFields());
        filterPanel.setFilterText(AbstractFilter.combineFilterExpression(section.getFilter()));
        timeRangeCombo.setTimePeriod(section.getTimePeriod(), section.getCustomTimePeriod());

        int topN = section.getRowCount();
        Object sortItem = section.getSort();

        // A section without a sort maps to UNSORTED_TEXT, matching how buildReport writes it.
        if (sortItem == null) {
            sortItem = AdvancedQuerySettingsPane.UNSORTED_TEXT;
        }

        // A positive row count restores top-N mode. For example, 10 sets the spinner to 10 and
        // clears the all box. Zero or a negative value means all rows.
        if (topN > 0) {
            topNSpinner.setValue(topN);
            topNSpinner.setEnabled(true);
            topNAllCheck.setSelected(false);
        } else {
            topNSpinner.setEnabled(false);
            topNAllCheck.setSelected(true);
        }

        // Applied after the box state is set. For a non-editable JComboBox, an item not in the
        // model leaves the selection unchanged.
        sortCombo.setSelectedItem(sortItem);
        outputTypeCombo.setSelectedItem(section.getResultType());
        formatField.setText(section.getFormat());
    }

    /**
     * Sets the current agent and interface selection in the form element from a specified report
     *
     * @param section  a report containing the agent and if index to select
     */
    private void selectAgents(AdvancedQuerySection section) {
        // Starts from a cleared list with the all box checked, so a section naming no known agent
        // loads as all agents.
        agentList.clearSelection();

        if (!allAgentsCheck.isSelected()) {
            allAgentsCheck.doClick();
        }

        NetworkAddress[] sources = section.getAgents();

        if (sources != null && sources.length > 0) {
            DefaultListModel<ClientSFlowAgent> model = (DefaultListModel<ClientSFlowAgent>) agentList.getModel();
            ClientAgentController agentModel = context.getAgentModel();

            List<Integer> selectedRows = new ArrayList<Integer>();

            for (NetworkAddress address : sources) {
                // Each stored address is mapped to the agent model's entry and then to its row.
                // Addresses with no row are skipped.
                int index = model.indexOf(agentModel.findAgent(address));

                if (index != -1) {
                    selectedRows.add(Integer.valueOf(index));
                }
            }

            int[] rows = new int[selectedRows.size()];

            for (int i = 0; i < selectedRows.size(); i++) {
                rows[i] = selectedRows.get(i);
            }

            Long ifIndex = section.getIfIndex();

            // When at least one row was found, this second click clears the all box so that the
            // individual selection applies.
            if (rows.length > 0) {
                allAgentsCheck.doClick();
            }

            agentList.setSelectedIndices(rows);
            if (rows.length > 0) {
                agentList.ensureIndexIsVisible(rows[0]);
            }

            // Several agents or no stored index give Interface.ALL. A single agent gets its
            // interface for the stored index, or ALL when that agent has no such interface.
            if (rows.length > 1 || ifIndex == null) {
                interfaceCombo.setSelectedItem(Interface.ALL);
            } else if (rows.length == 1) {
                Interface iface = model.get(rows[0]).getInterfaceInfo(ifIndex);

                if (iface == null) {
                    iface = Interface.ALL;
                }

                interfaceCombo.setSelectedItem(iface);
            }
        }
    }

    /**
     * Sets the current host selection in the form element from a specified report
     *
     * @param section  a report containing the hosts to select
     */
    private void selectHosts(AdvancedQuerySection section) {
        hostList.clearSelection();

        // Same start as selectAgents: an empty list selection with the all box checked.
        if (!allHostsCheck.isSelected()) {
            allHostsCheck.doClick();
        }

        // toWrappers turns the section's stored hosts into Selection objects to match against the
        // list.
        Selection[] targets = toWrappers(section);

        if (targets != null && targets.length > 0) {
            DefaultListModel<Selection> model = (DefaultListModel<Selection>) hostList.getModel();

            List<Integer> selectedRows = new ArrayList<Integer>();

            for (int i = 0; i < targets.length; i++) {
                Selection currentTarget = targets[i];

                // A target carrying a primary or secondary value is found in the model by
                // equality.
                if (currentTarget.hasPrimary() || currentTarget.hasSecondary()) {
                    int index = model.indexOf(currentTarget);

                    if (index != -1) {
                        selectedRows.add(Integer.valueOf(index));
                    }
                } else {
                    // Otherwise the target is matched by both UUID and label. The first match is
                    // selected, and its primary and secondary keys and values are copied into the
                    // target.
                    UUID uuid = currentTarget.getUuid();
                    String label = currentTarget.getLabel();

                    for (int j = 0; j < model.getSize(); j++) {
                        Selection candidate = model.get(j);

                        if (uuid != null && uuid.equals(candidate.getUuid()) &&
                            label != null && label.equals(candidate.getLabel()) ) {
                            selectedRows.add(Integer.valueOf(j));
                            targets[i].set(candidate.getKey(true), candidate.getValue(true), true);
                            targets[i].set(candidate.getKey(false), candidate.getValue(false), false);
                            break;
                        }
                    }
                }
            }

            int[] rows = new int[selectedRows.size()];

            for (int i = 0; i < selectedRows.size(); i++) {
                rows[i] = selectedRows.get(i).intValue();
            }

            // The all box is cleared only when at least one host matched.
            if (rows.length > 0) {
                allHostsCheck.doClick();
            }

            hostList.setSelectedIndices(rows);

            if (rows.length > 0) {
                hostList.ensureIndexIsVisible(rows[0]);
            }
        }
    }

    /**
     * Sets the current service selection in the form element from a specified report
     *
     * @param section  a report containing the services to select
     */
    private void selectServices(AdvancedQuerySection section) {
        serviceList.clearSelection();

        // Same start as selectAgents: an empty list selection with the all box checked.
        if (!allServicesCheck.isSelected()) {
            allServicesCheck.doClick();
        }

        NetworkAddress[] addresses = section.getAgents();
        Datasrc entityId = section.getDatasource();
        AppProtocol protocol = section.getService();

        if (addresses != null && addresses.length > 0) {
            DefaultListModel<ServicesHost> model = (DefaultListModel<ServicesHost>) serviceList.getModel();

            List<Integer> rowList = new ArrayList<Integer>();
            int entryCount = model.getSize();

            // Every list entry that matches an address together with the section's data source and
            // protocol is selected. An entry matching several addresses is added once per address.
            for (NetworkAddress address : addresses) {
                for (int i = 0; i < entryCount; i++) {
                    ServicesHost host = model.get(i);

                    if (host != null && host.matches(address, entityId, protocol)) {
                        rowList.add(Integer.valueOf(i));
                    }
                }
            }

            int[] rows = new int[rowList.size()];

            for (int i = 0; i < rowList.size(); i++) {
                rows[i] = rowList.get(i).intValue();
            }

            if (rows.length > 0) {
                allServicesCheck.doClick();
            }

            serviceList.setSelectedIndices(rows);

            if (rows.length > 0) {
                serviceList.ensureIndexIsVisible(rows[0]);
            }
        }

        // The combo entry is looked up by protocol and data-source index, even when no addresses
        // were stored. When none matches, the combo keeps its current item.
        Long entitySelector = entityId == null ? null : Long.valueOf(entityId.getIndex());
        ServiceEntry selectedEntry = serviceCombo.findService(section.getService(), entitySelector);

        if (selectedEntry != null) {
            serviceCombo.setSelectedItem(selectedEntry);
        }
    }

    /**
     * Gets the series fields of the selected output type followed by the selected fields
     *
     * @return  the output fields, or null if they cannot be determined
     */
    protected MetricDimension[] getSelectedOutputs() {
        // Returns null while fieldSelector is unset, that is, before the constructor creates it.
        if (fieldSelector == null) {
            return null;
        }

        ConfigSnapshot snapshot;

        try {
            // On a QueryException the error is reported as internal and null is returned in place
            // of the outputs.
            snapshot = ChartType.time.fetchResult(ChartColumn.frames, false, false);
        } catch (QueryException e) {
            Debugger.reportInternalError("AdvancedQuerySettingsPane.getFields", e);
            return null;
        }

        com.elbenia.sflowtrend.report.ChartType resultType = (com.elbenia.sflowtrend.report.ChartType) outputTypeCombo.getSelectedItem();
        List<MetricDimension> fields = new ArrayList<MetricDimension>();
        // The series fields that the chart type builds from the snapshot come first, followed by
        // the fields chosen in the selector.
        fields.addAll(resultType.buildSeries(snapshot.getPrimary(), snapshot.getSecondary()));
        fields.addAll(fieldSelector.getFields());
        return fields.toArray(new MetricDimension[fields.size()]);
    }

    /**
     * Responds to field changes by updating the sort combo
     *
     * @param event  a list event
     */
    public void contentsChanged(ListDataEvent event) { scheduleSortRefresh(); }

    /**
     * Responds to field changes by updating the sort combo
     *
     * @param event  a list event
     */
    public void intervalAdded(ListDataEvent event) { scheduleSortRefresh(); }

    /**
     * Responds to field changes by updating the sort combo
     *
     * @param event  a list event
     */
    public void intervalRemoved(ListDataEvent event) { scheduleSortRefresh(); }

    /**
     * Schedules a refresh of field-dependent lists
     */
    private void scheduleSortRefresh() {
        // Rebuilds the sort model and then recomputes the outputs, both inside one scheduled
        // action. A null from getSelectedOutputs is passed on as it is.
        scheduleRefresh(new Runnable() {
            public void run() {
                refreshSortModel();
                updateOutputs(getSelectedOutputs());
            }
        } );
    }

    /**
     * Keeps the interface list consistent with agent selection
     */
    class InterfaceSelectionListener implements ListSelectionListener,ItemsListener {
        /**
         * Creates the action run on agent selection
         *
         * @return  the action updating the interface combo
         */
        private Runnable createSelectionAction() {
            // Reads the agent selection when the action runs, not when the event fired.
            class SelectionChanged implements Runnable {
                public void run() {
                    List<ClientSFlowAgent> selectedAgents = agentList.getSelectedValuesList();

                    // Exactly one agent enables the combo and keeps its current interface where
                    // possible. Zero or several agents reduce the combo to Interface.ALL and
                    // disable it.
                    if (selectedAgents.size() == 1) {
                        updateInterfaceList(selectedAgents.get(0), interfaceCombo.getSelectedInterface());

                        interfaceCombo.setEnabled(true);
                    } else {
                        updateInterfaceList(null, Interface.ALL);
                        interfaceCombo.setEnabled(false);
                    }
                }
            }

            return new SelectionChanged();
        }

        /**
         * Updates the interface combo when the selected agents change
         *
         * @param agent  the newly-selected agent, or null if multiple agents were selected
         * @param iface  the interface to select if possible
         */
        private void updateInterfaceList(ClientSFlowAgent agent, Interface iface) {
            // Interface.ALL always heads the list. A single agent adds one entry per counter id
            // after loading its counters.
            List<Interface> interfaces = new ArrayList<Interface>();
            interfaces.add(Interface.ALL);

            if (agent != null) {
                agent.loadCounters();

                for (Long currentIndex : agent.getCounterIds()) {
                    interfaces.add(agent.getInterfaceInfo(currentIndex.longValue()));
                }
            }

            interfaceCombo.setInterfaces(interfaces, iface);
        }

        public void valueChanged(ListSelectionEvent e) {
            // Skips intermediate events while a selection is still being adjusted.
            if (!e.getValueIsAdjusting()) {
                scheduleRefresh(createSelectionAction());
            }
        }

        /**
         * Responds to agent changes
         *
         * @param e  the items event giving the new agent list
         */
        public void onItemsChanged(ItemsEvent e) {
            // Agent-model updates arrive here. The new list replaces the model in the order given.
            replaceAgentList(e.getItems());
        }

        /**
         * Replaces the agent list's model with a new one, retaining the same selections if possible
         *
         * @param agents  a list of agents
         */
        private void replaceAgentList(List<ClientSFlowAgent> agents) {
            // Selections carry over by equality, so an agent equal to one previously selected is
            // selected again, even as a new object at another row.
            Set<ClientSFlowAgent> selectedAgents = new HashSet<ClientSFlowAgent>();
            selectedAgents.addAll(agentList.getSelectedValuesList());

            DefaultListModel<ClientSFlowAgent> model = new DefaultListModel<ClientSFlowAgent>();
            List<Integer> selectedIndices = new ArrayList<Integer>(selectedAgents.size());

            for (int i = 0; i < agents.size(); i++) {
                ClientSFlowAgent agent = agents.get(i);
                model.addElement(agent);

                if (selectedAgents.contains(agent)) {
                    selectedIndices.add(Integer.valueOf(i));
                }
            }

            // The new model is installed before the indices are applied, because the indices refer
            // to its rows.
            agentList.setModel(model);
            int[] indices = new int[selectedIndices.size()];

            for (int i = 0; i < selectedIndices.size(); i++) {
                indices[i] = selectedIndices.get(i).intValue();
            }

            agentList.setSelectedIndices(indices);
        }
    }

    /**
     * Populates the host list from the agent model
     */
    private class HostModelUpdater implements RowsListener {
        /**
         * Uses the source data to replace the host list's model
         *
         * @param event  a rows event containing host data
         */
        public void onRows(RowsEvent event) {
            // Same replace-and-reselect steps as replaceAgentList, applied to the host rows from
            // the event.
            List<Selection> sources = new ArrayList<Selection>(event.getRows());
            Set<Selection> selectedHosts = new HashSet<Selection>();
            selectedHosts.addAll(hostList.getSelectedValuesList());

            DefaultListModel<Selection> model = new DefaultListModel<Selection>();
            List<Integer> selectedIndices = new ArrayList<Integer>(selectedHosts.size());

            for (int i = 0; i < sources.size(); i++) {
                Selection host = sources.get(i);
                model.addElement(host);

                if (selectedHosts.contains(host)) {
                    selectedIndices.add(Integer.valueOf(i));
                }
            }

            // The model is installed first, so the collected indices refer to the new rows.
            hostList.setModel(model);
            int[] indices = new int[selectedIndices.size()];

            for (int i = 0; i < selectedIndices.size(); i++) {
                indices[i] = selectedIndices.get(i).intValue();
            }

            hostList.setSelectedIndices(indices);
        }
    }

    /**
     * Populates the service list from agent data
     */
    private class ServiceModelUpdater implements ListListener {
        /**
         * Populates the service list from agent data, then updates the service combo
         *
         * @param event  the columns event containing the data
         */
        public void onListChanged(ColumnsEvent event) {
            // Same replace-and-reselect steps as replaceAgentList, applied to the service hosts
            // from the event's columns.
            List<ServicesHost> sources = new ArrayList<ServicesHost>(event.getColumns());
            Set<ServicesHost> selectedServices = new HashSet<ServicesHost>();
            selectedServices.addAll(serviceList.getSelectedValuesList());

            DefaultListModel<ServicesHost> model = new DefaultListModel<ServicesHost>();
            List<Integer> selectedIndices = new ArrayList<Integer>(selectedServices.size());

            for (int i = 0; i < sources.size(); i++) {
                ServicesHost service = sources.get(i);
                model.addElement(service);

                if (selectedServices.contains(service)) {
                    selectedIndices.add(Integer.valueOf(i));
                }
            }

            serviceList.setModel(model);
            int[] indices = new int[selectedIndices.size()];

            for (int i = 0; i < selectedIndices.size(); i++) {
                indices[i] = selectedIndices.get(i).intValue();
            }

            serviceList.setSelectedIndices(indices);

            // Afterwards rebuilds the service combo, because the hosts it is derived from may have
            // changed.
            updateServiceSelection();
        }
    }

    /**
     * Labels the items in the sort list with their localised names
     */
    private static class SortCellRenderer implements ListCellRenderer{
        /**
         * The combo's original renderer, which draws the text it is given.
         */
        private final ListCellRenderer delegate;

        SortCellRenderer(ListCellRenderer delegate) {
            this.delegate = delegate;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            String label;

            // Fields are shown by their label in the default locale. Other items, such as
            // UNSORTED_TEXT, are shown by toString.
            if (value instanceof MetricDimension) {
                label = ((MetricDimension)value).getLabel(Locale.getDefault());
            } else {
                label = value.toString();
            }

            // The delegate receives the label string in place of the item.
            return delegate.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
        }
    }
}
