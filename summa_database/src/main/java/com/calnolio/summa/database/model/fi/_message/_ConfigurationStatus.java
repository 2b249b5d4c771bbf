/*
 * Exposes a configuration status to a response writer as a one-column row holding its URI path.
 * The constructor registers the column, setConfigurationStatus stages the cell and write() emits
 * the row, so calls follow that order.
 */
package com.calnolio.summa.database.model.fi._message;

import com.calnolio.summa.database.model.fi.ConfigurationStatus;

import ln.base_data.Data;
import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _ConfigurationStatus {
    //============= Automatically generated code: Start =============

    public static class Read
    implements Response {
        /**
         * This is the only column, and the message-type reader uses the same URI column constant.
         */
        private static final DataField<URIPath> pathField = URI_COLUMN;
        private final ResponseWriter writer;
        public Read(ResponseWriter writer) {
            this.writer = writer;
            // Columns are fixed here, once, before any setData call can target pathField.
            this.writer.setColumns(new Field[]{pathField});
        }
        public void setConfigurationStatus(@Nullable ConfigurationStatus cfgStatus) {
            // A null status is written as URIPath.NIL, not left unset; both branches are cast to
            // Data so the conditional has one type.
            this.writer.setData(pathField, (cfgStatus == null ? (Data) URIPath.NIL : (Data) cfgStatus.getPath()));
        }
        @Override
        public void fillRowData() { }
        public void write() { this.writer.write(true); }
    }

    //============= Automatically generated code: End =============
}
