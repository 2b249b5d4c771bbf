package com.calnolio.summa.database.model.businessevent.transactiontype.rql.types._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.Colour;
import com.calnolio.summa.database.model.PostingTransactionTypeType;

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
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

/**
 * {@link PostingTransactionTypeRQLCapable}
 */
@SuppressWarnings("unused")
public abstract class _PostingTransactionTypeRQLCapable {
	
	/**
	 * Writes one row describing a posting transaction type. Every setter writes straight into the
	 * shared writer, so the column layout set in the constructor must already include each field
	 * before any setter runs.
	 */
	public static class Read implements Response {
		private static final DataField<Name> nameColumn = DataField.valueOf("name", Name.TYPE, true);
		private static final DataField<AnyName> anyNameColumn = DataField.valueOf("anyName", AnyName.TYPE, true);
		private static final DataField<NameAndAttributes> nameAndAttributesColumn =
			DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
		private static final DataField<Int32> levelColumn = DataField.valueOf("level", Int32.TYPE, true);
		private static final DataField<Symbol> iconColumn = DataField.valueOf("icon", Symbol.TYPE, true);
		private static final DataField<RowFormat> rowFormatColumn = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
		private static final DataField<Binary> descriptionColumn = DataField.valueOf("description", Binary.TYPE, true);
		private static final DataField<Bool> hideZeroValuesColumn = DataField.valueOf("hideZeroValues", Bool.TYPE, true);
		private final ResponseWriter writer;
		private final ParentContainer parentContainer;
		private final ColourContainer colourContainer;
		private final TypeContainer typeContainer;
		
		/**
		 * The containers are built on the same writer as this class, so their reference columns
		 * land in the same row as the plain fields.
		 */
		public Read(ResponseWriter writer) {
			this.writer = writer;
			this.parentContainer = new ParentContainer(this.writer);
			this.colourContainer = new ColourContainer(this.writer);
			this.typeContainer = new TypeContainer(this.writer);
			
			// The column order comes from addColumns. setColumns is called once, after all
			// containers exist.
			final List<Field> cols = new LinkedList<>();
			addColumns(cols);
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

		public final void setParent(RQLHierarchyElement parent) {
			this.parentContainer.setRQLHierarchyElement(parent);
		}

		public void setLevel(final Int32 level) {
			this.writer.setData(levelColumn, level);
		}
		/**
		 * This overload wraps the int with Int32.valueOf before writing, so 2 is written to the
		 * level column as Int32 2.
		 */
		public void setLevel(final int level) {
			this.writer.setData(levelColumn, Int32.valueOf(level));
		}

		public void setIcon(Symbol icon) {
			this.writer.setData(iconColumn, icon);
		}

		public final void setColour(Colour colour) {
			this.colourContainer.setColour(colour);
		}

		public void setRowFormat(RowFormat rowFormat) {
			this.writer.setData(rowFormatColumn, rowFormat);
		}
		public void setDescription(Binary description) {
			this.writer.setData(descriptionColumn, description);
		}

		public final void setType(PostingTransactionTypeType type) {
			this.typeContainer.setPostingTransactionTypeType(type);
		}

		public void setHideZeroValues(Bool hideZeroValues) {
			this.writer.setData(hideZeroValuesColumn, hideZeroValues);
		}
		/**
		 * This writes the same column as the Bool overload, with the primitive wrapped by
		 * Bool.valueOf.
		 */
		public void setHideZeroValues(boolean hideZeroValues) {
			this.writer.setData(hideZeroValuesColumn, Bool.valueOf(hideZeroValues));
		}
		
		/**
		 * Empty because every value is written the moment its setter is called.
		 */
		@Override
		public void fillRowData() throws ResourceException {}
		
		/**
		 * This fixes the response column sequence: name, anyName, nameAndAttributes, parent,
		 * level, icon, colour, rowFormat, description, type, hideZeroValues. Moving a line here
		 * moves the column. The container calls keep the reference columns at these positions.
		 */
		private static void addColumns(List<Field> cols) {
			cols.add(nameColumn);
			cols.add(anyNameColumn);
			cols.add(nameAndAttributesColumn);
			ParentContainer.addColumns(cols);
			cols.add(levelColumn);
			cols.add(iconColumn);
			ColourContainer.addColumns(cols);
			cols.add(rowFormatColumn);
			cols.add(descriptionColumn);
			TypeContainer.addColumns(cols);
			cols.add(hideZeroValuesColumn);
		}

		/**
		 * Container for class {@link RQLHierarchyElement}, written as its path.
		 */
		public static class ParentContainer implements Response {
			private static final DataField<URIPath> parentColumn = DataField.valueOf("parent", URIPath.TYPE, true);
			private final ResponseWriter writer;

			private ParentContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			/** @see #parentColumn */
			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlHierarchyElement) {
				// A null parent still writes a value, URIPath.NIL, so this setter never leaves the
				// column unset.
				this.writer.setData(parentColumn, rqlHierarchyElement == null ? URIPath.NIL : rqlHierarchyElement.getPath());
			}

			@Override
			public void fillRowData() {}

			private static void addColumns(List<Field> cols) {
				cols.add(parentColumn);
			}
		}

		/**
		 * Container for class {@link Colour}, written as its path.
		 */
		public static class ColourContainer implements Response {
			private static final DataField<URIPath> colourColumn = DataField.valueOf("colour", URIPath.TYPE, true);
			private final ResponseWriter writer;

			private ColourContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			/** @see #colourColumn */
			public void setColour(@Nullable Colour colour) {
				// A null colour is written as URIPath.NIL rather than skipped.
				this.writer.setData(colourColumn, colour == null ? URIPath.NIL : colour.getPath());
			}

