/*
 * Message shapes for the collection of translation entries: Create reads the key and an optional
 * translationNecessary flag for a new entry, and Read writes back one URI path per entry. Create
 * validates columns and then the single row in its constructor; the key is mandatory while the
 * flag falls back to a caller-supplied default. Read declares its one URI column, and each
 * setTranslationEntryRQLCapable followed by write emits one row.
 */
package com.calnolio.adam.database.model.translation.rql._message;

import com.calnolio.adam.database.model.translation.rql.TranslationEntryRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.other.Bool;
import ln.base_data.text.VarChar;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _TranslationEntryRQLManager {

    public static class Create implements Request {
        private final RequestReader reader;

        public Create(RequestReader reader) throws ResourceException {
            this.reader = reader;
            List<Field> fields=new LinkedList<Field>();
            // Both key and translationNecessary are listed, so checkColumns receives the full set
            // the getters read.
            addFields(fields);
            reader.checkColumns(fields.toArray(new Field[fields.size()]));
            reader.checkSingleRow();
        }

        private static final DataField<VarChar> keyField =
            DataField.valueOf("key", VarChar.TYPE, true);

        public VarChar getKey() throws ResourceException {
            // The null default reveals an absent key, which is then raised as
            // mandatoryDataMissing, so getKey never returns null.
            final VarChar key = reader.getData(keyField, null);
            if (key==null) throw ContractViolationException.mandatoryDataMissing(keyField);
            return key;
        }

        /**
         * Declared not required, so a request may omit it and the getters return the given
         * default.
         */
        private static final DataField<Bool> translationNecessaryField =
            DataField.valueOf("translationNecessary", Bool.TYPE, /*required=*/false);

        public Bool getTranslationNecessary(Bool defaultValue) throws ResourceException {
            return reader.getData(translationNecessaryField, defaultValue);
        }

        public boolean istranslationNecessary(boolean defaultValue) throws ResourceException {
            // Same column as getTranslationNecessary, with the primitive default wrapped in a Bool
            // and the result unwrapped.
            return reader.getData(translationNecessaryField, Bool.valueOf(defaultValue)).booleanValue();
        }

        /** Return whether all the request was processed. */
        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }

        private static void addFields(List<Field> fields) {
            fields.add(keyField);
            fields.add(translationNecessaryField);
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

        public void setTranslationEntryRQLCapable(@Nullable TranslationEntryRQLCapable translationEntryRQLCapable) {
            // A null entry is written as URIPath.NIL.
            writer.setData(uriField, (translationEntryRQLCapable==null)?URIPath.NIL:translationEntryRQLCapable.getPath());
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
