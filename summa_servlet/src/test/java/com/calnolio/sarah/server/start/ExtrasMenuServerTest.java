/*
 * Drives the server the way the client's Extras menu does, each test against a fresh data folder
 * prepared by TestServer.configure. The tests cover backing up the model and reading the operation
 * protocol, protocol times in the chosen date format, logging off, the limits on a user without
 * user administration, and reading a tree granted through a group. createReader sets up that user
 * and its group while logged in as the first user, then closes its connection, so callers open
 * their own afterwards. protocol() reduces the operation protocol to its message column.
 */
package com.calnolio.sarah.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.locale.UIDateFormat;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.security.PasswordCoder;
import com.calnolio.permission.PermissionStore;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.datamodel.TreeDMG;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.MiscServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.OperationProtocolServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.SessionServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.user.shared.datamodel.role.RoleStore;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;

/** What the client's Extras menu and its administration ask of the server, as the client asks it. */
class ExtrasMenuServerTest {

	private static final long CORPORATE_DESIGN = 4500L;

	@Test
	void backingTheModelUpWritesItAndTheOperationProtocolTellsOfIt(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "admin", "secret"), "admin", "secret", () -> {
			// The model file from the start is deleted first, so the following check can only pass
			// if the backup wrote the file again.
			Files.delete(data.resolve("model.zip"));
			ServletAccess.get(MiscServlet.class).executeReadingCreateSystemDatabaseBackup();
			assertTrue(Files.isRegularFile(data.resolve("model.zip")));
			// the protocol entry is written in an access of its own once the backup's access ended
			long end = System.currentTimeMillis() + 5_000;
			while (protocol().size() < 3 && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			// The list is compared whole, so both the order and the number of entries matter.
			assertEquals(List.of("Server gestartet, Modell neu angelegt", "Modell in den Datenordner geschrieben",
					"Modell in den Datenordner geschrieben"), protocol());
		});
	}

	/** Betriebsprotokoll anzeigen shows its times in the date format chosen in Sprache und Formate, as the report viewer shows data. */
	@Test
	void theOperationProtocolsTimesShowInTheChosenDateFormat(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "admin", "secret"), "admin", "secret", () -> {
			// The date format is a client-side setting on the UILocaleManager singleton, so the
			// finally block sets the dotted format back for later tests in the same JVM.
			UILocaleManager.getInstance().setUIDateFormat(UIDateFormat.DD_MM_YYYY_SLASHED);
			try {
				// The time is in the first column of the first row and is read as Data, so the
				// client's display context formats it.
				Object time = ServletAccess.get(OperationProtocolServlet.class).readOperationProtocol().getRows().get(0).getValue(0);
				String shown = DisplayDataFormatContextManager.toDisplayString((Data<?>) time);
				// Expects day, month and four-digit year separated by slashes, then hours, minutes
				// and seconds; the shown string serves as the failure message.
				assertTrue(shown.matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"), shown);
			} finally {
				UILocaleManager.getInstance().setUIDateFormat(UIDateFormat.DD_MM_YYYY_DOTTED);
			}
		});
	}

	@Test
	void loggingOffEndsTheSession(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "admin", "secret");
		TestServer.runLoggedIn(base, "admin", "secret", () -> {
			// Keeps the session ID, closes the connection and reopens with that same ID, to prove
			// the server no longer accepts it.
			String session = ServerConnection.get().getSessionID();
			ServerConnection.close();
			ServerConnection.open(URI.create(base), session);
			ServerAccessException refused = assertThrows(ServerAccessException.class,
					() -> ServletAccess.get(SessionServlet.class).readModelKey());
			// Compares the exact message the user is shown; it is converted with String.valueOf
			// because getMessageData is not a plain string.
			assertEquals("Die Sitzung ist nicht (mehr) gültig. Bitte melden Sie sich neu an.", String.valueOf(refused.getMessageData()));
		});
	}

	@Test
	void aUserWithoutTheUserAdministrationReadsHowHeHimselfLogsInAndChangesOnlyHisOwnContactData(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "admin", "secret");
		TestServer.run(() -> {
			// users[0] is the first user and users[1] the new reader; the empty PermissionStore
			// grants no tree permission.
			long[] users = createReader(base, new PermissionStore(List.of(), false));
			TestServer.open(base, "anna", "Leserin-77");
			UserServlet servlet = ServletAccess.get(UserServlet.class);
			// The reader may ask about its own login kind, but asking about the first user's is
			// refused.
			assertFalse(servlet.readIsExternalAuthenticationUser(users[1]));
			assertThrows(ServerAccessException.class, () -> servlet.readIsExternalAuthenticationUser(users[0]));

			// as Extras › Kontaktdaten bearbeiten sends them
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			// An empty email address is sent together with the phone number, as the contact dialog
			// sends all its fields.
			panels.updateByPanelData(users[1], Map.of("email_Address", "", "phone_Number", "+49 30 1234"));
			assertThrows(ServerAccessException.class, () -> panels.updateByPanelData(users[0], Map.of("phone_Number", "110")));
			// The activated flag is refused even on the reader's own record, so only contact data
			// can be changed this way.
			assertThrows(ServerAccessException.class, () -> panels.updateByPanelData(users[1], Map.of("activated", false)));
			ServerConnection.close();
			// Reconnects as the first user to read what was actually stored.
			TestServer.open(base, "admin", "secret");
			Map<String, Object> anna = ServletAccess.get(PanelDataServlet.class).readPanelData(users[1]);
			assertEquals("+49 30 1234", anna.get("phone_Number"));
			// Activated is still true, so the refused update left nothing behind.
			assertEquals(true, anna.get("activated"));
			// The first user's phone number is still empty, so the write to another user's record
			// changed nothing.
			assertEquals("", ServletAccess.get(PanelDataServlet.class).readPanelData(users[0]).get("phone_Number"));
		});
	}

	@Test
	void aGroupGrantingTheCorporateDesignTreeLetsItsUserReadIt(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "admin", "secret");
		TestServer.runLoggedIn(base, "admin", "secret", () -> {
			// the client's permission table grants a tree's own tree permission for a workspace node of a plain tree
			TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
			assertEquals("com.calnolio.sarah.database.model.tree.Tree",
					TestServer.find(workspace, "", WorkspaceElementTreeDataNode.class, CORPORATE_DESIGN).getDelegateClass());
			// Closed first, because createReader opens its own connection as the first user.
			ServerConnection.close();
			createReader(base, new PermissionStore(List.of(SarahPermissions.TreePermissions.create(CORPORATE_DESIGN, false)), false));
			TestServer.open(base, "anna", "Leserin-77");
			// Cleared so that data models cached during the first user's session are not reused
			// for the reader.
			DataModelAccess.clear();
			TreeDataModel tree = DataModelAccess.get(TreeDMG.class, new ObjectDataModelGeneratorParameter(TreeDMG.class, CORPORATE_DESIGN));
			assertEquals("Corporate Design", tree.getRoot().getName().toString());
		});
	}

	/** As the first user: a group "Leser" with the permissions and its member "anna"; returns the IDs of the first user and anna. */
	private static long[] createReader(String base, PermissionStore permissions) throws Exception {
		// Logs in as the first user, whose credentials TestServer.configure set up.
		TestServer.open(base, "admin", "secret");
		try {
			UserServlet users = ServletAccess.get(UserServlet.class);
			// The group is created in the user-group folder; updateUserGroup later passes its name
			// again together with the members and permissions.
			long group = users.createNewUserGroup(Name.valueOf("Leser"), UserTreeDataModel.USER_GROUP_FOLDER_OID);
			UserServlet.UserCreationInfo.Builder builder = new UserServlet.UserCreationInfo.Builder();
			builder.setUserName(Name.valueOf("anna"));
			// The password is sent encoded with PasswordCoder, as the client sends it.
			builder.setPassword(PasswordCoder.encode("Leserin-77"));
			// No user administration but editor database access, so the reader can write data yet
			// not manage users.
			builder.setUserRoleStore(new RoleStore(UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.EDITOR));
			long anna = users.createUser(builder.build(), UserTreeDataModel.USER_FOLDER_OID);
			// The membership runs from UTC.FIRST to UTC.LAST, so it holds at whatever time the
			// test runs.
			users.updateUserGroup(group, Map.of(), Map.of(anna, List.of(UTC_Interval.valueOf(UTC.FIRST, UTC.LAST))), Name.valueOf("Leser"),
					permissions);
			// The first user's ID is read from the session before the finally block closes the
			// connection.
			return new long[] {ServletAccess.get(SessionServlet.class).readSessionUser().getObjectID(), anna};
		} finally {
			ServerConnection.close();
		}
	}

	/**
	 * Reads the whole operation protocol from the server on every call and returns the text in
	 * column 1 of each row, in row order; the polling loop depends on each call reading it anew.
	 */
	private static List<String> protocol() throws ServerAccessException {
		List<String> texts = new ArrayList<>();
		for (SimpleTableReport.Row row : ServletAccess.get(OperationProtocolServlet.class).readOperationProtocol().getRows()) {
			texts.add(String.valueOf(row.getValue(1)));
		}
		return texts;
	}
}
