/*
 * Maps a position's saldo switch settings to and from REST messages: Read fills a response row and
 * Update reads a one-row request. Read fixes its column list once in its constructor. It writes
 * flags straight into its writer, writes each referenced resource as a path through a small
 * container, and then emits the nested accounting-area table in fillRowData from an iterator the
 * caller must set first. Update checks the request's columns and single row when it is built. It
 * then returns each value on demand, loading referenced resources by path and falling back to a
 * caller-given default when a field is absent.
 */
package com.calnolio.summa.database.model.financial.rql.position._message;

import com.calnolio.summa.database.model.DebitCredit;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.AccountingAreaRQLCapable;
import com.calnolio.summa.database.model.financial.rql.account.AccountRQLCapable;
import com.calnolio.summa.database.model.financial.rql.position.PositionRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.num.Int32;
import ln.base_data.other.Bool;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

/**
 * Has no fields or methods of its own and cannot be instantiated directly; it only groups the Read
 * and Update message classes.
 */
@SuppressWarnings({
    "MethodMayBeStatic"
})
public abstract class _PositionSaldoSwitchInformationRQLCapable {

    // Response side: a caller constructs it over a writer, calls the setters in any order, sets
    // the accounting-area iterator, and then the row is completed through fillRowData.
    @SuppressWarnings({
            "AnonymousInnerClassMayBeStatic",
            "InnerClassTooDeeplyNested",
            "MethodOnlyUsedFromInnerClass",
            "ParameterHidesMemberVariable",
            "UnusedDeclaration"
    })
    public static class Read implements Response {

        // Flag columns that go straight into the main writer; the setters for them need no
        // container because they write no resource paths.
        private static final DataField<Bool> enabledField = DataField.valueOf("enabled", Bool.TYPE, true);
        private static final DataField<Bool> balanceSwitchPerPartnerField = DataField.valueOf("balanceSwitchPerPartner", Bool.TYPE, true);
        private static final DataField<Bool> consolidationOfBalanceSwitchField = DataField.valueOf("consolidationOfBalanceSwitch", Bool.TYPE, true);

        // Main writer: every single-valued column, whether set directly or through a container,
        // lands here.
        private final ResponseWriter writer;
        // Obtained from the main writer and used only in fillRowData, where each write call closes
        // one row of the accounting-area table.
        private final ResponseWriter tableWriter;
        // Each container owns exactly one column of the response and converts a domain object into
        // the path stored in that column.
        private final DebitCreditContainer debitCreditContainer;
        private final BalanceSwitchItemContainer balanceSwitchItemContainer;
        private final DebitAccountTransactionTypeForDebitPostingsContainer debitAccountTransactionTypeForDebitPostingsContainer;
        private final DebitAccountTransactionTypeForCreditPostingsContainer debitAccountTransactionTypeForCreditPostingsContainer;
        private final CreditAccountTransactionTypeForDebitPostingsContainer creditAccountTransactionTypeForDebitPostingsContainer;
        private final CreditAccountTransactionTypeForCreditPostingsContainer creditAccountTransactionTypeForCreditPostingsContainer;
        // Stays null until setAccountingAreasForConsolidationOfBalanceSwitchIterator is called;
        // fillRowData rejects a null value, so setting it is mandatory before the row is written.
        private Iterator<? extends AccountingAreaRQLCapable> accountingAreaIterator;
        // Unlike the other containers, this one writes through the table writer of the writer it
        // is given, because its values form a multi-row nested table.
        private final AccountingAreasForConsolidationOfBalanceSwitchContainer accountingAreasContainer;
        private final SaldoSwitchAccountContainer saldoSwitchAccountContainer;
        private final BalanceSwitchItemAccountContainer balanceSwitchItemAccountContainer;

