/*
 * Shows per-host statistics for the category chosen in a combo box as an expandable tree. A
 * QueryRunner calls back into this panel to get its load tasks. Each task captures the category
 * when it is built and queries a one-minute window. It then rebuilds the tree model and re-expands
 * the nodes that were open, or switches a CardLayout to a no-data card. Clicking a row goes
 * through the renderer's selection model to fireItemEvent, and the SelectionHandler registered on
 * this panel turns the row into a HostTabState for the navigator. The updatingSelection flag stops
 * combo changes made inside getTab from navigating again.
 */
package com.elbenia.sflowtrend.ui.hoststats;

import com.elbenia.sflowtrend.query.Metric;
import com.elbenia.sflowtrend.query.MinuteDate;
import com.elbenia.sflowtrend.query2.QueryResults;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.chartcontrols.TextAreaPanel;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.config.ServerInfo;
import com.elbenia.sflowtrend.connection.ClientQueryController;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.support.Pair;
import com.elbenia.sflowtrend.ui.AgentView;
import com.elbenia.sflowtrend.ui.BookmarkDetails;
import com.elbenia.sflowtrend.ui.ChartColumn;
import com.elbenia.sflowtrend.ui.ChartKind;
import com.elbenia.sflowtrend.ui.ChartType;
import com.elbenia.sflowtrend.ui.IntPair;
import com.elbenia.sflowtrend.ui.ObjectScope;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.SFlowTrendUI.TabId;
import com.elbenia.sflowtrend.ui.Selection;
import com.elbenia.sflowtrend.ui.events.RowsEvent;
import com.elbenia.sflowtrend.ui.events.RowsListener;
import com.elbenia.sflowtrend.ui.hoststats.HostStatsTreeModel.HostStatsRow;
import com.elbenia.sflowtrend.ui.layout.ComponentLayout;
import com.elbenia.sflowtrend.ui.layout.HostTreeNode;
import com.elbenia.sflowtrend.ui.layout.TimeMode;
import com.elbenia.sflowtrend.ui.layout.TreeTableCellRenderer;
import com.elbenia.sflowtrend.ui.query.QueryRunner;
import com.elbenia.sflowtrend.ui.query.QueryTask;
import com.elbenia.sflowtrend.ui.tabstate.HostStatsTabState;
import com.elbenia.sflowtrend.ui.tabstate.HostTabState;
import com.elbenia.sflowtrend.ui.tabstate.TabState;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class HostStatsPanel extends JPanel implements ItemSelectable, AgentView, QueryRunner.QuerySource, RowsListener{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Prefix for localisation keys and for the QueryRunner; getTabLabels also builds its label key
	 * from it.
	 */
	private static final String hostStatsPrefix= "hostStats.";
	/**
	 * Names under which the two cards are added to cardPanel and later chosen with
	 * CardLayout.show.
	 */
	private static final String noDataCardKey = "noDataCard";
	private static final String dataCardKey = "dataCard";
	
	private JComboBox<HostStatCategory> viewModeBox;
	private JTree tree;
	private JScrollPane treeScroll;
	private JPanel noDataPanel;
	private JPanel cardPanel;
	private final QueryRunner loader;
	private final SFlowTrendUI navigator;
	private final LocalClient session;
	
	/**
	 * True only while getTab sets the combo box, so the combo's item listener skips navigation for
	 * that change.
	 */
	boolean updatingSelection = false;
	
	HostStatsPanel(SFlowTrendUI navigator, LocalClient session) {
		
		this.navigator = navigator;
		this.session = session;
		
		// The runner gets this panel as its QuerySource, so the tasks it runs come from
		// getPrimaryQuery and getSecondaryQuery.
		this.loader = new QueryRunner(navigator, session, this, hostStatsPrefix);

		
		setLayout(new BorderLayout());
		setOpaque(false);
		
		add(createToolbar(), BorderLayout.PAGE_START);
		
		cardPanel = new JPanel();
		CardLayout cardLayout = new CardLayout();
		cardPanel.setLayout(cardLayout);
		cardPanel.setOpaque(false);
		
		this.tree = createTree();
		treeScroll = new JScrollPane(tree);
		
		noDataPanel  = new JPanel(new BorderLayout());
		noDataPanel.setOpaque(false);
		
		TextAreaPanel tap = new TextAreaPanel(Localisation.getText(hostStatsPrefix+"noDataYet"));
		tap.setOpaque(false);
		tap.setBorder(BorderFactory.createTitledBorder(Localisation.getText(hostStatsPrefix+"noData")));
		
		noDataPanel.add(tap, BorderLayout.CENTER);
		
		noDataPanel.setBorder(BorderFactory.createEmptyBorder(50, 50, 50, 50));
		cardPanel.add(noDataPanel, noDataCardKey);
		cardPanel.add(treeScroll, dataCardKey);
		
		// Starts on the no-data card; a finished load task decides whether the tree card replaces
		// it.
		cardLayout.show(cardPanel, noDataCardKey);
		
		add(cardPanel, BorderLayout.CENTER);

		tagComponentName();
		
		session.getAgentModel().addServiceListener(this);
	}
	
    private void tagComponentName() {
        OnlineHelp.setHelpId(this, "hosts.stats");
    }
	
	private JPanel createToolbar() {

		JPanel panel = new JPanel();
		panel.setLayout(new ComponentLayout());
		panel.setOpaque(false);

		JLabel viewModeLabel = new JLabel(Localisation.getText(hostStatsPrefix+"view"));
		viewModeBox = new JComboBox<HostStatCategory>(HostStatCategory.values());
		// With only one HostStatCategory there is nothing to choose, so the box is disabled.
		viewModeBox.setEnabled(viewModeBox.getItemCount() > 1);
		viewModeBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					// Only a user change on a visible panel navigates; changes made by getTab
					// while updatingSelection is true are ignored.
					if (!updatingSelection && isShowing())
						navigator.show(getSelectedTab());
				}
			}
		});
		
		viewModeLabel.setLabelFor(viewModeBox);
		
		panel.add(viewModeLabel);
		panel.add(Box.createHorizontalStrut(1));
		panel.add(viewModeBox);
		panel.add(Box.createHorizontalGlue());
		
		// SelectionHandler listens to this panel's own item events, which fireItemEvent raises
		// when a stats row is picked in the tree.
		addItemListener(new SelectionHandler());

		panel.setBorder(EMPTY_BORDER);
		return panel;
	}
	private JTree createTree() {
		
		final TreeTableCellRenderer rtc = new TreeTableCellRenderer();
		
		final JTree tree = new JTree(new HostStatsTreeModel()) {		
			
			private static final long serialVersionUID = 1L;

			@Override
			public String getToolTipText(MouseEvent evt) {
				// Tooltips show the renderer's cell value under the mouse, which is why the tree
				// is registered with ToolTipManager below.
				return rtc.getCellValue(evt);
			}
			
			@Override
			public int getRowHeight() {
				// A height of zero together with isFixedRowHeight returning false makes JTree ask
				// the renderer for each row's height, so rows may differ in size.
				return 0; 
			}
			
			@Override
			public boolean isFixedRowHeight() {
				return false;
			}
			
		};
		ToolTipManager.sharedInstance().registerComponent(tree);

		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		// With a null model JTree uses an empty selection model, so the tree itself never holds a
		// selection; picking rows works through the renderer's own selection model instead.
		tree.setSelectionModel(null);
		
		
		tree.setCellRenderer(rtc);
		// The renderer also handles mouse clicks, and these drive the selection model that the
		// listener below watches.
		tree.addMouseListener(rtc);
		tree.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		

		rtc.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {			
			public void valueChanged(TreeSelectionEvent e) {
				TreePath path = e.getPath();
				if (path!=null) {
					HostTreeNode node = (HostTreeNode) path.getLastPathComponent();
					// Only rows of type HostStatsRow raise an item event; other nodes are ignored.
					if(node.getTableRow() instanceof HostStatsRow)
						fireItemEvent((HostStatsRow)node.getTableRow(), ItemEvent.SELECTED);
				}
			}
		});
		
		tree.addTreeExpansionListener(new TreeExpansionListener() {			
			@Override
			public void treeExpanded(TreeExpansionEvent event) {
				
				// Expanding a node expands each direct child, and each of those expansions fires
				// this listener again, so the whole subtree below opens at once.
				Enumeration childEnum = ((HostTreeNode)event.getPath().getLastPathComponent()).children();
				while(childEnum.hasMoreElements()){
					tree.expandPath(new TreePath(((HostTreeNode)childEnum.nextElement()).getPath()));
				}
			}
			@Override
			public void treeCollapsed(TreeExpansionEvent event) { }
		});
		
		return tree;
	}

	
	// AgentView
	
	@Override
	public void apply(ServerInfo serverInfo) { }

	@Override
	public void setHelpTopic(IntPair helpTopic) { }

	@Override
	public TabState getSelectedTab() {
		// The tab state records only the category now chosen in the combo box.
		HostStatCategory view = (HostStatCategory) viewModeBox.getSelectedItem();
		HostStatsTabState tab = new HostStatsTabState(view);
		return tab;
	}

	@Override
	public ArrayList<Pair<String, String>> getTabLabels(TabState tab) {
		if (tab == null || !(tab instanceof HostStatsTabState))
			return null;
		HostStatsTabState hostStatsTab = (HostStatsTabState) tab;
		// Yields one label whose key is tab.state.hostStats.stats and whose value is the
		// category's text.
		String labelId = "tab.state." + hostStatsPrefix;
		ArrayList<Pair<String, String>> labels = new ArrayList<Pair<String, String>>();
		labels.add(new Pair<String, String>(labelId + "stats",
				hostStatsTab.getStatsType().toString()));
		return labels;
	}

	/**
	 * A target with no ObjectScope (null) is treated the same as allSwitches or allInterfaces.
	 */
	private static boolean isAllSelection(Object selection) {
		ObjectScope scope = ObjectScope.fromObject(selection);
		if (scope == null || scope == ObjectScope.allSwitches
				|| scope == ObjectScope.allInterfaces)
			return true;
		return false;
	}
	@Override
	public boolean isSelected(TabState tab) {
		if (tab == null)
			return false;
		if (tab instanceof HostStatsTabState
				&& tab.getTabType() == getColumnSpec())
			return true;
		// A host stats tab aimed at all switches or all interfaces is also accepted here, whatever
		// its tab type.
		if (tab instanceof HostStatsTabState && isAllSelection(tab.getTarget()))
			return true;
		return false;
	}

	@Override
	public TabId getColumnSpec() {
		return TabId.hostStats;
	}

	@Override
	public boolean getSortIndex() {
		return true;
	}

	@Override
	public int getTabCount() {
		return -1;
	}

	@Override
	public void refresh() {
		// Refresh only updates the counter view in the main window's status bar; the tree itself
		// is reloaded by query tasks.
		BookmarkDetails.updateCounterView(session.getMainWindow().getStatusBar(), session, true);
	}
	
	@Override
	public TabState getTab(TabId variant, TabState requested) {
		
		// Copies the requested category into the combo box with updatingSelection raised, so the
		// item listener does not call navigator.show again during this navigation; a null category
		// keeps the current choice.
		if (requested != null && requested instanceof HostStatsTabState) {
			updatingSelection = true;
			HostStatsTabState hostStatsTab = (HostStatsTabState) requested;
			HostStatCategory statsTypeValue = hostStatsTab.getStatsType();
			if (statsTypeValue != null)
				viewModeBox.setSelectedItem(statsTypeValue);
			updatingSelection = false;
		}
		refresh();
		// Loads data for the category now in the box; the returned state reflects the combo box
		// after the update.
		this.loader.submitQuery(this);
		return getSelectedTab();
	}

	@Override
	public void clear() {
		// Clearing reloads through the primary query rather than emptying the tree.
		loader.submitPrimary(this);
	}

	@Override
	public void getPlaceholder() {}
	
	// QueryRunner.QuerySource
	
	@Override
	public void setQueryDate(Date queryDate) { }

	@Override
	public QueryTask getPrimaryQuery() {
		return createLoadTask();
	}

	/**
	 * Primary and secondary queries are built the same way, each as a fresh load task for the
	 * current category.
	 */
	@Override
	public QueryTask getSecondaryQuery() {
		return createLoadTask(); 
	}

	@Override
	public QueryTask getTertiaryQuery() { return null; }

	
	private QueryTask createLoadTask() {
		return new QueryTask() {
			
			// Captured when the task is built, so changing the combo box while the query runs does
			// not change what this task loads or how finish fills the model.
			private final HostStatCategory target = (HostStatCategory) viewModeBox.getSelectedItem();
			// Stays null until execute stores a result; finish treats null as no data.
			private QueryResults dataQuery = null;
			
			@Override
			protected void execute(ClientQueryController queryEngine)
					throws QueryException, ConnectionException {
				// The window ends at the last data time minus an offset in milliseconds that the
				// category reads from the server model, and starts one minute earlier. For
				// example, with an offset of 120000 ms and last data at time t, the query covers
				// t-3 min to t-2 min.
				MinuteDate lastTime = new MinuteDate(session.getLastDataTime().getTime() - target.readValue(session.getServerModel()));
				MinuteDate startTime = new MinuteDate(lastTime);
				startTime.decrementMinute();

				dataQuery = session.runHostQuery(
						target.getCounterGroup(), 
						startTime, 
						lastTime, 
						0, 
						null,
						Metric.all, 
						0, 
						null, 
						false);				
			}

			@Override
			protected void finish(String failure) {
				
				// The failure text is not consulted; only whether a result arrived decides which
				// card is shown.
				if(dataQuery == null){
					((CardLayout)cardPanel.getLayout()).show(cardPanel, noDataCardKey);
				}else{
				
				
					HostStatsTreeModel tableModel = (HostStatsTreeModel) tree.getModel();
					List<HostTreeNode> nodePaths = new ArrayList<HostTreeNode>();
					// Expanded nodes are gathered before setStats replaces the data, so that they
					// can be opened again afterwards.
					Enumeration expandedRows = tree.getExpandedDescendants(new TreePath(tableModel.getRoot()));
			        if(expandedRows != null){			        
				        while (expandedRows.hasMoreElements()) {	        	
				        	nodePaths.add((HostTreeNode)((TreePath)expandedRows.nextElement()).getLastPathComponent());	            
				        }
			        }				
					tableModel.setStats(dataQuery, target);
					
					
					// An update that leaves the root with no children falls back to the no-data
					// card.
					if(tableModel.getChildCount(tableModel.getRoot()) == 0){
						((CardLayout)cardPanel.getLayout()).show(cardPanel, noDataCardKey);
					}else{
						((CardLayout)cardPanel.getLayout()).show(cardPanel, dataCardKey);						
						// collectMatchingRows maps the old expanded nodes onto the new model, and
						// only the nodes it returns are expanded again.
						List<HostTreeNode> expandedNodeList = tableModel.collectMatchingRows(nodePaths);
						for(HostTreeNode expandNode : expandedNodeList){
							tree.expandPath(new TreePath(expandNode.getPath()));					
						}
					}				
					
				}
			}
		};
	}
	
	// ItemSelectable
	
    private void fireItemEvent(HostStatsRow statsRow, int state) {
        // Walks the listener array from the end in class and listener pairs, the layout
        // EventListenerList uses, and creates the event only once, and only if some ItemListener
        // is present.
        Object[] listeners = listenerList.getListenerList();
        ItemEvent e = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ItemListener.class) {
		if (e == null)
		    e = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, statsRow, state);
		((ItemListener)listeners[i+1]).itemStateChanged(e);
            }	       
        }
    }
	
	@Override
	public Object[] getSelectedObjects() {
		
		// The selection lives in the renderer's selection model, because the tree's own model was
		// set to null in createTree.
		TreeSelectionModel selectionModel = null;
		if(tree != null)
			selectionModel = ((TreeTableCellRenderer)tree.getCellRenderer()).getSelectionModel();
		
		if(selectionModel == null)
			return null;
			
		TreePath path = selectionModel.getSelectionPath();
		
		if(path == null || path.getPathCount() == 0)
			return null;
		
		HostTreeNode node = (HostTreeNode) path.getLastPathComponent();
		
		// The single selected object is the value at index 0 of the selected node's table row.
		Object target = node.getTableRow().getValueAt(0);
		
		return new Object[]{target};
	}
	
	@Override
	public void addItemListener(ItemListener listener) {
		listenerList.add(ItemListener.class, listener);
	}

	@Override
	public void removeItemListener(ItemListener listener) {
		listenerList.remove(ItemListener.class, listener);
	}
	
	/**
	 * Turns a picked stats row into navigation to a host chart tab for the matching service.
	 */
	private class SelectionHandler implements ItemListener {
		
		/**
		 * Reference id compared with the row's uuid; a row whose uuid equals it, or is null, is
		 * matched by its description instead.
		 */
		private final String allId = new UUID(0, 0).toString();

        public void itemStateChanged(ItemEvent evt) {
        	if (evt.getStateChange() != ItemEvent.SELECTED || evt.getItem() == null) {
                return;
            }

            HostStatsRow item = (HostStatsRow) evt.getItem();
            String uuid = item.getUUID();
            String id = item.getId();

            // This negated isVirtualHost value is passed to describe, chooses the chart field, and
            // is stored in the new tab state.
            boolean virtualHost = !item.isVirtualHost();
            boolean isMultiHost = false;
            
            if (uuid == null) {
                isMultiHost = false;
            } else {
                isMultiHost = !uuid.equals(allId);
            }

            Selection selection = null;
            // The first matching service wins. With isMultiHost the match is by uuid, otherwise by
            // describe(virtualHost) equal to the row id; if nothing matches, selection stays null
            // and no tab is shown.
            List<Selection> list = session.getAgentModel().getServices();
            for (Selection item1 : list) {
                if (isMultiHost) {
                    if (item1.hasUuid() && item1.getUuid().toString().equals(uuid)) {
                        selection = item1;
                        break;
                    }
                } else if (id != null && id.equals(item1.describe(virtualHost))) {
                    selection = item1;
                    break;
                }
            }
            
            if (selection != null) {
            	// When the flag is true the category's first host field is used, otherwise its
            	// first v field; the tab opens on that chart type's first field, with default
            	// filter values and the last hour.
            	ChartType chartType = virtualHost? ((HostStatCategory) viewModeBox.getSelectedItem()).firstHostField(): ((HostStatCategory) viewModeBox.getSelectedItem()).firstVField();
            	HostTabState tab = new HostTabState(selection, virtualHost, 
            			chartType, chartType.getFields(false).get(0), ChartKind.defaultFilterValues, TimeMode.lastHour, null);
            	navigator.show(tab);
            }
        }
    }

	@Override
	public void onRows(RowsEvent event) {
		// Status refresh is skipped while hidden; getTab refreshes again when the panel is shown.
		if(isShowing())
			refresh();
	}
}
