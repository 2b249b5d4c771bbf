/*
 * Writes one SalutationKey reference as a single-column response holding its URI path. The
 * constructor declares the column, setSalutationKey fills it, and write sends the row. A null key
 * becomes URIPath.NIL.
 */
package com.calnolio.summa.database.model.user._message;

import com.calnolio.summa.database.model.user.SalutationKey;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _SalutationKey {

	public static class Read implements Response {

		private static final DataField<URIPath> pathField = Read.URI_COLUMN;
		private final ResponseWriter writer;

		public Read(ResponseWriter writer) {
			this.writer = writer;
			writer.setColumns(new Field[] {pathField});
		}

		public void setSalutationKey(@Nullable SalutationKey value) {
			writer.setData(pathField, (value == null) ? URIPath.NIL : value.getPath());
		}

		public void fillRowData() {
			// nothing
		}

		@Override
		public void write() {
			writer.write(true);
		}
	}
}
