/*
 * Edits two JDBC connection settings side by side, a temporary import database on the left and the
 * financial warehouse database on the right, and offers two actions on them. The constructor
 * builds both config panels. initDPSection binds them to the section model. activate and
 * deactivate attach and detach one shared listener on the two action links. "Manage dimensions"
 * validates both configs, opens both connections behind a wait dialog and checks that the
 * warehouse has dimensions. It then passes configs and open connections to the dimension dialog.
 * "Create tables" validates, asks for confirmation and runs CreateDatabaseTask in a process-logger
 * dialog.
 */
package com.calnolio.summa.client.etl.fsa;

import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.connections.jdbc.JDBCConnection;
import com.calnolio.lisa.connections.jdbc.JDBCConnectionFactory;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.panelwidgets.PanelJDBCConfigPanel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.ValidationException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitBuilder;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerTask;
import com.calnolio.lisa.widgets.processlogger.ui.ProcessLoggerDialogCreator;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.lisa.widgets.selectionsearch.DefaultSearchResult;
import com.calnolio.lisa.widgets.selectionsearch.SearchAndSingleSelectDialogCreator;
import com.calnolio.lisa.widgets.splitpane.LNSplitPane;
import com.calnolio.lisa.widgets.splitpane.LeftRightSplitPane;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.search.FullTextSearchEngine;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.JDBCConnectionNodeServletAccessUtil;
import com.calnolio.summa.shared.communication.servlet.imdb.ConnectionNodeServlet;
import com.calnolio.summa.shared.etl.fsa.FWHConstants;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseDatabaseBridge;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseDimensionDialogCreator;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.ScrollPaneConstants;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;

import org.jetbrains.annotations.Nullable;

class FWHDatabaseTab extends DPSectionTab {

    /**
     * Assigned only in initDPSection; the action listener and openConnections dereference it, so
     * they rely on initDPSection having run first.
     */
    private DPSectionModel sectionModel;
    /**
     * Its connection is index 1 in the array built by openConnections.
     */
    private PanelJDBCConfigPanel temporaryConfigPanel;
    /**
     * Its connection is index 0 in the array built by openConnections.
     */
    private PanelJDBCConfigPanel fwhConfigPanel;

