/*
 * Drives client detail panels, popup controllers and servlets against a running session per test,
 * checking what plain trees, the workspace manager, consolidated statements and reports offer and
 * store. Work that needs no client licence runs in a server write access through execute or
 * TestServer helpers, and client models are then re-read. tree and folder clear the
 * DataModelAccess cache before each read so that new nodes show. open and workspacePanel build a
 * DetailPanel as the client does when a node is chosen, and component and button search its Swing
 * hierarchy for the controls a test clicks.
 */
package com.calnolio.sarah.client.start;

import static com.calnolio.summa.shared.SummaKeys.Constants.TimeLevelStatus.ACTUAL_TIME_LEVEL_OID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Year;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;

import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Promise;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.scotty.TransporterSettings;
import com.calnolio.common.dom.base.style.StyleableDOMRootNode;
import com.calnolio.common.dom.stylesheet.elements.StyleSheet;
import com.calnolio.common.ide.apps.AppDeploymentClass;
import com.calnolio.common.ide.nodes.mainclasses.LicenseType;
import com.calnolio.common.ide.nodes.mainclasses.ProgramType;
import com.calnolio.document.locale.TranslatableString;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_app_integration.AssistantExecutionContext;
import com.calnolio.fi_app_integration.ValidationMessageCallback;
import com.calnolio.fi_app_shared.assistant.AssistantModel;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.locale.UILanguageTag;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.report.SimpleTableHyperlinkPopupController;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.security.PasswordCoder;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.Lock;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.CreateNodeUserAction;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.sections.folder.FolderDPSection;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.summa.client.sections.sectionconfiguration.controllers.WorkspaceManagerDetailPanelController;
import com.calnolio.summa.client.sections.sectionconfiguration.controllers.WorkspaceManagerPopupController;
import com.calnolio.sarah.client.report.AbstractChangeEventPanel;
import com.calnolio.sarah.client.tree.ConnectionNodeDPSection;
import com.calnolio.sarah.client.tree.TreeSectionDetailPanelController;
import com.calnolio.sarah.client.tree.TreeSectionPopupController;
import com.calnolio.sarah.client.view.AppsTreeSelectionField;
import com.calnolio.sarah.database.apps.PersistentIDEFileHeader;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.database.model.tree.multidimension.DimensionKey;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree;
import com.calnolio.sarah.database.report.ReportNode;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.sarah.server.start.ServerSettings;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.datamodel.TreeDMG;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.AppsServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.FileTransmissionServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.NodeServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.user.database.model.User;
import com.calnolio.sarah.shared.datamodel.app.AppsDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.MessagesTab;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.task.YouniversalAppAssistantTaskHandler;
import com.calnolio.summa.client.program.AssistantTask;
import com.calnolio.summa.client.program.DashboardTab;
import com.calnolio.summa.client.program.YouniversalAppAssistantNodeDPSection;
import com.calnolio.summa.client.sections.report.changeevent.ChangeEventAccountWorkspacePanel;
import com.calnolio.summa.client.sections.report.changeevent.SummaChangeEventReportDPSection;
import com.calnolio.summa.client.sections.stylesheet.SummaStyleSheetResourceManager;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.ConsolidatedFinancialStatementNode;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.GroupModuleFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroup;
import com.calnolio.summa.database.model.report.changeevent.SummaChangeEventReportConfig;
import com.calnolio.summa.database.model.report.consolidation.ConsolidationStatusReportConfig;
import com.calnolio.summa.database.model.report.importStatus.ImportStatusReportConfig;
import com.calnolio.summa.database.model.report.lntdExport.LNTDExportConfig;
import com.calnolio.summa.database.model.report.transactionType.TransactionTypeStatusReportConfig;
import com.calnolio.summa.database.model.stylesheet.CalnoLioDefaultStyleSheetNode;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.LedgerPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PositionServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.ledger.LedgerCreationInfo;
import com.calnolio.summa.shared.SummaKeys.DPSectionParams.AssistantNodeDPSection;
import com.calnolio.summa.shared.communication.servlet.imdb.ConnectionNodeServlet;

import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.string.ModelKey;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * A plain tree of a new model as the client shows it: its root offers "Neu" with the kinds a folder takes, those of
 * unlicensed modules disabled (this installation has no licence), and the server refuses to make them; nodes made
 * behind the licence check show in the tree and open their sections; so does a change event report, whose rows of users offer
 * their permission changes. The standard style sheet is read, and a platform
 * assistant made in a consolidated statement as the client's actions do, configured in its section and run.
 */
class WorkspaceTreeNodeKindsTest {

