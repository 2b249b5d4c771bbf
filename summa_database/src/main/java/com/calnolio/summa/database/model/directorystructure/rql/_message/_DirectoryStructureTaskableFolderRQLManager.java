/*
 * Parses the create request for a new folder. The constructor checks that the request has exactly
 * the name and parent columns and a single row, so malformed input fails before any getter runs.
 * getName insists on a name; getParent resolves the parent path into a loaded hierarchy element.
 */
package com.calnolio.summa.database.model.directorystructure.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;

public abstract class _DirectoryStructureTaskableFolderRQLManager {
	public static class Create implements Request {

		/**
		 * The same field instances serve in addColumns and in the getters, so column names and
		 * types match.
		 */
		private final static DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
		private final static DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

		private final RequestReader reader;

		public Create(RequestReader request) throws ResourceException {
			this.reader = request;
			List<Field> columns = new ArrayList();
			addColumns(columns);
			this.reader.checkColumns(columns.toArray(new Field[columns.size()]));
			this.reader.checkSingleRow();
		}

		public Name getName() throws ResourceException {
			// A missing name reads as null and is reported as a contract violation on the name
			// field.
			Name value = reader.getData(nameField, null);
			if (value == null) {
				throw ContractViolationException.mandatoryDataMissing(nameField);
			}
			return value;
		}

		public RQLHierarchyElement getParent() throws ResourceException {
			URIPath value = reader.getData(parentField, null);
			// The path is turned into the parent resource through ResourceUtil.loadResource.
			return ResourceUtil.loadResource(RQLHierarchyElement.class, value);
		}

		public boolean isReaderContentEmpty() {
			return this.reader.isReaderContentEmpty();
		}

		/**
		 * Column order expected from the client: name, then parent.
		 */
		private static void addColumns(List<Field> columns) {
			columns.add(nameField);
			columns.add(parentField);
		}

	}
}
