package com.calnolio.sarah.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.security.PasswordCoder;
import com.calnolio.permission.PermissionStore;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.sarah.shared.datamodel.user.UserPermissionChangeServlet;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.user.shared.datamodel.PasswordSecurityConfiguration;
import com.calnolio.user.shared.datamodel.PeriodicityType;
import com.calnolio.user.shared.datamodel.role.RoleStore;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import ln.base_data.text.Name;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;
import ln.imdb.string.WrongCharacterException;

/** The first user administers a second one through the user servlet, as the client's user section does. */
class UserAdministrationTest {

	@Test
	void firstUserCreatesGroupAndUserWhoseLoginFollowsPermissionsPolicyAndLocks(@TempDir Path data) throws Exception {
		String base = TestServer.configure(data, "tester", "secret");
		SummaServer server = SummaServer.start(ServerSettings.load());
		long group;
		long erika;
		try {
			TestServer.open(base, "tester", "secret");
			try {
				UserServlet users = ServletAccess.get(UserServlet.class);
				PasswordSecurityConfiguration policy = users.readPasswordSecurityConfiguration();
				policy.setMinimumSize(10);
				users.updatePasswordSecurityConfiguration(policy);
				assertEquals(10, users.readPasswordSecurityConfiguration().getMinimumSize());
				assertNotNull(users.readPasswordSecurityConfiguration().checkPassword("Kurz-1".toCharArray(), "erika"));
				assertNull(users.readPasswordSecurityConfiguration().checkPassword("Lange-Reihe-7".toCharArray(), "erika"));

				group = users.createNewUserGroup(Name.valueOf("Buchhaltung"), UserTreeDataModel.USER_GROUP_FOLDER_OID);
				assertThrows(WrongCharacterException.class, () -> new UserServlet.UserCreationInfo.Builder().setUserName(Name.valueOf(" ")));
				UserServlet.UserCreationInfo.Builder builder = new UserServlet.UserCreationInfo.Builder();
				builder.setUserName(Name.valueOf("erika"));
				builder.setPassword(PasswordCoder.encode("Lange-Reihe-7"));
				builder.setUserRoleStore(new RoleStore(UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.EDITOR));
				erika = users.createUser(builder.build(), UserTreeDataModel.USER_FOLDER_OID);
				// the group may see the consolidation hierarchy; changing it is withheld
				users.updateUserGroup(group, Map.of(), Map.of(erika, List.of(UTC_Interval.valueOf(UTC.FIRST, UTC.LAST))),
						Name.valueOf("Buchhaltung"),
						new PermissionStore(List.of(SummaPermissions.ConsolidationHierarchyPermissions.SHOW_CONSOLIDATION_HIERARCHY), false));
			} finally {
				ServerConnection.close();
			}
			assertEquals(401, TestServer.login(base, "erika", "falsch").getResponseCode());
		} finally {
			server.stop();
		}
		// kept across a restart: the failed login (until the user's next login), the user with group and permissions, the record of
		// their changes, the policy
		server = SummaServer.start(ServerSettings.load());
		try {
			TestServer.open(base, "tester", "secret");
			try {
				SimpleTableReport locks = ServletAccess.get(UserServlet.class).readPermanentLockReport();
				assertEquals(1, locks.getRowCount());
				assertEquals("erika", String.valueOf(locks.getRows().get(0).getValue(0)));
				assertEquals(1, locks.getRows().get(0).getValue(2));
				// Änderungen an Berechtigungen: the group's change, by whom; erika's permissions before it and at its time
				UserPermissionChangeServlet changes = ServletAccess.get(UserPermissionChangeServlet.class);
				SimpleTableReport.Row change = changes.readPermissionChangesForPermissionHolder(group, UTC_Interval.valueOf(UTC.FIRST, UTC.LAST))
						.getRows().get(0);
				assertEquals(List.of("tester", "erteilt"), List.of(String.valueOf(change.getValue(1)), String.valueOf(change.getValue(3))));
				UTC changed = (UTC) change.getValue(0);
				assertFalse(changes.readPermissionsForPermissionHolderAt(erika, UTC.valueOf(changed.getEpochMillis() - 1)).getPermissionStore()
						.grantsPermission(SummaPermissions.ConsolidationHierarchyPermissions.SHOW_CONSOLIDATION_HIERARCHY));
				assertTrue(changes.readPermissionsForPermissionHolderAt(erika, changed).getPermissionStore()
						.grantsPermission(SummaPermissions.ConsolidationHierarchyPermissions.SHOW_CONSOLIDATION_HIERARCHY));
			} finally {
				ServerConnection.close();
			}
			TestServer.open(base, "erika", "Lange-Reihe-7");
			try {
				OrganisationElementManagerServlet hierarchy = ServletAccess.get(OrganisationElementManagerServlet.class);
				assertNotNull(hierarchy.readConsolidatableHierarchyCategoryReport());
				ServerAccessException refused = assertThrows(ServerAccessException.class, () -> hierarchy.createNewReferences(-1L, List.of()));
				assertEquals("Sie haben keine Berechtigung, die Konsolidierungshierarchie zu \u00e4ndern.", String.valueOf(refused.getMessageData()));
				assertEquals(10, ServletAccess.get(UserServlet.class).readPasswordSecurityConfiguration().getMinimumSize());
				// no role in the user administration: neither the policy nor the locks
				assertThrows(ServerAccessException.class, () -> ServletAccess.get(UserServlet.class).updatePasswordSecurityConfiguration(
						new PasswordSecurityConfiguration()));
				assertThrows(ServerAccessException.class, () -> ServletAccess.get(UserServlet.class).readPermanentLockReport());
			} finally {
				ServerConnection.close();
			}
		} finally {
			server.stop();
		}
	}

