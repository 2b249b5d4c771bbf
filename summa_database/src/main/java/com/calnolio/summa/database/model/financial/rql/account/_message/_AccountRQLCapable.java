/*
 * Defines the message shapes for an account: Read writes the response columns that describe one
 * account, and Update reads the fields a request may supply. Read's constructor creates eight
 * single-column containers that all share its ResponseWriter, then declares fifteen columns on
 * that writer in one call. Its setters either write a value directly or pass a referenced resource
 * to a container, which writes the resource's path or URIPath.NIL for null. Update checks seven
 * columns and a single row when it is constructed. Each getter returns a plain value, or loads the
 * referenced resource from its path, and falls back to the caller's default when the request has
 * no value.
 */
package com.calnolio.summa.database.model.financial.rql.account._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.AccountDataType;
import com.calnolio.summa.database.model.Colour;
import com.calnolio.summa.database.model.DebitCredit;
import com.calnolio.summa.database.model.PeriodType;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories.TransactionCategoryRQLCapable;
import com.calnolio.summa.database.model.financial.rql.account.AccountRQLCapable;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Int32;
import ln.base_data.other.Bool;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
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
 * Carries no state; it only groups the nested Read and Update classes.
 */
public abstract class _AccountRQLCapable {

    /**
     * Every setter writes at once to the shared writer; the only state kept here is the writer and
     * the eight containers.
     */
    public static class Read implements Response {

        private final ResponseWriter writer;
        private final ParentContainer parentContainer;
        private final AccountHierarchyContainer accountHierarchyContainer;
        private final AccountDataTypeContainer accountDataTypeContainer;
        private final DebitCreditContainer debitCreditContainer;
        private final PeriodTypeContainer periodTypeContainer;
        private final TransactionTypeCategoryContainer transactionTypeCategoryContainer;
        private final ColourContainer colourContainer;
        private final CurrencyDifferenceAccountContainer currencyDifferenceAccountContainer;

        public Read(final ResponseWriter writer) {

            this.writer = writer;

            // The containers only store the writer reference, so creating them before the columns
            // are declared does not affect the layout; the column order comes only from
            // addColumns.
            this.parentContainer = new ParentContainer(this.writer);
            this.accountHierarchyContainer = new AccountHierarchyContainer(this.writer);
            this.accountDataTypeContainer = new AccountDataTypeContainer(this.writer);
            this.debitCreditContainer = new DebitCreditContainer(this.writer);
            this.periodTypeContainer = new PeriodTypeContainer(this.writer);
            this.transactionTypeCategoryContainer = new TransactionTypeCategoryContainer(this.writer);
            this.colourContainer = new ColourContainer(this.writer);
            this.currencyDifferenceAccountContainer = new CurrencyDifferenceAccountContainer(this.writer);


            // Fifteen columns are passed to setColumns, in the order addColumns builds them.
            final List<Field> columns = new LinkedList<Field>();
            addColumns(columns);
            this.writer.setColumns(columns.toArray(new Field[columns.size()]));
        }

        /**
         * Static fields placed between instance members are still initialized when the class is
         * initialized, before any constructor runs, so addColumns can use them from the
         * constructor.
         */
        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);


        public void setName(Name nameData) {
            this.writer.setData(nameField, nameData);
        }


