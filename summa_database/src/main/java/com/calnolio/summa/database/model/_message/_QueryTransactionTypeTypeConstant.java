/*
 * Sends a query-transaction-type-type constant as a row with one "name" column. Setup must come
 * first: the constructor registers nameColumn with the writer, and only after that may setName
 * place data in it.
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

public abstract class _QueryTransactionTypeTypeConstant {
    public static class Read implements Response {
        /**
         * The field is static, so every instance of this response shares one column definition,
         * which is built once when the class loads.
         */
        private static final DataField<Name> nameColumn = DataField.valueOf("name", Name.TYPE, true);

        private final ResponseWriter writer;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            List<Field> columns = new LinkedList<>();
            // addNameColumn is the only step that adds to the column list, so exactly one column
            // is registered.
            addNameColumn(columns);
            this.writer.setColumns(columns.toArray(new Field[columns.size()]));
        }

        public void setName(Name name) {
            // Any null name is passed to the writer unchanged.
            this.writer.setData(nameColumn, name);
        }

        private static void addNameColumn(List<Field> fields) {
            fields.add(nameColumn);
        }

        /**
         * This method is empty because setName writes directly into the writer and no row state is
         * buffered here.
         */
        @Override
        public void fillRowData() throws ResourceException { }
    }
}
