/*
 * Writes a list of legal-entity partners into a ResponseWriter as a nested table with one row per
 * partner. The Read constructor declares the columns, partnersIndex and partners. fillRowData
 * walks the iterator set by setPartnersIterator and hands each element to PartnersContainer, which
 * writes a running index and the partner's path to the table writer. fillRowData throws
 * mandatoryDataMissing for the partners field when no iterator was set. A null partner is written
 * as URIPath.NIL.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql._message;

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

/**
 * CostCenterPartnersRQLInformation
 */

public abstract class _CostCenterPartnersRQLInformation {


    /**
     * API class for the 'Read' operation
     * of a _CostCenterPartnersRQLInformation object.
     */
    public static class Read implements Response {

        private final ResponseWriter writer;
        /**
         * Used to end each partner row in fillRowData.
         */
        private final ResponseWriter tableWriter;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            this.tableWriter = writer.getTableWriter();
            this.partnersContainer = new PartnersContainer(this.writer);
            List<Field> allFields = new LinkedList<Field>();
            addFields(allFields);
            this.writer.setColumns(allFields.toArray(new Field[allFields.size()]));
        }
        /**
         * Stays null until setPartnersIterator is called. fillRowData consumes it, so a later call
         * sees no remaining elements.
         */
        private Iterator<? extends LegalEntityPartnerRQLCapable> partnersIterator;
        private final PartnersContainer partnersContainer;


        /**
         * Sets the iterator over the partners.
         */
        public void setPartnersIterator(Iterator<? extends LegalEntityPartnerRQLCapable> partnersIterator) {
            this.partnersIterator = partnersIterator;
        }

        /**
         * rowIndex belongs to the container, and there is one container per Read, so the index
         * counts from zero across all rows written by that Read.
         */
        public static class PartnersContainer implements Response {

            private static final DataField<URIPath> PARTNERS_FIELD = DataField.valueOf("partners",URIPath.TYPE,true);
            private static final IndexField PARTNERS_INDEX_FIELD = new IndexField("partnersIndex");
            private static final TableField PARTNERS_CONTAINER_FIELD = new TableField("partnersContainer",PARTNERS_INDEX_FIELD,PARTNERS_FIELD);
            private int rowIndex = 0;
            private final ResponseWriter tableWriter;

            private PartnersContainer(ResponseWriter writer) {
                this.tableWriter = writer.getTableWriter();
            }

            public void setLegalEntityPartnerRQLCapable(@Nullable LegalEntityPartnerRQLCapable partners) {
                // The index is written before it is incremented, so rows get 0, 1, 2 and so on.
                tableWriter.setData(PARTNERS_INDEX_FIELD,Int32.valueOf(rowIndex++));
                // getPath() is called only for a non-null partner.
                tableWriter.setData(PARTNERS_FIELD,(partners == null) ? URIPath.NIL : partners.getPath());
            }

            /**
             * {@inheritDoc}
             */

            public void fillRowData() {
            }

            private static void addFields(List<Field> allFields) {
                allFields.add(PARTNERS_INDEX_FIELD);
                allFields.add(PARTNERS_FIELD);
            }

        }

        /**
         * {@inheritDoc}
         */

        public void fillRowData() throws ResourceException {
            try {
                // Checked before the loop, so a missing iterator is reported as missing mandatory
                // data for the partners column instead of failing on hasNext.
                if (partnersIterator == null) {
                    throw ContractViolationException.mandatoryDataMissing(PartnersContainer.PARTNERS_FIELD);
                }
            } catch(ResourceException ex) {
                throw passThroughException(ex);
            }
            boolean more;
            // For two partners P and Q, the loop writes P with index 0 and calls write(true), then
            // writes Q with index 1 and calls write(false). An empty iterator sets no data and
            // calls write(false) once.
            do {
                more = false;
                if (partnersIterator.hasNext()) {
                    partnersContainer.setLegalEntityPartnerRQLCapable(partnersIterator.next());
                    if (partnersIterator.hasNext()) more = true;
                }
                tableWriter.write(more);
            } while (more);
        }

        /**
         * The response has only the table columns: the index first, then the partner path.
         */
        private static void addFields(List<Field> allFields) {
            PartnersContainer.addFields(allFields);
        }

        @SuppressWarnings({"StaticVariableMayNotBeInitialized"})
        private static ResourceException passThroughException(ResourceException rex) {
            // Returns its argument unchanged, for rethrowing.
            return rex;
        }

    }
}
