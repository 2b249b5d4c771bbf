/*
 * Defines the message shape for reading and updating a record with a nested "Issues" table, where
 * each issue carries two nested tables, "HistoricalRates" and "Values". Read writes a response:
 * scalar setters put values straight into the writer's current row, and reference setters go
 * through small containers that store the object's URI path, or URIPath.NIL for null.
 * Read.fillRowData then walks caller-supplied iterators and emits the nested rows. Update reads
 * the same shape from a request: Issues is stepped with next(), which also rebuilds the nested
 * readers for the current issue row. Each reference getter turns a stored path back into an object
 * through ResourceUtil.loadResource.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.rql._message;

import com.calnolio.sarah.database.model.master_slave.rql.RQLMaster;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.businessevent.rql.PostingDirectoryRQLWrapper;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency.DisplayCurrencyRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLCapable;
import com.calnolio.summa.database.model.financial.rql.account.AccountRQLCapable;
import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityPartnerRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.i18n.AnyName;
import ln.base_data.num.Float64;
import ln.base_data.num.Int32;
import ln.base_data.num.Int64;
import ln.base_data.other.Binary;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.time.financial.PostingPeriod;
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
 * Groups the Read response writer and the Update request reader; the outer class holds no state
 * and is never instantiated.
 */
abstract public class _TranslationAtHistoricalRateRQLCapable
{
	/**
	 * Writes one record row; callers set values, assign an Issues iterator, and then call
	 * fillRowData to stream the nested Issues table through loopWriter.
	 */
	public static class Read implements Response
	{
		/**
		 * Column names are the wire keys; nested columns carry dotted prefixes such as
		 * "issues.name", so the flattened column list keeps every name distinct from the top-level
		 * ones.
		 */
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
		private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
		private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
		private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);

		/**
		 * writer holds the top-level columns, and loopWriter is a table writer taken from it that
		 * only receives the per-issue continuation flag.
		 */
		private final ResponseWriter writer;
		private final ResponseWriter loopWriter;

		private final ParentContainer parentContainer;
		private final PostingDirectoryContainer postingDirectoryContainer;
		private final MasterContainer masterContainer;

		/**
		 * Must be set through setIssuesIterator before fillRowData, which otherwise reports
		 * missing mandatory data instead of writing rows.
		 */
		private Iterator<? extends Issues> issuesIterator;
		/**
		 * Built once in the constructor on the same writer and handed out by getIssues, so callers
		 * fill this instance rather than creating their own.
		 */
		private final Issues issues;

		/**
		 * The containers and Issues are bound to this writer before any setter runs, and the
		 * column layout is declared once from addFields, so every later setData call targets a
		 * declared column.
		 */
		public Read(ResponseWriter writer)
		{
			this.writer = writer;
			this.loopWriter = writer.getTableWriter();

			this.parentContainer = new ParentContainer(this.writer);
			this.postingDirectoryContainer = new PostingDirectoryContainer(this.writer);
			this.masterContainer = new MasterContainer(this.writer);

			this.issues = new Issues(this.writer);

			// Gathers the flattened column list from the static addFields chain and converts it to
			// an exactly sized array for setColumns.
			List<Field> fields = new LinkedList<Field>();
			this.addFields(fields);
			this.writer.setColumns(fields.toArray(new Field[fields.size()]));
		}

		public void setName(Name name)
		{
			this.writer.setData(nameField, name);
		}

		public void setAnyName(AnyName name)
		{
			this.writer.setData(anyNameField, name);
		}

		/**
		 * Stores only the parent's path; a null parent is written as URIPath.NIL by the container
		 * rather than left unset.
		 */
		public final void setParent(RQLHierarchyElement parent)
		{
			this.parentContainer.setRQLHierarchyElement(parent);
		}

		public void setLevel(Int32 level)
		{
			this.writer.setData(levelField, level);
		}

		/**
		 * Convenience overload; setLevel(3) writes the same cell as setLevel(Int32.valueOf(3)).
		 */
		public void setLevel(int level)
		{
			this.writer.setData(levelField, Int32.valueOf(level));
		}

		public void setIcon(Symbol icon)
		{
			this.writer.setData(iconField, icon);
		}

		public void setRowFormat(RowFormat rowFormat)
		{
			this.writer.setData(rowFormatField, rowFormat);
		}

		public void setDescription(Binary description)
		{
			this.writer.setData(descriptionField, description);
		}

		public final void setPostingDirectory(PostingDirectoryRQLWrapper postingDirectory)
		{
			this.postingDirectoryContainer.setPostingDirectoryRQLWrapper(postingDirectory);
		}

		public final void setMaster(RQLMaster master)
		{
			this.masterContainer.setRQLMaster(master);
		}

		/**
		 * Each element the iterator returns fills its own issue row; the iterator is read only
		 * once, inside fillRowData.
		 */
		public void setIssuesIterator(Iterator<? extends Issues> iterator)
		{
			this.issuesIterator = iterator;
		}

		public Issues getIssues()
		{
			return this.issues;
		}

