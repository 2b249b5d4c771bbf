/*
 * Builds and streams a table of every element of every element handler, optionally narrowed to
 * chosen columns and categories. The static factory runs one read access that creates all element
 * handlers, gathers the union of their output columns and indexes the handlers by category. It
 * then selects the output columns, parses the filter groups against them and keeps only the
 * handlers named by a Category filter, if there is one. A later execute call opens a second read
 * access on the same model and writes the column header followed by the rows each kept handler
 * builds for each of its identifiables.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.Nullable;

public class ReadCompleteStructureExecutor implements ChunkedHTTPMessageOutputContentHandler.ChunkExecutor {

    private final String databaseName;
    private final ModelKey modelKey;

    private final Map<String, List<String>> filterMap;
    private final Map<String, DataType> columnTypes;
    /**
     * Handlers in category-map order, already narrowed by any Category filter; execute walks them
     * in this order.
     */
    private final List<ElementHandler<? extends Identifiable>> elementHandlers;

    public static ReadCompleteStructureExecutor checkParameterAndCreateExecutor(
            String databaseName, ModelKey modelKey, String columnsString, List<String> filterGroups,
            AdditionalRequestInfo additionalRequestInfo, @Nullable String[] outputColumns
    ) throws LNActionException {
        // collect the columns of all element handlers
        Map<String, List<String>> filterMap = new HashMap<>();
        // columnTypes receives only the selected subset of allColumns, while allColumns must be
        // filled inside the read access because the handlers only exist there.
        Map<String, DataType> columnTypes = new LinkedHashMap<>();
        Map<String, DataType> allColumns = new LinkedHashMap<>();
        // The unchecked cast takes back the category-keyed map that the read access passes to
        // setResult.
        Map<String, ElementHandler<? extends Identifiable>> elementHandlers = (Map<String, ElementHandler<? extends Identifiable>>) FilterColumns.executeRead(
                new SarahReadAccess(databaseName, "ReadCompleteStructureExecutor.checkParameterAndCreateExecutor (cat=" + columnsString + ")") {
                    @Override
                    protected void execute() {
                        List<ElementHandler<? extends Identifiable>> elementHandlerList =
                                ColumnHandlerFactory.createElementHandlers(additionalRequestInfo, true);

                        // A column name offered by several handlers keeps the type from the last
                        // of them in list order.
                        for (ElementHandler<? extends Identifiable> elementHandler : elementHandlerList) {
                            allColumns.putAll(elementHandler.getOutputColumnTypes());
                        }

                        Map<String, ElementHandler<? extends Identifiable>> elementHandlerMap = new LinkedHashMap<>();
                        for (ElementHandler<? extends Identifiable> handler : elementHandlerList) {
                            // Keyed by category: if two handlers share a category, the later one
                            // replaces the earlier but keeps the earlier one's place in iteration
                            // order.
                            elementHandlerMap.put(handler.getCategory(), handler);
                        }

                        setResult(elementHandlerMap);
                    }
                },
                modelKey,
                columnsString
        );

        FilterColumns.copyColumns(allColumns, outputColumns, columnTypes);
        // Filters are parsed after the copy, so they are checked against the selected columns only
        // and not against allColumns.
        FilterColumns.parseFilters(columnTypes.keySet(), filterGroups, columnsString, filterMap);

        List<ElementHandler<? extends Identifiable>> filteredElementHandlers;
        // A Category filter selects whole handlers rather than rows. For example, filter values
        // [C, A] with handlers A, B and C keep A then C: map order, not filter order.
        if (filterMap.containsKey("Category")) {
            List<String> categories = filterMap.get("Category");
            filteredElementHandlers = elementHandlers.entrySet().stream()
                    .filter(e -> categories.contains(e.getKey()))
                    .map(Map.Entry::getValue)
                    .collect(Collectors.toList());
        } else {
            filteredElementHandlers = new ArrayList<>(elementHandlers.values());
        }

        return new ReadCompleteStructureExecutor(databaseName, modelKey, filterMap, columnTypes, filteredElementHandlers);
    }

    private ReadCompleteStructureExecutor(String databaseName,
                                          ModelKey modelKey,
                                          Map<String, List<String>> filterMap,
                                          Map<String, DataType> columnTypes,
                                          List<ElementHandler<? extends Identifiable>> elementHandlers)
    {
        this.databaseName = databaseName;
        this.modelKey = modelKey;
        // The copy is shallow: the map is new, but its value lists are shared with the map built
        // in the factory.
        this.filterMap = new HashMap<>(filterMap);
        this.columnTypes = columnTypes;
        this.elementHandlers = elementHandlers;
    }

    @Override
    public void execute(OutputStream outputStream) throws IOException {
        SarahReadAccess access = new SarahReadAccess(databaseName, "ReadCompleteStructureExecutor.execute") {
            @Override
            protected void execute() throws IOException {
                RowOutputHandler rowOutputHandler = new RowOutputHandler(outputStream);
                rowOutputHandler.setFilterMap(filterMap);
                rowOutputHandler.addColumns(columnTypes);
                rowOutputHandler.writeColumnHeader();

                for (ElementHandler<? extends Identifiable> handler : elementHandlers) {
                   // Every identifiable of each kept handler is written, with no per-element
                   // search.
                   Iterator<? extends Identifiable> identifiableIterator = handler.getAllIdentifiables();
                    while (identifiableIterator.hasNext()) {
                        Identifiable identifiable = identifiableIterator.next();
                        handler.createRowsFor(identifiable, rowOutputHandler);
                        // Values are cleared after each identifiable, before the next one's rows
                        // are built.
                        rowOutputHandler.clearValues();
                    }
                }
            }
        };

        try {
            // The read runs on the base IMDB of modelKey. The three database failures are wrapped
            // in IOException, the only checked exception this execute declares.
            IMDBManager.instance().getBaseIMDB(modelKey).getDatabaseAccessExecutor().execute(access);
        } catch (DatabaseAccessException | DatabaseException | TimeoutException e) {
            throw new IOException(e);
        }
    }

}
