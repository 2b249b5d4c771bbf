package com.calnolio.adam.client.sections.project;

import com.calnolio.adam.shared.ExpenseReportRowContainer;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;

import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;

/**
 * Expense report detail panel model. In addition to the default, validates that there is no row without a
 * project selected.
 */
public class ExpenseReportDPSectionModel extends DefaultDPSectionModel {

    /**
     * Commits changes, but validates at first.
     */
    @Override
    protected boolean doCommitChanges() {
        // The && short-circuits: the base commit runs only when every row has a project.
        return validateRows() && super.doCommitChanges();
    }

    /**
     * Validates all rows in the sheets. If a row has no project selected,
     * a message is shown and commit is not done.
     *
     * @return false if a row has no project selected.
     */
    private boolean validateRows() {
        List<ExpenseReportRowContainer> privateRows = (List<ExpenseReportRowContainer>) get("privateRows");
        List<ExpenseReportRowContainer> creditCardRows = (List<ExpenseReportRowContainer>) get("creditCardRows");

        // Private rows are checked first; on the first invalid row the user sees one message and
        // credit card rows are not checked.
        return validateRowList(privateRows, true) && validateRowList(creditCardRows, false);
    }

    /**
     * Validates a single list of rows
     *
     * @param rows ExpenseReportRowContainer list to validate
     * @param isPrivateTab true if private tab, false if credit card tab.
     * @return true if all rows of this list are valid, false otherwise.
     */
    private boolean validateRowList(List rows, boolean isPrivateTab) {
        // A missing list counts as valid, and null or foreign entries are skipped.
        if (rows != null) {
            for (int index = 0; index < rows.size(); index++) {
                Object obj = rows.get(index);

                if (obj != null && obj instanceof ExpenseReportRowContainer) {
                    ExpenseReportRowContainer row = (ExpenseReportRowContainer) obj;
                    if (row.getProject() == null) {
                        // The message shows the position in the list, so index 0 is reported as
                        // row #1.
                        LNOptionPane.showInformationMessage(getContext().getUiContainer(),
                          UIText.DE("Spesenabrechnung"), createErrorMessage(index, isPrivateTab));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private UITextBlock createErrorMessage(int errorRow, boolean isPrivateTab) {
        return UITextBlock.textDE("Im Reiter '%1' ist in der Zeile '#%2' der folgende Fehler aufgetreten: \n" +
          "Es wurde kein Projekt gewählt.")
          .param("%1", isPrivateTab ? UIText.DE("privat bezahlt") : UIText.DE("Firmen-EuroCard"))
          .param("%2", errorRow + 1 /* count from 1 instead of 0 */)
          .build();
    }
}