		/**
		 * Emits the Issues table, one iteration per issue, and passes whether another issue
		 * follows to loopWriter.write.
		 */
		@Override
		public void fillRowData() throws ResourceException
		{
			boolean more = false;
			try
			{
				// Rejects a missing iterator up front, so no partial rows are written.
				if (this.issuesIterator == null) throw ContractViolationException.mandatoryDataMissing("Issues");
			}
			catch (ResourceException e)
			{
				throw _TranslationAtHistoricalRateRQLCapable.Read.passThrough(e);
			}

			// Trace with two issues: the first pass fills issue one, hasNext is true, and
			// write(true) is sent; the second pass fills issue two, more stays false, and
			// write(false) ends the loop. With an empty iterator the body still runs once and
			// writes false.
			do
			{
				more = false;
				if (this.issuesIterator.hasNext())
				{
					Issues issues = this.issuesIterator.next();
					issues.fillRowData();
					// Only the last issue's counter is reset to 0, so a later fill of that same
					// instance numbers its rows from 0 again.
					if (this.issuesIterator.hasNext()) more = true;
					else issues.rowIndex = 0;
				}
				this.loopWriter.write(more);
			}
			while (more);
		}

		/**
		 * Resulting column order: name, anyName, parent, level, icon, rowFormat, description,
		 * postingDirectory, master, followed by all issue columns in the order Issues.addFields
		 * produces.
		 */
		private static void addFields(List<Field> container)
		{
			container.add(nameField);
			container.add(anyNameField);
			Read.ParentContainer.addFields(container);
			container.add(levelField);
			container.add(iconField);
			container.add(rowFormatField);
			container.add(descriptionField);
			Read.PostingDirectoryContainer.addFields(container);
			Read.MasterContainer.addFields(container);
			Read.Issues.addFields(container);
		}

		/**
		 * Returns the exception unchanged; the catch blocks that use it rethrow the original
		 * ResourceException as is.
		 */
		private static ResourceException passThrough(ResourceException e)
		{
			return e;
		}

		/**
		 * Writes the parent reference as a URIPath column into the record's writer.
		 */
		public static class ParentContainer implements Response
		{
			private static final DataField<URIPath> parentField =
				DataField.valueOf("parent", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private ParentContainer(ResponseWriter writer)
			{
				this.writer = writer;
			}

			/**
			 * Writes the path right away, so the value is in place before any fillRowData call.
			 */
			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement parent)
			{
				this.writer.setData(parentField, parent == null ? URIPath.NIL : parent.getPath());
			}

			/**
			 * Nothing to fill per row, because the setter has already written the value.
			 */
			@Override
			public void fillRowData()
			{}

			private static void addFields(List<Field> container)
			{
				container.add(parentField);
			}
		}

		/**
		 * Same pattern as ParentContainer, for the posting directory reference.
		 */
		public static class PostingDirectoryContainer implements Response
		{
			private static final DataField<URIPath> postingDirectoryField =
				DataField.valueOf("postingDirectory", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private PostingDirectoryContainer(ResponseWriter writer)
			{
				this.writer = writer;
			}

			public void setPostingDirectoryRQLWrapper(@Nullable PostingDirectoryRQLWrapper postingDirectory)
			{
				this.writer.setData(postingDirectoryField, postingDirectory == null ? URIPath.NIL : postingDirectory.getPath());
			}

			@Override
			public void fillRowData()
			{}

			private static void addFields(List<Field> container)
			{
				container.add(postingDirectoryField);
			}
		}

		/**
		 * Same pattern as ParentContainer, for the master reference.
		 */
		public static class MasterContainer implements Response
		{
			private static final DataField<URIPath> masterField =
				DataField.valueOf("master", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private MasterContainer(ResponseWriter writer)
			{
				this.writer = writer;
			}

			public void setRQLMaster(@Nullable RQLMaster master)
			{
				this.writer.setData(masterField, master == null ? URIPath.NIL : master.getPath());
			}

			@Override
			public void fillRowData()
			{}

			private static void addFields(List<Field> container)
			{
				container.add(masterField);
			}
		}

		/**
		 * One issue row: its own name, period, adjustment level and transaction currency, plus the
		 * nested HistoricalRates and Values tables driven by their iterators.
		 */
		public static class Issues implements Response
		{
			/**
			 * Index column; fillRowData writes it from rowIndex, which counts up per fill call.
			 */
			private static final IndexField indexField = new IndexField("issues.Index");
			private static final DataField<Name> nameField = DataField.valueOf("issues.name", Name.TYPE, true);
			private static final DataField<PostingPeriod> periodField = DataField.valueOf("issues.period", PostingPeriod.TYPE, true);

			/**
			 * issueWriter and loopWriter are both table writers obtained from the parent writer;
			 * the issue's columns and containers write through issueWriter, while loopWriter
			 * receives only the nested-row continuation flag.
			 */
			private final ResponseWriter issueWriter;
			private int rowIndex = 0;
			private final ResponseWriter loopWriter;
			private final AdjustmentLevelContainer adjustmentLevelContainer;
			private final TransactionCurrencyContainer transactionCurrencyContainer;

