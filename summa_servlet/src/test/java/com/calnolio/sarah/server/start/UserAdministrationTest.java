/*
 * Integration tests of user and group administration: each test writes a fresh data directory with
 * a first user, starts a server on it, opens a client connection as that user and drives the user,
 * panel, search, permission-change and report servlets the way the client would. Several tests
 * stop the server and start a new one on the same directory, so their later assertions only pass
 * on what was persisted. Logins of the created user go through plain HTTP requests whose status
 * codes (200, 401, 403) are checked. Every ServletAccess call needs an open connection, so each
 * open is paired with ServerConnection.close in a finally, and each start with stop. Two private
 * helpers flatten report tables and RQL responses into lists that can be compared.
 */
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIText;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.security.PasswordCoder;
import com.calnolio.permission.GrantablePermissionStore;
import com.calnolio.permission.PermissionStore;
import com.calnolio.permission.UserSecurityManager;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.database.report.ReportNode;
import com.calnolio.sarah.shared.communication.servlet.imdb.ChangeEventServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.ReportServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.SectionSearchServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.SessionServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.sarah.shared.container.report.ChangeEventReportResultContainer;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.WorkspacePanelPermissionServlet;
import com.calnolio.sarah.shared.datamodel.user.UserPermissionChangeServlet;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.summa.database.model.report.changeevent.SummaChangeEventReportConfig;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.workspace.TimeLevelWorkspaceElement;
import com.calnolio.summa.database.model.user.Permission;
import com.calnolio.summa.database.model.user.UserFolderRQLManager;
import com.calnolio.summa.database.model.user.UserGroupRQLWrapper;
import com.calnolio.summa.database.model.user.UserRQLWrapper;
import com.calnolio.summa.database.model.user._message._UserGroupRQLWrapper;
import com.calnolio.summa.database.model.user._message._UserRQLWrapper;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.Currency2PanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserGroup;
import com.calnolio.user.shared.datamodel.PasswordSecurityConfiguration;
import com.calnolio.user.shared.datamodel.PeriodicityType;
import com.calnolio.user.shared.datamodel.role.RoleStore;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.misc.UserPermissions.LoginPermissions;
import com.calnolio.user.shared.misc.SessionUser;
import com.calnolio.user.shared.permission.UserPermissionStore;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.DateTime;
import ln.base_data.time.point.UTC;
import ln.imdb.string.WrongCharacterException;

import calnolio.api.rest.Resource;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

/**
 * The first user administers a second one through the user servlet, as the client's user section does; the permission
 * rows of a user and of her group are read through their RQL resources.
 */
class UserAdministrationTest {

