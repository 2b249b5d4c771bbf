/*
 * Response with one Name column for a default conversion type constant: the constructor registers
 * the column, setName writes the value into the current row, and fillRowData adds nothing more.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion._message;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.text.Name;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

public abstract class _DefaultConversionTypeConstant {
    
    
    public static class Read implements Response {
        /**
         * The column key is "Name", capitalised, unlike the lower-case "name" used by the currency
         * conversion Read.
         */
        private static final DataField<Name> nameColumn = 
                        DataField.valueOf("Name", Name.TYPE, true);
        
        private final ResponseWriter writer;
        
        
        public Read(ResponseWriter writer) {
            this.writer = writer;
            
            List<Field> fields = new LinkedList<Field>();
            addColumns(fields);
            this.writer.setColumns(fields.toArray(new Field[fields.size()]));
        }
        
        
        public void setName(Name name) {
            this.writer.setData(nameColumn, name);
        }
        
        
        /**
         * Empty, because setName already wrote the value; this class has no write method of its
         * own.
         */
        public void fillRowData() throws ResourceException {
        }
        
        
        private static void addColumns(List<Field> fields) {
            fields.add(nameColumn);
        }
    }
    
}
