/*
 * Sends a time series as a response whose only column holds its URI path. The constructor declares
 * the column, setTimeSeries stores the path or a NIL placeholder, and write sends the result
 * through the shared writer.
 */
package com.calnolio.summa.database.model._message;

import com.calnolio.summa.database.model.TimeSeries;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _TimeSeries {
    public static class Read implements Response {
        private final static DataField<URIPath> uriColumn = URI_COLUMN;
        private final ResponseWriter writer;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            // The column must be declared here, before setTimeSeries calls setData on uriColumn.
            this.writer.setColumns(uriColumn);
        }

        public void setTimeSeries(@Nullable TimeSeries timeSeries) {
            // Null becomes URIPath.NIL, for example when no time series is given; otherwise
            // getPath supplies the value.
            this.writer.setData(uriColumn, timeSeries == null ? URIPath.NIL : timeSeries.getPath());
        }

        @Override
        public void fillRowData() { }

        @Override
        public void write() {
            writer.write(true);
        }
    }
}
