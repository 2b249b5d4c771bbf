/*
 * Three tests, each in its own TestSession on a temporary directory, drive the sales tax dialog,
 * data model and detail panel through the servlets and Swing. The first opens the dialog with no
 * accounting area and collects the titles of the dialogs it raises. The other two create an
 * accounting area and register its SalesTaxKey with the sales tax model before calling
 * createSalesTax. They then wait until the model lists the new entry. The last one edits that
 * configuration's panel and reads back what the server kept after each Speichern.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.panelwidgets.PanelRelativeDateField;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.ListMapDataModel;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.misc.SectionGenerators;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;
import com.calnolio.summa.client.widgets.SalesTaxDialogCreator;
import com.calnolio.summa.client.widgets.SalesTaxHyperLink;
import com.calnolio.summa.shared.communication.datamodel.SalesTaxDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.SalesTaxServlet;
import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;
import com.calnolio.summa.shared.notification.SalesTaxKey;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * Umsatz-/Vorsteuerkonfiguration on an accounting area made behind its licence check: Neu's configuration, made as
 * SalesTaxCreateAction makes it, is listed at once in the sales tax model the open dialog's tree reads; its Zahlung an das
 * Finanzamt emptied goes back to its month, which Speichern keeps, as it keeps a Basis chosen in Bearbeiten.
 */
class SalesTaxListTest {

	/** Read before any test's TestSession switches the JVM to headless (AWT keeps the first answer). */
	private static final boolean HEADLESS = GraphicsEnvironment.isHeadless();

