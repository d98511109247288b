/*
 * Builds and runs the main window. The constructor puts together the menus, a navigation toolbar
 * with bookmarks, and a tabbed pane whose views are indexed by TabId in the tabs map; showWindow
 * then lays these out and makes the frame visible. Navigation goes through showTab, which asks the
 * target view for a TabState, pushes it onto the shared TabHistory and selects the view, while
 * tabChangeEnabled stops TabChangeListener from recording the same change twice. Server
 * configuration, license and option changes fan out to the tabs, the status panel and the
 * registered state and refresh listeners. Slow server calls run in SwingWorkers bracketed by
 * setBusy, whose counter shows a blocking glass pane.
 */
package com.elbenia.sflowtrend.ui;

import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.config.Role;
import com.elbenia.sflowtrend.config.UserException;
import com.elbenia.sflowtrend.config.Permission;
import com.elbenia.sflowtrend.config.ServerInfo;
import com.elbenia.sflowtrend.config.UserInfo;
import com.elbenia.sflowtrend.config.ServerOptions;
import com.elbenia.sflowtrend.notification.ClientNotification;
import com.elbenia.sflowtrend.support.ProxySettings;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.core.LocalisedString;
import com.elbenia.sflowtrend.support.XmlPreferencesFactory;
import com.elbenia.sflowtrend.chartcontrols.IconButton;
import com.elbenia.sflowtrend.chartcontrols.Icons;
import com.elbenia.sflowtrend.chartcontrols.NavigationMenu;
import com.elbenia.sflowtrend.chartcontrols.PermissionMenuItem;
import com.elbenia.sflowtrend.chartcontrols.TextAreaPanel;
import com.elbenia.sflowtrend.report.ChartColors;
import com.elbenia.sflowtrend.query.Metric;
import com.elbenia.sflowtrend.query.TableDefinitions;
import com.elbenia.sflowtrend.query.TableName;
import com.elbenia.sflowtrend.event.EventAction;
import com.elbenia.sflowtrend.report.Report;
import com.elbenia.sflowtrend.ui.dialogs.ChangePasswordDialog;
import com.elbenia.sflowtrend.ui.dialogs.ConfirmDialog;
import com.elbenia.sflowtrend.ui.dialogs.HostInfoDialog;
import com.elbenia.sflowtrend.ui.dialogs.NotificationDialog;
import com.elbenia.sflowtrend.ui.dialogs.LicenseDialog;
import com.elbenia.sflowtrend.ui.events.FlagsEvent;
import com.elbenia.sflowtrend.ui.events.NamedEvent;
import com.elbenia.sflowtrend.ui.events.FlagsListener;
import com.elbenia.sflowtrend.ui.tabstate.BookmarkTreeModel;
import com.elbenia.sflowtrend.ui.tabstate.DashboardTabState;
import com.elbenia.sflowtrend.ui.tabstate.TabHistory;
import com.elbenia.sflowtrend.ui.tabstate.TabState;
import com.elbenia.sflowtrend.ui.dashboard.TopNChart;
import com.elbenia.sflowtrend.ui.dashboard.StatusPanel;
import com.elbenia.sflowtrend.ui.reports.ReportsTab;
import com.elbenia.sflowtrend.ui.services.TabbedChartPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Class that represents the user interface to sFlowTrend.  It consists primarily
 * of a single main window, plus a number of dialogs.  The main window is created
 * by the constructor of this class but it is not displayed until 
 * {@link #showWindow() } is called.
 */
public class SFlowTrendUI {

    /**
     * Identifies each navigable view. Several constants can map to one composite panel in the tabs
     * map, and getTabState uses a constant to find the latest history entry of that kind.
     */
    public static enum TabId {
       dashboard,
       network,
       flows,
       circles,
       counters,
       interfaces,
       events,
       thresholds,
       reports,
       hosts,
       hostCharts,
       hostStats,
       services,
       servicesCounters,
       servicesFlows; 
       
       private static final String TAB_PREFIX = "tab.";
       
       /**
        * Looks up the localised title under the prefix plus the constant's name; for example,
        * hostCharts is looked up as "tab.hostCharts".
        */
       public String getTitle() {
           return Localisation.getText(TAB_PREFIX + name());
       }
    }
    
    
    /**
     * Offset that centerDialog adds to the parent's location; with a parent at (100, 50), a dialog
     * lands at (120, 90).
     */
    public final static Point DIALOG_OFFSET = new Point(20, 40);
    private static final String HOME_URL_KEY = "homeURL";    
    /**
     * Resolved once, when the class is initialised, and opened by the web help item in HelpAction.
     */
    private final static String helpUrl = Localisation.getText("helpURL");
    private static final String HELP_SET_NAME = "sflowtrend.hs";
    private static final String MENU_HELP_CONTENTS = "menu.help.contents";
    private static final String MENU_HELP_CURRENT = "menu.help.current";
    private static final String MENU_HELP_GUI_ITEM = "menu.help.guiItem";
    private static final String MENU_HELP_ABOUT = "menu.help.about";
    private static final String MENU_HELP_WEB = "menu.help.web";
    private static final String MENU_HELP_HOME = "menu.help.home";
    private static final String MENU_HELP_RESELLER = "menu.help.reseller";
    private static final String MAIN_FRAME_NAME = "main";
    
    /**
     * The bookmarks store is a file with this name in the home directory; the folder and bookmark
     * element names passed to the tree model get the store's id marker appended.
     */
    private static final String BOOKMARKS_FILE = "bookmarks.xml";
    private static final String BOOKMARKS_NAME = "bookmarks";
    private static final String BOOKMARK_ID_KEY = "bookmarkId";
    private static final String BOOKMARK_ELEMENT = "bookmark";
    private static final String FOLDER_ELEMENT = "folder";
    
/*
 * The custom top N preferences have a "customTopNs" root node with one child
 * node per key type, and a "version" property on the root node.
 */        
    private static final String CUSTOM_TOPN_FILE = "customTopN.xml";
    private static final String CUSTOM_TOPNS_NAME = "customTopNs";    
    private static final String CUSTOM_TOPN_ID_KEY = "customTopNId";    
    private static final String CUSTOM_TOPN_PREFIX = "customTopN";
    /**
     * Root property holding the custom top N store's format version; getCustomTopNPrefs writes
     * INITIAL_VERSION when the property is absent.
     */
    private static final String VERSION_KEY = "version";
    private static final int INITIAL_VERSION = 1;
    /**
     * Static, so it is shared by every instance and readable through getHomeName. It is set by the
     * constructor and replaced by updateConfigLater when the server reports a different product
     * name.
     */
    private static String homeName;
    private static final Logger LOG = Logger.getLogger("com.elbenia.sflowtrend.ui");
    
    private TabHistory history;
    /**
     * Read only when the constructor creates the TabHistory, so changing it afterwards does not
     * resize the history.
     */
    private int historySize = 20;
    /**
     * The same JFrame is held in both fields: this one for root-pane access, and frame below for
     * dialog parents and titles.
     */
    private RootPaneContainer mainFrame;
    private Frame frame;
    private OnlineHelp helpHandler;
    private JTabbedPane tabbedPane;
    private JMenu helpMenu;
    private JMenuItem homeMenuItem;
    /**
     * Maps each TabId to the view that shows it. A composite panel is stored once under every id
     * it handles, so values() can return the same panel more than once.
     */
    private final HashMap<TabId, AgentView> tabs 
                                   = new HashMap<TabId, AgentView>();
    private com.elbenia.sflowtrend.ui.dashboard.StatusPanel statusPanel;
    private AgentPanel statusBar;
    private com.elbenia.sflowtrend.chartcontrols.NavigationMenu toolBar;
    private PcapReader traceAction;
    /**
     * Receives option-change flags from notifyListeners; it includes the dashboard charts and the
     * network, host, services, threshold and events tabs.
     */
    private List<FlagsListener> refreshListeners = new ArrayList<FlagsListener>();
    /**
     * Receives the new role from onLicenseChanged; it includes the permission-gated menu items,
     * the status panel, the threshold and reports tabs and the startup dialog.
     */
    private List<com.elbenia.sflowtrend.ui.events.NamedListener> stateListeners 
                             = new ArrayList<com.elbenia.sflowtrend.ui.events.NamedListener>();
    /**
     * Count of outstanding setBusy(true) calls; the glass pane is visible while it is above zero.
     */
    private int busyCount = 0;
    /**
     * Cleared by showTab while it changes the selection itself, so TabChangeListener does not push
     * a second history entry.
     */
    private boolean tabChangeEnabled = true;
    private com.elbenia.sflowtrend.ui.dialogs.LicenseDialog startupDialog;
    private HostInfoDialog settingsDialog;
    /**
     * True when the license is not configurable. showWindow also sets it once it has opened the
     * startup dialog, which stops the dialog from opening a second time.
     */
    private boolean restricted = false;
    /**
     * Set by onLicenseChanged when the role holds the setLicense permission; showWindow uses it to
     * decide whether to open the startup dialog.
     */
    private boolean licenseNeedsUpdate = false;
    /**
     * Loaded on first use by getCustomTopNDialog. It stays null if loading fails, so the next call
     * tries again.
     */
    private XmlPreferencesFactory customTopNPrefs;
    private TableDefinitions serverModel;
    /**
     * Time range the views use, always starting at 0 and ending at the server's database duration;
     * updateConfigLater compares it with fresh server info.
     */
    private IntPair viewRange;

    /**
     * Creates an instance of the class to represent the main user interface to
     * sFlowTrend.  The main window is created, but not shown.
     * @param sFlowTrend the core model, used to access the server
     * @param serverInfo the server configuration, which must be available when
     *          this constructor is called.
     */
    public SFlowTrendUI(LocalClient sFlowTrend, ServerInfo serverInfo) {
        // Set first because the status panel, the frame title and the home help item built below
        // all read homeName.
        homeName = serverInfo.getProductName();
        // Starting range from 0 to the database duration; for example, a duration of 30 gives (0,
        // 30).
        viewRange =  new IntPair(0, serverInfo.getDatabaseDuration());
        serverModel = sFlowTrend.getServerModel();
 
        ClientAgentController agentController = sFlowTrend.getAgentModel();
        ClientSubnetManager subnetManager = sFlowTrend.getSubnetManager();
        // The history is shared with the navigation toolbar, which receives it below, so both see
        // the same back and forward entries.
        history = new TabHistory(historySize);
        WindowCloseHandler closeHandler = new WindowCloseHandler(sFlowTrend);
        JFrame frame = new JFrame(homeName);
        this.mainFrame = frame;
        frame.setName(MAIN_FRAME_NAME);
        frame.setIconImages(Icons.APP_ICONS);
        // Closing the window does nothing by itself; closeHandler.windowClosing routes it through
        // quit, which may ask for confirmation or abandon the quit.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(closeHandler);
        this.frame = frame;
        JRootPane root = mainFrame.getRootPane();
        statusBar = new AgentPanel("StatusBar");  //NOI18N
        statusBar.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        
        // Kiosk mode leaves out the Close, Options and About menu items, and instead binds those
        // actions to IconButton further down.
        boolean kiosk = SFlowTrend.isKiosk();

        /*
         * Build the menu bar
         */
        JMenuBar menuBar = new JMenuBar();
        JMenu file = new JMenu(Localisation.getText("menu.file"));
        PermissionMenuItem savePdf;
        PermissionMenuItem importPdf = new PermissionMenuItem(Localisation.getText("menu.file.import.report"), Permission.editReport);
        // Registered as a state listener so that onLicenseChanged passes the new role to the item.
        addStateListener(importPdf);
        importPdf.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent ae) {
                // Assumes the reports tab is registered under TabId.reports as a ReportsTab; it is
                // added further down in this constructor.
                AgentView tab = tabs.get(TabId.reports);
                ((ReportsTab) tab).importReport();
            }
        });
        file.add(importPdf);

        // The item's enabled state is set from the reports selection near the end of the
        // constructor and then follows that selection through an item listener.
        savePdf = new PermissionMenuItem(Localisation.getText("menu.file.export.report"), Permission.editReport);
        addStateListener(savePdf);
        savePdf.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent ae) {
                AgentView tab = tabs.get(TabId.reports);
                ((ReportsTab) tab).exportReport();
            }
        });
        file.add(savePdf);
        
        file.addSeparator();
        /*
         * show the startup dialog
         */
        PermissionMenuItem save = new PermissionMenuItem(Localisation.getText("menu.file.license"), Permission.setLicense);
        // The license item opens the startup dialog through OpenStatusAction; that dialog is
        // created at the end of this constructor.
        addStateListener(save);
        save.addActionListener(new OpenStatusAction());
        file.add(save);         

        file.addSeparator();
        PermissionMenuItem trace = new PermissionMenuItem(PcapReader.startText, Permission.runTrace);
        addStateListener(trace);
        // The same PcapReader handles the menu item and is later asked to restart its replay by
        // refreshTabsAndStatus.
        traceAction = new PcapReader(root, sFlowTrend);
        trace.addActionListener(traceAction);
        file.add(trace);
        
        // The Close item shares closeHandler with the window's close button, so both go through
        // the same quit path.
        if(!kiosk) {
            /* suppress the Close menu item when running in kiosk mode */
            file.addSeparator();
            JMenuItem close = new JMenuItem(Localisation.getText("menu.file.close"));
            close.addActionListener(closeHandler);
            file.add(close);
        }
        menuBar.add(file);

        /*
         * Tools menu
         */
        JMenu toolsMenu = new JMenu(Localisation.getText("menu.tools"));
        
        // Each tools item names the permission it needs and is registered as a state listener to
        // receive role changes; the variable is reused for each item.
        PermissionMenuItem m = new PermissionMenuItem(Localisation.getText("menu.tools.switchConfig"), Permission.configureSwitch);
        toolsMenu.add(m);
        m.addActionListener(new SwitchConfigAction(agentController));
        addStateListener(m);
        m = new PermissionMenuItem(Localisation.getText("menu.tools.subnetConfig"), Permission.configureServer);
        toolsMenu.add(m);
        m.addActionListener(new SubnetConfigAction(subnetManager));
        addStateListener(m);
        m = new PermissionMenuItem(Localisation.getText("menu.tools.eventConfig"), Permission.configureServer);
        toolsMenu.add(m);
        m.addActionListener(
            new EventConfigAction(sFlowTrend));
        addStateListener(m);        
        toolsMenu.addSeparator();

        m = new PermissionMenuItem(Localisation.getText("menu.tools.password"), Permission.changeOwnPassword);
        toolsMenu.add(m);
        m.setSelfService(true);
        m.addActionListener(new PasswordAction(sFlowTrend));
        addStateListener(m);
        
        m = new PermissionMenuItem(Localisation.getText("menu.tools.users"), Permission.editUsers);
        toolsMenu.add(m);
        m.addActionListener(new ManageUsersAction(sFlowTrend));
        addStateListener(m);
        
        toolsMenu.addSeparator();
        
        
        /*
         * Options menu item, which is not available in kiosk mode.
         */
        OptionsAction options = new OptionsAction(sFlowTrend);
        if(!kiosk) {
            JMenuItem optionsMenuItem = 
                    new JMenuItem(Localisation.getText("menu.tools.options"));
            optionsMenuItem.addActionListener(options);
            toolsMenu.add(optionsMenuItem);
        }
        
        JMenuItem toolMenuItem
                = new JMenuItem(Localisation.getText("menu.tools.host"));
        toolMenuItem.addActionListener(new HostToolAction());
        toolsMenu.add(toolMenuItem);
        
        menuBar.add(toolsMenu); 

        // Null when the bookmarks file cannot be opened; the navigation menu is then built with a
        // null model.
        BookmarkTreeModel model = getBookmarksModel();
        /*
         * the navigation menu along with its bookmark tree model, which comes
         * from the bookmarks preferences file
         */
        toolBar = new NavigationMenu(frame, this, kiosk, history, model);
        toolBar.getBookmarkSelector().setFloatable(false);
        menuBar.add(toolBar.getMenu());

        
        /*
         * load the help set and create the online help handler
         */
        OnlineHelp.loadHelpSet(HELP_SET_NAME);
        // The help set is loaded before the handler is created, and the handler then serves the
        // help items, the GUI tracking item and the help key.
        helpHandler = new OnlineHelp();
        JMenuItem mi;

        helpMenu = new JMenu(Localisation.getText("menu.help"));
        addHelpItem(MENU_HELP_CONTENTS);
        addHelpItem(MENU_HELP_CURRENT);
        helpMenu.add(mi = new JMenuItem(Localisation.getText(MENU_HELP_GUI_ITEM)));
        mi.addActionListener(helpHandler.createTrackingListener());
        
        helpMenu.addSeparator();
        // Created whatever the mode, because kiosk mode binds it to IconButton instead of to a
        // menu item.
        AboutAction about = new AboutAction();
        if(!kiosk) {
            helpMenu.add(mi = new JMenuItem(Localisation.getText(MENU_HELP_ABOUT)));
            mi.addActionListener(about);
            helpMenu.addSeparator();
        }
        addHelpItem(MENU_HELP_WEB);
        addHelpItem(MENU_HELP_HOME, homeName);
        
        // Captures the home item, which is the last one added at this point, so updateConfigLater
        // can relabel it later; reseller items appended later by updateFromConfig come after it.
        homeMenuItem = helpMenu.getItem(helpMenu.getItemCount() - 1);
        
        
        menuBar.add(helpMenu);

        /*
         * enable the help key on the root pane
         */
        helpHandler.enableHelpKey(root, "sflowtrend-pro");
        root.setJMenuBar(menuBar);
        
        // In kiosk mode these three actions can still be reached through the bindings, although
        // their menu items are not added.
        if(kiosk) {
            IconButton.bindTopLevelActions(about, options, closeHandler);
        }
        
        /*
         * Now build the tabbed panel in the centre
         */
        tabbedPane = new JTabbedPane();
        // createDashboard also assigns statusPanel, which updateFromConfig, showLoad and
        // updateConfigLater need, so it must run before any of them.
        com.elbenia.sflowtrend.ui.dashboard.Dashboard  dashbrd = createDashboard(sFlowTrend);
        OnlineHelp.copyHelpId(tabbedPane, dashbrd);
        tabbedPane.addTab(dashbrd.getColumnSpec().getTitle(), dashbrd);  //NOI18N
        // getColumnSpec returns the TabId the single-view tab is registered under.
        tabs.put(dashbrd.getColumnSpec(), dashbrd);
        
        // The same top N setting from AppProps feeds the network, host and services panels.
        int charttopN = AppProps.getInt("chart.topn");
      
        com.elbenia.sflowtrend.ui.circles.TabbedPanel par = new com.elbenia.sflowtrend.ui.circles.TabbedPanel(this, sFlowTrend, 
                                                      charttopN,
                                                      AppProps.getInt("circles.topn"),
                                                      AppProps.getInt("circles.maxFlows"));
        addRefreshListener(par);
        tabbedPane.add(TabId.network.getTitle(), par);
        // The network panel shows several views, so it is registered under each of its tab keys;
        // the host and services panels below do the same.
        for(TabId tid : par.getTabKeys()) {
            tabs.put(tid, par);
        }

        com.elbenia.sflowtrend.ui.hoststats.HostTabs hst = new com.elbenia.sflowtrend.ui.hoststats.HostTabs(this, sFlowTrend, charttopN);
        addRefreshListener(hst);
        tabbedPane.addTab(TabId.hosts.getTitle(), hst);
        for(TabId tid : hst.getViewKinds()) {
            tabs.put(tid, hst);
        }

        com.elbenia.sflowtrend.ui.services.TabbedChartPanel stp = new TabbedChartPanel(this, sFlowTrend, charttopN);
        addRefreshListener(stp);
        tabbedPane.add(TabId.services.getTitle(), stp);
        for(TabId tid : stp.tabTypes()) {
            tabs.put(tid, stp);
        }
        
        // The threshold tab is both a refresh listener, for option changes, and a state listener,
        // for role changes.
        ThresholdTab alertsTab = new ThresholdTab(this, sFlowTrend);
        addRefreshListener(alertsTab);
        addStateListener(alertsTab);
        tabbedPane.addTab(alertsTab.getColumnSpec().getTitle(), alertsTab);
        tabs.put(alertsTab.getColumnSpec(), alertsTab);
        
        com.elbenia.sflowtrend.ui.event.EventsTab eventsTab = new com.elbenia.sflowtrend.ui.event.EventsTab(this, sFlowTrend);
        tabbedPane.addTab(eventsTab.getColumnSpec().getTitle(), eventsTab);
        tabs.put(eventsTab.getColumnSpec(), eventsTab);        
        addRefreshListener(eventsTab);
        
        com.elbenia.sflowtrend.ui.reports.ReportsTab reportsTab 
                = new com.elbenia.sflowtrend.ui.reports.ReportsTab("reportsTab", this, frame, sFlowTrend);
        addStateListener(reportsTab);
        
        tabbedPane.add(reportsTab.getColumnSpec().getTitle(), reportsTab);
        tabs.put(reportsTab.getColumnSpec(), reportsTab);

        /* 
         * apply the initial enablement of the export button
         */
        Object[] sel = reportsTab.getSelectedObjects();
        // Export is enabled only when the reports tab's first selected object is a Report; an
        // empty or null selection, or a folder-like entry, leaves it disabled.
        savePdf.setEnabled(sel != null && sel.length > 0 
                && (sel[0] instanceof Report));
        reportsTab.addItemListener(new java.awt.event.ItemListener() {
            @Override public void itemStateChanged(ItemEvent e) {
                // A deselection always disables export; a selection enables it only when the
                // selected item is a Report.
                if(e.getStateChange() == ItemEvent.DESELECTED) {
                    savePdf.setEnabled(false);
                }
                else {
                    savePdf.setEnabled(e.getItem() instanceof Report);
                }
            }
        });
        
        // Added after every tab is in place, so the selection JTabbedPane makes when its first tab
        // is added does not reach the listener and touch history.
        tabbedPane.addChangeListener(new TabChangeListener());
        agentController.setFrame(frame);
        // Created last, after the OpenStatusAction menu item that shows it; it also becomes a
        // state listener so role changes reach it.
        startupDialog = new LicenseDialog(frame, sFlowTrend);
        addStateListener(startupDialog);
    }

    /**
     * Returns the name to use for sFlowTrend
     * @return sFlowTrend's name
     */
    public static String getHomeName() {
        // Null until the first instance is constructed.
        return homeName;
    }
    
    
    /**
     * Places a dialog at the nominal position for dialogs - an offset from
     * the location of the main frame as defined by {@link #DIALOG_OFFSET}.
     * @param dialog the dialog to be positioned
     * @param parent the parent of the dialog, normally the main window
     */
    public static void centerDialog(Dialog dialog, Component parent) {
        
        // Places the dialog at a fixed offset from the parent's top-left corner, not at its
        // centre.
        Point p = parent.getLocation();
        dialog.setLocation(p.x + DIALOG_OFFSET.x, p.y + DIALOG_OFFSET.y);
    }
    
    /**
     * Gets the bookmarks model obtained from a preferences file, if possible
     * @return the bookmark tree model or null if the necessary file access is
     *              unavailable
     */
    private static BookmarkTreeModel getBookmarksModel() {
        // Any exception while opening or parsing the file is logged and gives a null model, so the
        // window still opens without bookmarks.
        File homeDir = SFlowTrend.getHomeDir();
        File prefsFile = new File(homeDir, BOOKMARKS_FILE);
        BookmarkTreeModel model = null;
        try {
            XmlPreferencesFactory prefs = new XmlPreferencesFactory(prefsFile, BOOKMARKS_NAME, BOOKMARK_ID_KEY);
            // The id marker is appended to the folder and bookmark element names the tree model
            // uses.
            String rootName = prefs.getIdMarker();
            model = new BookmarkTreeModel(prefs.getRoot(), 
                    FOLDER_ELEMENT + rootName, BOOKMARK_ELEMENT + rootName);
        }
        catch(Exception ex) {
            LOG.warning("SFlowTrendUI.createBookmarksModel: cannot access bookmarks file "
                            + prefsFile +  " : " + ex);          
        }
        return model;
    }        
    
    /**
     * Opens the custom top N store in the home directory, stamping a version on a store that has
     * none. It returns null, after logging a warning, when anything fails.
     */
    private static XmlPreferencesFactory getCustomTopNPrefs() {
        File homeDir = SFlowTrend.getHomeDir();
        File prefsFile = new File(homeDir, CUSTOM_TOPN_FILE);
        XmlPreferencesFactory prefs = null;
        try {
            prefs = new XmlPreferencesFactory(prefsFile, CUSTOM_TOPNS_NAME, CUSTOM_TOPN_ID_KEY);
            Preferences root = prefs.getRoot();
            // -1 is the default for a missing property, so an existing store keeps its stored
            // version and only a new or unversioned one gets INITIAL_VERSION.
            int level = root.getInt(VERSION_KEY, -1);
            if(level == -1) {
                /* set the initial version when no version field is there */
                root.putInt(VERSION_KEY, INITIAL_VERSION);
            }
        }
        catch(Exception ex) {
            LOG.warning("SFlowTrendUI.getCustomTopNPrefs: cannot access custom top N file "
                            + prefsFile  + ex);  
            // Cleared so that a factory built before a later step failed is not returned.
            prefs = null;
        }
        return prefs;            
    }

    /**
     * Creates the dashboard panel.
     * @param sFlowTrend the core model, used to access the server
     */
    private com.elbenia.sflowtrend.ui.dashboard.Dashboard  createDashboard(LocalClient sFlowTrend) {
        // Builds the dashboard from the status panel, the threshold panel and three top N charts,
        // registering each chart as a refresh listener and giving each panel a help id.
        Font titleFont = new Font("SansSerif", Font.BOLD, 14);
        com.elbenia.sflowtrend.ui.dashboard.Dashboard  dashboard = new com.elbenia.sflowtrend.ui.dashboard.Dashboard (sFlowTrend, 4, 4, titleFont);
        Color background = Color.gray;
        Color foreground = Color.white;
        Insets insets = new Insets(5, 5, 5, 5);

        // Assigned to the field here; updateFromConfig, showLoad and updateConfigLater depend on
        // it.
        statusPanel = new StatusPanel(homeName, background, foreground, insets);
        addStateListener(statusPanel);
        dashboard.addMember(statusPanel, 0, 0, 1, 2);
        OnlineHelp.setHelpId(statusPanel, "dashboard.status");  //NOI18N

        com.elbenia.sflowtrend.ui.dashboard.ThresholdPanel thres = new com.elbenia.sflowtrend.ui.dashboard.ThresholdPanel(sFlowTrend, this, background, foreground, insets);
        dashboard.addMember(thres, 1, 0, 1, 2);
        OnlineHelp.setHelpId(thres, "dashboard.thresholds");  //NOI18N

        // One legend entry per series in the frames chart; the errors chart has two and the
        // utilization chart passes null.
        String l[] = { Localisation.getText("legend.unicasts"),
                        Localisation.getText("legend.multicasts"),
                        Localisation.getText("legend.broadcasts")};

        TopNChart  frames 
                = new TopNChart (sFlowTrend, this,
                    Metric.framesSummary,
                    ChartType.counters, 
                     l, ChartColors.PRIMARY,
                    background,
                    foreground, insets,
                    Localisation.getText("dashboard.noData"),  //NOI18N
                    Localisation.getText("dashboard.frames.zeroData"));  //NOI18N
        
        dashboard.addMember(frames, 0, 2, 2, 2);
        OnlineHelp.setHelpId(frames, "dashboard.interfaces");  //NOI18N
        // Registered so that option changes from applyOptions reach the chart.
        addRefreshListener(frames);

        TopNChart  utilization 
                = new TopNChart (sFlowTrend, this,
                    Metric.utilSummary, 
                    ChartType.utilization, 
                    null, 
                    ChartColors.PRIMARY.darker(),
                    background,
                    foreground, insets,
                    Localisation.getText("dashboard.noData"),  //NOI18N
                    Localisation.getText("dashboard.utilization.zeroData"));  //NOI18N

        dashboard.addMember(utilization, 2, 0, 2, 2);
        OnlineHelp.setHelpId(utilization, "dashboard.interfaces");  //NOI18N
        addRefreshListener(utilization);

        String l1[] = { Localisation.getText("legend.errors"),
                        Localisation.getText("legend.discards")};

        TopNChart  errors 
                = new TopNChart (sFlowTrend, this,
                    Metric.errorsSummary, 
                    ChartType.counters, 
                    l1, 
                     ChartColors.ALERT.darker(),
                    background,
                    foreground, insets,
                    Localisation.getText("dashboard.noData"),  //NOI18N
                    Localisation.getText("dashboard.errors.zeroData"));  //NOI18N
        
        dashboard.addMember(errors, 2, 2, 2, 2);
        OnlineHelp.setHelpId(errors, "dashboard.interfaces");  //NOI18N
        addRefreshListener(errors);
        return dashboard;
    }


    /**
     * Add a menu item to the help menu based on a key to look up the text of the
     * menu item.  The resulting menu item will have an action handler to open
     * the help documentation for that item.
     * @param key the key to use to obtain the menu item text from the localisation
     *          manager
     * @param params optional parameters with which to expand the text
     */
    private void addHelpItem(String key, Object... params) {
        // The action command is the key constant itself, which HelpAction compares by identity;
        // params only fill in the visible label.
        JMenuItem item;
        helpMenu.add(item = new JMenuItem(Localisation.getText(key, params)));
        item.setActionCommand(key);
        item.addActionListener(new HelpAction());
    }    
    
    /**
     * Applies the content of the argument to the UI configuration
     * @param info the server information
     * @param serverOnLoopback true if the server is on the loopback interface,
     *          passed to the dashboard status panel
     */
    public void updateFromConfig(ServerInfo info, boolean serverOnLoopback) {
        // Applies server info to the license status, the title and reseller help item, the status
        // panel, the bookmark home name, the reports, the startup dialog and every tab, then
        // starts the status bar's synthetic flasher.
        String suffix = null;
        ServerInfo.LicenseInfo licenseInfo = info.getLicense();
        LocalisedString offering = licenseInfo.getLicenseError();
        // A license error replaces the status text with a fixed message in the default locale.
        if(offering != null) {
            statusBar.showFixedStatus(offering.localise(Locale.getDefault()));
        }
        restricted = !licenseInfo.isLicenseConfigurable();
        // A reseller id gives a resource prefix for the reseller name and URL entries; with no id
        // the suffix stays null and the title is left unchanged.
        if(licenseInfo.getResellerId() != null) {
            suffix = SFlowTrend.getResellerPrefix(licenseInfo.getResellerId());
        }
        if(suffix != null) {
            try {
                // If the reseller name entry is missing, the exception is ignored, and the title
                // and reseller help item stay unchanged.
                String product = Localisation.getText(suffix + "name");  //NOI18N
                frame.setTitle(Localisation.getText("sFlowTrend.mainWindowTitle", 
                             homeName, product));
                addUrlMenuItem(helpMenu, suffix);
            }
            catch(MissingResourceException mre) {
                //ignore
            }
        }
        
        statusPanel.updateStatus(info, serverOnLoopback);
        toolBar.getBookmarkSelector().setHomeName(info.getProductName());
        
        ((com.elbenia.sflowtrend.ui.reports.ReportsTab) tabs.get(TabId.reports)).reloadReports(false);
        if(startupDialog != null) {
            startupDialog.setLicenseInfo(licenseInfo);
        }
        // A panel registered under several ids receives apply once for each id.
        for(AgentView tabSelector : tabs.values()) {
            tabSelector.apply(info);
        }
        statusBar.startSyntheticFlasher();
    }

    /**
     * Adds a help item that opens a reseller URL. Both the label and URL entries must exist; if
     * either lookup throws, no item is added.
     */
    private void addUrlMenuItem(JMenu menu, String key) {
        try {
            String label = Localisation.getText(key + "urlMenuItem");  //NOI18N
            String url = Localisation.getText(key + "url");  //NOI18N
            JMenuItem item = new JMenuItem(label);
            menu.add(item);
            item.addActionListener(new UrlAction(url));
        }
        catch(MissingResourceException mre) {
            // ignore
        }
    }

    /**
     * Adds a listener that is notified when option changes may require the
     * displayed data to be refreshed.
     * @param listener the new listener to add to the list of listeners
     */
    public void addRefreshListener(FlagsListener listener) {
        // Duplicates are not checked, so a listener added twice is notified twice.
        refreshListeners.add(listener);
    }
    
    /**
     * Removes a listener from the list
     * @param listener 
     */
    public void removeRefreshListener(FlagsListener listener) {
        refreshListeners.remove(listener);
    }
    
    /**
     * adds a listener to the list of state listeners, which are notified when
     * the license changes.  The reports panel is an example where a notifcation
     * is required
     * @param listener 
     */
    public void addStateListener(com.elbenia.sflowtrend.ui.events.NamedListener listener) {
        // Listeners are notified in reverse order of registration by onLicenseChanged.
        stateListeners.add(listener);
    }

    public void removeStateListener(com.elbenia.sflowtrend.ui.events.NamedListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Shows the dashboard tab and adds it to the history
     */
    public void showDashboard() {
        // Restores the saved history first, then pushes a fresh dashboard state through show and
        // selects the dashboard panel.
        history.restoreHistory();
        TabState dbs = DashboardTabState.create();
        show(dbs);
        tabbedPane.setSelectedComponent((com.elbenia.sflowtrend.ui.dashboard.Dashboard) tabs.get(TabId.dashboard));
    }
    
    public void showWindow() {
        // Lays out the toolbar, tabs and status bar, installs the busy glass pane, shows the
        // frame, and may open the startup dialog. It is meant to be called once, after the
        // constructor.
        Container contentPane = mainFrame.getContentPane();

        contentPane.setLayout(new BorderLayout());
        contentPane.add(toolBar.getBookmarkSelector(), BorderLayout.PAGE_START);
        contentPane.add(tabbedPane, BorderLayout.CENTER);
        contentPane.add(statusBar, BorderLayout.PAGE_END);
        
        
        /*
         * create a glass pane to block all mouse input for any of the main
         * user interface components.
         */
        JPanel glassPane = new JPanel();
        // The transparent pane shows a wait cursor and, while visible, takes all mouse input;
        // setBusy toggles it.
        glassPane.setOpaque(false);
        glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Empty adapters are enough to consume mouse and motion events, so they do not reach the
        // components underneath.
        glassPane.addMouseListener(new MouseAdapter () { });
        glassPane.addMouseMotionListener(new MouseMotionAdapter () { });
        mainFrame.setGlassPane(glassPane);
        glassPane.setVisible(false);

        // Packed before the tracker restores the frame, so that the frame has a laid-out size
        // first.
        frame.pack();
        WindowStateTracker.getInstance().restoreFrame(frame);
        Debugger.disablePaintLogging();
        frame.setVisible(true);
        
        if(startupDialog != null) {
            centerDialog(startupDialog, frame);
            // Opens only when the license is configurable and the last role held setLicense;
            // setting restricted first stops a second call from reopening it.
            if(!restricted && licenseNeedsUpdate) {
                /*
                 * the license needs updating - open the startup dialog
                 */
                restricted = true;
                startupDialog.setVisible(true);
            }
        }
    }

    /**
     * returns the settings dialog, instantiating if it is necessary
     * @return the settings dialog
     */
    public HostInfoDialog getSettingsDialog() {
        // Created on first use and reused afterwards, placed at the standard dialog offset from
        // the main frame.
        if(settingsDialog == null) {
            settingsDialog = new HostInfoDialog(frame, SFlowTrend.getInstance().getController());
            settingsDialog.setAlwaysOnTop(false);
            centerDialog(settingsDialog, frame);
        }        
        return settingsDialog;
    }

    /**
     * Creates and returns a custom top N dialog.  The method may return null
     * if the necessary preferences storage is unavailable, that is, the
     * dialog will not be opened.
     * @param keyType the type of key to be displayed
     * @return a dialog to obtain a custom top N spec or null if the dialog
     *          cannot be created
     */
    public com.elbenia.sflowtrend.ui.dialogs.CustomTopNDialog getCustomTopNDialog(TableName keyType) {
        // Returns null while the store cannot be opened, and tries to open it again on every call
        // until it succeeds.
        if(customTopNPrefs == null) {
            customTopNPrefs = getCustomTopNPrefs();
            if(customTopNPrefs == null) {
                /*
                 * the preferences storage cannot be accessed
                 */
                return null;
            }
        }
        // Each key type gets its own child node under the root, named after the TableName
        // constant.
        Preferences node = customTopNPrefs.getRoot().node(keyType.name());
        String prefix = CUSTOM_TOPN_PREFIX + customTopNPrefs.getIdMarker();        
        return new com.elbenia.sflowtrend.ui.dialogs.CustomTopNDialog(frame, keyType, serverModel, node, prefix);
    }
    
    /**
     * Returns the status bar, currently the bottom of the frame
     * @return the status bar
     */
    public AgentPanel getStatusBar() {
        return statusBar;
    }
    
    /**
     * Returns the tab for the tab identifier
     * @param tabId the tab identifier
     * @return the tab selected
     */
    public AgentView getTab(TabId tabId) {
        // Returns null for an id no view was registered under.
        return tabs.get(tabId);
    }
    
    /**
     * Returns the selected tab on the main window
     * @return the selected tab
     */
    public AgentView getSelectedTab() {
        return (AgentView) tabbedPane.getSelectedComponent();
    }
    
    /**
     * Sets the busy state for the main window.  Multiple calls are permitted,
     * and busy state is only cleared when each busy request has a matching
     * call to clear busy.
     * @param busy true if busy indication is required, false if it is to
     *      be turned off
     */
    public void setBusy(boolean busy) {
        // Counting lets calls nest. For example, true, true, false leaves the count at 1 and the
        // pane visible, and the next false takes it to 0 and hides it. Unbalanced false calls
        // drive the count negative.
        if(busy) {
            busyCount++;
        } 
        else {
            busyCount--;
        }
        if(busyCount == 0) {
            mainFrame.getGlassPane().setVisible(false);
        }
        else if(busy && busyCount >= 1) {
            mainFrame.getGlassPane().setVisible(true);
        }
    }
    
    /**
     * Brings the main frame to the top
     */
    void bringToFront() {
        // The frame is assigned in the constructor, so the guard only matters if that did not
        // happen.
        if(frame != null) {
            frame.toFront();
        }        
    }

    /**
     * Displays the current load on the status bar and the dashboard
     * @param rate the ceiling for the status bar progress indicator
     * @param sps the sample rate to display
     *
     */
    public void showLoad(final int rate, final double sps) {
        // Deferred to the event thread so callers on any thread can report load; the progress
        // ceiling is set before the progress value.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                AgentView currentTab = (AgentView) tabbedPane.getSelectedComponent();
                // The selected tab's getTabCount value is used as the progress value.
                int utilization = currentTab.getTabCount();
                statusBar.setSampleRate(sps);
                statusPanel.setSampleCount(sps);
                statusBar.setProgressCeiling(rate);
                statusBar.setProgress(utilization);                
            }
        });
    }
    
    public void refreshSelectedTab() {
        // Runs on the event thread, so it may be called from background threads.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                AgentView currentTab = (AgentView) tabbedPane.getSelectedComponent();
                currentTab.refresh();
            }
        });
        
    }
    
    /**
     * Resets the data in the current tab
     */
    public void resetSelectedTab() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Clears the tab that is selected when the deferred task runs, which may not be
                // the one selected when it was queued.
                AgentView currentTab = (AgentView) tabbedPane.getSelectedComponent();
                currentTab.clear();
            }
        });
    }

    /**
     * Applies state that is expected from some navigation action such as pressing
     * back or forward, or selecting a bookmark
     * @param tabState the tab state for the  to tab
     * @param addHistory passed to the tool bar to enable or disable bookmarks
     */
    public  void applyNavigation(com.elbenia.sflowtrend.ui.tabstate.TabState tabState, boolean addHistory) {
        // A null state is not pushed and leaves the back and forward items unchanged, but the
        // bookmark enablement is still set.
        if(tabState != null) {
            history.push(tabState);
            toolBar.updateNavigationItems();
        }
        toolBar.setBookmarksEnabled(addHistory);
    }
    
    /**
     * Asks the view for the state it shows for the id, optionally records it in history, then
     * selects it. The view's boolean getSortIndex value is passed on as the bookmark enablement.
     */
    private void showTab(TabId tabId, com.elbenia.sflowtrend.ui.tabstate.TabState tabState, boolean updateHistory) {
        AgentView tab = getTab(tabId);
        if(tab != null) {            
            setBusy(true);
            // Turned off while the selection changes, so TabChangeListener does not push the same
            // state again; it is turned back on right after.
            tabChangeEnabled = false;
            com.elbenia.sflowtrend.ui.tabstate.TabState newTabState = tab.getTab(tabId, tabState);
            if(updateHistory) {
                applyNavigation(newTabState, tab.getSortIndex());
            }
            tabbedPane.setSelectedComponent((Component) tab);
            tabChangeEnabled = true;
            setBusy(false);
        }
        
    }
    
    /**
     * Shows a history element, adding it to the history if necessary
     * @param tabState the tab state, which is now the current tab
     * @param updateHistory true if the current history item should be added
     *          to the history
     */
    public void showNavigation(com.elbenia.sflowtrend.ui.tabstate.TabState tabState, boolean updateHistory) {
        // The state's own tab type chooses the view, so the caller needs no separate id.
        showTab(tabState.getTabType(), tabState, updateHistory);        
    }
    
    public void  show(com.elbenia.sflowtrend.ui.tabstate.TabState tabState) {
        // Always records the state in history, unlike showNavigation with false, which back and
        // forward navigation can use.
        showNavigation(tabState, true);
    }
    
    
    /**
     * Selects the specified tab.  This is a forward navigation operation that
     * is added to the history
     * @param tabId the tab identifier
     */
    public void selectTab(TabId tabId) {
        AgentView tab = getTab(tabId);
        // Reopens the view in its most recent recorded state; with no history entry the view gets
        // null and chooses its own state.
        com.elbenia.sflowtrend.ui.tabstate.TabState lastState = history.findLast(tab);
        showTab(tabId, lastState, true);
        // Copies the view's help id to the tabbed pane so that help for the current tab follows
        // the selection.
        OnlineHelp.copyHelpId(tabbedPane, (Component) tab);
    }
    
    /**
     * Refreshes the data of the selected tab and restarts the trace replay.
     * @param lineRate the line rate for the trace replay
     */
    public void refreshTabsAndStatus(final int lineRate) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The selected tab's getPlaceholder is called before the trace replay restarts
                // with the new line rate.
                AgentView selectedTab = (AgentView) tabbedPane.getSelectedComponent();
                selectedTab.getPlaceholder();
                traceAction.restartReplay(lineRate);
            }
        });       
    }    
    
    /**
     * Sets the requested tab as the selected tab, which will be shown on the
     * display.  This method must be called from the AWT event thread
     * @param tid the tab to be selected
     */
    void setSelectedTab(TabId tid) {
        // Unlike selectTab, it bypasses showTab and leaves tabChangeEnabled set, so
        // TabChangeListener records the change.
        tabbedPane.setSelectedComponent((Component) tabs.get(tid));
    }

    /**
     * Applies the options from the options dialog, first sending any server
     * options to the server, and then closes the dialog.
     */
    public void saveOptions(final LocalClient sflowtrend, 
                            final com.elbenia.sflowtrend.ui.dialogs.OptionsDialog dialog, 
                            final Component parent,
                            final Options options, 
                            final ServerOptions serverOptions) {
                
        // With server options, they are sent in the background, and the client options are applied
        // and the dialog closed only if that succeeds. Without them, everything happens at once on
        // the calling thread.
        if(serverOptions != null) {
            new SwingWorker<Exception, Object>() {
                // Returns the failure instead of throwing it, so done can choose a response by its
                // type; connection failures are passed to the client's handler here.
                @Override public Exception doInBackground() {
                    Exception ex = null;
                    try {
                        sflowtrend.setServerOptions(serverOptions);
                    } catch(IOException ioe) {
                        ex = ioe;
                    } catch(ConnectionException ukse) {
                        sflowtrend.handleConnectionException("SFlowTrendUI.OptionsAction.setSwingWorker.doInBackground", ukse);
                        ex = ukse;
                    }
                    return ex;
                }

                @Override public void done() {
                    try {
                        Exception result = get();
                        if(result == null) {
                            // The dialog stays open on any failure, so the user can correct the
                            // values and try again.
                            applyOptions(sflowtrend, dialog, options);
                            dialog.close();
                        }
                        else if(result instanceof IOException) {
                            // An IOException is reported as a failure to use the chosen sFlow
                            // port, with the port number filled into the message.
                            String errMsg = Localisation.getText(
                                "choosePort.newPortError", 
                                String.valueOf(serverOptions.getSFlowPort()));
                            JOptionPane.showMessageDialog(parent, errMsg,
                                    Localisation.getText("exception.title", 
                                             SFlowTrendUI.getHomeName()), JOptionPane.ERROR_MESSAGE);
                        }
                        else if(!(result instanceof ConnectionException)) {
                            // A ConnectionException was already handled in doInBackground, so only
                            // other results are reported as internal errors.
                            Debugger.reportInternalError("SFlowTrendUI.OptionsAction.saveOptions", 
                                                result);
                        }
                    } catch (InterruptedException ex) {
                        Debugger.reportInternalError("SFlowTrendUI.OptionsAction.saveOptions", 
                                            ex);
                    } catch (ExecutionException ex) {
                        Debugger.reportInternalError("SFlowTrendUI.OptionsAction.saveOptions", 
                                            ex);
                    }
                }
            }.execute();
        }
        else {
            /*
             * no server options - just apply and allow the dialog to
             * shut down
             */
            applyOptions(sflowtrend, dialog, options);
            dialog.close();            
        }
    }
    
    /**
     * Copies dialog values into the options, records in one FlagsEvent which settings changed,
     * notifies the refresh listeners, then handles a home directory change.
     */
    private void applyOptions(LocalClient sflowtrend, com.elbenia.sflowtrend.ui.dialogs.OptionsDialog dialog,
                                Options options) {
        boolean changed;
        FlagsEvent selections = new FlagsEvent(Options.getInstance());
        // A null proxy from the dialog leaves both the stored and the active proxy as they were.
        ProxySettings proxy = dialog.getClientProxy();
        if(proxy != null) {
            options.setProxySettings(proxy);
            sflowtrend.applyProxy(proxy);
        }
        
        // Each comparison runs before the setter, so it sees the old value. For example, an old
        // port name policy that differs from the dialog's makes selected true, and the option is
        // then updated. The four settings go to the selected, expanded, visible and enabled flags.
        changed = (options.getPortNamePolicy() != dialog.getPortNamePolicy());
        selections.setSelected(changed);
        options.setPortNamePolicy(dialog.getPortNamePolicy());
        
        changed = (options.getAgentNamePolicy() != dialog.getAgentNamePolicy());
        selections.setExpanded(changed);
        options.setAgentNamePolicy(dialog.getAgentNamePolicy());
        
        changed = (options.isResolveIpAddr() != dialog.isResolveAddrs());
        selections.setVisible(changed);
        options.setResolveIpAddr(dialog.isResolveAddrs());
        
        changed = (options.isShowAlerts() != dialog.isShowAlerts());
        selections.setEnabled(changed);
        options.setShowAlerts(dialog.isShowAlerts());

        // Clears any stored warning settings when the dialog asks for warnings to be restored.
        if(dialog.isRestoreWarnings()) {
            options.clearWarnings();
        }
        // Listeners are notified even when no flag is set.
        notifyListeners(selections);
        File dir = dialog.getDirectory();
        // The home directory changes only when changes are allowed, a directory was chosen, and it
        // differs from the current one; the user is then told of the new location.
        if(SFlowTrend.canChangeHomeDir() && dir != null && !dir.equals(SFlowTrend.getHomeDir())) {
            SFlowTrend.setHomeDir(dir);
            String message = Localisation.getText("chooseHomeDir.newOK", homeName, dir);
            JOptionPane.showMessageDialog(frame, message,
                       Localisation.getText("options.homeDir.changed", homeName), JOptionPane.PLAIN_MESSAGE);
        }
    }
    
    /**
     * Notifies all refresh listeners of options changes that may result in charts
     * needing re-renders
     * @param selections the flags describing which options changed
     */
    private void notifyListeners(FlagsEvent selections) {
        // Iterating from the end means that a listener removing itself during its callback does
        // not cause another listener to be skipped.
        for(int i = refreshListeners.size() - 1; i >= 0; i--) {
            FlagsListener listener = refreshListeners.get(i);            
            listener.onFlagsChanged(selections);
        }
    }

    /**
     * Shows the notification in a popup window, the parent of which is the 
     * main window frame
     * @param resources the resource URL passed to the notification dialog
     * @param notification the notification to be shown
     * @return true if the notification was shown, or false if it could not
     *      be shown, in which case a warning is logged
     */
    public boolean showNotification(URL resources, ClientNotification notification) {
        // An IOException from the dialog is logged with the notification id and gives false, not
        // an exception.
        try {
            return NotificationDialog.showNotification(frame, resources, notification);
        } catch (IOException ex) {
            LOG.warning("Cannot display notificacation " + notification.getId() 
                            + ": " + ex.getMessage());
        }
        return false;
    }
    
    /**
     * Applies updated server info on the event thread. Unlike updateFromConfig, it ends synthetic
     * mode when the license error clears, follows product name changes, and follows changes to the
     * data range.
     */
    public void updateConfigLater(final ServerInfo serverInfo, 
                            final boolean serverOnLoopback) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override public void run() {
                ServerInfo.LicenseInfo licenseInfo = serverInfo.getLicense();
                restricted = !licenseInfo.isLicenseConfigurable();

                statusPanel.updateStatus(serverInfo, serverOnLoopback);
                toolBar.getBookmarkSelector().setHomeName(serverInfo.getProductName());
                                
                LocalisedString offering = licenseInfo.getLicenseError();
                if(offering != null) {
 
                    // While a license error exists the status stays fixed; once it clears, the
                    // status is unlocked and the selected tab's getPlaceholder is called.
                    statusBar.showFixedStatus(offering.localise(Locale.getDefault()));
                }
                else {
                    /*
                     * end synthetic mode
                     */
                    statusBar.unlockStatus();
                    /* 
                     * also force a data refresh
                     */
                    getSelectedTab().getPlaceholder();
                }
                if(startupDialog != null) {
                    startupDialog.setLicenseInfo(licenseInfo);
                }
                /*
                 * respond to home name changes and title shifts
                 */
                String newHomeName = serverInfo.getProductName();
                // A changed or first product name resets the plain frame title and the home help
                // item's label.
                if(homeName == null || !homeName.equals(newHomeName)) {
                    homeName = newHomeName;
                    frame.setTitle(homeName);
                    if(homeMenuItem != null) {
                        homeMenuItem.setText(Localisation.getText(MENU_HELP_HOME, homeName));
                    }
                }

                /*
                 * handle range changes
                 */
                if(viewRange.getFirst() != 0
                        || viewRange.getSecond() != serverInfo.getDatabaseDuration()) {
                    // Entered when the stored range no longer matches (0, duration). For example,
                    // with an old duration of 30 and a new one of 60, oldEnd is 30, the new range
                    // is (0, 60), and the selected tab's getPlaceholder is called.
                    int oldEnd = viewRange.getSecond();
                    viewRange =  new IntPair(0, serverInfo.getDatabaseDuration());
                    if(oldEnd != viewRange.getSecond()) {
                        AgentView selected = getSelectedTab();
                        if(selected != null) {
                            selected.getPlaceholder();
                        }
                    }
                    // Every registered view receives the new range through setHelpTopic, composite
                    // panels once for each id.
                    for(AgentView tab : tabs.values()) {
                        tab.setHelpTopic(viewRange);
                    }
                }
            }
        });
    }
    
    /**
     * Handles license changes, building a notification event and notifying
     * all listeners
     * @param authName the user name of the authenticated user for which the
     *          change has occurred
     * @param license the new license
     */
    public void onLicenseChanged(String authName, Role license) {
        // Records whether the role may set the license, which showWindow uses to decide whether to
        // open the startup dialog.
        licenseNeedsUpdate = license.hasPermission(Permission.setLicense);
        NamedEvent event = new NamedEvent(this, authName, license);
        // Reverse iteration lets a listener remove itself during the callback without another
        // listener being skipped.
        for(int i = stateListeners.size() - 1; i >= 0; i--) {
            stateListeners.get(i).onNamedValue(event);
        }
    }
    
    /**
     * Uses the main frame as the parent, so the message appears over the main window.
     */
    public void showMessage(String message, String title, int messageType) {
        JOptionPane.showMessageDialog(frame, message, title, messageType);
    }
    
    /**
     * Called directly, unlike showLowMemory, so it shows the message on the calling thread.
     */
    public void showOutOfMemory() {
        showMessage(Localisation.getText("exception.outOfMemory", ""),  //NOI18N
                    Localisation.getText("exception.title", homeName),  //NOI18N
                    JOptionPane.PLAIN_MESSAGE);
    }
    
    /**
     * Shows a warning when memory is low.
     * @param usedSpace the used amount shown in the message
     * @param maxSpace the maximum amount shown in the message
     */
    public void showLowMemory(final long usedSpace, final long maxSpace) {
        // invoke this even if not in the AWT thread
        SwingUtilities.invokeLater(new Runnable() {
            @Override public void run() {
                // The byte counts are shown as given, without conversion.
                showMessage(Localisation.getText("exception.lowMemory", 
                        String.valueOf(usedSpace), String.valueOf(maxSpace)),
                    Localisation.getText("exception.title", homeName),  //NOI18N
                    JOptionPane.PLAIN_MESSAGE);
            }
        });
    }
    
    /**
     * Shows the quit confirmation and returns whether the user confirmed. A checked box turns off
     * the quit warning, so canQuit returns false and later quits skip this dialog.
     */
    public boolean confirmQuit() {
        Query q = Query.quit;
        ConfirmDialog dialog = new ConfirmDialog(frame, 
                    Localisation.getText("confirmQuit.title", homeName), q, homeName);
        dialog.setVisible(true);
        if(dialog.isChecked()) {
            Options.getInstance().setWarningEnabled(q, false);
        }
        return dialog.isConfirmed();
    }
    
    /**
     * Builds a panel with a checkbox preset from the options, shows it with invokeAndWait, and
     * returns the checkbox state. Because of invokeAndWait, it must not be called on the event
     * thread.
     */
    public boolean reportExceptions(ServerOptions options) throws InvocationTargetException, InterruptedException {
        Box controls = Box.createVerticalBox();
        TextAreaPanel infoPanel = 
                new TextAreaPanel(Localisation.getText("reportExceptionsDialog.info", homeName));
        infoPanel.setEditable(false);
        infoPanel.setAlignmentX(0);
        controls.add(infoPanel);
        
        JCheckBox submitExeptions = new JCheckBox(
                Localisation.getText("reportExceptionsDialog.exceptions", homeName), 
                    options.isReportExceptions());  
        submitExeptions.setAlignmentX(0);
        controls.add(submitExeptions);
        
        // Blocks until the dialog is dismissed; the chosen button is ignored and only the checkbox
        // is read.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override public void run() {
                JOptionPane.showOptionDialog(frame, controls, 
                        Localisation.getText("reportExceptionsDialog.title", homeName), JOptionPane.DEFAULT_OPTION, 
                    JOptionPane.QUESTION_MESSAGE, null, null, 0);
            }
        });
        return submitExeptions.isSelected(); 
    }


    
    /**
     * With a false argument, quitting goes ahead at once; with true, the user must confirm first.
     * The work runs on a separate thread, and if the reports tab refuses to discard changes, busy
     * is cleared and the application keeps running.
     */
    public void quit(boolean okToQuit) {
        if(!okToQuit || (okToQuit && confirmQuit())) {
            setBusy(true);
            Runnable worker = new Runnable() {
                @Override public void run() {
                    com.elbenia.sflowtrend.ui.reports.ReportsTab reports = 
                                    (com.elbenia.sflowtrend.ui.reports.ReportsTab) tabs.get(TabId.reports);
                    if(reports.confirmDiscard()) {
                        // The history and window positions are saved before terminate is called,
                        // so they persist for the next start.
                        if(history != null) {
                            history.saveHistory();
                        }
                        WindowStateTracker.getInstance().saveFrames();
                        SFlowTrend.getInstance().terminate(null);
                    }
                    else {
                        setBusy(false);
                    }
                }
            };
            new Thread(worker, "quitTask").start();
        }
    }

    /**
     * Shared by the window close button and the File Close item, so both quit the same way.
     */
    private class WindowCloseHandler extends WindowAdapter implements ActionListener {
        
        LocalClient c;

        WindowCloseHandler(LocalClient c) {
            this.c = c;
        }
        
        /**
         * Confirmation is asked only for a local client with the quit warning enabled; a remote
         * client always quits without asking.
         */
        private boolean canQuit() {
            boolean quit = (c.isLocal() 
                                ? Options.getInstance().isWarningEnabled(Query.quit)
                                : false);
            return quit;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // quit is issued from the File menu
            quit(canQuit());
        }

        @Override public void windowClosing(WindowEvent e) {
            quit(canQuit());
        }
    }
    
    private class HostToolAction implements ActionListener {

        @Override public void actionPerformed(ActionEvent e) {
            // The settings dialog is created on first use by getSettingsDialog.
            getSettingsDialog().setVisible(true);
        }
    }
    
    private class SwitchConfigAction implements ActionListener {

        private ClientAgentController c;
        
        SwitchConfigAction(ClientAgentController c) {
            this.c = c;
        }

        @Override public void actionPerformed(ActionEvent e) {
            // The switch configuration item only asks the agent controller to refresh its agent
            // table.
            c.refreshAgentTable();
        }
    }     

    private class SubnetConfigAction implements ActionListener {

        private ClientSubnetManager c;

        SubnetConfigAction(ClientSubnetManager c) {
            this.c = c;
        }

        @Override public void actionPerformed(ActionEvent e) {
            // The subnet manager is given the main frame to use for its editing.
            c.edit(frame);
        }
    }    

    /**
     * Loads the event actions in the background and opens the events dialog, which is created once
     * and reused. If the user accepts the edits, it sends deletions and then updates to the
     * server.
     */
    private class EventConfigAction implements ActionListener {

        LocalClient c;
        com.elbenia.sflowtrend.ui.dialogs.ConfigureEventsDialog d;

        EventConfigAction(LocalClient sFlowTrend) {
            this.c = sFlowTrend;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            setBusy(true);
            SwingWorker<List<EventAction>, Object> worker 
                = new  SwingWorker<List<EventAction>, Object>() {
                List<EventAction> orderedEvents = null;

                // On a connection failure the list stays null, so done shows nothing and only
                // clears the busy state.
                @Override public List<EventAction> doInBackground() {
                    try {
                        orderedEvents =
                                c.getEventActions();
                    } catch (ConnectionException ukse) {
                        c.handleConnectionException( "SFlowTrendUI.ConfigureEventsAction.actionPerformed", ukse);
                    }
                    return orderedEvents;
                }

                @Override public void done() {
                    setBusy(false);

                    // A null list, after a connection failure, skips the dialog entirely.
                    if (orderedEvents != null) {
                        if (d == null) {
                            d = new com.elbenia.sflowtrend.ui.dialogs.ConfigureEventsDialog(frame, c);
                        }
                        // Only accepted edits are sent; a cancelled edit sends nothing.
                        if (d.editEvents(orderedEvents)) {
                            EventAction[] deletedEvents = d.getDeletedEvents();
                            EventAction[] updatedEvents = d.getNewAndChangedEvents();
                            processResults(deletedEvents, updatedEvents);
                        }
                    }
                }
            };
            worker.execute();
        }
        
        private void processResults(   final EventAction[] deletedEvents,
                                        final EventAction[] newAndChangedEvents) {
            setBusy(true);
            SwingWorker<Boolean, Object> saveWorker 
                = new SwingWorker<Boolean, Object>() {

                // All deletions are sent before any update. A connection failure stops the
                // remaining calls, and the result becomes false.
                @Override public Boolean doInBackground() {
                    try {
                        for(EventAction deletedEvent : deletedEvents) {
                            c.deleteEventAction(deletedEvent.getId());
                        }
                        for(EventAction changedEvent : newAndChangedEvents) {
                            c.updateEventAction(changedEvent);
                        }
                        return true;
                    }
                    catch(ConnectionException ukse) {
                        c.handleConnectionException( "SFlowTrendUI.ConfigureEventsAction.processResults", ukse);
                    }
                    return false;
                }

                @Override public void done() {
                    try {
                        get();
                    } catch (Exception ex) {
                        Debugger.reportInternalError(
                            "SFlowTrendUI.ConfigureEventsAction.processResults",
                            ex);
                    }
                    setBusy(false);
                }
            };
            saveWorker.execute();                    
        }            
    }     
    
    private class PasswordAction implements ActionListener {

        LocalClient c;
        ChangePasswordDialog d = null;
        
        PasswordAction(LocalClient sFlowTrend) {
            this.c = sFlowTrend;
        }

        /**
         * The password dialog is created once and reused. The change is sent in the background for
         * the session's user, and failures are reported in done.
         */
        @Override public void actionPerformed(ActionEvent e) {
            if (d == null) {
                d = new ChangePasswordDialog(frame);
            }
            // The session id is passed to prompt and used as the user name for the change.
            String user = c.getSessionId();
            d.prompt(user);
            // The password change is sent only when isCancelled() is false; the request uses the
            // values held in the reused dialog.
            if (!d.isCancelled()) {
                SwingWorker<Boolean, Object> worker
                        = new SwingWorker<Boolean, Object>() {
                    Exception ex = null;
                    @Override
                    public Boolean doInBackground() {
                        try {
                            c.setOwnPassword(user, 
                                    d.getCurrentPassword(),
                                    d.getNewPassword());
                            return true;
                        } catch (UserException cpe) {
                            ex = cpe;
                            return false;
                        } catch (ConnectionException ukse) {
                            ex = ukse;
                            return false;
                        }
                    }
                    @Override
                    public void done() {
                        // A rejected change is shown to the user with the exception's message; a
                        // connection failure goes to the client's handler, and success shows
                        // nothing.
                        if(ex instanceof UserException) {
                            showMessage(ex.getMessage(), 
                                    Localisation.getText("exception.title", SFlowTrendUI.getHomeName()), 
                                    JOptionPane.ERROR_MESSAGE);
                            
                        }
                        else if(ex instanceof ConnectionException) {
                            c.handleConnectionException(
                                "ChangePaswordAction", (ConnectionException)ex);
                       }
                    }
                };
                worker.execute();
            }
        }
    }     
    
    private class ManageUsersAction implements ActionListener {

        LocalClient c;

        ManageUsersAction(LocalClient sFlowTrend) {
            this.c = sFlowTrend;
        }

        @Override public void actionPerformed(ActionEvent e) {
            setBusy(true);
            // Fetches the user list in the background and opens the management dialog only when
            // the list was obtained.
            SwingWorker<List<UserInfo>, Object> worker
                    = new SwingWorker<List<UserInfo>, Object>() {
                
                List<UserInfo> users = null;
                
                @Override public List<UserInfo> doInBackground() {
                    try {
                        users = c.getUsers();
                    } catch (ConnectionException ukse) {
                        c.handleConnectionException(
                            "SFlowTrendUI.ManageUsersAction.actionPerformed", ukse);
                    }
                    return users;
                }

                // Busy is cleared before the dialog is built, so the glass pane is hidden when it
                // opens.
                @Override public void done() {
                    setBusy(false);
                    if(users != null) {
                        new com.elbenia.sflowtrend.ui.dialogs.ManageUsersDialog(frame, c, users);
                    }
                }
            };
            worker.execute();
        }
    }     
    
    private class OptionsAction implements ActionListener {
        private LocalClient c;
        
        OptionsAction(LocalClient client) {
            
            this.c = client;
        }
        
        /**
         * Builds a worker that fetches the server info and, for roles with configureServer, the
         * server options, then shows the options dialog with them.
         */
        private SwingWorker<Boolean, Object> createOptionsWorker(
                final com.elbenia.sflowtrend.ui.dialogs.OptionsDialog dialog, final Options options) {
            
            SwingWorker<Boolean, Object> worker 
                = new SwingWorker<Boolean, Object>() {
                    private ServerOptions serverOptions = null;
                    private ServerInfo serverInfo = null;
                    @Override public Boolean doInBackground() {
                        try {
                            serverInfo = c.getServerInfo();
                            // Without configureServer the server options stay null, so the dialog
                            // receives null and saveOptions later skips the server step.
                            if(c.getUserRole().hasPermission(Permission.configureServer)) {
                                serverOptions = c.getServerOptions();                                
                            }
                            // Success depends only on the server info being present, not on the
                            // server options.
                            return (null != serverInfo);
                        } catch (ConnectionException ukse) {
                            c.handleConnectionException(
                                "SFlowTrendUI.OptionsAction.getSwingWorker.doInBackground", ukse);
                        }
                        return false;
                    }
                    // Busy is cleared before any result is checked; a false result or an exception
                    // shows an error and leaves the dialog unopened.
                    @Override public void done() {
                        setBusy(false);
                        try {
                            if(!get().booleanValue()) {
                                LOG.warning("SFlowTrendUI.OptionsAction.SwingWorker.done(): unable to retrieve server options");
                                showMessage(Localisation.getText("exception.serverOptions", ""),
                                        Localisation.getText("exception.title", SFlowTrendUI.getHomeName()),
                                    JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        } catch(Exception ex) {
                            LOG.warning("SFlowTrendUI.OptionsAction.SwingWorker.done(): unable to retrieve server options");
                            showMessage(Localisation.getText("exception.serverOptions", ex.getLocalizedMessage()),
                                    Localisation.getText("exception.title", SFlowTrendUI.getHomeName()),
                                JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        dialog.showDialog(frame, c, options, serverOptions, 
                            serverInfo, SFlowTrend.canChangeHomeDir(), SFlowTrend.isKiosk());
                     }
            };
            return worker;
        }
        
        /**
         * A new options dialog is created for each use and filled from the shared options
         * instance.
         */
        @Override public void actionPerformed(ActionEvent ae) {
            /*
             * fetches the server information in the background, and then
             * opens the options dialog
             */
            com.elbenia.sflowtrend.ui.dialogs.OptionsDialog dialog = new com.elbenia.sflowtrend.ui.dialogs.OptionsDialog();
            Options options = Options.getInstance();
            
            setBusy(true);
            createOptionsWorker(dialog, options).execute();
        }
    }        
    
    /**
     * Dispatches on the action command that addHelpItem set. The identity comparisons work because
     * each command is the very constant passed to addHelpItem.
     */
    private class HelpAction implements ActionListener {

        @Override public void actionPerformed(ActionEvent e) {
            String action = e.getActionCommand();
            if(action == MENU_HELP_CONTENTS) {
                helpHandler.showHelp("sflowtrend-pro", e.getSource());
            }
            else  if(action == MENU_HELP_CURRENT) {
                helpHandler.showHelpFor(tabbedPane);       
            }
            else if(action == MENU_HELP_WEB) {
                SFlowTrend.getInstance().showUrl(helpUrl);
            }
            else if(action == MENU_HELP_HOME) {
                // The home URL entry takes the current product name as a parameter, so it follows
                // updates made by updateConfigLater.
                String url = Localisation.getText(HOME_URL_KEY, homeName);
                SFlowTrend.getInstance().showUrl(url);
            }
            else if(action != MENU_HELP_RESELLER) { 
                Debugger.reportInternalErrorMessage(
                    "SFlowTrend.HelpAction.actionPerformed", 
                    "Unknown action " + action);
            }
        }
    }
    
    private class AboutAction implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            String message = homeName + '\n';
            message += Localisation.getText(VERSION_KEY) + ' ' + SFlowTrend.getVersion();
            message += '\n' + Localisation.getText("copyright");
            String title = Localisation.getText("about.title", homeName);
            JOptionPane.showMessageDialog(frame, message, title, 
                                JOptionPane.PLAIN_MESSAGE, Icons.ABOUT_ICON);
        }
    }

    /**
     * Opens a fixed URL; addUrlMenuItem creates one for each reseller help item.
     */
    private class UrlAction implements ActionListener {
        private String address;
        
        private UrlAction(String address) {
            this.address = address;
        }
        
        @Override public void actionPerformed(ActionEvent e) {
            SFlowTrend.getInstance().showUrl(address);
        }
    }
    
    private class OpenStatusAction implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Shows the license dialog built in the constructor.
            startupDialog.setVisible(true);
        }
    }
    
    /**
     * Records a tab chosen directly in the tabbed pane in history, reopening the view in its
     * latest recorded state. Programmatic changes from showTab are skipped through
     * tabChangeEnabled.
     */
    private class TabChangeListener implements ChangeListener {
        @Override public void stateChanged(ChangeEvent e) {
            /*
             * handles the case where the tab is changed directly by
             * selecting the tab in the tab panel
             */
            AgentView selectedTab = (AgentView)((JTabbedPane) e.getSource()).getSelectedComponent();
            // When false, the change came from showTab, which has already updated history, so only
            // the help id is copied.
            if(tabChangeEnabled) {
                setBusy(true);
                /*
                 * keeping in mind that we could be invoked during a back or forward
                 * navigation operation
                 */
                TabState lastState = history.findLast(selectedTab);

                // With a history entry the view reopens as that entry's tab type; without one it
                // uses the view's own id and gets a null state.
                TabState newState = selectedTab.getTab(((lastState != null)        
                                                ? lastState.getTabType() : selectedTab.getColumnSpec()), 
                                  lastState);
                setBusy(false);
                // The boolean getSortIndex value sets bookmark enablement, as it does in showTab.
                applyNavigation(newState, selectedTab.getSortIndex());
            }
            /*
             * copy the help id of the selected tab to the tabbed pane
             */
            OnlineHelp.copyHelpId(tabbedPane, (Component) selectedTab);
        }
    }

    /**
     * Returns the most recent history entry for the id.
     */
    public TabState getTabState(TabId tabId) {
        return history.findLastOfKind(tabId);
    }
}
