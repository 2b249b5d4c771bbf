package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.rql._message;

import com.calnolio.sarah.database.model.master_slave.rql.RQLMaster;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.rql.TranslationAtHistoricalRateRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

/**
 * A helper class, which contains inner classes for CRUD commands on {@link TranslationAtHistoricalRateRQLCapable}s via RQL.
 */
public abstract class _TranslationAtHistoricalRateRQLManager {
    /**
     * Wraps a single-row request with the columns name, parent and optional master. The
     * constructor checks the columns and the row count, so the getters can always read the first
     * row.
     */
    public static class Create implements Request {
        private final RequestReader reader;
        /**
         * The boolean matches the contracts below: true for the mandatory name and parent, false
         * for the optional master.
         */
        private static final DataField<Name> NAME = DataField.valueOf("name", (DataType) Name.TYPE, true);
        private static final DataField<URIPath> PARENT = DataField.valueOf("parent", (DataType) URIPath.TYPE, true);
        private static final DataField<URIPath> MASTER = DataField.valueOf("master", (DataType) URIPath.TYPE, false);

        public Create(RequestReader reader) throws ResourceException {
            this.reader = reader;
            List<Field> fields = new LinkedList<>();
            addFields(fields);
            // The column check uses exactly the fields listed in addFields, so a new DataField has
            // to be added there as well.
            this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
            // This runs in the constructor, so a request with more or fewer rows is rejected
            // before any getter runs.
            this.reader.checkSingleRow();
        }

        private static void addFields(List<Field> fields) {
            fields.add(NAME);
            fields.add(PARENT);
            fields.add(MASTER);
        }

        /**
         * Retrieves the column {@code name} of the first row in the following structure:
         * <pre>
         * {@code root
         *    row
         *       column "NAME" "Name"
         * }
         * </pre>
         * with the following contract:
         * <ul>
         * <li> {@code name} is encoded as {@link ln.base_data.text.Name}.
         * <li> {@code name} may not be null.
         * <li> {@code name} is mandatory.
         * </ul>
         */
        public Name getName() throws ResourceException {
            // A null default lets a missing name become a contract violation that names the NAME
            // field.
            Name name = this.reader.getData(NAME, null);
            if (name == null) {
                throw ContractViolationException.mandatoryDataMissing(NAME);
            }
            return name;
        }

        /**
         * Retrieves the column {@code parent} of the first row in the following structure:
         * <pre>
         * {@code root
         *    row
         *       column "PARENT" "URI"
         * }
         * </pre>
         * with the following contract:
         * <ul>
         * <li> {@code parent} is encoded as {@link ln.base_data.uri.URIPath}.
         * <li> {@code parent} may not be null.
         * <li> {@code parent} is mandatory.
         * </ul>
         */
        public RQLHierarchyElement getParent() throws ResourceException {
            URIPath uriPath = this.reader.getData(PARENT, null);
            // Resolves the parent path to the hierarchy element it names.
            return ResourceUtil.loadResource(RQLHierarchyElement.class, uriPath);
        }

        /**
         * Retrieves the column {@code master} of the first row in the following structure:
         * <pre>
         * {@code root
         *    row
         *       column "MASTER" "URI"
         * }
         * </pre>
         * with the following contract:
         * <ul>
         * <li> {@code master} is encoded as {@link ln.base_data.uri.URIPath}.
         * <li> {@code master} may not be null.
         * <li> {@code master} is optional.
         * </ul>
         */
        public RQLMaster getMaster(RQLMaster defaultValue) throws ResourceException {
            URIPath master = this.reader.getData(MASTER, null);
            // An absent master returns the caller's default without loading anything. Only a
            // present path is resolved.
            if (master == null) {
                return defaultValue;
            }

            return ResourceUtil.loadResource(RQLMaster.class, master);
        }

        public boolean isReaderContentEmpty() {
            return this.reader.isReaderContentEmpty();
        }
    }

    /**
     * Writes a single URI column back to the client for one translation object.
     */
    public static class Read implements Response {
        private static final DataField<URIPath> URI_FIELD = URI_COLUMN;
        private final ResponseWriter writer;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            this.writer.setColumns(new Field[]{URI_FIELD});
        }

        /**
         * Writes {@code object} to the response message:
         * <pre>
         * {@code root
         *    row
         *       column "object" "URI"
         * }
         * </pre>
         * See {@link #URI_FIELD}.
         * with the following contract:
         * <ul>
         * <li> {@code object} is encoded as {@link ln.base_data.uri.URIPath}.
         * <li> {@code object} <b>should</b> not be null.
         * </ul>
         */
        public void setTranslationAtHistoricalRateRQLCapable(@Nullable TranslationAtHistoricalRateRQLCapable object) {
            // A null object is written as URIPath.NIL, so the column is always filled.
            this.writer.setData(URI_FIELD, object == null ? (Data) URIPath.NIL : (Data) object.getPath());
        }

        public void fillRowData() {
        }

        public void write() {
            this.writer.write(true);
        }
    }
}
