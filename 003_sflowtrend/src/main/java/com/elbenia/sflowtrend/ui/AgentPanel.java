/*
 * Shows a one-line status text, a progress indicator and an activity LED in one row, and drives
 * the LED from background threads. Status text from updateCounts or setStatus is applied on the
 * Swing event thread, unless showFixedStatus has locked it until unlockStatus. A daemon LedFlasher
 * thread owns the LED's on/off timing and takes blip requests through pulseLed.
 * startSyntheticFlasher adds a second thread that sends those requests at the rate last given to
 * setSampleRate.
 */
package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.chartcontrols.LedLamp;
import com.elbenia.sflowtrend.chartcontrols.ProgressIndicator;
import com.elbenia.sflowtrend.core.Localisation;

import java.awt.Color;
import java.awt.Dimension;
import java.text.ChoiceFormat;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class AgentPanel extends javax.swing.JPanel
{
    public static final long serialVersionUID = 24362462L;
    
    public static final String selectLabel = Localisation.getText("agent.select");

    private static final ChoiceFormat switchFormat;
    private static final ChoiceFormat hostFormat;
    static {
        // Limits 0, 1 and 2 pick the none, one and many texts: a count of 0 gives the first, 1 the
        // second, and 2 or more the third; ChoiceFormat also maps a count below 0 to the first.
        double[] limits = new double[] { 0, 1, 2 };
        String[] switches = new String[] {
            Localisation.getText("status.noSwitch"),
            Localisation.getText("status.oneSwitch"),
            Localisation.getText("status.multipleSwitches")
        };
        switchFormat = new ChoiceFormat(limits, switches);
        String[] hosts = new String[] {
            Localisation.getText("status.noHost"),
            Localisation.getText("status.oneHost"),
            Localisation.getText("status.multipleHosts")
        };
        hostFormat = new ChoiceFormat(limits, hosts);
    }

    /**
     * Runs a small state machine on its own daemon thread. In off it waits until notified and then
     * turns on. In on it lights the LED and waits up to ledOnMillis, dropping to off unless a blip
     * arrived. In blipOff it darkens the LED for blipMillis and goes back to on, so a blip during
     * a lit period shows as a short flicker and restarts the on timer.
     */
    private static class LedFlasher implements Runnable
    {
        private enum LedState {
            off, on, blipOff };

        private LedLamp led;
        private LedState state = LedState.off;

        LedFlasher(LedLamp led) {
            this.led = led;
            Thread flasher = new Thread(this, "LEDFlasher");
            flasher.setDaemon(true);
            flasher.setPriority(Math.min(flasher.getPriority() - 1, Thread.MIN_PRIORITY));
            flasher.start();
        }

        public void run() {
            for(;;) {
                switch(state) {
                    case off:
                    try {
                        setLed(false);
                        synchronized(this) {
                            wait();
                            state = LedState.on;
                        }
                    }
                    catch(InterruptedException ie) {
                    }
                    break;
                    case blipOff:
                    try {
                        setLed(false);
                        Thread.sleep(blipMillis);
                    }
                    catch(InterruptedException ie) {
                    }
                    state = LedState.on;
                    break;
                    case on: {
                        setLed(true);
                        try {
                            synchronized(this) {
                                // requestBlip switches the state to blipOff and then notifies,
                                // which ends this wait early; the check below then keeps blipOff
                                // instead of turning off.
                                wait(ledOnMillis);
                                if(state == LedState.on) state = LedState.off;
                            }
                        }
                        catch(InterruptedException ie) {}
                    }
                    break;
                }
            }
        }

        /**
         * The LED is a Swing component, so the change is posted to the event thread rather than
         * made from the flasher thread.
         */
        private void setLed(final boolean on) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    led.setOn(on);
                }
            });
        }

        synchronized void requestBlip() {
            // Only a lit LED is switched to blipOff; in off, the notify alone wakes the waiting
            // thread, which then turns the LED on.
            if(state == LedState.on) state = LedState.blipOff;
            notify();
        }
    }

    /**
     * Samples per second; zero or below parks the synthetic flasher.
     */
    private double sampleRate = 0;
    private LedFlasher ledFlasher;

    private Thread syntheticFlasher;

    private boolean statusLocked = false;
    /** Creates the status panel with the given name. */
    public AgentPanel(String title) {
        setName(title);
        
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        statusField = new JTextField(Localisation.getText("agent.select"));
        statusField.setAlignmentY(0.5f);
        statusField.setEditable(false);
        statusField.setBackground(Color.WHITE);
        add(statusField);
        add(Box.createHorizontalStrut(5));
        add(Box.createHorizontalGlue());

        progressBar = new ProgressIndicator();
        // When the status field is taller, the progress indicator gets a square preferred size as
        // tall as the field, so the two line up in the row.
        Dimension height = new Dimension(
            statusField.getPreferredSize().height,
            statusField.getPreferredSize().height);
        if(height.getHeight() > progressBar.getPreferredSize().height) progressBar.setPreferredSize(height);
        progressBar.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        progressBar.setAlignmentY(0.5f);
        progressBar.setProgress(0);
        progressBar.setCeiling(0);
        add(Box.createHorizontalStrut(5));
        add(progressBar);
        add(Box.createHorizontalStrut(5));


        led = new LedLamp(false);
        led.setMaximumSize(LedLamp.preferredSize);
        led.setAlignmentY(0.5f);
        led.setToolTipText(buildTooltip());
        add(led);

        ledFlasher = new LedFlasher(led);

        localize();
    }

    private void localize()
    {
        OnlineHelp.setHelpId(statusField, "configuration.switch.status");

        OnlineHelp.setHelpId(progressBar, "introduction.sflowtrend.progress");
        OnlineHelp.setHelpId(led, "introduction.sflowtrend.led");
    }
    private String buildTooltip()
    {
        // The rate is truncated for display, so 2.7 samples per second shows as 2.
        return Localisation.getText("tooltip.sampleActivity", String.valueOf((int)sampleRate));
    }
    void setSampleRate(double sampleRate) {
        this.sampleRate = sampleRate;
        led.setToolTipText(buildTooltip());
        // The interrupt wakes a synthetic flasher parked on a zero rate or cuts short its current
        // sleep, so it reads the new rate on its next loop.
        if(null != syntheticFlasher) {
            syntheticFlasher.interrupt();
        }
    }
    public void setProgressVisible(boolean visible) {
        progressBar.setVisible(visible);
    }

    public void updateCounts(int agentCount, int switchCount, int hostCount) {
        if(!statusLocked) {
            // With no agent, or with neither switches nor hosts, the prompt to select an agent is
            // shown instead of counts.
            if(0 == agentCount || (0 == switchCount && 0 == hostCount)) {
                setStatus(selectLabel);
            }
            else {
                // The chosen text is then used as a MessageFormat pattern with the count as
                // argument 0, so any {0} in it is replaced by the count.
                final String switches = MessageFormat.format(switchFormat.format(switchCount), switchCount);
                final String hosts = MessageFormat.format(hostFormat.format(hostCount), hostCount);
                setStatus(Localisation.getText("status.monitoring", switches, hosts));
            }
        }
    }

    public void setStatus(final String status) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Checked again here because showFixedStatus may lock the field after this update
                // was queued but before it runs.
                if(!statusLocked) {
                    statusField.setText(status);
                    statusField.setToolTipText(status);
                }
            }
        });
    }

    /**
     * Writes the field at once rather than through invokeLater, then locks it; after unlockStatus
     * this text stays until the next setStatus or updateCounts.
     */
    public void showFixedStatus(final String status) {
        statusField.setText(status);
        statusField.setToolTipText(status);
        statusLocked = true;
    }

    public void unlockStatus()
    {
        statusLocked = false;
    }

    void setProgressCeiling(int progressCeiling) {
        progressBar.setCeiling(progressCeiling);
    }
    public void setProgress(int progress) {
        // A progress of -1 is not stored; the current value is set again instead.
        if(-1 == progress) {
            refreshProgress();
        }
        else {
            progressBar.setProgress(progress);
        }
    }
    public void refreshProgress() {
        progressBar.setProgress(progressBar.getProgress());
    }

    public void startSyntheticFlasher() {
        Thread flasher = new Thread("SyntheticLEDFlasher") {
            public void run() {
                while(true) {
                    try {
                        if(sampleRate > 0) {
                            // Sleep at least blipMillis before signalling the LEDFlasher to pulse
                            sleep(Math.max((long)(1000.0 / sampleRate), (long)blipMillis));
                            pulseLed();
                        }
                        else {
                            // Waits on this thread object; the interrupt from setSampleRate wakes
                            // it, and the loop then reads the rate again.
                            synchronized(this) { wait(); }
                        }
                    }
                    catch(InterruptedException ie) {
                    }
                }
            }
        };
        flasher.setDaemon(true);
        flasher.setPriority(Math.min(flasher.getPriority() - 1, Thread.MIN_PRIORITY));
        flasher.start();
        syntheticFlasher = flasher;
    }
    synchronized void pulseLed() {
        ledFlasher.requestBlip();
    }

    private static final int ledOnMillis = 200;
    private static final int blipMillis = 25;

    private JTextField statusField;
    private ProgressIndicator progressBar;
    private LedLamp led;

}
