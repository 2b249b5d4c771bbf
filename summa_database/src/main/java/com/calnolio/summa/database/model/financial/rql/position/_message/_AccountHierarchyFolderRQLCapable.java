/*
 * Holds the response and request messages for an account hierarchy folder. Read fills one response
 * row through a shared ResponseWriter. Its constructor declares the columns, its setters put
 * single values, and three containers turn references into URI paths, with URIPath.NIL standing
 * for null. fillRowData then streams the children as table rows through the writer's table writer.
 * Update checks a single-row request against three fields and returns caller defaults for any
 * field that is absent. It resolves a parent path to a loaded hierarchy element.
 */
package com.calnolio.summa.database.model.financial.rql.position._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Int32;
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
 * generated
 */
public abstract class _AccountHierarchyFolderRQLCapable {

	/**
	 * generated
	 */
	public static class Read implements Response  {
		/**
		 * generated
		 */
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
		/**
		 * generated
		 */
		private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
		/**
		 * generated
		 */
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
		/**
		 * generated
		 */
		private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
		/**
		 * generated
		 */
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
		/**
		 * generated
		 */
		private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
	
		/**
		 * generated
		 */
		private final ResponseWriter writer;
		/**
		 * generated
		 */
		private final ResponseWriter tableWriter;
	
		/**
		 * generated
		 */
		private final ParentContainer parentContainer;
		/**
		 * generated
		 */
		private Iterator<? extends RQLHierarchyElement> childrenIterator;
		/**
		 * generated
		 */
		private final ChildrenContainer childrenContainer;
		/**
		 * generated
		 */
		private final AccountHierarchyContainer accountHierarchyContainer;
	
		/**
		 * generated
		 */
		public Read(final ResponseWriter writer) {
			this.writer = writer;
			this.tableWriter = writer.getTableWriter();
		
			// All three containers are given this same writer, so their fields end up in the same
			// response as Read's own fields.
			parentContainer = new ParentContainer(this.writer);
			childrenContainer = new ChildrenContainer(this.writer);
			accountHierarchyContainer = new AccountHierarchyContainer(this.writer);
		
			// Columns are declared once, in the order addColumns lists them, before any setter is
			// called on this Read.
			final List<Field> cols = new LinkedList<Field>();
			addColumns(cols);
			this.writer.setColumns(cols.toArray(new Field[cols.size()]));
		}
	
		/**
		 * generated
		 */
		public void setName(final Name value) {
			writer.setData(nameField, value);
		}
	
		/**
		 * generated
		 */
		public void setAnyName(final AnyName value) {
			writer.setData(anyNameField, value);
		}
	
		/**
		 * generated
		 */
		public void setNameAndAttributes(final NameAndAttributes value) {
			writer.setData(nameAndAttributesField, value);
		}
	
		/**
		 * generated
		 */
		public final void setParent(final RQLHierarchyElement value) {
			// The parent is written as its URI path. A null parent is written as URIPath.NIL.
			parentContainer.setRQLHierarchyElement(value);
		}
	
		/**
		 * generated
		 */
		public void setLevel(final Int32 value) {
			writer.setData(levelField, value);
		}
	
		/**
		 * generated
		 */
		public void setLevel(final int value) {
			// Convenience overload that wraps the int in Int32 and writes it to the same level
			// column.
			writer.setData(levelField, Int32.valueOf(value));
		}
	
		/**
		 * generated
		 */
		public void setIcon(final Symbol value) {
			writer.setData(iconField, value);
		}
	
		/**
		 * generated
		 */
		public void setRowFormat(final RowFormat value) {
			writer.setData(rowFormatField, value);
		}
	
		/**
		 * generated
		 */
		public void setChildrenIterator(final Iterator<? extends RQLHierarchyElement> value) {
			// The iterator is only stored here. It is consumed in fillRowData, so it must be set
			// before that call.
			this.childrenIterator = value;
		}
	
