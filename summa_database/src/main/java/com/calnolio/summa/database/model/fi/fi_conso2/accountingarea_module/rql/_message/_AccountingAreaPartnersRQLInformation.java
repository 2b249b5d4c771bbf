/*
 * Writes one response row whose partners table lists each partner's path with its index. Read
 * registers the columns on the writer when it is built, then fillRowData walks the partners
 * iterator. For each partner the nested PartnersContainer puts the index and the partner's path on
 * the table writer, and Read writes one table row per step. setPartnersIterator must be called
 * before fillRowData.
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
 * base class for the AccountingAreaPartnersRQLInformation classes
 */
public abstract class _AccountingAreaPartnersRQLInformation
{

    public static class Read implements Response
    {
        // writer for partners fields
        private final ResponseWriter writer;

        // writer for partners fields
        private final ResponseWriter tableWriter;

        // iterator for the rows for the container partners
        private Iterator<? extends LegalEntityPartnerRQLCapable> partnersIterator;

        // the writer for the partners container
        private final PartnersContainer partners;

        public Read(ResponseWriter writer)
        {
            this.writer = writer;
            this.tableWriter = this.writer.getTableWriter();
            this.partners = new PartnersContainer(this.writer);

            final List<Field> columns = new LinkedList<Field>();

            addColumns(columns);
            // Column order is fixed by addColumns: partnersIndex, then partners.
            this.writer.setColumns(columns.toArray(new Field[columns.size()]));
        }

        /**
         * Set the iterator for the container field partners.
         */
        public void setPartnersIterator(Iterator<? extends LegalEntityPartnerRQLCapable> partnersIterator)
        {
            this.partnersIterator = partnersIterator;
        }

        @Override
        public void fillRowData() throws ResourceException
        {
            try
            {
                // A null iterator raises a contract violation that names the partners field. An
                // empty iterator is accepted.
                if (this.partnersIterator == null)
                {
                    throw ContractViolationException.mandatoryDataMissing(PartnersContainer.partnersField);
                }
            }
            catch (ResourceException e)
            {
                throw propagate(e);
            }

            // The flag passed to write is true only while another partner follows. For two
            // partners: index 0 is set and write(true); then index 1 is set and write(false), and
            // the loop stops. With no partners, no data is set and write(false) still runs once.
            while (true)
            {
                boolean startNextIteration = false;

                if (partnersIterator.hasNext())
                {
                    // Setting the partner here uses the container's counter, so the index follows
                    // iteration order.
                    final LegalEntityPartnerRQLCapable partnersObj = partnersIterator.next();
                    partners.setLegalEntityPartnerRQLCapable(partnersObj);

                    if (partnersIterator.hasNext())
                    {
                        startNextIteration = true;
                    }
                }

                tableWriter.write(startNextIteration);

                if (!startNextIteration)
                {
                    break;
                }
            }

        }

        private static void addColumns(List<Field> columns)
        {
            PartnersContainer.addColumns(columns);
        }

        /**
         * Returns the exception unchanged so the caller can rethrow it with throw.
         */
        private static ResourceException propagate(ResourceException e)
        {
            return e;
        }

        /**
         * base class for the AccountingAreaPartnersRQLInformation classes Container Partners
         */
        public static class PartnersContainer implements Response
        {
            private static final DataField<URIPath> partnersField = DataField.valueOf("partners", URIPath.TYPE, true);

            private static final IndexField indexField = new IndexField("partnersIndex");

            private static final TableField tableField = new TableField("partnersContainer", indexField,
                    new Field[] { partnersField });

            private final ResponseWriter writer;

            /**
             * Counts rows for this instance and is never reset. A second fillRowData call on the
             * same Read continues numbering after the last index.
             */
            private int rowCount = 0;

            /**
             * Unlike Read, this keeps only the table writer, so index and path land in the table
             * rows.
             */
            private PartnersContainer(ResponseWriter writer)
            {
                this.writer = writer.getTableWriter();

            }

            /**
             * Set the value of the nested value
             * 
             * @param legalEntityPartnerRQLCapable the value to set
             */
            public void setLegalEntityPartnerRQLCapable(@Nullable LegalEntityPartnerRQLCapable legalEntityPartnerRQLCapable)
            {
                // Post-increment gives the first partner index 0.
                writer.setData(indexField, Int32.valueOf(rowCount++));
                // A null partner is written as URIPath.NIL, not its path.
                writer.setData(partnersField, (legalEntityPartnerRQLCapable == null) ? URIPath.NIL
                        : legalEntityPartnerRQLCapable.getPath());
            }

            /**
             * Has no row data of its own; Read drives the writes.
             */
            @Override
            public void fillRowData()
            {
            }

            private static void addColumns(List<Field> columns)
            {
                columns.add(indexField);
                columns.add(partnersField);
            }
        }

    }

}
