/*
 * Provides a combo box offering how a sparkline and its value are arranged: sparkline before
 * value, value before sparkline, or sparkline only. The constructor fills the given model with
 * these three options in that order and installs a renderer that shows a localized label for each
 * one.
 */
package com.calnolio.summa.client.sections.viewconfig.widgets;

import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.LNComboBox;
import com.calnolio.summa.shared.container.financialviewconfig.SparklineConfig;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

public class SparklineValueOrderComboBox extends LNComboBox {
	public SparklineValueOrderComboBox(DefaultLNComboBoxModel model) {
		super(model);

		List<SparklineConfig.SparklineValueOrder> itemList = new ArrayList<>();
		itemList.add(SparklineConfig.SparklineValueOrder.SPARKLINE_VALUE);
		itemList.add(SparklineConfig.SparklineValueOrder.VALUE_SPARKLINE);
		itemList.add(SparklineConfig.SparklineValueOrder.SPARKLINE_BLANK);

		// Replaces the model's item list, so the model shows exactly these three options in this
		// order.
		model.setItemList(itemList);
		// The renderer field is already set here, because instance initializers run right after
		// super(model).
		setRenderer(renderer);
	}

	private ListCellRenderer renderer = new DefaultListCellRenderer() {

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
			// The superclass call handles selection colors and focus; only the text is replaced
			// below.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			// Enum constants are compared by identity, so each branch matches exactly one option.
			if (value == SparklineConfig.SparklineValueOrder.SPARKLINE_VALUE) {
				setText(DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Sparkline + Wert")));
			} else if (value == SparklineConfig.SparklineValueOrder.VALUE_SPARKLINE) {
				setText(DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Wert + Sparkline")));
			} else if (value == SparklineConfig.SparklineValueOrder.SPARKLINE_BLANK) {
				setText(DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("nur Sparkline")));
			} else {
				// Any other value, including null when nothing is selected, shows blank text.
				setText("");
			}
			return this;
		}
	};
}
