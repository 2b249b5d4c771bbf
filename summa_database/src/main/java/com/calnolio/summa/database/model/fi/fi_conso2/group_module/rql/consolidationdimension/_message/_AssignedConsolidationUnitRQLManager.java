/*
 * Writes the read response for assigned consolidation units as rows of an index and a unit path.
 * The constructor registers both columns with the writer; a caller then supplies the unit iterator
 * and calls fillRowData, which passes each unit to the container to fill the next row on the table
 * writer. Calling fillRowData before the iterator is set raises a contract violation for the unit
 * path field.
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
public abstract class _AssignedConsolidationUnitRQLManager {
	public static class Read
	implements Response {
		private final ResponseWriter writer;
		private final ResponseWriter tableWriter;
		private Iterator<? extends ConsolidationUnitRQLCapable> unitIterator;
		private final AssignedConsolidationUnitsContainer container;

		/**
		 * Column setup happens once per Read, on the outer writer, in index-then-path order taken
		 * from the container.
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
				// Only a missing iterator is checked; the catch hands the same ResourceException
				// back to the caller.
				if (unitIterator == null) {
					throw ContractViolationException.mandatoryDataMissing(AssignedConsolidationUnitsContainer.unitPathField);
				}
			} catch (ResourceException rex) {
				throw passThrough(rex);
			}
			// Each pass fills one unit and writes with a flag that is true only while more units
			// remain, so a single unit gives one write(false). An empty iterator still reaches
			// write(false) once, with no row data set.
			boolean next = false;
			do {
				next = false;
				if (unitIterator.hasNext()) {
					ConsolidationUnitRQLCapable unit = unitIterator.next();
					container.setConsolidationUnitRQLCapable(unit);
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
			 * Counter for the index column, starting at 0 and increased after each write, so rows
			 * read 0, 1, 2 in the order units arrive.
			 */
			private int rowIndex = 0;

			private AssignedConsolidationUnitsContainer(ResponseWriter writer) {
				this.writer = writer.getTableWriter();
			}
			public void setConsolidationUnitRQLCapable(@Nullable ConsolidationUnitRQLCapable assignedConsolidationUnits) {
				writer.setData(indexField, Int32.valueOf(rowIndex++));
				// Null maps to URIPath.NIL, so a row written for a null unit still carries a path
				// value.
				writer.setData(unitPathField, 
						assignedConsolidationUnits == null ? URIPath.NIL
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
