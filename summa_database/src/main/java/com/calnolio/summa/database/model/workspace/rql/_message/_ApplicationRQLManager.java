/*
 * Writes a response whose single column holds the URI path of an application resource, or NIL for
 * null. Each call to write emits the row that has just been set.
 */
package com.calnolio.summa.database.model.workspace.rql._message;

import com.calnolio.summa.database.model.workspace.rql.ApplicationRQLCapable;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _ApplicationRQLManager {
    public static class Read implements Response {
        /**
         * URI_COLUMN is inherited through Response.
         */
        private static final DataField<URIPath> uriField = URI_COLUMN;

        private final ResponseWriter writer;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            writer.setColumns(new Field[]{uriField});
        }

        public void setApplicationRQLCapable(@Nullable ApplicationRQLCapable applicationRQLCapable) {
            // A null application is written as URIPath.NIL.
            writer.setData(uriField, applicationRQLCapable == null ? URIPath.NIL : applicationRQLCapable.getPath());
        }

        public void write() {
            // Passes true to write, the same flag the table loops use while another row follows.
            writer.write(true);
        }

        @Override
        public void fillRowData() {
        }
    }
}