			/**
			 * Both iterators must be set before fillRowData; the single HistoricalRates and Values
			 * instances are bound to issueWriter and handed out by their getters.
			 */
			private Iterator<HistoricalRates> historicalRatesIterator;
			private final HistoricalRates historicalRates;

			private Iterator<Values> valuesIterator;
			private final Values values;

			/**
			 * The containers share issueWriter so their columns land on the issue row;
			 * HistoricalRates and Values each derive a further table writer from it for their own
			 * rows.
			 */
			private Issues(ResponseWriter writer)
			{
				this.issueWriter = writer.getTableWriter();
				this.loopWriter = writer.getTableWriter();

				this.adjustmentLevelContainer = new AdjustmentLevelContainer(this.issueWriter);
				this.transactionCurrencyContainer = new TransactionCurrencyContainer(this.issueWriter);

				this.historicalRates = new HistoricalRates(this.issueWriter);

				this.values = new Values(this.issueWriter);
			}

			public void setName(Name name)
			{
				this.issueWriter.setData(nameField, name);
			}

			public void setPeriod(PostingPeriod period)
			{
				this.issueWriter.setData(periodField, period);
			}

			public final void setAdjustmentLevel(RQLValuationLevelDelta adjustmentLevel)
			{
				this.adjustmentLevelContainer.setRQLValuationLevelDelta(adjustmentLevel);
			}

			public final void setTransactionCurrency(TransactionCurrencyRQLCapable transactionCurrency)
			{
				this.transactionCurrencyContainer.setTransactionCurrencyRQLCapable(transactionCurrency);
			}

			public void setHistoricalRatesIterator(Iterator<HistoricalRates> iterator)
			{
				this.historicalRatesIterator = iterator;
			}

			public HistoricalRates getHistoricalRates()
			{
				return this.historicalRates;
			}

			public void setValuesIterator(Iterator<Values> iterator)
			{
				this.valuesIterator = iterator;
			}

			public Values getValues()
			{
				return this.values;
			}

			/**
			 * Writes this issue's index, checks both nested iterators, and then streams the nested
			 * rows, advancing both iterators in lockstep.
			 */
			@Override
			public void fillRowData() throws ResourceException
			{
				boolean more = false;
				try
				{
					// Post-increment: the first call writes index 0 and leaves rowIndex at 1. The
					// index is written before the iterator check, so it advances even when the
					// check throws.
					this.issueWriter.setData(indexField, Int32.valueOf(this.rowIndex++));

					if (this.historicalRatesIterator == null) throw ContractViolationException.mandatoryDataMissing("HistoricalRates");
				}
				catch (ResourceException e)
				{
					throw _TranslationAtHistoricalRateRQLCapable.Read.Issues.passThrough(e);
				}

				try
				{
					// Checked only after HistoricalRates passes, so a request missing both reports
					// HistoricalRates first.
					if (this.valuesIterator == null) throw ContractViolationException.mandatoryDataMissing("Values");
				}
				catch (ResourceException e)
				{
					throw _TranslationAtHistoricalRateRQLCapable.Read.Issues.passThrough(e);
				}

				// Resets the nested counters so each issue's rates and values are numbered from 0.
				this.historicalRates.rowIndex = 0;
				this.values.rowIndex = 0;
				// Trace with 2 rates and 3 values: pass one fills rate 1 and value 1 and writes
				// true; pass two fills rate 2 (none left) and value 2 (more left) and writes true;
				// pass three fills only value 3 and writes false. The loop runs as many times as
				// the longer iterator has elements, or once when both are empty.
				do
				{
					more = false;
					if (this.historicalRatesIterator.hasNext())
					{
						HistoricalRates historicalRates = this.historicalRatesIterator.next();
						historicalRates.fillRowData();
						if (this.historicalRatesIterator.hasNext()) more = true;
					}
					if (this.valuesIterator.hasNext())
					{
						Values values = this.valuesIterator.next();
						values.fillRowData();
						if (this.valuesIterator.hasNext()) more = true;
					}
					this.loopWriter.write(more);
				}
				while (more);
			}

			/**
			 * Fills this issue's row and nested tables, then commits the issue row with
			 * write(true).
			 */
			public void write() throws ResourceException
			{
				fillRowData();
				this.issueWriter.write(true);
			}

			/**
			 * Issue column order: index, name, period, adjustmentLevel, transactionCurrency, then
			 * the historical-rate columns, then the value columns.
			 */
			private static void addFields(List<Field> container)
			{
				container.add(indexField);
				container.add(nameField);
				container.add(periodField);
				_TranslationAtHistoricalRateRQLCapable.Read.Issues.AdjustmentLevelContainer.addFields(container);
				_TranslationAtHistoricalRateRQLCapable.Read.Issues.TransactionCurrencyContainer.addFields(container);
				_TranslationAtHistoricalRateRQLCapable.Read.Issues.HistoricalRates.addFields(container);
				_TranslationAtHistoricalRateRQLCapable.Read.Issues.Values.addFields(container);
			}

