/*
 * Describes the two message shapes for a group element in the RQL hierarchy. Read is a Response.
 * Its constructor registers all columns once on the shared ResponseWriter, and the setters then
 * put values into the current row. fillRowData streams the children through the table writer as
 * indexed rows, and ParentContainer and ChildrenContainer own the parent and children columns.
 * Update is a Request whose constructor checks the incoming columns and a single row, after which
 * each getter reads an optional field with a caller-given fallback. setChildrenIterator must be
 * called before fillRowData.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.group._message;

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

public abstract class _GroupRQLCapable {

	public static class Read
		implements Response
	{
		/**
		 * Columns of the main row; the order they take in the message comes from addFields, not
		 * from the order they are declared here.
		 */
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
		private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
		private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);

		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
		private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);

		private final ResponseWriter writer;
		/**
		 * Table writer of the same writer; fillRowData emits one children row through it per write
		 * call.
		 */
		private final ResponseWriter tableWriter;
		private final ParentContainer parentContainer;
		/**
		 * Stays null until setChildrenIterator is called, and fillRowData turns a null iterator
		 * into a contract violation.
		 */
		private Iterator<? extends RQLHierarchyElement> childrenIterator;
		private final ChildrenContainer childrenContainer;

		public Read(final ResponseWriter writer)
		{
			this.writer = writer;
			tableWriter = writer.getTableWriter();
			parentContainer = new ParentContainer(this.writer);
			childrenContainer = new ChildrenContainer(this.writer);
			// Both containers are built before the columns are set, and addFields fixes the final
			// order: name, anyName, nameAndAttributes, parent, level, icon, rowFormat,
			// description, childrenIndex, children.
			final List<Field> fields = new LinkedList<>();
			addFields(fields);
			this.writer.setColumns(fields.toArray(new Field[fields.size()]));
		}

		/**
		 * Sets the group name of the current GroupRQLCapable element
		 */
		@SuppressWarnings("unused")
		public void setName(final Name name)
		{
			writer.setData(nameField, name);
		}

		/**
		 * Sets the group name of the current GroupRQLCapable element
		 */
		@SuppressWarnings("unused")
		public void setAnyName(final AnyName name)
		{
			writer.setData(anyNameField, name);
		}

		/**
		 * Sets the group name of the current GroupRQLCapable element
		 * <p>Name and attributes of the group</p>
		 */
		@SuppressWarnings("unused")
		public void setNameAndAttributes(final NameAndAttributes nameAndAttributes)
		{
			writer.setData(nameAndAttributesField, nameAndAttributes);
		}

		/**
		 * Sets the parent element of the current GroupRQLCapable element
		 * <p>A missing parent is sent as an empty path.</p>
		 */
		@SuppressWarnings("unused")
		public final void setParent(final RQLHierarchyElement parent)
		{
			parentContainer.setRQLHierarchyElement(parent);
		}

		/**
		 * Sets the level of the current GroupRQLCapable element in the structure
		 */
		@SuppressWarnings("unused")
		public void setLevel(final Int32 level)
		{
			writer.setData(levelField, level);
		}

		/**
		 * Sets the level of the current GroupRQLCapable element in the structure
		 */
		@SuppressWarnings("unused")
		public void setLevel(final int level)
		{
			// Wraps the primitive in Int32, so setLevel(2) and setLevel(Int32.valueOf(2)) write
			// the same value.
			writer.setData(levelField, Int32.valueOf(level));
		}

		/**
		 * Sets the icon of the current GroupRQLCapable element
		 */
		@SuppressWarnings("unused")
		public void setIcon(final Symbol icon)
		{
			writer.setData(iconField, icon);
		}

		/**
		 * Sets the row format of the current GroupRQLCapable element
		 */
		@SuppressWarnings("unused")
		public void setRowFormat(final RowFormat rowFormat)
		{
			writer.setData(rowFormatField, rowFormat);
		}

		/**
		 * Sets the description of the current GroupRQLCapable element
		 */
		@SuppressWarnings("unused")
		public void setDescription(final Binary description)
		{
			writer.setData(descriptionField, description);
		}

		/**
		 * Sets children iterator of the current GroupRQLCapable element
		 * <p>Must be set before {@link #fillRowData()} is called.</p>
		 */
		@SuppressWarnings("unused")
		public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> childrenIterator)
		{
			// Stored without checks and consumed by fillRowData; an iterator cannot be rewound, so
			// its children can be walked only once.
			this.childrenIterator = childrenIterator;
		}

		/**
		 * Each pass takes one child, puts its index and path into the table row, and writes the
		 * row with a flag that is false only for the last row. With three children this gives
		 * write(true), write(true), write(false). With none, a single write(false) is still made,
		 * with no child data set.
		 */
		public void fillRowData()
		throws ResourceException
		{
			try {
				// A missing iterator is reported against the children column; wrapException hands
				// back the same exception, so it is rethrown unchanged.
				if(childrenIterator == null) throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);

			} catch(ResourceException e) {
				throw wrapException(e);
			}
			while(true) {
				final boolean hasMore;
				if(childrenIterator.hasNext()) {
					RQLHierarchyElement next = childrenIterator.next();
					childrenContainer.setRQLHierarchyElement(next);
					// Checked after taking the element, so the last child's row carries false and
					// ends the loop.
					hasMore = childrenIterator.hasNext();
				} else {
					hasMore = false;
				}

				tableWriter.write(hasMore);

				if(!hasMore) break;
			}
		}

		/**
		 * Own columns come first, the parent column sits in the middle, and the two children
		 * columns come last; the constructor passes this list to setColumns in exactly this order.
		 */
		private static void addFields(final List<Field> fields)
		{
			fields.add(nameField);
			fields.add(anyNameField);
			fields.add(nameAndAttributesField);
			ParentContainer.addFields(fields);
			fields.add(levelField);
			fields.add(iconField);
			fields.add(rowFormatField);
			fields.add(descriptionField);
			ChildrenContainer.addFields(fields);
		}

		private static ResourceException wrapException(ResourceException e)
		{
			return e;
		}

		/**
		 * Owns the parent column and writes it into the main row through Read's writer, not
		 * through the table writer.
		 */
		public static class ParentContainer
			implements Response
		{
			private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

			private final ResponseWriter writer;

			/**
			 * Private, so only Read builds it, around its own writer.
			 */
			private ParentContainer(final ResponseWriter writer)
			{
				this.writer = writer;
			}

			/**
			 * <p>Parent element in the subordinated structure</p>
			 * <p>A missing parent is sent as an empty path.</p>
			 */
			public void setRQLHierarchyElement(final @Nullable RQLHierarchyElement parent)
			{
				writer.setData(parentField, parent == null ? URIPath.NIL : parent.getPath());
			}

			public void fillRowData()
			{
			}

			private static void addFields(final List<Field> fields)
			{
				fields.add(parentField);
			}
		}

		/**
		 * Owns the children columns and writes them through the table writer, one row per
		 * setRQLHierarchyElement call, numbered by a counter.
		 */
		public static class ChildrenContainer
			implements Response
		{
			private static final DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);
			private static final IndexField indexField = new IndexField("childrenIndex");
			private static final TableField tableField = new TableField("childrenContainer", indexField, new Field[]{childrenField});

			private final ResponseWriter writer;
			/**
			 * Counts the rows set so far; it starts at 0 and is never reset.
			 */
			private int rowIndex = 0;

			private ChildrenContainer(final ResponseWriter writer)
			{
				this.writer = writer.getTableWriter();
			}

			/**
			 * <p>Children in the subordinated structure</p>
			 * <p>A missing element is sent as an empty path.</p>
			 */
			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement children)
			{
				// Post-increment gives the first child index 0, so three children get indexes 0, 1
				// and 2.
				writer.setData(indexField, Int32.valueOf(rowIndex++));
				writer.setData(childrenField, children == null ? URIPath.NIL : children.getPath());
			}

			public void fillRowData()
			{
			}

			private static void addFields(final List<Field> fields)
			{
				fields.add(indexField);
				fields.add(childrenField);
			}
		}
	}

	/**
	 * Reads a single-row group update. All four columns are declared with false as the third
	 * argument, unlike Read's true, and each getter takes a fallback value.
	 */
	public static class Update
		implements Request
	{
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);
		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);

		private final RequestReader reader;

		public Update(final RequestReader reader)
		throws ResourceException
		{
			this.reader = reader;
			final List<Field> fields = new LinkedList<>();
			addFields(fields);
			// The reader checks the columns against the four declared here and then checks for a
			// single row, both before any getter can run.
			this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
			this.reader.checkSingleRow();
		}

		public NameAndAttributes getNameAndAttributes(NameAndAttributes def)
		throws ResourceException
		{
			// Passes def to the reader as the fallback for this column; getIcon and getDescription
			// follow the same pattern.
			return reader.getData(nameAndAttributesField, def);
		}

		public RQLHierarchyElement getParent(RQLHierarchyElement def)
		throws ResourceException
		{
			// Read with a null fallback so an absent parent can be detected; in that case the
			// caller's default is returned without loading anything.
			final URIPath parent = reader.getData(parentField, null);
			try {
				if(parent == null) return def;
			} catch(ResourceException e) {
				throw wrapException(e);
			}
			// A present path is resolved to a hierarchy element through ResourceUtil.loadResource.
			return ResourceUtil.loadResource(RQLHierarchyElement.class, parent);
		}

		public Symbol getIcon(Symbol def)
		throws ResourceException
		{
			return reader.getData(iconField, def);
		}

		public Binary getDescription(Binary def)
		throws ResourceException
		{
			return reader.getData(descriptionField, def);
		}

		public boolean isReaderContentEmpty()
		{
			return reader.isReaderContentEmpty();
		}

		private static void addFields(final List<Field> fields)
		{
			fields.add(nameAndAttributesField);
			fields.add(parentField);
			fields.add(iconField);
			fields.add(descriptionField);
		}

		private static ResourceException wrapException(ResourceException e)
		{
			return e;
		}
	}
}
