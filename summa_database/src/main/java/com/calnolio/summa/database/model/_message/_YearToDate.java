/*
 * Sends a year-to-date value as a response row containing only its URI path. The constructor
 * declares the column, setYearToDate fills it, and write sends the row.
 */
package com.calnolio.summa.database.model._message;

import com.calnolio.summa.database.model.YearToDate;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _YearToDate {
    public static class Read implements Response {
        private final static DataField<URIPath> uriColumn = URI_COLUMN;
        private final ResponseWriter writer;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            // The column must be registered in the constructor so that it exists before
            // setYearToDate writes to it.
            this.writer.setColumns(uriColumn);
        }

        public void setYearToDate(@Nullable YearToDate yearToDate) {
            // A null year-to-date is written as URIPath.NIL, so callers may pass null safely.
            this.writer.setData(uriColumn, yearToDate == null ? URIPath.NIL : yearToDate.getPath());
        }

        @Override
        public void fillRowData() { }

        @Override
        public void write() {
            writer.write(true);
        }
    }
}
