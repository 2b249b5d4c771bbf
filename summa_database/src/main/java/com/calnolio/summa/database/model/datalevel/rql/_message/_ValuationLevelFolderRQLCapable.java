/*
 * Defines the request and response messages for a valuation-level folder. Update reads optional
 * folder properties from a single-row request. Read writes the folder's properties, its parent
 * path and an indexed table of child paths into a response. Each constructor fixes its column list
 * before use: Update checks the list against the reader, and Read registers it on the writer. Read
 * hands the parent path to ParentContainer and each child path to ChildrenContainer, and its
 * fillRowData walks the iterator that setChildrenIterator must supply beforehand.
 */
package com.calnolio.summa.database.model.datalevel.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.Data;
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

public abstract class _ValuationLevelFolderRQLCapable {

	/**
	 * Every getter takes a caller-supplied default, so a field absent from the request yields that
	 * default instead of failing.
	 */
	public static class Update implements Request {

		/**
		 * addColumns lists exactly these four descriptors, so a new field must be added there too
		 * to be part of the constructor's column check.
		 */
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);
		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);

		private final RequestReader reader;

		public Update(RequestReader reader) throws ResourceException {
			this.reader = reader;

			final List<Field> fields = new LinkedList<Field>();
			addColumns(fields);
			// Both checks run in the constructor, so an Update that was constructed has already
			// passed them; a ResourceException from either propagates to the caller.
			this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
			this.reader.checkSingleRow();
		}

		/** The value to be updated or an optional default value. @throws ResourceException {@link Request#getData(DataField, Data)} */
		public NameAndAttributes getNameAndAttributes(NameAndAttributes defaultIfMissing) throws ResourceException {
			return reader.getData(nameAndAttributesField, defaultIfMissing);
		}

		/** The value to be updated or an optional default value. @throws ResourceException {@link Request#getData(DataField, Data)} */
		public RQLHierarchyElement getParent(RQLHierarchyElement defaultIfMissing) throws ResourceException {
			// The raw path is read with a null default so an absent parent can be told apart from
			// a present one: only a present path is loaded through ResourceUtil.loadResource, and
			// a missing one returns defaultIfMissing without any loading.
			URIPath uriPath = reader.getData(parentField, null);
			if (uriPath == null) return defaultIfMissing;
			return ResourceUtil.loadResource(RQLHierarchyElement.class, uriPath);
		}

		/** @throws ResourceException {@link Request#getData(DataField, Data)} */
		public Symbol getIcon(Symbol defaultIfMissing) throws ResourceException {
			return reader.getData(iconField, defaultIfMissing);
		}

		/** @throws ResourceException {@link Request#getData(DataField, Data)} */
		public Binary getDescription(Binary defaultIfMissing) throws ResourceException {
			return reader.getData(descriptionField, defaultIfMissing);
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
			list.add(iconField);
			list.add(descriptionField);
		}

		private static ResourceException toResourceException(ResourceException e) {
			return e;
		}

	}

	/**
	 * Scalar setters write straight to the main writer, setParent goes through ParentContainer,
	 * and the children table is emitted row by row in fillRowData.
	 */
	public static class Read implements Response {

		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
		private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
		private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
		private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);

		private final ResponseWriter writer;
		/**
		 * Used only by fillRowData to emit rows, while ChildrenContainer sets each row's fields
		 * through its own getTableWriter() result.
		 */
		private final ResponseWriter tableWriter;
		private final ParentContainer parentContainer;

		private Iterator<? extends RQLHierarchyElement> childrenIterator;

		private final ChildrenContainer childrenContainer;

		public Read(ResponseWriter writer) {
			this.writer = writer;
			this.tableWriter = this.writer.getTableWriter();
			this.parentContainer = new ParentContainer(this.writer);
			this.childrenContainer = new ChildrenContainer(this.writer);

			// Columns are registered before any setter can run, in this order: name, anyName,
			// nameAndAttributes, parent, level, icon, rowFormat, description, childrenIndex,
			// children.
			final List<Field> fields = new LinkedList<Field>();
			addColumns(fields);
			this.writer.setColumns(fields.toArray(new Field[fields.size()]));
		}

		public void setName(Name name) {
			writer.setData(nameField, name);
		}

		public void setAnyName(AnyName anyName) {
			writer.setData(anyNameField, anyName);
		}

		public void setNameAndAttributes(NameAndAttributes nameAndAttributes) {
			writer.setData(nameAndAttributesField, nameAndAttributes);
		}

		/**
		 * Unlike the other setters this one is final; a null parent reaches ParentContainer and is
		 * written as URIPath.NIL.
		 */
		public final void setParent(RQLHierarchyElement parent) {
			parentContainer.setRQLHierarchyElement(parent);
		}

		public void setLevel(Int32 level) {
			writer.setData(levelField, level);
		}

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

		/** Must be set before {@link Response#fillRowData()}. */
		public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> iterator) {
			this.childrenIterator = iterator;
		}

		/** {@link Response#fillRowData()} */
		@Override
		public void fillRowData() throws ResourceException {
			try {
				// The catch passes the exception through toResourceException, which returns it
				// unchanged, so the caller receives the same ResourceException.
				if (childrenIterator == null) throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
			} catch (ResourceException e) {
				throw toResourceException(e);
			}

			// One table row per child, with write(true) while another child follows. For children
			// A and B, A gets index 0 and write(true), then B gets index 1 and write(false), and
			// the loop ends. With an empty iterator no child field is set, but write(false) is
			// still called once.
			boolean more;
			do {
				more = false;
				if (childrenIterator.hasNext()) {
					RQLHierarchyElement child = childrenIterator.next();
					childrenContainer.setRQLHierarchyElement(child);
					if (childrenIterator.hasNext()) more = true;
				}
				tableWriter.write(more);
			} while (more);
		}

		/** All data fields for this data type. */
		private static void addColumns(List<Field> list) {
			list.add(nameField);
			list.add(anyNameField);
			list.add(nameAndAttributesField);
			ParentContainer.addColumns(list);
			list.add(levelField);
			list.add(iconField);
			list.add(rowFormatField);
			list.add(descriptionField);
			ChildrenContainer.addColumns(list);
		}

		private static ResourceException toResourceException(ResourceException e) {
			return e;
		}

		/**
		 * Holds the single parent column on the main writer; its fillRowData is empty because the
		 * value is written as soon as setRQLHierarchyElement is called.
		 */
		public static class ParentContainer implements Response {

			private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private ParentContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement parent) {
				writer.setData(parentField, parent == null ? URIPath.NIL : parent.getPath());
			}

			/** {@link Response#fillRowData()} */
			@Override
			public void fillRowData() {
			}

			/** All data fields for this data type. */
			private static void addColumns(List<Field> list) {
				list.add(parentField);
			}

		}

		/**
		 * One row of the children table: an index column plus a path column, both set on the table
		 * writer rather than the main writer.
		 */
		public static class ChildrenContainer implements Response {

			private static final DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);

			private static final IndexField childrenIndexField = new IndexField("childrenIndex");

			private static final TableField childrenTableField = new TableField("childrenContainer", childrenIndexField, childrenField);

			private final ResponseWriter writer;

			/**
			 * Starts at 0 and rises by one on each setRQLHierarchyElement call; it is never reset,
			 * so indexes keep rising for the life of this container.
			 */
			private int nextIndex = 0;

			private ChildrenContainer(ResponseWriter writer) {
				// Keeps the table writer, not the writer passed in, so both columns set below land
				// in the current children row.
				this.writer = writer.getTableWriter();
			}

			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement children) {
				// The index is taken before the increment, so the first child gets 0 and the
				// second gets 1; a null child still uses up an index and is written as
				// URIPath.NIL.
				writer.setData(childrenIndexField, Int32.valueOf(nextIndex++));
				writer.setData(childrenField, children == null ? URIPath.NIL : children.getPath());
			}

			/** {@link Response#fillRowData()} */
			@Override
			public void fillRowData() {
			}

			/** All data fields for this data type. */
			private static void addColumns(List<Field> list) {
				list.add(childrenIndexField);
				list.add(childrenField);
			}

		}

	}

}
