/*
 * Defines the two messages for an accounting area resource. Read writes a single URI column
 * through a ResponseWriter, and Create checks and reads the five fields of a creation request
 * through a RequestReader. Create runs its column and single-row checks in the constructor, so
 * every getter reads from a request that has already passed both checks. The two scalar getters
 * turn an absent value into a contract violation. The three reference getters pass the URI they
 * read to ResourceUtil.loadResource along with the expected type.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.AccountingAreaRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLCapable;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Int32;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _AccountingAreaRQLManager  {

	public static class Read implements Response {

		// Fields
		private static final DataField<URIPath> uriField = Read.URI_COLUMN;

		// Members
		private final ResponseWriter writer;

		// Construction
		public Read(ResponseWriter writer) {
			this.writer = writer;
			// The column set is declared once, at construction, so the setter below only supplies
			// the value for that one column.
			writer.setColumns(uriField);
		}

		// Write operations
		public void setAccountingAreaRQLCapable(@Nullable AccountingAreaRQLCapable accountingAreaRQLCapable) {
			// A null argument is written as URIPath.NIL rather than being left unset.
			writer.setData(uriField, accountingAreaRQLCapable == null ? URIPath.NIL : accountingAreaRQLCapable.getPath());
		}

		/**
		 * Empty because the single value is set by setAccountingAreaRQLCapable and sent by write;
		 * there are no table rows to fill.
		 */
		public void fillRowData() {}

		public void write() {
			writer.write(true);
		}
	}

	public static class Create implements Request {

		// Fields
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
		private static final DataField<Int32> startOfFiscalYearField = DataField.valueOf("startOfFiscalYear", Int32.TYPE, true);
		private static final DataField<URIPath> defaultTransactionCurrencyField = DataField.valueOf("defaultTransactionCurrency", URIPath.TYPE, true);
		private static final DataField<URIPath> generalLedgerField = DataField.valueOf("generalLedger", URIPath.TYPE, true);
		
		// Members
		private final RequestReader reader;

		// Construction
		public Create(RequestReader reader) throws ResourceException {
			this.reader = reader;

			List<Field> columns = new LinkedList<>();
			addColumns(columns);
			// The expected columns are built in addColumns order and checked against the incoming
			// request, and then checkSingleRow runs. If either check throws, construction fails
			// and no Create is returned.
			this.reader.checkColumns(columns.toArray(new Field[columns.size()]));
			
			this.reader.checkSingleRow();
		}

		// Read operations

		public NameAndAttributes getNameAndAttributes() throws ResourceException {
			final NameAndAttributes result;
			try {
				// Passing null as the default makes an absent value come back as null. The next
				// line turns that null into a mandatory-data-missing violation that names this
				// field.
				result = reader.getData(nameAndAttributesField, null);
				if(result == null) throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField);
			}
			catch(ResourceException exc) {
				throw unwrapResourceException(exc);
			}
			return result;
		}

		public RQLHierarchyElement getParent() throws ResourceException {
			URIPath uri = reader.getData(parentField, null);
			// The URI, read with a null default, is passed directly to loadResource with the
			// RQLHierarchyElement type, and the result is returned as the parent.
			return ResourceUtil.loadResource(RQLHierarchyElement.class, uri);
		}

		public Int32 getStartOfFiscalYear() throws ResourceException {
			final Int32 result;
			try {
				result = reader.getData(startOfFiscalYearField, null);
				// Follows the same rule as getNameAndAttributes: an absent value becomes a
				// contract violation naming startOfFiscalYearField.
				if(result == null) throw ContractViolationException.mandatoryDataMissing(startOfFiscalYearField);
			}
			catch(ResourceException exc) {
				throw unwrapResourceException(exc);
			}
			return result;
		}

		public TransactionCurrencyRQLCapable getDefaultTransactionCurrency() throws ResourceException {
			URIPath uri = reader.getData(defaultTransactionCurrencyField, null);
			return ResourceUtil.loadResource(TransactionCurrencyRQLCapable.class, uri);
		}

		public FinancialPositionModelRQLCapable getGeneralLedger() throws ResourceException {
			URIPath uri = reader.getData(generalLedgerField, null);
			return ResourceUtil.loadResource(FinancialPositionModelRQLCapable.class, uri);
		}

		public boolean isReaderContentEmpty() {
			return reader.isReaderContentEmpty();
		}

		/**
		 * Adds the five request fields in a fixed order; the constructor turns this list into the
		 * array passed to checkColumns.
		 */
		private static void addColumns(List<Field> columns) {
			columns.add(nameAndAttributesField);
			columns.add(parentField);
			columns.add(startOfFiscalYearField);
			columns.add(defaultTransactionCurrencyField);
			columns.add(generalLedgerField);
		}

		// Returns the exception unchanged
		private static ResourceException unwrapResourceException(ResourceException exc) {
			return exc;
		}
	}
}
