package com.calnolio.summa.database.model._message;

import com.calnolio.summa.database.model.Colour;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

/**
 * Response with one URI column that holds the path of a colour.
 */
public abstract class _Colour {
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
		public void setColour(@Nullable Colour colour) {
			this.writer.setData(uriColumn, colour == null ? URIPath.NIL : colour.getPath());
		}

		@Override
		public void fillRowData() { }

		@Override
		public void write() {
			writer.write(true);
		}
	}
}
