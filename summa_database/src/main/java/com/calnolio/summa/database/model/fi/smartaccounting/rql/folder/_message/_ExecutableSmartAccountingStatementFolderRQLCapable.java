package com.calnolio.summa.database.model.fi.smartaccounting.rql.folder._message;

import com.calnolio.sarah.database.model.tree.rql.ExecutionStatus;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.num.Int32;
import ln.base_data.other.Binary;
import ln.base_data.other.Bool;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

/**
 * Bare REST messages for an executable smart accounting statement folder object.
 */
public abstract class _ExecutableSmartAccountingStatementFolderRQLCapable {
	
	// --- nested types ---
	
	/**
	 * A REST GET message object for an executable smart accounting statement folder object.
	 */
	public static class Read implements Response {
	
		private final ResponseWriter responseWriter;
		private final ResponseWriter tableWriter;
		private final ParentContainer parentContainer;
		/**
		 * Not final and not set by the constructor. fillRowData requires setChildrenIterator to
		 * have been called first, otherwise it throws mandatoryDataMissing for the children
		 * column.
		 */
		private Iterator<? extends RQLHierarchyElement> childrenIterator;
		private final ChildrenContainer childrenContainer;
		private final ExecutionStatusContainer executionStatusContainer;

		/**
		 * Creates a new instance and sets the columns of the message on the response writer.
		 * 
		 * @param responseWriter the {@link ResponseWriter} that will be used to send response data.
		 */
		public Read(ResponseWriter responseWriter) {
			this.responseWriter = responseWriter;
			// Child rows are written through the table writer of this response writer. The plain
			// setters write the single-row columns on responseWriter itself.
			this.tableWriter = this.responseWriter.getTableWriter();

			// The containers only keep the writer and write nothing until their setters are
			// called, so building them before the columns are registered is fine.
			this.parentContainer = new ParentContainer(this.responseWriter);
			this.childrenContainer = new ChildrenContainer(this.responseWriter);
			this.executionStatusContainer = new ExecutionStatusContainer(this.responseWriter);

			// The column order comes from addColumns and follows the write order listed on
			// fillRowData.
			List<Field> columns = new LinkedList<Field>();
			addColumns(columns);
			this.responseWriter.setColumns(columns.toArray(new Field[columns.size()]));
		}		
		
		/**
		 * @param name the response data of the column {@code name}.
		 */
		public void setName(Name name) {
			this.responseWriter.setData(nameField, name);
		}
		
		/**
		 * @param rqlHierarchyElement the rql hierarchy element containing the response data of the special column {@code parent}.
		 */
		public final void setParent(RQLHierarchyElement rqlHierarchyElement) {
			this.parentContainer.setRQLHierarchyElement(rqlHierarchyElement);
		}
		
		/**
		 * @param level the response data of the column {@code level}.
		 */
		public void setLevel(Int32 level) {
			this.responseWriter.setData(levelField, level);
		}

		/**
		 * @param i the response data of the column {@code level}.
		 */
		public void setLevel(int i) {
			// This overload boxes the int and writes the same column as setLevel(Int32).
			this.responseWriter.setData(levelField, Int32.valueOf(i));
		}
		
		/**
		 * @param symbol the response data of the column {@code icon}.
		 */
		public void setIcon(Symbol symbol) {
			this.responseWriter.setData(iconField, symbol);
		}
		
		/**
		 * @param rf the response data of the column {@code rowFormat}.
		 */
		public void setRowFormat(RowFormat rf) {
			this.responseWriter.setData(rowFormatField, rf);
		}
		
		/**
		 * @param description the response data of the column {@code description}.
		 */
		public void setDescription(Binary description) {
			this.responseWriter.setData(descriptionField, description);
		}
		
		/**
		 * @param iterator an iterator over rql hierarchy elements containing the response data of the special column {@code children}.
		 */
		public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> iterator) {
			this.childrenIterator = iterator;
		}		
		
		/**
		 * @param anyName the response data of the column {@code anyName}.
		 */
		public void setAnyName(AnyName anyName) {
			this.responseWriter.setData(anyNameField, anyName);
		}
		
		/**
		 * @param executionStatus the execution status containing the response data of the special column {@code executionStatus}.
		 */
		public final void setExecutionStatus(ExecutionStatus executionStatus) {
			this.executionStatusContainer.setExecutionStatus(executionStatus);
		}
		
		/**
		 * @param continueIfFailure the response data of the column {@code continueIfFailure}.
		 */
		public void setContinueIfFailure(Bool continueIfFailure) {
			this.responseWriter.setData(continueIfFailureField, continueIfFailure);
		}