        private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);


        public void setAnyName(AnyName anyNameData) {
            this.writer.setData(anyNameField, anyNameData);
        }


        /**
         * Of the three name columns only nameAndAttributes is also among Update's columns, there
         * declared with false.
         */
        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);


        public void setNameAndAttributes(NameAndAttributes nameAndAttributesData) {
            this.writer.setData(nameAndAttributesField, nameAndAttributesData);
        }


        /**
         * Passes the parent to ParentContainer, which writes its path or URIPath.NIL for null.
         */
        public final void setParent(RQLHierarchyElement parentRQLHierarchyElement) {
            this.parentContainer.setRQLHierarchyElement(parentRQLHierarchyElement);
        }


        private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);


        public void setLevel(Int32 levelData) {
            this.writer.setData(levelField, levelData);
        }

        /**
         * The int overload wraps its argument with Int32.valueOf, so both overloads fill the same
         * Int32 column; for example, setLevel(2) writes Int32.valueOf(2).
         */
        public void setLevel(int levelData) {
            this.writer.setData(levelField, Int32.valueOf(levelData));
        }


        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);


        public void setIcon(Symbol iconData) {
            this.writer.setData(iconField, iconData);
        }


        private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);


        public void setRowFormat(RowFormat rowFormatData) {
            this.writer.setData(rowFormatField, rowFormatData);
        }


        /**
         * Stores the path of a FinancialPositionModelRQLCapable in the column named
         * accountHierarchy.
         */
        public final void setAccountHierarchy(FinancialPositionModelRQLCapable accountHierarchyRQLCapable) {
            this.accountHierarchyContainer.setFinancialPositionModelRQLCapable(accountHierarchyRQLCapable);
        }


        /**
         * The fully qualified name refers to the same AccountDataType class that is imported
         * above; the value is written as its path, not as the object.
         */
        public final void setAccountDataType(com.calnolio.summa.database.model.AccountDataType accountDataTypeRQLCapable) {
            this.accountDataTypeContainer.setAccountDataType(accountDataTypeRQLCapable);
        }


        public final void setDebitCredit(com.calnolio.summa.database.model.DebitCredit debitCreditRQLCapable) {
            this.debitCreditContainer.setDebitCredit(debitCreditRQLCapable);
        }


        public final void setPeriodType(com.calnolio.summa.database.model.PeriodType periodTypeRQLCapable) {
            this.periodTypeContainer.setPeriodType(periodTypeRQLCapable);
        }


        public final void setTransactionTypeCategory(TransactionCategoryRQLCapable transactionTypeCategoryRQLCapable) {
            this.transactionTypeCategoryContainer.setTransactionCategoryRQLCapable(transactionTypeCategoryRQLCapable);
        }


        public final void setColour(com.calnolio.summa.database.model.Colour colourRQLCapable) {
            this.colourContainer.setColour(colourRQLCapable);
        }


        /**
         * isSeparateCurrencyDifference is the only boolean column in Read; both setter overloads
         * below write into it.
         */
        private static final DataField<Bool> isSeparateCurrencyDifferenceField = DataField.valueOf("isSeparateCurrencyDifference", Bool.TYPE, true);


        public void setIsSeparateCurrencyDifference(Bool isSeparateCurrencyDifferenceData) {
            this.writer.setData(isSeparateCurrencyDifferenceField, isSeparateCurrencyDifferenceData);
        }

        /**
         * Wraps the primitive with Bool.valueOf, so both overloads write the same Bool column
         * type.
         */
        public void setIsSeparateCurrencyDifference(boolean isSeparateCurrencyDifferenceData) {
            this.writer.setData(isSeparateCurrencyDifferenceField, Bool.valueOf(isSeparateCurrencyDifferenceData));
        }


        /**
         * The currency difference account is itself an AccountRQLCapable and is written as its
         * path in a separate column, so it cannot be confused with any other account reference.
         */
        public final void setCurrencyDifferenceAccount(AccountRQLCapable currencyDifferenceAccountRQLCapable) {
            this.currencyDifferenceAccountContainer.setAccountRQLCapable(currencyDifferenceAccountRQLCapable);
        }


        public void fillRowData() throws ResourceException {

        }


        /**
         * Declared order: the three name columns, parent, level, icon, rowFormat, the six
         * containers from accountHierarchy to colour, then isSeparateCurrencyDifference, and
         * currencyDifferenceAccount last; adding a column in the middle shifts every column after
         * it.
         */
        private static void addColumns(final List<Field> columns) {
            columns.add(nameField);
            columns.add(anyNameField);
            columns.add(nameAndAttributesField);
            ParentContainer.addColumns(columns);
            columns.add(levelField);
            columns.add(iconField);
            columns.add(rowFormatField);
            AccountHierarchyContainer.addColumns(columns);
            AccountDataTypeContainer.addColumns(columns);
            DebitCreditContainer.addColumns(columns);
            PeriodTypeContainer.addColumns(columns);
            TransactionTypeCategoryContainer.addColumns(columns);
            ColourContainer.addColumns(columns);
            columns.add(isSeparateCurrencyDifferenceField);
            CurrencyDifferenceAccountContainer.addColumns(columns);
        }


        /**
         * Each container below follows one pattern: a private constructor that only code in this
         * outer class can call, one static URIPath column, and a setter that writes a resource's
         * path or URIPath.NIL.
         */
        public static class ParentContainer implements Response {

            private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private ParentContainer(final ResponseWriter writer) {
                this.writer = writer;
            }


            /**
             * Accepts any RQLHierarchyElement; only its getPath result reaches the writer, and
             * null becomes URIPath.NIL.
             */
            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlHierarchyElement) {
                this.writer.setData(
                        parentField,
                        rqlHierarchyElement == null ? URIPath.NIL : rqlHierarchyElement.getPath()
                );
            }


            public void fillRowData() {

            }

            private static void addColumns(final List<Field> columns) {
                columns.add(parentField);
            }
        }

        public static class AccountHierarchyContainer implements Response {

            private static final DataField<URIPath> accountHierarchyField = DataField.valueOf("accountHierarchy", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private AccountHierarchyContainer(final ResponseWriter writer) {
                this.writer = writer;
            }


            /**
             * Writes the model's path into the accountHierarchy column, or URIPath.NIL when the
             * argument is null.
             */
            public void setFinancialPositionModelRQLCapable(@Nullable FinancialPositionModelRQLCapable financialPositionModelRQLCapable) {
                this.writer.setData(
                        accountHierarchyField,
                        financialPositionModelRQLCapable == null ? URIPath.NIL : financialPositionModelRQLCapable.getPath()
                );
            }


            public void fillRowData() {

            }

            private static void addColumns(final List<Field> columns) {
                columns.add(accountHierarchyField);
            }
        }

        public static class AccountDataTypeContainer implements Response {

            private static final DataField<URIPath> accountDataTypeField = DataField.valueOf("accountDataType", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private AccountDataTypeContainer(final ResponseWriter writer) {
                this.writer = writer;
            }


            /**
             * Writes accountDataType.getPath(), so the column holds a reference to the value and
             * not the value itself; null becomes URIPath.NIL.
             */
            public void setAccountDataType(@Nullable AccountDataType accountDataType) {
                this.writer.setData(
                        accountDataTypeField,
                        accountDataType == null ? URIPath.NIL : accountDataType.getPath()
                );
            }


            public void fillRowData() {

            }

            private static void addColumns(final List<Field> columns) {
                columns.add(accountDataTypeField);
            }
        }

        public static class DebitCreditContainer implements Response {

            private static final DataField<URIPath> debitCreditField = DataField.valueOf("debitCredit", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private DebitCreditContainer(final ResponseWriter writer) {
                this.writer = writer;
            }


            /**
             * Writes the path of the DebitCredit value, or URIPath.NIL for null.
             */
            public void setDebitCredit(@Nullable DebitCredit debitCredit) {
                this.writer.setData(
                        debitCreditField,
                        debitCredit == null ? URIPath.NIL : debitCredit.getPath()
                );
            }


            public void fillRowData() {

            }

            private static void addColumns(final List<Field> columns) {
                columns.add(debitCreditField);
            }
        }

        public static class PeriodTypeContainer implements Response {

            private static final DataField<URIPath> periodTypeField = DataField.valueOf("periodType", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private PeriodTypeContainer(final ResponseWriter writer) {
                this.writer = writer;
            }

            /**
             * Writes the path of the PeriodType value, or URIPath.NIL for null.
             */
            public void setPeriodType(@Nullable PeriodType periodType) {
                this.writer.setData(
                        periodTypeField,
                        periodType == null ? URIPath.NIL : periodType.getPath()
                );
            }


            public void fillRowData() {

            }

            private static void addColumns(final List<Field> columns) {
                columns.add(periodTypeField);
            }
        }

        public static class TransactionTypeCategoryContainer implements Response {

            private static final DataField<URIPath> transactionTypeCategoryField = DataField.valueOf("transactionTypeCategory", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private TransactionTypeCategoryContainer(final ResponseWriter writer) {
                this.writer = writer;
            }


            /**
             * The setter name follows the parameter type, while the column it fills is
             * transactionTypeCategory.
             */
            public void setTransactionCategoryRQLCapable(@Nullable TransactionCategoryRQLCapable transactionCategoryRQLCapable) {
                this.writer.setData(
                        transactionTypeCategoryField,
                        transactionCategoryRQLCapable == null ? URIPath.NIL : transactionCategoryRQLCapable.getPath()
                );
            }


            public void fillRowData() {

            }

            private static void addColumns(final List<Field> columns) {
                columns.add(transactionTypeCategoryField);
            }
        }

        public static class ColourContainer implements Response {

            private static final DataField<URIPath> colourField = DataField.valueOf("colour", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private ColourContainer(final ResponseWriter writer) {
                this.writer = writer;
            }


            /**
             * Writes the colour's path, or URIPath.NIL for null, into the colour column.
             */
            public void setColour(@Nullable Colour colour) {
                this.writer.setData(
                        colourField,
                        colour == null ? URIPath.NIL : colour.getPath()
                );
            }


            public void fillRowData() {

            }

            private static void addColumns(final List<Field> columns) {
                columns.add(colourField);
            }
        }

        /**
         * Takes the same AccountRQLCapable type as other account references but fills its own
         * column, currencyDifferenceAccount.
         */
        public static class CurrencyDifferenceAccountContainer implements Response {

            private static final DataField<URIPath> currencyDifferenceAccountField = DataField.valueOf("currencyDifferenceAccount", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private CurrencyDifferenceAccountContainer(final ResponseWriter writer) {
                this.writer = writer;
            }


            public void setAccountRQLCapable(@Nullable AccountRQLCapable accountRQLCapable) {
                this.writer.setData(
                        currencyDifferenceAccountField,
                        accountRQLCapable == null ? URIPath.NIL : accountRQLCapable.getPath()
                );
            }


            public void fillRowData() {

            }

            private static void addColumns(final List<Field> columns) {
                columns.add(currencyDifferenceAccountField);
            }
        }
    }




    /**
     * The constructor throws ResourceException unless the reader passes checkColumns for the seven
     * fields below and then checkSingleRow, so each getter reads from a single checked row.
     */
    public static class Update implements Request {

        /**
         * Every field here is declared with false as the last argument, whereas the Read columns
         * with the same names use true.
         */
        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
        private static final DataField<URIPath> debitCreditField = DataField.valueOf("debitCredit", URIPath.TYPE, false);
        private static final DataField<URIPath> periodTypeField = DataField.valueOf("periodType", URIPath.TYPE, false);
        private static final DataField<URIPath> transactionTypeCategoryField = DataField.valueOf("transactionTypeCategory", URIPath.TYPE, false);
        private static final DataField<URIPath> colourField = DataField.valueOf("colour", URIPath.TYPE, false);
        private static final DataField<Bool> isSeparateCurrencyDifferenceField = DataField.valueOf("isSeparateCurrencyDifference", Bool.TYPE, false);

        private final RequestReader reader;

        public Update(final RequestReader reader) throws ResourceException {

            this.reader = reader;

            final List<Field> columns = new LinkedList<Field>();
            addColumns(columns);
            this.reader.checkColumns(columns.toArray(new Field[columns.size()]));

            this.reader.checkSingleRow();
        }

        /**
         * Plain values are read with the caller's default as the fallback, so no resource is
         * loaded.
         */
        public NameAndAttributes getNameAndAttributes(NameAndAttributes defaultValue) throws ResourceException {
            return this.reader.getData(nameAndAttributesField, defaultValue);
        }

        /**
         * Reference columns are read with null as the fallback: a null result returns defaultValue
         * unchanged, and otherwise the path is loaded as an RQLHierarchyElement, with any
         * ResourceException from the load passed on to the caller.
         */
        public RQLHierarchyElement getParent(RQLHierarchyElement defaultValue) throws ResourceException {
            final URIPath path = reader.getData(parentField, null);
            return path == null ? defaultValue : ResourceUtil.loadResource(RQLHierarchyElement.class, path);
        }


        /**
         * Same resolve-or-default steps as getParent, loading the path as a DebitCredit.
         */
        public DebitCredit getDebitCredit(DebitCredit defaultValue) throws ResourceException {
            final URIPath path = reader.getData(debitCreditField, null);
            return path == null ? defaultValue : ResourceUtil.loadResource(DebitCredit.class, path);
        }


        /**
         * Same resolve-or-default steps, loading the path as a PeriodType.
         */
        public PeriodType getPeriodType(PeriodType defaultValue) throws ResourceException {
            final URIPath path = reader.getData(periodTypeField, null);
            return path == null ? defaultValue : ResourceUtil.loadResource(PeriodType.class, path);
        }


        /**
         * Same resolve-or-default steps, loading the path as a TransactionCategoryRQLCapable.
         */
        public TransactionCategoryRQLCapable getTransactionTypeCategory(TransactionCategoryRQLCapable defaultValue) throws ResourceException {
            final URIPath path = reader.getData(transactionTypeCategoryField, null);
            return path == null ? defaultValue : ResourceUtil.loadResource(TransactionCategoryRQLCapable.class, path);
        }


        /**
         * Same resolve-or-default steps; a request that leaves out colour gives back the caller's
         * Colour object itself.
         */
        public Colour getColour(Colour defaultValue) throws ResourceException {
            final URIPath path = reader.getData(colourField, null);
            return path == null ? defaultValue : ResourceUtil.loadResource(Colour.class, path);
        }


        /**
         * Returns the Bool from the reader, or defaultValue when the reader falls back to it.
         */
        public Bool getIsSeparateCurrencyDifference(Bool defaultValue) throws ResourceException {
            return this.reader.getData(isSeparateCurrencyDifferenceField, defaultValue);
        }

        /**
         * Wraps the primitive default in Bool before the read and unwraps the result with
         * booleanValue; for example, isIsSeparateCurrencyDifference(false) returns false whenever
         * the reader falls back to the default.
         */
        public boolean isIsSeparateCurrencyDifference(boolean defaultValue) throws ResourceException {
            return this.reader.getData(isSeparateCurrencyDifferenceField, Bool.valueOf(defaultValue)).booleanValue();
        }

        /**
         * Delegates to the reader, so a caller can check for empty content separately from the
         * per-field defaults.
         */
        public boolean isReaderContentEmpty() {
            return this.reader.isReaderContentEmpty();
        }

        /**
         * Seven columns; Read-only columns such as name, level, icon and currencyDifferenceAccount
         * are not among them.
         */
        private static void addColumns(final List<Field> columns) {
            columns.add(nameAndAttributesField);
            columns.add(parentField);
            columns.add(debitCreditField);
            columns.add(periodTypeField);
            columns.add(transactionTypeCategoryField);
            columns.add(colourField);
            columns.add(isSeparateCurrencyDifferenceField);
        }

        private static ResourceException asResourceException(final ResourceException ex) {
            return ex;
        }

    }


}
