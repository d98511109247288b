/*
 * Declares what a tabbed agent view must support: applying server settings, looking up tab state
 * by tab id with a fallback, reporting the selection and tab labels, and clearing or refreshing.
 * The constants give shared property keys, a tab-state key prefix, a default of three tabs with
 * index 1 selected, and a shared empty border.
 */
package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.config.ServerInfo;
import com.elbenia.sflowtrend.support.Pair;
import com.elbenia.sflowtrend.ui.tabstate.TabState;

import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public interface AgentView {

    public static final String AGENT_KEY = "agent";
    public static final String WAP_KEY = "wap";
    public static final String INTERFACE_KEY = "interface";
    public static final String RADIO_KEY = "radio";
    public static final String TAB_STATE_PREFIX = "tab.state.";
    public static final int DEFAULT_TAB_COUNT = 3;
    public static final int DEFAULT_TAB = 1;
    /**
     * The insets are 2 pixels at the top, 0 on the left, 1 at the bottom and 0 on the right.
     */
    public static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(2, 0, 1, 0);

    public void apply(ServerInfo info);

    public TabState getTab(SFlowTrendUI.TabId id, TabState def);

    public int getTabCount();

    public void clear();

    public void getPlaceholder();

    public SFlowTrendUI.TabId getColumnSpec();

    public TabState getSelectedTab();

    public boolean isSelected(TabState tab);

    public boolean getSortIndex();

    public ArrayList<Pair<String, String>> getTabLabels(TabState tab);

    public void refresh();

    public void setHelpTopic(IntPair helpId);
}
