/*
 * Defines the messages for a valuation level. Read writes one response row with names, level,
 * icon, description and the two import flags, plus a parent path and a nested table of adjustment
 * level group paths. Update checks an incoming single-row request and reads its optional values,
 * passing caller-supplied defaults to the reader. Read's constructor registers its columns in a
 * fixed order. The setters then fill the current row, and fillRowData, which needs the group
 * iterator set first, emits the nested rows. Read shares its writer with ParentContainer, while
 * AdjustmentLevelGroupsContainer and Read's own tableWriter both come from that writer's
 * getTableWriter.
 */
package com.calnolio.summa.database.model.datalevel.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.datalevel.rql.ValuationLevelGroupRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Int32;
import ln.base_data.other.Binary;
import ln.base_data.other.Bool;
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
 * Only a holder: all behaviour lives in the nested Read and Update classes and the shared
 * wrapException helper, and being abstract the class is never instantiated itself.
 */
public abstract class _DefaultValuationLevelRQLCapable {

	/**
	 * Response for one valuation level: each setter stores a value in the writer's current row,
	 * while the adjustment level groups are written separately as nested table rows by
	 * fillRowData.
	 */
	public static class Read implements Response {

		// >>>>>>>>> Fields <<<<<<<<<
		private static final DataField<Name> name = DataField.valueOf("name", Name.TYPE, true);

		private static final DataField<AnyName> anyName = DataField.valueOf("anyName", AnyName.TYPE, true);

		private static final DataField<NameAndAttributes> nameAndAttributes = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);

		private static final DataField<Int32> level = DataField.valueOf("level", Int32.TYPE, true);

		private static final DataField<Symbol> icon = DataField.valueOf("icon", Symbol.TYPE, true);

		private static final DataField<Binary> description = DataField.valueOf("description", Binary.TYPE, true);

		private static final DataField<Bool> isDefaultForImports = DataField.valueOf("isDefaultForImports", Bool.TYPE, true);

		private static final DataField<Bool> isOnlyImportsAllowed = DataField.valueOf("isOnlyImportsAllowed", Bool.TYPE, true);

		/**
		 * Main writer, handed to ParentContainer as well, so the parent path lands in the same row
		 * as the scalar fields.
		 */
		private final ResponseWriter writer;
		/**
		 * Used only to emit the nested group rows; AdjustmentLevelGroupsContainer sets the cell
		 * data through its own getTableWriter call on the same main writer.
		 */
		private final ResponseWriter tableWriter;

		// >>>>>>>>> Nested tables and sources as children
		private final ParentContainer parentContainer;
		/**
		 * Stays null until setAdjustmentLevelGroupsIterator is called; fillRowData rejects null
		 * and advances the iterator to its end, so one iterator serves one pass.
		 */
		private Iterator<? extends ValuationLevelGroupRQLCapable> adjustmentLevelGroupsIterator;
		private final AdjustmentLevelGroupsContainer adjustmentLevelGroupsContainer;


		/**
		 * Both containers are built before the columns are registered, and setColumns receives the
		 * combined list, so the column order is fixed for every row this instance writes.
		 */
		public Read(ResponseWriter writer) {
			this.writer = writer;
			this.tableWriter = writer.getTableWriter();
			this.parentContainer = new ParentContainer(this.writer);
			this.adjustmentLevelGroupsContainer = new AdjustmentLevelGroupsContainer(this.writer);

			List<Field> columns = new LinkedList<Field>();
			addColumns(columns);
			this.writer.setColumns(columns.toArray(new Field[columns.size()]));
		}

		public void setName(Name name) {
			this.writer.setData(Read.name, name);
		}

		public void setAnyName(AnyName anyName) {
			this.writer.setData(Read.anyName, anyName);
		}

		public void setNameAndAttributes(NameAndAttributes nameAndAttributes) {
			this.writer.setData(Read.nameAndAttributes, nameAndAttributes);
		}

		/**
		 * Final, so the parent column is always filled through ParentContainer; a null element is
		 * written as URIPath.NIL rather than left out.
		 */
		public final void setParent(RQLHierarchyElement rqlHierarchyElement) {
			this.parentContainer.setRQLHierarchyElement(rqlHierarchyElement);
		}

		public void setLevel(Int32 level) {
			this.writer.setData(Read.level, level);
		}

		/**
		 * Boxes the primitive with Int32.valueOf into the same level column as the Int32 overload.
		 */
		public void setLevel(int level) {
			this.writer.setData(Read.level, Int32.valueOf(level));
		}

		public void setIcon(Symbol icon) {
			this.writer.setData(Read.icon, icon);
		}

		public void setDescription(Binary description) {
			this.writer.setData(Read.description, description);
		}

