package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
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
 * Message classes for one resource. Read builds the response and Update reads a partial change
 * request. Each nested type declares its own columns.
 */
public abstract class _OrganisationSubTotalRQLCapable {

	/**
	 * Writes one Read response. Scalar values go to the main writer and the parent path fills one
	 * column. Children go into an indexed table, one row per child, written by fillRowData.
	 */
	public static class Read implements Response {

		private static final DataField<Name> nameField =
			DataField.valueOf("name", Name.TYPE, true);

		private static final DataField<AnyName> anyNameField =
			DataField.valueOf("anyName", AnyName.TYPE, true);

		private static final DataField<NameAndAttributes> nameAndAttributesField =
			DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);

		private static final DataField<Int32> levelField =
			DataField.valueOf("level", Int32.TYPE, true);

		private static final DataField<Symbol> iconField =
			DataField.valueOf("icon", Symbol.TYPE, true);

		private static final DataField<RowFormat> rowFormatField =
			DataField.valueOf("rowFormat", RowFormat.TYPE, true);

		private static final DataField<Binary> descriptionField =
			DataField.valueOf("description", Binary.TYPE, true);

		private static final DataField<Bool> isSubTotalField =
			DataField.valueOf("isSubTotal", Bool.TYPE, true);

		private final ResponseWriter writer;

		private final ResponseWriter tableWriter;

		private final ParentContainer parentContainer;

		private Iterator<? extends RQLHierarchyElement> childrenIterator;

		private final ChildrenContainer childrenContainer;

		public Read(ResponseWriter writer) {
			this.writer = writer;
			this.tableWriter = this.writer.getTableWriter();
			this.parentContainer = new ParentContainer(this.writer);
			this.childrenContainer = new ChildrenContainer(this.writer);
			final List<Field> fieldList = new LinkedList<Field>();
			addColumns(fieldList);
			// Columns are declared here, in the order addColumns builds them, before any setter
			// can run. The array holds exactly fieldList.size() entries.
			this.writer.setColumns(fieldList.toArray(new Field[fieldList.size()]));
		}

		/**
		 * Sets the value for the 'name' column.
		 * @param name the name to set.
		 */
		public void setName(Name name) {
			this.writer.setData(nameField, name);
		}

		/**
		 * Sets the value for the 'anyName' column.
		 * @param name the name to set.
		 */
		public void setAnyName(AnyName name) {
			this.writer.setData(anyNameField, name);
		}

		/**
		 * Sets the value for the 'nameAndAttributes' column.
		 * @param nameAndAttributes the nameAndAttributes to set.
		 */
		public void setNameAndAttributes(NameAndAttributes nameAndAttributes) {
			this.writer.setData(nameAndAttributesField, nameAndAttributes);
		}

		/**
		 * Sets the value for the parent container.
		 * @param parentElement the parent element to set.
		 */
		public final void setParent(RQLHierarchyElement parentElement) {
			this.parentContainer.setRQLHierarchyElement(parentElement);
		}

		/**
		 * Sets the value for the 'level' column.
		 * @param level the level to set.
		 */
		public void setLevel(Int32 level) {
			this.writer.setData(levelField, level);
		}

		/**
		 * Sets the value for the 'level' column.
		 * @param level the level to set.
		 */
		public void setLevel(int level) {
			// Convenience overload that wraps the primitive with Int32.valueOf before writing.
			this.writer.setData(levelField, Int32.valueOf(level));
		}

		/**
		 * Sets the value for the 'icon' column.
		 * @param icon the icon to set.
		 */
		public void setIcon(Symbol icon) {
			this.writer.setData(iconField, icon);
		}

		/**
		 * Sets the value for the 'rowFormat' column.
		 * @param rowFormat the rowFormat to set.
		 */
		public void setRowFormat(RowFormat rowFormat) {
			this.writer.setData(rowFormatField, rowFormat);
		}

		/**
		 * Sets the value for the 'description' column.
		 * @param description the description to set.
		 */
		public void setDescription(Binary description) {
			this.writer.setData(descriptionField, description);
		}

		/**
		 * Sets the value for the 'isSubTotal' column.
		 * @param isSubTotal the isSubTotal to set.
		 */
		public void setIsSubTotal(Bool isSubTotal) {
			this.writer.setData(isSubTotalField, isSubTotal);
		}

