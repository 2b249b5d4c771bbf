/*
 * Defines the request and response messages used to create a financial position model and to
 * answer with its URI. Create wraps a RequestReader and validates the incoming columns and row
 * count in its constructor. Its getters then either return a typed value, raising a contract
 * violation when a required one is absent, or resolve a URI to a resource through
 * ResourceUtil.loadResource. Getters that take a default return that default when the field was
 * not sent. Read wraps a ResponseWriter and declares its one column when it is built, so a setter
 * can fill that column before write is called.
 */
package com.calnolio.summa.database.model.financial.rql.financialpositionmodel._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.AccountHierarchyType;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories.TransactionCategoryRQLCapable;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Bool;
import ln.base_data.other.Symbol;
import ln.base_data.text.ID;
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

public abstract class _FinancialPositionModelRQLManager {

    /**
     * Creates a new financial position model.
     */
    public static class Create implements Request {
        /**
         * The third argument of DataField.valueOf is true for the first five fields and false for
         * the last four. The getters follow the same split: only the last four take a
         * caller-supplied default.
         */
        private static final DataField<UIName> uiName = DataField.valueOf("uiName", UIName.TYPE, true);
        private static final DataField<URIPath> parent = DataField.valueOf("parent", URIPath.TYPE, true);
        private static final DataField<Symbol> icon = DataField.valueOf("icon", Symbol.TYPE, true);
        private static final DataField<ID> id = DataField.valueOf("id", ID.TYPE, true);
        private static final DataField<URIPath> type = DataField.valueOf("type", URIPath.TYPE, true);
        private static final DataField<URIPath> transactionTypeCategory = DataField.valueOf("transactionTypeCategory", URIPath.TYPE, false);
        private static final DataField<Bool> isImportTarget = DataField.valueOf("isImportTarget", Bool.TYPE, false);
        private static final DataField<ID> accountHierarchyGroupID = DataField.valueOf("accountHierarchyGroupID", ID.TYPE, false);
        private static final DataField<URIPath> generalLedger = DataField.valueOf("generalLedger", URIPath.TYPE, false);

        private final RequestReader requestReader;

        /**
         * Validation runs here rather than in the getters, so a malformed request fails with
         * ResourceException before any value is read.
         */
        public Create(RequestReader requestReader) throws ResourceException {
            this.requestReader = requestReader;
            List<Field> columns = new LinkedList<>();
            addColumns(columns);
            // The column list comes from addColumns, so the fields declared above are what the
            // reader is checked against.
            this.requestReader.checkColumns(columns.toArray(new Field[columns.size()]));
            // Every getter reads a single value per field, so this check keeps the request to one
            // row.
            this.requestReader.checkSingleRow();
        }

        /**
         * Name of the model to be created as a {@link UIName}.
         */
        public UIName getUiName() throws ResourceException {
            try {
                // Null is passed as the default so that a missing value can be detected on the
                // next line instead of being replaced.
                UIName value = requestReader.getData(uiName, null);
                if (null == value) throw ContractViolationException.mandatoryDataMissing(uiName);
                return value;
            } catch (ResourceException e) {
                // passThroughException returns its argument unchanged, so this rethrows the same
                // exception, including the contract violation raised just above.
                throw passThroughException(e);
            }
        }

        /**
         * The parent object in the hierarchy.
         */
        public RQLHierarchyElement getParent() throws ResourceException {
            // Unlike getUiName, there is no null check here: whatever the reader returns goes
            // straight to loadResource. The same holds for getType.
            URIPath value = requestReader.getData(parent, null);
            return ResourceUtil.loadResource(RQLHierarchyElement.class, value);
        }

        /**
         * The icon of the new object.
         */
        public Symbol getIcon() throws ResourceException {
            try {
                Symbol value = requestReader.getData(icon, null);
                if (null == value) throw ContractViolationException.mandatoryDataMissing(icon);
                return value;
            } catch (ResourceException e) {
                throw passThroughException(e);
            }
        }

        /**
         * The ID of the new object.
         */
        public ID getId() throws ResourceException {
            try {
                ID value = requestReader.getData(id, null);
                if (null == value) throw ContractViolationException.mandatoryDataMissing(id);
                return value;
            } catch (ResourceException e) {
                throw passThroughException(e);
            }
        }

