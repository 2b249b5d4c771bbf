package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.summa.database.model.susaimport.AccountFramework;
import com.calnolio.summa.database.model.susaimport.SuSaAssignmentTable;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorUserAction;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.sarah.shared.container.BlueprintContainer;
import com.calnolio.summa.parser.apps.LNProgramNodePanel;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.application.viewconfig.UserViewConfig;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.permission.SecurityManager;
import com.calnolio.permission.UserSecurityManager;
import com.calnolio.sarah.shared.communication.servlet.imdb.SessionServlet;
import com.calnolio.summa.client.sections.importconfiguration.sectiongenerator.SuSaImportSectionGenerator;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;
import com.calnolio.summa.parser.util.DefaultSuSaParserImportContext;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.ExternalDrilldownMetaInfo;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.sections.importconfiguration.ImportDetailPanelController;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.user.shared.misc.SessionUser;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.applicationframe.section.detailpanel.PanelStateController;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.splitpane.LeftRightSplitPane;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.Lock;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.treedatanodes.SuSaImportTreeDataNode;
import com.calnolio.summa.client.sections.importconfiguration.ImportTreeViewModel;
import com.calnolio.summa.client.sections.importconfiguration.SuSaImportPopupController;
import com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AssignmentTableDPSection;
import com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AssignmentTableDPSectionModel;
import com.calnolio.summa.parser.AccountingAreaImport;
import com.calnolio.summa.parser.stagingarea.LNFWHParserGeneralPanel;
import com.calnolio.summa.shared.communication.datamodel.SuSaAssignmentTableListDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.SuSaImportDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.AssignmentTablePanelServlet;
import com.calnolio.summa.shared.container.AssignmentTableContainer;
import com.calnolio.summa.shared.container.SuSaImportConfig;
import com.calnolio.summa.shared.AssignmentKey;
import com.calnolio.summa.shared.communication.servlet.imdb.SuSaImportPanelServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

/**
 * The import section's panels, logged in at a server on a free port with the accounting area BK1 and its Hauptbuch
 * accounts made behind the licence check (AccountingAreaImport): a new import from the folder's popup, Zuordnen on the
 * assignment table of an import being edited, and the Belege of an existing import saved.
 */
class ImportSectionTest {

	@TempDir
	static Path data;
	private static TestSession session;
	private static AccountingAreaImport area;

	@BeforeAll
	static void login() throws Exception {
		session = TestSession.start(data);
		area = new AccountingAreaImport();
	}

	@AfterAll
	static void logout() throws Exception {
		session.close();
	}

