/*
 * Reads the rows of one service request and writes its table-shaped response through the messaging
 * RequestReader and ResponseWriter. On the read side, ExecuteRequest declares one structure column
 * and moves forward row by row. It wraps each row in a CurrencyAccountValueRequest, whose getters
 * turn the URIPath tables into loaded resources only as they are iterated and require both posting
 * periods. On the write side, ExecuteResponse registers every response column once, then drains an
 * iterator of CurrencyAccountValueResponse rows; each row writes its references (a null one as
 * URIPath.NIL), periods, start values and two figure lists through a shared table writer. The row
 * iterator, and both figure iterators on each row, must be set before fillRowData or write runs,
 * or a mandatory-data exception is thrown.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql._message;

import com.calnolio.summa.database.model.PeriodType;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories.TransactionCategoryRQLCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.RQLTransactionType;
import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevel;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.rql.RQLConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency.DisplayCurrencyRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLCapable;
import com.calnolio.summa.database.model.financial.rql.account.AccountRQLCapable;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;
import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityPartnerRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.num.Int32;
import ln.base_data.num.Int64;
import ln.base_data.time.financial.PostingPeriod;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.DataStructureField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

/**
 * Being abstract, this class is not instantiated directly; it only groups the static nested
 * request and response types.
 */
public abstract class _CurrencyAccountValueRQLService {
	
	/**
	 * Wraps a RequestReader and exposes one CurrencyAccountValueRequest per row; call next first,
	 * because the request object is only built when next finds a row.
	 */
	public static class ExecuteRequest implements Request {
		
		/**
		 * Replaced on each successful next; it is null until the first row is read, and it keeps
		 * the last row's request after next returns false.
		 */
		private CurrencyAccountValueRequest	request;
		private final RequestReader			requestReader;
		
		public ExecuteRequest(RequestReader requestReader) throws ResourceException {
			
			this.requestReader = requestReader;
			
			List<Field> columns = new LinkedList<Field>();
			
			// Only the one DataStructureField is declared as a column; the tables and period
			// fields are nested inside it rather than listed separately.
			addRequestFields(columns);
			
			// Columns are checked once, here in the constructor, before any call to next.
			this.requestReader.checkColumns(columns.toArray(new Field[columns.size()]));
		}
		
		public CurrencyAccountValueRequest getCurrencyAccountValueRequest() {
			return request;
		}
		
		/**
		 * Returns the reader's own answer; a false result leaves the previous request in place
		 * instead of clearing it.
		 */
		@Override
		public boolean next() throws ResourceException {
			boolean hasNext = requestReader.next();
			try {
				if (hasNext) {
					// The request is built from the structure sub-reader of the row just reached;
					// its constructor throws if that content fails checkSingleRow.
					request = new CurrencyAccountValueRequest(requestReader.getReader(CurrencyAccountValueRequest.requestStructure));
				}
				return hasNext;
			} catch (ResourceException e) {
				// toResourceException returns its argument unchanged, so the exception propagates
				// exactly as thrown.
				throw toResourceException(e);
			}
		}
		
		private static void addRequestFields(List<Field> columns) {
			columns.add(CurrencyAccountValueRequest.requestStructure);
		}
		
		private static ResourceException toResourceException(ResourceException e) {
			return e;
		}
		
		/**
		 * Typed view over one request structure: it holds one sub-reader per table plus one for
		 * the single-valued fields, and converts values only when a getter is called.
		 */
		public static class CurrencyAccountValueRequest implements Request {
			
			// input variables

			private final static DataField<URIPath> financialValueHolderField = DataField.valueOf("currencyAccountValueRequest.financialValueHolder", URIPath.TYPE, true);
			/**
			 * Each multi-valued input is a TableField that pairs an IndexField with the DataField
			 * holding URIPath values; the getters read the DataField through that table's own
			 * sub-reader.
			 */
			private final static IndexField financialValueHolderIndex = new IndexField("currencyAccountValueRequest.financialValueHolderIndex", true);
			private final static TableField financialValueHolderTable = new TableField("currencyAccountValueRequest.financialValueHolder", financialValueHolderIndex, financialValueHolderField);

			private final static DataField<URIPath> adjustmentLevelField = DataField.valueOf("currencyAccountValueRequest.adjustmentLevel", URIPath.TYPE, true);
			private final static IndexField adjustmentLevelIndex = new IndexField("currencyAccountValueRequest.adjustmentLevelIndex", true);
			private final static TableField adjustmentLevelTable = new TableField("currencyAccountValueRequest.adjustmentLevel", adjustmentLevelIndex, adjustmentLevelField);
			private final static DataField<URIPath> dataLevelField = DataField.valueOf("currencyAccountValueRequest.dataLevel", URIPath.TYPE, true);
			private final static IndexField dataLevelIndex = new IndexField("currencyAccountValueRequest.dataLevelIndex", true);
			private final static TableField dataLevelTable = new TableField("currencyAccountValueRequest.dataLevel", dataLevelIndex, dataLevelField);