			private static ResourceException passThrough(ResourceException e)
			{
				return e;
			}

			/**
			 * Writes the adjustment level reference as a path column on the issue row.
			 */
			public static class AdjustmentLevelContainer implements Response
			{
				private static final DataField<URIPath> adjustmentLevelField =
					DataField.valueOf("issues.adjustmentLevel", URIPath.TYPE, true);

				private final ResponseWriter writer;

				private AdjustmentLevelContainer(ResponseWriter writer)
				{
					this.writer = writer;
				}

				public void setRQLValuationLevelDelta(@Nullable RQLValuationLevelDelta adjustmentLevel)
				{
					this.writer.setData(adjustmentLevelField, adjustmentLevel == null ? URIPath.NIL : adjustmentLevel.getPath());
				}

				@Override
				public void fillRowData()
				{}

				private static void addFields(List<Field> container)
				{
					container.add(adjustmentLevelField);
				}
			}

			/**
			 * Writes the transaction currency reference as a path column on the issue row.
			 */
			public static class TransactionCurrencyContainer implements Response
			{
				private static final DataField<URIPath> transactionCurrencyField =
					DataField.valueOf("issues.transactionCurrency", URIPath.TYPE, true);

				private final ResponseWriter writer;

				private TransactionCurrencyContainer(ResponseWriter writer)
				{
					this.writer = writer;
				}

				public void setTransactionCurrencyRQLCapable(@Nullable TransactionCurrencyRQLCapable transactionCurrency)
				{
					this.writer.setData(transactionCurrencyField, transactionCurrency == null ? URIPath.NIL : transactionCurrency.getPath());
				}

				@Override
				public void fillRowData()
				{}

				private static void addFields(List<Field> container)
				{
					container.add(transactionCurrencyField);
				}
			}

			/**
			 * One historical-rate row inside an issue: an index, a display currency reference and
			 * a Float64 rate.
			 */
			public static class HistoricalRates implements Response
			{
				private static final IndexField indexField = new IndexField("issues.historicalRates.Index");
				private static final DataField<Float64> rateField = DataField.valueOf("issues.historicalRates.rate", Float64.TYPE, true);

				private final ResponseWriter writer;
				private int rowIndex = 0;
				private final DisplayCurrencyContainer displayCurrencyContainer;

				private HistoricalRates(ResponseWriter writer)
				{
					// Takes its own table writer from the issue writer, and the display-currency
					// container shares it, so both columns land on the rate row.
					this.writer = writer.getTableWriter();
					this.displayCurrencyContainer = new DisplayCurrencyContainer(this.writer);
				}

				public final void setDisplayCurrency(DisplayCurrencyRQLCapable displayCurrency)
				{
					this.displayCurrencyContainer.setDisplayCurrencyRQLCapable(displayCurrency);
				}

				public void setRate(Float64 rate)
				{
					this.writer.setData(rateField, rate);
				}

				/**
				 * Convenience overload; setRate(1.25) writes the same cell as
				 * setRate(Float64.valueOf(1.25)).
				 */
				public void setRate(double rate)
				{
					this.writer.setData(rateField, Float64.valueOf(rate));
				}

				@Override
				public void fillRowData() throws ResourceException
				{
					// Writes the current index and then increments it, so successive rows get 0,
					// 1, 2.
					this.writer.setData(indexField, Int32.valueOf(this.rowIndex++));
				}

				/**
				 * Fills the index and commits the row with write(true); it is a separate path from
				 * the iterator-driven loop in Issues.fillRowData.
				 */
				public void write() throws ResourceException
				{
					fillRowData();
					this.writer.write(true);
				}

				/**
				 * Rate row column order: index, displayCurrency, rate.
				 */
				private static void addFields(List<Field> container)
				{
					container.add(indexField);
					_TranslationAtHistoricalRateRQLCapable.Read.Issues.HistoricalRates.DisplayCurrencyContainer.addFields(container);
					container.add(rateField);
				}

				/**
				 * Writes the display currency reference as a path column on the rate row.
				 */
				public static class DisplayCurrencyContainer implements Response
				{
					private static final DataField<URIPath> displayCurrencyField =
						DataField.valueOf("issues.historicalRates.displayCurrency", URIPath.TYPE, true);

					private final ResponseWriter writer;

					private DisplayCurrencyContainer(ResponseWriter writer)
					{
						this.writer = writer;
					}

					public void setDisplayCurrencyRQLCapable(@Nullable DisplayCurrencyRQLCapable displayCurrency)
					{
						this.writer.setData(displayCurrencyField, displayCurrency == null ? URIPath.NIL : displayCurrency.getPath());
					}

					@Override
					public void fillRowData()
					{}

					private static void addFields(List<Field> container)
					{
						container.add(displayCurrencyField);
					}
				}
			}

