/*
 * Opens a dependent planning form block in Bearbeiten and opens its Eigenschaften dialog three
 * times. Each time, a one-shot Swing Timer answers the dialog: it records the digits field's text,
 * sets the field to 0, and presses Abbrechen, then OK, then Abbrechen. The recorded texts show
 * what the block held each time the dialog opened. The test is skipped on a headless JVM.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.ui_x.XWindow;
import ln.ui_x.dialog.XOKCancelDialog;

/**
 * A dependent form block's Eigenschaften in Bearbeiten (a display is needed to show its dialog, so the class runs in a
 * JVM of its own): Prozentwerte' Nachkommastellen 2 → 0 and Abbrechen leaves the block as it was, so the dialog shows 2
 * again; OK applies the 0.
 */
class DependentFormPropertiesTest {

	@Test
	void abbrechenInTheBlocksPropertiesLeavesItsDigits(@TempDir Path data) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode area = JournalEntryPanelsTest.area(model);
			PlanningFormTest.dependentForm(model, area);
			DetailPanel panel = PlanningFormTest.open(area, TestServer.find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Plan 2027", TimeLevelTreeDataNode.class),
					"Provision abh.");
			assertTrue(panel.getPanelStateController().enterEditMode());
			List<String> shown = new ArrayList<>();
			// Traced: cancel leaves 2, so the second dialog shows 2 again. OK then applies 0, so
			// the third dialog shows 0, giving "2", "2", "0".
			for (boolean ok : new boolean[] { false, true, false }) {
				// The timer is started before the click that opens the dialog. Its event,
				// dispatched on the event thread while the dialog is open, is what fills in and
				// closes it.
				Timer answer = new Timer(500, event -> {
					for (Window window : Window.getWindows()) {
						// Only showing JDialogs whose root pane carries an XOKCancelDialog under
						// the XWindow client property are answered.
						Object dialog = window instanceof JDialog && window.isShowing() ? ((JDialog) window).getRootPane().getClientProperty(XWindow.class) : null;
						if (dialog instanceof XOKCancelDialog) {
							// The first visible number field in the dialog is taken as the digits
							// field. get() throws if there is none.
							FormattedNumberField digits = JournalEntryPanelsTest.components(window, FormattedNumberField.class).stream()
									.filter(Component::isVisible).findFirst().get();
							shown.add(digits.getText());
							digits.setFormattedNumber(new FormattedNumber(0L, 0, true));
							(ok ? ((XOKCancelDialog) dialog).getOkButton() : ((XOKCancelDialog) dialog).getCancelButton()).doClick();
						}
					}
				});
				// Without this, the timer would fire every 500 ms and answer later dialogs as
				// well.
				answer.setRepeats(false);
				answer.start();
				// a cell of the block's Basis row chosen, then its Eigenschaften
				SwingUtilities.invokeAndWait(() -> GeneralLedgerSectionTest.table(panel).changeSelection(5, 2, false, false));
				// The button is found by its tooltip and must be enabled, which it only is once a
				// block cell is selected in edit mode.
				SwingUtilities.invokeAndWait(() -> {
					JournalEntryPanelsTest.components(panel, AbstractButton.class).stream()
							.filter(button -> "Eigenschaften".equals(button.getToolTipText()) && button.isEnabled()).findFirst().get().doClick();
				});
			}
			assertEquals(List.of("2", "2", "0"), shown);
		}
	}
}
