/*
 * Builds the tabular messages for reading and updating a currency conversion. Read registers one
 * flat column list on its writer at construction: name, parent, level and the currency references,
 * then the dotted rateTable and rateTable.exchangeRates columns. Callers set top-level values and
 * hand in a rate-table iterator; fillRowData walks it, and each RateTable in turn walks its own
 * exchange-rate iterator into a nested table writer. After each nested row a boolean goes to the
 * enclosing table writer, true only when another row follows. References travel as URI paths, null
 * becoming URIPath.NIL; Update checks a single-row body and reads two optional fields with caller
 * defaults.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevel;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion.DefaultConversionType;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency.DisplayCurrencyRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Float64;
import ln.base_data.num.Int32;
import ln.base_data.other.Bool;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.time.financial.PostingPeriod;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

/**
 * Abstract holder with no members of its own; only its nested Read and Update classes carry
 * behaviour.
 */
public abstract class _CurrencyConversionRQLCapable {
    
    
    /**
     * Response for one currency conversion with its rate tables; every setter here and in the
     * nested helpers writes to the constructor's writer or to table writers derived from it, so
     * values land in whatever row that writer has open.
     */
    public static class Read implements Response {
        /**
         * Top-level columns, created once per class and shared by every Read instance.
         */
        private static final DataField<Name> nameColumn = 
                        DataField.valueOf("name", Name.TYPE, true);
        private static final DataField<AnyName> anyNameColumn = 
                        DataField.valueOf("anyName", AnyName.TYPE, true);
        private static final DataField<NameAndAttributes> nameAndAttributesColumn = 
                        DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
        private static final DataField<Int32> levelColumn = 
                        DataField.valueOf("level", Int32.TYPE, true);
        private static final DataField<Symbol> iconColumn = 
                        DataField.valueOf("icon", Symbol.TYPE, true);
        private static final DataField<RowFormat> rowFormatColumn = 
                        DataField.valueOf("rowFormat", RowFormat.TYPE, true);
        
        private final ResponseWriter writer;
        /**
         * Table writer of the top-level writer; it receives the flag written after each rate-table
         * row in fillRowData.
         */
        private final ResponseWriter tableWriter;
        private final ParentContainer parentContainer;
        private final TransactionCurrencyContainer transactionCurrencyContainer;
        private final DisplayCurrencyContainer displayCurrencyContainer;
        /**
         * Stays null until setRateTableIterator runs, and fillRowData rejects a null value.
         */
        private Iterator< ? extends RateTable> rateTableIterator;
        /**
         * The one RateTable built in the constructor and exposed by getRateTable; fillRowData
         * works on whatever the iterator yields, which need not be this object.
         */
        private final RateTable rateTable;
        
        
        /**
         * Builds every helper on the same writer, with RateTable deriving its own table writers
         * from it, then registers the complete column list before any setter can run.
         */
        public Read(ResponseWriter writer) {
            this.writer = writer;
            this.tableWriter = writer.getTableWriter();
            this.parentContainer = new ParentContainer(this.writer);
            this.transactionCurrencyContainer = new TransactionCurrencyContainer(this.writer);
            this.displayCurrencyContainer = new DisplayCurrencyContainer(this.writer);
            this.rateTable = new RateTable(this.writer);
            
            List<Field> fields = new LinkedList<Field>();
            addColumns(fields);
            this.writer.setColumns(fields.toArray(new Field[fields.size()]));
        }
        
        
        public void setName(Name name) {
            this.writer.setData(nameColumn, name);
        }
        
        
        public void setAnyName(AnyName name) {
            this.writer.setData(anyNameColumn, name);
        }
        
        
        public void setNameAndAttributes(NameAndAttributes nameAndAttributes) {
            this.writer.setData(nameAndAttributesColumn, nameAndAttributes);
        }
        
        
        /**
         * Delegates to ParentContainer, which writes the parent's path, or URIPath.NIL for null,
         * into the parent column.
         */
        public final void setParent(RQLHierarchyElement parent) {
            this.parentContainer.setRQLHierarchyElement(parent);
        }
        
        public void setLevel(Int32 level) {
            this.writer.setData(levelColumn, level);
        }
        