		/**
		 * Precondition for fillRowData; the iterator is only stored here, not read.
		 */
		public void setAdjustmentLevelGroupsIterator(Iterator<? extends ValuationLevelGroupRQLCapable> iterator) {
			adjustmentLevelGroupsIterator = iterator;
		}

		public void setIsDefaultForImports(Bool isDefaultForImports) {
			this.writer.setData(Read.isDefaultForImports, isDefaultForImports);
		}

		public void setIsDefaultForImports(boolean isDefaultForImports) {
			this.writer.setData(Read.isDefaultForImports, Bool.valueOf(isDefaultForImports));
		}

		public void setIsOnlyImportsAllowed(Bool isOnlyImportsAllowed) {
			this.writer.setData(Read.isOnlyImportsAllowed, isOnlyImportsAllowed);
		}

		public void setIsOnlyImportsAllowed(boolean isOnlyImportsAllowed) {
			this.writer.setData(Read.isOnlyImportsAllowed, Bool.valueOf(isOnlyImportsAllowed));
		}

		public void fillRowData() throws ResourceException {
			try {

				// A missing iterator is reported as missing mandatory data on the
				// adjustmentLevelGroups field, then rethrown through wrapException, which returns
				// it unchanged.
				if (adjustmentLevelGroupsIterator == null) {
					throw ContractViolationException.mandatoryDataMissing(AdjustmentLevelGroupsContainer.adjustmentLevelGroupsField);
				}
			}

			catch (ResourceException resourceException) {
				throw wrapException(resourceException);
			}
			boolean nextRow;
			// Writes one table row per group and tells write whether another row follows. With
			// three groups the calls are write(true), write(true), write(false) with indexes 0, 1
			// and 2. With no groups the loop still runs once and calls write(false) without
			// setting any group data.
			do {
				ValuationLevelGroupRQLCapable nextEntityToFill;
				nextRow = false;
				if (adjustmentLevelGroupsIterator.hasNext()) {
					nextEntityToFill = adjustmentLevelGroupsIterator.next();
					adjustmentLevelGroupsContainer.setValuationLevelGroupRQLCapable(nextEntityToFill);
					if (adjustmentLevelGroupsIterator.hasNext()) {
						nextRow = true;
					}
				}
				this.tableWriter.write(nextRow);
			} while (nextRow);
		}

		/**
		 * Column order: name, anyName, nameAndAttributes, parent, level, icon, description, the
		 * group index and path, then isDefaultForImports and isOnlyImportsAllowed.
		 */
		private static void addColumns(final List<Field> columns) {
			columns.add(name);
			columns.add(anyName);
			columns.add(nameAndAttributes);
			ParentContainer.addColumns(columns);
			columns.add(level);
			columns.add(icon);
			columns.add(description);
			AdjustmentLevelGroupsContainer.addColumns(columns);
			columns.add(isDefaultForImports);
			columns.add(isOnlyImportsAllowed);
		}

		// >>>>>>>>> Nested tables and sources as children <<<<<<<<<

		public static class ParentContainer implements Response {

			// >>>>>>>>> Fields <<<<<<<<<
			private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

			private final ResponseWriter writer;

			// >>>>>>>>> Functions <<<<<<<<<

			private ParentContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlHierarchyElement) {
				// Writes the element's path into the shared row, or URIPath.NIL when no parent is
				// given.
				this.writer.setData(parentField, rqlHierarchyElement == null ? URIPath.NIL : rqlHierarchyElement.getPath());
			}

			public void fillRowData() {
			}

