/*
 * A single test creates separator lines with the new-empty-position dialog on the position model's
 * root. It then reads account values both for a booked expense account and for the first line.
 * After that it makes three more lines with emptyPositionMode 2, 3 and 4. Finally it opens the
 * position grid and records each empty-line row's height and its renderer's top and bottom insets,
 * grouped by row format.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.awt.Insets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.DefaultDetailPanelController;
import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.sections.position.EmptyPositionDPSection;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuesServlet;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;

/**
 * Neu › Trennzeile in the popup of the Hauptbuch's root: its dialog makes a separator line, and the values the grid reads
 * for its rows, the line's among them, still come; the grid shows each Zeilentyp as its row format says.
 */
class SeparatorLineTest {

	@Test
	void neuTrennzeileMakesASeparatorLineAndTheGridStillReadsItsValues(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// Books 12345 from the expense account to the revenue account in the new area, so the
			// expense account has a non-zero value to compare against.
			TestServer.BookingModel model = TestServer.BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			model.book(area, model.expense(), model.revenue(), 12345);
			UIController.install(new UIController(new ClarkUserViewConfig(), stored -> { }));
			// A UIController and a container with a fresh SectionManager are installed, giving the
			// dialog a current UI container.
			UIController.getInstance().setCurrentUIContainer(new ExtrasMenuClientTest.Container(new SectionManager()));
			// The dialog is opened for the root of the position model of 1700L, with the
			// controller for NewEmptyPositionDPSection.
			DetailPanel dialog = GeneralLedgerSectionTest.dialog(StatisticsUtil.getPositionModel(1700L).getRoot(),
					new DefaultDetailPanelController(EmptyPositionDPSection.NewEmptyPositionDPSection.class));
			// commitChanges has to return true, meaning the server created the line, and the
			// dialog is destroyed after it.
			assertTrue(dialog.getPanelStateController().commitChanges());
			dialog.destroy();
			// line stays null if no empty position appears within ten seconds. In that case
			// holder.getObjectID() below throws.
			TreeDataNode line = null;
			// the client's position tree hears of the new line from the server a moment after the commit
			for (long end = System.currentTimeMillis() + 10_000; line == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
				// Each pass scans the root's children for one whose delegate class is
				// EMPTY_POSITION. If there are several, the last one found is kept.
				for (Object child : StatisticsUtil.getPositionModel(1700L).getRoot().getChildren()) {
					if (SummaKeys.JavaClassNames.EMPTY_POSITION.equals(((PositionTreeDataNode) child).getDelegateClass())) {
						line = (TreeDataNode) child;
					}
				}
			}
			// One key is built per holder, with the expense account first and the line second.
			// Every other parameter is the same, so values.getValue(0) and getValue(1) follow that
			// order.
			List<AccountValueKey> keys = new ArrayList<>();
			for (TreeDataNode holder : new TreeDataNode[] {model.expense(), line}) {
				keys.add(AccountValueKey.create(new AccountValueKey.ParameterHolder().setValueHolderOID(holder.getObjectID()).setConsolidatableOID(area)
						.setTimeLevelOID(1201L).setValuationLevelOID(model.valuationLevel().getObjectID()).setTransactionCurrencyOID(1355L)
						.setDisplayCurrencyOID(model.euro().getDisplayCurrencyOID()).setYearToDateOID(4001L).setLegalEntityPartnerValueProviderOID(4203L)
						.setTransactionTypeOIDs(-9999L)));
			}
			var values = ServletAccess.get(ValuesServlet.class).readValues(keys);
			Month january = Month.create(TestServer.YEAR, 1);
			// The end-of-January value of the expense account is the 12345 booked, and the line's
			// is 0. A missing value for the line would make this fail.
			assertEquals(List.of(12345L, 0L), List.of(values.getValue(0).getValue(january, ValueArray.GET_END),
					values.getValue(1).getValue(january, ValueArray.GET_END)));
			// one line of each Zeilentyp (1 ganze Leerzeile, 2 halbe Leerzeile, 3 einfache Linie, 4 doppelte Linie): the grid shows
			// each row as high as its format and with the lines it draws above and below, by the row format the line's mode gives
			for (byte mode = 2; mode <= 4; mode++) {
				dialog = GeneralLedgerSectionTest.dialog(StatisticsUtil.getPositionModel(1700L).getRoot(),
						new DefaultDetailPanelController(EmptyPositionDPSection.NewEmptyPositionDPSection.class));
				// Each dialog sets emptyPositionMode to the loop's byte before committing, so
				// together with the first line there are lines for modes 1 to 4.
				dialog.getCurrentDPSections().get(0).getDPSectionModel().set("emptyPositionMode", mode);
				assertTrue(dialog.getPanelStateController().commitChanges());
				dialog.destroy();
			}
			// The grid is the tree table of the explorer that PositionPopupTest.open returns.
			LNTreeTable grid = PositionPopupTest.open().getExplorer().getTreeTable();
			// The table is the view of the JScrollPane that is the grid's first component. Row
			// heights and renderers are read from it.
			JTable table = (JTable) ((JScrollPane) grid.getComponent(0)).getViewport().getView();
			LNTreeTableModel tree = grid.getModel();
			// A TreeMap keyed by format ID returns its values in ascending order of the IDs. Two
			// rows with the same format keep only the last one.
			Map<Integer, List<Integer>> rows = new TreeMap<>();
			for (int child = 0; child < tree.getChildCount(tree.getRoot()); child++) {
				int format = ((FormatableNode) tree.getChild(tree.getRoot(), child)).getRowFormatID();
				// Only rows whose format is one of the four empty-line formats are recorded, and
				// all other rows are skipped.
				if (List.of(Resources.FORMAT_EMPTY_HALF_LINEHEIGHT_TRAVERSABLE, Resources.FORMAT_EMPTY_WHOLELINE, Resources.FORMAT_EMPTY_DOUBLELINE,
						Resources.FORMAT_EMPTY_SEVERALLINE).contains(format)) {
					// the root's row comes first
					Insets lines = ((JComponent) table.prepareRenderer(table.getCellRenderer(child + 1, 0), child + 1, 0)).getInsets();
					// Each entry holds the row's height and the top and bottom insets of the
					// rendered first cell. The insets stand for the lines drawn above and below
					// the row.
					rows.put(format, List.of(table.getRowHeight(child + 1), lines.top, lines.bottom));
				}
			}
			// In ascending format ID order: heights 9 with no lines, 18 with no lines, 9 with
			// lines above and below, and 9 with a line below only.
			assertEquals(List.of(List.of(9, 0, 0), List.of(18, 0, 0), List.of(9, 1, 1), List.of(9, 0, 1)), new ArrayList<>(rows.values()));
		}
	}
}
