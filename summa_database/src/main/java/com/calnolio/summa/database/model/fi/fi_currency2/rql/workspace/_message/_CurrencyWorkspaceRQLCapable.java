/*
 * Defines the wire format of the workspace REST messages. Read writes one response row of name,
 * root, parent, level, icon and description fields plus a nested children table. Update reads a
 * single-row request with optional UI name, parent and icon. Read declares its columns on the
 * writer in its constructor, its setters store values into the writer, and fillRowData streams the
 * children table. The nested containers only write their path fields, and their fillRowData does
 * nothing.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.workspace._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIName;
import ln.base_data.num.Int32;
import ln.base_data.other.Binary;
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
 * A description of the messages that are sent by this interface.
 *
 */
public abstract class _CurrencyWorkspaceRQLCapable {

	public static class Read implements Response {

		private static final DataField<Name> nameColumn = DataField.valueOf("name", (DataType) Name.TYPE, true);
		private static final DataField<AnyName> anyNameColumn = DataField.valueOf("anyName", (DataType) AnyName.TYPE, true);
		private static final DataField<UIName> uiNameColumn = DataField.valueOf("uiName", (DataType) UIName.TYPE, true);
		private static final DataField<Int32> levelColumn = DataField.valueOf("level", (DataType) Int32.TYPE, true);
		private static final DataField<Symbol> iconColumn = DataField.valueOf("icon", (DataType) Symbol.TYPE,
				true);
		private static final DataField<Binary> descriptionColumn = DataField.valueOf("description", (DataType) Binary.TYPE,
				true);

		private final ResponseWriter writer;
		private final ResponseWriter tableWriter;

		private final RootContainer rootContainer;
		private final ParentContainer parentContainer;

		private Iterator<? extends RQLHierarchyElement> childrenIterator;
		private final ChildrenContainer childrenContainer;

		/**
		 * The constructor registers every column with the writer up front, so the setters may
		 * afterwards be called in any order; addColumns fixes the column order.
		 */
		public Read(ResponseWriter writer) {
			super();
			this.writer = writer;
			this.tableWriter = this.writer.getTableWriter();

			this.rootContainer = new RootContainer(this.writer);
			this.parentContainer = new ParentContainer(this.writer);
			
			this.childrenContainer = new ChildrenContainer(this.writer);

			List<Field> columns = new LinkedList<Field>();
			addColumns(columns);
			this.writer.setColumns(columns.toArray(new Field[columns.size()]));
		}

		public void setName(Name name) {
			writer.setData(nameColumn, (Data) name);
		}

		public void setAnyName(AnyName anyName) {
			writer.setData(anyNameColumn, (Data) anyName);
		}

		public void setUiName(UIName uiName) {
			writer.setData(uiNameColumn, (Data) uiName);
		}
		
		public final void setRoot(RQLHierarchyElement rhe) {
			this.rootContainer.setRQLHierarchyElement(rhe);
		}
		
		public final void setParent(RQLHierarchyElement rhe) {
			this.parentContainer.setRQLHierarchyElement(rhe);
		}

		public void setLevel(Int32 level) {
			writer.setData(levelColumn, (Data) level);
		}

		/**
		 * Same as {@link #setLevel(Int32)} but accepts a java primitive int for convenience.
		 */
		public void setLevel(int level) {
			writer.setData(levelColumn, (Data) Int32.valueOf(level));
		}

		public void setIcon(Symbol icon) {
			writer.setData(iconColumn, (Data) icon);
		}

		public void setDescription(Binary description) {
			writer.setData(descriptionColumn, (Data) description);
		}

		/**
		 * Must be called before fillRowData, which otherwise throws a contract violation naming
		 * the children column.
		 */
		public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> childrenIterator) {
			this.childrenIterator = childrenIterator;
		}

		@Override
		public void fillRowData() throws ResourceException {
			// A missing iterator counts as missing mandatory data, while an empty iterator is
			// accepted.
			if (childrenIterator == null) {
				throw ContractViolationException
						.mandatoryDataMissing(ChildrenContainer.childrenColumn);
			}

			// Each pass writes one table row and tells the writer whether another row follows.
			// With children a and b: pass one sets a, sees b and writes true; pass two sets b,
			// sees nothing, writes false and stops. With no children the loop writes a single row
			// with flag false and no child values set.
			boolean hasMoreChildren;
			do {
				hasMoreChildren = false;
				if (childrenIterator.hasNext()) {
					RQLHierarchyElement rqrl = childrenIterator.next();
					childrenContainer.setRQLHierarchyElement(rqrl);
					if (childrenIterator.hasNext()) {
						hasMoreChildren = true;
					}
				}
				tableWriter.write(hasMoreChildren);
			} while (hasMoreChildren);
		}

