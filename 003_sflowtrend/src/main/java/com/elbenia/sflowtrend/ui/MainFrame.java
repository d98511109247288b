package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.core.Localisation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.List;
import java.util.MissingResourceException;
import java.util.concurrent.CyclicBarrier;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Represents the splash window displayed while the application initializes, optionally showing reseller branding.
 * <p>
 * The window is undecorated and appears on the center of the screen.
 * 
 */
public class MainFrame extends JFrame {

    /**
     * Initialize class version for persistence and inter-process communication
     */
    private static final long serialVersionUID = 1L;
    /*
     * application panel properties
     */
    private static final int borderWidth = 3;
    private static final Color backgroundColor = Color.white;
    /**
     * Missing branding for this reseller is expected and is not logged.
     */
    private static final String defaultResellerId = "50006"; //$NON-NLS-1$
    private static final Logger logger = Logger.getLogger("com.elbenia.sflowtrend.ui"); //$NON-NLS-1$

    // synchronizes the splash thread with the end of application initialization
    private CyclicBarrier readyBarrier = new CyclicBarrier(2);

    /*
     * application panel elements
     */
    private JLabel iconLabel;
    private JLabel licenseLabel;
    private JLabel resellerLabel;

    /**
     * The number of milliseconds to display the splash window
     */
    private int displayMillis;

    /**
     * Status regarding the display of the splash screen. It is set in display() and is used to synchronize the
     * splashScreen thread with the thread in charge of creating the main window.
     */
    private boolean ready = false;

    /**
     * Initializes the splash window
     * 
     * @param shortCaption the window title
     * @param icons the native-resolution icons displayed on this window
     * @param scaledIcon the displayed icon
     * @param displayMillis the minimum number of milliseconds to display the window
     */
    MainFrame(String shortCaption, List<Image> icons, ImageIcon scaledIcon, int displayMillis) {

        super(shortCaption);
        this.displayMillis = displayMillis;

        // assign the window title and icon; undecorated window will not display title
        setIconImages(icons);

        // This must precede pack() or display: Swing refuses to change decoration once the frame
        // is displayable.
        setUndecorated(true);

        final JPanel splashPanel = new JPanel();
        splashPanel.setLayout(new BoxLayout(splashPanel, BoxLayout.Y_AXIS));
        splashPanel.setBorder(BorderFactory.createLineBorder(Color.black, borderWidth));
        splashPanel.setBackground(backgroundColor);

        // add image panel
        iconLabel = new JLabel(scaledIcon);
        iconLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        iconLabel.setAlignmentY(Component.TOP_ALIGNMENT);

        splashPanel.add(iconLabel);

        licenseLabel = new JLabel();
        licenseLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        splashPanel.add(licenseLabel);

        addResellerLabel(splashPanel);
        add(splashPanel);
    }

    /**
     * Shows the name the server's licence is issued to.
     */
    public void setLicenseName(String licenseName) {
        licenseLabel.setText(licenseName);
    }

    /**
     * Takes the splash window down once the application has initialised.
     */
    public void hideSplash() {
        awaitReady();
        SwingUtilities.invokeLater(this::dispose);
    }

