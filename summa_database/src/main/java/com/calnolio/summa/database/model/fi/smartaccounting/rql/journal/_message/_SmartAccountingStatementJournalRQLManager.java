/*
 * Writes a one-column response holding the URI path of a statement journal wrapper; the caller
 * sets the wrapper and then calls write to emit the row.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.journal._message;

import com.calnolio.summa.database.model.fi.smartaccounting.rql.journal.SmartAccountingStatementJournalRQLWrapper;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _SmartAccountingStatementJournalRQLManager {

    public static class Read implements Response {
        /**
         * URI_COLUMN is not declared in Read, so it comes in through the Response interface.
         */
        private static final DataField<URIPath> uriField = Read.URI_COLUMN;
        private final ResponseWriter writer;

        public Read(final ResponseWriter writer) {
            this.writer = writer;
            writer.setColumns(new Field[]{uriField});
        }

        public void setSmartAccountingStatementJournalRQLWrapper(final @Nullable SmartAccountingStatementJournalRQLWrapper wrapper) {
            // A null wrapper yields URIPath.NIL.
            writer.setData(uriField, wrapper == null ? URIPath.NIL : wrapper.getPath());
        }

        public void write() {
            // Always passes true to write, unlike the loop in the journal module table, which
            // passes false on the last row.
            writer.write(true);
        }

        public void fillRowData() {
        }
    }
}
