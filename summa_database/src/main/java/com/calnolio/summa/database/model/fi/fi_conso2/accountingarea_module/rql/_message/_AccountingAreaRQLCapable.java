package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion.CurrencyConversionRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLCapable;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;
import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityPartnerRQLCapable;

import java.util.Iterator;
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
 * base class for the AccountingAreaRQLCapable classes
 */
public abstract class _AccountingAreaRQLCapable
{

    /**
     * Writes accounting-area rows. The scalar fields sit next to three row lists (partners,
     * children, exchange-rate tables) that are filled side by side by fillRowData.
     */
    public static class Read implements Response
    {
        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);

        private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);

        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes",
                NameAndAttributes.TYPE, true);

        private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);

        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);

        private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);

        private static final DataField<Int32> startOfFiscalYearField = DataField.valueOf("startOfFiscalYear",
                Int32.TYPE, true);

        // writer for the row fields
        private final ResponseWriter writer;

        // writer for the table rows
        private final ResponseWriter tableWriter;

        // the writer for the parent container
        private final ParentContainer parent;

        // the writer for the defaultTransactionCurrency container
        private final DefaultTransactionCurrencyContainer defaultTransactionCurrency;

        // the writer for the generalLedger container
        private final GeneralLedgerContainer generalLedger;

        // iterator for the rows for the container partners
        private Iterator<? extends LegalEntityPartnerRQLCapable> partnersIterator;

        // the writer for the partners container
        private final PartnersContainer partners;

        // iterator for the rows for the container exchangeRateTables
        private Iterator<? extends ExchangeRateTables> exchangeRateTablesIterator;

        // the writer for the exchangeRateTables container
        private final ExchangeRateTables exchangeRateTables;

        // iterator for the rows for the container children
        private Iterator<? extends RQLHierarchyElement> childrenIterator;

        // the writer for the children container
        private final ChildrenContainer children;

        public Read(ResponseWriter writer)
        {
            this.writer = writer;
            this.tableWriter = this.writer.getTableWriter();
            // The parent, default-currency and general-ledger containers write straight to the row
            // writer. The partners, exchange-rate-table and children containers each call
            // getTableWriter on it.
            this.parent = new ParentContainer(this.writer);
            this.defaultTransactionCurrency = new DefaultTransactionCurrencyContainer(this.writer);
            this.generalLedger = new GeneralLedgerContainer(this.writer);
            this.partners = new PartnersContainer(this.writer);
            this.exchangeRateTables = new ExchangeRateTables(this.writer);
            this.children = new ChildrenContainer(this.writer);

            final List<Field> columns = new LinkedList<Field>();

            addColumns(columns);
            // The column layout is fixed once, here, in the order built by addColumns. Any new
            // field must be added there as well.
            this.writer.setColumns(columns.toArray(new Field[columns.size()]));
        }

        /**
         * Set the value of the nested value
         * 
         * @param name the value to set
         */
        public void setName(Name name)
        {
            writer.setData(nameField, name);
        }

        /**
         * Set the value of the nested value
         * 
         * @param anyName the value to set
         */
        public void setAnyName(AnyName anyName)
        {
            writer.setData(anyNameField, anyName);
        }

        /**
         * Set the value of the nested value
         * 
         * @param nameAndAttributes the value to set
         */
        public void setNameAndAttributes(NameAndAttributes nameAndAttributes)
        {
            writer.setData(nameAndAttributesField, nameAndAttributes);
        }

        /**
         * Set the value of the nested value
         * 
         * @param rQLHierarchyElement the value to set
         */
        public final void setParent(RQLHierarchyElement rQLHierarchyElement)
        {
            this.parent.setRQLHierarchyElement(rQLHierarchyElement);
        }

        /**
         * Set the value of the nested value
         * 
         * @param level the value to set
         */
        public void setLevel(Int32 level)
        {
            writer.setData(levelField, level);
        }

        /**
         * Set the value of the nested value
         * 
         * @param level the value to set
         */
        public void setLevel(int level)
        {
            // Convenience overload that wraps the primitive with Int32.valueOf.
            writer.setData(levelField, Int32.valueOf(level));
        }

        /**
         * Set the value of the nested value
         * 
         * @param icon the value to set
         */
        public void setIcon(Symbol icon)
        {
            writer.setData(iconField, icon);
        }

        /**
         * Set the value of the nested value
         * 
         * @param rowFormat the value to set
         */
        public void setRowFormat(RowFormat rowFormat)
        {
            writer.setData(rowFormatField, rowFormat);
        }

        /**
         * Set the value of the nested value
         * 
         * @param startOfFiscalYear the value to set
         */
        public void setStartOfFiscalYear(Int32 startOfFiscalYear)
        {
            writer.setData(startOfFiscalYearField, startOfFiscalYear);
        }

        /**
         * Set the value of the nested value
         * 
         * @param startOfFiscalYear the value to set
         */
        public void setStartOfFiscalYear(int startOfFiscalYear)
        {
            // Convenience overload that wraps the primitive with Int32.valueOf.
            writer.setData(startOfFiscalYearField, Int32.valueOf(startOfFiscalYear));
        }

        /**
         * Set the value of the nested value.
         */
        public final void setDefaultTransactionCurrency(TransactionCurrencyRQLCapable transactionCurrencyRQLCapable)
        {
            this.defaultTransactionCurrency.setTransactionCurrencyRQLCapable(transactionCurrencyRQLCapable);
        }

        /**
         * Set the value of the nested value.
         */
        public final void setGeneralLedger(FinancialPositionModelRQLCapable financialPositionModelRQLCapable)
        {
            this.generalLedger.setFinancialPositionModelRQLCapable(financialPositionModelRQLCapable);
        }

        /**
         * Set the iterator for the container field partners.
         */
        public void setPartnersIterator(Iterator<? extends LegalEntityPartnerRQLCapable> partnersIterator)
        {
            this.partnersIterator = partnersIterator;
        }

        /**
         * Set the iterator for the container field exchangeRateTables.
         */
        public void setExchangeRateTablesIterator(Iterator<? extends ExchangeRateTables> exchangeRateTablesIterator)
        {
            this.exchangeRateTablesIterator = exchangeRateTablesIterator;
        }

        /**
         * access to the exchangeRateTables element
         *
         * @return the access reference to the exchangeRateTables element.
         */
        public ExchangeRateTables getExchangeRateTables()
        {
            // ExchangeRateTables can only be built inside this file, and only by this constructor.
            // Callers take this instance, set its values and hand it back through the
            // exchange-rate-tables iterator.
            return this.exchangeRateTables;
        }

        /**
         * Set the iterator for the container field children.
         */
        public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> childrenIterator)
        {
            this.childrenIterator = childrenIterator;
        }

        /**
         * All three iterators must be set. They are checked in the order partners, exchange-rate
         * tables, children, and the first one missing raises the error. The exchange-rate tables
         * have no single data field, so that error names them by string.
         */
        @Override
        public void fillRowData() throws ResourceException
        {
            try
            {
                if (this.partnersIterator == null)
                {
                    throw ContractViolationException.mandatoryDataMissing(PartnersContainer.partnersField);
                }
            }
            catch (ResourceException e)
            {
                throw propagate(e);
            }

            try
            {
                if (this.exchangeRateTablesIterator == null)
                {
                    throw ContractViolationException.mandatoryDataMissing("ExchangeRateTables");
                }
            }
            catch (ResourceException e)
            {
                throw propagate(e);
            }

            try
            {
                if (this.childrenIterator == null)
                {
                    throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
                }
            }
            catch (ResourceException e)
            {
                throw propagate(e);
            }

            // Each pass takes at most one element from every iterator that still has one, then
            // writes one row. The row count is the longest of the three lists, and at least 1.
            // With 2 partners, 3 children and no tables that is write(true), write(true),
            // write(false). On a pass where a list has run out, none of its fields are set.
            while (true)
            {
                boolean startNextIteration = false;

                if (partnersIterator.hasNext())
                {
                    final LegalEntityPartnerRQLCapable partnersObj = partnersIterator.next();
                    partners.setLegalEntityPartnerRQLCapable(partnersObj);

                    if (partnersIterator.hasNext())
                    {
                        startNextIteration = true;
                    }
                }

                // This is checked on its own, not as an else of the partners check, so the lists
                // run in parallel and not one after another.
                if (childrenIterator.hasNext())
                {
                    final RQLHierarchyElement childrenObj = childrenIterator.next();
                    children.setRQLHierarchyElement(childrenObj);

                    if (childrenIterator.hasNext())
                    {
                        startNextIteration = true;
                    }
                }

                if (exchangeRateTablesIterator.hasNext())
                {
                    final ExchangeRateTables entry = exchangeRateTablesIterator.next();
                    // fillRowData on the entry sets only its index. The enabled and
                    // exchange-rate-table values must already be set on the entry when the
                    // iterator returns it.
                    entry.fillRowData();

                    if (exchangeRateTablesIterator.hasNext())
                    {
                        startNextIteration = true;
                    }
                }

                // The flag is true while any of the three iterators still has an element.
                tableWriter.write(startNextIteration);

                if (!startNextIteration)
                {
                    break;
                }
            }

        }

        /**
         * This order is the column order passed to setColumns. The nested containers add their
         * fields in the same order.
         */
        private static void addColumns(List<Field> columns)
        {
            columns.add(nameField);
            columns.add(anyNameField);
            columns.add(nameAndAttributesField);
            ParentContainer.addColumns(columns);
            columns.add(levelField);
            columns.add(iconField);
            columns.add(rowFormatField);
            columns.add(startOfFiscalYearField);
            DefaultTransactionCurrencyContainer.addColumns(columns);
            GeneralLedgerContainer.addColumns(columns);
            PartnersContainer.addColumns(columns);
            ExchangeRateTables.addColumns(columns);
            ChildrenContainer.addColumns(columns);
        }

        /**
         * Hands back the same exception for the caller to throw.
         */
        private static ResourceException propagate(ResourceException e)
        {
            return e;
        }

        /**
         * base class for the AccountingAreaRQLCapable classes Container Parent
         */
        public static class ParentContainer implements Response
        {
            private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private ParentContainer(ResponseWriter writer)
            {
                this.writer = writer;

            }

            /**
             * Set the value of the nested value
             * 
             * @param rQLHierarchyElement the value to set
             */
            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rQLHierarchyElement)
            {
                // A null parent is written as URIPath.NIL.
                writer.setData(parentField, (rQLHierarchyElement == null) ? URIPath.NIL : rQLHierarchyElement.getPath());

            }

            @Override
            public void fillRowData()
            {
            }

            private static void addColumns(List<Field> columns)
            {
                columns.add(parentField);
            }
        }

        /**
         * base class for the AccountingAreaRQLCapable classes Container DefaultTransactionCurrency
         */
        public static class DefaultTransactionCurrencyContainer implements Response
        {
            private static final DataField<URIPath> defaultTransactionCurrencyField = DataField.valueOf(
                    "defaultTransactionCurrency", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private DefaultTransactionCurrencyContainer(ResponseWriter writer)
            {
                this.writer = writer;

            }

            /**
             * Set the value of the nested value
             * 
             * @param transactionCurrencyRQLCapable the value to set
             */
            public void setTransactionCurrencyRQLCapable(@Nullable TransactionCurrencyRQLCapable transactionCurrencyRQLCapable)
            {
                // A null currency is written as URIPath.NIL.
                writer.setData(defaultTransactionCurrencyField, (transactionCurrencyRQLCapable == null) ? URIPath.NIL
                        : transactionCurrencyRQLCapable.getPath());

            }

            @Override
            public void fillRowData()
            {
            }

            private static void addColumns(List<Field> columns)
            {
                columns.add(defaultTransactionCurrencyField);
            }
        }

        /**
         * base class for the AccountingAreaRQLCapable classes Container GeneralLedger
         */
        public static class GeneralLedgerContainer implements Response
        {
            private static final DataField<URIPath> generalLedgerField = DataField.valueOf("generalLedger", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private GeneralLedgerContainer(ResponseWriter writer)
            {
                this.writer = writer;

            }

            /**
             * Set the value of the nested value
             * 
             * @param financialPositionModelRQLCapable the value to set
             */
            public void setFinancialPositionModelRQLCapable(@Nullable FinancialPositionModelRQLCapable financialPositionModelRQLCapable)
            {
                // A null ledger is written as URIPath.NIL.
                writer.setData(generalLedgerField, (financialPositionModelRQLCapable == null) ? URIPath.NIL
                        : financialPositionModelRQLCapable.getPath());

            }

            @Override
            public void fillRowData()
            {
            }

            private static void addColumns(List<Field> columns)
            {
                columns.add(generalLedgerField);
            }
        }

        /**
         * base class for the AccountingAreaRQLCapable classes Container Partners
         */
        public static class PartnersContainer implements Response
        {
            private static final DataField<URIPath> partnersField = DataField.valueOf("partners", URIPath.TYPE, true);

            private static final IndexField indexField = new IndexField("partnersIndex");

            private static final TableField tableField = new TableField("partnersContainer", indexField,
                    new Field[] { partnersField });

            private final ResponseWriter writer;

            private int rowCount = 0;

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
                // The index counts from 0 per instance and is never reset. A null partner is
                // written as NIL.
                writer.setData(indexField, Int32.valueOf(rowCount++));
                writer.setData(partnersField, (legalEntityPartnerRQLCapable == null) ? URIPath.NIL
                        : legalEntityPartnerRQLCapable.getPath());
            }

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

        /**
         * base class for the AccountingAreaRQLCapable classes Container ExchangeRateTables
         */
        public static class ExchangeRateTables implements Response
        {
            /**
             * The Update reader uses this same index column name.
             */
            private static final IndexField indexField = new IndexField("exchangeRateTables.Index");

            private static final DataField<Bool> enabledField = DataField.valueOf("exchangeRateTables.enabled",
                    Bool.TYPE, true);

            private final ResponseWriter writer;

            private int rowCount = 0;

            private final ExchangeRateTableContainer exchangeRateTableContainer;

            /**
             * Takes a table writer. The nested exchange-rate-table container shares it, so its
             * path lands in the same table row.
             */
            private ExchangeRateTables(ResponseWriter writer)
            {
                this.writer = writer.getTableWriter();
                this.exchangeRateTableContainer = new ExchangeRateTableContainer(this.writer);
            }

            /**
             * Set the value of the nested value
             * 
             * @param currencyConversionRQLCapable the value to set
             */
            public final void setExchangeRateTable(CurrencyConversionRQLCapable currencyConversionRQLCapable)
            {
                this.exchangeRateTableContainer.setCurrencyConversionRQLCapable(currencyConversionRQLCapable);
            }

            /**
             * Set the value of the nested value
             * 
             * @param enabled the value to set
             */
            public void setEnabled(Bool enabled)
            {
                writer.setData(enabledField, enabled);
            }

            /**
             * Set the value of the nested value
             * 
             * @param enabled the value to set
             */
            public void setEnabled(boolean enabled)
            {
                writer.setData(enabledField, Bool.valueOf(enabled));
            }

            @Override
            public void fillRowData() throws ResourceException
            {
                // Each call takes the next zero-based index for this instance, and the count is
                // never reset. Calling this twice for one row skips a number.
                writer.setData(indexField, Int32.valueOf(rowCount++));
            }

            /**
             * Fill the row data of this element and write it as a table row.
             * 
             * @throws ResourceException if filling or writing the row fails
             */
            @Override
            public void write() throws ResourceException
            {
                // This always passes true to write. The Read loop does not call this method; it
                // calls fillRowData and writes the row through its own table writer.
                fillRowData();

                writer.write(true);
            }

            private static void addColumns(List<Field> columns)
            {
                // The order here (index, table path, enabled) is the order these columns take in
                // Read's layout.
                columns.add(indexField);
                ExchangeRateTableContainer.addColumns(columns);
                columns.add(enabledField);
            }

            /**
             * base class for the AccountingAreaRQLCapable classes Container ExchangeRateTable
             */
            public static class ExchangeRateTableContainer implements Response
            {
                private static final DataField<URIPath> exchangeRateTableField = DataField.valueOf(
                        "exchangeRateTables.exchangeRateTable", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private ExchangeRateTableContainer(ResponseWriter writer)
                {
                    this.writer = writer;

                }

                /**
                 * Set the value of the nested value
                 * 
                 * @param currencyConversionRQLCapable the value to set
                 */
                public void setCurrencyConversionRQLCapable(@Nullable CurrencyConversionRQLCapable currencyConversionRQLCapable)
                {
                    // A null conversion is written as URIPath.NIL.
                    writer.setData(exchangeRateTableField,
                            (currencyConversionRQLCapable == null) ? URIPath.NIL : currencyConversionRQLCapable.getPath());

                }

                @Override
                public void fillRowData()
                {
                }

                private static void addColumns(List<Field> columns)
                {
                    columns.add(exchangeRateTableField);
                }
            }

        }

        /**
         * base class for the AccountingAreaRQLCapable classes Container Children
         */
        public static class ChildrenContainer implements Response
        {
            private static final DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);

            private static final IndexField indexField = new IndexField("childrenIndex");

            private static final TableField tableField = new TableField("childrenContainer", indexField,
                    new Field[] { childrenField });

            private final ResponseWriter writer;

            private int rowCount = 0;

            private ChildrenContainer(ResponseWriter writer)
            {
                this.writer = writer.getTableWriter();

            }

            /**
             * Set the value of the nested value
             * 
             * @param rQLHierarchyElement the value to set
             */
            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rQLHierarchyElement)
            {
                // The index counts from 0 per instance and is never reset. A null child is written
                // as NIL.
                writer.setData(indexField, Int32.valueOf(rowCount++));
                writer.setData(childrenField, (rQLHierarchyElement == null) ? URIPath.NIL : rQLHierarchyElement.getPath());
            }

            @Override
            public void fillRowData()
            {
            }

            private static void addColumns(List<Field> columns)
            {
                columns.add(indexField);
                columns.add(childrenField);
            }
        }

    }

    /**
     * Reads a single-row delta for an accounting area. Each getter returns its caller's default
     * when the field is absent from the request.
     */
    public static class Update implements Request
    {
        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf(
                "nameAndAttributes", NameAndAttributes.TYPE, false);

        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);

        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);

        private static final DataField<URIPath> defaultTransactionCurrencyField = DataField.valueOf(
                "defaultTransactionCurrency", URIPath.TYPE, false);

        private final RequestReader reader;

        // the reader for the exchangeRateTables container
        private final ExchangeRateTables exchangeRateTables;

        public Update(RequestReader reader) throws ResourceException
        {
            this.reader = reader;
            final List<Field> columns = new LinkedList<Field>();
            addColumns(columns);
            // The columns are checked first. Then the exchange-rate tables reader is taken for a
            // column that is in the checked list. Only after that is the request held to a single
            // row.
            this.reader.checkColumns(columns.toArray(new Field[columns.size()]));
            this.exchangeRateTables = new ExchangeRateTables(this.reader);
            this.reader.checkSingleRow();
        }

        /**
         * Get the value of the nested value
         * 
         * @param def the default value in case the delta has no value set
         * @return the value of the delta
         */
        public NameAndAttributes getNameAndAttributes(NameAndAttributes def) throws ResourceException
        {
            return reader.getData(nameAndAttributesField, def);
        }

        /**
         * Get the value of the nested value
         * 
         * @param def the default value in case the delta has no value set
         * @return the value of the delta
         */
        public RQLHierarchyElement getParent(RQLHierarchyElement def) throws ResourceException
        {
            // The path is read with a null default, so an absent parent returns def unchanged,
            // even when def is null. A present path is loaded as a resource.
            final URIPath _parent = reader.getData(parentField, null);
            if (_parent == null)
            {
                return def;
            }
            return ResourceUtil.<RQLHierarchyElement> loadResource(RQLHierarchyElement.class, _parent);

        }

        /**
         * Get the value of the nested value
         * 
         * @param def the default value in case the delta has no value set
         * @return the value of the delta
         */
        public Symbol getIcon(Symbol def) throws ResourceException
        {
            return reader.getData(iconField, def);
        }

        /**
         * Get the value of the nested value
         * 
         * @param def the default value in case the delta has no value set
         * @return the value of the delta
         */
        public TransactionCurrencyRQLCapable getDefaultTransactionCurrency(TransactionCurrencyRQLCapable def)
                throws ResourceException
        {
            // An absent currency returns def unchanged, even when def is null. A present path is
            // loaded as a resource.
            final URIPath _defaultTransactionCurrency = reader.getData(defaultTransactionCurrencyField, null);
            if (_defaultTransactionCurrency == null)
            {
                return def;
            }
            return ResourceUtil.<TransactionCurrencyRQLCapable> loadResource(TransactionCurrencyRQLCapable.class,
                    _defaultTransactionCurrency);

        }

        /**
         * returns the exchangeRateTables reader if the exchangeRateTables container is available.
         * 
         * @throws ResourceException
         */
        public @Nullable ExchangeRateTables getExchangeRateTablesOrNull() throws ResourceException
        {
            // Returns the table reader as soon as one of its data fields has a data iterator.
            // Returns null when none has one. Entries that are not DataFields are skipped.
            for (Field field : ExchangeRateTables.tableField.getContent())
            {
                try
                {
                    if (field instanceof DataField)
                    {
                        if (this.exchangeRateTables.reader.getDataIterator((DataField<?>) field) != null)
                        {
                            return this.exchangeRateTables;
                        }
                        else
                        {
                            continue;
                        }
                    }
                }
                catch (ResourceException e)
                {
                    throw propagate(e);
                }
            }
            return null;
        }

                /**
                 * Delegates to the top-level reader, not to the exchange-rate tables reader.
                 */
                public boolean isReaderContentEmpty()
        {
            return reader.isReaderContentEmpty();
        }
        
        private static void addColumns(List<Field> columns)
        {
            columns.add(nameAndAttributesField);
            columns.add(parentField);
            columns.add(iconField);
            columns.add(defaultTransactionCurrencyField);
            // On the request side the exchange-rate tables arrive as one table column with their
            // own reader. On the response side the Read class flattens them into row columns.
            columns.add(ExchangeRateTables.tableField);
        }

        private static ResourceException propagate(ResourceException e)
        {
            return e;
        }

        /**
         * base class for the AccountingAreaRQLCapable classes Container ExchangeRateTables
         */
        public static class ExchangeRateTables implements Request
        {
            private static final DataField<URIPath> exchangeRateTableField = DataField.valueOf(
                    "exchangeRateTables.exchangeRateTable", URIPath.TYPE, false);

            private static final IndexField indexField = new IndexField("exchangeRateTables.Index", false);

            private static final TableField tableField = new TableField("ExchangeRateTables", indexField,
                    new Field[] { exchangeRateTableField });

            private final RequestReader reader;

            private ExchangeRateTables(RequestReader reader) throws ResourceException
            {
                // A sub-reader for the table column, taken from the top-level reader.
                this.reader = reader.getReader(tableField);
            }

            /**
             * Get the value of the nested value
             * 
             * @return the value of the delta
             */
            public CurrencyConversionRQLCapable getExchangeRateTable() throws ResourceException
            {
                // Reads the path from the current table row, which next() moves forward.
                final URIPath _exchangeRateTable = reader.getData(exchangeRateTableField, null);
                return ResourceUtil.<CurrencyConversionRQLCapable> loadResource(CurrencyConversionRQLCapable.class,
                        _exchangeRateTable);

            }

            @Override
            public boolean next() throws ResourceException
            {
                // The result comes from the table reader's next(). Call it before each row is
                // read.
                return reader.next();
            }

        }

    }

}