	/**
	 * Sets a minimum password length of 10, creates a group and a user who meets it, gives the
	 * group read access to the consolidation hierarchy and the alternative-client login, and fails
	 * one login of the user; after a restart it checks the lock report, the group's
	 * permission-change history and what the user may and may not do with her own rights.
	 */
	@Test
	void firstUserCreatesGroupAndUserWhoseLoginFollowsPermissionsPolicyAndLocks(@TempDir Path data) throws Exception {
		// configure runs before start and returns the base URL used by the HTTP logins; the same
		// data directory is reused by the second start, which is what lets the assertions after
		// the restart see this run's state.
		String base = TestServer.configure(data, "tester", "secret");
		SummaServer server = SummaServer.start(ServerSettings.load());
		// Declared outside the try so the ids stay usable after the first server is stopped and a
		// second one is started on the same data.
		long group;
		long erika;
		try {
			// Every ServletAccess.get below works over this connection until
			// ServerConnection.close in the matching finally.
			TestServer.open(base, "tester", "secret");
			try {
				UserServlet users = ServletAccess.get(UserServlet.class);
				// The policy is read, changed and written back whole, so settings other than the
				// minimum keep their stored values.
				PasswordSecurityConfiguration policy = users.readPasswordSecurityConfiguration();
				policy.setMinimumSize(10);
				users.updatePasswordSecurityConfiguration(policy);
				assertEquals(10, users.readPasswordSecurityConfiguration().getMinimumSize());
				// checkPassword returns non-null for a refused password and null for an accepted
				// one: "Kurz-1" has 6 characters, below the new minimum of 10, while
				// "Lange-Reihe-7" has 13 and passes.
				assertNotNull(users.readPasswordSecurityConfiguration().checkPassword("Kurz-1".toCharArray(), "erika"));
				assertNull(users.readPasswordSecurityConfiguration().checkPassword("Lange-Reihe-7".toCharArray(), "erika"));

				group = users.createNewUserGroup(Name.valueOf("Buchhaltung"), UserTreeDataModel.USER_GROUP_FOLDER_OID);
				// A blank name is refused when set on the builder, so the failure happens before
				// any server call.
				assertThrows(WrongCharacterException.class, () -> new UserServlet.UserCreationInfo.Builder().setUserName(Name.valueOf(" ")));
				UserServlet.UserCreationInfo.Builder builder = new UserServlet.UserCreationInfo.Builder();
				builder.setUserName(Name.valueOf("erika"));
				builder.setPassword(PasswordCoder.encode("Lange-Reihe-7"));
				// No user administration role and the editor database role: this is why, after the
				// restart, the user may read the policy but is refused both its update and the
				// lock report.
				builder.setUserRoleStore(new RoleStore(UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.EDITOR));
				// createUser returns the new user's object id, used for membership, panels and the
				// history reads below.
				erika = users.createUser(builder.build(), UserTreeDataModel.USER_FOLDER_OID);
				// the group may see the consolidation hierarchy; changing it is withheld
				users.updateUserGroup(group, Map.of(), Map.of(erika, List.of(UTC_Interval.valueOf(UTC.FIRST, UTC.LAST))),
						Name.valueOf("Buchhaltung"),
						new PermissionStore(List.of(SummaPermissions.ConsolidationHierarchyPermissions.SHOW_CONSOLIDATION_HIERARCHY,
								LoginPermissions.LoginAlternativeClientPermission), false));
				// the user section's search (root 200, its overview node) finds users and groups in their folders, ▲ and ▼ alike
				SectionSearchServlet search = ServletAccess.get(SectionSearchServlet.class);
				// The search is limited to root 200; a lower-case fragment finds the capitalised
				// names, as "buch" finds the group and "erik" the user.
				SearchContext.ObjectIDSearchParameter userSection = new SearchContext.ObjectIDSearchParameter(200L);
				// Each hit is a path from folder to object, here the group folder followed by the
				// group; searching backwards still finds the one group.
				assertEquals(List.of(List.of(UserTreeDataModel.USER_GROUP_FOLDER_OID, group)),
						search.readSearchHits(new SearchContext("buch", null, false, SearchContext.SearchDirection.PREVIOUS, userSection)));
				assertEquals(List.of(List.of(UserTreeDataModel.USER_FOLDER_OID, erika)),
						search.readSearchHits(new SearchContext("erik", null, false, SearchContext.SearchDirection.NEXT, userSection)));
			} finally {
				// Closes the first user's connection; the failed login below is a separate HTTP
				// request.
				ServerConnection.close();
			}
			// A wrong password gives 401; this one failure is what the lock report counts after
			// the restart.
			assertEquals(401, TestServer.login(base, "erika", "falsch").getResponseCode());
		} finally {
			// Stopping here and starting anew on the same directory checks what the first server
			// persisted.
			server.stop();
		}
		// kept across a restart: the failed login (until the user's next login), the user with group and permissions, the record of
		// their changes, the policy
		server = SummaServer.start(ServerSettings.load());
		try {
			TestServer.open(base, "tester", "secret");
			try {
				// The permanent lock report needs a user administration role, which the first user
				// has and the created user lacks.
				SimpleTableReport locks = ServletAccess.get(UserServlet.class).readPermanentLockReport();
				// One locked row: the user's name in column 0 and her count of failed logins, 1,
				// in column 2.
				assertEquals(1, locks.getRowCount());
				assertEquals("erika", String.valueOf(locks.getRows().get(0).getValue(0)));
				assertEquals(1, locks.getRows().get(0).getValue(2));
				// Änderungen an Berechtigungen: the group's change, by whom, named as its panel shows it (the workspace element, its
				// column); erika's permissions before it and at its time
				UserPermissionChangeServlet changes = ServletAccess.get(UserPermissionChangeServlet.class);
				// The group's permission changes over all time, one row per permission: the time
				// in column 0, who changed it in 1, the permission's display name in 2 and the
				// action in 3.
				List<SimpleTableReport.Row> rows = changes.readPermissionChangesForPermissionHolder(group, UTC_Interval.valueOf(UTC.FIRST, UTC.LAST))
						.getRows();
				// a login permission as the tab Zugriff names it
				assertEquals(Set.of("Organisationselemente (Lesen)", "Anmeldung am alternativen Client"),
						rows.stream().map(row -> String.valueOf(row.getValue(2))).collect(Collectors.toSet()));
				// Only the first row is checked for changer and action; its time, a UTC in column
				// 0, is the point the two permission reads below are taken around.
				SimpleTableReport.Row change = rows.get(0);
				assertEquals(List.of("tester", "erteilt"), List.of(String.valueOf(change.getValue(1)), String.valueOf(change.getValue(3))));
				UTC changed = (UTC) change.getValue(0);
				// One millisecond before the change the user does not hold the show permission
				// through the group, and at the change's own time she does, so the read resolves
				// her group membership and the group's permissions as of that point.
				assertFalse(changes.readPermissionsForPermissionHolderAt(erika, UTC.valueOf(changed.getEpochMillis() - 1)).getPermissionStore()
						.grantsPermission(SummaPermissions.ConsolidationHierarchyPermissions.SHOW_CONSOLIDATION_HIERARCHY));
				assertTrue(changes.readPermissionsForPermissionHolderAt(erika, changed).getPermissionStore()
						.grantsPermission(SummaPermissions.ConsolidationHierarchyPermissions.SHOW_CONSOLIDATION_HIERARCHY));
			} finally {
				ServerConnection.close();
			}
			// The user logs in with her right password; the one failed attempt recorded before the
			// restart does not stop her.
			TestServer.open(base, "erika", "Lange-Reihe-7");
			try {
				OrganisationElementManagerServlet hierarchy = ServletAccess.get(OrganisationElementManagerServlet.class);
				// Reading the hierarchy is allowed by the group's show permission; changing it is
				// refused with the permission message rather than an error about the dummy
				// arguments.
				assertNotNull(hierarchy.readConsolidatableHierarchyCategoryReport());
				ServerAccessException refused = assertThrows(ServerAccessException.class, () -> hierarchy.createNewReferences(-1L, List.of()));
				assertEquals("Sie haben keine Berechtigung, die Konsolidierungshierarchie zu \u00e4ndern.", String.valueOf(refused.getMessageData()));
				// Reading the policy needs no user administration role; it still holds the minimum
				// of 10 set before the restart.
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

	/**
	 * Sets the user, through her panel data, to administrator with a grantable login permission,
	 * mail notification, deactivation and a block until tomorrow, and shows that turning on
	 * external authentication is refused; after a restart her form and Basic logins are refused
	 * and the panel values are kept, and once the block's end is moved to now she logs in and may
	 * grant only the permission she was given.
	 */
	@Test
	void administratorsGrantablePermissionsBlockUntilADateAndMailNotificationAreKeptAndExternalAuthenticationRefused(@TempDir Path data)
			throws Exception {
		String base = TestServer.configure(data, "tester", "secret");
		SummaServer server = SummaServer.start(ServerSettings.load());
		long erika;
		// Nanoseconds are dropped; the value read back after the restart is compared with this one
		// by equals.
		DateTime tomorrow = DateTime.valueOf(java.time.LocalDateTime.now().plusDays(1).withNano(0));
		try {
			TestServer.open(base, "tester", "secret");
			try {
				UserServlet.UserCreationInfo.Builder builder = new UserServlet.UserCreationInfo.Builder();
				builder.setUserName(Name.valueOf("erika"));
				builder.setPassword(PasswordCoder.encode("Lange-Reihe-7"));
				erika = ServletAccess.get(UserServlet.class).createUser(builder.build(), UserTreeDataModel.USER_FOLDER_OID);
				// as her panel sends them: Administrator with the login permission ticked in Berechtigungsvergabe, blocked bis tomorrow
				PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
				// Copied into a HashMap so entries can be replaced; the whole map is then sent
				// back, as the panel sends it.
				Map<String, Object> panel = new HashMap<>(panels.readPanelData(erika));
				panel.put("userRole", new RoleStore(UserAdministrationRole.ADMINISTRATOR, DatabaseAccessRole.EDITOR));
				// Grantable permissions keyed by the category Login, listing only the
				// alternative-client login.
				panel.put("administrativePermissionAssignment",
						new GrantablePermissionStore(Map.of("Login", List.of(LoginPermissions.LoginAlternativeClientPermission)), false));
				panel.put("eMailNotification", true);
				panel.put("activated", false);
				panel.put("block_end", tomorrow);
				// This update is saved; the next one reuses the same map with one more entry.
				panels.updateByPanelData(erika, panel);
				panel.put("useExternalAuthentication", true);
				// With external authentication switched on the whole update is refused, because
				// the server does not have it enabled; the values saved by the previous call stay.
				ServerAccessException refused = assertThrows(ServerAccessException.class, () -> panels.updateByPanelData(erika, panel));
				assertEquals("Die externe Authentifizierung ist auf dem Server nicht aktiviert.", String.valueOf(refused.getMessageData()));
			} finally {
				ServerConnection.close();
			}
		} finally {
			server.stop();
		}
		server = SummaServer.start(ServerSettings.load());
		try {
			// Her password is right, yet the login is refused while the saved block and settings
			// apply.
			assertEquals(401, TestServer.login(base, "erika", "Lange-Reihe-7").getResponseCode());
			// nor by the Authorization header (Basic), as the web services and REST APIs take the user
			HttpURLConnection basic = (HttpURLConnection) new java.net.URL(base + "action/?action=readComments&database=summa&category=Comment").openConnection();
			// The header is "Basic " followed by "name:password" encoded in UTF-8 and Base64; the
			// server answers 403.
			basic.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("erika:Lange-Reihe-7".getBytes(StandardCharsets.UTF_8)));
			assertEquals(403, basic.getResponseCode());
			TestServer.open(base, "tester", "secret");
			try {
				Map<String, Object> panel = ServletAccess.get(PanelDataServlet.class).readPanelData(erika);
				// The three flags survive the restart; external authentication reads false because
				// the update that set it was refused.
				assertEquals(List.of(true, false, false), List.of(panel.get("eMailNotification"), panel.get("activated"), panel.get("useExternalAuthentication")));
				assertEquals(tomorrow, panel.get("block_end"));
				// the block's end reached
				ServletAccess.get(PanelDataServlet.class).updateByPanelData(erika, Map.of("block_end", DateTime.valueOf(java.time.LocalDateTime.now())));
			} finally {
				ServerConnection.close();
			}
			TestServer.open(base, "erika", "Lange-Reihe-7");
			try {
				SessionUser erikaSession = ServletAccess.get(SessionServlet.class).readSessionUser();
				// Her session user carries her permission store, over which UserSecurityManager
				// answers what she may grant.
				UserSecurityManager manager = new UserSecurityManager(erikaSession, erikaSession.getPermissionStore());
				// She may grant the alternative-client login listed in her grantable store, but
				// not the rich-client login, which was not listed.
				assertTrue(manager.canGrantPermission(LoginPermissions.LoginAlternativeClientPermission));
				assertFalse(manager.canGrantPermission(LoginPermissions.LoginRichClientPermission));
			} finally {
				ServerConnection.close();
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * Turns on a daily password change: a fresh password still logs in, an interval of 0 makes it
	 * expired and login is refused with a message; after the interval returns to 1 and the
	 * password change is backdated two days, unticking the expiry keeps it unticked and login
	 * works; finally an administrator sets a new password that logs in.
	 */
	@Test
	void passwordToBeChangedPeriodicallyIsRefusedAtLoginUntilAnAdministratorSetsANewOneOrUnticksItsExpiry(@TempDir Path data) throws Exception {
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
				// Periodic change every 1 day; the policy is read first so other settings keep
				// their values.
				policy.setChangePasswordPeriodically(true);
				policy.setPeriodicityBase(PeriodicityType.DAYS);
				policy.setInterval(1);
				users.updatePasswordSecurityConfiguration(policy);
			} finally {
				ServerConnection.close();
			}
			// The password was set moments ago and the interval is one day, so it has not expired:
			// 200.
			assertEquals(200, TestServer.login(base, "erika", "Lange-Reihe-7").getResponseCode());

			TestServer.open(base, "tester", "secret");
			try {
				PasswordSecurityConfiguration policy = ServletAccess.get(UserServlet.class).readPasswordSecurityConfiguration();
				// With an interval of 0 even the password set moments ago counts as expired at the
				// next login.
				policy.setInterval(0);
				ServletAccess.get(UserServlet.class).updatePasswordSecurityConfiguration(policy);
			} finally {
				ServerConnection.close();
			}
			HttpURLConnection refused = TestServer.login(base, "erika", "Lange-Reihe-7");
			assertEquals(401, refused.getResponseCode());
			// The refusal's text comes in the error stream of the 401 response, read as UTF-8.
			assertEquals("Das Kennwort ist abgelaufen. Ein Administrator muss ein neues Kennwort setzen.",
					new String(refused.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));

			TestServer.open(base, "tester", "secret");
			try {
				// Her panel's is_expired reports the expiry the refused login found.
				assertEquals(Boolean.TRUE, ServletAccess.get(PanelDataServlet.class).readPanelData(erika).get("is_expired"));
				PasswordSecurityConfiguration policy = ServletAccess.get(UserServlet.class).readPasswordSecurityConfiguration();
				policy.setInterval(1);
				ServletAccess.get(UserServlet.class).updatePasswordSecurityConfiguration(policy);
				// her password set two days ago, so expired by the Intervall: "Kennwort ist abgelaufen" unticked and saved stays unticked
				TestServer.write("tester", "password set two days ago", () -> {
					IdentifiableManager.current().<User>getIdentifiable(erika).getAuthenticationDelegate()
							.setPasswordChanged(UTC.valueOf(System.currentTimeMillis() - 2 * 86_400_000L));
					return 0L;
				});
				// Sent alone, is_expired false clears the expiry although the backdated password
				// is past the interval, and the panel reads it back unticked.
				ServletAccess.get(PanelDataServlet.class).updateByPanelData(erika, Map.of("is_expired", false));
				assertEquals(Boolean.FALSE, ServletAccess.get(PanelDataServlet.class).readPanelData(erika).get("is_expired"));
			} finally {
				ServerConnection.close();
			}
			assertEquals(200, TestServer.login(base, "erika", "Lange-Reihe-7").getResponseCode());

			TestServer.open(base, "tester", "secret");
			try {
				// null as the current password: the administrator sets the new one without giving
				// the old.
				ServletAccess.get(UserServlet.class).updatePassword(erika, null, PasswordCoder.encode("Neue-Reihe-8"));
			} finally {
				ServerConnection.close();
			}
			assertEquals(200, TestServer.login(base, "erika", "Neue-Reihe-8").getResponseCode());
		} finally {
			server.stop();
		}
	}

	/**
	 * With reuse forbidden and two passwords kept, the administrator's change back to the creation
	 * password is refused and a third is taken; after a restart the user's own change back to the
	 * password before the last is refused, and to the one before that accepted; then a changed
	 * policy expires her password, category counting is checked, and unticking the expiry lets her
	 * log in.
	 */
	@Test
	void passwordsUsedLastAreRefusedWhereReuseIsNotAllowedAndAChangedPolicyExpiresAllPasswords(@TempDir Path data) throws Exception {
		String base = TestServer.configure(data, "tester", "secret");
		SummaServer server = SummaServer.start(ServerSettings.load());
		long erika;
		try {
			TestServer.open(base, "tester", "secret");
			try {
				UserServlet users = ServletAccess.get(UserServlet.class);
				UserServlet.UserCreationInfo.Builder builder = new UserServlet.UserCreationInfo.Builder();
				builder.setUserName(Name.valueOf("erika"));
				builder.setPassword(PasswordCoder.encode("Lange-Reihe-7"));
				erika = users.createUser(builder.build(), UserTreeDataModel.USER_FOLDER_OID);
				PasswordSecurityConfiguration policy = users.readPasswordSecurityConfiguration();
				policy.setPasswordReuseNotAllowed(true);
				policy.setNumberOfOldPasswordsToSave(2);
				users.updatePasswordSecurityConfiguration(policy);
				// the client encodes a new password with the user's stored salt
				String salt = ServletAccess.get(com.calnolio.sarah.shared.communication.servlet.imdb.SessionServlet.class).readSalt("erika");
				// The last two used are now the creation password and this one, so the creation
				// password is refused next with the count 2 named in the message.
				users.updatePassword(erika, null, PasswordCoder.encode("Neue-Reihe-8", salt));
				ServerAccessException refused = assertThrows(ServerAccessException.class,
						() -> users.updatePassword(erika, null, PasswordCoder.encode("Lange-Reihe-7", salt)));
				assertEquals("Das Kennwort ist eines der letzten 2 verwendeten und darf nicht wiederverwendet werden.",
						String.valueOf(refused.getMessageData()));
				// The two last used are now Neue-Reihe-8 and Dritte-Reihe-9; the creation password
				// has dropped out of them.
				users.updatePassword(erika, null, PasswordCoder.encode("Dritte-Reihe-9", salt));
			} finally {
				ServerConnection.close();
			}
		} finally {
			server.stop();
		}
		// kept across a restart: her own change back to the password before the last is refused, to the one before it taken
		server = SummaServer.start(ServerSettings.load());
		try {
			// She logs in with the third password, which survived the restart along with the kept
			// history.
			TestServer.open(base, "erika", "Dritte-Reihe-9");
			try {
				String salt = ServletAccess.get(com.calnolio.sarah.shared.communication.servlet.imdb.SessionServlet.class).readSalt("erika");
				// Her own change must send her current password, encoded with her salt like the
				// new one.
				String current = PasswordCoder.encode("Dritte-Reihe-9", salt);
				// Neue-Reihe-8 is one of the last two, counting the current Dritte-Reihe-9, so it
				// is refused.
				assertThrows(ServerAccessException.class,
						() -> ServletAccess.get(UserServlet.class).updatePassword(erika, current, PasswordCoder.encode("Neue-Reihe-8", salt)));
				// Lange-Reihe-7 is three passwords back and outside the two kept, so it is
				// accepted.
				ServletAccess.get(UserServlet.class).updatePassword(erika, current, PasswordCoder.encode("Lange-Reihe-7", salt));
			} finally {
				ServerConnection.close();
			}
			// a removed category no longer counts; a changed minimum (the dialog asked) expires every user's password
			TestServer.open(base, "tester", "secret");
			try {
				UserServlet users = ServletAccess.get(UserServlet.class);
				PasswordSecurityConfiguration policy = users.readPasswordSecurityConfiguration();
				// The category is removed by its list entry and the minimum is lowered to 9.
				policy.getCharacterCategories().remove("Sonderzeichen");
				policy.setMinimumSize(9);
				users.updatePasswordSecurityConfiguration(policy);
				// "Lange-Reihe" has 11 characters, more than the minimum of 9, so its refusal here
				// comes from the category rules.
				assertNotNull(users.readPasswordSecurityConfiguration().checkPassword("Lange-Reihe".toCharArray(), "erika"));
				// Changing the policy expired every password, including the one she set just
				// before.
				assertEquals(Boolean.TRUE, ServletAccess.get(PanelDataServlet.class).readPanelData(erika).get("is_expired"));
				// a row changed to a category already listed counts once; no more categories are asked than are listed, with "alle"
				// ticked or the number (3) chosen again
				policy.getCharacterCategories().set(2, "Großbuchstaben (A-Z)");
				policy.setUseAllCharacterCategories(true);
				users.updatePasswordSecurityConfiguration(policy);
				// With all categories asked, "LangeReihe", upper and lower case only, passes
				// because only those two distinct categories remain.
				assertNull(users.readPasswordSecurityConfiguration().checkPassword("LangeReihe".toCharArray(), "erika"));
				policy.setUseAllCharacterCategories(false);
				users.updatePasswordSecurityConfiguration(policy);
				// Stored as the number of categories, it comes back as 2, no more than the
				// distinct categories listed.
				assertEquals(2, users.readPasswordSecurityConfiguration().getNumberOfCharacterCategoriesToUse());
				assertNull(users.readPasswordSecurityConfiguration().checkPassword("LangeReihe".toCharArray(), "erika"));
				// the refusal names each category once
				assertEquals("Das Kennwort muss Zeichen aus mindestens 2 dieser Kategorien enthalten: Großbuchstaben (A-Z), Kleinbuchstaben (a-z).",
						users.readPasswordSecurityConfiguration().checkPassword("langereihe".toCharArray(), "erika").getValue());
			} finally {
				ServerConnection.close();
			}
			// Her password was expired by the policy change, so the correct password still gives
			// 401.
			assertEquals(401, TestServer.login(base, "erika", "Lange-Reihe-7").getResponseCode());
			// her "Kennwort ist abgelaufen" unticked and saved: she logs in again
			TestServer.open(base, "tester", "secret");
			try {
				ServletAccess.get(PanelDataServlet.class).updateByPanelData(erika, Map.of("is_expired", false));
			} finally {
				ServerConnection.close();
			}
			assertEquals(200, TestServer.login(base, "erika", "Lange-Reihe-7").getResponseCode());
		} finally {
			server.stop();
		}
	}

	/**
	 * Builds a currency, an accounting area, a consolidation group and a consolidation area, gives
	 * the user write access with children on the area, puts her in Leser, which reads the
	 * consolidation area and is a member of Alle, which reads the unit; then it checks that the
	 * licence check refuses and reads the RQL resources of the user and of Leser, asserting each
	 * row's element path, permission and granting group.
	 */
	@Test
	void permissionRowsOfAUserAndHerGroupAreReadThroughTheirRQLResourcesBehindTheirLicenceCheck(@TempDir Path data) throws Throwable {
		// The block runs with the connection open as the first user, which every servlet call
		// inside it needs.
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			ServletAccess.get(Currency2PanelServlet.class).createTransactionCurrencies(1351L, new String[] {"EUR"}, 2, false);
			// find looks up the node named EUR in the currency tree; its object id and display
			// currency id are used to create the area and the consolidation group.
			TransactionCurrencyTreeDataNode euro = TestServer.find(DataModelAccess.get(Currency2TreeDataModelGenerator.class), "EUR",
					TransactionCurrencyTreeDataNode.class);
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("Tochter GmbH"), euro.getObjectID(), 1700L);
			ServletAccess.get(OrganisationElementManagerServlet.class).createConsolidationGroup(1453L, (NameData) UIName.DE("Vertrieb"), false,
					Map.of(), euro.getDisplayCurrencyOID(), 1700L);
			long unit = TestServer.find(DataModelAccess.get(OrganisationElementDataModelGenerator.class), "Vertrieb").getObjectID();
			ServletAccess.get(GroupServlet.class).createGroup(4601L, new HashMap<>(Map.of("name", UIName.DE("Konzern"))), false);
			long group = TestServer.find(DataModelAccess.get(ConsolidationAreaElementDataModelGenerator.class), "Konzern").getObjectID();
			UserServlet users = ServletAccess.get(UserServlet.class);
			UserServlet.UserCreationInfo.Builder builder = new UserServlet.UserCreationInfo.Builder();
			builder.setUserName(Name.valueOf("erika"));
			builder.setPassword(PasswordCoder.encode("Lange-Reihe-7"));
			long erika = users.createUser(builder.build(), UserTreeDataModel.USER_FOLDER_OID);
			// her panel's Berechtigungen: the area written with its children
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			Map<String, Object> panel = new HashMap<>(panels.readPanelData(erika));
			// One permission on the area with both flags true, which the RQL read below shows as
			// WRITE_INCLUDE_CHILDREN.
			panel.put("permissionStore", new UserPermissionStore(List.of(SummaPermissions.createAccountingAreaAccessPermission(area, true, true)),
					false, DatabaseAccessRole.EDITOR, UserAdministrationRole.NO_ACCESS, List.of()));
			panels.updateByPanelData(erika, panel);
			// she is in the group Leser, which reads the consolidation area itself and the unit as a member of the group Alle
			List<UTC_Interval> always = List.of(UTC_Interval.valueOf(UTC.FIRST, UTC.LAST));
			long alle = users.createNewUserGroup(Name.valueOf("Alle"), UserTreeDataModel.USER_GROUP_FOLDER_OID);
			long leser = users.createNewUserGroup(Name.valueOf("Leser"), UserTreeDataModel.USER_GROUP_FOLDER_OID);
			// Alle belongs to no group (empty map), has Leser as a member for all time and reads
			// the unit.
			users.updateUserGroup(alle, Map.of(), Map.of(leser, always), Name.valueOf("Alle"),
					new PermissionStore(List.of(SummaPermissions.createOrganizationElementAccessPermission(unit, false)), false));
			// Leser's panel, as the client saves it: the store it read, with the area's permission added
			PermissionStore leserStore = (PermissionStore) panels.readPanelData(leser).get("permissionStore");
			leserStore.addPermission(SummaPermissions.createConsolidationAreaAccessPermission(group, false));
			// Leser is a member of Alle and has the user as its member, both for all time.
			users.updateUserGroup(leser, Map.of(alle, always), Map.of(erika, always), Name.valueOf("Leser"), leserStore);

			// the RQL reads of their resources, whose user folders are refused without the licence (LN_BASIS), behind that check
			TestServer.write("tester", "RQL read behind the licence check", () -> {
				// checkLicenseModule throws here, while the reads below go directly through the
				// wrappers and still return rows.
				assertThrows(IllegalUserActionException.class, UserFolderRQLManager.INSTANCE::checkLicenseModule);
				IdentifiableManager identifiables = IdentifiableManager.current();
				// The Read writes its rows into this response; columns then turns them into one
				// list per key.
				ResponseWriter response = new ResponseWriter();
				new UserRQLWrapper(identifiables.getIdentifiable(erika)).read(new _UserRQLWrapper.Read(response));
				Map<String, List<Object>> columns = columns(response);
				// One row per permission kind, so each list holds a single value: the path of the
				// element the permission is on.
				assertEquals(List.of(((Resource) identifiables.getIdentifiable(area)).getPath()), columns.get("accountingAreaPermissions.accountingAreaWorkspaceElement"));
				assertEquals(List.of(Permission.WRITE_INCLUDE_CHILDREN.getPath()), columns.get("accountingAreaPermissions.permission"));
				assertEquals(List.of(((Resource) identifiables.getIdentifiable(unit)).getPath()), columns.get("organisationElementPermissions.organisationWorkspaceElement"));
				// The user's unit row names Leser, the group she is in, although Leser got that
				// permission from Alle.
				assertEquals(List.of(Name.valueOf("Leser")), columns.get("organisationElementPermissions.userGroup"));
				assertEquals(List.of(((Resource) identifiables.getIdentifiable(group)).getPath()), columns.get("consolidationAreaPermissions.consolidationAreaWorkspaceElement"));
				assertEquals(List.of(Permission.READ.getPath()), columns.get("consolidationAreaPermissions.permission"));
				assertEquals(List.of(Name.valueOf("Leser")), columns.get("consolidationAreaPermissions.userGroup"));
				// Leser's rows: the area its own, the unit granted by Alle (whose permission Leser didn't save as its own)
				response = new ResponseWriter();
				new UserGroupRQLWrapper(identifiables.getIdentifiable(leser)).read(new _UserGroupRQLWrapper.Read(response));
				columns = columns(response);
				assertEquals(List.of(((Resource) identifiables.getIdentifiable(group)).getPath()), columns.get("consolidationAreaPermissions.consolidationAreaWorkspaceElement"));
				// Leser's own area row has no userGroup key, so no list exists for it and get
				// returns null.
				assertNull(columns.get("consolidationAreaPermissions.userGroup"));
				assertEquals(List.of(((Resource) identifiables.getIdentifiable(unit)).getPath()), columns.get("organisationElementPermissions.organisationWorkspaceElement"));
				// The inherited unit row names Alle, the group that granted it.
				assertEquals(List.of(Name.valueOf("Alle")), columns.get("organisationElementPermissions.userGroup"));
				// Only the area permission is stored as Leser's own; the unit's comes from Alle.
				assertEquals(1, identifiables.<UserGroup>getIdentifiable(leser).getOwnPermissions().size());
				return 0L;
			});
		});
	}

