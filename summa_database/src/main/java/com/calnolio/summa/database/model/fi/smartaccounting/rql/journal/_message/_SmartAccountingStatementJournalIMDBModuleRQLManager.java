/*
 * Writes a table of IMDB module paths into a response, one row per module taken from an iterator.
 * Read declares its columns when it is built. The caller then hands it an iterator through
 * setImdbModulesIterator, and fillRowData walks that iterator. For each element the nested
 * ImdbModulesContainer puts a running index and the module path into the table writer. Read then
 * calls write with a flag that tells whether another row follows.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.journal._message;

import com.calnolio.summa.database.model.imdb.rql.IMDBModuleRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.num.Int32;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

public abstract class _SmartAccountingStatementJournalIMDBModuleRQLManager {

    public static class Read implements Response {
        private final ResponseWriter writer;
        private final ResponseWriter tableWriter;
        /**
         * Stays null until setImdbModulesIterator is called; while it is null, fillRowData fails
         * with a missing-data violation that names the imdbModules field.
         */
        private Iterator<? extends IMDBModuleRQLCapable> imdbModulesIterator;

        private final ImdbModulesContainer imdbModulesContainer;

        public Read(final ResponseWriter writer) {
            this.writer = writer;
            this.tableWriter = writer.getTableWriter();

            this.imdbModulesContainer = new ImdbModulesContainer(this.writer);

            final List<Field> fields = new LinkedList<>();
            addColumns(fields);
            // Columns are set once here, before any data, in the order addColumns collects them:
            // the index column first, then the path column.
            this.writer.setColumns(fields.toArray(new Field[fields.size()]));
        }

        public void setImdbModulesIterator(final Iterator<? extends IMDBModuleRQLCapable> i) {
            this.imdbModulesIterator = i;
        }

        public void fillRowData() throws ResourceException {
            try {
                if (imdbModulesIterator == null) throw ContractViolationException.mandatoryDataMissing(ImdbModulesContainer.imdbModulesField);
            } catch (ResourceException e) {
                throw passThrough(e);
            }
            boolean useNextFlag = false;
            // The flag passed to write is true only while the iterator still has elements after
            // the current one. With two modules, index 0 is set and write(true) is called, then
            // index 1 is set and write(false) is called, and the loop ends. An empty iterator
            // still calls write(false) once, with no data set for that row.
            do {
                useNextFlag = false;
                if (imdbModulesIterator.hasNext()) {
                    final IMDBModuleRQLCapable element = imdbModulesIterator.next();
                    imdbModulesContainer.setIMDBModuleRQLCapable(element);
                    useNextFlag = imdbModulesIterator.hasNext();
                }
                tableWriter.write(useNextFlag);
            } while (useNextFlag);
        }

        private static void addColumns(final List<Field> f) {
            // Columns from ImdbModulesContainer
            ImdbModulesContainer.addColumns(f);
        }

        private static ResourceException passThrough(ResourceException e) {
            return e; // passthrough
        }

        public static class ImdbModulesContainer implements Response {
            private static final DataField<URIPath> imdbModulesField = DataField.valueOf("imdbModules", URIPath.TYPE, true);

            private static final IndexField indexField = new IndexField("imdbModulesIndex");
            private static final TableField tableField = new TableField("imdbModulesContainer", indexField, imdbModulesField);

            private final ResponseWriter tableWriter;
            /**
             * Counts the rows written through this container and is never reset, so a second pass
             * on the same Read continues from the last index instead of starting at 0.
             */
            private int rowIndex = 0;

            private ImdbModulesContainer(ResponseWriter writer) {
                this.tableWriter = writer.getTableWriter();
            }

            public void setIMDBModuleRQLCapable(final @Nullable IMDBModuleRQLCapable e) {
                tableWriter.setData(indexField, Int32.valueOf(rowIndex++));
                // The index is incremented even for a null element, which is written as
                // URIPath.NIL rather than left empty.
                tableWriter.setData(imdbModulesField, e == null ? URIPath.NIL : e.getPath());
            }

            public void fillRowData() {
            }

            private static void addColumns(final List<Field> fields) {
                fields.add(indexField);
                fields.add(imdbModulesField);
            }
        }
    }
}
