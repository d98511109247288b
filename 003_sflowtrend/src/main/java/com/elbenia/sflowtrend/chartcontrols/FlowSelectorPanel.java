/*
 * Shows a combo box of ClientSFlowAgent items in a sorted model. It can add the shared agentAll
 * and wapAll extras, with wapAll only when withSecondary is set, and can show an optional
 * EnableAgentCheckBox that follows the combo's item changes. The constructor, setAgentModel and
 * onItemsChanged all pass a fresh agent list to rebuildItems, which builds a new model and keeps
 * the previous selection when an equal item is still present. setExtrasVisible instead edits the
 * installed model in place. Permission events show or hide the checkbox.
 */
package com.elbenia.sflowtrend.chartcontrols;

import com.elbenia.sflowtrend.config.Permission;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.ui.ClientAgentController;
import com.elbenia.sflowtrend.ui.ClientSFlowAgent;
import com.elbenia.sflowtrend.ui.events.ItemsEvent;
import com.elbenia.sflowtrend.ui.events.ItemsListener;
import com.elbenia.sflowtrend.ui.events.NamedEvent;
import com.elbenia.sflowtrend.ui.events.NamedListener;
import com.elbenia.sflowtrend.ui.layout.ComponentLayout;
import com.elbenia.sflowtrend.ui.layout.SortedComboBoxModel;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Class FlowSelectorPanel
 * 
 * Panel with comboBox for selecting agents
 */
public class FlowSelectorPanel extends JPanel implements ItemsListener, NamedListener {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Passed to setPrototypeDisplayValue in the constructor, so the combo's width is sized from
	 * this text and not from whichever agents happen to be listed.
	 */
	public static final String PROTOTYPE_TEXT = "000.000.000.000.000.000";

	private JComboBox combo;

	private boolean extrasVisible;

	private final boolean withSecondary;
	/**
	 * Stays null unless withConfigure was true, which is why every method that uses it checks for
	 * null first.
	 */
	private EnableAgentCheckBox configureControl = null;
	
	/**
	 * Constructor for FlowSelectorPanel handles configure switch
	 */
	public FlowSelectorPanel(final boolean withSecondary, final boolean withConfigure) {
		super();

		this.setLayout(new ComponentLayout());
		extrasVisible = false;
		this.withSecondary = withSecondary;

		combo = new JComboBox<>(new SortedComboBoxModel());
		combo.setPrototypeDisplayValue(PROTOTYPE_TEXT);
		combo.setRenderer(new ItemFontRenderer(combo.getRenderer()));
		this.add(combo);

		if (withConfigure) {
			configureControl = new EnableAgentCheckBox();
			// The checkbox is registered as an item listener on the combo, so it receives each
			// selection change.
			combo.addItemListener(configureControl);
			this.add(Box.createHorizontalStrut(1));
			this.add(configureControl);
		}

		setOpaque(false);
	}

	/**
	 * Constructor for FlowSelectorPanel providing list of agents at creation time
	 */
	public FlowSelectorPanel(final List<ClientSFlowAgent> items, final boolean withSecondary, final boolean withConfigure) {
		this(withSecondary, withConfigure);

		rebuildItems(items);
	}

	/**
	 * Fills the list with the agents of the model.
	 */
	public void setAgentModel(final ClientAgentController model) {
		rebuildItems(model.getAgents());
	}

	/**
	 * @return number of items in combo box
	 */
	public int itemCount() {
		return combo.getItemCount();
	}

	/**
	 * @return HashSet<NetworkAddress> of the agent addresses in the combobox model, without the extra items
	 */
	public HashSet<NetworkAddress> selectedFlows() {
		// The capacity counts the extra items as well, so it can be larger than the number of
		// addresses returned.
		final HashSet<NetworkAddress> flows = new HashSet<>(itemCount());
		for (int ai = 0; ai < itemCount(); ai++) {
			final ClientSFlowAgent item = (ClientSFlowAgent) combo.getItemAt(ai);
			// The extras are singletons, so a reference comparison is enough to leave them out;
			// every other item must be a ClientSFlowAgent or the cast fails.
			if (ClientSFlowAgent.agentAll != item && ClientSFlowAgent.wapAll != item) {
				flows.add(item.getAgent());
			}
		}

		return flows;
	}

	/**
	 * @return selected item in combo box
	 */
	public ClientSFlowAgent selectedItem() {
		return (ClientSFlowAgent) combo.getSelectedItem();
	}

	public void setSelectedItem(final ClientSFlowAgent item) {
		combo.setSelectedItem(item);
	}

	/**
	 * @return boolean indicating if combo box contains a reference to item
	 */
	public boolean containsItem(final ClientSFlowAgent item) {
		final SortedComboBoxModel model = (SortedComboBoxModel) combo.getModel();

		return (model.indexOfItem(item) != -1);
	}