	/**
	 * An observer and the first user are both listed among the user section's authorized users,
	 * and the check box column is ticked only for the first user.
	 */
	@Test
	void theUserSectionsAuthorizedUsersTickAdministratorsOnly(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			UserServlet.UserCreationInfo.Builder builder = new UserServlet.UserCreationInfo.Builder();
			builder.setUserName(Name.valueOf("erika"));
			builder.setPassword(PasswordCoder.encode("Lange-Reihe-7"));
			builder.setUserRoleStore(new RoleStore(UserAdministrationRole.OBSERVER, DatabaseAccessRole.EDITOR));
			ServletAccess.get(UserServlet.class).createUser(builder.build(), UserTreeDataModel.USER_FOLDER_OID);
			SimpleTableReport report = ServletAccess.get(WorkspacePanelPermissionServlet.class).readWorkspaceAuthorizedUsers("userSection_", 0L);
			// the column Administrator is a check box column, ticked for the administrator and not for the observer
			assertEquals("checked", report.getColumnKey(4));
			Map<String, Object> administrators = report.getRows().stream()
					.collect(Collectors.toMap(row -> String.valueOf(row.getValue(0)), row -> row.getValue(4)));
			assertEquals(Map.of("tester", Boolean.TRUE, "erika", Boolean.FALSE), administrators);
		});
	}

	/**
	 * Gives the user write access on account hierarchy 1700 and all valuation level deltas, makes
	 * Leser see the time-level workspace and Alle read all time levels, then reads the RQL rows of
	 * the user and of Leser behind the refused licence check.
	 */
	@Test
	void accountHierarchyDataLevelValuationLevelAndWorkspaceRowsOfAUserAndHerGroupAreReadBehindTheLicenceCheck(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			UserServlet users = ServletAccess.get(UserServlet.class);
			UserServlet.UserCreationInfo.Builder builder = new UserServlet.UserCreationInfo.Builder();
			builder.setUserName(Name.valueOf("erika"));
			builder.setPassword(PasswordCoder.encode("Lange-Reihe-7"));
			long erika = users.createUser(builder.build(), UserTreeDataModel.USER_FOLDER_OID);
			// her own: changing the Hauptbuch and all valuation level deltas
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			Map<String, Object> panel = new HashMap<>(panels.readPanelData(erika));
			// Read back below as a WRITE row on account hierarchy 1700 and a WRITE row on
			// valuation level element 1127.
			panel.put("permissionStore", new UserPermissionStore(List.of(SummaPermissions.HierarchyPermissions.createSectionModifyPermission(1700L),
					SummaPermissions.createAllValuationLevelDeltaAccessPermission(true)), false, DatabaseAccessRole.EDITOR, UserAdministrationRole.NO_ACCESS, List.of()));
			panels.updateByPanelData(erika, panel);
			// her group Leser sees the Datenebenen workspace, and all data levels as a member of Alle
			List<UTC_Interval> always = List.of(UTC_Interval.valueOf(UTC.FIRST, UTC.LAST));
			long alle = users.createNewUserGroup(Name.valueOf("Alle"), UserTreeDataModel.USER_GROUP_FOLDER_OID);
			long leser = users.createNewUserGroup(Name.valueOf("Leser"), UserTreeDataModel.USER_GROUP_FOLDER_OID);
			users.updateUserGroup(alle, Map.of(), Map.of(leser, always), Name.valueOf("Alle"),
					new PermissionStore(List.of(SummaPermissions.createAllTimeLevelAccessPermission(false)), false));
			users.updateUserGroup(leser, Map.of(alle, always), Map.of(erika, always), Name.valueOf("Leser"),
					new PermissionStore(List.of(SummaPermissions.TimeLevelPermissions.SHOW_TIME_LEVELS), false));

			TestServer.write("tester", "RQL read behind the licence check", () -> {
				assertThrows(IllegalUserActionException.class, UserFolderRQLManager.INSTANCE::checkLicenseModule);
				IdentifiableManager identifiables = IdentifiableManager.current();
				// Path of the first time-level workspace; the workspace rows must include it.
				Object dataLevels = ((Resource) ModelRoot.current().getWorkspaceManager().getAllWorkspaces(TimeLevelWorkspaceElement.class).get(0)).getPath();
				ResponseWriter response = new ResponseWriter();
				new UserRQLWrapper(identifiables.getIdentifiable(erika)).read(new _UserRQLWrapper.Read(response));
				Map<String, List<Object>> columns = columns(response);
				assertEquals(List.of(((Resource) identifiables.getIdentifiable(1700L)).getPath()), columns.get("accountHierarchyPermissions.accountHierarchy"));
				assertEquals(List.of(Permission.WRITE.getPath()), columns.get("accountHierarchyPermissions.permission"));
				assertEquals(List.of(((Resource) identifiables.getIdentifiable(1127L)).getPath()), columns.get("valuationLevelPermissions.ValuationLevelWorkspaceElement"));
				assertEquals(List.of(Permission.WRITE.getPath()), columns.get("valuationLevelPermissions.permission"));
				assertEquals(List.of(((Resource) identifiables.getIdentifiable(1202L)).getPath()), columns.get("dataLevelPermissions.dataLevelElement"));
				assertEquals(List.of(Permission.READ.getPath()), columns.get("dataLevelPermissions.permission"));
				// In the user's rows the data level permission names Leser, her group, not Alle,
				// from which Leser has it.
				assertEquals(List.of(Name.valueOf("Leser")), columns.get("dataLevelPermissions.userGroup"));
				// contains rather than equals, since the workspace column may hold more rows.
				assertTrue(columns.get("workspacePermissions.workspace").contains(dataLevels));
				assertEquals(List.of(Name.valueOf("Leser")), columns.get("workspacePermissions.userGroup"));
				// Leser's rows: the workspace its own, the data levels granted by Alle
				response = new ResponseWriter();
				new UserGroupRQLWrapper(identifiables.getIdentifiable(leser)).read(new _UserGroupRQLWrapper.Read(response));
				columns = columns(response);
				assertEquals(List.of(((Resource) identifiables.getIdentifiable(1202L)).getPath()), columns.get("dataLevelPermissions.dataLevelElement"));
				assertEquals(List.of(Name.valueOf("Alle")), columns.get("dataLevelPermissions.userGroup"));
				assertTrue(columns.get("workspacePermissions.workspace").contains(dataLevels));
				// The workspace permission is Leser's own, so its row has no userGroup key.
				assertNull(columns.get("workspacePermissions.userGroup"));
				// The account hierarchy permission is the user's alone and does not appear in the
				// group's rows.
				assertNull(columns.get("accountHierarchyPermissions.accountHierarchy"));
				return 0L;
			});
		});
	}

	/**
	 * Creates a group and a user, changes the user's panel and renames the group with the user as
	 * member; each history lists creation then change, and after the user is deleted a change
	 * event report of category 3 over all time and users lists all six events in order, starting
	 * with the first user's creation.
	 */
	@Test
	void changesOfUsersAndGroupsShowInTheirChangeHistoryAndInTheChangeEventReport(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			UserServlet users = ServletAccess.get(UserServlet.class);
			long leser = users.createNewUserGroup(Name.valueOf("Leser"), UserTreeDataModel.USER_GROUP_FOLDER_OID);
			UserServlet.UserCreationInfo.Builder builder = new UserServlet.UserCreationInfo.Builder();
			builder.setUserName(Name.valueOf("anna"));
			builder.setPassword(PasswordCoder.encode("Lange-Reihe-7"));
			long anna = users.createUser(builder.build(), UserTreeDataModel.USER_FOLDER_OID);
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			Map<String, Object> panel = new HashMap<>(panels.readPanelData(anna));
			// The panel names the object's kind, which the report later prefixes to each name.
			assertEquals(UIText.DE("Benutzer"), panel.get("key_type"));
			panel.put("email_Address", "anna@example.org");
			panels.updateByPanelData(anna, panel);
			// Renamed to Lesende; both history entries show the new name, creation included.
			users.updateUserGroup(leser, Map.of(), Map.of(anna, List.of(UTC_Interval.valueOf(UTC.FIRST, UTC.LAST))), Name.valueOf("Lesende"),
					(PermissionStore) panels.readPanelData(leser).get("permissionStore"));
			// Änderungshistorie of each
			assertEquals(List.of("anna Angelegt", "anna Geändert"), rows(ServletAccess.get(ChangeEventServlet.class).readChangeEventReport(anna, false),
					"objectNameColumnKey", "actionColumnKey"));
			assertEquals(List.of("Lesende Angelegt", "Lesende Geändert"), rows(ServletAccess.get(ChangeEventServlet.class).readChangeEventReport(leser, false),
					"objectNameColumnKey", "actionColumnKey"));
			ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(anna));
			// the change event report of users and user groups (its search category 3), run as its section runs it
			long report = TestServer.write("tester", "report node", () -> new ReportNode<>(SummaChangeEventReportConfig::new).getObjectID());
			// fullTime and allUser with an empty user list ask for all times and users; both dates
			// are set to NIL.
			panel = new HashMap<>(Map.of("searchCategory", (byte) 3, "fullTime", true, "allUser", true, "userList", List.of()));
			panel.put("startTime", Date.NIL);
			panel.put("endTime", Date.NIL);
			panels.updateByPanelData(report, panel);
			// The result is cast to the change event container; its table is compared by category,
			// name and action.
			SimpleTableReport events = ((ChangeEventReportResultContainer) ServletAccess.get(ReportServlet.class).executeReadingCreateReport(report, null))
					.getChangeEventSimpleTableReport();
			assertEquals(List.of("Benutzer tester Angelegt", "Benutzergruppe Lesende Angelegt", "Benutzer anna Angelegt", "Benutzer anna Geändert", "Benutzergruppe Lesende Geändert",
					"Benutzer anna Gelöscht"), rows(events, "categoryColumnKey", "objectNameColumnKey", "actionColumnKey"));
		});
	}

	/** The values of the columns of each row, joined by blanks. */
	private static List<String> rows(SimpleTableReport report, String... columnKeys) {
		// Each key is matched against every column header, so a key found in several columns adds
		// each value and an unknown key adds none; with the name and action keys a row gives
		// "Lesende Angelegt".
		List<String> rows = new ArrayList<>();
		for (SimpleTableReport.Row row : report.getRows()) {
			List<String> values = new ArrayList<>();
			for (String key : columnKeys) {
				for (int column = 0; column < report.getColumnHeaders().size(); column++) {
					if (key.equals(report.getColumnKey(column))) {
						values.add(String.valueOf(row.getValue(column)));
					}
				}
			}
			rows.add(String.join(" ", values));
		}
		return rows;
	}

	/**
	 * Collects the response's table rows into one list per key in row order; a key no row has
	 * stays absent, so get returns null for it.
	 */
	private static Map<String, List<Object>> columns(ResponseWriter response) {
		Map<String, List<Object>> columns = new HashMap<>();
		response.getTableWriter().getRows().forEach(row -> row.forEach((key, value) -> columns.computeIfAbsent(key, k -> new ArrayList<>()).add(value)));
		return columns;
	}
}
