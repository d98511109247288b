/*
 * Drives PermissionMenuItem through onNamedValue events that carry a user name and a Role. The
 * item must be enabled only when the role holds its permission and, for a self-service item, only
 * when a user name is present.
 */
package com.elbenia.sflowtrend.chartcontrols;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.sflowtrend.config.Permission;
import com.elbenia.sflowtrend.config.Role;
import com.elbenia.sflowtrend.ui.events.NamedEvent;

import org.junit.jupiter.api.Test;

/** The main window's menu items follow the connected user's role. */
class PermissionMenuItemTest {

    @Test
    void enabledOnlyForARoleWithThePermission() {
        PermissionMenuItem users = new PermissionMenuItem("users", Permission.editUsers);
        // Guest lacks editUsers and disables the item; the administrator event that follows
        // enables it again, so each event recomputes the state.
        users.onNamedValue(new NamedEvent(this, "guest", Role.guest));
        assertFalse(users.isEnabled());
        users.onNamedValue(new NamedEvent(this, "admin", Role.administrator));
        assertTrue(users.isEnabled());
    }

    @Test
    void selfServiceNeedsASignedInUser() {
        PermissionMenuItem password = new PermissionMenuItem("password", Permission.changeOwnPassword);
        password.setSelfService(true);
        // The administrator role alone is not enough for a self-service item: the null user name
        // keeps it disabled.
        password.onNamedValue(new NamedEvent(this, null, Role.administrator));
        assertFalse(password.isEnabled());
        password.onNamedValue(new NamedEvent(this, "admin", Role.administrator));
        assertTrue(password.isEnabled());
    }
}