        /**
         * The int overload boxes through Int32.valueOf into the same level column as the Int32
         * setter.
         */
        public void setLevel(int level) {
            this.writer.setData(levelColumn, Int32.valueOf(level));
        }
        
        
        public void setIcon(Symbol icon) {
            this.writer.setData(iconColumn, icon);
        }
        
        
        public void setRowFormat(RowFormat rowFormat) {
            this.writer.setData(rowFormatColumn, rowFormat);
        }
        
        
        /**
         * Writes the transaction currency's path, or URIPath.NIL when null, into the
         * transactionCurrency column.
         */
        public final void setTransactionCurrency(
                        TransactionCurrencyRQLCapable transactionCurrency) {
            this.transactionCurrencyContainer.setTransactionCurrencyRQLCapable(transactionCurrency);
        }
        
        
        /**
         * Writes the display currency's path, or URIPath.NIL when null, into the displayCurrency
         * column.
         */
        public final void setDisplayCurrency(
                        DisplayCurrencyRQLCapable displayCurrency) {
            this.displayCurrencyContainer.setDisplayCurrencyRQLCapable(displayCurrency);
        }
        
        
        /**
         * Must run before fillRowData, which is the only place the iterator is read; each element
         * it yields fills one rate-table row.
         */
        public void setRateTableIterator(Iterator< ? extends RateTable> iterator) {
            rateTableIterator = iterator;
        }
        
        
        public RateTable getRateTable() {
            return rateTable;
        }
        
        
        /**
         * Writes every rate-table row from the iterator. Each pass takes one element, lets it fill
         * its index and exchange rates, then writes to tableWriter true if another element follows
         * and false otherwise, so the loop ends after the false. With tables A and B: fill A,
         * write true; fill B, reset B's rowIndex to 0, write false. An empty iterator writes a
         * single false and fills nothing. A null iterator raises mandatoryDataMissing for
         * RateTable before anything is written.
         */
        public void fillRowData() throws ResourceException {
            try {
                if (rateTableIterator == null) {
                    throw ContractViolationException.mandatoryDataMissing("RateTable");
                }
            }
            catch (ResourceException e) {
                // wrapResourceException returns its argument unchanged, so the exception reaches
                // the caller as it was thrown.
                throw wrapResourceException(e);
            }
            
            boolean hasRow;
            do {
                hasRow = false;
                
                if (this.rateTableIterator.hasNext()) {
                    RateTable rateTable = this.rateTableIterator.next();
                    rateTable.fillRowData();
                    
                    if (this.rateTableIterator.hasNext()) {
                        hasRow = true;
                    }
                    else {
                        // Resets the last table's counter so the next fillRowData on that object
                        // starts at 0; if the iterator yields the same object each time, such as
                        // the one from getRateTable, its rows are numbered 0, 1, 2 and the
                        // numbering restarts on the next call.
                        rateTable.rowIndex = 0;
                    }
                }
                // Written after every pass, including the single pass made when the iterator is
                // already empty.
                this.tableWriter.write(hasRow);
            }
            while (hasRow);
        }
        
        
        /**
         * The order of additions here is the column order given to setColumns, with the helpers'
         * columns placed between the top-level ones and the rate-table columns last.
         */
        private static void addColumns(List<Field> fields) {
            fields.add(nameColumn);
            fields.add(anyNameColumn);
            fields.add(nameAndAttributesColumn);
            ParentContainer.addColumns(fields);
            fields.add(levelColumn);
            fields.add(iconColumn);
            fields.add(rowFormatColumn);
            TransactionCurrencyContainer.addColumns(fields);
            DisplayCurrencyContainer.addColumns(fields);
            RateTable.addColumns(fields);
        }
        
        
        /**
         * Identity: hands back the same exception object.
         */
        private static ResourceException wrapResourceException(ResourceException e) {
            return e;
        }
        
        
        /**
         * Writes the parent reference as one URI-path column on Read's writer; its constructor is
         * private, so only code in _CurrencyConversionRQLCapable creates it.
         */
        public static class ParentContainer implements Response {
            private static final DataField<URIPath> parentColumn = 
                            DataField.valueOf("parent", URIPath.TYPE, true);
            
