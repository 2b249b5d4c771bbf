/*
 * Builds the actions of a tools menu: report dialogs and exports, web client shortcuts, bulk
 * license maintenance and controls for recalculating dependent journal entries. Each action
 * gathers input in a dialog, calls a server servlet through ServletAccess and shows the result, or
 * an error through ServerAccessUIUtil or an exception dialog. The shared exportReport helper has
 * the server build a spreadsheet report, downloads it to a local file and may open it in a
 * background thread. Its boolean result and rethrown error codes drive the retry loops of the
 * business event and standard report actions, which show their settings dialog again until an
 * export succeeds or the user cancels. showReportResult is the common display step for the license
 * table reports.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lib.platform.PlatformUtil;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportDialogCreator;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.NaturalFormattedNumber;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.clipboard.HyperlinkClipboardContent;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.util.print.LNPageFormat;
import com.calnolio.lisa.util.print.PrintDocument;
import com.calnolio.lisa.util.print.PrintDocumentDialogCreator;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.combobox.SelectionFieldValidator;
import com.calnolio.lisa.widgets.combobox.SimpleTreeSelectionField;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.dialogs.LNNaturalNumberInputDialogCreator;
import com.calnolio.lisa.widgets.field.NaturalFormattedNumberField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.datamodel.StateDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.License11Servlet;
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.sarah.shared.state.StateFolderTreeDataNode;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.sections.excel.standardreporting.StandardReportSettingsDialogGenerator;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.StateType;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.ExcelReportServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ReportGeneratorServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.StateServlet;
import com.calnolio.summa.shared.container.businessevent.BusinessEventReportContainer;
import com.calnolio.summa.shared.container.excel.standardreporting.StandardReportContainer;
import com.calnolio.summa.shared.datamodel.ValuationLevelTreeDataModel;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ln.base_concurrency.ThreadPool;
import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_io_old.util.FileExecutionException;
import ln.base_log.Logger;
import ln.base_util.Util;
import ln.base_util.exception.NotSupportedException;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.result.ResultMap;

import calnolio.service.excel.ExcelVersion;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * User Actions in SummaToolsMenu
 */
public class SummaToolsMenuUserActions {

    /**
     * get Report and export it to the given file.
     *
     * @param context             the ui context required by Please wait dialog and DownloadService
     * @param file                the file to save.
     * @param report              the Container
     * @param checkFileForWriting if true then let the user confirm writing to the given file first
     * @param openFile            if true then open the given file (if target file ends with correct format extension) in native
     *                            target system application
     * @param excelVersion        the Excel version (and file extension) to write the file in
     *
     * @return true if the report was successfully exported
     */
    private static boolean exportReport(UIContext context, File file,

            StandardReportContainer report, boolean checkFileForWriting, boolean openFile,

            ExcelVersion excelVersion) throws ServerAccessException {

        // A path that lacks the version's extension gets a dot and the extension appended: with
        // extension xlsx, a chosen file "q1" becomes "q1.xlsx". The check is case-sensitive and
        // runs before the overwrite check, so the user confirms the final name.
        if (!file.getAbsolutePath().endsWith(excelVersion.getFileExtension())) {
            file = new File(file.getAbsolutePath() + "." + excelVersion.getFileExtension());
        }
        try {
            // With checkFileForWriting the user may be asked to confirm writing to the file; a
            // null result means the user declined, and false sends looping callers back to their
            // settings dialog.
            final File chosenFile = checkFileForWriting ?
                    LisaFileSupport.checkFileForWriting(file, null, context.getUiContainer().getXWindow()) : file;
            if (chosenFile == null) {
                return false;
            }
            // The same abort controller goes to both the servlet proxy and the please-wait dialog,
            // so aborting the dialog can stop the running server request.
            ServletRequestAbortController abort = new ServletRequestAbortController(context);
            // The server builds the report and returns only the name of the file it wrote on its
            // side; the bytes are fetched in the next step.
            final String serverFilename = ServerAccessUIUtil.executeAbortableServerAccessDisplayingPleaseWaitDialog(
                    context, UIText.DE("Der Bericht wird erstellt..."), () -> ServletAccess.get(ExcelReportServlet.class, abort)
                            .readReport(report, excelVersion), abort);

            // The download is synchronous, so the local file is complete before it is opened. An
            // IOException from here or from the file check ends up in the IOException handler
            // below.
            getSarahAccessBridge().getFileDownloadService().downloadFromServerSynchronously(context, serverFilename, chosenFile, false);

            if (openFile) {
                // open the generated excel file in target system in a thread
                Runnable runnable = () -> {
                    try {
                        // The path is lower-cased before the comparison, so a name typed in upper
                        // case still matches a lower-case extension. A file whose name does not
                        // end with the extension is silently left unopened.
                        if (chosenFile.getAbsolutePath().toLowerCase().endsWith(excelVersion.getFileExtension())) {
                            // The platform utility hands the file to the operating system, which
                            // opens it in the application registered for its type.
                            PlatformUtil.getInstance().execViaShell(chosenFile);
                        }
                    }
                    catch (NotSupportedException ex) {
                        // The report was already written at this point, so the message says the
                        // workbook was created and that only opening it failed.
                        LNExceptionDialogCreator.newDialog(context)
                                .withTitle(Text.NIL)
                                .withMessage(
                                        UIText.textDE("Die Arbeitsmappe '%1' wurde erfolgreich erstellt, beim Öffnen der Mappe ist jedoch folgender Fehler aufgetreten:")
                                                .param("%1", Text.safeValueOf(chosenFile.getName()))
                                                .build())
                                .withThrowable(ex)
                                .show();
                    } catch (final FileExecutionException ex) {
                        LNExceptionDialogCreator.newDialog(context)
                                .withTitle(Text.NIL)
                                .withMessage(LNException.getMessageDataFrom(ex))
                                .withThrowable(ex)
                                .show();
                    }
                };
                ThreadPool.getInstance().schedule(runnable);
            }

            // True is returned as soon as the file is downloaded; a later failure to open it does
            // not change this result.
            return true;
        } catch (ServerAccessException e) {
            // A ServerAccessException without an error code is shown to the user and reported as a
            // plain "not exported" result. One with an error code is rethrown so the caller can react to the specific
            // code, as the business event report does for "erorrNoBookings".
            if (e.getErrorCode() == null) {
                ServerAccessUIUtil.showErrorMessage(context, e);
                return false;
            }
            throw e;
        } catch (IOException e) {
            // Failures from the overwrite check or the download are logged and shown, and false is
            // returned, so looping callers show their settings dialog again.
            Logger.fatal(e);
            LNExceptionDialogCreator.newDialog(context)
                    .withTitle(Text.NIL)
                    .withMessage(LNException.getMessageDataFrom(e))
                    .withThrowable(e).show();
            return false;
        }
    }

