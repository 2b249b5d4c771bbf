/*
 * Parses a one-row request that creates a consolidation area. The Create constructor collects six
 * field descriptors in a fixed order and has the reader check the request's columns against them.
 * It also requires exactly one row, so every getter afterwards reads from that single row. Two
 * getters return plain values and raise a mandatory-data violation when the value is absent. The
 * other four read a URI path from the row and resolve it to a typed resource through
 * ResourceUtil.loadResource.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension.ConsolidationDimensionElementRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLCapable;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Int32;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;

public abstract class _ConsolidationAreaRQLManager {

    /**
     * Wraps one RequestReader and stores no values of its own. Each getter call asks the reader
     * again, so values are looked up on demand rather than at construction.
     */
    public static class Create implements Request {

        /**
         * Each descriptor pairs a column name with its data type. The constructor hands this set
         * to checkColumns, so the names here must match the request's columns.
         */
        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
        private static final DataField<Int32> startOfFiscalYearField = DataField.valueOf("startOfFiscalYear", Int32.TYPE, true);
        private static final DataField<URIPath> defaultTransactionCurrencyField = DataField.valueOf("defaultTransactionCurrency", URIPath.TYPE, true);
        private static final DataField<URIPath> generalLedgerField = DataField.valueOf("generalLedger", URIPath.TYPE, true);
        private static final DataField<URIPath> consolidationDimensionElementField = DataField.valueOf("consolidationDimensionElement", URIPath.TYPE, true);


        private final RequestReader reader;

        public Create(RequestReader reader) throws ResourceException {
            this.reader = reader;

            List<Field> fields = new LinkedList<Field>();
            addFields(fields);
            // The list is turned into an array because checkColumns takes Field[]; the order comes
            // from addFields.
            reader.checkColumns(fields.toArray(new Field[fields.size()]));

            // After this check the getters never choose a row themselves; they rely on the request
            // holding just this one.
            reader.checkSingleRow();
        }

        public NameAndAttributes getNameAndAttributes() throws ResourceException {
            // Null is passed as the getData fallback, so an absent value arrives as null and the
            // check below turns it into a mandatory-data violation.
            NameAndAttributes nameAndAttributes = reader.getData(nameAndAttributesField, null);

            try {
                if (nameAndAttributes == null)
                    throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField);

                return nameAndAttributes;
            } catch (ResourceException e) {
                // passException returns the very same exception, so the violation propagates
                // unchanged to the caller.
                throw passException(e);
            }
        }

        public RQLHierarchyElement getParent() throws ResourceException {
            // Unlike the name, there is no presence check here: the path is handed to loadResource
            // exactly as read, even when it is null.
            URIPath uriPath = reader.getData(parentField, null);

            return ResourceUtil.loadResource(RQLHierarchyElement.class, uriPath);
        }

        public Int32 getStartOfFiscalYear() throws ResourceException {
            Int32 startOfFiscalYear = reader.getData(startOfFiscalYearField, null);

            try {
                // Only presence is checked; the Int32 is returned without any range check.
                if (startOfFiscalYear == null)
                    throw ContractViolationException.mandatoryDataMissing(startOfFiscalYearField);

                return startOfFiscalYear;
            } catch (ResourceException e) {
                throw passException(e);
            }
        }

        public TransactionCurrencyRQLCapable getDefaultTransactionCurrency() throws ResourceException {
            URIPath uriPath = reader.getData(defaultTransactionCurrencyField, null);

            return ResourceUtil.loadResource(TransactionCurrencyRQLCapable.class, uriPath);
        }

        public FinancialPositionModelRQLCapable getGeneralLedger() throws ResourceException {
            URIPath uriPath = reader.getData(generalLedgerField, null);

            return ResourceUtil.loadResource(FinancialPositionModelRQLCapable.class, uriPath);
        }

        public ConsolidationDimensionElementRQLCapable getConsolidationDimensionElement() throws ResourceException {
            URIPath uriPath = reader.getData(consolidationDimensionElementField, null);

            return ResourceUtil.loadResource(ConsolidationDimensionElementRQLCapable.class, uriPath);
        }

        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }

        private static ResourceException passException(ResourceException e) {
            return e;
        }

        /**
         * Fixes the column order given to checkColumns. A field added to this class must also be
         * added here, or it is left out of the set the reader checks against.
         */
        private static void addFields(List<Field> fields) {
            fields.add(nameAndAttributesField);
            fields.add(parentField);
            fields.add(startOfFiscalYearField);
            fields.add(defaultTransactionCurrencyField);
            fields.add(generalLedgerField);
            fields.add(consolidationDimensionElementField);
        }

    }

}
