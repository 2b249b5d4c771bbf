/*
 * Lets the user take either the whole period of a time level or a custom month range. Two grouped
 * radio buttons pick the mode. A PeriodRangeChooser, seeded with the time level's month range and
 * the initial range in monthly steps, is visible only in individual mode. getPeriod answers from
 * the mode: the time level's full month range fetched through DimensionAccess, or the chooser's
 * selected range.
 */
package com.calnolio.summa.client.sections.audittrail.configdialogtabs;

import com.calnolio.lisa.time.CalendarYearPeriodModel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.periodrangechooser.DefaultPeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserConfig;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModelState;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIText;

public class ChangePeriodTab extends FormPanel {

    /**
     * Fixed at construction; it both seeds the chooser and yields the full range in whole-level
     * mode.
     */
    private final TimeLevelTreeDataNode timeLevelNode;
    private PeriodRangeChooser periodChooser;
    private final LNRadioButton wholeLevelButton = new LNRadioButton(UIText.DE("gesamte Datenebene"));
    private final LNRadioButton individualButton = new LNRadioButton(UIText.DE("individuelle Auswahl"));


    public ChangePeriodTab(TimeLevelTreeDataNode timeLevelNode, boolean initialWholeTimeLevelPeriod, MonthRange initialRange) {
        super(UIText.DE("Zeitraum"), true);
        this.timeLevelNode = timeLevelNode;
        initSelection(initialWholeTimeLevelPeriod, initialRange);
    }


    @Override
    public void setUsable(boolean b) {
        // After the base class applies usability, chooser visibility is set again from the radio
        // selection, so it stays hidden in whole-level mode.
        super.setUsable(b);
        periodChooser.setVisible(individualButton.isSelected());
    }


    /**
     * In whole-level mode the range is fetched again on every call rather than taken from the
     * chooser.
     */
    public MonthRange getPeriod() {
        return isWholeTimeLevelPeriod() ?
            DimensionAccess.getInstance().getTimeLevelMonthRange(timeLevelNode) :
            periodChooser.getPeriodRangeChooserModel().getSelectedMonthRange();
    }


    public boolean isWholeTimeLevelPeriod() {
        return wholeLevelButton.isSelected();
    }


    private void initSelection(boolean initialWholeTimeLevelPeriod, MonthRange initialRange) {
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(wholeLevelButton);
        buttonGroup.add(individualButton);

        // Both buttons are set explicitly so the initial state matches
        // initialWholeTimeLevelPeriod.
        wholeLevelButton.setSelected(initialWholeTimeLevelPeriod);
        individualButton.setSelected(!initialWholeTimeLevelPeriod);

        // The model state is set before the chooser is built on it, so the chooser opens with
        // initialRange already selected.
        PeriodRangeChooserModel model = new DefaultPeriodRangeChooserModel(CalendarYearPeriodModel.monthly);
        model.setPeriodRangeChooserState(new PeriodRangeChooserModelState(
                DimensionAccess.getInstance().getTimeLevelMonthRange(timeLevelNode),
                initialRange,
                Month.periodicity));

        periodChooser = new PeriodRangeChooser(CalendarYearPeriodModel.monthly,
                model,
                PeriodRangeChooserConfig.CONFIG_RIGHT_BUTTON_TYPE_NONE);

        periodChooser.setVisible(!isWholeTimeLevelPeriod());

        getFormLayout().add(0, 0, wholeLevelButton);
        getFormLayout().add(0, 1, individualButton);
        getFormLayout().add(0, 2, periodChooser);

        // Registered on both buttons; each selection change shows or hides the chooser and repacks
        // the dialog to fit.
        PropertyChangeListener listener = e -> {
            periodChooser.setVisible(individualButton.isSelected());
            LNSwingUtilities.getXDialogAncestor(this).pack();
        };

        wholeLevelButton.getPropertyChangeFacade().addPropertyChangeListener("property/selection", listener);
        individualButton.getPropertyChangeFacade().addPropertyChangeListener("property/selection", listener);
    }
}
