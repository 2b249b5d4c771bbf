/*
 * Streams the facts of one category as a table, formatted with German number and date conventions.
 * The static factory validates the category and the filter groups in a read access, using a
 * registered additional executor for the category or, failing that, a financial position workspace
 * whose mnemonic matches. Only the parsed filter map is kept from that step. Execute repeats the
 * same lookup inside a second read access to build the facts handler, which supplies both the
 * header columns and the rows. Because validation already passed, a lookup failure during execute
 * is treated as an internal error.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.locale.LanguageAndFormattingContext;
import com.calnolio.lisa.locale.UIDateFormat;
import com.calnolio.lisa.locale.UILanguageTag;
import com.calnolio.lisa.web.shared.ChunkedHTTPMessageOutputContentHandler;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.servlet.model.structureio.read.ReadFactsHandler;
import com.calnolio.summa.servlet.model.structureio.read.RowOutputHandler;
import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_locale.UINegativeNumberFormat;
import ln.base_locale.UINumberFormat;
import ln.base_util.StringUtil;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;

public class ReadFactsExecutor implements ChunkedHTTPMessageOutputContentHandler.ChunkExecutor {

    private final String category;
    private final String databaseName;
    private final ModelKey modelKey;
    private final Map<String, List<String>> filterMap;
    private final Set<String> additionalColumns;
    private final ActionAccessRequest accessRequest;

    public static ReadFactsExecutor checkParameterAndCreateExecutor(
            final String databaseName, ModelKey modelKey, final String category, List<String> filterGroupList,
            final Set<String> additionalColumns, final ActionAccessRequest accessRequest
    ) throws LNActionException {
        // Filled inside the read access and then handed to the executor as is, without a copy.
        final HashMap<String, List<String>> localFilterMap = new HashMap<>();
        FilterColumns.executeRead(new SarahReadAccess(databaseName,
                "ReadFactsExecutor.checkParameterAndCreateExecutor (cat=" + category + ")") {
            @Override
            protected void execute() throws LNActionException {
                // These columns are computed only so the category and the filter groups can be
                // validated; execute takes its header columns from the facts handler instead.
                Map<String, DataType> cols = createOutputColumns(category, additionalColumns, accessRequest);
                FilterColumns.parseFilters(cols.keySet(), filterGroupList, category, localFilterMap);
            }
        }, modelKey, category);
        
        return new ReadFactsExecutor(category, databaseName, modelKey, localFilterMap, additionalColumns, accessRequest);
    }

    /**
     * The lookup order matters: a registered additional executor for the category always takes
     * precedence over any workspace with the same mnemonic.
     */
    private static ReadFactsHandler createFactsHandler(String category, Set<String> additionalColumns,
            ActionAccessRequest accessRequest)
            throws LNActionException {
        FactsExecutorManager.AdditionalReadFactsExecutor additionalExecutor = FactsExecutorManager.getAdditionalExecutor(category);
        try {
            if (additionalExecutor != null) {
                return additionalExecutor.createReadFactsHandler(category, additionalColumns, accessRequest);
            }
        } catch (LNActionException ex) {
            throw ex;
        }
        // find workspace for mnemonic
        for (FinancialPositionModel workspace : SummaRoot.current().getWorkspaceManager().getAllWorkspaces(FinancialPositionModel.class)) {
            if (StringUtil.equalsIgnoreCase(category, workspace.getMnemonic()) ||
                         (workspace instanceof GeneralLedger && StringUtil.equalsIgnoreCase(
                         category, ((GeneralLedger) workspace).getGsMnemonic()))) {
                // Access is checked before any handler is built, so a denied request yields no
                // handler.
                FinancialPositionModelFactsHandler.checkAccess(accessRequest);
                if(workspace instanceof GeneralLedger){
                    // The last argument is true when the category matched the GS mnemonic. For
                    // example, with mnemonic "GL" and GS mnemonic "GS", category "gs" gives true
                    // and "gl" gives false.
                    return new GeneralLedgerFactsHandler((GeneralLedger)workspace, accessRequest,
                             additionalColumns, StringUtil.equalsIgnoreCase(category, ((GeneralLedger) workspace).getGsMnemonic()));
                }else{
                    return new FinancialPositionModelFactsHandler(workspace, accessRequest, additionalColumns);
                }
            }
        }

        // Reached when there is no additional executor and no workspace mnemonic matches; the
        // message names the category.
        throw LNActionException.createInternalError((Data) UIText.textDE("Es konnte keine Kontenhierarchie mit dem K\u00fcrzel '%1' gefunden werden!").param("%1", (Data) Text.safeValueOf(category)).build());
    }

    /**
     * Mirrors createFactsHandler's lookup and access check, so a category accepted here is also
     * found when execute builds the handler.
     */
    private static Map<String, DataType> createOutputColumns(String category, Set<String> additionalColumns,
            ActionAccessRequest accessRequest)
            throws LNActionException {
        FactsExecutorManager.AdditionalReadFactsExecutor additionalExecutor = FactsExecutorManager.getAdditionalExecutor(category);
        try {
            if (additionalExecutor != null) {
                return additionalExecutor.createOutput(category, additionalColumns, accessRequest);
            }
        } catch (LNActionException ex) {
            throw ex;
        }
        // find workspace for mnemonic
        for (FinancialPositionModel workspace : SummaRoot.current().getWorkspaceManager().getAllWorkspaces(FinancialPositionModel.class)) {
            if (StringUtil.equalsIgnoreCase(category, workspace.getMnemonic()) ||
                         (workspace instanceof GeneralLedger && StringUtil.equalsIgnoreCase(
                         category, ((GeneralLedger) workspace).getGsMnemonic()))) {
                FinancialPositionModelFactsHandler.checkAccess(accessRequest);
                // Every matching workspace, ledger or not, gets the same fixed column map here.
                return FinancialPositionModelFactsHandler.OUTPUT_COLUMNS;
            }
        }
        throw LNActionException.createInternalError((Data) UIText.textDE("Es konnte keine Kontenhierarchie mit dem K\u00fcrzel '%1' gefunden werden!").param("%1", (Data) Text.safeValueOf(category)).build());
    }

    private ReadFactsExecutor(String category, String databaseName, ModelKey modelKey, Map<String, List<String>> filterMap, Set<String> additionalColumns,
            ActionAccessRequest accessRequest) {
        this.category = category;
        this.databaseName = databaseName;
        this.modelKey = modelKey;
        this.filterMap = filterMap;
        this.additionalColumns = additionalColumns;
        this.accessRequest = accessRequest;
    }

    @SuppressWarnings("UnnecessaryLambda")
    @Override
    public void execute(OutputStream outputStream) throws IOException {
        SarahReadAccess access = new SarahReadAccess(databaseName, "ReadFactsExecutor.execute") {

            @Override
            protected void execute() throws IOException {
                // German language, dot as grouping separator, comma as decimal separator, a
                // leading minus sign and dotted day.month.year dates, as the constant names state;
                // for example, 1234.5 would read 1.234,5.
                final LanguageAndFormattingContext localeAndFormattingContext
                        = new LanguageAndFormattingContext(UILanguageTag.GERMAN,
                                UINumberFormat.DOT_GROUPING_SEPARATOR_WITH_COMMA_DECIMAL_SEPARATOR,
                                UINegativeNumberFormat.MINUS_SIGN, UIDateFormat.DD_MM_YYYY_DOTTED);
                try {
                    // The callable returns null only to satisfy its return type; all output goes
                    // to outputStream.
                    localeAndFormattingContext.callInLocaleContext(() -> {
                        RowOutputHandler rowOutputHandler = new RowOutputHandler(outputStream);
                        rowOutputHandler.setFilterMap(filterMap);
                        try {
                            // The handler is built here, inside the read access, and not in the
                            // factory. A failure is unexpected because the same lookup already
                            // succeeded during validation.
                            ReadFactsHandler fh = createFactsHandler(category, additionalColumns, accessRequest);

                            // The header columns come from the handler, not from the map used
                            // earlier for filter parsing.
                            rowOutputHandler.addColumns(fh.getColumnsForOutput());
                            rowOutputHandler.writeColumnHeader();

                            fh.fillOutput(rowOutputHandler);
                        } catch (LNActionException ex) {
                            throw new IllegalStateException("snh: LNActionException can not occur, because they were checked earlier!", ex);
                        }
                        return null;
                    });
                } catch (IOException ex) {
                    // IOException passes through unchanged; any other exception, including the
                    // IllegalStateException above, is wrapped in a RuntimeException.
                    throw ex;
                } catch(Exception ex){
                    throw new RuntimeException(ex);
                }
            }
        };

        try {
            // The read runs on the base IMDB of modelKey, and database failures are wrapped in
            // IOException.
            IMDBManager.instance().getBaseIMDB(modelKey).getDatabaseAccessExecutor().execute(access);
        } catch (DatabaseAccessException | DatabaseException | TimeoutException e) {
            throw new IOException(e);
        }
    }

}
