package com.elbenia.sflowtrend.ui.advancedquery;

import static com.elbenia.sflowtrend.core.Localisation.getText;

import com.elbenia.sflowtrend.chartcontrols.IconButton;
import com.elbenia.sflowtrend.chartcontrols.Icons;
import com.elbenia.sflowtrend.config.Permission;
import com.elbenia.sflowtrend.config.Role;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.Options;
import com.elbenia.sflowtrend.ui.events.NamedEvent;
import com.elbenia.sflowtrend.ui.events.NamedListener;
import com.elbenia.sflowtrend.ui.reports.ReportNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Base class for all the report panel classes.
 * 
 * @param <SettingsType>
 *           the class of settings object that the concrete classes take
 */
abstract class BaseSettingsPanel<SettingsType> extends JPanel implements EditorPanel<SettingsType>, NamedListener {

   /** Generated serial version UID. */
   private static final long serialVersionUID = 1L;

   /** The toolbar with the save, revert and run controls. */
   protected SettingsToolBar toolbar = new SettingsToolBar();

   /** {@code true} if any settings have been changed, {@code false} if not. */
   private boolean modified = false;

   /** The access role of the current user. */
   private Role accessLevel = Role.administrator;

   /**
    * Create a BaseSettingsPanel instance.
    */
   BaseSettingsPanel() {
      super(new BorderLayout());
      setOpaque(false);

      // The one handler for run, save and revert clicks.
      toolbar.addListener(new ActionListener() {

         @Override
         public void actionPerformed(ActionEvent e) {
            String command = e.getActionCommand();
            // Commands are compared by reference. This matches only because the toolbar sets its
            // action commands from the same string literals.
            if ("revert" == command) {
               // Listeners are notified before the controls are restored, so at that moment they
               // still see the discarded state.
               fireActionEvent(e);
               restoreSettings();
               setModified(false);
            } else if ("save" == command) {
               // Save and run go ahead only after validation; when it fails, listeners are never
               // told.
               if (validateSettings()) {
                  fireActionEvent(e);
                  // The baseline is captured after the listeners have run, so any changes they
                  // make to the node's section become part of it.
                  captureSettings();
                  setModified(false);
               }
            } else if ("run" == command
                     || "runAndSave" == command) {
               if (validateSettings()) {
                  fireActionEvent(e);
               }
            } else {
               fireActionEvent(e);
            }
         }
      });

      add(toolbar, BorderLayout.PAGE_START);
   }

   @Override
   public void load(ReportNode node, SettingsType settings) {
      // The checkbox is brought in line with the global option before binding, because clicking it
      // also updates the run command.
      syncSaveResults(Options.getInstance().isSaveResults());
      bindSettings(node, settings);
   }

   @Override
   public void triggerRevert() {
      toolbar.revertButton.doClick();
   }

   @Override
   public void refreshTexts() {
      toolbar.refreshTexts();
   }

   /**
    * Populate the fields in the panel.
    * 
    * @param node
    *           the report to display
    * @param section
    *           the section to display or {@code null} to display the node's current user object
    */
   protected abstract void bindSettings(ReportNode node, SettingsType section);

   /**
    * Restores the controls to reflect the settings for the node being displayed.
    */
   protected abstract void restoreSettings();

   /**
    * Captures the current state of the controls into the model.
    */
   protected abstract void captureSettings();

   /**
    * Check the current settings before saving or running.
    * 
    * @return {@code true} if the settings are valid, {@code false} if not
    */
   protected abstract boolean validateSettings();

   /**
    * Add an ActionListener.
    * 
    * @param l
    *           the ActionListener
    */
   public void addActionListener(ActionListener l) {
      listenerList.add(ActionListener.class, l);
   }

   /**
    * Remove an ActionListener.
    * 
    * @param l
    *           the ActionListener
    */
   public void removeActionListener(ActionListener l) {
      listenerList.remove(ActionListener.class, l);
   }

   /** Fire an action event to listeners. */
   protected void fireActionEvent(ActionEvent e) {

      // Guaranteed to return a non-null array
      Object[] listeners = listenerList.getListenerList();
      // The event object passed in is changed so its source is this panel, not the toolbar button.
      e.setSource(this);

      // Process the listeners last to first, notifying those
      // that are interested in this event
      for (int i = listeners.length - 2; i >= 0; i -= 2) {
         if (listeners[i] == ActionListener.class) {
            ((ActionListener) listeners[i + 1]).actionPerformed(e);
         }
      }
   }

   /**
    * Set the modified state and enable or disable the save and revert buttons accordingly.
    * 
    * @param modified
    *           the new modified state
    */
   protected void setModified(boolean modified) {
      this.modified = modified;
      // Save also requires the editReport permission (see SettingsToolBar.setSaveEnabled), so this
      // flag alone does not enable it.
      toolbar.setSaveEnabled(modified);
      toolbar.setRevertEnabled(modified);
   }

