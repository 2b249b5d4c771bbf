/*
 * Reads the single-row request that creates an element. The constructor checks the column list and
 * row count, then getters return the name and parent, which have no default, and the optional
 * linked lookups, which fall back to the caller's default and are otherwise loaded from their URI
 * paths.
 */
package com.calnolio.summa.database.model.financial.rql.position._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.AccountDataType;
import com.calnolio.summa.database.model.DebitCredit;
import com.calnolio.summa.database.model.PeriodType;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories.TransactionCategoryRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;

public abstract class _PositionRQLManager {

	/**
	 * Unlike the update request, name and parent take no default, and accountDataType can be given
	 * here.
	 */
	public static class Create implements Request {

		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);

		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
		private static final DataField<URIPath> accountDataTypeField = DataField.valueOf("accountDataType", URIPath.TYPE, false);
		private static final DataField<URIPath> debitCreditField = DataField.valueOf("debitCredit", URIPath.TYPE, false);
		private static final DataField<URIPath> periodTypeField = DataField.valueOf("periodType", URIPath.TYPE, false);
		private static final DataField<URIPath> transactionTypeCategoryField = DataField.valueOf("transactionTypeCategory", URIPath.TYPE, false);

		private final RequestReader reader;

		/**
		 * Validation runs in the constructor, so the getters are usable only once checkColumns and
		 * checkSingleRow have returned.
		 */
		public Create(final RequestReader reader) throws ResourceException {
			this.reader = reader;

			final List<Field> columns = new LinkedList();
			addColumns(columns);
			this.reader.checkColumns(columns.toArray(new Field[columns.size()]));

			this.reader.checkSingleRow();
		}

		/**
		 * The name has no fallback: a null from the reader is turned into a mandatory-data error
		 * naming this column.
		 */
		public NameAndAttributes getNameAndAttributes() throws ResourceException {
			final NameAndAttributes val = this.reader.getData(nameAndAttributesField, null);
			try {
				if (val == null) throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField);
			} catch (ResourceException e) {
				throw asResourceException(e);
			}
			return val;
		}

		/**
		 * The path goes to loadResource exactly as read, with no default or null check in this
		 * method.
		 */
		public RQLHierarchyElement getParent() throws ResourceException {
			return (RQLHierarchyElement) ResourceUtil.loadResource(RQLHierarchyElement.class, this.reader.getData(parentField, null));
		}

		/**
		 * Absent path returns dval untouched; a present one is loaded as an AccountDataType, and
		 * the three getters below work the same way.
		 */
		public AccountDataType getAccountDataType(final AccountDataType dval) throws ResourceException {
			final URIPath path = this.reader.getData(accountDataTypeField, null);
			try {
				if (path == null) return dval;
			} catch (ResourceException e) {
				throw asResourceException(e);
			}
			return (AccountDataType) ResourceUtil.loadResource(AccountDataType.class, path);
		}

		public DebitCredit getDebitCredit(final DebitCredit dval) throws ResourceException {
			final URIPath path = this.reader.getData(debitCreditField, null);
			try {
				if (path == null) return dval;
			} catch (ResourceException e) {
				throw asResourceException(e);
			}
			return (DebitCredit) ResourceUtil.loadResource(DebitCredit.class, path);
		}

		public PeriodType getPeriodType(final PeriodType dval) throws ResourceException {
			final URIPath path = this.reader.getData(periodTypeField, null);
			try {
				if (path == null) return dval;
			} catch (ResourceException e) {
				throw asResourceException(e);
			}
			return (PeriodType) ResourceUtil.loadResource(PeriodType.class, path);
		}

		public TransactionCategoryRQLCapable getTransactionTypeCategory(final TransactionCategoryRQLCapable dval) throws ResourceException {
			final URIPath path = this.reader.getData(transactionTypeCategoryField, null);
			try {
				if (path == null) return dval;
			} catch (ResourceException e) {
				throw asResourceException(e);
			}
			return (TransactionCategoryRQLCapable) ResourceUtil.loadResource(TransactionCategoryRQLCapable.class, path);
		}

		public boolean isReaderContentEmpty() {
			return this.reader.isReaderContentEmpty();
		}

		/**
		 * Column order passed to checkColumns: name and parent first, then the four optional
		 * paths.
		 */
		private static void addColumns(final List<Field> columns) {
			columns.add(nameAndAttributesField);
			columns.add(parentField);
			columns.add(accountDataTypeField);
			columns.add(debitCreditField);
			columns.add(periodTypeField);
			columns.add(transactionTypeCategoryField);
		}

		/**
		 * Returns its argument unchanged; the catch blocks rethrow through it.
		 */
		private static ResourceException asResourceException(final ResourceException e) {
			return e;
		}

	}
}
