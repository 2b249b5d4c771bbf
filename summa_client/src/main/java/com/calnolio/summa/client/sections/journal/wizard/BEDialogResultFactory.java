/*
 * Static entry points that open one of the business event creation dialogs and turn what it
 * returns into a typed wizard item. Each method except the legal consolidation one runs a dialog
 * creator and checks whether the returned ResultMap reports a cancel. On a cancel it returns null;
 * otherwise it reads fixed string keys and casts each value to the type the item's constructor
 * expects. The keys and value types must match what the creators store, because a value of a
 * different type fails here at run time with a ClassCastException. The legal consolidation method
 * hands off directly and returns the dialog's own result object.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import ln.base_data.text.Name;
import ln.ui_x.dialog.result.ResultMap;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;

/**
 * Shows the proper dialog and returns the proper {@link BEDialogResult} instance, based on the BE type and other things, as needed.
 */
final class BEDialogResultFactory {

    /**
     * Throwing here means the class can never be instantiated, not even through reflection.
     */
    private BEDialogResultFactory() {
        throw new AssertionError();
    }

    /**
     *
     * @param context the context used to create the corresponding business event
     * @return null if the dialog was canceled. Otherwise, returns the {@link DefaultBEDialogResult} instance
     */
    static DefaultBEDialogResult showDefaultBEDialog(BusinessEventCreationContext context, boolean creatingJournalTrx) {
        // When creatingJournalTrx is true, the plain default dialog opens; when false, the journal
        // folder dialog opens, and its result also carries a month range and a folder. Both
        // creators are expected to store a DefaultBEDialogResult under the same key.
        ResultMap resultMap = creatingJournalTrx ? NewDefaultBEDialogCreator.showDialog(context) : JournalFolderDialogCreator.showJournalFolderDialog(context);

        // The cancel check comes before the lookup, so a canceled dialog yields null without
        // reading the map.
        return resultMap.wasDialogCanceled() ? null : (DefaultBEDialogResult) resultMap.get("newDefaultBEDialogResults");
    }

    /**
     *
     * @param context the {@link GlobalBusinessEventCreationContext} used to create the corresponding business event
     * @return null if the dialog was canceled. Otherwise, returns the {@link FormBlockWizardItem} instance
     */
    static FormBlockWizardItem showFormBEDialog(GlobalBusinessEventCreationContext context){
        ResultMap resultMap = NewFormBEDialogCreator.showDialog(context);

        // The argument order must follow the FormBlockWizardItem constructor exactly. The four
        // Boolean flags are passed as wrapper objects, and the casts here only check their type.
        return resultMap.wasDialogCanceled() ? null : new FormBlockWizardItem(
              (Name) resultMap.get("bookingName"),
              (ValuationLevelTreeDataNode) resultMap.get("selectedValuationLevel"),
              (ValuationLevelTreeDataNode) resultMap.get("selectedBaseValuationLevel"),
              (TransactionCurrencyTreeDataNode) resultMap.get("selectedTransactionCurrency"),
              (FormBlockData) resultMap.get("selectedFormBlockData"),
              (IdentifiableView) resultMap.get("selectedProfitCenter"),
              (Boolean) resultMap.get("isGlobalSelected"),
              (Boolean) resultMap.get("isColumnAccountSelected"),
              (Boolean) resultMap.get("isColumnLegalEntityPartnerSelected"),
              (Boolean) resultMap.get("isColumnProfitCenterSelected")
        );
    }

    /**
     * No cancel-to-null mapping happens here, so whatever the dialog returns is passed straight
     * through.
     */
    @NotNull
    static NewLegalConsolidationConfigDialogResult showLegalConsolidationDialog(@NotNull XWindow owner, @NotNull ConsolidationBusinessEventCreationContext context) {
        return NewLegalConsolidationConfigDialog.showDialog(owner, context);
    }

    /**
     *
     * @return null if the dialog was canceled. Otherwise, returns the {@link AccountWizardItem} instance
     */
    static AccountWizardItem showCreditBEDialog(BusinessEventCreationContext context){
        // The credit type is read as a Byte wrapper, and the inter-company values are read
        // alongside the account and partner selections.
        ResultMap resultMap = NewCreditBEDialogCreator.openDialog(context);

        return resultMap.wasDialogCanceled() ? null : new AccountWizardItem(
            (Name) resultMap.get("bookingName"),
            (ValuationLevelTreeDataNode) resultMap.get("selectedValuationLevel"),
            (Boolean) resultMap.get("isInterCompanyEnabled"),
            (Byte) resultMap.get("creditType"),
            (IdentifiableView) resultMap.get("interCompanyAccountingArea"),
            (AccountTreeDataNode) resultMap.get("account"),
            (LegalEntityPartnerItemTreeDataNode) resultMap.get("legalEntityPartnerItem"),
            (TransactionCurrencyTreeDataNode) resultMap.get("selectedTransactionCurrency"),
            (IdentifiableView) resultMap.get("interCompanyCreditBE"),
            (IdentifiableView) resultMap.get("selectedProfitCenter")
        );
    }

    /**
     *
     * @return null if the dialog was canceled. Otherwise, returns the {@link ProfitCenterWizardItem} instance
     */
    static ProfitCenterWizardItem showCreditLineInterestDialog(BusinessEventCreationContext context){
        // The valuation level, base valuation level, profit center and currency are read in the
        // order the ProfitCenterWizardItem constructor expects.
        ResultMap resultMap = NewCreditLineInterestCalcBEDialogCreator.showCreatorDialog(context);

        return resultMap.wasDialogCanceled() ? null : new ProfitCenterWizardItem(
            (Name) resultMap.get("bookingName"),
            (ValuationLevelTreeDataNode) resultMap.get("selectedValuationLevel"),
            (ValuationLevelTreeDataNode) resultMap.get("selectedBaseValuationLevel"),
            (IdentifiableView) resultMap.get("selectedProfitCenter"),
            (TransactionCurrencyTreeDataNode) resultMap.get("selectedTransactionCurrency")
        );
    }

    /**
     * Returns null on cancel, like the other show methods.
     */
    static AccountOrPositionWizardItem showBalanceLeadOverDialog(BusinessEventCreationContext context){
        ResultMap resultMap = NewBalanceLeadOverBEDialogCreator.showBalanceLeadOverDialog(context);

        // The last value is cast only to TreeDataNode, so the item takes whichever node type the
        // dialog stored under accountOrPosition.
        return resultMap.wasDialogCanceled() ? null : new AccountOrPositionWizardItem(
            (Name) resultMap.get("bookingName"),
            (ValuationLevelTreeDataNode) resultMap.get("selectedValuationLevel"),
            (ValuationLevelTreeDataNode) resultMap.get("selectedBaseValuationLevel"),
            (IdentifiableView) resultMap.get("selectedProfitCenter"),
            (TransactionCurrencyTreeDataNode) resultMap.get("selectedTransactionCurrency"),
            (TreeDataNode) resultMap.get("accountOrPosition")
        );
    }
}
