package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfig;
import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelController;
import com.calnolio.lisa.excel.export.ExcelExporter;
import com.calnolio.lisa.excel.export.LNTreeTableExcelExportTree;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.treetable.LNTreeTableExpansionController;
import com.calnolio.lisa.widgets.treetable.LNTreeTableFormatModel;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.tree.NodePropertiesDialogController;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.OrganisationElementSectionGenerator;
import com.calnolio.summa.client.sections.ledger.sectiongenerator.GeneralLedgerSectionGenerator;
import com.calnolio.summa.client.sections.position.FinancialSection;
import com.calnolio.summa.client.sections.position.properties.PositionPropertiesDPSection;
import com.calnolio.summa.client.sections.accountview.AccountViewDetailPanelController;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.servlet.imdb.LedgerPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PositionServlet;
import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.shared.ledger.LedgerCreationInfo;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;
import com.calnolio.summa.shared.FinancialNavigationPoint;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.Currency2PanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelVersion;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.ui_x.XWindow;

/**
 * The default general ledger's section, headless, on a model with a currency and an organisation
 * element: built as the client builds it with view settings nothing is chosen in yet, its value
 * cells are formatted as the table paints them, and its header and its export to Excel show the
 * same label rows. On a new model the organisation section opens on the organisation root, and the
 * ledger says that there is no organisation element yet until one is made.
 * The ledger's link, as the Extras menu copies it, leads back to the ledger as it was. A position made with Neue Position is
 * listed in its tree and keeps its saldo switch across a restart; switched off, the model starts again.
 */
public class GeneralLedgerSectionTest {

