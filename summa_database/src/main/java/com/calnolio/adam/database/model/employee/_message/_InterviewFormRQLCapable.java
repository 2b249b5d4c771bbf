/*
 * Writes a nested, table-shaped response describing an interview form. The top row holds the form
 * name and three user paths, with a table of evaluations below it and, under each evaluation, a
 * table of team-member ratings. Read owns the top writer and one object per part: the three
 * containers write into that same writer, while Evaluation takes the nested table writers. Callers
 * set the top-level values and an iterator of Evaluation objects; fillRowData then walks that
 * iterator. All columns, nested ones included, are registered once in Read's constructor.
 */
package com.calnolio.adam.database.model.employee._message;

import com.calnolio.summa.database.model.user.UserRQLWrapper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.num.Int32;
import ln.base_data.text.Name;
import ln.base_data.text.TextBlock;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _InterviewFormRQLCapable {
	public static class Read implements Response {

		private static final DataField<Name> formNameField = DataField.valueOf("formName", Name.TYPE, true);

		private final ResponseWriter writer;
		private final ResponseWriter tableWriter;
		private final UserContainer userContainer;
		private final TeamLContainer teamLContainer;
		private final FourEyesTeamLContainer fourEyesTeamLContainer;
		private final Evaluation evaluation;

		public Read(ResponseWriter writer) {
			this.writer = writer;
			// Table writer that receives one row per evaluation in fillRowData.
			this.tableWriter = this.writer.getTableWriter();
			this.userContainer = new UserContainer(this.writer);
			this.teamLContainer = new TeamLContainer(this.writer);
			this.fourEyesTeamLContainer = new FourEyesTeamLContainer(this.writer);
			// Evaluation is given the top writer and derives its own table writers from it, so the
			// instance returned by getEvaluation writes into the nested tables.
			this.evaluation = new Evaluation(this.writer);
			List<Field> fields = new LinkedList<>();
			addColumns(fields);
			// Columns are fixed here, before any data is set. The list is flat and also holds the
			// evaluation and team-member columns.
			this.writer.setColumns(fields.toArray(new Field[fields.size()]));
		}

		public void setFormName(Name formName) {
			writer.setData(formNameField, formName);
		}

		public final void setUser(UserRQLWrapper user) {
			this.userContainer.setUserRQLWrapper(user);
		}

		public final void setTeamL(UserRQLWrapper teamLUserRQLWrapper) {
			this.teamLContainer.setUserRQLWrapper(teamLUserRQLWrapper);
		}

		public final void setFourEyesTeamL(UserRQLWrapper teamLUserRQLWrapper) {
			this.fourEyesTeamLContainer.setUserRQLWrapper(teamLUserRQLWrapper);
		}

		/**
		 * Must be set before fillRowData, which throws a contract violation while it is null.
		 */
		private Iterator<? extends Evaluation> evaluationIterator;

		public void setEvaluationIterator(Iterator<? extends Evaluation> evaluationIterator) {
			this.evaluationIterator = evaluationIterator;
		}

		/**
		 * Returns the single Evaluation built in the constructor, so every caller fills the same
		 * instance.
		 */
		public Evaluation getEvaluation() {
			return this.evaluation;
		}

		@SuppressWarnings("JavadocReference")
		@Override
		public void fillRowData() throws ResourceException {
			if (evaluationIterator == null) {
				throw ContractViolationException.mandatoryDataMissing("Evaluation");
			}

			boolean doContinue;
			// Each pass fills one evaluation and writes a row, passing true while another
			// evaluation follows. Two evaluations give write(true) then write(false); an empty
			// iterator still gives one write(false).
			do {
				doContinue = false;
				if (evaluationIterator.hasNext()) {
					// Calls fillRowData rather than write, so the evaluation's own
					// writer.write(true) is not triggered here; the row is closed by
					// tableWriter.write below.
					evaluationIterator.next().fillRowData();
					if (evaluationIterator.hasNext()) {
						doContinue = true;
					}
				}
				tableWriter.write(doContinue);
			} while (doContinue);
		}

		/**
		 * Fixes the column order handed to setColumns: form name, user, teamL, fourEyesTeamL, then
		 * the evaluation columns.
		 */
		private static void addColumns(List<Field> fields) {
			fields.add(formNameField);
			UserContainer.addColumns(fields);
			TeamLContainer.addColumns(fields);
			FourEyesTeamLContainer.addColumns(fields);
			Evaluation.addColumns(fields);
		}

		/**
		 * Keeps no state besides the writer; it puts the employee user's path straight into the
		 * writer it shares with Read.
		 */
		public static class UserContainer implements Response {

			private static final DataField<URIPath> userField = DataField.valueOf("user", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private UserContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			public void setUserRQLWrapper(@Nullable UserRQLWrapper user) {
				// A null wrapper is written as URIPath.NIL, as in the two team-lead containers
				// below.
				writer.setData(userField, user == null ? URIPath.NIL : user.getPath());
			}

			@Override
			@SuppressWarnings("JavadocReference")
			public void fillRowData() {
			}

			private static void addColumns(List<Field> fields) {
				fields.add(userField);
			}
		}

		public static class TeamLContainer implements Response {

			private static final DataField<URIPath> teamLField = DataField.valueOf("teamL", URIPath.TYPE, true);

			private final ResponseWriter writer;

			private TeamLContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			public void setUserRQLWrapper(@Nullable UserRQLWrapper teamLUserRQLWrapper) {
				writer.setData(teamLField, teamLUserRQLWrapper == null ? URIPath.NIL : teamLUserRQLWrapper.getPath());
			}

			@Override
			@SuppressWarnings("JavadocReference")
			public void fillRowData() {
			}

			private static void addColumns(List<Field> fields) {
				fields.add(teamLField);
			}
		}

		public static class FourEyesTeamLContainer implements Response {

			private static final DataField<URIPath> fourEyesTeamLField = DataField.valueOf("fourEyesTeamL", URIPath.TYPE,
					true);

			private final ResponseWriter writer;

			private FourEyesTeamLContainer(ResponseWriter writer) {
				this.writer = writer;
			}

			public void setUserRQLWrapper(@Nullable UserRQLWrapper teamLUserRQLWrapper) {
				writer.setData(fourEyesTeamLField,
						teamLUserRQLWrapper == null ? URIPath.NIL : teamLUserRQLWrapper.getPath());
			}

			@Override
			@SuppressWarnings("JavadocReference")
			public void fillRowData() {
			}

			private static void addColumns(List<Field> fields) {
				fields.add(fourEyesTeamLField);
			}
		}

		/**
		 * Fills the evaluation table. Its setters write one evaluation's values into the nested
		 * writer, and fillRowData adds a row index and a sub-table of team-member ratings.
		 */
		public static class Evaluation implements Response {

			/**
			 * Index columns number the rows of the evaluation table and of the team-member
			 * sub-table.
			 */
			private static final IndexField indexField = new IndexField("evaluation.Index");
			private static final DataField<Name> criterionNameField = DataField
					.valueOf("evaluation.criterionName", Name.TYPE, true);
			private static final DataField<Int32> ratingByUserField = DataField
					.valueOf("evaluation.ratingByUser", Int32.TYPE, true);
			private static final DataField<Int32> ratingByTeamLField = DataField
					.valueOf("evaluation.ratingByTeamL", Int32.TYPE, true);
			private static final IndexField ratingsByTeamMembersIndexField = new IndexField(
					"evaluation.ratingsByTeamMembersIndex");
			private static final DataField<Int32> ratingsByTeamMembersField = DataField
					.valueOf("evaluation.ratingsByTeamMembers", Int32.TYPE, true);
			private static final DataField<TextBlock> commentByUserField = DataField
					.valueOf("evaluation.commentByUser", TextBlock.TYPE, true);
			private static final DataField<TextBlock> commentByTeamLField = DataField
					.valueOf("evaluation.commentByTeamL", TextBlock.TYPE, true);

			private final ResponseWriter writer;

			/**
			 * Row counter for the evaluation table. It is never reset, so successive fillRowData
			 * calls on this instance get 0, 1, 2 and so on.
			 */
			private int index = 0;
			private final ResponseWriter tableWriter;
			/**
			 * Must be set before fillRowData, which throws while it is null; it is not cleared
			 * after use.
			 */
			private Iterator<Int32> ratingsByTeamMembersIterator;

			private Evaluation(ResponseWriter writer) {
				// The writer comes from the parent's getTableWriter(), so evaluation data goes to
				// the nested table, not the parent row. The team-member list nests below it.
				this.writer = writer.getTableWriter();
				// One level deeper than writer: the sub-table of team-member ratings for the
				// current evaluation.
				this.tableWriter = this.writer.getTableWriter();
			}

			public void setCriterionName(Name criterionName) {
				writer.setData(criterionNameField, criterionName);
			}

			public void setRatingByUser(Int32 ratingByUser) {
				writer.setData(ratingByUserField, ratingByUser);
			}

			public void setRatingByUser(final int ratingByUser) {
				writer.setData(ratingByUserField, Int32.valueOf(ratingByUser));
			}

			public void setRatingByTeamL(Int32 ratingByTeamL) {
				writer.setData(ratingByTeamLField, ratingByTeamL);
			}

			public void setRatingByTeamL(final int ratingByTeamL) {
				writer.setData(ratingByTeamLField, Int32.valueOf(ratingByTeamL));
			}

			public void setRatingsByTeamMembersIterator(Iterator<Int32> ratingsByTeamMembers) {
				this.ratingsByTeamMembersIterator = ratingsByTeamMembers;
			}

			public void setCommentByUser(TextBlock commentByUser) {
				writer.setData(commentByUserField, commentByUser);
			}

			public void setCommentByTeamL(TextBlock commentByTeamL) {
				writer.setData(commentByTeamLField, commentByTeamL);
			}

			@Override
			public void fillRowData() throws ResourceException {
				// The index is taken before the null check, so a call that throws still advances
				// the counter.
				writer.setData(indexField, Int32.valueOf(index++));
				if (ratingsByTeamMembersIterator == null) {
					throw ContractViolationException.mandatoryDataMissing(ratingsByTeamMembersField);
				}

				boolean doContinue;
				// Team-member numbering restarts at 0 for every evaluation.
				int teamRateIndex = 0;
				// Same loop shape as Read.fillRowData. Ratings 3 and 5 produce row (0, 3) written
				// with true and row (1, 5) written with false; no ratings still produce one write
				// with false.
				do {
					doContinue = false;
					if (ratingsByTeamMembersIterator.hasNext()) {
						Int32 ratingByTeamMember = ratingsByTeamMembersIterator.next();
						tableWriter.setData(ratingsByTeamMembersIndexField, Int32.valueOf(teamRateIndex++));
						tableWriter.setData(ratingsByTeamMembersField, ratingByTeamMember);
						if (ratingsByTeamMembersIterator.hasNext()) {
							doContinue = true;
						}
					}
					tableWriter.write(doContinue);
				} while (doContinue);
			}

			@Override
			public void write() throws ResourceException {
				// fillRowData runs first so the index and sub-table are filled before this
				// evaluation's row is written.
				fillRowData();
				writer.write(true);
			}

			private static void addColumns(List<Field> fields) {
				fields.add(indexField);
				fields.add(criterionNameField);
				fields.add(ratingByUserField);
				fields.add(ratingByTeamLField);
				fields.add(ratingsByTeamMembersIndexField);
				fields.add(ratingsByTeamMembersField);
				fields.add(commentByUserField);
				fields.add(commentByTeamLField);
			}
		}
	}
}
