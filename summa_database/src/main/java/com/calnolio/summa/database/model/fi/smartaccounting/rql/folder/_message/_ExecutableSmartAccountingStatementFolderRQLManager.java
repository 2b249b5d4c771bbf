package com.calnolio.summa.database.model.fi.smartaccounting.rql.folder._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.other.Bool;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;

/**
 * Bare REST messages for a resource manager of an executable smart accounting statement folder object.
 */
public abstract class _ExecutableSmartAccountingStatementFolderRQLManager {

	// --- nested types ---
	
	/**
	 * A REST CREATE message object for an executable smart accounting statement folder object.
	 */
	public static class Create implements Request {

		private final RequestReader requestReader;
		
		/**
		 * Creates a new instance.
		 * 
		 * @param requestReader the RequestReader that will be used to read request data.
		 * @throws ResourceException if the columns of requestReader are not compatible to the columns of this message.
		 */
		public Create(RequestReader requestReader) throws ResourceException {
			this.requestReader = requestReader;
			
			// check encoded columns
			List<Field> columns = new LinkedList<Field>();
			// Create accepts only name, parent and continueIfFailure.
			addColumns(columns);
			this.requestReader.checkColumns(columns.toArray(new Field[columns.size()]));
			
			// check single row
			this.requestReader.checkSingleRow();
		}
		
		/**
		 * @return the mandatory request data of the column key {@code name}.
		 */
		public Name getName() throws ResourceException {
			// The null default makes a missing name detectable. The name is mandatory, so its
			// absence raises mandatoryDataMissing instead of returning null.
			Name name = this.requestReader.getData(nameField, null);
			if (name == null)
				throw ContractViolationException.mandatoryDataMissing(nameField);
			return name;
		}

		/**
		 * @return the request data loaded from the special boundary field {@code parent}.
		 */
		public RQLHierarchyElement getParent() throws ResourceException {
			// Unlike Update.getParent, there is no fallback here. The path read, which is null
			// when the column is absent, is handed straight to loadResource.
			URIPath resource = this.requestReader.getData(parentField, null);
			return ResourceUtil.loadResource(RQLHierarchyElement.class, resource);
		}
		
		/**
		 * @param continueIfFailure the value to return if the column is missing or empty.
		 * @return the request data, or {@code continueIfFailure} if the column is missing or empty.
		 */
		public Bool getContinueIfFailure(Bool continueIfFailure) throws ResourceException {
			return this.requestReader.getData(continueIfFailureField, continueIfFailure);
		}
		
		/**
		 * @param continueIfFailure the value to return if the column is missing or empty.
		 * @return the request data, or {@code continueIfFailure} if the column is missing or empty.
		 */
		public boolean isContinueIfFailure(boolean continueIfFailure) throws ResourceException {
			// The primitive default is boxed so that it can serve as the fallback, and the result
			// is unboxed afterwards.
			return this.requestReader.getData(continueIfFailureField, Bool.valueOf(continueIfFailure)).booleanValue();
		}

		/**
		 * @return true if the reader content is empty.
		 */
		public boolean isReaderContentEmpty() {
			return this.requestReader.isReaderContentEmpty();
		}
		
	    private static void addColumns(List<Field> columns) {
	        columns.add(nameField);
	        columns.add(parentField);
	        columns.add(continueIfFailureField);
	    }
	    
		private static ResourceException passThrough(ResourceException e) {
			return e;
		}

		// represents the column key name
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
		
		// represents the column resource parent
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
		
		// represents the column continueIfFailure
		private static final DataField<Bool> continueIfFailureField = DataField.valueOf("continueIfFailure", Bool.TYPE, false);		
	}
}
