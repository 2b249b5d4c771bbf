/*
 * Streams the structure elements of one category as rows into a chunked HTTP response, in two
 * phases. The static factory runs a read access on the model to get the category's element
 * handler, selects the output columns and parses the filters, so bad parameters fail with
 * LNActionException before any output. execute later opens a second read access on the same model
 * and writes the column header, then the rows for every identifiable the handler returns. The
 * final fields carry the handler, columns and filters from the first phase to the second.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.web.shared.ChunkedHTTPMessageOutputContentHandler;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.summa.servlet.model.structureio.read.RowOutputHandler;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.Nullable;

/**
 * Implementierung des Lesens von Strukturelementen einer Kategorie.
 */
public class ReadCategoryStructureExecutor implements ChunkedHTTPMessageOutputContentHandler.ChunkExecutor {

    /**
     * @param access
     *            Name des Zugriffs auf das Modell
     * @param modelKey
     *            Model Key des Modells
     * @param category
     *            Kategorie
     * @param filterStrings
     *            Liste mit Filterbedingungen
     * @param columns
     *            gewünschte Ausgabespalten
     */
    public static ReadCategoryStructureExecutor checkParameterAndCreateExecutor(final String access,
            ModelKey modelKey, final String category, List<String> filterStrings,
            AdditionalRequestInfo additionalRequestInfo, @Nullable String[] columns) throws LNActionException {
        // Check parameters: category + columns, Fill columnTypes from the columns parameter, filterMap from list of
        // Filter
        Map<String, List<String>> filterMap = new HashMap<>();
        // Insertion order is kept, so columns are output in the order copyColumns adds them.
        Map<String, DataType> columnTypes = new LinkedHashMap<>();

        // Erzeuge ElementHandler für den Readzugriff
        ElementHandler<? extends Identifiable> handler = FilterColumns.executeRead(new SarahReadAccess(access,
            "ReadCategoryStructureExecutor.checkParameterAndCreateExecutor (cat=" + category + ")") {
            @Override
            protected void execute() throws LNActionException {
                setResult(ColumnHandlerFactory.getElementHandlerForOutput(category, additionalRequestInfo));
            }
        }, modelKey, category);

        // Restricts the handler's available columns to the requested ones and fills columnTypes.
        FilterColumns.copyColumns(handler.getOutputColumnTypes(), columns, columnTypes);
        // Filters are parsed only after column selection, because they receive the chosen column
        // names.
        FilterColumns.parseFilters(columnTypes.keySet(), filterStrings, category, filterMap);

        return new ReadCategoryStructureExecutor(access, modelKey, category, filterMap, columnTypes, handler);
    }

    /**
     * All fields are set once by the factory and only read in execute.
     */
    private final String accessName;
    private final ModelKey modelKey;
    private final String category;
    private final Map<String, List<String>> filterMap;
    private final Map<String, DataType> columnTypes;
    private final ElementHandler<? extends Identifiable> handler;

    private ReadCategoryStructureExecutor(String access, ModelKey modelkey, String category,
            Map<String, List<String>> filterMap, Map<String, DataType> columnTypes,
            ElementHandler<? extends Identifiable> handler) {
        this.accessName = access;
        this.modelKey = modelkey;
        this.category = category;
        this.filterMap = filterMap;
        this.columnTypes = columnTypes;
        this.handler = handler;
    }

    /* (non-Javadoc)
     * @see com.calnolio.lisa.web.shared.ChunkedHTTPMessageOutputContentHandler.ChunkExecutor#execute(java.io.OutputStream)
     */
    @Override
    public void execute(final OutputStream outputStream) throws IOException {

        // Rows are produced inside a fresh read access with the same access name, run on the
        // model's database access executor below.
        SarahReadAccess readAccess = new SarahReadAccess(accessName,
            "ReadCategoryStructureExecutor.execute (cat=" + category + ")") {
            @Override
            protected void execute() throws IOException {
                RowOutputHandler outputHandler = new RowOutputHandler(outputStream);
                outputHandler.setFilterMap(filterMap);
                outputHandler.addColumns(columnTypes);
                // The header goes out before any row, using the columns registered just above.
                outputHandler.writeColumnHeader();

                // Erzeuge die einzelnen Haupt- und Folgezeilen
                Iterator<? extends Identifiable> identifiables = handler.getAllIdentifiables();

                while (identifiables.hasNext()) {
                    Identifiable identifiable = identifiables.next();
                    // One identifiable may yield several rows, a main row and follow-up rows.
                    handler.createRowsFor(identifiable, outputHandler);
                    // Values are cleared after each identifiable so none carry over into the next
                    // element's rows.
                    outputHandler.clearValues();
                }
            }
        };

        try {
            IMDBManager.instance().getBaseIMDB(modelKey).getDatabaseAccessExecutor().execute(readAccess);
        }
        catch (TimeoutException | DatabaseAccessException | DatabaseException e) {
            // The database failures are wrapped because execute may only throw IOException.
            throw new IOException(e);
        }
    }
}
