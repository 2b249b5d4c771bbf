package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.common.dom.base.style.StyleableDOMRootNode;
import com.calnolio.common.dom.stylesheet.elements.StyleSheet;
import com.calnolio.common.ide.apps.AppDeploymentClass;
import com.calnolio.common.ide.nodes.mainclasses.LicenseType;
import com.calnolio.common.ide.nodes.mainclasses.ProgramType;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.CreateNodeUserAction;
import com.calnolio.sarah.client.tree.ConnectionNodeDPSection;
import com.calnolio.sarah.client.tree.TreeSectionDetailPanelController;
import com.calnolio.sarah.client.tree.TreeSectionPopupController;
import com.calnolio.sarah.database.apps.PersistentIDEFileHeader;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.datamodel.TreeDMG;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.AppsServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.NodeServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.client.sections.stylesheet.SummaStyleSheetResourceManager;
import com.calnolio.summa.database.model.stylesheet.CalnoLioDefaultStyleSheetNode;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.communication.servlet.imdb.ConnectionNodeServlet;

import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.imdb.string.ModelKey;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * A plain tree of a new model as the client shows it: its root offers "Neu" with the kinds a folder takes, those of
 * unlicensed modules disabled (this installation has no licence), and the server refuses to make them; nodes made
 * behind the licence check show in the tree and open their sections. The standard style sheet is read and a platform
 * assistant made as the client's actions do.
 */
class WorkspaceTreeNodeKindsTest {