    /**
     * Get the {@link SarahAccessBridge}.
     *
     * @return the SarahAccessBridge
     */
    private static SarahAccessBridge getSarahAccessBridge() {
        // The singleton is looked up inside doPrivileged, so when a security manager is active the
        // lookup is checked only against this class's own permissions and not those of its
        // callers.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    /**
     * Shows a license report in one of two ways. An empty row list gives a plain dialog holding
     * noResultMessageKey as literal text. Otherwise a table dialog is shown, with resultMessageKey
     * looked up through UIText.GLOBAL as its message.
     */
    private static void showReportResult(final SimpleTableReport report, @NotNull UIContext context, XWindow owner,
            Text title, String noResultMessageKey, String resultMessageKey) {
        if (report.isEmptyRowList()) {
            FormPanel content = new FormPanel();
            content.add(0, 0, LNLabel.createText(Text.valueOf(noResultMessageKey)), FormAlignment.HORIZONTAL_FILL);
            // The cancel button is hidden, so the empty-result dialog only offers OK.
            OKCancelDialogBuilder.forOKCancel(context)
                    .cancelButtonHidden()
                    .content(content)
                    .owner(owner)
                    .title(title)
                    .create().show();
        } else {
            // The table dialog is not modal, so the user can keep working while it is open. The
            // hyperlink handler lets linked cells navigate to the object they refer to.
            SimpleTableReportDialogCreator.create(owner, context, title, UIText.GLOBAL(resultMessageKey), report)
                    .withHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(context))
                    .notModal()
                    .show();
        }
    }

    /**
     * Let the user choose a ledger and display a report which shows the accounts assigned to it.
     */
    static class AccountAssignmentUserAction extends ClientUserAction {

        AccountAssignmentUserAction(final UIContext context) {
            super(context, UIText.DE("Kontenzuordnung"));
            // The menu entry is enabled for access only when the current user holds the
            // SHOW_ACCOUNTS permission; this is checked once, at construction.
            setAccessPermitted(SecurityManager.current().hasPermission(SummaPermissions.AccountPermissions.SHOW_ACCOUNTS));
        }

        @Override
        protected void doExecute(final ActionEvent e) {
            AccountAssignmentReportDialog.showAccountAssignmentDialog(getUIContext());
        }

