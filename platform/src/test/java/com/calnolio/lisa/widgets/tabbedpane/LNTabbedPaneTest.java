package com.calnolio.lisa.widgets.tabbedpane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

class LNTabbedPaneTest {

	@Test
	void aTabWhoseTitleAndSymbolChangeStaysInThePaneAndShowsThem() {
		System.setProperty("java.awt.headless", "true");
		// as Konfigurieren of an Excel report: each key typed in the Beschreibung editor sets its tab's title and symbol
		DefaultLNTabbedPaneModel model = new DefaultLNTabbedPaneModel();
		LNTabbedPane pane = new LNTabbedPane(model);
		model.addTab(new JTextField(), Text.safeValueOf("Platzhalter"));
		JTextField editor = new JTextField();
		model.addTab(editor, Text.safeValueOf("Beschreibung"));
		int[] moves = {0};
		editor.addHierarchyListener(event -> moves[0]++);

		model.setPropertiesAt(1, Text.safeValueOf("Beschreibung (1)"), Symbol.IMAGE_TIP_16, Text.safeValueOf("Notiz"));

		// taken out of the window, the editor would lose the focus
		assertEquals(0, moves[0]);
		JTabbedPane tabs = (JTabbedPane) pane.getComponent(0);
		assertEquals("Beschreibung (1)", tabs.getTitleAt(1));
		assertNotNull(tabs.getIconAt(1));
		assertEquals("Notiz", tabs.getToolTipTextAt(1));
	}
}
