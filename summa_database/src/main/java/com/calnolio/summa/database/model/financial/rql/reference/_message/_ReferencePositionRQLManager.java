/*
 * Reads a request to create a reference position. The nested Create class wraps a RequestReader
 * and, on construction, checks the request's columns against the declared fields and requires a
 * single row. It then offers typed getters. Scalar fields come straight from the main reader with
 * a default the caller supplies, and URI fields are turned into loaded resources. The
 * individualTransactionTypes table is read through a separate sub-reader, and its rows are loaded
 * one by one while iterating.
 */
package com.calnolio.summa.database.model.financial.rql.reference._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.RQLFinancialPositionModelElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.NameAndAttributes;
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
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

public abstract class _ReferencePositionRQLManager {

	public static class Create implements Request {

		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);

		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

		private static final DataField<URIPath> accountReferenceSourceField = DataField.valueOf("accountReferenceSource", URIPath.TYPE, true);

		private static final DataField<Bool> isDirectReferenceField = DataField.valueOf("isDirectReference", Bool.TYPE, false);

		private static final DataField<URIPath> individualTransactionTypesField = DataField.valueOf("individualTransactionTypes", URIPath.TYPE, false);
		private static final IndexField individualTransactionTypesIndexField = new IndexField("individualTransactionTypesIndex", false);
		/**
		 * The transaction types arrive as a table: each row holds one URIPath in
		 * individualTransactionTypesField, keyed by this index column. Only the table field itself
		 * is passed to checkColumns.
		 */
		private static final TableField individualTransactionTypesTableField = new TableField("individualTransactionTypes",
				individualTransactionTypesIndexField, new Field[] { individualTransactionTypesField });

		private static final DataField<Bool> invertSignField = DataField.valueOf("invertSign", Bool.TYPE, false);

		private final RequestReader reader;

		private final RequestReader individualTransactionTypesReader;

		public Create(RequestReader reader) throws ResourceException {
			this.reader = reader;

			final List<calnolio.plaf.jre.service.res.messaging.Field> fields = new LinkedList<calnolio.plaf.jre.service.res.messaging.Field>();
			addFieldsTo(fields);
			// The columns are checked against the full field list first; only then is the
			// sub-reader for the table taken and the single-row check made.
			this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
			this.individualTransactionTypesReader = reader.getReader(individualTransactionTypesTableField);
			this.reader.checkSingleRow();
		}

		public NameAndAttributes getNameAndAttributes() throws ResourceException {
			// A null default means an absent value comes back as null, which the next lines turn
			// into a contract violation.
			final NameAndAttributes data = reader.getData(nameAndAttributesField, null);
			try {
				if (data == null) {
					throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField);
				}
				return data;
			} catch (ResourceException resourceException) {
				// The caught ResourceException is returned unchanged by
				// passThroughResourceException and rethrown, so the caller sees the mandatory-data
				// error as it is.
				throw passThroughResourceException(resourceException);
			}
		}

		public RQLHierarchyElement getParent() throws ResourceException {
			final URIPath data = reader.getData(parentField, null);
			return ResourceUtil.loadResource(RQLHierarchyElement.class, data);
		}

		public RQLFinancialPositionModelElement getAccountReferenceSource() throws ResourceException {
			final URIPath data = reader.getData(accountReferenceSourceField, null);
			return ResourceUtil.loadResource(RQLFinancialPositionModelElement.class, data);
		}

		public Bool getIsDirectReference(Bool defaultValue) throws ResourceException {
			return reader.getData(isDirectReferenceField, defaultValue);
		}

		/**
		 * Wraps the primitive default in a Bool for the reader and unwraps the result. For
		 * example, a default of false with no value in the request yields false.
		 */
		public boolean isisDirectReference(boolean defaultValue) throws ResourceException {
			return reader.getData(isDirectReferenceField, Bool.valueOf(defaultValue)).booleanValue();
		}

		@Nullable
		public Iterator<PostingTransactionTypeRQLCapable> getIndividualTransactionTypesIteratorOrNull() throws ResourceException {
			final Iterator<URIPath> urlIterator = individualTransactionTypesReader.getDataIterator(individualTransactionTypesField);
			// Null when the sub-reader gives no iterator for the column, so callers must check
			// before iterating.
			if (urlIterator == null) {
				return null;
			}
			return new Iterator<PostingTransactionTypeRQLCapable>() {

				@Override
				public boolean hasNext() {
					return urlIterator.hasNext();
				}

				@Override
				public PostingTransactionTypeRQLCapable next() {
					// Each path is loaded as a resource only when next is called, so load costs
					// and failures show up during iteration and not when the iterator is created.
					final URIPath path = urlIterator.next();
					try {
						return ResourceUtil.loadResource(PostingTransactionTypeRQLCapable.class, path);
					} catch (ResourceException e) {
						// Iterator.next cannot declare ResourceException, so a failed load is
						// wrapped in an unchecked IllegalStateException.
						throw new IllegalStateException(e);
					}
				}

			};
		}

		public Bool getInvertSign(Bool defaultValue) throws ResourceException {
			return reader.getData(invertSignField, defaultValue);
		}

		public boolean isinvertSign(boolean defaultValue) throws ResourceException {
			return reader.getData(invertSignField, Bool.valueOf(defaultValue)).booleanValue();
		}

		public boolean isReaderContentEmpty() {
			return reader.isReaderContentEmpty();
		}

		/**
		 * Must name every column the getters read. The table is added as a whole, not its inner
		 * data field.
		 */
		private static void addFieldsTo(final List<calnolio.plaf.jre.service.res.messaging.Field> fields) {
			fields.add(nameAndAttributesField);
			fields.add(parentField);
			fields.add(accountReferenceSourceField);
			fields.add(isDirectReferenceField);
			fields.add(individualTransactionTypesTableField);
			fields.add(invertSignField);
		}

		private static ResourceException passThroughResourceException(final ResourceException e) {
			return e;
		}

	}

}
