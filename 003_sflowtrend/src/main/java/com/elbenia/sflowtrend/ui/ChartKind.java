package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.chartcontrols.FilterPanel;
import com.elbenia.sflowtrend.chartcontrols.IconToggleButton;
import com.elbenia.sflowtrend.chartcontrols.Icons;
import com.elbenia.sflowtrend.chartcontrols.TextAreaPanel;
import com.elbenia.sflowtrend.chartcontrols.TimePanel;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.TableName;
import com.elbenia.sflowtrend.query.TableDefinitions;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.ui.dialogs.HostInfoDialog;
import com.elbenia.sflowtrend.ui.layout.TimePeriod;
import com.elbenia.sflowtrend.ui.layout.TimeMode;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Code shared between chart-specific classes.
 * 
 */
public abstract class ChartKind extends JPanel {

    /**
     * Initialize class version for persistence and inter-process communication
     */
    private static final long serialVersionUID = 1L;

    /*
     * Fonts used in chart generation; they stay null when the application property is "_default".
     */
    protected static Font chartFont;
    /**
     * These stay null when the property is "_default"; otherwise a font is always assigned.
     */
    protected static Font chartLegendFont;
    protected static Font chartTitleFont;
    protected static Font chartSubtitleFont;
    protected static Font circlesFont;
    protected static Font circlesLegendFont;
    protected static Font circlesTitleFont;
    protected static Font circlesSubtitleFont;

    /*
     * Reads the fonts to be used in chart generation from the application properties. Fonts are specified using a font decoding
     * string, as accepted by Font.decode() (e.g., "Arial-BOLD-14"), or the string "_default", in which case the font is left unset.
     */
    static {
        // Only the exact string "_default" leaves a font null. Font.decode() never returns null: a
        // missing property (null spec) gives the 12-point plain Dialog font, and an unknown family
        // also falls back to Dialog.
        String fontSpec;
        boolean defaultFont;

        fontSpec = AppProps.getProperty2("chart.font"); //$NON-NLS-1$
        defaultFont = "_default".equals(fontSpec); //$NON-NLS-1$
        if (!defaultFont)
            chartFont = Font.decode(fontSpec);

        fontSpec = AppProps.getProperty2("chart.legend.font"); //$NON-NLS-1$
        defaultFont = "_default".equals(fontSpec); //$NON-NLS-1$
        if (!defaultFont)
            chartLegendFont = Font.decode(fontSpec);

        fontSpec = AppProps.getProperty2("chart.title.font"); //$NON-NLS-1$
        defaultFont = "_default".equals(fontSpec); //$NON-NLS-1$
        if (!defaultFont)
            chartTitleFont = Font.decode(fontSpec);

        fontSpec = AppProps.getProperty2("chart.subtitle.font"); //$NON-NLS-1$
        defaultFont = "_default".equals(fontSpec); //$NON-NLS-1$
        if (!defaultFont)
            chartSubtitleFont = Font.decode(fontSpec);

        fontSpec = AppProps.getProperty2("circles.font"); //$NON-NLS-1$
        defaultFont = "_default".equals(fontSpec); //$NON-NLS-1$
        if (!defaultFont)
            circlesFont = Font.decode(fontSpec);

        fontSpec = AppProps.getProperty2("circles.legend.font"); //$NON-NLS-1$
        defaultFont = "_default".equals(fontSpec); //$NON-NLS-1$
        if (!defaultFont)
            circlesLegendFont = Font.decode(fontSpec);

        fontSpec = AppProps.getProperty2("circles.title.font"); //$NON-NLS-1$
        defaultFont = "_default".equals(fontSpec); //$NON-NLS-1$
        if (!defaultFont)
            circlesTitleFont = Font.decode(fontSpec);

        fontSpec = AppProps.getProperty2("circles.subtitle.font"); //$NON-NLS-1$
        defaultFont = "_default".equals(fontSpec); //$NON-NLS-1$
        if (!defaultFont)
            circlesSubtitleFont = Font.decode(fontSpec);
    }

