/*
 * Base SuSaParser that holds the import controller, the assignment-table context and an abort
 * flag. The append methods forward to the import controller, so setImportController must be called
 * before any of them. parse(ProcessLogger) falls back to parse(), which throws unless a subclass
 * overrides one of the two. prepareParsing, cleanUp and handleSetSuSaParserContext are empty hooks
 * for subclasses.
 */
package com.calnolio.summa.parser.util;

import com.calnolio.lisa.util.ImportException;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.client.sections.importconfiguration.ImportController;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParser;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.container.SuSaDocument;

import ln.base_data.Data;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractSuSaParser implements SuSaParser {

    private ImportController importController;
    private SuSaParserAssignmentTableContext suSaParserContext;
    /**
     * Written by setPleaseAbort and read only by checkStop, so a running parse stops only at
     * points where it calls checkStop. Nothing here resets the flag.
     */
    private boolean abortRequested = false;


    /**
     * The event takes its time level and valuation level from the import context and its date from
     * the caller.
     */
    @NotNull
    public static SuSaDocument.BusinessEvent createBusinessEvent(@NotNull DefaultSuSaParserImportContext importContext,
                                                                 @NotNull Date valueDate) {
        return new SuSaDocument.BusinessEvent(importContext.getTimeLevel(), importContext.getValuationLevel(), valueDate);
    }


    public void setPleaseAbort(boolean pleaseAbort) {
        this.abortRequested = pleaseAbort;
    }

    public final ImportController getImportController() {
        return importController;
    }

    public final SuSaParserAssignmentTableContext getSuSaParserContext() {
        return suSaParserContext;
    }

    /**
     * The hook runs before the field changes and receives the argument as given, null included.
     * getSuSaParserContext still returns the old context during the hook. After the call the
     * getter never returns null, because null is replaced with a new empty context.
     */
    public final void setSuSaParserContext(SuSaParserAssignmentTableContext context) {
        handleSetSuSaParserContext(context);

        if (context != null) {
            this.suSaParserContext = context;
        } else {
            this.suSaParserContext = new SuSaParserAssignmentTableContext();
        }
    }

    public final void setImportController(ImportController importController) {
        this.importController = importController;
    }


    public SuSaDocument parse(ProcessLogger processLogger) throws ImportException, UserAbortedException {
        return parse();
    }

    public SuSaDocument parse() throws ImportParseException, UserAbortedException {
        throw new UnsupportedOperationException("please overwrite this or SuSaDocument parse(ProcessLogger processLogger) in subclass!");
    }

    /**
     * This method and the other append methods throw if no import controller has been set.
     */
    @Override
    public final void appendWarning(@NotNull Data warningMessage) {
        getImportController().appendWarning(warningMessage);
    }

    @Override
    public final void appendLine(@NotNull Data txt) {
        getImportController().appendLine(txt);
    }

    public final void append(@NotNull Data txt) {
        getImportController().append(txt);
    }

    public void appendDebug(@NotNull Data key, @NotNull Data value) {
        getImportController().appendDebug(key, value);
    }

    public final void appendError(Throwable t) {
        getImportController().appendError(t);
    }

    public final boolean checkStop() {
        return abortRequested;
    }

    @SuppressWarnings("EmptyMethod")
    public void prepareParsing() throws ImportException {
    }

    @SuppressWarnings("EmptyMethod")
    public void cleanUp() {
    }

    @SuppressWarnings("EmptyMethod")
    protected void handleSetSuSaParserContext(SuSaParserAssignmentTableContext context) {
    }
}
