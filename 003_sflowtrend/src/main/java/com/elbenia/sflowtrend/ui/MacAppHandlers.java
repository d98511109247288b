package com.elbenia.sflowtrend.ui;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.PreferencesHandler;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;
import com.apple.eawt.QuitStrategy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Wrapper for the Mac OS X integration API com.apple.eawt.*.
 */
class MacAppHandlers {

    /**
     * Defines an about box, call-back for preferences setup and a quit dialog that can override the default action.
     * 
     * @param aboutListener performs the actions necessary to display the about box
     * @param preferencesListener performs the actions necessary to display the dialog that sets preferences
     * @param quitListener performs actions to shut down the application (anything at all)
     */
    static void installHandlers(final ActionListener aboutListener, final ActionListener preferencesListener,
            final ActionListener quitListener) {

        // This class refers to com.apple.eawt directly, so it can only be loaded on a runtime that
        // provides that API.
        Application application = Application.getApplication();

        application.setAboutHandler(new AboutHandler() {

            public void handleAbout(AppEvent.AboutEvent event) {
                aboutListener.actionPerformed(toActionEvent(event, "about")); //$NON-NLS-1$
            }
        });

        application.setPreferencesHandler(new PreferencesHandler() {

            public void handlePreferences(AppEvent.PreferencesEvent event) {
                preferencesListener.actionPerformed(toActionEvent(event, "options")); //$NON-NLS-1$
            }
        });

        application.setQuitHandler(new QuitHandler() {

            public void handleQuitRequestWith(AppEvent.QuitEvent event, QuitResponse response) {
                quitListener.actionPerformed(toActionEvent(event, "quit")); //$NON-NLS-1$
                // The listener decides whether to exit; if it returns, the application keeps running.
                response.cancelQuit();
            }
        });

        // Quitting ends the process with System.exit(0) rather than closing each window.
        application.setQuitStrategy(QuitStrategy.SYSTEM_EXIT_0);
    }

    /**
     * Returns an action event to provide to the caller
     * 
     * @param event the raw (OS-generated) event
     * @param command the string to be provided in the return value
     * @return the defined event
     */
    private static ActionEvent toActionEvent(AppEvent event, String command) {
        // The command ("about", "options" or "quit") lets a shared listener tell the sources
        // apart. The source is taken from the OS event.
        return new ActionEvent(event.getSource(), ActionEvent.ACTION_PERFORMED, command);
    }
}
