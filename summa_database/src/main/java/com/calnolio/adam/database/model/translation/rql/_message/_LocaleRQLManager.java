/*
 * Builds the response for a locale listing, where each row holds only the URI path of one locale.
 * A caller sets the locale for the row and then calls write to emit it, once per locale.
 */
package com.calnolio.adam.database.model.translation.rql._message;

import com.calnolio.adam.database.model.translation.rql.LocaleRQLCapable;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _LocaleRQLManager {

    public static class Read implements Response {
        private final ResponseWriter writer;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            writer.setColumns(new Field[]{ uriField });
        }

        /**
         * Reuses the URI_COLUMN constant reached through the Response interface, the same column
         * every manager Read in this package declares.
         */
        private static final DataField<URIPath> uriField = Read.URI_COLUMN;

        public void setLocaleRQLCapable(@Nullable LocaleRQLCapable localeRQLCapable) {
            // A null locale is written as URIPath.NIL, so the column is always given a value.
            writer.setData(uriField, (localeRQLCapable==null)?URIPath.NIL:localeRQLCapable.getPath());
        }

        public void write() {
            writer.write(true);
        }

        /**
         * Fills this row with data that need to be retrieved from the data store.
         */
        public void fillRowData() { // Default implementation - does nothing.
        }
    }
}
