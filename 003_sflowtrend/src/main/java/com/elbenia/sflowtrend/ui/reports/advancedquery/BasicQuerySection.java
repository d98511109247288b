/*
 * Provides the basic report-query editor: a view selector whose card stack holds either the agent
 * and interface combos, the host-scope combo, or the service host and service combos. Below it sit
 * the query, value, top-N, resolve-addresses, time-range, filter and output controls. Combo
 * changes are wrapped as Runnables and passed to scheduleRefresh, and those tasks rebuild
 * queryCombo and valueCombo from the current view, agent, interface and host. buildReport reads
 * every control into a report-layer BasicQuerySection, and populateFields/applyQuery does the
 * reverse for a loaded section. The shared flags popupRefreshing and updating2 keep the
 * interface-driven and query-driven rebuild tasks from re-entering each other.
 */
package com.elbenia.sflowtrend.ui.reports.advancedquery;

import com.elbenia.sflowtrend.query.SFlowField;
import com.elbenia.sflowtrend.query.ValueField;
import com.elbenia.sflowtrend.query2.QueryException;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.chartcontrols.FilterPanel;
import com.elbenia.sflowtrend.chartcontrols.FlowSelectorPanel;
import com.elbenia.sflowtrend.chartcontrols.HostComboBox;
import com.elbenia.sflowtrend.chartcontrols.InterfaceComboBox;
import com.elbenia.sflowtrend.chartcontrols.ScopeComboBox;
import com.elbenia.sflowtrend.chartcontrols.ServiceComboBox;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.support.ListUtil;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.query.TableName;
import com.elbenia.sflowtrend.query.TableDefinitions;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.AppProtocol;
import com.elbenia.sflowtrend.query2.AbstractFilter;
import com.elbenia.sflowtrend.query2.ReportFields;
import com.elbenia.sflowtrend.database.query.function.InterfaceNameResolver;
import com.elbenia.sflowtrend.database.query.function.IfNameFunction;
import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.records.Datasrc;
import com.elbenia.sflowtrend.address.NetworkAddress;
import com.elbenia.sflowtrend.report.AbstractChartComponent;
import com.elbenia.sflowtrend.report.ScriptedQuerySection;
import com.elbenia.sflowtrend.report.ReportSection;
import com.elbenia.sflowtrend.ui.ChartColumn;
import com.elbenia.sflowtrend.ui.ChartType;
import com.elbenia.sflowtrend.ui.ClientAgentController;
import com.elbenia.sflowtrend.ui.ClientSFlowAgent;
import com.elbenia.sflowtrend.ui.ConfigSnapshot;
import com.elbenia.sflowtrend.ui.Interface;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.Options;
import com.elbenia.sflowtrend.ui.Query;
import com.elbenia.sflowtrend.ui.Selection;
import com.elbenia.sflowtrend.ui.ServicesHost;
import com.elbenia.sflowtrend.ui.advancedquery.AbstractReportPanel;
import com.elbenia.sflowtrend.ui.layout.ComponentLayout;
import com.elbenia.sflowtrend.ui.layout.VerticalLayout;
import com.elbenia.sflowtrend.ui.services.ServiceEntry;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * topNSpinner, topNLabel, timeRangeCombo, outputTypeCombo and filterPanel are inherited from
 * AbstractReportPanel; the constructor only places them in this panel's layout, and filterPanel is
 * assigned here.
 */