    private final LNHyperlink createTablesLink = new LNHyperlink(UIText.DE("Tabellen erzeugen"));
    private final LNHyperlink manageDimensionsLink = new LNHyperlink(UIText.DE("Dimensionen verwalten"));
    /**
     * One listener serves both links and tells them apart by comparing the event source by
     * identity.
     */
    private ActionListener actionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == manageDimensionsLink) {
                // open connections
                JDBCConnection[] connections = openConnections();
                // A null array means validation or config lookup failed and an error dialog was
                // already shown. A null first entry means opening failed inside the wait task,
                // which nulls both entries.
                if (connections == null || connections[0] == null) {
                    return;
                }

                // On success the open connections are handed to the dimension dialog together with
                // their configs, warehouse first and temporary second.
                try {
                    // check the completeness of the financial warehouse tables
                    if (FinancialWarehouseDatabaseBridge.getDimensions(connections[0]).isEmpty()) {
                        connections[0].close();
                        connections[1].close();
                        LNOptionPane.showErrorMessage(sectionModel.getContext().getUiContainer(), UIText.DE("Dimensionen verwalten"), UIText.DE("Das CalnoLio.Financial Warehouse ist unvollst\u00e4ndig. Bitte erstellen Sie die Tabellen neu!"));
                        return;
                    }
                } catch (SQLException ex) {
                    // A SQL failure while reading dimensions also closes both connections before
                    // reporting the error.
                    connections[0].close();
                    connections[1].close();
                    LNExceptionDialogCreator
                        .newDialog(sectionModel.getContext())
                        .withTitle(UIText.DE("Fehler beim Verbinden mit dem Calnolio.Financial Warehouse"))
                        .withMessage(LNException.getMessageDataFrom(ex))
                        .withThrowable(ex)
                        .show();
                    return;
                }
                // open dialog with connections
                FinancialWarehouseDimensionDialogCreator.showDialog(
                    sectionModel.getContext().getUiContainer(),
                    sectionModel.getContext(),
                    fwhConfigPanel.getConfig(),
                    connections[0],
                    temporaryConfigPanel.getConfig(),
                    connections[1]
                );
            } else if (e.getSource() == createTablesLink) {
                // validate settings
                try {
                    // The warehouse config is checked before the temporary one; the first invalid
                    // config stops the action before any confirmation is asked.
                    fwhConfigPanel.getConfig().validate();
                    temporaryConfigPanel.getConfig().validate();
                } catch (ValidationException ex) {
                    LNExceptionDialogCreator
                        .newDialog(sectionModel.getContext())
                        .withTitle(UIText.DE("Tabellen erzeugen"))
                        .withMessage(LNException.getMessageDataFrom(ex))
                        .withThrowable(ex)
                        .show();
                    return;
                }

                // confirmation dialog
                if (!LNOptionPane.showYesNoDialog(
                    sectionModel.getContext().getUiContainer(),
                    UIText.DE("Tabellen erzeugen"),
                    UITextBlock.DE("Mit dieser Aktion werden alle notwendigen Tabellen im CalnoLio.Financial Warehouse sowie in der temporären Datenbank für neue Importe erzeugt.\n" +
                        "Zusätzlich werden Beispieldaten erzeugt, die Sie für Testzwecke verwenden können.\n" +
                        "Sofern die Tabellen bereits vorhanden sind, werden diese sowie deren Inhalt während dieser Aktion gelöscht.\n" +
                        "Möchten Sie alle notwendigen Tabellen wirklich jetzt erzeugen?")
                )) {
                    // Declining the confirmation leaves both databases untouched.
                    return;
                }

                // Both configs are resolved through the connection-node lookup before the task
                // object exists, so a ServerAccessException from either lookup means no process
                // dialog is started. The 20 becomes the task's sampleRowCount.
                try {
                    // create database from configuration
                    ProcessLoggerDialogCreator.startAndShow(
                        FWHDatabaseTab.this,
                        sectionModel.getContext(),
                        UIText.DE("Tabellen erzeugen"),
                        new CreateDatabaseTask(
                            JDBCConnectionNodeServletAccessUtil.checkAndReadConnectionNodeJDBCDatabaseConfig(fwhConfigPanel.getConfig()),
                            JDBCConnectionNodeServletAccessUtil.checkAndReadConnectionNodeJDBCDatabaseConfig(temporaryConfigPanel.getConfig()),
                            20
                        ),
                        "INFO.LN_FWH",
                        false,
                        UIText.DE("Tabellen erzeugen")
                    );
                } catch (ServerAccessException ex) {
                    // Only lookup failures reach this handler; SQL errors during table creation
                    // are logged by the task itself.
                    LNExceptionDialogCreator
                        .newDialog(sectionModel.getContext())
                        .withTitle(UIText.DE("Tabellen erzeugen"))
                        .withMessage(LNException.getMessageDataFrom(ex))
                        .withThrowable(ex)
                        .show();

                }
            }
        }
    };

    FWHDatabaseTab(UIContext context) {
        super(UIText.DE("Datenbanken"), true);
        // configuration panels
        Supplier<DefaultSearchResult> connectionSingleSelect = () -> SearchAndSingleSelectDialogCreator.showDialog(context, new FullTextSearchEngine(context), UIText.DE("Verbindung"), true).getResult();
        // A ServerAccessException is swallowed and turned into null, so the panels receive null
        // for a name whose navigation point cannot be read.
        Function<String, NavigationPoint> navigationPointCreator = name -> {
            try {
                return ServletAccess
                    .get(ConnectionNodeServlet.class)
                    .readJDBCNavigationPoint(name);
            } catch (ServerAccessException e) {
                return null;
            }
        };
        // Both panels share the same connection-selection dialog supplier and navigation-point
        // lookup.
        temporaryConfigPanel = new PanelJDBCConfigPanel(context, connectionSingleSelect, navigationPointCreator);
        fwhConfigPanel = new PanelJDBCConfigPanel(context, connectionSingleSelect, navigationPointCreator);
    }

    @Override
    public boolean shouldSetUsable(Usable thing, boolean usable) {
        // The two links report true whatever state is requested; every other component is left to
        // the superclass decision.
        if (thing == manageDimensionsLink || thing == createTablesLink) {
            return true;
        }
        return super.shouldSetUsable(thing, usable);
    }

    @Override
    protected void initDPSection(DPSection dpSection) {
        sectionModel = dpSection.getDPSectionModel();
        // The distinct keys "temporaryLNFWH" and "LNFWH" keep the two configs apart in the section
        // model.
        temporaryConfigPanel.setModelAndKeyAndContext(sectionModel, "temporaryLNFWH", sectionModel.getContext());
        fwhConfigPanel.setModelAndKeyAndContext(sectionModel, "LNFWH", sectionModel.getContext());
    }

    @Override
    protected void activate() {
        temporaryConfigPanel.activate();
        fwhConfigPanel.activate();
        // Listeners are added here and removed in deactivate. Keeping the two paired leaves each
        // link with a single registration; an extra add would make one click run the action twice.
        manageDimensionsLink.addActionListener(actionListener);
        createTablesLink.addActionListener(actionListener);

    }

    @Override
    protected void deactivate() {
        // Undoes activate: listeners come off first, then both panels are deactivated.
        manageDimensionsLink.removeActionListener(actionListener);
        createTablesLink.removeActionListener(actionListener);
        temporaryConfigPanel.deactivate();
        fwhConfigPanel.deactivate();
    }

    @Override
    protected void initUI() {
        // The divider starts halfway, giving both config panels equal width.
        LeftRightSplitPane mainSplitPane = new LeftRightSplitPane(LNSplitPane.InitialDividerLocation.HALF);

        // temporary database config
        FormPanel leftPanel = new FormPanel(FWHConstants.NAME_FWH_TEMP, true);
        leftPanel.add(0, 0, LNScrollPane.create(
            temporaryConfigPanel,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        ), FormAlignment.HORIZONTAL_FILL);
        // Lets the single column take any spare width so the scroll pane fills the panel.
        leftPanel.addColToFillIfSpaceAvailable(0);
        // Keeps the panel at least 200 pixels wide while keeping its computed minimum height.
        leftPanel.setMinimumSize(new Dimension(200, leftPanel.getMinimumSize().height));
        mainSplitPane.setLeftComponent(leftPanel);

        // fwh database config
        FormPanel rightPanel = new FormPanel(Text.safeValueOf("CalnoLio.Financial Warehouse"), true);
        rightPanel.add(0, 0, LNScrollPane.create(
            fwhConfigPanel,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        ), FormAlignment.HORIZONTAL_FILL);
        rightPanel.addColToFillIfSpaceAvailable(0);
        // Same 200-pixel minimum width as the left panel.
        rightPanel.setMinimumSize(new Dimension(200, rightPanel.getMinimumSize().height));
        mainSplitPane.setRightComponent(rightPanel);

        // actions panel
        FormPanel actionsPanel = new FormPanel(UIText.DE("Aktionen"), true);
        actionsPanel.add(0, 0, createTablesLink);
        actionsPanel.add(0, 1, manageDimensionsLink);
        actionsPanel.addColToFillIfSpaceAvailable(0);

        // add panels to main panel
        getContentPanelLayout().add(0, 0, mainSplitPane, FormLayout.BOTH_FILL);
        // The actions row sits below the split pane in the content layout.
        getContentPanelLayout().add(0, 1, actionsPanel, FormLayout.BOTH_FILL);
        getContentPanelLayout().addColumnToFillIfSpaceAvailable(0);
        // Spare vertical space goes to the actions row.
        getContentPanelLayout().addRowToFillIfSpaceAvailable(actionsPanel);
        getContentPanelLayout().setRowToCrunchIfNecessary(mainSplitPane, 50);
    }

    /**
     * Returns null after showing an error if validation or config lookup fails. Otherwise it
     * returns a two-element array with the warehouse connection at index 0 and the temporary one
     * at index 1. If opening fails, both entries are null.
     */
    @Nullable
    private JDBCConnection[] openConnections() {
        try {
            // The same validation order as the create-tables action: warehouse first, then
            // temporary.
            fwhConfigPanel.getConfig().validate();
            temporaryConfigPanel.getConfig().validate();
        } catch (ValidationException e) {
            LNExceptionDialogCreator
                .newDialog(sectionModel.getContext())
                .withTitle(UIText.DE("Dimensionen verwalten"))
                .withMessage(LNException.getMessageDataFrom(e))
                .withThrowable(e)
                .show();
            return null;
        }

        // create connections and open them
        JDBCConnection[] connections = new JDBCConnection[2];

        try {
            // Connection objects are only created here; they are opened later inside the wait
            // task.
            connections[0] = JDBCConnectionFactory.createConnection(JDBCConnectionNodeServletAccessUtil.checkAndReadConnectionNodeJDBCDatabaseConfig(fwhConfigPanel.getConfig()));
            connections[1] = JDBCConnectionFactory.createConnection(JDBCConnectionNodeServletAccessUtil.checkAndReadConnectionNodeJDBCDatabaseConfig(temporaryConfigPanel.getConfig()));
        } catch (ServerAccessException ex) {
            LNExceptionDialogCreator
                .newDialog(sectionModel.getContext())
                .withTitle(UIText.DE("Dimensionen verwalten"))
                .withMessage(LNException.getMessageDataFrom(ex))
                .withThrowable(ex)
                .show();
            return null;
        }

        // The lambda writes into the captured array, so its failure outcome (both entries set to
        // null) is what the returned array carries.
        Runnable task = () -> {
            try {
                // open connections
                connections[0].open();
                // If the warehouse connection fails to open, the temporary one is never opened,
                // but the handler below still closes both.
                connections[1].open();
            } catch (java.sql.SQLException ex) { // open() reports failures as SQLException
                // Both are closed whether or not each one opened. They are then nulled so the
                // caller's first-entry null check detects the failure.
                connections[0].close();
                connections[1].close();
                connections[0] = null;
                connections[1] = null;
                LNExceptionDialogCreator
                    .newDialog(sectionModel.getContext())
                    .withTitle(UIText.DE("Fehler beim Verbinden mit dem Calnolio.Financial Warehouse"))
                    .withMessage(LNException.getMessageDataFrom(ex))
                    .withThrowable(ex)
                    .show();
            }
        };

        // The open step runs as the wait dialog's task with a generic "please wait" message.
        new PleaseWaitBuilder().setUiContext(sectionModel.getContext()).setMessage(UIText.DE("Bitte warten ...")).setTask(task).buildAndShow();

        return connections;
    }

    private static SarahAccessBridge getSarahAccessBridge() {
        // The bridge singleton is fetched inside doPrivileged; the current user's name is read
        // from it for each table-creation step.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    /**
     * Task creating the tables within a temporary and the FWH database, and logging the process.
     */
    private static class CreateDatabaseTask extends ProcessLoggerTask {

        /**
         * Target of the first creation step, run with the temporary flag false.
         */
        private final JDBCDatabaseConfig fwhConfig;
        /**
         * Target of the second creation step, run with the temporary flag true.
         */
        private final JDBCDatabaseConfig temporaryConfig;
        /**
         * Passed unchanged to both creation steps; the create-tables action sets it to 20.
         */
        private final int sampleRowCount;

        private CreateDatabaseTask(JDBCDatabaseConfig fwhConfig, JDBCDatabaseConfig temporaryConfig, int sampleRowCount) {
            this.fwhConfig = fwhConfig;
            this.temporaryConfig = temporaryConfig;
            this.sampleRowCount = sampleRowCount;
        }

        @Override
        public void execute() throws UserAbortedException {
            try {
                // create the tables in the main FWH database
                new FinancialWarehouseDatabaseBridge.CreateDatabaseAction(getSarahAccessBridge().getUser().getName(), fwhConfig, false, sampleRowCount).execute(logProcess(TextBlock.safeValueOf("CalnoLio.Financial Warehouse")));
                // and create the separate temp tables
                new FinancialWarehouseDatabaseBridge.CreateDatabaseAction(getSarahAccessBridge().getUser().getName(), temporaryConfig, true, sampleRowCount).execute(logProcess(FWHConstants.NAME_FWH_TEMP));
            } catch (SQLException e) {
                // A SQLException from either step is logged rather than thrown. If the warehouse
                // step fails, the temporary step is skipped because both share this one try block.
                logError(e);
            }
        }
    }
}