			/**
			 * periodFrom and periodTo sit directly in the structure rather than in tables, so they
			 * are read from structureReader as single values.
			 */
			private final static DataField<PostingPeriod> periodFrom = DataField.valueOf("currencyAccountValueRequest.periodFrom", PostingPeriod.TYPE, true);
			private final static DataField<PostingPeriod> periodTo = DataField.valueOf("currencyAccountValueRequest.periodTo", PostingPeriod.TYPE, true);
			private final static DataField<URIPath> financialPositionModelField = DataField.valueOf("currencyAccountValueRequest.financialPositionModel", URIPath.TYPE, true);
			private final static IndexField financialPositionModelIndex = new IndexField("currencyAccountValueRequest.financialPositionModelIndex", true);
			private final static TableField financialPositionModelTable = new TableField("currencyAccountValueRequest.financialPositionModel", financialPositionModelIndex, financialPositionModelField);




			// all exported fields

			private final static DataStructureField requestStructure = new DataStructureField("CurrencyAccountValueRequest", new Field[] {
					financialValueHolderTable,adjustmentLevelTable, dataLevelTable
					, periodFrom, periodTo
					, financialPositionModelTable
				});
		
			/**
			 * Reader for the single-valued structure fields; it also backs checkSingleRow and
			 * isReaderContentEmpty.
			 */
			private final RequestReader structureReader;
			/**
			 * One sub-reader per table, each taken once in the constructor and reused by every
			 * call to the matching iterator getter.
			 */
			private final RequestReader financialValueHolderReader;
			private final RequestReader adjustmentLevelReader;
			private final RequestReader dataLevelReader;
			private final RequestReader financialPositionModelReader;			
							
			/**
			 * Private, so only ExecuteRequest.next creates instances.
			 */
			private CurrencyAccountValueRequest(RequestReader requestReader) throws ResourceException {
				this.structureReader = requestReader.getReader(requestStructure);
				this.financialValueHolderReader = requestReader.getReader(financialValueHolderTable);
				this.adjustmentLevelReader = requestReader.getReader(adjustmentLevelTable);
				this.dataLevelReader = requestReader.getReader(dataLevelTable);
				this.financialPositionModelReader = requestReader.getReader(financialPositionModelTable);



				// Runs after all sub-readers are obtained; if it throws, the constructor fails and
				// no request object is handed out for that content.
				this.structureReader.checkSingleRow();
			}
			
			/**
			 * Returns a lazy iterator: each path is loaded into an RQLConsolidatableElement only
			 * when next is called, so a failed load shows up during iteration, not here. A null
			 * data iterator from the reader counts as missing mandatory data and throws at once.
			 */
			public Iterator<RQLConsolidatableElement> getFinancialValueHolderIterator() throws ResourceException {
				final Iterator<URIPath> urlIterator = financialValueHolderReader.getDataIterator(financialValueHolderField);
				if (urlIterator == null)
					throw ContractViolationException.mandatoryDataMissing(financialValueHolderField);
				return new Iterator<RQLConsolidatableElement>() {
					
					@Override
					public boolean hasNext() {
						return urlIterator.hasNext();
					}
					
					@Override
					public RQLConsolidatableElement next() {
						// Calling next past the end lets the underlying iterator's exception
						// escape before any load is tried.
						URIPath resourcePath = urlIterator.next();
						try {
							return ResourceUtil.loadResource(RQLConsolidatableElement.class, resourcePath);
						} catch (ResourceException e) {
							// Iterator.next cannot throw checked exceptions, so a failed load is
							// wrapped; callers who need the ResourceException must catch
							// IllegalStateException and read its cause.
							throw new IllegalStateException(e);
						}
					}
				};
			}


