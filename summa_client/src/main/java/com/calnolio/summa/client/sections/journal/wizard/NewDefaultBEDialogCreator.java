/*
 * Builds the dialog for creating a manual business event from a name, a valuation level and a
 * month range picked in a period range chooser. The constructor creates a DialogModel and
 * registers one listener on two sources: the model's "timeLevel" property and the chooser model's
 * state changes. A time level change recomputes the chooser's visible and selected ranges. A
 * chooser state change writes the selected month range into the model under "monthrange". The
 * period row is laid out in onShow, commit is blocked until a name and valuation level exist, and
 * updateResult adds a DefaultBEDialogResult under "newDefaultBEDialogResults".
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.time.CalendarYearPeriodModel;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.periodrangechooser.DefaultPeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserConfig;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModelState;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.summa.client.sections.BEInfoTableConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

import java.awt.Dimension;
import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

public class NewDefaultBEDialogCreator extends AbstractBEDialogCreator {

    private final PeriodRangeChooserModel periodRangeModel =
            new DefaultPeriodRangeChooserModel(CalendarYearPeriodModel.monthly);
    private final PeriodRangeChooser periodRangeChooser =
            new PeriodRangeChooser(CalendarYearPeriodModel.monthly, periodRangeModel,
                    PeriodRangeChooserConfig.CONFIG_RIGHT_BUTTON_TYPE_NONE);
    private final BEInfoTableConfig infoTableConfig = new BEInfoTableConfig(false,
            true, true, true, null, BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE, null, null);
    /**
     * Shared listener for both registrations made in initialize, told apart by property name; it
     * reads and writes through getModel(), so it relies on initialize having called setModel
     * before any event arrives.
     */
    private final PropertyChangeListener modelChangeListener = event -> {
        if (event.getPropertyName().equals("periodRangeChooserModelStateChanged")) {
            final MonthRange monthRange = (MonthRange) getModel().get("monthrange");
            if (!event.getNewValue().equals(monthRange)) {
                final PeriodRangeChooserModelState state = (PeriodRangeChooserModelState) event.getNewValue();
                // Copies the chooser's newly selected range into the dialog model so that the
                // model follows what the user picked.
                getModel().set("monthrange", state.getSelectedMonthRange());
            }
        } else if (event.getPropertyName().equals("timeLevel")) {
            syncMonthRangeWithTimeLevel();
        }
    };

    NewDefaultBEDialogCreator(final BusinessEventCreationContext creationContext) {
        super(creationContext, UIText.DE("Buchung"), Symbol.BUSINESSEVENT_MANUAL,
                new BusinessEventHelpIDGenerator(creationContext,
                        HelpID.create("NewPostingForAccountingArea"),
                        HelpID.create("NewPostingForConsolidationArea")));
        // Runs after the super constructor so the dialog model and both listener registrations
        // exist before the dialog can be shown.
        initialize(creationContext);
    }

    /**
     * Shows the dialog.
     * @param creationContext The context where to create the new value.
     * @return The result map.
     */
    static ResultMap<String> showDialog(final BusinessEventCreationContext creationContext) {
        final NewDefaultBEDialogCreator dialogCreator = new NewDefaultBEDialogCreator(creationContext);
        return AbstractNewElementOKCancelDialogCreator.showDialog(creationContext.getUIContext(), dialogCreator);
    }

    @Override
    public void onShow(@NotNull final Runnable onAfterShown) {
        // The period row is added here rather than in the constructor, and it goes in before
        // super.onShow displays the panel; each call to onShow adds the row again.
        layoutDialog();
        super.onShow(onAfterShown);
    }

    void layoutDialog() {
        addPeriodRangeRow();
        getMainPanel().setPreferredSize(new Dimension(600, 200));
    }

    @Override
    public void onCommit(final Runnable onAfterCommit) {
        // The checks run in order and the first failure shows a message and returns without
        // calling super.onCommit, so onAfterCommit is not passed on. The cast expects "name" to
        // hold a NameData.
        if (((NameData) getModel().get("name")).isNIL()) {
            LNOptionPane.showErrorMessage(getMainPanel(), this.getTitleData(),
                    UIText.DE("Bitte geben Sie einen Namen ein!"));
        } else if (getSelectedValuationLevel() == null) {
            LNOptionPane.showErrorMessage(getMainPanel(), UIText.DE("Bewertungsebene wählen"),
                    UIText.DE("Bitte wählen Sie eine Bewertungsebene!"));
        } else {
            super.onCommit(onAfterCommit);
        }
    }

    @Override
    protected void updateResult(final ResultMap<String> result) {
        super.updateResult(result);
        // The superclass entries are written first, then this dialog's combined result is added
        // under its own key.
        result.set("newDefaultBEDialogResults", createResult());
    }

    // adds the row for choosing the period range
    final void addPeriodRangeRow() {
        addLabelWithComponentRow(UIText.DE("Zeitraum:"), periodRangeChooser, FormAlignment.WEST, true);
    }

    @Override
    protected BEInfoTableConfig getBEInfoTableConfig() {
        return infoTableConfig;
    }

    DefaultBEDialogResult createResult() {
        // The fifth constructor argument is always null from this dialog.
        return new DefaultBEDialogResult(this.getBookingName(), this.getSelectedValuationLevel(),
                this.getTransactionCurrency(), this.getSelectedMonthRange(), null);
    }

    // this synchronizes the selectable range in the period chooser and the time leveles range
    private void syncMonthRangeWithTimeLevel() {
        final IdentifiableView timeLevel = (IdentifiableView) getModel().get("timeLevel");
        final MonthRange monthRangeModel = (MonthRange) getModel().get("monthrange");
        final MonthRange timeLevelRange = DimensionAccess.getInstance().getTimeLevelMonthRange(timeLevel);

        MonthRange visibleRange = timeLevelRange;
        MonthRange selectedRange = monthRangeModel;

        if (monthRangeModel != null) {
            selectedRange = timeLevelRange.getInterSection(monthRangeModel);
            if (selectedRange == null) {
                selectedRange = visibleRange;
            }
        } else {
            selectedRange = visibleRange;
        }

        // The periodicity always comes from the calendar year, regardless of the time level.
        final PeriodRangeChooserModelState state = new PeriodRangeChooserModelState(visibleRange, selectedRange,
                DeviantYear.calendarYear.getMonthPeriodicity());

        periodRangeModel.setPeriodRangeChooserState(state);
    }

    private void initialize(final BusinessEventCreationContext creationContext) {
        final DialogModel model = new DialogModel(creationContext);
        setModel(model);

        // Both registrations use the same listener instance; its property-name checks route each
        // event.
        model.getPropertyChangeFacade().addPropertyChangeListener("timeLevel", modelChangeListener);
        periodRangeModel.getPropertyChangeFacade()
                .addPropertyChangeListener("periodRangeChooserModelStateChanged", modelChangeListener);

        // Called directly once because no "timeLevel" change fires for the initial model value,
        // and the chooser would otherwise start without a visible range.
        syncMonthRangeWithTimeLevel();

        // Non-editable contexts still show the synced range, but the user cannot change it.
        periodRangeChooser.setUsable(creationContext.isPeriodEditable());
        periodRangeChooser.activate();
    }
}
