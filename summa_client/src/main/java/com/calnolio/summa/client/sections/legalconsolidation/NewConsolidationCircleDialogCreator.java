package com.calnolio.summa.client.sections.legalconsolidation;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.HelpIDHolder;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.TransactionCurrencySelectionField;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.util.Iterator;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog-creator for a dialog to create a new consolidation circle.
 */
public class NewConsolidationCircleDialogCreator extends NewElementWithGeneralLedgerDialogCreator {
    // GUI-components:
    private final TransactionCurrencySelectionField currencySelectionField = TransactionCurrencySelectionField.create();

    /**
     * Shows a dialog to enter the new element name and the transaction currency, as well as the ledger on which the
     * data will be calculated.
     *
     * @param uiContext              the context in which the dialog is displayed
     * @param ledgerModelTypeContext the context of the ledger model
     *
     * @return result map with the success result and data entered
     */
    public static ResultMap<String> showDialog(UIContext uiContext, @NotNull Data ledgerModelTypeContext) {
        // Builds the creator before showing it, so the ledger row and the currency row already
        // exist when the base class opens the dialog.
        return AbstractNewElementOKCancelDialogCreator.showDialog(uiContext,
                new NewConsolidationCircleDialogCreator(uiContext, ledgerModelTypeContext));
    }

    /**
     * @param uiContext              the context in which the dialog is displayed
     * @param ledgerModelTypeContext the context of the ledger model
     */
    protected NewConsolidationCircleDialogCreator(UIContext uiContext, @NotNull Data ledgerModelTypeContext) {
        // The help topic is fixed for this dialog. The superclass constructor has already added
        // the ledger row, so the currency row added next comes after it.
        super(uiContext, ledgerModelTypeContext, new ConsolidationCircleHelpIDHolder());
        initCurrencySelection(uiContext);
    }

    /**
     * Constructor with an optional overwrite for the element type shown in the message text.
     *
     * @param uiContext              the context in which the dialog is displayed
     * @param ledgerModelTypeContext the context of the ledger model
     * @param constr                 an optional overwrite for the element type in the message text
     */
    public NewConsolidationCircleDialogCreator(UIContext uiContext, @NotNull Data ledgerModelTypeContext, @Nullable AttributableDimensionType constr) {
        super(uiContext, ledgerModelTypeContext, constr, new ConsolidationCircleHelpIDHolder());
        initCurrencySelection(uiContext);
    }


    /**
     * @return the currently selected currency
     */
    public TransactionCurrencyTreeDataNode getTransactionCurrency() {
        return currencySelectionField.getSelectedCurrency();
    }

    /**
     * Extends the ledger dialog's result with the selected currency under "transactionCurrency",
     * after the keys set by the superclass.
     */
    @Override
    protected void updateResult(ResultMap<String> stringResultMap) {
        super.updateResult(stringResultMap);
        stringResultMap.set("isInputValid", isInputValid());
        stringResultMap.set("generalLedger", getGeneralLedger());
        stringResultMap.set("transactionCurrency", getTransactionCurrency());
    }

    /**
     * Binds the currency field to the app frame view config, preselects a default, activates the
     * field and adds the labelled row.
     */
    private void initCurrencySelection(UIContext uiContext) {
        currencySelectionField.initSelectionFieldAndIncludeHyperLink(uiContext, uiContext.getAppFrameViewConfig());

        Iterator transCurrs = CurrencyClientUtil
                .getTransactionCurrencyIterator(false, false);
        // The first currency from the iterator becomes the default. If the iterator yields none,
        // the field starts with null selected.
        currencySelectionField.setSelectedCurrency(transCurrs.hasNext() ? (TransactionCurrencyTreeDataNode) transCurrs.next() : null);

        currencySelectionField.activate();
        addLabelWithComponentRow(UIText.DE("Transaktionswährung:"), currencySelectionField, FormAlignment.WEST, true);
    }

    /**
     * Holds no state and always returns the help topic "NewConsolidationCircleDialog".
     */
    private static class ConsolidationCircleHelpIDHolder implements HelpIDHolder {
        @Override
        @Nullable
        public HelpID getHelpID() {
            return HelpID.create("NewConsolidationCircleDialog");
        }
    }
}