	/** Of two Statistikbücher only the one whose "Daten importieren" box is ticked is offered as an import target. */
	@Test
	void onlyAStatisticBookTickedAsImportTargetIsOffered(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
			for (String name : List.of("Statistik", "Import")) {
				ServletAccess.get(LedgerPanelServlet.class).createNewLedger(new LedgerCreationInfo.Builder().newGeneralLedger()
						.setName(name).setMnemonic(name.substring(0, 2)).setDebitEqualsCredit(false).build(), TestServer.find(workspace, "Berichten und Analysieren").getObjectID());
			}
			long target = Arrays.stream(StatisticsUtil.getAllStatisticBooksOIDs()).filter(oid -> StatisticsUtil.getPositionModelDataName(oid).toString().equals("Import")).findFirst().orElseThrow();
			Map<String, Object> panel = new java.util.HashMap<>(ServletAccess.get(PanelDataServlet.class).readPanelData(target));
			panel.put("key_import_target", true);
			ServletAccess.get(PanelDataServlet.class).updateByPanelData(target, panel);
			DataModelAccess.clear();
			assertEquals(List.of(target), Arrays.stream(StatisticsUtil.getStatisticBookOIDs()).boxed().toList());
		}
	}

	@Test
	void valueCellsOfTheLedgerRootAreFormattedWithoutChosenSettings(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			createUnit();
			FinancialSection section = openLedger();
			// painted on the event thread, as the client does
			List<LNCellFormat> formats = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				LNTreeTableFormatModel format = section.getExplorer().getTreeTable().getFormatModel();
				Object root = section.getExplorer().getViewModel().getRoot();
				for (int column = 1; column < 4; column++) {
					formats.add(format.getCellFormat(root, column, false));
				}
			});
			assertEquals(3, formats.stream().filter(Objects::nonNull).count());
			// the header asks for the label rows counted back from the lowest: the name column's shows the unit
			assertEquals("<html>Standardw\u00e4hrung</html>", table(section.getExplorer().getTreeTable()).getColumnName(0));
			// and so does the tree table's export to Excel, run on the event thread as its menu entry runs it
			Path file = data.resolve("Hauptbuch.xlsx");
			SwingUtilities.invokeAndWait(() -> {
				try {
					ExcelExporter.createExporter(ExcelVersion.EXCEL_2007).execute(
							new LNTreeTableExcelExportTree(section.getExplorer().getTreeTable(), true, Text.valueOf("Hauptbuch")), file.toFile(), true, true);
				} catch (ExcelException e) {
					throw new IllegalStateException(e);
				}
			});
			try (XSSFWorkbook workbook = new XSSFWorkbook(file.toFile())) {
				assertEquals("Standardw\u00e4hrung", workbook.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
			}
		}
	}

	/** The table in which the tree table shows its rows and header. */
	static JTable table(Container container) {
		for (Component component : container.getComponents()) {
			JTable table = component instanceof JTable ? (JTable) component
					: component instanceof Container ? table((Container) component) : null;
			if (table != null) {
				return table;
			}
		}
		return null;
	}

	@Test
	void aNewModelOpensTheOrganisationSectionAndTheLedgerOnceAUnitIsMade(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			SectionClass organisation = sectionClass("Organisationselemente");
			SwingUtilities.invokeAndWait(() -> {
				try {
					new OrganisationElementSectionGenerator().generate(new SectionGeneratorConfig(null, null, new ClarkAppFrameViewConfigImpl()),
							organisation);
				} catch (InsufficientSectionAccessException e) {
					throw new IllegalStateException(e);
				}
			});
			FinancialSection ledger = openLedger();
			// the message stands in place of the value grid
			assertNull(ledger.getExplorer().getTreeTable().getParent());

			createUnit();
			assertNotNull(find(DimensionAccess.getInstance().getFilteredOrganisationElementDataModel().getRoot(), "Konzern"));
			SwingUtilities.invokeAndWait(() -> {
				ledger.deselected();
				ledger.selected();
			});
			assertNotNull(ledger.getExplorer().getTreeTable().getParent());
		}
	}

	@Test
	void theLedgersLinkIsMadeOnANewModelAndGoingToItShowsTheLedgerAsItWas(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// what the Extras menu copies and adds as a shortcut, asked for when it opens
			assertNotNull(currentPoint(openLedger()));

			createUnit();
			FinancialSection ledger = openLedger();
			FinancialNavigationPoint link = currentPoint(ledger);
			NavigationPoint loaded = SarahAccessBridge.getInstance().loadNavigationPoint(null, link.getInternalURL().toString());
			// the user collapses the ledger's root
			SwingUtilities.invokeAndWait(() -> ledger.getExplorer().expandPathes((model, selection, path) -> LNTreeTableExpansionController.COLLAPSE));
			assertNotEquals(link, currentPoint(ledger));
			List<String> outcome = new ArrayList<>();
			// gone to from another section (a section without a window has no navigation history to update)
			SwingUtilities.invokeAndWait(() -> {
				ledger.deselected();
				ledger.getNavigationController().navigateTo(loaded, TestSession.recording(outcome));
				ledger.selected();
			});
			assertEquals(List.of("shown"), outcome);
			assertEquals(link, currentPoint(ledger));
		}
	}

	@Test
	void aLinkOfTheOldLayoutWithTheRootsVisibilityButNoRootNodeShowsTheLedger(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			createUnit();
			FinancialSection ledger = openLedger();
			// the ledger's link rewritten to the old layout "v": view type, view config, the two traffic light limits, a spare
			// field, hide flags, periodicity, account show type, invert rates, ledger get type and the root's visibility last
			InternalURL url = InternalURL.parseInternalReference(currentPoint(ledger).getInternalURL().toString());
			String[] parts = url.getString("v3").split("_");
			url.put("v3", (String) null);
			url.put("v", String.join("_", parts[0], parts[1], "0.8", "1.2", "0", parts[8], parts[9], parts[10], parts[11], parts[12], parts[13]));
			NavigationPoint loaded = SarahAccessBridge.getInstance().loadNavigationPoint(null, url.toString());
			List<String> outcome = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				ledger.deselected();
				ledger.getNavigationController().navigateTo(loaded, TestSession.recording(outcome));
				ledger.selected();
			});
			assertEquals(List.of("shown"), outcome);
		}
	}

	@Test
	void aPositionMadeInTheLedgerIsListedAndKeepsItsSaldoSwitchAcrossARestart(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			createUnit();
			installFrame();
			// Neue Position in the popup of the ledger's root: its dialog, a name typed (the ledger fixes the data type), and OK
			TreeDataNode root = StatisticsUtil.getPositionModel(1700L).getRoot();
			for (String name : new String[] {"Aktiven", "Passiven"}) {
				DetailPanel dialog = dialog(root, new PositionPropertiesDPSection.NewPositionDetailPanelController(true, null));
				PanelModel model = dialog.getCurrentDPSections().get(0).getDPSectionModel();
				model.set("name", NameAndAttributes.valueOf(Name.valueOf(name)));
				assertTrue(dialog.getPanelStateController().commitChanges());
				dialog.destroy();
			}
			// listed in the ledger's tree; Eigenschaften of the one, whose Saldowechsel tab switches its saldo against the other
			TreeDataNode[] positions = {position("Aktiven"), position("Passiven")};
			DetailPanel properties = dialog(positions[0], new NodePropertiesDialogController(PositionPropertiesDPSection.class, true));
			PanelModel model = properties.getCurrentDPSections().get(0).getDPSectionModel();
			model.set("saldoSwitchActivated", true);
			model.set("opposite_parent_position", positions[1]);
			assertTrue(properties.getPanelStateController().commitChanges());
			properties.destroy();
		}
		// kept across a restart, and shown again
		try (TestSession session = TestSession.start(data)) {
			installFrame();
			DetailPanel properties = dialog(position("Aktiven"), new NodePropertiesDialogController(PositionPropertiesDPSection.class, true));
			PanelModel model = properties.getCurrentDPSections().get(0).getDPSectionModel();
			assertEquals(true, model.get("saldoSwitchActivated"));
			assertEquals("Passiven", ((TreeDataNode) model.get("opposite_parent_position")).getName().toString());
			// switched off, which kills both position accounts
			model.set("saldoSwitchActivated", false);
			assertTrue(properties.getPanelStateController().commitChanges());
			properties.destroy();
		}
		// the model starts again without them
		try (TestSession session = TestSession.start(data)) {
			installFrame();
			DetailPanel properties = dialog(position("Aktiven"), new NodePropertiesDialogController(PositionPropertiesDPSection.class, true));
			assertEquals(false, properties.getCurrentDPSections().get(0).getDPSectionModel().get("saldoSwitchActivated"));
			properties.destroy();
		}
	}

	@Test
	void anAccountsPropertiesDialogKeepsItsSizeThroughBearbeitenAndAbbrechen(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			createUnit();
			installFrame();
			TreeDataNode account = ServletAccess.get(PositionServlet.class).createAccount(DefaultAccountType.createCurrencyAccountType((byte) 2),
					StatisticsUtil.getPositionModel(1700L).getRoot().getObjectID(), ParentPositionChangeProperties.getAllTrue(), false,
					Name.valueOf("4711 Aufwand"), null, Map.of(), true, DebitCreditType.DEBIT, null);
			// Eigenschaften des Kontos, as AccountPropertiesUserAction shows it: its window packs to the panel when a tab asks it
			DetailPanel panel = new DetailPanel();
			List<Integer> packed = new ArrayList<>();
			panel.setDetailPanelContext(new SummaClientTest.Context(account, panel) {
				@Override
				public XWindow getXWindow() {
					return new XWindow() {
						@Override
						public Window getWindow() {
							return null;
						}

						@Override
						public void pack() {
							packed.add(panel.getPreferredSize().height);
						}

						@Override
						public void ensureVisibility() {
						}
					};
				}
			});
			panel.setDetailPanelController(new AccountViewDetailPanelController(true));
			panel.explorerNodeChanged();
			panel.sectionSelected();
			int shown = panel.getPreferredSize().height;
			packed.clear();
			assertTrue(panel.getPanelStateController().enterEditMode());
			assertTrue(panel.getPanelStateController().abortChanges());
			assertFalse(packed.isEmpty());
			assertTrue(packed.stream().allMatch(height -> height >= shown), packed + " from " + shown);
			panel.destroy();
		}
	}

	/** An account made in the Hauptbuch with the Farbe rot (as Neues Konto or Eigenschaften des Kontos sets it): its row is drawn red. */
	@Test
	void anAccountsColourDrawsItsRow(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			createUnit();
			TreeDataNode account = ServletAccess.get(PositionServlet.class).createAccount(DefaultAccountType.createCurrencyAccountType((byte) 2),
					StatisticsUtil.getPositionModel(1700L).getRoot().getObjectID(), ParentPositionChangeProperties.getAllTrue(), false,
					Name.valueOf("8437 Verlust"), (byte) 2, Map.of(), true, DebitCreditType.DEBIT, null);
			assertEquals(Resources.FORMAT_CONTENT_RED, account.getRowFormatID());
		}
	}

	/** Kontenhierarchien › an account the new ledger makes (Rundungsfehler): its Farbe Standard is ticked, and rot chosen in Bearbeiten is ticked after Speichern and a reselect. */
	@Test
	void anAccountsPropertiesTickItsColour(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			installFrame();
			// as Kontenhierarchien lists the Hauptbuch's accounts
			TreeDataNode account = AccountManager.getInstance().getAccounts(1700L).stream()
					.filter(node -> node.getName().toString().startsWith("Rundungsfehler aus Q")).findFirst().orElseThrow();
			DetailPanel panel = dialog(account, new AccountViewDetailPanelController(true));
			assertTrue(WorkspaceTreeNodeKindsTest.button(panel, "Standard").isSelected());
			WorkspaceTreeNodeKindsTest.button(panel, "rot").doClick();
			assertTrue(panel.getPanelStateController().commitChanges());
			panel.destroy();
			panel = dialog(account, new AccountViewDetailPanelController(true));
			assertTrue(WorkspaceTreeNodeKindsTest.button(panel, "rot").isSelected());
			panel.destroy();
		}
	}

	/**
	 * An account's Farbe saved while the account events are held back (as an assistant's run holds them): once they are
	 * let through again, a listener on the Hauptbuch's accounts (as its position tree has) hears of the change.
	 */
	@Test
	void anAccountChangedWhileEventsAreHeldIsToldToTheLedgersListeners(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			installFrame();
			// the manager takes this session's accounts, as a client's (one session) does; an earlier test's session is closed
			java.lang.reflect.Field model = AccountManager.class.getDeclaredField("dataModel");
			model.setAccessible(true);
			model.set(AccountManager.getInstance(), null);
			TreeDataNode account = AccountManager.getInstance().getAccounts(1700L).stream()
					.filter(node -> node.getName().toString().startsWith("Rundungsfehler aus Q")).findFirst().orElseThrow();
			List<Object> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
			AccountManager.getInstance().addListener(1700L, new AccountManager.ListenerAdapter() {
				@Override
				public void accountDataChanged(com.calnolio.summa.shared.positionelement.AccountTreeDataNode changed) {
					heard.add(changed);
				}

				@Override
				public void accountStructureChanged(long[] positionModelOIDs) {
					heard.add(positionModelOIDs);
				}
			});
			AccountManager.getInstance().setEventsEnabled(false);
			try {
				DetailPanel panel = dialog(account, new AccountViewDetailPanelController(true));
				WorkspaceTreeNodeKindsTest.button(panel, "rot").doClick();
				assertTrue(panel.getPanelStateController().commitChanges());
				panel.destroy();
				for (int i = 0; i < 100 && AccountManager.getInstance().getAccount(account.getObjectID()).getRowFormatID() != Resources.FORMAT_CONTENT_RED; i++) {
					Thread.sleep(100);
				}
				assertEquals(Resources.FORMAT_CONTENT_RED, AccountManager.getInstance().getAccount(account.getObjectID()).getRowFormatID());
				assertTrue(heard.isEmpty());
			} finally {
				AccountManager.getInstance().setEventsEnabled(true);
			}
			assertFalse(heard.isEmpty());
		}
	}

	/** The ledger's position of that name below its root, as the ledger's tree lists it. */
	private static TreeDataNode position(String name) throws Exception {
		return find(StatisticsUtil.getPositionModel(1700L).getRoot(), name);
	}

	public static void installFrame() {
		UIController.install(new UIController(new ClarkUserViewConfig(), stored -> { }));
		UIController.getInstance().setCurrentUIContainer(new ExtrasMenuClientTest.Container(new SectionManager()));
	}

	/** A dialog's panel on the node, in edit mode, as DetailPanelDialogCreator shows it (to be destroyed as it closes); its window only packs. */
	static DetailPanel dialog(TreeDataNode node, DetailPanelController controller) {
		DetailPanel panel = new DetailPanel();
		panel.setDetailPanelContext(new SummaClientTest.Context(node, panel) {
			@Override
			public XWindow getXWindow() {
				return new XWindow() {
					@Override
					public Window getWindow() {
						return null;
					}

					@Override
					public void pack() {
					}

					@Override
					public void ensureVisibility() {
					}
				};
			}
		});
		panel.setDetailPanelController(controller);
		panel.explorerNodeChanged();
		panel.sectionSelected();
		assertTrue(panel.getPanelStateController().enterEditMode());
		return panel;
	}

	/** The section's navigation point, as the Extras menu asks for it on the event thread. */
	private static FinancialNavigationPoint currentPoint(FinancialSection section) throws Exception {
		FinancialNavigationPoint[] point = new FinancialNavigationPoint[1];
		SwingUtilities.invokeAndWait(() -> point[0] = (FinancialNavigationPoint) section.getNavigationController().getCurrentNavigationPoint());
		return point[0];
	}

	/** An organisation unit "Konzern" on the Hauptbuch with a new currency EUR, made through the servlets. */
	public static void createUnit() throws Exception {
		TreeDataModel currencies = DataModelAccess.get(Currency2TreeDataModelGenerator.class);
		ServletAccess.get(Currency2PanelServlet.class).createTransactionCurrencies(1351L, new String[] {"EUR"}, 2, false);
		TransactionCurrencyTreeDataNode eur = (TransactionCurrencyTreeDataNode) find(currencies.getRoot(), "EUR");
		ServletAccess.get(OrganisationElementManagerServlet.class).createConsolidationGroup(1453L,
				(NameData) UIName.DE("Konzern"), false, Map.of(), eur.getDisplayCurrencyOID(), 1700L);
	}

	/** The Hauptbuch section, built and selected on the event thread as the client does. */
	public static FinancialSection openLedger() throws Exception {
		UIController.install(new UIController(new UserViewConfig(), stored -> { }));
		SectionClass ledger = sectionClass("Hauptbuch");
		FinancialSection[] section = new FinancialSection[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				section[0] = (FinancialSection) new GeneralLedgerSectionGenerator()
						.generate(new SectionGeneratorConfig(null, null, new ClarkAppFrameViewConfigImpl()), ledger);
			} catch (InsufficientSectionAccessException e) {
				throw new IllegalStateException(e);
			}
			section[0].selected();
		});
		return section[0];
	}

	static SectionClass sectionClass(String workspaceElement) throws Exception {
		TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
		TreeDataNode node = find(workspace.getRoot(), workspaceElement);
		// a folder of the same name holds the element first (Konsolidieren › Konsolidieren)
		return ((WorkspaceElementTreeDataNode) (node instanceof WorkspaceElementTreeDataNode ? node : findBelow(node.getChildren().get(0), workspaceElement)))
				.getSectionClass();
	}

	static TreeDataNode find(TreeDataNode root, String name) throws Exception {
		SwingUtilities.invokeAndWait(() -> { });
		return findBelow(root, name);
	}

	private static TreeDataNode findBelow(TreeDataNode node, String name) {
		if (node.getName().toString().contains(name)) {
			return node;
		}
		for (TreeDataNode child : node.getChildren()) {
			TreeDataNode found = findBelow(child, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