        // Builds all containers over the same writer first, then declares the full column list
        // once, so the setters can be called right after construction.
        public Read(final ResponseWriter writer) {
            this.writer = writer;
            this.tableWriter = writer.getTableWriter();
            debitCreditContainer = new DebitCreditContainer(this.writer);
            balanceSwitchItemContainer = new BalanceSwitchItemContainer(this.writer);
            debitAccountTransactionTypeForDebitPostingsContainer = new DebitAccountTransactionTypeForDebitPostingsContainer(this.writer);
            debitAccountTransactionTypeForCreditPostingsContainer = new DebitAccountTransactionTypeForCreditPostingsContainer(this.writer);
            creditAccountTransactionTypeForDebitPostingsContainer = new CreditAccountTransactionTypeForDebitPostingsContainer(this.writer);
            creditAccountTransactionTypeForCreditPostingsContainer = new CreditAccountTransactionTypeForCreditPostingsContainer(this.writer);
            accountingAreasContainer = new AccountingAreasForConsolidationOfBalanceSwitchContainer(this.writer);
            saldoSwitchAccountContainer = new SaldoSwitchAccountContainer(this.writer);
            balanceSwitchItemAccountContainer = new BalanceSwitchItemAccountContainer(this.writer);

            // Collected in a list and then copied into an exactly sized array, because setColumns
            // takes an array; the order is the one fixed by addColumns.
            final List<Field> columns = new LinkedList<Field>();
            addColumns(columns);
            this.writer.setColumns(columns.toArray(new Field[columns.size()]));
        }

        // The Bool overload passes the value through unchanged, while the boolean overload below
        // wraps it with Bool.valueOf first; both write the same column.
        public void setEnabled(final Bool value) {
            writer.setData(enabledField, value);
        }

        public void setEnabled(final boolean value) {
            writer.setData(enabledField, Bool.valueOf(value));
        }

        // Delegates to the container, which writes the value's path, or URIPath.NIL when the value
        // is null.
        public final void setDebitCredit(final DebitCredit value) {
            debitCreditContainer.setDebitCredit(value);
        }

        // The balance switch item is a position and is stored by its path, like every other
        // resource reference in this message.
        public final void setBalanceSwitchItem(final PositionRQLCapable value) {
            balanceSwitchItemContainer.setPositionRQLCapable(value);
        }

        // The four transaction-type setters differ only in the column they fill: debit or credit
        // account, each crossed with debit or credit postings.
        public final void setDebitAccountTransactionTypeForDebitPostings(final PostingTransactionTypeRQLCapable value) {
            debitAccountTransactionTypeForDebitPostingsContainer.setPostingTransactionTypeRQLCapable(value);
        }

        public final void setDebitAccountTransactionTypeForCreditPostings(final PostingTransactionTypeRQLCapable value) {
            debitAccountTransactionTypeForCreditPostingsContainer.setPostingTransactionTypeRQLCapable(value);
        }

        public final void setCreditAccountTransactionTypeForDebitPostings(final PostingTransactionTypeRQLCapable value) {
            creditAccountTransactionTypeForDebitPostingsContainer.setPostingTransactionTypeRQLCapable(value);
        }

        public final void setCreditAccountTransactionTypeForCreditPostings(final PostingTransactionTypeRQLCapable value) {
            creditAccountTransactionTypeForCreditPostingsContainer.setPostingTransactionTypeRQLCapable(value);
        }

        // Same Bool and boolean overload pair as setEnabled, for the per-partner flag.
        public void setBalanceSwitchPerPartner(final Bool value) {
            writer.setData(balanceSwitchPerPartnerField, value);
        }

        public void setBalanceSwitchPerPartner(final boolean value) {
            writer.setData(balanceSwitchPerPartnerField, Bool.valueOf(value));
        }

        // Same overload pair for the consolidation flag.
        public void setConsolidationOfBalanceSwitch(final Bool value) {
            writer.setData(consolidationOfBalanceSwitchField, value);
        }

        public void setConsolidationOfBalanceSwitch(final boolean value) {
            writer.setData(consolidationOfBalanceSwitchField, Bool.valueOf(value));
        }

        // Only stores the iterator; nothing is read from it until fillRowData, which consumes it
        // in a single pass, so it cannot be replayed for a second row.
        public void setAccountingAreasForConsolidationOfBalanceSwitchIterator(final Iterator<? extends AccountingAreaRQLCapable> iterator) {
            this.accountingAreaIterator = iterator;
        }

        // Both account setters store an account path; they differ only in their target column.
        public final void setSaldoSwitchAccount(final AccountRQLCapable value) {
            saldoSwitchAccountContainer.setAccountRQLCapable(value);
        }

        public final void setBalanceSwitchItemAccount(final AccountRQLCapable value) {
            balanceSwitchItemAccountContainer.setAccountRQLCapable(value);
        }

