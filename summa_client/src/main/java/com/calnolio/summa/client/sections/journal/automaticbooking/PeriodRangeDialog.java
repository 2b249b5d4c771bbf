/*
 * Asks the user which month range a new configuration should cover, offering months within an
 * allowed range. showDialog builds and shows the dialog, then packs the cancel flag and the chosen
 * range, under the key monthRange, into a result map; the range is filled in even when the dialog
 * was cancelled. Inside the dialog, months are wrapped as BoundaryMonth so that the first and last
 * allowed months show a text instead of a date, and the bounded model rewraps every selection the
 * same way. getMonthRange unwraps them again into ordinary months.
 */
package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.HelpIDHolder;
import com.calnolio.lisa.help.HelpManager;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.PeriodRangeComboBox;
import com.calnolio.lisa.widgets.periodrange.DefaultPeriodRangeComboBoxModel;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DataFormatContext;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PeriodRangeDialog implements HelpIDHolder {

	private final DefaultPeriodRangeComboBoxModel periodModel;
	private final PeriodRangeComboBox periodComboBox;

	private final FormPanel formPanel = new FormPanel(true);

	private final UIContext uiContext;

	public static ResultMap<String> showDialog(UIContext uiContext, MonthRange allowedRange,
			MonthRange initiallySelectedRange) {
		final PeriodRangeDialog dialog = new PeriodRangeDialog(uiContext, allowedRange, initiallySelectedRange);
		XOKCancelDialog xDialog = DialogBuilder.forOKCancel(uiContext).owner(uiContext).content(dialog.formPanel)
				.title(UIText.DE("Neuer Zeitraum")).create();
		xDialog.show();

		ResultMap<String> result = new ResultMap<String>(xDialog.isCanceled());
		result.set("monthRange", dialog.getMonthRange());
		return result;
	}

	private PeriodRangeDialog(UIContext uiContext, final MonthRange allowedRange,
			final MonthRange initiallySelectedRange) {
		this.uiContext = uiContext;
		// The model and combo box must exist before buildLayout, which adds the combo box to the
		// form.
		this.periodModel = new BoundedPeriodRangeModel(allowedRange);
		this.periodComboBox = new PeriodRangeComboBox(periodModel);

		buildLayout();

		{
			// The maximum range is set before the selection, and both ends of each range are
			// wrapped so that they show the boundary text when they match the allowed range.
			MonthRange maxRange = PeriodFactory.createMonthRange(
					new BoundaryMonth(allowedRange.getFirstMonth(), allowedRange),
					new BoundaryMonth(allowedRange.getLastMonth(), allowedRange));
			MonthRange sr = PeriodFactory.createMonthRange(
					new BoundaryMonth(initiallySelectedRange.getFirstMonth(), allowedRange),
					new BoundaryMonth(initiallySelectedRange.getLastMonth(), allowedRange));
			periodModel.setMaxPeriodRange(maxRange);
			periodModel.setSelectedPeriodRange(sr);
		}
	}

	public MonthRange getMonthRange() {
		Month sourceFirst = periodModel.getSelectedPeriodRange().getFirstMonth();
		Month sourceLast = periodModel.getSelectedPeriodRange().getLastMonth();
		// Builds fresh Month objects from year and month, so callers get ordinary months without
		// the boundary display of BoundaryMonth.
		return PeriodFactory.createMonthRange(Month.create(sourceFirst.getYear(), sourceFirst.getMonthOfYear()),
				Month.create(sourceLast.getYear(), sourceLast.getMonthOfYear()));

	}

	@Nullable
	public HelpID getHelpID() {
		return HelpID.create("NewPartDialog");
	}

	private void buildLayout() {
		formPanel.add(0, 0, 2, 1, new LNLabel(UIText.DE("Für welchen Zeitraum soll die neue Konfiguration gelten?")));
		HelpManager.addNewElementHelpButton(this, uiContext, formPanel.getFormLayout(), formPanel, 2, 0);
		formPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Zeitraum:")));
		formPanel.add(1, 1, 2, 1, periodComboBox);

		formPanel.setColToCrunchIfNecessary(1, 0);
	}

	private static class BoundaryMonth extends Month {

		/**
		 * The allowed range this month compares itself with when choosing its display text.
		 */
		private final MonthRange range;

		private BoundaryMonth(Month month, MonthRange allowedRange) {
			super(month.getYear(), month.getMonthOfYear());
			this.range = allowedRange;
		}

		@Override
		@NotNull
		public Data toData(@NotNull DataFormatContext dataFormatContext) {
			// Only a month equal to the first or last allowed month gets a boundary text; every
			// other month uses the normal month display.
			if (this.equals(range.getFirstMonth())) {
				return UIText.DE("Beginn der Datenebene");
			} else if (this.equals(range.getLastMonth())) {
				return UIText.DE("Ende der Datenebene");
			} else {
				return super.toData(dataFormatContext);
			}
		}

		@Override
		public BoundaryMonth createPeriod(int direction) {
			// Stepping to a neighbouring month keeps the wrapper and its range, so a month reached
			// this way still shows the boundary text at the ends.
			return new BoundaryMonth(super.createPeriod(direction), range);
		}

	}

	private static class BoundedPeriodRangeModel extends DefaultPeriodRangeComboBoxModel {

		private final MonthRange bounds;

		private BoundedPeriodRangeModel(MonthRange bounds) {
			this.bounds = bounds;
		}

		@Override
		public void setSelectedPeriodRange(Period period) {
			Month sourceFirst = period.getFirstMonth();
			Month sourceLast = period.getLastMonth();
			// Whatever period is selected is stored with both of its ends rewrapped against these
			// bounds.
			super.setSelectedPeriodRange(
					PeriodFactory.createMonthRange(new BoundaryMonth(sourceFirst, bounds), new BoundaryMonth(sourceLast, bounds)));
		}
	}

}
