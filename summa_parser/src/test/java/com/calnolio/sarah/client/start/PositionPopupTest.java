package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.MultipleMapDataModel;
import com.calnolio.summa.shared.communication.datamodel.AccountDataModelGenerator;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.tree.NodePropertiesDialogController;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.sections.position.properties.PositionPropertiesDPSection;
import com.calnolio.summa.client.sections.position.sectiongenerator.StatisticSectionGenerator;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.shared.communication.datamodel.TransactionTypeDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.CalculatedPositionPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionModelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.TransactionTypeServlet;
import com.calnolio.summa.shared.container.TransactionCategoryStatisticModelConfigContainer;
import com.calnolio.summa.shared.container.calculatedposition.FormulaCalculationDelegateContainer;
import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.applicationframe.section.explorer.ExplorerViewModel;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.treetable.ColumnRange;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.lisa.widgets.treetable.TreePathRange;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.sections.ledger.sectiongenerator.GeneralLedgerSectionGenerator;
import com.calnolio.summa.client.sections.position.FinancialSection;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionPopupServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.accountupdate.DataTypeContainer;
import com.calnolio.summa.shared.container.positionupdate.GeneralPositionInformationContainer;
import com.calnolio.summa.shared.delayedexecution.MergeParameter;

import java.util.List;

import ln.base_data.IconService;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.expression.formula.builder.DefaultFormulaBuilder;
import ln.xml.LNElement;

