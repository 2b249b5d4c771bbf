/*
 * Writes a one-column response that carries the path of a query transaction type, using the uri
 * column inherited through Response; a null item is written as URIPath.NIL.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype.rql.types._message;

import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.QueryTransactionTypeRQLCapable;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

/**
 * {@link QueryTransactionTypeRQLCapable}
 * 
 */
@SuppressWarnings("unused")
public abstract class _QueryTransactionTypeRQLManager {
	
	public static class Read implements Response {
		private static final DataField<URIPath> uriColumn = Read.URI_COLUMN;
		
		private final ResponseWriter writer;
	
		public Read(ResponseWriter writer) {
			this.writer = writer;
			// Only the uri column is registered, so setQueryTransactionTypeRQLCapable supplies the
			// single value this response carries.
			this.writer.setColumns(new Field[] { uriColumn });
		}

		/** @see QueryTransactionTypeRQLCapable */
		public void setQueryTransactionTypeRQLCapable(@Nullable QueryTransactionTypeRQLCapable queryTransactionTypeRQLCapable) {
			this.writer.setData(uriColumn, queryTransactionTypeRQLCapable == null ? URIPath.NIL : queryTransactionTypeRQLCapable.getPath());
		}
		
		public void write() {
			this.writer.write(true);
		}
		
		@Override
		public void fillRowData() {}
	}
}