		/**
		 * @param b the response data of the column {@code continueIfFailure}.
		 */
		public void setContinueIfFailure(boolean b) {
			this.responseWriter.setData(continueIfFailureField, Bool.valueOf(b));
		}
		
		/**
		 * Write and fill row order: <ol>
		 * <li>write({@code name})
		 * <li>write({@code parent})
		 * <li>write({@code level})
		 * <li>write({@code icon})
		 * <li>write({@code rowFormat})
		 * <li>write({@code description})
		 * <li>iterate({@code children}) to process multiple rows
		 * <li>write({@code anyName})
		 * <li>write({@code executionStatus})
		 * <li>write({@code continueIfFailure})</ol>
		 */
		@Override
		public void fillRowData() throws ResourceException {
			// An empty children iterator is allowed, but a null one is not.
			if (childrenIterator == null)
				throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
			boolean ok;
			// Writes one table row per child, passing true while more children follow and false
			// for the last one. For three children this writes true, true, false. An empty
			// iterator still writes exactly one row, with false and no child data set.
			do {
				ok = false;
				if (childrenIterator.hasNext()) {
					RQLHierarchyElement rqlHierarchyElement = childrenIterator.next();
					// This also advances the children index, so rows get 0, 1, 2 and so on in
					// iteration order.
					childrenContainer.setRQLHierarchyElement(rqlHierarchyElement);
					ok = childrenIterator.hasNext();
				}
				tableWriter.write(ok);
			} while (ok);
		}	
		
		/**
		 * Eleven columns in this order: name, parent, level, icon, rowFormat, description,
		 * childrenIndex, children, anyName, executionStatus, continueIfFailure. Reordering them
		 * changes the column order sent to the response writer.
		 */
		private static void addColumns(List<Field> columns) {
			columns.add(nameField);
			ParentContainer.addColumns(columns);
			columns.add(levelField);
			columns.add(iconField);
			columns.add(rowFormatField);
			columns.add(descriptionField);
			ChildrenContainer.addColumns(columns);
			columns.add(anyNameField);
			ExecutionStatusContainer.addColumns(columns);
			columns.add(continueIfFailureField);
		}
		
		private static ResourceException passThrough(ResourceException e) {
			return e;
		}
		
		// represents the column name
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
		
		// represents the column level
		private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
		
		// represents the column icon
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
		
		// represents the column rowFormat
		private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
		
