/*
 * Maps a consolidation-area hierarchy element onto wire messages in both directions. Read builds
 * one response: its constructor registers every column on the ResponseWriter, the setters fill the
 * scalar, parent and root values, and fillRowData streams the children as table rows from an
 * iterator that must be set first. The nested containers turn a hierarchy element, or null, into a
 * URIPath value for their own column, and ChildrenContainer also numbers each child row. Update
 * checks an incoming request's columns and its single row when it is built, then returns each
 * field or a caller-supplied default.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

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
 * This class contains getters and setters for reading and writing attributes off wire messages.
 */
public abstract class _ConsolidationAreaElementWorkspaceElementRQLCapable {

	/**
	 * Setters may be called in any order after construction, but setChildrenIterator must be
	 * called before fillRowData, which fails without it.
	 */
	public static class Read implements Response {

		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
		private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
		private static final DataField<UIName> uiNameField = DataField.valueOf("uiName", UIName.TYPE, true);
		private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);

		private final ResponseWriter writer;
		private final ResponseWriter tableWriter;
		private final ParentContainer parentContainer;
		/**
		 * Not final and starts as null because it is the only value supplied after construction;
		 * fillRowData rejects a missing iterator.
		 */
		private Iterator<? extends RQLHierarchyElement> childrenIterator;
		private final ChildrenContainer childrenContainer;
		private final RootContainer rootContainer;

		public Read(ResponseWriter writer) {
			this.writer = writer;
			tableWriter = writer.getTableWriter();
			parentContainer = new ParentContainer(this.writer);
			childrenContainer = new ChildrenContainer(this.writer);
			rootContainer = new RootContainer(this.writer);
			// Columns are set once here, in the order addColumns builds them, so the writer knows
			// the full layout before any setter writes data.
			List<Field> columns = new LinkedList<Field>();
			addColumns(columns);
			this.writer.setColumns(columns.toArray(new Field[columns.size()]));
		}

		public void setName(Name name) {
			writer.setData(nameField, name);
		}

		public void setAnyName(AnyName name) {
			writer.setData(anyNameField, name);
		}

		public void setUiName(UIName name) {
			writer.setData(uiNameField, name);
		}

		/**
		 * Sets the given value as the parent.
		 *
		 * @param parent if this is {@code null}, the parent is set to NIL
		 */
		public final void setParent(RQLHierarchyElement parent) {
			// The container writes URIPath.NIL for a null parent, otherwise the parent's path.
			parentContainer.setRQLHierarchyElement(parent);
		}

		public void setLevel(Int32 level) {
			writer.setData(levelField, level);
		}

		public void setLevel(int level) {
			// Convenience overload that wraps the primitive in Int32 and writes the same level
			// column.
			writer.setData(levelField, Int32.valueOf(level));
		}

		public void setIcon(Symbol icon) {
			writer.setData(iconField, icon);
		}

		public void setDescription(Binary description) {
			writer.setData(descriptionField, description);
		}

