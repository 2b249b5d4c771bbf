/*
 * Builds the response that lists partner workspace nodes as a single table in which each node
 * becomes a row holding a running index and its URI path. The caller supplies an iterator through
 * setPartnerWorkspaceNodesIterator, then fillRowData drains it into rows through
 * PartnerWorkspaceNodesContainer. Calling fillRowData without an iterator raises a mandatory-data
 * violation. Unlike the partner Read message, there are no scalar columns, only the table's index
 * and node path columns.
 */
package com.calnolio.summa.database.model.legalEntityPartner.rql._message;

import com.calnolio.summa.database.model.legalEntityPartner.rql.RQLLegalEntityPartnerWorkspaceNode;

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

public abstract class _LegalEntityWorkspaceRQLManager {

    public static class Read implements Response {

        private final ResponseWriter writer;
        private final ResponseWriter tableWriter;

        /**
         * Stays null until setPartnerWorkspaceNodesIterator is called, and fillRowData rejects
         * that state.
         */
        private Iterator<? extends RQLLegalEntityPartnerWorkspaceNode> nodesIterator;
        private final PartnerWorkspaceNodesContainer partnerWorkspaceNodesContainer;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            this.tableWriter = this.writer.getTableWriter();

            this.partnerWorkspaceNodesContainer = new PartnerWorkspaceNodesContainer(this.writer);

            List<Field> fields = new LinkedList<Field>();
            addFields(fields);
            this.writer.setColumns(fields.toArray(new Field[fields.size()]));
        }


        public void setPartnerWorkspaceNodesIterator(Iterator<? extends RQLLegalEntityPartnerWorkspaceNode> iterator) {
            this.nodesIterator = iterator;
        }

        /**
         * Each pass takes at most one node, writes its index and path, then writes a table row.
         */
        public void fillRowData() throws ResourceException {

            if (nodesIterator == null) {
                throw passThrough(ContractViolationException.mandatoryDataMissing(PartnerWorkspaceNodesContainer.partnerWorkspaceNodesField));
            }

            boolean hasRows;
            do {
                hasRows = false;

                // The flag is true only while nodes remain after the current one: with nodes A, B
                // and C, the calls are write(true), write(true), write(false), with indices 0, 1
                // and 2.
                if (nodesIterator.hasNext()) {
                    RQLLegalEntityPartnerWorkspaceNode rqlLegalEntityPartnerWorkspaceNode = nodesIterator.next();
                    partnerWorkspaceNodesContainer.setRQLLegalEntityPartnerWorkspaceNode(rqlLegalEntityPartnerWorkspaceNode);
                    hasRows = nodesIterator.hasNext();
                }

                // With an empty iterator the loop runs once and calls write(false) with no node
                // data set.
                tableWriter.write(hasRows);
            } while (hasRows);

        }

        private static void addFields(List<Field> fields) {
            // The column list comes only from the container: the index column first, then the node
            // path.
            PartnerWorkspaceNodesContainer.addFields(fields);
        }


        private static ResourceException passThrough(ResourceException exception) {
            return exception;
        }

        public static class PartnerWorkspaceNodesContainer implements Response {

            private final ResponseWriter tableWriter;

            /**
             * One counter per container instance, starting at 0 and never reset.
             */
            private int rowIndex = 0;

            private PartnerWorkspaceNodesContainer(ResponseWriter writer) {
                this.tableWriter = writer.getTableWriter();
            }

            public void setRQLLegalEntityPartnerWorkspaceNode(@Nullable RQLLegalEntityPartnerWorkspaceNode data) {
                // The index is taken before it is incremented, so the first node written gets 0.
                tableWriter.setData(indexField, Int32.valueOf(rowIndex++));
                // A null node is written as URIPath.NIL, so each row still gets a path value.
                tableWriter.setData(partnerWorkspaceNodesField, (data == null) ? URIPath.NIL : data.getPath());
            }

            private static final DataField<URIPath> partnerWorkspaceNodesField = DataField.valueOf("partnerWorkspaceNodes", URIPath.TYPE, true);

            private static final IndexField indexField = new IndexField("partnerWorkspaceNodesIndex");
            private static final TableField tableField = new TableField("partnerWorkspaceNodesContainer", indexField, partnerWorkspaceNodesField);

            public void fillRowData() {}

            private static void addFields(List<Field> fields) {
                fields.add(indexField);
                fields.add(partnerWorkspaceNodesField);
            }

        }

    }


}
