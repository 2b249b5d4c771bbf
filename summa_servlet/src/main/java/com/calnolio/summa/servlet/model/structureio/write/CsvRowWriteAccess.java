package com.calnolio.summa.servlet.model.structureio.write;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.util.csv.CSVParser;
import com.calnolio.lisa.util.csv.CSVParserException;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.summa.servlet.model.structureio.columnhandler.AbstractColumnHandler;
import com.calnolio.summa.servlet.model.structureio.columnhandler.AttributableCache;
import com.calnolio.summa.servlet.model.structureio.columnhandler.ElementRowContext;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.io.IOException;
import java.util.List;

import ln.imdb.txn.WriteTransaction;

/**
 * An IMDBAccessor for writing the rows in a .csv file into the elements.
 * This class encapsulates column execution and all subsequent/required work.
 */
class CsvRowWriteAccess extends SarahWriteAccess {

    final CSVParser parser;
    final String userName;
    final List columnHandlerList;
    final ChangeStructureActionService service; //not used

    /**
     * Creates and returns a CsvRowWriteAccess access.
     * @param service The owning service.
     * @param accessDescription The description of the access.
     * @param name The name of the task.
     * @param executionPriority The execution priority of the access.
     * @param parser The underlying CSV parser
     * @param userName The name of the user for the access
     * @param columnHandlerList The column handlers applied to each row
     */
    CsvRowWriteAccess(ChangeStructureActionService service, String accessDescription, String name, WriteTransaction.ExecutionPriority executionPriority, CSVParser parser, String userName, List columnHandlerList) {
        super(accessDescription, name, executionPriority);
        this.service = service;
        this.parser = parser;
        this.userName = userName;
        this.columnHandlerList = columnHandlerList;
    }

    /**
     * Rows are processed in parser order until no values remain. An empty input runs no column
     * handler at all.
     */
    @Override
    protected void execute() throws IOException, LNActionException {

        // One cache is shared by all rows of this access. Whatever a handler stores for one row is
        // visible to later rows.
        final AttributableCache cache = new AttributableCache();

        while(parser.hasMoreValues()) {
            try {
                List columnValues = parser.nextColumnValues();
                ElementRowContext rowContext = new ElementRowContext(userName, columnValues, cache);
                // Handlers run in list order on every row. A failure in any handler ends the whole
                // run at that row, and earlier rows stay handled.
                for (AbstractColumnHandler columnHandler : (List<AbstractColumnHandler>) this.columnHandlerList) {
                    columnHandler.checkColumnsAndHandleRow(rowContext, null);
                }
            } catch (CSVParserException e) {
                // Parse failures and illegal user actions are both reported as internal errors and
                // stop the loop at the failing row.
                throw LNActionException.createInternalError(e);
            } catch (IllegalUserActionException e) {
                throw LNActionException.createInternalError(e);
            }
        }

        // This line runs only when every row succeeded. When a row throws, the cache is left
        // uncleared.
        cache.clear();//clear structures that are not needed anymore
    }
}
