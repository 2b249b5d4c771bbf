/*
 * Defines the message shapes for an account's general ledger carried-forward information: Read
 * writes a response and Update reads a request. Read's constructor creates two containers that
 * share its ResponseWriter and declares their columns on that writer before any setter runs, so
 * the setters only fill values into a layout that is already declared. Each Read setter passes its
 * resource to a container, which writes the resource's path, or URIPath.NIL for null. Update
 * checks the incoming columns and the single-row shape in its constructor, and its getters turn a
 * supplied path into a loaded resource or return the caller's default.
 */
package com.calnolio.summa.database.model.financial.rql.account._message;

import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;
import com.calnolio.summa.database.model.financial.rql.account.AccountRQLCapable;

import java.util.LinkedList;
import java.util.List;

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

/**
 * Holds no state of its own; it only groups the nested Read and Update classes.
 */
public abstract class _AccountGeneralLedgerCarriedForwardInformationRQLCapable {


    /**
     * Response side: each setter writes straight into the writer given to the constructor, so this
     * object keeps nothing besides that writer and its two containers.
     */
    public static class Read implements Response {

        private final ResponseWriter writer;
        private final GeneralLedgerAccountContainer generalLedgerAccountContainer;
        private final GeneralLedgerAccountTransactionTypeContainer generalLedgerAccountTransactionTypeContainer;

        public Read(final ResponseWriter writer) {

            this.writer = writer;

            // Both containers get the same writer this Read declares the columns on, so every
            // value set through them goes to that one writer.
            this.generalLedgerAccountContainer = new GeneralLedgerAccountContainer(this.writer);
            this.generalLedgerAccountTransactionTypeContainer = new GeneralLedgerAccountTransactionTypeContainer(this.writer);


            // Columns are gathered in a fixed order, generalLedgerAccount then
            // generalLedgerAccountTransactionType, and handed over as one array; reordering
            // addColumns changes the column order the writer is given.
            final List<Field> columns = new LinkedList<Field>();
            addColumns(columns);
            this.writer.setColumns(columns.toArray(new Field[columns.size()]));
        }


        /**
         * Delegates to the container, which writes URIPath.NIL for a null account instead of
         * leaving the column unset.
         */
        public final void setGeneralLedgerAccount(AccountRQLCapable generalLedgerAccountRQLCapable) {
            this.generalLedgerAccountContainer.setAccountRQLCapable(generalLedgerAccountRQLCapable);
        }

        public final void setGeneralLedgerAccountTransactionType(PostingTransactionTypeRQLCapable generalLedgerAccountTransactionTypeRQLCapable) {
            this.generalLedgerAccountTransactionTypeContainer.setPostingTransactionTypeRQLCapable(generalLedgerAccountTransactionTypeRQLCapable);
        }


        public void fillRowData() throws ResourceException {

        }

        private static void addColumns(final List<Field> columns) {
            GeneralLedgerAccountContainer.addColumns(columns);
            GeneralLedgerAccountTransactionTypeContainer.addColumns(columns);
        }


        /**
         * Maps one account resource to its path in the generalLedgerAccount column; the private
         * constructor means only code inside this outer class can create it.
         */
        public static class GeneralLedgerAccountContainer implements Response {

            /**
             * Declared with true as the last argument, while Update declares the same column name
             * with false.
             */
            private static final DataField<URIPath> generalLedgerAccountField = DataField.valueOf("generalLedgerAccount", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private GeneralLedgerAccountContainer(final ResponseWriter writer) {
                this.writer = writer;
            }


            /**
             * Writes accountRQLCapable.getPath(), or URIPath.NIL when the argument is null, so the
             * column always receives a URIPath.
             */
            public void setAccountRQLCapable(@Nullable AccountRQLCapable accountRQLCapable) {
                this.writer.setData(
                        generalLedgerAccountField,
                        accountRQLCapable == null ? URIPath.NIL : accountRQLCapable.getPath()
                );
            }


            public void fillRowData() {

            }

            private static void addColumns(final List<Field> columns) {
                columns.add(generalLedgerAccountField);
            }
        }


        /**
         * Same pattern as GeneralLedgerAccountContainer, for the
         * generalLedgerAccountTransactionType column and a PostingTransactionTypeRQLCapable value.
         */
        public static class GeneralLedgerAccountTransactionTypeContainer implements Response {

            private static final DataField<URIPath> generalLedgerAccountTransactionTypeField = DataField.valueOf("generalLedgerAccountTransactionType", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private GeneralLedgerAccountTransactionTypeContainer(final ResponseWriter writer) {
                this.writer = writer;
            }


            public void setPostingTransactionTypeRQLCapable(@Nullable PostingTransactionTypeRQLCapable postingTransactionTypeRQLCapable) {
                this.writer.setData(
                        generalLedgerAccountTransactionTypeField,
                        postingTransactionTypeRQLCapable == null ? URIPath.NIL : postingTransactionTypeRQLCapable.getPath()
                );
            }


            public void fillRowData() {

            }

            private static void addColumns(final List<Field> columns) {
                columns.add(generalLedgerAccountTransactionTypeField);
            }
        }

    }







    /**
     * Request side: the constructor throws ResourceException unless the reader passes checkColumns
     * for both fields and then checkSingleRow, so a constructed Update is ready for its getters.
     */
    public static class Update implements Request {

        /**
         * Same column names as in Read, but both are declared with false as the last argument.
         */
        private static final DataField<URIPath> generalLedgerAccountField = DataField.valueOf("generalLedgerAccount", URIPath.TYPE, false);
        private static final DataField<URIPath> transactionTypeField = DataField.valueOf("generalLedgerAccountTransactionType", URIPath.TYPE, false);

        private final RequestReader reader;

        public Update(final RequestReader reader) throws ResourceException {

            this.reader = reader;

            final List<Field> columns = new LinkedList<Field>();
            addColumns(columns);
            this.reader.checkColumns(columns.toArray(new Field[columns.size()]));

            this.reader.checkSingleRow();
        }

        /**
         * Reads the path with null as the fallback, so a null result returns defaultValue without
         * any lookup; a path that is present is loaded as an AccountRQLCapable through
         * ResourceUtil.loadResource, and any ResourceException from that load reaches the caller.
         */
        public AccountRQLCapable getGeneralLedgerAccount(AccountRQLCapable defaultValue) throws ResourceException {
            final URIPath path = reader.getData(generalLedgerAccountField, null);
            return path == null ? defaultValue : ResourceUtil.loadResource(AccountRQLCapable.class, path);
        }


        /**
         * Same resolve-or-default steps as getGeneralLedgerAccount, but the path is loaded as a
         * PostingTransactionTypeRQLCapable.
         */
        public PostingTransactionTypeRQLCapable getGeneralLedgerAccountTransactionType(PostingTransactionTypeRQLCapable defaultValue) throws ResourceException {
            final URIPath path = reader.getData(transactionTypeField, null);
            return path == null ? defaultValue : ResourceUtil.loadResource(PostingTransactionTypeRQLCapable.class, path);
        }

        /**
         * Delegates to the reader, so a caller can test for empty content without calling the
         * getters and comparing against their defaults.
         */
        public boolean isReaderContentEmpty() {
            return this.reader.isReaderContentEmpty();
        }

        private static void addColumns(List<Field> columns) {
            columns.add(generalLedgerAccountField);
            columns.add(transactionTypeField);
        }

    }


}
