/*
 * Writes a response that lists consolidation assistants by URI in a single column. The constructor
 * registers that column on the given writer. The setter puts an assistant's path, or URIPath.NIL
 * for null, into it, and write always passes true to the writer.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes._message;

import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes.ConsolidationAssistantRQLCapable;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _ConsolidationAssistantRQLManager {

    /**
     * Reads the URIs of all supplied <code>ConsolidationAssistant</code>s.
     */
    public static class Read implements Response {

        /**
         * Declared nowhere in Read, so URI_COLUMN is inherited from the Response interface.
         */
        private final static DataField<URIPath> uriField = Read.URI_COLUMN;

        private final ResponseWriter writer;

        public Read(ResponseWriter readRow) {
            super();
            this.writer = readRow;
            writer.setColumns(new Field< ? >[] {uriField});
        }

        public void setConsolidationAssistantRQLCapable(
                @Nullable final ConsolidationAssistantRQLCapable consolidationAssistant) {
            writer.setData(uriField, consolidationAssistant == null ? URIPath.NIL : consolidationAssistant.getPath());
        }

        @Override
        public void fillRowData() {
            // Nothing to do.
        }

        @Override
        public void write() {
            writer.write(true);
        }

    }

}
