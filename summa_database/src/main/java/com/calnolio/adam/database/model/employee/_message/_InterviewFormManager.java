/*
 * Response writer for a single-column result holding the path of one interview form. Read
 * registers the column in its constructor; callers then set the form and call write.
 */
package com.calnolio.adam.database.model.employee._message;

import com.calnolio.adam.database.model.employee.InterviewFormRQLCapable;

import ln.base_data.uri.URIPath;

import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _InterviewFormManager {
	public static class Read implements Response {

		private static final DataField<URIPath> uriColumn = URI_COLUMN;

		private final ResponseWriter writer;

		public Read(ResponseWriter writer) {
			this.writer = writer;
			this.writer.setColumns(new Field[] { uriColumn });
		}

		public void setInterviewFormRQLCapable(@Nullable InterviewFormRQLCapable rqlCapable) {
			// A null form is written as URIPath.NIL instead of failing on getPath.
			writer.setData(uriColumn, rqlCapable == null ? URIPath.NIL : rqlCapable.getPath());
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
