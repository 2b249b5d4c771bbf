/*
 * Sends a query-transaction-type type as a response with one URI-path column. The writer gets its
 * column list in the constructor, before any data is set. The setter fills that column, and write
 * passes the row on.
 */
package com.calnolio.summa.database.model._message;

import com.calnolio.summa.database.model.QueryTransactionTypeType;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _QueryTransactionTypeType {
    public static class Read implements Response {
        /**
         * URI_COLUMN is neither declared nor imported in this file, so it comes through the
         * Response interface. The other URI-path responses in this package use the same column.
         */
        private final static DataField<URIPath> uriColumn = URI_COLUMN;
        private final ResponseWriter writer;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            this.writer.setColumns(uriColumn);
        }

        public void setQueryTransactionTypeType(@Nullable QueryTransactionTypeType queryTransactionTypeType) {
            // Null maps to URIPath.NIL instead of being passed on, so the single column is never
            // left without a value.
            this.writer.setData(uriColumn, queryTransactionTypeType == null ? URIPath.NIL : queryTransactionTypeType.getPath());
        }

        @Override
        public void fillRowData() { }

        @Override
        public void write() {
            // Only the URI-path responses override write. The name-constant responses in this
            // package keep whatever Response supplies.
            writer.write(true);
        }
    }
}