public class BasicQuerySection extends AbstractReportPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Each view carries a plain query list, an optional list for virtual selections, and a default
	 * query for each list; its display text is the localised key "reports." followed by the
	 * constant name, e.g. "reports.hostView".
	 */
	private static enum ViewType
	{
		/**
		 * Only hostView has a virtual list and default; the other views pass null for both and
		 * rely on queriesFor and defaultValueFor never selecting them for their own combo items.
		 */
		networkView(NETWORK_QUERIES, null, ChartType.topSources, null), 
		hostView(HOST_QUERIES, VIRTUAL_QUERIES, ChartType.hostCpuUtil, ChartType.vCpuUtil), 
		serviceView(SERVICE_QUERIES, null, SERVICE_QUERIES[0], null);
		
		private ViewType(ChartType[] queries, ChartType[] virtualQueries, ChartType defaultQuery, ChartType virtualDefaultQuery)
		{
			this.queries = queries;
			this.virtualQueries = virtualQueries;
			this.defaultQuery = defaultQuery;
			this.virtualDefaultQuery = virtualDefaultQuery;
		}
		
		/**
		 * True for a Selection that has a secondary part or for a ScopeComboBox.Scope that reports
		 * itself virtual; these are the only cases that switch to the virtual list and default.
		 */
		private static boolean isAgentSelection(Object item)
		{
			return (item instanceof Selection && ((Selection) item).hasSecondary()) ||
					(item instanceof ScopeComboBox.Scope && ((ScopeComboBox.Scope) item).isVirtual());
		}
		
		/**
		 * Null, a ClientSFlowAgent or a ServicesHost always gets the plain list; any other item
		 * gets the virtual list only when isAgentSelection holds, so a virtual scope in hostView
		 * yields VIRTUAL_QUERIES.
		 */
		ChartType[] queriesFor(Object item)
		{
			if (item == null || item instanceof ClientSFlowAgent || item instanceof ServicesHost)
				return queries;
			else
				return isAgentSelection(item) ? virtualQueries : queries;
		}
		
		/**
		 * Unlike queriesFor there is no shortcut for null or agents, but those fail
		 * isAgentSelection anyway; e.g. hostView gives vCpuUtil for a virtual scope and
		 * hostCpuUtil otherwise.
		 */
		ChartType defaultValueFor(Object item)
		{
			return isAgentSelection(item) ? virtualDefaultQuery : defaultQuery;
		}
		
		@Override
		public String toString()
		{
			// Calculate the message key and look up the text dynamically.
			return Localisation.getText("reports." + name());
		}

		private final ChartType[] queries;
		private final ChartType[] virtualQueries;
		private final ChartType defaultQuery;
		private final ChartType virtualDefaultQuery;
	}

	/**
	 * Queries offered by the network view; buildQueryModel further drops the non-flow-based
	 * entries unless a specific interface is chosen.
	 */
	private static final ChartType[] NETWORK_QUERIES = 
		{
			ChartType.reportUtilization, ChartType.counters, ChartType.topSources, ChartType.topDestinations,
			ChartType.topInputVLANs, ChartType.topOutputVLANs, ChartType.topPairs, ChartType.topFlows, ChartType.topInterVLANPairs,
			ChartType.topConnections, ChartType.topServers, ChartType.topClients, ChartType.topProtocols,
			ChartType.topL2Broadcasts, ChartType.topL3Multicasts, ChartType.topSrcsByNumDests, ChartType.topDestsByNumSrcs,
			ChartType.topDestProtocolsByNumPairs, ChartType.ieee80211FramesCounters, ChartType.ieee80211ControlCounters,
			ChartType.ieee80211ErrorCounters, ChartType.ieee80211AssociationCounters, ChartType.ieee80211QoSCounters,
			ChartType.topIEEE80211Versions, ChartType.topSSIDs, ChartType.topChannels, ChartType.topCipherSuites
		};

	private static final ChartType[] HOST_QUERIES =
		{
			ChartType.hostCpuUtil, ChartType.hostCpuLoad, ChartType.hostCpuProcesses, ChartType.hostCpuInterrupts,
			ChartType.hostMemoryUtil, ChartType.hostMemoryPages, ChartType.hostMemorySwaps, ChartType.hostDiskIO, ChartType.hostDiskSpace,
			ChartType.hostNetIOBytes, ChartType.hostNetIOPackets
		};
	
	private static final ChartType[] VIRTUAL_QUERIES =
		{
			ChartType.vCpuUtil, ChartType.vMemoryUtil, ChartType.vDiskIO, ChartType.vDiskSpace,
			ChartType.vNetIOBytes, ChartType.vNetIOPackets
		};
	
	/**
	 * Filled in the static block below by concatenating the service top charts and counter charts.
	 */
	private static final ChartType[] SERVICE_QUERIES;
	
	static
	{
		// The array is sized to both source arrays together; top charts take the first slots, so
		// with 3 top and 2 counter charts the counters land at indices 3 and 4, and serviceView's
		// default is the first top chart.
		SERVICE_QUERIES = new ChartType[ServiceEntry.topCharts.length + ServiceEntry.counterCharts.length];
		int row = 0;
		for (ChartType query : ServiceEntry.topCharts)
			SERVICE_QUERIES[row++] = query;
		for (ChartType query : ServiceEntry.counterCharts)
			SERVICE_QUERIES[row++] = query;
	}
	
	/**
	 * Shared interface-column expressions that buildFields uses instead of the raw agentInterface
	 * field when the port-name policy is ifAlias or ifName.
	 */
	private final static InterfaceNameResolver agentAliasInterface = new InterfaceNameResolver(null, SFlowField.agentInterface);
	private final static IfNameFunction agentNameInterface = new IfNameFunction(null, SFlowField.agentInterface);

	/**
	 * Returns the first ValueExpression among the fields in array order, or null when none is
	 * present; callers pass it only for flow-based queries.
	 */
	private static ValueExpression findLbField(MetricDimension[] fields)
	{
		for (MetricDimension f : fields)
		{
			if (f instanceof ValueExpression)
				return (ValueExpression) f;
		}
		return null;
	}

	/**
	 * Builds a report section without any panel: topSources on frames, no specific interface,
	 * stacked-area output, the last hour and 5 rows, with every agent, interface, host and service
	 * narrowing left null.
	 */
	public static com.elbenia.sflowtrend.report.BasicQuerySection createDefaultQuery(String reportName, boolean resolveAddrs)
	{
		// Use the same defaults as the panel shows for a new report.
		ChartType query = ChartType.topSources;
		ChartColumn field = ChartColumn.frames;
		boolean specificIf = false;
		com.elbenia.sflowtrend.report.ChartType resultType = com.elbenia.sflowtrend.report.ChartType.stackedArea;
		// This is the formatted key-field text passed near the end of the constructor call,
		// distinct from the user filter, which is the empty string argument.
		String filterText = query.formatKeyFields(field, specificIf, resolveAddrs, AbstractChartComponent.getPlainFont());
		MetricDimension[] fields = buildFields(query, field, specificIf, resultType, resolveAddrs);

		// Build a report section covering the last hour.
		ReportFields.TimePeriod timeRange = ReportFields.TimePeriod.lastHour;
		ValueExpression lbField = query.isFlowBased() ? findLbField(fields) : null;
		// Arguments follow the same order as in buildReport, where the nulls become agents,
		// interface index, hosts, data source and port, and 5 becomes the top-N row count.
		return new com.elbenia.sflowtrend.report.BasicQuerySection(
			reportName,
			query.getQuery(), field.getUnitType(), null, null, null, null, null, null, fields, "",
			timeRange, null, lbField, 5, resultType, resolveAddrs,
			filterText, null, null);
	}

	/**
	 * Holds ChartType items for the current view; its model is replaced wholesale by
	 * updateQueryCombo.
	 */
	private JComboBox queryCombo;
	/**
	 * Holds the ChartColumn values of the selected query; replaced by updateValueCombo whenever
	 * the query or interface changes.
	 */
	private JComboBox valueCombo;

	private FlowSelectorPanel agentCombo;
	private InterfaceComboBox ifCombo;
	private JComboBox viewCombo;
	private ScopeComboBox hostCombo;
	private HostComboBox serviceCombo;
	private ServiceComboBox serviceFilterCombo;

	private JCheckBox resolveCheck;

	/**
	 * True while an IfViewListener task runs, so the query update task skips refilling the
	 * interface combo from inside an interface change.
	 */
	private boolean popupRefreshing = false;
	/**
	 * True while a QueryChangeListener update task runs, so interface tasks don't rebuild the
	 * query combo and value or resolve changes don't schedule a second output refresh.
	 */
	private boolean updating2 = false;

	/**
	 * Order matters here: buildViewPanel must run first because it creates viewCombo, agentCombo,
	 * ifCombo and the host combos that updateQueryCombo and updateValueCombo read, and queryCombo
	 * must exist before updateValueCombo reads its selection.
	 */
	public BasicQuerySection(LocalClient context, Frame parent)
	{
		super(context, parent);

		// One column of rows stacked by RELATIVE gridy, each stretched to the full width with
		// 2-pixel vertical gaps.
		JPanel innerPanel = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = GridBagConstraints.RELATIVE;
		constraints.anchor = GridBagConstraints.FIRST_LINE_START;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(2, 0, 2, 0);
		constraints.weightx = 1.0;

		JPanel viewPanel = buildViewPanel(context.getAgentModel(), ViewType.networkView);
		innerPanel.add(viewPanel, constraints);

		ChartType defaultQuery = ViewType.networkView.queries[0];
		// Picks counters when the interface combo already holds a specific interface and
		// topSources otherwise, matching the filtering buildQueryModel applies.
		if (ViewType.networkView != ViewType.hostView)
			defaultQuery = isSpecificIf(ifCombo.getSelectedInterface()) ? ChartType.counters : ChartType.topSources;

		JLabel queryLabel = new JLabel(Localisation.getText("reports.query"));
		QueryChangeListener queryListener = new QueryChangeListener();
		// Seeding the previous query lets the first query change compare table kinds against the
		// kind the filter panel was built for.
		queryListener.previousQuery = defaultQuery;
		// Starts with the full network list, then updateQueryCombo swaps in the filtered model
		// before the listener is attached, so this setup schedules no update task.
		queryCombo = new JComboBox(ViewType.networkView.queries);
		updateQueryCombo(defaultQuery);
		queryCombo.addItemListener(queryListener);
		queryLabel.setLabelFor(queryCombo);

		JPanel queryPanel = new JPanel(new ComponentLayout());
		queryPanel.setOpaque(false);
		queryPanel.add(queryLabel);
		queryPanel.add(Box.createHorizontalStrut(5));
		queryPanel.add(queryCombo);
		queryPanel.add(Box.createHorizontalStrut(15));

		JLabel valueLabel = new JLabel(Localisation.getText("reports.value"));
		valueCombo = new JComboBox();
		// Filled before the listener is attached for the same reason as the query combo.
		updateValueCombo();
		valueCombo.addItemListener(queryListener);
		valueLabel.setLabelFor(valueCombo);

		queryPanel.add(valueLabel);
		queryPanel.add(Box.createHorizontalStrut(5));
		queryPanel.add(valueCombo);

		innerPanel.add(queryPanel, constraints);

		JPanel optionsPanel = new JPanel(new ComponentLayout());
		optionsPanel.setOpaque(false);
		optionsPanel.add(topNLabel);
		optionsPanel.add(Box.createHorizontalStrut(5));
		// Top-N only applies to flow-based queries; the query update task keeps this in step
		// later.
		topNSpinner.setEnabled(defaultQuery.isFlowBased());
		optionsPanel.add(topNSpinner);
		optionsPanel.add(Box.createHorizontalStrut(15));

		resolveCheck = new JCheckBox(Localisation.getText("reports.resolveAddrs"));
		resolveCheck.addItemListener(queryListener);
		optionsPanel.add(resolveCheck);
		optionsPanel.add(Box.createHorizontalGlue());
		
		innerPanel.add(optionsPanel, constraints);
		innerPanel.add(timeRangeCombo, constraints);

		// Filter suggestions come from the key and value field names of the default query's table
		// kind.
		filterPanel = new FilterPanel(queryListener.namesFor(defaultQuery.getKind(), context.getServerModel()), null, false, new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Refresh when the filter is applied.
				scheduleRefresh(null);
			}
		});
		innerPanel.add(filterPanel, constraints);
		
		// Only the output panel gets vertical weight, so it takes all spare height below the fixed
		// rows.
		constraints.weighty = 1.0;
		JPanel panel = buildOutputPanel(new GridBagConstraints());
		innerPanel.add(panel, constraints);
		innerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JScrollPane scrollPane = new JScrollPane(innerPanel);
		add(scrollPane, BorderLayout.CENTER);
	}
	
	/**
	 * Builds the view selector and a CardLayout stack with one card per ViewType, keyed by the
	 * enum constant name so the selected view can be shown by name.
	 */
	private JPanel buildViewPanel(ClientAgentController agentModel, ViewType defaultView)
	{
		// Create an outer panel.
		JPanel outer = new JPanel();
		outer.setLayout(new VerticalLayout());
		outer.setOpaque(false);
		
		// Create a top panel containing the view combo.
		JPanel topPanel = new JPanel(new ComponentLayout());
		topPanel.setOpaque(false);
		JLabel viewLabel = new JLabel(Localisation.getText("reports.view"));
		viewCombo = new JComboBox(ViewType.values());
		viewLabel.setLabelFor(viewCombo);
		topPanel.add(viewLabel);
		topPanel.add(Box.createHorizontalStrut(1));
		topPanel.add(viewCombo);
		outer.add(topPanel);
		outer.add(Box.createVerticalStrut(5));
		
		// Create a stack for the various views.
		final JPanel stack = new JPanel();
		stack.setOpaque(false);
		final CardLayout stackLayout = new CardLayout();
		stack.setLayout(stackLayout);
		// These builders assign agentCombo, ifCombo, hostCombo, serviceCombo and
		// serviceFilterCombo as side effects.
		stack.add(buildAgentPanel(agentModel), ViewType.networkView.name());
		stack.add(buildHostPanel(agentModel), ViewType.hostView.name());
		stack.add(buildServicePanel(agentModel), ViewType.serviceView.name());
		stackLayout.show(stack, defaultView.name());
		
		viewCombo.addItemListener(new ItemListener()
		{
			private Runnable createTask()
			{
				return new Runnable()
				{
					@Override
					public void run()
					{
						// Switching views rebuilds the query list and selects that view's default
						// for whatever its own combo currently holds.
						ViewType viewType = (ViewType) viewCombo.getSelectedItem();
						stackLayout.show(stack, viewType.name());
						if (viewType == ViewType.networkView)
							updateQueryCombo(viewType.defaultValueFor(agentCombo.selectedItem()));
						else if (viewType == ViewType.hostView)
							updateQueryCombo(viewType.defaultValueFor(hostCombo.getSelectedItem()));
						else if (viewType == ViewType.serviceView)
						{
							// The service list is refreshed from the current host before the query
							// list, since each view's combos keep their own state while hidden.
							updateServiceFilter((ServicesHost) serviceCombo.getSelectedItem());
							updateQueryCombo(viewType.defaultValueFor(serviceCombo.getSelectedItem()));
						}
					}
				};
			}
			@Override
			public void itemStateChanged(ItemEvent ev)
			{
				// Combos fire a DESELECTED event for the old item and a SELECTED event for the new
				// one; reacting only to SELECTED schedules one refresh per change.
				if (ev.getStateChange() == ItemEvent.SELECTED)
					scheduleRefresh(createTask());
			}
		});
		outer.add(stack);

		// Add some padding to the bottom.
		outer.add(Box.createVerticalStrut(5));

		// Create a titled border.
		outer.setBorder(BorderFactory.createTitledBorder(Localisation.getText("reports.view.title")));
		return outer;
	}
	
	/**
	 * Builds the network card; agentCombo is registered with the agent model for data updates, and
	 * one IfViewListener serves both item changes and popup openings of the interface combo.
	 */
	private JPanel buildAgentPanel(ClientAgentController agentModel)
	{
		// Create an outer panel.
		JPanel panel = new JPanel(new ComponentLayout());
		panel.setOpaque(false);

		// Create an agent selection combo box.
		JLabel agentLabel = new JLabel(Localisation.getText("reports.agentView"));
		panel.add(agentLabel);
		panel.add(Box.createHorizontalStrut(1));
		agentCombo = new FlowSelectorPanel(false, false);
		agentCombo.setExtrasVisible(true);
		agentCombo.addItemChangeListener(new AgentViewListener());
		agentLabel.setLabelFor(agentCombo);
		agentModel.addDataListener(agentCombo);
		panel.add(agentCombo);
		panel.add(Box.createHorizontalStrut(9));

		// Create an interface selection combo box.
		JLabel ifLabel = new JLabel(Localisation.getText("reports.ifView"));
		panel.add(ifLabel);
		panel.add(Box.createHorizontalStrut(1));
		ifCombo = new InterfaceComboBox();
		IfViewListener ifListener = new IfViewListener();
		ifCombo.addItemListener(ifListener);
		ifCombo.addPopupMenuListener(ifListener);
		ifLabel.setLabelFor(ifCombo);
		panel.add(ifCombo);
		return panel;
	}
	
	private JPanel buildHostPanel(ClientAgentController agentModel)
	{
		// Create an outer panel.
		JPanel panel = new JPanel(new ComponentLayout());
		panel.setOpaque(false);

		// Create a scope combo box.
		JLabel hostLabel = new JLabel(Localisation.getText("reports.hostView"));
		panel.add(hostLabel);
		panel.add(Box.createHorizontalStrut(1));
		// A host change keeps the current query as the preferred selection, so updateQueryCombo
		// can switch between the host and virtual lists and fall back to the first entry if the
		// query is no longer offered.
		hostCombo = new ScopeComboBox(true);
		hostCombo.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent ev)
			{
				if (ev.getStateChange() == ItemEvent.SELECTED)
				{
					Runnable task = new Runnable()
					{
						@Override
						public void run()
						{
							updateQueryCombo((ChartType) queryCombo.getSelectedItem());
						}
					};
					scheduleRefresh(task);
				}
			}
		});
		hostLabel.setLabelFor(hostCombo);
		agentModel.addServiceListener(hostCombo);
		panel.add(hostCombo);

		return panel;
	}
	
	private JPanel buildServicePanel(ClientAgentController agentModel)
	{
		// Create an outer panel.
		JPanel panel = new JPanel(new ComponentLayout());
		panel.setOpaque(false);

		// Create a service host combo box.
		JLabel hostLabel = new JLabel(Localisation.getText("reports.hostView"));
		panel.add(hostLabel);
		panel.add(Box.createHorizontalStrut(1));
		// The initial host list is collected once from the known agents; the combo is then
		// registered as a table listener.
		List<ServicesHost> hosts = ServicesHost.collectServices(agentModel.getAgents());
		serviceCombo = new HostComboBox(hosts);
		agentModel.addTableListener(serviceCombo);
		serviceCombo.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(final ItemEvent ev)
			{
				if (ev.getStateChange() == ItemEvent.SELECTED)
				{
					Runnable task = new Runnable()
					{
						@Override
						public void run()
						{
							// Uses the newly selected item carried by the event to rebuild the
							// service list for that host.
							updateServiceFilter((ServicesHost) ev.getItem());
						}
					};
					scheduleRefresh(task);
				}
			}
		});
		hostLabel.setLabelFor(serviceCombo);
		panel.add(serviceCombo);

		// Create a service combo box.
		JLabel serviceLabel = new JLabel(Localisation.getText("reports.serviceView"));
		panel.add(serviceLabel);
		panel.add(Box.createHorizontalStrut(1));
		serviceFilterCombo = new ServiceComboBox();
		serviceFilterCombo.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent ev)
			{
				if (ev.getStateChange() == ItemEvent.SELECTED)
				{
					Runnable task = new Runnable()
					{
						@Override
						public void run()
						{
							updateQueryCombo((ChartType) queryCombo.getSelectedItem());
						}
					};
					scheduleRefresh(task);
				}
			}
		});
		serviceLabel.setLabelFor(serviceFilterCombo);
		// Fills the service combo for the initially selected host; this needs both combos to
		// exist, so it comes after their creation.
		updateServiceFilter((ServicesHost) serviceCombo.getSelectedItem());
		panel.add(serviceFilterCombo);
		
		return panel;
		
	}

	/**
	 * Produces the output dimensions in a fixed order: the result type's series for the primary
	 * and secondary keys, then each entry's key and non-null values, then either every group's
	 * first key for flow-based queries or, otherwise, optional sample-identity columns followed by
	 * every group's links. Reports a QueryException and returns null.
	 */
	private static MetricDimension[] buildFields(ChartType query, ChartColumn field, boolean specificIf, com.elbenia.sflowtrend.report.ChartType resultType, boolean resolveAddrs)
	{
		try
		{
			ConfigSnapshot config = query.fetchResult(field, specificIf, resolveAddrs);

			List<MetricDimension> fields = new ArrayList<MetricDimension>();

			// Add series keys and fields in the order they appear.
			fields.addAll(resultType.buildSeries(config.getPrimary(), config.getSecondary()));
			for (ConfigSnapshot.EntryValues e : config.getEntries())
			{
				if (e.getKey() != null)
					fields.add(e.getKey());
				MetricDimension[] values = e.getValues();
				if (values != null)
				{
					for (MetricDimension c : values)
					{
						if (c != null)
							fields.add(c);
					}
				}
			}

			// Add link group keys and links in the order they appear.
			ConfigSnapshot.LinkTriple[] groups = config.getGroups();
			if (query.isFlowBased())
			{
				// Group the keys together.
				for (ConfigSnapshot.LinkTriple g : groups)
					fields.add(g.getFirst());
			}
			else
			{
				// Trended result types get no per-sample identity columns; the others show where
				// each sample came from.
				if (!resultType.isTrended())
				{
					// Add any relevant group keys.
					if (query.isCountersOrFlows())
					{
						// Show the agent and interface of each sample.
						MetricDimension interfaceAttrib = SFlowField.agentInterface;
						// ifAlias and ifName add an agent column plus the matching resolver; any
						// other policy adds only the raw agentInterface column, e.g. ifName yields
						// agent then agentNameInterface.
						switch (Options.getInstance().getPortNamePolicy())
						{
							case ifAlias:
								fields.add(SFlowField.agent);
								interfaceAttrib = agentAliasInterface;
								break;
							case ifName:
								fields.add(SFlowField.agent);
								interfaceAttrib = agentNameInterface;
								break;
						}
						fields.add(interfaceAttrib);
					}
					else
					{
						// Show the host of each sample.
						fields.add(SFlowField.hostname);
					}
				}

				// Group the links together.
				for (ConfigSnapshot.LinkTriple g : groups)
				{
					for (MetricDimension l : g.getLinks())
						fields.add(l);
				}
			}

			return fields.toArray(new MetricDimension[fields.size()]);
		}
		catch (QueryException ex)
		{
			Debugger.reportInternalError("BasicQuerySection.getFields", ex);
		}
		return null;
	}

	@Override
	public void refreshTexts()
	{
		super.refreshTexts();
		OnlineHelp.setHelpId(this, "reports.edit.query.basic");
	}

	@Override
	protected boolean validateSettings()
	{
		// All fields have valid default values.
		return true;
	}

	@Override
	protected boolean isConfirmRequired()
	{
		return false;
	}

	@Override
	protected Query currentQuery()
	{
		return null;
	}

	/**
	 * Falls back to 1000 when no query is selected; the query update task hands this to the
	 * time-range combo as its lag.
	 */
	@Override
	protected long getSpanMillis()
	{
		ChartType query = (ChartType) queryCombo.getSelectedItem();
		return (query == null) ? 1000 : query.getTotal();
	}

	/**
	 * Only the selected view's narrowing values are filled; the others stay null. The
	 * specific-interface flag passed to formatKeyFields and buildFields is derived from whether an
	 * interface index was set.
	 */
	@Override
	protected ScriptedQuerySection buildReport()
	{
		NetworkAddress[] agents = null;
		Long ifIndex = null;
		Selection[] hosts = null;
		Datasrc service = null;
		AppProtocol port = null;
		ViewType view = (ViewType) viewCombo.getSelectedItem();
		if (ViewType.networkView == view)
		{
			ClientSFlowAgent sflowAgent = agentCombo.selectedItem();
			Interface intf = ifCombo.getSelectedInterface();
			// No agent or the all-agents entry gives null, which means no agent narrowing;
			// otherwise a single-element array holds that agent's address.
			agents = (sflowAgent == null || sflowAgent.equals(ClientSFlowAgent.agentAll)) ? (NetworkAddress[])null : new NetworkAddress[] {sflowAgent.getAgent()};
			// The ALL interface or none gives a null index; e.g. interface index 3 gives Long 3
			// and turns on the specific-interface flag below.
			ifIndex = (intf == null || intf.equals(Interface.ALL)) ? null : Long.valueOf(intf.getIndex());
		}
		else if (ViewType.hostView == view)
		{
			Object item = hostCombo.getSelectedItem();
			// Only a Selection narrows by host; a Scope entry such as Scope.all leaves hosts null.
			hosts = item == null || !(item instanceof Selection) ? (Selection[])null : new Selection[] {(Selection) item};
		}
		else if (ViewType.serviceView == view)
		{
			ServicesHost host = (ServicesHost) serviceCombo.getSelectedItem();
			// The root host entry or no selection means every agent.
			agents = host == null || host == ServicesHost.ROOT ? (NetworkAddress[])null : new NetworkAddress[] {host.getAgent().getAgent()};
			ServiceEntry service2 = serviceFilterCombo.getSelectedService();
			if (service2 != null)
			{
				// A service with no data-source index is narrowed by its service type as a port;
				// one with an index becomes a logical-entity Datasrc with that index.
				if (service2.getDsIndex() == null)
					port = service2.getServiceType();
				else
					service = new Datasrc(service2.getDsIndex().longValue(), Datasrc.DsClass.entLogicalEntity);
			}
		}

		ChartType query = (ChartType) queryCombo.getSelectedItem();
		ChartColumn field = (ChartColumn) valueCombo.getSelectedItem();
		boolean resolveAddrs = resolveCheck.isSelected();
		String filterText = query.formatKeyFields(field, ifIndex != null, resolveAddrs, AbstractChartComponent.getPlainFont());

		com.elbenia.sflowtrend.report.ChartType resultType = (com.elbenia.sflowtrend.report.ChartType) outputTypeCombo.getSelectedItem();
		MetricDimension[] fields = buildFields(query, field, ifIndex != null, resultType, resolveAddrs);
		
		return new com.elbenia.sflowtrend.report.BasicQuerySection(getEditedReport().getName(),
			query.getQuery(), field.getUnitType(), null, agents, ifIndex, toColumnSpecs(hosts), service, port, fields, filterPanel.getFilterText(),
			timeRangeCombo.getTimePeriod(), timeRangeCombo.getCustomTimePeriod(),
			query.isFlowBased() ? findLbField(fields) : null, getTopN(), resultType, resolveAddrs,
			filterText, null, null);
	}

	@Override
	protected MetricDimension[] getSelectedOutputs()
	{
		// Returns null until queryCombo has been created in the constructor.
		if (queryCombo == null)
			return null;

		// Only the network view can narrow the query to a single interface.
		boolean specificIf = false;
		// Only the network view can narrow the query to a single interface, so the host and
		// service views always build fields without the specific-interface flag.
		if (ViewType.networkView == viewCombo.getSelectedItem())
		{
			Interface intf = ifCombo.getSelectedInterface();
			specificIf = (intf != null) && !intf.equals(Interface.ALL);
		}
		
		ChartType query = (ChartType) queryCombo.getSelectedItem();
		ChartColumn field = (ChartColumn) valueCombo.getSelectedItem();
		return buildFields(query, field, specificIf, (com.elbenia.sflowtrend.report.ChartType) outputTypeCombo.getSelectedItem(), resolveCheck.isSelected());
	}

	@Override
	protected boolean accepts(ReportSection section)
	{
		return section instanceof com.elbenia.sflowtrend.report.BasicQuerySection;
	}

	@Override
	protected void populateFields(ReportSection section)
	{
		applyQuery((com.elbenia.sflowtrend.report.BasicQuerySection) section);
	}

	/**
	 * Reverses buildReport: the view is derived from the query type (counters or flows gives
	 * network, service-based gives service, anything else gives host), then the view's combos,
	 * query, value, filter, time range, top-N, resolve flag and outputs are restored.
	 */
	private void applyQuery(com.elbenia.sflowtrend.report.BasicQuerySection query)
	{
		ChartType type = ChartType.fromQuery(query.getQuery());
		
		// Apply the view type (network, host or service).
		boolean networkView = type.isCountersOrFlows();
		boolean serviceView = type.isServiceBased();
		ViewType viewType = networkView ? ViewType.networkView : (serviceView ? ViewType.serviceView : ViewType.hostView);
		// Setting the view schedules the view listener's task, which rebuilds the query list for
		// that view.
		viewCombo.setSelectedItem(viewType);

		// Apply the destination.
		NetworkAddress[] agents = query.getAgents();
		if (networkView)
		{
			// A section with no agents, or whose first agent is no longer known to the agent
			// model, falls back to all agents and all interfaces.
			if (agents == null || agents.length == 0)
			{
				agentCombo.setExtrasVisible(true);
				agentCombo.setSelectedItem(ClientSFlowAgent.agentAll);
				ifCombo.setSelectedItem(Interface.ALL);
			}
			else
			{
				ClientAgentController agents2 = context.getAgentModel();
				ClientSFlowAgent agent = agents2.findAgent(agents[0]);
				if (agent == null)
				{
					agentCombo.setExtrasVisible(true);
					agentCombo.setSelectedItem(ClientSFlowAgent.agentAll);
					ifCombo.setSelectedItem(Interface.ALL);
				}
				else
				{
					// The interface list is refilled only when the agent really changes, so the
					// stored interface is present before it is selected.
					boolean agentChanged = !agent.equals(agentCombo.selectedItem());
					agentCombo.setSelectedItem(agent);
					if (agentChanged)
						ifCombo.setInterfaces(collectIfSelections(), ifCombo.getSelectedInterface());

					Long intfIndex = query.getIfIndex();
					if (intfIndex == null)
					{
						ifCombo.setSelectedItem(Interface.ALL);
					}
					else
					{
						// An interface index the agent no longer reports also falls back to ALL.
						Interface intf = agent.getInterfaceInfo(intfIndex);
						ifCombo.setSelectedItem(intf == null ? Interface.ALL : intf);
					}
				}
			}
		}
		else if (serviceView)
		{
			Datasrc service = query.getDatasource();
			if (agents == null || agents.length == 0)
			{
				// No stored agent selects the root host, i.e. services of all hosts.
				serviceCombo.setSelectedItem(ServicesHost.ROOT);
			}
			else
			{
				ServicesHost host = serviceCombo.findHost(agents[0]);
				serviceCombo.setSelectedItem(host == null ? ServicesHost.ROOT : host);
			}
			// Looks up the service by stored port and data-source index; when nothing matches, the
			// service combo keeps its current item.
			ServiceEntry service2 = serviceFilterCombo.findService(query.getService(), service == null ? null : Long.valueOf(service.getIndex()));
			if (service2 != null)
				serviceFilterCombo.setSelectedItem(service2);
		}
		else
		{
			Object destSelection = null;
			// The first stored host wrapper is used; with none, the all-scope entry is selected.
			Selection[] vmSelections = toWrappers(query);
			if (vmSelections == null || vmSelections.length == 0)
				destSelection = ScopeComboBox.Scope.all;
			else
				destSelection = vmSelections[0];

			// Copy the keys and values of the combo entry with the same UUID and label.
			if (destSelection != null && destSelection instanceof Selection && !((Selection) destSelection).hasPrimary() && !((Selection) destSelection).hasSecondary())
			{
				Selection vmSelection = (Selection) destSelection;
				UUID uuid = vmSelection.getUuid();
				String label = vmSelection.getLabel();
				for (int row = 0; row < hostCombo.getItemCount(); row++)
				{
					if (hostCombo.getItemAt(row) instanceof Selection)
					{
						Selection secSelection = (Selection) hostCombo.getItemAt(row);
						if (uuid != null && uuid.equals(secSelection.getUuid()) &&
							label != null && label.equals(secSelection.getLabel()))
						{
							vmSelection.set(secSelection.getKey(true), secSelection.getValue(true), true);
							vmSelection.set(secSelection.getKey(false), secSelection.getValue(false), false);
							break;
						}
					}
				}
			}

			// Trigger any data refresh required.
			Object currentDestSelection = hostCombo.getSelectedItem();
			// The host combo is changed only when the selection differs, so an unchanged host
			// triggers no refresh task.
			if (currentDestSelection != null && destSelection != null && !currentDestSelection.equals(destSelection))
				hostCombo.setSelectedItem(destSelection);
		}

		// Apply the query and value.
		queryCombo.setSelectedItem(type);
		// The stored value type is mapped back to one of the query's columns.
		valueCombo.setSelectedItem(type.findField(query.getValueType()));

		// Apply the filter.
		filterPanel.setFilterText(AbstractFilter.stripQueryPrefix(query.getFilter()));
		
		timeRangeCombo.setTimePeriod(query.getTimePeriod(), query.getCustomTimePeriod());
		
		int topN = query.getRowCount();
		// A positive row count restores and enables top-N; zero or less disables the spinner.
		if (topN > 0)
		{
			topNSpinner.setValue(topN);
			topNSpinner.setEnabled(true);
		}
		else
		{
			topNSpinner.setEnabled(false);
		}
		
		resolveCheck.setSelected(query.isResolveAddrs());

		// Apply the output type.
		outputTypeCombo.setSelectedItem(query.getResultType());
		// The saved output fields are shown as stored, rather than rebuilt from the controls.
		updateOutputs(query.getFields());
	}

	/**
	 * True only when the selected interface is wireless; it selects the interface-specific field
	 * set in buildValueModel.
	 */
	private boolean hasIfFilter()
	{
		Interface intf = ifCombo.getSelectedInterface();
		return intf != null && intf.isWireless();
	}

	/**
	 * Returns an empty list when no agent is selected. For flow-based queries the list starts with
	 * ALL; for the all-agents entry nothing more is added. For a specific agent, its counters are
	 * loaded and then one interface is added for each counter id, with non-flow queries leaving
	 * out the index value tested below.
	 */
	private ArrayList<Interface> collectIfSelections()
	{
		ClientSFlowAgent sflowAgent = agentCombo.selectedItem();
		ArrayList<Interface> ifSelections = new ArrayList<Interface>();
		if (sflowAgent != null)
		{
			ChartType query = (ChartType) queryCombo.getSelectedItem();
			if (query != null && query.isFlowBased())
				ifSelections.add(Interface.ALL);
			if (sflowAgent != ClientSFlowAgent.agentAll)
			{
				sflowAgent.loadCounters();
				for (long index : sflowAgent.getCounterIds())
				{
					Interface intf = sflowAgent.getInterfaceInfo(index);
					if (query != null && query.isFlowBased())
					{
						ifSelections.add(intf);
					}
					else if (index != 0x3fffffff || index == 0)
					{
						ifSelections.add(intf);
					}
				}
			}
		}
		return ifSelections;
	}

	/**
	 * Compares by identity against the three sentinel interfaces, so only a real interface counts
	 * as specific.
	 */
	private static boolean isSpecificIf(Interface intf)
	{
		return intf != null && intf != Interface.ALL && intf != Interface.UNKNOWN && intf != Interface.INTERNAL;
	}

	/**
	 * Rebuilds the query list for the current view from the selection in that view's own combo.
	 */
	private DefaultComboBoxModel buildQueryModel()
	{
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		ViewType viewType = (ViewType) viewCombo.getSelectedItem();
		switch(viewType)
		{
			case networkView:
			{
				ChartType[] queries = viewType.queriesFor(agentCombo.selectedItem());
				boolean specific = isSpecificIf(ifCombo.getSelectedInterface());
				for (ChartType query : queries)
				{
					// Flow-based queries are always offered; the others only when a specific
					// interface is chosen, so selecting ALL removes them.
					if (query.isFlowBased())
						model.addElement(query);
					else if (specific)
						model.addElement(query);
				}
				break;
			}
			case hostView:
			{
				ChartType[] queries = viewType.queriesFor(hostCombo.getSelectedItem());
				for (ChartType query : queries)
					model.addElement(query);
				break;
			}
			case serviceView:
			{
				ChartType[] queries = viewType.queriesFor(serviceCombo.getSelectedItem());
				for (ChartType query : queries)
					model.addElement(query);
				break;
			}
		}
		return model;
	}

	/**
	 * Installs a fresh query model and decides the selection. If the preferred query isn't
	 * offered, the model's first entry is chosen, or null if the list is empty. If the current
	 * selection is null or already the preferred one, the model is installed with it preselected.
	 * Otherwise the preferred query is set after installing.
	 */
	private void updateQueryCombo(ChartType defSelection)
	{
		DefaultComboBoxModel model = buildQueryModel();
		ChartType selection = (ChartType) queryCombo.getSelectedItem();
		if (model.getIndexOf(defSelection) == -1)
		{
			ChartType newSelection = null;
			if (model.getSize() > 0)
			{
				// Ensure an actual selection is changed.
		        newSelection = (ChartType) model.getSelectedItem();
				model.setSelectedItem(null);
			}
			queryCombo.setModel(model);
			queryCombo.setSelectedItem(newSelection);
		}
		else if (selection == null || selection.equals(defSelection))
		{
			model.setSelectedItem(defSelection);
	        queryCombo.setModel(model);
		}
		else
		{
			// Clearing the model selection first makes setSelectedItem a real change, so listeners
			// see the switch to the preferred query.
			model.setSelectedItem(null);
			queryCombo.setModel(model);
			queryCombo.setSelectedItem(defSelection);
		}
		// Sizes the popup to show every query without scrolling.
		queryCombo.setMaximumRowCount(queryCombo.getItemCount());
	}

	/**
	 * No host gives an empty service list; the root entry gathers service types across every other
	 * host in the combo; a specific host gives its services together with their data-source
	 * indexes.
	 */
	private void updateServiceFilter(ServicesHost host)
	{
		ArrayList services;
		if (host == null)
		{
			services = new ArrayList();
		}
		else if (host == ServicesHost.ROOT)
		{
			List<ServicesHost> hosts2 = new ArrayList<ServicesHost>();
			for (int row = 0; row < serviceCombo.getItemCount(); row++)
			{
				ServicesHost host2 = serviceCombo.getItemAt(row);
				if (!host2.equals(host))
					hosts2.add(host2);
			}
			services = ServiceEntry.collectTypes(hosts2);
		}
		else
		{
			services = ServiceEntry.collectTypesWithIndex(host);
		}
		serviceFilterCombo.setServices(services);
	}

  	/**
  	 * For counters or flows the columns depend on whether a wireless interface is selected;
  	 * airUtil is removed when an interface is selected that is either not wireless or is ALL, e.g.
  	 * a wired port drops it while a null interface keeps it.
  	 */
  	private DefaultComboBoxModel buildValueModel(ChartType query)
	{
  		// Build a new list of fields for the specified query.
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		if (query.isCountersOrFlows())
		{
			Interface intf = ifCombo.getSelectedInterface();
			boolean specificIf = hasIfFilter();
  			for (ChartColumn field : query.getFields(specificIf))
  				model.addElement(field);
  			if (intf != null && (!specificIf || intf.equals(Interface.ALL)))
  				model.removeElement(ChartColumn.airUtil);
		}
		else
		{
  			for (ChartColumn field : query.getFields(false))
  				model.addElement(field);
		}

  		return model;
	}

	/**
	 * Keeps the current value if the new model still offers it; otherwise selects the model's
	 * first entry, or null for an empty model, through the combo so a selection event fires.
	 */
	private void updateValueCombo()
	{
		ChartType query = (ChartType) queryCombo.getSelectedItem();

		// Build a new list of fields for the specified query.
		DefaultComboBoxModel model = buildValueModel(query);

		// Ensure an actual selection is changed.
		ChartColumn defSelection = null;
		ChartColumn selection = (ChartColumn) valueCombo.getSelectedItem();
        if (model.getIndexOf(selection) == -1)
        {
			if (model.getSize() > 0)
			{
				defSelection = (ChartColumn) model.getSelectedItem();
				model.setSelectedItem(null);
			}
	        valueCombo.setModel(model);
        	valueCombo.setSelectedItem(defSelection);
        }
        else
        {
        	model.setSelectedItem(selection);
	        valueCombo.setModel(model);
        }
        // With at most one value there is nothing to choose, so the combo is disabled.
        valueCombo.setEnabled(valueCombo.getItemCount() > 1);
	}

	/**
	 * One instance listens to queryCombo, valueCombo and resolveCheck. A query change schedules
	 * the full update from createUpdate; a value or resolve change only recomputes the outputs.
	 */
	class QueryChangeListener implements ItemListener
	{
		private ChartType previousQuery;

		private Runnable createUpdate(final ChartType query)
		{
			return new Runnable()
			{
				@Override
				public void run()
				{
					updating2 = true;
					// The time-range lag follows the new query's span from getSpanMillis.
					timeRangeCombo.setLagMillis(getSpanMillis());
					
					// Filter suggestions are rebuilt only when the table kind differs from the
					// previous query's, e.g. moving between two queries on the same table keeps
					// them.
					if (previousQuery != null && previousQuery.getKind() != query.getKind())
						filterPanel.setItems(namesFor(query.getKind(), context.getServerModel()));
					// The all-agents extras in the agent selector are offered only for flow-based
					// queries.
					agentCombo.setExtrasVisible(query.isFlowBased());
					updateValueCombo();
					// When this runs during an interface task the interface list is left alone, so
					// the interface selection in progress is not replaced.
					if (!popupRefreshing)
					{
						ifCombo.setInterfaces(
							collectIfSelections(), ifCombo.getSelectedInterface());
					}
					topNSpinner.setEnabled(query.isFlowBased());
					resolveCheck.setEnabled(context.getServerModel().hasResolvedKeys(query.getQuery()));
					// Recomputing the outputs here covers value changes caused by this update,
					// which the value listener ignores while updating2 is set.
					updateOutputs(getSelectedOutputs());

					previousQuery = query;
					updating2 = false;
				}
			};
		}
		@Override
		public void itemStateChanged(ItemEvent ev)
		{
			// A resolve toggle acts on both SELECTED and DESELECTED, while the value combo reacts
			// only to SELECTED.
			if ((ev.getSource().equals(valueCombo) && ev.getStateChange() == ItemEvent.SELECTED) ||
					ev.getSource().equals(resolveCheck))
			{
				// Skips the refresh while the panel is updating, hidden, or inside the query
				// update task, which refreshes outputs itself.
				if (!isUpdating() && isShowing() && !updating2)
				{
					Runnable task = new Runnable()
					{
						@Override
						public void run()
						{
							updateOutputs(getSelectedOutputs());
						}
					};

					// Refresh the outputs for the new value.
					scheduleRefresh(task);
				}
			}
			else if (ev.getSource().equals(queryCombo) && ev.getStateChange() == ItemEvent.SELECTED)
			{
				ChartType query = (ChartType) ev.getItem();
				scheduleRefresh(createUpdate(query));
			}
		}

		/**
		 * Collects the filter key field names and then the value field names for the table, and
		 * sorts them all into one list; any name found in both sets appears twice.
		 */
		List<String> namesFor(TableName collector2, TableDefinitions model)
		{
			List<String> names = new ArrayList<String>();
			
			Set<SFlowField> attribs = model.getFilterKeyFields(collector2);
			Set<ValueField> counters = model.getValueFields(collector2);
			
			// Collect the attribute and counter names.
			for (SFlowField attrib : attribs)
				names.add(attrib.getName());
			for (ValueField counter : counters)
				names.add(counter.getName());
			
			// Now sort the names.
			ListUtil.sort(names);
			return names;
		}
	}

	/**
	 * Interface changes schedule a task that trims the query list; opening the popup refills the
	 * interfaces for the current agent and query immediately rather than through scheduleRefresh.
	 */
	class IfViewListener implements ItemListener, PopupMenuListener
	{
		private Runnable createTask(final ItemEvent ev)
		{
			return new Runnable()
			{
				@Override
				public void run()
				{
					if (ev.getStateChange() == ItemEvent.SELECTED)
					{
						// Marks the interface task as running so a query update triggered by
						// updateQueryCombo won't refill the interface list.
						popupRefreshing = true;
	
						// Inside a query update task the query list has just been built, so it is
						// not rebuilt again.
						if (!updating2)
						{
							// Update the query to hide irrelevant options.
							updateQueryCombo((ChartType) queryCombo.getSelectedItem());
							// Only a wireless interface changes the value columns enough to need a
							// value-list rebuild.
							if (hasIfFilter())
							{
								// Refresh the fields for a wireless interface.
								updateValueCombo();
							}
						}

						popupRefreshing = false;
					}
				}
			};
		}

		@Override
		public void itemStateChanged(ItemEvent ev)
		{
			scheduleRefresh(createTask(ev));
		}

		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent ev)
		{
			// Populate the menu each time it is displayed.
			ifCombo.setInterfaces(
				collectIfSelections(), ifCombo.getSelectedInterface());
		}

		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
		{
			// Do nothing.
		}

		@Override
		public void popupMenuCanceled(PopupMenuEvent e)
		{
			// Do nothing.
		}
	}

	/**
	 * Refills the interface combo when the agent changes, keeping the previous interface as the
	 * preferred selection.
	 */
	class AgentViewListener implements ItemListener
	{
		private Runnable createTask(final ItemEvent ev)
		{
			return new Runnable()
			{
				@Override
				public void run()
				{
					if (ev.getStateChange() == ItemEvent.SELECTED)
					{
						Interface ifSelection = ifCombo.getSelectedInterface();
						ArrayList<Interface> ifSelections = collectIfSelections();
						// An empty list, such as for the all-agents entry with a non-flow query,
						// is given ALL so the interface combo is never left empty by this task.
						if (ifSelections.size() == 0)
							ifSelections.add(Interface.ALL);
						ifCombo.setInterfaces(ifSelections, ifSelection);
					}
				}
			};
		}
		@Override
		public void itemStateChanged(ItemEvent ev)
		{
			scheduleRefresh(createTask(ev));
		}
	}
}
