package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.summa.shared.communication.datamodel.SuSaAssignmentTableListDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.SuSaImportPanelServlet;

import ln.base_data.text.Name;

/**
 * A data source and an assignment table made as the import section's dialogs make them and deleted by Löschen leave their
 * folders: the data folder written then holds neither (a data source would stop the next start at its licence check).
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
}
