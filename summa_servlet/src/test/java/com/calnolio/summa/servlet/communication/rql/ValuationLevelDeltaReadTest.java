/*
 * Creates one consolidation valuation level delta as the tester, then a second user whose group
 * holds only the permission to show valuation levels. It then reads the consolidation delta
 * listing in that user's session. The test asserts that the user lacks the access permission for
 * that delta, and that the listing still returns one row for it.
 */
package com.calnolio.summa.servlet.communication.rql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.security.PasswordCoder;
import com.calnolio.permission.PermissionStore;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.rql._message._ConsolidationValuationLevelDeltaRQLManager;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;
import com.calnolio.user.shared.datamodel.role.RoleStore;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import calnolio.plaf.jre.service.res.messaging.ResponseWriter;
import ln.base_data.text.Name;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;

/**
 * The RQL listing of the consolidation valuation level deltas (behind its licence check) shows a user every delta she
 * may see in the structure, as the listing of the other deltas does.
 */
class ValuationLevelDeltaReadTest {

	@Test
	void aUserWhoMaySeeTheValuationLevelsListsTheConsolidationDeltas(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			// A one-element array carries the delta's ID out of the write lambda.
			long[] delta = new long[1];
			TestServer.write("tester", "the delta behind the licence check", () -> {
				// The delta is of the CONSOLIDATION_DELTA type, so it belongs to the consolidation
				// listing read below.
				delta[0] = ValuationLevelDelta.create(Name.valueOf("Konsolidierung HB II"), false, ValuationLevelDeltaType.CONSOLIDATION_DELTA, null).getObjectID();
				return 0L;
			});
			// erika may see the valuation levels, and reads no delta's values
			UserServlet users = ServletAccess.get(UserServlet.class);
			UserServlet.UserCreationInfo.Builder builder = new UserServlet.UserCreationInfo.Builder();
			builder.setUserName(Name.valueOf("erika"));
			builder.setPassword(PasswordCoder.encode("Lange-Reihe-7"));
			builder.setUserRoleStore(new RoleStore(UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.EDITOR));
			// The user is placed in the user folder and gets a group of their own below, so the
			// only group permissions they receive are the ones set here.
			long user = users.createUser(builder.build(), UserTreeDataModel.USER_FOLDER_OID);
			long group = users.createNewUserGroup(Name.valueOf("Gruppe erika"), UserTreeDataModel.USER_GROUP_FOLDER_OID);
			// The group holds the user for the whole UTC range and grants only
			// SHOW_VALUATION_LEVELS.
			users.updateUserGroup(group, Map.of(), Map.of(user, List.of(UTC_Interval.valueOf(UTC.FIRST, UTC.LAST))), Name.valueOf("Gruppe erika"),
					new PermissionStore(List.of(SummaPermissions.ValuationLevelPermissions.SHOW_VALUATION_LEVELS), false));
			TestServer.open(base, "erika", "Lange-Reihe-7");
			TestServer.write("erika", "RQL read behind the licence check", () -> {
				// The delta access permission built with false is not held, so the row below
				// cannot come from a grant on this delta.
				assertFalse(SecurityManager.current().hasPermission(SummaPermissions.createValuationLevelDeltaAccessPermission(delta[0], false)));
				ResponseWriter response = new ResponseWriter();
				SummaRoot.current().getConsolidationValuationLevelDeltaManager().read(new _ConsolidationValuationLevelDeltaRQLManager.Read(response));
				// Exactly one row is expected: the delta created above, listed because the user
				// may see the valuation levels.
				assertEquals(1, response.getRows().size());
				return 0L;
			});
		});
	}
}
