package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.FolderServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.summa.shared.communication.datamodel.SuSaAssignmentTableListDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.SuSaImportPanelServlet;

import ln.base_data.text.Name;

/**
 * A data source and an assignment table made as the import section's dialogs make them and deleted by Löschen leave their
 * folders: the data folder written then holds neither (a data source would stop the next start at its licence check).
 * Assignment tables in the root and in a folder are read back where they were; a data source is read back up to its
 * licence check, which refuses it on this installation.
 */
class ImportConfigurationDeleteTest {

	@Test
	void aDeletedDataSourceAndAssignmentTableAreNotWrittenAgain(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			SuSaImportPanelServlet imports = ServletAccess.get(SuSaImportPanelServlet.class);
			long source = imports.createDataSource(-2501L, SuSaImportPanelServlet.DataSourceType.DATA_SOURCE, Name.valueOf("Quelle Süd"), new HashMap<>())
					.getObjectID();
			imports.createAssignmentTable(1700L, Name.valueOf("Tabelle"), -2505L);
			long table = TestServer.find(DataModelAccess.get(SuSaAssignmentTableListDataModelGenerator.class), "Tabelle").getObjectID();
			assertEquals(Set.of(), ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(source, table)));
		});
		TestServer.runLoggedIn(base, "tester", "secret",
				() -> assertNull(TestServer.find(DataModelAccess.get(SuSaAssignmentTableListDataModelGenerator.class), "Tabelle")));
	}

	@Test
	void assignmentTablesAreReadBackInPlaceAndADataSourceUpToItsLicenceCheck(@TempDir Path data) throws Throwable {
		String base = TestServer.configure(data, "tester", "secret");
		TestServer.runLoggedIn(base, "tester", "secret", () -> {
			ServletAccess.get(FolderServlet.class).createFolder(FolderServlet.FolderType.IMPORT_CONFIGURATION_FOLDER, Name.valueOf("Ordner"), -2505L);
			makeTables();
		});
		for (int start = 0; start < 2; start++) {
			TestServer.runLoggedIn(base, "tester", "secret", () -> {
				TreeDataNode inRoot = TestServer.find(DataModelAccess.get(SuSaAssignmentTableListDataModelGenerator.class), "Rhön");
				TreeDataNode inFolder = TestServer.find(DataModelAccess.get(SuSaAssignmentTableListDataModelGenerator.class), "Main");
				assertEquals(-2505L, inRoot.getParent().getObjectID());
				assertEquals("Ordner", inFolder.getParent().getName().toString());
				assertEquals(Set.of(), ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(inRoot.getObjectID(), inFolder.getObjectID())));
				makeTables();
			});
		}
		TestServer.runLoggedIn(base, "tester", "secret", () -> ServletAccess.get(SuSaImportPanelServlet.class)
				.createDataSource(-2501L, SuSaImportPanelServlet.DataSourceType.DATA_SOURCE, Name.valueOf("Quelle Rhön"), new HashMap<>()));
		Throwable refused = assertThrows(Throwable.class, () -> TestServer.run(() -> { }));
		String messages = "";
		for (Throwable cause = refused; cause != null; cause = cause.getCause()) {
			messages += cause.getMessage();
		}
		assertTrue(messages.contains("Ihre Lizenz lässt das Einspielen dieser Datensicherung nicht zu (Datenquelle)!"), messages);
	}

	/** Makes an assignment table in the root and one in its folder Ordner, as Neu does. */
	private static void makeTables() throws Exception {
		SuSaImportPanelServlet imports = ServletAccess.get(SuSaImportPanelServlet.class);
		imports.createAssignmentTable(1700L, Name.valueOf("Zuordnung Rhön"), -2505L);
		long folder = TestServer.find(DataModelAccess.get(SuSaAssignmentTableListDataModelGenerator.class), "Ordner").getObjectID();
		imports.createAssignmentTable(1700L, Name.valueOf("Zuordnung Main"), folder);
	}
}