			@Override
			public void fillRowData() {}

			private static void addColumns(List<Field> cols) {
				cols.add(colourColumn);
			}
		}

		/**
		 * Container for class {@link PostingTransactionTypeType}, written as its path.
		 */
		public static class TypeContainer implements Response {
			private static final DataField<URIPath> typeColumn = DataField.valueOf("type", URIPath.TYPE, true);
			private final ResponseWriter writer;

			private TypeContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			/** @see #typeColumn */
			public void setPostingTransactionTypeType(@Nullable PostingTransactionTypeType postingTransactionTypeType) {
				// A null type is written as URIPath.NIL rather than skipped.
				this.writer.setData(typeColumn, postingTransactionTypeType == null ? URIPath.NIL : postingTransactionTypeType.getPath());
			}

			@Override
			public void fillRowData() {}

			private static void addColumns(List<Field> cols) {
				cols.add(typeColumn);
			}
		}
	}

	/**
	 * Reads a single-row update request. Only nameAndAttributes, parent, colour, description and
	 * hideZeroValues are accepted. Name, level, icon, rowFormat and type cannot be changed through
	 * it.
	 */
	public static class Update implements Request {
		private static final DataField<NameAndAttributes> nameAndAttributesColumn =
			DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
		private static final DataField<URIPath> parentColumn = DataField.valueOf("parent", URIPath.TYPE, false);
		private static final DataField<URIPath> colourColumn = DataField.valueOf("colour", URIPath.TYPE, false);
		private static final DataField<Binary> descriptionColumn = DataField.valueOf("description", Binary.TYPE, false);
		private static final DataField<Bool> hideZeroValuesColumn = DataField.valueOf("hideZeroValues", Bool.TYPE, false);
		private final RequestReader reader;
		
		/**
		 * Both checks run before any getter can be used, so a request that fails either one never
		 * yields a usable Update.
		 */
		public Update(RequestReader reader) throws ResourceException {
			this.reader = reader;
			
			final List<Field> cols = new LinkedList<>();
			addColumns(cols);
			this.reader.checkColumns(cols.toArray(new Field[cols.size()]));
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
			return this.reader.<NameAndAttributes>getData(nameAndAttributesColumn, fallback);
		}
		/**
		 * Read data from field {@link #parentColumn} of the current row as a {@link RQLHierarchyElement}.
		 * <p>
		 * A fallback value is used if the request data does not provide a value.
		 * </p>
		 *
		 * @param fallback	the fallback value to use; may be null
		 * @return	the data of the column
		 * @throws ResourceException	if the data could not be read
		 * @see RQLHierarchyElement
		 */
		public RQLHierarchyElement getParent(RQLHierarchyElement fallback) throws ResourceException {
			// The path is read with a null default because the fallback is an RQLHierarchyElement,
			// not a URIPath. The fallback is returned only when no path is given; otherwise the
			// element is loaded from the path.
			final URIPath uri = this.reader.getData(parentColumn, null);
			try {
				if (uri == null) return fallback;
			} catch (ResourceException e) {
				throw rethrow(e);
			}

			return ResourceUtil.loadResource(RQLHierarchyElement.class, uri);
		}
		/**
		 * Read data from field {@link #colourColumn} of the current row as a {@link Colour}.
		 * <p>
		 * A fallback value is used if the request data does not provide a value.
		 * </p>
		 *
		 * @param fallback	the fallback value to use; may be null
		 * @return	the data of the column
		 * @throws ResourceException	if the data could not be read
		 * @see Colour
		 */
		public Colour getColour(Colour fallback) throws ResourceException {
			// This follows the same scheme as getParent: no path gives the fallback Colour, and a
			// path is loaded as a Colour resource.
			final URIPath uri = this.reader.getData(colourColumn, null);
			try {
				if (uri == null) return fallback;
			} catch (ResourceException e) {
				throw rethrow(e);
			}

			return ResourceUtil.loadResource(Colour.class, uri);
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
		/**
		 * Read data from field {@link #hideZeroValuesColumn} of the current row as a {@link Bool}.
		 * <p>
		 * A fallback value is used if the request data does not provide a value.
		 * </p>
		 *
		 * @param fallback	the fallback value to use; may be null
		 * @return	the data of the column
		 * @throws ResourceException	if the data could not be read
		 * @see Bool
		 */
		public Bool getHideZeroValues(Bool fallback) throws ResourceException {
			return this.reader.<Bool>getData(hideZeroValuesColumn, fallback);
		}

		/**
		 * Read data from field {@link #hideZeroValuesColumn} of the current row as a boolean.
		 * <p>
		 * A fallback value is used if the request data does not provide a value.
		 * </p>
		 *
		 * @param fallback	the fallback value to use
		 * @return	the data of the column
		 * @throws ResourceException	if the data could not be read
		 */
		public boolean ishideZeroValues(boolean fallback) throws ResourceException {
			// The primitive fallback is wrapped with Bool.valueOf to serve as the column default,
			// then unwrapped. With fallback false and no value in the request, the result is
			// false.
			return this.reader.getData(hideZeroValuesColumn, Bool.valueOf(fallback)).booleanValue();
		}
		
		public boolean isReaderContentEmpty() {
			return this.reader.isReaderContentEmpty();
		}
		
		private static void addColumns(List<Field> cols) {
			cols.add(nameAndAttributesColumn);
			cols.add(parentColumn);
			cols.add(colourColumn);
			cols.add(descriptionColumn);
			cols.add(hideZeroValuesColumn);
		}

		private static ResourceException rethrow(ResourceException e) {
			return e;
		}
	}
}
