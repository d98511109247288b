package com.elbenia.sflowtrend.ui.advancedquery;

import static com.elbenia.sflowtrend.core.Localisation.getText;

import com.elbenia.sflowtrend.chartcontrols.FilterPanel;
import com.elbenia.sflowtrend.chartcontrols.TextAreaPanel;
import com.elbenia.sflowtrend.chartcontrols.TimePanel;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.report.AdvancedQuerySection;
import com.elbenia.sflowtrend.report.ClientHostDescriptor;
import com.elbenia.sflowtrend.report.ScriptedQuerySection;
import com.elbenia.sflowtrend.report.ChartType;
import com.elbenia.sflowtrend.report.ReportSection;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.Options;
import com.elbenia.sflowtrend.ui.IntPair;
import com.elbenia.sflowtrend.ui.Query;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.Selection;
import com.elbenia.sflowtrend.ui.dialogs.ConfirmDialog;
import com.elbenia.sflowtrend.ui.layout.TimeMode;
import com.elbenia.sflowtrend.ui.reports.ReportNode;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;
import java.util.EnumSet;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base functionality for report editors.
 */
public abstract class AbstractReportPanel extends BaseSettingsPanel<ScriptedQuerySection> {

   /** Generated serial version UID. */
   private static final long serialVersionUID = 1L;

   /** Options for the time range selection. */
   protected static final EnumSet<TimeMode> timeRangeOptions
            = EnumSet.of(TimeMode.lastHour, TimeMode.last6Hours, TimeMode.last12Hours, TimeMode.last24Hours,
                     TimeMode.today, TimeMode.yesterday, TimeMode.thisWeek, TimeMode.lastWeek, TimeMode.custom);

   /** The default value of the time range selection. */
   protected static final TimeMode defaultTimeRange = TimeMode.lastHour;

   /** The default value of the topn control. */
   protected static final int defaultTopN = 5;

   /** The number of minutes in one day. */
   private static final int MINUTES_PER_DAY = 24 * 60;

   /** {@code true} while the fields are being loaded from settings. */
   private boolean updating = false;

   /** The parent frame, owner of dialogs. */
   protected Frame parentFrame;

   /** The report tree node that owns the settings. */
   private ReportNode node;

   /** The report settings as last saved. */
   private ScriptedQuerySection report;

   /** The client context */
   protected LocalClient context;

   /** Selector for the time range of the report. */
   protected TimePanel timeRangeCombo;

   /** Selector for the number of top items to show. */
   protected JSpinner topNSpinner;

   /** Label for the topN selector. */
   protected JLabel topNLabel;

   /** The filter panel */
   protected FilterPanel filterPanel;

   /** The type of the results to produce. */
   protected JComboBox<ChartType> outputTypeCombo;

   /** Label for the Result Type selector. */
   protected JLabel outputTypeLabel;

   /** Describes the output columns for the selected result type. */
   protected TextAreaPanel outputList;

   /** {@code true} while a refresh is already in progress. */
   private boolean refreshing = false;

