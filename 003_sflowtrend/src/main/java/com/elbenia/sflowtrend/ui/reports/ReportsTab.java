/*
 * Builds the reporting screen: a tree of report folders, reports and sections on the left, and on
 * the right a card panel that swaps between report settings, HTML section settings and a tabbed
 * set of query editors. Tree selection drives showSelectedNode, which loads the chosen node into
 * the matching editor and tracks it in currentNode and activePanel. Every change to the report
 * library goes to the server on SwingWorker threads; saves and deletes run through runUpdates, and
 * a failure there reloads the whole library. The flags suppressSelection and updatingSelection
 * must be set around programmatic selection and tab changes so that the listeners do not prompt
 * about unsaved edits or carry edits across. Run results are cached per report id in resultsCache
 * and dropped whenever the library is reloaded or reports are deleted.
 */
package com.elbenia.sflowtrend.ui.reports;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.ObjectWriter;
import com.elbenia.sflowtrend.Debugger;
import com.elbenia.sflowtrend.chartcontrols.IconButton;
import com.elbenia.sflowtrend.chartcontrols.Icons;
import com.elbenia.sflowtrend.chartcontrols.PopupMenuButton;
import com.elbenia.sflowtrend.chartcontrols.StyledTabbedPane;
import com.elbenia.sflowtrend.connection.ClientQueryController;
import com.elbenia.sflowtrend.connection.LocalClient;
import com.elbenia.sflowtrend.core.Enableable;
import com.elbenia.sflowtrend.support.JsonFileWriter;
import com.elbenia.sflowtrend.core.Localisation;
import com.elbenia.sflowtrend.support.Pair;
import com.elbenia.sflowtrend.report.AdvancedQuerySection;
import com.elbenia.sflowtrend.report.BasicQuerySection;
import com.elbenia.sflowtrend.report.ScriptedQuerySection;
import com.elbenia.sflowtrend.report.Report;
import com.elbenia.sflowtrend.report.Named;
import com.elbenia.sflowtrend.report.ReportHtmlSection;
import com.elbenia.sflowtrend.report.ReportInstance;
import com.elbenia.sflowtrend.report.ReportSection;
import com.elbenia.sflowtrend.config.ConnectionException;
import com.elbenia.sflowtrend.config.Permission;
import com.elbenia.sflowtrend.config.Role;
import com.elbenia.sflowtrend.config.ServerInfo;
import com.elbenia.sflowtrend.ui.AgentView;
import com.elbenia.sflowtrend.ui.BookmarkDetails;
import com.elbenia.sflowtrend.ui.ClientAgentController;
import com.elbenia.sflowtrend.ui.IntPair;
import com.elbenia.sflowtrend.ui.OnlineHelp;
import com.elbenia.sflowtrend.ui.Options;
import com.elbenia.sflowtrend.ui.Query;
import com.elbenia.sflowtrend.ui.SFlowTrendUI;
import com.elbenia.sflowtrend.ui.dialogs.ProgressDialog;
import com.elbenia.sflowtrend.ui.dialogs.ReportResultDialog;
import com.elbenia.sflowtrend.ui.dialogs.ConfirmDialog;
import com.elbenia.sflowtrend.ui.events.ItemChangeEvent;
import com.elbenia.sflowtrend.ui.events.ItemChangeListener;
import com.elbenia.sflowtrend.ui.events.ItemsEvent;
import com.elbenia.sflowtrend.ui.events.ItemsListener;
import com.elbenia.sflowtrend.ui.events.NamedEvent;
import com.elbenia.sflowtrend.ui.events.NamedListener;
import com.elbenia.sflowtrend.ui.events.NodesEvent;
import com.elbenia.sflowtrend.ui.events.NodesListener;
import com.elbenia.sflowtrend.ui.events.RowsEvent;
import com.elbenia.sflowtrend.ui.events.RowsListener;
import com.elbenia.sflowtrend.ui.advancedquery.AbstractReportPanel;
import com.elbenia.sflowtrend.ui.advancedquery.AdvancedQuerySettingsPane;
import com.elbenia.sflowtrend.ui.advancedquery.EditorPanel;
import com.elbenia.sflowtrend.ui.advancedquery.HtmlSettingsPane;
import com.elbenia.sflowtrend.ui.advancedquery.ReportSettingsPane;
import com.elbenia.sflowtrend.ui.advancedquery.ScriptedEditor;
import com.elbenia.sflowtrend.ui.tabstate.ReportsTabState;
import com.elbenia.sflowtrend.ui.tabstate.TabState;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.TreePath;

/**
 * Provides access to the reporting UI.
 */
public class ReportsTab extends JPanel implements AgentView, ItemsListener, RowsListener, NodesListener, NamedListener, ItemSelectable {

    private static final long serialVersion = 1L;

    /**
     * Action commands shared by the toolbar buttons, the new-section popup items and the tree
     * popup menu; ToolbarActionListener and TreePopupMenu dispatch on these exact strings.
     */
    private static final String ADD_FOLDER          = "addFolder";          //$NON-NLS-1$
    private static final String ADD_REPORT          = "addReport";          //$NON-NLS-1$
    private static final String COPY_REPORT         = "copyReport";         //$NON-NLS-1$
    private static final String ADD_SECTION         = "addSection";         //$NON-NLS-1$
    private static final String ADD_SCRIPTED_SECTION = "addScriptedSection"; //$NON-NLS-1$
    private static final String ADD_HTML_SECTION = "addHtmlSection"; //$NON-NLS-1$
    private static final String COPY_SECTION        = "copySection";        //$NON-NLS-1$
    private static final String DELETE              = "delete";             //$NON-NLS-1$

    /**
     * Prefix for the localisation keys of the unsaved-changes dialog; promptUnsavedChanges appends
     * "unsavedChanges" and then ".save", ".discard" or ".cancel" to it.
     */
    private static final String REPORTS_KEY_PREFIX = "reports.";  //$NON-NLS-1$

    private static final String BASIC_TAB_TITLE = Localisation.getText("reports.basic"); //$NON-NLS-1$
    private static final String ADVANCED_TAB_TITLE = Localisation.getText("reports.advanced"); //$NON-NLS-1$
    private static final String SCRIPTED_TAB_TITLE = Localisation.getText("reports.scripted"); //$NON-NLS-1$
    /**
     * Localised name of the top-level folder that receives imported reports; findImportFolder
     * matches folders by this exact text, so a change of language makes a new import folder on the
     * next import.
     */
    private static final String IMPORT_FOLDER_NAME = Localisation.getText("reports.importFolder"); //$NON-NLS-1$

    /**
     * Card names in cardPanel's CardLayout: QUERY_CARD holds the editor tabs, REPORT_CARD the
     * report settings, HTML_CARD the HTML section settings and OTHER_CARD an empty panel for
     * folders, the root and no selection.
     */
    private static final String QUERY_CARD          = "queryCard";          //$NON-NLS-1$
    private static final String REPORT_CARD         = "reportCard";         //$NON-NLS-1$
    private static final String HTML_CARD         = "htmlCard";         //$NON-NLS-1$
    private static final String OTHER_CARD          = "otherCard";          //$NON-NLS-1$

    /**
     * Two progress notes handed to the progress dialog before each report run.
     */
    private static final String[] PROGRESS_MESSAGES = {
            Localisation.getText("reports.progress.query"), //$NON-NLS-1$
            Localisation.getText("reports.progress.dns")}; //$NON-NLS-1$

    private final SFlowTrendUI workspace;
    private final Frame ownerFrame;
    private final LocalClient server;

    // Dialog titles are resolved from Localisation at call time.
    private static String reportsDialogTitle() {
        return Localisation.getText("reports.dialog.title", SFlowTrendUI.getHomeName()); //$NON-NLS-1$
    }
    private static String importDialogTitle() {
        return Localisation.getText("reports.dialog.import.title", SFlowTrendUI.getHomeName()); //$NON-NLS-1$
    }
    private static String exportDialogTitle() {
        return Localisation.getText("reports.dialog.export.title", SFlowTrendUI.getHomeName()); //$NON-NLS-1$
    }
    private static String progressTitle() {
        return Localisation.getText("reports.progress.title", SFlowTrendUI.getHomeName()); //$NON-NLS-1$
    }

    /**
     * Base address for links to report results, built from the server URL in the constructor; it
     * stays null if that URL cannot be formed, and result links are then resolved against null.
     */
    private URL baseUrl = null;

    private ReportTree reportTree;
    private ReportTreeModel reportTreeModel;
    private ReportTreeListener treeListener;

    private JPanel cardPanel;

    private JTabbedPane tabs;

    private ReportSettingsPane reportPanel;
    private HtmlSettingsPane htmlPanel;

    private AbstractReportPanel basicPanel;
    private AdvancedQuerySettingsPane advancedPanel;

    private ScriptedEditor scriptedPanel;

    private JButton newFolderButton;
    private JButton newReportButton;
    private JButton copyReportButton;
    private JButton newSectionButton;
    private JButton copySectionButton;
    private JButton deleteButton;

    private JButton reloadButton;

    private ProgressDialog progressDialog;

    /**
     * Run results for each report, keyed by report id; showSelectedNode reads from it so that
     * switching between reports does not refetch, and it is cleared on reload and trimmed on
     * delete.
     */
    private HashMap<String, Collection<ReportInstance>> resultsCache = new HashMap<String, Collection<ReportInstance>>();

    /**
     * Value passed as the first argument of setTimeRange to the query panels; apply and
     * setHelpTopic update it, and clear and TabChangeListener reuse it.
     */
    private int refreshId;

