/*
 * Shows one clickable gauge for each of six traffic measures in a bordered box at the top of the
 * panel. Each Legend pairs a label with a ThresholdSlider over a 0–100 gauge whose marginal and
 * critical marks come from application properties. When the dashboard signals new data, a
 * SwingWorker fetches the current magnitudes off the event thread, and its done step pushes them
 * into every gauge. Clicking a label or bar opens a view of all switches sorted descending by that
 * measure.
 */
package com.elbenia.sflowtrend.ui.dashboard;

import com.elbenia.sflowtrend.chartcontrols.ThresholdIndicatorData;
import com.elbenia.sflowtrend.chartcontrols.ThresholdSlider;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.threshold.MagnitudeSet;
import com.elbenia.sflowtrend.ui.AgentThresholdTableModel.Column;
import com.elbenia.sflowtrend.ui.AppProps;
import com.elbenia.sflowtrend.ui.ObjectScope;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.tabstate.ViewTabState;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SortOrder;
import javax.swing.SwingWorker;

public class ThresholdPanel extends JPanel implements DashboardMember {
	private static final long serialVersionUID = 1L;
	
	private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.ui");
	
	private static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	
	/**
	 * Gives the row order from top to bottom; each name also forms the legend's localisation key,
	 * as in "legend.utilization".
	 */
	private static final Column [] LEGEND_TYPES = {
			Column.utilization,
			Column.unicasts,
			Column.broadcasts,
			Column.multicasts,
			Column.errors,
			Column.discards
	};
	
	/**
	 * Read once when the class loads and shared by every gauge.
	 */
	private static final int MARGINAL_THRESHOLD = AppProps.getInt("threshold.marginal");
	private static final int CRITICAL_THRESHOLD = AppProps.getInt("threshold.critical");
	
	@SuppressWarnings("unused")
	private static final int LEGEND_ANCHOR_ROW = 4;
	@SuppressWarnings("unused")
	private static final int LEGEND_ROW_GAP = 8;
	
	private static final String NO_DATA_TOOLTIP = Localisation.getText("tooltip.noData");

	private LocalClient engine;
	private SFlowTrendUI  owner;
	
	private List<Legend> legends;
	

	public ThresholdPanel(LocalClient engine, SFlowTrendUI owner, Color lineColor, Color backgroundColor, Insets margin) {
		super(new GridBagLayout());
		
		this.engine = engine;
		this.owner = owner;
		
		this.setName(Localisation.getText("dashboard.threshold"));
		
		JPanel legendPanel = new JPanel(new GridBagLayout());
		legendPanel.setBorder(BorderFactory.createLineBorder(lineColor));
		legendPanel.setBackground(backgroundColor);
		
		GridBagConstraints gbc = new GridBagConstraints();
		// LINE_END aligns labels and bars to the trailing edge of their cells.
		gbc.anchor = GridBagConstraints.LINE_END;
		// Labels get a 24-pixel left indent and bars 8; both use 4 pixels above and below.
		Insets excessiveLeft = new Insets(4, 24, 4, 8);
		Insets standard      = new Insets(4, 8, 4, 8);
				
		gbc.gridy = 0;
		legends = new ArrayList<Legend>(LEGEND_TYPES.length);
		for (Column legendType : LEGEND_TYPES) {
			Legend legend = new Legend(Localisation.getText("legend." + legendType.name()), legendType);
			legends.add(legend);
			gbc.gridx = 0;
			gbc.insets = excessiveLeft;
			legendPanel.add(legend.getLabel(), gbc);
			gbc.gridx = 1;
			gbc.insets = standard;
			legendPanel.add(legend.getBar(),   gbc);
			gbc.gridx = 2;
			// Glue in column 2 takes all spare width so the label and bar columns stay compact;
			// the weight is reset so the next row's label and bar get none.
			gbc.weightx = 1.0;
			legendPanel.add(Box.createHorizontalGlue(), gbc);
			gbc.weightx = 0.0;
			gbc.gridy++;
		}
			
		// Same outer layout as StatusPanel: strut, bordered box with margin, then glue at row 2
		// that keeps the box at the top.
		GridBagConstraints deboss = new GridBagConstraints();
		deboss.gridwidth = GridBagConstraints.REMAINDER;
		deboss.gridheight = GridBagConstraints.RELATIVE;
		deboss.weightx = 1.0;
		this.add(Box.createVerticalStrut(1), deboss);
		
		deboss.fill   = GridBagConstraints.HORIZONTAL;
		deboss.anchor = GridBagConstraints.NORTHWEST;
		deboss.insets = margin;
		this.add(legendPanel, deboss);
		
		deboss.gridy = 2;
		deboss.weighty = 1.0;
		this.add(Box.createVerticalGlue(), deboss);
		
		this.setOpaque(false);
	}
	