        /**
         * Print preview dialog whose content chooser is a ledger selection field; choosing a
         * ledger loads that ledger's account assignment document from the server into the preview.
         */
        private static final class AccountAssignmentReportDialog extends PrintDocumentDialogCreator {

            /**
             * Set once a server request fails and the dialog has been closed; the validator, the
             * selection listener and onShow all check it so that nothing more acts on the closed
             * dialog.
             */
            boolean aborted = false;

            private AccountAssignmentReportDialog(final UIContext context) {
                super(context, LNPageFormat.DEFAULT_A4_LANDSCAPE_2, null);
            }

            private static void showAccountAssignmentDialog(UIContext context) {
                AccountAssignmentReportDialog dialog = new AccountAssignmentReportDialog(context);
                // The builder comes from the print dialog base class; showing it triggers onShow,
                // which picks the first ledger and loads its report before the preview opens.
                createBuilder(context, dialog).create().show();
            }

            @Override
            protected void onShow(@NotNull Runnable refresher) {
                // chooseLedgerNode also installs the chooser field and returns the preselected
                // first ledger, or null when there is none or loading has already failed.
                final TreeDataNode chosenFinancialAreaTdn = chooseLedgerNode();

                if (chosenFinancialAreaTdn != null) {
                    printAccountAssignmentReport(chosenFinancialAreaTdn);
                }

                // When loading failed, printAccountAssignmentReport has already closed the dialog,
                // so the base class display step is skipped.
                if (!this.aborted) {
                    super.onShow(refresher);
                }
            }

            @Nullable
            private TreeDataNode chooseLedgerNode() {
                // General ledgers come first, then sub ledgers, then statistic books; this order
                // decides which ledger is preselected, since index 0 is used below.
                List<TreeDataNode> allPossibleTdns = new ArrayList<>();
                allPossibleTdns.addAll(StatisticsUtil.createLedgerList(StatisticsUtil.LedgerFinancialPositionModelType.GENERAL_LEDGER));
                allPossibleTdns.addAll(StatisticsUtil.createLedgerList(StatisticsUtil.LedgerFinancialPositionModelType.SUB_LEDGER));
                allPossibleTdns.addAll(StatisticsUtil.createLedgerList(StatisticsUtil.LedgerFinancialPositionModelType.STATISTIC_BOOK));

                // Any selection that is not a ledger node, such as the root folder of the flat
                // list, is rejected with a message. After an abort every selection is accepted so
                // that no further error messages appear.
                SelectionFieldValidator selectionFieldValidator = dataNode -> {
                    if (!aborted) {
                        if (!(dataNode instanceof FinancialPositionModelTreeDataNode)) {
                            throw new SelectionException(UIText.DE("Bitte wählen Sie ein Hauptbuch, Nebenbuch oder Statistikbuch!"));
                        }
                    }
                };

                SimpleTreeSelectionField<TreeDataNode> field = SimpleTreeSelectionField.createForFlatListWithRoot(
                        UIText.DE("Arbeitsbereich"), Symbol.FOLDER_AS_ROOT_16,
                        Resources.FORMAT_FOLDER_4_STANDARD_BOLD, allPossibleTdns, selectionFieldValidator, null, null);

                // Each time another ledger is picked, its report is fetched again and the preview
                // is refreshed; selections of non-ledger nodes are ignored.
                field.getTreeSelectionFieldModel().addSelectionListener((source, event) -> {
                    Object selectedTdn = event.getTreePath().getLastPathComponent();
                    if (!aborted) {
                        if (selectedTdn instanceof FinancialPositionModelTreeDataNode) {
                            printAccountAssignmentReport((TreeDataNode) selectedTdn);
                        }
                    }
                });

                setContentChooserLabelAndField(LNLabel.createCaption(UIText.DE("Kontenzuordnung:")), field);
                field.activate();

                // With an empty ledger list nothing is selected and null is returned, so onShow
                // shows the preview without a document.
                if (!aborted && !allPossibleTdns.isEmpty()) {
                    field.setSelectedIndex(0);
                    return allPossibleTdns.get(0);
                }

                return null;
            }