        // Emits the nested accounting-area table: one table row per element of the iterator, or a
        // single row when the iterator is empty, because the do-while body always runs at least
        // once.
        @Override
        public void fillRowData() throws ResourceException {
            try {
                // Enforces the precondition that the iterator was set; the error names the
                // accounting-area column as the missing mandatory data.
                if(accountingAreaIterator == null)
                    throw ContractViolationException.mandatoryDataMissing(AccountingAreasForConsolidationOfBalanceSwitchContainer.accountingAreaField);
            } catch(ResourceException e) {
                // The helper returns the same exception, so this rethrows the original
                // ResourceException unchanged.
                throw Read.rethrowResourceException(e);
            }

            boolean continue_writing;
            do {
                // Reset on every pass; it only becomes true when an element was consumed and
                // another one is still waiting.
                continue_writing = false;

                // With an empty iterator this branch is skipped, so the single row written below
                // gets no index or area from this method.
                if(accountingAreaIterator.hasNext()) {
                    accountingAreasContainer.setAccountingAreaRQLCapable(accountingAreaIterator.next());
                    // Checked after next(), so it tells whether a further row follows. With areas
                    // A and B: pass one sets index 0 and A and writes with true; pass two sets
                    // index 1 and B, finds nothing left, and writes with false, which ends the
                    // loop.
                    continue_writing = accountingAreaIterator.hasNext();
                }

                // The flag passed to write is true for every row except the last one.
                tableWriter.write(continue_writing);
            } while (continue_writing);
        }

        // The order here becomes the response's column order: flags and single references first,
        // then the index and area columns of the nested table as two plain columns, then the two
        // account columns.
        private static void addColumns(final List<Field> columns) {
            columns.add(enabledField);
            DebitCreditContainer.addColumns(columns);
            BalanceSwitchItemContainer.addColumns(columns);
            DebitAccountTransactionTypeForDebitPostingsContainer.addColumns(columns);
            DebitAccountTransactionTypeForCreditPostingsContainer.addColumns(columns);
            CreditAccountTransactionTypeForDebitPostingsContainer.addColumns(columns);
            CreditAccountTransactionTypeForCreditPostingsContainer.addColumns(columns);
            columns.add(balanceSwitchPerPartnerField);
            columns.add(consolidationOfBalanceSwitchField);
            AccountingAreasForConsolidationOfBalanceSwitchContainer.addColumns(columns);
            SaldoSwitchAccountContainer.addColumns(columns);
            BalanceSwitchItemAccountContainer.addColumns(columns);
        }

        // Returns its argument unchanged, so callers can write throw rethrowResourceException(e)
        // and rethrow the original exception.
        @SuppressWarnings("UnusedDeclaration")
        private static ResourceException rethrowResourceException(final ResourceException e) {
            return e;
        }

        // Private constructor, so only Read creates it; the value reaches the writer when the
        // setter is called, which is why fillRowData has nothing left to do.
        public static class DebitCreditContainer implements Response {

            private static final DataField<URIPath> debitCreditField = DataField.valueOf("debitCredit", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private DebitCreditContainer(final ResponseWriter writer) {
                this.writer = writer;
            }

            /**
             * A null value is written as URIPath.NIL rather than being left unset, so the column
             * always receives an explicit value.
             */
            public void setDebitCredit(final @Nullable DebitCredit value) {
                writer.setData(debitCreditField, value == null ? URIPath.NIL : value.getPath());
            }

            @Override
            public void fillRowData() {
            }

            /**
             * Adds this container's single column; Read.addColumns calls it at a fixed position in
             * the column order.
             */
            private static void addColumns(final List<Field> columns) {
                columns.add(debitCreditField);
            }

        }

        // Same pattern as DebitCreditContainer, holding the path of the position used as balance
        // switch item.
        public static class BalanceSwitchItemContainer implements Response {

            private static final DataField<URIPath> balanceSwitchItemField = DataField.valueOf("balanceSwitchItem", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private BalanceSwitchItemContainer(final ResponseWriter writer) {
                this.writer = writer;
            }

            /**
             * Null is written as URIPath.NIL; otherwise the position's own path is stored.
             */
            public void setPositionRQLCapable(final @Nullable PositionRQLCapable value) {
                writer.setData(balanceSwitchItemField, value == null ? URIPath.NIL : value.getPath());
            }

            @Override
            public void fillRowData() {
            }

            private static void addColumns(final List<Field> columns) {
                columns.add(balanceSwitchItemField);
            }

        }

