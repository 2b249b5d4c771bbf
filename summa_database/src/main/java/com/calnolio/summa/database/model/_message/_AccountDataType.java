package com.calnolio.summa.database.model._message;

import com.calnolio.summa.database.model.AccountDataType;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

/**
 * Response with one URI column that holds the path of an account data type.
 */
public abstract class _AccountDataType {
	public static class Read implements Response {
		private final static DataField<URIPath> uriColumn = URI_COLUMN;
		private final ResponseWriter writer;

		public Read(ResponseWriter writer) {
			this.writer = writer;
			this.writer.setColumns(uriColumn);
		}

		/**
		 * A null value is written as URIPath.NIL, so the column always gets a value.
		 */
		public void setAccountDataType(@Nullable AccountDataType accountDataType) {
			this.writer.setData(uriColumn, accountDataType == null ? URIPath.NIL : accountDataType.getPath());
		}

		@Override
		public void fillRowData() { }

		@Override
		public void write() {
			writer.write(true);
		}
	}
}