			/**
			 * One value row inside an issue: an index, account, partner, transaction type and
			 * cost-centre references, plus an Int64 amount in transaction currency.
			 */
			public static class Values implements Response
			{
				private static final IndexField indexField = new IndexField("issues.values.Index");
				private static final DataField<Int64> valueField =
					DataField.valueOf("issues.values.valueTransactionCurrency", Int64.TYPE, true);

				private final ResponseWriter writer;
				private int rowIndex = 0;
				private final AccountContainer accountContainer;
				private final PartnerContainer partnerContainer;
				private final TransactionTypeContainer transactionTypeContainer;
				private final CostCentreContainer costCentreContainer;

				private Values(ResponseWriter writer)
				{
					// Takes its own table writer from the issue writer; all four containers share
					// it, so their columns stay on the value row.
					this.writer = writer.getTableWriter();
					this.accountContainer = new AccountContainer(this.writer);
					this.partnerContainer = new PartnerContainer(this.writer);
					this.transactionTypeContainer = new TransactionTypeContainer(this.writer);
					this.costCentreContainer = new CostCentreContainer(this.writer);
				}

				public final void setAccount(AccountRQLCapable account)
				{
					this.accountContainer.setAccountRQLCapable(account);
				}

				public final void setPartner(LegalEntityPartnerRQLCapable partner)
				{
					this.partnerContainer.setLegalEntityPartnerRQLCapable(partner);
				}

				public final void setTransactionType(PostingTransactionTypeRQLCapable transactionType)
				{
					this.transactionTypeContainer.setPostingTransactionTypeRQLCapable(transactionType);
				}

				public final void setCostCentre(ProfitCenter costCentre)
				{
					this.costCentreContainer.setProfitCenter(costCentre);
				}

				public void setValueTransactionCurrency(Int64 valueTransactionCurrency)
				{
					this.writer.setData(valueField, valueTransactionCurrency);
				}

				/**
				 * Convenience overload; setValueTransactionCurrency(500L) writes the same cell as
				 * the Int64 overload given Int64.valueOf(500L).
				 */
				public void setValueTransactionCurrency(long valueTransactionCurrency)
				{
					this.writer.setData(valueField, Int64.valueOf(valueTransactionCurrency));
				}

				@Override
				public void fillRowData() throws ResourceException
				{
					// Index handling matches HistoricalRates: written first, then incremented, and
					// reset to 0 by the owning issue before each fill.
					this.writer.setData(indexField, Int32.valueOf(this.rowIndex++));
				}

				public void write() throws ResourceException
				{
					fillRowData();
					this.writer.write(true);
				}

				/**
				 * Value row column order: index, account, partner, transactionType, costCentre,
				 * valueTransactionCurrency.
				 */
				private static void addFields(List<Field> container)
				{
					container.add(indexField);
					_TranslationAtHistoricalRateRQLCapable.Read.Issues.Values.AccountContainer.addFields(container);
					_TranslationAtHistoricalRateRQLCapable.Read.Issues.Values.PartnerContainer.addFields(container);
					_TranslationAtHistoricalRateRQLCapable.Read.Issues.Values.TransactionTypeContainer.addFields(container);
					_TranslationAtHistoricalRateRQLCapable.Read.Issues.Values.CostCentreContainer.addFields(container);
					container.add(valueField);
				}

				/**
				 * Writes the account reference as a path column on the value row.
				 */
				public static class AccountContainer implements Response
				{
					private static final DataField<URIPath> accountField =
						DataField.valueOf("issues.values.account", URIPath.TYPE, true);

					private final ResponseWriter writer;

					private AccountContainer(ResponseWriter writer)
					{
						this.writer = writer;
					}

					public void setAccountRQLCapable(@Nullable AccountRQLCapable account)
					{
						this.writer.setData(accountField, account == null ? URIPath.NIL : account.getPath());
					}

					@Override
					public void fillRowData()
					{}

					private static void addFields(List<Field> container)
					{
						container.add(accountField);
					}
				}

				/**
				 * Writes the partner reference as a path column on the value row.
				 */
				public static class PartnerContainer implements Response
				{
					private static final DataField<URIPath> partnerField =
						DataField.valueOf("issues.values.partner", URIPath.TYPE, true);

					private final ResponseWriter writer;

					private PartnerContainer(ResponseWriter writer)
					{
						this.writer = writer;
					}

					public void setLegalEntityPartnerRQLCapable(@Nullable LegalEntityPartnerRQLCapable partner)
					{
						this.writer.setData(partnerField, partner == null ? URIPath.NIL : partner.getPath());
					}

					@Override
					public void fillRowData()
					{}

					private static void addFields(List<Field> container)
					{
						container.add(partnerField);
					}
				}

				/**
				 * Writes the transaction type reference as a path column on the value row.
				 */
				public static class TransactionTypeContainer implements Response
				{
					private static final DataField<URIPath> transactionTypeField =
						DataField.valueOf("issues.values.transactionType", URIPath.TYPE, true);

					private final ResponseWriter writer;

					private TransactionTypeContainer(ResponseWriter writer)
					{
						this.writer = writer;
					}

