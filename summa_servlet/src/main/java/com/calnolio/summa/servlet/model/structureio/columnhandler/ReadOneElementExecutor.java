/*
 * Streams a table for the elements of one category that match one attribute value. The static
 * factory, inside a read access, gets the single output element handler for the category and
 * stores its search results. It then selects output columns from that handler alone and parses the
 * filter groups against them. Execute writes the header and the rows the handler builds for each
 * stored identifiable.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.Nullable;

public class ReadOneElementExecutor implements ChunkedHTTPMessageOutputContentHandler.ChunkExecutor {

    private final String category;
    private final String databaseName;
    private final Map<String, List<String>> filterMap;
    private final ModelKey modelKey;
    private final Map<String, DataType> columnTypes;
    /**
     * Found once by the factory; execute writes exactly these elements and does not search again.
     */
    private final List<Identifiable> identifiables;
    private final ElementHandler<? extends Identifiable> elementHandler;

    public static ReadOneElementExecutor checkParameterAndCreateExecutor(
            String databaseName, ModelKey modelKey, String category, String attribute, String id,
            boolean deep, List<String> filterGroups, AdditionalRequestInfo additionalRequestInfo,
            @Nullable String[] outputColumns
    ) throws LNActionException {
        // check category, parse filter strings
        HashMap<String, List<String>> filterMap = new HashMap<>();
        Map<String, DataType> columnTypes = new LinkedHashMap<>();
        ArrayList<Identifiable> identifiables = new ArrayList<>();

        ElementHandler<? extends Identifiable> elementHandler = (ElementHandler<? extends Identifiable>) FilterColumns.executeRead(
                new SarahReadAccess(databaseName, "ReadOneElementExecutor.checkParameterAndCreateExecutor (cat=" + category + ")") {
                    @Override
                    protected void execute() throws LNActionException {
                        // One handler serves the whole request. The search matches the given
                        // attribute against id, with a read permission check, and deep controls
                        // whether further identifiables are included.
                        ElementHandler<? extends Identifiable> elementHandlerForOutput = ColumnHandlerFactory.getElementHandlerForOutput(category, additionalRequestInfo);
                        // A new AttributableCache is created for each search, so no cache is
                        // shared between requests.
                        identifiables.addAll(elementHandlerForOutput.searchIdentifiables(attribute, id, ObjectHandler.PermissionCheckType.READ, new AttributableCache(), deep));
                        setResult(elementHandlerForOutput);
                    }
                },
                modelKey,
                category
        );

        // Columns are taken from this handler's output columns only, optionally narrowed to the
        // named output columns.
        FilterColumns.copyColumns(elementHandler.getOutputColumnTypes(), outputColumns, columnTypes);
        // Filters are checked against the selected columns, with the request category passed
        // along.
        FilterColumns.parseFilters(columnTypes.keySet(), filterGroups, category, filterMap);

        return new ReadOneElementExecutor(databaseName, modelKey, category, filterMap, columnTypes, elementHandler, identifiables);
    }

    private ReadOneElementExecutor(String databaseName,
                                   ModelKey modelKey,
                                   String category,
                                   Map<String, List<String>> filterMap,
                                   Map<String, DataType> columnTypes,
                                   ElementHandler<? extends Identifiable> elementHandler,
                                   List<Identifiable> identifiables)
    {
        this.databaseName = databaseName;
        this.modelKey = modelKey;
        this.category = category;
        this.filterMap = filterMap;
        this.columnTypes = columnTypes;
        this.identifiables = identifiables;
        this.elementHandler = elementHandler;
    }

    @Override
    public void execute(OutputStream outputStream) throws IOException {
        SarahReadAccess access = new SarahReadAccess(databaseName, "ReadOneElementExecutor.execute (cat=" + category + ")") {

            @Override
            protected void execute() throws IOException {
                RowOutputHandler rowOutputHandler = new RowOutputHandler(outputStream);

                rowOutputHandler.setFilterMap(filterMap);
                rowOutputHandler.addColumns(columnTypes);
                rowOutputHandler.writeColumnHeader();

                // Values are cleared only once, after all identifiables have been written, and not
                // between them.
                for (Identifiable identifiable : identifiables) {
                    elementHandler.createRowsFor(identifiable, rowOutputHandler);
                }
                rowOutputHandler.clearValues();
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
