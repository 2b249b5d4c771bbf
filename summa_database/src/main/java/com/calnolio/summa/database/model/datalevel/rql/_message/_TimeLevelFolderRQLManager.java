/*
 * Defines the create request for a time-level folder. The constructor checks the request's columns
 * against nameAndAttributes and parent and requires a single row. The getters then read those two
 * values. Unlike the update request, neither getter accepts a caller default.
 */
package com.calnolio.summa.database.model.datalevel.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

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

public abstract class _TimeLevelFolderRQLManager {

	public static class Create implements Request {

		/**
		 * These two descriptors are the whole column list that addColumns passes to checkColumns.
		 */
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

		private final RequestReader reader;

		public Create(RequestReader reader) throws ResourceException {
			this.reader = reader;

			final List<Field> fields = new LinkedList<Field>();
			addColumns(fields);
			// Both checks run during construction, so a Create that exists has already passed
			// them.
			this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
			this.reader.checkSingleRow();
		}

		/** The mandatory value; @throws ResourceException if it is missing. */
		public NameAndAttributes getNameAndAttributes() throws ResourceException {
			// The null default lets a missing value be detected and turned into a
			// mandatory-data-missing ContractViolationException naming this field.
			NameAndAttributes result = reader.getData(nameAndAttributesField, null);
			if (result == null) throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField);
			return result;
		}

		/** Loads the parent resource from the given path. */
		public RQLHierarchyElement getParent() throws ResourceException {
			// The path is resolved to an RQLHierarchyElement through ResourceUtil.loadResource;
			// any ResourceException from reading or loading propagates to the caller.
			URIPath uriPath = reader.getData(parentField, null);
			return ResourceUtil.loadResource(RQLHierarchyElement.class, uriPath);
		}

		/** {@link Request#isReaderContentEmpty()} */
		@Override
		public boolean isReaderContentEmpty() {
			return reader.isReaderContentEmpty();
		}

		/** All data fields for this data type. */
		private static void addColumns(List<Field> list) {
			list.add(nameAndAttributesField);
			list.add(parentField);
		}

		private static ResourceException toResourceException(ResourceException e) {
			return e;
		}

	}

}
