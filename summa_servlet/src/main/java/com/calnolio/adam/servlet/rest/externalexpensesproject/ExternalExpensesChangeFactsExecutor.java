/*
 * Imports tab-separated external-expense data for the "externalexpenses" category. It reads the
 * header row to get column handlers from the change executor, then passes every data row to all of
 * those handlers. Once the input is exhausted it calls finishExecution on each handler. One
 * ProjectHandler and one AttributableCache are shared by all rows, and I/O or parse failures
 * become internal action errors.
 */
package com.calnolio.adam.servlet.rest.externalexpensesproject;

import com.calnolio.lisa.util.csv.CSVParser;
import com.calnolio.lisa.util.csv.CSVParserException;
import com.calnolio.summa.servlet.model.structureio.columnhandler.AbstractColumnHandler;
import com.calnolio.summa.servlet.model.structureio.columnhandler.AttributableCache;
import com.calnolio.summa.servlet.model.structureio.columnhandler.ChangeFactsExecutor;
import com.calnolio.summa.servlet.model.structureio.columnhandler.FactsExecutorManager;
import com.calnolio.summa.servlet.model.structureio.columnhandler.FactsRowContext;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ln.base_data.exception.LNException;
import ln.base_data.text.Text;
import ln.base_util.EncodingUtil;
import ln.imdb.locking.LockOwner;

import org.jetbrains.annotations.Nullable;

public class ExternalExpensesChangeFactsExecutor implements FactsExecutorManager.AdditionalChangeFactsExecutor {
    @Override
    public void changeFacts(Map<String, List<String>> queryParameters, boolean formatCorrect, InputStream input, @Nullable InputStream model, ChangeFactsExecutor changeFactsExecutor, String separator, String decSeparator, LockOwner lockHandler, String mappingName) throws LNActionException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, separator))) {
            // Fields are tab-separated regardless of the separator argument, and double quotes
            // serve as both quote and escape character.
            CSVParser parser = new CSVParser("\t", "\"", "\"", true, true, reader);

            // A stream with no values at all, not even a header row, is rejected before any
            // handler is built.
            if (!parser.hasMoreValues()) {
                throw LNActionException.createInternalError(Text.valueOf("empty file"));
            }

            // The first row is always taken as headers. Each header is cleaned with the same
            // replaceCharactersForCSV call as the data cells, so names match the cleaned values.
            List<String> headers = parser.nextColumnValues();
            List<String> headersFromRow = new ArrayList<>(headers.size());
            for (String header : headers) {
                headersFromRow.add(EncodingUtil.replaceCharactersForCSV(header, true));
            }
            // The handler list is chosen by the change executor from the cleaned header names;
            // each handler receives every row in turn.
            List<? extends AbstractColumnHandler> handlers = changeFactsExecutor.getFactsColumnHandlerList(headersFromRow);
            // Created once and shared by every row context, so anything cached while handling one
            // row is visible to later rows.
            AttributableCache attributableCache = new AttributableCache();
            ProjectHandler handler = new ProjectHandler();

            while (parser.hasMoreValues()) {
                List<String> row = parser.nextColumnValues();
                List<String> valueFromRow = new ArrayList<>(row.size());
                for (String header : row) {
                    valueFromRow.add(EncodingUtil.replaceCharactersForCSV(header, true));
                }
                // Each row gets a fresh context bound to the same ProjectHandler, which the column
                // handlers use for access checks.
                FactsRowContext context = new FactsRowContext(valueFromRow, attributableCache);
                context.setHandler(handler);
                for (AbstractColumnHandler columnHandler : handlers) {
                    columnHandler.checkColumnsAndHandleRow(context, null);
                }
            }
            // Runs only after all rows are handled, so handlers can buffer rows and apply them at
            // the end. If any row throws, this step is never reached.
            for (AbstractColumnHandler columnHandler : handlers) {
                columnHandler.finishExecution();
            }
        } catch (IOException | CSVParserException e) {
            // IOException and CSVParserException are wrapped with the original as cause;
            // LNActionException thrown by handlers passes through unchanged.
            throw LNActionException.createInternalError(LNException.getMessageDataFrom(e), e);
        }
    }
}
