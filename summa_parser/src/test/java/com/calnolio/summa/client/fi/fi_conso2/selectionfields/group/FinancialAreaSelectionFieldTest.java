package com.calnolio.summa.client.fi.fi_conso2.selectionfields.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.sarah.client.start.TestSession;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.group.FinancialAreaSelectionFieldConfig.ConsolidationAreaSelectionFieldType;

/**
 * Neu › Referenz auf Konsolidierungskreis chooses from a field over several data models: it lists their roots, not the
 * fake root it hangs them under.
 */
class FinancialAreaSelectionFieldTest {

	@Test
	void aFieldOverSeveralDataModelsListsTheirRootsWithoutItsOwn(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			List<String> rows = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				FinancialAreaSelectionField field = FinancialAreaSelectionField.createForMultipleDataModelRoots();
				field.init(FinancialAreaSelectionFieldConfig.createForAccountingAndConsolidationAreas(ConsolidationAreaSelectionFieldType.CONSOLIDATION_AREA));
				DefaultTreeSelectionFieldModel model = field.getTreeSelectionFieldModel();
				model.activate();
				for (int i = 0; i < model.getSize(); i++) {
					rows.add(model.getElementAt(i).getTreePath().getPathCount() + " " + model.getElementAt(i).getTreePath().getLastPathComponent());
				}
			});
			assertTrue(rows.size() >= 2, rows.toString());
			assertEquals(2L, rows.stream().filter(row -> row.startsWith("2 ")).count(), rows.toString());
			assertTrue(rows.stream().noneMatch(row -> row.startsWith("1 ")), rows.toString());
		}
	}
}
