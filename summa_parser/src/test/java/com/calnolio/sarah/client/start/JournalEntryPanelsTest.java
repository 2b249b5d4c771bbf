/*
 * Tests of a journal entry's detail panel in the Belege section. They cover the block and
 * booking-line lists, Zeile duplizieren, keyboard cut and copy in the explorer, links to entries
 * of another time level, cell editing and layout, the value-column dialog and the dimension
 * viewer's transaction types. area makes an accounting area, journal builds and selects the Belege
 * section for a time level and area, open polls until the named entry is chosen and returns its
 * panel, and components walks the Swing tree to find widgets. Most tests call the first three in
 * that order, and their polling loops sleep on the test thread.
 */
package com.calnolio.sarah.client.start;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfig;
import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.applicationframe.section.explorer.ExplorerViewModel;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.MultipleMapDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.misc.DimObjectsViewerListEditorModel;
import com.calnolio.summa.client.sections.journal.defaultbe.ConfigListEditorModel;
import com.calnolio.summa.client.sections.journal.defaultbe.WrapperBookingMonthContainer;
import com.calnolio.summa.client.sections.journal.defaultbe.dialogs.ValueColumnOKCancelDialogCreator;
import com.calnolio.summa.client.sections.journal.defaultbe.useractions.CalcDifferenceUserAction;
import com.calnolio.summa.client.sections.journal.sectiongenerator.JournalSectionGenerator;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeHandler;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.JournalNavigationPoint;
import com.calnolio.summa.shared.SummaKeys.Constants.Dimension;
import com.calnolio.summa.shared.communication.datamodel.AccountDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TransactionTypeDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.TransactionTypeServlet;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * What the booking dialog's block lists and the dimension viewer edit: a
 * journal entry opened as the client opens it on an accounting area made behind its licence check, and the viewer's
 * transaction type. The dialogs the lists open (comments, position models, value columns) need the client's window.
 */
class JournalEntryPanelsTest {