            private void printAccountAssignmentReport(final TreeDataNode financialAreaTdn) {
                try {
                    final ReportGeneratorServlet servlet = ServletAccess.get(ReportGeneratorServlet.class);
                    // The server builds the print document from the ledger's object ID alone.
                    final PrintDocument readAccountAssignmentReport = servlet.readAccountAssignmentReport(financialAreaTdn.getObjectID());
                    // Initialized with the same value the other print reports in this file pass
                    // before display.
                    readAccountAssignmentReport.initialize(51);
                    setPrintDocument(readAccountAssignmentReport);
                    // Refreshes the preview so it shows the newly set document, which is the case
                    // both for the first ledger and for every later selection.
                    refresh();
                }
                catch (ServerAccessException e) {
                    ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
                    // The flag is set before the dialog is closed so that the listener and
                    // validator, which may still fire, see the abort.
                    aborted = true;
                    LNOptionPane.showErrorMessage(getMainPanel(), UIText.DE("Kontenzuordnung"),
                            e.getMessageData());
                    getDialog().close();
                }
            }
        }
    }

    /**
     * Open a dialog where the user can choose configurations of counter booking rules and create and
     * display a report of the chosen options.
     */
    static class CounterBookingRulesUserAction extends ClientUserAction {

        CounterBookingRulesUserAction(final UIContext context) {
            super(context, UIText.DE("Konfigurationen der Buchungsregeln"));
            // Both the counter booking rules permission and the license flag must be present; the
            // license is read through the privileged bridge lookup.
            setAccessPermitted(SecurityManager.current()
                    .hasPermission(SummaPermissions.CounterBookingRulesPermissions.SHOW_COUNTER_BOOKING_RULES) &&
                    getSarahAccessBridge().getLicense().isCounterBookingConfigurationEnabled());
        }

        @Override
        protected void doExecute(final ActionEvent e) {
            // The report dialog starts without a previous container, so the user enters every
            // setting afresh.
            BusinessEventReportDialog.ReportDialogResult dialogResult = BusinessEventReportDialog.showDialog(getUIContext(),
                    UIText.DE("Konfigurationen der Buchungsregeln"), true,
                    false, null);

            // A cancelled dialog ends the action without any server call.
            if (dialogResult.wasDialogCanceled()) {
                return;
            }

            BusinessEventReportContainer container = dialogResult.getContainer();
            container.strip();
            final IdentifiableView timeLevel = container.getTimeLevel();
            // The time level and a copy of the financial area list are taken before the lambda is
            // built, so the request uses the values as they were right after strip.
            final List<IdentifiableView> financialAreaList = new ArrayList<>(container.getFinancialAreaList());

            try {
                // The lambda runs under a please-wait dialog; its result is cast to PrintDocument
                // because the call yields a general result.
                final ServerAccessCall sendRequestForReportCallback = () ->
                        ServletAccess.get(ReportGeneratorServlet.class).readCounterBookingReport(financialAreaList,
                                timeLevel.getObjectID());
                final PrintDocument document = (PrintDocument) ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(
                        getUIContext(), UIText.DE("Der Bericht wird erstellt..."), sendRequestForReportCallback);
                document.initialize(51);
                PrintDocumentDialogCreator.showDialog(getUIContext(), LNPageFormat.DEFAULT_A4_LANDSCAPE_2, document);
            }
            catch (ServerAccessException ex) {
                // Unlike the business event report, a failure here is only shown and the settings
                // dialog is not opened again.
                ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
            }
        }
    }

    /**
     * Start the CalnoLio.Web Client.
     */
    static class StartWebClientUserAction extends ClientUserAction {

        /**
         * Create and return a new {@link StartWebClientUserAction}.
         *
         * @param context
         *         The current {@link UIContext}
         */
        StartWebClientUserAction(final UIContext context) {
            super(context, UIText.DE("CalnoLio.Web Client starten"));
        }

        @Override
        protected void doExecute(final ActionEvent e) {
            try {
                // Opens the login page in the system's default browser through java.awt.Desktop;
                // an IOException from the browser launch is shown to the user.
                Desktop.getDesktop().browse(new URI(WebClientLoginPageURIBuilder.build()));
            }
            catch (final IOException ex) {
                LNExceptionDialogCreator.newDialog(getUIContext())
                        .withTitle(getName())
                        .withMessage(LNException.getMessageDataFrom(ex))
                        .withThrowable(ex)
                        .show();
            }
            catch (final URISyntaxException ex) {
                // A login page address that is not a valid URI is only logged; the user sees no
                // dialog.
                Logger.fatal(ex);
            }
        }
    }

    /**
     * Copy the URL to start the CalnoLio.Web Client to the clipboard.
     */
    static class CopyWebClientUrlUserAction extends ClientUserAction {

        /**
         * Create and return a new {@link CopyWebClientUrlUserAction}.
         *
         * @param context
         *         The current {@link UIContext}
         */
        CopyWebClientUrlUserAction(final UIContext context) {
            super(context, UIText.DE("URL in Zwischenablage kopieren"));
        }