	@Test
	void aTreeOffersItsKindsAndTheirSectionsOpen(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			long tree = createTree("Berichte");
			TreeDataNode root = tree(tree).getRoot();

			Map<String, UserAction> offered = new HashMap<>();
			LNTreeTableCell cell = new LNTreeTableCell(new TreePath(root), 0);
			new TreeSectionPopupController(null, null, tree) {
			}.getUserActionList(new LNTreeTableContext(null, new LNTreeTableSelection(cell), cell, null))
					.applyToActions(action -> true, action -> offered.put(DisplayDataFormatContextManager.toDisplayString(action.getName()), action));
			assertInstanceOf(CreateNodeUserAction.class, offered.get("Verbindung"));
			assertFalse(offered.get("Verbindung").isEnabled());
			assertFalse(offered.get("CalnoLio.Excel Reporting").isEnabled());
			assertFalse(offered.containsKey("Kapitel"), "chapters stand in books, not in folders");
			assertThrows(ServerAccessException.class,
					() -> ServletAccess.get(NodeServlet.class).createNode(root.getObjectID(), NodeIDs.CONNECTION_NODE, Name.valueOf("DB")));

			List<NodeID> kinds = List.of(NodeIDs.CONNECTION_NODE, NodeIDs.STYLE_SHEET_NODE, NodeIDs.DIRECTORY_STRUCTURE_TASKABLE_FOLDER,
					NodeIDs.MULTIDIMENSIONAL_TASKABLE_FOLDER);
			for (NodeID kind : kinds) {
				TestServer.createNode("tester", root.getObjectID(), kind, kind.toString());
			}
			List<TreeDataNode> nodes = new ArrayList<>(tree(tree).getRoot().getChildren());
			assertEquals(kinds.size(), nodes.size());
			for (TreeDataNode node : nodes) {
				DetailPanel panel = open(tree, node);
				DPSection section = panel.getCurrentDPSections().get(0);
				if (section instanceof ConnectionNodeDPSection) {
					// the connection edited in its section is the one the server reads for the node
					JDBCDatabaseConfig config = new JDBCDatabaseConfig("org.postgresql.Driver", "jdbc:postgresql://localhost/fibu", "fibu", null, null, null);
					assertTrue(panel.getPanelStateController().enterEditMode());
					section.getDPSectionModel().set("jdbcConfig", config);
					assertTrue(panel.getPanelStateController().commitChanges());
					assertEquals(config, ServletAccess.get(ConnectionNodeServlet.class).readConnectionNodeJDBCCDatabaseConfig(node.getObjectID()));
				}
			}
		}
	}

	@Test
	void theStandardStyleIsReadAndAPlatformAssistantMade(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// the standard style sheet, as a restored model gets it, first bundled with the client, then from the server
			execute(() -> {
				((Tree) IdentifiableManager.current().getIdentifiable(4500L)).getRoot().addChild(new CalnoLioDefaultStyleSheetNode());
				return null;
			});
			List<StyleableDOMRootNode> styleSheets = new SummaStyleSheetResourceManager(null).getExternalStyleSheetList("");
			assertEquals(2, styleSheets.size());
			assertInstanceOf(StyleSheet.class, styleSheets.get(0));
			assertInstanceOf(StyleSheet.class, styleSheets.get(1));

			// a standard app, and an assistant of it made in a tree as "Neu > Programm" makes it
			Path program = data.resolve("assistant.xml");
			LNElement file = new LNElement("Program");
			file.addChild(new PersistentIDEFileHeader(new PersistentIDEFileHeader.ProgramID("assistant.test"), UIName.DE("Testassistent"),
					ProgramType.ASSISTANT, LicenseType.INCLUDED, EnumSet.of(AppDeploymentClass.DIRECTORY_STRUCTURE), Map.of())
					.getLNXMLElement("IDEFileHeader"));
			try (var out = Files.newOutputStream(program)) {
				XMLUtil.flushDocument(file, out, false);
			}
			AppsServlet apps = ServletAccess.get(AppsServlet.class);
			apps.createBlueprint(5101L, program.toUri().toString());
			long tree = createTree("Assistenten");
			apps.createPlatformAssistantNode(tree(tree).getRoot().getObjectID(), Name.valueOf("Abschluss"), "assistant.test");
			List<String> names = new ArrayList<>();
			for (TreeDataNode node : tree(tree).getRoot().getChildren()) {
				names.add(node.getName().toString());
			}
			assertEquals(List.of("Abschluss"), names);
		}
	}

	/** The detail panel of the node in the tree's section, with its sections as the client opens them. */
	static DetailPanel open(long treeOID, TreeDataNode node) {
		DetailPanel panel = new DetailPanel();
		panel.setDetailPanelContext(new SummaClientTest.Context(node, panel));
		panel.setDetailPanelController(new TreeSectionDetailPanelController(treeOID));
		panel.explorerNodeChanged();
		panel.sectionSelected();
		assertFalse(panel.getCurrentDPSections().isEmpty(), node.getName().toString());
		return panel;
	}

	/** A plain tree in "Berichten und Analysieren", made as the workspace manager makes it; its object id. */
	static long createTree(String name) throws Exception {
		long folder = folder().getObjectID();
		ServletAccess.get(TreeServlet.class).createTree(folder, Name.valueOf(name));
		for (TreeDataNode node : folder().getChildren()) {
			if (name.equals(node.getName().toString())) {
				return node.getObjectID();
			}
		}
		throw new AssertionError("no tree " + name);
	}

	private static TreeDataNode folder() {
		DataModelAccess.clear();
		TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
		for (TreeDataNode node : workspace.getRoot().getChildren()) {
			if ("Berichten und Analysieren".equals(node.getName().toString())) {
				return node;
			}
		}
		throw new AssertionError("no folder Berichten und Analysieren");
	}

	static TreeDataModel tree(long treeOID) {
		DataModelAccess.clear();
		return DataModelAccess.get(TreeDMG.class, new ObjectDataModelGeneratorParameter(TreeDMG.class, treeOID));
	}

	private static void execute(Callable<Object> work) throws Exception {
		IMDBManager.instance().getBaseIMDB(new ModelKey(ServerSettings.load().getModelName())).getDatabaseAccessExecutor()
				.execute(SarahWriteAccess.createSarahWriteAccess("tester", "behind the licence check", work));
	}
}
