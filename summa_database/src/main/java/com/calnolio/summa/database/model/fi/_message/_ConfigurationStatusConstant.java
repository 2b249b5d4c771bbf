/*
 * Publishes a configuration status constant by its name through a response writer as a one-column
 * row. The constructor gathers the columns through addColumns and hands them to the writer as an
 * array. setName then fills the name cell.
 */
package com.calnolio.summa.database.model.fi._message;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.text.Name;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

/**
 * Configuration status constant.
 */
public abstract class _ConfigurationStatusConstant {

    //============= Automatically generated code: Start =============

    public static class Read
    implements Response {

        /**
         * This is the single column, keyed as "name" and typed by Name.TYPE.
         */
        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);

        private final ResponseWriter writer;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            List<Field> fieldList = new LinkedList<>();
            // Columns are collected in a list first so that registration lives in one helper; the
            // resulting array holds exactly nameField.
            addColumns(fieldList);
            this.writer.setColumns(fieldList.toArray(new Field[fieldList.size()]));
        }

        public void setName(Name name) {
            // The value goes straight to the writer under nameField and is not checked for null
            // here.
            this.writer.setData(nameField, name);
        }

        @Override
        public void fillRowData()
        throws ResourceException {
    
        }

        private static void addColumns(List<Field> fieldCollection) {
            fieldCollection.add(nameField);
            
        }
    }

    //============= Automatically generated code: End =============

}
