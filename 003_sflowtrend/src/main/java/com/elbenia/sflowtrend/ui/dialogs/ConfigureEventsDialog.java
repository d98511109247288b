/*
 * Lets the user review a list of event actions in a modal table and add, edit or delete them,
 * while only recording those changes in three collections. editEvents resets that record, fills
 * the table and shows the dialog, and its result says whether OK closed it; after a true result
 * the caller reads getNewAndChangedEvents and getDeletedEvents. Clicks on a row's edit or delete
 * icon, and the Add button, go through one reusable nested EventEditDialog, which writes into the
 * loaded EventAction or builds a new one. Events with id 0 count as not yet stored, so they are
 * tracked as new rather than as changed or deleted.
 */
package com.elbenia.sflowtrend.ui.dialogs;

import com.elbenia.sflowtrend.event.EventCriteria;
import com.elbenia.sflowtrend.event.Action;
import com.elbenia.sflowtrend.event.EmailAction;
import com.elbenia.sflowtrend.event.EventAction;
import com.elbenia.sflowtrend.event.SyslogEventAction;
import com.elbenia.sflowtrend.chartcontrols.Icons;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.event.ActionType;
import com.elbenia.sflowtrend.ui.event.CriteriaPanel;
import com.elbenia.sflowtrend.ui.event.EventSeverityFilter;
import com.elbenia.sflowtrend.ui.event.EventType;
import com.elbenia.sflowtrend.ui.event.FormPanel;
import com.elbenia.sflowtrend.ui.layout.ComponentLayout;
import com.elbenia.sflowtrend.ui.layout.VerticalLayout;
import com.elbenia.sflowtrend.ui.table.RowTableModel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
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
import javax.swing.table.TableColumn;

/**
 * Outer editing dialog; it is its own listener for the Add, OK and Cancel buttons, which it tells
 * apart by action command.
 */