/**
 * The popup of the position trees (the Hauptbuch's grid), built on the position selection as a right click or a shortcut builds
 * it, and what its entries reach on the server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PositionPopupTest {

	/** First, as the client's account list is read once in a test run (the later tests show positions only). */
	@Test
	@Order(1)
	void positionsAndAccountsAreMovedMergedAndDeletedAcrossARestart(@TempDir Path data) throws Exception {
		long bank;
		try (TestSession session = TestSession.start(data)) {
			GeneralLedgerSectionTest.createUnit();
			position("Aktiva");
			position("Passiva");
			long kasse = TestServer.BookingModel.account("1000 Kasse", DebitCreditType.DEBIT).getObjectID();
			bank = TestServer.BookingModel.account("1010 Bank", DebitCreditType.DEBIT).getObjectID();
			FinancialSection ledger = open();
			// Umbenennen (F2) on an account: the grid shows the new name
			ServletAccess.get(TreeEditServlet.class).updateName(bank, Name.valueOf("1010 Bank Giro"), false);
			assertTrue(children(ledger, "Hauptbuch").contains("1010 Bank Giro"));
			// another account's name is asked about (Nein keeps the name), Ja gives it anyway; a change of case is no clash
			TreeEditServlet edit = ServletAccess.get(TreeEditServlet.class);
			long giro = bank;
			assertEquals("NameAlreadyInUse", assertThrows(ServerAccessException.class, () -> edit.updateName(giro, Name.valueOf("1000 kasse"), false)).getErrorCode());
			edit.updateName(kasse, Name.valueOf("1000 KASSE"), false);
			edit.updateName(kasse, Name.valueOf("1000 Kasse"), false);
			edit.updateName(bank, Name.valueOf("1000 Kasse"), true);
			assertEquals(List.of("1000 Kasse", "1000 Kasse"), children(ledger, "Hauptbuch").stream().filter(name -> name.startsWith("1000")).toList());
			edit.updateName(bank, Name.valueOf("1010 Bank Giro"), false);
			// Ctrl+X on Passiva, Ctrl+V on Aktiva: Passiva moves below Aktiva
			press(ledger, 0, KeyEvent.VK_X, "Passiva");
			press(ledger, 0, KeyEvent.VK_V, "Aktiva");
			assertEquals("Aktiva", node("Passiva").getParent().getName().toString());
			// the grid keeps its open rows as the tree changes (the merge below): Aktiva, opened, stays open
			LNTreeTable table = ledger.getExplorer().getTreeTable();
			TreePath aktiva = select(ledger, 0, "Aktiva").getFocusedCell().getTreePath();
			SwingUtilities.invokeAndWait(() -> table.expand(aktiva));
			// two accounts may be merged, two positions get their symbol and row format at once
			assertTrue(popup(ledger, 0, "1000 Kasse", "1010 Bank").get("2 Konten verschmelzen").isEnabled());
			assertTrue(popup(ledger, 0, "Aktiva", "Passiva").get("Eigenschaften").isEnabled());
			// what its OK sends (symbol 37, "Ordner rot"): the grid draws Passiva's row with that symbol and row format
			ServletAccess.get(PositionServlet.class).updatePositions(List.of(node("Aktiva"), node("Passiva")), Symbol.valueOf(37),
					Resources.FORMAT_FOLDER_4_STANDARD_RED);
			select(ledger, 0, "1000 Kasse");
			JTable grid = GeneralLedgerSectionTest.table(table);
			JLabel[] passiva = new JLabel[1];
			SwingUtilities.invokeAndWait(() -> {
				for (int row = 0; row < grid.getRowCount(); row++) {
					if (String.valueOf(grid.getValueAt(row, 0)).startsWith("Passiva")) {
						passiva[0] = (JLabel) grid.prepareRenderer(grid.getCellRenderer(row, 0), row, 0);
					}
				}
			});
			assertEquals(LookAndFeel.COLOR_FOREGROUND_RED, passiva[0].getForeground());
			assertSame(IconService.get().createIcon(Symbol.valueOf(37)), passiva[0].getIcon());
			// merged with 1010 Bank chosen, whose row goes with its chart (the client takes the change on the event thread)
			select(ledger, 0, "1010 Bank");
			SwingUtilities.invokeAndWait(() -> {
				try {
					ServletAccess.get(FinancialPositionPopupServlet.class).executeWritingMergeAccounts(
							new MergeParameter(kasse, new long[] {bank}, true, UIText.DE("Konten verschmelzen")));
				} catch (ServerAccessException e) {
					throw new IllegalStateException(e);
				}
			});
			assertTrue(table.isExpanded(select(ledger, 0, "Aktiva").getFocusedCell().getTreePath()));
			// Löschen (the Delete key) on Aktiva, answered with yes (the question's buttons in the user's language): it goes with Passiva
			assertEquals("Ja", UIManager.getString("OptionPane.yesButtonText", new JOptionPane().getLocale()));
			UserAction delete = popup(ledger, 0, "Aktiva").get("Löschen");
			assertTrue(delete.isEnabled());
			assertEquals(LNKeyStroke.DELETE_SELECTION, delete.getAccelerator());
			assertTrue(ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(node("Aktiva").getObjectID())).isEmpty());
			SwingUtilities.invokeAndWait(ledger::deselected);
		}
		// the model starts again without them
		try (TestSession session = TestSession.start(data)) {
			assertNull(node("Passiva"));
			MultipleMapDataModel<Object, AccountTreeDataNode> accounts = DataModelAccess.get(AccountDataModelGenerator.class);
			assertNull(accounts.get(bank));
			assertEquals(List.of("1000 Kasse"), accounts.values().stream().map(account -> account.getName().toString())
					.filter(name -> name.startsWith("10")).collect(Collectors.toList()));
		}
	}

	@Test
	void aPositionCopiedInTheLedgerIsPastedAsReferenceIntoAStatisticOfItsCategory(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			GeneralLedgerSectionTest.createUnit();
			// behind the FI-Basis check: a transaction category and its statistic, made by the servlets the client's actions call
			ServletAccess.get(TransactionTypeServlet.class).createTransactionCategory(NameAndAttributes.valueOf(Name.valueOf("Anlagen")), false, 1,
					Symbol.ACCOUNT_ACCRUAL_YELLOW_16, Map.of());
			TreeDataNode category = GeneralLedgerSectionTest.find(DataModelAccess.<TreeDataModel>get(TransactionTypeDataModelGenerator.class).getRoot(), "Anlagen");
			ServletAccess.get(FinancialPositionModelServlet.class).createStatisticModel(
					TransactionCategoryStatisticModelConfigContainer.getDefault(category.getObjectID()), Name.valueOf("Anlagenspiegel"), true,
					Symbol.BULLET_BLUE_16, "AS", GeneralLedgerSectionTest.find(DataModelAccess.<TreeDataModel>get(WorkspaceLicenseFilteredDataModelGenerator.class)
							.getRoot(), "Berichten und Analysieren").getObjectID());
			position("Sachanlagen");
			// a reference stands for the position's accounts: one below it
			ServletAccess.get(PositionServlet.class).createAccount(DefaultAccountType.createCurrencyAccountType((byte) 2), node("Sachanlagen").getObjectID(),
					ParentPositionChangeProperties.getAllTrue(), false, Name.valueOf("0200 Gebäude"), null, Map.of(), true, DebitCreditType.DEBIT, null);
			FinancialSection ledger = open();
			// the position's Bewegungsarten tab takes the statistic's category
			DetailPanel properties = GeneralLedgerSectionTest.dialog(node("Sachanlagen"), new NodePropertiesDialogController(PositionPropertiesDPSection.class, true));
			properties.getCurrentDPSections().get(0).getDPSectionModel().set("transactionCategory", category);
			assertTrue(properties.getPanelStateController().commitChanges());
			properties.destroy();
			// Ctrl+C in the ledger, Als Referenz einfügen on the statistic's root
			press(ledger, 0, KeyEvent.VK_C, "Sachanlagen");
			FinancialSection statistic = (FinancialSection) section(new StatisticSectionGenerator(), "Anlagenspiegel");
			UserAction paste = popup(statistic, 0, "Anlagenspiegel").get("Als Referenz einfügen");
			assertTrue(paste.isEnabled());
			paste.executeNow(null);
			// the changes its answer brought are applied on the event thread, where the client reads the statistic's model
			SwingUtilities.invokeAndWait(() -> { });
			TreeDataModel statistics = StatisticsUtil.getPositionModel(GeneralLedgerSectionTest.find(
					DataModelAccess.<TreeDataModel>get(WorkspaceLicenseFilteredDataModelGenerator.class).getRoot(), "Anlagenspiegel").getObjectID());
			assertNotNull(GeneralLedgerSectionTest.find(statistics.getRoot(), "Sachanlagen"));
		}
	}

	@Test
	void theRetainedEarningsPositionShowsFormulasPositionsOrBothAsChosenInItsPopup(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			GeneralLedgerSectionTest.createUnit();
			position("Vortrag Vorjahr");
			long carried = node("Vortrag Vorjahr").getObjectID();
			// the retained earnings position 1714, which a new model lacks: made in a write access from a position's element with that
			// object id, the carried forward position below it
			TestServer.write("tester", "retained earnings position", () -> {
				LedgerPosition template = IdentifiableManager.current().getIdentifiable(carried);
				LNElement element = template.getXMLElement("Position");
				element.removeAttribute("nameType");
				element.setAttribute("objectID", "1714");
				element.setAttribute("name", "Gewinnvortrag");
				LedgerPosition retainedEarnings = new LedgerPosition(element);
				retainedEarnings.setParentPosition(template.getParentPosition(), ParentPositionChangeProperties.getDefault());
				template.setParentPosition(retainedEarnings, ParentPositionChangeProperties.getDefault());
				return retainedEarnings.getObjectID();
			});
			ServletAccess.get(CalculatedPositionPanelServlet.class).createCalculatedPosition(1714L, new FormulaCalculationDelegateContainer(-1, (byte) 1, new DefaultFormulaBuilder().createDoubleConstant(2)),
					ParentPositionChangeProperties.getDefault(), (NameData) NameAndAttributes.valueOf(Name.valueOf("Ergebnisformel")), false, 10, Symbol.BULLET_BLUE_16, Map.of(), null);
			FinancialSection ledger = open();
			popup(ledger, 0, "Gewinnvortrag").get("nur Formeln").executeNow(null);
			assertEquals(List.of("Ergebnisformel"), children(ledger, "Gewinnvortrag"));
			popup(ledger, 0, "Gewinnvortrag").get("nur Positionen und Konten").executeNow(null);
			assertEquals(List.of("Vortrag Vorjahr"), children(ledger, "Gewinnvortrag"));
		}
	}

	/** The names of the rows below the row in the grid. */
	private static List<String> children(FinancialSection section, String name) throws Exception {
		List<String> names = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			ExplorerViewModel grid = section.getExplorer().getViewModel();
			Object parent = row(grid, new TreePath(grid.getRoot()), name).getLastPathComponent();
			for (int i = 0; i < grid.getChildCount(parent); i++) {
				names.add(String.valueOf(grid.getDataItem(grid.getChild(parent, i), 0)));
			}
		});
		return names;
	}

	/** The section of the workspace element, built in the client's window and selected on the event thread as the client does. */
	static Section section(SectionGenerator generator, String workspaceElement) throws Exception {
		SectionClass sectionClass = GeneralLedgerSectionTest.sectionClass(workspaceElement);
		UIController.install(new UIController(new ClarkUserViewConfig(), stored -> { }));
		ExtrasMenuClientTest.Container window = new ExtrasMenuClientTest.Container(new SectionManager());
		UIController.getInstance().setCurrentUIContainer(window);
		Section[] section = new Section[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				section[0] = generator.generate(new SectionGeneratorConfig(null, window, new ClarkAppFrameViewConfigImpl()), sectionClass);
			} catch (InsufficientSectionAccessException e) {
				throw new IllegalStateException(e);
			}
			section[0].selected();
		});
		return section[0];
	}

	/** The Hauptbuch, open in the client's window. */
	static FinancialSection open() throws Exception {
		return (FinancialSection) section(new GeneralLedgerSectionGenerator(), "Hauptbuch");
	}

	/** A position below the Hauptbuch's root, as Neue Position makes it. */
	static void position(String name) throws Exception {
		ServletAccess.get(FinancialPositionServlet.class).createLedgerPosition(StatisticsUtil.getPositionModel(1700L).getRoot().getObjectID(),
				new GeneralPositionInformationContainer((NameData) NameAndAttributes.valueOf(Name.valueOf(name)), Symbol.BULLET_BLUE_16, null),
				new DataTypeContainer(DefaultAccountType.CURRENCY_SALDO_PERIODIC_UPDATE, DebitCreditType.DEBIT), Map.of(),
				ParentPositionChangeProperties.getDefault());
		// the answer's model changes are applied on the event thread
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** The Hauptbuch's position or account of that name. */
	static TreeDataNode node(String name) throws Exception {
		return GeneralLedgerSectionTest.find(StatisticsUtil.getPositionModel(1700L).getRoot(), name);
	}

	/**
	 * The rows of the grid whose names start with the names, selected (the first focused in the column) on the event thread, as the user
	 * selects them. The tests run the entries on their own thread, where the actions' server calls show no waiting dialog.
	 */
	private static LNTreeTableSelection select(FinancialSection section, int column, String... names) throws Exception {
		SwingUtilities.invokeAndWait(() -> { });
		ExplorerViewModel grid = section.getExplorer().getViewModel();
		TreePathRange[] ranges = new TreePathRange[names.length];
		for (int i = 0; i < names.length; i++) {
			ranges[i] = new TreePathRange(row(grid, new TreePath(grid.getRoot()), names[i]), new ColumnRange(column, column));
		}
		LNTreeTableCell cell = new LNTreeTableCell(ranges[0].getTreePath(), column);
		LNTreeTableSelection selection = new LNTreeTableSelection(ranges, cell, cell, cell);
		SwingUtilities.invokeAndWait(() -> section.getExplorer().getTreeTable().getSelectionModel().setSelection(selection));
		return selection;
	}

	private static TreePath row(ExplorerViewModel grid, TreePath path, String name) {
		Object node = path.getLastPathComponent();
		if (String.valueOf(grid.getDataItem(node, 0)).startsWith(name)) {
			return path;
		}
		for (int i = 0; i < grid.getChildCount(node); i++) {
			TreePath found = row(grid, path.pathByAddingChild(grid.getChild(node, i)), name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The popup a right click on the selected rows opens, its entries (also in sub menus) by name. */
	static Map<String, UserAction> popup(FinancialSection section, int column, String... names) throws Exception {
		LNTreeTableSelection selection = select(section, column, names);
		LNTreeTable table = section.getExplorer().getTreeTable();
		Map<String, UserAction> offered = new HashMap<>();
		table.getControlModel().getUserActionList(new LNTreeTableContext(table, selection, selection.getFocusedCell(), section.getUIContext()))
				.applyToActions(action -> true, action -> offered.put(DisplayDataFormatContextManager.toDisplayString(action.getName()), action));
		return offered;
	}

	/** Ctrl and the key, pressed in the grid on the row's cell of the column selected. */
	static void press(FinancialSection section, int column, int keyCode, String name) throws Exception {
		select(section, column, name);
		JTable table = GeneralLedgerSectionTest.table(section.getExplorer().getTreeTable());
		KeyEvent event = new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, keyCode, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener listener : table.getKeyListeners()) {
			listener.keyPressed(event);
		}
		assertTrue(event.isConsumed());
	}
}
