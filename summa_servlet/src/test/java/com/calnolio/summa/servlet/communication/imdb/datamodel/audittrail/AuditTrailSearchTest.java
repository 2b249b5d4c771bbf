/*
 * Makes a plan time level covering the year after TestServer.YEAR. For the actual level and for
 * that plan level, it then fetches the audit trail model and runs the section search for "wechsel"
 * with that level's search parameter. It resolves the first hit in the same level's tree and
 * checks the name of the node found. The model is fetched before the search so the hit can be
 * resolved against it.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.audittrail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.SectionSearchServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.shared.communication.datamodel.AuditTrailDataModelGenerator;
import com.calnolio.summa.shared.container.AuditTrailSearchParameter;

/** The Audit Trails section's search finds a trail in the tree of the chosen time level, the actual one and a plan level. */
class AuditTrailSearchTest {

	@Test
	void theSearchFindsTheTrailInTheTreeOfTheActualAndOfAPlanLevel(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			long plan = TestServer.createPlanningTimeLevel("tester", "Plan", new MonthRange(Month.create(TestServer.YEAR + 1, 1),
					Month.create(TestServer.YEAR + 1, 12)));
			// 1201L is the actual time level's id; plan is the id returned for the new level.
			for (long level : new long[] {1201L, plan}) {
				TreeDataModel trails = DataModelAccess.get(AuditTrailDataModelGenerator.class,
						new ObjectDataModelGeneratorParameter(AuditTrailDataModelGenerator.class, level));
				// Each hit is a list of object ids, resolved by searchForNode from the tree's
				// root. get(0) fails the test with an exception when there are no hits.
				List<List<Long>> hits = ServletAccess.get(SectionSearchServlet.class).readSearchHits(
						new SearchContext("wechsel", null, false, SearchContext.SearchDirection.NEW, new AuditTrailSearchParameter(level)));
				assertEquals("Audit Trail - Wechselkurse", trails.getRoot().searchForNode(hits.get(0)).getName().toString());
			}
		});
	}
}