			/**
			 * Same lazy pattern as getFinancialValueHolderIterator, loading each path as an
			 * RQLValuationLevel; a null data iterator throws the mandatory-data exception.
			 */
			public Iterator<RQLValuationLevel> getAdjustmentLevelIterator() throws ResourceException {
				final Iterator<URIPath> urlIterator = adjustmentLevelReader.getDataIterator(adjustmentLevelField);
				if (urlIterator == null)
					throw ContractViolationException.mandatoryDataMissing(adjustmentLevelField);
				return new Iterator<RQLValuationLevel>() {
					
					@Override
					public boolean hasNext() {
						return urlIterator.hasNext();
					}
					
					@Override
					public RQLValuationLevel next() {
						URIPath resourcePath = urlIterator.next();
						try {
							return ResourceUtil.loadResource(RQLValuationLevel.class, resourcePath);
						} catch (ResourceException e) {
							throw new IllegalStateException(e);
						}
					}
				};
			}
			/**
			 * Same lazy pattern, loading each path as an RQLTimeLevel only when next is called.
			 */
			public Iterator<RQLTimeLevel> getDataLevelIterator() throws ResourceException {
				final Iterator<URIPath> urlIterator = dataLevelReader.getDataIterator(dataLevelField);
				if (urlIterator == null)
					throw ContractViolationException.mandatoryDataMissing(dataLevelField);
				return new Iterator<RQLTimeLevel>() {
					
					@Override
					public boolean hasNext() {
						return urlIterator.hasNext();
					}
					
					@Override
					public RQLTimeLevel next() {
						URIPath resourcePath = urlIterator.next();
						try {
							return ResourceUtil.loadResource(RQLTimeLevel.class, resourcePath);
						} catch (ResourceException e) {
							throw new IllegalStateException(e);
						}
					}
				};
			}

			/**
			 * Passes null as the second getData argument, so an absent value comes back as null
			 * and is turned into a mandatory-data exception rather than returned.
			 */
			public PostingPeriod getPeriodFrom() throws ResourceException {
				PostingPeriod ret = structureReader.getData(periodFrom, null);
				try {
					if (ret == null)
						throw ContractViolationException.mandatoryDataMissing(periodFrom);
					return ret;
				} catch (ResourceException e) {
					throw toResourceException(e);
				}
			}
			
			/**
			 * Mirrors getPeriodFrom for the end period; no ordering between the two periods is
			 * enforced here.
			 */
			public PostingPeriod getPeriodTo() throws ResourceException {
				PostingPeriod ret = structureReader.getData(periodTo, null);
				try {
					if (ret == null)
						throw ContractViolationException.mandatoryDataMissing(periodTo);
					return ret;
				} catch (ResourceException e) {
					throw toResourceException(e);
				}
			}

			
			/**
			 * Same lazy pattern, loading each path as a FinancialPositionModelRQLCapable; an empty
			 * table gives an iterator whose hasNext is false at once.
			 */
			public Iterator<FinancialPositionModelRQLCapable> getFinancialPositionModelIterator() throws ResourceException {
				final Iterator<URIPath> urlIterator = financialPositionModelReader.getDataIterator(financialPositionModelField);
				if (urlIterator == null)
					throw ContractViolationException.mandatoryDataMissing(financialPositionModelField);
				return new Iterator<FinancialPositionModelRQLCapable>() {
					
					@Override
					public boolean hasNext() {
						return urlIterator.hasNext();
					}
					
					@Override
					public FinancialPositionModelRQLCapable next() {
						URIPath resourcePath = urlIterator.next();
						try {
							return ResourceUtil.loadResource(FinancialPositionModelRQLCapable.class, resourcePath);
						} catch (ResourceException e) {
							throw new IllegalStateException(e);
						}
					}
				};
			}
			
								
			/**
			 * Asks only the structure reader; the table sub-readers are not consulted.
			 */
			public boolean isReaderContentEmpty() {
				return structureReader.isReaderContentEmpty();
			}
			
			
			
			/**
			 * Identity mapping, as in the enclosing classes.
			 */
			private static ResourceException toResourceException(ResourceException e) {
				return e;
			}
	
		}
	}
	
	/**
	 * Writes the response: columns are registered on the top writer in the constructor, then
	 * fillRowData emits one table entry per row taken from the iterator.
	 */
	public static class ExecuteResponse implements Response {
		
		private final ResponseWriter				writer;
		/**
		 * Receives one continuation flag per row in fillRowData.
		 */
		private final ResponseWriter				tableWriter;
		
		/**
		 * Must be set with setCurrencyAccountValueResponseIterator before fillRowData or write; if
		 * it is still null, the mandatory-data exception is thrown.
		 */
		private Iterator<CurrencyAccountValueResponse>	responseIterator;
		/**
		 * A single row object built on the same top writer; callers fetch it with
		 * getCurrencyAccountValueResponse, call its setters and may yield it from the iterator.
		 */
		private final CurrencyAccountValueResponse		response;
		
		public ExecuteResponse(ResponseWriter writer) {
			this.writer = writer;
			
			// Taken before the row object is built; the row asks the same writer for two more
			// table writers in its own constructor.
			this.tableWriter = this.writer.getTableWriter();
			
			this.response = new CurrencyAccountValueResponse(this.writer);
			
			List<Field> columns = new LinkedList<Field>();
			
			addResponseFields(columns);
			
			// The list order becomes the array order passed to setColumns: index, reference
			// columns, periods, then start values and the figure index/value pairs.
			this.writer.setColumns(columns.toArray(new Field[columns.size()]));
		}
		