            private final ResponseWriter writer;
            
            
            private ParentContainer(ResponseWriter writer) {
                this.writer = writer;
            }
            
            
            /**
             * @param parent can be <code>null</code>
             */
            public void setRQLHierarchyElement(
                            @Nullable RQLHierarchyElement parent) {
                // A null parent is stored as URIPath.NIL rather than left unset, so this call
                // always gives the column a value.
                this.writer.setData(parentColumn, (parent == null) ? URIPath.NIL : parent.getPath());
            }
            
            
            /**
             * Nothing to fill per row, because the setter writes its value straight away.
             */
            public void fillRowData() {
            }
            
            
            /**
             * Called from Read.addColumns, which places this column between nameAndAttributes and
             * level.
             */
            private static void addColumns(List<Field> fields) {
                fields.add(parentColumn);
            }
        } // end of ParentContainer
        
        
        /**
         * Writes the transaction currency reference as one URI-path column, created only by Read.
         */
        public static class TransactionCurrencyContainer implements Response {
            private static final DataField<URIPath> transactionCurrencyColumn = 
                            DataField.valueOf("transactionCurrency", URIPath.TYPE, true);
            
            private final ResponseWriter writer;
            
            
            private TransactionCurrencyContainer(ResponseWriter writer) {
                this.writer = writer;
            }
            
            
            /**
             * @param transactionCurrency can be <code>null</code>
             */
            public void setTransactionCurrencyRQLCapable(
                            @Nullable TransactionCurrencyRQLCapable transactionCurrency) {
                this.writer.setData(transactionCurrencyColumn, (transactionCurrency == null) ? URIPath.NIL : transactionCurrency.getPath());
            }
            
            
            public void fillRowData() {
            }
            
            
            private static void addColumns(List<Field> fields) {
                fields.add(transactionCurrencyColumn);
            }
        } // end of TransactionCurrencyContainer
        
        
        /**
         * Writes the display currency reference as one URI-path column, created only by Read.
         */
        public static class DisplayCurrencyContainer implements Response {
            private static final DataField<URIPath> displayCurrencyColumn = 
                            DataField.valueOf("displayCurrency", URIPath.TYPE, true);
            
            private final ResponseWriter writer;
            
            
            private DisplayCurrencyContainer(ResponseWriter writer) {
                this.writer = writer;
            }
            
            
            /**
             * @param displayCurrency can be <code>null</code>
             */
            public void setDisplayCurrencyRQLCapable(
                            @Nullable DisplayCurrencyRQLCapable displayCurrency) {
                this.writer.setData(displayCurrencyColumn, (displayCurrency == null) ? URIPath.NIL : displayCurrency.getPath());
            }
            
            
            public void fillRowData() {
            }
            
            
            private static void addColumns(List<Field> fields) {
                fields.add(displayCurrencyColumn);
            }
        } // end of DisplayCurrencyContainer
        
        
        /**
         * One row of the rate-table table, written through the top writer's table writer; it
         * numbers its rows in rowIndex and owns the nested exchange-rate table.
         */
        public static class RateTable implements Response {
            /**
             * Index column for rate-table rows, filled from rowIndex by fillRowData.
             */
            private static final IndexField indexColumn = new IndexField(
                            "rateTable.Index");
            
