/*
 * Layout tests of the new-element dialog's main panel with an info panel placed east. The Name
 * field must stay at the top beside the info panel when that panel is handed on before other rows
 * are added. It must also keep its preferred width when the panel is sized narrower than it
 * prefers. Each test builds the content with a UIContext proxy that answers null to every call,
 * sizes the main panel, then lays it out top-down without a window.
 */
package com.calnolio.sarah.client.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.lang.reflect.Proxy;

import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.layout.FormAlignment;

import ln.base_data.i18n.UIText;

class NewElementDialogContentLayoutTest {

	@Test
	void aNameFieldStaysLevelWithItsLabelBesideAnInfoPanelHandedOnBeforeTheOtherRows() {
		System.setProperty("java.awt.headless", "true");
		// as a Buchung's dialog from the Belege section: the info table handed on while only the Name row exists, the
		// Zeitraum row added after it
		UIContext context = (UIContext) Proxy.newProxyInstance(UIContext.class.getClassLoader(), new Class<?>[] { UIContext.class },
				(proxy, method, args) -> null);
		// An anonymous subclass with no overrides, enough to create the content.
		AbstractNewElementDialogContent content = new AbstractNewElementDialogContent(context, UIText.DE("Buchung"), null, null) {
		};
		JPanel info = new JPanel();
		info.setPreferredSize(new Dimension(300, 150));
		// Handed on while only the Name row exists; the Zeitraum row follows. This is the order
		// under test.
		content.setComponentForEastPanel(info, FormAlignment.HORIZONTAL_FILL);
		JPanel period = new JPanel();
		period.setPreferredSize(new Dimension(200, 25));
		content.addLabelWithComponentRow(UIText.DE("Zeitraum:"), period, FormAlignment.WEST, false);

		Container panel = content.getMainPanel();
		// Sized to its preferred size, as a packed dialog would size it.
		panel.setSize(panel.getPreferredSize());
		layOut(panel);

		Component name = panel.getComponent(1);
		// Checks the class first, so a change of component order fails plainly here.
		assertEquals(JTextField.class, name.getClass());
		// The field's top may lie at most 3 px from the panel's top inset.
		assertEquals(panel.getInsets().top, name.getY(), 3);
	}

	/**
	 * Kontokorrentverzinsung sizes its panel 600 px wide, with its 449 px info table beside Name; the dialog,
	 * not narrower than the content's minimum, shows Name at its width.
	 */
	@Test
	void aNameFieldKeepsItsWidthBesideAnInfoPanelInAPanelSizedNarrower() {
		System.setProperty("java.awt.headless", "true");
		UIContext context = (UIContext) Proxy.newProxyInstance(UIContext.class.getClassLoader(), new Class<?>[] { UIContext.class },
				(proxy, method, args) -> null);
		AbstractNewElementDialogContent content = new AbstractNewElementDialogContent(context, UIText.DE("Kontokorrentverzinsung"), null, null) {
		};
		JPanel info = new JPanel();
		info.setPreferredSize(new Dimension(449, 150));
		// With its minimum equal to its preferred size, the layout cannot squeeze the info panel
		// below 449 px.
		info.setMinimumSize(info.getPreferredSize());
		content.setComponentForEastPanel(info, FormAlignment.HORIZONTAL_FILL);
		Container panel = content.getMainPanel();
		panel.setPreferredSize(new Dimension(600, 220));
		// The larger of 600 and the panel's minimum width, as a dialog that won't go narrower than
		// its content's minimum.
		panel.setSize(Math.max(600, panel.getMinimumSize().width), 220);
		layOut(panel);

		Component name = panel.getComponent(1);
		// Exact width: the field must not give up any width to the info panel.
		assertEquals(name.getPreferredSize().width, name.getWidth());
	}

	/**
	 * Lays out the parent before its children, so each child already has its size when it lays out
	 * its own.
	 */
	private static void layOut(Container container) {
		container.doLayout();
		for (Component child : container.getComponents()) {
			if (child instanceof Container) {
				layOut((Container) child);
			}
		}
	}
}
