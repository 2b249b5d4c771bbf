package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.RQLOrganisationReferenceSource;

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
 * <i>Hidden class</i> of {@link OrganisationReferenceRQLManager}.
 */
public abstract class _OrganisationReferenceRQLManager {

	//doNotEdit
	/**
	 * Descriptor for the data required for creating an {@link OrganisationReferenceRQLCapable} resource.
	 */
	public static class Create implements Request {

		//
		// Referenced fields
		//
		/**
		 * The name and attributes of the Organisation Reference to be created.
		 */
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
		/**
		 * Path to the parent hierarchy element of the new Organisation Reference.
		 */
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
		/**
		 * Path to the reference source of the created Organisation Reference.
		 */
		private static final DataField<URIPath> referenceSourceField = DataField.valueOf("referenceSource", URIPath.TYPE, true);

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

			// The expected columns come only from addFields, and all three fields there are
			// mandatory. The column check runs before the single-row check.
			List<Field> itsInputs = new LinkedList<Field>();
			addFields(itsInputs);
			this.requestReader.checkColumns(itsInputs.toArray(new Field[itsInputs.size()]));
			this.requestReader.checkSingleRow();
		}

		//
		// Readers
		//

		/**
		 * Returns the name and attributes of the Organisation Reference to be created.
		 *
		 * @return the requested value, not {@code null}
		 *
		 * @throws ResourceException on error
		 */
		public NameAndAttributes getNameAndAttributes() throws ResourceException {
			try {
			// A null default makes an omitted value null, which the next line rejects as missing
			// mandatory data.
			NameAndAttributes itsValue = requestReader.getData(nameAndAttributesField, null);
			if( itsValue == null ) throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField);
			return itsValue;
			} catch(ResourceException e) { throw passThrough(e); }
		}

		/**
		 * Returns the parent hierarchy element of the new Organisation Reference.
		 *
		 * @return the requested value, not {@code null}
		 *
		 * @throws ResourceException on error
		 */
		public RQLHierarchyElement getParent() throws ResourceException {
			// The parent is loaded from its path on every call; the result is not cached.
			URIPath itsValue = requestReader.getData(parentField, null);
			return ResourceUtil.loadResource(RQLHierarchyElement.class, itsValue);
		}

		/**
		 * Returns the reference source of the created Organisation Reference.
		 *
		 * @return the requested value, not {@code null}
		 *
		 * @throws ResourceException on error
		 */
		public RQLOrganisationReferenceSource getReferenceSource() throws ResourceException {
			// Like the parent, the reference source is loaded from its path on each call, as an
			// RQLOrganisationReferenceSource.
			URIPath itsValue = requestReader.getData(referenceSourceField, null);
			return ResourceUtil.loadResource(RQLOrganisationReferenceSource.class, itsValue);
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
			// The full column set the constructor checks; a field declared above but missing here
			// is never checked.
			list.add(nameAndAttributesField);
			list.add(parentField);
			list.add(referenceSourceField);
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