					public void setPostingTransactionTypeRQLCapable(@Nullable PostingTransactionTypeRQLCapable transactionType)
					{
						this.writer.setData(transactionTypeField, transactionType == null ? URIPath.NIL : transactionType.getPath());
					}

					@Override
					public void fillRowData()
					{}

					private static void addFields(List<Field> container)
					{
						container.add(transactionTypeField);
					}
				}

				/**
				 * Writes the cost-centre reference as a path column on the value row; the value is
				 * a ProfitCenter.
				 */
				public static class CostCentreContainer implements Response
				{
					private static final DataField<URIPath> costCentreField =
						DataField.valueOf("issues.values.costCentre", URIPath.TYPE, true);

					private final ResponseWriter writer;

					private CostCentreContainer(ResponseWriter writer)
					{
						this.writer = writer;
					}

					public void setProfitCenter(@Nullable ProfitCenter costCentre)
					{
						this.writer.setData(costCentreField, costCentre == null ? URIPath.NIL : costCentre.getPath());
					}

					@Override
					public void fillRowData()
					{}

					private static void addFields(List<Field> container)
					{
						container.add(costCentreField);
					}
				}
			}
		}
	}

	/**
	 * Reads an update request: name, parent and description from the single top-level row, and the
	 * Issues table through a sub-reader.
	 */
	public static class Update implements Request
	{
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, false);
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);

		private final RequestReader reader;
		private final Issues issues;

		/**
		 * The columns are validated against the declared fields before the Issues sub-reader is
		 * opened, and checkSingleRow comes last, so a request with unknown columns fails before
		 * anything else is read.
		 */
		public Update(RequestReader reader) throws ResourceException
		{
			this.reader = reader;

			List<Field> fields = new LinkedList<Field>();
			this.addFields(fields);
			this.reader.checkColumns(fields.toArray(new Field[fields.size()]));

			this.issues = new Issues(this.reader);
			this.reader.checkSingleRow();
		}

		/**
		 * Returns the request's name, or the given default when the request supplies none.
		 */
		public Name getName(Name _default)
			throws ResourceException
		{
			return reader.getData(nameField, _default);
		}

		/**
		 * Reads the path with a null default so an absent parent can be told apart; only a present
		 * path is resolved through ResourceUtil.loadResource.
		 */
		public RQLHierarchyElement getParent(RQLHierarchyElement _default)
			throws ResourceException
		{
			URIPath path = reader.getData(parentField, null);
			try
			{
				if (path == null) return _default;
			}
			catch (ResourceException e)
			{
				throw _TranslationAtHistoricalRateRQLCapable.Update.passThrough(e);
			}
			return ResourceUtil.loadResource(RQLHierarchyElement.class, path);
		}

		public Binary getDescription(Binary _default)
			throws ResourceException
		{
			return reader.getData(descriptionField, _default);
		}

		/**
		 * Returns the Issues reader as soon as any plain data column of the Issues table has a
		 * data iterator in the request; nested table columns are skipped, and null means the
		 * request carries no issue data.
		 */
		@Nullable
		public Issues getIssuesOrNull()
			throws ResourceException
		{
			Iterator<? extends Field> it = Issues.tableField.getContent().iterator();
			while (it.hasNext())
			{
				Field field = it.next();
				try
				{
					if (!(field instanceof DataField)) continue;
					if (this.issues.reader.getDataIterator((DataField<?>) field) == null) continue;
					return this.issues;
				}
				catch (ResourceException e)
				{
					throw _TranslationAtHistoricalRateRQLCapable.Update.passThrough(e);
				}
			}
			return null;
		}

		public boolean isReaderContentEmpty()
		{ return reader.isReaderContentEmpty(); }

		/**
		 * Issues.tableField is registered as a single column, and its content lists the nested
		 * fields that getIssuesOrNull scans.
		 */
		private static void addFields(List<Field> container)
		{
			container.add(nameField);
			container.add(parentField);
			container.add(descriptionField);
			container.add(Update.Issues.tableField);
		}

		private static ResourceException passThrough(ResourceException e)
		{
			return e;
		}

		/**
		 * Sub-reader over the Issues table; next() moves to the next issue row and rebuilds the
		 * nested HistoricalRates and Values readers for it.
		 */
		public static class Issues implements Request
		{
			private static final DataField<Name> nameField = DataField.valueOf("issues.name", Name.TYPE, false);
			private static final DataField<PostingPeriod> periodField = DataField.valueOf("issues.period", PostingPeriod.TYPE, false);
			private static final DataField<URIPath> adjustmentLevelField = DataField.valueOf("issues.adjustmentLevel", URIPath.TYPE, false);
			private static final DataField<URIPath> transactionCurrencyField = DataField.valueOf("issues.transactionCurrency", URIPath.TYPE, false);
			private static final IndexField indexField = new IndexField("issues.Index", false);
			/**
			 * Groups the issue columns under the "Issues" index, including the two nested tables
			 * as fields of each issue row.
			 */
			private static final TableField tableField = new TableField("Issues", indexField, new Field[] {
				nameField,
				periodField,
				adjustmentLevelField,
				transactionCurrencyField,
				_TranslationAtHistoricalRateRQLCapable.Update.Issues.HistoricalRates.tableField,
				_TranslationAtHistoricalRateRQLCapable.Update.Issues.Values.tableField});

