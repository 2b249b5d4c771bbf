/*
 * Streams a table for the elements named by a comma-separated list of OIDs. The static factory,
 * inside one read access, finds for each OID the element handlers that accept the object and match
 * the category, then collects each handler's search results for that OID into a per-handler set.
 * Output columns come either from the matched handlers or, when columns are named, from all
 * handlers; filters are then parsed against them. Execute writes the header and the rows that each
 * handler builds for its collected identifiables, in the order the handlers were first matched.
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.Nullable;

public class ReadMultipleElementsExecutor implements ChunkedHTTPMessageOutputContentHandler.ChunkExecutor {

    private final String databaseName;
    private final Map<String, List<String>> filterMap;
    /**
     * Insertion-ordered map of handler to the identifiables it will write; the sets drop repeats,
     * so an element reached through two OIDs is written once per handler.
     */
    private final Map<ElementHandler<? extends Identifiable>, Set<Identifiable>> elementIdentifiables;
    private final ModelKey modelKey;
    private final Map<String, DataType> outputColumnTypes;

    public static ReadMultipleElementsExecutor checkParameterAndCreateExecutor(
            String databaseName, ModelKey modelKey, String id, boolean deep,
            List<String> filterGroups, AdditionalRequestInfo additionalRequestInfo,
            @Nullable String[] outputColumns, String category
    ) throws LNActionException {
        Map<String, List<String>> filterMap = new HashMap<>();
        Map<ElementHandler<? extends Identifiable>, Set<Identifiable>> elementIdentifiables = new LinkedHashMap<>();
        Map<String, DataType> outputColumnTypes = new LinkedHashMap<>();

        FilterColumns.executeRead(new SarahReadAccess(databaseName, "ReadMultipleElementsExecutor.checkParameterAndCreateExecutor") {
                        @Override
                        protected void execute() throws LNActionException {
                            // The value is split on commas without trimming, so "12,34" gives two
                            // OIDs, while "12, 34" gives "12" and " 34".
                            String[] oids = id.split(",");

                            // search elements referenced by OIDs and save the corresponding identifiables
                            List<ElementHandler<? extends Identifiable>> elementHandlers =
                                    ColumnHandlerFactory.createElementHandlers(additionalRequestInfo, false);

                            for (String oid : oids) {
                                // A HashSet gives no fixed order, but output order is fixed later
                                // by the first insertion into elementIdentifiables.
                                Set<ElementHandler<? extends Identifiable>> handlersForOid = new HashSet<>();
                                Identifiable objByOid = ElementHandler.getIdentifiableByOid(oid);
                                for (ElementHandler<?> handler : elementHandlers) {
                                    try {
                                        // A handler counts for this OID only if checkAccessibility
                                        // accepts the object without throwing and its category
                                        // matches; a thrown LNActionException only excludes that
                                        // handler.
                                        handler.checkAccessibility(objByOid, false);
                                        if (handler.categoryMatches(category)) {
                                            handlersForOid.add(handler);
                                        }
                                    } catch (LNActionException ignored) {
                                        // element is not accessible for this handler
                                    }
                                }

                                // If no handler accepts an OID, the whole request fails, even when
                                // other OIDs were found; the message names the OID.
                                if (handlersForOid.isEmpty()) {
                                    throw LNActionException.createInternalError((Data) UIText.textDE("OID '%1' wurde nicht gefunden!").param("%1", (Data) Text.safeValueOf(oid)).build());
                                }

                                for (ElementHandler<? extends Identifiable> handler : handlersForOid) {
                                    // The search uses the attribute "oid", and the deep flag
                                    // controls whether further identifiables beyond the one with
                                    // this OID may be included.
                                    List<? extends Identifiable> identifiables = handler.searchIdentifiables("oid", oid, ObjectHandler.PermissionCheckType.READ, null, deep);
                                    if (!elementIdentifiables.containsKey(handler)) {
                                        elementIdentifiables.put(handler, new LinkedHashSet<>());
                                    }
                                    elementIdentifiables.get(handler).addAll(identifiables);
                                }
                            }
                            // create output columns depending on the matched element handlers
                            if (outputColumns == null) {
                                for (ElementHandler<? extends Identifiable> elementHandler : elementIdentifiables.keySet()) {
                                    outputColumnTypes.putAll(elementHandler.getOutputColumnTypes());
                                }
                            } else {
                                // Named columns are picked from the columns of all handlers, so a
                                // requested column may come from a handler that matched no OID.
                                Map<String, DataType> allColumns = new LinkedHashMap<>();
                                for (ElementHandler<? extends Identifiable> elementHandler : elementHandlers) {
                                    allColumns.putAll(elementHandler.getOutputColumnTypes());
                                }
                                FilterColumns.copyColumns(allColumns, outputColumns, outputColumnTypes);
                            }
                        }
                    },
                modelKey,
                "*"
        );

        // parse filter groups
        FilterColumns.parseFilters(outputColumnTypes.keySet(), filterGroups, "*", filterMap);

        return new ReadMultipleElementsExecutor(databaseName, modelKey, elementIdentifiables, filterMap, outputColumnTypes);
    }

    private ReadMultipleElementsExecutor(String databaseName,
                                         ModelKey modelKey,
                                         Map<ElementHandler<? extends Identifiable>, Set<Identifiable>> elementIdentifiables,
                                         Map<String, List<String>> filterMap,
                                         Map<String, DataType> outputColumnTypes)
    {
        this.databaseName = databaseName;
        this.modelKey = modelKey;
        this.elementIdentifiables = elementIdentifiables;
        this.filterMap = filterMap;
        this.outputColumnTypes = outputColumnTypes;
    }

    @Override
    public void execute(OutputStream outputStream) throws IOException {
        SarahReadAccess access = new SarahReadAccess(databaseName, "ReadMultipleElementsExecutor.execute") {

            @Override
            protected void execute() throws IOException {
                RowOutputHandler rowOutputHandler = new RowOutputHandler(outputStream);

                rowOutputHandler.setFilterMap(filterMap);
                rowOutputHandler.addColumns(outputColumnTypes);
                rowOutputHandler.writeColumnHeader();

                // Each handler writes rows only for its own collected identifiables, clearing
                // values after each one.
                for (Map.Entry<ElementHandler<? extends Identifiable>, Set<Identifiable>> entry : elementIdentifiables.entrySet()) {
                    for (Identifiable identifiable : entry.getValue()) {
                        entry.getKey().createRowsFor(identifiable, rowOutputHandler);
                        rowOutputHandler.clearValues();
                    }
                }
            }
        };

        try {
            // The read runs on the base IMDB of modelKey, and database failures are wrapped in
            // IOException.
            IMDBManager.instance().getBaseIMDB(modelKey).getDatabaseAccessExecutor().execute(access);
        } catch (TimeoutException | DatabaseAccessException | DatabaseException e) {
            throw new IOException(e);
        }
    }

}
