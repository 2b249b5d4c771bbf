/*
 * Defines the request and response messages for reading and updating one valuation level group.
 * Read fills a response writer through its setters, sends the parent through ParentContainer and
 * the adjustment levels through AdjustmentLevelsContainer into a nested table, and its fillRowData
 * then writes one table row per level from an iterator the caller supplies. Update checks the
 * incoming columns in its constructor and lets callers read each value with a fallback default,
 * loading the parent and adjustment-level paths as resources. The adjustment-level iterator must
 * be set before fillRowData, or that call fails.
 */
package com.calnolio.summa.database.model.datalevel.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevelDelta;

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
 * Defines the request and response types to read and update valuation level
 * group information.
 */
public abstract class _ValuationLevelGroupRQLCapable {

	public static class Read implements Response {

		/**
		 * Every Read field passes true as the third argument to DataField.valueOf, whereas every
		 * Update field passes false.
		 */
		private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
		private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
		private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
		private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
		private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
		private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);
		private static final DataField<Bool> containsConsolidationAdjustmentLevelsField = DataField.valueOf("containsConsolidationAdjustmentLevels", Bool.TYPE, true);

		private final ResponseWriter writer;
		private final ResponseWriter tableWriter;
		private final ParentContainer parentContainer;
		/**
		 * Stays null until setAdjustmentLevelsIterator is called, and is consumed by fillRowData.
		 */
		private Iterator<? extends RQLValuationLevelDelta> adjustmentLevelsIterator;
		private final AdjustmentLevelsContainer adjustmentLevelsContainer;

		public Read(ResponseWriter writer) {
			this.writer = writer;
			// tableWriter carries the nested adjustment-level rows; both containers are built on
			// the main writer, and AdjustmentLevelsContainer gets its own table writer from it.
			tableWriter = writer.getTableWriter();
			parentContainer = new ParentContainer(this.writer);
			adjustmentLevelsContainer = new AdjustmentLevelsContainer(this.writer);

			final List<Field> fields = new LinkedList<Field>();
			addColumns(fields);
			// Columns are registered once, in the order addColumns gives, before any setter writes
			// data.
			writer.setColumns(fields.toArray(new Field[fields.size()]));
		}

		public void setName(final Name value) {
			writer.setData(nameField, value);
		}

		public void setAnyName(final AnyName value) {
			writer.setData(anyNameField, value);
		}

		public void setNameAndAttributes(final NameAndAttributes data) {
			writer.setData(nameAndAttributesField, data);
		}

		public final void setParent(final RQLHierarchyElement parent) {
			parentContainer.setRQLHierarchyElement(parent);
		}

		public void setLevel(final Int32 value) {
			writer.setData(levelField, value);
		}

		/**
		 * Overload that boxes a primitive int into Int32 and then writes the same level column.
		 */
		public void setLevel(int level) {
			writer.setData(levelField, Int32.valueOf(level));
		}

		public void setIcon(final Symbol value) {
			writer.setData(iconField, value);
		}

		public void setDescription(final Binary value) {
			writer.setData(descriptionField, value);
		}

		public void setAdjustmentLevelsIterator(final Iterator<? extends RQLValuationLevelDelta> iterator) {
			adjustmentLevelsIterator = iterator;
		}

		public void setContainsConsolidationAdjustmentLevels(final Bool value) {
			writer.setData(containsConsolidationAdjustmentLevelsField, value);
		}

		public void setContainsConsolidationAdjustmentLevels(final boolean value) {
			writer.setData(containsConsolidationAdjustmentLevelsField, Bool.valueOf(value));
		}

		public void fillRowData() throws ResourceException {
			try {
				// An unset iterator is reported as missing data for the adjustment-level column;
				// rethrow returns the same exception, so it propagates unchanged.
				if (adjustmentLevelsIterator == null) throw ContractViolationException.mandatoryDataMissing(AdjustmentLevelsContainer.adjustmentLevelField);
			} catch (ResourceException e) {
				throw rethrow(e);
			}
			boolean hasNextMasterDataRow;
			// The loop runs at least once, so an empty iterator still writes one table row with
			// false and no level set. With two levels A and B, A is set and written with true
			// because B follows. Then B is set and written with false, which ends the loop; A gets
			// index 0 and B index 1.
			do {
				hasNextMasterDataRow = false;
				if (adjustmentLevelsIterator.hasNext()) {
					final RQLValuationLevelDelta next = adjustmentLevelsIterator.next();
					adjustmentLevelsContainer.setRQLValuationLevelDelta(next);
					// The write argument is true only when another level follows the one just set.
					if (adjustmentLevelsIterator.hasNext()) hasNextMasterDataRow = true;
				}
				tableWriter.write(hasNextMasterDataRow);
			} while (hasNextMasterDataRow);
		}

		private static void addColumns(final List<Field> fields) {
			fields.add(nameField);
			fields.add(anyNameField);
			fields.add(nameAndAttributesField);
			// Container columns go in at their place in the order: the parent after
			// name-and-attributes, and the index and adjustment-level columns after description.
			ParentContainer.addColumns(fields);
			fields.add(levelField);
			fields.add(iconField);
			fields.add(descriptionField);
			AdjustmentLevelsContainer.addColumns(fields);
			fields.add(containsConsolidationAdjustmentLevelsField);
		}

		private static ResourceException rethrow(ResourceException e) {
			return e;
		}

		public static class ParentContainer implements Response {

			private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private ParentContainer(final ResponseWriter writer) {
				this.writer = writer;
			}

			public void setRQLHierarchyElement(final @Nullable RQLHierarchyElement parent) {
				// A null parent is written as URIPath.NIL; otherwise the element's path is
				// written.
				writer.setData(parentField, parent == null? URIPath.NIL : parent.getPath());
			}