        // Holds the transaction type for debit postings on the debit account, stored as a path.
        public static class DebitAccountTransactionTypeForDebitPostingsContainer implements Response {

            private static final DataField<URIPath> debitAccountTransactionTypeForDebitPostingsField = DataField.valueOf("debitAccountTransactionTypeForDebitPostings", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private DebitAccountTransactionTypeForDebitPostingsContainer(final ResponseWriter writer) {
                this.writer = writer;
            }

            public void setPostingTransactionTypeRQLCapable(final @Nullable PostingTransactionTypeRQLCapable value) {
                writer.setData(debitAccountTransactionTypeForDebitPostingsField, value == null ? URIPath.NIL : value.getPath());
            }

            @Override
            public void fillRowData() {
            }

            private static void addColumns(final List<Field> columns) {
                columns.add(debitAccountTransactionTypeForDebitPostingsField);
            }

        }

        // Holds the transaction type for credit postings on the debit account, stored as a path.
        public static class DebitAccountTransactionTypeForCreditPostingsContainer implements Response {

            private static final DataField<URIPath> debitAccountTransactionTypeForCreditPostingsField = DataField.valueOf("debitAccountTransactionTypeForCreditPostings", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private DebitAccountTransactionTypeForCreditPostingsContainer(final ResponseWriter writer) {
                this.writer = writer;
            }

            public void setPostingTransactionTypeRQLCapable(final @Nullable PostingTransactionTypeRQLCapable value) {
                writer.setData(debitAccountTransactionTypeForCreditPostingsField, value == null ? URIPath.NIL : value.getPath());
            }

            @Override
            public void fillRowData() {
            }

            private static void addColumns(final List<Field> columns) {
                columns.add(debitAccountTransactionTypeForCreditPostingsField);
            }

        }

        // Holds the transaction type for debit postings on the credit account, stored as a path.
        public static class CreditAccountTransactionTypeForDebitPostingsContainer implements Response {

            private static final DataField<URIPath> creditAccountTransactionTypeForDebitPostingsField = DataField.valueOf("creditAccountTransactionTypeForDebitPostings", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private CreditAccountTransactionTypeForDebitPostingsContainer(final ResponseWriter writer) {
                this.writer = writer;
            }

            public void setPostingTransactionTypeRQLCapable(final @Nullable PostingTransactionTypeRQLCapable value) {
                writer.setData(creditAccountTransactionTypeForDebitPostingsField, value == null ? URIPath.NIL : value.getPath());
            }

            @Override
            public void fillRowData() {
            }

            private static void addColumns(final List<Field> columns) {
                columns.add(creditAccountTransactionTypeForDebitPostingsField);
            }

        }

        // Holds the transaction type for credit postings on the credit account, stored as a path.
        public static class CreditAccountTransactionTypeForCreditPostingsContainer implements Response {

            private static final DataField<URIPath> creditAccountTransactionTypeForCreditPostingsField = DataField.valueOf("creditAccountTransactionTypeForCreditPostings", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private CreditAccountTransactionTypeForCreditPostingsContainer(final ResponseWriter writer) {
                this.writer = writer;
            }

            public void setPostingTransactionTypeRQLCapable(final @Nullable PostingTransactionTypeRQLCapable value) {
                writer.setData(creditAccountTransactionTypeForCreditPostingsField, value == null ? URIPath.NIL : value.getPath());
            }

            @Override
            public void fillRowData() {
            }

            private static void addColumns(final List<Field> columns) {
                columns.add(creditAccountTransactionTypeForCreditPostingsField);
            }

        }

        // Writes one accounting area per table row; each setter call fills the row's index and
        // area, and Read.fillRowData then finishes that row through the table writer.
        public static class AccountingAreasForConsolidationOfBalanceSwitchContainer implements Response {

            private static final DataField<URIPath> accountingAreaField = DataField.valueOf("accountingAreasForConsolidationOfBalanceSwitch", URIPath.TYPE, true);
            private static final IndexField indexField = new IndexField("accountingAreasForConsolidationOfBalanceSwitchIndex");
            private static final TableField tableField = new TableField("accountingAreasForConsolidationOfBalanceSwitchContainer", indexField, new Field[] {accountingAreaField});

            private final ResponseWriter writer;
            /**
             * Starts at 0 and grows by one with each set call over the container's life; it is not
             * reset between rows or between calls of fillRowData.
             */
            private int rowIndex = 0;

