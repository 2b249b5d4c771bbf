/*
 * Describes the message shapes of an execute call: a nested request of named blocks, each holding
 * posting periods and posting lines, and a response that lists postings as paths. ExecuteRequest
 * walks the request top-down: its next() moves to a row and opens a Blocks reader, whose own
 * next() opens a PostingLines reader, so each level must be advanced before its getters or its
 * child are used. Scalar getters return the raw value or a caller default, while path-valued
 * fields are turned into resources through ResourceUtil.loadResource. ExecuteResponse declares its
 * output columns up front and, given an iterator of postings, writes one indexed row per posting
 * through PostingsContainer.
 */
package com.calnolio.summa.database.model.businessevent.rql._message;

import com.calnolio.sarah.database.model.master_slave.rql.RQLMaster;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.businessevent.rql.DefaultPostingRQLCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLCapable;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.RQLAccountOrPosition;
import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityPartnerRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.num.Int32;
import ln.base_data.num.Int64;
import ln.base_data.other.Binary;
import ln.base_data.other.Bool;
import ln.base_data.text.Name;
import ln.base_data.text.TextBlock;
import ln.base_data.text.VarChar;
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
 * Acts only as a holder for the nested request and response types; it declares no members of its
 * own.
 */
public abstract class _PostingRQLService {

	/**
	 * Top-level reader over the request rows; call next() and get true before any getter, because
	 * the current row and the blocks reader are only set there.
	 */
	public static class ExecuteRequest
			implements Request {

		/**
		 * Column descriptors shared by every instance; each string is a column name the reader is
		 * checked against in the constructor.
		 */
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);
		private static final DataField<URIPath> masterField = DataField.valueOf("master", URIPath.TYPE, false);
		private static final DataField<URIPath> transactionCurrencyField = DataField
				.valueOf("transactionCurrency", URIPath.TYPE, false);
		private static final DataField<URIPath> adjustmentLevelField = DataField
				.valueOf("adjustmentLevel", URIPath.TYPE, true);

		private final RequestReader reader;
		private Blocks blocks;

		/**
		 * Builds the expected column list (the six top-level fields plus the Blocks table) and
		 * passes it to checkColumns, so a column mismatch raises ResourceException here, before
		 * any row is read.
		 */
		public ExecuteRequest(RequestReader reader)
				throws ResourceException {
			this.reader = reader;

			List<Field> innerFields = new LinkedList<>();
			addFields(innerFields);
			reader.checkColumns(innerFields.toArray(new Field[innerFields.size()]));
		}

		public Name getName()
				throws ResourceException {
			// A null default is passed so that an absent name can be detected and reported through
			// mandatoryDataMissing instead of being returned.
			Name data = reader.getData(nameField, null);
			try {
				if (data == null) {
					throw ContractViolationException.mandatoryDataMissing(nameField);
				}

				return data;

			} catch (ResourceException e) {
				throw wrapException(e);
			}
		}

		public RQLHierarchyElement getParent()
				throws ResourceException {
			// Unlike getMaster, there is no null check and no caller default here; the path read
			// goes straight to loadResource.
			URIPath data = reader.getData(parentField, null);

			return ResourceUtil.loadResource(RQLHierarchyElement.class, data);
		}

		public Binary getDescription(Binary def)
				throws ResourceException {
			return reader.getData(descriptionField, def);
		}

		public RQLMaster getMaster(RQLMaster def)
				throws ResourceException {
			// Reading with a null default tells an absent value apart; in that case the caller's
			// def is returned and nothing is loaded.
			URIPath data = reader.getData(masterField, null);
			try {
				if (data == null) {
					return def;
				}

			} catch (ResourceException e) {
				throw wrapException(e);
			}

			return ResourceUtil.loadResource(RQLMaster.class, data);
		}

		public TransactionCurrencyRQLCapable getTransactionCurrency(TransactionCurrencyRQLCapable def)
				throws ResourceException {
			// Same pattern as getMaster: absent means the caller's def, present means the path is
			// loaded as a resource.
			URIPath data = reader.getData(transactionCurrencyField, null);
			try {
				if (data == null) {
					return def;
				}

			} catch (ResourceException e) {
				throw wrapException(e);
			}

			return ResourceUtil.loadResource(TransactionCurrencyRQLCapable.class, data);
		}

		public RQLValuationLevelDelta getAdjustmentLevel()
				throws ResourceException {
			URIPath data = reader.getData(adjustmentLevelField, null);

			return ResourceUtil.loadResource(RQLValuationLevelDelta.class, data);
		}