	@Override
	public void newDataAvailable() {
		// Worker thread to get current threshold values from server
		new SwingWorker<MagnitudeSet, Object>() {

			@Override
			public MagnitudeSet doInBackground() {
				try {
					// Runs off the event thread. A connection failure goes to the engine's handler
					// and becomes null, which every gauge shows as no data.
					return engine.getThresholdValue(null, -1L);
				} catch (ConnectionException ex) {
			        engine.handleConnectionException("ThresholdPanel.newDataAvailable", ex);
			        return null;
				}
			}

			@Override
			public void done() {
				// done runs on the event thread. get() returns the same result for each legend; if
				// it throws, the error is logged and that legend keeps its previous value.
				for (Legend legend : legends) {
					try {
						legend.updateGauge(get());
					} catch (Exception e)  {
						LOG.warning("ThresholdPanel.newDataAvailable().SwingWorker.done(): " + e);						
					}
				}
			}
			
		}.execute();
	}
	
	class Legend extends MouseAdapter {
		private JLabel label;
		private Column legendType;
		private ThresholdIndicatorData gauge;
		private ThresholdSlider bar;
		
		
		private Legend(String text, Column type) {
			label = new JLabel(text); label.setCursor(HAND_CURSOR); label.addMouseListener(this);
			this.legendType = type;
			// The gauge runs from 0 to 100, with both threshold marks shared from the class
			// constants.
			gauge = new ThresholdIndicatorData(0, 100, MARGINAL_THRESHOLD, CRITICAL_THRESHOLD);
			bar = new ThresholdSlider(gauge); bar.setCursor(HAND_CURSOR); bar.addMouseListener(this);			
		}

		private final JLabel getLabel() { return label; }
		private final ThresholdSlider getBar() { return bar; }
		
		private void updateGauge(MagnitudeSet data) {
			// A null data set means no data: the gauge drops to zero and the bar gets the no-data
			// tooltip.
			if (data == null) {
				gauge.setValue(0);
				bar.setToolTipText(NO_DATA_TOOLTIP);
			} else {
				switch (legendType) {
					case utilization: gauge.setValue(data.getUtilization().getMagnitude()); break;
					case unicasts:   gauge.setValue(data.getUnicasts().getMagnitude()); break;
					case broadcasts: gauge.setValue(data.getBroadcasts().getMagnitude()); break;
					case multicasts: gauge.setValue(data.getMulticasts().getMagnitude()); break;
					case errors:     gauge.setValue(data.getErrors().getMagnitude()); break;
					case discards:   gauge.setValue(data.getDiscards().getMagnitude()); break;
					default: break;
				}
				// The tooltip shows the critical mark, not the current value; for example, a
				// critical threshold of 90 shows "90%".
				bar.setToolTipText(String.valueOf(gauge.getCritical()) + '%');
			}
		}
		
		@Override
		public void mouseClicked(MouseEvent event) {
			// Clicking a label or bar opens all switches, sorted descending by this legend's
			// column.
			ViewTabState sourceTab = new ViewTabState(
					ObjectScope.allSwitches,
					null,
					legendType,
					SortOrder.DESCENDING);
			
			owner.show(sourceTab);
		}
	}
}
