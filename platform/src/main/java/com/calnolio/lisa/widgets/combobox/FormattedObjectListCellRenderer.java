package com.calnolio.lisa.widgets.combobox;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import ln.base_data.Data;
import ln.base_data.IconService;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

/**
 * Shows list items by their display text: data values as formatted for the user, items with a name by it, and the
 * symbol of items that have one.
 */
public class FormattedObjectListCellRenderer extends DefaultListCellRenderer {

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		String text;
		if (value instanceof Data) {
			text = DisplayDataFormatContextManager.toDisplayString((Data<?>) value);
		} else if (value instanceof com.calnolio.identifiable.shared.datamodel.IdentifiableView) {
			text = DisplayDataFormatContextManager.toDisplayString(((com.calnolio.identifiable.shared.datamodel.IdentifiableView) value).getNameData());
		} else {
			text = value == null ? " " : value.toString();
		}
		super.getListCellRendererComponent(list, text.isEmpty() ? " " : text, index, isSelected, cellHasFocus);
		Symbol symbol = value instanceof com.calnolio.lisa.widgets.treetable.FormatableNode
				? ((com.calnolio.lisa.widgets.treetable.FormatableNode) value).getSymbol() : null;
		setIcon(symbol == null || symbol.isNIL() ? null : IconService.get().createIcon(symbol));
		return this;
	}
}