		/**
		 * generated
		 */
		public final void setAccountHierarchy(final FinancialPositionModelRQLCapable value) {
			accountHierarchyContainer.setFinancialPositionModelRQLCapable(value);
		}
			
		/**
		 * generated
		 */
		@Override
		public void fillRowData() throws ResourceException {
			// A missing iterator is reported as missing mandatory data on the children field. An
			// empty iterator is accepted.
			if (childrenIterator == null) throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
			// Example with children A and B. Pass one sets row 0 to A, sees B is waiting, and
			// calls write(true). Pass two sets row 1 to B, sees nothing left, and calls
			// write(false), which ends the loop. With no children, no row data is set and
			// write(false) runs once. So write(false) always ends the sequence exactly once.
			boolean hasNextElement;
			do {
				//By default there are no more elements to be written
				hasNextElement = false;

				//If there is data - write the rows
				if (childrenIterator.hasNext()) {
					final RQLHierarchyElement childrenElement = childrenIterator.next();
					
					// Sets both the row index and the child path for the row that is about to be
					// written.
					childrenContainer.setRQLHierarchyElement(childrenElement);
					
					//If the iterator has a next element we indicate that in order to get another table row
					if (childrenIterator.hasNext()) hasNextElement = true;					
				}
				//If there are no more element we still need to write a row to indicate that we are done
				tableWriter.write(hasNextElement);
			} while (hasNextElement);
		}
	
		/**
		 * generated
		 */
		private static void addColumns(final List<Field> cols) {
			// This order fixes the column order of the response. Parent sits after
			// nameAndAttributes, and the children table and account hierarchy come last.
			cols.add(nameField);
			cols.add(anyNameField);
			cols.add(nameAndAttributesField);
			ParentContainer.addColumns(cols);
			cols.add(levelField);
			cols.add(iconField);
			cols.add(rowFormatField);
			ChildrenContainer.addColumns(cols);
			AccountHierarchyContainer.addColumns(cols);
		}
	
		/**
		 * generated
		 */
		public static class ParentContainer implements Response {
			
			/**
			 * generated
			 */
			private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
		
			/**
			 * generated
			 */
			private final ResponseWriter writer;	
		
			/**
			 * generated
			 */
			private ParentContainer(final ResponseWriter writer) {
				this.writer = writer;
			}
		
			/**
			 * generated
			 */
			public void setRQLHierarchyElement(@Nullable final RQLHierarchyElement value) {
				// Same null handling as the other containers: null becomes URIPath.NIL instead of
				// a path.
				writer.setData(parentField, null == value ? URIPath.NIL : value.getPath());
			}
		
			/**
			 * generated
			 */
			@Override
			public void fillRowData() {}
		
			/**
			 * generated
			 */
			private static void addColumns(final List<Field> cols) {
				cols.add(parentField);
			}
		}
		
		/**
		 * generated
		 */
		public static class ChildrenContainer implements Response {
			
			/**
			 * generated
			 */
			private static final DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);
		
			/**
			 * generated
			 */
			private static final IndexField childrenIndexField = new IndexField("childrenIndex");
		
			/**
			 * generated
			 */
			private static final TableField childrenTableField  = new TableField("childrenContainer", childrenIndexField, childrenField);
		
			/**
			 * generated
			 */
			private final ResponseWriter tableWriter;	
		
			/**
			 * generated
			 */
			private int rowIndex = 0;
		
			/**
			 * generated
			 */
			private ChildrenContainer(final ResponseWriter writer) {
				// Children go to the table writer because each child has its own row, unlike the
				// single-valued parent and account hierarchy.
				this.tableWriter = writer.getTableWriter();
			}
		
