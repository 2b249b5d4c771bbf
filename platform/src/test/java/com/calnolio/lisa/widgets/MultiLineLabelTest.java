package com.calnolio.lisa.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import ln.base_data.i18n.UIText;

class MultiLineLabelTest {

	/**
	 * Wechselkurse on a plan level, Bearbeiten: the tab (scrolling sideways) builds its plan level's note, a label
	 * right of the rate table, and stays at the left; a caret following the text scrolled it to the note's end.
	 */
	@Test
	void aLabelMadeInAPanelThatScrollsSidewaysLeavesItAtTheLeft() throws Exception {
		System.setProperty("java.awt.headless", "true");
		JPanel tab = new JPanel(null);
		tab.setPreferredSize(new java.awt.Dimension(2000, 100));
		JScrollPane scrollPane = new JScrollPane(tab);
		scrollPane.setSize(500, 150);
		scrollPane.doLayout();
		scrollPane.getViewport().doLayout();
		SwingUtilities.invokeAndWait(() -> {
			MultiLineLabel note = new MultiLineLabel(UIText.DE("In Plan-Datenebenen werden Bewegungen immer auf Belegebene umgerechnet."));
			note.setBounds(1500, 0, 400, 40);
			tab.add(note);
		});
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(0, scrollPane.getViewport().getViewPosition().x);
	}
}