		// represents the column description
		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);
		
		// represents the column anyName
		private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
		
		// represents the column continueIfFailure
		private static final DataField<Bool> continueIfFailureField = DataField.valueOf("continueIfFailure", Bool.TYPE, true);

		// --- inner classes ---
		
		/**
		 * This class represents the response data of the special column {@code parent}.
		 */
		public static class ParentContainer implements Response {
			
			private final ResponseWriter responseWriter;

			/**
			 * Internal constructor.
			 * @param responseWriter The response writer of the single row container.
			 */
			private ParentContainer(ResponseWriter responseWriter) {
				this.responseWriter = responseWriter;
			}
			
			/**
			 * @param rqlHierarchyElement If not null, the rql hierarchy element's {@link URIPath} object is set as the column's data.
			 * Otherwise, the special column will be set to the empty path.
			 */
			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlHierarchyElement) {
				// A null element writes URIPath.NIL, so the column is never left unset by this
				// call.
				this.responseWriter.setData(parentField, (rqlHierarchyElement == null) ? URIPath.NIL : rqlHierarchyElement.getPath());
			}
		
			/**
			 * Does nothing.
			 */
			@Override
			public void fillRowData() {
			}

		    private static void addColumns(List<Field> columns) {
		        columns.add(parentField);
		    }
		    
			// represents the special column parent
			private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

		}
		
		/**
		 * This class represents the response data of the special column {@code children}.
		 */
		public static class ChildrenContainer implements Response {

			private final ResponseWriter responseWriter;
			/**
			 * Counts from 0 for each container, and so for each Read. It is never reset, so every
			 * call to setRQLHierarchyElement takes the next index.
			 */
			private int rowIndex = 0;

			/**
			 * Internal constructor.
			 * @param responseWriter The response writer of the multiple row container.
			 */
			private ChildrenContainer(ResponseWriter responseWriter) {
				// Unlike the other two containers, this one keeps the table writer, because child
				// values go into the multi-row table rather than the single row.
				this.responseWriter = responseWriter.getTableWriter();
			}

			/**
			 * @param rqlHierarchyElement If not null, the rql hierarchy element's {@link URIPath} object is set as the column's data.
			 * Otherwise, the special column will be set to the empty path.
			 */
			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlHierarchyElement) {
				// The index is written before the path. The current value is used and then
				// incremented, so the first child gets 0.
				this.responseWriter.setData(childrenIndexField, Int32.valueOf(rowIndex++));
				this.responseWriter.setData(childrenField, (rqlHierarchyElement == null) ? URIPath.NIL : rqlHierarchyElement.getPath());
			}

			/**
			 * Does nothing.
			 */
			@Override
			public void fillRowData() {
			}

		    private static void addColumns(List<Field> columns) {
		        // The index column comes before the children column.
		        columns.add(childrenIndexField);
		        columns.add(childrenField);
		    }

			// represents the special column children
			private static final DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);

			// represents the special column children index
			private static final IndexField childrenIndexField = new IndexField("childrenIndex");

			// represents the special column children table
			private static final TableField childrenTableField = new TableField("childrenContainer", ChildrenContainer.childrenIndexField, new Field[] { ChildrenContainer.childrenField });
		}

		/**
		 * This class represents the response data of the special column {@code executionStatus}.
		 */
		public static class ExecutionStatusContainer implements Response {
		
			private final ResponseWriter responseWriter;

			/**
			 * Internal constructor.
			 * @param responseWriter The response writer of the single row container.
			 */
			private ExecutionStatusContainer(ResponseWriter responseWriter) {
				this.responseWriter = responseWriter;
			}
		
			/**
			 * @param executionStatus If not null, the execution status' {@link URIPath} object is set as the column's data.
			 * Otherwise, the special column will be set to the empty path.
			 */
			public void setExecutionStatus(@Nullable ExecutionStatus executionStatus) {
				// Null writes URIPath.NIL. Otherwise the status is written by its path.
				this.responseWriter.setData(executionStatusField, (executionStatus == null) ? URIPath.NIL : executionStatus.getPath());
			}
		
			/**
			 * Does nothing.
			 */
			@Override
			public void fillRowData() {
			}

		    private static void addColumns(List<Field> columns) {
		        columns.add(executionStatusField);
		    }
		    
			// represents the special column executionStatus
			private static final DataField<URIPath> executionStatusField = DataField.valueOf("executionStatus", URIPath.TYPE, true);
		}
	}

	/**
	 * A REST PUT message object for an executable smart accounting statement folder object.
	 */
	public static class Update implements Request {

		private final RequestReader requestReader;

		/**
		 * Creates a new instance.
		 * 
		 * @param requestReader the RequestReader that will be used to read request data.
		 * @throws ResourceException if the columns of requestReader are not compatible to the columns of this message.
		 */
		public Update(RequestReader requestReader) throws ResourceException {
			this.requestReader = requestReader;
			
			// check encoded columns
			List<Field> columns = new LinkedList<Field>();
			addColumns(columns);
			this.requestReader.checkColumns(columns.toArray(new Field[columns.size()]));
			
			// check single row
			this.requestReader.checkSingleRow();
		}		

		/**
		 * @param name the value to return if the column is missing or empty.
		 * @return the request data, or {@code name} if the column is missing or empty.
		 */
		public Name getName(Name name) throws ResourceException {
			return this.requestReader.getData(nameField, name);
		}
		
		/**
		 * @param parent the value to return if the column is missing or empty.
		 * @return the request data loaded from the special boundary field {@code parent} or {@code parent} if the column is missing or empty.
		 */
		public RQLHierarchyElement getParent(RQLHierarchyElement parent) throws ResourceException {
			// Reads with a null default so that an absent column can be told apart from a present
			// path. Only a present path is loaded as a resource; otherwise the caller's fallback
			// is returned unloaded.
			URIPath path = this.requestReader.getData(parentField, null);
			if (path == null)
				return parent;
			return ResourceUtil.loadResource(RQLHierarchyElement.class, path);
		}
		
		/**
		 * @param symbol the value to return if the column is missing or empty.
		 * @return the request data, or {@code symbol} if the column is missing or empty.
		 */
		public Symbol getIcon(Symbol symbol) throws ResourceException {
			return this.requestReader.getData(iconField, symbol);
		}
		
		/**
		 * @param description the value to return if the column is missing.
		 * @return the request data, or {@code description} if the column is missing.
		 */
		public Binary getDescription(Binary description) throws ResourceException {
			return this.requestReader.getData(descriptionField, description);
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
	        columns.add(iconField);
	        columns.add(descriptionField);
	        columns.add(continueIfFailureField);
	    }
	    
		private static ResourceException passThrough(ResourceException e) {
			return e;
		}

		// represents the column name
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, false);
		
		// represents the column parent
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
		
		// represents the column icon
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);
		
		// represents the column description
		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);
		
		// represents the column continueIfFailure
		private static final DataField<Bool> continueIfFailureField = DataField.valueOf("continueIfFailure", Bool.TYPE, false);
	}
}
