/*
 * Message types for an execute call on an interview-form service. ExecuteRequest reads one
 * rootInterviewForm path from a single-row request and loads it as an InterviewFormRQLCapable.
 * ExecuteResponse writes rows that each hold one interviewForm path. Both declare their columns in
 * the constructor, so a request of the wrong shape fails before any data is read.
 */
package com.calnolio.adam.database.model.employee._message;

import com.calnolio.adam.database.model.employee.InterviewFormRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _InterviewFormRQLService {
	public static class ExecuteRequest implements Request {

		private static final DataField<URIPath> rootInterviewFormField = DataField
				.valueOf("rootInterviewForm", URIPath.TYPE, true);

		private final RequestReader reader;

		public ExecuteRequest(RequestReader reader) throws ResourceException {
			this.reader = reader;
			List<Field> fields = new LinkedList<>();
			addColumns(fields);
			// checkColumns and checkSingleRow reject a request whose columns differ from the
			// declared list or that is not a single row, so the constructor throws
			// ResourceException on such input.
			this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
			this.reader.checkSingleRow();
		}

		public InterviewFormRQLCapable getRootInterviewForm() throws ResourceException {
			// Reads the stored path and loads the resource it names, typed as
			// InterviewFormRQLCapable.
			URIPath rootInterviewFormUri = this.reader.getData(rootInterviewFormField, null);
			return ResourceUtil.loadResource(InterviewFormRQLCapable.class, rootInterviewFormUri);
		}

		@Override
		public boolean isReaderContentEmpty() {
			return reader.isReaderContentEmpty();
		}

		private static void addColumns(List<Field> fields) {
			fields.add(rootInterviewFormField);
		}
	}

	public static class ExecuteResponse implements Response {

		private final ResponseWriter writer;
		private final InterviewFormContainer interviewFormContainer;

		public ExecuteResponse(ResponseWriter writer) {
			this.writer = writer;
			// The container shares this writer, so its setter fills the same row that write emits.
			this.interviewFormContainer = new InterviewFormContainer(this.writer);
			List<Field> fields = new LinkedList<>();
			addColumns(fields);
			this.writer.setColumns(fields.toArray(new Field[fields.size()]));
		}

		public final void setInterviewForm(InterviewFormRQLCapable rqlCapable) {
			interviewFormContainer.setInterviewFormRQLCapable(rqlCapable);
		}

		@Override
		@SuppressWarnings("JavadocReference")
		public void fillRowData() throws ResourceException {
		}

		@Override
		public void write() throws ResourceException {
			// fillRowData is empty here; write still calls it before emitting the current row.
			fillRowData();
			writer.write(true);
		}

		private static void addColumns(List<Field> fields) {
			InterviewFormContainer.addColumns(fields);
		}

		public static class InterviewFormContainer implements Response {

			private static final DataField<URIPath> interviewFormField = DataField
					.valueOf("interviewForm", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private InterviewFormContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			public void setInterviewFormRQLCapable(@Nullable InterviewFormRQLCapable rqlCapable) {
				// A null form is written as URIPath.NIL.
				writer.setData(interviewFormField, rqlCapable == null ? URIPath.NIL : rqlCapable.getPath());
			}

			@Override
			@SuppressWarnings("JavadocReference")
			public void fillRowData() {
			}

			private static void addColumns(List<Field> fields) {
				fields.add(interviewFormField);
			}
		}
	}
}