	/**
	 * Changes the live model only when the setting actually changes. Showing inserts agentAll at
	 * index 0 and, with withSecondary, wapAll at index 1; hiding removes both, and wapAll only if
	 * it is present.
	 */
	public synchronized void setExtrasVisible(final boolean setting) {
		if (this.extrasVisible != setting) {
			this.extrasVisible = setting;
			// Whether agentAll is present is the only test for whether the extras are currently in
			// the model.
			if (containsItem(ClientSFlowAgent.agentAll)) {
				if (!extrasVisible) {
					combo.removeItem(ClientSFlowAgent.agentAll);
					
					if (containsItem(ClientSFlowAgent.wapAll)) {
						combo.removeItem(ClientSFlowAgent.wapAll);
					}
				}
			} else {
				if (extrasVisible) {
					((SortedComboBoxModel) combo.getModel()).insertElementAt(ClientSFlowAgent.agentAll, 0);

					if (withSecondary) {
						((SortedComboBoxModel) combo.getModel()).insertElementAt(ClientSFlowAgent.wapAll, 1);
					}
				}
			}
		}
	}

	/**
	 * Rebuild list of items, adding extras if visible
	 */
	private void rebuildItems(final List<ClientSFlowAgent> agentList) {
		// The selection is read before the model is replaced, so it can be matched by equals
		// against the new items.
		final ClientSFlowAgent selectedItem = selectedItem();

		ClientSFlowAgent toSelect = null;

		// convert List into collection
		LinkedList<ClientSFlowAgent> allItems = new LinkedList<>();
		for (ClientSFlowAgent item : agentList) {
			allItems.add(item);

			// Matching uses equals rather than identity, so a new but equal agent object takes
			// over the selection; if several items match, the last one wins.
			if (item.equals(selectedItem)) {
				toSelect = item;
			}
		}

		if (extrasVisible) {
			// add any extra items
			final ClientSFlowAgent allItem = ClientSFlowAgent.agentAll;
			allItems.add(allItem);
			if (allItem.equals(selectedItem))
				toSelect = allItem;

			if (withSecondary) {
				allItems.add(ClientSFlowAgent.wapAll);

				if (ClientSFlowAgent.wapAll.equals(selectedItem))
					toSelect = ClientSFlowAgent.wapAll;
			}
		}

		// reconstruct ComboBox model
		SortedComboBoxModel comboBoxModel = new SortedComboBoxModel(allItems);

		// No item matched the old selection. The new model's own default selection is cleared
		// while the model is installed and then set again, so the restored selection is made on
		// the model the combo is already attached to.
		if (toSelect == null) {
			final ClientSFlowAgent softSelectedItem = (ClientSFlowAgent) comboBoxModel.getSelectedItem();
			// An empty list does not replace the model; the current one is cleared instead.
			if (comboBoxModel.getSize() > 0) {
				comboBoxModel.setSelectedItem(null);
				combo.setModel(comboBoxModel);
				comboBoxModel.setSelectedItem(softSelectedItem);
			} else {
				((SortedComboBoxModel) combo.getModel()).clear();
			}
		} else {
			// With a match, the selection is set before installing the model, so the combo starts
			// with the equal item selected.
			comboBoxModel.setSelectedItem(toSelect);
			combo.setModel(comboBoxModel);
		}
	}

	/**
	 * Clear items in list
	 */
	public void clearItems() {
		((SortedComboBoxModel) combo.getModel()).sort();
	}

	/**
	 * Apply selection to configure
	 */
	public void applySelectionToConfigure() {
		if (configureControl != null) {
			// Passes the current selection to the checkbox, which may be null when the combo is
			// empty.
			configureControl.updateFromAgent((ClientSFlowAgent) combo.getSelectedItem());
		}
	}

	public void addConfigureActionListener(ActionListener listener) {
		if (configureControl != null) {
			configureControl.addActionListener(listener);
		}
	}

	public void removeConfigureActionListener(ActionListener listener) {
		if (configureControl != null) {
			configureControl.removeActionListener(listener);
		}
	}

	public void addItemChangeListener(ItemListener listener) {
		combo.addItemListener(listener);
	}

	public void removeItemChangeListener(ItemListener listener) {
		combo.removeItemListener(listener);
	}

	/* (non-Javadoc)
	 * @see com.elbenia.sflowtrend.ui.events.ItemsListener#onItemsChanged(com.elbenia.sflowtrend.ui.events.ItemsEvent)
	 */
	@Override
	public void onItemsChanged(final ItemsEvent event) {
		rebuildItems(event.getItems());
	}

	@Override
	public void onNamedValue(final NamedEvent event) {
		if (configureControl != null) {
			// The checkbox is shown only when the event value has the configureSwitch permission
			// and is hidden otherwise.
			configureControl.setVisible(event.getValue().hasPermission(Permission.configureSwitch));
		}
	}
}
