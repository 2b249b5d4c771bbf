/*
 * Exposes a PeriodFormViewContext's period state to a period range chooser and carries the
 * chooser's choices back to the context. It caches the maximum range, selected month range and
 * periodicity, and refreshes all three only when the context fires a "period" change. It then
 * re-fires that change as a single periodRangeChooserModelStateChanged event carrying old and new
 * state. setPeriodRangeChooserState calls setPeriod on the context and leaves the cache alone.
 * getRanges splits the maximum range into actual and plan segments labelled with time level names.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.useractions;

import com.calnolio.lisa.beans.AbstractPropertyChangeModel;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.widgets.periodrangechooser.DefaultRange;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModelState;
import com.calnolio.lisa.widgets.periodrangechooser.Range;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link PeriodRangeChooserModel} implementation backed by a {@link PeriodFormViewContext}.
 */
public class PeriodFormPeriodChooserModel extends AbstractPropertyChangeModel
		implements PeriodRangeChooserModel, PropertyChangeListener {

	private PeriodFormViewContext viewContext;

	/**
	 * Snapshots read by the getters; they change only in the constructor and in propertyChange.
	 */
	private MonthRange maxMonthRange;
	private MonthRange selectedMonthRange;
	private Periodicity periodicity;

	/**
	 * Creates a new <code>PeriodFormPeriodChooserModel</code> instance.
	 *
	 * @param viewContext The view context to be observed
	 */
	public PeriodFormPeriodChooserModel(PeriodFormViewContext viewContext) {
		this.viewContext = viewContext;
		// The listener is registered before the first snapshot is taken.
		this.viewContext.getPropertyChangeFacade().addPropertyChangeListener("period", this);

		maxMonthRange = viewContext.getMaximumPeriod();
		selectedMonthRange = viewContext.getSelectedMonthRange();
		periodicity = viewContext.getPeriodicity();
	}

	//interface PeriodRangeChooserModel
	@Override
	public void setPeriodRangeChooserState(PeriodRangeChooserModelState state) {
		// These locals shadow the fields, which stay untouched until a period change event
		// arrives.
		MonthRange selectedMonthRange = state.getSelectedMonthRange();
		Periodicity periodicity = state.getPeriodicity();

		viewContext.setPeriod(selectedMonthRange, periodicity, true);
	}

	@Override
	public MonthRange getMaxMonthRange() {
		return maxMonthRange;
	}

	@Override
	public MonthRange getSelectedMonthRange() {
		return selectedMonthRange;
	}

	@Override
	public Periodicity getPeriodicity() {
		return periodicity;
	}

	public Range[] getRanges() {
		Range[] ranges;
		// The period type of the maximum range picks the segments: actual only, plan only, or
		// both. For both, getActualAndPlanningPart yields index 0 labelled with the actual time
		// level and index 1 labelled with the plan time level. Any other type throws
		// IllegalStateException.
		byte actualType = viewContext.getPeriodType(getMaxMonthRange());
		switch (actualType) {
		case PeriodFormViewContext.PERIOD_TYPE_ACTUAL:
			ranges = new Range[] { new DefaultRange(getMaxMonthRange(), toNameData(
					viewContext.getActualTimeLevel())) };
			break;
		case PeriodFormViewContext.PERIOD_TYPE_PLAN:
			ranges = new Range[] { new DefaultRange(getMaxMonthRange(), toNameData(
					viewContext.getTimeLevel())) };
			break;
		case PeriodFormViewContext.PERIOD_TYPE_BOTH:
			MonthRange[] parts = viewContext.getActualAndPlanningPart(getMaxMonthRange());
			ranges = new Range[] {
				new DefaultRange(parts[0], toNameData(viewContext.getActualTimeLevel())),
				new DefaultRange(parts[1], toNameData(viewContext.getTimeLevel()))
			};
			break;
		default:
			throw new IllegalStateException("Periodtype unknown: " + actualType);
		}
		return ranges;
	}

	public void activate() {
		// nothing to do
	}

	public void deactivate() {
		// nothing to do
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// The old state is captured before the caches are refreshed, so listeners receive both the
		// before and after values.
		PeriodRangeChooserModelState oldstate = new PeriodRangeChooserModelState(
				getMaxMonthRange(),
				getSelectedMonthRange(),
				getPeriodicity());

		maxMonthRange = viewContext.getMaximumPeriod();
		selectedMonthRange = viewContext.getSelectedMonthRange();
		periodicity = viewContext.getPeriodicity();

		PeriodRangeChooserModelState newstate = new PeriodRangeChooserModelState(
				getMaxMonthRange(),
				getSelectedMonthRange(),
				getPeriodicity());

		firePropertyChange("periodRangeChooserModelStateChanged", oldstate, newstate);
	}

	@NotNull
	private static NameData toNameData(@Nullable TimeLevelTreeDataNode node) {
		return node == null
				? (NameData) Name.NIL
				: node.getNameData();
	}
}
