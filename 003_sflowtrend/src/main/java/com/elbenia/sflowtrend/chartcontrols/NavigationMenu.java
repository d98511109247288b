package com.elbenia.sflowtrend.chartcontrols;

import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.dialogs.BookmarksEditor;
import com.elbenia.sflowtrend.ui.tabstate.BookmarkTreeModel;
import com.elbenia.sflowtrend.ui.tabstate.TabHistory;
import com.elbenia.sflowtrend.ui.tabstate.TabState;

import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;

/**
 * The main window's navigation: back and forward through the tab history, home (the dashboard)
 * and the bookmarks, as a menu and as the tool bar above the tabs. Without a bookmark model (its
 * file cannot be opened) the bookmark items stay disabled.
 */
public class NavigationMenu implements ItemListener {

    private final SFlowTrendUI ui;
    private final TabHistory history;
    private final BookmarksEditor bookmarks;
    private final JMenu menu = new JMenu(Localisation.getText("menu.navigate"));
    private final BookmarkSelector selector;
    private final AbstractButton[] backItems;
    private final AbstractButton[] forwardItems;
    private final AbstractButton[] addItems;

    public NavigationMenu(Frame frame, SFlowTrendUI ui, boolean kiosk, TabHistory history, BookmarkTreeModel model) {
        this.ui = ui;
        this.history = history;
        // Without a model there is no editor, so every action that calls bookmarks must stay
        // disabled.
        bookmarks = model == null ? null : new BookmarksEditor(frame, model);
        if (bookmarks != null) {
            bookmarks.addItemListener(this);
        }
        selector = new BookmarkSelector();
        // Each call appends a menu item and a tool bar button, so this order is the order in both.
        // In the tool bar they follow the home button.
        backItems = items("menu.navigate.back", Icons.navigateLeft, e -> go(history.back()));
        forwardItems = items("menu.navigate.forward", Icons.navigateRight, e -> go(history.forward()));
        menu.addSeparator();
        selector.addSeparator();
        // Enabled only through setBookmarksEnabled, which also requires an editor.
        addItems = items("menu.bookmarks.add", Icons.starYellow, e -> bookmarks.openNameDialog(history.getLatest()));
        // bookmarks are edited outside kiosk mode only, as the options are
        AbstractButton[] show = kiosk ? null : items("menu.bookmarks.show", Icons.starYellowView, e -> bookmarks.showBookmarks());
        if (show != null) {
            // Index 0 is the menu item and 1 the button, as items returns them.
            show[0].setEnabled(bookmarks != null);
            show[1].setEnabled(bookmarks != null);
        }
        // Back and forward follow the history's position. Add stays off until the caller reports a
        // view the history keeps.
        updateNavigationItems();
        setBookmarksEnabled(false);
    }

    /** A menu item and a tool bar button for one action. */
    private AbstractButton[] items(String key, javax.swing.ImageIcon icon, java.awt.event.ActionListener action) {
        JMenuItem item = new JMenuItem(Localisation.getText(key), icon);
        item.addActionListener(action);
        menu.add(item);
        JButton button = new IconButton(null, Localisation.getText(key), icon, null);
        button.addActionListener(action);
        selector.add(button);
        return new AbstractButton[] { item, button };
    }

    private void go(TabState state) {
        if (state != null) {
            // The history passes false and the bookmarks dialog true. A null state shows nothing,
            // but the buttons are still refreshed.
            ui.showNavigation(state, false);
        }
        updateNavigationItems();
    }

    public JMenu getMenu() {
        return menu;
    }

    public BookmarkSelector getBookmarkSelector() {
        return selector;
    }

    /** Back and forward are enabled while the history has an entry in that direction. */
    public void updateNavigationItems() {
        for (AbstractButton b : backItems) b.setEnabled(!history.isAtOldest());
        for (AbstractButton b : forwardItems) b.setEnabled(!history.isAtNewest());
    }

    /** The current view can be bookmarked only when it is one the history keeps. */
    public void setBookmarksEnabled(boolean enabled) {
        // The flag has no effect without a bookmark model.
        for (AbstractButton b : addItems) b.setEnabled(enabled && bookmarks != null);
    }

    /** A bookmark chosen in the bookmarks dialog is shown. */
    @Override
    public void itemStateChanged(ItemEvent e) {
        // Only TabState items navigate; anything else from the editor is ignored.
        if (e.getItem() instanceof TabState) {
            ui.showNavigation((TabState) e.getItem(), true);
        }
    }

    /**
     * The tool bar above the tabs; its first button goes home, to the dashboard, and is labelled
     * with the server's name.
     */
    public class BookmarkSelector extends JToolBar {
        private static final long serialVersionUID = 1L;
        private final JButton home = new IconButton("", null, null, null);

        BookmarkSelector() {
            // Reads the outer menu's ui, so the tool bar belongs to the menu that built it.
            home.addActionListener(e -> NavigationMenu.this.ui.showDashboard());
            add(home);
        }

        public void setHomeName(String name) {
            home.setText(name);
        }
    }
}
