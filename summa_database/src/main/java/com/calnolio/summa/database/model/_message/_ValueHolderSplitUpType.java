/*
 * Sends a value-holder split-up type as a response with one URI-path column. The constructor sets
 * the writer's columns, the setter turns the object or null into a path, and write hands the row
 * to the writer.
 */
package com.calnolio.summa.database.model._message;

import com.calnolio.summa.database.model.ValueHolderSplitUpType;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _ValueHolderSplitUpType {
    public static class Read implements Response {
        private final static DataField<URIPath> uriColumn = URI_COLUMN;
        private final ResponseWriter writer;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            // Registering the column up front ensures the later setData call on uriColumn matches
            // a declared column.
            this.writer.setColumns(uriColumn);
        }

        public void setValueHolderSplitUpType(@Nullable ValueHolderSplitUpType valueHolderSplitUpType) {
            // A missing split-up type is written as URIPath.NIL, so a null argument never reaches
            // setData.
            this.writer.setData(uriColumn, valueHolderSplitUpType == null ? URIPath.NIL : valueHolderSplitUpType.getPath());
        }

        @Override
        public void fillRowData() { }

        @Override
        public void write() {
            // write is overridden here to call writer.write with true.
            writer.write(true);
        }
    }
}
