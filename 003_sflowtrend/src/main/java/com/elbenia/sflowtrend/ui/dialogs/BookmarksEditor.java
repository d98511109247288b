/*
 * Keeps a tree of saved TabState bookmarks in a shared BookmarkTreeModel and edits it through two
 * dialogs, each created on first use and then reused. A modal name dialog lets the user pick a
 * folder and a name for one pending TabState, and adds it as a leaf only when both are valid. A
 * modeless manager dialog lets the user add folders, delete, rename, drag nodes to move them, view
 * details and go to a bookmark. Going to a bookmark sends a SELECTED ItemEvent, carrying its
 * TabState, to the registered ItemListeners. Throughout, folders and bookmarks are told apart by
 * getAllowsChildren, not by whether a node has children.
 */
package com.elbenia.sflowtrend.ui.dialogs;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.chartcontrols.IconButton;
import com.elbenia.sflowtrend.chartcontrols.Icons;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.ui.BookmarkDetails;
import com.elbenia.sflowtrend.ui.SFlowTrend;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.layout.PreferencesSavable;
import com.elbenia.sflowtrend.ui.layout.PreferencesTreeNode;
import com.elbenia.sflowtrend.ui.tabstate.BookmarkNodeEditor;
import com.elbenia.sflowtrend.ui.tabstate.BookmarkTreeModel;
import com.elbenia.sflowtrend.ui.tabstate.TabState;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.ItemSelectable;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.TransferHandler;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

public class BookmarksEditor implements ItemSelectable {
	/**
	 * Prefix for every localisation key used here, for example "bookmarks.add.title".
	 */
	private static final String keyPrefix = "bookmarks.";
	/**
	 * A JVM-local object reference flavor for String, shared by the transferable and the transfer
	 * handler. If the class lookup fails, the error is reported and flavor stays null.
	 */
	private static DataFlavor flavor;
	private static DataFlavor[] flavors;
	static {
		try {
			flavor = new DataFlavor("application/x-java-jvm-local-objectref;class=java.lang.String");
		} catch (ClassNotFoundException e) {
			Debugger.reportInternalError("BookmarksEditor.static", e);
		}
		flavors = new DataFlavor[] { flavor };
	}
	
	private final BookmarkTreeModel model;
	private final Frame owner;
	/**
	 * Both dialogs are built lazily and then reused, so the tree selection and the window position
	 * carry over between openings.
	 */
	private BookmarkNameDialog nameDialog;
	private BookmarksDialog bookmarksDialog;

	private static String addTitle() {
		return Localisation.getText(keyPrefix + "add.title", SFlowTrendUI.getHomeName());
	}

	private static String showTitle() {
		return Localisation.getText(keyPrefix + "show.title", SFlowTrendUI.getHomeName());
	}
	public BookmarksEditor(Frame owner, BookmarkTreeModel model) {
		this.owner = owner;
		this.model = model;
	}
	/**
	 * Creates the modal name dialog once, then lets editBookmark check the bookmark and, if it can
	 * be saved, block until the user confirms or cancels.
	 */
	public void openNameDialog(TabState bookmark) {
		if (nameDialog == null)
			nameDialog = new BookmarkNameDialog(owner, addTitle());

		nameDialog.editBookmark(bookmark);

	}
	/**
	 * Opens the modeless manager, building it on the first call; later calls re-show the same
	 * dialog.
	 */
	public void showBookmarks() {
		if (bookmarksDialog == null) 
			bookmarksDialog = new BookmarksDialog (owner, showTitle());
		bookmarksDialog.setVisible(true);
	}
	/**
	 * Holds the ItemListeners that fireItemSelected notifies when the user goes to a bookmark.
	 */
	private EventListenerList listeners = new EventListenerList();

	public void addItemListener(ItemListener l) {
		listeners.add(ItemListener.class, l);
	}

	public void removeItemListener(ItemListener l) {
		listeners.remove(ItemListener.class, l);
	}

	private TabState selectedItem = null;
	/**
	 * Returns a one-element array holding selectedItem, or null when there is none.
	 */
	public Object[] getSelectedObjects() {
		if (selectedItem == null)			
			return null;

		return new TabState[] { selectedItem };
	}

