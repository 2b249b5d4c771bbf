/*
 * Defines the message shapes for one source resource: Read writes its name into a response row,
 * and Update reads a new name from a request. Each side declares the single name column through
 * its own addFields. The Update constructor calls checkColumns and then checkSingleRow, either of
 * which can throw ResourceException, so a request is validated before any getter runs.
 */
package com.calnolio.adam.database.model.translation.rql._message;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.text.Name;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

public abstract class _SourceRQLCapable {

    public static class Read implements Response {
        private final ResponseWriter writer;

        public Read(ResponseWriter writer) {
            // The column list is built from addFields and turned into an array, so adding a field
            // there is enough to declare it.
            this.writer = writer;
            List<Field> fields=new LinkedList<Field>();
            addFields(fields);
            writer.setColumns(fields.toArray(new Field[fields.size()]));
        }

        private static final DataField<Name> nameField =
            DataField.valueOf("name", Name.TYPE, true);

        public void setName(Name value) {
            writer.setData(nameField, value);
        }

        /**
         * Fills this row with data that need to be retrieved from the data store.
         */
        public void fillRowData() throws ResourceException { // Default implementation - does nothing.
        }

        private static void addFields(List<Field> fields) {
            fields.add(nameField);
        }

    }

    /**
     * Request side of the source resource; an instance exists only once its constructor checks
     * have passed.
     */
    public static class Update implements Request {
        private final RequestReader reader;

        public Update(RequestReader reader) throws ResourceException {
            this.reader = reader;
            List<Field> fields=new LinkedList<Field>();
            addFields(fields);
            reader.checkColumns(fields.toArray(new Field[fields.size()]));
            // Runs after the column check, so a request with wrong columns fails before its row
            // count is looked at.
            reader.checkSingleRow();
        }

        /**
         * A separate copy of the Read name field, with the same name, type and required flag, so
         * both sides agree on the column.
         */
        private static final DataField<Name> nameField =
            DataField.valueOf("name", Name.TYPE, true);

        public Name getName() throws ResourceException {
            // Reads with a null default so an absent name can be detected; a missing value becomes
            // the mandatoryDataMissing contract violation instead of a null return, so this getter
            // never returns null.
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
}
