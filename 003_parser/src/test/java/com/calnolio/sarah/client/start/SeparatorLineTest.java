package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.DefaultDetailPanelController;
import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.ui.UIController;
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
 * for its rows, the line's among them, still come.
 */
class SeparatorLineTest {

	@Test
	void neuTrennzeileMakesASeparatorLineAndTheGridStillReadsItsValues(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			model.book(area, model.expense(), model.revenue(), 12345);
			UIController.install(new UIController(new ClarkUserViewConfig(), stored -> { }));
			UIController.getInstance().setCurrentUIContainer(new ExtrasMenuClientTest.Container(new SectionManager()));
			DetailPanel dialog = GeneralLedgerSectionTest.dialog(StatisticsUtil.getPositionModel(1700L).getRoot(),
					new DefaultDetailPanelController(EmptyPositionDPSection.NewEmptyPositionDPSection.class));
			assertTrue(dialog.getPanelStateController().commitChanges());
			dialog.destroy();
			TreeDataNode line = null;
			for (Object child : StatisticsUtil.getPositionModel(1700L).getRoot().getChildren()) {
				if (SummaKeys.JavaClassNames.EMPTY_POSITION.equals(((PositionTreeDataNode) child).getDelegateClass())) {
					line = (TreeDataNode) child;
				}
			}
			List<AccountValueKey> keys = new ArrayList<>();
			for (TreeDataNode holder : new TreeDataNode[] {model.expense(), line}) {
				keys.add(AccountValueKey.create(new AccountValueKey.ParameterHolder().setValueHolderOID(holder.getObjectID()).setConsolidatableOID(area)
						.setTimeLevelOID(1201L).setValuationLevelOID(model.valuationLevel().getObjectID()).setTransactionCurrencyOID(1355L)
						.setDisplayCurrencyOID(model.euro().getDisplayCurrencyOID()).setYearToDateOID(4001L).setLegalEntityPartnerValueProviderOID(4203L)
						.setTransactionTypeOIDs(-9999L)));
			}
			var values = ServletAccess.get(ValuesServlet.class).readValues(keys);
			Month january = Month.create(TestServer.YEAR, 1);
			assertEquals(List.of(12345L, 0L), List.of(values.getValue(0).getValue(january, ValueArray.GET_END),
					values.getValue(1).getValue(january, ValueArray.GET_END)));
		}
	}
}