   /**
    * Create a new ReportPanel instance.
    * 
    * @param context
    *            the client connection context
    * @param parentFrame
    *            the parent frame for confirmation dialogs
    */
   protected AbstractReportPanel(LocalClient context, Frame parentFrame) {
      // Controls are created here, but nothing is bound until bindSettings gives the panel a node,
      // so `node` and `report` stay null until then.
      this.context = context;
      this.parentFrame = parentFrame;

      // construct the control widgets
      timeRangeCombo = new TimePanel(timeRangeOptions, defaultTimeRange, true, false);
      // Any time range change goes through scheduleRefresh, so it may need confirmation before it
      // is applied to the node.
      timeRangeCombo.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(ItemEvent e) {
            scheduleRefresh(null);
         }
      });
      createTopNControls();
      outputTypeCombo = new JComboBox<ChartType>(ChartType.values());
      outputTypeLabel = new JLabel(getText("reports.outputType"));
      outputTypeLabel.setLabelFor(outputTypeCombo);
      outputList = new TextAreaPanel(10, 50);

      outputTypeCombo.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(final ItemEvent e) {
            // Changing the selection fires DESELECTED for the old item and then SELECTED for the
            // new one. Only SELECTED is handled, so one change leads to only one refresh.
            if (e.getStateChange() == ItemEvent.SELECTED) {
               // The column description changes inside the refresh action. When confirmation is
               // required, it changes only after the user accepts; if the user cancels,
               // revertSettings restores the fields instead.
               scheduleRefresh(new Runnable() {
                  @Override
                  public void run() {
                     outputList.setText(describeColumns((ChartType) e.getItem(), getSelectedOutputs()));
                  }
               });
            }
         }
      });
      outputList.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      outputList.setOpaque(false);

      // This calls the abstract getSelectedOutputs from the superclass constructor, before any
      // subclass field initialisers have run. Implementations must cope with being called in that
      // state.
      updateOutputs(getSelectedOutputs());
   }

   /**
    * This constructor builds no controls, so every control field stays null. getTopN and
    * setTimeRange check for that; most other methods do not.
    */
   protected AbstractReportPanel() {

   }

   /**
    * Convert the agent records of an advanced query section to Selection wrappers.
    * 
    * @param advancedQuerySection
    *            the AdvancedQuerySection to convert
    * @return the converted values
    */
   protected static Selection[] toWrappers(AdvancedQuerySection advancedQuerySection) {
      // A null host list returns null, not an empty array. Callers must keep the two cases apart.
      ClientHostDescriptor[] data = advancedQuerySection.getHosts();
      if (data != null) {
         Selection[] wrapped = new Selection[data.length];
         for (int i = 0; i < data.length; i++) {
            wrapped[i] = new Selection(data[i]);
         }
         return wrapped;
      } else
         return null;
   }

   /**
    * Convert an array of Selection wrappers to ClientHostDescriptor objects.
    * 
    * @param columns
    *            the array of selections
    * @return the converted values
    */
   protected static ClientHostDescriptor[] toColumnSpecs(Selection[] columns) {
      // Null input gives null output. Each selection is copied field by field, using both its
      // "true" and its "false" key and value.
      if (columns != null) {
         ClientHostDescriptor[] data = new ClientHostDescriptor[columns.length];
         for (int i = 0; i < columns.length; i++) {
            data[i] = new ClientHostDescriptor(
                     columns[i].getUuid(),
                     columns[i].getLabel(),
                     columns[i].getKey(true), columns[i].getValue(true),
                     columns[i].getKey(false), columns[i].getValue(false));
         }
         return data;
      } else
         return null;
   }

   @Override
   public void refreshTexts() {
      super.refreshTexts();

      OnlineHelp.setHelpId(outputTypeCombo, "reports.edit.query.resultTypes");
      OnlineHelp.setHelpId(outputList, "reports.edit.query.resultTypes");
   }

   /**
    * Builds the list of controls used to select the top N items to show.
    */
   private void createTopNControls() {
      topNLabel = new JLabel(getText("reports.topn"));

      topNSpinner = new JSpinner();
      ((SpinnerNumberModel) topNSpinner.getModel()).setMinimum(1);
      topNSpinner.setValue(defaultTopN);
      ((JSpinner.DefaultEditor) topNSpinner.getEditor()).getTextField().setColumns(5);

      topNSpinner.addChangeListener(new ChangeListener() {
         @Override
         public void stateChanged(ChangeEvent e) {
            scheduleRefresh(null);
         }
      });

      // force the spinner to take up only the required size
      topNSpinner.setMaximumSize(topNSpinner.getPreferredSize());

      topNLabel.setLabelFor(topNSpinner);
   }

   /**
    * Get the selected topN value.
    * 
    * @return the selected topN value
    */
   protected int getTopN() {
      // Returns 0 when the spinner does not exist or is disabled, whatever value it shows.
      if (topNSpinner != null && topNSpinner.isEnabled()) {
         return ((SpinnerNumberModel) topNSpinner.getModel()).getNumber().intValue();
      } else
         return 0;
   }

   /**
    * Get the updating state.
    * 
    * @return {@code true} if a load or update operation or confirmation is in progress, {@code false} if not
    */
   protected boolean isUpdating() {
      return updating;
   }

   /**
    * Schedule a refresh, done asynchronously while the rest of the UI responds if confirmation is required, and
    * providing a way of aborting the update if it is not confirmed. When the confirmation dialog is shown the UI may be
    * repainted before the below handler code completes.
    * 
    * @param action
    *           code to run after confirmation if required, or directly if not
    */
   protected void scheduleRefresh(final Runnable action) {
      // While `updating` is set, fields are being filled from code, so their listeners must not
      // write back to the node or raise a dialog. A panel that is not showing also skips the
      // refresh. In both cases only the action itself runs (see the final branch).
      if (!updating && isShowing()) {
         // `refreshing` stays true while a deferred confirmation is pending. Changes made during
         // that time only run their action and never open a second dialog.
         if (refreshing) {
            // a refresh is already in progress, so only apply the change
            if (action != null) {
               action.run();
            }
         } else {
            refreshing = true;
            if (isConfirmRequired()) {
               // The confirmation is deferred to the event queue, so the listener that triggered
               // it returns first and the rest of the UI keeps responding.
               SwingUtilities.invokeLater(new Runnable() {
                  @Override
                  public void run() {
                     if (confirmSave(currentQuery())) {
                        if (action != null) {
                           action.run();
                        }

                        // The action runs before applyChanges, so buildReport sees its effect,
                        // such as a newly selected result type.
                        applyChanges();
                     } else {
                        // If the user declines, the controls are reloaded from the node's section,
                        // which has not been changed yet.
                        revertSettings();
                     }
                     // Cleared only after the dialog is finished, so changes made while it was
                     // open are not confirmed on their own.
                     refreshing = false;
                  }
               });
            } else {
               if (action != null) {
                  action.run();
               }

               applyChanges();
               refreshing = false;
            }
         }
      } else if (action != null) {
         action.run();
      }
   }

   /**
    * Do confirmation dialog.
    * 
    * @param query
    *           the {@code Query} to show
    * @return {@code true} if the change can be confirmed, {@code false} if not
    */
   private boolean confirmSave(Query query) {
      ConfirmDialog dialog = new ConfirmDialog(parentFrame,
               getText("reports.dialog.title", SFlowTrendUI.getHomeName()),
               query);
      dialog.setVisible(true);
      // Ticking "do not ask again" turns off the warning for this query in the global options,
      // even when the user then cancels.
      if (dialog.isChecked()) {
         Options.getInstance().setWarningEnabled(query, false);
      }

      return dialog.isConfirmed();
   }

   /**
    * Apply the changes made to the settings.
    */
   protected void applyChanges() {
      // apply the user's updates
      node.setUserObject(buildReport());
      // Marks the panel as modified without comparing against the saved report, so a change back
      // to the saved value still counts as modified.
      setModified(true);

      // notify of query change
      fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "change"));
   }

   /**
    * Revert the settings.
    */
   protected void revertSettings() {
      // Guards against control listeners that populateFields triggers and that would otherwise
      // schedule a new refresh.
      updating = true;

      ScriptedQuerySection updatedReport = (ScriptedQuerySection) node.getContent();
      populateFields(updatedReport);
      // Modified only when the node's section differs from the saved `report`.
      setModified(!report.isSameAs(updatedReport));

      updating = false;
   }

   /**
    * Update the selected outputs list.
    * 
    * @param outputs
    *           the argument to pass to describeColumns
    */
   /** The output columns of a result type, e.g. the categories and the values of a bar chart. */
   private static String describeColumns(ChartType type, MetricDimension[] model) {
      String keys = joinLabels(model, true, false, false);
      String values = joinLabels(model, false, true, false);
      switch (type) {
      case table: return getText("reports.resultType.column", joinLabels(model, true, true, false));
      case tableTrend: return getText("reports.resultType.column", joinLabels(model, true, true, true));
      case bar:
      case stackedBar: return getText("reports.resultType.category", keys) + '\n' + getText("reports.resultType.value", values);
      default: return getText("reports.resultType.series", keys) + '\n' + getText("reports.resultType.value", values);
      }
   }

   /** The labels of the summary (key), aggregate (value) or cumulative columns, comma separated. */
   private static String joinLabels(MetricDimension[] model, boolean summaries, boolean aggregates, boolean cumulatives) {
      StringBuilder b = new StringBuilder();
      if (model != null) for (MetricDimension m : model) {
         if (m != null && ((summaries && m.isSummary()) || (aggregates && m.isAggregate()) || (cumulatives && m.isCumulative()))) {
            if (b.length() > 0) b.append(", ");
            b.append(m.getLabel(java.util.Locale.getDefault()));
         }
      }
      return b.toString();
   }

   protected void updateOutputs(MetricDimension[] outputs) {
      outputList.setText(describeColumns((ChartType) outputTypeCombo.getSelectedItem(), outputs));
   }

   /**
    * Set the range for a query.
    * 
    * @param range
    *           the time range in minutes
    * @param endTime
    *           the reference date
    */
   public void setTimeRange(int range, Date endTime) {
      if (timeRangeCombo != null) {
         // The minute range is rounded up to whole days: 1440 gives 1 day, 1500 gives 2, and 0
         // gives 0.
         int days = range / MINUTES_PER_DAY;
         if (range % MINUTES_PER_DAY != 0) {
            days++;
         }
         timeRangeCombo.setRange(days, endTime, getSpanMillis());
      }
   }

   /**
    * Adjust the period of the selected time range to cover the given number of minutes.
    * 
    * @param range
    *           holds the number of minutes as its first value
    */
   public void adjustTimeRange(IntPair range) {
      // Same round-up as setTimeRange. Only the first value of the pair is used, and the currently
      // selected time mode is kept.
      int minutes = range.getFirst();
      int days = minutes / MINUTES_PER_DAY;
      if (minutes % MINUTES_PER_DAY != 0) {
         days++;
      }

      TimeMode selectedRange = timeRangeCombo.getSelectedRange();
      timeRangeCombo.setPeriod(selectedRange, days);
   }

   /**
    * Get the query section being edited.
    * 
    * @return the query section being edited
    */
   @Override
   public ScriptedQuerySection getEditedReport() {
      return report;
   }

   /**
    * Get the ReportNode being edited.
    * 
    * @return the ReportNode being edited
    */
   @Override
   public ReportNode getSettingsNode() {
      return node;
   }

   /**
    * Captures the current state of the controls into the model.
    */
   @Override
   protected void captureSettings() {
      // The node's current section becomes the saved baseline that later reverts and comparisons
      // use.
      report = (ScriptedQuerySection) node.getContent();
   }

   /**
    * Bind the panel to a Node and a report that may or may not be the same as the node's section. If they differ the
    * node holds an in-progress edit and the given section is the saved version; the node's section is displayed and
    * marked as modified.
    * 
    * @param node
    *           the ReportNode to display and edit
    * @param section
    *           the saved ReportSection, or {@code null} to use the node's instance
    */
   @Override
   public void bindSettings(ReportNode node, ScriptedQuerySection section) {
      updating = true;

      Object content = node.getContent();
      ScriptedQuerySection currentQuery = content instanceof ScriptedQuerySection ? (ScriptedQuerySection) content : null;
      // A section this panel does not accept leaves `node`, `report` and the fields as they were.
      if (currentQuery != null && accepts(currentQuery)) {
         this.node = node;

         // Without a separate saved version, or with one equal to the node's, the node's section
         // is both what is shown and the baseline. Otherwise the given section is kept as the
         // baseline and the node's in-progress edit is shown as modified.
         if (section == null || section.isSameAs(currentQuery)) {
            report = currentQuery;

            populateFields(report);
            setModified(false);
         } else {
            report = section;
            populateFields(currentQuery);

            setModified(true);
         }
      } else {
         Object toolBar = null;
         Object form = null;
      }

      updating = false;
   }

   /**
    * Restores the controls to reflect the settings for the node being displayed.
    */
   @Override
   protected void restoreSettings() {
      updating = true;

      populateFields(report);
      // Writes the saved report back into the node, which throws away the in-progress edit held
      // there.
      node.setUserObject(report);

      updating = false;
   }

   /**
    * Checks if the current query needs to be confirmed before execution.
    * 
    * @return {@code true} if confirmation is required, {@code false} if not
    */
   protected abstract boolean isConfirmRequired();

   /**
    * Get the query based on the current selections.
    * 
    * @return the current query based on the current selections
    */
   protected abstract Query currentQuery();

   /** @return the query span in milliseconds */
   protected abstract long getSpanMillis();

   /**
    * Build a new report based on the current user input.
    * 
    * @return the new report
    */
   protected abstract ScriptedQuerySection buildReport();

   /**
    * Test if the panel can bind to the section.
    * 
    * @param section
    *           the section to test
    * @return {@code true} if the panel can bind to the section, {@code false} if not
    */
   protected abstract boolean accepts(ReportSection section);

   /**
    * Populate the fields to reflect a section.
    * 
    * @param section
    *           the section to display
    */
   protected abstract void populateFields(ReportSection section);

   /**
    * Compile the currently selected output columns.
    * 
    * @return the currently selected output columns
    */
   protected abstract MetricDimension[] getSelectedOutputs();

   /**
    * Build and return the output panel.
    * 
    * @param constraints
    *           the current constraints used by the owner to layout the panels
    * @return the output panel
    */
   protected JPanel buildOutputPanel(GridBagConstraints constraints) {
      JPanel outputPanel = new JPanel(new GridBagLayout());
      outputPanel.setOpaque(false);

      // The caller's constraints object is changed in place, and these values stay set after this
      // method returns.
      constraints.anchor = GridBagConstraints.FIRST_LINE_START;
      constraints.insets = new Insets(0, 5, 5, 0);

      outputTypeLabel.setAlignmentY(JLabel.TOP_ALIGNMENT);
      outputPanel.add(outputTypeLabel, constraints);

      outputTypeCombo.setAlignmentY(JComboBox.TOP_ALIGNMENT);
      outputPanel.add(outputTypeCombo, constraints);

      JScrollPane scrollPane = new JScrollPane(outputList);
      scrollPane.setPreferredSize(new Dimension(300, 100));
      scrollPane.setAlignmentY(JScrollPane.TOP_ALIGNMENT);
      // Only the scroll pane stretches horizontally. Because weightx and fill are left set, later
      // uses of the same constraints stretch as well.
      constraints.weightx = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      outputPanel.add(scrollPane, constraints);

      outputPanel.setBorder(BorderFactory.createTitledBorder(getText("reports.output.title")));
      return outputPanel;
   }
}
