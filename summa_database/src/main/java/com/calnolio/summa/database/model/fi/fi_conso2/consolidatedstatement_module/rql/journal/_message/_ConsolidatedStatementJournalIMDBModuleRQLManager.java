package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.journal._message;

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

/**
 * Response messages for listing the IMDB modules of a journal as a table with one row per module.
 */
public abstract class _ConsolidatedStatementJournalIMDBModuleRQLManager {

    public static class Read implements Response {
        private final ResponseWriter writer;
        private final ResponseWriter tableWriter;
        private Iterator<? extends IMDBModuleRQLCapable> imdbModulesIterator;
        private final ImdbModulesContainer imdbModules;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            this.tableWriter = writer.getTableWriter();

            imdbModules = new ImdbModulesContainer(this.writer);

            List<Field> columns = new LinkedList<Field>();

            addColumns(columns);

            // Columns are fixed once, at construction: index first, then imdbModules.
            this.writer.setColumns(columns.toArray(new Field[columns.size()]));
        }

        public void setImdbModulesIterator(Iterator<? extends IMDBModuleRQLCapable> iterator) {
            this.imdbModulesIterator = iterator;
        }

        /**
         * Writes one table row per module of the iterator.
         *
         * @throws ResourceException if the modules iterator has not been set.
         */
        public void fillRowData() throws ResourceException {

            // The iterator must be set before filling. Otherwise this fails as missing mandatory
            // data for the imdbModules field.
            if (imdbModulesIterator == null) {throw ContractViolationException.mandatoryDataMissing(_ConsolidatedStatementJournalIMDBModuleRQLManager.Read.ImdbModulesContainer.imdbModulesField); }
            boolean hasNext;

            // Each pass writes one row and passes whether another row follows. For 3 modules this
            // writes true, true, false with indexes 0, 1, 2. An empty iterator still writes one
            // row, with false and no data set.
            do {
                hasNext = false;
                if (imdbModulesIterator.hasNext()) {
                    imdbModules.setIMDBModuleRQLCapable(imdbModulesIterator.next());
                    hasNext = imdbModulesIterator.hasNext();
                }
                tableWriter.write(hasNext);
            }
            while (hasNext);
        }

        /**
         * Puts the columns required to write the data of this response into the given list. To preserve column
         * order, take care to add the columns in the order of method calls of this class.
         *
         * @param addTo the list to put the columns into
         */
        private static void addColumns(List<Field> addTo) {

            ImdbModulesContainer.addColumns(addTo);
        }

        public static class ImdbModulesContainer implements Response {

            private static final DataField<URIPath> imdbModulesField = DataField.valueOf("imdbModules", URIPath.TYPE, true);
            private static final IndexField indexField = new IndexField("imdbModulesIndex");
            private static final TableField tableField = new TableField("imdbModulesContainer",  indexField, new Field[]{imdbModulesField});

            private final ResponseWriter tableWriter;
            /**
             * Counts up on every set call and is never reset, so a second fill on the same
             * container continues the numbering.
             */
            private int rowIndex = 0; // first row is 0

            private ImdbModulesContainer(ResponseWriter writer) {
                this.tableWriter = writer.getTableWriter();
            }

            public void setIMDBModuleRQLCapable(@Nullable IMDBModuleRQLCapable element) {
                tableWriter.setData(indexField, Int32.valueOf(rowIndex++));
                // A null module is written as URIPath.NIL instead of failing.
                tableWriter.setData(imdbModulesField, element == null ? URIPath.NIL : element.getPath());

            }

            public void fillRowData() {
                // nothing to do here
            }

            /**
             * Puts the columns required to write the data of this response into the given list. To preserve column
             * order, take care to add the columns in the order of method calls of this class.
             *
             * @param addTo the list to put the columns into
             */
            private static void addColumns(List<Field> addTo) {

                // This order has to match the order in which setIMDBModuleRQLCapable sets the
                // data: index first, then path.
                addTo.add(indexField);
                addTo.add(imdbModulesField);

            }

        }
    }
}
