/*
 * Describes a translation entry as a response made of a main row (key and translationNecessary)
 * plus a nested table of occurrences, each with a running index, a source path and a URI within
 * that source, and an Update request that may change translationNecessary. The Read constructor
 * builds the Occurrences helper from the writer and then declares all five columns in the order
 * set by the addFields chain. A caller must set an occurrences iterator before fillRowData, which
 * fills and writes one table row per occurrence.
 */
package com.calnolio.adam.database.model.translation.rql._message;

import com.calnolio.adam.database.model.translation.rql.SourceRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.num.Int32;
import ln.base_data.other.Bool;
import ln.base_data.text.VarChar;
import ln.base_data.uri.URI;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _TranslationEntryRQLCapable {

    public static class Read implements Response {
        private final ResponseWriter writer;
        /**
         * Obtained once in the constructor and used only by fillRowData to write the occurrence
         * rows.
         */
        private final ResponseWriter tableWriter;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            tableWriter = writer.getTableWriter();
            // Created before setColumns; the Occurrences constructor asks the same parent writer
            // for its own table writer.
            occurrences = new Occurrences(this.writer);
            List<Field> fields=new LinkedList<Field>();
            addFields(fields);
            writer.setColumns(fields.toArray(new Field[fields.size()]));
        }

        private static final DataField<VarChar> keyField =
            DataField.valueOf("key", VarChar.TYPE, true);

        public void setKey(VarChar value) {
            writer.setData(keyField, value);
        }

        private static final DataField<Bool> translationNecessaryField =
            DataField.valueOf("translationNecessary", Bool.TYPE, true);

        public void setTranslationNecessary(Bool value) {
            writer.setData(translationNecessaryField, value);
        }

        public void setTranslationNecessary(boolean value) {
            writer.setData(translationNecessaryField, Bool.valueOf(value));
        }

        /**
         * Stays null until setOccurrencesIterator is called, and fillRowData rejects that state.
         */
        private Iterator<? extends Occurrences> occurrencesIterator;
        private final Occurrences occurrences;

        public void setOccurrencesIterator(Iterator<? extends Occurrences> occurrencesIterator) {
            this.occurrencesIterator=occurrencesIterator;
        }

        /**
         * Returns the single Occurrences object built in the constructor, so callers fill the
         * occurrence cells through the instance tied to this response.
         */
        public Occurrences getOccurrences() {
            return occurrences;
        }

        public void fillRowData() throws ResourceException {
            // Checking first turns a forgotten setOccurrencesIterator into a contract violation
            // naming Occurrences, instead of a failure inside the loop.
            if (occurrencesIterator==null) throw ContractViolationException.mandatoryDataMissing("Occurrences");
            // May have no row at all - just one row per Occurrences
            boolean b;
            // Two occurrences: first pass fills the first and sees another, so write(true); second
            // pass fills the second, finds none, write(false), and the loop ends. With none at
            // all, one write(false) is made without filling anything.
            do {
                b=false;
                if (occurrencesIterator.hasNext()) {
                    occurrencesIterator.next().fillRowData();
                    if (occurrencesIterator.hasNext()) b=true;
                }
                tableWriter.write(b);
            } while (b);
        }

        /**
         * Resulting column order: key, translationNecessary, occurrences.Index,
         * occurrences.source, occurrences.uriInSource.
         */
        private static void addFields(List<Field> fields) {
            fields.add(keyField);
            fields.add(translationNecessaryField);
            Occurrences.addFields(fields);
        }

        public static class Occurrences implements Response {
            private final ResponseWriter writer;

            private Occurrences(ResponseWriter writer) {
                // Takes the table writer of the given writer so occurrence cells go to the nested
                // table, and hands that same table writer to SourceContainer so the source cell
                // lands in the same occurrence row.
                this.writer = writer.getTableWriter();
                sourceContainer = new SourceContainer(this.writer);
            }

            /**
             * An IndexField rather than a DataField; fillRowData casts it to write its Int32
             * value.
             */
            private static final IndexField indexField = new IndexField("occurrences.Index");

            public static class SourceContainer implements Response {
                private final ResponseWriter writer;

                private SourceContainer(ResponseWriter writer) {
                    this.writer = writer;
                }

                /**
                 * Like the index and uriInSource columns, the name carries the occurrences prefix,
                 * grouping it with the nested table.
                 */
                private static final DataField<URIPath> sourceField =
                    DataField.valueOf("occurrences.source", URIPath.TYPE, true);

                public void setSourceRQLCapable(@Nullable SourceRQLCapable sourceRQLCapable) {
                    // A null source becomes URIPath.NIL so the cell is always set.
                    writer.setData(sourceField, (sourceRQLCapable==null)?URIPath.NIL:sourceRQLCapable.getPath());
                }

                /**
                 * Fills this row with data that need to be retrieved from the data store.
                 */
                public void fillRowData() { // Default implementation - does nothing.
                }

                private static void addFields(List<Field> fields) {
                    fields.add(sourceField);
                }

            }
            private final SourceContainer sourceContainer;

            public final void setSource(SourceRQLCapable source) {
                this.sourceContainer.setSourceRQLCapable(source);
            }

            private static final DataField<URI> uriInSourceField =
                DataField.valueOf("occurrences.uriInSource", URI.TYPE, true);

            public void setUriInSource(URI value) {
                writer.setData(uriInSourceField, value);
            }

            /**
             * Per-object counter starting at 0 and never reset, so a later pass on the same object
             * continues the numbering.
             */
            private int rowIndex=0;

            /**
             * Sets the running row index of this occurrence.
             */
            public void fillRowData() throws ResourceException {
                // Post-increment writes the current value and then advances it: the first call
                // writes 0, the second 1.
                writer.setData((DataField) indexField, Int32.valueOf(rowIndex++));
            }

            public void write() throws ResourceException {
                // Sets the index before the row is written, so each written row carries its own
                // number.
                fillRowData();
                writer.write(true);
            }

            private static void addFields(List<Field> fields) {
                fields.add(indexField);
                SourceContainer.addFields(fields);
                fields.add(uriInSourceField);
            }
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
         * Optional on the Update side, unlike the required Read field, so an absent value yields
         * the caller's default.
         */
        private static final DataField<Bool> translationNecessaryField =
            DataField.valueOf("translationNecessary", Bool.TYPE, /*required=*/false);

        public Bool getTranslationNecessary(Bool defaultValue) throws ResourceException {
            return reader.getData(translationNecessaryField, defaultValue);
        }

        public boolean istranslationNecessary(boolean defaultValue) throws ResourceException {
            // Wraps the primitive default in a Bool for getData and unwraps the result with
            // booleanValue.
            return reader.getData(translationNecessaryField, Bool.valueOf(defaultValue)).booleanValue();
        }

        /** Return whether all the request was processed. */
        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }

        private static void addFields(List<Field> fields) {
            fields.add(translationNecessaryField);
        }

    }
}