	@Test
	void passwordToBeChangedPeriodicallyIsRefusedAtLoginUntilAnAdministratorSetsANewOne(@TempDir Path data) throws Exception {
		String base = TestServer.configure(data, "tester", "secret");
		SummaServer server = SummaServer.start(ServerSettings.load());
		try {
			long erika;
			TestServer.open(base, "tester", "secret");
			try {
				UserServlet users = ServletAccess.get(UserServlet.class);
				UserServlet.UserCreationInfo.Builder builder = new UserServlet.UserCreationInfo.Builder();
				builder.setUserName(Name.valueOf("erika"));
				builder.setPassword(PasswordCoder.encode("Lange-Reihe-7"));
				erika = users.createUser(builder.build(), UserTreeDataModel.USER_FOLDER_OID);
				PasswordSecurityConfiguration policy = users.readPasswordSecurityConfiguration();
				policy.setChangePasswordPeriodically(true);
				policy.setPeriodicityBase(PeriodicityType.DAYS);
				policy.setInterval(1);
				users.updatePasswordSecurityConfiguration(policy);
			} finally {
				ServerConnection.close();
			}
			assertEquals(200, TestServer.login(base, "erika", "Lange-Reihe-7").getResponseCode());

			TestServer.open(base, "tester", "secret");
			try {
				PasswordSecurityConfiguration policy = ServletAccess.get(UserServlet.class).readPasswordSecurityConfiguration();
				policy.setInterval(0);
				ServletAccess.get(UserServlet.class).updatePasswordSecurityConfiguration(policy);
			} finally {
				ServerConnection.close();
			}
			HttpURLConnection refused = TestServer.login(base, "erika", "Lange-Reihe-7");
			assertEquals(401, refused.getResponseCode());
			assertEquals("Das Kennwort ist abgelaufen. Ein Administrator muss ein neues Kennwort setzen.",
					new String(refused.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));

			TestServer.open(base, "tester", "secret");
			try {
				assertEquals(Boolean.TRUE, ServletAccess.get(PanelDataServlet.class).readPanelData(erika).get("is_expired"));
				PasswordSecurityConfiguration policy = ServletAccess.get(UserServlet.class).readPasswordSecurityConfiguration();
				policy.setInterval(1);
				ServletAccess.get(UserServlet.class).updatePasswordSecurityConfiguration(policy);
				ServletAccess.get(UserServlet.class).updatePassword(erika, null, PasswordCoder.encode("Neue-Reihe-8"));
			} finally {
				ServerConnection.close();
			}
			assertEquals(200, TestServer.login(base, "erika", "Neue-Reihe-8").getResponseCode());
		} finally {
			server.stop();
		}
	}
}