			public void fillRowData() {}

			private static void addColumns(final List<Field> fields) {
				fields.add(parentField);
			}
		}

		public static class AdjustmentLevelsContainer implements Response {

			/**
			 * tableField is built from indexField and adjustmentLevelField, so the static block
			 * assigns those two first.
			 */
			private static final DataField<URIPath> adjustmentLevelField;
			private static final IndexField indexField;
			private static final TableField tableField;

			static {
				adjustmentLevelField = DataField.valueOf("adjustmentLevels", URIPath.TYPE, true);
				indexField = new IndexField("adjustmentLevelsIndex");
				tableField = new TableField("adjustmentLevelsContainer", indexField, adjustmentLevelField); 
			}

			private final ResponseWriter tableWriter;
			/**
			 * This is the next value for the index column. It goes up on each
			 * setRQLValuationLevelDelta and is never reset, so indices keep counting if the same
			 * instance is filled again.
			 */
			private int rowIndex = 0;

			private AdjustmentLevelsContainer(ResponseWriter parent) {
				tableWriter = parent.getTableWriter();
			}

			public void setRQLValuationLevelDelta(final @Nullable RQLValuationLevelDelta adjustmentLevel) {
				// The post-increment writes the current value before raising it, so the first
				// level gets index 0.
				tableWriter.setData(indexField, Int32.valueOf(rowIndex++));
				tableWriter.setData(adjustmentLevelField, adjustmentLevel == null? URIPath.NIL : adjustmentLevel.getPath());
			}

			public void fillRowData() {}

			private static void addColumns(final List<Field> fields) {
				fields.add(indexField);
				fields.add(adjustmentLevelField);
			}
		}
	}

	public static class Update implements Request {

		private static final DataField<NameAndAttributes> nameAndAttributesField;
		private static final DataField<URIPath> parentField;
		private static final DataField<Symbol> iconField;
		private static final DataField<Binary> descriptionField;

		private static final DataField<URIPath> adjustmentLevelField;
		private static final IndexField indexField;
		private static final TableField tableField;

		static {
			// Each getter below passes its caller's default to getData instead of rejecting an
			// absent value.
			nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
			parentField = DataField.valueOf("parent", URIPath.TYPE, false);
			iconField = DataField.valueOf("icon", Symbol.TYPE, false);
			descriptionField = DataField.valueOf("description", Binary.TYPE, false);

			adjustmentLevelField = DataField.valueOf("adjustmentLevels", URIPath.TYPE, false);
			indexField = new IndexField("adjustmentLevelsIndex", false);
			tableField = new TableField("adjustmentLevels", indexField, adjustmentLevelField);
		}

		private final RequestReader reader;
		private final RequestReader tableReader;

		public Update(RequestReader parent) throws ResourceException {
			reader = parent;
			final List<Field> fields = new LinkedList<Field>();
			addColumns(fields);
			reader.checkColumns(fields.toArray(new Field[fields.size()]));
			// The nested reader for the adjustment-level table comes from the top-level reader
			// through tableField, after the column check and before the single-row check.
			tableReader = reader.getReader(tableField);
			reader.checkSingleRow();
		}

		public NameAndAttributes getNameAndAttributes(final NameAndAttributes def) throws ResourceException {
			return reader.getData(nameAndAttributesField, def);
		}

		public RQLHierarchyElement getParent(final RQLHierarchyElement def) throws ResourceException {
			final URIPath path = reader.getData(parentField, null);
			try {
				// Passing null as the default lets an absent path be detected; the caller's
				// default element is then returned without loading anything.
				if (path == null) return def;
			} catch (ResourceException e) {
				throw rethrow(e);
			}
			return ResourceUtil.loadResource(RQLHierarchyElement.class, path);
		}

		public Symbol getIcon(final Symbol value) throws ResourceException {
			return reader.getData(iconField, value);
		}

		public Binary getDescription(final Binary value) throws ResourceException {
			return reader.getData(descriptionField, value);
		}

		public @Nullable Iterator<RQLValuationLevelDelta> getAdjustmentLevelsIteratorOrNull()
			throws ResourceException {
			// A null data iterator is passed on as a null result, so callers must handle null
			// separately from an empty iterator.
			final Iterator<URIPath> urlIterator = tableReader.getDataIterator(adjustmentLevelField);
			try {
				if (urlIterator == null) return null;
			} catch (ResourceException e) {
				throw rethrow(e);
			}
			// Paths are turned into resources lazily, with one loadResource per next call rather
			// than all up front.
			return new Iterator<RQLValuationLevelDelta>() {
				public boolean hasNext() {
					return urlIterator.hasNext();
				}
				public RQLValuationLevelDelta next() {
					final URIPath path = urlIterator.next();
					try {
						return ResourceUtil.loadResource(RQLValuationLevelDelta.class, path);
					} catch (ResourceException e) {
						// Iterator.next cannot throw a checked exception, so a load failure
						// surfaces as an IllegalStateException that wraps the ResourceException.
						throw new IllegalStateException(e);
					}
				}
			};
		}

		public boolean isReaderContentEmpty() {
			return reader.isReaderContentEmpty();
		}

		private static void addColumns(final List<Field> fields) {
			fields.add(nameAndAttributesField);
			fields.add(parentField);
			fields.add(iconField);
			fields.add(descriptionField);
			// Adjustment levels are registered as one table column here, not as separate index and
			// URI columns.
			fields.add(tableField);
		}

		private static ResourceException rethrow(ResourceException e) {
			return e;
		}
	}
}
