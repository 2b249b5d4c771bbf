package com.calnolio.summa.database.model.financial.rql.financialpositionmodel._message;

import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.num.Int32;
import ln.base_data.text.ID;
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
 * <p>
 * RequestResponseSOM group read message
 * </p>
 */
public abstract class _FinancialPositionModelGroupRQLCapable {

	/**
	 * <p>
	 * RequestResponseSOM group read message.
	 * </p>
	 */
	public static class Read implements Response {

		/**
		 * Persisted ID.
		 */
		private static final DataField<ID> idField = DataField.valueOf("id", ID.TYPE, true);
		/**
		 * Row-level fields go through writer. The per-hierarchy rows go through tableWriter, which
		 * the container also takes from this same writer.
		 */
		private final ResponseWriter writer;
		private final ResponseWriter tableWriter;
		private Iterator<? extends FinancialPositionModelRQLCapable> accountHierarchiesIterator;
		private final AccountHierarchiesContainer accountHierarchiesContainer;

		public Read(final ResponseWriter writer) {
			this.writer = writer;
			this.tableWriter = writer.getTableWriter();
			this.accountHierarchiesContainer = new AccountHierarchiesContainer(this.writer);
			final List<Field> cols = new LinkedList<Field>();
			addColumns(cols);
			// Columns are registered once, in the order addColumns builds: id, then the index and
			// the account hierarchy reference of the embedded table.
			this.writer.setColumns(cols.toArray(new Field[cols.size()]));
		}

		/**
		 * Set method for Persisted ID.
		 */
		public void setId(final ID id) {
			writer.setData(idField, id);
		}

		/**
		 * <p>
		 * Sets the iterator over the account hierarchies.
		 * </p>
		 */
		public void setAccountHierarchiesIterator(final Iterator<? extends FinancialPositionModelRQLCapable> iterator) {
			this.accountHierarchiesIterator = iterator;
		}

		/**
		 * <p>
		 * Writes individual rows to the table.
		 * </p>
		 */
		@Override
		public void fillRowData() throws ResourceException {
			try {
				// Without an iterator no table rows can be produced, so the missing data is
				// reported against the account hierarchies column.
				if (accountHierarchiesIterator == null) {
					throw ContractViolationException.mandatoryDataMissing(AccountHierarchiesContainer.accountHierarchiesField);
				}
			}
			catch (final ResourceException e) { throw toResourceException(e); }
			// Writes one table row per element and passes true while another element follows. For
			// three elements the calls are write(true), write(true) and write(false), with indexes
			// 0, 1 and 2. An empty iterator still produces one write(false) with no reference set.
			boolean more;
			do {
				more = false;
				if (accountHierarchiesIterator.hasNext()) {
					final FinancialPositionModelRQLCapable current = accountHierarchiesIterator.next();
					accountHierarchiesContainer.setFinancialPositionModelRQLCapable(current);
					if (accountHierarchiesIterator.hasNext()) {
						more = true;
					}
				}
				tableWriter.write(more);
			}
			while (more);
		}

		/**
		 * <p>
		 * Adds columns to list.
		 * </p>
		 */
		private static void addColumns(final List<Field> cols) {
			cols.add(idField);
			AccountHierarchiesContainer.addColumns(cols);

		}

		/**
		 * <p>
		 * Returns the given exception unchanged.
		 * </p>
		 */
		private static ResourceException toResourceException(final ResourceException e) {
			return e;
		}

		/**
		 * <p>
		 * Embedded type for the column account hierarchies of the document FinancialPositionModelGroup, reading response writer interface.
		 * </p>
		 */
		public static class AccountHierarchiesContainer implements Response {

			/**
			 * Field definition for the column account hierarchies.
			 */
			private static final DataField<URIPath> accountHierarchiesField = DataField.valueOf("accountHierarchies", URIPath.TYPE, true);
			private static final IndexField accountHierarchiesIndexField = new IndexField("accountHierarchiesIndex");
			private static final TableField accountHierarchiesTableField = new TableField("accountHierarchiesContainer", accountHierarchiesIndexField,
					new Field[] { accountHierarchiesField });
			private final ResponseWriter tableWriter;
			/**
			 * Counts rows set through this container. It starts at 0 and is never reset, so a
			 * second fill on the same instance continues the numbering.
			 */
			private int rowCount = 0;

			private AccountHierarchiesContainer(final ResponseWriter writer) {
				this.tableWriter = writer.getTableWriter();
			}

			/**
			 * <p>
			 * Set method for references.
			 * </p>
			 */
			public void setFinancialPositionModelRQLCapable(@Nullable final FinancialPositionModelRQLCapable value) {
				// The index is set before the reference so both belong to the same row. The
				// post-increment gives the first element index 0.
				tableWriter.setData(accountHierarchiesIndexField, Int32.valueOf(rowCount++));
				// A null element is written as URIPath.NIL rather than left unset.
				tableWriter.setData(accountHierarchiesField, value == null ? URIPath.NIL : value.getPath());
			}

			/**
			 * <p>
			 * ResponseWriter interface, presently we have no field to write.
			 * </p>
			 */
			@Override
			public void fillRowData() {
				// no field to write
			}

			/**
			 * <p>
			 * Adds columns to list.
			 * </p>
			 */
			private static void addColumns(final List<Field> cols) {
				cols.add(accountHierarchiesIndexField);
				cols.add(accountHierarchiesField);

			}

		}
	}
}
