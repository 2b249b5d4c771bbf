package com.calnolio.lisa.widgets.periodrangechooser;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.widgets.table.LNCellEditor;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A table cell editor that chooses a period within a month range: a single month (from a combo
 * box of the range's months). The value is the chosen {@link Month}; a range value starts the edit
 * at its first month.
 */
public final class PeriodRangeChooserCellEditor implements LNCellEditor {

	/** Which months can be chosen. */
	public enum MonthSelectMode {
		/** Every month of the range. */
		ALL_MONTH,
		/** Only the last months of the quarters of the range. */
		QUARTER_END_MONTH,
		/** Only the last months of the years of the range. */
		YEAR_END_MONTH
	}

	private final JComboBox<Month> comboBox = new JComboBox<>();
	private boolean usable = true;

	private PeriodRangeChooserCellEditor(@NotNull MonthRange range, @NotNull MonthSelectMode mode) {
		DefaultComboBoxModel<Month> model = new DefaultComboBoxModel<>();
		for (Month month : range) {
			if (isSelectable(month, mode)) {
				model.addElement(month);
			}
		}
		comboBox.setModel(model);
		comboBox.addActionListener(e -> {
			if ("comboBoxChanged".equals(e.getActionCommand()) && comboBox.isPopupVisible()) {
				commitEditing();
			}
		});
	}

	private static boolean isSelectable(Month month, MonthSelectMode mode) {
		switch (mode) {
		case QUARTER_END_MONTH:
			return month.getMonthOfYear() % 3 == 0;
		case YEAR_END_MONTH:
			return month.getMonthOfYear() == 12;
		default:
			return true;
		}
	}

	/** An editor choosing a month of the range (the months the mode allows). */
	@NotNull
	public static PeriodRangeChooserCellEditor createForMonthSelection(@NotNull MonthRange range, @NotNull MonthSelectMode mode) {
		return new PeriodRangeChooserCellEditor(range, mode);
	}

	@Override
	public JComponent getEditorComponent(@Nullable Object initialContent) {
		Month month = initialContent instanceof Month ? (Month) initialContent
				: initialContent instanceof MonthRange ? ((MonthRange) initialContent).getFirstMonth() : null;
		comboBox.setSelectedIndex(-1);
		comboBox.setSelectedItem(month);
		return comboBox;
	}

	@Nullable
	@Override
	public Object getCellEditorValue() {
		return comboBox.getSelectedItem();
	}

	@Override
	public void setUsable(boolean usable) {
		this.usable = usable;
		comboBox.setEnabled(usable);
	}

	@Override
	public boolean isUsable() {
		return usable;
	}
}