        @Override
        protected void doExecute(final ActionEvent e) {
            // Uses the same builder as the start action, so the copied address and the opened page
            // are identical.
            final String url = WebClientLoginPageURIBuilder.build();
            // The clipboard entry pairs a display label with the address, so targets that accept
            // hyperlinks can paste a labelled link.
            final HyperlinkClipboardContent.Hyperlink hyperlink = new HyperlinkClipboardContent.Hyperlink(
                    DisplayDataFormatContextManager.toDisplayString(UIText.DE("CalnoLio.Web Client")), url);
            new HyperlinkClipboardContent(Collections.singletonList(hyperlink), (byte) 4)
                    .toClipboard();
        }
    }
    
    /**
     * Show a report of licenses that have no assigned customer IDs.
     */
    static class ShowLicensesWithoutCustomerIdUserAction extends ClientUserAction {

        /**
         * Used as the title of the result dialog and of the error dialog.
         */
        private static final Text title = Text.valueOf("Licenses without a customer ID");
        
        public ShowLicensesWithoutCustomerIdUserAction(final UIContext context) {
            super(context, Text.safeValueOf("Show licenses without a customer ID"));
        }

        @Override
        protected void doExecute(final ActionEvent e) {
            try {
                // The server returns the finished table; whether it has rows decides which dialog
                // showReportResult opens.
                final SimpleTableReport licensesWithoutCustomerId =
                        ((License11Servlet)ServletAccess.get(License11Servlet.class))
                                .executeReadingLicensesWithoutCustomerId();
                
                showReportResult(
                        licensesWithoutCustomerId, getUIContext(), this.getOwner(), title,
                        "There are no licenses that you have the permission for without a customer ID.",
                        "The following licenses that you have the permission for have no customer ID:");
            } catch (ServerAccessException ex) {
                // The error dialog shows only the title and the exception, without an extra
                // message.
                LNExceptionDialogCreator.newDialog(getUIContext())
                        .withTitle(title)
                        .withThrowable(ex).show();
            }
        }
    }
    
    /**
     * Add customer IDs in bulk to a selected list of licenses.
     */
    static class BulkUpdateCustomerIdUserAction extends ClientUserAction {
        
        private static final Text title = Text.valueOf("Customer ID bulk update");
        
        public BulkUpdateCustomerIdUserAction(final UIContext context) {
            super(context, Text.safeValueOf("Bulk update of customer ID"));
        }

        @Override
        protected void doExecute(final ActionEvent e) {
            // The chooser offers csv and txt files; a null result, such as when the user cancels,
            // ends the action without any message.
            final File fileWithCustomerIds = LisaFileSupport.displayOpenFileChooser(
                    new String[] {"csv", "txt"}, 0, title, this.getOwner());
            if (fileWithCustomerIds == null) {
                return;
            }
            
            // Each line of the file becomes one entry; null means reading failed and a message has
            // already been shown.
            final Collection<String> customerIds = readCustomerIdsFromFile(fileWithCustomerIds);
            if (customerIds == null) {
                return;
            }
            
            try {
                // All entries go to the server in one request; the returned table lists the
                // licenses that received a new customer ID.
                final SimpleTableReport result = ((License11Servlet)ServletAccess.get(License11Servlet.class))
                        .updateBulkCustomerId(customerIds);
                
                showReportResult(result, getUIContext(), this.getOwner(), title,
                        "No licenses that you have the permission for got a new customer ID during the bulk update.",
                        "A new customer ID was set to the following licenses that you have the permission for:");
            } catch (ServerAccessException ex) {
                LNExceptionDialogCreator.newDialog(getUIContext())
                        .withTitle(title)
                        .withMessage(Text.valueOf("Error while updating the customer IDs"))
                        .withThrowable(ex).show();
            }
        }

        @Nullable
        private Collection<String> readCustomerIdsFromFile(final File fileWithCustomerIds) {
            try {
                // Files.readAllLines decodes the file as UTF-8 and keeps every line, empty ones
                // included, in file order, with no trimming or removal of duplicates. Bytes that
                // are not valid UTF-8 raise an IOException and land in the general handler below.
                return Files.readAllLines(fileWithCustomerIds.toPath());
            }
            catch (FileNotFoundException | NoSuchFileException ex) {
                LNOptionPane.showErrorMessage(this.getOwner(), title,
                        UIText.textDE("Die angegebene Datei ist nicht vorhanden: '%1'!")
                                .param("%1", Text.safeValueOf(fileWithCustomerIds.getName()))
                                .build());
                return null;
            }
            catch (IOException ex) {
                LNExceptionDialogCreator.newDialog(getUIContext())
                        .withTitle(title)
                        .withMessage(UIText.DE("Es ist ein unerwarteter Fehler aufgetreten."))
                        .withThrowable(ex).show();
                return null;
            }
        }
    }