            private final ResponseWriter rowWriter;
            /**
             * Next index to write; fillRowData increments it, and Read.fillRowData sets it back to
             * 0 on the last table.
             */
            private int rowIndex = 0;
            /**
             * Receives the flag after each exchange-rate row, true when another one follows.
             */
            private final ResponseWriter hasRowWriter;
            private final DataLevelContainer dataLevelContainer;
            /**
             * Null until setExchangeRatesIterator runs; fillRowData rejects null.
             */
            private Iterator<ExchangeRates> exchangeRatesIterator;
            /**
             * ExchangeRates built on rowWriter, exposed by getExchangeRates; its rowCount is set
             * to 0 at the start of each fillRowData.
             */
            private final ExchangeRates exchangeRates;
            
            
            private RateTable(ResponseWriter writer) {
                // rowWriter comes from the given writer's getTableWriter, and hasRowWriter from
                // rowWriter's getTableWriter, the nested exchange-rates table.
                // Data and the "row follows" flags go through separate references.
                this.rowWriter = writer.getTableWriter();
                this.hasRowWriter = this.rowWriter.getTableWriter();
                this.dataLevelContainer = new DataLevelContainer(this.rowWriter);
                this.exchangeRates = new ExchangeRates(this.rowWriter);
            }
            
            
            /**
             * Writes the data level's path, or URIPath.NIL for null, into rateTable.dataLevel.
             */
            public final void setDataLevel(
                            RQLTimeLevel dataLevel) {
                this.dataLevelContainer.setRQLTimeLevel(dataLevel);
            }
            
            
            public void setExchangeRatesIterator(Iterator<ExchangeRates> iterator) {
                this.exchangeRatesIterator = iterator;
            }
            
            
            public ExchangeRates getExchangeRates() {
                return exchangeRates;
            }
            
            
            /**
             * Writes this row's index, then every exchange-rate row from the iterator. The index
             * is written and incremented before the null check, so a missing iterator still uses
             * up an index: rowIndex 3 becomes 4 before mandatoryDataMissing for ExchangeRates is
             * thrown. The loop mirrors Read.fillRowData: fill one element, then write true to
             * hasRowWriter if another follows, or false on the last pass or once for an empty
             * iterator.
             */
            public void fillRowData() throws ResourceException {
                try {
                    this.rowWriter.setData(indexColumn, Int32.valueOf(this.rowIndex++));
                    
                    if (this.exchangeRatesIterator == null) {
                        throw ContractViolationException.mandatoryDataMissing("ExchangeRates");
                    }
                }
                catch (ResourceException e) {
                    throw wrapResourceException(e);
                }
                
                // Restarts numbering on the exchangeRates field only; elements from the iterator
                // start at 0 here only when they are that same object, as returned by
                // getExchangeRates.
                this.exchangeRates.rowCount = 0;
                
                boolean hasRow;
                do {
                    hasRow = false;
                    
                    if (this.exchangeRatesIterator.hasNext()) {
                        ExchangeRates exchangeRates = this.exchangeRatesIterator.next();
                        exchangeRates.fillRowData();
                        
                        if (this.exchangeRatesIterator.hasNext()) {
                            hasRow = true;
                        }
                    }
                    // No counter is reset after the last element here; the reset happens at the
                    // top of the next call instead.
                    this.hasRowWriter.write(hasRow);
                }
                while (hasRow);
            }
            
            
            /**
             * Fills this row and then writes it to rowWriter with true; if fillRowData throws, the
             * write is skipped.
             */
            public void write() throws ResourceException {
                fillRowData();
                this.rowWriter.write(true);
            }
            
            
            /**
             * Adds the rate-table index, then the data level, then every exchange-rate column, in
             * that order.
             */
            private static void addColumns(List<Field> fields) {
                fields.add(indexColumn);
                DataLevelContainer.addColumns(fields);
                ExchangeRates.addColumns(fields);
            }
            
            
            private static ResourceException wrapResourceException(ResourceException e) {
                return e;
            }
            
            
            /**
             * Writes the rate table's time level as one URI-path column on rowWriter.
             */
            public static class DataLevelContainer implements Response {
                private static final DataField<URIPath> dataLevelColumn = 
                                DataField.valueOf("rateTable.dataLevel", URIPath.TYPE, true);
                