		/**
		 * Probes the current row's blocks reader for each entry of the Blocks table that is a
		 * DataField and returns it as soon as one has a non-null data iterator, otherwise null. It
		 * reads the blocks field set by next(), so next() must have returned true first.
		 */
		@Nullable
		public Blocks getBlocksOrNull()
				throws ResourceException {
			for (Field field : Blocks.blocksField.getContent()) {
				try {
					if ((field instanceof DataField<?>) && blocks.reader.getDataIterator((DataField<?>) field) != null) {
						return blocks;
					}

				} catch (ResourceException e) {
					throw wrapException(e);
				}
			}

			return null;
		}

		@Override
		public boolean next()
				throws ResourceException {
			// On true, blocks is replaced by a fresh reader for the new row; on false, blocks
			// keeps the reader of the previous row.
			boolean hasNext = reader.next();
			try {
				if (hasNext) {
					blocks = new Blocks(reader.getReader(Blocks.blocksField));
				}

				return hasNext;

			} catch (ResourceException e) {
				throw wrapException(e);
			}
		}

		/**
		 * Fixes the column list handed to checkColumns; the Blocks table goes in as one entry that
		 * carries its own nested fields.
		 */
		private static void addFields(List<Field> intoFields) {
			intoFields.add(nameField);
			intoFields.add(parentField);
			intoFields.add(descriptionField);
			intoFields.add(masterField);
			intoFields.add(transactionCurrencyField);
			intoFields.add(adjustmentLevelField);
			intoFields.add(Blocks.blocksField);
		}

		/**
		 * Returns the given exception unchanged; every catch block in this class routes through
		 * it.
		 */
		private static ResourceException wrapException(ResourceException e) {
			return e;
		}

