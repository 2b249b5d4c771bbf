/*
 * Message types for the satisfaction execute call. ExecuteRequest accepts exactly one row with a
 * rootInterviewForm path and loads it as an InterviewFormRQLCapable. ExecuteResponse writes a
 * four-column row on each write call, holding category text, display name, average rating and
 * comment summary. Columns are declared in each constructor, and the service sets all four values
 * and calls write once per satisfaction factor.
 */
package com.calnolio.adam.database.model.employee._message;

import com.calnolio.adam.database.model.employee.InterviewFormRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.UIName;
import ln.base_data.num.Decimal2;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

public abstract class _SatisfactionRQLService {
	public static class ExecuteRequest implements Request {

		private static final DataField<URIPath> rootInterviewFormField = DataField
				.valueOf("rootInterviewForm", URIPath.TYPE, true);

		private final RequestReader reader;

		public ExecuteRequest(RequestReader reader) throws ResourceException {
			this.reader = reader;
			List<Field> fields = new LinkedList<>();
			addColumns(fields);
			this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
			// A request whose columns differ from rootInterviewForm, or that is not a single row,
			// fails here with ResourceException.
			this.reader.checkSingleRow();
		}

		public InterviewFormRQLCapable getRootInterviewForm() throws ResourceException {
			// The stored path is resolved to the resource it names, typed as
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

		private static final DataField<Text> categoryField = DataField.valueOf("satisfactionCategory", Text.TYPE, true);
		private static final DataField<UIName> nameField = DataField.valueOf("satisfactionName", UIName.TYPE, true);
		/**
		 * Two-decimal average; the service sets Decimal2.NIL when no rating was counted.
		 */
		private static final DataField<Decimal2> averageRatingField = DataField.valueOf("averageSatisfationRating",
				Decimal2.TYPE, true);
		/**
		 * Comment lines gathered from all counted ratings, or TextBlock.NIL when there are none.
		 */
		private static final DataField<TextBlock> commentSummaryField = DataField.valueOf("commentSummary",
				TextBlock.TYPE, true);

		private final ResponseWriter writer;

		public ExecuteResponse(ResponseWriter writer) {
			this.writer = writer;
			List<Field> fields = new LinkedList<>();
			addColumns(fields);
			this.writer.setColumns(fields.toArray(new Field[fields.size()]));
		}

		public void setSatisfactionCategory(Text category) {
			writer.setData(categoryField, category);
		}

		public void setSatisfactionName(UIName name) {
			writer.setData(nameField, name);
		}

		public void setAverageSatisfationRating(Decimal2 averageRating) {
			writer.setData(averageRatingField, averageRating);
		}

		public void setCommentSummary(TextBlock commentSummary) {
			writer.setData(commentSummaryField, commentSummary);
		}

		@Override
		public void fillRowData() throws ResourceException {
		}

		@Override
		public void write() throws ResourceException {
			// Emits one row from the values set on the writer; fillRowData adds nothing here.
			fillRowData();
			writer.write(true);
		}

		private static void addColumns(List<Field> fields) {
			// Column order for setColumns: category, name, average, comments.
			fields.add(categoryField);
			fields.add(nameField);
			fields.add(averageRatingField);
			fields.add(commentSummaryField);
		}
	}
}