                private final ResponseWriter writer;
                
                
                private DataLevelContainer(ResponseWriter writer) {
                    this.writer = writer;
                }
                
                
                /**
                 * @param dataLevel can be <code>null</code>
                 */
                public void setRQLTimeLevel(
                                @Nullable RQLTimeLevel dataLevel) {
                    // A null level is stored as URIPath.NIL.
                    this.writer.setData(dataLevelColumn, (dataLevel == null) ? URIPath.NIL : dataLevel.getPath());
                }
                
                
                public void fillRowData() {
                }
                
                
                private static void addColumns(List<Field> fields) {
                    fields.add(dataLevelColumn);
                }
            } // end of DataLevelContainer
            
            
            /**
             * One row of the exchange-rate table nested inside a rate-table row: a posting period,
             * three Float64 rates, a year-to-date flag and a default conversion type reference.
             */
            public static class ExchangeRates implements Response {
                private static final IndexField indexColumn = new IndexField(
                                "rateTable.exchangeRates.Index");
                private static final DataField<PostingPeriod> periodColumn = 
                                DataField.valueOf("rateTable.exchangeRates.period", PostingPeriod.TYPE, true);
                private static final DataField<Float64> closingRateColumn = 
                                DataField.valueOf("rateTable.exchangeRates.closingExchangeRate", Float64.TYPE, true);
                private static final DataField<Float64> averageRateColumn = 
                                DataField.valueOf("rateTable.exchangeRates.averageExchangeRate", Float64.TYPE, true);
                private static final DataField<Float64> yearToDateRateColumn = 
                                DataField.valueOf("rateTable.exchangeRates.yearToDateRate", Float64.TYPE, true);
                private static final DataField<Bool> yearToDateBeginningColumn = 
                                DataField.valueOf("rateTable.exchangeRates.yearToDateBeginning", Bool.TYPE, true);
                
                private final ResponseWriter writer;
                /**
                 * Next exchange-rate index; RateTable.fillRowData sets it to 0 and each
                 * fillRowData here increments it.
                 */
                private int rowCount = 0;
                private final DefaultConversionTypeForTransactionsContainer defaultConversionTypeForTransactionsContainer;
                
                
                private ExchangeRates(ResponseWriter writer) {
                    // Takes the table writer of the writer it is given; RateTable passes
                    // rowWriter, so these rows sit one level deeper than the rate-table data.
                    this.writer = writer.getTableWriter();
                    this.defaultConversionTypeForTransactionsContainer = new DefaultConversionTypeForTransactionsContainer(this.writer);
                }
                
                
                public void setPeriod(PostingPeriod period) {
                    this.writer.setData(periodColumn, period);
                }
                
                
                public void setClosingExchangeRate(Float64 closingExchangeRate) {
                    this.writer.setData(closingRateColumn, closingExchangeRate);
                }
                
                
                /**
                 * The primitive overloads box through Float64.valueOf or Bool.valueOf into the
                 * same column as their boxed counterparts.
                 */
                public void setClosingExchangeRate(double closingExchangeRate) {
                    this.writer.setData(closingRateColumn, Float64.valueOf(closingExchangeRate));
                }
                
                
                public void setAverageExchangeRate(Float64 averageExchangeRate) {
                    this.writer.setData(averageRateColumn, averageExchangeRate);
                }
                
                
                public void setAverageExchangeRate(double averageExchangeRate) {
                    this.writer.setData(averageRateColumn, Float64.valueOf(averageExchangeRate));
                }
                
                
                public void setYearToDateRate(Float64 yearToDateRate) {
                    this.writer.setData(yearToDateRateColumn, yearToDateRate);
                }
                
                
                public void setYearToDateRate(double yearToDateRate) {
                    this.writer.setData(yearToDateRateColumn, Float64.valueOf(yearToDateRate));
                }
                
                
                public void setYearToDateBeginning(Bool yearToDateBeginning) {
                    this.writer.setData(yearToDateBeginningColumn, yearToDateBeginning);
                }
                
                
                public void setYearToDateBeginning(boolean yearToDateBeginning) {
                    this.writer.setData(yearToDateBeginningColumn, Bool.valueOf(yearToDateBeginning));
                }
                
                
                /**
                 * Writes the default conversion type's path, or URIPath.NIL for null.
                 */
                public final void setDefaultConversionTypeForTransactions(
                                DefaultConversionType defaultConversionTypeForTransactions) {
                    this.defaultConversionTypeForTransactionsContainer.setDefaultConversionType(defaultConversionTypeForTransactions);
                }
                
                
                /**
                 * Only the index is written here: 0 for the first row after a reset, then 1, 2 and
                 * so on; the other values must already have been set through the setters.
                 */
                public void fillRowData() throws ResourceException {
                    this.writer.setData(indexColumn, Int32.valueOf(this.rowCount++));
                }
                
                
                /**
                 * Numbers the row, then writes it with true.
                 */
                public void write() throws ResourceException {
                    fillRowData();
                    this.writer.write(true);
                }
                
                
                private static void addColumns(List<Field> fields) {
                    fields.add(indexColumn);
                    fields.add(periodColumn);
                    fields.add(closingRateColumn);
                    fields.add(averageRateColumn);
                    fields.add(yearToDateRateColumn);
                    fields.add(yearToDateBeginningColumn);
                    DefaultConversionTypeForTransactionsContainer.addColumns(fields);
                }
                
                
                /**
                 * Writes the default conversion type for transactions as one URI-path column on
                 * the exchange-rate writer.
                 */
                public static class DefaultConversionTypeForTransactionsContainer implements Response {
                    private static final DataField<URIPath> defaultConversionTypeForTransactionsColumn = 
                                    DataField.valueOf("rateTable.exchangeRates.defaultConversionTypeForTransactions", URIPath.TYPE, true);
                    