    /**
     * Set while the tree selection is changed by code, so the tree selection listener neither
     * prompts about unsaved changes nor notifies the workspace.
     */
    private boolean suppressSelection = false;
    /**
     * True while showSelectedNode is loading a node; TabChangeListener reads it to tell a tab
     * switch made by code from one the user clicked.
     */
    private boolean updatingSelection = false;

    /**
     * Tree node whose content is loaded in the editors; null when nothing, or nothing loadable, is
     * selected, and reset to null before reselecting after a reload so the node is loaded afresh.
     */
    private ReportNode currentNode = null;
    /**
     * Query editor tab that currently holds the section being edited, or null when a report, HTML
     * section or folder is shown; ToolbarActionListener and TabChangeListener read it.
     */
    private AbstractReportPanel activePanel = null;

    /**
     * Role of the current user, replaced by onNamedValue; it starts with administrator rights
     * until the first role event arrives.
     */
    private Role userRole = Role.administrator;

    private File lastImportDir;
    private File lastExportDir;

    /**
     * JSON mapper for importing reports from files, with a pretty-printing writer derived from it
     * for exporting them.
     */
    private ObjectMapper jsonReader = com.elbenia.sflowtrend.SFlowTrend.createObjectMapper(Locale.getDefault(), false, true);
    private ObjectWriter jsonWriter = jsonReader.writerWithDefaultPrettyPrinter();

    /**
     * Creates a new {@code ReportsTab}.
     *
     * @param title the name of this tab
     * @param workspace the work environment
     * @param frame owner frame for dialogs
     * @param server the server for report configuration
     */
    @SuppressWarnings("serial")
    public ReportsTab(String title, SFlowTrendUI workspace, Frame frame, LocalClient server) {

        // Lays out the tab as a split pane: tree panel on the left, card panel on the right.
        setLayout(new BorderLayout());
        setOpaque(false);

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        splitPane.setOpaque(false);

        setName(title);
        this.workspace = workspace;
        this.ownerFrame = frame;
        this.server = server;

        // Result links are resolved against the "/sflowtrend/" path on the server address; a
        // malformed address is only reported and leaves baseUrl null.
        try {
            baseUrl = new URL(server.getServerUrl(), "/sflowtrend/"); //$NON-NLS-1$
        } catch (MalformedURLException e) {
            Debugger.reportInternalError("ReportsTab.ReportsTab", e); //$NON-NLS-1$
        }

        ClientAgentController agentModel = server.getAgentModel();
        // Registers this tab with the agent model for data and service events, which arrive
        // through the listener interfaces this class implements.
        agentModel.addDataListener(this);
        agentModel.addServiceListener(this);

        // Set up tree component

        splitPane.setLeftComponent(buildTreePanel());

        // Set up tabs

        cardPanel = new JPanel(new CardLayout());
        cardPanel.setOpaque(false);

        // One listener serves every editor panel; it tells panels apart by the event source, not
        // by which panel it was attached to.
        ActionListener rpl = new ReportActionListener();

        tabs = new StyledTabbedPane();
        tabs.setOpaque(false);

        // The editor tabs are added in the order basic, advanced, scripted; enableTabsUpTo depends
        // on this order, since it enables a section's own tab and all tabs after it.
        basicPanel = new com.elbenia.sflowtrend.ui.reports.advancedquery.BasicQuerySection(server, frame);
        basicPanel.addActionListener(rpl);
        workspace.addStateListener(basicPanel);
        tabs.addTab(BASIC_TAB_TITLE, basicPanel);

        advancedPanel = new AdvancedQuerySettingsPane(server, frame);
        advancedPanel.addActionListener(rpl);
        workspace.addStateListener(advancedPanel);
        tabs.addTab(ADVANCED_TAB_TITLE, advancedPanel);

        scriptedPanel = new ScriptedEditor();
        scriptedPanel.addActionListener(rpl);
        workspace.addStateListener(scriptedPanel);
        tabs.addTab(SCRIPTED_TAB_TITLE, scriptedPanel);

        // Guards the move away from an edited node: a selection change with unsaved edits prompts
        // to save, discard or cancel, and cancel puts the selection back on currentNode.
        reportTree.addTreeSelectionListener(new TreeSelectionListener() {

            // Set while the listener itself puts the selection back, because setSelectionPath
            // calls valueChanged again and would otherwise prompt a second time.
            public boolean selectionGuard = false;

            @Override
            public void valueChanged(TreeSelectionEvent event) {

                // Selection changes made by code, or while the tab is not on screen, are ignored
                // here.
                if (suppressSelection || !isShowing())
                    return;

                if (event.getNewLeadSelectionPath() != null && hasUnsavedChanges() && !selectionGuard) {

                    // if there have been unsaved changes, the selection change will be rejected,
                    // so prompt the user for a decision

                    int result = promptUnsavedChanges();

                    if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
                        // setting the selection will generate a new call here, so set a guard flag
                        selectionGuard = true;
                        reportTree.setSelectionPath(new TreePath(reportTreeModel.getPathToRoot(currentNode)));
                        selectionGuard = false;
                        return;
                    } else if (result == JOptionPane.YES_OPTION) {
                        // The save runs in the background, so the workspace is told about the new
                        // selection before the save completes.
                        saveNodeAndRefresh(currentNode);
                        workspace.show(getSelectedTab());
                    } else {
                        // restore original values
                        EditorPanel panel = panelForNode(currentNode);
                        currentNode.setUserObject(panel.getEditedReport());
                        workspace.show(getSelectedTab());
                    }
                } else {

                    workspace.show(getSelectedTab());
                }

            }

        });

        tabs.addChangeListener(new TabChangeListener());