        /**
         * The type of the account hierarchy to be created.
         */
        public AccountHierarchyType getType() throws ResourceException {
            URIPath value = requestReader.getData(type, null);
            return ResourceUtil.loadResource(AccountHierarchyType.class, value);
        }

        /**
         * The transaction type category, or the given default if none was sent.
         */
        public TransactionCategoryRQLCapable getTransactionTypeCategory(TransactionCategoryRQLCapable defaultValue) throws ResourceException {
            URIPath value = requestReader.getData(transactionTypeCategory, null);
            // The URI is resolved only when it was sent. For example, a request without
            // transactionTypeCategory returns defaultValue and never calls loadResource.
            if (null == value) return defaultValue;
            else return ResourceUtil.loadResource(TransactionCategoryRQLCapable.class, value);
        }

        /**
         * Whether the new hierarchy is an import target, or the given default if none was sent.
         */
        public Bool getIsImportTarget(Bool defaultValue) throws ResourceException {
            return requestReader.getData(isImportTarget, defaultValue);
        }

        /**
         * Whether the new hierarchy is an import target, or the given default if none was sent.
         */
        public boolean isisImportTarget(boolean defaultValue) throws ResourceException {
            // The primitive default is boxed into a Bool so the reader can fall back to it, and
            // the result is unboxed with booleanValue.
            return requestReader.getData(isImportTarget, Bool.valueOf(defaultValue)).booleanValue();
        }

        /**
         * Account hierarchy group ID, or the given default if none was sent.
         */
        public ID getAccountHierarchyGroupID(ID defaultValue) throws ResourceException {
            return requestReader.getData(accountHierarchyGroupID, defaultValue);
        }

        /**
         * The general ledger model, or the given default if none was sent.
         */
        public FinancialPositionModelRQLCapable getGeneralLedger(FinancialPositionModelRQLCapable defaultValue) throws ResourceException {
            URIPath value = requestReader.getData(generalLedger, null);
            if (null == value) return defaultValue;
            else return ResourceUtil.loadResource(FinancialPositionModelRQLCapable.class, value);
        }

        /**
         * Reports whether the underlying reader had any content at all, independent of the column
         * checks done at construction.
         */
        public boolean isReaderContentEmpty() {
            return requestReader.isReaderContentEmpty();
        }

        /**
         * The order here is the column order handed to checkColumns. Adding a field means
         * declaring the constant and also appending it here.
         */
        private static void addColumns(List<Field> columns) {
            columns.add(_FinancialPositionModelRQLManager.Create.uiName);
            columns.add(_FinancialPositionModelRQLManager.Create.parent);
            columns.add(_FinancialPositionModelRQLManager.Create.icon);
            columns.add(_FinancialPositionModelRQLManager.Create.id);
            columns.add(_FinancialPositionModelRQLManager.Create.type);
            columns.add(_FinancialPositionModelRQLManager.Create.transactionTypeCategory);
            columns.add(_FinancialPositionModelRQLManager.Create.isImportTarget);
            columns.add(_FinancialPositionModelRQLManager.Create.accountHierarchyGroupID);
            columns.add(_FinancialPositionModelRQLManager.Create.generalLedger);
        }

        private static ResourceException passThroughException(ResourceException e) {
            return e;
        }
    }

    /**
     * Writes the URI of a financial position model.
     */
    public static class Read implements Response {
        /**
         * Aliases URI_COLUMN, which Read can only get from the Response interface because Read
         * declares no such field itself.
         */
        private static final DataField<URIPath> COLUMN = Read.URI_COLUMN;

        private final ResponseWriter responseWriter;

        public Read(ResponseWriter responseWriter) {
            this.responseWriter = responseWriter;
            // The single column is declared before any data is set, so
            // setFinancialPositionModelRQLCapable writes into a known layout.
            this.responseWriter.setColumns(new Field[]{COLUMN});
        }

        public void setFinancialPositionModelRQLCapable(@Nullable FinancialPositionModelRQLCapable value) {
            // A null model is written as URIPath.NIL rather than leaving the cell unset.
            responseWriter.setData(COLUMN, value == null ? URIPath.NIL : value.getPath());
        }

        public void fillRowData() {
            // override this method and call one of the setter(s) above to fill the data
        }

        public void write() {
            responseWriter.write(true);
        }
    }
}
