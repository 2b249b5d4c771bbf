/*
 * Defines the messages for reading and updating a transaction currency. Read takes a
 * ResponseWriter and declares nine columns in its constructor, and its setters then write into
 * those columns. The parent, type and display-currency references go through three nested
 * containers. These share Read's writer and write each reference as a URIPath, or URIPath.NIL when
 * it is null. Update wraps a RequestReader and, in its constructor, checks the two expected
 * columns and a single row. Its getters return the values read or a default supplied by the
 * caller.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency.DisplayCurrencyRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyType;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Int32;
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
 * Holds only the nested Read and Update messages and has no members of its own.
 */
public abstract class _TransactionCurrencyRQLCapable {
	
	/**
	 * Each setter writes one column of the row through the shared writer, and those columns exist
	 * only because the constructor declared them to the writer.
	 */
	public static class Read implements Response {
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
		private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
		private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
		private static final DataField<Int32> decimalPlacesField = DataField.valueOf("decimalPlaces", Int32.TYPE, true);

		private final ResponseWriter writer;
		private final ParentContainer parent;
		private final TypeContainer type;
		private final DisplayCurrencyContainer displayCurrency;

		/**
		 * The containers are built around this same writer, so the references they set land in the
		 * same row as this object's own fields.
		 */
		public Read(ResponseWriter writer) {
			this.writer = writer;
			this.parent = new ParentContainer(this.writer);
			this.type = new TypeContainer(this.writer);
			this.displayCurrency = new DisplayCurrencyContainer(this.writer);
			// A LinkedList keeps insertion order, so the array passed to setColumns follows the
			// exact order in which addColumns appends.
			final List<Field> columns = new LinkedList<Field>();
			addColumns(columns);
			this.writer.setColumns(columns.toArray(new Field[columns.size()]));
		}

		public void setName(Name data) {
			this.writer.setData(nameField, data);
		}
		
		public void setAnyName(AnyName data) {
			this.writer.setData(anyNameField, data);
		}
		
		public void setNameAndAttributes(NameAndAttributes data) {
			this.writer.setData(nameAndAttributesField, data);
		}
		
		public final void setParent(RQLHierarchyElement data) {
			this.parent.setRQLHierarchyElement(data);
		}
		
		public void setLevel(Int32 data) {
			this.writer.setData(levelField, data);
		}
		
		/**
		 * Overload for primitives: setLevel(2) boxes the value with Int32.valueOf(2) and writes it
		 * to the level column.
		 */
		public void setLevel(int data) {
			this.writer.setData(levelField, ln.base_data.num.Int32.valueOf(data));
		}
		
		public void setIcon(Symbol data) {
			this.writer.setData(iconField, data);
		}
		
		public final void setType(TransactionCurrencyType data) {
			this.type.setTransactionCurrencyType(data);
		}
		
		public final void setDisplayCurrency(DisplayCurrencyRQLCapable data) {
			this.displayCurrency.setDisplayCurrencyRQLCapable(data);
		}
		
		public void setDecimalPlaces(Int32 data) {
			this.writer.setData(decimalPlacesField, data);
		}
		
		/**
		 * Same boxing as setLevel(int), for the decimalPlaces column.
		 */
		public void setDecimalPlaces(final int data) {
			this.writer.setData(decimalPlacesField, ln.base_data.num.Int32.valueOf(data));
		}
		

		/**
		 * No row data is filled here; values reach the writer only through the setters.
		 */
		@Override
		public void fillRowData() throws ResourceException {

		}

		/**
		 * The resulting order is name, anyName, nameAndAttributes, parent, level, icon, type,
		 * displayCurrency, decimalPlaces. Each container inserts its single column where its
		 * addColumns is called, so moving that call moves the column.
		 */
		private static void addColumns(final List<Field> cols) {
			cols.add(nameField);
			cols.add(anyNameField);
			cols.add(nameAndAttributesField);
			ParentContainer.addColumns(cols);
			cols.add(levelField);
			cols.add(iconField);
			TypeContainer.addColumns(cols);
			DisplayCurrencyContainer.addColumns(cols);
			cols.add(decimalPlacesField);
		}

		/**
		 * Writes the parent hierarchy element as its path. The private constructor limits creation
		 * to code inside _TransactionCurrencyRQLCapable, where Read passes in its own writer.
		 */
		public static class ParentContainer implements Response {
			private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
			private final ResponseWriter writer;
	
