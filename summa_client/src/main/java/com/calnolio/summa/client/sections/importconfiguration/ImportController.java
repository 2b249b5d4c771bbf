/*
 * Runs one parse of an import source into a SuSaDocument, either interactively behind an import
 * dialog or silently as an automatic task. Each constructor stores the parser and import context
 * and registers this controller with the parser; the silent path can first build the parser from a
 * meta info id and the context from its persistent text. parseDocument and
 * executeAutoTaskAndGetResult wrap prepareParsing and cleanUp around the run, and execute writes
 * the parser's result into the shared document field. Messages from the parser arrive through the
 * MessageAppender methods and go to the process log. An abort raised while logging sets the
 * parser's abort flag instead of propagating.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.ImportException;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.ImportValidationException;
import com.calnolio.lisa.util.MessageAppender;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerTask;
import com.calnolio.sarah.client.autoexecute.AutoExecutable;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.autoexecute.AutoExecutionClassContext;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.etl.fsa.LNFWHJDBCParserETLProcessContext;
import com.calnolio.summa.client.sections.script.ScriptExecutionUtil;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.autoexecute.ImportAutoExecutionContext;
import com.calnolio.summa.shared.communication.servlet.imdb.SuSaImportPanelServlet;
import com.calnolio.summa.shared.container.AssignmentTableContainer;
import com.calnolio.summa.shared.container.SuSaDocument;

import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.TextBlock;
import ln.ui_x.XComponent;
import ln.ui_x.dialog.XDialog;

import calnolio.api.dashboard.systemvariable.SystemVariableType;

import org.jetbrains.annotations.NotNull;

/**
 * Import Parsing controller. It receives created or existing parser and parser import
 * context and starts parsing. On client side it starts import dialog and directs the
 * parsing process.
 */
