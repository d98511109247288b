package com.elbenia.sflowtrend.ui.dialogs;

import com.elbenia.sflowtrend.core.Localisation;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Progress dialog with optional <strong>delayed</strong> display feature and 
 * access to {@link JProgressBar}. The {@link #showDelayed(Callback)} method 
 * shows the dialog after a delay, unless it was cancelled or the progress 
 * completed before then. Status of the progress bar and message label can be 
 * updated using {@link #updateProgress(int, int)} and 
 * {@link #setMessage(String)} methods.
 */
public class ProgressDialog extends JDialog {
    
    /**
     * Receives notice when the user presses Cancel on a visible dialog.
     */
    public interface Callback {        
        /** Called in AWT EDT */
        public void onCancel();
        
    }

  private static final long serialVersionUID = 1L;
  /** Default display delay in milliseconds */
  private static final int DEFAULT_DELAY = 2000;
  /** Label for cancel button */
  private static final String CANCEL_LABEL = Localisation.getText(
          "dialog.cancel");


  /**
   * Java swing option pane with a Cancel button and the dialog contents */
  private JOptionPane pane;
  /** Timer for delayed display */
  private final Timer timer;
  private Callback callback;
  /** Task canceled */
  private boolean cancelled = false;
  /** Display delay in milliseconds */
  private int delay = DEFAULT_DELAY;
  /** The message above the progress bar */
  private JLabel messageLabel;
  private JProgressBar progressBar;
  /** timer task for delayed display */
  private TimerTask task;
  private String[] progressNotes = null;
  private boolean pending = false;

  /**
   * Constructs a new progress dialog
   * @param frame parent frame
   * @param title dialog title 
   * @param timer timer used for delayed display
   * @param content dialog content
   * @param message message label above progress bar
   * @param min progress bar minimum value
   * @param max progress bar maximum value
   */
  public ProgressDialog(Frame frame, String title, Timer timer, Object content, 
          String message, int min, int max) {

    // Modal, so making the dialog visible blocks the calling thread until it is hidden.
    super(frame, title, true);
    this.timer = timer;
    setLocationRelativeTo(frame);
    // The window close box is ignored; the dialog ends only through Cancel, hideDialog() or
    // reset().
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

    buildContent(content, message, min, max);
    setContentPane(pane);
    pack();
  }

  /**
   * Constructs a new progress dialog without progress bar
   * @param frame parent frame
   * @param title dialog title 
   * @param timer timer used for delayed display
   * @param content dialog content
   */
  public ProgressDialog(Frame frame, String title, Timer timer, Object content) {
      // Equal min and max (0, 0) means no progress bar is built, and progress updates are then
      // ignored.
      this(frame, title, timer, content, null, 0, 0);
  }

  /** Builds the progress dialog contents */
  private void buildContent(Object content, String message, int min, int max) {
    Component comp;
    if (content instanceof Component) {
      comp = (Component)content;
    }
    else if (content instanceof Icon) {
      comp = new JLabel((Icon)content);
      ((JLabel)comp).setAlignmentX(Component.LEFT_ALIGNMENT);
    }
    else {
      // Any other content is shown as text; a null content fails here with a NullPointerException.
      comp = new JLabel(content.toString(), SwingConstants.LEADING);
      ((JLabel)comp).setAlignmentX(Component.LEFT_ALIGNMENT);
    }

    /* Supply progress bar at bottom of dialog. */
    Box box = Box.createVerticalBox();
    box.add(comp);
    box.add(Box.createVerticalStrut(5));
    if (message == null) {
        messageLabel = null;
    }
    else {
        messageLabel = new JLabel(message);
        messageLabel.setFont(messageLabel.getFont().deriveFont(Font.PLAIN));
        messageLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        box.add(messageLabel);
        box.add(Box.createVerticalStrut(5));
    }
    // A progress bar exists only when min differs from max; otherwise progressBar stays null.
    if (min != max) {
        progressBar = new JProgressBar(min, max);
        progressBar.setPreferredSize(new Dimension(270, 15));
        box.add(progressBar);
        box.add(Box.createVerticalStrut(10));
    }


    /*
     * Padding around the contents.
     */
    box.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    String[] options = new String[]{CANCEL_LABEL};
    // The single option is the localised Cancel label, so the pane's value becomes that string
    // when the button is pressed.
    pane = new JOptionPane(box, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options);

    pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      pane.addPropertyChangeListener(new PropertyChangeListener() {
          @Override
          public void propertyChange(PropertyChangeEvent pe) {
              String name = pe.getPropertyName();

              // Only value changes on this pane while the dialog is showing count; the value reset
              // done in reset() is not treated as a cancel.
              if (isVisible()
                      && (pe.getSource() == pane)
                      && name.equals(JOptionPane.VALUE_PROPERTY)) {
                  // Presses that arrive while the dialog lacks focus are ignored.
                  if (isFocused()) {
                      /* Only pick up the cancel button. */
                      if (pe.getNewValue().equals(CANCEL_LABEL)) {
                          // Locks the listener object, not the dialog, so this does not exclude
                          // the timer task or updateProgress().
                          synchronized (this) {
                              cancelled = true;
                              if (task != null) {
                                  task.cancel();
                              }
                          }
                          // Runs on the EDT, outside the lock, so the callback may call back into
                          // the dialog.
                          fireCancel();
                      }
                  }
              }
          }
      });
    }

  /**
   * Show the dialog after the delay period (only show if not cancelled). The 
   * callback will be called in the AWT EDT
   * @param cb callback or null if not required
   */
  public void showDelayed(final Callback cb) {
      // Same as setVisible(true), except that a cancel callback is registered when the timer
      // fires.
      scheduleShow(cb);
  }

  @Override
  public void setVisible(boolean visible) {
    // Showing is always delayed by the timer, even for callers that use plain setVisible(true).
    if (visible)
      scheduleShow(null);
    else {
      hideDialog();
    }
  }

  /**
   * Schedules the showing of the progress dialog using the timer
   * @param cb callback on cancel or null if not required
   */
  private void scheduleShow(final Callback cb) {
      // Marks that a show was scheduled, so reset() knows there is state to undo.
      pending = true;
      // Replaces any earlier task without cancelling it, so two pending shows can both fire.
      task = new TimerTask() {
          @Override
          public void run() {
              synchronized (ProgressDialog.this) {
                  // The callback is stored only when the delay expires; a cancel before then
                  // reaches no callback.
                  callback = cb;
                  // The timer thread must not touch Swing, so the actual show is moved to the EDT.
                  SwingUtilities.invokeLater(new Runnable() {
                      @Override
                      public void run() {
                          // The dialog is skipped if it was hidden or cancelled during the delay,
                          // or if a progress bar exists and has already reached its maximum.
                          if (cancelled == false) {
                              if (progressBar == null || progressBar.getValue() 
                                      < progressBar.getMaximum()) {
                                  // Re-packs so that message text set during the delay fits.
                                  pack();
                                  // Calls the JDialog version directly, since the overridden
                                  // setVisible(true) would only schedule another delayed show.
                                  ProgressDialog.super.setVisible(true);
                              }
                          }
                      }
                  });
              }
          }
      };
      // Throws IllegalStateException if the shared timer has been cancelled.
      timer.schedule(task, delay);
  }

  /** Hide the dialog */
  private void hideDialog() {
    if (task != null) {
        task.cancel();
    }
    // Once set, later delayed shows are suppressed until reset() clears the flag.
    cancelled = true;
    super.setVisible(false);
  }

  /**
   * Returns current message or null if not defined
   * @return current message
   */
  private String currentMessage() {
      return messageLabel == null ? null : messageLabel.getText();
  }

  /**
   * Sets the message label 
   * @param message message label
   */
  public void setMessage(String message) {
      if (messageLabel != null) {
          messageLabel.setText(message);
          // An explicit message clears the notes, so later progress indices no longer change the
          // label.
          progressNotes = null;
      }
  }

  /**
   * Sets an array of progress messages {@link #updateProgress(int, int)}
   * @param notes array of progress messages
   */
  public void setNotes(String[] notes) {
      progressNotes = notes;
  }

  /**
   * Update the progress bar with the given value. If a message index is given 
   * in range, then the message is updated
   * @param value progress bar value
   * @param messageIndex message index to use else -1
   */
  public void updateProgress(int value, int messageIndex) {
      // Locks the dialog, the same object the timer task locks while storing the callback.
      synchronized(this) {
          if (progressBar != null) {
              progressBar.setValue(value);
              // The label is set only for an index inside the notes array whose text differs from
              // the current message; -1 or an out-of-range index only moves the bar.
              if (progressNotes != null && messageIndex >= 0
                      && messageIndex < progressNotes.length 
                      && progressNotes[messageIndex].equals(currentMessage()) 
                      == false && messageLabel != null) {
                  messageLabel.setText(progressNotes[messageIndex]);
              }
          }
      }
  }

  /** Called in AWT EDT */
  private void fireCancel() {
      // Null until a delayed show has fired with a non-null callback.
      if (callback != null) {
          callback.onCancel();
      }
  }

  /** Reset the dialog  */
  public void reset() {
      // Cleanup runs only after a show was scheduled; cancelled is cleared in every case so the
      // dialog can be shown again.
      if (pending) {
          synchronized (this) {
              if (task != null) {
                  task.cancel();
              }
              if (messageLabel != null) {
                  messageLabel.setText("");
              }
              if (progressBar != null) {
                  progressBar.setValue(progressBar.getMinimum());
              }
              // Goes through hideDialog(), which sets cancelled; line 301 then clears it.
              setVisible(false);
              callback = null;
              // Clears the Cancel selection so that the next press fires a new value change.
              pane.setValue(JOptionPane.UNINITIALIZED_VALUE);
          }
          pending = false;
      }
      cancelled = false;
  }

}
