/*
 * Runs one end-to-end check against a TestServer set up in a temporary directory: it books a
 * journal entry on a new planning level, moves that level into a new time-level folder, and then
 * tries to delete the folder. The deletion must throw a ServerAccessException that carries the
 * folder's error code and names the level as the remaining dependency. The level must still sit
 * under the folder afterwards. The steps depend on their order: the booking, the folder and the
 * paste must all exist before the delete is tried.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.server.start.TestServer.BookingModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.DefaultIdentifiableServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.FolderServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * Löschen of a Datenebenen folder holding a plan level with a booking (made behind their licence checks) is refused under
 * the folder's own error code, which the popup shows with the level that keeps it, not as the level's bookings that only a
 * level is deleted anyway with; the folder keeps the level.
 */
class TimeLevelFolderDeleteTest {

	/**
	 * Builds the whole case inside one logged-in session, so every servlet call below runs as the
	 * user "tester".
	 */
	@Test
	void aFolderHoldingABookedPlanLevelIsRefusedAsTheFolder(@TempDir Path data) throws Throwable {
		// Each run gets its own @TempDir, so the server starts from data made only for this test;
		// the returned base is what the login below connects to.
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			BookingModel model = BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			// The plan level spans January to December of TestServer.YEAR and is the level that
			// gets booked on and moved into the folder.
			long plan = TestServer.createPlanningTimeLevel("tester", "Plan", new MonthRange(Month.create(TestServer.YEAR, 1), Month.create(TestServer.YEAR, 12)));
			// Books 100 against -100 on the plan level rather than the actual level. This booking
			// is what gives the level the tie that the folder delete must respect.
			ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, TestServer.journalEntry("Beleg", TestServer.find(DataModelAccess.get(
					AccountingAreaElementDataModelGenerator.class), "", FinancialAreaTreeDataNode.class, area), TestServer.find(DataModelAccess.get(
					TimeLevelDataModelGenerator.class), "Plan", TimeLevelTreeDataNode.class, plan), model.valuationLevel(), model.euro(), 1,
					model.expense(), model.revenue(), 100, -100), Name.valueOf("Beleg"), null);
			// The folder is found by its name on the next line because the result of createFolder
			// is not used here.
			ServletAccess.get(FolderServlet.class).createFolder(FolderServlet.FolderType.TIME_LEVEL_FOLDER, Name.valueOf("Planung"), 1202L);
			long folder = TestServer.find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Planung").getObjectID();
			// Moves the plan level under the new folder by pasting it, so that deleting the folder
			// would also reach the level.
			ServletAccess.get(TreeEditServlet.class).executeWritingPaste(folder, List.of(plan), false);

			ServerAccessException refused = assertThrows(ServerAccessException.class,
					() -> ServletAccess.get(DefaultIdentifiableServlet.class).deleteIdentifiable(folder));
			// The refusal must come with the folder's own error code, not a code about the level's
			// bookings.
			assertEquals("notKillable", refused.getErrorCode());
			// The message lists each dependency after a newline; here the only one is the level
			// named "Plan".
			assertEquals("Es besteht noch folgende Abhängigkeit:\nPlan", refused.getMessageData().toString());
			// The level's parent is still the folder "Planung", which shows that the refused
			// delete removed nothing.
			assertEquals("Planung", TestServer.find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Plan", TimeLevelTreeDataNode.class, plan)
					.getParent().getName().toString());
		});
	}
}