			/**
			 * generated
			 */
			public void setRQLHierarchyElement(@Nullable final RQLHierarchyElement value) {
				// rowIndex starts at 0 and is post-incremented, so children get 0, 1, 2 and so on.
				// It is never reset, so a second pass over one container would carry on numbering
				// where the first stopped.
				tableWriter.setData(childrenIndexField, Int32.valueOf(rowIndex++));
				tableWriter.setData(childrenField, null == value ? URIPath.NIL : value.getPath());
			}
		
			/**
			 * generated
			 */
			@Override
			public void fillRowData() {}
		
			/**
			 * generated
			 */
			private static void addColumns(final List<Field> cols) {
				// The index column is listed before the children column, matching the order both
				// fields are given to the table field.
				cols.add(childrenIndexField);
				cols.add(childrenField);
			}
		}
		
		/**
		 * generated
		 */
		public static class AccountHierarchyContainer implements Response {
			
			/**
			 * generated
			 */
			private static final DataField<URIPath> accountHierarchyField = DataField.valueOf("accountHierarchy", URIPath.TYPE, true);
		
			/**
			 * generated
			 */
			private final ResponseWriter writer;	
		
			/**
			 * generated
			 */
			private AccountHierarchyContainer(final ResponseWriter writer) {
				this.writer = writer;
			}
		
			/**
			 * generated
			 */
			public void setFinancialPositionModelRQLCapable(@Nullable final FinancialPositionModelRQLCapable value) {
				// The account hierarchy reference is written as its path, or as URIPath.NIL when
				// it is null.
				writer.setData(accountHierarchyField, null == value ? URIPath.NIL : value.getPath());
			}
		
			/**
			 * generated
			 */
			@Override
			public void fillRowData() {}
		
			/**
			 * generated
			 */
			private static void addColumns(final List<Field> cols) {
				cols.add(accountHierarchyField);
			}
		}
	}

	/**
	 * generated
	 */
	public static class Update implements Request {
		/**
		 * generated
		 */
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
		/**
		 * generated
		 */
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
		/**
		 * generated
		 */
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);
	
		/**
		 * generated
		 */
		private final RequestReader reader;
	
		/**
		 * generated
		 */
		public Update(final RequestReader reader) throws ResourceException {
			// The constructor validates the request up front: the columns must match the three
			// listed fields, and the request must be a single row. Any failure surfaces as
			// ResourceException before a getter can run.
			this.reader = reader;
		
			final List<Field> cols = new LinkedList<Field>();
			addColumns(cols);
			this.reader.checkColumns(cols.toArray(new Field[cols.size()]));
			this.reader.checkSingleRow();
		}
	
		/**
		 * generated
		 */
		public NameAndAttributes getNameAndAttributes(final NameAndAttributes defaultValue) throws ResourceException {
			// An absent field yields defaultValue, so a caller can pass the current value to leave
			// it unchanged.
			return reader.getData(nameAndAttributesField, defaultValue);
		}
		/**
		 * generated
		 */
		public RQLHierarchyElement getParent(final RQLHierarchyElement defaultValue) throws ResourceException {
			// When no parent path is sent, defaultValue is returned without any lookup. Otherwise
			// the path is loaded as an RQLHierarchyElement through ResourceUtil.
			final URIPath parentPath = reader.getData(parentField, null);
			if (null == parentPath) return defaultValue;
			return ResourceUtil.loadResource(RQLHierarchyElement.class, parentPath);
		}
		/**
		 * generated
		 */
		public Symbol getIcon(final Symbol defaultValue) throws ResourceException {
			return reader.getData(iconField, defaultValue);
		}
	
		/**
		 * generated
		 */
		public boolean isReaderContentEmpty() {
			// Delegates to the reader, so a caller can tell an empty update apart from one that
			// carries fields.
			return reader.isReaderContentEmpty();
		}
	
		/**
		 * generated
		 */
		private static void addColumns(final List<Field> cols) {
			cols.add(nameAndAttributesField);
			cols.add(parentField);
			cols.add(iconField);
		}
	}
}
