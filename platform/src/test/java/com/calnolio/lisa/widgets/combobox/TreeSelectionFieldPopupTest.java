package com.calnolio.lisa.widgets.combobox;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

import org.junit.jupiter.api.Test;

class TreeSelectionFieldPopupTest {

	/**
	 * The popup opened as BasicComboPopup.show opens it: the field told first, the list then held to the field's width, the
	 * popup's own listeners told, the popup laid out at its size.
	 */
	@Test
	void theListOfAFieldNarrowerThanItsPopupIsAsWideAsThePopup() {
		System.setProperty("java.awt.headless", "true");
		TreeSelectionField field = new TreeSelectionField();
		field.setSize(90, 20);
		BasicComboPopup popup = (BasicComboPopup) field.getUI().getAccessibleChild(field, 0);
		field.firePopupMenuWillBecomeVisible();
		Component list = popup.getComponent(0);
		list.setMaximumSize(new Dimension(90, 100));
		list.setPreferredSize(new Dimension(90, 100));
		for (PopupMenuListener listener : popup.getPopupMenuListeners()) {
			listener.popupMenuWillBecomeVisible(new PopupMenuEvent(popup));
		}
		popup.setSize(popup.getPreferredSize());
		popup.doLayout();
		assertTrue(list.getWidth() >= 250 - popup.getInsets().left - popup.getInsets().right, list.getWidth() + " px");
	}
}
