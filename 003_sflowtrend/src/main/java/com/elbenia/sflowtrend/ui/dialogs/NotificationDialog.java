package com.elbenia.sflowtrend.ui.dialogs;

import com.elbenia.sflowtrend.support.LocalisedMessage;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.notification.ClientNotification;
import com.elbenia.sflowtrend.ui.SFlowTrend;

import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Modal dialog to display a notification to the user. The content   
 * is displayed as HTML.
 *
 */
public class NotificationDialog {

    private static final Dimension preferredSize = new Dimension(400, 250);

    private static final String dontTellKey = "dialog.dontTell";

    private static final Logger logger = Logger
            .getLogger("com.elbenia.sflowtrend.ui");

    /**
     * MessageFormat fills {0} with the title, {1} with the root URL so the stylesheet resolves
     * under it, and {2} with the body. Any single quote added to this pattern must be doubled, or
     * MessageFormat treats it as quoting.
     */
    private static final String htmlTemplate = "<!DOCTYPE html>\n" + "<html>\n"
            + "<head>\n" + "<title>{0}</title>\n"
            + "<link rel=\"stylesheet\" type=\"text/css\" href=\"{1}/css/notifications.css\" title=\"sFlowTrend-Pro notification style\"></link>\n"
            + "</head>\n" + "<body>{2}</body>\n" + "</html>\n";

    /**
     * Show the notification content. This blocks the 
     * calling thread until the dialog is dismissed by
     * the user. When called from the AWT thread, disables
     * input to the top level window.
     * @param parentComponent owner for the dialog
     * @param notification the notification to display
     * @return true if the user has elected not to see this notification again
     * @throws IOException for problems loading the notification URL
     */
    public static boolean showNotification(Component parentComponent,
            URL rootUrl,
            ClientNotification notification) throws IOException {
        // Shows inline HTML when the notification carries it, otherwise loads the notification
        // URL, which is where the declared IOException comes from.
        JEditorPane notificationViewer;
        LocalisedMessage html = notification.getHtml();
        String title = notification.getTitle().toString();
        if (html == null) {
            notificationViewer = new JEditorPane(notification.getUrl());
        } else {
            notificationViewer = new JEditorPane("text/html",
                    MessageFormat.format(htmlTemplate, title,
                            rootUrl.toExternalForm(), html.toString()));
        }
        notificationViewer.setEditable(false);
        // Only ACTIVATED events (clicks) are handled, so hovering over a link opens nothing. A
        // link that cannot be opened is logged, not reported to the user.
        notificationViewer.addHyperlinkListener(new HyperlinkListener() {

            public void hyperlinkUpdate(HyperlinkEvent evt) {
                if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    if (!SFlowTrend.getInstance().browseUrl(evt.getURL())) {
                        logger.warning(
                                "Could not display notification URL " + evt.getURL());
                    }
                }

            }

        });
        JScrollPane sp = new JScrollPane(notificationViewer);
        sp.setPreferredSize(preferredSize);
        sp.setAlignmentX(0.5f);
        Box box = Box.createVerticalBox();
        box.add(sp);
        JCheckBox dontTellCheckBox = null;
        // The checkbox is added only for persistent notifications, so dontTellCheckBox stays null
        // otherwise.
        if (notification.isPersistent()) {
            box.add(Box.createVerticalStrut(5));
            dontTellCheckBox = new JCheckBox(Localisation.getText(dontTellKey),
                    false);
            dontTellCheckBox.setAlignmentX(1.0f);
            box.add(dontTellCheckBox);
            box.add(Box.createVerticalStrut(5));
        }
        // This call blocks until the user dismisses the dialog, so the checkbox state read below
        // is final.
        JOptionPane.showMessageDialog(parentComponent, box,
                notification.getTitle().toString(),
                JOptionPane.PLAIN_MESSAGE);
        // A non-persistent notification always reports true, so it is not shown again. A
        // persistent one reports true only when the box was ticked.
        return !notification.isPersistent()
                || dontTellCheckBox != null && dontTellCheckBox.isSelected();
    }
}
