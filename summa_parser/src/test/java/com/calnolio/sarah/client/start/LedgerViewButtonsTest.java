package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.client.sections.position.FinancialSection;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;


/**
 * The Hauptbuch's tool bar: its view buttons and its other group show within the bar, and a click on one switches the view.
 */
class LedgerViewButtonsTest {

	@Test
	void theViewButtonsShowOnTheBarAndSwitchTheView(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// 100,00 on 4711, booked behind the licence check in an area the unit references
			TestServer.BookingModel model = TestServer.BookingModel.create();
			long area = ValueCellPopupTest.bookedInTheUnitsArea(model, 10000);
			FinancialSection ledger = PositionPopupTest.open();
			SwingUtilities.invokeAndWait(() -> {
				ledger.setSize(1300, 900);
				LedgerPeriodicityTest.layOut(ledger);
			});
			// each button within the bar's bounds (the partner button hidden without its licence)
			Container bar = ledger.getToolBar();
			Map<String, AbstractButton> buttons = new LinkedHashMap<>();
			for (String name : List.of("Weitere Spalten in der Periodenansicht", "Einzelner Buchungskreis oder Kostenstelle",
					"Verkürzte Konsolidierungsübersicht", "Vollständige Konsolidierungsübersicht", "Bewertungsebenen in den Spalten",
					"Konfiguration der Ansicht", "Verkehrszahlen anzeigen", "Partner in den Spalten")) {
				AbstractButton button = button(bar, name);
				buttons.put(name, button);
				Rectangle bounds = SwingUtilities.convertRectangle(button.getParent(), button.getBounds(), bar);
				assertTrue(name.startsWith("Partner") ? !button.isVisible() : new Rectangle(bar.getSize()).contains(bounds), name + " at " + bounds);
			}
			// clicked as the user clicks: the view types of the buttons, and the single column's balance
			ClarkAppFrameViewConfig viewConfig = (ClarkAppFrameViewConfig) ledger.getExplorerContext().getAppFrameViewConfig();
			Map<String, Integer> viewTypes = Map.of("Einzelner Buchungskreis oder Kostenstelle", 4, "Verkürzte Konsolidierungsübersicht", 5,
					"Vollständige Konsolidierungsübersicht", 2, "Bewertungsebenen in den Spalten", 6, "Weitere Spalten in der Periodenansicht", 1);
			for (Map.Entry<String, Integer> viewType : viewTypes.entrySet()) {
				click(buttons.get(viewType.getKey()));
				assertEquals(viewType.getValue(), viewConfig.getViewType(), viewType.getKey());
			}
			click(buttons.get("Einzelner Buchungskreis oder Kostenstelle"));
			click(buttons.get("Verkehrszahlen anzeigen"));
			assertEquals(25, viewConfig.getLedgerGetType());
			assertEquals("Konzern", LedgerPeriodicityTest.header(ledger).get(1));
			assertEquals("100,00", LedgerPeriodicityTest.shown(ledger, "4711 Aufwand", 1));
		}
	}

	private static void click(AbstractButton button) throws Exception {
		SwingUtilities.invokeAndWait(button::doClick);
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** The bar's button that shows the text (its tooltip, as its symbol draws nothing). */
	private static AbstractButton button(Component component, String text) {
		if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
			return (AbstractButton) component;
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				AbstractButton button = button(child, text);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}
}
