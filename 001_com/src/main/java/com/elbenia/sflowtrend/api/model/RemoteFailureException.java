/*
 * Chooses the localized message by constructor: one carries the server version and display version
 * for an incompatible-version error, the other carries a location for a remote failure.
 */
package com.elbenia.sflowtrend.api.model;

import com.elbenia.sflowtrend.ServerResource;
import com.elbenia.sflowtrend.support.LocalizedException;

public class RemoteFailureException extends LocalizedException {

    public RemoteFailureException(String msg, String serverVersion, String displayVersion)
    {
        super(msg, ServerResource.servletIncompatibleVersion, serverVersion, displayVersion);
    }

    public RemoteFailureException(String msg, String location) {
        super(msg, ServerResource.remoteException, location);
    }
}