			private final RequestReader reader;
			/**
			 * Null until next() first returns true, so the nested getters must be called only
			 * after a successful next().
			 */
			private HistoricalRates historicalRates;
			private Values values;

			private Issues(RequestReader reader) throws ResourceException
			{
				// Narrows the parent reader to the Issues table; this reader, not the parent's,
				// serves all issue getters.
				this.reader = reader.getReader(tableField);
			}

			public Name getName(Name _default)
				throws ResourceException
			{
				return reader.getData(nameField, _default);
			}

			public PostingPeriod getPeriod(PostingPeriod _default)
				throws ResourceException
			{
				return reader.getData(periodField, _default);
			}

			/**
			 * Returns the default when no path is present; otherwise it loads the referenced
			 * valuation level delta from its path.
			 */
			public RQLValuationLevelDelta getAdjustmentLevel(RQLValuationLevelDelta _default)
				throws ResourceException
			{
				URIPath path = reader.getData(adjustmentLevelField, null);
				try
				{
					if (path == null) return _default;
				}
				catch (ResourceException e)
				{
					throw _TranslationAtHistoricalRateRQLCapable.Update.Issues.passThrough(e);
				}
				return ResourceUtil.loadResource(RQLValuationLevelDelta.class, path);
			}

			/**
			 * Returns the default when no path is present; otherwise it loads the transaction
			 * currency from its path.
			 */
			public TransactionCurrencyRQLCapable getTransactionCurrency(TransactionCurrencyRQLCapable _default)
				throws ResourceException
			{
				URIPath path = reader.getData(transactionCurrencyField, null);
				try
				{
					if (path == null) return _default;
				}
				catch (ResourceException e)
				{
					throw _TranslationAtHistoricalRateRQLCapable.Update.Issues.passThrough(e);
				}
				return ResourceUtil.loadResource(TransactionCurrencyRQLCapable.class, path);
			}

			/**
			 * Same test as getIssuesOrNull, applied to the current issue's HistoricalRates reader:
			 * the first data column that has a data iterator returns the reader, and null means no
			 * rate data.
			 */
			@Nullable
			public HistoricalRates getHistoricalRatesOrNull()
				throws ResourceException
			{
				Iterator<? extends Field> it = HistoricalRates.tableField.getContent().iterator();
				while (it.hasNext())
				{
					Field field = it.next();
					try
					{
						if (!(field instanceof DataField)) continue;
						if (this.historicalRates.reader.getDataIterator((DataField<?>) field) == null) continue;
						return this.historicalRates;
					}
					catch (ResourceException e)
					{
						throw _TranslationAtHistoricalRateRQLCapable.Update.Issues.passThrough(e);
					}
				}
				return null;
			}

			/**
			 * Same test for the current issue's Values reader.
			 */
			@Nullable
			public Values getValuesOrNull()
				throws ResourceException
			{
				Iterator<? extends Field> it = Values.tableField.getContent().iterator();
				while (it.hasNext())
				{
					Field field = it.next();
					try
					{
						if (!(field instanceof DataField)) continue;
						if (this.values.reader.getDataIterator((DataField<?>) field) == null) continue;
						return this.values;
					}
					catch (ResourceException e)
					{
						throw _TranslationAtHistoricalRateRQLCapable.Update.Issues.passThrough(e);
					}
				}
				return null;
			}

			/**
			 * Advances to the next issue and, only when one exists, opens fresh nested readers
			 * scoped to that row. At the end the readers from the last row stay in place.
			 */
			@Override
			public boolean next() throws ResourceException
			{
				boolean more = reader.next();
				try
				{
					// HistoricalRates is opened before Values, so an error on the rates table
					// surfaces first.
					if (more) historicalRates = new HistoricalRates(reader);
				}
				catch (ResourceException e)
				{
					throw _TranslationAtHistoricalRateRQLCapable.Update.Issues.passThrough(e);
				}
				try
				{
					if (more) values = new Values(reader);
					return more;
				}
				catch (ResourceException e)
				{
					throw _TranslationAtHistoricalRateRQLCapable.Update.Issues.passThrough(e);
				}
			}

			private static ResourceException passThrough(ResourceException e)
			{
				return e;
			}

			/**
			 * Sub-reader over the current issue's rate rows, stepped with next().
			 */
			public static class HistoricalRates implements Request
			{
				private static final DataField<URIPath> displayCurrencyField = DataField.valueOf("issues.historicalRates.displayCurrency", URIPath.TYPE, false);
				private static final DataField<Float64> rateField = DataField.valueOf("issues.historicalRates.rate", Float64.TYPE, false);
				private static final IndexField indexField = new IndexField("issues.historicalRates.Index", false);
				private static final TableField tableField = new TableField("HistoricalRates", indexField, new Field[] {
					displayCurrencyField,
					rateField});

