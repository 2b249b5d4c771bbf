/*
 * Builds the response for reading the dimension elements of a consolidation dimension as a table
 * with an index column and an element path column. Read declares those columns on the writer when
 * constructed, receives an iterator through its setter and, in fillRowData, hands each element to
 * the container, which fills one row's index and path on the table writer. The setter must be
 * called before fillRowData, or a contract violation naming the element path field is thrown.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension._message;

import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension.ConsolidationDimensionElementRQLCapable;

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

/**
 * Response messages for reading the consolidation dimension elements assigned to a consolidation dimension.
 */
public abstract class _AssignedConsolidationDimensionElementManager {
	public static class Read
	implements Response {
		private final ResponseWriter writer;
		private final ResponseWriter tableWriter;
		private Iterator<? extends ConsolidationDimensionElementRQLCapable> elementIterator;
		private final ConsolidationDimensionElementContainer container;

		/**
		 * Columns come from the container in index, path order and are set on the outer writer,
		 * while row data goes through the table writer.
		 */
		public Read(ResponseWriter writer) {
			this.writer = writer;
			tableWriter = writer.getTableWriter();
			container = new ConsolidationDimensionElementContainer(this.writer);
			List<Field> columns = new LinkedList<Field>();
			addColumns(columns);
			this.writer.setColumns(columns.toArray(new Field[columns.size()]));
		}

		public void setConsolidationDimensionElementIterator(Iterator<? extends ConsolidationDimensionElementRQLCapable> elementIterator) {
			this.elementIterator = elementIterator;
		}

		public void fillRowData()
		throws ResourceException {
			try {
				// A missing iterator is the only checked precondition; the catch rethrows the
				// ResourceException unchanged.
				if (elementIterator == null) {
					throw ContractViolationException.mandatoryDataMissing(ConsolidationDimensionElementContainer.elementPathField);
				}
			} catch (ResourceException rex) {
				throw passThrough(rex);
			}
			// Each pass fills at most one row and tells write whether another follows: with
			// elements A and B, the first pass fills A and calls write(true), the second fills B,
			// calls write(false) and stops. An empty iterator still makes one write(false) call
			// with no row data set.
			boolean next = false;
			do {
				next = false;
				if (elementIterator.hasNext()) {
					ConsolidationDimensionElementRQLCapable element = elementIterator.next();
					container.setConsolidationDimensionElementRQLCapable(element);
					if (elementIterator.hasNext()) {
						next = true;
					}
				}
				tableWriter.write(next);
			} while (next);
		}

		private static void addColumns(List<Field> columns) {
			ConsolidationDimensionElementContainer.addColumns(columns);
		}

		private static ResourceException passThrough(ResourceException rex) {
			return rex;
		}

		public static class ConsolidationDimensionElementContainer
		implements Response {
			private static final DataField<URIPath> elementPathField = DataField.valueOf("consolidationDimensionElement", URIPath.TYPE,
					true);
			private static final IndexField indexField = new IndexField("consolidationDimensionElementIndex");
			private static final TableField tableField = new TableField("consolidationDimensionElementContainer", indexField, new Field[] { elementPathField });
			private final ResponseWriter writer;
			/**
			 * Starts at 0 and grows by one with every element set, so the index column reads 0, 1,
			 * 2 in iteration order; nothing in this class resets it.
			 */
			private int rowIndex = 0;

			private ConsolidationDimensionElementContainer(ResponseWriter writer) {
				this.writer = writer.getTableWriter();
			}

			public void setConsolidationDimensionElementRQLCapable(
					@Nullable ConsolidationDimensionElementRQLCapable consolidationDimensionElement) {
				writer.setData(indexField, Int32.valueOf(rowIndex++));
				// A null element is written as URIPath.NIL, so the path column still receives a
				// value for that row.
				writer.setData(elementPathField, consolidationDimensionElement == null ? URIPath.NIL
						: consolidationDimensionElement.getPath());
			}

			public void fillRowData() {}

			private static void addColumns(List<Field> columns) {
				columns.add(indexField);
				columns.add(elementPathField);
			}
		}
	}
}