   /**
    * Get the modified state.
    * 
    * @return the modified state
    */
   @Override
   public boolean isModified() {
      return modified;
   }

   /**
    * Synchronise the save results checkbox.
    * 
    * @param enabled
    *           the selection state
    */
   private void syncSaveResults(boolean enabled) {
      // doClick is used rather than setSelected so that the item listener updates the run command
      // and the stored option. A disabled checkbox is left unchanged.
      if (toolbar.saveResultsCheckBox.isEnabled()
               && toolbar.saveResultsCheckBox.isSelected() != enabled) {
         toolbar.saveResultsCheckBox.doClick();
      }
   }

   @Override
   public void onNamedValue(NamedEvent event) {
      accessLevel = event.getValue();
      // Taking away the save-results permission also clears the checkbox (see
      // setSaveResultsEnabled). The save button is enabled by permission alone here, whatever the
      // modified state.
      toolbar.setSaveResultsEnabled(accessLevel.hasPermission(Permission.runReportSaveResult));
      toolbar.setSaveEnabled(accessLevel.hasPermission(Permission.editReport));
   }

   protected boolean canDeleteReport() {
      return accessLevel.hasPermission(Permission.deleteReportResult);
   }

   /**
    * Toolbar for controlling report and charts.
    */
   private class SettingsToolBar extends JToolBar {

      /** Generated serial version UID. */
      private static final long serialVersionUID = 1L;

      /** Prefix used to get the localised texts. */
      private static final String KEY_PREFIX = "reports.toolbar.";

      /** Run button. */
      private JButton runButton;

      /** Save button. */
      private JButton saveButton;

      /** Revert button. */
      private JButton revertButton;

      /** Save results checkbox. */
      private JCheckBox saveResultsCheckBox;

      /**
       * Create a SettingsToolBar instance.
       */
      SettingsToolBar() {
         super();
         setFloatable(false);
         setOpaque(false);

         saveButton = new IconButton(getText(KEY_PREFIX
                  + "save"), getText(KEY_PREFIX
                  + "tooltip.save"), Icons.floppyDisk, Icons.floppyDiskGrey);
         saveButton.setActionCommand("save");
         add(saveButton);

         revertButton = new IconButton(getText(KEY_PREFIX
                  + "revert"), getText(KEY_PREFIX
                  + "tooltip.revert"), Icons.navUndoBlue, Icons.navUndoGrey);
         revertButton.setActionCommand("revert");
         add(revertButton);

         runButton = new IconButton(getText(KEY_PREFIX
                  + "run"), getText(KEY_PREFIX
                  + "tooltip.run"), Icons.documentRun, null);
         // Starts as "runAndSave" to match the checkbox, which starts selected.
         runButton.setActionCommand("runAndSave");
         add(runButton);

         saveResultsCheckBox = new JCheckBox(getText(KEY_PREFIX
                  + "saveResults"));
         saveResultsCheckBox.setOpaque(false);
         saveResultsCheckBox.setSelected(true);
         saveResultsCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
               boolean selected = (e.getStateChange() == ItemEvent.SELECTED);
               // Keeps the run command and the global save option in step with the checkbox.
               runButton.setActionCommand(selected ? "runAndSave" : "run");
               Options.getInstance().setSaveResults(selected);
            }
         });
         add(saveResultsCheckBox);

         add(Box.createHorizontalGlue());
      }

      /**
       * Refresh the texts using current language.
       */
      void refreshTexts() {
         for (Component button : new Component[] {
                  saveButton, revertButton,
                  saveResultsCheckBox
         }) {
            OnlineHelp.setHelpId(button, "reports.edit");
         }
         OnlineHelp.setHelpId(runButton, "reports.run");
      }

      /**
       * Add an ActionListener.
       * 
       * @param l
       *           the ActionListener
       */
      void addListener(ActionListener l) {
         JButton[] buttons = new JButton[] { runButton, saveButton, revertButton };
         for (JButton button : buttons) {
            button.addActionListener(l);
         }
      }

      /**
       * Set the save button state.
       * 
       * @param enabled
       *           the enable state
       */
      void setSaveEnabled(boolean enabled) {
         saveButton.setEnabled(enabled && accessLevel.hasPermission(Permission.editReport));
      }

      /**
       * Set the revert button state.
       * 
       * @param enabled
       *           the enable state
       */
      void setRevertEnabled(boolean enabled) {
         revertButton.setEnabled(enabled);
      }

      /**
       * Set the save result button state.
       * 
       * @param enabled
       *           the enable state
       */
      void setSaveResultsEnabled(boolean enabled) {
         // The checkbox is cleared through its listener before it is disabled, so runs switch to
         // "run" and the global option is turned off.
         if (!enabled && saveResultsCheckBox.isSelected()) {
            saveResultsCheckBox.doClick();
         }
         saveResultsCheckBox.setEnabled(enabled);
      }
   }
}
