package com.calnolio.lisa.widgets.combobox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JTabbedPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.widgets.treetable.DefaultLNTreeTableModel;

import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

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

	/** Of a field with two trees the user picks the second one's tab, closes the popup and opens it again. */
	@Test
	void theTreeChosenStaysListedWhenThePopupIsOpenedAgain() {
		System.setProperty("java.awt.headless", "true");
		DefaultTreeSelectionFieldModel model = new DefaultTreeSelectionFieldModel();
		model.add("Konten", new DefaultLNTreeTableModel(new DefaultMutableTreeNode("Konten")), null, null, Text.valueOf("Konten"), Symbol.NIL);
		model.add("Partner", new DefaultLNTreeTableModel(new DefaultMutableTreeNode("Partner")), null, null, Text.valueOf("Partner"), Symbol.NIL);
		TreeSelectionField field = new TreeSelectionField(model);
		BasicComboPopup popup = (BasicComboPopup) field.getUI().getAccessibleChild(field, 0);
		field.firePopupMenuWillBecomeVisible();
		JTabbedPane tabs = null;
		for (Component c : popup.getComponents()) {
			tabs = c instanceof JTabbedPane ? (JTabbedPane) c : tabs;
		}
		tabs.setSelectedIndex(1);
		field.firePopupMenuWillBecomeInvisible();

		field.firePopupMenuWillBecomeVisible();

		assertEquals(1, model.getModelIndex());
		assertEquals(1, tabs.getSelectedIndex());
	}
}