            private AccountingAreasForConsolidationOfBalanceSwitchContainer(final ResponseWriter writer) {
                // Takes the table writer of the given writer, so its index and area values go into
                // nested rows rather than into the main row.
                this.writer = writer.getTableWriter();
            }

            public void setAccountingAreaRQLCapable(final @Nullable AccountingAreaRQLCapable value) {
                // The post-increment writes the current number before raising it: the first call
                // stores index 0 and leaves rowIndex at 1, and the second stores 1.
                writer.setData(indexField, Int32.valueOf(rowIndex++));
                // A null area becomes URIPath.NIL, which still produces an indexed row.
                writer.setData(accountingAreaField, value == null ? URIPath.NIL : value.getPath());
            }

            @Override
            public void fillRowData() {
            }

            /**
             * Adds the index column before the area column; these two sit between the
             * consolidation flag and the saldo switch account in the Read column order.
             */
            private static void addColumns(final List<Field> columns) {
                columns.add(indexField);
                columns.add(accountingAreaField);
            }

        }

        public static class SaldoSwitchAccountContainer implements Response {

            private static final DataField<URIPath> saldoSwitchAccountField = DataField.valueOf("saldoSwitchAccount", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private SaldoSwitchAccountContainer(final ResponseWriter writer) {
                this.writer = writer;
            }

            public void setAccountRQLCapable(final @Nullable AccountRQLCapable value) {
                writer.setData(saldoSwitchAccountField, value == null ? URIPath.NIL : value.getPath());
            }

            @Override
            public void fillRowData() {
            }

            private static void addColumns(final List<Field> columns) {
                columns.add(saldoSwitchAccountField);
            }

        }

        public static class BalanceSwitchItemAccountContainer implements Response {

            private static final DataField<URIPath> balanceSwitchItemAccountField = DataField.valueOf("balanceSwitchItemAccount", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private BalanceSwitchItemAccountContainer(final ResponseWriter writer) {
                this.writer = writer;
            }

            public void setAccountRQLCapable(final @Nullable AccountRQLCapable value) {
                writer.setData(balanceSwitchItemAccountField, value == null ? URIPath.NIL : value.getPath());
            }

            @Override
            public void fillRowData() {
            }

            private static void addColumns(final List<Field> columns) {
                columns.add(balanceSwitchItemAccountField);
            }

        }

    }

    // Request side: wraps a reader for an update of the same settings, and every getter takes a
    // default that is returned when the request leaves that field out.
    @SuppressWarnings("AnonymousInnerClassMayBeStatic")
    public static class Update implements Request {

        /**
         * Request fields use the same names as the response columns; here the accounting areas are
         * declared as a nested table keyed by its own index field.
         */
        private static final DataField<Bool> enabledField = DataField.valueOf("enabled", Bool.TYPE, false);
        private static final DataField<URIPath> debitCreditField = DataField.valueOf("debitCredit", URIPath.TYPE, false);
        private static final DataField<URIPath> balanceSwitchItemField = DataField.valueOf("balanceSwitchItem", URIPath.TYPE, false);
        private static final DataField<URIPath> debitAccountTransactionTypeForDebitPostingsField = DataField.valueOf("debitAccountTransactionTypeForDebitPostings", URIPath.TYPE, false);
        private static final DataField<URIPath> debitAccountTransactionTypeForCreditPostingsField = DataField.valueOf("debitAccountTransactionTypeForCreditPostings", URIPath.TYPE, false);
        private static final DataField<URIPath> creditAccountTransactionTypeForDebitPostingsField = DataField.valueOf("creditAccountTransactionTypeForDebitPostings", URIPath.TYPE, false);
        private static final DataField<URIPath> creditAccountTransactionTypeForCreditPostingsField = DataField.valueOf("creditAccountTransactionTypeForCreditPostings", URIPath.TYPE, false);
        private static final DataField<Bool> balanceSwitchPerPartnerField = DataField.valueOf("balanceSwitchPerPartner", Bool.TYPE, false);
        private static final DataField<Bool> consolidationOfBalanceSwitchField = DataField.valueOf("consolidationOfBalanceSwitch", Bool.TYPE, false);
        private static final DataField<URIPath> accountingAreaField = DataField.valueOf("accountingAreasForConsolidationOfBalanceSwitch", URIPath.TYPE, false);
        private static final IndexField accountingAreaIndexField = new IndexField("accountingAreasForConsolidationOfBalanceSwitchIndex", false);
        /**
         * Groups the index field and the area field into the nested table that the request may
         * carry.
         */
        private static final TableField accountingAreaTableField = new TableField("accountingAreasForConsolidationOfBalanceSwitch", accountingAreaIndexField, new Field[]{accountingAreaField});

