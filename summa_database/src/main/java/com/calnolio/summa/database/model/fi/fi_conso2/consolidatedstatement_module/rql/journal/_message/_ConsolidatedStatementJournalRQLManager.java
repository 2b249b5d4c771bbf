/*
 * Response message that lists journals as one column holding each journal's URI path. The caller
 * sets a wrapper, then calls write to emit that row, and repeats this for each row.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.journal._message;

import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.journal.ConsolidatedStatementJournalRQLWrapper;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _ConsolidatedStatementJournalRQLManager {
    public static class Read implements Response {

        /**
         * URI_COLUMN is not declared in this class, so it resolves through the implemented
         * Response type.
         */
        private static final DataField<URIPath> uriColumn = Read.URI_COLUMN;
        private final ResponseWriter writer;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            this.writer.setColumns(new Field[] {uriColumn});
        }

        public void setConsolidatedStatementJournalRQLWrapper(@Nullable ConsolidatedStatementJournalRQLWrapper element) {
            // A null wrapper is written as URIPath.NIL, so the row still gets a value in the
            // column.
            writer.setData(uriColumn, element == null ? URIPath.NIL : element.getPath());
        }

        @Override
        public void fillRowData()  {
            // nothing to do here
        }

        /**
         * Writes the current row.
         */
        public void write() {
            // Always passes true, the flag that the IMDB module table writer sets only while its
            // iterator has further elements.
            writer.write(true);
        }
    }
}