		public void setCurrencyAccountValueResponseIterator(Iterator<CurrencyAccountValueResponse> currencyAccountValueResponse) {
			this.responseIterator = currencyAccountValueResponse;
		}
		
		public CurrencyAccountValueResponse getCurrencyAccountValueResponse() {
			return response;
		}
		
		/**
		 * Example with two rows: the first pass fills row one, sees another and writes true; the
		 * second fills row two, sees none, writes false and stops. An empty iterator still writes
		 * a single false, so every completed call ends with exactly one false flag.
		 */
		public void fillRowData() throws ResourceException {
			
			try {
				
				if (this.responseIterator == null)
					throw ContractViolationException.mandatoryDataMissing("CurrencyAccountValueResponse");
				
				// Resets numbering on the held row object; when the iterator yields that object
				// its rows count from 0 again, while other row objects keep their own counters.
				response.rowIndex = 0;
				do {
					boolean hasMore = false;
					// Skipped when the iterator is empty, so no row data is filled, but the flag
					// below is still written.
					if (responseIterator.hasNext()) {
						CurrencyAccountValueResponse next = responseIterator.next();
						next.fillRowData();
						// Looked up after the row is filled, so the flag written next tells
						// whether another row follows this one.
						hasMore = responseIterator.hasNext();
					}
					// One flag per pass, written on the table writer rather than on the top
					// writer.
					tableWriter.write(hasMore);
					if (!hasMore)
						break;
				} while (true);
				
			} catch (ResourceException e) {
				throw toResourceException(e);
			}
		}
		
		/**
		 * Fills all rows, then writes true on the top writer; what that flag means is decided by
		 * ResponseWriter.
		 */
		public void write() throws ResourceException {
			fillRowData();
			writer.write(true);
		}
		
		/**
		 * Delegates wholly to the row class, which owns the column definitions.
		 */
		private static void addResponseFields(List<Field> columns) {
			CurrencyAccountValueResponse.addResponseFields(columns);
		}
		
		private static ResourceException toResourceException(ResourceException e) {
			return e;
		}
		
		/**
		 * One response row: reference and value setters write straight to rowWriter when called,
		 * while fillRowData adds the row index and streams the two figure lists.
		 */
		public static class CurrencyAccountValueResponse implements Response {
			
			/**
			 * Per-row number, written at the start of each fillRowData.
			 */
			private final static IndexField indexField = new IndexField("currencyAccountValueResponse.Index");
			
			private final static DataField<PostingPeriod> periodFromField = DataField.valueOf("currencyAccountValueResponse.periodFrom",PostingPeriod.TYPE, true);
			private final static DataField<PostingPeriod> periodToField = DataField.valueOf("currencyAccountValueResponse.periodTo", PostingPeriod.TYPE, true);

			/**
			 * The start value is one Int64 per row; the figures after it are an indexed list of
			 * Int64 with their own index column.
			 */
			private final static DataField<Int64> postingStartValueField = DataField.valueOf("currencyAccountValueResponse.postingStartValue", Int64.TYPE, true);
			private final static IndexField postingTransactionFiguresIndex = new IndexField("currencyAccountValueResponse.postingTransactionFiguresIndex");
			private final static DataField<Int64> postingTransactionFiguresField = DataField.valueOf("currencyAccountValueResponse.postingTransactionFigures", Int64.TYPE, true);

			/**
			 * Same layout as the posting pair, for carry-forward values.
			 */
			private final static DataField<Int64> carryForwardStartValueField = DataField.valueOf("currencyAccountValueResponse.carryForwardStartValue", Int64.TYPE, true);
			private final static IndexField carryForwardTransactionFiguresIndex = new IndexField("currencyAccountValueResponse.carryForwardTransactionFiguresIndex");
			private final static DataField<Int64> carryForwardTransactionFiguresField = DataField.valueOf("currencyAccountValueResponse.carryForwardTransactionFigures", Int64.TYPE, true);
			
			
			// output variables
			
