package com.elbenia.sflowtrend.chartcontrols;

import com.elbenia.sflowtrend.config.Permission;
import com.elbenia.sflowtrend.ui.events.NamedEvent;
import com.elbenia.sflowtrend.ui.events.NamedListener;

import javax.swing.JMenuItem;

/**
 * A menu item that is enabled only while the connected user's role holds its permission.
 */
public class PermissionMenuItem extends JMenuItem implements NamedListener {

    private static final long serialVersionUID = 1L;

    private final Permission permission;
    /**
     * False by default: only the permission counts.
     */
    private boolean selfService = false;

    public PermissionMenuItem(String text, Permission permission) {
        super(text);
        this.permission = permission;
    }

    /** A self-service item acts on the signed-in user's own account, so it needs a named user too. */
    public void setSelfService(boolean selfService) {
        this.selfService = selfService;
    }

    @Override
    public void onNamedValue(NamedEvent evt) {
        // Recomputed on every event. evt.getValue() must not be null, and a self-service item also
        // needs a non-null name.
        setEnabled(evt.getValue().hasPermission(permission) && (!selfService || evt.getName() != null));
    }
}
