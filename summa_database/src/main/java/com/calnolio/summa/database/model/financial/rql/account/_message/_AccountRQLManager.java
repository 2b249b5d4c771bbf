/*
 * Turns one request row into the inputs for creating an account (name and attributes, parent, data
 * type, debit/credit, period type, transaction category and a separate-currency-difference flag),
 * and writes back one response row with the URI of an account. Create declares its seven fields in
 * a static block and passes the full list to the reader's column check and then its single-row
 * check in the constructor, so getters run only on a reader that passed both. Link fields arrive
 * as URIPath values and are turned into objects through ResourceUtil.loadResource; the optional
 * ones fall back to a caller-supplied default when no path is read. Read fixes its one column when
 * it is built, so its setter and write come after construction.
 */
package com.calnolio.summa.database.model.financial.rql.account._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.AccountDataType;
import com.calnolio.summa.database.model.DebitCredit;
import com.calnolio.summa.database.model.PeriodType;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories.TransactionCategoryRQLCapable;
import com.calnolio.summa.database.model.financial.rql.account.AccountRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Bool;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _AccountRQLManager {
    /**
     * Every getter reads from the single RequestReader held here; if either check in the
     * constructor throws, no instance exists, so no getter can run against a reader that failed
     * them.
     */
    public static class Create implements Request {
        private final RequestReader reader;

        private static final DataField<NameAndAttributes> nameAndAttributesField;
        private static final DataField<URIPath> parentField;
        private static final DataField<URIPath> accountDataTypeField;

        private static final DataField<URIPath> debitCreditField;

        private static final DataField<URIPath> periodTypeField;
        private static final DataField<URIPath> transactionTypeCategoryField;
        private static final DataField<Bool> separateCurrencyDifferenceField;

        /**
         * The static block has filled all field constants before any constructor runs, so the list
         * built here is complete; the column check runs before the single-row check.
         */
        public Create(RequestReader reader) throws ResourceException {
            this.reader = reader;
            List<Field> fields = new LinkedList<Field>();
            addFields(fields);
            this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
            this.reader.checkSingleRow();
        }

        /**
         * Unlike the other getters there is no default here: a null from the reader makes the
         * method throw mandatoryDataMissing for this field.
         */
        public NameAndAttributes getNameAndAttributes() throws ResourceException {
            try {
                NameAndAttributes retValue =
                    (NameAndAttributes)reader.getData(nameAndAttributesField, (Data)null);
                if(retValue == null)
                    throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField);
                else
                    return retValue;
            }
            catch(ResourceException e) {
                // asResourceException returns its argument unchanged, so the exception caught here
                // is rethrown as it was.
                throw asResourceException(e);
            }
        }

        /**
         * There is no null check and no default: whatever the reader returns for the parent path,
         * null included, goes straight to loadResource.
         */
        public RQLHierarchyElement getParent() throws ResourceException {
            URIPath parentPath = (URIPath)reader.getData(parentField, (URIPath)null);
            return ResourceUtil.loadResource(RQLHierarchyElement.class, parentPath);
        }

        /**
         * Same as getParent: the path is loaded with no default and no null check.
         */
        public AccountDataType getAccountDataType() throws ResourceException {
            URIPath dataTypePath = (URIPath)reader.getData(accountDataTypeField, (URIPath)null);
            return ResourceUtil.loadResource(AccountDataType.class, dataTypePath);
        }

        /**
         * The default is used only when no path is read; for example, getDebitCredit(d) with no
         * debitCredit value returns d and never calls loadResource, while any path that is present
         * is loaded and d is ignored.
         */
        public DebitCredit getDebitCredit(DebitCredit defaultValue) throws ResourceException {
            try {
                URIPath debitCreditPath =(URIPath)reader.getData(debitCreditField, (URIPath)null);
                return (debitCreditPath == null) ? (defaultValue) : (ResourceUtil.loadResource(DebitCredit.class, debitCreditPath));
            }
            catch(ResourceException e) {
                throw asResourceException(e);
            }
        }

        /**
         * Same null-path-to-default rule as getDebitCredit, applied to the periodType field and
         * loaded as a PeriodType.
         */
        public PeriodType getPeriodType(PeriodType defaultValue) throws ResourceException {
            try {
                URIPath debitCreditPath =(URIPath)reader.getData(periodTypeField, (URIPath)null);
                return (debitCreditPath == null) ? (defaultValue) : (ResourceUtil.loadResource(PeriodType.class, debitCreditPath));
            }
            catch(ResourceException e) {
                throw asResourceException(e);
            }
        }

        /**
         * Same null-path-to-default rule, with the path loaded as a TransactionCategoryRQLCapable.
         */
        public TransactionCategoryRQLCapable getTransactionTypeCategory(TransactionCategoryRQLCapable defaultValue)
                throws ResourceException {
            try {
                URIPath debitCreditPath =(URIPath)reader.getData(transactionTypeCategoryField, (URIPath)null);
                return (debitCreditPath == null) ? (defaultValue) : (ResourceUtil.loadResource(TransactionCategoryRQLCapable.class, debitCreditPath));
            }
            catch(ResourceException e) {
                throw asResourceException(e);
            }
        }

        /**
         * The default is handed to the reader as its fallback instead of being checked here, and
         * the result is cast to Bool.
         */
        public Bool getIsSeparateCurrencyDifference(Bool defaultValue) throws ResourceException {
            return (Bool)reader.getData(separateCurrencyDifferenceField, (Data)defaultValue);
        }


        /**
         * Delegates to the reader; none of the getters consult this.
         */
        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }

        /**
         * The order here is the order given to checkColumns, so a field left out of this list is
         * not part of the column check.
         */
        private static void addFields(List<Field> fieldList) {
            fieldList.add(nameAndAttributesField);
            fieldList.add(parentField);
            fieldList.add(accountDataTypeField);
            fieldList.add(debitCreditField);
            fieldList.add(periodTypeField);
            fieldList.add(transactionTypeCategoryField);
            fieldList.add(separateCurrencyDifferenceField);
        }

        // hook
        private static ResourceException asResourceException(ResourceException e) {
            // Every catch block in Create rethrows through this, so changing it changes what all
            // three catching getters throw.
            return e;
        }


        static {
            // The three fields read without a caller default get true as the third argument; the
            // four read with a default get false.
            nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
            parentField = DataField.valueOf("parent", URIPath.TYPE, true);
            accountDataTypeField = DataField.valueOf("accountDataType", URIPath.TYPE, true);

            debitCreditField = DataField.valueOf("debitCredit", URIPath.TYPE, false);

            periodTypeField = DataField.valueOf("periodType", URIPath.TYPE, false);
            transactionTypeCategoryField = DataField.valueOf("transactionTypeCategory", URIPath.TYPE, false);

            separateCurrencyDifferenceField = DataField.valueOf("isSeparateCurrencyDifference", Bool.TYPE, false);

        }
    }

    /**
     * Writes a one-column response whose value is the path of an account.
     */
    public static class Read implements Response {
        private final ResponseWriter writer;

        private static final DataField<URIPath> uriField;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            writer.setColumns(uriField);
        }

        public void setAccountRQLCapable(@Nullable AccountRQLCapable capable) {
            // A null account is written as URIPath.NIL; otherwise its getPath() value is written.
            writer.setData(uriField, (capable == null) ? (URIPath.NIL) : (capable.getPath()));
        }

        // hook
        public void fillRowData( ) {
        }



        public void write() {
            writer.write( true );
        }

        static {
            // Neither Read nor its enclosing class declares URI_COLUMN and nothing is statically
            // imported, so it is reached through the Response interface.
            uriField = URI_COLUMN;
        }
    }
}
