/*
 * Builds the read response for one folder as a single main row plus a nested children table. The
 * constructor declares every column on the writer first; the setters then put values into the main
 * row, and the parent path goes into that row through ParentContainer. The caller must pass a
 * children iterator and call fillRowData last; it writes one table row per child through
 * ChildrenContainer, which numbers the rows from zero. An empty iterator still yields one table
 * write, while a missing one is a contract violation.
 */
package com.calnolio.summa.database.model.directorystructure.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.num.Int32;
import ln.base_data.other.Binary;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

public abstract class _DirectoryStructureTaskableFolderRQLCapable {
	public static class Read implements Response {
		/**
		 * Each static field is one column; the same instances are declared in addColumns and
		 * filled by the setters, so a new column must be added in both places.
		 */
		private final static DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
		private final static DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
		private final static DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
		private final static DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
		private final static DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);
		private final static DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);

		private final ResponseWriter writer;
		/**
		 * Table writer of the main writer; fillRowData calls write on it to end each child row.
		 */
		private final ResponseWriter tableWriter;
		private final ParentContainer parentContainer;
		/**
		 * Not final because the caller supplies it after construction; only fillRowData consumes
		 * it.
		 */
		private Iterator<? extends RQLHierarchyElement> childrenIterator;
		private final ChildrenContainer childrenContainer;

		public Read(ResponseWriter writer) {
			this.writer = writer;

			this.tableWriter = writer.getTableWriter();

			this.parentContainer = new ParentContainer(this.writer);
			this.childrenContainer = new ChildrenContainer(this.writer);

			List<Field> columns = new ArrayList<Field>();

			addColumns(columns);

			// Columns are fixed once here, before any setter writes data.
			this.writer.setColumns(columns.toArray(new Field[columns.size()]));
		}

		public void setName(Name name) {
			writer.setData(nameField, name);
		}

		public final void setParent(RQLHierarchyElement parent) {
			parentContainer.setRQLHierarchyElement(parent);
		}

		public void setLevel(Int32 level) {
			writer.setData(levelField, level);
		}

		/**
		 * Convenience overload that wraps a plain int in Int32, so callers need not box the level
		 * themselves.
		 */
		public void setLevel(int level) {
			writer.setData(levelField, Int32.valueOf(level));
		}

		public void setIcon(Symbol icon) {
			writer.setData(iconField, icon);
		}

		public void setRowFormat(RowFormat rowFormat) {
			writer.setData(rowFormatField, rowFormat);
		}

		public void setDescription(Binary description) {
			writer.setData(descriptionField, description);
		}

		public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> childrenIterator) {
			this.childrenIterator = childrenIterator;
		}

		public void setAnyName(AnyName anyName) {
			writer.setData(anyNameField, anyName);
		}

		public void fillRowData() throws ResourceException {
			if (childrenIterator == null) {
				// A children iterator must be set even when there are no children; an empty
				// iterator is allowed, a null one is not.
				throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
			}

			boolean hasMoreData;
			do {
				hasMoreData = false;

				// Example: children A and B; first pass sets A with index 0, B remains, so
				// write(true); second pass sets B with index 1, nothing remains, so write(false)
				// and the loop stops.
				if (childrenIterator.hasNext()) {
					RQLHierarchyElement next = childrenIterator.next();

					childrenContainer.setRQLHierarchyElement(next);

					if (childrenIterator.hasNext()) {
						hasMoreData = true;
					}
				}
				//Zeile schreiben; ohne weitere Kinder endet die Schleife
				tableWriter.write(hasMoreData);
			} while (hasMoreData);
		}

		/**
		 * This order is the column order on the wire: name, parent, level, icon, rowFormat,
		 * description, childrenIndex, children, anyName.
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
		}

		/**
		 * Writes the parent path into the same main row as Read.
		 */
		public static class ParentContainer implements Response {
			private final static DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private ParentContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement parent) {
				// A null parent becomes URIPath.NIL, so the parent column always gets a value.
				this.writer.setData(parentField, parent == null ? URIPath.NIL : parent.getPath());
			}

			/**
			 * Empty because Read.fillRowData does all row writing.
			 */
			@Override
			public void fillRowData() {
				// Nothing to do here
			}

			private static void addColumns(List<Field> columns) {
				columns.add(parentField);
			}
		}


		public static class ChildrenContainer implements Response {
			private final static DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);
			private final static IndexField childrenIndexField = new IndexField("childrenIndex");
			private final static TableField childrenTableField = new TableField("childrenContainer", childrenIndexField,
					new Field[]{childrenField});

			private final ResponseWriter writer;

			/**
			 * Per-response counter, so each Read numbers its children 0, 1, 2 and onward.
			 */
			private int rowIndex = 0;

			private ChildrenContainer(ResponseWriter writer) {
				// Child data goes to the table writer, not to the main row.
				this.writer = writer.getTableWriter();
			}

			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement ownerReference) {
				// Post-increment gives the first child index 0 before the counter moves on.
				this.writer.setData(childrenIndexField, Int32.valueOf(rowIndex++));

				this.writer.setData(childrenField, ownerReference == null ? URIPath.NIL : ownerReference.getPath());
			}

			@Override
			public void fillRowData() {
				// Nothing to do here
			}

			private static void addColumns(List<Field> columns) {
				columns.add(childrenIndexField);
				columns.add(childrenField);
			}
		}
	}
}
