/*
 * Builds the messages for one query transaction type: Read writes a response row and Update reads
 * a request row. Read's constructor first creates three containers that share its writer, then
 * registers ten columns in the order set by addColumns. After that, each setter puts one value
 * into its column, and the parent, group and type references are handed to their container, which
 * stores the referenced object's path. Update accepts only the name-and-attributes and description
 * fields, checks for a single row in its constructor, and returns each value or the caller's
 * fallback.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype.rql.types._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.QueryTransactionTypeType;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.groups.TransactionGroupRQLCapable;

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
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

/**
 * {@link QueryTransactionTypeRQLCapable}
 */
@SuppressWarnings("unused")
public abstract class _QueryTransactionTypeRQLCapable {
	
	public static class Read implements Response {
		private static final DataField<Name> nameColumn = DataField.valueOf("name", Name.TYPE, true);
		private static final DataField<AnyName> anyNameColumn = DataField.valueOf("anyName", AnyName.TYPE, true);
		private static final DataField<NameAndAttributes> nameAndAttributesColumn =
			DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
		private static final DataField<Int32> levelColumn = DataField.valueOf("level", Int32.TYPE, true);
		private static final DataField<Symbol> iconColumn = DataField.valueOf("icon", Symbol.TYPE, true);
		private static final DataField<RowFormat> rowFormatColumn = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
		private static final DataField<Binary> descriptionColumn = DataField.valueOf("description", Binary.TYPE, true);
		private final ResponseWriter writer;
		private final ParentContainer parentContainer;
		private final GroupContainer groupContainer;
		private final TypeContainer typeContainer;
		
		public Read(ResponseWriter writer) {
			this.writer = writer;
			// The containers are created after the writer field is assigned and keep that same
			// writer, so their path columns are written through the same writer as the plain
			// columns.
			this.parentContainer = new ParentContainer(this.writer);
			this.groupContainer = new GroupContainer(this.writer);
			this.typeContainer = new TypeContainer(this.writer);
			
			final List<Field> cols = new LinkedList<>();
			addColumns(cols);
			// Column order follows addColumns: name, anyName, nameAndAttributes, parent, level,
			// icon, rowFormat, description, group, type.
			this.writer.setColumns(cols.toArray(new Field[cols.size()]));
		}

		/** @see Name */
		public void setName(Name name) {
			this.writer.setData(nameColumn, name);
		}

		/** @see AnyName */
		public void setAnyName(AnyName anyName) {
			this.writer.setData(anyNameColumn, anyName);
		}

		/** @see NameAndAttributes */
		public void setNameAndAttributes(NameAndAttributes nameAndAttributes) {
			this.writer.setData(nameAndAttributesColumn, nameAndAttributes);
		}

		/**
		 * Declared final, so a subclass cannot change how the parent is routed to ParentContainer;
		 * setGroup and setType are final for the same reason.
		 */
		public final void setParent(RQLHierarchyElement parent) {
			this.parentContainer.setRQLHierarchyElement(parent);
		}

		public void setLevel(final Int32 level) {
			this.writer.setData(levelColumn, level);
		}
		public void setLevel(final int level) {
			// The int overload wraps the value, so setLevel(3) writes Int32.valueOf(3) into the
			// level column, just as setLevel(Int32) would.
			this.writer.setData(levelColumn, Int32.valueOf(level));
		}

		public void setIcon(Symbol icon) {
			this.writer.setData(iconColumn, icon);
		}

		public void setRowFormat(RowFormat rowFormat) {
			this.writer.setData(rowFormatColumn, rowFormat);
		}
		public void setDescription(Binary description) {
			this.writer.setData(descriptionColumn, description);
		}

		public final void setGroup(TransactionGroupRQLCapable group) {
			this.groupContainer.setTransactionGroupRQLCapable(group);
		}

		public final void setType(QueryTransactionTypeType type) {
			this.typeContainer.setQueryTransactionTypeType(type);
		}

		/**
		 * Every value is pushed to the writer as its setter is called, so nothing is left to fill
		 * here.
		 */
		@Override
		public void fillRowData() throws ResourceException {}
		
		private static void addColumns(List<Field> cols) {
			cols.add(nameColumn);
			cols.add(anyNameColumn);
			cols.add(nameAndAttributesColumn);
			// Each container adds its single column through its own static addColumns, keeping the
			// field definition next to the code that writes it.
			ParentContainer.addColumns(cols);
			cols.add(levelColumn);
			cols.add(iconColumn);
			cols.add(rowFormatColumn);
			cols.add(descriptionColumn);
			// Group and type come after description, making them the last two of the ten columns.
			GroupContainer.addColumns(cols);
			TypeContainer.addColumns(cols);
		}

