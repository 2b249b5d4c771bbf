package com.calnolio.summa.database.model._message;

import com.calnolio.summa.database.model.PeriodView;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

/**
 * Response with one URI column that holds the path of a period view.
 */
public abstract class _PeriodView {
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
		public void setPeriodView(@Nullable PeriodView periodView) {
			this.writer.setData(uriColumn, periodView == null ? URIPath.NIL : periodView.getPath());
		}

		@Override
		public void fillRowData() { }

		@Override
		public void write() {
			writer.write(true);
		}
	}
}