				private final RequestReader reader;

				private HistoricalRates(RequestReader reader) throws ResourceException
				{
					// Opened from the issue reader, so the rows it sees belong only to the current
					// issue.
					this.reader = reader.getReader(tableField);
				}

				/**
				 * Returns the default when no path is present; otherwise it loads the display
				 * currency from its path.
				 */
				public DisplayCurrencyRQLCapable getDisplayCurrency(DisplayCurrencyRQLCapable _default)
					throws ResourceException
				{
					URIPath path = this.reader.getData(displayCurrencyField, null);
					try
					{
						if (path == null) return _default;
					}
					catch (ResourceException e)
					{
						throw _TranslationAtHistoricalRateRQLCapable.Update.Issues.HistoricalRates.passThrough(e);
					}
					return ResourceUtil.loadResource(DisplayCurrencyRQLCapable.class, path);
				}

				public Float64 getRate(Float64 _default)
					throws ResourceException
				{
					return reader.getData(rateField, _default);
				}

				@Override
				public boolean next() throws ResourceException
				{
					// Delegates to the nested table reader; it returns false once the current
					// issue's rates are exhausted.
					return this.reader.next();
				}

				private static ResourceException passThrough(ResourceException e)
				{
					return e;
				}
			}

			/**
			 * Sub-reader over the current issue's value rows, stepped with next().
			 */
			public static class Values implements Request
			{
				private static final DataField<URIPath> accountField = DataField.valueOf("issues.values.account", URIPath.TYPE, false);
				private static final DataField<URIPath> partnerField = DataField.valueOf("issues.values.partner", URIPath.TYPE, false);
				private static final DataField<URIPath> transactionTypeField = DataField.valueOf("issues.values.transactionType", URIPath.TYPE, false);
				private static final DataField<URIPath> costCentreField = DataField.valueOf("issues.values.costCentre", URIPath.TYPE, false);
				private static final DataField<Int64> valueField = DataField.valueOf("issues.values.valueTransactionCurrency", Int64.TYPE, false);
				private static final IndexField indexField = new IndexField("issues.values.Index", false);
				private static final TableField tableField = new TableField("Values", indexField, new Field[] {
					accountField,
					partnerField,
					transactionTypeField,
					costCentreField,
					valueField});

				private final RequestReader reader;

				private Values(RequestReader reader) throws ResourceException
				{
					this.reader = reader.getReader(tableField);
				}

				/**
				 * Returns the default when no path is present; otherwise it loads the account from
				 * its path. The partner, transaction type and cost-centre getters below follow the
				 * same pattern.
				 */
				public AccountRQLCapable getAccount(AccountRQLCapable _default)
					throws ResourceException
				{
					URIPath path = reader.getData(accountField, null);
					try
					{
						if (path == null) return _default;
					}
					catch (ResourceException e)
					{
						throw _TranslationAtHistoricalRateRQLCapable.Update.Issues.Values.passThrough(e);
					}
					return ResourceUtil.loadResource(AccountRQLCapable.class, path);
				}

				public LegalEntityPartnerRQLCapable getPartner(LegalEntityPartnerRQLCapable _default)
					throws ResourceException
				{
					URIPath path = reader.getData(partnerField, null);
					try
					{
						if (path == null) return _default;
					}
					catch (ResourceException e)
					{
						throw _TranslationAtHistoricalRateRQLCapable.Update.Issues.Values.passThrough(e);
					}
					return ResourceUtil.loadResource(LegalEntityPartnerRQLCapable.class, path);
				}

				public PostingTransactionTypeRQLCapable getTransactionType(PostingTransactionTypeRQLCapable _default)
					throws ResourceException
				{
					URIPath path = reader.getData(transactionTypeField, null);
					try
					{
						if (path == null) return _default;
					}
					catch (ResourceException e)
					{
						throw _TranslationAtHistoricalRateRQLCapable.Update.Issues.Values.passThrough(e);
					}
					return ResourceUtil.loadResource(PostingTransactionTypeRQLCapable.class, path);
				}

				public ProfitCenter getCostCentre(ProfitCenter _default)
					throws ResourceException
				{
					URIPath path = reader.getData(costCentreField, null);
					try
					{
						if (path == null) return _default;
					}
					catch (ResourceException e)
					{
						throw _TranslationAtHistoricalRateRQLCapable.Update.Issues.Values.passThrough(e);
					}
					return ResourceUtil.loadResource(ProfitCenter.class, path);
				}

				/**
				 * Returns the amount in transaction currency, or the given default when it is
				 * absent.
				 */
				public Int64 getValueTransactionCurrency(Int64 _default)
					throws ResourceException
				{
					return reader.getData(valueField, _default);
				}

				@Override
				public boolean next() throws ResourceException
				{
					return this.reader.next();
				}

				private static ResourceException passThrough(ResourceException e)
				{
					return e;
				}
			}
		}
	}
}
