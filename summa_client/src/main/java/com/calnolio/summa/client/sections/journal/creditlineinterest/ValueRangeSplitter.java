/*
 * Lets a list editor insert a row by splitting a value range at an amount the user enters.
 * addEmptyRow derives the allowed range from the saldos of the neighbouring lines and the splitter
 * type's bounds. It asks for the amount in an OK/cancel dialog and passes an accepted amount, with
 * the row index, to the list editor model. The dialog rejects amounts outside the inclusive range
 * and stays open until a valid amount is entered or it is cancelled. Lines are expected in
 * ascending saldo order with room between neighbours; otherwise the derived lower bound exceeds
 * the upper bound and the dialog constructor throws.
 */
package com.calnolio.summa.client.sections.journal.creditlineinterest;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.listeditor.ListEditor;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;

public final class ValueRangeSplitter implements ListEditor.AddEmptyRowHandler {

    private final ValueRangeSplitterListEditorModel listEditorModel;
    private final UIContext uiContext;
    private final ValueRangeSplitterType splitterType;

    ValueRangeSplitter(ValueRangeSplitterListEditorModel listEditorModel, UIContext uiContext,
            ValueRangeSplitterType splitterType) {
        this.listEditorModel = listEditorModel;
        this.uiContext = uiContext;
        this.splitterType = splitterType;
    }

    @Override
    public void addEmptyRow(int index) {

        List<? extends ValueRangeLine> abstractDataSaldoLines = this.listEditorModel.getList();

        // All bounds and the default amount are built with the list model's decimal digits.
        int decimalDigits = this.listEditorModel.getDecimalDigits();

        // lower bound: just above the saldo of the previous line
        FormattedNumber lowerBound = index == 0 ? new FormattedNumber(splitterType.lowerBound(), decimalDigits, true)
                : new FormattedNumber(abstractDataSaldoLines.get(index - 1).getSaldo() + 1, decimalDigits, true);
        // upper bound: just below the saldo of this line
        FormattedNumber upperBound = index == abstractDataSaldoLines.size() - 1 ? new FormattedNumber(splitterType.upperBound(),
                decimalDigits, true) : new FormattedNumber(abstractDataSaldoLines.get(index).getSaldo() - 1, decimalDigits, true);

        // Example with saldos 1000 and 5000 and type POSITIVE: index 0 gives the range 0 to 999.
        // Index 1 gives 1001 to Long.MAX_VALUE, because the last index takes the type's upper
        // bound.
        Long newSaldo = ValueRangeSplitterDialog.askSplitAmount(uiContext, lowerBound, upperBound, splitterType, decimalDigits);

        // A cancelled dialog yields null and leaves the list unchanged.
        if (newSaldo != null) {
            this.listEditorModel.putConfiguration(newSaldo, index);
        }
    }

    /**
     * Holds the form and the bounds for one prompt; result only has meaning after commitIfInRange
     * has accepted an amount.
     */
    private static final class ValueRangeSplitterDialog {

        final LNLabel amountLabel;
        final FormattedNumberField amountField;
        final FormattedNumber lowerBound;
        final FormattedNumber upperBound;
        final ValueRangeSplitterType splitterType;
        long result;
        private final FormPanel formPanel;
        private final Data title;

        static Long askSplitAmount(UIContext context, FormattedNumber lowerBound, FormattedNumber upperBound,
                ValueRangeSplitterType splitterType, int decimalDigits) {
            ValueRangeSplitterDialog splitterDialog = new ValueRangeSplitterDialog(lowerBound, upperBound, splitterType, decimalDigits);
            // commitIfInRange is the commit hook, so OK only closes the dialog when the amount
            // passes the range check. The amount field receives focus when the dialog appears.
            XOKCancelDialog dialog = DialogBuilder.forOKCancel(context).owner(context).focusedComponentOnShow(splitterDialog.amountField).
                    content(splitterDialog.formPanel).okayButtonText(UIText.DE("OK")).onCommit(splitterDialog::commitIfInRange).create();
            dialog.show();
            if (dialog.isCanceled()) {
                return null;
            }
            return splitterDialog.result;
        }