    /**
     * Show report with business events (Buchungen)
     */
    static class BusinessEventReportUserAction extends ClientUserAction {

        BusinessEventReportUserAction(final UIContext context) {
            super(context, UIText.DE("Buchungsbericht"));
            // The entry is enabled for access only when the user holds the SHOW_JOURNAL
            // permission; this is checked once, at construction.
            setAccessPermitted(SecurityManager.current().
                    hasPermission(SummaPermissions.BookingPermissions.SHOW_JOURNAL));
        }

        @Override
        protected void doExecute(final ActionEvent e) {
            // Both variables carry state from one loop round to the next. A null dialogResult
            // means the first round, and later rounds pass the previous result to reshowDialog so
            // the user's choices are kept.
            BusinessEventReportDialog.ReportDialogResult dialogResult = null;
            BusinessEventReportContainer container = null;
            // The loop ends only on cancel, after a print preview is shown, or after a successful
            // export. An empty report, a server error or a declined overwrite all lead back to the
            // dialog.
            while (true) {
                if (dialogResult == null) {
                    dialogResult = BusinessEventReportDialog.showDialog(
                            getUIContext(), UIText.DE("Buchungsbericht"), false, true, container);
                } else {
                    dialogResult = BusinessEventReportDialog.reshowDialog(getUIContext(), UIText.DE("Buchungsbericht"),
                            dialogResult);
                }
                if (dialogResult.wasDialogCanceled()) {
                    return;
                }

                container = dialogResult.getContainer();

                if (dialogResult.isPrinting()) {
                    container.strip();
                    try {
                        // The lambda needs an effectively final variable, and container is
                        // reassigned on every round, so the current value is copied.
                        final BusinessEventReportContainer b = container;
                        final ServerAccessCall sendRequestForReportCallback =
                                () -> ServletAccess.get(ReportGeneratorServlet.class)
                                        .readBusinessEventReport(b);
                        final PrintDocument document = (PrintDocument) ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(
                                getUIContext(), UIText.DE("Der Bericht wird erstellt..."), sendRequestForReportCallback);
                        // A report without bookings shows a notice and continues the loop, which
                        // opens the settings dialog again.
                        if (document.isEmpty()) {
                            LNOptionPane.showInformationMessage(getUIContext().getUiContainer(),
                                    UIText.DE("Buchungsbericht"),
                                    UIText.DE("Für die von Ihnen getroffene Auswahl sind keine Buchungen vorhanden."));
                            continue;
                        }
                        document.initialize(51);
                        PrintDocumentDialogCreator.showDialog(getUIContext(), LNPageFormat.DEFAULT_A4_LANDSCAPE_2, document);
                        return;
                    }
                    catch (ServerAccessException ex) {
                        // After the error message the loop opens the dialog again rather than
                        // ending the action.
                        ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
                    }
                } else {
                    try {
                        // When the user chose to replace an existing file, no overwrite
                        // confirmation is asked. A false result, from a declined overwrite or a
                        // failure that was already shown, repeats the loop.
                        if (exportReport(getUIContext(), dialogResult.getFile(), container, !dialogResult.isReplaceExisting(),
                                dialogResult.isOpenFile(), dialogResult.getExcelVersion())) {
                            return;
                        }

                    } catch (ServerAccessException ex) {
                        // exportReport rethrows only exceptions that carry an error code; the
                        // no-bookings code gets the same notice as an empty print report, and any
                        // other code a general error message, before the loop repeats.
                        if (Util.equals(ex.getErrorCode(), "erorrNoBookings")) {
                            LNOptionPane.showInformationMessage(getUIContext().getUiContainer(),
                                    UIText.DE("Buchungsbericht"),
                                    UIText.DE("Für die von Ihnen getroffene Auswahl sind keine Buchungen vorhanden."));
                        } else {
                            ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Export a standard report to an Excel file, using the settings dialog generator named by the report.
     */
    static class StandardReportUserAction extends ClientUserAction {
        /**
         * May be null; doExecute then does nothing at all.
         */
        private StandardReportContainer report;
        private AppFrameViewConfig viewConfig;

        StandardReportUserAction(final UIContext context, @NotNull final Data text,
                final StandardReportContainer report, final AppFrameViewConfig viewConfig) {
            super(context, text);

            // Access needs read access to at least one general ledger together with its sub
            // ledgers, at least one delta valuation level and at least one time level. All three
            // are evaluated once, at construction.
            boolean hasDeltaValuationLevels = !DimensionAccess.getInstance().getValuationLevelTreeDataModel()
                    .createValuationLevelList(ValuationLevelTreeDataModel.Include.DELTA_VALUATION_LEVELS).isEmpty();
            boolean hasTimeLevels = DimensionAccess.getInstance().getTimeLevelIterator(false).hasNext();
            setAccessPermitted(hasAnyLedgerReadAccess(context) && hasDeltaValuationLevels && hasTimeLevels);
            this.report = report;
            this.viewConfig = viewConfig;
        }

        /**
         * Returns true at the first general ledger that the current user can read along with all
         * its sub ledgers; an empty ledger list gives false.
         */
        private boolean hasAnyLedgerReadAccess(final UIContext context) {
            for (final WorkspaceElementTreeDataNode ledgerTdn : StatisticsUtil.createLedgerList(StatisticsUtil.LedgerFinancialPositionModelType
                    .GENERAL_LEDGER)) {
                if (StatisticsUtil.hasGeneralLedgerAndAllSubLedgersReadAccessForCurrentUser(ledgerTdn.getObjectID(),
                        context)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void doExecute(final ActionEvent e) {
            if (report == null) {
                return;
            }

            // The settings dialog generator is created once and reused on every retry, while the
            // result map carries the user's last input into the next showing.
            StandardReportSettingsDialogGenerator dialog = null;
            ResultMap result = null;
            while (true) {
                try {
                    if (dialog == null) {
                        dialog = createSettingsDialogGenerator();
                    }

                    if (result == null) {
                        result = dialog.createAndShow(getUIContext(), viewConfig, report);
                    } else {
                        // Later rounds pass the previous result map, so the dialog opens with the
                        // values from the failed attempt.
                        result = dialog.createAndShow(result, getUIContext(), report);
                    }

                    if (result.wasDialogCanceled()) {
                        return;
                    }

                    // The target file and version are read from the result map under the keys
                    // targetFile and excelVersion. Overwrite is always confirmed and the finished
                    // file is always opened.
                    if (exportReport(getUIContext(), (File) result.get("targetFile"), report, true, true,
                            (ExcelVersion) result.get("excelVersion"))) {
                        // Only a successful export leaves the loop; a false result opens the
                        // settings dialog again with the kept values.
                        break;
                    }
                } catch (ServerAccessException ex) {
                    // A ServerAccessException that exportReport rethrows because it has an error
                    // code is shown here, and the loop then repeats.
                    ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
                }
            }
        }

        private StandardReportSettingsDialogGenerator createSettingsDialogGenerator() {
            try {
                // The generator class is named by the report and created by reflection through its
                // no-argument constructor. A missing or inaccessible class is wrapped in a
                // RuntimeException, which ends the action.
                return (StandardReportSettingsDialogGenerator) Class.forName(
                        report.getStandardReportSettingsDialogGeneratorClassName()).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Toggles dependant journal entries.
     */
    public static class AutomaticListenerRecalculationUserAction extends ClientUserAction {

        /**
         * Create and return a new {@link AutomaticListenerRecalculationUserAction}.
         *
         * @param context
         *         The current {@link UIContext}
         */
        public AutomaticListenerRecalculationUserAction(final UIContext context) {
            super(context, UIText.DE("Abhängige Geschäftsvorfälle automatisch neu berechnen"));
            // Shown as a check box that is enabled only with the toggle permission; its checked
            // state is read from the server once, at construction.
            setCheckBox(true);
            setEnabled(SecurityManager.current()
                    .hasPermission(SummaPermissions.TOGGLE_AUTOMATIC_RECALCULATION));
            setSelected(readIsAutomaticRecalculationEnabled());
        }

        @Override
        protected void doExecute(final ActionEvent unused) {
            try {
                final StateServlet stateServlet = ServletAccess.get(StateServlet.class);
                // The request carries no target value: the server flips its own setting, which the
                // check box mirrors from the value read at construction.
                stateServlet.updateToggleAutomaticListenerRecalculation();
            }
            catch (final ServerAccessException exception) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), exception);
                // A failed toggle is both shown to the user and logged.
                Logger.fatal(exception);
            }
        }

        private boolean readIsAutomaticRecalculationEnabled() {
            try {
                final StateServlet stateServlet = ServletAccess.get(StateServlet.class);
                return stateServlet.readIsAutomaticListenerRecalculation();
            }
            catch (final ServerAccessException exception) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), exception);
                // When the state cannot be read, the check box starts unchecked after the error
                // has been shown.
                return false;
            }
        }
    }

    /**
     * Recalculates dependant journal entries.
     */
    public static class ListenerRecalculationUserAction extends ClientUserAction {

        /**
         * Creates and returns a new {@link ListenerRecalculationUserAction} with "Jetzt neu berechnen" as name.
         *
         * @param context
         *         The current {@link UIContext}
         */
        public ListenerRecalculationUserAction(final UIContext context) {
            this(context, UIName.DE("Jetzt neu berechnen"));
        }

        /**
         * Creates and returns a new {@link ListenerRecalculationUserAction} with the given {@link Data} as name.
         *
         * @param context
         *         The current {@link UIContext}
         * @param text
         *         The {@link Data} to be used as name
         */
        public ListenerRecalculationUserAction(final UIContext context, @NotNull final Data text) {
            super(context, text, Symbol.REFRESH_16);
            // The action is enabled only when the recalculation state folder reports an error
            // state. This is evaluated once, at construction, so the enabled state does not follow
            // later state changes.
            setEnabled(isRecalculationInErrorState());
        }

        @Override
        protected void doExecute(final ActionEvent unused) {
            try {
                // The runnable returns no value; the please-wait dialog stays open until the
                // server has finished revalidating.
                final ServerAccessRunnable runnable =
                        () -> ServletAccess.get(StateServlet.class).updateRevalidateAll();
                final Data message = UIText.DE("Alle invaliden abhängigen Geschäftsvorfälle werden neu berechnet...");

                ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(
                        getUIContext(), message, runnable);
            }
            catch (final ServerAccessException exception) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), exception);
            }
        }

        private boolean isRecalculationInErrorState() {
            // The state data model is cast to a map keyed by StateType; the entry for the
            // recalculation-necessary state decides the result.
            final MapDataModel<StateType, StateFolderTreeDataNode> accessor =
                    ((MapDataModel<StateType, StateFolderTreeDataNode>)
                            DataModelAccess.get(StateDataModelGenerator.class));
            final StateFolderTreeDataNode stateFolderTreeDataNode = accessor.get(StateType.JournalRecalculationNecessary);

            return stateFolderTreeDataNode.isErrorState();
        }
    }

    /**
     * The {@link ConfigureRecalculationIterations} is an {@link AbstractUserAction} to configure the number of iterations
     * of the business event recalculations.
     */
    public static class ConfigureRecalculationIterations extends AbstractUserAction {

        /**
         * Creates and returns a new {@link ConfigureRecalculationIterations} with the given {@link UIContext} and
         * "Iterationen konfigurieren" as label.
         *
         * @param context
         *         The current {@link UIContext}
         */
        public ConfigureRecalculationIterations(final UIContext context) {
            super(context, UIText.DE("Iterationen konfigurieren"));
        }

        @Override
        protected void execute(final ActionEvent unused) {
            // The input dialog limits the value to 2 through 500 and is prefilled with the current
            // server value; a null result means the user cancelled and nothing is sent.
            final FormattedNumber result = LNNaturalNumberInputDialogCreator.showDialog(getUIContext(),
                    UIText.DE("Iterationen konfigurieren"),
                    UIText.DE("Iterationen:"),
                    UIText.DE("Bitte konfigurieren Sie die maximale Anzahl der Iterationen, die bei abhängigen " +
                            "Geschäftsvorfällen angewandt werden soll, bevor ein Zirkelbezug ausgewiesen wird."),
                    new NaturalFormattedNumber(readCurrentIterations(), true),
                    2.0,
                    500.0,
                    NaturalFormattedNumberField.WIDTH_LARGE_NUMBER_FIELD);
            if (result != null) {
                try {
                    final StateServlet stateServlet = ServletAccess.get(StateServlet.class);
                    // The value is sent as an int; the dialog's bounds keep it between 2 and 500.
                    stateServlet.updateNumberOfIterations(result.intValue());
                }
                catch (final ServerAccessException exception) {
                    ServerAccessUIUtil.showErrorMessage(getUIContext(), exception);
                }
            }
        }

        private int readCurrentIterations() {
            try {
                final StateServlet stateServlet = ServletAccess.get(StateServlet.class);
                return stateServlet.readNumberOfIterations();
            }
            catch (final ServerAccessException exception) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), exception);
                // When the current value cannot be read, 2 is used, which equals the dialog's
                // lower bound, so the prefilled value stays within range.
                return 2;
            }
        }
    }
}