	@Test
	void aBlocksDifferenceIsResolvedAndANewBlockKeepsItsDebitAndCreditBlocks(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode area = area(model);
			// 10000 in cents: one entry of 100,00 on the expense account against the revenue
			// account, which open then finds under the name Beleg.
			model.book(area.getObjectID(), model.expense(), model.revenue(), 10000);
			ExplorerDetailSection section = journal(model.actual(), area);
			DetailPanel panel = open(section, "Beleg");
			// The id is read from the explorer's current node, which open set, so that the saved
			// entry can be read back after the commit.
			long entryOID = ((IdentifiableView) section.getExplorer().getCurrentExplorerNode()).getObjectID();
			assertTrue(panel.getPanelStateController().enterEditMode());
			SwingUtilities.invokeAndWait(() -> {
				// 8400 takes 80.00 against 100.00, then "Differenz auflösen" on its cell books the difference on it
				ListEditor lines = editors(panel).stream().filter(editor -> editor.getListEditorModel() instanceof ConfigListEditorModel).findFirst()
						.orElseThrow();
				// Row 1, column 1 gets -8000 with two decimals, that is -80,00, against the 100,00
				// booked, which leaves 20,00 of difference.
				lines.getListEditorModel().setValue(1, 1, new FormattedNumber(-8000L, 2, true));
				// The cell is selected before the button is looked up, and the assertion then
				// expects the difference action to be enabled.
				components(lines, JTable.class).get(0).changeSelection(1, 1, false, false);
				AbstractButton resolve = components(lines, AbstractButton.class).stream()
						.filter(button -> button.getAction() instanceof CalcDifferenceUserAction).findFirst().orElseThrow();
				assertTrue(resolve.isEnabled());
				// The click books the 20,00 difference on the selected line: -8000 - 2000 =
				// -10000, the value asserted after the save.
				resolve.doClick();
				// a new block
				ListEditorModel blocks = editors(panel).stream().map(ListEditor::getListEditorModel)
						.filter(list -> "Block".equals(String.valueOf(list.getColumnLabel(1, 0)))).findFirst().orElseThrow();
				blocks.insertRow(1, "Block 2");
			});
			// Both edits, the resolved difference and the new block, are saved by this one commit.
			assertTrue(panel.getPanelStateController().commitChanges());
			DefaultBEContainer entry = (DefaultBEContainer) ServletAccess.get(PanelDataServlet.class).readPanelData(entryOID).get("container");
			BlockContainer first = entry.getBlockContainers().get(0);
			// The first block's sub-block 1818 holds the resolved total in its first row and first
			// value.
			assertEquals(-10000L, first.getSubBlock(1818L).getRowAt(0).getBookingValueContainerAt(0).getValue());
			// The new block's sub-block map holds the keys 1717 and 1818, in that order.
			assertEquals(List.of(1717L, 1818L), new ArrayList<>(entry.getBlockContainers().get(1).getSubBlockMap().keySet()));
		}
	}

	@Test
	void aBlockNameInTheListIsRefusedAndZeileDuplizierenWaitsForBearbeiten(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode area = area(model);
			model.book(area.getObjectID(), model.expense(), model.revenue(), 10000);
			DetailPanel panel = open(journal(model.actual(), area), "Beleg");
			// Before enterEditMode the duplicate button is disabled.
			SwingUtilities.invokeAndWait(() -> assertFalse(duplicate(panel).isEnabled()));
			assertTrue(panel.getPanelStateController().enterEditMode());
			SwingUtilities.invokeAndWait(() -> {
				ListEditor blocks = editors(panel).stream().filter(list -> "Block".equals(String.valueOf(list.getListEditorModel().getColumnLabel(1, 0))))
						.findFirst().orElseThrow();
				JTable table = components(blocks, JTable.class).get(0);
				// West typed into row 1 names a new block.
				table.setValueAt("West", 1, 0);
				// "West" typed again in the empty row is refused
				table.setValueAt("West", 2, 0);
				// The row count stays 2, since the second West added nothing.
				assertEquals(2, blocks.getListEditorModel().getRowCount());
				table.changeSelection(1, 0, false, false);
				assertTrue(duplicate(panel).isEnabled());
				// Clicking with row 1 selected duplicates that row, giving the 3 rows checked at
				// the end.
				duplicate(panel).doClick();
				// the list changed: the tab's listener of "blocks" chooses a block again
				assertTrue(duplicate(panel).isEnabled());
				table.clearSelection();
				// no block is chosen: Zeile duplizieren waits for one
				assertFalse(duplicate(panel).isEnabled());
				// doClick on a disabled button fires no action, so the count stays at 3.
				duplicate(panel).doClick();
				assertEquals(3, blocks.getListEditorModel().getRowCount());
			});
		}
	}

	/**
	 * Finds the first hyperlink whose display text is Assistent, and throws NoSuchElementException
	 * when the panel has none.
	 */
	static LNHyperlink wizard(DetailPanel panel) {
		return components(panel, LNHyperlink.class).stream().filter(link -> "Assistent".equals(ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(link.getTextAsData()))).findFirst().orElseThrow();
	}

	/**
	 * Finds the first button whose action's simple class name is DuplicateRowAction. The match is
	 * by name only, and buttons without an action are skipped.
	 */
	private static AbstractButton duplicate(DetailPanel panel) {
		return components(panel, AbstractButton.class).stream().filter(button -> button.getAction() != null
				&& button.getAction().getClass().getSimpleName().equals("DuplicateRowAction")).findFirst().orElseThrow();
	}

	@Test
	void ctrlXAndCtrlCCutAndCopyTheChosenEntry(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode area = area(model);
			model.book(area.getObjectID(), model.expense(), model.revenue(), 10000);
			ExplorerDetailSection section = journal(model.actual(), area);
			open(section, "Beleg");
			// The JTable that GeneralLedgerSectionTest.table returns for the explorer's tree table
			// is the target of the keys.
			JTable tree = GeneralLedgerSectionTest.table(section.getExplorer().getTreeTable());
			SwingUtilities.invokeAndWait(() -> {
				// the keys run Kopieren and Ausschneiden of the entry's popup
				for (int key : new int[] {KeyEvent.VK_C, KeyEvent.VK_X}) {
					// A synthetic Ctrl key press on the tree, handed straight to each key listener
					// rather than posted to the event queue.
					KeyEvent event = new KeyEvent(tree, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, key, KeyEvent.CHAR_UNDEFINED);
					for (KeyListener listener : tree.getKeyListeners()) {
						listener.keyPressed(event);
					}
					// A listener must consume the event, and the failure message names the key.
					assertTrue(event.isConsumed(), KeyEvent.getKeyText(key));
				}
			});
		}
	}

	/**
	 * A Beleg's link into another time level than the open Belege's makes the entry's area and time level the section's, so
	 * its toolbar shows them and its reload (as when it is first shown) reads the entry's journal.
	 */
	@Test
	void aLinkToAnEntryOfAnotherTimeLevelShowsItsJournal(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode area = area(model);
			// A plan level over the whole year, separate from the actual level that the journal is
			// opened on.
			long plan = TestServer.createPlanningTimeLevel("tester", "Plan", new MonthRange(Month.create(TestServer.YEAR, 1), Month.create(TestServer.YEAR, 12)));
			TimeLevelTreeDataNode planNode = find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Plan", TimeLevelTreeDataNode.class, plan);
			// The entry booked on the plan level, 20000 against -20000 in cents.
			IdentifiableView entry = ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, TestServer.journalEntry("Planbeleg", area, planNode,
					model.valuationLevel(), model.euro(), 2, model.expense(), model.revenue(), 20000, -20000), Name.valueOf("Planbeleg"), null);
			ExplorerDetailSection section = journal(model.actual(), area);
			ClarkAppFrameViewConfigImpl config = (ClarkAppFrameViewConfigImpl) section.getExplorerContext().getAppFrameViewConfig();
			// Navigates on the event thread to the entry through its area, its plan level and the
			// entry itself.
			SwingUtilities.invokeAndWait(() -> section.getNavigationController().navigateTo(new JournalNavigationPoint(area.getObjectID(), plan, entry),
					TestSession.recording(new ArrayList<>())));
			// The section's config now holds the plan level and the area instead of the actual
			// level.
			assertEquals(List.of(planNode, area), List.of(config.getJournalTimeLevel(), config.getJournalConsolidatable()));
		}
	}

	@Test
	void aValueTypedInABuchungszeileShowsWhereTheCellDrawsIt(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode area = area(model);
			model.book(area.getObjectID(), model.expense(), model.revenue(), 10000);
			DetailPanel panel = open(journal(model.actual(), area), "Beleg");
			assertTrue(panel.getPanelStateController().enterEditMode());
			SwingUtilities.invokeAndWait(() -> {
				// the value cell's editor aligns the text as the cell draws it, so it shows in a cell wider than the view
				JTable lines = components(editors(panel).stream().filter(editor -> editor.getListEditorModel() instanceof ConfigListEditorModel)
						.findFirst().orElseThrow(), JTable.class).get(0);
				// The renderer prepared for row 0, column 1 gives the alignment that the editor
				// must match.
				JLabel drawn = (JLabel) lines.prepareRenderer(lines.getCellRenderer(0, 1), 0, 1);
				assertTrue(lines.editCellAt(0, 1));
				assertEquals(drawn.getHorizontalAlignment(), ((JTextField) lines.getEditorComponent()).getHorizontalAlignment());
				// Enter (the field's commit, then its action) ends the edit with the value typed
				((JTextField) lines.getEditorComponent()).setText("45");
				((JTextField) lines.getEditorComponent()).postActionEvent();
				assertFalse(lines.isEditing());
				// The typed 45 is drawn with two decimals.
				assertEquals("45,00", ((JLabel) lines.prepareRenderer(lines.getCellRenderer(0, 1), 0, 1)).getText());
			});
		}
	}

	@Test
	void hinzufuegenAddsAValueColumnWithoutARowChosen() throws Exception {
		// the list of Wertespalten bearbeiten, built as its dialog builds it (the dialog's window needs the client's screen)
		Constructor<ValueColumnOKCancelDialogCreator> creator = ValueColumnOKCancelDialogCreator.class.getDeclaredConstructor(List.class,
				MonthRange.class);
		creator.setAccessible(true);
		Field form = ValueColumnOKCancelDialogCreator.class.getDeclaredField("formPanel");
		form.setAccessible(true);
		// One wrapper month, the first of the range, is the list's only row.
		Container dialog = (Container) form.get(creator.newInstance(List.of(new WrapperBookingMonthContainer(new Month(2026, 1), null)),
				new MonthRange(new Month(2026, 1), new Month(2026, 12))));
		SwingUtilities.invokeAndWait(() -> {
			ListEditor months = editors(dialog).get(0);
			// Hinzufügen is clicked while no row is selected.
			components(months, AbstractButton.class).stream().filter(button -> "Hinzuf\u00fcgen".equals(button.getText())).findFirst().orElseThrow()
					.doClick();
			assertEquals(2, months.getListEditorModel().getRowCount());
			// The added row holds the month after the existing one in column 1.
			assertEquals(new Month(2026, 2), months.getListEditorModel().getValue(1, 1));
		});
	}

	@Test
	void aOneBlockEntrysBuchungszeilenTakeTheHeightOfTheirBox(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode area = area(model);
			model.book(area.getObjectID(), model.expense(), model.revenue(), 10000);
			DetailPanel panel = open(journal(model.actual(), area), "Beleg");
			SwingUtilities.invokeAndWait(() -> {
				// at the client's default split the Werte tab is far higher than the list's two rows: the list takes it, no band below
				panel.setSize(1070, 820);
				LedgerPeriodicityTest.layOut(panel);
				ListEditor lines = editors(panel).stream().filter(editor -> editor.getListEditorModel() instanceof ConfigListEditorModel).findFirst()
						.orElseThrow();
				// The list must be more than 300 px high and leave less than 20 px between its
				// bottom and its parent's bottom.
				assertTrue(lines.getHeight() > 300, "list " + lines.getHeight());
				assertTrue(lines.getParent().getHeight() - lines.getY() - lines.getHeight() < 20, "band " + (lines.getParent().getHeight() - lines.getY() - lines.getHeight()));
				// in the detail panel's room at the default split (741 px) the details fit the tab, each box of their Anzeige in sight
				panel.setSize(741, 820);
				LedgerPeriodicityTest.layOut(panel);
				// The check box Historische Kurse must end within its parent's width at 741 px.
				AbstractButton rates = components(panel, AbstractButton.class).stream().filter(box -> "Historische Kurse".equals(box.getText())).findFirst().orElseThrow();
				assertTrue(rates.getX() + rates.getWidth() <= rates.getParent().getWidth(), rates.getX() + rates.getWidth() + " in " + rates.getParent().getWidth());
			});
		}
	}

	@Test
	void theEmptyRowsTakeTheFocusAsNoRow(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode area = area(model);
			model.book(area.getObjectID(), model.expense(), model.revenue(), 10000);
			DetailPanel panel = open(journal(model.actual(), area), "Beleg");
			assertTrue(panel.getPanelStateController().enterEditMode());
			SwingUtilities.invokeAndWait(() -> {
				// the Buchungszeilen and the Übersicht of the blocks, each clicked in its empty last row
				for (ListEditor list : editors(panel)) {
					ListEditorModel rows = list.getListEditorModel();
					// Only the booking-line list and the blocks list are clicked. rows != null
					// guards the label lookup, while instanceof is already false for null.
					if (rows instanceof ConfigListEditorModel || rows != null && "Block".equals(String.valueOf(rows.getColumnLabel(1, 0)))) {
						// Each of these lists must have an empty row after row 0.
						assertTrue(list.getEmptyRowIndex() > 0);
						components(list, JTable.class).get(0).changeSelection(list.getEmptyRowIndex(), 0, false, false);
					}
				}
				// no block is chosen then
				assertTrue(components(panel, JLabel.class).stream()
						.anyMatch(label -> "Keine Details verfügbar.".equals(label.getText()) && label.getParent().isVisible()));
			});
		}
	}

	@Test
	void theViewerOffersTheTransactionTypesOfTheAccountsCategory(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// two categories with a type each (the servlets the client offers with FI-Basis), the account of the first
			TransactionTypeServlet types = ServletAccess.get(TransactionTypeServlet.class);
			TreeDataModel typeModel = DataModelAccess.get(TransactionTypeDataModelGenerator.class);
			// Each pair is a category and the one type created in it: Anlagen with Zugang, and
			// Vorräte with Verbrauch.
			for (String[] category : new String[][] {{"Anlagen", "Zugang"}, {"Vorräte", "Verbrauch"}}) {
				types.createTransactionCategory(NameAndAttributes.valueOf(Name.valueOf(category[0])), false, 1, Symbol.ACCOUNT_ACCRUAL_YELLOW_16, Map.of());
				types.createUserDefinedTransactionType(find(typeModel, category[0]).getObjectID(), NameAndAttributes.valueOf(Name.valueOf(category[1])),
						false, Map.of());
			}
			long assets = find(typeModel, "Anlagen").getObjectID();
			long machines = TestServer.BookingModel.account("0200 Maschinen", DebitCreditType.DEBIT).getObjectID();
			// The server-side write assigns the Anlagen category to 0200 Maschinen, and the lambda
			// returns 0 as its value.
			TestServer.write("tester", "category of the account", () -> {
				IdentifiableManager identifiables = IdentifiableManager.current();
				identifiables.<BookableAccount>getIdentifiable(machines).setTransactionCategory(identifiables.getIdentifiable(assets), true, false);
				return 0L;
			});
			// the account as the client has it once the change reached it
			for (int i = 0; i < 50 && !"Anlagen".equals(String.valueOf(category(machines))); i++) {
				Thread.sleep(100);
			}
			SwingUtilities.invokeAndWait(() -> {
				AccountTreeDataNode account = (AccountTreeDataNode) DataModelAccess.<MultipleMapDataModel<Object, TreeDataNode>>get(AccountDataModelGenerator.class)
						.get(machines);
				// The viewer gets the account as its value holder and the default transaction type
				// as the current type.
				DimObjectsViewerListEditorModel viewer = new DimObjectsViewerListEditorModel(null, false, false, new ClarkAppFrameViewConfigImpl(),
						Map.of(Dimension.ValueHolders, List.of(account), Dimension.TransactionTypes,
								List.of(TransactionTypeHandler.getInstance().getDefaultTransactionType())), machines);
				// The Bewegungsart row is row 0 if row 0's label says so, and row 1 otherwise.
				int row = String.valueOf(viewer.getRowLabel(0, 0)).equals("Bewegungsart") ? 0 : 1;
				TreeSelectionField field = (TreeSelectionField) viewer.getCellFormat(row, 0).getCellEditor();
				// The editor component is built for the current value before the combo model is
				// read.
				field.getEditorComponent(viewer.getValue(row, 0));
				List<String> offered = new ArrayList<>();
				for (int i = 0; i < field.getLNComboBoxModel().getSize(); i++) {
					// Each entry's text is the last component of its tree path.
					offered.add(String.valueOf(field.getLNComboBoxModel().getElementAt(i).getTreePath().getLastPathComponent()));
				}
				// Zugang, from the account's category, is offered, and Verbrauch, from the other
				// category, is not.
				assertTrue(offered.contains("Zugang"), offered.toString());
				assertFalse(offered.contains("Verbrauch"), offered.toString());
				boolean[] told = new boolean[1];
				// The listener on the transaction types key records that the change was reported.
				viewer.addPropertyChangeListener(Dimension.TransactionTypes.getPanelModelkey(), event -> told[0] = true);
				Object entry = field.getLNComboBoxModel().getElementAt(offered.indexOf("Zugang")).getTreePath().getLastPathComponent();
				viewer.setValue(row, 0, entry);
				assertEquals(entry, viewer.getValue(row, 0));
				assertTrue(told[0]);
			});
		}
	}

	/**
	 * Reads the account's transaction category from the client's account model on the event
	 * thread, and returns null while the account has not reached the client.
	 */
	private static Object category(long account) throws Exception {
		Object[] category = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			AccountTreeDataNode node = (AccountTreeDataNode) DataModelAccess.<MultipleMapDataModel<Object, TreeDataNode>>get(AccountDataModelGenerator.class)
					.get(account);
			category[0] = node == null ? null : node.getTransactionCategory();
		});
		return category[0];
	}

	static FinancialAreaTreeDataNode area(TestServer.BookingModel model) throws Exception {
		// The area BK1 is created with the model's euro currency, and its node is then found by
		// name, class and id.
		long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
		return find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "BK1", FinancialAreaTreeDataNode.class, area);
	}

	/** Buchen und Planen › Belege on the journal of the time level and area, built and selected as the client does. */
	static ExplorerDetailSection journal(TimeLevelTreeDataNode level, FinancialAreaTreeDataNode area) throws Exception {
		// Each call installs a fresh UIController with a no-op store callback and makes a new
		// container its current one.
		UIController ui = new UIController(new com.calnolio.summa.client.ClarkUserViewConfig(), stored -> { });
		UIController.install(ui);
		UIContainer frame = new ExtrasMenuClientTest.Container(new SectionManager());
		ui.setCurrentUIContainer(frame);
		ClarkAppFrameViewConfigImpl config = new ClarkAppFrameViewConfigImpl();
		// The config carries the time level and a one-node area path, and the section is generated
		// for them.
		config.setJournalTimeLevel(level);
		config.setJournalConsolidatablePath(new TreeDataNode[] {area});
		SectionClass sectionClass = GeneralLedgerSectionTest.sectionClass("Belege");
		ExplorerDetailSection[] section = new ExplorerDetailSection[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				// generate runs on the event thread, where the checked
				// InsufficientSectionAccessException cannot leave the Runnable, so it is rethrown
				// as an IllegalStateException.
				section[0] = (ExplorerDetailSection) new JournalSectionGenerator().generate(new SectionGeneratorConfig(null, frame, config), sectionClass);
			} catch (InsufficientSectionAccessException e) {
				throw new IllegalStateException(e);
			}
			section[0].selected();
		});
		return section[0];
	}

	/** The panel of the entry, chosen in the journal once the journal is read. */
	static DetailPanel open(ExplorerDetailSection section, String entry) throws Exception {
		Explorer explorer = section.getExplorer();
		// Polls up to 100 times, 100 ms apart. The journal node is the root's first child or null,
		// and an entry whose column 0 text matches the name is made current.
		for (int i = 0; i < 100 && !String.valueOf(explorer.getCurrentExplorerNode()).equals(entry); i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				ExplorerViewModel tree = explorer.getViewModel();
				Object journal = tree.getRoot() == null || tree.getChildCount(tree.getRoot()) == 0 ? null : tree.getChild(tree.getRoot(), 0);
				for (int child = 0; journal != null && child < tree.getChildCount(journal); child++) {
					if (String.valueOf(tree.getDataItem(tree.getChild(journal, child), 0)).equals(entry)) {
						explorer.setCurrentExplorerNode(explorer.getTreePath(tree.getChild(journal, child)), 0);
					}
				}
			});
		}
		// Returns the panel even when no entry matched before the time-out.
		return section.getDetailPanel();
	}

	static List<ListEditor> editors(Container container) {
		return components(container, ListEditor.class);
	}

	/**
	 * Depth-first search of the container tree in which a matching container is also searched
	 * inside. Results keep pre-order, so get(0) is the first match in that order.
	 */
	static <T> List<T> components(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(components((Container) child, type));
			}
		}
		return found;
	}
}
