/*
 * Builds and shows an OK/Cancel dialog in which the user picks a new month range from a single
 * PeriodRangeComboBox. The static showDialog creates an instance. Its constructor first sets the
 * first-month and last-month models and then places the combo in the content panel. That panel
 * becomes the dialog content, and once show() returns, the combo's current selection is packed
 * together with the cancel flag into a Result.
 */
package com.calnolio.summa.client.sections.timelevel.dialogs;

import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.PeriodRangeComboBox;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.periodrange.DefaultPeriodRangeComboBoxModel;
import com.calnolio.summa.client.sections.timelevel.dpsections.PlanningTimeLevelDPSection;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XDialog;
import ln.ui_x.dialog.result.DialogResult;

/**
 * Utility class to create the dialog for choosing a new month range.
 */
public final class ChooseMonthRangeDialogCreator {

    /**
     * Result of showDialog: the cancel flag kept by DialogResult plus the range selected in the
     * combo. The range is filled in even when the dialog was cancelled, so callers have to check
     * the flag before using it.
     */
    public static final class Result extends DialogResult {
        private final MonthRange chosenMonthRange;

        private Result(boolean cancelled, MonthRange chosenMonthRange) {
            super(cancelled);
            this.chosenMonthRange = chosenMonthRange;
        }

        public MonthRange getChosenMonthRange() {
            return chosenMonthRange;
        }
    }

    private final LNPanel contentPanel = new LNPanel();

    private final PeriodRangeComboBox periodRangeComboBox = new PeriodRangeComboBox();

    /**
     * The range models are set before buildLayout puts the combo into the content panel, so the
     * combo already has its models when it is shown.
     */
    private ChooseMonthRangeDialogCreator(MonthRange currMonthRange, MonthRange minMonthRange, boolean isPlanning) {
        initRangeModels(currMonthRange, minMonthRange, isPlanning);

        buildLayout();
    }

    /**
     * In planning mode a single model, built from the maximum planning range, drives both the
     * first-month and the last-month choice. Both branches pass currMonthRange as the second
     * argument of each model.
     */
    private void initRangeModels(MonthRange currMonthRange, MonthRange minMonthRange, boolean isPlanning) {
        if (isPlanning) {
            DefaultPeriodRangeComboBoxModel plModel = new DefaultPeriodRangeComboBoxModel(
                    PlanningTimeLevelDPSection.getMaximumMonthRange(), currMonthRange);
            periodRangeComboBox.setFirstMonthPeriodRangeComboBoxModel(plModel);
            periodRangeComboBox.setLastMonthPeriodRangeComboBoxModel(plModel);
        }
        else {
            periodRangeComboBox
                    .setFirstMonthPeriodRangeComboBoxModel(new DefaultPeriodRangeComboBoxModel(
                            minMonthRange, currMonthRange));
            // The last-month model gets its own range: it starts at the first month of
            // minMonthRange and is joined with the last month of DimensionAccess.MAX_MONTHRANGE.
            // The first-month model keeps minMonthRange unchanged.
            periodRangeComboBox
                    .setLastMonthPeriodRangeComboBoxModel(new DefaultPeriodRangeComboBoxModel(
                            minMonthRange.getFirstMonth().join(
                                    DimensionAccess.MAX_MONTHRANGE.getLastMonth()), currMonthRange));
        }
    }

    private void buildLayout() {
        VerticalFormFlowLayout contentLayout = VerticalFormFlowLayout
                .createEmbeddedDefault(contentPanel);

        // The layout has one row, with the caption in column 0 and the combo in column 1, added to
        // the vertical layout as a fillable row.
        FormPanel rangePanel = new FormPanel(true);
        rangePanel.add(0, 0, LNLabel.createCaption(UIText.DE("Neuer Zeitraum:")));
        rangePanel.add(1, 0, periodRangeComboBox);
        contentLayout.addFillableRow(rangePanel);

    }

    /**
     * Show the dialog
     */
    public static Result showDialog(UIContainer owner, UIContext uiContext, MonthRange currMonthRange,
            MonthRange minMonthRange, boolean isPlanning) {
        ChooseMonthRangeDialogCreator creator = new ChooseMonthRangeDialogCreator(currMonthRange, minMonthRange, isPlanning);

        OKCancelDialogBuilder builder = DialogBuilder.forOKCancel(uiContext);
        builder.title(UIText.DE("Zeitraum ändern"));

        builder.content(creator.contentPanel).owner(owner);

        XDialog dialog = builder.create();
        dialog.show();

        // Both values are read only after show() returns, and the combo's selection is read
        // whatever the cancel state is.
        boolean isCancelled = dialog.isCanceled();
        MonthRange selectedMonthRange = creator.periodRangeComboBox.getSelectedPeriodRange()
                .toMonthRange();
        return new Result(isCancelled, selectedMonthRange);
    }

}
