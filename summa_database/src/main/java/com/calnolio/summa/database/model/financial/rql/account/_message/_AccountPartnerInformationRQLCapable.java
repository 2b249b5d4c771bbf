/*
 * Writes an account's partners as a table in a response. Read declares two columns, partnersIndex
 * then partners, and a caller must pass an iterator to setPartnersIterator before calling
 * fillRowData. fillRowData takes each partner from the iterator and has PartnersContainer write a
 * running index and the partner's path to the table writer. It then calls write once per partner,
 * passing true while more partners follow and false on the last one.
 */
package com.calnolio.summa.database.model.financial.rql.account._message;

import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityPartnerRQLCapable;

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

public abstract class _AccountPartnerInformationRQLCapable {

    public static class Read implements Response {

        private final ResponseWriter writer;

        private final ResponseWriter tableWriter;
        /**
         * Stays null until setPartnersIterator is called; fillRowData rejects a null iterator.
         */
        private Iterator<? extends LegalEntityPartnerRQLCapable> partnersIterator;
        private final PartnersContainer partnersContainer;


        public Read(final ResponseWriter writer) {
            this.writer = writer;
            this.tableWriter = writer.getTableWriter();

            this.partnersContainer = new PartnersContainer(this.writer);

            final List<Field> columns = new LinkedList<Field>();
            addColumns(columns);
            this.writer.setColumns(columns.toArray(new Field[columns.size()]));
        }




        public void setPartnersIterator(Iterator<? extends LegalEntityPartnerRQLCapable> partnersIterator) {
            this.partnersIterator = partnersIterator;
        }

        /**
         * Must be called after setPartnersIterator; it drains the iterator, so a second call on
         * the same iterator writes only one empty row.
         */
        public void fillRowData() throws ResourceException {

            try {
                // A missing iterator is reported as mandatory data missing for the partners field
                // instead of failing with a NullPointerException inside the loop.
                if (this.partnersIterator == null) {
                    throw ContractViolationException.mandatoryDataMissing(PartnersContainer.partnersField);
                }
            }
            catch (final ResourceException ex) {
                throw asResourceException(ex);
            }

            boolean writerIsFull;
            // For three partners the loop sets indexes 0, 1 and 2 and calls write(true),
            // write(true), write(false); an empty iterator still gives one write(false) with no
            // data set. The second hasNext look-ahead is what lets the last write carry false.
            do {
                writerIsFull = false;

                if (this.partnersIterator.hasNext()) {
                    this.partnersContainer.setLegalEntityPartnerRQLCapable(this.partnersIterator.next());
                    if (this.partnersIterator.hasNext()) {
                        writerIsFull = true;
                    }
                }

                this.tableWriter.write(writerIsFull);

            } while (writerIsFull);

        }


        private static void addColumns(final List<Field> columns) {
            PartnersContainer.addColumns(columns);
        }

        /**
         * Returns its argument unchanged, so the catch above rethrows the same ResourceException.
         */
        private static ResourceException asResourceException(final ResourceException ex) {
            return ex;
        }

        /**
         * Fills table rows through the writer's table writer, numbering each row it fills.
         */
        public static class PartnersContainer implements Response {
            private static final DataField<URIPath> partnersField = DataField.valueOf("partners", URIPath.TYPE, true);

            private static final IndexField partnersIndexField = new IndexField("partnersIndex");
            private static final TableField partnersTableField = new TableField("partnersContainer", partnersIndexField, new Field[]{partnersField});
            private final ResponseWriter tableWriter;
            /**
             * Starts at 0 in the constructor and is never reset, so a second fillRowData on the
             * same Read continues numbering where the first stopped.
             */
            private int rowIndex;



            private PartnersContainer(final ResponseWriter writer) {
                this.rowIndex = 0;

                this.tableWriter = writer.getTableWriter();
            }

            public void setLegalEntityPartnerRQLCapable(@Nullable LegalEntityPartnerRQLCapable legalEntityPartnerRQLCapable) {
                // Post-increment writes the current index and then advances it, so the first
                // partner gets index 0 and the next gets 1.
                this.tableWriter.setData(partnersIndexField, Int32.valueOf(this.rowIndex++));
                // A null partner is written as URIPath.NIL and still uses up an index.
                this.tableWriter.setData(partnersField, legalEntityPartnerRQLCapable == null ? URIPath.NIL : legalEntityPartnerRQLCapable.getPath());
            }

            public void fillRowData() {

            }

            private static void addColumns(final List<Field> columns) {
                columns.add(partnersIndexField);
                columns.add(partnersField);
            }
        }


    }



}