			private final ResponseWriter					rowWriter;
			/**
			 * Post-incremented in fillRowData, so the first row gets 0 and the next 1, until the
			 * outer fillRowData resets it.
			 */
			private int										rowIndex	= 0;
			/**
			 * Carries only the continuation flags of the figure loop; the figure values themselves
			 * go to rowWriter.
			 */
			private final ResponseWriter					flagWriter;
			/**
			 * Each container writes one URIPath column through the shared rowWriter.
			 */
			private final AccountContainer					accountContainer;
			private final AccountTransactionCategoryContainer	accountTransactionCategoryContainer;
			private final PeriodTypeContainer				periodTypeContainer;
			private final FinancialPositionModelContainer	financialPositionModelContainer;
			private final FinancialValueHolderContainer		financialValueHolderContainer;
			private final DataLevelContainer				dataLevelContainer;
			private final AdjustmentLevelContainer			adjustmentLevelContainer;
			private final PartnerContainer					partnerContainer;
			private final TransactionTypeContainer			transactionTypeContainer;
			private final TransactionCurrencyContainer		transactionCurrencyContainer;
			private final DisplayCurrencyContainer			displayCurrencyContainer;
			/**
			 * Consumed by fillRowData and never reset, so a row object reused without new
			 * iterators writes no figures for that list, though it throws nothing.
			 */
			private Iterator<Int64>									postingFiguresIterator;
			private Iterator<Int64>									carryForwardFiguresIterator;

			
			/**
			 * Both writers come from separate getTableWriter calls on the parent, and every
			 * container is given rowWriter.
			 */
			private CurrencyAccountValueResponse(ResponseWriter parentWriter) {
				this.rowWriter = parentWriter.getTableWriter();
				this.flagWriter = parentWriter.getTableWriter();
				this.accountContainer = new AccountContainer(rowWriter);
				this.accountTransactionCategoryContainer = new AccountTransactionCategoryContainer(rowWriter);
				this.periodTypeContainer = new PeriodTypeContainer(rowWriter);
				this.financialPositionModelContainer = new FinancialPositionModelContainer(rowWriter);
				this.financialValueHolderContainer = new FinancialValueHolderContainer(rowWriter);
				this.dataLevelContainer = new DataLevelContainer(rowWriter);
				this.adjustmentLevelContainer = new AdjustmentLevelContainer(rowWriter);
				this.partnerContainer = new PartnerContainer(rowWriter);
				this.transactionTypeContainer = new TransactionTypeContainer(rowWriter);
				this.transactionCurrencyContainer = new TransactionCurrencyContainer(rowWriter);
				this.displayCurrencyContainer = new DisplayCurrencyContainer(rowWriter);
			}
			

			/**
			 * Takes effect at once by writing through the container to rowWriter; fillRowData does
			 * not write this value again.
			 */
			public final void setAccount(AccountRQLCapable account) {
				this.accountContainer.setAccountRQLCapable(account);
			}
			
			public final void setAccountTransactionCategory(TransactionCategoryRQLCapable transactionCategory) {
				this.accountTransactionCategoryContainer.setTransactionCategoryRQLCapable(transactionCategory);
			}
			
			public final void setPeriodType(PeriodType periodType) {
				this.periodTypeContainer.setPeriodType(periodType);
			}
			
			public final void setFinancialPositionModel(FinancialPositionModelRQLCapable financialPositionModel) {
				this.financialPositionModelContainer.setFinancialPositionModelRQLCapable(financialPositionModel);
			}
			
			public final void setFinancialValueHolder(RQLConsolidatableElement financialValueHolder) {
				this.financialValueHolderContainer.setRQLConsolidatableElement(financialValueHolder);
			}
			
			public final void setDataLevel(RQLTimeLevel dataLevel) {
				this.dataLevelContainer.setRQLTimeLevel(dataLevel);
			}
			
			public final void setAdjustmentLevel(RQLValuationLevel adjustmentLevel) {
				this.adjustmentLevelContainer.setRQLValuationLevel(adjustmentLevel);
			}
			/**
			 * Written directly with no container, so a null period is passed to setData unchanged
			 * rather than mapped to a nil value.
			 */
			public void setPeriodFrom(PostingPeriod periodFrom) {
				rowWriter.setData(periodFromField, periodFrom);
			}
			public void setPeriodTo(PostingPeriod periodTo) {
				rowWriter.setData(periodToField, periodTo);
				
			}
			
			public final void setPartner(LegalEntityPartnerRQLCapable partner) {
				this.partnerContainer.setLegalEntityPartnerRQLCapable(partner);
			}
			
			public final void setTransactionType(RQLTransactionType transactionType) {
				this.transactionTypeContainer.setRQLTransactionType(transactionType);
			}
			
			public final void setTransactionCurrency(TransactionCurrencyRQLCapable transactionCurrency) {
				this.transactionCurrencyContainer.setTransactionCurrencyRQLCapable(transactionCurrency);
			}
			
			public final void setDisplayCurrency(DisplayCurrencyRQLCapable displayCurrency) {
				this.displayCurrencyContainer.setDisplayCurrencyRQLCapable(displayCurrency);
			}
			
		
			/**
			 * Overload for an already boxed value; the long overload below boxes with
			 * Int64.valueOf.
			 */
			public void setPostingStartValue(Int64 postingStartValue) {
				rowWriter.setData(postingStartValueField, postingStartValue);
			}
			
			public void setPostingStartValue(long postingStartValue) {
				rowWriter.setData(postingStartValueField, Int64.valueOf(postingStartValue));
			}
		
			
			/**
			 * Only stored here; the values are read and written during fillRowData.
			 */
			public void setPostingTransactionFiguresIterator(Iterator<Int64> postingTransactionFiguresIterator){
				this.postingFiguresIterator = postingTransactionFiguresIterator;
			}
			