public class ConfigureEventsDialog extends BusyDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	private static final String KEY_PREFIX = "configureEvents.";
	private static final String HELP_KEY = "configuration.events";
	private static final String OK_COMMAND = "ok";
	private static final String CANCEL_COMMAND = "cancel";
	private static final String ADD_COMMAND = "add";
	/**
	 * Pixels added to an icon's width to fix the width of the edit and delete columns.
	 */
	private static final int ICON_PADDING = 8;

	private static String buildTitle() {
		return Localisation.getText(KEY_PREFIX+"title", SFlowTrendUI.getHomeName());
	}
	private static String buildEditTitle() {
		return Localisation.getText(KEY_PREFIX+"edit.title", SFlowTrendUI.getHomeName());
	}

	private final EventTableModel tableModel;
	private final JTable table;
	private EventEditDialog editDialog;
	/**
	 * Stored events (non-zero id) removed by the user, keyed by id so each deletion is recorded
	 * once per event.
	 */
	HashMap<Long,EventAction> deletedEvents = new HashMap<Long,EventAction>();
	/**
	 * Stored events edited by the user, keyed by id so several edits of one event leave a single
	 * entry.
	 */
	HashMap<Long,EventAction> changedEvents = new HashMap<Long,EventAction>();
	/**
	 * Events added in this session, in the order added; they have id 0, so deleteRow matches them
	 * by reference.
	 */
	private LinkedList<EventAction> newEvents = new LinkedList<EventAction>();

	/**
	 * Stays true unless OK hides the dialog, so Cancel or Escape makes editEvents return false.
	 */
	private boolean cancelled = true;
	
	public ConfigureEventsDialog(Frame frame, LocalClient client) {
		super(frame, buildTitle(), true);
		
		tableModel = new EventTableModel();
		table = new JTable(tableModel);
		table.setFillsViewportHeight(true);
		JScrollPane sp = new JScrollPane(table);
		table.setAutoCreateRowSorter(true);
		table.setRowSelectionAllowed(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		configureColumns();
		
		this.editDialog = new EventEditDialog(this, client);
		editDialog.setLocationRelativeTo(this);
		
		JButton addButton = new JButton(Localisation.getText(KEY_PREFIX+"add"));
		addButton.setActionCommand(ADD_COMMAND);
		addButton.addActionListener(this);
		JButton okButton = new JButton(Localisation.getText("dialog.ok"));
		okButton.setActionCommand(OK_COMMAND);
		okButton.addActionListener(this);
		JButton cancelButton = new JButton(Localisation.getText("dialog.cancel"));
		cancelButton.setActionCommand(CANCEL_COMMAND);
		cancelButton.addActionListener(this);
		JButton helpButton = new JButton(Localisation.getText("dialog.help"));
		OnlineHelp h = new OnlineHelp();
		OnlineHelp.setHelpId(helpButton, HELP_KEY);
		helpButton.addActionListener(h.createSourceListener());
		Box buttonPanel = Box.createHorizontalBox();
		buttonPanel.add(addButton);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(okButton);
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(cancelButton);
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(helpButton);

		buttonPanel.setBorder(BorderFactory.createEmptyBorder(20, 5, 5, 5));
		
		Container pane = getContentPane();
		pane.setLayout(new BorderLayout());
		pane.add(sp, BorderLayout.CENTER);
		pane.add(buttonPanel, BorderLayout.PAGE_END);
		
		SFlowTrendUI.centerDialog(this, frame);
		
		// Height is twenty lines of the frame's font; the width keeps the current preferred width.
		int height = 20 * frame.getFontMetrics(frame.getFont()).getHeight();
		setPreferredSize(new Dimension(getPreferredSize().width, height));

		// Escape hides the dialog without touching cancelled, which editEvents has already set to
		// true, so it counts as a cancel.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "escape"); //$NON-NLS-1$ //$NON-NLS-2$
		rootPane.getActionMap().put("escape", new AbstractAction() { //$NON-NLS-1$
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				ConfigureEventsDialog.this.setVisible(false);
			}
		});
		OnlineHelp.setHelpId(pane, HELP_KEY);
		h.enableDialogHelpKey(this, HELP_KEY);

		pack();
	}

	/**
	 * Fixes the width of the two icon columns and installs one listener that shows a hand cursor
	 * over them and sends clicks to delete or edit. Model column indexes are the Column enum
	 * ordinals, so the enum order must match the model's columns.
	 */
	private void configureColumns()
	{
		final EventTableModel.Column editColumnModel = EventTableModel.Column.edit;
		final int editColumn = editColumnModel.ordinal();
		TableColumn tc = table.getColumnModel().getColumn(editColumn);
		tc.setMinWidth(editColumnModel.icon.getIconWidth() + ICON_PADDING);
		tc.setMaxWidth(tc.getMinWidth());
		final EventTableModel.Column deleteColumnModel = EventTableModel.Column.delete;
		final int deleteColumn = deleteColumnModel.ordinal();
		tc = table.getColumnModel().getColumn(deleteColumn);
		tc.setMinWidth(deleteColumnModel.icon.getIconWidth() + ICON_PADDING);
		tc.setMaxWidth(tc.getMinWidth());

		MouseAdapter mo = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent me) {
				Point p = me.getPoint();
				int row = table.rowAtPoint(p);
				int col = table.columnAtPoint(p);
				// rowAtPoint and columnAtPoint return -1 outside the cells; the view column is
				// converted because the user may reorder columns.
				if (row != -1 && col != -1) {
					col = table.convertColumnIndexToModel(col);
					if (col == editColumn || col == deleteColumn)
						table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					else
						table.setCursor(Cursor.getDefaultCursor());
				} else
					table.setCursor(Cursor.getDefaultCursor());
			}

			@Override
			public void mouseClicked(MouseEvent me) {
				Point p = me.getPoint();
				int vrow = table.rowAtPoint(p);
				if (vrow == -1 || vrow > table.getRowCount() - 1)
					return;
				int vcol = table.columnAtPoint(p);
				// The row goes through the row sorter, since the table is sortable and view order
				// can differ from model order.
				int mrow = table.convertRowIndexToModel(vrow);
				int mcol = table.convertColumnIndexToModel(vcol);
				if (mrow > -1 && mrow < tableModel.getRowCount()) {
					if (mcol == deleteColumn) {
						deleteRow(mrow);
					} else if (mcol == editColumn) {
						// loadEvent shows the modal edit dialog and returns only after it is
						// hidden; on OK the dialog has written name, criteria and action into this
						// same row object.
						editDialog.loadEvent(tableModel.getRow(mrow));
						if (editDialog.confirmed) {
							EventAction event = tableModel.getRow(mrow);
							// An event with id 0 is already in newEvents as this object, so its
							// edits travel with it and it must not also be listed as changed.
							if (event.getId() != 0) {
								changedEvents.put(event.getId(),event);
							}
							tableModel.fireTableRowsUpdated(mrow, mrow);
						}
					}
				}
			}
		};
		table.addMouseListener(mo);
		table.addMouseMotionListener(mo);
	}
	
	/**
	 * Removes a row from the table and records the deletion. Deleting a freshly added event (id 0)
	 * just drops it from newEvents, so nothing is reported for it; deleting a stored event with id
	 * 7 puts it in deletedEvents and removes any pending change for 7, so it is not reported as
	 * both changed and deleted.
	 */
	private void deleteRow(int mrow) {
		EventAction event = tableModel.getRow(mrow);
		if (event.getId() == 0) {
			// Comparison is by reference, since every new event shares id 0.
			for (Iterator<EventAction> it = newEvents.iterator(); it.hasNext(); ) {
				EventAction ne = it.next();
				if (ne == event) {
					it.remove();
					break;
				}
			}
		}
		else {
			deletedEvents.put(event.getId(), event);
			changedEvents.remove(event.getId());
		}
		tableModel.removeRow(mrow);
	}
	
	
	@Override
	public void actionPerformed(ActionEvent e) {
		final String command = e.getActionCommand();
		// showNewEvent blocks in the modal edit dialog; when confirmed, editDialog.event holds the
		// newly built EventAction.
		if (ADD_COMMAND.equals(command)) {
			editDialog.showNewEvent();
			if (editDialog.confirmed) {
				EventAction event = editDialog.event;
				tableModel.addRow(event);
				tableModel.refresh();
				newEvents.add(event);
			}
		} else if (CANCEL_COMMAND.equals(command)) {
			// Discarding the pending changes makes both getters return empty arrays after a
			// cancel.
			cancelled = true;
			deletedEvents.clear();
			changedEvents.clear();
			newEvents.clear();
			this.setVisible(false);
		} else if (OK_COMMAND.equals(command)) {
			cancelled = false;
			this.setVisible(false);
		}
	}

	
	
	/**
	 * Resets all pending changes, loads the given events (null means an empty table) and shows the
	 * dialog. Returns true only when OK hid it.
	 */
	public boolean editEvents(List<EventAction> events) {
		cancelled = true;
		deletedEvents.clear();
		changedEvents.clear();
		newEvents.clear();
		tableModel.clearRows();
		if (events != null) {
			for (EventAction event : events) {
				tableModel.addRow(event);
			}
		}
		tableModel.refresh();
		setTitle(buildTitle());
		setVisible(true);
		return !cancelled;
	}

	/**
	 * Sizes one array for both groups: new events first in the order added, then changed events in
	 * the map's iteration order. With two adds and one edit of a stored event the array has length
	 * 3 and the edited event at index 2.
	 */
	public EventAction[] getNewAndChangedEvents() {
		EventAction[] events = new EventAction[newEvents.size()+changedEvents.size()];
		int i = 0;
		for (EventAction serverEvent : newEvents) {
			events[i++] = serverEvent;
		}
		for (EventAction serverEvent : changedEvents.values()) {
			events[i++] = serverEvent;
		}
		return events;
	}
	
	public EventAction[] getDeletedEvents() {
		EventAction[] events = new EventAction[deletedEvents.size()];
		// Given a presized array, toArray fills and returns that same array.
		return deletedEvents.values().toArray(events);
	}
	

	/**
	 * Table model over EventAction rows; each cell value is derived from its row when asked for,
	 * and the two trailing columns show fixed icons.
	 */
	private static class EventTableModel extends   RowTableModel<EventAction> {
		private static final long serialVersionUID3 = 1L;

		/**
		 * Each constant gives one column's cell class, header label and icon; its ordinal is the
		 * column index used here and in configureColumns.
		 */
		private enum Column {
			name(String.class, Localisation.getText(KEY_PREFIX+"name"), null),
			type(EventType.class, Localisation.getText(KEY_PREFIX+"type"), null),
			severity(EventSeverityFilter.class, Localisation.getText(KEY_PREFIX+"severity"), null),
			action(ActionType.class, Localisation.getText(KEY_PREFIX+"action"), null),
			edit(ImageIcon.class, "", Icons.edit),
			delete(ImageIcon.class, "", Icons.delete);
			private String label;
			private ImageIcon icon;
			private Class<?> columnClass;

			Column(Class<?> cls,String label, ImageIcon icon) {
				this.label = label;
				this.icon = icon;
				this.columnClass = cls;
			}
		};
		/**
		 * Header labels indexed by ordinal, filled once when the class loads.
		 */
		private static final String[] columnNames2 = new String[Column.values().length];
		static {
			for (Column col : Column.values())
				columnNames2[col.ordinal()] = col.label;
		}

				// Constructor
		public EventTableModel() {
			super(columnNames2);
		}

		// JTable uses this method to determine the default renderer/
		// editor for each cell.
		@Override
		public Class<?> getColumnClass(int c) {
			// Returning ImageIcon for the edit and delete columns makes JTable's default renderer
			// draw the icon instead of text.
			return Column.values()[c].columnClass;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			EventAction row = this.getRow(rowIndex);
			final Column col = Column.values()[columnIndex];
			switch (col) {
			case name:
				return row.getName();
			case type:
				return EventType.fromClass(row.getCriteria().getClass());
			case severity:
				return EventSeverityFilter.fromSeverity(row.getCriteria().getSeverity());
			// Email and syslog actions map to their ActionType; any other action object is
			// returned as it is.
			case action:
				if (row.getAction() instanceof EmailAction)
					return ActionType.email;
				else if (row.getAction() instanceof SyslogEventAction)
					return ActionType.syslog;
				else
					return row.getAction();
			case edit:
				return col.icon;
			case delete:
				return col.icon;
			default:
				return null;
			}
		}
	}

	
	
	/**
	 * Reusable modal form for one event: a name, a criteria panel chosen by event type and an
	 * action form chosen by action type, each type with its own card. Callers read confirmed and
	 * event after loadEvent or showNewEvent returns.
	 */
	private static class EventEditDialog extends  JDialog {
		private static final long serialVersionUID = 1L;

		private JOptionPane optionPane;
		private final JTextField nameField;
		private final JComboBox<EventType> typeCombo;
		private final JPanel typeCards;
		private final JComboBox<ActionType> actionCombo;
		private final JPanel actionCards;
		private boolean confirmed;
		private boolean isNew;

		/**
		 * One criteria panel per EventType and one form per ActionType, built once in the
		 * constructor and keyed like the cards, so a combo selection always finds its panel.
		 */
		private final HashMap<EventType,CriteriaPanel> typeEditors = new HashMap<EventType,CriteriaPanel>();
		private final HashMap<ActionType,FormPanel> actionEditors = new HashMap<ActionType,FormPanel>();
		private EventAction event;

		
		//Creates the reusable dialog.
		private EventEditDialog(final JDialog owner,LocalClient client) {
			super(owner, buildEditTitle(), true); // modal

			JPanel formPanel = new JPanel();
			formPanel.setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(2,5,2,5);
			
			nameField = new JTextField(20);
			JLabel nl = new JLabel(Localisation.getText(KEY_PREFIX+"name"));
			nl.setLabelFor(nameField);
			gbc.anchor = GridBagConstraints.LINE_END;
			formPanel.add(nl,gbc);
			gbc.gridwidth = GridBagConstraints.RELATIVE;
			gbc.anchor = GridBagConstraints.LINE_START;
			formPanel.add(nameField,gbc);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			formPanel.add(Box.createHorizontalGlue(), gbc);

			// Switching type shows that type's card; when an event is loaded, its criteria are
			// first pushed into the newly shown panel.
			typeCombo = new JComboBox<EventType>(EventType.values());
			typeCombo.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent evt) {
					if (evt.getStateChange() == ItemEvent.SELECTED) {
						EventType selected = (EventType) evt.getItem();
						CardLayout cl = (CardLayout)(typeCards.getLayout());
						if (event != null)
							typeEditors.get(evt.getItem()).setCriteria(event.getCriteria());
						cl.show(typeCards, selected.name());
					}
				}});

			JPanel criteriaPanel = new JPanel(new VerticalLayout());
			criteriaPanel.setOpaque(false);
			JLabel l = new JLabel(Localisation.getText(KEY_PREFIX+"type"));
			l.setLabelFor(typeCombo);
			JPanel typeP = new JPanel(new ComponentLayout());
			typeP.setOpaque(false);
			typeP.add(l);
			typeP.add(Box.createHorizontalStrut(1));
			typeP.add(typeCombo);
			criteriaPanel.add(typeP);
			criteriaPanel.add(Box.createVerticalStrut(10));

			// Each card is named after its enum constant, which the combo listeners pass to
			// CardLayout.show.
			typeCards = new JPanel(new CardLayout());
			for (EventType et : EventType.values()) {
				CriteriaPanel np = et.createPanel(client);
				typeEditors.put(et, np);
				typeCards.add(np,et.name());
			}
			criteriaPanel.add(typeCards);
			criteriaPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),Localisation.getText(KEY_PREFIX+"criteria")));
			gbc.gridwidth = GridBagConstraints.RELATIVE;
			gbc.anchor = GridBagConstraints.LINE_END;
			formPanel.add(criteriaPanel,gbc);

			Box actionPanel = Box.createVerticalBox();
			actionCombo = new JComboBox<ActionType>(ActionType.values());
			actionCombo.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent evt) {
					if (evt.getStateChange() == ItemEvent.SELECTED) {
						ActionType selected = (ActionType) evt.getItem();
						CardLayout cl = (CardLayout)(actionCards.getLayout());
						cl.show(actionCards, selected.name());
					}
				}});
			l = new JLabel(Localisation.getText(KEY_PREFIX+"action"));
			l.setLabelFor(actionCombo);
			JPanel actionP = new JPanel(new ComponentLayout());
			actionP.setOpaque(false);
			actionP.add(l);
			actionP.add(Box.createHorizontalStrut(1));
			actionP.add(actionCombo);
			actionPanel.add(actionP);
			actionPanel.add(Box.createVerticalStrut(10));

			actionCards = new JPanel(new CardLayout());
			for (ActionType at : ActionType.values()) {
				FormPanel np = at.createPanel();
				actionEditors.put(at, np);
				actionCards.add(np, at.name());
			}
			actionPanel.add(actionCards);
			actionPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),Localisation.getText(KEY_PREFIX+"action")));
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.anchor = GridBagConstraints.LINE_START;
			formPanel.add(actionPanel, gbc);
			formPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

			//Create the JOptionPane.
			optionPane = new JOptionPane(formPanel,
					JOptionPane.PLAIN_MESSAGE,
					JOptionPane.OK_CANCEL_OPTION);

			//Make this dialog display it.
			setContentPane(optionPane);

			//Register an event handler that reacts to option pane state changes.
			optionPane.addPropertyChangeListener(new PropertyChangeListener() {
				// JOptionPane sets its value property when a button is pressed; the value is the
				// option index, and 0 is OK on an OK/Cancel pane, so any other value counts as
				// cancel.
				@Override
				public void propertyChange(PropertyChangeEvent e) {
					final String prop = e.getPropertyName();

					// Only changes on a visible, focused dialog count, so the reset in showDialog,
					// made while hidden, does not call finish.
					if (isVisible() 
							&& (e.getSource() == optionPane)
							&& isFocused()
							&& (prop.equals(JOptionPane.VALUE_PROPERTY))) {
						Object value = e.getNewValue();
						EventEditDialog.this.finish(value.equals(0));
						// Resetting the value lets a later press of the same button change the
						// property again; without it a second OK would fire no event.
						optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
					}
				}
			});

			pack();
		}


		/**
		 * Fills the form from an existing event and shows it; on OK, finish updates this same
		 * object.
		 */
		void loadEvent(EventAction event) {
			this.event = event;
			nameField.setText(event.getName());
			EventType type = EventType.all;
			type = EventType.fromClass(event.getCriteria().getClass());
			// setSelectedItem fires no item event when that type is already selected, so the
			// criteria are also set on the next line.
			typeCombo.setSelectedItem(type);
			typeEditors.get(typeCombo.getSelectedItem()).setCriteria(event.getCriteria()); 

			ActionType at = ActionType.fromAction(event.getAction());
			// If the action maps to no ActionType, the action combo and its form keep whatever
			// they last showed.
			if (at != null) {
				actionCombo.setSelectedItem(at);
				actionEditors.get(actionCombo.getSelectedItem()).setModel(event.getAction()); 
			}
			showDialog(false);
		}
		
		/**
		 * Only the name is cleared; the type and action combos and their panels keep their last
		 * state as starting values.
		 */
		void showNewEvent() {
			event = null;
			nameField.setText("");
			showDialog(true);
		}

		/**
		 * Shared display path: clears the previous outcome, sizes and places the dialog, then
		 * blocks in setVisible(true) until finish hides it.
		 */
		private void showDialog(boolean isNew) {
			optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
			this.isNew = isNew;
			confirmed = false;
			nameField.requestFocusInWindow();
			setMinimumSize(this.getPreferredSize());
			this.setLocationRelativeTo(getOwner());
			setTitle(buildEditTitle());
			pack();
			setVisible(true);
		}
		
		/**
		 * Handles the option pane's result. On OK it builds the criteria, checks the action form,
		 * and then creates a new EventAction or writes into the loaded one; on cancel it leaves
		 * event null and confirmed false.
		 */
		private void finish(boolean ok) {
			confirmed = ok;
			
			ActionType atype = (ActionType) actionCombo.getSelectedItem();
			FormPanel action = actionEditors.get(atype);
			if (ok) {
				String name = nameField.getText();
				EventType type = (EventType) typeCombo.getSelectedItem();
				CriteriaPanel criteria = typeEditors.get(type);
				EventCriteria criteriaData = criteria.buildCriteria();
				// A non-null result from the action form is taken as an error message: it is
				// shown, the pane is reset so OK can be pressed again, and the dialog stays open.
				String error = action.getTitle();
				if (error != null) {
					JOptionPane.showMessageDialog(this, error, buildEditTitle(), JOptionPane.ERROR_MESSAGE);
					optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
					action.refresh(); // need fresh validate
					return;
				}
				Action actionData = action.getModel();
				if (isNew)
					event = new EventAction(name, criteriaData, actionData);
				else {
					event.setName(name);
					event.setCriteria(criteriaData);
					event.setAction(actionData);
				}
				setVisible(false);
			}
			else {
				// With event null the Add path finds nothing; for an edit the table row is
				// untouched, since nothing was written into it.
				event = null;
				if (isNew)
					action.setModel(null); // clear stashed value
				setVisible(false);
			}
		}

	}
}
