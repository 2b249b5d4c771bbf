/*
 * Checks that the generated read message writes an evaluation as one row of the main table and its
 * ratings as rows of a table nested below it.
 */
package com.calnolio.adam.database.model.employee._message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import ln.base_data.num.Int32;
import ln.base_data.text.Name;

import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

class InterviewFormReadTest {

	@Test
	void anEvaluationIsOneRowAndItsTeamMembersRatingsAListBelowIt() throws Exception {
		ResponseWriter response = new ResponseWriter();
		_InterviewFormRQLCapable.Read read = new _InterviewFormRQLCapable.Read(response);
		_InterviewFormRQLCapable.Read.Evaluation evaluation = read.getEvaluation();
		evaluation.setCriterionName(Name.valueOf("Teamarbeit"));
		evaluation.setRatingsByTeamMembersIterator(List.of(Int32.valueOf(3), Int32.valueOf(4)).iterator());
		read.setEvaluationIterator(List.of(evaluation).iterator());
		// Nothing reaches the response before fillRowData turns the set iterators into rows.
		read.fillRowData();

		assertEquals(List.of(Name.valueOf("Teamarbeit")),
				response.getTableWriter().getRows().stream().map(row -> row.get("evaluation.criterionName")).toList());
		// The nested table holds one row per rating, 3 then 4, in the column
		// evaluation.ratingsByTeamMembers.
		assertEquals(List.of(Int32.valueOf(3), Int32.valueOf(4)), response.getTableWriter().getTableWriter().getRows().stream()
				.map(row -> row.get("evaluation.ratingsByTeamMembers")).toList());
	}
}
