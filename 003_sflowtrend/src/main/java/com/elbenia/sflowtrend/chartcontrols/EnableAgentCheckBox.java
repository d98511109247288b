package com.elbenia.sflowtrend.chartcontrols;

import com.elbenia.sflowtrend.ui.ClientSFlowAgent;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

/**
 * Turns the agent selected in a combo box on or off; its action command is "enableSwitch".
 * It follows the combo's selection as an item listener.
 */
public class EnableAgentCheckBox extends JCheckBox implements ItemListener {

    private static final long serialVersionUID = 1L;
    private ClientSFlowAgent agent;

    public EnableAgentCheckBox() {
        setActionCommand("enableSwitch");
        setOpaque(false);
    }

    public ClientSFlowAgent getAgent() {
        return agent;
    }

    /** Shows the enabled state of the agent; the all-agents entry and none have no switch. */
    public void updateFromAgent(ClientSFlowAgent agent) {
        // The all-agents entry is matched by identity and treated like no agent: the box is
        // disabled and unchecked.
        this.agent = agent == ClientSFlowAgent.agentAll ? null : agent;
        setEnabled(this.agent != null);
        // A null enabled state counts as off.
        setSelected(this.agent != null && Boolean.TRUE.equals(this.agent.isEnabled()));
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Only selections are followed. The event for the item being deselected is ignored.
        if (e.getStateChange() == ItemEvent.SELECTED && e.getItem() instanceof ClientSFlowAgent)
            updateFromAgent((ClientSFlowAgent) e.getItem());
    }
}
