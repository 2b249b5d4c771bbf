package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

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
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;

/**
 * Messages for creating the resource. Create reads a single-row request in which nameAndAttributes
 * and parent are declared with true and isSubTotal with false.
 */
public abstract class _OrganisationSubTotalRQLManager {

	public static class Create implements Request {

		private static final DataField<NameAndAttributes> nameAndAttributesField =
			DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);

		private static final DataField<URIPath> parentField =
			DataField.valueOf("parent", URIPath.TYPE, true);

		private static final DataField<Bool> isSubTotalField =
			DataField.valueOf("isSubTotal", Bool.TYPE, false);

		private final RequestReader requestReader;

		/**
		 * The column check and the single-row check both run at construction, before any getter.
		 * If either throws, no Create exists.
		 */
		public Create(RequestReader requestReader) throws ResourceException {
			this.requestReader = requestReader;
			final List<Field> fieldList = new LinkedList<Field>();
			addCreateColumns(fieldList);
			this.requestReader.checkColumns(fieldList.toArray(new Field[fieldList.size()]));
			this.requestReader.checkSingleRow();
		}

		/**
		 * Returns the value for the 'nameAndAttributes' column.
		 * @return The value for the 'nameAndAttributes' column.
		 */
		public NameAndAttributes getNameAndAttributes() throws ResourceException {
			// No default is accepted here. The value is read with a null default, and an absent
			// value throws mandatoryDataMissing naming this column.
			NameAndAttributes nameAndAttributes = this.requestReader.getData(nameAndAttributesField, null);
			try {
				if (nameAndAttributes == null) {
					throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField);
				}
				return nameAndAttributes;
			} catch (ResourceException e) {
				// asResourceException returns its argument, so the exception leaves unchanged.
				throw asResourceException(e);
			}
		}

		/**
		 * Returns the value for the 'parent' column.
		 * @return The value for the 'parent' column.
		 */
		public RQLHierarchyElement getParent() throws ResourceException {
			// No default is taken. An absent path throws mandatoryDataMissing naming this column;
			// otherwise the path read here goes to loadResource as it is.
			URIPath path = this.requestReader.getData(parentField, null);
			if (path == null) {
				throw ContractViolationException.mandatoryDataMissing(parentField);
			}
			return ResourceUtil.loadResource(RQLHierarchyElement.class, path);
		}

		/**
		 * Returns the value for the 'isSubTotal' column.
		 * @param defaultIsSubTotal the default to use, if no value was provided.
		 * @return The value for the 'isSubTotal' column or the specified default, if no value was provided.
		 */
		public Bool getIsSubTotal(Bool defaultIsSubTotal) throws ResourceException {
			return this.requestReader.getData(isSubTotalField, defaultIsSubTotal);
		}

		/**
		 * Returns the value for the 'isSubTotal' column.
		 * @param defaultIsSubTotal the default to use, if no value was provided.
		 * @return The value for the 'isSubTotal' column or the specified default, if no value was provided.
		 */
		public boolean isisSubTotal(boolean defaultIsSubTotal) throws ResourceException {
			return this.requestReader.getData(isSubTotalField, Bool.valueOf(defaultIsSubTotal)).booleanValue();
		}

		public boolean isReaderContentEmpty() {
			return this.requestReader.isReaderContentEmpty();
		}

		/**
		 * Creates the columns of the Create request.
		 * Each column will be added to the fieldList.
		 * @param fieldList the list for the columns.
		 */
		private static void addCreateColumns(List<Field> fieldList) {
			// Request column order is nameAndAttributes, parent, isSubTotal.
			fieldList.add(Create.nameAndAttributesField);
			fieldList.add(Create.parentField);
			fieldList.add(Create.isSubTotalField);
		}

		private static ResourceException asResourceException(ResourceException exception) {
			return exception;
		}

	}

}