                    private final ResponseWriter writer;
                    
                    
                    private DefaultConversionTypeForTransactionsContainer(
                                    ResponseWriter writer) {
                        this.writer = writer;
                    }
                    
                    
                    /**
                     * @param defaultConversionTypeForTransactions can be <code>null</code>
                     */
                    public void setDefaultConversionType(
                                    @Nullable DefaultConversionType defaultConversionTypeForTransactions) {
                        // A null type is stored as URIPath.NIL.
                        this.writer.setData(defaultConversionTypeForTransactionsColumn, (defaultConversionTypeForTransactions == null) ? URIPath.NIL : defaultConversionTypeForTransactions.getPath());
                    }
                    
                    
                    public void fillRowData() {
                    }
                    
                    
                    private static void addColumns(List<Field> fields) {
                        fields.add(defaultConversionTypeForTransactionsColumn);
                    }
                } // end of DefaultConversionTypeForTransactionsContainer
            } // end of ExchangeRates
        } // end of RateTable
    } // end of Read
    
    
    /**
     * Request for changing a currency conversion; both of its fields are optional and read with
     * caller defaults.
     */
    public static class Update implements Request {
        // mandatory fields
        // none
        
        // optional fields
        private static final DataField<NameAndAttributes> nameAndAttributesColumn = 
                        DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
        private static final DataField<URIPath> parentColumn = 
                        DataField.valueOf("parent", URIPath.TYPE, false);
        
        private final RequestReader requestReader;
        
        
        /**
         * checkColumns and checkSingleRow can each throw ResourceException, so an Update exists
         * only for a single-row body whose columns passed the check.
         */
        public Update(RequestReader requestReader) throws ResourceException {
            this.requestReader = requestReader;
            
            List<Field> fields = new LinkedList<Field>();
            addColumns(fields);
            this.requestReader.checkColumns(fields.toArray(new Field[fields.size()]));
            this.requestReader.checkSingleRow();
        }
        
        
        /**
         * Passes defaultValue to getData as the fallback for this field.
         */
        public NameAndAttributes getNameAndAttributes(
                        NameAndAttributes defaultValue) throws ResourceException {
            return this.requestReader.getData(nameAndAttributesColumn, defaultValue);
        }
        
        
        /**
         * Reads the parent URI with null as the default; a null result returns defaultResource,
         * otherwise the path is loaded as an RQLHierarchyElement.
         */
        public RQLHierarchyElement getParent(
                        RQLHierarchyElement defaultResource) throws ResourceException {
            URIPath parentURI = this.requestReader.getData(parentColumn, null);
            
            try {
                if (parentURI == null) {
                    return defaultResource;
                }
            }
            catch (ResourceException e) {
                throw wrapResourceException(e);
            }
            
            return calnolio.plaf.jre.service.res.ResourceUtil.loadResource(RQLHierarchyElement.class, parentURI);
        }
        
        
        /**
         * Delegates to the request reader.
         */
        public boolean isReaderContentEmpty() {
            return this.requestReader.isReaderContentEmpty();
        }
        
        
        private static void addColumns(List<Field> fields) {
            fields.add(nameAndAttributesColumn);
            fields.add(parentColumn);
        }
        
        
        private static ResourceException wrapResourceException(ResourceException e) {
            return e;
        }
    } // end of Update
    
}