	/**
	 * Notifies listeners only for a leaf PreferencesTreeNode whose state is non-null; the state is
	 * cast to TabState. A null node, any other node type, or a null state returns without firing.
	 */
	private void fireItemSelected(MutableTreeNode node) {

		TabState item = null;

		if (node != null && node.isLeaf() && node instanceof PreferencesTreeNode) {
			item = (TabState)((PreferencesTreeNode)node).getState();
		}

		if (item == null)
			return;

		Object[] list = listeners.getListenerList();
		ItemEvent evt = null;

		// EventListenerList stores pairs of class and listener, so the loop steps back two at a
		// time and checks the class slot. One event is built lazily and shared by every matching
		// listener.
		for (int i=list.length-2; i>=0; i-=2) {
			if (list[i]==ItemListener.class) {
				if (evt== null) {
					int state = ItemEvent.SELECTED;

					evt = new ItemEvent(this, 1, item, state);
				}
				((ItemListener)list[i+1]).itemStateChanged(evt);
			}            
		}
	}   


	// This is the cell renderer for the Tree Control to display the hierarchy.
	private static class BookmarkTreeRenderer extends DefaultTreeCellRenderer {
		private static final long serialVersion = 1L;
		/**
		 * The root never shows its model label; it always shows this localised text.
		 */
		private final String rootLabel = Localisation.getText(keyPrefix + "root");
		/**
		 * When false, bookmark leaves are drawn disabled, so in the name dialog only folders look
		 * selectable.
		 */
		private boolean leafEnabled = true;

		BookmarkTreeRenderer(boolean leafEnabled) {
			setLeafIcon(Icons.starYellow);
			setOpenIcon(Icons.folder);
			setClosedIcon(Icons.folderClosed);
			this.leafEnabled = leafEnabled;
		}

		/**
		 * Configures the renderer based on the passed in components.
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean l, int row,
				boolean hasFocus)
		{
			MutableTreeNode node = (MutableTreeNode) value;
			String label = node.toString();
			// Leaf status comes from getAllowsChildren, so an empty folder still gets folder icons
			// instead of the star.
			boolean leaf = ! node.getAllowsChildren();

			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			// Every node except the root is labelled by the model rather than by toString.
			if (tree.getModel().getRoot() == node)
				label = rootLabel;
			else
				label = ((BookmarkTreeModel)tree.getModel()).getLabel(node);

			setText(label);

			// Folders are always enabled; bookmarks are enabled only if leafEnabled is set.
			setEnabled (! leaf || leafEnabled);

			return this;
		}
	}


	/**
	 * The text is the node's path to the root, formatted by Arrays.toString. The drop itself moves
	 * the node that the handler remembered, not anything parsed from this text.
	 */
	static class BookmarkTransferable implements Transferable {
		String text;

		BookmarkTransferable (BookmarkTreeModel model, MutableTreeNode node) {
			this.text = Arrays.toString(model.getPathToRoot(node));
		}
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (isDataFlavorSupported(flavor))
				return text;
			throw new UnsupportedFlavorException(flavor);
		}
		public boolean isDataFlavorSupported(DataFlavor f) {
			// An identity check against the shared static flavor; an equal but separate DataFlavor
			// instance is rejected.
			return (f == flavor);
		}
		public DataFlavor[] getTransferDataFlavors() {
			return flavors;
		}
	}

	/**
	 * createTransferable records the dragged node, importData moves it, and exportDone clears it.
	 * A drop therefore only works on a drag that this same handler started.
	 */
	private class BookmarkTransferHandler extends TransferHandler {
		private static final long serialVersion = 1L;
		private MutableTreeNode draggedNode;

		@Override
		public boolean canImport(final TransferHandler.TransferSupport info) {
			// A drop is accepted only with the bookmark flavor and a target path that ends in a
			// folder; drops onto bookmarks or onto empty space are refused.
			if (!info.isDrop())
				return false;

			if (!info.isDataFlavorSupported(flavor))
				return false;

			JTree.DropLocation dl = (JTree.DropLocation)info.getDropLocation();
			TreePath dest = dl.getPath();
			
			if (dest == null)
				return false;
	
			MutableTreeNode destNode = (MutableTreeNode)dest.getLastPathComponent();
	
			if (! destNode.getAllowsChildren())
				return false;
			
			return true;  
		}