        /**
         * Reader for the single main row; accountingAreaReader is the nested reader for the table
         * rows of accounting areas.
         */
        private final RequestReader reader;
        private final RequestReader accountingAreaReader;

        /**
         * Any ResourceException from the column check, the nested-reader lookup or the single-row
         * check leaves the constructor, so no Update exists for a request that fails them.
         */
        public Update(final RequestReader reader) throws ResourceException {
            this.reader = reader;

            final List<Field> columns = new LinkedList<Field>();
            addColumns(columns);
            this.reader.checkColumns(columns.toArray(new Field[columns.size()]));
            // The nested reader is taken from the table field registered in the column list above.
            accountingAreaReader = reader.getReader(accountingAreaTableField);
            // Requires the main request to hold exactly one row, so every getter reads values from
            // that row.
            this.reader.checkSingleRow();
        }

        /**
         * The caller's default goes directly to getData, which returns it when the field is not
         * present.
         */
        public Bool getEnabled(final Bool undefinedValue) throws ResourceException {
            return reader.getData(enabledField, undefinedValue);
        }

        /**
         * The primitive default is boxed into Bool for the lookup, and the result is unboxed with
         * booleanValue.
         */
        public boolean isenabled(final boolean undefinedValue) throws ResourceException {
            return reader.getData(enabledField, Bool.valueOf(undefinedValue)).booleanValue();
        }

        /**
         * Reads the raw path with a null default, so null marks an absent field; only a present
         * path leads to loading the resource.
         */
        public DebitCredit getDebitCredit(final DebitCredit undefinedValue) throws ResourceException {
            final URIPath data = reader.getData(debitCreditField, (URIPath)null);
            try {
                // An absent field returns the caller's default without loading anything.
                if(data == null) return undefinedValue;
            } catch(ResourceException e) {
                throw rethrowResourceException(e);
            }
            // Loads the referenced DebitCredit by its path; any failure to load comes out of this
            // getter as a ResourceException.
            return ResourceUtil.loadResource(DebitCredit.class, data);
        }

        /**
         * Same read-then-load pattern as getDebitCredit, here for the balance switch item
         * position.
         */
        public PositionRQLCapable getBalanceSwitchItem(final PositionRQLCapable undefinedValue) throws ResourceException {
            final URIPath data = reader.getData(balanceSwitchItemField, (URIPath)null);
            try {
                if(data == null) return undefinedValue;
            } catch(ResourceException e) {
                throw rethrowResourceException(e);
            }
            return ResourceUtil.loadResource(PositionRQLCapable.class, data);
        }

        /**
         * The four transaction-type getters share one pattern and differ only in the request field
         * they read.
         */
        public PostingTransactionTypeRQLCapable getDebitAccountTransactionTypeForDebitPostings(final PostingTransactionTypeRQLCapable undefinedValue) throws ResourceException {
            final URIPath data = reader.getData(debitAccountTransactionTypeForDebitPostingsField, (URIPath)null);
            try {
                if(data == null) return undefinedValue;
            } catch(ResourceException e) {
                throw rethrowResourceException(e);
            }
            return ResourceUtil.loadResource(PostingTransactionTypeRQLCapable.class, data);
        }

        public PostingTransactionTypeRQLCapable getDebitAccountTransactionTypeForCreditPostings(final PostingTransactionTypeRQLCapable undefinedValue) throws ResourceException {
            final URIPath data = reader.getData(debitAccountTransactionTypeForCreditPostingsField, (URIPath)null);
            try {
                if(data == null) return undefinedValue;
            } catch(ResourceException e) {
                throw rethrowResourceException(e);
            }
            return ResourceUtil.loadResource(PostingTransactionTypeRQLCapable.class, data);
        }

        public PostingTransactionTypeRQLCapable getCreditAccountTransactionTypeForDebitPostings(final PostingTransactionTypeRQLCapable undefinedValue) throws ResourceException {
            final URIPath data = reader.getData(creditAccountTransactionTypeForDebitPostingsField, (URIPath)null);
            try {
                if(data == null) return undefinedValue;
            } catch(ResourceException e) {
                throw rethrowResourceException(e);
            }
            return ResourceUtil.loadResource(PostingTransactionTypeRQLCapable.class, data);
        }