			/**
			 * Boxed overload of the carry-forward start value; the long overload wraps with
			 * Int64.valueOf before setData.
			 */
			public void setCarryForwardStartValue(Int64 value) {
				rowWriter.setData(carryForwardStartValueField, value);
			}
			
			public void setCarryForwardStartValue(long value) {
				rowWriter.setData(carryForwardStartValueField, Int64.valueOf(value));
				
			}
			
			/**
			 * Only stored; fillRowData throws if this is still null when it runs.
			 */
			public void setCarryForwardTransactionFiguresIterator(Iterator<Int64> carryForwardTransactionFiguresIterator) {
				this.carryForwardFiguresIterator = carryForwardTransactionFiguresIterator;
				
			}

						
			/**
			 * Writes the row index, checks both iterators, then walks them in step, writing one
			 * flagged entry per step. Example: three posting figures and one carry-forward figure
			 * give three steps, posting indexes 0 to 2, carry-forward index 0, and flags true,
			 * true, false.
			 */
			public void fillRowData() throws ResourceException {
				
				// Runs before the null checks, so the index is written and the counter advanced
				// even when a missing iterator makes the method throw.
				rowWriter.setData(indexField, Int32.valueOf(rowIndex++));
				
				try {
					// Both iterators are checked before the loop starts, so no figure is written
					// when either one is missing.
					if (postingFiguresIterator == null)
						throw ContractViolationException.mandatoryDataMissing(postingTransactionFiguresField);
				} catch (ResourceException e) {
					throw toResourceException(e);
				}
				try {
					if (carryForwardFiguresIterator == null)
						throw ContractViolationException.mandatoryDataMissing(carryForwardTransactionFiguresField);
				} catch (ResourceException e) {
					throw toResourceException(e);
				}
				
				// These counters restart at 0 for every row, independent of rowIndex.
				int postingTransactionFiguresIndex = 0;
				int carryForwardTransactionFiguresIndex = 0;
				
				// Loops until neither iterator has values after the current step; when both are
				// empty from the start, one pass writes false and nothing else.
				do {
					boolean hasMore = false;
												
					if (postingFiguresIterator.hasNext()) {
						Int64 value = postingFiguresIterator.next();
						rowWriter.setData(CurrencyAccountValueResponse.postingTransactionFiguresIndex,  Int32.valueOf(postingTransactionFiguresIndex++));
						rowWriter.setData(postingTransactionFiguresField,  value);
						// Looks ahead after taking a value, so hasMore reports whether a later
						// step will have data.
						hasMore = postingFiguresIterator.hasNext();
					}
					
					// Checked on every pass even after the posting list runs out, so the longer
					// list keeps the loop going.
					if (carryForwardFiguresIterator.hasNext()) {
						Int64 value = carryForwardFiguresIterator.next();
						rowWriter.setData(CurrencyAccountValueResponse.carryForwardTransactionFiguresIndex,  Int32.valueOf(carryForwardTransactionFiguresIndex++));
						rowWriter.setData(carryForwardTransactionFiguresField,  value);
						// ORed with the posting look-ahead, so the loop goes on while either list
						// has values left; the shorter list just stops adding entries.
						hasMore = hasMore || carryForwardFiguresIterator.hasNext();
					}
						
					// Exactly one flag per step, written after both lists have contributed their
					// value for that step.
					flagWriter.write(hasMore);
					if (!hasMore)
						break;
				} while (true);
			}
						
			/**
			 * fillRowData followed by a true flag on rowWriter.
			 */
			public void write() throws ResourceException {
				fillRowData();
				rowWriter.write(true);
			}
			
			/**
			 * Defines the full row layout; each container adds its single column through addField,
			 * between the fields listed directly.
			 */
			private static void addResponseFields(List<Field> columns) {
				columns.add(indexField);
				
				AccountContainer.addField(columns);
				AccountTransactionCategoryContainer.addField(columns);
				PeriodTypeContainer.addField(columns);
				FinancialPositionModelContainer.addField(columns);
				FinancialValueHolderContainer.addField(columns);
				DataLevelContainer.addField(columns);
				AdjustmentLevelContainer.addField(columns);
				columns.add(periodFromField);
				columns.add(periodToField);
				PartnerContainer.addField(columns);
				TransactionTypeContainer.addField(columns);
				TransactionCurrencyContainer.addField(columns);
				DisplayCurrencyContainer.addField(columns);
				columns.add(postingStartValueField);
				columns.add(postingTransactionFiguresIndex);
				columns.add(postingTransactionFiguresField);
				columns.add(carryForwardStartValueField);
				columns.add(carryForwardTransactionFiguresIndex);
				columns.add(carryForwardTransactionFiguresField);
			}
			