		public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> iterator) {
			childrenIterator = iterator;
		}

		/**
		 * Sets the given value as the root.
		 *
		 * @param root if this is {@code null}, the root is set to NIL
		 */
		public final void setRoot(RQLHierarchyElement root) {
			rootContainer.setRQLHierarchyElement(root);
		}

		@Override
		public void fillRowData() throws ResourceException {
			try {
				// A missing iterator is reported as missing mandatory data for the children
				// column, so even a childless element needs an empty iterator.
				if (childrenIterator == null) {
					throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
				}
				boolean thereMoreRows;
				// Each pass writes one table row and passes on whether another follows. With two
				// children, pass one sets index 0 and writes true, and pass two sets index 1,
				// writes false and stops. With an empty iterator one row is still written, with
				// false and no child data set.
				do {
					thereMoreRows = false;
					if (childrenIterator.hasNext()) {
						RQLHierarchyElement children = childrenIterator.next();
						childrenContainer.setRQLHierarchyElement(children);
						thereMoreRows = childrenIterator.hasNext();
					}
					tableWriter.write(thereMoreRows);
				} while (thereMoreRows);
			} catch (ResourceException e) {
				// The exception is returned unchanged and rethrown, so callers see the original
				// ResourceException.
				throw unwrapResourceException(e);
			}
		}

		/**
		 * The order fixes the column layout: name, anyName, uiName, parent, level, icon,
		 * description, childrenIndex, children, root, with each container adding its own fields at
		 * its place.
		 */
		private static void addColumns(List<Field> columns) {
			columns.add(nameField);
			columns.add(anyNameField);
			columns.add(uiNameField);
			ParentContainer.addColumns(columns);
			columns.add(levelField);
			columns.add(iconField);
			columns.add(descriptionField);
			ChildrenContainer.addColumns(columns);
			RootContainer.addColumns(columns);
		}

		public static class ParentContainer implements Response {

			private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private ParentContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			/**
			 * Sets the given value as the parent.
			 *
			 * @param parent if this is {@code null}, the parent is set to NIL
			 */
			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement parent) {
				// A null parent becomes URIPath.NIL, so the parent column is always written.
				writer.setData(parentField, parent == null ? URIPath.NIL : parent.getPath());
			}

			@Override
			public void fillRowData() {
			}

			private static void addColumns(List<Field> columns) {
				columns.add(parentField);
			}

		}

		public static class ChildrenContainer implements Response {

			private static final DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);
			private static final IndexField childrenIndexField = new IndexField("childrenIndex");
			private static final TableField childrenTableField = new TableField("childrenContainer", childrenIndexField,
					childrenField);

			private final ResponseWriter tableWriter;
			/**
			 * Counts the rows this container has written. It starts at 0 for each Read and is
			 * never reset, so a second fillRowData on the same Read would continue the numbering.
			 */
			private int rowIndex = 0;

			private ChildrenContainer(ResponseWriter writer) {
				this.tableWriter = writer.getTableWriter();
			}

			/**
			 * Sets the given value in the container.
			 *
			 * @param element if this is {@code null}, the value is set to NIL
			 */
			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement element) {
				// The index is taken before the increment, so the first child gets 0 and the
				// second gets 1.
				tableWriter.setData(childrenIndexField, Int32.valueOf(rowIndex++));
				tableWriter.setData(childrenField, element == null ? URIPath.NIL : element.getPath());
			}

			@Override
			public void fillRowData() {
			}

			private static void addColumns(List<Field> columns) {
				columns.add(childrenIndexField);
				columns.add(childrenField);
			}

		}

		public static class RootContainer implements Response {

			private static final DataField<URIPath> rootField = DataField.valueOf("root", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private RootContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			/**
			 * Sets the given value as the root.
			 *
			 * @param root if this is {@code null}, the root is set to NIL
			 */
			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement root) {
				// A null root becomes URIPath.NIL, so the root column is always written.
				writer.setData(rootField, root == null ? URIPath.NIL : root.getPath());
			}

			@Override
			public void fillRowData() {
			}

			private static void addColumns(List<Field> columns) {
				columns.add(rootField);
			}

		}

		private static ResourceException unwrapResourceException(ResourceException e) {
			return e;
		}

	}

	public static class Update implements Request {

		private static final DataField<UIName> uiNameField = DataField.valueOf("uiName", UIName.TYPE, false);
		private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);
		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);

		private final RequestReader reader;

		public Update(RequestReader reader) throws ResourceException {
			this.reader = reader;
			List<Field> columns = new LinkedList<Field>();
			addColumns(columns);
			// Both checks run before any getter can be called, so a request with unexpected
			// columns or more than one row fails at construction, not on a later read.
			this.reader.checkColumns(columns.toArray(new Field[columns.size()]));
			this.reader.checkSingleRow();
		}

		public UIName getUiName(UIName defaultValue) throws ResourceException {
			return reader.getData(uiNameField, defaultValue);
		}

		public RQLHierarchyElement getParent(RQLHierarchyElement defaultValue) throws ResourceException {
			// The value is read with a null default so that an absent parent can be told apart.
			// Only a present path is resolved through ResourceUtil.loadResource, and a load
			// failure propagates as ResourceException.
			URIPath parentPath = reader.getData(parentField, null);
			try {
				return parentPath == null ? defaultValue : ResourceUtil.loadResource(RQLHierarchyElement.class, parentPath);
			} catch (ResourceException e) {
				throw unwrapResourceException(e);
			}
		}

		public Symbol getIcon(Symbol defaultValue) throws ResourceException {
			return reader.getData(iconField, defaultValue);
		}

		public Binary getDescription(Binary defaultValue) throws ResourceException {
			return reader.getData(descriptionField, defaultValue);
		}

		public boolean isReaderContentEmpty() {
			return reader.isReaderContentEmpty();
		}

		private static void addColumns(List<Field> columns) {
			// Lists the four columns an update may carry; the name, anyName, level, children and
			// root columns of Read are not among them.
			columns.add(uiNameField);
			columns.add(parentField);
			columns.add(iconField);
			columns.add(descriptionField);
		}

		private static ResourceException unwrapResourceException(ResourceException e) {
			return e;
		}
	}
}
