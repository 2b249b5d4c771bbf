/*
 * Asks for a start month in an OK/Cancel dialog and hands back the month before it. showDialog
 * constructs an instance, which sets up the month field and lays out the form; openDialog then
 * shows the dialog with validateAndCommit as the commit hook. The returned ResultMap is created
 * from the dialog's canceled flag. showDialog then stores the computed end month under
 * "newEndMonth", whether or not the dialog was cancelled.
 */
package com.calnolio.summa.client.sections.journal.credit;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.field.MonthField;
import com.calnolio.lisa.widgets.layout.FormLayout;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

/**
 * Dialog asking for the start month of a new row; the resulting end month is the month before it.
 */
public final class NewEndMonthDialogCreator {
    private LNLabel questionLabel = new LNLabel(UIText.DE("In welchem Monat soll die neue Zeile beginnen?"));
    private LNLabel startMonthLabel = LNLabel.createCaption(UIText.DE("Startmonat der neuen Zeile:"));
    /**
     * Built in initMonthField with the range from the month after minMonth up to maxMonth.
     */
    private MonthField monthField;

    private final UIContext uiContext;
    /**
     * Checked in validateAndCommit: a choice equal to one month after any entry is rejected.
     */
    private List<Month> rowStartMonths;
    private Month minMonth;
    private Month maxMonth;
    private Month initialMonth;
    private final Data title;

    private final LNPanel contentPanel = new LNPanel();
    private final FormPanel formPanel = new FormPanel(true);

    // never instantiate this! use builder instead
    private NewEndMonthDialogCreator(UIContext uiContext, List<Month> rowStartMonths, Month minMonth, Month maxMonth,
            Month initialMonth, @NotNull Data title) {
        this.uiContext = uiContext;
        this.rowStartMonths = rowStartMonths;
        this.minMonth = minMonth;
        this.maxMonth = maxMonth;
        this.initialMonth = initialMonth;
        this.title = title;

        initMonthField();
        buildForm();
    }

    // builder for dialog. Shows dialog and sets appropriate attributes in ResultMap before returning it.
    public static ResultMap<String> showDialog(UIContext uiContext, List<Month> rowStartMonths, Month minMonth,
            Month maxMonth, Month initialMonth, @NotNull Data title) {
        NewEndMonthDialogCreator dialogClosedOkCreator =
                new NewEndMonthDialogCreator(uiContext, rowStartMonths, minMonth, maxMonth, initialMonth, title);

        ResultMap<String> resultMap = openDialog(dialogClosedOkCreator);

        // set month value in resultMap, inside the "newEndMonth" attribute
        Month newEndMonth = dialogClosedOkCreator.getEndMonth();
        // For example, a chosen start of May gives April here; an empty field gives null.
        resultMap.set("newEndMonth", newEndMonth);

        return resultMap;
    }

    private static ResultMap<String> openDialog(NewEndMonthDialogCreator dialogCreator) {

        // uiContext may be null; it is still passed to forOKCancel, but an owner is set only when
        // it is non-null.
        OKCancelDialogBuilder dialogBuilder = DialogBuilder.forOKCancel(dialogCreator.uiContext);
        if (dialogCreator.uiContext != null) {
            dialogBuilder.owner(dialogCreator.uiContext);
        }

        XOKCancelDialog dialog = dialogBuilder
                .content(dialogCreator.contentPanel)
                .title(dialogCreator.title)
                .onCommit(dialogCreator::validateAndCommit)
                .focusedComponentOnShow(dialogCreator.monthField)
                .okayButtonText(UIText.DE("OK"))
                .create();

        dialog.show();

        // The canceled state is read right after show() returns.
        return new ResultMap<>(dialog.isCanceled());
    }

    /**
     * The dialog is committed only by calling commit.run(); both error branches show a message and
     * never call it.
     */
    private void validateAndCommit(Runnable commit) {
        if (monthField.getMonthValue() != null) {
            // check if the new month is valid
            boolean isStartMonth = false;
            Month value = monthField.getMonthValue();

            // Linear scan. For example, with March in the list, April is rejected and May is
            // accepted.
            for (Month month : rowStartMonths) {
                if (month.createMonth(1).equals(value)) {
                    isStartMonth = true;
                    break;
                }
            }

            if (isStartMonth) {
                LNOptionPane.showErrorMessage(contentPanel, title, Text.valueOf("Gewählter Monat ist bereits "
                        + "Startmonat einer Zeile!"));
            } else {
                commit.run();
            }
        } else {
            // An empty field reaches this branch, and the message names minMonth and maxMonth as
            // the range.
            LNOptionPane.showErrorMessage(contentPanel, title,
                    UITextBlock.textDE("Bitte wählen Sie einen neuen Startmonat zwischen %1 und %2!")
                            .param("%1", minMonth.toData())
                            .param("%2", maxMonth.toData())
                            .build());
        }
    }

    /**
     * Returns the display string for "Neue Zeile anlegen"; the dialog itself uses the title passed
     * in.
     */
    public String getName() {
        return DisplayDataFormatContextManager.toDisplayString(UIText.DE("Neue Zeile anlegen"));
    }

    private Month getEndMonth() {
        // Returns null if the field is empty, otherwise the month before the chosen start.
        Month value = monthField.getMonthValue();
        // createMonth(-1) steps one month back, so a start of February gives an end of January.
        return value == null ? null : value.createMonth(-1);
    }

    private void initMonthField() {
        // The earliest start is the month after minMonth, so the earliest end month returned is
        // minMonth itself. For example, minMonth = January allows February as a start, which gives
        // January as the end.
        monthField = new MonthField(null, minMonth.createMonth(1), maxMonth);
        // With no initial month given, the field starts at the earliest allowed start month.
        monthField.setMonthValue(initialMonth == null ? minMonth.createMonth(1) : initialMonth);
    }

    private void buildForm() {
        // The question label spans both columns of row 0, and row 1 pairs the caption with the
        // month field. Column 1 takes the spare width and is also the one that shrinks.
        FormLayout formLayout = FormLayout.createEmbeddedDefault(contentPanel);
        formLayout.add(0, 0, formPanel, FormLayout.BOTH_FILL);
        formLayout.addColumnToFillIfSpaceAvailable(0);
        formLayout.addRowToFillIfSpaceAvailable(0);

        formPanel.add(0, 0, 2, 1, questionLabel, FormPanel.HORIZONTAL_FILL);
        formPanel.add(0, 1, startMonthLabel, FormPanel.LABEL_WEST);
        formPanel.add(1, 1, monthField, FormPanel.WEST);
        formPanel.addColToFillIfSpaceAvailable(1);
        formPanel.setColToCrunchIfNecessary(1, 100);
    }

}