			private static ResourceException toResourceException(ResourceException e) {
				return e;
			}
			
			/**
			 * Writes the account reference as its path, or URIPath.NIL when null; fillRowData does
			 * nothing because the setter has already written the value.
			 */
			public static class AccountContainer implements Response {
				
				private final static DataField<URIPath> accountField = DataField.valueOf("currencyAccountValueResponse.account", URIPath.TYPE, true);
				
				private final ResponseWriter writer;
				
				private AccountContainer(ResponseWriter writer) {
					this.writer = writer;
				}
				
				public void setAccountRQLCapable(@Nullable AccountRQLCapable account) {
					writer.setData(accountField, account == null ? URIPath.NIL : account.getPath());
				}
				
				@Override
				public void fillRowData() {
					// set all data in setters
				}
				
				private static void addField(List<Field> columns) {
					columns.add(accountField);
				}
			}
			/**
			 * Same pattern as AccountContainer, for the account transaction category column.
			 */
			public static class AccountTransactionCategoryContainer implements Response {
				
				private final static DataField<URIPath> transactionCategoryField = DataField.valueOf("currencyAccountValueResponse.accountTransactionCategory", URIPath.TYPE, true);
				
				private final ResponseWriter writer;
				
				private AccountTransactionCategoryContainer(ResponseWriter writer) {
					this.writer = writer;
				}
				
				public void setTransactionCategoryRQLCapable(@Nullable TransactionCategoryRQLCapable transactionCategory) {
					writer.setData(transactionCategoryField, transactionCategory == null ? URIPath.NIL : transactionCategory.getPath());
				}
				
				@Override
				public void fillRowData() {
					// set all data in setters
				}
				
				private static void addField(List<Field> columns) {
					columns.add(transactionCategoryField);
				}
			}

			/**
			 * Same pattern, for the period type column; the parameter name aside, the value is a
			 * PeriodType.
			 */
			public static class PeriodTypeContainer implements Response {
				
				private final static DataField<URIPath> periodTypeField = DataField.valueOf("currencyAccountValueResponse.periodType", URIPath.TYPE, true);
				
				private final ResponseWriter writer;
				
				private PeriodTypeContainer(ResponseWriter writer) {
					this.writer = writer;
				}
				
				public void setPeriodType(@Nullable PeriodType fundContainer) {
					writer.setData(periodTypeField, fundContainer == null ? URIPath.NIL : fundContainer.getPath());
				}
				
				@Override
				public void fillRowData() {
					// set all data in setters
				}
				
				private static void addField(List<Field> columns) {
					columns.add(periodTypeField);
				}
			}
			/**
			 * Same pattern, for the financial position model column.
			 */
			public static class FinancialPositionModelContainer implements Response {
				
				private final static DataField<URIPath> financialPositionModelField = DataField.valueOf("currencyAccountValueResponse.financialPositionModel", URIPath.TYPE, true);
				
				private final ResponseWriter writer;
				
				private FinancialPositionModelContainer(ResponseWriter writer) {
					this.writer = writer;
				}
				
				public void setFinancialPositionModelRQLCapable(@Nullable FinancialPositionModelRQLCapable fundContainer) {
					writer.setData(financialPositionModelField, fundContainer == null ? URIPath.NIL : fundContainer.getPath());
				}
				
				@Override
				public void fillRowData() {
					// set all data in setters
				}
				
				private static void addField(List<Field> columns) {
					columns.add(financialPositionModelField);
				}
			}
			/**
			 * Same pattern, for the financial value holder column, which uses a response field
			 * name separate from the request's.
			 */
			public static class FinancialValueHolderContainer implements Response {
				
				private final static DataField<URIPath> financialValueHolderField = DataField.valueOf("currencyAccountValueResponse.financialValueHolder", URIPath.TYPE, true);
				
				private final ResponseWriter writer;
				
				private FinancialValueHolderContainer(ResponseWriter writer) {
					this.writer = writer;
				}
				
				public void setRQLConsolidatableElement(@Nullable RQLConsolidatableElement financialValueHolder) {
					writer.setData(financialValueHolderField, financialValueHolder == null ? URIPath.NIL : financialValueHolder.getPath());
				}
				
				@Override
				public void fillRowData() {
					// set all data in setters
				}
				
				private static void addField(List<Field> columns) {
					columns.add(financialValueHolderField);
				}
			}
			/**
			 * Same pattern, for the data level column, taking an RQLTimeLevel.
			 */
			public static class DataLevelContainer implements Response {
				
				private final static DataField<URIPath> dataLevelField = DataField.valueOf("currencyAccountValueResponse.dataLevel", URIPath.TYPE, true);
				
				private final ResponseWriter writer;
				