    /*
     * Cards used when a chart can't be created (e.g., an empty query)
     */
    private static final String chartCardName = "chartCard"; //$NON-NLS-1$
    /**
     * Each card name must match between add() and show() in the constructor, showChart() and
     * showError().
     */
    private static final String errorCardName = "errorCard"; //$NON-NLS-1$

    /*
     * Tooltips used with the filter toggle button
     */
    private static final String selectedTooltip = Localisation.getText("tooltip.showFilter.selected"); //$NON-NLS-1$
    /**
     * These texts are resolved once, when the class loads, and shared by all instances.
     */
    private static final String unselectedTooltip = Localisation.getText("tooltip.showFilter.unselected"); //$NON-NLS-1$
    private static final String disabledTooltip = Localisation.getText("tooltip.showFilter.disabled"); //$NON-NLS-1$

    /**
     * Prefix for messages used in chart generation
     */
    protected static final String chartPrefix = "chart."; //$NON-NLS-1$

    /*
     * Messages used when no chart is generated, say because the collector is empty.
     */
    protected static final String noDataMessage = Localisation.getText("chart.noData"); //$NON-NLS-1$
    /**
     * Resolved once at class load, like the tooltips above.
     */
    protected static final String queryErrorMessage = Localisation.getText("chart.queryError"); //$NON-NLS-1$
    protected static final String noLabelMessage = Localisation.getText("chart.noLabel"); //$NON-NLS-1$

    /**
     * Defines the preferred order of the series colors used within charts.
     */
    protected static final int[] seriesOrder = {
        4, 6, 2, 8, 3,
        0, 9, 4, 5
    };
    /**
     * Order of the colors used in the legend region.
     */
    protected static final int[] legendOrder = {
        9, 0, 3
    };

    /*
     * Default values for selecting filters
     */
    public static final String[] defaultFilterValues = {
        "all" //$NON-NLS-1$
    };

    /*
     * Instances shared by all chart implementations
     */
    protected SFlowTrendUI host;

    /**
     * The card layout switches between the chart container and the error display.
     */
    protected final JPanel cardPanel;
    private JPanel chartContainer;
    private TextAreaPanel errorPanel;
    private TitledBorder errorBorder = BorderFactory.createTitledBorder(""); //$NON-NLS-1$

    /**
     * Both stay null unless hasFilter is true. initFilter() assigns the toggle before the list, so
     * a non-null list implies a non-null toggle.
     */
    protected FilterPanel filterList;
    protected IconToggleButton filterToggle;

    /**
     * Stays null unless hasLegend is true, and updateLegend() dereferences it without a check.
     */
    protected TimePanel legendPanel;

