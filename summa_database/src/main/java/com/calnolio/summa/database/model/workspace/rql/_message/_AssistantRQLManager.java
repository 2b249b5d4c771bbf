package com.calnolio.summa.database.model.workspace.rql._message;

import com.calnolio.summa.database.model.workspace.rql.AssistantRQLCapable;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the read response that lists assistant elements, with one URI column per row.
 */
public abstract class _AssistantRQLManager {


    public static class Read implements Response {

        /**
         * Description of data field {@link #uriField}.
         * <p><em>Note:</em> This field must <b>not</b> be accessed by code of derived classes.</p>
         */
        private final static DataField<URIPath> uriField = URI_COLUMN;

        //- used members

        /**
         * Response writer.
         */
        private final ResponseWriter writer;

        /**
         * Constructor.
         */
        public Read(ResponseWriter writer)
        {
            this.writer = writer;
            // Declares the only column in the constructor, before any setData call.
            writer.setColumns(new Field[]{uriField});
        }

        /**
         * Sets {@link #uriField} to URI path of argument <code>assistantRQLCapable</code> / {@link URIPath#NIL NIL}
         * on {@code null} argument.
         *
         * @param assistantRQLCapable  value to set field from.
         */
        public void setAssistantRQLCapable(@Nullable AssistantRQLCapable assistantRQLCapable)
        {
            // A null element is written as NIL, so every row gets a value.
            writer.setData(uriField, (assistantRQLCapable == null) ? URIPath.NIL : assistantRQLCapable.getPath());
        }

        public void fillRowData() {
        }

        /**
         * Writes the response.
         */
        public void write()
        {
            // Always passes true, so no row written by this method is marked as the last.
            writer.write(true);
        }
    }

}
