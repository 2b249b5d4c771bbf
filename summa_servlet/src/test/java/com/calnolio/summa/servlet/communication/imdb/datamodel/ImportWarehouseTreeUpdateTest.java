/*
 * In a logged-in session, fetches the import warehouse section's tree once and takes the root's
 * children at positions 0 and 2 as the folders for data sources and execution configurations. It
 * creates a process in the first folder and a configuration in the second, through the servlet,
 * and looks each one up in the same held tree. The configuration is made from the source's object
 * id, so the source must be found in the tree before the configuration can be created.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.communication.datamodel.ImportWarehouseSectionDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.ETLProcessPanelServlet;

import ln.base_data.text.Name;

/**
 * The open Financial Warehouse import tree shows a data source and an execution configuration made in its folders, as the
 * section's Neu actions make them (offered with the PowerImport module only).
 */
class ImportWarehouseTreeUpdateTest {

	@Test
	void theOpenImportWarehouseTreeShowsNewDataSourcesAndConfigurations(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			TreeDataModel tree = DataModelAccess.get(ImportWarehouseSectionDataModelGenerator.class);
			// Positional: these tests rely on the section root's child order, and the child at
			// position 1 is not used.
			TreeDataNode sources = tree.getRoot().getChild(0);
			TreeDataNode configurations = tree.getRoot().getChild(2);
			ETLProcessPanelServlet servlet = ServletAccess.get(ETLProcessPanelServlet.class);
			servlet.createDOMETLProcess(Name.valueOf("Hauptbuchdaten"), sources.getObjectID());
			TreeDataNode source = find(tree, "Hauptbuchdaten");
			assertNotNull(source);
			// The parent check shows the node landed under the folder whose id was passed, not
			// elsewhere in the tree.
			assertEquals(sources, source.getParent());
			servlet.createExecutionConfiguration(Name.valueOf("Monatsimport"), source.getObjectID(), configurations.getObjectID());
			TreeDataNode configuration = find(tree, "Monatsimport");
			assertNotNull(configuration);
			assertEquals(configurations, configuration.getParent());
		});
	}
}
