/*
 * Defines the request and response messages for consolidation area resources. Read is a
 * writer-backed response: its constructor registers every column in a fixed order, plain setters
 * write straight to the writer, and reference setters go through small containers that write the
 * target's URIPath, or NIL for null. The caller sets the values and both iterators, then calls
 * fillRowData, which emits the nested children and exchange rate table rows through the table
 * writer. Update is a reader-backed request that checks its columns and a single row on
 * construction, falls back to caller defaults for absent values and loads referenced resources by
 * path through ResourceUtil.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea.ConsolidationUnitRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension.ConsolidationDimensionRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.group.GroupRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion.CurrencyConversionRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLCapable;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Int32;
import ln.base_data.other.Binary;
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

public abstract class _ConsolidationAreaRQLCapable {
	
	/**
	 * Response for the READ operations of a _ConsolidationAreaRQLCapable.
	 */
	public static class Read implements Response {
		/**
		 * Column descriptors are static and shared by every Read; only the writer, the containers
		 * and the iterators belong to an instance.
		 */
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
		private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
		/**
		 * Like the other single-reference containers, it writes to this Read's writer, so its
		 * value lands in the same row as the plain setters.
		 */
		private final ParentContainer parentContainer;
		private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
		private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);
		private static final DataField<Int32> startOfFiscalYearField = DataField.valueOf("startOfFiscalYear", Int32.TYPE, true);
		private final DefaultTransactionCurrencyContainer defaultTransactionCurrencyContainer;
		private final GeneralLedgerContainer generalLedgerContainer;
		private final GroupContainer groupContainer;
		private final ConsolidationDimensionContainer consolidationDimensionContainer;
		private final StandardConsolidationUnitContainer standardConsolidationUnitContainer;
		private final ChildrenContainer childrenContainer;
		private final ExchangeRateTables exchangeRateTables;
		/**
		 * Supplied by the caller and null until set; fillRowData refuses to run while either
		 * iterator is null.
		 */
		private Iterator<? extends ExchangeRateTables> exchangeRateTablesIterator;
		private Iterator<? extends RQLHierarchyElement> childrenIterator;
		
		private final ResponseWriter writer;
		/**
		 * Taken once from the writer; fillRowData ends every nested row through it.
		 */
		private final ResponseWriter tableWriter;
		
		public Read (ResponseWriter writer){
			this.writer = writer;
			tableWriter = writer.getTableWriter();
			// ExchangeRateTables and ChildrenContainer each take their own table writer from the
			// writer passed here, while the other containers keep it as is.
			parentContainer = new ParentContainer(this.writer);
			defaultTransactionCurrencyContainer = new DefaultTransactionCurrencyContainer(this.writer);
			generalLedgerContainer = new GeneralLedgerContainer(this.writer);
			groupContainer = new GroupContainer(this.writer);
			consolidationDimensionContainer = new ConsolidationDimensionContainer(this.writer);
			standardConsolidationUnitContainer = new StandardConsolidationUnitContainer(this.writer);
			exchangeRateTables = new ExchangeRateTables(this.writer);
			childrenContainer = new ChildrenContainer(this.writer);
			
			// Columns are collected by addColumns and set once, so the order there defines the
			// response layout.
			List<Field> l = new LinkedList<Field>();
			addColumns(l);
			this.writer.setColumns(l.toArray(new Field[l.size()]));
		}
		
		@SuppressWarnings("null")
		public void setName (final Name v){
			// Each plain setter writes one value straight into its column.
			writer.setData(nameField, v);
		}
		
		@SuppressWarnings("null")
		public void setAnyName (final AnyName v){
			writer.setData(anyNameField, v);
		}
		
		@SuppressWarnings("null")
		public void setNameAndAttributes (final NameAndAttributes v){
			writer.setData(nameAndAttributesField, v);
		}
		
		@SuppressWarnings("null")
		public final void setParent (final  RQLHierarchyElement v){
			// Delegates to ParentContainer, which turns the element into its path or NIL.
			parentContainer.setRQLHierarchyElement(v);
		}
		
		public void setLevel (final Int32 v){
			writer.setData(levelField, v);
		}
		
		@SuppressWarnings("null")
		public void setLevel (final int v){
			// The int overload boxes the value with Int32.valueOf and writes the same column as
			// the Int32 overload.
			writer.setData(levelField, Int32.valueOf(v));
		}
		
		@SuppressWarnings("null")
		public void setIcon (final Symbol v){
			writer.setData(iconField, v);
		}
		
		@SuppressWarnings("null")
		public void setRowFormat (final RowFormat v){
			writer.setData(rowFormatField, v);
		}
		
		@SuppressWarnings("null")
		public void setDescription (final Binary v){
			writer.setData(descriptionField, v);
		}
		
		public void setStartOfFiscalYear (final Int32 v){
			writer.setData(startOfFiscalYearField, v);
		}
		
		@SuppressWarnings("null")
		public void setStartOfFiscalYear (final int v){
			writer.setData(startOfFiscalYearField, Int32.valueOf(v));
		}
		
		@SuppressWarnings("null")
		public final void setDefaultTransactionCurrency (final TransactionCurrencyRQLCapable v){
			// Reference setters like this one store only the target's path, and a null argument
			// becomes URIPath.NIL.
			defaultTransactionCurrencyContainer.setTransactionCurrencyRQLCapable(v);
		}
		
		@SuppressWarnings("null")
		public final void setGeneralLedger (final FinancialPositionModelRQLCapable v){
			generalLedgerContainer.setFinancialPositionModelRQLCapable(v);
		}
		
		@SuppressWarnings("null")
		public final void setGroup (final GroupRQLCapable v){
			groupContainer.setGroupRQLCapable(v);
		}
		
		@SuppressWarnings("null")
		public final void setConsolidationDimension (final ConsolidationDimensionRQLCapable v){
			consolidationDimensionContainer.setConsolidationDimensionRQLCapable(v);
		}
		
		@SuppressWarnings("null")
		public final void setStandardConsolidationUnit (final ConsolidationUnitRQLCapable v){
			standardConsolidationUnitContainer.setConsolidationUnitRQLCapable(v);
		}
		
		/**
		 * Must be set before fillRowData, which pulls one element per nested row from it.
		 */
		public void setExchangeRateTablesIterator(final Iterator<? extends ExchangeRateTables> exchangeRateTablesIterator){
			this.exchangeRateTablesIterator = exchangeRateTablesIterator;
		}
		
		/**
		 * Returns the single instance built in the constructor, so every caller shares its table
		 * writer and running row index.
		 */
		public ExchangeRateTables getExchangeRateTables(){
			return exchangeRateTables;
		}
		
		public void setChildrenIterator(final Iterator<? extends RQLHierarchyElement> childrenIterator){
			this.childrenIterator = childrenIterator;
		}
		
		/**
		 * Walks the children and exchange rate table iterators in step, one nested row per pass,
		 * and writes each row with a flag saying whether another follows. With two children and
		 * one table, pass one sets child 0 and table index 0, then writes true because a child
		 * remains. Pass two sets child 1, finds no table, writes false and ends the loop. With
		 * both iterators empty it still writes one row, flagged false.
		 */
		@SuppressWarnings("null")
		public void fillRowData() throws ResourceException{
			
			if(exchangeRateTablesIterator == null){
				// Both iterators are mandatory; a missing one raises a ContractViolationException
				// before anything is written.
				throw ContractViolationException.mandatoryDataMissing("ExchangeRateTables");
			}
			
			if(childrenIterator == null){
				throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
			}
			
			boolean hasMoreRows = false;
			do{
				// Reset on each pass so the flag reflects only what remains after this row.
				hasMoreRows = false;
				
				if(childrenIterator.hasNext()){
					final RQLHierarchyElement nextChildElement = childrenIterator.next();
					childrenContainer.setRQLHierarchyElement(nextChildElement);
					// Checked after next(), so the flag tells whether a further row is needed, not
					// whether this row had data.
					if(childrenIterator.hasNext()){
						hasMoreRows = true;
					}
				}
				
				if(exchangeRateTablesIterator.hasNext()){
					// The element's fillRowData writes its running index; any other exchange rate
					// table values are whatever was set on that element.
					exchangeRateTablesIterator.next().fillRowData();	
					if(exchangeRateTablesIterator.hasNext()){
						hasMoreRows = true;
					}
				}
				
				// true tells the table writer that another row follows; the last pass writes
				// false.
				tableWriter.write(hasMoreRows);
			}while(hasMoreRows);
		}
		
		/**
		 * Column order: the scalar and reference columns first, then the exchange rate table
		 * columns, then the children index and path.
		 */
		private static void addColumns(final List<Field> l){
			l.add(nameField);
			l.add(anyNameField);
			l.add(nameAndAttributesField);
			ParentContainer.addColumns(l);
			l.add(levelField);
			l.add(iconField);
			l.add(rowFormatField);
			l.add(descriptionField);
			l.add(startOfFiscalYearField);
			DefaultTransactionCurrencyContainer.addColumns(l);
			GeneralLedgerContainer.addColumns(l);
			GroupContainer.addColumns(l);
			ConsolidationDimensionContainer.addColumns(l);
			StandardConsolidationUnitContainer.addColumns(l);
			ExchangeRateTables.addColumns(l);
			ChildrenContainer.addColumns(l);
		}
		
		/**
		 * Writes the parent reference as a path column; the containers that follow use the same
		 * pattern for their references.
		 */
		public static class ParentContainer implements Response{
			
			private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
			private final ResponseWriter writer;
			
			private ParentContainer(final ResponseWriter writer){
				this.writer = writer;
			}
			
			@SuppressWarnings("null")
			public void setRQLHierarchyElement(@Nullable final RQLHierarchyElement v){
				// A null element is written as URIPath.NIL rather than left unset.
				writer.setData(parentField, v == null ? URIPath.NIL : v.getPath());
			}
			
			/**
			 * There is no per-row work because the value is written as soon as it is set.
			 */
			@SuppressWarnings("null")
			public void fillRowData(){
				//do nothing
			}
			
			private static void addColumns(final List<Field> l){
				l.add(parentField);
			}
		}

		public static class DefaultTransactionCurrencyContainer implements Response{
			
			private static final DataField<URIPath> defaultTransactionCurrencyField = DataField.valueOf("defaultTransactionCurrency", URIPath.TYPE, true);
			private final ResponseWriter writer;
			
			private DefaultTransactionCurrencyContainer(final ResponseWriter writer){
				this.writer = writer;
			}
			
			@SuppressWarnings("null")
			public void setTransactionCurrencyRQLCapable(@Nullable final TransactionCurrencyRQLCapable v){
				writer.setData(defaultTransactionCurrencyField, v == null ? URIPath.NIL : v.getPath());
			}
			
			@SuppressWarnings("null")
			public void fillRowData(){
				//do nothing
			}
			
			private static void addColumns(final List<Field> l){
				l.add(defaultTransactionCurrencyField);
			}
		}

		public static class GeneralLedgerContainer implements Response{
			
			private static final DataField<URIPath> generalLedgerField = DataField.valueOf("generalLedger", URIPath.TYPE, true);
			private final ResponseWriter writer;
			
			private GeneralLedgerContainer(final ResponseWriter writer){
				this.writer = writer;
			}
			
			@SuppressWarnings("null")
			public void setFinancialPositionModelRQLCapable(@Nullable final FinancialPositionModelRQLCapable v){
				writer.setData(generalLedgerField, v == null ? URIPath.NIL : v.getPath());
			}
			
			@SuppressWarnings("null")
			public void fillRowData(){
				//do nothing
			}
			
			private static void addColumns(final List<Field> l){
				l.add(generalLedgerField);
			}
		}

		public static class GroupContainer implements Response{
			
			private static final DataField<URIPath> groupField = DataField.valueOf("group", URIPath.TYPE, true);
			private final ResponseWriter writer;
			
			private GroupContainer(final ResponseWriter writer){
				this.writer = writer;
			}
			
			@SuppressWarnings("null")
			public void setGroupRQLCapable(@Nullable final GroupRQLCapable v){
				writer.setData(groupField, v == null ? URIPath.NIL : v.getPath());
			}
			
			@SuppressWarnings("null")
			public void fillRowData(){
				//do nothing
			}
			
			private static void addColumns(final List<Field> l){
				l.add(groupField);
			}
		}

		public static class ConsolidationDimensionContainer implements Response{
			
			private static final DataField<URIPath> consolidationDimensionField = DataField.valueOf("consolidationDimension", URIPath.TYPE, true);
			private final ResponseWriter writer;
			
			private ConsolidationDimensionContainer(final ResponseWriter writer){
				this.writer = writer;
			}
			
			@SuppressWarnings("null")
			public void setConsolidationDimensionRQLCapable(@Nullable final ConsolidationDimensionRQLCapable v){
				writer.setData(consolidationDimensionField, v == null ? URIPath.NIL : v.getPath());
			}
			
			@SuppressWarnings("null")
			public void fillRowData(){
				//do nothing
			}
			
			private static void addColumns(final List<Field> l){
				l.add(consolidationDimensionField);
			}
		}

		public static class StandardConsolidationUnitContainer implements Response{
			
			private static final DataField<URIPath> standardConsolidationUnitField = DataField.valueOf("standardConsolidationUnit", URIPath.TYPE, true);
			private final ResponseWriter writer;
			
			private StandardConsolidationUnitContainer(final ResponseWriter writer){
				this.writer = writer;
			}
			
			@SuppressWarnings("null")
			public void setConsolidationUnitRQLCapable(@Nullable final ConsolidationUnitRQLCapable v){
				writer.setData(standardConsolidationUnitField, v == null ? URIPath.NIL : v.getPath());
			}
			
			@SuppressWarnings("null")
			public void fillRowData(){
				//do nothing
			}
			
			private static void addColumns(final List<Field> l){
				l.add(standardConsolidationUnitField);
			}
		}

		/**
		 * Holds one nested exchange rate table row at a time: its index, the table reference and
		 * the enabled flag, all written through a table writer.
		 */
		public static class ExchangeRateTables implements Response{
			private static final IndexField indexField = new IndexField("exchangeRateTables.Index");
			private static final DataField<Bool> enabledField = DataField.valueOf("exchangeRateTables.enabled", Bool.TYPE, true);
			private final ResponseWriter writer;
			/**
			 * Counts the rows written by this instance; it starts at 0 and nothing here resets it,
			 * so reusing the instance continues the numbering.
			 */
			private int rowIndex = 0;
			private final ExchangeRateTableContainer exchangeRateTableContainer;
			
			private ExchangeRateTables(final ResponseWriter writer){
				// Uses the table writer of the given writer and hands that same table writer to
				// its container, so the table reference lands in the same nested row.
				this.writer = writer.getTableWriter();
				exchangeRateTableContainer = new ExchangeRateTableContainer(this.writer);
			}
			
			public final void setExchangeRateTable (final CurrencyConversionRQLCapable v){
				exchangeRateTableContainer.setCurrencyConversionRQLCapable(v);
			}
			
			@SuppressWarnings("null")
			public void setEnabled (final Bool v){
				writer.setData(enabledField,v);
			}
			
			@SuppressWarnings("null")
			public void setEnabled (final boolean v){
				// Boxes the flag with Bool.valueOf into the same column as the Bool overload.
				writer.setData(enabledField,Bool.valueOf(v));
			}
			
			public void fillRowData() throws ResourceException{
				// Post-increment: the first call writes index 0, the next writes 1, and so on.
				writer.setData(indexField, Int32.valueOf(rowIndex++));
			}
			
			public void write() throws ResourceException{
				// Fills the index, then writes the row flagged as having more rows to follow.
				fillRowData();
				writer.write(true);
			}
			
			private static void addColumns(final List<Field> l){
				// Nested columns in order: index, table reference, enabled.
				l.add(indexField);
				ExchangeRateTableContainer.addColumns(l);
				l.add(enabledField);
			}
			
			public static class ExchangeRateTableContainer implements Response{
				
				private static final DataField<URIPath> exchangeRateTableField = DataField.valueOf("exchangeRateTables.exchangeRateTable", URIPath.TYPE, true);
				private final ResponseWriter writer;
				
				private ExchangeRateTableContainer(final ResponseWriter writer){
					this.writer = writer;
				}
				
				@SuppressWarnings("null")
				public void setCurrencyConversionRQLCapable(@Nullable final CurrencyConversionRQLCapable v){
					// A null conversion is written as URIPath.NIL.
					writer.setData(exchangeRateTableField, v == null ? URIPath.NIL : v.getPath());
				}
				
				@SuppressWarnings("null")
				public void fillRowData(){
					//do nothing
				}
				
				private static void addColumns(final List<Field> l){
					l.add(exchangeRateTableField);
				}
			}
		}

		/**
		 * Writes one child per nested row as an index plus the child's path.
		 */
		public static class ChildrenContainer implements Response{
			
			private static final DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);
			private static final IndexField childrenIndexField = new IndexField("childrenIndex");
			private static final TableField childrenTableField = new TableField("childrenContainer", childrenIndexField, new Field[]{childrenField});
			
			private final ResponseWriter writer;
			private int rowIndex = 0;
			
			private ChildrenContainer(final ResponseWriter writer){
				// Like ExchangeRateTables, it writes through the table writer of the given writer.
				this.writer = writer.getTableWriter();
			}
			
			@SuppressWarnings("null")
			public void setRQLHierarchyElement(@Nullable final RQLHierarchyElement v){
				// Every call uses up an index, so children are numbered 0, 1, 2 in the order
				// fillRowData passes them, including null ones written as NIL.
				writer.setData(childrenIndexField, Int32.valueOf(rowIndex++));
				writer.setData(childrenField, v == null ? URIPath.NIL : v.getPath());
			}
			
			@SuppressWarnings("null")
			public void fillRowData(){
				//do nothing
			}
			
			/**
			 * Index first, then path, matching the two setData calls.
			 */
			private static void addColumns(final List<Field> l){
				l.add(childrenIndexField);
				l.add(childrenField);
			}
		}

	}

	/**
	 * Request for the UPDATE operations of a _ConsolidationAreaRQLCapable.
	 */
	public static class Update implements Request {
		/**
		 * Each getter below takes a caller-supplied default for when the request leaves the value
		 * out.
		 */
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);
		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);
		private static final DataField<URIPath> defaultTransactionCurrencyField = DataField.valueOf("defaultTransactionCurrency", URIPath.TYPE, false);
		private final RequestReader reader;
		private final ExchangeRateTables exchangeRateTables;
		
		public Update (final RequestReader reader) throws ResourceException{
			this.reader = reader;
			List<Field> l = new LinkedList<Field>();
			addColumns(l);
			// Validates the request's columns against the list from addColumns before any data is
			// read.
			this.reader.checkColumns(l.toArray(new Field[l.size()]));
			// Builds the exchange rate table sub-reader from this reader before the single-row
			// check.
			exchangeRateTables = new ExchangeRateTables(this.reader);
			// The top-level request is checked to hold a single row.
			this.reader.checkSingleRow();
		}
		
		public NameAndAttributes getNameAndAttributes (final NameAndAttributes defaultValue) throws ResourceException{
			// Passes defaultValue to the reader as the fallback for this column.
			return (NameAndAttributes) reader.getData(nameAndAttributesField, defaultValue);
		}
		
		public RQLHierarchyElement getParent (final RQLHierarchyElement defaultValue) throws ResourceException{
			// Reads the path with a null fallback, so an absent parent returns defaultValue
			// without loading anything; a present path is resolved to an RQLHierarchyElement
			// through ResourceUtil.
			final URIPath path = (URIPath) reader.getData(parentField, null);
			if(path == null){
				return defaultValue;
			}
			return (RQLHierarchyElement) ResourceUtil.loadResource(RQLHierarchyElement.class, path);
		}
		
		public Symbol getIcon (final Symbol defaultValue) throws ResourceException{
			return (Symbol) reader.getData(iconField, defaultValue);
		}
		
		public Binary getDescription (final Binary defaultValue) throws ResourceException{
			return (Binary) reader.getData(descriptionField, defaultValue);
		}
		
		public TransactionCurrencyRQLCapable getDefaultTransactionCurrency (final TransactionCurrencyRQLCapable defaultValue) throws ResourceException{
			// Same pattern as getParent: no path yields defaultValue, and a present path is loaded
			// as a TransactionCurrencyRQLCapable.
			final URIPath path = (URIPath) reader.getData(defaultTransactionCurrencyField, null);
			if(path == null){
				return defaultValue;
			}
			return (TransactionCurrencyRQLCapable) ResourceUtil.loadResource(TransactionCurrencyRQLCapable.class, path);
		}
		
		/**
		 * Returns the exchange rate tables reader if the request contains data for any of its columns, otherwise null.
		 */
		@Nullable
		@SuppressWarnings({"unchecked", "rawtypes"})
		public ExchangeRateTables getExchangeRateTablesOrNull() throws ResourceException{
			// Checks the table's content fields in turn and returns the sub-reader as soon as one
			// data field has a data iterator; only DataField entries are tested.
			for(final Field field : (List<Field>) (List) ExchangeRateTables.tableField.getContent()){
				if(field instanceof DataField && exchangeRateTables.reader.getDataIterator((DataField) field) != null){
					return exchangeRateTables;
				}
			}
			return null;
		}
		
		public boolean isReaderContentEmpty(){
			// Delegates the emptiness check to the top-level reader.
			return reader.isReaderContentEmpty();
		}
		
		private static void addColumns(final List<Field> l){
			// The exchange rate tables are registered as a single table column here, whereas Read
			// lists their columns individually.
			l.add(nameAndAttributesField);
			l.add(parentField);
			l.add(iconField);
			l.add(descriptionField);
			l.add(defaultTransactionCurrencyField);
			l.add(ExchangeRateTables.tableField);
		}
		
		public static class ExchangeRateTables implements Request{
			/**
			 * The single data column of the nested exchange rate table rows.
			 */
			private static final DataField<URIPath> exchangeRateTableField = DataField.valueOf("exchangeRateTables.exchangeRateTable", URIPath.TYPE, false);
			private static final IndexField indexField = new IndexField("exchangeRateTables.Index", false);
			private static final TableField tableField = new TableField("ExchangeRateTables", indexField, new Field[]{exchangeRateTableField});
			private final RequestReader reader;
			
			private ExchangeRateTables(final RequestReader reader) throws ResourceException{
				// Reads from the sub-reader for tableField, not from the top-level reader.
				this.reader = reader.getReader(tableField);
			}
			
			public CurrencyConversionRQLCapable getExchangeRateTable() throws ResourceException{
				// The path is read with a null fallback and passed to ResourceUtil.loadResource as
				// it is.
				final URIPath path = (URIPath) reader.getData(exchangeRateTableField, null);
				return (CurrencyConversionRQLCapable) ResourceUtil.loadResource(CurrencyConversionRQLCapable.class, path);
			}
			
			@Override
			public boolean next() throws ResourceException{
				return reader.next();
			}
		}
	}
	
}
