/*
 * Client tests of the Hauptbuch's accounts, each run in a TestSession opened on a temporary
 * directory and closed by its try block. Most tests first call createAccounts, which makes two
 * accounts on the server under the root position of model 1700. Most then build the
 * Kontenhierarchien section by reflection from its SectionClass and drive it on the Swing event
 * thread, handing results out through one-element arrays or lists. The select helper chooses an
 * account in that section's tree by name prefix and returns the node the section then shows.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.ComboPopup;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.explorer.ExplorerViewModel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.widgets.selectionsearch.Fields;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.search.FullTextSearchEngine;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.sections.position.FinancialSection;
import com.calnolio.summa.client.sections.position.properties.ValuePercentageDPSectionTab;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.servlet.imdb.PositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PropertiesPanelServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;

import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * Accounts made in the Hauptbuch are listed in its grid, below the ledger's root position, with its rounding accounts; an
 * account's panel in Kontenhierarchien shows it and keeps what is saved there, and its base account's field offers the position
 * tree's popup.
 */
class LedgerAccountsTest {

	/**
	 * The grid is read on the event thread, as its model is Swing's; only the root's direct
	 * children are taken, by the text of their first column.
	 */
	@Test
	void accountsMadeInTheLedgerAreListedInItsGrid(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			GeneralLedgerSectionTest.createUnit();
			createAccounts();
			FinancialSection ledger = GeneralLedgerSectionTest.openLedger();
			List<String> rows = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				ExplorerViewModel grid = ledger.getExplorer().getViewModel();
				for (int i = 0; i < grid.getChildCount(grid.getRoot()); i++) {
					rows.add(String.valueOf(grid.getDataItem(grid.getChild(grid.getRoot(), i), 0)));
				}
			});
			// Four rows: the two accounts made here and two more below the root, which the class
			// comment names as the rounding accounts.
			assertEquals(4, rows.size(), rows.toString());
			// A prefix match counts both accounts however much text the grid adds after the name.
			assertEquals(2, rows.stream().filter(row -> row.startsWith("3100 Kasse Chur") || row.startsWith("3200 Postkonto")).count(), rows.toString());
		}
	}

	@Test
	void anAccountsPanelInKontenhierarchienShowsAndKeepsItsValuePercentage(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			createAccounts();
			// the user's view settings and window, as the client's frame installs them
			UIController.install(new UIController(new ClarkUserViewConfig(), stored -> { }));
			UIController.getInstance().setCurrentUIContainer(new ExtrasMenuClientTest.Container(new SectionManager()));
			// The section is found by name in the licence-filtered workspace tree, and its node's
			// cast gives the SectionClass to build it from.
			SectionClass hierarchies = ((WorkspaceElementTreeDataNode) GeneralLedgerSectionTest.find(
					DataModelAccess.<TreeDataModel>get(WorkspaceLicenseFilteredDataModelGenerator.class).getRoot(), "Kontenhierarchien"))
					.getSectionClass();
			// One-element arrays carry what the event-thread lambda makes out of it, since a
			// lambda can only read effectively final locals.
			ExplorerDetailSection[] section = new ExplorerDetailSection[1];
			TreeDataNode[] accounts = new TreeDataNode[2];
			SwingUtilities.invokeAndWait(() -> {
				try {
					// The generator's class is loaded by name and made with its no-argument
					// constructor, then generates the section from a config with only the view
					// settings set.
					section[0] = (ExplorerDetailSection) Class.forName(hierarchies.getGeneratorClassName())
							.asSubclass(SectionGenerator.class).getDeclaredConstructor().newInstance()
							.generate(new SectionGeneratorConfig(null, null, new ClarkAppFrameViewConfigImpl()), hierarchies);
				} catch (ReflectiveOperationException | InsufficientSectionAccessException e) {
					// Wrapped because Runnable can't throw checked exceptions; invokeAndWait hands
					// it back to the test as an InvocationTargetException.
					throw new IllegalStateException(e);
				}
				section[0].selected();
				// selecting an account builds its panel, with the value percentage tab
				accounts[1] = select(section[0], "3200");
				accounts[0] = select(section[0], "3100");
				// Edit mode has to be granted before the model's values are set and committed
				// below.
				assertTrue(section[0].getDetailPanel().getPanelStateController().enterEditMode());
			});
			// "berechnen" and the base account chosen, as the tab's fields set them, and Speichern (off the event thread, which
			// runs them without the please-wait dialogs a headless client can't show)
			PanelModel model = section[0].getDetailPanel().getCurrentDPSections().get(0).getDPSectionModel();
			model.set("isCalculateValuePercentage", true);
			// in the popup of the base account's field, a right click on an account chooses nothing, and the Hauptbuch's row asks
			// its tree for the menu (the position tree's, which creates in the field)
			AccountSelectionField field = JournalEntryPanelsTest.components(JournalEntryPanelsTest.components(section[0].getDetailPanel(),
					ValuePercentageDPSectionTab.class).get(0), AccountSelectionField.class).get(0);
			SwingUtilities.invokeAndWait(() -> {
				// The combo's popup is its UI's first accessible child; its JList holds the rows
				// the mouse events go to.
				JList<?> list = ((ComboPopup) field.getUI().getAccessibleChild(field, 0)).getList();
				// Nothing lays the list out in this test, so it is given a size before cell bounds
				// are read from it.
				list.setSize(400, 200);
				// Row 1 is an account; row 0 is the Hauptbuch's own entry, read back below.
				list.setSelectedIndex(1);
				Rectangle row = list.getCellBounds(1, 1);
				// A right press 5 px inside row 1's cell, with the third button's mask held.
				MouseEvent press = new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, row.x + 5, row.y + 5, 1, false,
						MouseEvent.BUTTON3);
				// The release carries no modifier mask, as no button is held after it.
				MouseEvent release = new MouseEvent(list, MouseEvent.MOUSE_RELEASED, 0, 0, row.x + 5, row.y + 5, 1, false, MouseEvent.BUTTON3);
				// The events go straight to each of the list's listeners instead of through the
				// event queue.
				for (MouseListener listener : list.getMouseListeners()) {
					listener.mousePressed(press);
					listener.mouseReleased(release);
				}
				// After the right click, nothing has been chosen in the field.
				assertNull(field.getSelectedObject());
				// A tree-table cell for row 0's tree path, column 0, is the context the menu is
				// asked for.
				LNTreeTableCell ledger = new LNTreeTableCell(((TreeSelectionFieldTreePath) list.getModel().getElementAt(0)).getTreePath(), 0);
				List<String> menu = new ArrayList<>();
				// Only enabled actions are collected, by their display names.
				field.getTreeSelectionFieldModel().getEntries().get(0).getControlModel()
						.getUserActionList(new LNTreeTableContext(null, new LNTreeTableSelection(ledger), ledger, null))
						.applyToActions(UserAction::isEnabled, action -> menu.add(DisplayDataFormatContextManager.toDisplayString(action.getName())));
				// containsAll, so further entries in the menu don't fail the test.
				assertTrue(menu.containsAll(List.of("Neue Position", "Konto")), menu.toString());
			});
			model.set("ValuePercentageValueHolder", accounts[1]);
			// commitChanges saves the panel; the check below reads what the server kept, not the
			// client's model.
			assertTrue(section[0].getDetailPanel().getPanelStateController().commitChanges());
			ValuePercentageConfigurationContainer kept = (ValuePercentageConfigurationContainer) ServletAccess.get(PropertiesPanelServlet.class)
					.readPanelData(accounts[0].getObjectID()).get("KEY_valuePercentageContainer");
			// The kept base holder is the account chosen in the field.
			assertEquals(accounts[1].getObjectID(), kept.getBaseValueHolder().getObjectID());
			// the base account deleted, then the account that took its value percentage
			assertEquals(Set.of(), ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(accounts[1].getObjectID())));
			// An empty set back from each delete; the base account is deleted before the account
			// whose value percentage refers to it.
			assertEquals(Set.of(), ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(accounts[0].getObjectID())));
		}
	}

	/**
	 * An account found by the full-text search is navigated to in a freshly built
	 * Kontenhierarchien section and becomes its current node.
	 */
	@Test
	void anAccountSucheFindsIsShownSelectedInKontenhierarchien(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			createAccounts();
			UIController.install(new UIController(new ClarkUserViewConfig(), stored -> { }));
			UIController.getInstance().setCurrentUIContainer(new ExtrasMenuClientTest.Container(new SectionManager()));
			SectionClass hierarchies = ((WorkspaceElementTreeDataNode) GeneralLedgerSectionTest.find(
					DataModelAccess.<TreeDataModel>get(WorkspaceLicenseFilteredDataModelGenerator.class).getRoot(), "Kontenhierarchien"))
					.getSectionClass();
			// the hit Suche lists for "3200", followed by OK to the point the server gives an account (its section's key)
			long account = new FullTextSearchEngine(null).search("3200", List.of(Fields.NAME), null, 10).get(0).getObjectID();
			// TestSession.recording adds the navigation's outcome to this list, so exactly one
			// "shown" is expected.
			List<String> outcome = new ArrayList<>();
			ExplorerDetailSection[] section = new ExplorerDetailSection[1];
			SwingUtilities.invokeAndWait(() -> {
				try {
					section[0] = (ExplorerDetailSection) Class.forName(hierarchies.getGeneratorClassName())
							.asSubclass(SectionGenerator.class).getDeclaredConstructor().newInstance()
							.generate(new SectionGeneratorConfig(null, null, new ClarkAppFrameViewConfigImpl()), hierarchies);
				} catch (ReflectiveOperationException | InsufficientSectionAccessException e) {
					throw new IllegalStateException(e);
				}
				section[0].selected();
				// The navigation point carries the section key, the account's name and the object
				// ID from the search hit.
				section[0].getExplorer().getNavigationController().navigateTo(new ObjectIDNavigationPoint("accountViewSection_",
						Name.valueOf("3200 Postkonto"), account), TestSession.recording(outcome));
			});
			assertEquals(List.of("shown"), outcome);
			assertEquals(account, ((TreeDataNode) section[0].getExplorer().getCurrentExplorerNode()).getObjectID());
		}
	}

	/**
	 * A journal entry booked in a second accounting area is found by the search and shown,
	 * selected, in the journal section opened for the first area.
	 */
	@Test
	void aBelegSucheFindsInAnotherAreaIsShownSelectedInBelege(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			ExplorerDetailSection section = JournalEntryPanelsTest.journal(model.actual(), JournalEntryPanelsTest.area(model));
			// A second area, BK2, with the model's euro currency in model 1700; 2500 booked there
			// from the model's expense to its revenue account.
			long other = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK2"), model.euro().getObjectID(), 1700L);
			model.book(other, model.expense(), model.revenue(), 2500);
			// OK on the hit, as Suche's dialog follows it
			long entry = new FullTextSearchEngine(null).search("Beleg", List.of(Fields.NAME), null, 10).get(0).getObjectID();
			// The navigation point is loaded from the entry's internal URL, as a search hit would
			// give it.
			NavigationPoint point = SarahAccessBridge.getInstance().loadNavigationPoint(null, InternalURL.create(entry).toString());
			List<String> outcome = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> section.getExplorer().getNavigationController().navigateTo(point, TestSession.recording(outcome)));
			// The outcome arrives later than navigateTo returns: up to 100 rounds of 100 ms (about
			// ten seconds), each flushing the event queue with an empty invokeAndWait, until it is
			// recorded.
			for (int i = 0; i < 100 && outcome.isEmpty(); i++) {
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(() -> { });
			}
			assertEquals(List.of("shown"), outcome);
			// The node shown is the booked entry itself, not just some node in its area.
			assertEquals(entry, ((IdentifiableView) section.getExplorer().getCurrentExplorerNode()).getObjectID());
		}
	}

	/**
	 * The grid's width once the section is first laid out and painted must equal its width after
	 * an account is chosen.
	 */
	@Test
	void choosingAnAccountKeepsTheGridWhereItWasFirstPlaced(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			createAccounts();
			UIController.install(new UIController(new ClarkUserViewConfig(), stored -> { }));
			UIController.getInstance().setCurrentUIContainer(new ExtrasMenuClientTest.Container(new SectionManager()));
			SectionClass hierarchies = ((WorkspaceElementTreeDataNode) GeneralLedgerSectionTest.find(
					DataModelAccess.<TreeDataModel>get(WorkspaceLicenseFilteredDataModelGenerator.class).getRoot(), "Kontenhierarchien")).getSectionClass();
			// shown as in a window of 1400 x 1000 (the grid placed by the preferred sizes at 634 px), then an account chosen
			List<Integer> widths = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				try {
					ExplorerDetailSection section = (ExplorerDetailSection) Class.forName(hierarchies.getGeneratorClassName()).asSubclass(SectionGenerator.class)
							.getDeclaredConstructor().newInstance().generate(new SectionGeneratorConfig(null, null, new ClarkAppFrameViewConfigImpl()), hierarchies);
					section.selected();
					// 1069 x 860 is the section's room within a 1400 x 1000 window, as the comment
					// above puts it.
					section.setSize(1069, 860);
					ConsolidationStepValuesTest.layOut(section);
					// Painted once into an image, so the first width is taken after the section's
					// first paint.
					section.paint(new BufferedImage(1069, 860, BufferedImage.TYPE_INT_RGB).getGraphics());
					widths.add(section.getExplorer().getWidth());
					select(section, "3100");
					// The section is laid out two times after the choice before the second width
					// is read.
					ConsolidationStepValuesTest.layOut(section);
					ConsolidationStepValuesTest.layOut(section);
					widths.add(section.getExplorer().getWidth());
				} catch (ReflectiveOperationException | InsufficientSectionAccessException e) {
					throw new IllegalStateException(e);
				}
			});
			assertEquals(widths.get(0), widths.get(1));
		}
	}

	/** Selects the ledger's account whose name starts so in the section's tree, and gives the node the section shows. */
	private static TreeDataNode select(ExplorerDetailSection section, String name) {
		// Only the children of the root's first child, the ledger, are searched.
		ExplorerViewModel tree = section.getExplorer().getViewModel();
		Object ledger = tree.getChild(tree.getRoot(), 0);
		for (int i = 0; i < tree.getChildCount(ledger); i++) {
			// A prefix match on the row's first column; if several rows match, the last one stays
			// selected.
			if (String.valueOf(tree.getDataItem(tree.getChild(ledger, i), 0)).startsWith(name)) {
				section.getExplorer().setCurrentExplorerNode(section.getExplorer().getTreePath(tree.getChild(ledger, i)), 0);
			}
		}
		// With no match, the node is whatever the section already showed.
		return (TreeDataNode) section.getExplorer().getCurrentExplorerNode();
	}

	private static void createAccounts() throws Exception {
		// The accounts go directly under the root position of model 1700's position model.
		long root = StatisticsUtil.getPositionModel(1700L).getRoot().getObjectID();
		for (String account : new String[] {"3100 Kasse Chur", "3200 Postkonto"}) {
			// Each is made as a currency account type of value 2, on the debit side, with every
			// parent-change property set and an empty map.
			ServletAccess.get(PositionServlet.class).createAccount(DefaultAccountType.createCurrencyAccountType((byte) 2), root,
					ParentPositionChangeProperties.getAllTrue(), false, Name.valueOf(account), null, Map.of(), false, DebitCreditType.DEBIT, null);
		}
	}
}
