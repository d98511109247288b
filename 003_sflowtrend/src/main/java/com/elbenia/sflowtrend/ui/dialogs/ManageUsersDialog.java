/*
 * Lists the users in a table and lets an operator add, edit or delete them; every change is saved
 * through the LocalClient controller on a background worker. Clicks on the edit and delete icon
 * columns go to the inner UserEditDialog or to deleteUser, and the Add button opens the same
 * editor in new-user mode. The editor checks input against the shared UserTableModel (duplicate
 * logins, last administrator) before it saves. After a successful save it updates the model: a new
 * user is added to the table, and an edited row has its fields changed in place. The constructor
 * ends by showing the dialog.
 */
package com.elbenia.sflowtrend.ui.dialogs;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.chartcontrols.Icons;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.config.Role;
import com.elbenia.sflowtrend.config.UserException;
import com.elbenia.sflowtrend.config.UserInfo;
import com.elbenia.sflowtrend.connection.LocalClient;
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
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.table.TableRowSorter;

public class ManageUsersDialog extends BusyDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	private static final String keyPrefix = "manageUsers.";

	private static final String helpKey = "configuration.users";

	private static final String okCommand = "ok";
	private static final String addCommand = "add";

	private static String getDialogTitle() {
		return Localisation.getText(keyPrefix + "title", SFlowTrendUI.getHomeName());
	}

	private static String getEditTitle() {
		return Localisation.getText(keyPrefix + "edit.title", SFlowTrendUI.getHomeName());
	}

	private static final int iconGap = 4;

	// characters not allowed in a login
	private static Pattern invalidCharPattern = Pattern.compile("[/,*?&=]");

	private LocalClient controller;
	private UserTableModel model;
	private JTable table;
	private UserEditDialog editor;

	public ManageUsersDialog(Frame owner, LocalClient controller, List<UserInfo> users) {
		// Builds the editor, table, sorter, buttons and layout, then shows the dialog as its last
		// step.
		super(owner, getDialogTitle(), true);

		this.controller = controller;
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// Create the content
		editor = new UserEditDialog(this);
		// The model wraps the list passed in as its rows, so the table shows exactly the users the
		// caller supplied.
		model = new UserTableModel(users);
		table = new JTable(model);
		table.setRowSelectionAllowed(false);
		table.setColumnSelectionAllowed(false);
		table.setFillsViewportHeight(true);
		TableRowSorter<UserTableModel> sorter = new TableRowSorter<UserTableModel>(model);
		// selectedRows holds the edit and delete column indexes, so those two icon columns cannot
		// be sorted.
		for (Integer column : model.getSelectedRows())
			sorter.setSortable(column, false);
		table.setRowSorter(sorter);
		List<RowSorter.SortKey> keys = new ArrayList<RowSorter.SortKey>(sorter.getSortKeys());
		// Adds a descending sort on the model's sort index, which the UserTableModel constructor
		// sets to the user-name column.
		keys.add(new RowSorter.SortKey(model.getSortIndex(), SortOrder.DESCENDING));
		sorter.setSortKeys(keys);

		// row height to clear icons, slightly larger than the text...
		int rowHeight = table.getFontMetrics(table.getFont()).getHeight();
		// Uses the larger of the two icon heights plus iconGap, or the text height if that is
		// bigger; for example, 16-pixel icons and a 15-pixel font give max(16 + 4, 15) = 20.
		table.setRowHeight(Math.max(Math.max(Icons.edit.getIconHeight(), Icons.delete.getIconHeight()) + iconGap,
				rowHeight));

		addCellMouseListener(table);
		// The icon columns are sized to iconColumnWidth, the wider of the two icons.
		BookmarkDetails.fitColumnWidths(table, UserTableModel.iconColumnWidth);

		table.setPreferredScrollableViewportSize(table.getPreferredSize());

		// Buttons at the bottom
		// Add Ok Help
		JButton addButton = new JButton(Localisation.getText(keyPrefix + addCommand));
		addButton.setActionCommand(addCommand);
		addButton.addActionListener(this);

		JButton okButton = new JButton(Localisation.getText("dialog.ok"));
		okButton.setActionCommand(okCommand);
		okButton.addActionListener(this);

		JButton helpButton = new JButton(Localisation.getText("dialog.help"));
		OnlineHelp help = new OnlineHelp();
		OnlineHelp.setHelpId(helpButton, helpKey);
		helpButton.addActionListener(help.createSourceListener());
		help.enableDialogHelpKey(this, helpKey);

		Box buttons = Box.createHorizontalBox();
		buttons.add(addButton);
		buttons.add(Box.createHorizontalGlue());
		buttons.add(okButton);
		buttons.add(Box.createHorizontalStrut(5));
		buttons.add(helpButton);
		buttons.setBorder(BorderFactory.createEmptyBorder(20, 5, 5, 5));

		// Layout the dialog
		Container pane = getContentPane();
		pane.setLayout(new BorderLayout());
		pane.add(new JScrollPane(table), BorderLayout.CENTER);
		pane.add(buttons, BorderLayout.PAGE_END);
		SFlowTrendUI.centerDialog(this, owner);

		// make the dialog taller (20 rows)
		int height = 20 * owner.getFontMetrics(owner.getFont()).getHeight();
		// Keeps the packed width but sets the height to 20 lines of the owner's font; a 16-pixel
		// line height gives 320 pixels, and the pack call below applies it.
		this.setPreferredSize(new Dimension(this.getPreferredSize().width, height));

		// Allow <escape> key to close the dialogs
		this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "escape");
		this.rootPane.getActionMap().put("escape", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				editor.dispose();
				dispose();
			}
		});
		OnlineHelp.setHelpId(pane, helpKey);
		pack();

		// Nothing after this line runs until the dialog is shown, so all setup has to happen above
		// it.
		setVisible(true);
	}

	private void addCellMouseListener(JTable view) {
		// cursor changes to hand only over edit and delete
		MouseAdapter mouseListener = new MouseAdapter() {

			// Column ordinals come from the UserColumn enum, which defines the model's column
			// order.
			private final int deleteColumn = UserTableModel.UserColumn.delete.ordinal();
			private final int editColumn = UserTableModel.UserColumn.edit.ordinal();

			@Override
			public void mouseMoved(MouseEvent e) {
				Point p = e.getPoint();
				int row = view.rowAtPoint(p);
				int column = view.columnAtPoint(p);

				if (row == -1 || column == -1) {
					// outside the table
					view.setCursor(Cursor.getDefaultCursor());
				} else {
					// View columns can be moved, so the column is converted to its model index
					// before it is compared with the icon columns.
					int modelColumn = view.convertColumnIndexToModel(column);
					if (modelColumn == editColumn || modelColumn == deleteColumn) {
						view.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					} else {
						view.setCursor(Cursor.getDefaultCursor());
					}
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				Point p = e.getPoint();
				int row = view.rowAtPoint(p);
				int column = view.columnAtPoint(p);

				if (row == -1 || column == -1) {
					// outside the table
					return;
				}

				// The sorter can reorder rows, so the clicked view row is converted to a model row
				// before the user is fetched.
				int modelRow = view.convertRowIndexToModel(row);
				int modelColumn = view.convertColumnIndexToModel(column);
				if (modelColumn == editColumn) {
					// An edit opens the editor on the same UserInfo object the table holds, so a
					// successful save changes that row in place.
					if (modelRow >= 0 && modelRow < model.getRowCount())
						editor.loadUser(model.getRow(modelRow));
				} else if (modelColumn == deleteColumn) {
					if (modelRow >= 0 && modelRow < model.getRowCount())
						deleteUser(modelRow);
				}
			}
		};

		view.addMouseListener(mouseListener);
		view.addMouseMotionListener(mouseListener);
	}

	private void deleteUser(int index) {
		final UserInfo user = model.getRow(index);

		// Deleting is refused when no other row has the administrator role; with A (administrator)
		// and B (user), deleting A is refused, while deleting B goes ahead because A remains an
		// administrator.
		if (model.isOnlyAdmin(user)) {
			JOptionPane.showMessageDialog(this,
					Localisation.getText(keyPrefix + "adminRequired", Role.administrator), getEditTitle(),
					JOptionPane.ERROR_MESSAGE);
		} else {
			// The glass pane stays visible from here until done runs on the event thread.
			setGlassPaneVisible(true);

			// doInBackground removes the user on the server away from the event thread; done then
			// removes the table row, but only if the server call succeeded.
			class DeleteWorker extends SwingWorker<Boolean, Object> {

				@Override
				protected Boolean doInBackground() {
					try {
						controller.removeUser(user.getLogin());
						return true;
					} catch (ConnectionException e) {
						// Connection failures are passed to the controller and reported as false,
						// so the row stays in the table.
						controller.handleConnectionException("ManageUsersDialog.DeleteCellEditor.actionPerformed", e);
						return false;
					}
				}

				@Override
				protected void done() {
					// get returns the value from doInBackground; both exception branches leave the
					// row in place and still hide the glass pane.
					try {
						if (get())
							model.removeRow(index);
					} catch (ExecutionException e) {
						Debugger.reportInternalError("ManageUsersDialog.deleteUser", e);
					} catch (InterruptedException e) {
						Debugger.reportInternalError("ManageUsersDialog.deleteUser", e);
					}
					setGlassPaneVisible(false);
				}
			}

			(new DeleteWorker()).execute();
		}
	}

	// ActionListener method
	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();

		if (okCommand.equals(command)) {
			editor.dispose();
			this.dispose();
		} else if (addCommand.equals(command)) {
			// show the edit dialog in a mode that allows adding a user
			editor.prepareNew();
			UserInfo user = editor.getUser();
			if (user != null) {
				model.addRow(user);
				model.refresh();
				// update column sizes
				BookmarkDetails.fitColumnWidths(this.table, UserTableModel.iconColumnWidth);
			}
		}
	}

	@SuppressWarnings("serial")
	private class UserEditDialog extends BusyDialog implements ActionListener {

		private static final String TRAVERSE_COMMAND = "traverse";
		/**
		 * Placeholder put in both password fields for an existing user; if submitted unchanged,
		 * the save sends a null password instead of this text.
		 */
		private static final String PASSWORD_MASK = "----------";

		private boolean isNew = false;
		private UserInfo user = null;
		private JOptionPane optionPane;
		private JTextField userField = new JTextField("");
		private JTextField loginField = new JTextField("");
		private JPasswordField passwordField = new JPasswordField("");
		private JPasswordField confirmField = new JPasswordField("");
		private JComboBox<Role> roleBox = new JComboBox<>();
		/**
		 * Order here sets both the rows of the form and the Enter traversal order; labelKeys must
		 * follow the same order.
		 */
		private JTextField[] fields = new JTextField[] { userField, loginField, passwordField, confirmField };
		private String[] labelKeys = new String[] { keyPrefix + "user", keyPrefix + "login", keyPrefix + "password",
				keyPrefix + "confirmPassword" };

		UserEditDialog(Dialog owner) {

			super(owner, getEditTitle(), true);

			JPanel panel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_END,
					GridBagConstraints.NONE, new Insets(0, 2, 4, 2), 0, 0);
			for (int i = 0; i < fields.length; i++) {
				c.gridy = i;
				c.anchor = GridBagConstraints.LINE_END;
				c.fill = GridBagConstraints.NONE;
				c.gridx = 0;
				panel.add(new JLabel(Localisation.getText(labelKeys[i])), c);
				c.anchor = GridBagConstraints.LINE_START;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.gridx = 1;
				JTextField field = fields[i];
				panel.add(field, c);
				field.setActionCommand(TRAVERSE_COMMAND);
				field.addActionListener(this);
			}
			// add the role selector combo
			for (Role role : Role.values()) {
				roleBox.addItem(role);
			}
			c.gridy = fields.length;
			c.anchor = GridBagConstraints.LINE_END;
			c.fill = GridBagConstraints.NONE;
			c.gridx = 0;
			panel.add(new JLabel(Localisation.getText(keyPrefix + "role")), c);
			c.anchor = GridBagConstraints.LINE_START;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = 1;
			panel.add(roleBox, c);
			panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

			optionPane = new JOptionPane(panel);
			optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
			// Same value-property handling as the main dialog: OK goes to submit and any other
			// button value goes to cancel.
			optionPane.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					String prop = e.getPropertyName();

					if (isVisible() && (e.getSource() == optionPane) && isFocused() && (prop.equals("value"))) {
						// ok button was pressed.
						if (e.getNewValue().equals(JOptionPane.OK_OPTION)) {
							UserEditDialog.this.submit();
						} else {
							UserEditDialog.this.cancel();
						}
					}
				}
			});

			setContentPane(optionPane);

			OnlineHelp.setHelpId(this.getContentPane(), helpKey);
		}

		UserInfo getUser() {
			return user;
		}

		/**
		 * Edit mode locks the login and fills both password fields with the mask, so an unchanged
		 * save leaves the password out.
		 */
		void loadUser(UserInfo user) {
			this.user = user;
			userField.setText(user.getName());
			loginField.setEditable(false);
			loginField.setText(user.getLogin());
			roleBox.setSelectedItem(user.getRole());
			passwordField.setText(UserEditDialog.PASSWORD_MASK);
			confirmField.setText(UserEditDialog.PASSWORD_MASK);
			showEditor(false);
		}

		/**
		 * New mode clears every field, makes the login editable and selects the plain user role by
		 * default.
		 */
		void prepareNew() {
			this.user = null;
			userField.setText("");
			loginField.setEditable(true);
			loginField.setText("");
			roleBox.setSelectedItem(Role.user);
			passwordField.setText("");
			confirmField.setText("");
			showEditor(true);
		}

		private void showEditor(boolean isNew) {
			// Clears the pane's value so the first button press after showing is reported as a
			// change.
			optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
			this.isNew = isNew;
			userField.requestFocusInWindow();
			this.setMinimumSize(this.getPreferredSize());
			setLocationRelativeTo(getOwner());
			setTitle(getEditTitle());
			pack();
			setVisible(true);
		}

		/**
		 * Returns a localised error message, or null when the input passes; the checks run in
		 * order and only the first failing one is reported.
		 */
		private String validate(String user, String login, Role role) {
			String message = null;
			// A login fails if it contains any of / , * ? & =; for example "ops/admin" is
			// rejected.
			if (user.equals("") || login.equals("") || invalidCharPattern.matcher(login).find()) {
				message = Localisation.getText(keyPrefix + "badUser");
				userField.requestFocusInWindow();
			} else if (isNew && model.hasLogin(login)) {
				message = Localisation.getText(keyPrefix + "duplicateUser", login);
				loginField.requestFocusInWindow();
				loginField.selectAll();
			} else if (Role.administrator != role) {
				int count = model.getRowCount();
				// A new user must be an administrator when the table is empty; an edited user must
				// stay an administrator when no other row has that role.
				if ((isNew && count == 0) || (!isNew && model.isOnlyAdmin(this.user))) {
					// the last remaining administrator's role must be
					// administrator
					message = Localisation.getText(keyPrefix + "adminRequired", Role.administrator.toString());
				}
				roleBox.requestFocusInWindow();
			}
			return message;
		}

		private void submit() {
			String userValue = userField.getText().trim();
			String loginValue = loginField.getText().trim();
			String password = String.valueOf(passwordField.getPassword());
			final Role role = (Role) roleBox.getSelectedItem();

			String message = validate(userValue, loginValue, role);
			if (message == null) {
				// Passwords are compared only after the other checks pass; on a mismatch both
				// fields go back to empty for a new user, or to the mask for an existing one.
				if (!password.equals(String.valueOf(confirmField.getPassword()))) {
					message = Localisation.getText(keyPrefix + "badPassword");
					passwordField.setText(isNew ? "" : PASSWORD_MASK);
					confirmField.setText(isNew ? "" : PASSWORD_MASK);
					passwordField.requestFocusInWindow();
				}
			}
			if (message != null) {
				JOptionPane.showMessageDialog(this, message, getEditTitle(), JOptionPane.ERROR_MESSAGE);
				// Clearing the value keeps the editor open and lets the next OK press trigger
				// submit again.
				optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
			} else {

				// input is valid; save the user in the background
				setGlassPaneVisible(true);
				// The candidate is a separate object, so the table row is not touched until the
				// save succeeds.
				final UserInfo candidate = new UserInfo(userValue, loginValue, role);

				// Saves the candidate on the server in doInBackground; done then updates the
				// dialog and model on the event thread.
				class AddWorker extends SwingWorker<Boolean, Object> {
					UserException failure = null;

					@Override
					protected Boolean doInBackground() {
						boolean ok = false;
						try {
							String passwordValue = String.valueOf(password);
							if (PASSWORD_MASK.equals(passwordValue)) {
								passwordValue = null;
							}
							controller.updateUser(candidate, passwordValue);
							ok = true;
						} catch (ConnectionException e) {
							controller.handleConnectionException("ManageUsersDialog.actionPerformed", e);
						} catch (UserException e) {
							this.failure = e;
						}
						return Boolean.valueOf(ok);
					}

					@Override
					protected void done() {
						boolean saved = false;
						try {
							saved = get();
						} catch (ExecutionException e) {
							Debugger.reportInternalError("ManageUsersDialog.doOptionOk", e);
						} catch (InterruptedException e) {
							Debugger.reportInternalError("ManageUsersDialog.doOptionOk", e);
						}

						// clear the passwords
						UserEditDialog.this.passwordField.setText("");
						UserEditDialog.this.confirmField.setText("");

						setGlassPaneVisible(false);

						// show the failure to the user...
						if (this.failure != null) {
							JOptionPane.showMessageDialog(UserEditDialog.this, failure.getLocalizedMessage(),
									getEditTitle(), JOptionPane.ERROR_MESSAGE);
							optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
						} else if (!saved) {
							// The save did not complete; the editor stays open with the input kept.
							optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
						} else {
							// A new user is handed back through getUser for the Add handler; an
							// edited user has the candidate's fields copied onto the row object it
							// was loaded from.
							if (UserEditDialog.this.isNew) {
								UserEditDialog.this.user = candidate;
							} else {
								UserEditDialog.this.user.setName(candidate.getName());
								UserEditDialog.this.user.setLogin(candidate.getLogin());
								UserEditDialog.this.user.setRole(candidate.getRole());
								// indexOfRow finds the row that matches the candidate; when it is
								// found, a row-update event repaints that row.
								int row = model.indexOfRow(candidate);
								if (row != -1) {
									model.fireTableRowsUpdated(row, row);
								}
							}
							setVisible(false);
						}
					}
				}

				(new AddWorker()).execute();
			}
		}

		private void cancel() {
			// Clearing the user is what tells the Add handler that nothing was created.
			this.user = null;
			passwordField.setText("");
			confirmField.setText("");
			setVisible(false);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Enter in one of the four text fields moves focus to the next field, and from the
			// last field to the role combo box.
			if (UserEditDialog.TRAVERSE_COMMAND == e.getActionCommand()) {
				Object source = e.getSource();
				for (int i = 0; i < fields.length; i++) {
					if (source.equals(fields[i])) {
						if (i < (fields.length - 1))
							fields[i + 1].requestFocusInWindow();
						else
							roleBox.requestFocusInWindow();
						return;
					}
				}
			}
		}
	}

	@SuppressWarnings("serial")
	private static class UserTableModel extends RowTableModel<UserInfo> {

		/**
		 * Declaration order sets the column index; the first three columns show user data, and
		 * edit and delete hold the icons.
		 */
		enum UserColumn {
			user(String.class, true),
			login(String.class, true),
			role(Role.class, true),
			edit(ImageIcon.class, false),
			delete(ImageIcon.class, false);

			private final String label;
			private final Class<?> type;

			/**
			 * Only columns with hasLabel get a localised header, looked up as keyPrefix plus the
			 * constant's name, for example "manageUsers.role"; the icon columns get a blank
			 * header.
			 */
			UserColumn(Class<?> type, boolean hasLabel) {
				this.type = type;
				this.label = hasLabel ? Localisation.getText(keyPrefix + name()) : "";
			}
		}

		private static final ImageIcon editIcon = Icons.edit;
		private static final ImageIcon deleteIcon = Icons.delete;
		private static final int iconColumnWidth = Math.max(editIcon.getIconWidth(), deleteIcon.getIconWidth());

		/**
		 * The header array is indexed by ordinal, so each name sits at its column's index.
		 */
		private static final String[] columnNames = new String[UserColumn.values().length];

		static {
			for (UserColumn column : UserColumn.values()) {
				columnNames[column.ordinal()] = column.label;
			}
		}

		public UserTableModel(List<UserInfo> users) {
			super(columnNames);
			// Marks the two icon columns, which the outer constructor reads to turn off sorting on
			// them.
			selectedRows.add(UserColumn.delete.ordinal());
			selectedRows.add(UserColumn.edit.ordinal());
			rows = users;
			sortIndex = UserColumn.user.ordinal();
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return UserColumn.values()[column].type;
		}

		@Override
		public Object getValueAt(int row, int column) {
			// Any column index at or past the column count returns null rather than throwing.
			if (column >= getColumnCount()) {
				return null;
			}

			UserInfo userRow = rows.get(row);
			UserColumn col = UserColumn.values()[column];

			switch (col) {
				case user:
					return userRow.getName();
				case login:
					return userRow.getLogin();
				case role:
					return userRow.getRole();
				case edit:
					return editIcon;
				case delete:
					return deleteIcon;
				default:
					return null;
			}
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			if (column >= getColumnCount()) {
				return;
			}
			UserInfo userRow = rows.get(row);
			UserColumn col = UserColumn.values()[column];

			// Only the user and role columns are written, and only when the value's class matches
			// the column type; the row-update event fires either way.
			if (value.getClass().isAssignableFrom(getColumnClass(column))) {
				switch (col) {
					case user:
						userRow.setName((String) value);
						break;
					case role:
						userRow.setRole((Role) value);
						break;
					default:
						break;
				}
			}
			fireTableRowsUpdated(row, row);
		}

		/**
		 * The table never starts cell editing, so changes go through the edit dialog rather than
		 * setValueAt.
		 */
		@Override
		public boolean isCellEditable(int row, int column) {
			// always false...
			return false;
		}

		/**
		 * Checks for an exact, case-sensitive match of the login against every row.
		 */
		public boolean hasLogin(String login) {
			boolean has = false;
			for (UserInfo user : rows) {
				if (user.getLogin().equals(login)) {
					has = true;
					break;
				}
			}
			return has;
		}

		/**
		 * Implements the "last administrator" rule.
		 *
		 * @param user
		 *            - the user to leave out of the check
		 * @return <code>true</code> if no other user in the table is an
		 *         administrator
		 */
		public boolean isOnlyAdmin(UserInfo user) {
			// Starts at true and turns false at the first other administrator; with no
			// administrator in any other row, the result is true even if the given user is not an
			// administrator.
			boolean onlyAdmin = true;
			for (UserInfo curr : rows) {
				// row is an admin and not candidate
				if (Role.administrator == curr.getRole() && !curr.equals(user)) {
					onlyAdmin = false;
					break;
				}
			}
			return onlyAdmin;
		}
	}

}
