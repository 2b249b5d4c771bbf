package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.summa.client.sections.excel.reporting.ConstraintDetailPanel;

/**
 * Weitere Optionen › Konfigurieren of an Excel report: the placeholder details of its dialog open on the model's
 * periodicities, the first of them (months) chosen, whose unit stands beside the period count.
 */
class ExcelReportConfigureTest {

	@Test
	void theConfigurationsPlaceholderDetailsOpenWithAPeriodicityChosen(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			List<String> labels = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				for (JLabel label : JournalEntryPanelsTest.components(new ConstraintDetailPanel(), JLabel.class)) {
					labels.add(label.getText());
				}
			});
			assertTrue(labels.contains("Monat"), labels.toString());
		}
	}
}
