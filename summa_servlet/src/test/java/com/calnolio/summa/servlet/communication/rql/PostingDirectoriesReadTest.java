package com.calnolio.summa.servlet.communication.rql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.database.model.businessevent.rql.PostingDirectoriesRQLManager;
import com.calnolio.summa.database.model.businessevent.rql._message._PostingDirectoriesRQLManager;

import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

/**
 * The RQL read of the posting directories (behind its licence check) walks the journals of every time level; levels
 * without journals, as in a model with a plan level and no area yet, are passed over.
 */
class PostingDirectoriesReadTest {

	@Test
	void levelsWithoutJournalsAreReadAsNoDirectories(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			TestServer.createPlanningTimeLevel("tester", "Plan", new MonthRange(Month.create(TestServer.YEAR, 1), Month.create(TestServer.YEAR, 12)));
			TestServer.write("tester", "RQL read behind the licence check", () -> {
				assertThrows(IllegalUserActionException.class, PostingDirectoriesRQLManager.INSTANCE::checkLicenseModule);
				ResponseWriter response = new ResponseWriter();
				PostingDirectoriesRQLManager.INSTANCE.read(new _PostingDirectoriesRQLManager.Read(response));
				assertEquals(0, response.getRows().size());
				return 0L;
			});
		});
	}
}