    /**
     * Shows the host information dialog for the host named by the action command.
     */
    protected ActionListener showHostListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent event) {
            // A null action command is ignored; the dialog is made visible before the host is
            // shown in it.
            String command = event.getActionCommand();
            if (command != null) {
                HostInfoDialog dialog = host.getSettingsDialog();
                dialog.setVisible(true);
                dialog.showHost(command);
            }
        }
    };

    /**
     * Constructs a new instance.
     * 
     * @param hostPanel the user interface containing the chart
     * @param hasLegend <code>true</code> if the chart has a legend
     * @param hasFilter <code>true</code> if the chart has an attribute2-set filter
     * @param database the database describing the attributes available for filtering
     */
    public ChartKind(final SFlowTrendUI hostPanel, final boolean hasLegend, final boolean hasFilter, final TableDefinitions database) {
        super();

        host = hostPanel;

        // The chart card is added first, so CardLayout initially shows the (empty) chart
        // container.
        cardPanel = new JPanel(new CardLayout());
        cardPanel.setOpaque(false);

        chartContainer = new JPanel(new BorderLayout());
        chartContainer.setOpaque(false);
        // next is to keep from painting on screen edge
        chartContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        cardPanel.add(chartContainer, chartCardName);

        errorPanel = new TextAreaPanel();
        errorPanel.setOpaque(false);
        errorPanel.setBorder(errorBorder);

        // initialize the error display
        final JPanel backgroundPanel = new JPanel(new BorderLayout());
        backgroundPanel.setOpaque(false);
        // The 50-pixel margin keeps the titled error border away from the card edges.
        backgroundPanel.setBorder(BorderFactory.createEmptyBorder(50, 50, 50, 50)); // leave a little for the panel border

        backgroundPanel.add(errorPanel, BorderLayout.CENTER);
        cardPanel.add(backgroundPanel, errorCardName);

        // These abstract methods run during the superclass constructor, before the subclass's own
        // fields are initialized. Implementations must not depend on subclass instance state.
        if (hasLegend) {
            initLegend(getLegendChoices(), getLegendPosition(), isLegendVisible());
        }

        if (hasFilter)
            initFilter(getDataSource(), database, getFilterDefault());
    }

    /**
     * Initializes the legend panel.
     */
    private void initLegend(final EnumSet<TimeMode> available, final TimeMode initial, final boolean active) {

        legendPanel = new TimePanel(available, initial, active, true);
        legendPanel.setOpaque(false);
    }

    /**
     * Sets the period displayed in the legend.
     * 
     * @param dataRange the first element is the length of the queried period in minutes
     */
    protected void updateLegend(final IntPair dataRange) {

        // Partial days round up: 1500 minutes is 1 day with 60 left over, so 2 days.
        final int minutesPerDay = 24 * 60;

        int minutesPerChart = dataRange.getFirst();
        // round up to the nearest day
        int days = minutesPerChart / minutesPerDay;
        if (minutesPerChart % minutesPerDay != 0)
            days++;

        // A period of 60 minutes or less hides the legend.
        if (minutesPerChart > 60) {
            // The period is pushed whenever the legend is shown; a legend that stays visible keeps
            // its selected range.
            if (!legendPanel.isVisible()) {
                legendPanel.setVisible(true);
                legendPanel.setPeriod(getLegendPosition(), days);
            } else {
                legendPanel.setPeriod(legendPanel.getSelectedRange(), days);
            }
        } else if (legendPanel.isVisible()) {
            legendPanel.setVisible(false);
            legendPanel.setPeriod(getLegendPosition(), days);
        }
    }

    /**
     * Initializes the controls used to manage the filter attribute2 on charts
     * 
     * @param source the object that can be queried in order to complete initialization
     * @param database the database describe the set of attributes available to the collector
     * @param initialTab the default attribute2 tab
     */
    protected void initFilter(final TableName source, final TableDefinitions database, final SFlowField initialTab) {

        // updateFilterTooltip() and updateFilterVisibility() dereference this toggle, so they are
        // only usable after initFilter().
        filterToggle = new IconToggleButton(Localisation.getText("filter.label"), null, Icons.filterForbidden, null); //$NON-NLS-1$

        if (Icons.filter != null)
            filterToggle.setSelectedIcon(Icons.filter);

        final List<String> tabLabels = new ArrayList<String>();
        // Attribute names and counter type names are merged into one list and then sorted
        // alphabetically.
        for (SFlowField filter : database.getFilterKeyFields(source))
            tabLabels.add(filter.getName());
        for (ValueField counterType : database.getValueFields(source))
            tabLabels.add(counterType.getName());

        Collections.sort(tabLabels);

        filterList = new FilterPanel(tabLabels, initialTab.getName(), true, null);
        filterList.setOpaque(false);
        filterList.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The tooltip needs the toggle to exist, so it is set last.
        updateFilterTooltip();
    }

    /**
     * Updates the tooltip displayed by the attribute2 button
     */
    protected void updateFilterTooltip() {

        String tooltip;
        if (filterToggle.isEnabled()) {
            if (filterToggle.isSelected())
                tooltip = selectedTooltip;
            else
                tooltip = unselectedTooltip;
        } else
            tooltip = disabledTooltip;

        filterToggle.setToolTipText(tooltip);
    }

    /**
     * Updates the visibility of the attribute2 list based on the current attribute2 button state.
     */
    protected void updateFilterVisibility() {

        // The list is shown only when the toggle is both selected and enabled.
        if (filterList != null)
            filterList.setVisible(filterToggle.isSelected() && filterToggle.isEnabled());
    }

    /**
     * Returns <code>true</code> if the filter list is visible
     * 
     * @return <code>true</code> if the filter list is visible
     */
    protected boolean isFilterVisible() {
        return filterList != null && filterList.isVisible();
    }

    /**
     * Returns the filter attribute2 to be used with a given query, if any. Only flow-based charts are filtered.
     * 
     * @param chartType information that modifies how the data is displayed
     * @return the filter current query
     */
    protected String getFilterValue(final ChartType chartType) {

        String filter;
        // The result is null when there is no filter list, the chart is not flow-based, or the
        // list is hidden.
        if (filterList == null)
            filter = null;
        else
            filter = chartType.isFlowBased() && isFilterVisible() ? filterList.getFilterText() : null;

        return filter;
    }

    /**
     * Builds a localized string describing the given time period, appending the interval if needed.
     * 
     * @param timePeriod the start and stop times to be displayed
     * @param displayInterval <code>true</code> if the interval is to be displayed
     * @return the on-screen string describing the given time period
     */
    protected String describePeriod(final TimePeriod timePeriod, final boolean displayInterval) {

        String start = timePeriod.getStart().toString();
        String end = timePeriod.getEnd().toString();
        // The interval is passed as null when it is not displayed, and the message key changes
        // accordingly.
        String interval = displayInterval ? TimePeriod.labelForMinutes(timePeriod.getIntervalMinutes()) : null;

        return Localisation.getText(displayInterval ? "time.period" : "time.periodNoInterval", start, end, interval); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Displays the panel containing the given generated chart and layout controls.
     * 
     * @param chartPanel the newly-generated chart panel
     */
    protected void showChart(JPanel chartPanel) {

        // Removing the previous chart keeps only the latest one in the container.
        chartContainer.removeAll();
        chartContainer.add(chartPanel, BorderLayout.CENTER);
        chartContainer.revalidate();
        chartContainer.repaint();
        ((CardLayout) cardPanel.getLayout()).show(cardPanel, chartCardName);
    }

    /**
     * Displays an informative message, with a heading, instead of the chart.
     * 
     * @param heading the error title
     * @param message the localized error message to be displayed
     */
    protected void showError(String heading, String message) {

        // The border title changes in place, since the same border object is installed on the
        // error panel.
        errorPanel.setText(message);
        errorBorder.setTitle(heading);

        ((CardLayout) cardPanel.getLayout()).show(cardPanel, errorCardName);
    }

    /**
     * Returns the initial filter
     * 
     * @return the initial filter
     */
    protected abstract SFlowField getFilterDefault();

    /**
     * Returns the selectable legend positions, if any.
     * 
     * @return the selectable legend positions, if any.
     */
    protected abstract EnumSet<TimeMode> getLegendChoices();

    /**
     * Returns the legend position, if any.
     * 
     * @return the legend position, if any.
     */
    protected abstract TimeMode getLegendPosition();

    /**
     * Returns <code>true</code> if the legend is visible
     * 
     * @return <code>true</code> if the legend is visible
     */
    protected abstract boolean isLegendVisible();

    /**
     * Returns the database attribute used to populate filter list
     * 
     * @return the database attribute used to populate filter list
     */
    protected abstract TableName getDataSource();
}