        public PostingTransactionTypeRQLCapable getCreditAccountTransactionTypeForCreditPostings(final PostingTransactionTypeRQLCapable undefinedValue) throws ResourceException {
            final URIPath data = reader.getData(creditAccountTransactionTypeForCreditPostingsField, (URIPath)null);
            try {
                if(data == null) return undefinedValue;
            } catch(ResourceException e) {
                throw rethrowResourceException(e);
            }
            return ResourceUtil.loadResource(PostingTransactionTypeRQLCapable.class, data);
        }

        /**
         * Same Bool and boolean pair as getEnabled, for the per-partner flag.
         */
        public Bool getBalanceSwitchPerPartner(final Bool undefinedValue) throws ResourceException {
            return reader.getData(balanceSwitchPerPartnerField, undefinedValue);
        }

        public boolean isbalanceSwitchPerPartner(final boolean undefinedValue) throws ResourceException {
            return reader.getData(balanceSwitchPerPartnerField, Bool.valueOf(undefinedValue)).booleanValue();
        }

        /**
         * Same pair for the consolidation flag.
         */
        public Bool getConsolidationOfBalanceSwitch(final Bool undefinedValue) throws ResourceException {
            return reader.getData(consolidationOfBalanceSwitchField, undefinedValue);
        }

        public boolean isconsolidationOfBalanceSwitch(final boolean undefinedValue) throws ResourceException {
            return reader.getData(consolidationOfBalanceSwitchField, Bool.valueOf(undefinedValue)).booleanValue();
        }

        /**
         * Returns null when the request has no accounting-area data iterator; otherwise it returns
         * a lazy iterator that loads each area only when next() is called.
         */
        public @Nullable Iterator<AccountingAreaRQLCapable> getAccountingAreasForConsolidationOfBalanceSwitchIteratorOrNull() throws ResourceException {
            // Reads area paths from the nested table reader, not from the main row reader.
            final Iterator<URIPath> urlIterator = accountingAreaReader.getDataIterator(accountingAreaField);
            try {
                // A null iterator is passed on as null rather than as an empty iterator, so
                // callers must check for it.
                if(urlIterator == null) return null;
            } catch(ResourceException e) {
                throw rethrowResourceException(e);
            }
            // Wraps the path iterator one to one: hasNext and next follow the underlying iterator,
            // and only the element type changes.
            return new Iterator<AccountingAreaRQLCapable>() {
                @Override
                public boolean hasNext() {
                    return urlIterator.hasNext();
                }

                @Override
                public AccountingAreaRQLCapable next() {
                    // Advancing the path iterator and loading the area happen together, so every
                    // element is loaded at most once.
                    final URIPath path = urlIterator.next();
                    try {
                        // Loading happens here, during iteration, so an unknown path only shows up
                        // while the caller walks the areas.
                        return ResourceUtil.loadResource(AccountingAreaRQLCapable.class, path);
                    } catch(ResourceException e) {
                        // Iterator.next cannot throw a checked exception, so the ResourceException
                        // is wrapped in an IllegalStateException that carries it as its cause.
                        throw new IllegalStateException(e);
                    }
                }
            };
        }

        /**
         * Delegates to the main reader only; the nested accounting-area reader is not consulted.
         */
        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }

        /**
         * Lists the fields the request is checked against in the constructor; the accounting areas
         * appear as one table field instead of separate index and area columns.
         */
        private static void addColumns(final List<Field> columns) {
            columns.add(enabledField);
            columns.add(debitCreditField);
            columns.add(balanceSwitchItemField);
            columns.add(debitAccountTransactionTypeForDebitPostingsField);
            columns.add(debitAccountTransactionTypeForCreditPostingsField);
            columns.add(creditAccountTransactionTypeForDebitPostingsField);
            columns.add(creditAccountTransactionTypeForCreditPostingsField);
            columns.add(balanceSwitchPerPartnerField);
            columns.add(consolidationOfBalanceSwitchField);
            columns.add(accountingAreaTableField);
        }

        /**
         * Returns its argument unchanged so the getters can rethrow the original exception with a
         * single throw statement.
         */
        @SuppressWarnings("UnusedDeclaration")
        private static ResourceException rethrowResourceException(final ResourceException e) {
            return e;
        }

    }

}
