/*
 * Writes a message type as a one-row, one-column response whose cell is the type's URI path.
 * Construction registers the column, setMessageType stages the path and write() sends it.
 */
package com.calnolio.summa.database.model.fi._message;

import com.calnolio.summa.database.model.fi.MessageType;

import ln.base_data.Data;
import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _MessageType {
    //============= Automatically generated code: Start =============

    public static class Read
    implements Response {
        /**
         * This is the same URI column constant that the configuration status reader uses.
         */
        private static final DataField<URIPath> pathField = URI_COLUMN;
        private final ResponseWriter writer;
        public Read(ResponseWriter writer) {
            this.writer = writer;
            this.writer.setColumns(new Field[]{pathField});
        }
        public void setMessageType(@Nullable MessageType messageType) {
            // A null message type becomes URIPath.NIL, and the Data casts give the conditional a
            // common type.
            this.writer.setData(pathField, (messageType == null ? (Data) URIPath.NIL : (Data) messageType.getPath()));
        }
        @Override
        public void fillRowData() { }
        public void write() { this.writer.write(true); }
    }

    //============= Automatically generated code: End =============
}
