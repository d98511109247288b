/*
 * Criteria form for interface-counter threshold events. Below the inherited severity row it adds
 * threshold direction, metric, agent and interface rows, and builds IfCountersThresholdCriteria
 * from them. An item listener on the agent selector rebuilds the interface list when the agent
 * changes, so setCriteria selects the agent before the interface. Each "all" choice maps to null
 * in the criteria, and setCriteria maps nulls and unknown agents or interfaces back to the "all"
 * entries.
 */
package com.elbenia.sflowtrend.ui.event;

import com.elbenia.sflowtrend.event.EventCriteria;
import com.elbenia.sflowtrend.event.IfCountersThresholdCriteria;
import com.elbenia.sflowtrend.chartcontrols.FlowSelectorPanel;
import com.elbenia.sflowtrend.chartcontrols.InterfaceComboBox;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.threshold.IfCountersThresholdType;
import com.elbenia.sflowtrend.ui.ClientAgentController;
import com.elbenia.sflowtrend.ui.ClientSFlowAgent;
import com.elbenia.sflowtrend.ui.Interface;

import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JComboBox;

public class IfCountersCriteriaPanel extends CriteriaPanel {
    private static final long serialVersionUID = 1L;
    
    /**
     * These label instances sit in the combos, and buildCriteria compares selections with them by
     * identity, so the combos must hold these exact objects.
     */
    private static final String ALL_LABEL = Localisation.getText("event.criteria.all");
    private static final String RISING_LABEL = Localisation.getText("event.criteria.rising");
    private static final String FALLING_LABEL = Localisation.getText("event.criteria.falling");
    private static final String IF_COUNTERS_PREFIX = "event.criteria.ifCounters.";
    private static final String ALL_METRICS_LABEL = Localisation.getText(IF_COUNTERS_PREFIX + "allMetrics");

    private JComboBox<String> criteriaCombo;
    private JComboBox<Object> metricCombo;
    private FlowSelectorPanel agentBox;
    private InterfaceComboBox interfaceField;
    /**
     * Agent source, kept so setCriteria can look up agents by address.
     */
    private LocalClient source;

    IfCountersCriteriaPanel(final LocalClient source) {
        // No glue after the severity row; the glue goes after the interface row, the last one
        // added.
        super(false);
        this.source = source;
        
        GridBagConstraints c = new GridBagConstraints();
        c.insets = INSETS;       

        criteriaCombo = new JComboBox<String>(new String[] {ALL_LABEL, RISING_LABEL, FALLING_LABEL});
        addRow(this, c, Localisation.getText("event.criteria.threshold"), criteriaCombo, false);
        metricCombo = new JComboBox<Object>(IfCountersThresholdType.values());
        // The all-metrics label is inserted at index 0 ahead of the enum values. That is why the
        // combo holds Object, and why buildCriteria turns that label into null before casting.
        metricCombo.insertItemAt(ALL_METRICS_LABEL, 0);
        addRow(this, c, Localisation.getText(IF_COUNTERS_PREFIX + "metric"), metricCombo, false);
        ClientAgentController agentModel = source.getAgentModel();
        agentBox = new FlowSelectorPanel(agentModel.getEnabledAgents(), false, false);
        agentBox.setExtrasVisible(true);
        // Registers the selector with the agent model so it receives the model's data changes.
        agentModel.addDataListener(agentBox);
        addRow(this, c, Localisation.getText("event.criteria.agent"), agentBox, false);
        interfaceField = new InterfaceComboBox();
        addRow(this, c, Localisation.getText("event.criteria.interface"), interfaceField, true);
        
        agentBox.addItemChangeListener(new ItemListener() {
            // Interface chosen before the agent was deselected; it is passed to setInterfaces when
            // the list is rebuilt on the next selection, then cleared.
            private Interface selectedInterface = null;

            @Override
            public void itemStateChanged(ItemEvent e) {
                if(e.getStateChange() == ItemEvent.SELECTED) {
                    interfaceField.setInterfaces(availableInterfaces(), selectedInterface);
                    selectedInterface = null;
                } else if(e.getStateChange() == ItemEvent.DESELECTED) {
                    selectedInterface = interfaceField.getSelectedInterface();
                    // While no agent is selected, the interface field holds no list.
                    interfaceField.setInterfaces(null, null);
                }
            }
            
            // No agent gives an empty list, and the all-agents entry gives just Interface.ALL. A
            // single agent loads its counters and adds one interface per counter id after ALL.
            private ArrayList<Interface> availableInterfaces() {
                ClientSFlowAgent agent = agentBox.selectedItem();
                ArrayList<Interface> interfaces = new ArrayList<Interface>();
                if(agent != null) {
                    interfaces.add(Interface.ALL);
                    if(agent != ClientSFlowAgent.agentAll) {
                        agent.loadCounters();
                        for(Long counterSource : agent.getCounterIds()) {
                            interfaces.add(agent.getInterfaceInfo(counterSource));
                        }
                    }
                }
                return interfaces;
            }
        });
        agentBox.setSelectedItem(ClientSFlowAgent.agentAll); // Populate interface field
    }
    
