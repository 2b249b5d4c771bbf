package com.calnolio.lisa.widgets;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.widgets.periodrange.DefaultPeriodRangeComboBoxModel;
import com.calnolio.lisa.widgets.periodrange.PeriodRangeComboBoxModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Chooses a range of months: one combo box for the first and one for the last month. The months offered come from the
 * maximum range of the model(s); the first and the last month may have models of their own. Choosing a first month
 * after the last (or a last before the first) moves the other along.
 */
public class PeriodRangeComboBox extends JPanel implements Usable {

	private final JComboBox<Month> firstComboBox = new JComboBox<>();
	private final JComboBox<Month> lastComboBox = new JComboBox<>();
	private PeriodRangeComboBoxModel firstModel;
	private PeriodRangeComboBoxModel lastModel;
	private boolean updating;
	private boolean usable = true;
	private final PropertyChangeListener modelListener = e -> readFromModels();

	public PeriodRangeComboBox() {
		this(new DefaultPeriodRangeComboBoxModel());
	}

	public PeriodRangeComboBox(@NotNull PeriodRangeComboBoxModel model) {
		super(new FlowLayout(FlowLayout.LEFT, 4, 0));
		setOpaque(false);
		DefaultListCellRenderer renderer = new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Object text = value instanceof Month
						? DisplayDataFormatContextManager.toDisplayString(
								((Month) value).toData(DisplayDataFormatContextManager.getDisplayDataFormatContext()))
						: value;
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		};
		firstComboBox.setRenderer(renderer);
		lastComboBox.setRenderer(renderer);
		add(firstComboBox);
		add(new JLabel("bis"));
		add(lastComboBox);
		firstComboBox.addActionListener(e -> comboBoxChanged(true));
		lastComboBox.addActionListener(e -> comboBoxChanged(false));
		setPeriodRangeComboBoxModel(model);
	}

	/** One model for the first and the last month. */
	public void setPeriodRangeComboBoxModel(@NotNull PeriodRangeComboBoxModel model) {
		setModels(model, model);
	}

	/** The model the first month is offered from and written to. */
	public void setFirstMonthPeriodRangeComboBoxModel(@NotNull PeriodRangeComboBoxModel model) {
		setModels(model, lastModel);
	}

	/** The model the last month is offered from and written to. */
	public void setLastMonthPeriodRangeComboBoxModel(@NotNull PeriodRangeComboBoxModel model) {
		setModels(firstModel, model);
	}

	@NotNull
	public PeriodRangeComboBoxModel getFirstMonthPeriodRangeComboBoxModel() {
		return firstModel;
	}

	@NotNull
	public PeriodRangeComboBoxModel getLastMonthPeriodRangeComboBoxModel() {
		return lastModel;
	}

	private void setModels(@NotNull PeriodRangeComboBoxModel first, @NotNull PeriodRangeComboBoxModel last) {
		if (firstModel != null) {
			firstModel.getPropertyChangeFacade().removePropertyChangeListener(modelListener);
		}
		if (lastModel != null && lastModel != firstModel) {
			lastModel.getPropertyChangeFacade().removePropertyChangeListener(modelListener);
		}
		firstModel = first;
		lastModel = last;
		firstModel.getPropertyChangeFacade().addPropertyChangeListener(modelListener);
		if (lastModel != firstModel) {
			lastModel.getPropertyChangeFacade().addPropertyChangeListener(modelListener);
		}
		readFromModels();
	}

	/** The range chosen: from the first to the last month selected; null when either is missing. */
	@Nullable
	public Period getSelectedPeriodRange() {
		Month first = (Month) firstComboBox.getSelectedItem();
		Month last = (Month) lastComboBox.getSelectedItem();
		return first == null || last == null ? null : PeriodFactory.createMonthRange(first, last);
	}

	/** The smallest size of each of the two combo boxes. */
	public void setComboBoxMinimumSize(@NotNull Dimension size) {
		firstComboBox.setMinimumSize(size);
		lastComboBox.setMinimumSize(size);
		for (JComboBox<Month> comboBox : List.of(firstComboBox, lastComboBox)) {
			Dimension preferred = comboBox.getPreferredSize();
			comboBox.setPreferredSize(new Dimension(Math.max(preferred.width, size.width), Math.max(preferred.height, size.height)));
		}
	}

	@Override
	public void setUsable(boolean usable) {
		this.usable = usable;
		firstComboBox.setEnabled(usable);
		lastComboBox.setEnabled(usable);
	}

	@Override
	public boolean isUsable() {
		return usable;
	}

	/** The months of a range, each made by stepping from the first (so subclasses of Month keep their kind). */
	@NotNull
	private static List<Month> monthsOf(@Nullable Period range) {
		List<Month> months = new ArrayList<>();
		if (range != null) {
			Month last = range.getLastMonth();
			for (Month month = range.getFirstMonth(); month.compareTo(last) <= 0; month = month.createPeriod(1)) {
				months.add(month);
			}
		}
		return months;
	}

	private void readFromModels() {
		updating = true;
		try {
			fill(firstComboBox, monthsOf(firstModel.getMaxPeriodRange()), firstSelected());
			fill(lastComboBox, monthsOf(lastModel.getMaxPeriodRange()), lastSelected());
		} finally {
			updating = false;
		}
	}

	@Nullable
	private Month firstSelected() {
		Period selected = firstModel.getSelectedPeriodRange();
		return selected == null ? null : selected.getFirstMonth();
	}

	@Nullable
	private Month lastSelected() {
		Period selected = lastModel.getSelectedPeriodRange();
		return selected == null ? null : selected.getLastMonth();
	}

	/** Fills the combo box and selects the entry equal to the month (or the month itself when none is). */
	private static void fill(@NotNull JComboBox<Month> comboBox, @NotNull List<Month> months, @Nullable Month selected) {
		DefaultComboBoxModel<Month> model = new DefaultComboBoxModel<>(months.toArray(new Month[0]));
		Month toSelect = selected;
		for (Month month : months) {
			if (month.equals(selected)) {
				toSelect = month;
				break;
			}
		}
		if (toSelect != null && model.getIndexOf(toSelect) < 0) {
			model.addElement(toSelect);
		}
		model.setSelectedItem(toSelect);
		comboBox.setModel(model);
	}

	private void comboBoxChanged(boolean firstChanged) {
		if (updating) {
			return;
		}
		Month first = (Month) firstComboBox.getSelectedItem();
		Month last = (Month) lastComboBox.getSelectedItem();
		if (first == null || last == null) {
			return;
		}
		if (first.compareTo(last) > 0) {
			if (firstChanged) {
				last = first;
			} else {
				first = last;
			}
		}
		MonthRange range = PeriodFactory.createMonthRange(first, last);
		firstModel.setSelectedPeriodRange(range);
		if (lastModel != firstModel) {
			lastModel.setSelectedPeriodRange(range);
		}
		// shows the models' selection: the new range, or the former one when a listener refused it
		readFromModels();
	}
}
