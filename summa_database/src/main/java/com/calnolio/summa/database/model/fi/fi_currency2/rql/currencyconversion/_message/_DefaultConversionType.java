/*
 * Writes a single-column response holding the path of a default conversion type: the constructor
 * declares the URI column, setDefaultConversionType stores the path, and write emits the row.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion._message;

import com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion.DefaultConversionType;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _DefaultConversionType {
    
    
    public static class Read implements Response {
        /**
         * URI_COLUMN comes from the Response interface, since Read declares no such field.
         */
        private static final DataField<URIPath> uriColumn = 
                        Read.URI_COLUMN;
        
        private final ResponseWriter writer;
        
        
        public Read(ResponseWriter writer) {
            this.writer = writer;
            
            this.writer.setColumns(new Field[] { uriColumn });
        }
        
        
        /**
         * @param defaultConversionType can be <code>null</code>
         */
        public void setDefaultConversionType(
                        @Nullable DefaultConversionType defaultConversionType) {
            // A null type yields URIPath.NIL, so once this setter has run the row always has a
            // value for write to send.
            this.writer.setData(uriColumn, (defaultConversionType == null) ? URIPath.NIL : defaultConversionType.getPath());
        }
        
        
        public void write() {
            this.writer.write(true);
        }
        
        
        public void fillRowData() {
        }
    }
    
    
}
