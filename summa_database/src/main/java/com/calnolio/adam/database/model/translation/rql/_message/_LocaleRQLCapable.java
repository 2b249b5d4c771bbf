/*
 * Describes the response row for reading a locale: two Name columns, localeKey and name. The Read
 * constructor declares the columns on the writer once, and each setter then fills its cell in the
 * current row.
 */
package com.calnolio.adam.database.model.translation.rql._message;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.text.Name;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

public abstract class _LocaleRQLCapable {

    public static class Read implements Response {
        private final ResponseWriter writer;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            // Column order follows addFields, so the writer sees localeKey first and name second;
            // the static fields are set before any instance exists, so the list holds no null
            // entries.
            List<Field> fields=new LinkedList<Field>();
            addFields(fields);
            writer.setColumns(fields.toArray(new Field[fields.size()]));
        }

        private static final DataField<Name> localeKeyField =
            DataField.valueOf("localeKey", Name.TYPE, true);

        public void setLocaleKey(Name value) {
            writer.setData(localeKeyField, value);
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

        /**
         * Keep this list in step with the setters: a setter whose field is left out here writes to
         * a column that setColumns never declared.
         */
        private static void addFields(List<Field> fields) {
            fields.add(localeKeyField);
            fields.add(nameField);
        }

    }
}
