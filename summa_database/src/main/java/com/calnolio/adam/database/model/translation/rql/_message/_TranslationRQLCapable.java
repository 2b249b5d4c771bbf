/*
 * Describes a single translation: Read writes the translated text, its last change time, the user
 * name of that change and the locale path, while Update reads an optional new translation text.
 * The Read constructor builds a LocaleContainer on the same writer before declaring the four
 * columns, so the locale cell belongs to the main row rather than a nested table. Update checks
 * columns and then the single row in its constructor, throwing ResourceException before any getter
 * can run.
 */
package com.calnolio.adam.database.model.translation.rql._message;

import com.calnolio.adam.database.model.translation.rql.LocaleRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.text.Name;
import ln.base_data.text.VarChar;
import ln.base_data.time.point.DateTime;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _TranslationRQLCapable {

    public static class Read implements Response {
        private final ResponseWriter writer;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            // Given the writer itself rather than a table writer, so the locale is written into
            // the same row as the translation fields.
            localeContainer = new LocaleContainer(this.writer);
            List<Field> fields=new LinkedList<Field>();
            addFields(fields);
            writer.setColumns(fields.toArray(new Field[fields.size()]));
        }

        private static final DataField<VarChar> translationField =
            DataField.valueOf("translation", VarChar.TYPE, true);

        public void setTranslation(VarChar value) {
            writer.setData(translationField, value);
        }

        private static final DataField<DateTime> lastChangeField =
            DataField.valueOf("lastChange", DateTime.TYPE, true);

        public void setLastChange(DateTime value) {
            writer.setData(lastChangeField, value);
        }

        private static final DataField<Name> lastChangeUserNameField =
            DataField.valueOf("lastChangeUserName", Name.TYPE, true);

        public void setLastChangeUserName(Name value) {
            writer.setData(lastChangeUserNameField, value);
        }

        /**
         * Holds only the locale column; its constructor is private, so instances come only from
         * Read.
         */
        public static class LocaleContainer implements Response {
            private final ResponseWriter writer;

            private LocaleContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            private static final DataField<URIPath> localeField =
                DataField.valueOf("locale", URIPath.TYPE, true);

            public void setLocaleRQLCapable(@Nullable LocaleRQLCapable localeRQLCapable) {
                // A null locale is written as URIPath.NIL, so the column is never left unset.
                writer.setData(localeField, (localeRQLCapable==null)?URIPath.NIL:localeRQLCapable.getPath());
            }

            /**
             * Fills this row with data that need to be retrieved from the data store.
             */
            public void fillRowData() { // Default implementation - does nothing.
            }

            private static void addFields(List<Field> fields) {
                fields.add(localeField);
            }

        }
        private final LocaleContainer localeContainer;

        /**
         * Final, so every locale change goes through the container and its null handling.
         */
        public final void setLocale(LocaleRQLCapable locale) {
            this.localeContainer.setLocaleRQLCapable(locale);
        }

        /**
         * Fills this row with data that need to be retrieved from the data store.
         */
        public void fillRowData() throws ResourceException { // Default implementation - does nothing.
        }

        /**
         * Resulting column order: translation, lastChange, lastChangeUserName, then locale from
         * LocaleContainer.
         */
        private static void addFields(List<Field> fields) {
            fields.add(translationField);
            fields.add(lastChangeField);
            fields.add(lastChangeUserNameField);
            LocaleContainer.addFields(fields);
        }

    }

    public static class Update implements Request {
        private final RequestReader reader;

        public Update(RequestReader reader) throws ResourceException {
            this.reader = reader;
            List<Field> fields=new LinkedList<Field>();
            addFields(fields);
            reader.checkColumns(fields.toArray(new Field[fields.size()]));
            reader.checkSingleRow();
        }

        /**
         * Not required here although the Read field is, so a request may leave the translation
         * out.
         */
        private static final DataField<VarChar> translationField =
            DataField.valueOf("translation", VarChar.TYPE, /*required=*/false);

        public VarChar getTranslation(VarChar defaultValue) throws ResourceException {
            // Returns the caller's default when the request has no translation; with a null
            // default the result can be null.
            return reader.getData(translationField, defaultValue);
        }

        /** Return whether all the request was processed. */
        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }

        private static void addFields(List<Field> fields) {
            fields.add(translationField);
        }

    }
}
