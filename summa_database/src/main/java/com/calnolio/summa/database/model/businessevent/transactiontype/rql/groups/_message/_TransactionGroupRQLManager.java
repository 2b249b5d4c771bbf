/*
 * Publishes transaction groups as rows with a single URI column. Building a Read gives the writer
 * its one column. setTransactionGroupRQLCapable then puts the group's path, or URIPath.NIL for
 * null, into that column, and write hands the row to the writer. A group is set before each write.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype.rql.groups._message;

import com.calnolio.summa.database.model.businessevent.transactiontype.rql.groups.TransactionGroupRQLCapable;

import ln.base_data.Data;
import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _TransactionGroupRQLManager {

	public static class Read implements Response {

		private static final DataField<URIPath> uriColumn = Read.URI_COLUMN;
		private final ResponseWriter writer;

		public Read(ResponseWriter writer) {
			this.writer = writer;
			// The columns are fixed once here, so any data set later must target this same single
			// column.
			writer.setColumns(new Field[] { uriColumn });
		}

		public void setTransactionGroupRQLCapable(@Nullable TransactionGroupRQLCapable p) {
			// A null group still produces a row, carrying URIPath.NIL rather than leaving the cell
			// unset.
			writer.setData(uriColumn, p == null ? (Data) URIPath.NIL : (Data) p.getPath());
		}

		@Override
		public void fillRowData() {
		}

		@Override
		public void write() {
			writer.write(true);
		}

	}

}