		/**
		 * Reads the Blocks table of the current request row; like the outer reader, next() must
		 * return true before reading each block.
		 */
		public static class Blocks
				implements Request {

			private static final DataField<Name> nameField = DataField.valueOf("blocks.name", Name.TYPE, false);
			private static final DataField<PostingPeriod> postingPeriodsField = DataField
					.valueOf("blocks.postingPeriods", PostingPeriod.TYPE, false);
			/**
			 * The posting periods are stored as a table of an index column and a value column, and
			 * are read back as an iterator over the values.
			 */
			private static final IndexField postingPeriodsIndexField = new IndexField("blocks.postingPeriodsIndex",
					false);
			private static final TableField postingPeriodsTableField = new TableField("blocks.postingPeriods",
					postingPeriodsIndexField, postingPeriodsField);

			private static final IndexField blocksIndexField = new IndexField("blocks.Index", false);
			/**
			 * The Blocks table is built from the name, the posting periods table and the
			 * PostingLines table; ExecuteRequest uses it both for its column check and in
			 * getBlocksOrNull.
			 */
			private static final TableField blocksField = new TableField("Blocks", blocksIndexField, nameField,
					postingPeriodsTableField, PostingLines.postingLinesField);

			private final RequestReader reader;
			private PostingLines postingLines;

			/**
			 * Receives the reader obtained in ExecuteRequest.next and keeps its sub-reader for
			 * blocksField.
			 */
			private Blocks(RequestReader reader)
					throws ResourceException {
				this.reader = reader.getReader(blocksField);
			}

			public Name getName()
					throws ResourceException {
				Name data = reader.getData(nameField, null);
				try {
					if (data == null) {
						throw ContractViolationException.mandatoryDataMissing(nameField);
					}

					return data;

				} catch (ResourceException e) {
					throw wrapException(e);
				}
			}

			public Iterator<PostingPeriod> getPostingPeriodsIterator()
					throws ResourceException {
				// A sub-reader is taken on every call; a null iterator means the periods table is
				// absent and raises mandatoryDataMissing.
				Iterator<PostingPeriod> i = reader.getReader(postingPeriodsTableField).getDataIterator(postingPeriodsField);
				try {
					if (i == null) {
						throw ContractViolationException.mandatoryDataMissing(postingPeriodsField);
					}

					return i;

				} catch (ResourceException e) {
					throw wrapException(e);
				}
			}

			/**
			 * Returns the lines reader built by the last successful next(); it is null until
			 * next() has returned true once.
			 */
			public PostingLines getPostingLines() {
				return postingLines;
			}

			@Override
			public boolean next()
					throws ResourceException {
				boolean hasNext = reader.next();
				try {
					if (hasNext) {
						// A new PostingLines reader is built for each block row, so the lines
						// returned always belong to the block that is current.
						postingLines = new PostingLines(reader);
					}

					return hasNext;

				} catch (ResourceException e) {
					throw wrapException(e);
				}
			}

			private static ResourceException wrapException(ResourceException e) {
				return e;
			}

			/**
			 * Innermost level with one row per posting line; next() only advances and opens no
			 * further readers.
			 */
			public static class PostingLines
					implements Request {

				private static final DataField<URIPath> accountField = DataField
						.valueOf("blocks.postingLines.account", URIPath.TYPE, true);
				private static final DataField<URIPath> costCentreField = DataField
						.valueOf("blocks.postingLines.costCentre", URIPath.TYPE, false);
				private static final DataField<URIPath> transactionTypeField = DataField
						.valueOf("blocks.postingLines.transactionType", URIPath.TYPE, false);
				private static final DataField<URIPath> partnerField = DataField
						.valueOf("blocks.postingLines.partner", URIPath.TYPE, false);
				private static final DataField<VarChar> descriptionField = DataField
						.valueOf("blocks.postingLines.description", VarChar.TYPE, false);
				private static final DataField<Int64> valueField = DataField
						.valueOf("blocks.postingLines.value", Int64.TYPE, true);
				private static final IndexField valueIndexField = new IndexField("blocks.postingLines.valueIndex",
						true);
				private static final TableField valueTableField = new TableField("blocks.postingLines.value",
						valueIndexField, valueField);
				private static final DataField<Bool> isAutocompleteField = DataField
						.valueOf("blocks.postingLines.isAutocomplete", Bool.TYPE, false);
				private static final DataField<TextBlock> commentsField = DataField
						.valueOf("blocks.postingLines.comments", TextBlock.TYPE, true);
				private static final IndexField commentsIndexField = new IndexField("blocks.postingLines.commentsIndex",
						true);
				private static final TableField commentsTableField = new TableField("blocks.postingLines.comments",
						commentsIndexField, commentsField);

				private static final IndexField indexField = new IndexField("blocks.postingLines.Index", true);
				private static final TableField postingLinesField = new TableField("PostingLines", indexField,
						accountField, costCentreField, transactionTypeField, partnerField, descriptionField,
						valueTableField, isAutocompleteField, commentsTableField);

				private final RequestReader reader;

				private PostingLines(RequestReader reader)
						throws ResourceException {
					this.reader = reader.getReader(postingLinesField);
				}

				public RQLAccountOrPosition getAccount()
						throws ResourceException {
					// The account path is loaded without a null check or default.
					URIPath data = reader.getData(accountField, null);

					return ResourceUtil.loadResource(RQLAccountOrPosition.class, data);
				}

				public ProfitCenter getCostCentre(ProfitCenter def)
						throws ResourceException {
					// Absent cost centre yields the caller's def; otherwise the path is loaded as
					// a ProfitCenter.
					URIPath data = reader.getData(costCentreField, null);
					try {
						if (data == null) {
							return def;
						}

					} catch (ResourceException e) {
						throw wrapException(e);
					}

					return ResourceUtil.loadResource(ProfitCenter.class, data);
				}

				public PostingTransactionTypeRQLCapable getTransactionType(PostingTransactionTypeRQLCapable def)
						throws ResourceException {
					URIPath data = reader.getData(transactionTypeField, null);
					try {
						if (data == null) {
							return def;
						}

					} catch (ResourceException e) {
						throw wrapException(e);
					}

					return ResourceUtil.loadResource(PostingTransactionTypeRQLCapable.class, data);
				}

				public LegalEntityPartnerRQLCapable getPartner(LegalEntityPartnerRQLCapable def)
						throws ResourceException {
					URIPath data = reader.getData(partnerField, null);
					try {
						if (data == null) {
							return def;
						}

					} catch (ResourceException e) {
						throw wrapException(e);
					}

					return ResourceUtil.loadResource(LegalEntityPartnerRQLCapable.class, data);
				}

				public VarChar getDescription(VarChar def)
						throws ResourceException {
					return reader.getData(descriptionField, def);
				}

				public Iterator<Int64> getValueIterator()
						throws ResourceException {
					// Values are read from their own table as Int64 entries; a null iterator
					// raises mandatoryDataMissing for the value field.
					Iterator<Int64> i = reader.getReader(valueTableField).getDataIterator(valueField);
					try {
						if (i == null) {
							throw ContractViolationException.mandatoryDataMissing(valueField);
						}

						return i;

					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				public Bool getIsAutocomplete(Bool def)
						throws ResourceException {
					return reader.getData(isAutocompleteField, def);
				}

				/**
				 * Wraps def as a Bool so the reader returns it when the flag is absent, then
				 * unboxes it; for example, an absent flag with def true yields true.
				 */
				public boolean isIsAutocomplete(boolean def)
						throws ResourceException {
					return reader.getData(isAutocompleteField, Bool.valueOf(def)).booleanValue();
				}

				public Iterator<TextBlock> getCommentsIterator()
						throws ResourceException {
					// Follows the same pattern as getValueIterator: a null iterator raises
					// mandatoryDataMissing for the comments field.
					Iterator<TextBlock> i = reader.getReader(commentsTableField).getDataIterator(commentsField);
					try {
						if (i == null) {
							throw ContractViolationException.mandatoryDataMissing(commentsField);
						}

						return i;

					} catch (ResourceException e) {
						throw wrapException(e);
					}
				}

				@Override
				public boolean next()
						throws ResourceException {
					return reader.next();
				}

				private static ResourceException wrapException(ResourceException e) {
					return e;
				}
			}
		}
	}

	/**
	 * The constructor fixes the columns; setPostingsIterator must be called before fillRowData, or
	 * fillRowData throws.
	 */
	public static class ExecuteResponse
			implements Response {

		private final ResponseWriter writer;
		/**
		 * Table writer taken from the target; this class uses it only to commit rows, while
		 * PostingsContainer sets row data on its own table writer.
		 */
		private final ResponseWriter tableWriter;
		private Iterator<? extends DefaultPostingRQLCapable> postingsIterator;

		private final PostingsContainer postingsContainer;

		public ExecuteResponse(ResponseWriter target) {
			writer = target;
			tableWriter = writer.getTableWriter();

			// The container obtains its own table writer from the same target in its constructor.
			postingsContainer = new PostingsContainer(writer);

			List<Field> fields = new LinkedList<>();
			addFields(fields);
			writer.setColumns(fields.toArray(new Field[fields.size()]));
		}

		public void setPostingsIterator(Iterator<? extends DefaultPostingRQLCapable> iterator) {
			postingsIterator = iterator;
		}

		@Override
		public void fillRowData()
				throws ResourceException {
			try {
				// A missing iterator is reported against the postings field, since that is the
				// column the iterator would fill.
				if (postingsIterator == null) {
					throw ContractViolationException.mandatoryDataMissing(PostingsContainer.postingsField);
				}

			} catch (ResourceException e) {
				throw wrapException(e);
			}

			// One row per posting; the flag passed to write says whether another posting follows.
			// With two postings: posting one sets index 0 and write(true), posting two sets index
			// 1 and write(false), and the loop ends. An empty iterator still calls write(false)
			// once, with no data set in this call.
			boolean next;
			do {
				next = false;
				final boolean hasContent = postingsIterator.hasNext();

				if (hasContent) {
					final DefaultPostingRQLCapable defaultPostingRQLCapable = postingsIterator.next();
					postingsContainer.setDefaultPostingRQLCapable(defaultPostingRQLCapable);

					if (postingsIterator.hasNext()) {
						next = true;
					}
				}

				tableWriter.write(next);

			} while (next);
		}

		/**
		 * The response's columns are exactly those of PostingsContainer.
		 */
		private static void addFields(List<Field> toFields) {
			PostingsContainer.addFields(toFields);
		}

		private static ResourceException wrapException(ResourceException e) {
			return e;
		}

		public static class PostingsContainer
				implements Response {

			/**
			 * Column that carries each posting's path.
			 */
			private static final DataField<URIPath> postingsField = DataField.valueOf("postings", URIPath.TYPE, true);

			private static final IndexField postingsIndexField = new IndexField("postingsIndex");
			private static final TableField postingsContainerField = new TableField("postingsContainer",
					postingsIndexField, postingsField);

			private final ResponseWriter writer;
			/**
			 * Row counter that increases by one per setDefaultPostingRQLCapable call and is never
			 * reset, so it keeps counting across repeated fillRowData calls on the same response;
			 * three postings get indices 0, 1 and 2.
			 */
			private int index = 0;

			private PostingsContainer(ResponseWriter responseWriter) {
				writer = responseWriter.getTableWriter();
			}

			public void setDefaultPostingRQLCapable(@Nullable DefaultPostingRQLCapable capable) {
				writer.setData(postingsIndexField, Int32.valueOf(index++));
				// A null posting is written as URIPath.NIL rather than as a path.
				writer.setData(postingsField, (capable == null) ? URIPath.NIL : capable.getPath());
			}

			/**
			 * Does nothing; this table's data is set through setDefaultPostingRQLCapable, called
			 * from ExecuteResponse.fillRowData.
			 */
			@Override
			public void fillRowData() {
			}

			/**
			 * Adds the index column before the postings column, which is the column order
			 * ExecuteResponse passes to setColumns.
			 */
			private static void addFields(List<Field> toFields) {
				toFields.add(postingsIndexField);
				toFields.add(postingsField);
			}
		}
	}
}