			private ParentContainer(ResponseWriter writer) {
				this.writer = writer;
			}
	
			/**
			 * A null element writes URIPath.NIL instead of a path, so the parent column is set
			 * either way.
			 */
			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement element) {
				this.writer.setData(parentField, (element == null) ? (URIPath) URIPath.NIL : element.getPath());
			}
	
			@Override
			public void fillRowData() {
	
			}
	
			private static void addColumns(final List<Field> cols) {
				cols.add(parentField);
			}
		}
		/**
		 * Writes the transaction currency type as its path, through Read's writer.
		 */
		public static class TypeContainer implements Response {
			private static final DataField<URIPath> typeField = DataField.valueOf("type", URIPath.TYPE, true);
			private final ResponseWriter writer;
	
			private TypeContainer(ResponseWriter writer) {
				this.writer = writer;
			}
	
			/**
			 * A null type writes URIPath.NIL rather than leaving the column unset.
			 */
			public void setTransactionCurrencyType(@Nullable TransactionCurrencyType type) {
				this.writer.setData(typeField, (type == null) ? (URIPath) URIPath.NIL : type.getPath());
			}
	
			@Override
			public void fillRowData() {
	
			}
	
			private static void addColumns(final List<Field> cols) {
				cols.add(typeField);
			}
		}
		/**
		 * Writes the linked display currency as its path, through Read's writer.
		 */
		public static class DisplayCurrencyContainer implements Response {
			private static final DataField<URIPath> displayCurrencyField = DataField.valueOf("displayCurrency", URIPath.TYPE, true);
			private final ResponseWriter writer;
	
			private DisplayCurrencyContainer(ResponseWriter writer) {
				this.writer = writer;
			}
	
			/**
			 * A null display currency writes URIPath.NIL rather than leaving the column unset.
			 */
			public void setDisplayCurrencyRQLCapable(@Nullable DisplayCurrencyRQLCapable displayCurrency) {
				this.writer.setData(displayCurrencyField, (displayCurrency == null) ? (URIPath) URIPath.NIL : displayCurrency.getPath());
			}
	
			@Override
			public void fillRowData() {
	
			}
	
			private static void addColumns(final List<Field> cols) {
				cols.add(displayCurrencyField);
			}
		}

	}
	/**
	 * Request carrying the optional new nameAndAttributes and parent of a transaction currency.
	 */
	public static class Update implements Request {
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);

		private final RequestReader reader;

		/**
		 * If checkColumns or checkSingleRow throws, no Update is created, so any instance has
		 * passed both checks.
		 */
		public Update(RequestReader reader) throws ResourceException {
			this.reader = reader;
			final List<Field> columns = new LinkedList<Field>();
			addColumns(columns);
			this.reader.checkColumns(columns.toArray(new Field[columns.size()]));
			this.reader.checkSingleRow();
		}

		/**
		 * Returns defaultValue when the request carries no nameAndAttributes.
		 */
		public NameAndAttributes getNameAndAttributes(NameAndAttributes defaultValue) throws ResourceException {
			return this.reader.getData(nameAndAttributesField, defaultValue);
		}
		
		/**
		 * The parent URI is read with a null default. When it is absent, defaultValue is returned
		 * without any loading. Otherwise the element is loaded from the URI through
		 * ResourceUtil.loadResource.
		 */
		public RQLHierarchyElement getParent(RQLHierarchyElement defaultValue) throws ResourceException {
			final URIPath uri = this.reader.getData(parentField, null);

			try {
				return (uri == null) ? defaultValue : ResourceUtil.loadResource(RQLHierarchyElement.class, uri);
			} catch (ResourceException re) {
				throw passThrough(re);
			}
		}
		
		/**
		 * Returns its argument unchanged, so the catch block rethrows the same exception.
		 */
		private static ResourceException passThrough(ResourceException re) {
			return re;
		}
		
		public boolean isReaderContentEmpty() {
			return this.reader.isReaderContentEmpty();
		}
		

		/**
		 * Two columns, in this order: nameAndAttributes, then parent.
		 */
		private static void addColumns(final List<Field> cols) {
			cols.add(nameAndAttributesField);
			cols.add(parentField);
		}

	}
}