				private DataLevelContainer(ResponseWriter writer) {
					this.writer = writer;
				}
				
				public void setRQLTimeLevel(@Nullable RQLTimeLevel fundContainer) {
					writer.setData(dataLevelField, fundContainer == null ? URIPath.NIL : fundContainer.getPath());
				}
				
				@Override
				public void fillRowData() {
					// set all data in setters
				}
				
				private static void addField(List<Field> columns) {
					columns.add(dataLevelField);
				}
			}

			/**
			 * Same pattern, for the adjustment level column, taking an RQLValuationLevel.
			 */
			public static class AdjustmentLevelContainer implements Response {
				
				private final static DataField<URIPath> adjustmentLevelField = DataField.valueOf("currencyAccountValueResponse.adjustmentLevel", URIPath.TYPE, true);
				
				private final ResponseWriter writer;
				
				private AdjustmentLevelContainer(ResponseWriter writer) {
					this.writer = writer;
				}
				
				public void setRQLValuationLevel(@Nullable RQLValuationLevel fundContainer) {
					writer.setData(adjustmentLevelField, fundContainer == null ? URIPath.NIL : fundContainer.getPath());
				}
				
				@Override
				public void fillRowData() {
					// set all data in setters
				}
				
				private static void addField(List<Field> columns) {
					columns.add(adjustmentLevelField);
				}
			}

			/**
			 * Same pattern, for the partner column.
			 */
			public static class PartnerContainer implements Response {
				
				private final static DataField<URIPath> partnerField = DataField.valueOf("currencyAccountValueResponse.partner", URIPath.TYPE, true);
				
				private final ResponseWriter writer;
				
				private PartnerContainer(ResponseWriter writer) {
					this.writer = writer;
				}
				
				public void setLegalEntityPartnerRQLCapable(@Nullable LegalEntityPartnerRQLCapable partner) {
					writer.setData(partnerField, partner == null ? URIPath.NIL : partner.getPath());
				}
				
				@Override
				public void fillRowData() {
					// set all data in setters
				}
				
				private static void addField(List<Field> columns) {
					columns.add(partnerField);
				}
			}
			/**
			 * Same pattern, for the transaction type column.
			 */
			public static class TransactionTypeContainer implements Response {
				
				private final static DataField<URIPath> transactionTypeField = DataField.valueOf("currencyAccountValueResponse.transactionType", URIPath.TYPE, true);
				
				private final ResponseWriter writer;
				
				private TransactionTypeContainer(ResponseWriter writer) {
					this.writer = writer;
				}
				
				public void setRQLTransactionType(@Nullable RQLTransactionType transactionType) {
					writer.setData(transactionTypeField, transactionType == null ? URIPath.NIL : transactionType.getPath());
				}
				
				@Override
				public void fillRowData() {
					// set all data in setters
				}
				
				private static void addField(List<Field> columns) {
					columns.add(transactionTypeField);
				}
			}
			/**
			 * Same pattern, for the transaction currency column.
			 */
			public static class TransactionCurrencyContainer implements Response {
				
				private final static DataField<URIPath> transactionCurrencyField = DataField.valueOf("currencyAccountValueResponse.transactionCurrency", URIPath.TYPE, true);
				
				private final ResponseWriter writer;
				
				private TransactionCurrencyContainer(ResponseWriter writer) {
					this.writer = writer;
				}
				
				public void setTransactionCurrencyRQLCapable(@Nullable TransactionCurrencyRQLCapable transactionCurrency) {
					writer.setData(transactionCurrencyField, transactionCurrency == null ? URIPath.NIL : transactionCurrency.getPath());
				}
				
				@Override
				public void fillRowData() {
					// set all data in setters
				}
				
				private static void addField(List<Field> columns) {
					columns.add(transactionCurrencyField);
				}
			}
			/**
			 * Same pattern, for the display currency column.
			 */
			public static class DisplayCurrencyContainer implements Response {
				
				private final static DataField<URIPath> displayCurrencyField = DataField.valueOf("currencyAccountValueResponse.displayCurrency", URIPath.TYPE, true);
				
				private final ResponseWriter writer;
				
				private DisplayCurrencyContainer(ResponseWriter writer) {
					this.writer = writer;
				}
				
				/**
				 * A null currency writes URIPath.NIL; otherwise the value from getPath is written
				 * at once.
				 */
				public void setDisplayCurrencyRQLCapable(@Nullable DisplayCurrencyRQLCapable displayCurrency) {
					writer.setData(displayCurrencyField, displayCurrency == null ? URIPath.NIL : displayCurrency.getPath());
				}
				
				@Override
				public void fillRowData() {
					// set all data in setters
				}
				
				private static void addField(List<Field> columns) {
					columns.add(displayCurrencyField);
				}
			}
		}
	}
}
