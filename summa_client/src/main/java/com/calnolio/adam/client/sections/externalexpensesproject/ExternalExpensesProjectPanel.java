/*
 * Project panel that adds a "Spesen" tab holding an expense list bound to the model's
 * "expenseList" property, and passes usability changes on to that list.
 */
package com.calnolio.adam.client.sections.externalexpensesproject;

import com.calnolio.adam.client.sections.project.AbstractProjectPanel;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;

import static ln.base_data.i18n.UIText.DE;

public class ExternalExpensesProjectPanel extends AbstractProjectPanel {

    /**
     * Assigned in addExpensesTabs and null until that hook has run.
     */
    private ExpenseListPanel expenseListPanel;

    public ExternalExpensesProjectPanel() {
        super(0, "assignedUsers", "limitedTimeReport");
    }

    @Override
    protected void addExpensesTabs(DefaultLNTabbedPaneModel tabbedPaneModel) {
        expenseListPanel = new ExpenseListPanel(model, "expenseList");
        tabbedPaneModel.addTab(expenseListPanel, DE("Spesen"));
    }

    @Override
    public void setUsable(boolean usable) {
        super.setUsable(usable);

        // Relies on addExpensesTabs having run first, because before that the field is still null.
        expenseListPanel.setUsable(usable);
    }
}
