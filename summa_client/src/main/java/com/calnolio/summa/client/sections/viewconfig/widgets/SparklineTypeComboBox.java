/*
 * Provides a combo box offering the BAR and LINE sparkline types, in that order. The constructor
 * replaces the given model's items with these two, and a renderer shows a localized label for each
 * one and blank text for anything else.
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

public class SparklineTypeComboBox extends LNComboBox {

	public SparklineTypeComboBox(DefaultLNComboBoxModel model) {
		super(model);

		List<SparklineConfig.SparklineType> itemList = new ArrayList<>();
		itemList.add(SparklineConfig.SparklineType.BAR);
		itemList.add(SparklineConfig.SparklineType.LINE);

		// Replaces the model's item list; the order built above is the order shown.
		model.setItemList(itemList);
		// The renderer field is already set here, because instance initializers run right after
		// super(model).
		setRenderer(renderer);
	}

	private ListCellRenderer renderer = new DefaultListCellRenderer() {

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
			// The superclass call applies selection colors and focus, and only the text is
			// overwritten afterwards.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			if (value == SparklineConfig.SparklineType.BAR) {
				setText(DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Balken")));
			} else if (value == SparklineConfig.SparklineType.LINE) {
				setText(DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Linie")));
			} else {
				// Any other value, including null for an empty selection, shows blank text.
				setText("");
			}
			return this;
		}
	};
}