	@Test
	void aTreeOffersItsKindsAndTheirSectionsOpen(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// A fresh plain tree. tree(tree) clears the model cache and reads it, so the root is
			// current.
			long tree = createTree("Berichte");
			TreeDataNode root = tree(tree).getRoot();

			// Keyed by the display string of each action name, so an action whose name repeats an
			// earlier one replaces it in the map.
			Map<String, UserAction> offered = new HashMap<>();
			LNTreeTableCell cell = new LNTreeTableCell(new TreePath(root), 0);
			// The controller is made as an empty anonymous subclass. The context's selection holds
			// only the root cell in column 0, so the actions listed are those for the root.
			new TreeSectionPopupController(null, null, tree) {
			}.getUserActionList(new LNTreeTableContext(null, new LNTreeTableSelection(cell), cell, null))
					.applyToActions(action -> true, action -> offered.put(DisplayDataFormatContextManager.toDisplayString(action.getName()), action));
			// Verbindung must be a CreateNodeUserAction that is offered but disabled, and the
			// Excel Reporting entry is disabled as well. Kapitel must not be offered at all.
			assertInstanceOf(CreateNodeUserAction.class, offered.get("Verbindung"));
			assertFalse(offered.get("Verbindung").isEnabled());
			assertFalse(offered.get("CalnoLio.Excel Reporting").isEnabled());
			assertFalse(offered.containsKey("Kapitel"), "chapters stand in books, not in folders");
			// Asking the node servlet directly for the same kind must throw ServerAccessException,
			// so the refusal also holds on the server and not just in the menu.
			assertThrows(ServerAccessException.class,
					() -> ServletAccess.get(NodeServlet.class).createNode(root.getObjectID(), NodeIDs.CONNECTION_NODE, Name.valueOf("DB")));

			// The four kinds are made through TestServer.createNode as tester. Each is named by
			// its NodeID's string, so the loop below can pick out the style sheet node by name.
			List<NodeID> kinds = List.of(NodeIDs.CONNECTION_NODE, NodeIDs.STYLE_SHEET_NODE, NodeIDs.DIRECTORY_STRUCTURE_TASKABLE_FOLDER,
					NodeIDs.MULTIDIMENSIONAL_TASKABLE_FOLDER);
			for (NodeID kind : kinds) {
				TestServer.createNode("tester", root.getObjectID(), kind, kind.toString());
			}
			// Read after the cache is cleared. The count must equal the four kinds made, which
			// also requires a new tree's root to have no other children.
			List<TreeDataNode> nodes = new ArrayList<>(tree(tree).getRoot().getChildren());
			assertEquals(kinds.size(), nodes.size());
			for (TreeDataNode node : nodes) {
				// Only the first section of each panel is examined. open has already asserted that
				// the list is not empty.
				DetailPanel panel = open(tree, node);
				DPSection section = panel.getCurrentDPSections().get(0);
				// Only the connection node's section goes through the edit and commit round trip.
				if (section instanceof ConnectionNodeDPSection) {
					// the connection edited in its section is the one the server reads for the node
					JDBCDatabaseConfig config = new JDBCDatabaseConfig("org.postgresql.Driver", "jdbc:postgresql://localhost/fibu", "fibu", null, null, null);
					// enterEditMode and commitChanges each return true on success. The jdbcConfig
					// key is set between them, so the commit carries it to the server.
					assertTrue(panel.getPanelStateController().enterEditMode());
					panel.getCurrentDPSections().get(0).getDPSectionModel().set("jdbcConfig", config);
					assertTrue(panel.getPanelStateController().commitChanges());
					// The config read back through the connection node servlet must equal the
					// object the section committed.
					assertEquals(config, ServletAccess.get(ConnectionNodeServlet.class).readConnectionNodeJDBCCDatabaseConfig(node.getObjectID()));
				}
				// Matched by name, because each node was named after its kind when it was made.
				if (NodeIDs.STYLE_SHEET_NODE.toString().equals(String.valueOf(node.getName()))) {
					// Bearbeiten of a sheet nothing was uploaded to opens an empty one
					assertTrue(ServletAccess.get(FileTransmissionServlet.class).readObjectFile(node.getObjectID()).length > 0);
				}
			}
		}
	}

	@Test
	void aWorkspaceFolderKeepsItsDescriptionAndACutOneGoesIntoAnotherFolder(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// Read through the licence-filtered generator, the same model the search test uses.
			// Folders are then found by name below its root.
			TreeDataNode root = DataModelAccess.<TreeDataModel>get(WorkspaceLicenseFilteredDataModelGenerator.class).getRoot();
			TreeDataNode dimensions = GeneralLedgerSectionTest.find(root, "Dimensionen");
			// Beschreibung saved in the workspace manager's panel shows when the folder is chosen again
			DetailPanel panel = workspacePanel(dimensions);
			assertTrue(panel.getPanelStateController().enterEditMode());
			panel.getCurrentDPSections().get(0).getDPSectionModel().set("descriptionMediaDocument", MediaDocument.fromString("Stammdaten", false));
			assertTrue(panel.getPanelStateController().commitChanges());
			// description builds a new panel for the node, so the text comes from what was
			// committed and not from this panel's state.
			assertEquals("Stammdaten", description(dimensions));

			// a cut folder may be pasted into another folder, a copied one not
			LNTreeTableCell cell = new LNTreeTableCell(new TreePath(new Object[] {root, dimensions}), 0);
			// The anonymous subclass makes createUserActionSelection callable here, so the
			// selection is built as the popup builds it for the Dimensionen cell.
			var popup = new WorkspaceManagerPopupController(null, null) {
				TreeDataNodeSelection select(LNTreeTableContext context) {
					return createUserActionSelection(context);
				}
			};
			TreeDataNodeSelection selection = popup.select(new LNTreeTableContext(null, new LNTreeTableSelection(cell), cell, null));
			// isPastable takes two nodes and a paste mode byte and is reached by reflection.
			// setAccessible is needed before invoke.
			Method pastable = TreeDataNodeSelection.class.getDeclaredMethod("isPastable", TreeDataNode.class, TreeDataNode.class, byte.class);
			pastable.setAccessible(true);
			TreeDataNode tasks = GeneralLedgerSectionTest.find(root, "Aufgaben");
			// The same two folders and the same call, differing only in the mode: PASTE_CUT must
			// give true and PASTE_COPY false.
			assertTrue((Boolean) pastable.invoke(selection, tasks, dimensions, TreeDataNodeSelection.PASTE_CUT));
			assertFalse((Boolean) pastable.invoke(selection, tasks, dimensions, TreeDataNodeSelection.PASTE_COPY));
		}
		// A second session on the same data directory. The description must still read Stammdaten,
		// so it was persisted and not only held by the first session.
		try (TestSession session = TestSession.start(data)) {
			TreeDataNode root = DataModelAccess.<TreeDataModel>get(WorkspaceLicenseFilteredDataModelGenerator.class).getRoot();
			assertEquals("Stammdaten", description(GeneralLedgerSectionTest.find(root, "Dimensionen")));
		}
	}

	/** The text the Beschreibung tab shows for the workspace manager's node. */
	private static String description(TreeDataNode node) throws Exception {
		// descriptionTab is declared on FolderDPSection. Field.get throws if the first section is
		// not an instance of that class.
		Field tab = FolderDPSection.class.getDeclaredField("descriptionTab");
		tab.setAccessible(true);
		DescriptionDPSectionTab description = (DescriptionDPSectionTab) tab.get(workspacePanel(node).getCurrentDPSections().get(0));
		// The plain text of the media document the tab shows.
		return description.getDescription().getMediaDocument().getText();
	}

	/**
	 * Follows the same steps as open, but uses the workspace manager's controller instead of a
	 * tree's controller. It does not check that any section was built.
	 */
	private static DetailPanel workspacePanel(TreeDataNode node) {
		DetailPanel panel = new DetailPanel();
		panel.setDetailPanelContext(new SummaClientTest.Context(node, panel));
		panel.setDetailPanelController(new WorkspaceManagerDetailPanelController());
		// As in open, the context and controller are set before explorerNodeChanged and
		// sectionSelected are called.
		panel.explorerNodeChanged();
		panel.sectionSelected();
		return panel;
	}

	@Test
	void theStandardStyleIsReadAndAPlatformAssistantConfiguredAndRun(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// the standard style sheet, as a restored model gets it, first bundled with the client, then from the server
			execute(() -> {
				((Tree) IdentifiableManager.current().getIdentifiable(4500L)).getRoot().addChild(new CalnoLioDefaultStyleSheetNode());
				// The callable's result is not used, so null is returned.
				return null;
			});
			// Two sheets must come back, one bundled with the client and one from the node just
			// added. Both must be StyleSheet instances.
			List<StyleableDOMRootNode> styleSheets = new SummaStyleSheetResourceManager(null).getExternalStyleSheetList("");
			assertEquals(2, styleSheets.size());
			assertInstanceOf(StyleSheet.class, styleSheets.get(0));
			assertInstanceOf(StyleSheet.class, styleSheets.get(1));

			// a standard app, and an assistant of it made in a consolidated statement as "Neu > Programm" makes it
			AppsServlet apps = createBlueprint(data, "assistant.test", "Testassistent", ProgramType.ASSISTANT);
			// statement[0] holds the inner tree's id and statement[1] the statement node's id, in
			// the order createStatement fills them.
			long[] statement = createStatement();
			// The assistant is made below the statement node and refers to the blueprint by the
			// program id written into its file.
			apps.createPlatformAssistantNode(statement[1], Name.valueOf("Abschluss"), "assistant.test");
			// Takes the root's first child as the statement and that node's first child as the new
			// assistant.
			TreeDataNode assistant = tree(statement[0]).getRoot().getChildren().get(0).getChildren().get(0);

			// its section shows the node's own name; the app's component would set the assistant model it commits
			DetailPanel panel = open(statement[0], assistant);
			DPSection section = panel.getCurrentDPSections().get(0);
			assertInstanceOf(YouniversalAppAssistantNodeDPSection.class, section);
			// The section shows the node's own name Abschluss, not the blueprint's name
			// Testassistent.
			assertEquals("Abschluss", section.getDPSectionModel().get("name").toString());
			assertTrue(panel.getPanelStateController().enterEditMode());
			// The assistant model is stored as bytes: an AppModel beamed by Scotty with version V9
			// and binary encoding.
			panel.getCurrentDPSections().get(0).getDPSectionModel().set(AssistantNodeDPSection.ASSISTANT_MODEL_BYTE_ARRAY,
					Scotty.beam(TransporterSettings.Version.V9, TransporterSettings.Encoding.BINARY, new AppModel()));
			assertTrue(panel.getPanelStateController().commitChanges());

			// run as the execution dialog runs it: the app's worker is the program runtime, a stand-in
			AssistantTask run = new YouniversalAppAssistantTaskHandler(assistant).createTask(null, new Lock());
			// A valid AppModel passes validation, so the run goes on to the app's worker. Its
			// failure message must name the assistant.
			ActorRuntimeException failed = assertThrows(ActorRuntimeException.class, () -> run.start(ProcessLogger.EMPTY));
			assertTrue(failed.getMessage().contains("program runtime is not part of this build (assistant Abschluss)"), failed.getMessage());

			// settings that fail the model's validation stop the run before the app's worker is called
			assertTrue(panel.getPanelStateController().enterEditMode());
			// Overwrites the same key with an AppModel whose validate resolves to false.
			panel.getCurrentDPSections().get(0).getDPSectionModel().set(AssistantNodeDPSection.ASSISTANT_MODEL_BYTE_ARRAY,
					Scotty.beam(TransporterSettings.Version.V9, TransporterSettings.Encoding.BINARY, new AppModel(false)));
			assertTrue(panel.getPanelStateController().commitChanges());
			// A new handler and a new task are made after the second commit.
			AssistantTask invalid = new YouniversalAppAssistantTaskHandler(assistant).createTask(null, new Lock());
			ActorRuntimeException refused = assertThrows(ActorRuntimeException.class, () -> invalid.start(ProcessLogger.EMPTY));
			// This message differs from the one above, which tells apart a stop at validation from
			// a stop in the worker.
			assertTrue(refused.getMessage().contains("settings of the assistant Abschluss are not valid"), refused.getMessage());
		}
	}

	/** Hints and warnings given as an assistant's run gives them show in its Meldungen tab, which is hidden while it has none. */
	@Test
	void anAssistantsHintsAndWarningsShowInItsMeldungenTab(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			AppsServlet apps = createBlueprint(data, "assistant.test", "Testassistent", ProgramType.ASSISTANT);
			long[] statement = createStatement();
			apps.createPlatformAssistantNode(statement[1], Name.valueOf("Abschluss"), "assistant.test");
			TreeDataNode assistant = tree(statement[0]).getRoot().getChildren().get(0).getChildren().get(0);
			// Before any messages exist, find returns null, meaning the section has no
			// MessagesTab.
			assertNull(LedgerPeriodicityTest.find(open(statement[0], assistant).getCurrentDPSections().get(0), MessagesTab.class));

			// One hint is given in German only, and one warning in English and German. The German
			// warning is the one expected back below.
			apps.createHintsAndWarnings(assistant.getObjectID(), List.of(TranslatableString.of("de-DE", "Kurse geprüft")),
					List.of(TranslatableString.of(Map.of("en", "Rate USD missing", "de-DE", "Kurs USD fehlt fuer 03/2026"))));
			// The panel is opened anew so its section reads the messages just written.
			DPSection section = open(statement[0], assistant).getCurrentDPSections().get(0);
			assertTrue(LedgerPeriodicityTest.find(section, MessagesTab.class).isShow());
			// Each list prints as brackets around its single entry.
			assertEquals("[Kurs USD fehlt fuer 03/2026]", section.getDPSectionModel().getValue("warnings").toString());
			assertEquals("[Kurse geprüft]", section.getDPSectionModel().getValue("hints").toString());
		}
	}

	/** A warning given in English and German reads in English for a user whose Sprache is English, though the server's is German. */
	@Test
	void anAssistantsWarningReadsInItsUsersLanguage(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			AppsServlet apps = createBlueprint(data, "assistant.test", "Testassistent", ProgramType.ASSISTANT);
			long[] statement = createStatement();
			apps.createPlatformAssistantNode(statement[1], Name.valueOf("Abschluss"), "assistant.test");
			long assistant = tree(statement[0]).getRoot().getChildren().get(0).getChildren().get(0).getObjectID();
			apps.createHintsAndWarnings(assistant, List.of(), List.of(TranslatableString.of(Map.of("en", "Rate USD missing", "de-DE", "Kurs USD fehlt"))));
			// Sets the current user's UI language to English. The connection is then closed and a
			// new one is made with a fresh login.
			ServletAccess.get(UserServlet.class).updateUILanguageAndFormatting(Map.of(User.UI_LANGUAGE_KEY, UILanguageTag.ENGLISH));
			ServerConnection.close();
			// The host comes from ServerSettings and the port from the summa.server.port system
			// property.
			URI base = URI.create("http://" + ServerSettings.HOST + ":" + System.getProperty("summa.server.port") + "/");
			SummaClient.connect(base, SummaClient.login(base, "tester", "secret".toCharArray()), new String[0]);
			// the client took English for this JVM, which it shares with the server; the server's own language is German
			UILocaleManager.getInstance().setUILocale(UILocale.German);
			// The warning entry is read through the panel data servlet for the assistant's object
			// id.
			assertEquals("[Rate USD missing]", ServletAccess.get(PanelDataServlet.class).readPanelData(assistant).get("warnings").toString());
		}
	}

	/** A new App program node shows its dashboard tab: "Bitte initialisieren Sie die App!" with Initialisieren. */
	@Test
	void aNewAppNodeShowsItsDashboardToInitialise(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// Uses the APP program type, where the assistant tests pass ASSISTANT.
			AppsServlet apps = createBlueprint(data, "saar.dashboard", "Saar Dashboard", ProgramType.APP);
			long[] statement = createStatement();
			// Looks the blueprint up under folder 5101, the id createBlueprint passes, and takes
			// that folder's first child.
			TreeDataNode blueprint = ((TreeDataModel) DataModelAccess.get(AppsDataModelGenerator.class)).getRoot().getChildren().stream()
					.filter(folder -> folder.getObjectID() == 5101L).findFirst().orElseThrow().getChildren().get(0);
			// The program is made below the statement node and named Saar.
			apps.createProgramTreeNode(tree(statement[0]).getRoot().getChildren().get(0), blueprint, "Saar");
			DPSection section = open(statement[0], tree(statement[0]).getRoot().getChildren().get(0).getChildren().get(0)).getCurrentDPSections().get(0);
			DashboardTab dashboard = LedgerPeriodicityTest.find(section, DashboardTab.class);
			// find returns the first label and the first button in the dashboard tab. The label
			// must carry the prompt text and the button must be visible.
			assertEquals("Bitte initialisieren Sie die App!", LedgerPeriodicityTest.find(dashboard, JLabel.class).getText());
			assertTrue(LedgerPeriodicityTest.find(dashboard, AbstractButton.class).isVisible());
		}
	}

	/**
	 * The status reports (Import-, Konsolidierungs- and Bewegungsarten-Statusbericht) and the LNTD-Export, made in a
	 * Verzeichnisstruktur behind the scenes as the change event report is: their sections read the read accesses their
	 * reports need, so each opens and offers Bearbeiten; a status report takes a Konsolidierungskreis through Speichern.
	 */
	@Test
	void aStatusReportsSectionOffersBearbeiten(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// The booking model supplies the euro currency whose id the circle is given.
			TestServer.BookingModel model = TestServer.BookingModel.create();
			LegalConsolidationServlet circles = ServletAccess.get(LegalConsolidationServlet.class);
			circles.createConsolidationCircle(Name.valueOf("Konzernkreis"), 3400L, 1700L, model.euro().getObjectID());
			long tree = createTree("Berichte");
			long root = tree(tree).getRoot().getObjectID();
			// Adds all four report nodes in one write as tester. The lambda returns the root's id.
			TestServer.write("tester", "report nodes", () -> {
				Node folder = IdentifiableManager.current().getIdentifiable(root);
				folder.addChild(new ReportNode<ImportStatusReportConfig>(ImportStatusReportConfig::new));
				folder.addChild(new ReportNode<ConsolidationStatusReportConfig>(ConsolidationStatusReportConfig::new));
				folder.addChild(new ReportNode<TransactionTypeStatusReportConfig>(TransactionTypeStatusReportConfig::new));
				folder.addChild(new ReportNode<LNTDExportConfig>(LNTDExportConfig::new));
				return root;
			});
			// children waits until the server's tree model lists four nodes.
			List<TreeDataNode> reports = new ArrayList<>(children(tree, 4));
			assertEquals(4, reports.size());
			List<String> saved = new ArrayList<>();
			for (TreeDataNode node : reports) {
				DetailPanel panel = open(tree, node);
				// The section's class name is the failure message, so a report that cannot enter
				// edit mode is named.
				assertTrue(panel.getPanelStateController().enterEditMode(), panel.getCurrentDPSections().get(0).getClass().getSimpleName());
				// Only the first three nodes in list order get a circle set and committed. The
				// fourth only has to enter edit mode.
				if (saved.size() < 3) {
					panel.getCurrentDPSections().get(0).getDPSectionModel().set("circle", circles.readConsolidationCircles().get(0));
					assertTrue(panel.getPanelStateController().commitChanges());
					// String.valueOf of the stored circle value is what gets compared.
					saved.add(String.valueOf(ServletAccess.get(PanelDataServlet.class).readPanelData(node.getObjectID()).get("circle")));
				}
			}
			// Three commits, each read back as the circle's name.
			assertEquals(List.of("Konzernkreis", "Konzernkreis", "Konzernkreis"), saved);
		}
	}

	@Test
	void aConsolidation2BlueprintIsOfferedBelowAStatementAndMadeAProgramOf(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// Like every blueprint from createBlueprint, this one carries the single deployment
			// class CONSOLIDATION_WIZARD.
			AppsServlet apps = createBlueprint(data, "konsolidierung.kueste", "Konsolidierung Kueste", ProgramType.APP);
			long[] statement = createStatement();
			// Neu > Programm > "Konsolidierung 2" below a statement: the chooser of the dialog takes the blueprint
			TreeDataNode blueprint = ((TreeDataModel) DataModelAccess.get(AppsDataModelGenerator.class)).getRoot().getChildren().stream()
					.filter(folder -> folder.getObjectID() == 5101L).findFirst().orElseThrow().getChildren().stream()
					.filter(node -> "Konsolidierung Kueste".equals(node.getName().toString())).findFirst().orElseThrow();
			// A selection field for CONSOLIDATION_WIZARD accepts the blueprint, while one for
			// GROUP_STATEMENT_APPLICATION rejects it. This shows the filter follows the deployment
			// class.
			assertTrue(new AppsTreeSelectionField(AppsTreeSelectionField.BlueprintFilter.ACCEPT_ALL, AppDeploymentClass.CONSOLIDATION_WIZARD)
					.isSelectable(blueprint));
			assertFalse(new AppsTreeSelectionField(AppsTreeSelectionField.BlueprintFilter.ACCEPT_ALL, AppDeploymentClass.GROUP_STATEMENT_APPLICATION)
					.isSelectable(blueprint));
			// and OK makes the program instance of it below the statement
			TreeDataNode statementNode = tree(statement[0]).getRoot().getChildren().get(0);
			// The program is created below the statement node and named Kueste.
			apps.createProgramTreeNode(statementNode, blueprint, "Kueste");
			// tree clears the cache, so the new program shows as the statement's first child.
			assertEquals("Kueste", tree(statement[0]).getRoot().getChildren().get(0).getChildren().get(0).getName().toString());
		}
	}

	/** A standard blueprint of a consolidation wizard of the type, made through the apps servlet from its program file. */
	private static AppsServlet createBlueprint(Path data, String id, String name, ProgramType type) throws Exception {
		// The program file goes into the test's temporary directory and is named after the id.
		Path program = data.resolve(id + ".xml");
		// A Program element holding only the file header: program id, German name, type, INCLUDED
		// licence, CONSOLIDATION_WIZARD as the only deployment class, and an empty map.
		LNElement file = new LNElement("Program");
		file.addChild(new PersistentIDEFileHeader(new PersistentIDEFileHeader.ProgramID(id), UIName.DE(name),
				type, LicenseType.INCLUDED, EnumSet.of(AppDeploymentClass.CONSOLIDATION_WIZARD), Map.of())
				.getLNXMLElement("IDEFileHeader"));
		// The stream is closed before the servlet reads the file through its URI.
		try (var out = Files.newOutputStream(program)) {
			XMLUtil.flushDocument(file, out, false);
		}
		AppsServlet apps = ServletAccess.get(AppsServlet.class);
		// The blueprint is made under object 5101 from the file URI. The callers look blueprints
		// up under the same id.
		apps.createBlueprint(5101L, program.toUri().toString());
		return apps;
	}

	/** A consolidated statement made behind the licence check: its inner tree's and its own object id. */
	private static long[] createStatement() throws Exception {
		TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
		// The tree id of the Konzernabschlüsse node names the multidimensional tree that holds the
		// statement.
		long statementsTree = MultidimensionalSectionTest.find(workspace.getRoot(), "Konzernabschlüsse").getTreeOID();
		long[] statement = new long[2];
		execute(() -> {
			// The group and the statement are made in a server write access, so no client licence
			// is needed for them.
			PersistentGroup group = GroupModuleFactory.createGroup((NameData) Name.valueOf("Konzern"), null, false);
			// The inner tree is keyed by the actual time level and the new group's id.
			InnerMultidimensionalTree inner = ((MultidimensionalTree) IdentifiableManager.current().getIdentifiable(statementsTree))
					.getOrCreateTree(new DimensionKey(Map.of(TreeDimension.TIME_LEVEL, ACTUAL_TIME_LEVEL_OID, TreeDimension.GROUP, group.getObjectID())));
			// A one-month range covering January of the current year, built from the same month at
			// both ends.
			Month january = Month.create(Year.now().getValue(), 1);
			ConsolidatedFinancialStatementNode node = new ConsolidatedFinancialStatementNode(PeriodFactory.createMonthRange(january, january));
			inner.getRoot().addChild(node);
			// The lambda cannot assign locals, so the array carries both ids out of it.
			statement[0] = inner.getObjectID();
			statement[1] = node.getObjectID();
			return null;
		});
		return statement;
	}

	@Test
	void aChangeEventReportOpensItsSectionListsUsersAndGroupsAndOffersTheirPermissionChanges(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			UserServlet users = ServletAccess.get(UserServlet.class);
			// A group named Leser and a second user are made, so the users category has entries
			// besides tester.
			users.createNewUserGroup(Name.valueOf("Leser"), UserTreeDataModel.USER_GROUP_FOLDER_OID);
			UserServlet.UserCreationInfo.Builder anna = new UserServlet.UserCreationInfo.Builder();
			anna.setUserName(Name.valueOf("anna"));
			// The password is encoded with PasswordCoder before it goes into the creation info.
			anna.setPassword(PasswordCoder.encode("Lange-Reihe-7"));
			users.createUser(anna.build(), UserTreeDataModel.USER_FOLDER_OID);
			// an account in the Hauptbuch and one in a sub ledger (made behind the licence check, as the client's action does)
			TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
			// A sub ledger of Hauptbuch named Nebenbuch, with mnemonic NB, placed in Berichten und
			// Analysieren.
			ServletAccess.get(LedgerPanelServlet.class).createNewLedger(new LedgerCreationInfo.Builder().newSubLedger(TestServer.find(workspace, "Hauptbuch"))
					.setName("Nebenbuch").setMnemonic("NB").setDebitEqualsCredit(true).build(), TestServer.find(workspace, "Berichten und Analysieren").getObjectID());
			// One currency account per ledger. The report must later list the Hauptbuch account
			// and nothing from the sub ledger.
			for (String[] account : new String[][] {{"Hauptbuch", "1000 Kasse"}, {"Nebenbuch", "7000 Lieferant"}}) {
				TreeDataModel ledger = DataModelAccess.get(StatisticsDataModelGenerator.class,
						new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class, TestServer.find(workspace, account[0]).getObjectID()));
				ServletAccess.get(PositionServlet.class).createAccount(DefaultAccountType.createCurrencyAccountType((byte) 2), ledger.getRoot().getObjectID(),
						ParentPositionChangeProperties.getAllTrue(), false, Name.valueOf(account[1]), null, Map.of(), false, DebitCreditType.DEBIT, null);
			}
			// no part of the client makes a report node: it is made behind the scenes in a plain tree
			long tree = createTree("Berichte");
			long root = tree(tree).getRoot().getObjectID();
			// The report node is added on the server as tester, directly below the new tree's
			// root.
			TestServer.write("tester", "report node", () -> {
				ReportNode<SummaChangeEventReportConfig> report = new ReportNode<>(SummaChangeEventReportConfig::new);
				((Node) IdentifiableManager.current().getIdentifiable(root)).addChild(report);
				return report.getObjectID();
			});

			// its section searches users and groups and lists them with the report's button
			DetailPanel panel = open(tree, tree(tree).getRoot().getChildren().get(0));
			assertInstanceOf(SummaChangeEventReportDPSection.class, panel.getCurrentDPSections().get(0));
			assertTrue(panel.getPanelStateController().enterEditMode());
			DPSection section = panel.getCurrentDPSections().get(0);
			// a category searching within chosen objects shows their panel alone; the folder structure keeps its trees and searches them
			JComboBox<?> categories = (JComboBox<?>) component(section, JComboBox.class::isInstance);
			categories.setSelectedItem("Kontenhierarchien");
			// Several change event panels may exist, and only the visible one belongs to the
			// chosen category.
			Container hierarchies = (Container) component(section, c -> c instanceof AbstractChangeEventPanel && c.isVisible());
			assertInstanceOf(ChangeEventAccountWorkspacePanel.class, hierarchies);
			// all but the sub ledger are kept, and the report lists the changes of the Hauptbuch's accounts alone
			button(hierarchies, "Alle Arbeitsbereiche").doClick();
			button(hierarchies, "Alle Arbeitsbereiche").doClick();
			JList<?> chosen = (JList<?>) component(hierarchies, JList.class::isInstance);
			// Selects the Nebenbuch entry by its string. If several entries matched, the last one
			// would stay selected.
			for (int i = 0; i < chosen.getModel().getSize(); i++) {
				if ("Nebenbuch".equals(chosen.getModel().getElementAt(i).toString())) {
					chosen.setSelectedIndex(i);
				}
			}
			// Entfernen removes the selected entry from the chosen list.
			button(hierarchies, "Entfernen").doClick();
			assertTrue(panel.getPanelStateController().commitChanges());
			// The section is fetched again after the commit. deactivate followed by activate shows
			// it as when the node is chosen again.
			section = panel.getCurrentDPSections().get(0);
			section.deactivate();
			section.activate();
			chosen = (JList<?>) component((Container) component(section, c -> c instanceof AbstractChangeEventPanel && c.isVisible()), JList.class::isInstance);
			// After saving, the chosen list holds only Hauptbuch.
			assertEquals(1, chosen.getModel().getSize());
			assertEquals("Hauptbuch", chosen.getModel().getElementAt(0).toString());
			button(section, "Bericht erstellen").doClick();
			List<String> changed = new ArrayList<>();
			// Columns 2 and 5 of each row are joined, giving for example Konto followed by the
			// account's name.
			for (SimpleTableReport.Row row : ((SimpleTableReportViewer) component(section, SimpleTableReportViewer.class::isInstance)).getSimpleTable().getRows()) {
				changed.add(row.getValue(2) + " " + row.getValue(5));
			}
			assertTrue(changed.contains("Konto 1000 Kasse"), changed.toString());
			// No row may mention the sub ledger or its account.
			assertFalse(changed.stream().anyMatch(row -> row.contains("Lieferant") || row.contains("Nebenbuch")), changed.toString());
			assertTrue(panel.getPanelStateController().enterEditMode());
			section = panel.getCurrentDPSections().get(0);
			categories = (JComboBox<?>) component(section, JComboBox.class::isInstance);
			// Switches to Ordnerstruktur and clicks Alle Ordner, found by its text.
			categories.setSelectedItem("Ordnerstruktur");
			((AbstractButton) component(section, c -> c instanceof AbstractButton && "Alle Ordner".equals(((AbstractButton) c).getText()))).doClick();
			assertTrue(panel.getPanelStateController().commitChanges());
			section = panel.getCurrentDPSections().get(0);
			// shown again, as when the node is chosen again
			section.deactivate();
			section.activate();
			Container folders = (Container) component(section, c -> c instanceof AbstractChangeEventPanel && c.isVisible());
			// The first folder listed is Berichte, the tree that holds the report.
			assertEquals("Berichte", ((JList<?>) component(folders, JList.class::isInstance)).getModel().getElementAt(0).toString());
			((AbstractButton) component(section, c -> c instanceof AbstractButton && "Bericht erstellen".equals(((AbstractButton) c).getText()))).doClick();
			// that of users and groups shows none
			assertTrue(panel.getPanelStateController().enterEditMode());
			section = panel.getCurrentDPSections().get(0);
			((JComboBox<?>) component(section, JComboBox.class::isInstance)).setSelectedItem("Benutzer und Benutzergruppen");
			assertTrue(panel.getPanelStateController().commitChanges());
			section = panel.getCurrentDPSections().get(0);
			// The users and groups category shows no visible change event panel, so component
			// returns null.
			assertNull(component(section, c -> c instanceof AbstractChangeEventPanel && c.isVisible()));
			((AbstractButton) component(section, c -> c instanceof AbstractButton && "Bericht erstellen".equals(((AbstractButton) c).getText()))).doClick();
			SimpleTableReportViewer viewer = (SimpleTableReportViewer) component(section, SimpleTableReportViewer.class::isInstance);
			SimpleTableReport report = viewer.getSimpleTable();
			List<String> rows = new ArrayList<>();
			for (SimpleTableReport.Row row : report.getRows()) {
				rows.add(row.getValue(2) + " " + row.getValue(5));
			}
			// Rows in the order the report gives them: tester, then the group, then the user made
			// above.
			assertEquals(List.of("Benutzer tester", "Benutzergruppe Leser", "Benutzer anna"), rows);
			// Column 5's key confirms that the joined values come from the object name column.
			assertEquals("objectNameColumnKey", report.getColumnKey(5));

			// a user's row offers her permission changes (Berechtigungsänderungen)
			((JTable) component(viewer, JTable.class::isInstance)).changeSelection(2, 5, false, false);
			// The viewer's hyperlink popup controller is read by reflection and handed the user's
			// name as the hyperlink value.
			Field popup = SimpleTableReportViewer.class.getDeclaredField("hyperlinkPopupController");
			popup.setAccessible(true);
			UserActionList actions = new UserActionList();
			((SimpleTableHyperlinkPopupController) popup.get(viewer)).fillUserActionList(actions, new String[] {"anna"});
			List<String> offered = new ArrayList<>();
			// Exactly one action, the permission change view for that user, may be offered.
			actions.applyToActions(action -> true, action -> offered.add(DisplayDataFormatContextManager.toDisplayString(action.getName())));
			assertEquals(List.of("Änderungen an Berechtigungen für 'anna' anzeigen"), offered);

			// a category of the model's objects searching all of them: Buchungskreise lists an area made behind the licence check
			TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), TestServer.BookingModel.create().euro().getObjectID(), 1700L);
			// The accounting area is created before the category switch, so the report made after
			// the commit can list it.
			assertTrue(panel.getPanelStateController().enterEditMode());
			((JComboBox<?>) component(panel.getCurrentDPSections().get(0), JComboBox.class::isInstance)).setSelectedItem("Buchungskreise");
			assertTrue(panel.getPanelStateController().commitChanges());
			section = panel.getCurrentDPSections().get(0);
			button(section, "Bericht erstellen").doClick();
			rows.clear();
			for (SimpleTableReport.Row row : ((SimpleTableReportViewer) component(section, SimpleTableReportViewer.class::isInstance)).getSimpleTable().getRows()) {
				// Column 6 is added here; for the new area it must read Angelegt.
				rows.add(row.getValue(2) + " " + row.getValue(5) + " " + row.getValue(6));
			}
			assertTrue(rows.contains("Buchungskreis BK1 Angelegt"), rows.toString());

			// Drucken prints every column at the width the list shows it
			viewer = (SimpleTableReportViewer) component(section, SimpleTableReportViewer.class::isInstance);
			JTable table = (JTable) component(viewer, JTable.class::isInstance);
			// The widths laid out at 977 px are the reference the printed widths are compared
			// with.
			table.setSize(977, 100);
			table.doLayout();
			List<Integer> widths = new ArrayList<>();
			for (int column = 0; column < table.getColumnCount(); column++) {
				widths.add(table.getColumnModel().getColumn(column).getWidth());
			}
			// laid out at the size printing gives it, each column spans from its page break to the next (the last to the print's end)
			viewer.getPrintHandler().getPrintableComponent().preparePrinting();
			// Laid out again once preparePrinting has given the table its print size.
			table.doLayout();
			// One page break per printed column, counted in the same order as the columns.
			int[] breaks = viewer.getPreferredHorizontalPageBreaks();
			List<Integer> printed = new ArrayList<>();
			for (int column = 0; column < breaks.length; column++) {
				// Each column's printed width is the distance to the next break, or for the last
				// column to the print width. Breaks {0, 120, 300} with a print width of 400 give
				// 120, 180 and 100.
				printed.add((column + 1 < breaks.length ? breaks[column + 1] : viewer.getPrintSize().width) - breaks[column]);
			}
			// The printed widths must equal the on-screen widths column by column, and the counts
			// must match.
			assertEquals(widths, printed);
		}
	}

	/** The first button below the container with the text. */
	static AbstractButton button(Container container, String text) {
		// Returns null when no button below carries the text, because casting null succeeds.
		return (AbstractButton) component(container, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
	}

	/** The first component below the container that passes the test. */
	private static Component component(Container container, Predicate<Component> test) {
		// Depth first, in component order. A matching child is returned before its own children
		// are searched, and a child's whole subtree is searched before its next sibling.
		for (Component child : container.getComponents()) {
			// A child that neither matches nor is a container gives null, and the loop moves on.
			Component found = test.test(child) ? child : child instanceof Container ? component((Container) child, test) : null;
			if (found != null) {
				return found;
			}
		}
		// No match anywhere below gives null, which the users category check asserts.
		return null;
	}

	/** The assistant model of an app: books into no consolidation area, and runs with itself as its settings. */
	static final class AppModel extends AssistantModel {

		/**
		 * Decides what validate resolves to; the no-argument constructor sets it to true.
		 */
		private final boolean valid;

		AppModel() {
			this(true);
		}

		AppModel(boolean valid) {
			this.valid = valid;
		}

		@Override
		public ObjectIterable<Ref> getTargetAdjustmentLevelRefs() {
			// An empty iterable, so the model names no target adjustment levels.
			return ObjectIterable.of();
		}

		@Override
		public Promise<Beamable> toSettings(AssistantExecutionContext context) {
			// The model itself is the settings, wrapped in a promise that already holds its value.
			return Promise.value(this);
		}

		@Override
		public Promise<Boolean> validate(ValidationMessageCallback callback, AssistantExecutionContext context) {
			// Resolves straight to the flag. False makes the run stop with the settings-not-valid
			// message.
			return Promise.value(valid);
		}
	}

	/** The detail panel of the node in the tree's section, with its sections as the client opens them. */
	static DetailPanel open(long treeOID, TreeDataNode node) {
		DetailPanel panel = new DetailPanel();
		panel.setDetailPanelContext(new SummaClientTest.Context(node, panel));
		panel.setDetailPanelController(new TreeSectionDetailPanelController(treeOID));
		panel.explorerNodeChanged();
		panel.sectionSelected();
		// Fails with the node's name when no section was built, so callers may safely take get(0).
		assertFalse(panel.getCurrentDPSections().isEmpty(), node.getName().toString());
		return panel;
	}

	/** A plain tree in "Berichten und Analysieren", made as the workspace manager makes it; its object id. */
	static long createTree(String name) throws Exception {
		// folder() clears the cache and reads the workspace both before and after the tree is
		// made, so the second read shows the new tree.
		long folder = folder().getObjectID();
		ServletAccess.get(TreeServlet.class).createTree(folder, Name.valueOf(name));
		// Matched by name, and the first child with that name is returned.
		for (TreeDataNode node : folder().getChildren()) {
			if (name.equals(node.getName().toString())) {
				return node.getObjectID();
			}
		}
		// Thrown when no child of the folder carries the name after creation.
		throw new AssertionError("no tree " + name);
	}

	private static TreeDataNode folder() {
		// Clears the cached models so that the workspace read reflects nodes made since the last
		// read.
		DataModelAccess.clear();
		TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
		for (TreeDataNode node : workspace.getRoot().getChildren()) {
			if ("Berichten und Analysieren".equals(node.getName().toString())) {
				return node;
			}
		}
		throw new AssertionError("no folder Berichten und Analysieren");
	}

	/** The root's children of the tree, once the server's tree model, which takes new nodes up in its own queue, holds at least the count. */
	static List<TreeDataNode> children(long treeOID, int count) throws InterruptedException {
		List<TreeDataNode> children = tree(treeOID).getRoot().getChildren();
		// Up to 100 re-reads 50 ms apart, about five seconds in all. The last list read is
		// returned even if it is shorter than count.
		for (int i = 0; i < 100 && children.size() < count; i++) {
			Thread.sleep(50);
			children = tree(treeOID).getRoot().getChildren();
		}
		return children;
	}

	static TreeDataModel tree(long treeOID) {
		// Clears every cached model first, so each call reads the tree anew.
		DataModelAccess.clear();
		return DataModelAccess.get(TreeDMG.class, new ObjectDataModelGeneratorParameter(TreeDMG.class, treeOID));
	}

	private static void execute(Callable<Object> work) throws Exception {
		// Runs the work in a write access as tester on the executor of the base model named by the
		// loaded ServerSettings.
		IMDBManager.instance().getBaseIMDB(new ModelKey(ServerSettings.load().getModelName())).getDatabaseAccessExecutor()
				.execute(SarahWriteAccess.createSarahWriteAccess("tester", "behind the licence check", work));
	}
}