        // All editor tabs start disabled; enableTabsUpTo enables them once a query section is
        // shown.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.setEnabledAt(i, false);
        }
        // The first tab, the basic panel, is selected after the tabs are added, so activePanel
        // starts as the basic panel.
        activePanel = (AbstractReportPanel)tabs.getSelectedComponent();

        // Set up cards

        cardPanel.add(new JPanel(), OTHER_CARD);

        reportPanel = new ReportSettingsPane(baseUrl);
        reportPanel.addActionListener(rpl);
        // When a stored result is deleted from the report settings panel, the deletion is sent to
        // the server and the result is removed from resultsCache.
        reportPanel.addReportListener(new ItemChangeListener() {
            @Override public void onItemChanged(ItemChangeEvent e) {
                if (e.getChange() == ItemChangeEvent.ChangeType.deleted) {
                    deleteResult(e.getItem());
                }
            }
        });
        workspace.addStateListener(reportPanel);

        cardPanel.add(reportPanel, REPORT_CARD);

        htmlPanel = new HtmlSettingsPane();
        htmlPanel.addActionListener(rpl);
        workspace.addStateListener(htmlPanel);

        cardPanel.add(htmlPanel, HTML_CARD);

        // The tabbed pane itself is the query card, so showing QUERY_CARD shows whichever editor
        // tab is selected.
        cardPanel.add(tabs, QUERY_CARD);

        splitPane.setRightComponent(cardPanel);

        // Set up progress dialog
        progressDialog = new ProgressDialog(
                JOptionPane.getFrameForComponent(this),
                progressTitle(),
                server.getTaskTimer(),
                Localisation.getText("reports.progress.message"), "", 0, 100); //$NON-NLS-1$ //$NON-NLS-2$

        add(splitPane, BorderLayout.CENTER);

        // Help ids and texts need the toolbar buttons and panels built above, so this call comes
        // last.
        applyLabels();
    }

    /**
     * Assigns help ids to the controls and refreshes the panel texts.
     */
    private void applyLabels() {

        final String prefix = "reports"; //$NON-NLS-1$

        OnlineHelp.setHelpId(this, prefix);

        // All toolbar buttons that change the tree share one help topic.
        final String organiseKey = prefix + ".organise"; //$NON-NLS-1$
        OnlineHelp.setHelpId(reloadButton, organiseKey);
        OnlineHelp.setHelpId(newFolderButton, organiseKey);
        OnlineHelp.setHelpId(newReportButton, organiseKey);
        OnlineHelp.setHelpId(newSectionButton, organiseKey);
        OnlineHelp.setHelpId(copyReportButton, organiseKey);
        OnlineHelp.setHelpId(copySectionButton, organiseKey);
        OnlineHelp.setHelpId(deleteButton, organiseKey);

        final String editPrefix = "reports.edit."; //$NON-NLS-1$

        // the main panels - tabs set up in constructor
        reportPanel.refreshTexts();

        basicPanel.refreshTexts();
        advancedPanel.refreshTexts();

        // custom panels
        htmlPanel.refreshTexts();
    }

    /**
     * Creates the tree model and tree, with the model's listener attached before the tree is
     * built, then the toolbar above the tree and the tree's popup menu; the reportTree field is
     * set here and read by the constructor after this returns.
     */
    private JPanel buildTreePanel() {

        reportTreeModel = new ReportTreeModel(server);
        reportTreeModel.setOwner(this);

        treeListener = new ReportTreeListener();
        reportTreeModel.addTreeModelListener(treeListener);

        reportTree = new ReportTree(reportTreeModel);
        reportTree.setOwner(this);

        JScrollPane treeScroller = new JScrollPane(reportTree);

        JToolBar treeToolBar = new JToolBar();
        treeToolBar.setRollover(true);
        treeToolBar.setFloatable(false);
        treeToolBar.setOpaque(false);
        treeToolBar.setBorderPainted(false);

        reloadButton = new IconButton(Localisation.getText("reports.reload"),
                Localisation.getText("reports.tooltip.reload"), Icons.navRefreshBlue, null);
        // The reload button asks before throwing away unsaved edits, because it passes true.
        reloadButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                reloadReports(true);
            }
        });
        treeToolBar.add(reloadButton);

        ToolbarActionListener al = new ToolbarActionListener();
        newFolderButton = new IconButton(Localisation.getText("reports.newFolder"),
                Localisation.getText("reports.tooltip.newFolder"), Icons.folderNew, Icons.folderNewGrey);
        newFolderButton.setActionCommand(ADD_FOLDER);
        newFolderButton.addActionListener(al);
        treeToolBar.add(newFolderButton);

        newReportButton = new IconButton(Localisation.getText("reports.newReport"),
                Localisation.getText("reports.tooltip.newReport"), Icons.documentNew, Icons.documentNewGrey);
        newReportButton.setActionCommand(ADD_REPORT);
        newReportButton.addActionListener(al);
        treeToolBar.add(newReportButton);

        copyReportButton = new IconButton(Localisation.getText("reports.copyReport"),
                Localisation.getText("reports.tooltip.copyReport"), Icons.documentDuplicate, Icons.documentDuplicateGrey);
        copyReportButton.setActionCommand(COPY_REPORT);
        copyReportButton.addActionListener(al);
        // Copy starts disabled and updateButtonStates below sets the real state for the empty
        // selection.
        copyReportButton.setEnabled(false);
        treeToolBar.add(copyReportButton);

        // New sections come from a popup with three items, one per section kind; each item sends
        // its own action command to the toolbar listener.
        JPopupMenu newSectionMenu = new JPopupMenu();
        JMenuItem item = new JMenuItem(Localisation.getText("reports.add.query"));
        item.setActionCommand(ADD_SECTION);
        item.addActionListener(al);
        newSectionMenu.add(item);

        item = new JMenuItem(Localisation.getText("reports.add.scriptedQuery"));
        item.setActionCommand(ADD_SCRIPTED_SECTION);
        item.addActionListener(al);
        newSectionMenu.add(item);

        item = new JMenuItem(Localisation.getText("reports.add.html"));
        item.setActionCommand(ADD_HTML_SECTION);
        item.addActionListener(al);
        newSectionMenu.add(item);

        newSectionButton = new PopupMenuButton(Localisation.getText("reports.newSection"),
                Localisation.getText("reports.tooltip.newSection"), Icons.chartDocumentNew, Icons.chartDocumentNewGrey, newSectionMenu);
        treeToolBar.add(newSectionButton);

        copySectionButton = new IconButton(Localisation.getText("reports.copySection"),
                Localisation.getText("reports.tooltip.copySection"), Icons.chartDocumentDuplicate, Icons.chartDocumentDuplicateGrey);
        copySectionButton.setActionCommand(COPY_SECTION);
        copySectionButton.addActionListener(al);
        treeToolBar.add(copySectionButton);

        deleteButton = new IconButton(Localisation.getText("reports.delete"),
                Localisation.getText("reports.tooltip.delete"), Icons.deleteLarge, null);
        deleteButton.setActionCommand(DELETE);
        deleteButton.addActionListener(al);
        treeToolBar.add(deleteButton);

        treeToolBar.add(Box.createHorizontalGlue());

        // Sets the initial button states for the current (normally empty) selection and role.
        updateButtonStates(reportTree.getSelectionPath());

        JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.setOpaque(false);
        treePanel.add(treeToolBar, BorderLayout.PAGE_START);
        treePanel.add(treeScroller, BorderLayout.CENTER);

        // Add a popup menu
        final TreePopupMenu popup = new TreePopupMenu();

        // The popup trigger is tested on press, release and click, since Swing platforms differ in
        // which mouse event reports it.
        reportTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                popup.showPopupIfTriggered(me);
            }

            @Override
            public void mouseReleased(MouseEvent me) {
                popup.showPopupIfTriggered(me);
            }

            @Override
            public void mouseClicked(MouseEvent me) {
                popup.showPopupIfTriggered(me);
            }
        });

        return treePanel;
    }

    /**
     * Chooses the editor tab for a query section by testing BasicQuerySection, then
     * AdvancedQuerySection; every other ScriptedQuerySection goes to the scripted editor.
     */
    private AbstractReportPanel panelForSection(ScriptedQuerySection section) {

        AbstractReportPanel result = null;

        if (section instanceof BasicQuerySection) {
            result = basicPanel;
        } else if (section instanceof AdvancedQuerySection) {
            result = advancedPanel;
        } else {
            result = scriptedPanel;
        }

        return result;
    }

    /**
     * Returns the editor for a node's content: the report panel for a report, the HTML panel for
     * an HTML section, a query tab for a query section, and null for folders, the root or a null
     * node.
     */
    private EditorPanel<?> panelForNode(ReportNode node) {

        if (node == null)
            return null;

        Named r = node.getContent();

        if (r instanceof Report) {
            return reportPanel;
        } else if (r instanceof ReportHtmlSection) {
            return htmlPanel;
        } else if (r instanceof ScriptedQuerySection) {
            return panelForSection((ScriptedQuerySection)r);
        } else {
            return null;
        }
    }

    /**
     * Disables the tabs before the section's own tab and enables it and every tab after it; for
     * example an advanced section (tab 1 of 0 to 2) disables basic and enables advanced and
     * scripted. If the panel is not in the tabbed pane nothing changes.
     */
    private void enableTabsUpTo(ScriptedQuerySection section) {

        AbstractReportPanel panel = panelForSection(section);
        int tab = tabs.indexOfComponent(panel);

        if (tab != -1) {
            for (int i = 0; i < tab; i++) {
                tabs.setEnabledAt(i, false);
            }
            for (int i = tab; i < tabs.getTabCount(); i++) {
                tabs.setEnabledAt(i, true);
            }
        }
    }

    @Override
    public Object[] getSelectedObjects() {

        // Returns the content of every selected node, or null when nothing is selected; the array
        // has one entry per selected path, and the root gives a null entry.
        TreePath[] paths = reportTree.getSelectionPaths();
        if (paths == null)
            return null;

        Named[] sel = new Named[paths.length];
        for (int i = 0; i < paths.length; i++) {
            sel[i] = ((ReportNode)paths[i].getLastPathComponent()).getContent();
        }

        return sel;
    }

    @Override
    public void addItemListener(ItemListener l) {
        listenerList.add(ItemListener.class, l);
    }

    @Override
    public void removeItemListener(ItemListener l) {
        listenerList.remove(ItemListener.class, l);
    }

    /**
     * Notifies item listeners that a report or section was selected or deselected; a null report
     * sends nothing.
     */
    private void fireSelectionEvent(Named report, boolean select) {

        if (report == null)
            return;

        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        ItemEvent e = null;
        // The listener list stores class and listener in pairs, so the loop steps back two at a
        // time and reads the listener at i + 1; the event is built once and only if an item
        // listener exists.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ItemListener.class) {
                // Lazily create the event:
                if (e == null)
                    e = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, report,
                            select ? ItemEvent.SELECTED : ItemEvent.DESELECTED);
                ((ItemListener)listeners[i + 1]).itemStateChanged(e);
            }
        }
    }


    @Override
    public void apply(ServerInfo info) {
        // The database duration is stored and sent with the server time to both query panels so
        // their time ranges follow the server.
        refreshId = info.getDatabaseDuration();
        Date lastDataTime = info.getServerTime();
        basicPanel.setTimeRange(refreshId, lastDataTime);
        advancedPanel.setTimeRange(refreshId, lastDataTime);
    }

    @Override
    public void setHelpTopic(IntPair idArg) {
        // The first value of the pair replaces refreshId and the pair is passed on to both query
        // panels.
        refreshId = idArg.getFirst();
        basicPanel.adjustTimeRange(idArg);
        advancedPanel.adjustTimeRange(idArg);
    }

    /**
     * Brings the tab in line with a state request: selects the target report or section if it
     * exists, refreshes the status bar, loads the selection, and returns the resulting state.
     */
    private ReportsTabState refreshAfterUpdate(TabState tabState) {

        Named prevSel = currentNode == null ? null : currentNode.getContent();

        if (tabState != null && tabState.getTarget() instanceof ReportKey) {
            ReportNode newSelNode = findNode((ReportKey)tabState.getTarget());
            if (newSelNode != null) {
                // Selecting under suppressSelection skips the unsaved-changes prompt and the
                // workspace notification; showSelectedNode below does the loading.
                suppressSelection = true;
                reportTree.setSelectionPath(new TreePath(newSelNode.getPath()));
                suppressSelection = false;
            }
        }

        refresh();
        showSelectedNode();

        // Item events go out only when the selected content changes: with no earlier selection a
        // select is sent for the new one; otherwise a deselect for the old one is followed by a
        // select for the new one, if there is one.
        if (prevSel == null) {
            if (currentNode != null) {
                fireSelectionEvent(currentNode.getContent(), true);
            }
        } else {
            if (currentNode == null || !prevSel.equals(currentNode.getContent())) {
                fireSelectionEvent(prevSel, false);
                if (currentNode != null) {
                    fireSelectionEvent(currentNode.getContent(), true);
                }
            }
        }

        return getSelectedTab();
    }

    @Override
    public ReportsTabState getTab(SFlowTrendUI.TabId id, TabState tabState) {

        return refreshAfterUpdate(tabState);
    }

    @Override
    public void clear() {
        // Only query panels on screen get a new time range ending at the server's last data time;
        // hidden ones pick it up in TabChangeListener when shown.
        if (basicPanel.isShowing()) {
            basicPanel.setTimeRange(refreshId, server.getLastDataTime());
        }
        if (advancedPanel.isShowing()) {
            advancedPanel.setTimeRange(refreshId, server.getLastDataTime());
        }
    }

    @Override
    public void getPlaceholder() {
    }

    /**
     * Sets the toolbar buttons from the selection: without the editReport permission all six are
     * off; at the root or with no selection only new folder and new report are on; a report allows
     * copy report, new section and delete; a section allows new section, copy section and delete;
     * a folder allows new folder, new report and delete.
     */
    private void updateButtonStates(TreePath selPath) {

        if (!userRole.hasPermission(Permission.editReport)) {
            newFolderButton.setEnabled(false);
            newReportButton.setEnabled(false);
            copyReportButton.setEnabled(false);
            newSectionButton.setEnabled(false);
            copySectionButton.setEnabled(false);
            deleteButton.setEnabled(false);
        } else {
            if (selPath == null || selPath.getLastPathComponent() == reportTreeModel.getRoot()) {
                newFolderButton.setEnabled(true);
                newReportButton.setEnabled(true);
                copyReportButton.setEnabled(false);
                newSectionButton.setEnabled(false);
                copySectionButton.setEnabled(false);
                deleteButton.setEnabled(false);
            } else {
                Named r = ((ReportNode)selPath.getLastPathComponent()).getContent();
                if (r instanceof Report) {
                    newFolderButton.setEnabled(false);
                    newReportButton.setEnabled(false);
                    copyReportButton.setEnabled(true);
                    newSectionButton.setEnabled(true);
                    copySectionButton.setEnabled(false);
                    deleteButton.setEnabled(true);
                } else if (r instanceof ReportSection) {
                    newFolderButton.setEnabled(false);
                    newReportButton.setEnabled(false);
                    copyReportButton.setEnabled(false);
                    newSectionButton.setEnabled(true);
                    copySectionButton.setEnabled(true);
                    deleteButton.setEnabled(true);
                } else {
                    newFolderButton.setEnabled(true);
                    newReportButton.setEnabled(true);
                    copyReportButton.setEnabled(false);
                    newSectionButton.setEnabled(false);
                    copySectionButton.setEnabled(false);
                    deleteButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Asks whether to save, discard or cancel unsaved edits and returns a JOptionPane answer:
     * YES_OPTION to save, NO_OPTION to discard, CANCEL_OPTION or CLOSED_OPTION to stay.
     */
    private int promptUnsavedChanges() {

        final String prefix = REPORTS_KEY_PREFIX + "unsavedChanges"; //$NON-NLS-1$

        String promptKey = "reports.unsavedChanges"; //$NON-NLS-1$

        String prompt = Localisation.getText(promptKey);
        Boolean canSave = userRole.hasPermission(Permission.editReport);
        int optionType = JOptionPane.YES_NO_OPTION;

        // Without edit rights the save button is left out, giving two options instead of three.
        String[] options = new String[!canSave ? 2 : 3];
        int i = 0;
        if (canSave) {
            optionType = JOptionPane.YES_NO_CANCEL_OPTION;
            options[i++] = Localisation.getText(prefix + ".save"); //$NON-NLS-1$
        }
        options[i++] = Localisation.getText(prefix + ".discard"); //$NON-NLS-1$

        // Cancel is the last option and the default button.
        String cancelOption = options[i] = Localisation.getText(prefix + ".cancel"); //$NON-NLS-1$

        // showOptionDialog returns the index of the chosen button, so with three options save,
        // discard and cancel give 0, 1 and 2, which are YES_OPTION, NO_OPTION and CANCEL_OPTION.
        int result = JOptionPane.showOptionDialog(ownerFrame, prompt, reportsDialogTitle(),
                    optionType, JOptionPane.WARNING_MESSAGE, null, options, cancelOption);

        // without the save option, map the answers onto discard and cancel
        if (!canSave) {
            if (result == JOptionPane.YES_OPTION) {
                result = JOptionPane.NO_OPTION;
            } else if (result == JOptionPane.NO_OPTION) {
                result = JOptionPane.CANCEL_OPTION;
            }
        }

        return result;

    }

    /**
     * Reports whether the editor for currentNode holds changes; false when there is no current
     * node or it has no editor, such as a folder.
     */
    private boolean hasUnsavedChanges() {

        boolean unsavedChanges = false;

        EditorPanel panel = panelForNode(currentNode);
        if (panel != null)
            unsavedChanges = panel.isModified();

        return unsavedChanges;
    }

    /**
     * Loads the selected node into the right editor and card, updates the buttons and records
     * currentNode; selecting the node already loaded only updates the buttons.
     */
    private void showSelectedNode() {

        updatingSelection = true;

        TreePath selPath = reportTree.getSelectionPath();

        updateButtonStates(selPath);

        if (selPath == null) {

            // With no selection the empty card is shown; activePanel keeps its value here.
            currentNode = null;
            ((CardLayout)cardPanel.getLayout()).show(cardPanel, OTHER_CARD);

            updatingSelection = false;

        } else {

            ReportNode newNode = (ReportNode)selPath.getLastPathComponent();

            if (currentNode == newNode) {
                updatingSelection = false;
                return;
            }

            currentNode = newNode;

            Named r = currentNode.getContent();
            if (r instanceof Report) {
                activePanel = null;

                // A report gets the report settings card, then its results: from the cache if
                // present, otherwise fetched in the background by loadResults.
                reportPanel.load(currentNode, null);
                ((CardLayout)cardPanel.getLayout()).show(cardPanel, REPORT_CARD);

                updatingSelection = false;

                Collection<ReportInstance> results = resultsCache.get(((Report)r).getId());
                if (results == null) {
                    loadResults(newNode);
                } else {
                    reportPanel.setResults(((Report)r).getName(), results);
                }

            } else {

                String card;
                if (r instanceof ScriptedQuerySection) {

                    card = QUERY_CARD;

                    ScriptedQuerySection section = (ScriptedQuerySection)r;
                    // If the section's tab is already selected, selecting it again fires no change
                    // event, so the panel is loaded here; otherwise selecting the tab fires
                    // TabChangeListener, which loads the node while updatingSelection is still
                    // true.
                    Component prevTab = tabs.getSelectedComponent();
                    AbstractReportPanel panel = panelForSection(section);
                    enableTabsUpTo(section);

                    ((CardLayout)cardPanel.getLayout()).show(cardPanel, card);

                    if (panel != null && panel == prevTab) {
                        panel.load(currentNode, null);
                        activePanel = panel;
                    } else {
                        tabs.setSelectedComponent(panel);
                    }

                } else if (r instanceof ReportHtmlSection) {
                    card = HTML_CARD;
                    htmlPanel.load(currentNode, null);
                } else {
                    activePanel = null;
                    card = OTHER_CARD;
                }

                ((CardLayout)cardPanel.getLayout()).show(cardPanel, card);

                updatingSelection = false;

            }
        }
    }

    /*
     * Finds the node with the specified key: the named section of the report,
     * or the report itself if no section with that name exists.
     */
    private ReportNode findNode(ReportKey key) {

        String rid = key.getId();
        if (rid == null)
            return null;

        String sid = key.getName();

        ReportNode result = null;

        Enumeration en = ((ReportNode)reportTreeModel.getRoot()).breadthFirstEnumeration();
        while (en.hasMoreElements() && result == null) {
            ReportNode node = (ReportNode)en.nextElement();
            Named content = node.getContent();
            if (content instanceof Report && ((Report)content).getId().equals(rid)) {
                if (((Report)content).getName().equals(sid)) {
                    result = node;
                } else {
                    int count = node.getChildCount();
                    for (int j = 0; j < count; j++) {
                        if (((ReportNode)node.getChildAt(j)).getContent().getName().equals(sid)) {
                            result = (ReportNode)node.getChildAt(j);
                            break;
                        }
                    }
                    if (result == null) {
                        result = node;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public SFlowTrendUI.TabId getColumnSpec() {
        return ReportsTabState.reportsKind;
    }

    @Override
    public ReportsTabState getSelectedTab() {

        ReportKey key;

        TreePath selPath = reportTree.getSelectionPath();

        if (selPath == null || selPath.getPathCount() == 0) {
            key = new ReportKey(null, null);
        } else {
            ReportNode selNode = (ReportNode)selPath.getLastPathComponent();
            Named r = selNode.getContent();
            // The root (no content) is the folder of all reports.
            if (r == null || r instanceof FolderItem) {
                key = new ReportKey(null, null);
            } else {
                Report report;
                if (r instanceof Report) {
                    report = (Report)r;
                } else {
                    // A selected node that is neither a report nor a folder is a section, and its
                    // parent holds the report.
                    report = (Report)((ReportNode)selNode.getParent()).getContent();
                }
                key = new ReportKey(report.getId(), r.getName());
            }
        }

        return new ReportsTabState(key);
    }

    @Override
    public ArrayList<Pair<String, String>> getTabLabels(TabState tabState) {

        // A null state or one of another kind gives null instead of labels.
        if (tabState == null || ! (tabState instanceof ReportsTabState)) {
            return null;
        }

        ArrayList<Pair<String, String>> result = new ArrayList<Pair<String, String>>();

        ReportKey rKey = ((ReportsTabState)tabState).getReport();
        ReportNode node = findNode(rKey);
        // When the node is gone the label falls back to "id:name" from the key, for example
        // "r1:Traffic"; otherwise it is the node's path in the tree.
        String reportPath = node == null ? ""+rKey.getId() + ':' + rKey.getName() //$NON-NLS-1$
                             : ReportTreeModel.pathOf(node);

        result.add(new Pair<String, String>("tab.state.reports.report", reportPath)); //$NON-NLS-1$

        return result;
    }

    @Override
    public boolean getSortIndex() {

        boolean simpleReport = false;

        TreePath selPath = reportTree.getSelectionPath();

        if (selPath != null && selPath.getPathCount() != 0) {
            ReportNode selNode = (ReportNode)selPath.getLastPathComponent();

            Named r = selNode.getContent();

            simpleReport = r != null && ! (r instanceof FolderItem);
        }

        return simpleReport;
    }

    @Override
    public boolean isSelected(TabState target) {
        // Accepts any ReportsTabState, and any other state whose target is a ReportKey.
        if (target == null)
            return false;

        if (target instanceof ReportsTabState) {
            return true;
        }

        return target.getTarget() instanceof ReportKey;
    }

    @Override
    public void refresh() {

        // Refreshing this tab updates the counter view in the main window's status bar.
        BookmarkDetails.updateCounterView(
                server.getMainWindow().getStatusBar(),
                server, true);
    }

    @Override
    public int getTabCount() {
        return -1;
    }

    /**
     * Returns false only if the user cancels or closes the unsaved-changes dialog; choosing save
     * starts an asynchronous save and returns true without waiting for it.
     */
    public boolean confirmDiscard() {

        boolean confirm = true;

        // our first check - does the current node need saving?

        boolean unsavedChanges = hasUnsavedChanges();

        if (unsavedChanges) {

            int result = promptUnsavedChanges();

            if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
                confirm = false;
            } else {
                if (result == JOptionPane.YES_OPTION) {
                    saveNodeAndRefresh(currentNode);
                }
            }
        }

        return confirm;
    }

    @Override
    public void onItemsChanged(ItemsEvent event) {
        if (isShowing())
            refresh();
    }

    @Override
    public void onRows(RowsEvent event) {
        if (isShowing())
            refresh();
    }

    @Override
    public void onNamedValue(NamedEvent event) {

        // The role from the event replaces userRole; buttons, in-place renaming and dragging then
        // follow its editReport permission.
        userRole = event.getValue();
        updateButtonStates(reportTree.getSelectionPath());

        boolean canEdit = userRole.hasPermission(Permission.editReport);
        reportTree.setEditable(canEdit);
        reportTree.setDragEnabled(canEdit);
    }

    @Override
    public void onNodes(NodesEvent event) {
        runUpdates(event.getNodes());
    }

    /**
     * Runs the given server actions one after another on a background thread, calling isEnabled on
     * each as the action itself and stopping at the first that returns false; a failure shows a
     * warning and then reloads the library without prompting. An empty list counts as success.
     */
    private void runUpdates(final ArrayList<Enableable> nodes) {

        workspace.setBusy(true);

        new SwingWorker<Boolean, Object>() {

            @Override
            public Boolean doInBackground() {

                Boolean success = true;

                // run the updates in order, stopping at the first failure
                for (Iterator<Enableable> it = nodes.iterator(); success && it.hasNext(); ) {

                    Enableable node = it.next();

                    success = node.isEnabled();
                }

                return success;
            }

            @Override
            public void done() {

                // The busy state is cleared before the result is examined, so it is also cleared
                // if get throws.
                workspace.setBusy(false);

                try {
                    Boolean success = get();
                    if ( ! success) {
                        showUpdateFailure();
                    }
                } catch (Exception e) {
                    Debugger.reportInternalError("ReportsTab.runUpdates().SwingWorker.done()", e); //$NON-NLS-1$
                }
            }
        }.execute();
    }

    private void showUpdateFailure() {

        JOptionPane.showMessageDialog(ownerFrame,
                Localisation.getText("reports.serverUpdateFailed"), reportsDialogTitle(), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$

        // After a failed update the local tree may not match the server, so the library is
        // reloaded without asking about edits.
        reloadReports(false);
    }

    /**
     * Reloads the report library from the server.
     * @param responseExpected whether to prompt the user before discarding unsaved changes
     */
    public void reloadReports(boolean responseExpected) {

        if ( ! server.isConnected())
            return;

        // An in-place rename is abandoned, not committed, before the tree is replaced.
        if (reportTree.isEditing()) {
            reportTree.cancelEditing();
        }

        boolean unsavedChanges = false;

        if (responseExpected && hasUnsavedChanges()) {

            int result = promptUnsavedChanges();

            if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
                return;
            } else {
                // Only a save answer keeps unsavedChanges true; discard reloads without saving, so
                // the edits are lost when the tree is replaced.
                unsavedChanges = (result == JOptionPane.YES_OPTION);
            }
        }

        // The node to save is captured now, because the tree is replaced once the reload finishes.
        final ReportNode selectedNode = unsavedChanges && reportTree.getSelectionPath() != null
                ? (ReportNode)reportTree.getSelectionPath().getLastPathComponent()
                        : null;

        new SwingWorker<Boolean, Object>() {

            Collection<Report> result = null;

            @Override
            protected Boolean doInBackground() {

                Boolean success = true;

                try {

                    if (selectedNode != null) {
                        // The save runs before fetching so the reloaded library includes it; if
                        // the save fails nothing is fetched and result stays null.
                        Enableable saveAction = reportTreeModel.createSaveAction(selectedNode);
                        if (!saveAction.isEnabled()) {
                            return false;
                        }
                    }

                    result = server.getReports();

                } catch (ConnectionException e) {
                    server.handleConnectionException("ReportsTab.loadReports", e); //$NON-NLS-1$
                    success = false;
                }

                return success;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (Exception e) {
                    Debugger.reportInternalError("ReportsTab.loadReports", e); //$NON-NLS-1$
                }

                // A failed fetch leaves the tree as it was.
                if (result == null) {
                    return;
                }

                // The selection is captured as a key before the model is replaced, so the same
                // report or section can be found again in the new tree.
                ReportsTabState refs = getSelectedTab();

                suppressSelection = true;

                // Cached results are dropped because the reports may have changed on the server.
                resultsCache.clear();
                // While the listener's loading flag is false it ignores node events, so setReports
                // does not queue a refresh per node; setting the flag back to true refreshes the
                // whole tree once.
                treeListener.setLoading(false);
                reportTreeModel.setReports(result);
                treeListener.setLoading(true);
                suppressSelection = false;

                // Clearing currentNode makes showSelectedNode treat the reselected node as new and
                // load it from the fresh tree.
                currentNode = null;
                ReportNode refNode = findNode(refs.getReport());
                TreePath refPath = refNode == null
                        ? new TreePath(reportTreeModel.getRoot())
                        : new TreePath(refNode.getPath());
                // This selection runs through the tree selection listener with suppressSelection
                // off; currentNode is null, so no prompt appears and the workspace is told of the
                // selection.
                reportTree.setSelectionPath(refPath);
            }
        }.execute();
    }

    /**
     * Fetches stored results for a report node in the background, caches them by report id and
     * loads them into the report panel; nodes that are not reports are ignored.
     */
    private void loadResults(final ReportNode node) {

        if (! reportTreeModel.isReport(node))
            return;

        workspace.setBusy(true);

        final Report report = (Report)node.getContent();

        new SwingWorker<Boolean, Object>() {

            Collection<ReportInstance> results = null;

            @Override
            protected Boolean doInBackground() {

                Boolean success = true;

                try {

                    results = server.getReportResults(report.getId());

                } catch (ConnectionException e) {
                    // On a connection failure results stay null, nothing is cached, and the panel
                    // is given null; selecting the report again tries the fetch again.
                    results = null;
                    server.handleConnectionException("ReportsTab.getReportResults", e); //$NON-NLS-1$
                }

                return success;
            }

            @Override
            protected void done() {

                if (results != null) {
                    resultsCache.put(report.getId(), results);
                }

                reportPanel.load(node, null);
                reportPanel.setResults(report.getName(), results);

                workspace.setBusy(false);
            }
        }.execute();
    }

    /**
     * Deletes one stored run result on the server in the background and removes it from the cached
     * results of its report, if that report has any cached.
     */
    private void deleteResult(final ReportInstance link) {

        workspace.setBusy(true);

        new SwingWorker<Boolean, Object>() {

            @Override
            protected Boolean doInBackground() {

                Boolean success = true;

                try {

                    server.deleteReportResults(link.getReportId(), link.getTimestamp());

                } catch (ConnectionException e) {
                    server.handleConnectionException("ReportsTab.deleteReportResult", e); //$NON-NLS-1$
                    success = false;
                }

                return success;
            }

            @Override
            protected void done() {
                Collection<ReportInstance> cached = resultsCache.get(link.getReportId());
                if (cached != null) {
                    cached.remove(link);
                }
                workspace.setBusy(false);
            }
        }.execute();
    }

    /**
     * Creates a folder under parent: it picks a name unique among parent's children, creates a
     * server entry with no name, the folder path and no description, and wraps the returned Report
     * as a FolderItem.
     */
    private void createFolderIn(final ReportNode parent) {

        workspace.setBusy(true);

        final String name = reportTreeModel.uniqueName(Localisation.getText("reports.newFolder"), parent); //$NON-NLS-1$

        new SwingWorker<Report, Object>() {

            @Override
            protected Report doInBackground() {

                Report resource = null;
                try {

                    // The server path is the parent's path plus "/" plus the new folder name; for
                    // example a folder named "New folder" under "/Sales" gives "/Sales/New
                    // folder".
                    String path = ReportTreeModel.toPathString(parent.getPath()) + '/' + name;

                    resource = server.createReport(null, path, null);

                } catch (ConnectionException e) {
                    server.handleConnectionException("ReportsTab.createReportIn", e); //$NON-NLS-1$
                }

                return resource;
            }

            @Override
            protected void done() {

                Report result = null;

                try {
                    result = get();
                } catch (Exception e) {
                    Debugger.reportInternalError("ReportsTab.createFolderIn().SwingWorker.done()", e); //$NON-NLS-1$
                }

                if (result != null) {
                    // add the folder node
                    FolderItem folder = new FolderItem(result);
                    ReportNode node = new ReportNode(folder);
                    // The new folder is added as the last child of parent, then scrolled into view
                    // and put into name editing.
                    reportTreeModel.insertNodeInto(node, parent, parent.getChildCount());

                    // make the folder visible, start editing its name
                    TreePath editPath = new TreePath(node.getPath());
                    reportTree.scrollPathToVisible(editPath);
                    reportTree.startEditingAtPath(editPath);
                }

                workspace.setBusy(false);
            }
        }.execute();
    }

    /**
     * Creates a report with a unique name in parent, gives it one default basic query section,
     * selects and expands it, starts editing its name and saves it.
     */
    private void createReportIn(final ReportNode parent) {

        workspace.setBusy(true);

        final String name = reportTreeModel.uniqueName(Localisation.getText("reports.newReport"), parent); //$NON-NLS-1$

        new SwingWorker<Report, Object>() {

            @Override
            protected Report doInBackground() {

                Report result = null;
                try {
                    result = server.createReport(name, ReportTreeModel.toPathString(parent.getPath()), ""); //$NON-NLS-1$

                } catch (ConnectionException e) {
                    server.handleConnectionException("ReportsTab.createReportIn", e); //$NON-NLS-1$
                }

                return result;
            }

            @Override
            protected void done() {

                try {
                    Report result = get();

                    if (result != null) {
                        // first, add a report
                        ReportNode node = new ReportNode(result);
                        reportTreeModel.insertNodeInto(node, parent, parent.getChildCount());

                        // then a query section
                        BasicQuerySection section = com.elbenia.sflowtrend.ui.reports.advancedquery.BasicQuerySection.createDefaultQuery(reportTreeModel.uniqueName(Localisation.getText("reports.section"), node), Options.getInstance().isResolveIpAddr()); //$NON-NLS-1$
                        result.addSection(section);
                        ReportNode sectionNode = new ReportNode(section, false);
                        reportTreeModel.insertNodeInto(sectionNode, node, node.getChildCount());

                        // select and expand the report, start editing report name
                        TreePath editPath = new TreePath(node.getPath());
                        reportTree.expandPath(editPath);
                        reportTree.setSelectionPath(editPath);
                        reportTree.startEditingAtPath(editPath);

                        // The save covers the section added here, since sections are attached to
                        // the report only on the client.
                        saveNodeAndRefresh(node);
                    }
                } catch (Exception e) {
                    Debugger.reportInternalError("ReportsTab.createReportIn().SwingWorker.done()", e); //$NON-NLS-1$
                }

                workspace.setBusy(false);
            }
        }.execute();
    }

    /**
     * Creates a copy of a report beside the original, under the same parent, with a localised
     * "copy" name made unique there and the original's description.
     */
    private void copyReportIn(final ReportNode original) {

        workspace.setBusy(true);

        final ReportNode parent = (ReportNode)original.getParent();

        final Report originalReport = (Report)original.getContent();
        final String name = reportTreeModel.uniqueName(Localisation.getText("reports.copy", originalReport.getName()), parent); //$NON-NLS-1$

        new SwingWorker<Report, Object>() {

            @Override
            protected Report doInBackground() {

                Report result = null;
                try {
                    result = server.createReport(name, ReportTreeModel.toPathString(parent.getPath()), originalReport.getDescription());

                } catch (ConnectionException e) {
                    server.handleConnectionException("ReportsTab.createReportIn", e); //$NON-NLS-1$
                }

                return result;
            }

            @Override
            protected void done() {

                try {
                    Report result = get();

                    if (result != null) {
                        // first, add a report
                        ReportNode node = new ReportNode(result);
                        reportTreeModel.insertNodeInto(node, parent, parent.getChildCount());

                        // then, copy child nodes
                        for (ReportSection section : originalReport.getSections()) {
                            ReportSection copy = section.copy();
                            result.addSection(copy);
                            reportTreeModel.insertNodeInto(new ReportNode(copy, false), node, node.getChildCount());
                        }

                        // expand the report, start editing report name
                        TreePath editPath = new TreePath(node.getPath());
                        // The copy is expanded and its name put into editing, but the selection
                        // stays where it was.
                        reportTree.expandPath(editPath);
                        reportTree.startEditingAtPath(editPath);

                        // save changes
                        saveNodeAndRefresh(node);
                    }
                } catch (Exception e) {
                    Debugger.reportInternalError("ReportsTab.copyReport().SwingWorker.done()", e); //$NON-NLS-1$
                }

                workspace.setBusy(false);
            }
        }.execute();
    }

    /**
     * Shows a JSON file dialog: for export it preselects the suggested file and shows a save
     * dialog, for import it opens in the given directory and shows an open dialog. Returns null if
     * the user does not approve.
     */
    private File chooseFile(File exportFile, boolean isExport) {

        File outputFile = null;
        JFileChooser fc = new JFileChooser();
        String title;
        if (isExport) {
            title = exportDialogTitle();
            fc.setSelectedFile(exportFile);
        } else {
            title = importDialogTitle();
            fc.setCurrentDirectory(exportFile);
        }

        fc.setFileFilter(new FileNameExtensionFilter(Localisation.getText("reports.jsonFile"), "json")); //$NON-NLS-1$ //$NON-NLS-2$
        fc.setDialogTitle(title);
        int result = isExport ? fc.showSaveDialog(ownerFrame) : fc.showOpenDialog(ownerFrame);
        if (result == JFileChooser.APPROVE_OPTION) {
            outputFile = fc.getSelectedFile();
        }

        return outputFile;
    }

    public void importReport() {

        // The chosen file's directory is remembered for the next import; on the first import
        // lastImportDir is null and the chooser opens in its default directory.
        File inputFile = chooseFile(lastImportDir, false);
        if (inputFile != null) {
            lastImportDir = inputFile.getParentFile();
            try {

                // The JSON must map onto a Report; the report is added to the existing import
                // folder, or a new one when none exists.
                Report report = jsonReader.readValue(inputFile, Report.class);
                importReportInto(findImportFolder(), report);

            } catch (tools.jackson.core.exc.JacksonIOException fnfe) {
                JOptionPane.showMessageDialog(ownerFrame,
                        Localisation.getText("exception.nofile", inputFile), //$NON-NLS-1$
                        importDialogTitle(), JOptionPane.ERROR_MESSAGE);
            } catch (SecurityException se) {
                JOptionPane.showMessageDialog(ownerFrame,
                        Localisation.getText("exception.fileopen", inputFile, se.getLocalizedMessage()), //$NON-NLS-1$
                        importDialogTitle(), JOptionPane.ERROR_MESSAGE);
            } catch (tools.jackson.core.JacksonException je) {
                JOptionPane.showMessageDialog(ownerFrame,
                        Localisation.getText("reports.import.illegalJSON", inputFile, je.getLocalizedMessage()), //$NON-NLS-1$
                        importDialogTitle(), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Looks for the import folder among the root's direct children only: the first folder whose
     * name equals IMPORT_FOLDER_NAME, or null if none.
     */
    private ReportNode findImportFolder() {

        ReportNode result = null;

        ReportNode root = (ReportNode)reportTreeModel.getRoot();
        int count = root.getChildCount();

        for (int i = 0; i < count && result == null; i++) {
            ReportNode folder = (ReportNode)root.getChildAt(i);
            if (folder.getContent() instanceof FolderItem) {
                if (IMPORT_FOLDER_NAME.equals(folder.getContent().getName())) {
                    result = folder;
                }
            }
        }

        return result;
    }

    /**
     * Imports a parsed report: it creates the import folder on the server if folderNode is null,
     * creates the report there, adds copies of the parsed sections, selects the new report and
     * saves it.
     */
    private void importReportInto(final ReportNode folderNode, final Report report) {

        workspace.setBusy(true);

        // The name is made unique within an existing import folder; a folder about to be created
        // is empty, so the report's own name is kept.
        final String name = folderNode == null
                ? report.getName()
                : reportTreeModel.uniqueName(report.getName(), folderNode);

        final ReportNode root = (ReportNode)reportTreeModel.getRoot();

        new SwingWorker<Report, Object>() {

            FolderItem importedFolder;

            @Override
            protected Report doInBackground() {

                Report result = null;

                // With no import folder the path is the root path plus "/" plus the folder name;
                // otherwise it is the existing folder's path.
                String path = folderNode == null
                        ? ReportTreeModel.toPathString(root.getPath()) + '/' + IMPORT_FOLDER_NAME
                        : ReportTreeModel.pathOf(folderNode);

                try {

                    if (folderNode == null) {
                        Report folderReport = server.createReport(null, path, null);
                        if (folderReport != null) {
                            importedFolder = new FolderItem(folderReport);
                        }
                    } else {
                        // An existing folder node already holds its FolderItem, so no server call
                        // is needed for it.
                        importedFolder = (FolderItem)folderNode.getContent();
                    }

                    result = server.createReport(name, path, report.getDescription());

                } catch (ConnectionException e) {
                    server.handleConnectionException("ReportsTab.importReportInto", e); //$NON-NLS-1$
                }

                return result;
            }

            @Override
            protected void done() {

                try {
                    Report result = get();

                    // Nothing is added to the tree unless both the report and the folder exist.
                    if (result != null && importedFolder != null) {

                        ReportNode folder = folderNode;
                        if (folder == null) {
                            // add a node for the newly created import folder
                            folder = new ReportNode(importedFolder);
                            // A newly created import folder becomes the last child of the root.
                            reportTreeModel.insertNodeInto(folder, root, root.getChildCount());
                        }

                        // first, add a report
                        ReportNode node = new ReportNode(result);
                        reportTreeModel.insertNodeInto(node, folder, folder.getChildCount());

                        // then, copy child nodes
                        for (ReportSection section : report.getSections()) {
                            ReportSection copy = section.copy();
                            result.addSection(copy);
                            reportTreeModel.insertNodeInto(new ReportNode(copy, false), node, node.getChildCount());
                        }

                        // expand and select the imported report
                        TreePath editPath = new TreePath(node.getPath());
                        reportTree.expandPath(editPath);
                        reportTree.setSelectionPath(editPath);

                        // save changes
                        saveNodeAndRefresh(node);
                    }
                } catch (Exception e) {
                    Debugger.reportInternalError("ReportsTab.importReportInto().SwingWorker.done()", e); //$NON-NLS-1$
                }

                workspace.setBusy(false);
            }
        }.execute();
    }

    /**
     * Writes the selected report to a JSON file the user picks; it does nothing unless a report
     * node is selected.
     */
    public void exportReport() {

        ReportNode node = reportTree.getSelectedNode();
        if (node != null && node.getContent() instanceof Report) {

            Report report = (Report)node.getContent();

            // The suggested file is the report's name plus ".json" in the last export directory;
            // for example "Daily" suggests "Daily.json".
            File outputFile = chooseFile(new File(lastExportDir, report.getName() + ".json"), true); //$NON-NLS-1$

            if (outputFile != null) {
                lastExportDir = outputFile.getParentFile();
                try {

                    JsonFileWriter.writeJsonFile(outputFile, jsonWriter, report);

                } catch (IOException ie) {

                    JOptionPane.showMessageDialog(ownerFrame,
                            Localisation.getText("reports.export.error", ie.getLocalizedMessage()), //$NON-NLS-1$
                            exportDialogTitle(), JOptionPane.ERROR_MESSAGE);

                }
            }
        }
    }

    /**
     * Deletes the node at selPath and everything below it: it commits any rename, refuses the
     * root, drops cached results of the deleted reports, moves the selection to the parent and
     * runs the delete actions in the background.
     */
    private void deleteNodes(final TreePath selPath) {

        if (selPath == null)
            return;

        if (reportTree.isEditing()) {
            reportTree.stopEditing();
        }

        ReportNode parent = (ReportNode)selPath.getLastPathComponent();

        if (parent == null || parent == reportTreeModel.getRoot())
            return;

        // collect the ids of all reports below the node, so their cached results can be dropped
        ArrayList<String> delIds = new ArrayList<String>();

        // Walks breadth first from the node itself, so a report node that is being deleted
        // directly has its own id collected too.
        Enumeration en = parent.breadthFirstEnumeration();
        while (en.hasMoreElements()) {
            ReportNode node = (ReportNode)en.nextElement();
            if (reportTreeModel.isReport(node)) {
                delIds.add(((Report)node.getContent()).getId());
            }
        }

        // The delete actions are built before the selection moves to the parent, while the tree
        // still contains the nodes.
        ArrayList<Enableable> actions = reportTreeModel.createDeleteActions(parent);

        reportTree.setSelectionPath(selPath.getParentPath());
        for (String id : delIds) {
            resultsCache.remove(id);
        }
        runUpdates(actions);
    }

    /**
     * Saves one node through runUpdates, so a failed save shows the warning and reloads the
     * library.
     */
    private void saveNodeAndRefresh(final ReportNode node) {

        Enableable save = reportTreeModel.createSaveAction(node);

        ArrayList<Enableable> actions = new ArrayList<Enableable>(1);
        actions.add(save);
        runUpdates(actions);
    }

    /**
     * Each run gets a random ticket, the server connection and the shared progress dialog, which
     * lets onCancel stop that run.
     */
    private ClientQueryController newRunHandle() {
        UUID ticket = UUID.randomUUID();
        return new ClientQueryController(server, ticket, progressDialog);
    }

    /*
     * Listener for reporting toolbar buttons
     */
    private class ToolbarActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent ae) {

            String action = ae.getActionCommand();

            // unsaved edits are discarded after confirmation before the tree is changed
            if (!DELETE.equals(action)) {
                boolean unapplied = false;
                EditorPanel<?> panel = null;
                if (activePanel != null) {
                    panel = activePanel;
                    unapplied = activePanel.isModified();
                } else {
                    panel = reportPanel;
                    unapplied = reportPanel.isModified();
                }
                if (unapplied) {
                    int result = JOptionPane.showConfirmDialog(
                            ownerFrame, Localisation.getText("reports.add.noSave"), //$NON-NLS-1$
                            reportsDialogTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                    if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
                        return;
                    }
                    panel.triggerRevert();
                }
            }


            TreePath selPath = reportTree.getSelectionPath();

            if (ADD_FOLDER.equals(action)) {

                ReportNode parent = selPath == null ? (ReportNode)reportTreeModel.getRoot() : (ReportNode)selPath.getLastPathComponent();

                createFolderIn(parent);

            } else if (ADD_REPORT.equals(action)) {

                ReportNode parent = selPath == null ? (ReportNode)reportTreeModel.getRoot() : (ReportNode)selPath.getLastPathComponent();

                createReportIn(parent);

            } else if (COPY_REPORT.equals(action)) {

                // Copy report is enabled only when a report is selected, so selPath and its report
                // node are present here.
                ReportNode node = (ReportNode)selPath.getLastPathComponent();

                copyReportIn(node);

            } else if (ADD_SECTION.equals(action) || ADD_SCRIPTED_SECTION.equals(action)
                    || ADD_HTML_SECTION.equals(action) || COPY_SECTION.equals(action)) {

                // If a section is selected, it becomes the one to copy and the new section goes
                // into its parent report.
                ReportNode reportNode = (ReportNode)selPath.getLastPathComponent();
                ReportSection existing = null;
                if (reportNode.getContent() instanceof ReportSection) {
                    existing = (ReportSection)reportNode.getContent();
                    reportNode = (ReportNode)reportNode.getParent();
                }

                // A copied section is named from the localised "copy" text with the source name,
                // other new sections from the localised section name; uniqueName then makes it
                // distinct among the report's sections.
                String sectionName = COPY_SECTION == action && existing != null
                        ? Localisation.getText("reports.copy", existing.getName()) //$NON-NLS-1$
                        : Localisation.getText("reports.section"); //$NON-NLS-1$
                sectionName = reportTreeModel.uniqueName(sectionName, reportNode);

                ReportSection section = null;

                if (ADD_SECTION.equals(action)) {
                    // add a query section
                    section = com.elbenia.sflowtrend.ui.reports.advancedquery.BasicQuerySection.createDefaultQuery(sectionName, Options.getInstance().isResolveIpAddr());
                } else if (ADD_SCRIPTED_SECTION.equals(action)) {
                    section = ScriptedEditor.createDefaultSection(sectionName);
                } else if (ADD_HTML_SECTION.equals(action)) {
                    section = new ReportHtmlSection(sectionName, ""); //$NON-NLS-1$
                } else if (COPY_SECTION.equals(action) && existing != null) {
                    section = existing.copy();
                    section.setName(sectionName);
                }

                // The section is added to both the Report and the tree only when the target node
                // holds a report, then its name is put into editing and the report is saved.
                if (section != null && reportNode.getContent() instanceof Report) {
                    Report report = (Report)reportNode.getContent();

                    report.addSection(section);
                    ReportNode sectionNode = new ReportNode(section, false);
                    reportTreeModel.insertNodeInto(sectionNode, reportNode, reportNode.getChildCount());

                    // start editing the section name
                    TreePath editPath = new TreePath(sectionNode.getPath());
                    reportTree.startEditingAtPath(editPath);

                    saveNodeAndRefresh(sectionNode);
                }

            } else if (DELETE.equals(action)) {

                boolean result = true;

                Query query = Query.deleteReport;
                ReportNode node = (ReportNode)selPath.getLastPathComponent();

                // The confirmation dialog appears only for a node that is not empty and while the
                // delete warning is enabled; ticking its box turns the warning off for later
                // deletes.
                if (! reportTreeModel.isEmpty(node) && Options.getInstance().isWarningEnabled(query)) {
                    ConfirmDialog dialog = new ConfirmDialog(ownerFrame, reportsDialogTitle(), query, node.getContent().getName());
                    dialog.setVisible(true);
                    if (dialog.isChecked()) {
                        Options.getInstance().setWarningEnabled(query, false);
                    }
                    result = dialog.isConfirmed();
                }
                if (result)
                    deleteNodes(selPath);
            }
        }
    }

    /**
     * Handles commands sent by the editor panels; the source panel supplies the node being edited
     * and its edited copy.
     */
    private class ReportActionListener implements ActionListener {

        private static final String CHANGE = "change"; //$NON-NLS-1$
        private static final String REVERT = "revert"; //$NON-NLS-1$
        private static final String SAVE = "save"; //$NON-NLS-1$
        private static final String RUN = "run"; //$NON-NLS-1$
        private static final String RUN_AND_SAVE = "runAndSave"; //$NON-NLS-1$
        private static final String RELOAD_RESULTS = "reloadResults"; //$NON-NLS-1$


        @Override
        @SuppressWarnings("hiding")
        public void actionPerformed(ActionEvent ae) {

            String action = ae.getActionCommand();

            Object panel =  ae.getSource();

            if (panel instanceof EditorPanel) {

                Object item = ((EditorPanel)panel).getEditedReport();
                ReportNode node = ((EditorPanel)panel).getSettingsNode();
                Named r = node.getContent();

                // Change commits any tree rename; for query sections both change and revert reset
                // the enabled tabs, using the node's content for change and the panel's edited
                // copy for revert.
                if (CHANGE == action || REVERT == action) {
                    if (CHANGE == action) {
                        reportTree.stopEditing();
                    }
                    if (item instanceof ScriptedQuerySection) {
                        ScriptedQuerySection section;
                        if (CHANGE == action) {
                            section = (ScriptedQuerySection)r;
                        } else {
                            section = (ScriptedQuerySection)item;
                        }
                        enableTabsUpTo(section);
                    }
                } else if (SAVE == action) {
                    saveNodeAndRefresh(node);
                } else if (RUN == action || RUN_AND_SAVE == action) {
                    Report report = null;
                    if (r instanceof Report) {
                        report = (Report)r;
                    } else if (r instanceof ReportSection) {
                        report = (Report)((ReportNode)node.getParent()).getContent();
                    }
                    if (report != null) {
                        runReport(report, RUN_AND_SAVE == action);
                    }
                } else if (RELOAD_RESULTS == action) {
                    loadResults(node);
                }

            }
        }


        /**
         * Runs a report on the server in the background with the progress dialog, then opens a
         * result dialog with a link to the output; with reload the stored results are fetched too
         * and the cache and report panel are updated.
         */
        private void runReport(final Report report, final boolean reload) {

            workspace.setBusy(true);

            // The shared progress dialog is reset and given the run notes and title before each
            // run, so nothing from an earlier run remains.
            progressDialog.reset();
            progressDialog.setNotes(PROGRESS_MESSAGES);
            progressDialog.updateProgress(0, 0);
            progressDialog.setTitle(progressTitle());

            final ClientQueryController query = newRunHandle();

            // The dialog appears after a delay; its cancel ends the query through the run's
            // controller and shows a cancelling message until the run finishes.
            progressDialog.showDelayed(new ProgressDialog.Callback() {
                @Override
                public void onCancel() {
                    if (progressDialog != null) {
                        query.terminateQuery();
                        progressDialog.setMessage(Localisation.getText("reports.progress.cancelling")); //$NON-NLS-1$
                    }
                }
            });

            new SwingWorker<ReportInstance, Object>() {

                private Collection<ReportInstance> results;

                @Override
                protected ReportInstance doInBackground() {

                    ReportInstance uri = null;

                    try {
                        // The run and, with reload, the results fetch happen on this thread; a
                        // connection error ends the run with null, so done only hides the dialog
                        // and clears the busy state.
                        uri = server.runReport(report, query, reload);
                        if (reload) {
                            results = server.getReportResults(report.getId());
                        }
                    } catch (ConnectionException e) {
                        server.handleConnectionException("ReportActionListener.runReport", e); //$NON-NLS-1$
                        return null;
                    }

                    return uri;
                }

                @Override
                protected void done() {

                    ReportInstance uri = null;
                    try {
                        uri = get();
                    } catch (Exception e) {
                        Debugger.reportInternalError("ReportsTab.runReport().SwingWorker.done()", e); //$NON-NLS-1$
                    }

                    if (uri != null) {

                        URL reportUrl = null;
                        try {
                            // The returned URI is resolved against baseUrl; for a relative URI
                            // such as "results/r1/1.html" it gives a link under "/sflowtrend/" on
                            // the server.
                            reportUrl = new URL(baseUrl, uri.getUri().toString());
                        } catch (MalformedURLException mue) {
                            Debugger.reportInternalError("ReportsTab.runReport().SwingWorker.done()", mue); //$NON-NLS-1$
                        }

                        ReportResultDialog dlg = new ReportResultDialog(ownerFrame,
                                report.getName(), "reports.", //$NON-NLS-1$
                                reportUrl, uri.getFormattedTime());

                        if (reload) {
                            resultsCache.put(report.getId(), results);
                            // The report panel is updated only if it is on screen and shows the
                            // same report id as the run.
                            if (reportPanel.isShowing() && reportPanel.getEditedReport().getId().equals(report.getId())) {
                                reportPanel.setResults(report.getName(), results);
                            }
                        }

                        // The progress dialog is hidden and the busy state cleared before the
                        // result dialog is shown.
                        progressDialog.setVisible(false);
                        workspace.setBusy(false);
                        dlg.setVisible(true);
                    } else {
                        progressDialog.setVisible(false);
                        workspace.setBusy(false);
                    }
                }

            }.execute();
        }
    }

    /**
     * Loads the current node into the newly selected query tab and gives it the current time
     * range; a switch the user clicks carries the previous panel's edited settings over, while a
     * switch made by showSelectedNode loads the stored section.
     */
    private class TabChangeListener implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent e) {
            // Before any node is loaded there is nothing to put in the tab.
            if (currentNode == null)
                return;

            Component tab = tabs.getSelectedComponent();
            if (tab instanceof AbstractReportPanel) {
                AbstractReportPanel panel = (AbstractReportPanel)tab;
                ScriptedQuerySection report = null;
                if ( ! updatingSelection && activePanel != null) {
                    // keep current settings if tab has been clicked
                    report = activePanel.getEditedReport();
                }
                panel.load(currentNode, report);
                panel.setTimeRange(refreshId, server.getLastDataTime());
                activePanel = panel;

            } else {
                activePanel = null;
            }
        }
    }

    /**
     * Tree popup with rename and delete; it acts on the row under the mouse, not on the tree
     * selection.
     */
    private class TreePopupMenu extends JPopupMenu implements ActionListener {

        private static final long serialVersion = 1L;

        private static final String RENAME_ACTION = "rename"; //$NON-NLS-1$

        /**
         * Path under the mouse when the popup opened; null when the items are disabled, so
         * actionPerformed ignores them, and cleared after each action.
         */
        private TreePath pathForMenu = null;

        TreePopupMenu() {

            JMenuItem menuItem = new JMenuItem(Localisation.getText("reports.rename")); //$NON-NLS-1$
            menuItem.setActionCommand(RENAME_ACTION);
            menuItem.addActionListener(this);
            add(menuItem);

            menuItem = new JMenuItem(Localisation.getText("reports.delete")); //$NON-NLS-1$
            menuItem.setActionCommand(DELETE);
            menuItem.addActionListener(this);
            add(menuItem);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (pathForMenu == null)
                return;

            String action = e.getActionCommand();
            // Rename starts in-place editing of the node; delete removes it without the
            // confirmation dialog used by the toolbar.
            if (action.equals(RENAME_ACTION)) {
                reportTree.startEditingAtPath(pathForMenu);
            } else if (action.equals(DELETE)) {
                deleteNodes(pathForMenu);
            }
            pathForMenu = null;
        }

        void showPopupIfTriggered(MouseEvent me) {
            if (me.isPopupTrigger()) {
                // A click outside any row shows no popup and clears the stored path.
                int selRow = reportTree.getRowForLocation(me.getX(), me.getY());
                if (selRow != -1) {
                    pathForMenu = reportTree.getPathForRow(selRow);
                    boolean enabled = true;
                    // Without edit rights, or on the root, the menu still appears but every item
                    // is disabled.
                    if (!userRole.hasPermission(Permission.editReport)) {
                        enabled = false;
                    } else {
                        enabled = pathForMenu.getLastPathComponent() != reportTree.getModel().getRoot();
                    }
                    if (!enabled) {
                        pathForMenu = null;
                    }
                    @SuppressWarnings("hiding")
                    MenuElement[] subElements = getSubElements();
                    for (MenuElement e : subElements) {
                        e.getComponent().setEnabled(enabled);
                    }

                    show(me.getComponent(), me.getX(), me.getY());
                } else {
                    pathForMenu = null;
                }
            }
        }
    }

    /*
     * Refreshes the affected part of the tree when nodes are changed or inserted,
     * keeping the expansion, selection and editing state.
     */
    private class ReportTreeListener implements TreeModelListener {

        private boolean loading = false;

        public void setLoading(boolean value) {
            boolean prevValue = loading;
            loading = value;

            if (! prevValue && value) {
                refreshTree((ReportNode)reportTreeModel.getRoot(), true);
            }
        }

        @SuppressWarnings("hiding")
        private void refreshTree(final ReportNode node, final boolean expand) {

            // The refresh is deferred to the event queue so it runs after the current model change
            // has finished notifying listeners.
            SwingUtilities.invokeLater(new Runnable() {

                @SuppressWarnings("unchecked")
                @Override
                public void run() {

                    // Expansion, selection and any node being renamed are captured before the
                    // refresh and restored afterwards; suppressSelection stops the restore from
                    // looking like a user selection.
                    ArrayList<ReportNode> expanded = reportTree.getExpandedNodes();
                    ReportNode selNode = reportTree.getSelectedNode();
                    TreePath editPath = reportTree.getEditingPath();

                    suppressSelection = true;

                    reportTreeModel.refreshNode(node, expand);
                    reportTree.restoreState(expanded, selNode);

                    suppressSelection = false;

                    if (editPath != null) {
                        // The editing path is rebuilt from the node's current path, since
                        // refreshing may have made the old TreePath stale.
                        TreePath restoredPath = new TreePath(((ReportNode)editPath.getLastPathComponent()).getPath());
                        reportTree.startEditingAtPath(restoredPath);
                    }
                }
            });
        }

        private void onNodeChanged(TreeModelEvent e) {
            // Changed and inserted events refresh the subtree at the event's parent path, without
            // expanding it.
            refreshTree((ReportNode)e.getTreePath().getLastPathComponent(), false);
        }

        @Override
        public void treeNodesChanged(TreeModelEvent e) {
            if (loading)
                onNodeChanged(e);
        }

        @Override
        public void treeNodesInserted(TreeModelEvent e) {
            if (loading)
                onNodeChanged(e);
        }

        @Override
        public void treeNodesRemoved(TreeModelEvent e) {
        }

        @Override
        public void treeStructureChanged(TreeModelEvent e) {
        }

    }
}
