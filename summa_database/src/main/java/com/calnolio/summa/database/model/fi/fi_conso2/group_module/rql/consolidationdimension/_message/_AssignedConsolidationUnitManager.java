/*
 * Builds the response that lists assigned consolidation units as a table of an index column and a
 * unit path column. Read sets the columns at construction, takes the unit iterator through
 * setAssignedConsolidationUnitsIterator and writes one row per unit in fillRowData through the
 * container, which owns the running row index. The iterator has to be set before fillRowData,
 * which otherwise throws a contract violation for the unit path field.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension._message;

import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea.ConsolidationUnitRQLCapable;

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
 * Response messages for reading assigned consolidation units.
 */
public abstract class _AssignedConsolidationUnitManager {
	public static class Read
	implements Response {
		private final ResponseWriter writer;
		private final ResponseWriter tableWriter;
		private Iterator<? extends ConsolidationUnitRQLCapable> unitIterator;
		private final AssignedConsolidationUnitsContainer container;

		/**
		 * The outer writer gets the column list, while the container and the row writes use table
		 * writers obtained from it.
		 */
		public Read(ResponseWriter writer) {
			this.writer = writer;
			tableWriter = writer.getTableWriter();
			container = new AssignedConsolidationUnitsContainer(this.writer);
			List<Field> columns = new LinkedList<Field>();
			addColumns(columns);
			this.writer.setColumns(columns.toArray(new Field[columns.size()]));
		}

		public void setAssignedConsolidationUnitsIterator(Iterator<? extends ConsolidationUnitRQLCapable> unitIterator) {
			this.unitIterator = unitIterator;
		}

		public void fillRowData()
		throws ResourceException {
			try {
				// The null check is the only guard; the surrounding catch rethrows the same
				// ResourceException.
				if (unitIterator == null) {
					throw ContractViolationException.mandatoryDataMissing(AssignedConsolidationUnitsContainer.unitPathField);
				}
			} catch (ResourceException rex) {
				throw passThrough(rex);
			}
			// The flag passed to write says whether more rows follow: three units give
			// write(true), write(true), write(false). With no units the loop still runs once and
			// calls write(false) without setting any data.
			boolean next = false;
			do {
				next = false;
				if (unitIterator.hasNext()) {
					ConsolidationUnitRQLCapable unit = unitIterator.next();
					container.setConsolidationUnitRestCapable(unit);
					if (unitIterator.hasNext()) {
						next = true;
					}
				}
				tableWriter.write(next);
			} while (next);
		}

		private static void addColumns(List<Field> columns) {
			AssignedConsolidationUnitsContainer.addColumns(columns);
		}

		private static ResourceException passThrough(ResourceException rex) {
			return rex;
		}

		public static class AssignedConsolidationUnitsContainer
		implements Response {
			private static final DataField<URIPath> unitPathField = DataField.valueOf("assignedConsolidationUnits",
					URIPath.TYPE, true);
			private static final IndexField indexField = new IndexField("assignedConsolidationUnitsIndex");
			private static final TableField tableField = new TableField("assignedConsolidationUnitsContainer", indexField, new Field[] { unitPathField });
			private final ResponseWriter writer;
			/**
			 * Row numbers begin at 0 and rise with each unit set, giving 0, 1, 2 for three units;
			 * only setConsolidationUnitRestCapable changes this value.
			 */
			private int rowIndex = 0;

			private AssignedConsolidationUnitsContainer(ResponseWriter writer) {
				this.writer = writer.getTableWriter();
			}

			public void setConsolidationUnitRestCapable(@Nullable ConsolidationUnitRQLCapable assignedConsolidationUnits) {
				writer.setData(indexField, Int32.valueOf(rowIndex++));
				// A null unit is written as URIPath.NIL instead of a path, so its row keeps a
				// value in the path column.
				writer.setData(unitPathField, assignedConsolidationUnits == null ? URIPath.NIL
						: assignedConsolidationUnits.getPath());
			}

			public void fillRowData() {}

			private static void addColumns(List<Field> columns) {
				columns.add(indexField);
				columns.add(unitPathField);
			}
		}
	}
}
