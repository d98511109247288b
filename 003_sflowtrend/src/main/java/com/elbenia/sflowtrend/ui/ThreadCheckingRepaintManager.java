/*
 * Replaces the global Swing RepaintManager with one that checks the calling thread each time a
 * component is invalidated or marked dirty. When the call comes from outside the event dispatch
 * thread, it logs a warning containing the thread, the component's name and class, and a stack
 * trace. The constructor flag can limit checks to components that are showing.
 */
package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.Debugger;

import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * A Swing debugging utility.
 *
 * Logs a warning with a stack trace whenever a component is repainted or
 * invalidated from a thread other than the event dispatch thread.
 */
public class ThreadCheckingRepaintManager extends RepaintManager {

    private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.ui");
    private boolean checkShowing = false;

    public ThreadCheckingRepaintManager(boolean checkShowing) {
        this.checkShowing = checkShowing;
    }

    /**
     * Affects every Swing component in the application from this call on.
     */
    public static void install(boolean checkShowing) {
        RepaintManager.setCurrentManager(new ThreadCheckingRepaintManager(checkShowing));
    }

    @Override
    public synchronized void addInvalidComponent(JComponent compo) {
        // The thread is checked before the work is handed to the standard manager, so the stack
        // trace points at the caller.
        checkThread(compo);
        super.addInvalidComponent(compo);
    }

    @Override
    public synchronized void addDirtyRegion(JComponent compo, int x, int y, int w, int h) {
        checkThread(compo);
        super.addDirtyRegion(compo, x, y, w, h);
    }

    private void checkThread(JComponent compo) {
        if (!SwingUtilities.isEventDispatchThread()
                && isCheckable(compo)) {
            StringBuilder buffer = new StringBuilder(1024);
            buffer.append("ThreadCheckingRepaintManager.checkThread: incorrect thread ")
                    .append(Thread.currentThread())
                    .append(" for repaint of ").append(compo.getName())
                    .append('(').append(compo.getClass()).append(")\n");
            // The Exception is created only to capture the current stack; it is never thrown.
            Debugger.appendStackTrace(buffer, new Exception(), 0);
            LOG.warning(buffer.toString());
        }
    }

    /**
     * With checkShowing false every component is checked. With it true, components that are not
     * yet on screen, such as those built off the event thread before display, are not reported.
     */
    private boolean isCheckable(JComponent compo) {
        return !checkShowing || compo.isShowing();
    }
}
