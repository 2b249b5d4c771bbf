/*
 * Shows each IdentifiableView entry of the combo box with its localized name and an icon made from
 * its symbol by wrapping the default list renderer; other values keep the default look.
 */
package com.calnolio.sarah.client.view;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.combobox.LNComboBox;
import com.calnolio.lisa.widgets.combobox.LNComboBoxModel;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import ln.base_data.IconService;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * A combo box of tree data nodes (or other identifiable views) that shows each with its symbol
 * and localized name.
 */
public class LNTreeDataNodeComboBox<T> extends LNComboBox<T> {

	public LNTreeDataNodeComboBox(@NotNull LNComboBoxModel<T> model) {
		super(model);
		setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// The super call sets colours and font for the selected or focused state, sets the
				// text from the value and clears the icon, so a value that is no view shows no
				// icon left over from an earlier row.
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof IdentifiableView) {
					IdentifiableView view = (IdentifiableView) value;
					setText(DisplayDataFormatContextManager.toDisplayString(view.getNameData()));
					setIcon(IconService.get().createIcon(view.getSymbol()));
				}
				// The same renderer component is returned for every row, refilled on each call.
				return this;
			}
		});
	}
}
