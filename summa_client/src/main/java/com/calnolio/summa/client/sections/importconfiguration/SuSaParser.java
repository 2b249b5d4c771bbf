package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.lisa.util.ImportException;
import com.calnolio.lisa.util.MessageAppender;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.container.SuSaDocument;

import org.jetbrains.annotations.NotNull;

/**
 * Interface defining the functionality of importers of external SuSa.
 */
public interface SuSaParser extends MessageAppender {

    void setSuSaParserContext(SuSaParserAssignmentTableContext ctx);
    void setImportController(ImportController controller);

    /**
     * Creates the panel controller for the import dialog. This is used to display the parser-specific import parameters at the import dialog.
     * @return The newly created controller.
     * @throws ImportException If there is some connection problem
     */
    @NotNull ImportDialogPanelController createImportDialogPanelController() throws ImportException;

    /**
     * Prepare information needed for parsing. This is called before {@link #parse} and should be used,
     * e.g. to prepare SuSaParameter, do i18n etc.
     */
    void prepareParsing() throws ImportException;

    /**
     * Clear information from a previous parsing process, e.g. SuSaParameter.
     */
    void cleanUp();

    /**
     * Does the main parsing process of external SuSa.
     * @param processLogger Process logger displaying process messages. If not really needed, the parser should use {@link com.calnolio.lisa.widgets.processlogger.NullProcessLogger}
     * @return The parsed {@link SuSaDocument}.
     * @throws ImportException If there is some format problem or the parsing process cannot find the file, for instance.
     * @throws UserAbortedException If user aborted parsing.
     */
    SuSaDocument parse(ProcessLogger processLogger) throws ImportException, UserAbortedException;
    /**
     * Requests that a running parse stop. Per the parse contract, a user abort surfaces as
     * UserAbortedException.
     */
    void setPleaseAbort(boolean pleaseAbort);

    /**
     * The prepare panel controller reading value after pressing preparing
     */
    interface ImportDialogPanelController {

        /**
         * The prepare panel must be added to the parent panel for parser specific import parameters.
         * @return The panel of this controller. The panel must be added to the parent panel for parser specific import parameters.
         */
        ImportDialogPanel getImportDialogPanel();

        /**
         * Collect Values of GUI.
         * @return True if parameter are fixed by the user, else false.
         */
        boolean checkReadyForParsing();

        /**
         * Get prepared parsing context.
         * @return Parsing context based on GUI-values.
         */
        SuSaParserImportContext getSuSaParserImportContext();

        /**
         * Init the ui elements by the given context
         * @param context the context with prepared parser-specific values
         */
        void initBySuSaParserImportContext(SuSaParserImportContext context);

        /**
         * Disable all UI elements. Called when user is currently importing.
         */
        void disableGUI();

        /**
         * Enable all UI elements
         */
        void enableGUI();

        /**
         * The panel is activated before the worker starts, and startWorker runs on the calling
         * thread. A null startWorker fails only after the panel is already active. An override
         * should keep that order.
         */
        default void onShow(Runnable startWorker) {
            getImportDialogPanel().activate();
            startWorker.run();
        }

        /**
         * Counterpart to the activate call in onShow. The default does nothing but deactivate the
         * panel.
         */
        default void onClose() {
            getImportDialogPanel().deactivate();
        }
    }

}
