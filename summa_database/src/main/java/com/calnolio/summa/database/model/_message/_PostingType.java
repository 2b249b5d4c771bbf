/*
 * Sends a posting type back as a response row with one URI-path column. The constructor registers
 * that column, setPostingType stores the value, and write sends the row.
 */
package com.calnolio.summa.database.model._message;

import com.calnolio.summa.database.model.PostingType;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _PostingType {
	public static class Read implements Response {
		private final static DataField<URIPath> uriColumn = URI_COLUMN;
		private final ResponseWriter writer;

		public Read(ResponseWriter writer) {
			this.writer = writer;
			this.writer.setColumns(uriColumn);
		}

		public void setPostingType(@Nullable PostingType postingType) {
			// A null posting type is sent as URIPath.NIL, so the column always gets a value;
			// otherwise the posting type's own path is sent.
			this.writer.setData(uriColumn, postingType == null ? URIPath.NIL : postingType.getPath());
		}

		@Override
		public void fillRowData() { }

		@Override
		public void write() {
			writer.write(true);
		}
	}
}
