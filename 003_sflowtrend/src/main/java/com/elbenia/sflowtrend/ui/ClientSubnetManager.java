/*
 * Keeps the current subnet list from a LocalClient and tells ResultsListeners whenever it changes.
 * loadSubnets fetches the list on the calling thread and publishes it on the event thread. edit
 * lets the user change the list in a dialog that is reused, publishes the result locally at once
 * and sends it back to the client on a worker thread. Until the first load or edit the list is
 * null.
 */
package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.config.SubnetInfo;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.ui.dialogs.ConfigureSubnetsDialog;
import com.elbenia.sflowtrend.ui.events.ResultsEvent;
import com.elbenia.sflowtrend.ui.events.ResultsListener;

import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

public class ClientSubnetManager
{
    private LocalClient dataSource;

    public ClientSubnetManager(LocalClient dataSource) {
        this.dataSource = dataSource;
    }

    private EventListenerList listeners = new EventListenerList();

    private List<SubnetInfo> subnets;

    private ConfigureSubnetsDialog dialog;

    public void edit(Frame owner) {
        if(dialog == null) dialog = new ConfigureSubnetsDialog(owner);
        if(dialog.editSubnets(subnets)) {
            updateSubnets(dialog.getSubnets());
        }
    }

    /**
     * Matches the given string against subnet names and returns the first hit, or null when
     * nothing matches or no list is held yet.
     */
    public SubnetInfo findSubnet(String address) {
        if(subnets != null && address != null) {
            for(SubnetInfo sn : subnets) {
                if(sn.getName().equals((address))) return sn;
            }
        }
        return null;
    }

    public void addListener(ResultsListener rl) {
        listeners.add(ResultsListener.class, rl);
    }

    public void removeListener(ResultsListener rl) {
        listeners.remove(ResultsListener.class, rl);
    }

    private void fireSubnetsChanged() {
        ResultsEvent lvl = null;
        Object[] ll = listeners.getListenerList();
        // The listener array holds class and listener pairs, so it is walked from the end two
        // entries at a time, and the listener added last is notified first; one event is built on
        // first need and shared by every listener.
        for(int i = ll.length - 2; i >= 0; i -= 2) {
            if(ll[i] == ResultsListener.class && lvl == null) {
                lvl = new ResultsEvent(this, subnets);
            }
            ((ResultsListener)ll[i + 1]).onResults(lvl);
        }
    }

    public void loadSubnets()
    throws ConnectionException {
        // The subnets are published and listeners notified on the event thread.
        try {
            final List<SubnetInfo> loaded = dataSource.getSubnets();
            // invokeAndWait blocks until the listeners have run, and it throws an Error if called
            // on the event thread itself, so this method has to run on another thread.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    if(loaded == null) {
                        // A null result becomes an empty list, so after a load listeners get a
                        // list, never null.
                        subnets = Collections.emptyList();
                    }
                    else {
                        subnets = Collections.unmodifiableList(loaded);
                    }
                    fireSubnetsChanged();
                }
            });
        }
        catch(InterruptedException ie) {
            Debugger.reportInternalError("ClientSubnetManager.loadSubnets", ie);
        }
        catch(InvocationTargetException ite) {
            Debugger.reportInternalError("ClientSubnetManager.loadSubnets", ite.getCause());
        }
    }

    private void updateSubnets(List<SubnetInfo> subnets) {
        // Listeners hear of the change before the client is updated; if sending fails, the
        // exception goes to the client's handler and the local list keeps the edit.
        this.subnets = Collections.unmodifiableList(subnets);
        fireSubnetsChanged();

        // The update is sent on a worker thread.
        new javax.swing.SwingWorker<Boolean, Object>() {
            public Boolean doInBackground() {
                try {
                    dataSource.updateSubnets(ClientSubnetManager.this.subnets);
                    return true;
                }
                catch(ConnectionException ce) {
                    dataSource.handleConnectionException("ClientSubnetManager.updateSubnetInfo", ce);
                    return false;
                }
            }
        }.execute();
    }
}
