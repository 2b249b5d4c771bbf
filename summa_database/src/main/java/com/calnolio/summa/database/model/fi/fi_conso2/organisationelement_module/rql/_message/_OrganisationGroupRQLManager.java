package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency.DisplayCurrencyRQLCapable;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;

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

/**
 * <i>Hidden class</i> of {@link OrganisationGroupRQLManager}.
 */
public abstract class _OrganisationGroupRQLManager {

	//doNotEdit
	/**
	 * Descriptor for the data required for creating an {@link OrganisationGroupRQLCapable} resource.
	 */
	public static class Create implements Request {

		//
		// Referenced fields
		//
		/**
		 * The name and attributes of the Organisation Group to be created.
		 */
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
		/**
		 * Path to the parent hierarchy element of the new Organisation Group.
		 */
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
		/**
		 * Path to the display currency of the created Organisation Group.
		 */
		private static final DataField<URIPath> defaultDisplayCurrencyField = DataField.valueOf("defaultDisplayCurrency", URIPath.TYPE, false);
		/**
		 * Path to the given general ledger.
		 */
		private static final DataField<URIPath> generalLedgerField = DataField.valueOf("generalLedger", URIPath.TYPE, false);

		//
		// Plumbing
		//
		/**
		 * The request reader.
		 */
		private final RequestReader requestReader;

		/**
		 * Creates a new request descriptor with the given request reader.
		 *
		 * @param requestReader the request reader, not {@code null}
		 *
		 * @throws ResourceException if the {@code requestReader} is not rectangular and single-marked
		 */
		public Create(RequestReader requestReader) throws ResourceException {
			this.requestReader = requestReader;

			// The expected columns come only from addFields, so a DataField declared above but not
			// added there is never passed to checkColumns. The column check runs before the
			// single-row check.
			List<Field> itsInputs = new LinkedList<Field>();
			addFields(itsInputs);
			this.requestReader.checkColumns(itsInputs.toArray(new Field[itsInputs.size()]));
			this.requestReader.checkSingleRow();
		}

		//
		// Readers
		//

		/**
		 * Returns the name and attributes of the Organisation Group to be created.
		 *
		 * @return the requested value, not {@code null}
		 *
		 * @throws ResourceException on error
		 */
		public NameAndAttributes getNameAndAttributes() throws ResourceException {
			try {
			// Reading with a null default turns an omitted value into null, which the next line
			// reports as missing mandatory data instead of returning it.
			NameAndAttributes itsValue = requestReader.getData(nameAndAttributesField, null);
			if( itsValue == null ) throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField);
			return itsValue;
			} catch(ResourceException e) { throw passThrough(e); }
		}

		/**
		 * Returns the parent hierarchy element of the new Organisation Group.
		 *
		 * @return the requested value, not {@code null}
		 *
		 * @throws ResourceException on error
		 */
		public RQLHierarchyElement getParent() throws ResourceException {
			// The request carries only a path; the hierarchy element is loaded from it anew on
			// every call, not cached.
			URIPath itsValue = requestReader.getData(parentField, null);
			if( itsValue == null ) throw ContractViolationException.mandatoryDataMissing(parentField);
			return ResourceUtil.loadResource(RQLHierarchyElement.class, itsValue);
		}

		/**
		 * Returns the display currency of the created Organisation Group or {@code notPresentValue} if omitted.
		 *
		 * @param notPresentValue the value to be returned if the data is omitted, maybe {@code null}
		 *
		 * @return the requested value, maybe {@code null}
		 *
		 * @throws ResourceException on error
		 */
		public DisplayCurrencyRQLCapable getDefaultDisplayCurrency(DisplayCurrencyRQLCapable notPresentValue) throws ResourceException {
			// Only a present path is loaded; an omitted one returns notPresentValue without any
			// lookup, and that may be null.
			URIPath itsValue = requestReader.getData(defaultDisplayCurrencyField, null);
			try {
			return (itsValue == null) ?
					notPresentValue : ResourceUtil.loadResource(DisplayCurrencyRQLCapable.class, itsValue);
			} catch(ResourceException e) { throw passThrough(e); }
		}

		/**
		 * Returns the given general ledger or {@code notPresentValue} if omitted.
		 *
		 * @param notPresentValue the value to be returned if the data is omitted, maybe {@code null}
		 *
		 * @return the requested value, maybe {@code null}
		 *
		 * @throws ResourceException on error
		 */
		public FinancialPositionModelRQLCapable getGeneralLedger(FinancialPositionModelRQLCapable notPresentValue) throws ResourceException {
			// Same rule as the display currency: a null path yields notPresentValue and skips
			// loadResource.
			URIPath itsValue = requestReader.getData(generalLedgerField, null);
			try {
			return (itsValue == null) ?
					notPresentValue : ResourceUtil.loadResource(FinancialPositionModelRQLCapable.class, itsValue);
			} catch(ResourceException e) { throw passThrough(e); }
		}

		/**
		 * Returns whether there are no data records at all (neither normal nor backup data).
		 *
		 * @return {@code true} if there are no data records at all; {@code false} otherwise
		 */
		public boolean isReaderContentEmpty() {
			return requestReader.isReaderContentEmpty();
		}

		//
		// Helpers
		//
		/**
		 * Adds the {@code DataField}s to the given {@code List}, which correspond to readers.
		 *
		 * @param list the List, not {@code null}
		 */
		private static void addFields(List<Field> list) {
			// The two mandatory fields come first, then the two optional ones. This list is the
			// full column set the constructor checks, so a new field must be added here as well.
			list.add(nameAndAttributesField);
			list.add(parentField);
			list.add(defaultDisplayCurrencyField);
			list.add(generalLedgerField);
		}

		/**
		 * Used at every {@code return throw} statement in try-catch blocks to indicate that the creation of
		 * {@code ResourceException instances} is deliberate.
		 *
		 * @param resourceException an existing {@code ResourceException} instance
		 *
		 * @return the input {@code ResourceException instance}
		 */
		private static ResourceException passThrough(ResourceException resourceException) {
			// Returns the same instance, so the catch blocks rethrow the original exception
			// unchanged.
			return resourceException;
		}
	}

}
