/*
 * Message shapes for the collection of translations: Create reads an optional translation text and
 * the locale path of a new translation, and Read writes back one URI path per translation. Create
 * validates columns and then the single row in its constructor and resolves the locale path to a
 * loaded LocaleRQLCapable through ResourceUtil. Read declares its one URI column, and each
 * setTranslationRQLCapable followed by write emits one row.
 */
package com.calnolio.adam.database.model.translation.rql._message;

import com.calnolio.adam.database.model.translation.rql.LocaleRQLCapable;
import com.calnolio.adam.database.model.translation.rql.TranslationRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.text.VarChar;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _TranslationRQLManager {

    public static class Create implements Request {
        private final RequestReader reader;

        public Create(RequestReader reader) throws ResourceException {
            this.reader = reader;
            List<Field> fields=new LinkedList<Field>();
            // Both translation and locale are listed, so checkColumns receives the full set the
            // getters read.
            addFields(fields);
            reader.checkColumns(fields.toArray(new Field[fields.size()]));
            reader.checkSingleRow();
        }

        /**
         * Optional, so getTranslation returns the caller's default when the request has none.
         */
        private static final DataField<VarChar> translationField =
            DataField.valueOf("translation", VarChar.TYPE, /*required=*/false);

        public VarChar getTranslation(VarChar defaultValue) throws ResourceException {
            return reader.getData(translationField, defaultValue);
        }

        private static final DataField<URIPath> localeField =
            DataField.valueOf("locale", URIPath.TYPE, true);

        public LocaleRQLCapable getLocale() throws ResourceException {
            // Reads the path with a null default and hands it to loadResource, so an absent locale
            // reaches loadResource as null.
            final URIPath path = reader.getData(localeField, null);
            return ResourceUtil.loadResource(LocaleRQLCapable.class, path);
        }

        /** Return whether all the request was processed. */
        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }

        private static void addFields(List<Field> fields) {
            fields.add(translationField);
            fields.add(localeField);
        }

    }

    public static class Read implements Response {
        private final ResponseWriter writer;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            writer.setColumns(new Field[]{ uriField });
        }

        /**
         * Uses the URI_COLUMN constant reached through Response, shared by the manager Read
         * classes.
         */
        private static final DataField<URIPath> uriField = Read.URI_COLUMN;

        public void setTranslationRQLCapable(@Nullable TranslationRQLCapable translationRQLCapable) {
            // A null translation is written as URIPath.NIL.
            writer.setData(uriField, (translationRQLCapable==null)?URIPath.NIL:translationRQLCapable.getPath());
        }

        /**
         * Emits the row filled so far; the flag is always true here.
         */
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