public class ImportController extends ProcessLoggerTask<ProcessLogger>
        implements MessageAppender, AutoExecutable<SuSaDocument> {

    /**
     * Set only by attachParser; execute, abortParsing and both run methods use it without a null
     * check.
     */
    private SuSaParser parser;
    /**
     * Written by execute when a parse returns; it stays null until then and keeps its old value if
     * a later parse fails.
     */
    private SuSaDocument document;
    private SuSaParserImportContext importContext;
    /**
     * Created only by the UI constructor, so it is null in silent mode, and parseDocument reads it
     * only when silent is false.
     */
    private XDialog dialog;
    /**
     * True only after the constructor that takes a ProcessLogger; it makes getUiContext throw and
     * makes parseDocument run execute directly.
     */
    private boolean silent = false;
    /**
     * Stays null in silent mode because only the UI constructor assigns it.
     */
    private UIContext uiContext;

    /**
     * Creates the import context from its persistent form. For ETL process import contexts the
     * ETL process context list is cleared if none of its entries has visible execution parameters,
     * and is then rebuilt for data import.
     *
     * @param persistentImportContext the persistent serialized import context.
     */
    public static SuSaParserImportContext createAndInitImportContextWrapper(String persistentImportContext)
            throws ImportException {
        SuSaParserImportContext importContext = SuSaParserImportContext.fromPersistent(persistentImportContext);
        // Only ETL process import contexts get the list handling below; any other context is
        // returned exactly as it was parsed.
        if(importContext instanceof LNFWHJDBCParserETLProcessContext.ETLProcessContextImportContext) {
            // The entries are copied into a new list before the optional clear, so the rebuild
            // below still sees every old entry after the context's own list has been emptied.
            ArrayList<LNFWHJDBCParserETLProcessContext> oldETLList =
                    new ArrayList<>(((LNFWHJDBCParserETLProcessContext.ETLProcessContextImportContext) importContext).getEtlProcessContextList());
            if (!ScriptExecutionUtil.hasVisibleExecutionParameters(oldETLList)) {
                // no previously used ETL process has remaining parameters that have to be prompted
                // clear ETL Context List
                ((LNFWHJDBCParserETLProcessContext.ETLProcessContextImportContext) importContext).clearETLProcessContextList();
            }
            // Runs whether or not the list was cleared; the rebuilt list replaces the context's
            // ETL entries through reInitETLProcessContextList.
            rebuildETLProcessContextList((LNFWHJDBCParserETLProcessContext.ETLProcessContextImportContext) importContext, oldETLList);
        }
        return importContext;
    }

    /**
     * Builds a new ETL process context for each old entry and installs the whole list in one
     * reInitETLProcessContextList call; an empty old list installs an empty list.
     */
    private static void rebuildETLProcessContextList(@NotNull
                                                             LNFWHJDBCParserETLProcessContext.ETLProcessContextImportContext etlProcessContextImportContext, List<LNFWHJDBCParserETLProcessContext> oldETLList) throws ImportValidationException {
        List<LNFWHJDBCParserETLProcessContext> reInitSupportedETLList = new ArrayList<>();
        for(LNFWHJDBCParserETLProcessContext oldETL : oldETLList) {
            // Only the node OID and name carry over from the old entry; the type is fixed to
            // IS_DATA_IMPORT and the execution instance UUID comes from the enclosing import
            // context.
            LNFWHJDBCParserETLProcessContext newContext = new LNFWHJDBCParserETLProcessContext(
                    oldETL.getEtlProcessNodeOID(),
                    oldETL.getName(),
                    SystemVariableType.IS_DATA_IMPORT,
                    etlProcessContextImportContext.getExecutionInstanceUUID(),
                    etlProcessContextImportContext);
            reInitSupportedETLList.add(newContext);
        }
        etlProcessContextImportContext.reInitETLProcessContextList(reInitSupportedETLList);
    }

    private static SuSaParser createParser(Integer selectedParserId,
                                          SuSaParserAssignmentTableContext assignmentTableContext)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Resolves the parser class by looking up the Java class name registered for the meta info
        // id; reflection failures from building the parser propagate unchanged to the caller.
        String fqClassName = SuSaParserMetaInfo.get(selectedParserId).getJavaClassName();
        SuSaParser parser = ParserService.get().createParserBuilder(fqClassName).createSuSaParser();
        // The assignment table context is given to the parser before the controller attaches, so
        // it is already present when attachParser runs.
        parser.setSuSaParserContext(assignmentTableContext);
        return parser;
    }

    /**
     * Constructor used for an import with UI.
     * The import dialog will be shown.
     *
     * @param parser the parser to use
     * @param importContext the parser import context
     * @param propertiesComponent component used for dialogs
     * @param uiContext the current UIContext
     */
    public ImportController(SuSaParser parser,
                            SuSaParserImportContext importContext,
                            @NotNull XComponent propertiesComponent,
                            UIContext uiContext)
            throws ImportException {
        silent = false;
        this.uiContext = uiContext;
        // Runs before the dialog is created, so the controller passed to ImportDialog already
        // holds the parser and import context.
        attachParser(parser, importContext);
        this.dialog = ImportDialog.createDialog(propertiesComponent, uiContext, this,
                parser.createImportDialogPanelController());
    }

    /**
     * Constructor used for Automatic Executed Import.
     * Silent import process. Creates the parser from the given parser meta info id and the
     * import context from its persistent form.
     *
     * @param selectedParserId the parser meta info id
     * @param persistentImportContext the persistent serialized import context
     * @param assignmentTableContext the assignment table context for the parser
     * @param processLogger the process logger
     */
    public ImportController(Integer selectedParserId,
                            String persistentImportContext,
                            SuSaParserAssignmentTableContext assignmentTableContext,
                            ProcessLogger processLogger)
            throws ImportException, ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Both helpers run before the delegated constructor, so a failure while building the
        // parser or the context stops construction before any field is set.
        this(createParser(selectedParserId, assignmentTableContext),
                createAndInitImportContextWrapper(persistentImportContext), processLogger);
    }

    /**
     * Silent constructor: it creates no dialog and leaves uiContext null, and it passes the
     * process logger to init for logging.
     */
    public ImportController(SuSaParser parser,
                            SuSaParserImportContext importContext,
                            ProcessLogger processLogger) {
        this.silent = true;
        attachParser(parser, importContext);
        init(processLogger);
    }

    @Override
    public void validateResult(SuSaDocument result, AutoExecutionClassContext autoExecutionClassContext)
            throws ServerAccessException, ImportException {
        // The cast assumes the automatic execution always supplies an ImportAutoExecutionContext;
        // any other type throws ClassCastException.
        ImportAutoExecutionContext importTaskContext = (ImportAutoExecutionContext) autoExecutionClassContext;
        // store assignment table context to store target object after automatic execution finished.
        AssignmentTableContainer assignmentTableContainer = importTaskContext.getAssignmentTableContainer();
        // The order matters: the document is initialised with the data source OID, updated against
        // the assignment table, and validated before its assignment state is read.
        result.init(importTaskContext.getDataSourceOID());
        result.checkAndUpdate(assignmentTableContainer);
        result.validate();
        // validate assignment state
        SuSaDocument.AssignmentState assignmentState = result.getAssignmentState(assignmentTableContainer);
        // Completeness is judged against the current license; an incomplete table throws
        // ImportException with the table name, and in that case nothing below is stored.
        if (!assignmentState.isAssignmentComplete(getSarahAccessBridge().getLicense())) {
            throw new ImportException(UIText.textDE("Es fehlen Zuordnungen in der Zuordnungstabelle " +
                    "'%1'!").param("%1", assignmentTableContainer.getTableName()).build());
        }
        try {
            // The assignment table container and the persistent form of the current import context
            // are both written to the store target OID, one call after the other.
            ServletAccess.get(SuSaImportPanelServlet.class).
                    executeWritingStoreAssignmentTableContainer(
                            importTaskContext.getStoreTargetOID(), assignmentTableContainer);
            ServletAccess.get(SuSaImportPanelServlet.class).
                    updateSuSaParserImportContext(importTaskContext.getStoreTargetOID(),
                            SuSaParserImportContext.toPersistent(importContext));
        } catch (ServerAccessException e) {
            // The server error is shown with no parent component and then rethrown, so the
            // automatic execution still sees the failure.
            ServerAccessUIUtil.showErrorMessage(null, e);
            throw e;
        }
    }

    @Override
    public Optional<SuSaDocument> executeAutoTaskAndGetResult() throws UserAbortedException, ServerAccessException {
        try {
            // A failure in prepareParsing is an ImportException and is wrapped as
            // ServerAccessException; execute logs its own parse errors instead of throwing them,
            // and cleanUp runs in every case.
            parser.prepareParsing();
            execute();
            // The result is empty when no document has been produced; if the parse fails after an
            // earlier successful run, the earlier document is returned.
            return Optional.ofNullable(document);
        } catch (ImportException e) {
            throw new ServerAccessException(e);
        } finally {
            parser.cleanUp();
        }
    }

    public boolean isSilent() {
        return silent;
    }

    /**
     * @return  The UiContext. Throws an exception, if in silent execution mode, as
     * the uicontext is not initialized in the case of silent mode!
     */
    public UIContext getUiContext() {
        // Guards against reading the null uiContext of a silent controller.
        if(silent)
            throw new IllegalStateException("silent execution cannot use uiContext!");
        return uiContext;
    }

    public SuSaParserImportContext getSuSaParserImportContext() {
        return importContext;
    }

    SuSaDocument parseDocument()
            throws ImportParseException, UserAbortedException {
        try {
            parser.prepareParsing();
            // Silent mode parses on the calling thread. With a UI, the dialog is shown instead,
            // and a cancelled dialog ends the call with UserAbortedException.
            if (silent) {
                execute();
            } else {
                dialog.show();
                if (dialog.isCanceled()) {
                    throw new UserAbortedException();
                }
            }
        } catch (ImportException e) {
            // Outside silent mode the error is shown to the user; it is then rethrown as
            // ImportParseException.
            if (!silent) {
                // The error dialog needs the UI context, which is why it is shown only when silent
                // is false.
                LNExceptionDialogCreator.newDialog(getUiContext())
                        .withTitle(UIText.DE("Importieren"))
                        .withMessage(LNException.getMessageDataFrom(e))
                        .withThrowable(e)
                        .show();
            }
            throw new ImportParseException(e);
        } finally {
            // Cleanup runs before the wait and the error level check below, including when an
            // exception was thrown.
            parser.cleanUp();
        }
        waitForExecutingOperations();
        // The error level is read only after waitForExecutingOperations returns. OK or WARNING
        // with a document returns it. OK or WARNING without a document falls through to the
        // ABORTED_BY_USER case and throws UserAbortedException. ERROR throws ImportParseException,
        // and any other level throws IllegalStateException.
        switch (getProcessLogElement().getErrorLevel()) {
            case OK:
            case WARNING:
                if (document != null) {
                    return document;
                }
                // fall through...
            case ABORTED_BY_USER:
                throw new UserAbortedException();
            case ERROR:
                throw new ImportParseException();
            default:
                throw new IllegalStateException("snh");
        }
    }

    /**
     * @return currently used parser
     */
    SuSaParser getParser() {
        return parser;
    }

    @Override
    public void appendLine(@NotNull Data message) {
        // Adds the line break through a "%1\n" template and then goes through append, so the same
        // abort handling applies.
        append(UITextBlock.textGlobal("%1\n").param("%1", message).build());
    }

    @Override
    public void append(@NotNull Data message) {
        // A UserAbortedException from the logger does not reach the parser as an exception; the
        // parser's abort flag is set instead.
        try {
            logMonospaced(message);
        } catch (UserAbortedException e) {
            abortParsing();
        }
    }

    @Override
    public void appendDebug(@NotNull Data caption, @NotNull Data detailMessage) {
        try {
            logDebugWithDebugDetails(caption, detailMessage);
        } catch (UserAbortedException e) {
            abortParsing();
        }
    }

    @Override
    public void appendError(final Throwable e) {
        // Unlike the other append methods, this one does not catch UserAbortedException.
        logError(e, TextBlock.safeValueOf(e.getMessage()));
    }

    @Override
    public void appendWarning(@NotNull Data message) {
        try {
            logWarning(message);
        } catch (UserAbortedException e) {
            abortParsing();
        }
    }

    /**
     * blocking execution for import run-loop
     */
    public void execute() throws UserAbortedException {
        try {
            // Clears any abort flag left over from an earlier run before the new parse starts.
            parser.setPleaseAbort(false);
            // The parser receives this controller as its MessageAppender, so its output reaches
            // the append methods above.
            document = parser.parse(this);
        } catch (ImportException e) {
            // A parse error is logged instead of rethrown, and the document keeps its previous
            // value.
            logError(e, LNException.getMessageDataFrom(e));
        }
    }

    /*package*/void setSuSaParserImportContext(SuSaParserImportContext newContext) {
        // Replaces only the controller's context; the parser is not re-attached.
        importContext = newContext;
    }

    private void abortParsing() {
        parser.setPleaseAbort(true);
    }

    private void attachParser(SuSaParser newParser, SuSaParserImportContext newContext) {
        parser = newParser;
        importContext = newContext;
        // Gives the parser a back-reference to this controller, which is what makes calls such as
        // getUiContext and isSilent reachable from the parser.
        parser.setImportController(this);
    }

    private static SarahAccessBridge getSarahAccessBridge() {
        // Fetches the bridge inside doPrivileged; validateResult uses it for the license check.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>)
                SarahAccessBridge::getInstance);
    }

}