		@Override
		public boolean importData(final TransferHandler.TransferSupport info) {
			// Rechecks the drop conditions, because importData can be reached without a prior
			// canImport.
			if (!canImport(info))
				return false;

			JTree.DropLocation dl = (JTree.DropLocation)info.getDropLocation();
			TreePath dest = dl.getPath();
			MutableTreeNode destNode = (MutableTreeNode)dest.getLastPathComponent();

			// An index of -1 means the drop was onto the folder rather than between rows, so the
			// node is appended. For a folder with 3 children, index becomes 3.
			int index = dl.getChildIndex();
			if (index == -1)
				index = destNode.getChildCount();
			
			model.moveNode(draggedNode, destNode, index);
			// The node's new path is built from the drop target, then expanded and selected so the
			// moved node stays visible.
			TreePath path2 = dest.pathByAddingChild(draggedNode);
			((JTree)info.getComponent()).expandPath(path2);
			((JTree)info.getComponent()).setSelectionPath(path2);
			return true;
		}

		@Override
		public int getSourceActions(final JComponent c) {
			// Only moves are offered; a bookmark is never copied by dragging.
			return MOVE;
		}

		@Override
		protected void exportDone(final JComponent c, final Transferable t, final int act)  {
			draggedNode = null;
			return;
		}

		@Override
		protected Transferable createTransferable(final JComponent c) {
			JTree tree = (JTree)c;
			// The tree uses single selection, so the selected node is the one being dragged.
			MutableTreeNode node = (MutableTreeNode)tree.getSelectionPath().getLastPathComponent();
			tree.setDropMode(DropMode.ON_OR_INSERT);

			draggedNode = node;
			return new BookmarkTransferable(model, node);
		}
	}


	private class BookmarkNameDialog extends JDialog {
		private static final long serialVersion = 1L;
		private final JTextField nameField;
		private final JTree tree;
		private TabState pendingBookmark;

		/**
		 * Modal, so setVisible(true) in editBookmark blocks until the listener hides the dialog.
		 */
		BookmarkNameDialog(Frame owner, String title) {
			super (owner, title, true);


			// Get the mouse position, and position widow just below
			Point mousePos = MouseInfo.getPointerInfo().getLocation();
			// Placed 10 pixels right of and below the pointer. Because the dialog is reused, this
			// position is fixed when it is first created.
			mousePos.translate(10, 10);
			setLocation (mousePos);

			nameField = new JTextField();

			JPanel mainPanel = new JPanel(new BorderLayout());

			JLabel label = new JLabel(Localisation.getText(keyPrefix + "name"));
			
			label.setLabelFor(nameField);

			// Construct the central data entry area
			Box box = Box.createHorizontalBox();
			box.add(label);
			box.add(Box.createHorizontalStrut(5));
			box.add(nameField);
			box.add(Box.createHorizontalGlue());
			box.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

			tree = new JTree(model);
			tree.setShowsRootHandles(true);
			tree.setEditable(false);
			// Drops every leaf path from a selection request. If only leaves were requested, the
			// call is ignored and the previous folder stays selected, so clicking a bookmark never
			// moves the target away from a folder. A null request still clears the selection.
			DefaultTreeSelectionModel tsm = new DefaultTreeSelectionModel() {

				private static final long serialVersion = 1L;

				@Override
				public void setSelectionPaths(TreePath[] pPaths) {
					if (pPaths == null) {
						super.setSelectionPaths(pPaths);
					} else {

						ArrayList<TreePath> pf = new ArrayList<TreePath>();
						for (TreePath tp : pPaths) {
							MutableTreeNode mtn = (MutableTreeNode)tp.getLastPathComponent();
							if (mtn.getAllowsChildren())
								pf.add(tp);

						}
						if (pf.size() > 0)
							super.setSelectionPaths(pf.toArray(new TreePath [pf.size()]));

					}
				};
			};
			tsm.setSelectionMode (DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
			tree.setSelectionModel(tsm);
			BookmarkTreeRenderer renderer = new BookmarkTreeRenderer(false);
			tree.setCellRenderer(renderer);
			// Selecting the root at the start gives the dialog a target folder before the user
			// clicks anything.
			tree.setSelectionPath(new TreePath(model.getRoot()));

			mainPanel.add(box, BorderLayout.PAGE_START);
			mainPanel.add(new JScrollPane(tree), BorderLayout.CENTER);
			mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));