	/** The "?" of an import's Apps list shows an app's help outside Bearbeiten too (Zeile duplizieren waits: JournalEntryPanelsTest). */
	@Test
	void theAppsHelpActsOutsideBearbeiten() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			DefaultDPSectionModel model = new DefaultDPSectionModel();
			TreeDataNode app = new TreeDataNode((NameData) Name.valueOf("Kasse"), "com.calnolio.sarah.database.apps.DefaultBlueprint");
			model.set("blueprintContainers", new ArrayList<>(List.of(new BlueprintContainer(1, app))));
			model.set("programContainers", List.of(new AppContainer(app)));
			ListEditor apps = JournalEntryPanelsTest.components(new LNProgramNodePanel(model), ListEditor.class).get(0);
			apps.setUsable(false);
			JournalEntryPanelsTest.components(apps, JTable.class).get(0).changeSelection(0, 0, false, false);
			assertTrue(JournalEntryPanelsTest.components(apps, JButton.class).stream()
					.anyMatch(button -> button.getAction() instanceof ListEditorUserAction && button.isEnabled()));
		});
	}

	@Test
	void ticksOfAnLnfwhImportsStatisticValuesShowItsCategoryCodes() throws Exception {
		DefaultDPSectionModel model = new DefaultDPSectionModel();
		model.set("parserID", "LNFWH");
		LNFWHParserGeneralPanel panel = new LNFWHParserGeneralPanel(model);
		panel.refreshUI();
		LNCheckBox box = JournalEntryPanelsTest.components(panel, LNCheckBox.class).stream()
				.filter(candidate -> "Statistische Werte".equals(candidate.getText())).findFirst().orElseThrow();
		Field editor = LNFWHParserGeneralPanel.class.getDeclaredField("statisticValuesEditor");
		editor.setAccessible(true);
		box.setSelected(true);
		assertTrue(((ListEditor) editor.get(panel)).isVisible());
		box.setSelected(false);
		assertFalse(((ListEditor) editor.get(panel)).isVisible());
	}

	@Test
	void theImportFoldersPopupOffersANewImport() {
		TreeDataModel imports = DataModelAccess.get(SuSaImportDataModelGenerator.class);
		TreeDataNode folder = imports.getRoot().getChild(0);
		UserActionList actions = new SuSaImportPopupController(new ImportTreeViewModel(imports, null), null).getUserActionList(
				new LNTreeTableContext(null, new LNTreeTableSelection(new TreePath(new Object[] {imports.getRoot(), folder}), 0), null, null));
		List<String> offered = new ArrayList<>();
		actions.applyToActions(action -> true, action -> offered.add(String.valueOf(action.getName())));
		assertTrue(offered.contains("Datenimport"), offered.toString());
	}

	/**
	 * The import section holds the table's lock while the import is edited (ensureAssignmentTableLoaded) and hands its
	 * container to Zuordnen: the dialog enters edit mode on it, its Konten tab offers the Hauptbuch's accounts, and OK
	 * commits it to the database.
	 */
	@Test
	void zuordnenEditsTheImportsAssignmentTableAndOffersTheLedgersAccounts() throws Exception {
		TreeDataNode table = TestServer.find(DataModelAccess.get(SuSaAssignmentTableListDataModelGenerator.class), "Tabelle");
		AssignmentTableContainer container = ServletAccess.get(AssignmentTablePanelServlet.class).readAssignmentTableContainer(table.getObjectID());
		Lock section = new Lock();
		section.lockObject(table.getObjectID());
		DetailPanel dialog = assignmentTableDialog(table, container);
		List<String> targets = new ArrayList<>();
		for (LNTreeTable tree : JournalEntryPanelsTest.components(dialog, LNTreeTable.class)) {
			LNTreeTableModel model = tree.getModel();
			if (model != null && "Hauptbuch".equals(name(model.getRoot()))) {
				for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
					targets.add(name(model.getChild(model.getRoot(), i)));
				}
			}
		}
		assertTrue(targets.containsAll(List.of("0400 Umsatzerloese", "1200 Bank")), targets.toString());

		// Speichern tells the listeners (e.g. the import tree, which then drops a new import's pending node) that the
		// commit went to the database
		List<Boolean> committed = new ArrayList<>();
		dialog.getPanelStateController().addDPCommitListener((model, toDatabase) -> committed.add(toDatabase));
		assertTrue(dialog.getPanelStateController().commitChanges());
		assertEquals(List.of(true), committed);
		dialog.destroy();
		section.unlockAllObjects();
	}

	/** "Zuordnungstabelle pflegen" of the table, on the import's container. */
	private static DetailPanel assignmentTableDialog(TreeDataNode table, AssignmentTableContainer container) {
		return GeneralLedgerSectionTest.dialog(table, new AbstractDetailPanelController() {
			@Override
			public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object object) {
				return List.of(AssignmentTableDPSection.class);
			}

			@Override
			public void configureDPSectionModel(DPSectionModel model, boolean mayEdit) {
				((AssignmentTableDPSectionModel) model).setContainer(container);
			}
		});
	}

	/**
	 * Zuordnen with a Buchungskreis missing: its own tab's count (a plain label beside the links to the other tabs) wraps
	 * in the Datenquelle column at the default divider (400) as the links do, and isn't cut at the column's edge.
	 */
	@Test
	void theOwnTabsMissingCountWrapsInItsColumn() throws Exception {
		TreeDataNode table = TestServer.find(DataModelAccess.get(SuSaAssignmentTableListDataModelGenerator.class), "Tabelle");
		AssignmentTableContainer container = ServletAccess.get(AssignmentTablePanelServlet.class).readAssignmentTableContainer(table.getObjectID());
		SuSaDocument document = document(10);
		document.init(1);
		document.checkAndUpdate(container);
		container.getAccountingAreaAssignments().forEach(assignment -> assignment.setAssignment(null, true));
		Lock section = new Lock();
		section.lockObject(table.getObjectID());
		DetailPanel dialog = assignmentTableDialog(table, container);
		LNLabel count = JournalEntryPanelsTest.components(dialog, LNLabel.class).stream()
				.filter(label -> label.getText().contains("Ein Buchungskreis oder eine Kostenstelle")).findFirst().orElseThrow();
		LeftRightSplitPane split = (LeftRightSplitPane) SwingUtilities.getAncestorOfClass(LeftRightSplitPane.class, count);
		split.setSize(1000, 450);
		split.setHorizontalDividerLocation(400);
		layOut(split);
		Rectangle bounds = SwingUtilities.convertRectangle(count.getParent(), count.getBounds(), split.getLeftComponent());
		assertTrue(bounds.x + bounds.width <= split.getLeftComponent().getWidth(), bounds + " in " + split.getLeftComponent().getWidth());
		dialog.destroy();
		section.unlockAllObjects();
	}

	/**
	 * Zuordnen opens with its divider where the view settings keep it (400 at first), also at its first layout: the
	 * section laid out before its activation places no divider, so none is written to the view settings.
	 */
	@Test
	void zuordnenOpensAtTheKeptDivider() throws Exception {
		TreeDataNode table = TestServer.find(DataModelAccess.get(SuSaAssignmentTableListDataModelGenerator.class), "Tabelle");
		AssignmentTableContainer container = ServletAccess.get(AssignmentTablePanelServlet.class).readAssignmentTableContainer(table.getObjectID());
		Lock section = new Lock();
		section.lockObject(table.getObjectID());
		DetailPanel dialog = assignmentTableDialog(table, container);
		LeftRightSplitPane split = JournalEntryPanelsTest.components(dialog, LeftRightSplitPane.class).get(0);
		split.setSize(1000, 450);
		layOut(split);
		assertEquals(400, split.getHorizontalDividerLocation());
		assertEquals(400, ((ClarkAppFrameViewConfig) dialog.getDetailPanelContext().getAppFrameViewConfig()).getAssignmentTableViewConfig()
				.getDividerPosition());
		dialog.destroy();
		section.unlockAllObjects();
	}

	private static void layOut(Component component) {
		if (component instanceof Container) {
			((Container) component).doLayout();
			for (Component child : ((Container) component).getComponents()) {
				layOut(child);
			}
		}
	}

	/**
	 * 3. Speichern of an existing import shows its Belege again, which its run left empty: the import tree, told of the
	 * commit, shows the saved import anew with the entries the server booked.
	 */
	@Test
	void anExistingImportSavedShowsItsBelege() throws Exception {
		Month january = Month.create(TestServer.YEAR, 1);
		area.importIntoArea(SuSaParserMetaInfo.SUMMA_EXCEL_PARSER_META_INFO, new SuSaParserAssignmentTableContext(), "", document(10), january);
		DefaultExplorerDetailSection section = section(TestServer.find(DataModelAccess.get(SuSaImportDataModelGenerator.class), "Import"));
		SwingUtilities.invokeAndWait(() -> {
			// a run of the import empties its Belege tab, then Speichern tells the panel's commit listeners
			DPSectionModel model = section.getDetailPanel().getCurrentDPSections().get(0).getDPSectionModel();
			model.set("entryHandlerReport", SimpleTableReport.EMPTY);
			((ImportTreeViewModel) section.getExplorer().getTreeTable().getControlModel()).committed(model, true);
		});
		SwingUtilities.invokeAndWait(() -> { });
		SimpleTableReport belege = section.getDetailPanel().getCurrentDPSections().get(0).getDPSectionModel().get("entryHandlerReport");
		assertEquals(1, belege.getRowCount());
	}

	/** A Datenquelle of the Excel parser, made in the configuration root of the data sources. */
	private static TreeDataNode dataSource(String name) throws Exception {
		return (TreeDataNode) ServletAccess.get(SuSaImportPanelServlet.class).createDataSource(-2501L, SuSaImportPanelServlet.DataSourceType.DATA_SOURCE,
				Name.valueOf(name), new HashMap<>(Map.of("parserID", SuSaParserMetaInfo.SUMMA_EXCEL_PARSER_META_INFO)));
	}

	/** The source's panel, opened by the import section's own detail panel code and in Bearbeiten. */
	private static DetailPanel inBearbeiten(TreeDataNode source) throws Exception {
		UIController.install(new UIController(new ClarkUserViewConfig(), stored -> { }));
		UIController.getInstance().setCurrentUIContainer(new ExtrasMenuClientTest.Container(new SectionManager()));
		DetailPanel panel = new DetailPanel();
		panel.setDetailPanelContext(new SummaClientTest.Context(source, panel));
		panel.setDetailPanelController(new ImportDetailPanelController());
		SwingUtilities.invokeAndWait(() -> {
			panel.explorerNodeChanged();
			panel.sectionSelected();
			assertTrue(panel.getPanelStateController().enterEditMode());
		});
		return panel;
	}

	/**
	 * A Datenquelle's "Drill-down auf Buchungssatzebene" chosen in Bearbeiten is kept by Speichern (its panel opened on the
	 * source, whose folder the section shows with FI-Basis only).
	 */
	@Test
	void aDataSourcesDrilldownIsKeptBySpeichern() throws Exception {
		TreeDataNode source = dataSource("Quelle Drill");
		DetailPanel panel = inBearbeiten(source);
		SwingUtilities.invokeAndWait(() -> panel.getCurrentDPSections().get(0).getDPSectionModel()
				.set("drilldownID", ExternalDrilldownMetaInfo.SummaExcelParserMetaInfo_DrillDownMetaInfo));
		assertTrue(FinancialAreaPanelsTest.commit(panel));
		assertEquals(5000, ((ExternalDrilldownMetaInfo) ServletAccess.get(PanelDataServlet.class).readPanelData(source.getObjectID()).get("drilldownID")).getID());
	}

	/**
	 * Speichern while the section's check of the parser panel finds a cell that isn't valid (as "D2D2" for a
	 * Transaktionswährung, whose message a headless client can't show) keeps Bearbeiten and the entries as typed.
	 */
	@Test
	void aDataSourceWithACellThatIsntValidStaysInBearbeiten() throws Exception {
		TreeDataNode source = dataSource("Quelle Zelle");
		DetailPanel panel = inBearbeiten(source);
		SwingUtilities.invokeAndWait(() -> {
			DPSectionModel model = panel.getCurrentDPSections().get(0).getDPSectionModel();
			model.set("name", Name.valueOf("Quelle Ilm"));
			model.addCommitAbortListener(step -> {
				if (step == DPSectionModel.CommitAbortListener.BEFORE_COMMIT) {
					model.set("parserContextValid", false);
				}
			});
		});
		assertFalse(FinancialAreaPanelsTest.commit(panel));
		assertTrue(panel.getPanelStateController().isEditing());
		assertEquals("Quelle Ilm", String.valueOf((Object) panel.getCurrentDPSections().get(0).getDPSectionModel().get("name")));
		assertEquals("Quelle Zelle", String.valueOf(ServletAccess.get(PanelDataServlet.class).readPanelData(source.getObjectID()).get("name")));
	}

	/** The import section, shown with the node chosen. */
	private static DefaultExplorerDetailSection section(TreeDataNode chosen) throws Exception {
		SessionUser user = ServletAccess.get(SessionServlet.class).readSessionUser();
		SecurityManager.installForClient(new UserSecurityManager(user, user.getPermissionStore()));
		UIController ui = new UIController(new UserViewConfig(), stored -> { });
		UIController.install(ui);
		UIContainer frame = new ExtrasMenuClientTest.Container(new SectionManager());
		ui.setCurrentUIContainer(frame);
		SectionClass imports = GeneralLedgerSectionTest.sectionClass("Daten in Buchungskreise importieren");
		DefaultExplorerDetailSection[] section = new DefaultExplorerDetailSection[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				section[0] = (DefaultExplorerDetailSection) new SuSaImportSectionGenerator()
						.generate(new SectionGeneratorConfig(null, frame, new ClarkAppFrameViewConfigImpl()), imports);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			section[0].selected();
			section[0].getExplorer().setCurrentExplorerNode(section[0].getExplorer().getTreePath(chosen), 0);
		});
		return section[0];
	}

	/**
	 * Belege, its import's entry chosen, then hidden while a later run of the import books the new value in place of that
	 * entry: shown again, it shows the journal without a message (none can be shown here) and the new entry as it's chosen.
	 */
	@Test
	void belegeShownAfterALaterRunOfTheImportShowsTheNewEntry() throws Exception {
		Month january = Month.create(TestServer.YEAR, 1);
		area.importIntoArea(SuSaParserMetaInfo.SUMMA_EXCEL_PARSER_META_INFO, new SuSaParserAssignmentTableContext(), "", document(10), january);
		TimeLevelTreeDataNode actual = DimensionAccess.getInstance().getTimeLevel(DefaultSuSaParserImportContext.getActualTimeLevel().getObjectID());
		ExplorerDetailSection belege = JournalEntryPanelsTest.journal(actual, TestServer.find(
				DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "BK1", FinancialAreaTreeDataNode.class));
		TreeDataNode old = choose(belege);
		SwingUtilities.invokeAndWait(belege::deselected);
		area.runAgain(document(20), january);
		SwingUtilities.invokeAndWait(belege::selected);
		TreeDataNode entry = choose(belege);
		assertNotEquals(old, entry);
		assertNotNull(belege.getDetailPanel().getCurrentDPSections().get(0).getDPSectionModel().get("container"));
	}

	/**
	 * Datenimport endgültig abschließen sends the chosen imports' views (ImportConfigurationActions): each is closed, and
	 * the open panel of one shows it closed. A row deleted from the assignment table, Speichern, stays deleted; the table's
	 * Kontenrahmen and its box "Bezeichnungen übernehmen" sent with it are kept.
	 */
	@Test
	void closedImportsStayClosedAndADeletedAssignmentStaysDeleted() throws Exception {
		area.importIntoArea(SuSaParserMetaInfo.SUMMA_EXCEL_PARSER_META_INFO, new SuSaParserAssignmentTableContext(), "", document(10), Month.create(TestServer.YEAR, 1));
		TreeDataNode shown = TestServer.find(DataModelAccess.get(SuSaImportDataModelGenerator.class), "Import");
		DefaultExplorerDetailSection section = section(shown);
		List<Object> views = new ArrayList<>();
		shown.getParent().getChildren().forEach(node -> views.add(node.strip()));
		SwingUtilities.invokeAndWait(() -> ServletAccess.get(SuSaImportPanelServlet.class).updateImportsSetClosed(views));
		for (Object view : views) {
			assertTrue(((SuSaImportConfig) ServletAccess.get(PanelDataServlet.class).readPanelData(((IdentifiableView) view).getObjectID()).get("importConfig")).isClosed());
		}
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(((SuSaImportConfig) section.getDetailPanel().getCurrentDPSections().get(0).getDPSectionModel().get("importConfig")).isClosed());

		TreeDataNode table = TestServer.find(DataModelAccess.get(SuSaAssignmentTableListDataModelGenerator.class), "Tabelle");
		AssignmentTableContainer container = ServletAccess.get(AssignmentTablePanelServlet.class).readAssignmentTableContainer(table.getObjectID());
		container.getAccountAssignments().removeAssignment(new AssignmentKey("1200 Bank"));
		long framework = TestServer.write("tester", "Kontenrahmen", () -> new AccountFramework(
				((SuSaAssignmentTable) IdentifiableManager.current().getIdentifiable(table.getObjectID())).getFinancialPositionModel()).getObjectID());
		SwingUtilities.invokeAndWait(() -> ServletAccess.get(SuSaImportPanelServlet.class).updateAssignmentTable(table.getObjectID(),
				(NameData) Name.valueOf("Tabelle"), null, container, framework, true));
		assertEquals(List.of("0400 Umsatzerloese"), ServletAccess.get(AssignmentTablePanelServlet.class).readAssignmentTableContainer(table.getObjectID())
				.getAccountAssignments().values().stream().map(assignment -> assignment.getName()).toList());
		Map<String, Object> kept = ServletAccess.get(AssignmentTablePanelServlet.class).readPanelData(table.getObjectID());
		assertEquals(framework, ((IdentifiableView) kept.get("keyAccountFramework")).getObjectID());
		assertEquals(Boolean.TRUE, kept.get("renameToSource"));
	}

	/**
	 * Bearbeiten of an import while another node of its tree changed (another client renamed the folder; the change comes
	 * with the answer of Bearbeiten's lock): the panel is shown anew only after that, so the import is edited.
	 */
	@Test
	void bearbeitenWhileAnotherNodeChangedEditsTheImport() throws Exception {
		area.importIntoArea(SuSaParserMetaInfo.SUMMA_EXCEL_PARSER_META_INFO, new SuSaParserAssignmentTableContext(), "", document(10), Month.create(TestServer.YEAR, 1));
		TreeDataNode folder = ((TreeDataModel) DataModelAccess.get(SuSaImportDataModelGenerator.class)).getRoot().getChild(0);
		TreeDataNode open = folder.getChildren().stream().filter(node -> node instanceof SuSaImportTreeDataNode && !((SuSaImportTreeDataNode) node).isClosed())
				.findFirst().orElseThrow();
		PanelStateController panel = section(open).getDetailPanel().getPanelStateController();
		TestServer.write("tester", "another client renames the folder", () -> {
			((DefaultIdentifiable) IdentifiableManager.current().getIdentifiable(folder.getObjectID())).setName((NameData) Name.valueOf("Importe"));
			return 0L;
		});
		boolean[] edited = new boolean[1];
		SwingUtilities.invokeAndWait(() -> edited[0] = panel.enterEditMode());
		SwingUtilities.invokeAndWait(panel::abortChanges);
		assertTrue(edited[0]);
	}

	/** Chooses the newest import's entry in the journal, once the journal shows it (as the Beleg's link chooses it). */
	private static TreeDataNode choose(ExplorerDetailSection belege) throws Exception {
		TreeDataNode[] entry = new TreeDataNode[1];
		for (int i = 0; i < 100 && entry[0] == null; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				entry[0] = newest(belege.getExplorer().getViewModel(), belege.getExplorer().getViewModel().getRoot());
				if (entry[0] != null) {
					belege.getExplorer().setCurrentExplorerNode(belege.getExplorer().getTreePath(entry[0]), 0);
				}
			});
		}
		return entry[0];
	}

	private static TreeDataNode newest(LNTreeTableModel tree, Object node) {
		TreeDataNode found = "Import".equals(name(node)) ? (TreeDataNode) node : null;
		for (int i = 0; node != null && i < tree.getChildCount(node); i++) {
			TreeDataNode child = newest(tree, tree.getChild(node, i));
			found = child == null || found != null && found.getObjectID() > child.getObjectID() ? found : child;
		}
		return found;
	}

	/** The source's document: the value from 0400 to 1200 in January. */
	private static SuSaDocument document(double value) {
		SuSaDocument document = new SuSaDocument();
		SuSaDocument.BusinessEvent event = new SuSaDocument.BusinessEvent(DefaultSuSaParserImportContext.getActualTimeLevel(),
				DefaultSuSaParserImportContext.getRootValuationLevel(), LisaTimeUtil.toDate(Month.create(TestServer.YEAR, 1).getLastDay()));
		for (String account : new String[] {"0400 Umsatzerloese", "1200 Bank"}) {
			SuSaDocument.BusinessEvent.Entry entry = new SuSaDocument.BusinessEvent.Entry();
			entry.setProfitCenterName("Standard");
			entry.setAccountName(account);
			entry.setDoubleValue(account.startsWith("0400") ? -value : value);
			event.addEntry(entry);
		}
		document.addBusinessEvent(event);
		return document;
	}

	private static String name(Object node) {
		return node instanceof TreeDataNode ? ((TreeDataNode) node).getName() : String.valueOf(node);
	}
}