		/**
		 * Sets the value for the 'isSubTotal' column.
		 * @param isSubTotal the isSubTotal to set.
		 */
		public void setIsSubTotal(boolean isSubTotal) {
			this.writer.setData(isSubTotalField, Bool.valueOf(isSubTotal));
		}

		/**
		 * Sets the value for the table of children.
		 * A row for each value will be added to the table.
		 * @param childrenIterator an iterator over the values.
		 */
		public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> childrenIterator) {
			this.childrenIterator = childrenIterator;
		}

		/**
		 * Call this after setChildrenIterator. A null iterator throws mandatoryDataMissing naming
		 * the children column. The iterator is consumed, so a second call finds it exhausted and
		 * writes no further children.
		 */
		public void fillRowData() throws ResourceException {
			try {
				if (this.childrenIterator == null) {
					throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
				}
			} catch (ResourceException e) {
				// asResourceException returns its argument, so the exception propagates unchanged.
				throw asResourceException(e);
			}
			this.childrenContainer.rowIndex = 0;
			boolean writeRow;
			// The body runs at least once, so write is always called. With an empty iterator that
			// is one write(false) and no child data is set. With three children A, B, C, rows 0, 1
			// and 2 are written with true, true and false.
			do {
				// one table row per child; the flag is true while further children follow
				writeRow = false;
				if (this.childrenIterator.hasNext()) {
					RQLHierarchyElement nextChild =
						this.childrenIterator.next();
					this.childrenContainer.setRQLHierarchyElement(nextChild);
					if (this.childrenIterator.hasNext()) {
						writeRow = true;
					}
				}

				// The argument tells the writer whether another row follows. The last child is
				// written with false, which also ends the loop.
				this.tableWriter.write(writeRow);
			} while (writeRow);
		}

		/**
		 * Creates the columns of the Read response.
		 * Each column will be added to the fieldList.
		 * @param fieldList the list for the columns.
		 */
		private static void addColumns(List<Field> fieldList) {
			// Resulting column order is name, anyName, nameAndAttributes, parent, level, icon,
			// rowFormat, description, isSubTotal, childrenIndex, children. Moving a call here
			// moves that column.
			fieldList.add(Read.nameField);
			fieldList.add(Read.anyNameField);
			fieldList.add(Read.nameAndAttributesField);
			ParentContainer.addParentColumns(fieldList);
			fieldList.add(Read.levelField);
			fieldList.add(Read.iconField);
			fieldList.add(Read.rowFormatField);
			fieldList.add(Read.descriptionField);
			fieldList.add(Read.isSubTotalField);
			ChildrenContainer.addChildrenColumns(fieldList);
		}

		private static ResourceException asResourceException(ResourceException exception) {
			return exception;
		}

		/************************************************************************
		************************* Parent Container ******************************
		************************************************************************/

		public static class ParentContainer implements Response {

			/**
			 * The parent path is written straight onto the main writer by setRQLHierarchyElement,
			 * which is why this container's fillRowData is empty.
			 */
			private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private ParentContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement parent) {
				// A null parent is written as URIPath.NIL, so the parent column always receives a
				// value.
				this.writer.setData(parentField, parent == null ? URIPath.NIL : parent.getPath());
			}

			public void fillRowData() {
			}

			/**
			 * Creates the columns of the Parent container.
			 * Each column will be added to the fieldList.
			 * @param fieldList the list for the columns.
			 */
			private static void addParentColumns(List<Field> fieldList) {
				fieldList.add(ParentContainer.parentField);
			}

		}

		/************************************************************************
		************************* Children Container *****************************
		************************************************************************/

		public static class ChildrenContainer implements Response {

			private static final DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);

			private static final IndexField childrenIndexField = new IndexField("childrenIndex");

			private static final TableField childrenTable = new TableField("childrenContainer", childrenIndexField, new Field[]{childrenField});

			private final ResponseWriter tableWriter;

			/**
			 * Starts at 0; Read.fillRowData resets it, so each row numbers its children from 0.
			 */
			private int rowIndex = 0;

			private ChildrenContainer(ResponseWriter writer) {
				this.tableWriter = writer.getTableWriter();
			}

			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement child) {
				// Post-increment gives the first child index 0, the second 1, and so on. A null
				// child still takes an index and is written as URIPath.NIL.
				this.tableWriter.setData(childrenIndexField, Int32.valueOf(this.rowIndex++));
				this.tableWriter.setData(childrenField, child == null ? URIPath.NIL : child.getPath());
			}

			public void fillRowData() {
			}

			/**
			 * Creates the columns of the Children container.
			 * Each column will be added to the fieldList.
			 * @param fieldList the list for the columns.
			 */
			private static void addChildrenColumns(List<Field> fieldList) {
				fieldList.add(ChildrenContainer.childrenIndexField);
				fieldList.add(ChildrenContainer.childrenField);
			}

		}

	}

	/**
	 * Reads a partial change of the resource. Every getter takes a default, which is returned when
	 * the column carries no value.
	 */
	public static class Update implements Request {

		private static final DataField<NameAndAttributes> nameAndAttributesField =
			DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);

		private static final DataField<URIPath> parentField =
			DataField.valueOf("parent", URIPath.TYPE, false);

		private static final DataField<Symbol> iconField =
			DataField.valueOf("icon", Symbol.TYPE, false);

		private static final DataField<Binary> descriptionField =
			DataField.valueOf("description", Binary.TYPE, false);

		private static final DataField<Bool> isSubTotalField =
			DataField.valueOf("isSubTotal", Bool.TYPE, false);

		private final RequestReader requestReader;

		/**
		 * Both checks run before any getter. If either throws, no Update is created.
		 */
		public Update(RequestReader requestReader) throws ResourceException {
			this.requestReader = requestReader;
			final List<Field> fieldList = new LinkedList<Field>();
			addUpdateColumns(fieldList);
			this.requestReader.checkColumns(fieldList.toArray(new Field[fieldList.size()]));
			this.requestReader.checkSingleRow();
		}

		/**
		 * Returns the value for the 'nameAndAttributes' column.
		 * @param defaultNameAndAttributes the default to use, if no value was provided.
		 * @return The value for the 'nameAndAttributes' column or the specified default, if no value was provided.
		 */
		public NameAndAttributes getNameAndAttributes(NameAndAttributes defaultNameAndAttributes) throws ResourceException {
			return this.requestReader.getData(nameAndAttributesField, defaultNameAndAttributes);
		}

		/**
		 * Returns the value for the 'parent' column.
		 * @param defaultParent the default to use, if no value was provided.
		 * @return The value for the 'parent' column or the specified default, if no value was provided.
		 */
		public RQLHierarchyElement getParent(RQLHierarchyElement defaultParent) throws ResourceException {
			// The value is read with a null default so that absence can be detected. The default
			// parent is an element rather than a path, and it is returned without loading
			// anything.
			URIPath path = this.requestReader.getData(parentField, null);
			if (path == null) return defaultParent;
			return ResourceUtil.loadResource(RQLHierarchyElement.class, path);
		}

		/**
		 * Returns the value for the 'icon' column.
		 * @param defaultIcon the default to use, if no value was provided.
		 * @return The value for the 'icon' column or the specified default, if no value was provided.
		 */
		public Symbol getIcon(Symbol defaultIcon) throws ResourceException {
			return this.requestReader.getData(iconField, defaultIcon);
		}

		/**
		 * Returns the value for the 'description' column.
		 * @param defaultDescription the default to use, if no value was provided.
		 * @return The value for the 'description' column or the specified default, if no value was provided.
		 */
		public Binary getDescription(Binary defaultDescription) throws ResourceException {
			return this.requestReader.getData(descriptionField, defaultDescription);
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
			// The boolean default is wrapped in a Bool for getData, and the result is unwrapped to
			// a primitive.
			return this.requestReader.getData(isSubTotalField, Bool.valueOf(defaultIsSubTotal)).booleanValue();
		}

		public boolean isReaderContentEmpty() {
			return this.requestReader.isReaderContentEmpty();
		}

		/**
		 * Creates the columns of the Update request.
		 * Each column will be added to the fieldList.
		 * @param fieldList the list for the columns.
		 */
		private static void addUpdateColumns(List<Field> fieldList) {
			// Request column order is nameAndAttributes, parent, icon, description, isSubTotal.
			fieldList.add(Update.nameAndAttributesField);
			fieldList.add(Update.parentField);
			fieldList.add(Update.iconField);
			fieldList.add(Update.descriptionField);
			fieldList.add(Update.isSubTotalField);
		}

		private static ResourceException asResourceException(ResourceException exception) {
			return exception;
		}

	}

}