    @Override
    public EventCriteria buildCriteria() {
        Object selectedItem = criteriaCombo.getSelectedItem();
        // rising is null for all, true for rising and false for falling.
        Boolean rising = selectedItem == ALL_LABEL ? null : selectedItem == RISING_LABEL;
        ClientSFlowAgent clientAgent = agentBox.selectedItem();
        // No agent, or the all-agents entry, means no agent filter (null); the interface is
        // treated the same way on the next lines.
        NetworkAddress address = clientAgent == null || clientAgent == ClientSFlowAgent.agentAll ? null : clientAgent.getAgent();
        Interface interfaze = interfaceField.getSelectedInterface();
        Long ifIndex = interfaze == null || Interface.ALL == interfaze ? null : interfaze.getIndex();
        selectedItem = metricCombo.getSelectedItem();
        if(selectedItem == ALL_METRICS_LABEL) {
            selectedItem = null;
        }
        // The cast succeeds because the only non-enum item, the all-metrics label, was replaced by
        // null above.
        return new IfCountersThresholdCriteria(rising, getSeverity(), address, ifIndex, (IfCountersThresholdType)selectedItem);
    }
    
    @Override
    public void setCriteria(EventCriteria data) {
        // The severity row is set first; the remaining rows change only for
        // IfCountersThresholdCriteria.
        super.setCriteria(data);
        if(data instanceof IfCountersThresholdCriteria) {
            IfCountersThresholdCriteria ifCriteria = (IfCountersThresholdCriteria) data;
            Boolean rising = ifCriteria.getRising();
            if(rising == null) {
                criteriaCombo.setSelectedItem(ALL_LABEL);
            } else {
                criteriaCombo.setSelectedItem(rising ? RISING_LABEL : FALLING_LABEL);
            }
            NetworkAddress address = ifCriteria.getAgent();
            // An address unknown to the agent model falls back to all agents.
            ClientSFlowAgent clientAgent = ClientSFlowAgent.agentAll;
            if(address != null) {
                clientAgent = source.getAgentModel().getAgent(address);
                if(clientAgent == null) {
                    clientAgent = ClientSFlowAgent.agentAll; // Default
                }
            }
            // The agent is set before the interface because the interface list is rebuilt from the
            // selected agent.
            agentBox.setSelectedItem(clientAgent);
            Long ifIndex = ifCriteria.getIfIndex();
            Interface interfaze = Interface.ALL;
            // An ifIndex is ignored under all agents, and an index the agent does not know becomes
            // Interface.ALL. For example, an unknown agent with ifIndex 3 yields all agents and
            // ALL.
            if(ifIndex == null || clientAgent == ClientSFlowAgent.agentAll) {
                // Nothing to do
            } else {
                interfaze = clientAgent.getInterfaceInfo(ifIndex);
                if(interfaze == null) {
                    interfaze = Interface.ALL;
                }
            }
            interfaceField.setSelectedItem(interfaze);
            Object metric = ifCriteria.getMetric();
            if(metric == null) {
                metric = ALL_METRICS_LABEL;
            }
            metricCombo.setSelectedItem(metric);
        }
    }
}
