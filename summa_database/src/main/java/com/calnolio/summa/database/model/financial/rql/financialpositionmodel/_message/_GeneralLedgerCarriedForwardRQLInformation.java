/*
 * Defines the messages for reading and updating a general ledger's carried-forward settings: an
 * account, a posting transaction type and a flag saying whether that type is fixed. Read shares
 * one ResponseWriter with two nested containers, and each container owns one URI column. Read
 * builds the column list from the containers and its own flag, declares it on the writer in its
 * constructor, and its setters later write values into that layout. Update checks columns and
 * single-row input when it is constructed. Each Update getter returns the sent value, resolving
 * URIs through ResourceUtil.loadResource, or the caller's default when the value is absent.
 */
package com.calnolio.summa.database.model.financial.rql.financialpositionmodel._message;

import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;
import com.calnolio.summa.database.model.financial.rql.account.AccountRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.other.Bool;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _GeneralLedgerCarriedForwardRQLInformation {

    /**
     * Writes the general ledger account, its transaction type and whether that type is fixed.
     */
    public static class Read implements Response {
        /**
         * Declared with true here, whereas Update declares the same name with false, and its
         * getter there takes a default.
         */
        private final static DataField<Bool> isFixedTransactionType = DataField.valueOf("isFixedTransactionType", Bool.TYPE, true);

        private final ResponseWriter responseWriter;
        private final GeneralLedgerAccountContainer generalLedgerAccountContainer;
        private final GeneralLedgerAccountTransactionTypeContainer transactionTypeContainer;

        public Read(ResponseWriter responseWriter) {
            this.responseWriter = responseWriter;
            // Both containers receive the same writer, so their setData calls land in the same row
            // as the flag set by Read itself.
            generalLedgerAccountContainer = new GeneralLedgerAccountContainer(this.responseWriter);
            transactionTypeContainer = new GeneralLedgerAccountTransactionTypeContainer(this.responseWriter);

            List<Field> columns = new LinkedList<>();
            addColumns(columns);
            // This fixes the column order to generalLedgerAccount, isFixedTransactionType, then
            // generalLedgerAccountTransactionType, as assembled by addColumns.
            this.responseWriter.setColumns(columns.toArray(new Field[columns.size()]));
        }

        /**
         * Sets the general ledger account.
         */
        public final void setGeneralLedgerAccount(AccountRQLCapable value) {
            // Delegates to the container, which writes URIPath.NIL when value is null.
            generalLedgerAccountContainer.setAccountRQLCapable(value);
        }

        /**
         * Indicates if the transaction type for general ledger is fix or not.
         */
        public void setIsFixedTransactionType(Bool value) {
            responseWriter.setData(isFixedTransactionType, value);
        }

        /**
         * Indicates if the transaction type for general ledger is fix or not.
         */
        public void setIsFixedTransactionType(boolean value) {
            // Wraps the primitive so both overloads write the same Bool column.
            responseWriter.setData(isFixedTransactionType, Bool.valueOf(value));
        }

        /**
         * Sets the general ledger account transaction type.
         */
        public final void setGeneralLedgerAccountTransactionType(PostingTransactionTypeRQLCapable value) {
            transactionTypeContainer.setPostingTransactionTypeRQLCapable(value);
        }

        /**
         * The flag is placed between the two container columns; reordering these calls changes the
         * declared column order.
         */
        private static void addColumns(List<Field> columns) {
            GeneralLedgerAccountContainer.addColumns(columns);
            columns.add(isFixedTransactionType);
            GeneralLedgerAccountTransactionTypeContainer.addColumns(columns);
        }

        /**
         * No-op hook meant to be overridden, calling the setters above to fill the row.
         */
        public void fillRowData() throws ResourceException {
            // override this method and call one of the setter(s) above to fill the data
        }

        public static class GeneralLedgerAccountContainer implements Response {
            private static final DataField<URIPath> generalLedgerAccount = DataField.valueOf("generalLedgerAccount", URIPath.TYPE, true);

            private final ResponseWriter responseWriter;

            /**
             * The constructor is private, so only code inside this file, namely Read's
             * constructor, creates containers.
             */
            private GeneralLedgerAccountContainer(ResponseWriter responseWriter) {
                this.responseWriter = responseWriter;
            }

            /**
             * Sets the general ledger account.
             */
            public void setAccountRQLCapable(@Nullable AccountRQLCapable value) {
                // A null account is written as URIPath.NIL instead of leaving the column unset.
                responseWriter.setData(generalLedgerAccount, value == null ? URIPath.NIL : value.getPath());
            }

            /**
             * Called statically by Read.addColumns before any container instance is used.
             */
            private static void addColumns(List<Field> columns) {
                columns.add(generalLedgerAccount);
            }

            public void fillRowData() {
                // override this method and call one of the setter(s) above to fill the data
            }
        }

        public static class GeneralLedgerAccountTransactionTypeContainer implements Response {
            private static final DataField<URIPath> generalLedgerAccountTransactionType = DataField.valueOf("generalLedgerAccountTransactionType", URIPath.TYPE, true);

            private final ResponseWriter responseWriter;

            private GeneralLedgerAccountTransactionTypeContainer(ResponseWriter responseWriter) {
                this.responseWriter = responseWriter;
            }

            /**
             * Sets the general ledger account transaction type.
             */
            public void setPostingTransactionTypeRQLCapable(@Nullable PostingTransactionTypeRQLCapable value) {
                // A null transaction type likewise becomes URIPath.NIL.
                responseWriter.setData(generalLedgerAccountTransactionType, value == null ? URIPath.NIL : value.getPath());
            }

            private static void addColumns(List<Field> columns) {
                columns.add(generalLedgerAccountTransactionType);
            }

            public void fillRowData() {
                // override this method and call one of the setter(s) above to fill the data
            }
        }

    }

    /**
     * Updates the general ledger carried forward information.
     */
    public static class Update implements Request {
        /**
         * All three fields use false, and every getter below accordingly takes a default for a
         * field that was not sent.
         */
        private static final DataField<URIPath> generalLedgerAccount = DataField.valueOf("generalLedgerAccount", URIPath.TYPE, false);
        private static final DataField<Bool> isFixedTransactionType = DataField.valueOf("isFixedTransactionType", Bool.TYPE, false);
        private static final DataField<URIPath> generalLedgerAccountTransactionType = DataField.valueOf("generalLedgerAccountTransactionType", URIPath.TYPE, false);

        private final RequestReader requestReader;

        /**
         * Validation happens up front, so a request with unexpected columns or more than one row
         * fails before any getter runs.
         */
        public Update(RequestReader requestReader) throws ResourceException {
            this.requestReader = requestReader;
            List<Field> columns = new LinkedList<>();
            addColumns(columns);
            this.requestReader.checkColumns(columns.toArray(new Field[columns.size()]));
            this.requestReader.checkSingleRow();
        }

        /**
         * Gets general ledger account.
         */
        public AccountRQLCapable getGeneralLedgerAccount(AccountRQLCapable defaultValue) throws ResourceException {
            URIPath value = requestReader.getData(generalLedgerAccount, null);
            // The account URI is resolved only when present; otherwise defaultValue is returned
            // without a lookup.
            if (null == value) return defaultValue;
            else return ResourceUtil.loadResource(AccountRQLCapable.class, value);
        }

        /**
         * Indicates if the transaction type for general ledger is fix or not.
         */
        public Bool getIsFixedTransactionType(Bool defaultValue) throws ResourceException {
            return requestReader.getData(isFixedTransactionType, defaultValue);
        }

        /**
         * Indicates if the transaction type for general ledger is fix or not.
         */
        public boolean isIsFixedTransactionType(boolean defaultValue) throws ResourceException {
            // The boolean default is boxed for the reader and the resulting Bool is unboxed with
            // booleanValue.
            return requestReader.getData(isFixedTransactionType, Bool.valueOf(defaultValue)).booleanValue();
        }

        /**
         * Gets general ledger account transaction type.
         */
        public PostingTransactionTypeRQLCapable getGeneralLedgerAccountTransactionType(PostingTransactionTypeRQLCapable defaultValue) throws ResourceException {
            URIPath value = requestReader.getData(generalLedgerAccountTransactionType, null);
            // Same pattern as getGeneralLedgerAccount: a missing type returns defaultValue without
            // calling loadResource.
            if (null == value) return defaultValue;
            else return ResourceUtil.loadResource(PostingTransactionTypeRQLCapable.class, value);
        }

        /**
         * Lets a caller tell an update that sent nothing apart from one whose fields were all
         * absent.
         */
        public boolean isReaderContentEmpty() {
            return requestReader.isReaderContentEmpty();
        }

        /**
         * Defines the column set checked in the constructor; a new field must be declared and also
         * listed here.
         */
        private static void addColumns(List<Field> columns) {
            columns.add(generalLedgerAccount);
            columns.add(isFixedTransactionType);
            columns.add(generalLedgerAccountTransactionType);
        }

        private static ResourceException passThroughException(ResourceException e) {
            return e;
        }
    }
}