		/**
		 * Container for class {@link RQLHierarchyElement}, written as its path.
		 */
		public static class ParentContainer implements Response {
			private static final DataField<URIPath> parentColumn = DataField.valueOf("parent", URIPath.TYPE, true);
			private final ResponseWriter writer;

			/**
			 * Private, so only the enclosing Read creates containers, each one bound to Read's
			 * writer.
			 */
			private ParentContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			/** @see #parentColumn */
			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlHierarchyElement) {
				// A null element is written as URIPath.NIL rather than skipped, so the parent
				// column always gets a value; a non-null element is written as its path.
				this.writer.setData(parentColumn, rqlHierarchyElement == null ? URIPath.NIL : rqlHierarchyElement.getPath());
			}

			@Override
			public void fillRowData() {}

			private static void addColumns(List<Field> cols) {
				cols.add(parentColumn);
			}
		}

		/**
		 * Container for class {@link TransactionGroupRQLCapable}, written as its path.
		 */
		public static class GroupContainer implements Response {
			private static final DataField<URIPath> groupColumn = DataField.valueOf("group", URIPath.TYPE, true);
			private final ResponseWriter writer;

			private GroupContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			/** @see #groupColumn */
			public void setTransactionGroupRQLCapable(@Nullable TransactionGroupRQLCapable transactionGroupRQLCapable) {
				// Same rule as the parent column: null becomes URIPath.NIL, otherwise the group's
				// path is written.
				this.writer.setData(groupColumn, transactionGroupRQLCapable == null ? URIPath.NIL : transactionGroupRQLCapable.getPath());
			}

			@Override
			public void fillRowData() {}

			private static void addColumns(List<Field> cols) {
				cols.add(groupColumn);
			}
		}

		/**
		 * Container for class {@link QueryTransactionTypeType}, written as its path.
		 */
		public static class TypeContainer implements Response {
			private static final DataField<URIPath> typeColumn = DataField.valueOf("type", URIPath.TYPE, true);
			private final ResponseWriter writer;

			private TypeContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			/** @see #typeColumn */
			public void setQueryTransactionTypeType(@Nullable QueryTransactionTypeType queryTransactionTypeType) {
				// Null becomes URIPath.NIL; otherwise the type's own path is written.
				this.writer.setData(typeColumn, queryTransactionTypeType == null ? URIPath.NIL : queryTransactionTypeType.getPath());
			}

			@Override
			public void fillRowData() {}

			private static void addColumns(List<Field> cols) {
				cols.add(typeColumn);
			}
		}
	}

	public static class Update implements Request {
		private static final DataField<NameAndAttributes> nameAndAttributesColumn =
			DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
		/**
		 * Only these two fields are read here, and valueOf gets false for both, unlike the true
		 * that Read's columns use.
		 */
		private static final DataField<Binary> descriptionColumn = DataField.valueOf("description", Binary.TYPE, false);
		private final RequestReader reader;
		
		public Update(RequestReader reader) throws ResourceException {
			this.reader = reader;
			
			final List<Field> cols = new LinkedList<>();
			addColumns(cols);
			this.reader.checkColumns(cols.toArray(new Field[cols.size()]));
			// Both checks run before any getter, so a request with an unexpected column set or
			// more than one row surfaces as a ResourceException from this constructor.
			this.reader.checkSingleRow();
		}

		/**
		 * Read data from field {@link #nameAndAttributesColumn} of the current row as a {@link NameAndAttributes}.
		 * <p>
		 * A fallback value is used if the request data does not provide a value.
		 * </p>
		 *
		 * @param fallback	the fallback value to use; may be null
		 * @return	the data of the column
		 * @throws ResourceException	if the data could not be read
		 * @see NameAndAttributes
		 */
		public NameAndAttributes getNameAndAttributes(NameAndAttributes fallback) throws ResourceException {
			// The fallback, which may be null, comes back when the request holds no value; for
			// example, passing the current value as fallback returns it unchanged when the field
			// is omitted.
			return this.reader.<NameAndAttributes>getData(nameAndAttributesColumn, fallback);
		}
		/**
		 * Read data from field {@link #descriptionColumn} of the current row as a {@link Binary}.
		 * <p>
		 * A fallback value is used if the request data does not provide a value.
		 * </p>
		 *
		 * @param fallback	the fallback value to use; may be null
		 * @return	the data of the column
		 * @throws ResourceException	if the data could not be read
		 * @see Binary
		 */
		public Binary getDescription(Binary fallback) throws ResourceException {
			return this.reader.<Binary>getData(descriptionColumn, fallback);
		}
		
		public boolean isReaderContentEmpty() {
			return this.reader.isReaderContentEmpty();
		}
		
		private static void addColumns(List<Field> cols) {
			cols.add(nameAndAttributesColumn);
			cols.add(descriptionColumn);
		}
	}
}