    /**
     * Displays itself in the center of the screen, and starts a thread to make it go away after a specified number of millis.
     */
    public void display() {

        Runnable hideAction;
        Runnable delayAction;

        // Setting this lets a later awaitReady() join the barrier; without display() it returns
        // immediately.
        ready = true;

        // pack() must run first so the label and frame sizes used below are computed.
        pack();

        Dimension size = new Dimension();

        // The width covers the icon plus the border on both sides, e.g. a 400-pixel icon gives
        // 406.
        size.width = iconLabel.getWidth() + 2 * borderWidth;
        size.height = getHeight();

        final Toolkit screen = Toolkit.getDefaultToolkit();
        Dimension screenSize = screen.getScreenSize();
        // Centers the window: on a 1920-pixel-wide screen with width 406, x is 960 - 203 = 757.
        setLocation(screenSize.width / 2 - size.width / 2, screenSize.height / 2 - size.height / 2);

        setVisible(true);

        hideAction = new Runnable() {

            @Override
            public void run() {
                setVisible(false);
                dispose();
            }
        };

        delayAction = new Runnable() {

            @Override
            public void run() {

                // The splash stays up for at least displayMillis and until awaitReady() reaches
                // the two-party barrier. Any exception (interrupt, broken barrier) is reported and
                // skips hiding.
                try {
                    Thread.sleep(displayMillis);
                    // now wait until application has initialized
                    readyBarrier.await();
                    // now hide the splash window
                    SwingUtilities.invokeAndWait(hideAction);

                } catch (Exception exception) {
                    Debugger.reportInternalError("SplashWindow.display.run", exception); //$NON-NLS-1$
                }
            }
        };

        final Thread waitThread = new Thread(delayAction, "SplashThread"); //$NON-NLS-1$
        // As a daemon, this thread cannot keep the JVM alive if the barrier is never reached.
        waitThread.setDaemon(true);
        waitThread.start();
    }

    /**
     * Returns <code>true</code> if the splash screen has been displayed
     * 
     * @return <code>true</code> if the splash screen has been displayed
     */
    public final boolean isReady() {
        return ready;
    }

    /**
     * Adds a label used with the reseller branding
     * 
     * @param parentPanel the panel to which the label is to be added
     */
    private void addResellerLabel(final JPanel parentPanel) {

        resellerLabel = new JLabel();
        // Hidden until setReseller() finds a logo.
        resellerLabel.setVisible(false);
        resellerLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        resellerLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        // 20 pixels of bottom padding separate the label from the window border.
        resellerLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));

        final Box alignmentPanel = Box.createHorizontalBox();
        // Glue on both sides centers the label horizontally.
        alignmentPanel.add(Box.createHorizontalGlue());
        alignmentPanel.add(resellerLabel);
        alignmentPanel.add(Box.createHorizontalGlue());

        alignmentPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        alignmentPanel.setAlignmentY(Component.TOP_ALIGNMENT);

        parentPanel.add(alignmentPanel);
    }

    /**
     * Updates the window's content with the branding of the given reseller.
     * <p>
     * The logo is looked up in the localization resource using a key built from the reseller prefix. If the branding is missing,
     * a message is written in the log unless the reseller is the default one.
     * 
     * @param resellerId the identifier used to look up the reseller branding
     */
    public void setReseller(String resellerId) {

        String resellerPrefix = SFlowTrend.getResellerPrefix(resellerId);
        // A null prefix leaves the label hidden and logs nothing.
        if (resellerPrefix != null) {
            try {
                URL logo = getClass().getResource(Localisation.getText(resellerPrefix + "splash")); //$NON-NLS-1$
                // getResource() returns null when no resource exists at that path, which also
                // leaves the label hidden without a log entry.
                if (logo != null) {
                    resellerLabel.setText(Localisation.getText("dashboard.status.providedBy")); //$NON-NLS-1$
                    ImageIcon icon = new ImageIcon(logo, "reseller logo"); //$NON-NLS-1$
                    resellerLabel.setIcon(icon);
                    resellerLabel.setVisible(true);
                }

            } catch (MissingResourceException missingx) {
                // Only MissingResourceException is caught here; it is logged unless the reseller
                // is the default one.
                if (!defaultResellerId.equals(resellerId))
                    logger.warning("SplashWindow.setReseller: unknown reseller: " + resellerId); //$NON-NLS-1$
            }
        }
    }

    /**
     * Waits for the application to initialize. This must only be called from the primary application thread and only after the user
     * interface has been built.
     */
    void awaitReady() {
        // Only the first call after display() blocks; clearing the barrier afterwards makes later
        // calls return at once.
        if (ready && readyBarrier != null) {
            try {
                readyBarrier.await();
            } catch (Exception exception) {
                Debugger.reportInternalError("SplashWindow.appReady", exception); //$NON-NLS-1$
            }
            readyBarrier = null;
        }
    }
}
