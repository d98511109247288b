/*
 * Arranges panels in a fixed grid of columns by rows and passes data-change notifications on to
 * them. addMember checks that a component implements DashboardMember and fits the grid. It then
 * wraps the component in a margin plus a titled bevel border and pins its x, y, width and height
 * as fractions of the dashboard's own width and height springs. When a change event arrives while
 * the dashboard is on screen, refresh updates the bookmark counter in the status bar once. clear
 * then calls newDataAvailable on each member in the order the members were added.
 */
package com.elbenia.sflowtrend.ui.dashboard;

import com.elbenia.sflowtrend.config.ServerInfo;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.support.Pair;
import com.elbenia.sflowtrend.ui.AgentView;
import com.elbenia.sflowtrend.ui.BookmarkDetails;
import com.elbenia.sflowtrend.ui.ClientAgentController;
import com.elbenia.sflowtrend.ui.IntPair;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.SFlowTrendUI.TabId;
import com.elbenia.sflowtrend.ui.events.ItemsEvent;
import com.elbenia.sflowtrend.ui.events.ItemsListener;
import com.elbenia.sflowtrend.ui.events.RowsEvent;
import com.elbenia.sflowtrend.ui.events.RowsListener;
import com.elbenia.sflowtrend.ui.tabstate.DashboardTabState;
import com.elbenia.sflowtrend.ui.tabstate.TabState;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;

/**
 * The Dashboard is an AgentView laid out as a grid
 * of columns x rows holding DashboardMember components.
 */
public class Dashboard extends JPanel implements AgentView, ItemsListener,RowsListener{
	private static final long serialVersionUID = 1L;
	
	private static final int DEFAULT_MARGIN = 5;
	
	/**
	 * Gives access to the agent controller at construction and to the main window's status bar in
	 * refresh.
	 */
	private LocalClient engine;
	private int columns;
	private int rows;
	/**
	 * The width and height springs below belong to this panel; every member's position and size
	 * are scaled from them, so members grow and shrink with the dashboard.
	 */
	private SpringLayout layout;
	private Spring widthSpring;
	private Spring heightSpring;
	private Font font;
	
	/**
	 * Members in the order they were added; clear notifies them in this order.
	 */
	private List<DashboardMember> members = new ArrayList<DashboardMember>(); 

	public Dashboard(LocalClient engine,int columns, int rows, Font titleFont) {
		
		super();		
		this.engine = engine;
		
		// Registers this panel with the agent controller; the change handlers at the end of the
		// class only act while the panel is showing.
		ClientAgentController controller = this.engine.getAgentModel();
		controller.addDataListener(this);
		controller.addServiceListener(this);
		this.font = titleFont;
		
		OnlineHelp.setHelpId(this, "dashboard");
		
		layout = new SpringLayout();
		this.setLayout(layout);
		
		this.columns = columns;
		this.rows = rows;

		// Gives the panel springs with minimum 0, preferred 100 and no upper bound, so the layout
		// can stretch them to whatever size the panel is given.
		SpringLayout.Constraints myConstraints = layout.getConstraints(this);
		myConstraints.setWidth(Spring.constant(0, 100, Integer.MAX_VALUE));
		myConstraints.setHeight(Spring.constant(0, 100, Integer.MAX_VALUE));
		widthSpring = myConstraints.getWidth();
		heightSpring = myConstraints.getHeight();
		
		this.setOpaque(false);
	}
	
	
	@Override
	public void apply(ServerInfo info) {
	}

	@Override
	public void setHelpTopic(IntPair selTab) {
	}


	@Override
	public DashboardTabState getTab(TabId newID,TabState source) {
		// Updates the counter view before members are told to reload, so they read current
		// bookmark details; the state returned is always a new DashboardTabState.
		refresh();
		clear();
		return getSelectedTab();
	}

	@Override
	public int getTabCount() {
		return -1;
	}


	@Override
	public void clear() {
		for (DashboardMember m : members) m.newDataAvailable();
	}

	@Override
	public void getPlaceholder() {
		
	}

	@Override
	public TabId getColumnSpec() {
		return DashboardTabState.dashboardKind;
	}


	@Override
	public DashboardTabState getSelectedTab() {
		return new DashboardTabState();
	}


	@Override
	public ArrayList<Pair<String, String>> getTabLabels(TabState newSelection) {
		return null;
	}

	@Override
	public boolean getSortIndex() {
		return true;
	}

	@Override
	public boolean isSelected(TabState tabid) {
		return true;
	}

    /**
     * Add a component to this dashboard
     * @param component - must be a DashboardMember
     * @param col
     * @param row
     * @throws IllegalArgumentException - if component isn't DashboardMember or lies outside the grid
     */
    public void addMember(JComponent component, int col, int row, int width, int height) 
    	throws IllegalArgumentException {
		
		if (!(component instanceof DashboardMember)) 
			throw new IllegalArgumentException("Dashboard.add: attempt to add a non-DashboardMember to dashboard");
		
		// Zero width or height passes the check. Example with a 3-column grid: col 2 with width 1
		// ends at 3 and is accepted, while col 2 with width 2 ends at 4 and is rejected.
		if (col < 0 || row < 0 || width < 0 || height < 0
				|| col+width > columns || row+height > rows)
			throw new IllegalArgumentException("Dashboard.add (" + col + ", " + row + ") size (" + width + ", " + height +") ouside defined grid");
				
		// Add a border
		TitledBorder frame = BorderFactory.createTitledBorder(
				BorderFactory.createLoweredBevelBorder(), 
				component.getName(), 
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
				font);

		// Empty margin outside, titled bevel inside. The title is the component's current name, so
		// the name must be set before adding; StatusPanel's setBorder override finds the titled
		// part inside this compound.
		component.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN, DEFAULT_MARGIN), 
				frame));
		
		this.add(component);
		
		SpringLayout.Constraints constraints = layout.getConstraints(component);
		// The float casts keep the ratios fractional, since int division would give 1/4 = 0.
		// Example in a 4x3 grid: col 1, row 2, width 2, height 1 gives x at 1/4 of the width, y at
		// 2/3 of the height, half the width and a third of the height.
		constraints.setX(Spring.scale(widthSpring, ((float)col)/(float)columns));
		constraints.setY(Spring.scale(heightSpring, ((float)row)/(float)rows));
		constraints.setWidth(Spring.scale(widthSpring, ((float)width)/(float)columns));
		constraints.setHeight(Spring.scale(heightSpring, ((float)height)/(float)rows));
		
		// The cast holds because of the instanceof check at the top.
		members.add((DashboardMember)component);
    }

    /**
     * Refresh the bookmark details once for all members.
     */
    @Override
    public void refresh() {
    	// Runs once per event however many members there are; the members then read the refreshed
    	// details in newDataAvailable.
    	BookmarkDetails.updateCounterView(engine.getMainWindow().getStatusBar(), engine, true);
    }

	@Override
	public void onItemsChanged(ItemsEvent event) {
		// Events that arrive while the dashboard is hidden are ignored; getTab does the same
		// refresh and notify when the tab is requested.
		if (isShowing()) {
			refresh();
			clear();
		}
	}

	@Override
	public void onRows(RowsEvent event) {
		if (isShowing()) {
			refresh();
			clear();
		}
	}
	
}