		/**
		 * This order is the column order sent on the wire: names, root, parent, level, icon,
		 * description, then the children index and path.
		 */
		private static void addColumns(List<Field> columns) {

			// data
			columns.add(nameColumn);
			columns.add(anyNameColumn);
			columns.add(uiNameColumn);
			
			// root
			RootContainer.addColumns(columns);
			
			// parent
			ParentContainer.addColumns(columns);

			columns.add(levelColumn);
			columns.add(iconColumn);
			columns.add(descriptionColumn);

			// children
			ChildrenContainer.addColumns(columns);

		}

		
		public static class RootContainer implements Response {
			
			private static final DataField<URIPath> rootColumn = DataField.valueOf("root", (DataType) URIPath.TYPE, true);

			private final ResponseWriter writer;
			
			private RootContainer(ResponseWriter writer) {
				super();
				this.writer = writer;
			}
			
			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqrl) {
				// A null element is written as URIPath.NIL, so the field is set in either case.
				writer.setData(rootColumn, rqrl == null ? (Data) URIPath.NIL : (Data) rqrl.getPath());
			}
			
			@Override
			public void fillRowData() {
				// NOP
			}
			
			private static void addColumns(List<Field> columns) {
				columns.add(rootColumn);
			}
		}
		
		public static class ParentContainer implements Response {
			
			private static final DataField<URIPath> parentColumn = DataField.valueOf("parent", (DataType) URIPath.TYPE, true);

			private final ResponseWriter writer;
			
			private ParentContainer(ResponseWriter writer) {
				super();
				this.writer = writer;
			}
			
			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqrl) {
				writer.setData(parentColumn, rqrl == null ? (Data) URIPath.NIL : (Data) rqrl.getPath());
			}
			
			@Override
			public void fillRowData() {
				// NOP
			}
			
			private static void addColumns(List<Field> columns) {
				columns.add(parentColumn);
			}
		}

		public static class ChildrenContainer implements Response {

			private static final DataField<URIPath> childrenColumn = DataField.valueOf("children", (DataType) URIPath.TYPE, true);
			private static final IndexField indexColumn = new IndexField("childrenIndex");
			private static final TableField tableColumn = new TableField("childrenContainer", indexColumn, childrenColumn);

			private final ResponseWriter tableWriter;

			/**
			 * Counts the rows written by this container, starting at 0 for each Read; every
			 * setRQLHierarchyElement call takes the next index, so children are numbered 0, 1, 2
			 * in iterator order.
			 */
			private int rowIndex = 0;

			private ChildrenContainer(ResponseWriter writer) {
				this.tableWriter = writer.getTableWriter();
			}

			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqrl) {
				tableWriter.setData(indexColumn, Int32.valueOf(rowIndex++));
				tableWriter.setData(childrenColumn, rqrl == null ? (Data) URIPath.NIL : (Data) rqrl.getPath());
			}

			@Override
			public void fillRowData() {
				// NOP
			}

			/**
			 * Adds the index column before the path column, matching the order in which
			 * setRQLHierarchyElement writes them.
			 */
			private static void addColumns(List<Field> columns) {
				columns.add(indexColumn);
				columns.add(childrenColumn);
			}
		}
	}

	public static class Update implements Request {

		private static final DataField<UIName> uiNameColumn = DataField.valueOf("uiName", (DataType) UIName.TYPE, false);
		private static final DataField<URIPath> parentColumn = DataField.valueOf("parent", (DataType) URIPath.TYPE, false);
		private static final DataField<Symbol> iconColumn = DataField.valueOf("icon", (DataType) Symbol.TYPE, false);

		private final RequestReader reader;

		/**
		 * Construction validates the request: the columns are checked against the three declared
		 * fields and the request is checked to be a single row, so a ResourceException is raised
		 * before any getter can run.
		 */
		public Update(RequestReader reader) throws ResourceException {
			super();
			this.reader = reader;
			List<Field> columns = new LinkedList<Field>();
			addColumns(columns);
			this.reader.checkColumns(columns.toArray(new Field[columns.size()]));
			this.reader.checkSingleRow();
		}

		/**
		 * Each getter returns the supplied default when the request leaves the field out, which
		 * lets callers pass the element's current value.
		 */
		public UIName getUiName(UIName defaultValue) throws ResourceException {
			return (UIName) reader.getData(uiNameColumn, (Data) defaultValue);
		}

		public RQLHierarchyElement getParent(RQLHierarchyElement defaultValue) throws ResourceException {
			// The parent path is read with no default and is resolved to a resource only when
			// present; an absent path returns the given default without loading anything.
			URIPath uriPath = (URIPath) reader.getData(parentColumn, null);
			return uriPath == null ? defaultValue : (RQLHierarchyElement) ResourceUtil.loadResource(RQLHierarchyElement.class, uriPath);
		}

		public Symbol getIcon(Symbol defaultValue) throws ResourceException {
			return (Symbol) reader.getData(iconColumn, (Data) defaultValue);
		}

		public boolean isReaderContentEmpty() {
			return reader.isReaderContentEmpty();
		}

		private static void addColumns(List<Field> columns) {
			columns.add(uiNameColumn);
			columns.add(parentColumn);
			columns.add(iconColumn);
		}

	}

}