			/**
			 * Adds only the parent path column, so Read can place it right after
			 * nameAndAttributes.
			 */
			private static void addColumns(final List<Field> columns) {
				columns.add(parentField);
			}
		}

		public static class AdjustmentLevelGroupsContainer implements Response {

			// >>>>>>>>> Fields <<<<<<<<<
			private static final DataField<URIPath> adjustmentLevelGroupsField = DataField.valueOf("adjustmentLevelGroups", URIPath.TYPE, true);

			// >>>>>>>>> Columns <<<<<<<<<
			private static final IndexField indexField = new IndexField("adjustmentLevelGroupsIndex");
			private static final TableField tableField = new TableField("adjustmentLevelGroupsContainer", indexField,
				new Field[]{adjustmentLevelGroupsField});
			private final ResponseWriter writer;

			/**
			 * Row counter starting at 0 and never reset, so indexes keep rising across every group
			 * set on this instance.
			 */
			private int index = 0;


			private AdjustmentLevelGroupsContainer(ResponseWriter writer) {
				// Keeps the table writer instead of the main one, so group cells go to the nested
				// table rather than the top-level row.
				this.writer = writer.getTableWriter();
			}

			public void setValuationLevelGroupRQLCapable(@Nullable ValuationLevelGroupRQLCapable valuationLevelGroupRQLCapable) {
				// Post-increment: the first group gets index 0, the second 1. The index is used up
				// even for a null group, whose path is then written as URIPath.NIL.
				this.writer.setData(indexField, Int32.valueOf(index ++));
				this.writer.setData(adjustmentLevelGroupsField, valuationLevelGroupRQLCapable == null ? URIPath.NIL : valuationLevelGroupRQLCapable.getPath());
			}

			public void fillRowData() {
			}

			/**
			 * Contributes the index and path columns to Read's column list, in that order.
			 */
			private static void addColumns(final List<Field> columns) {
				columns.add(indexField);
				columns.add(adjustmentLevelGroupsField);
			}
		}

	}

	/**
	 * Request for changing a valuation level: every field is declared with false where Read uses
	 * true, and each getter passes the caller's default straight to the reader.
	 */
	public static class Update implements Request {

		// >>>>>>>>> Fields <<<<<<<<<
		private static final DataField<NameAndAttributes> nameAndAttributes = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);

		private static final DataField<URIPath> parent = DataField.valueOf("parent", URIPath.TYPE, false);

		private static final DataField<Symbol> icon = DataField.valueOf("icon", Symbol.TYPE, false);

		private static final DataField<Binary> description = DataField.valueOf("description", Binary.TYPE, false);

		private static final DataField<Bool> isDefaultForImports = DataField.valueOf("isDefaultForImports", Bool.TYPE, false);

		private static final DataField<Bool> isOnlyImportsAllowed = DataField.valueOf("isOnlyImportsAllowed", Bool.TYPE, false);

		private final RequestReader requestReader;

		/**
		 * Checks run before any getter can be used: checkColumns validates the request against
		 * this column list, then checkSingleRow is applied; a failing check propagates out of the
		 * constructor.
		 */
		public Update(RequestReader requestReader) throws calnolio.api.rest.exceptions.ResourceException {
			this.requestReader = requestReader;
			List<Field> columns = new LinkedList<Field>();
			addColumns(columns);
			this.requestReader.checkColumns(columns.toArray(new Field[columns.size()]));
			this.requestReader.checkSingleRow();
		}


		// >>>>>>>>> Retrieve column construction <<<<<<<<<
		public NameAndAttributes getNameAndAttributes(NameAndAttributes defaultValue) throws ResourceException {
			return this.requestReader.getData(nameAndAttributes, defaultValue);
		}

		public RQLHierarchyElement getParent(RQLHierarchyElement defaultValue) throws ResourceException {
			// Reads with a null default so an absent parent can be told apart; then the caller's
			// default is returned unchanged, otherwise the path is loaded and cast to
			// RQLHierarchyElement.
			URIPath resourcePath = this.requestReader.getData(parent, null);
			try {
				if (resourcePath == null) {
					return defaultValue;
				}
			}

			catch (ResourceException resourceException) {
				throw wrapException(resourceException);
			}
			return (RQLHierarchyElement) ResourceUtil.loadResource(RQLHierarchyElement.class, resourcePath);
		}

		public Symbol getIcon(Symbol defaultValue) throws ResourceException {
			return this.requestReader.getData(icon, defaultValue);
		}

		public Binary getDescription(Binary defaultValue) throws ResourceException {
			return this.requestReader.getData(description, defaultValue);
		}

		public Bool getIsDefaultForImports(Bool defaultValue) throws ResourceException {
			return this.requestReader.getData(isDefaultForImports, defaultValue);
		}

		/**
		 * Primitive variant: the default is boxed with Bool.valueOf and the result unboxed, so the
		 * caller never handles a Bool.
		 */
		public boolean isisDefaultForImports(boolean defaultValue) throws ResourceException {
			return this.requestReader.getData(isDefaultForImports, Bool.valueOf(defaultValue)).booleanValue();
		}

		public Bool getIsOnlyImportsAllowed(Bool defaultValue) throws ResourceException {
			return this.requestReader.getData(isOnlyImportsAllowed, defaultValue);
		}

		public boolean isisOnlyImportsAllowed(boolean defaultValue) throws ResourceException {
			return this.requestReader.getData(isOnlyImportsAllowed, Bool.valueOf(defaultValue)).booleanValue();
		}

		/**
		 * Delegates straight to the reader; none of the getters consult it.
		 */
		public boolean isReaderContentEmpty() {
			return this.requestReader.isReaderContentEmpty();
		}

		/**
		 * Fields accepted by checkColumns; unlike Read there are no name, anyName, level or group
		 * columns.
		 */
		private static void addColumns(final List<Field> columns) {
			columns.add(nameAndAttributes);
			columns.add(parent);
			columns.add(icon);
			columns.add(description);
			columns.add(isDefaultForImports);
			columns.add(isOnlyImportsAllowed);
		}
	}

	/**
	 * Returns its argument unchanged, so each catch that calls it rethrows the original exception.
	 */
	private static ResourceException wrapException(ResourceException resourceException) {

		return resourceException;

	}
}