        ValueRangeSplitterDialog(FormattedNumber lowerBound, FormattedNumber upperBound,
                ValueRangeSplitterType splitterType, int decimalDigits) {
            this.formPanel = new FormPanel(true);
            this.title = UIText.DE("Wertebereich aufteilen");
            this.amountLabel = LNLabel.createCaption(UIText.DE("Betrag:"));
            this.amountField = new FormattedNumberField();
            // Equal bounds are accepted and allow exactly one amount.
            if (lowerBound.longValue() > upperBound.longValue()) {
                throw new IllegalArgumentException("snh - lowerBound[" + lowerBound + "] is greater than upperBound[" + upperBound + "]");
            }
            this.upperBound = upperBound;
            this.lowerBound = lowerBound;
            this.splitterType = splitterType;

            final FormattedNumber defaultValue;
            // Examples for POSITIVE: bounds 0 to Long.MAX_VALUE give a default of 0, bounds 0 to
            // 999 give 999, and bounds 1001 to Long.MAX_VALUE give 1001.
            if (lowerBound.longValue() == splitterType.lowerBound() && upperBound.longValue() == splitterType.upperBound()) {
                // Both bounds are the type's bounds: default to zero.
                defaultValue = new FormattedNumber(0L, decimalDigits, true);
            } else {
                // When the lower bound is the type's lower bound, default to the upper bound,
                // otherwise to the lower bound.
                defaultValue = (lowerBound.longValue() == splitterType.lowerBound()) ? upperBound : lowerBound;
            }
            amountField.setValue(defaultValue);

            buildForm();
        }

        private void commitIfInRange(Runnable closeDialogRunnable) {
            // Both bounds are inclusive. An amount outside them shows an error naming the range
            // and leaves the dialog open without calling the close runnable.
            if (amountField.getFormattedNumber().longValue() < lowerBound.longValue()
                    || amountField.getFormattedNumber().longValue() > upperBound.longValue()) {
                LNOptionPane.showErrorMessage(formPanel, title, UIText.textDE("Bitte w\u00e4hlen Sie einen Betrag zwischen %1 und %2!")
                        .param("%1", this.lowerBound.toData()).param("%2", this.upperBound.toData()).build());
            } else {
                // result is stored before the close runnable runs, so askSplitAmount can read it
                // once show returns.
                result = amountField.getFormattedNumber().longValue();
                closeDialogRunnable.run();
            }
        }

        private void buildForm() {
            // Row 0 holds a headline spanning the three columns. Row 1 holds the caption, the
            // amount field and the allowed-range text, and column 2 takes spare width and is the
            // one shrunk when space is short.
            this.formPanel.add(0, 0, 3, 1, LNLabel.createOuterHeadline(
                    UIText.DE("Geben Sie den Betrag ein, an dem der Wertebereich aufgeteilt werden soll.")),
                    FormPanel.HORIZONTAL_FILL);
            this.formPanel.add(0, 1, amountLabel, FormPanel.LABEL_WEST);
            this.formPanel.add(1, 1, amountField, FormPanel.WEST);
            this.formPanel.add(2, 1, new LNLabel(UIText.textDE("Zul\u00e4ssiger Bereich: %1 bis %2").param("%1", this.lowerBound.toData())
                    .param("%2", this.upperBound.toData()).build()));
            this.formPanel.addColToFillIfSpaceAvailable(2);
            this.formPanel.setColToCrunchIfNecessary(2, 100);
        }
    }

    public interface ValueRangeLine {

        long getSaldo();
    }

    public interface ValueRangeSplitterListEditorModel {

        public List<? extends ValueRangeLine> getList();

        public int getDecimalDigits();

        /**
         * Receives the accepted amount together with the row index that was passed to addEmptyRow.
         */
        public void putConfiguration(long saldo, int row);
    }

    /**
     * These bounds only apply at the first and last rows; inner rows take their bounds from the
     * neighbouring saldos.
     */
    public enum ValueRangeSplitterType {
        /**
         * Splits the entire value range.
         */
        UNBOUNDED {

            @Override
            long lowerBound() {
                return Long.MIN_VALUE;
            }

            @Override
            long upperBound() {
                return Long.MAX_VALUE;
            }
        },
        /**
         * Only splits the positive value range.
         */
        POSITIVE {

            @Override
            long lowerBound() {
                return 0;
            }

            @Override
            long upperBound() {
                return Long.MAX_VALUE;
            }
        };

        abstract long lowerBound();

        abstract long upperBound();
    }

}
