package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTable;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

/**
 * A planning form of PlanningFormTest in a class of its own: the client keeps the journals it opened in a session, so
 * a second session in one class does not find its entry in Belege.
 */
class DependentFormSubTitlesTest {

	/** A dependent form's sub-titles "Basis:" and "Ergebnis:" are shown bold, the blank rows between its parts are not. */
	@Test
	void aDependentFormShowsItsSubTitlesBold(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode area = JournalEntryPanelsTest.area(model);
			PlanningFormTest.dependentForm(model, area);
			DetailPanel panel = PlanningFormTest.open(area, TestServer.find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Plan 2027", TimeLevelTreeDataNode.class),
					"Provision abh.");
			Map<String, Boolean> bold = new HashMap<>();
			SwingUtilities.invokeAndWait(() -> {
				LNTable table = JournalEntryPanelsTest.components(panel, LNTable.class).get(0);
				for (int row = 0; row < table.getModel().getRowCount(); row++) {
					LNCellFormat format = table.getFormatModel().getCellFormat(row, -1, false);
					bold.merge(String.valueOf(table.getModel().getRowLabel(row, -1)),
							format != null && format.getFont() != null && format.getFont().isBold(), Boolean::logicalOr);
				}
			});
			assertEquals(List.of(true, true, false), List.of(bold.get("Basis:"), bold.get("Ergebnis:"), bold.get("")));
		}
	}

}
