/*
 * Sends a year-to-date constant as a response with one "name" column. The constructor registers
 * the column with the writer through a list, and setName then stores the value in it directly.
 * Because the data is already in the writer, fillRowData adds nothing.
 */
package com.calnolio.summa.database.model._message;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.text.Name;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

public abstract class _YearToDateConstant {
    public static class Read implements Response {
        /**
         * The column is static, named "name", and typed by Name.TYPE, so every instance shares
         * this one definition.
         */
        private static final DataField<Name> nameColumn = DataField.valueOf("name", Name.TYPE, true);

        private final ResponseWriter writer;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            List<Field> columns = new LinkedList<>();
            addNameColumn(columns);
            // The list built by addNameColumn is turned into an array sized to its length, here 1,
            // to match setColumns.
            this.writer.setColumns(columns.toArray(new Field[columns.size()]));
        }

        public void setName(Name name) {
            // The name is passed to the writer as given, with no substitution for null.
            this.writer.setData(nameColumn, name);
        }

        private static void addNameColumn(List<Field> fields) {
            fields.add(nameColumn);
        }

        @Override
        public void fillRowData() throws ResourceException { }
    }
}
