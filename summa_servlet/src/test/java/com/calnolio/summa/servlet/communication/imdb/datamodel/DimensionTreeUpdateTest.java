/*
 * Both tests run in a logged-in session and fetch a dimension tree's data model before making
 * something on the server. They then look the new element up in that same held model without
 * fetching it again, so they pass only if the server's changes reach a model that is already open.
 * The first test makes a transaction category through its servlet. The second makes a plan time
 * level on the server side and then sends one unrelated request so that the client receives the
 * changes.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TransactionTypeDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.TransactionTypeServlet;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

/** The dimension trees the client holds open show what is made in them while it is open. */
class DimensionTreeUpdateTest {

	@Test
	void theOpenTransactionTypeTreeShowsANewCategoryOnce(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			// Fetched before the category exists, so the find below checks that the open model was
			// updated rather than newly read.
			TreeDataModel types = DataModelAccess.get(TransactionTypeDataModelGenerator.class);
			// the servlet the client's action calls, which the client offers only with FI-Basis
			ServletAccess.get(TransactionTypeServlet.class).createTransactionCategory(NameAndAttributes.valueOf(Name.valueOf("Anlagenspiegel")),
					false, 1, Symbol.ACCOUNT_ACCRUAL_YELLOW_16, Map.of());
			// Searches the held model only; null here means the change never reached it.
			TreeDataNode category = find(types, "Anlagenspiegel");
			assertNotNull(category);
			// Exactly one child of the category may carry its name, which catches a child added
			// twice by the update. On failure the message prints the children.
			assertEquals(1, category.getChildren().stream().filter(group -> group.getName().toString().equals("Anlagenspiegel")).count(),
					category.getChildren().toString());
		});
	}

	@Test
	void theOpenTimeLevelTreeShowsANewPlanTimeLevel(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			TreeDataModel levels = DataModelAccess.get(TimeLevelDataModelGenerator.class);
			// Made on the server side for user tester, spanning January to December 2027.
			TestServer.createPlanningTimeLevel("tester", "Plan 2027", new MonthRange(Month.create(2027, 1), Month.create(2027, 12)));
			// the client's next request brings it what changed
			ServletAccess.get(PanelDataServlet.class).readPanelData(1202L);
			assertNotNull(find(levels, "Plan 2027"));
		});
	}
}
