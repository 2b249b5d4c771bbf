/*
 * Reads a request to create a user folder. The expected columns are name, parent path and icon,
 * and the request must contain exactly one row. The constructor checks the incoming columns
 * against the list from addColumns and then insists on a single row. A badly shaped request
 * therefore fails on construction, before any getter runs. The getters then read from that row and
 * convert the parent path into a loaded hierarchy element.
 */
package com.calnolio.summa.database.model.user._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;

public abstract class _UserFolderRQLManager {

	//
	// Create
	//
		
	public static class Create implements Request {
		
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);
		private final RequestReader reader;
		
		public Create(RequestReader reader) throws ResourceException {
			this.reader = reader;
			List<Field> columns = new LinkedList<>();
			addColumns(columns);
			reader.checkColumns(columns.toArray(new Field[columns.size()]));
			reader.checkSingleRow();
		}

		public Name getName() throws ResourceException {
			// The read uses a null default so that a missing name is reported as a contract
			// violation instead of being returned as null.
			Name name = reader.getData(nameField, null);
			if (name == null) {
				throw ContractViolationException.mandatoryDataMissing(nameField);
			}
			return name;
		}
		
		public RQLHierarchyElement getParent() throws ResourceException {
			// Unlike getName, this getter makes no null check of its own. The path, possibly null,
			// goes straight to ResourceUtil.loadResource, which resolves it to the parent element.
			URIPath parentPath = reader.getData(parentField, null);
			return ResourceUtil.loadResource(RQLHierarchyElement.class, parentPath);
		}
		
		public Symbol getIcon(Symbol defaultVal) throws ResourceException {
			// The caller's default is returned when the row has no icon value.
			return reader.getData(iconField, defaultVal);
		}
		
		public boolean isReaderContentEmpty() {
			return reader.isReaderContentEmpty();
		}
		
		private static void addColumns(List<Field> columns) {
			columns.add(nameField);
			columns.add(parentField);
			columns.add(iconField);
		}
	}
}
