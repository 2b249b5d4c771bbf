package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Int32;
import ln.base_data.other.Binary;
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
 * Message classes with the same layout as the subtotal resource but with no isSubTotal column.
 * Read builds the response and Update reads a partial change.
 */
public abstract class _ResidualValueRQLCapable {

	/**
	 * Writes one Read response. Scalar values go to the main writer and the parent path fills one
	 * column. Children fill an indexed table, one row each, written by fillRowData.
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
			// Columns are declared once, in addColumns order, before any setter can run.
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
			// Convenience overload that wraps the primitive with Int32.valueOf.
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
		 * Sets the value for the table of children.
		 * A row for each value will be added to the table.
		 * @param childrenIterator an iterator over the values.
		 */
		public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> childrenIterator) {
			this.childrenIterator = childrenIterator;
		}

		/**
		 * Call this after setChildrenIterator. A null iterator throws mandatoryDataMissing naming
		 * the children column. The iterator is consumed, so calling again writes no further
		 * children.
		 */
		public void fillRowData() throws ResourceException {
			try {
				if (this.childrenIterator == null) {
					throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
				}
			} catch (ResourceException e) {
				// asResourceException returns its argument unchanged.
				throw asResourceException(e);
			}
			this.childrenContainer.rowIndex = 0;
			boolean writeRow;
			// The body runs at least once. An empty iterator still produces one write(false) with
			// no child set. Two children give rows 0 and 1, written with true and then false.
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

				// The argument tells the writer whether another row follows. False marks the last
				// row and ends the loop.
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
			// rowFormat, description, childrenIndex, children. Reordering these calls reorders the
			// columns.
			fieldList.add(Read.nameField);
			fieldList.add(Read.anyNameField);
			fieldList.add(Read.nameAndAttributesField);
			ParentContainer.addParentColumns(fieldList);
			fieldList.add(Read.levelField);
			fieldList.add(Read.iconField);
			fieldList.add(Read.rowFormatField);
			fieldList.add(Read.descriptionField);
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
			 * The parent path goes straight onto the main writer, which is why this container's
			 * fillRowData is empty.
			 */
			private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private ParentContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement parent) {
				// A null parent is written as URIPath.NIL, so the column is always filled.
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
				// Post-increment gives the first child index 0. A null child still takes an index
				// and is written as URIPath.NIL.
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
	 * Reads a partial change. Each getter returns its default when the column carries no value.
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

		private final RequestReader requestReader;

		/**
		 * Column and single-row checks run before any getter. If either throws, no Update is
		 * created.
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
			// parent is returned without any load.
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

		public boolean isReaderContentEmpty() {
			return this.requestReader.isReaderContentEmpty();
		}

		/**
		 * Creates the columns of the Update request.
		 * Each column will be added to the fieldList.
		 * @param fieldList the list for the columns.
		 */
		private static void addUpdateColumns(List<Field> fieldList) {
			fieldList.add(Update.nameAndAttributesField);
			fieldList.add(Update.parentField);
			fieldList.add(Update.iconField);
			fieldList.add(Update.descriptionField);
		}

		private static ResourceException asResourceException(ResourceException exception) {
			return exception;
		}

	}

}
