/*
 * Defines the period form's user actions. The two assistant actions store their inputs when
 * constructed, and on each execution build a new dialog model from them and hand it to the
 * matching dialog creator with the action's UI context. The drill-down action takes its menu name
 * from the target periodicity when constructed. When executed, it applies that periodicity to the
 * view context's selected month range.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.useractions;

import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.summa.client.sections.journal.formbe.gui.assistent.ForecastAssistentDialogCreator;
import com.calnolio.summa.client.sections.journal.formbe.gui.assistent.GlobalSeasonalAssistentModel;
import com.calnolio.summa.client.sections.journal.formbe.gui.assistent.PeriodFormForecastAssistentModel;
import com.calnolio.summa.client.sections.journal.formbe.gui.assistent.SeasonalAssistentDialogCreator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodForm;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.useractions.FormUserActions;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

public class PeriodFormUserActions extends FormUserActions {

    /**
     * Opens the forecast assistant for the given form and table selection. The form, selection and
     * both contexts are kept as passed and read only when the action runs.
     */
    public static class ShowForecastAssistentUserAction extends ClientUserAction {

        private PeriodFormViewContext viewContext;
        private FormValueContext valueContext;
        private PeriodForm form;
        private LNTableSelection selection;

        public ShowForecastAssistentUserAction(UIContext uiContext, PeriodFormViewContext viewContext,
                FormValueContext valueContext, PeriodForm form, LNTableSelection selection) {
            super(uiContext, UIText.DE("Prognoseassistent"));

            this.viewContext = viewContext;
            this.valueContext = valueContext;
            this.form = form;
            this.selection = selection;
        }

        /** {@inheritDoc} */
        @Override
        protected void doExecute(ActionEvent e) {
            // A new model is built on every execution, so each dialog starts from the stored
            // references at click time.
            PeriodFormForecastAssistentModel dialogModel = new PeriodFormForecastAssistentModel(form, selection,
                    viewContext, valueContext);
            ForecastAssistentDialogCreator.showDialog(getUIContext(), dialogModel);
        }

    }

    public static class ShowSeasonalAssistentUserAction extends ClientUserAction {

        private final Periodicity periodicity;

        /**
         * A private copy of the values passed in, so later changes to the caller's array do not
         * reach the seasonal dialog.
         */
        private final double[] values;

        public ShowSeasonalAssistentUserAction(UIContext uiContext, Periodicity periodicity, double[] values) {
            super(uiContext, UIText.DE("Saisonalitätsassistent"));

            this.periodicity = periodicity;
            // A null array fails here with a NullPointerException, when the action is constructed
            // rather than when it runs.
            this.values = Arrays.copyOf(values, values.length);
        }

        /** {@inheritDoc} */
        @Override
        protected void doExecute(ActionEvent e) {
            GlobalSeasonalAssistentModel dialogModel = new GlobalSeasonalAssistentModel(periodicity, values);
            SeasonalAssistentDialogCreator.showDialog(getUIContext(), dialogModel);
        }

    }

    public static class DrillDownUserAction extends ClientUserAction {

        private final PeriodFormViewContext viewContext;

        private final Periodicity periodicity;

        /**
         * Only periodicity types 5, 4, 3 and 2 are accepted, named as semester, trimester, quarter
         * and month drill-downs. Any other type throws a RuntimeException, so no action is created
         * for it.
         */
        public DrillDownUserAction(UIContext uiContext, PeriodFormViewContext viewContext, Periodicity periodicity) {
            // The empty name is replaced in the branches below before the constructor returns.
            super(uiContext, Text.NIL);

            this.viewContext = viewContext;
            this.periodicity = periodicity;
            if (periodicity.getType() == 5) {
                setName(UIText.DE("Drill-Down auf Semester"));
            } else if (periodicity.getType() == 4) {
                setName(UIText.DE("Drill-Down auf Trimester"));
            } else if (periodicity.getType() == 3) {
                setName(UIText.DE("Drill-Down auf Quartale"));
            } else if (periodicity.getType() == 2) {
                setName(UIText.DE("Drill-Down auf Monate"));
            } else {
                throw new RuntimeException("Unknown periodicity " + periodicity);
            }
        }

        /**
         * @see com.calnolio.sarah.client.useraction.ClientUserAction#doExecute(java.awt.event.ActionEvent)
         */
        @Override
        protected void doExecute(ActionEvent e) {
            // Re-applies the currently selected month range, now split by the stored periodicity.
            viewContext.setPeriod(viewContext.getSelectedMonthRange(), periodicity, true);
        }

    }

}