			final JOptionPane optionPane = new JOptionPane(
					mainPanel
					);
			optionPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
			optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);

			optionPane.addPropertyChangeListener(
					new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent e) {
							String prop = e.getPropertyName();

							// Reacts only to value changes from this pane while the dialog is
							// showing and focused.
							if (isVisible()
									&& (e.getSource() == optionPane)
									&& (prop.equals(JOptionPane.VALUE_PROPERTY))
									&& isFocused() ) {

								Object value = e.getNewValue();

								// Skips the change caused by the reset just below.
								if (value == JOptionPane.UNINITIALIZED_VALUE) {
									//ignore reset
									return;
								}

								// Resetting the value lets the same button fire a change again the
								// next time it is pressed, for example after a rejected name.
								optionPane.setValue(
										JOptionPane.UNINITIALIZED_VALUE);

								// YES_OPTION and OK_OPTION share the same int value, so this
								// matches the OK button.
								if (value.equals(JOptionPane.YES_OPTION) && pendingBookmark != null) {

									TreePath tp = tree.getSelectionPath();

									if (tp == null)
										return;

									MutableTreeNode node = (MutableTreeNode)tp.getLastPathComponent();

									if (! node.getAllowsChildren())
										return;

									String strName = nameField.getText().trim();

									// Rejects names that are too long, contain '/', or match a
									// label already in the chosen folder. A rejected name shows a
									// warning, then selects the text in the field and keeps the
									// dialog open.
									if (strName.length() > model.maxLabelLength(false) || strName.indexOf('/') != -1 || model.indexOfLabel(node, strName) != -1) {
										// Details are invalid
										JOptionPane.showMessageDialog(owner,
												Localisation.getText(keyPrefix + "invalidName", strName,  model.maxLabelLength(false)),
												addTitle(),
												JOptionPane.WARNING_MESSAGE);										
										nameField.requestFocusInWindow();
										nameField.selectAll();
									} else {							
										// On success the bookmark is added under the chosen
										// folder, and the pending reference is cleared before
										// hiding.
										model.addLeaf (node, pendingBookmark, strName);

										pendingBookmark = null;
										setVisible(false);										
									}

								} else { //user closed dialog or clicked cancel
									// Cancel, or any other value, throws away the pending
									// bookmark.
									pendingBookmark = null;
									setVisible(false);
								}
							}
						}
					});				
			setContentPane(optionPane);

			pack();
		}

		/**
		 * When getSaveError reports a reason, only a warning is shown and the dialog is not
		 * opened. Otherwise the bookmark's toString becomes a proposed name, made unique within
		 * the selected folder, or within the root if nothing is selected.
		 */
		private void editBookmark(TabState bm) {

			String invalidReason = bm.getSaveError();

			if (invalidReason == null) {
				pendingBookmark = bm;
				TreePath tp = tree.getSelectionPath();
				String strName = pendingBookmark.toString(); 
				MutableTreeNode targetNode;

				if (tp == null) {
					targetNode = (MutableTreeNode)model.getRoot();
				} else {
					targetNode = (MutableTreeNode)tp.getLastPathComponent();
				}
				// The false flag asks for a unique bookmark label rather than a folder label.
				strName = model.uniqueLabel(strName, false, targetNode);
				nameField.setText(strName);
				setVisible(true);
			} else {
				JOptionPane.showMessageDialog(owner,
						Localisation.getText(keyPrefix + "saveError", invalidReason),
						addTitle(),
						JOptionPane.WARNING_MESSAGE);
			}
		}
	}


	// This class presents a dialog to manage nested bookmarks: add, delete,
	// edit and play.
	private class BookmarksDialog extends JDialog implements ActionListener {
		private static final long serialVersion = 1L;
		/**
		 * These command strings are shared by the toolbar buttons and the popup menu, so both
		 * paths reach the same actions.
		 */
		private static final String addCommand = "add";
		private static final String deleteCommand = "delete";
		private static final String gotoCommand = "goto";
		private static final String showDetailsCommand = "showDetails";

		// This is the tree control used to view the hierarchy.
		private JTree tree;
		private JButton newFolderButton;
		private JButton deleteButton;
		private JButton detailsButton;
		private JButton gotoButton;

		BookmarksDialog(Frame owner, String title) {
			// Modeless, so the user can keep working in the main window while managing bookmarks.
			super (owner, title, false);

			// Get the mouse position, and position widow just below
			Point mousePos = MouseInfo.getPointerInfo().getLocation();
			mousePos.translate(10, 10);
			setLocation (mousePos);

			JPanel mainPanel = new JPanel(new BorderLayout());
			tree = new JTree(model);
			tree.setShowsRootHandles(true);
			tree.setEditable(true);
			tree.getSelectionModel().setSelectionMode (DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
			tree.addTreeSelectionListener(new TreeSelectionListener () {
				public void valueChanged(TreeSelectionEvent evt) {
					// Button states follow the path from each selection event.
					updateButtons(evt.getPath());
				}
			});

			BookmarkTreeRenderer renderer = new BookmarkTreeRenderer(true);
			tree.setCellRenderer(renderer);
			BookmarkNodeEditor nodeEditor = new BookmarkNodeEditor(model);
			tree.setCellEditor(new DefaultTreeCellEditor(tree, renderer, nodeEditor) {
				@Override
				public Component getTreeCellEditorComponent(JTree tree, Object value,
						boolean isSelected, boolean expanded, boolean leaf, int row) {
					// The leaf flag is recomputed from getAllowsChildren, so while a label is
					// being edited it shows the same icon the renderer draws.
					leaf = ! ((MutableTreeNode)value).getAllowsChildren();
					return (super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row));
				}
			});
			tree.setDragEnabled(true);
			// If editing is interrupted, for example by selecting another node, the typed label is
			// committed rather than discarded.
			tree.setInvokesStopCellEditing(true);
			tree.setTransferHandler(new BookmarkTransferHandler());
			// The same drop mode is set again each time a drag starts.
			tree.setDropMode(DropMode.ON_OR_INSERT);

			final BookmarkPopupMenu menu = new BookmarkPopupMenu();
			// The popup is checked on press, release and click because the popup trigger arrives
			// on different mouse events on different platforms.
			tree.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					menu.maybeShowPopup(e);
				}
				public void mouseReleased(MouseEvent e) {
					menu.maybeShowPopup(e);
				}
				public void mouseClicked(MouseEvent e) {
					menu.maybeShowPopup(e);
				}
			});

			mainPanel.add(new JScrollPane(tree), BorderLayout.CENTER);

			String newFolderIcon = Localisation.getText(keyPrefix + "newFolder");
			String deleteIcon = Localisation.getText(keyPrefix + "delete");
			String detailsIcon = Localisation.getText(keyPrefix + "showDetails");
			String gotoIcon = Localisation.getText(keyPrefix + "goto");
			String tttkf = "bookmarks.tooltip.";
			newFolderButton = new IconButton(newFolderIcon, Localisation.getText(tttkf+"newFolder"), Icons.folderNew, Icons.folderNewGrey);
			newFolderButton.setActionCommand(addCommand);
			newFolderButton.addActionListener(this);
			deleteButton = new IconButton(deleteIcon, Localisation.getText(tttkf+"delete"), Icons.deleteLarge, null);
			deleteButton.setActionCommand(deleteCommand);
			deleteButton.addActionListener(this);
			detailsButton = new IconButton(detailsIcon, Localisation.getText(tttkf+"showDetails"), Icons.starYellowView, null);
			detailsButton.setActionCommand(showDetailsCommand);
			detailsButton.addActionListener(this);
			gotoButton = new IconButton(gotoIcon, Localisation.getText(tttkf+"goto"), Icons.starYellowPlay, null);
			gotoButton.setActionCommand(gotoCommand);
			gotoButton.addActionListener(this);

			JToolBar toolbar = new JToolBar();
			toolbar.setFloatable(false);
			toolbar.add(newFolderButton);
			toolbar.addSeparator();
			toolbar.add(deleteButton);
			toolbar.addSeparator();
			toolbar.add(detailsButton);
			toolbar.addSeparator();
			toolbar.add(gotoButton);
			// The selection listener is already attached, so selecting the root here also sets the
			// starting button states: new folder on, and delete, details and go to off.
			tree.setSelectionPath(new TreePath(model.getRoot()));

			mainPanel.add(toolbar, BorderLayout.PAGE_START);
			mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

			JOptionPane optionPane = new JOptionPane(
					mainPanel
					);
			optionPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

			optionPane.addPropertyChangeListener(
					new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent e) {
							String prop = e.getPropertyName();

							if (isVisible()
									&& (e.getSource() == optionPane)
									&& (prop.equals(JOptionPane.VALUE_PROPERTY))
									&& isFocused() ) {

								Object value = e.getNewValue();

								if (value == JOptionPane.UNINITIALIZED_VALUE) {
									//ignore reset
									return;
								}

								optionPane.setValue(
										JOptionPane.UNINITIALIZED_VALUE);

								// Only OK closes the manager. Changes have already been applied to
								// the model as the user made them.
								if (value.equals(JOptionPane.OK_OPTION)) {
									setVisible(false);	
								}
							}
						}
					});				
			setContentPane(optionPane);

			pack();
		}


		/**
		 * New folder is allowed only on folders, details and go to only on bookmarks, and delete
		 * on any node but the root. A null path disables every button.
		 */
		private void updateButtons(TreePath tp) {
			if (tp == null) {
				newFolderButton.setEnabled(false);
				deleteButton.setEnabled(false);
				detailsButton.setEnabled(false);
				gotoButton.setEnabled(false);
			} else {
				MutableTreeNode node = (MutableTreeNode)tp.getLastPathComponent();

				boolean allowEdit = node.getAllowsChildren();

				newFolderButton.setEnabled(allowEdit);
				deleteButton.setEnabled(node != model.getRoot());
				detailsButton.setEnabled(! allowEdit);
				gotoButton.setEnabled(! allowEdit);
			}
		}
		private void deleteNode (TreePath tp) {
			if (tp != null) {
				MutableTreeNode node = (MutableTreeNode)tp.getLastPathComponent();
				// Removes the node and its whole subtree straight away, without asking for
				// confirmation.
				model.removeNodeFromParent(node);
			}
		}
		private void showDetails(TreePath tp) {
			if (tp != null) {
				// Details are shown only for a state that is a TabState. The panel is built
				// against the main window tab that matches the bookmark's tab type.
				PreferencesTreeNode node = (PreferencesTreeNode)tp.getLastPathComponent();
				PreferencesSavable state = node.getState();

				if (node.getState() != null && state instanceof TabState) {
					String label = model.getLabel(node);
					String title = Localisation.getText(keyPrefix + "showDetails.title", SFlowTrendUI.getHomeName(), label);
					JOptionPane.showMessageDialog(this, BookmarkDetails.createDetailPanel(
							SFlowTrend.getInstance().getController().getMainWindow().getTab(((TabState)state).getTabType()), (TabState)state),
							title,
							JOptionPane.PLAIN_MESSAGE);
				}
			}
		}

		private void gotoNode (TreePath tp) {
			if (tp != null) {
				MutableTreeNode node = (MutableTreeNode)tp.getLastPathComponent();
				// Folders produce no event, because fireItemSelected ignores any node that is not
				// a leaf.
				fireItemSelected(node);
			}
		}
		// Invoked when the user presses the buttons
		public void actionPerformed(ActionEvent evt) {
			// Get action command
			String command = evt.getActionCommand();
			TreePath tp = tree.getSelectionPath();
			// A new folder goes under the selected node, or under the root when nothing is
			// selected. It gets a unique localised name and is then selected, which updates the
			// buttons.
			if (addCommand.equals(command)) {
				MutableTreeNode targetNode;
				if (tp == null) {
					targetNode = (MutableTreeNode)model.getRoot();
				} else {
					targetNode = (MutableTreeNode)tp.getLastPathComponent();
				}
				String strName = Localisation.getText(keyPrefix + "newFolder");
				strName = model.uniqueLabel(strName, true, targetNode);

				PreferencesTreeNode ptn = model.addFolder(targetNode, strName);
				TreePath newPath = new TreePath(model.getPathToRoot(ptn));
				tree.setSelectionPath(newPath);
			} else if (deleteCommand.equals(command)) {
				deleteNode(tp);
			} else if (showDetailsCommand.equals(command)) {
				showDetails(tp);
			} else if (gotoCommand.equals(command)) {
				gotoNode(tp);
			}
		}

		// This is the popup menu presented when the user 
		// right clicks on a tree node.
		private class BookmarkPopupMenu extends JPopupMenu implements ActionListener {
			private static final long serialVersion = 1L;
			private static final String renameCommand = "rename";
			/**
			 * The path that was right-clicked, captured when the menu opens. It is null for the
			 * root or for empty space, so every action in the menu then does nothing.
			 */
			private TreePath target = null;

			BookmarkPopupMenu() {
				JMenuItem renameItem = new JMenuItem (Localisation.getText(keyPrefix + "rename"));
				renameItem.setActionCommand(renameCommand);
				renameItem.addActionListener(this);
				add (renameItem);

				JMenuItem deleteItem = new JMenuItem (Localisation.getText(keyPrefix + "delete"));
				deleteItem.setActionCommand(deleteCommand);
				deleteItem.addActionListener(this);				
				add (deleteItem);

				addSeparator();

				JMenuItem detailsItem = new JMenuItem (Localisation.getText(keyPrefix + "showDetails"));
				detailsItem.setActionCommand(showDetailsCommand);
				detailsItem.addActionListener(this);				
				add (detailsItem);

				JMenuItem gotoItem = new JMenuItem (Localisation.getText(keyPrefix + "goto"));
				gotoItem.setActionCommand(gotoCommand);
				gotoItem.addActionListener(this);				
				add (gotoItem);


			}

			public void actionPerformed(ActionEvent evt) {
				if (target == null)
					return;
				String command = evt.getActionCommand();

				if (renameCommand.equals(command)) {
					// Rename starts in-place editing through the tree's cell editor, using the
					// model-aware BookmarkNodeEditor.
					tree.startEditingAtPath(target);
				} else if (deleteCommand.equals(command)) {
					deleteNode(target);
				} else if (showDetailsCommand.equals(command)) {
					showDetails(target);
				} else if (gotoCommand.equals(command)) {
					fireItemSelected((MutableTreeNode)target.getLastPathComponent());
				}
			}

			void maybeShowPopup(MouseEvent evt) {
				if (evt.isPopupTrigger()) {
					int x = evt.getX();
					int y = evt.getY();

					// Save node for menu callback
					int row = tree.getRowForLocation(x, y);
					if (row != -1) {
						target = tree.getPathForRow(row);
						MutableTreeNode tn = (MutableTreeNode)target.getLastPathComponent();
						if (tn == model.getRoot()) {
							// The root node should not be manipulated, remove context for menu items.
							target = null;
						}
						MenuElement [] me = getSubElements();

						for (MenuElement m : me) {
							String command = ((JMenuItem)m).getActionCommand();

							// Nothing is enabled on the root. On a bookmark every item is enabled,
							// while on a folder only rename and delete are; for example,
							// right-clicking a folder disables details and go to.
							boolean isEnabled = ((tn != model.getRoot()))
									&& ((! tn.getAllowsChildren() ) || deleteCommand.equals(command) || renameCommand.equals(command));

							m.getComponent().setEnabled(isEnabled);
						}
						show(evt.getComponent(), x, y);
					} else { // Invalid row, ignore
						// A right-click away from any row clears the target, so no menu appears
						// and no stale path is kept.
						target = null;
					}
				}
			}
	
		}
	}
}
