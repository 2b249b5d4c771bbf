/*
 * Message shapes for the collection of sources: Create reads the name for a new source from a
 * request, and Read writes back one URI path per source. Create validates columns and then the
 * single row in its constructor and rejects a missing name with a contract violation. Read
 * declares its one URI column up front; after that each setSourceRQLCapable followed by write
 * emits one row.
 */
package com.calnolio.adam.database.model.translation.rql._message;

import com.calnolio.adam.database.model.translation.rql.SourceRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _SourceRQLManager {

    public static class Create implements Request {
        private final RequestReader reader;

        public Create(RequestReader reader) throws ResourceException {
            this.reader = reader;
            // The expected columns come from addFields, so the request must carry exactly the name
            // column that getName reads.
            List<Field> fields=new LinkedList<Field>();
            addFields(fields);
            reader.checkColumns(fields.toArray(new Field[fields.size()]));
            reader.checkSingleRow();
        }

        private static final DataField<Name> nameField =
            DataField.valueOf("name", Name.TYPE, true);

        public Name getName() throws ResourceException {
            // The null default makes an absent name visible; it is turned into
            // mandatoryDataMissing so callers of getName never receive null.
            final Name name = reader.getData(nameField, null);
            if (name==null) throw ContractViolationException.mandatoryDataMissing(nameField);
            return name;
        }

        /** Return whether all the request was processed. */
        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }

        private static void addFields(List<Field> fields) {
            fields.add(nameField);
        }

    }

    public static class Read implements Response {
        private final ResponseWriter writer;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            writer.setColumns(new Field[]{ uriField });
        }

        /**
         * Uses the URI_COLUMN constant reached through Response, the same column the other manager
         * Read classes declare.
         */
        private static final DataField<URIPath> uriField = Read.URI_COLUMN;

        public void setSourceRQLCapable(@Nullable SourceRQLCapable sourceRQLCapable) {
            // A null source is written as URIPath.NIL rather than leaving the cell unset.
            writer.setData(uriField, (sourceRQLCapable==null)?URIPath.NIL:sourceRQLCapable.getPath());
        }

        /**
         * Emits the row filled so far; the flag passed is always true here.
         */
        public void write() {
            writer.write(true);
        }

        /**
         * Fills this row with data that need to be retrieved from the data store.
         */
        public void fillRowData() { // Default implementation - does nothing.
        }
    }
}