	/**
	 * Passes only if the error dialog is the single dialog that appears when the link is clicked
	 * without an accounting area.
	 */
	@Test
	void theLinkWithoutAnAccountingAreaShowsItsErrorAlone(@TempDir Path data) throws Exception {
		// HEADLESS is read once at class load, so this check still reflects the JVM's state before
		// any session switched it to headless.
		assumeFalse(HEADLESS, "the error box needs a display");
		try (TestSession session = TestSession.start(data)) {
			// The controller gets a no-op callback for stored settings and is installed globally,
			// so the dialog creator finds it through its UI context.
			UIController ui = new UIController(new ClarkUserViewConfig(), stored -> { });
			UIController.install(ui);
			// A container with a fresh SectionManager supplies the UI context that the dialog
			// creator receives.
			ui.setCurrentUIContainer(new ExtrasMenuClientTest.Container(new SectionManager()));
			List<String> shown = new ArrayList<>();
			// A Swing Timer runs on the event thread, and a modal dialog keeps dispatching events
			// there. So every 200 ms this records each visible JDialog's title and disposes it,
			// which lets showDialog and the invokeAndWait around it return.
			Timer closer = new Timer(200, e -> {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isVisible()) {
						shown.add(((JDialog) window).getTitle());
						// Because each dialog is disposed once it has been recorded, it is counted
						// once and not again on the next tick.
						window.dispose();
					}
				}
			});
			closer.start();
			// as the link's click: no area to configure, so its error box and nothing after it
			SwingUtilities.invokeAndWait(() -> new SalesTaxDialogCreator(new SalesTaxHyperLink(), ui.getCurrentUIContainer().getUIContext(),
					new ClarkAppFrameViewConfigImpl()).showDialog());
			// The timer is stopped so it cannot dispose dialogs that later tests open.
			closer.stop();
			// An exact list of one title fails if a second dialog opens after the error box, or if
			// none opens at all.
			assertEquals(List.of("Fehler beim Laden des Arbeitsbereichs"), shown);
		}
	}

	/**
	 * Checks that a configuration made through the servlet shows up in the client's sales tax
	 * model without the model being reloaded.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void aNewConfigurationIsListedAtOnce(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			// The key pairs the new area with 1201L. The model is asked for entries under exactly
			// this key.
			SalesTaxKey key = new SalesTaxKey(area, 1201L);
			// The key is registered for reading before createSalesTax is called, so the model is
			// already watching it when the new entry is made.
			ListMapDataModel<SalesTaxKey, Object> taxes = DataModelAccess.get(SalesTaxDataModelGenerator.class);
			((SalesTaxDataModelGenerator) DataModelAccess.getDataModelGenerator(SalesTaxDataModelGenerator.class)).executeReadingRegister(List.of(key));

			// The arguments are the name, false, the area and 1201L, the same 1201L that is in the
			// key.
			ServletAccess.get(SalesTaxServlet.class).createSalesTax(Name.valueOf("USt 19 %"), false, area, 1201L);
			// A one-element array lets the lambda below store its result, because a local variable
			// used in a lambda must be effectively final.
			String[] listed = new String[1];
			// Polls at most 50 times with 100 ms between tries, about five seconds, and stops at
			// the first non-empty list. The model is read on the event thread through
			// invokeAndWait.
			for (int i = 0; i < 50 && listed[0] == null; i++) {
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(() -> listed[0] = taxes.getList(key) == null || taxes.getList(key).isEmpty() ? null
						: String.valueOf(taxes.getList(key).get(0)));
			}
			// If the entry never arrived, listed[0] is still null and the assertion fails.
			// Otherwise the first entry's string form has to be the name it was created with.
			assertEquals("USt 19 %", listed[0]);
		}
	}

	/**
	 * Clearing the payment month falls back to a month, Speichern keeps that month, and a Basis
	 * chosen later is saved together with its own zero month.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void anEmptiedPaymentMonthGoesBackToItsValueAndSpeichernKeepsIt(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			SalesTaxKey key = new SalesTaxKey(area, 1201L);
			ListMapDataModel<SalesTaxKey, Object> taxes = DataModelAccess.get(SalesTaxDataModelGenerator.class);
			((SalesTaxDataModelGenerator) DataModelAccess.getDataModelGenerator(SalesTaxDataModelGenerator.class)).executeReadingRegister(List.of(key));
			ServletAccess.get(SalesTaxServlet.class).createSalesTax(Name.valueOf("USt 19 %"), false, area, 1201L);
			// Polls the model on the test thread, at most 50 times with 100 ms between tries. If
			// the list is still empty after that, get(0) below throws.
			for (int i = 0; i < 50 && (taxes.getList(key) == null || taxes.getList(key).isEmpty()); i++) {
				Thread.sleep(100);
			}
			// The first entry under the key is the configuration just created, and its object ID
			// addresses it in PanelDataServlet.
			long tax = ((TreeDataNode) taxes.getList(key).get(0)).getObjectID();
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			// The panel data is copied into a HashMap so it can be changed and sent back.
			Map<String, Object> values = new HashMap<>(panels.readPanelData(tax));
			// Sets a 19 % rate and the revenue account as both cash and sales tax account before
			// the panel is opened.
			values.putAll(Map.of("percentage", 0.19, "cashAccount", model.revenue(), "salesTaxAccount", model.revenue()));
			panels.updateByPanelData(tax, values);
			// Opens the Buchungsregeln section with the new configuration selected and takes its
			// detail panel.
			DetailPanel panel = FinancialAreaPanelsTest.open("Buchungsregeln", new SectionGenerators.SalesTaxSectionGenerator(), "USt 19 %").getDetailPanel();
			// enterEditMode has to return true, or the field changes below would not be edits of
			// the panel.
			assertTrue(panel.getPanelStateController().enterEditMode());
			// Zahlung an das Finanzamt emptied and left as with Tab: the server takes a month, not none
			PanelRelativeDateField month = JournalEntryPanelsTest.components(panel, PanelRelativeDateField.class).get(0);
			SwingUtilities.invokeAndWait(() -> {
				month.setText("");
				try {
					// commitEdit throws the checked ParseException, which a Runnable cannot
					// declare. So it is wrapped in IllegalStateException and fails the test from
					// the event thread.
					month.commitEdit();
				} catch (java.text.ParseException e) {
					throw new IllegalStateException(e);
				}
			});
			// After the commit, the emptied field shows "1" and not an empty text.
			assertEquals("1", month.getText());
			// FinancialAreaPanelsTest.commit returning true means Speichern succeeded.
			assertTrue(FinancialAreaPanelsTest.commit(panel));
			// read on the event thread, after the panel's reload that Speichern queued there
			SwingUtilities.invokeAndWait(() -> assertEquals("1", JournalEntryPanelsTest.components(panel, PanelRelativeDateField.class).get(0).getText()));
			// Basis Trimester chosen in Bearbeiten: Speichern keeps it with its own payment month, and the configuration stays readable
			SwingUtilities.invokeAndWait(() -> {
				// Entering edit mode and choosing the item both happen on the event thread, after
				// the reload that the first Speichern queued there.
				assertTrue(panel.getPanelStateController().enterEditMode());
				// The first ListSelectionField is taken as Basis and set to CALENDAR_TRIMESTER.
				JournalEntryPanelsTest.components(panel, ListSelectionField.class).get(0).setSelectedItem(BasePeriodMode.CALENDAR_TRIMESTER);
			});
			assertTrue(FinancialAreaPanelsTest.commit(panel));
			// Read straight from the server, so these checks do not depend on what the panel
			// shows.
			Map<String, Object> kept = panels.readPanelData(tax);
			assertEquals(BasePeriodMode.CALENDAR_TRIMESTER, kept.get("base"));
			// relativeDate must equal CALENDAR_TRIMESTER.createZeroValue(), the payment month that
			// goes with the new Basis.
			assertEquals(BasePeriodMode.CALENDAR_TRIMESTER.createZeroValue(), kept.get("relativeDate"));
		}
	}
}
