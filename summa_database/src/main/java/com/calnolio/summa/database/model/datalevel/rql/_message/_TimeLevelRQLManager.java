/*
 * Writes the list of time levels as a table response in which each row holds a running index and
 * the path of one RQLTimeLevel. Read owns the iterator and the row loop, while DataLevelContainer
 * sets the two columns of each row on the table writer. setDataLevelIterator must be called before
 * fillRowData.
 */
package com.calnolio.summa.database.model.datalevel.rql._message;

import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevel;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.num.Int32;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

public abstract class _TimeLevelRQLManager {

	public static class Read implements Response {

		private final ResponseWriter writer;
		private final ResponseWriter tableWriter;

		/**
		 * Null until setDataLevelIterator is called; fillRowData reports a null iterator as
		 * missing mandatory data for the dataLevel field.
		 */
		private Iterator<? extends RQLTimeLevel> levelIterator;

		private final DataLevelContainer dataLevelContainer;

		public Read(ResponseWriter writer) {
			this.writer = writer;
			this.tableWriter = this.writer.getTableWriter();
			this.dataLevelContainer = new DataLevelContainer(this.writer);

			final List<Field> fields = new LinkedList<Field>();
			addColumns(fields);
			// The only columns registered are the index and dataLevel columns from
			// DataLevelContainer, and they are set up here before any row is written.
			this.writer.setColumns(fields.toArray(new Field[fields.size()]));
		}

		/** Must be set before {@link Response#fillRowData()}. */
		public void setDataLevelIterator(Iterator<? extends RQLTimeLevel> iterator) {
			this.levelIterator = iterator;
		}

		/** {@link Response#fillRowData()} */
		@Override
		public void fillRowData() throws ResourceException {
			try {
				if (levelIterator == null) throw ContractViolationException.mandatoryDataMissing(DataLevelContainer.dataLevelField);
			} catch (ResourceException e) {
				throw toResourceException(e);
			}

			// One row per level, with write(true) while another follows. For levels L1, L2 and L3
			// the rows get indexes 0, 1 and 2, and write is called with true, true, false. An
			// empty iterator still gives one write(false) call with no row fields set.
			boolean more;
			do {
				more = false;
				if (levelIterator.hasNext()) {
					RQLTimeLevel level = levelIterator.next();
					dataLevelContainer.setRQLTimeLevel(level);
					if (levelIterator.hasNext()) more = true;
				}
				tableWriter.write(more);
			} while (more);
		}

		/** All data fields for this data type. */
		private static void addColumns(List<Field> list) {
			DataLevelContainer.addColumns(list);
		}

		private static ResourceException toResourceException(ResourceException e) {
			return e;
		}

		public static class DataLevelContainer implements Response {

			private static final DataField<URIPath> dataLevelField = DataField.valueOf("dataLevel", URIPath.TYPE, true);

			private static final IndexField indexField = new IndexField("dataLevelIndex");

			private static final TableField tableField = new TableField("dataLevelContainer", indexField, dataLevelField);

			private final ResponseWriter writer;

			private int nextIndex = 0;

			private DataLevelContainer(ResponseWriter writer) {
				// Stores the table writer from the given writer so the index and the path land in
				// the current table row.
				this.writer = writer.getTableWriter();
			}

			public void setRQLTimeLevel(@Nullable RQLTimeLevel element) {
				// The index is read before the increment and the counter is never reset, so
				// numbering keeps rising across rows for this container; a null level is written
				// as URIPath.NIL.
				writer.setData(indexField, Int32.valueOf(nextIndex++));
				writer.setData(dataLevelField, element == null ? URIPath.NIL : element.getPath());
			}

			/** {@link Response#fillRowData()} */
			@Override
			public void fillRowData() {
			}

			/** All data fields for this data type. */
			private static void addColumns(List<Field> list) {
				list.add(indexField);
				list.add(dataLevelField);
			}

		}

	}

}
