/*
 * Request message for creating a journal folder. The constructor checks the reader against the
 * name and parent columns and requires a single row. getName and getParent read those fields and
 * throw ContractViolationException when one is absent.
 */
package com.calnolio.summa.database.model.businessevent.report.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.LinkedList;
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

public abstract class _PostingDirectoryFoldersRQLManager {

	public static class Create implements Request {

		private final RequestReader reader;

		public Create(RequestReader reader) throws ResourceException {
			this.reader = reader;
			List<Field> dataFields = new LinkedList<Field>();
			addFields(dataFields);
			this.reader.checkColumns(dataFields.toArray(new Field[dataFields.size()]));
			// Checked at construction, so a request with the wrong columns or more than one row
			// fails before any getter runs.
			this.reader.checkSingleRow();
		}

		/**
		 * @throws calnolio.plaf.jre.service.res.messaging.ContractViolationException if the field is missing
		 *
		 * @return mandatory field
		 */
		public Name getName() throws ResourceException {
			// A null default makes a missing field detectable here rather than later.
			Name data = reader.getData(nameField, null);
			if (data == null) {
				throw ContractViolationException.mandatoryDataMissing(nameField);
			}
			else {
				return data;
			}
		}

		/**
		 * @return mandatory field
		 */
		public RQLHierarchyElement getParent() throws ResourceException {
			URIPath data = reader.getData(parentField, null);
			if (data == null) {
				throw ContractViolationException.mandatoryDataMissing(parentField);
			}
			// The parent is loaded as a general RQLHierarchyElement. Callers must check its
			// concrete type, as PostingDirectoryFoldersRQLManager.create does.
			return ResourceUtil.loadResource(RQLHierarchyElement.class, data);
		}

		public boolean isReaderContentEmpty() {
			return reader.isReaderContentEmpty();
		}

		private static void addFields(List<Field> dataFields) {
			// These fields are the columns checkColumns compares against in the constructor.
			dataFields.add(nameField);
			dataFields.add(parentField);
		}

		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);

		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

	}
}
