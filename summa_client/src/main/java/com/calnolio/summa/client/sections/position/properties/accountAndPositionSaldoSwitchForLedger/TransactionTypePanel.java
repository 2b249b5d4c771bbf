package com.calnolio.summa.client.sections.position.properties.accountAndPositionSaldoSwitchForLedger;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;

import ln.base_data.i18n.UIText;

/**
 * Two field pairs: debitSide belongs to the debit account and creditSide to the credit account.
 * Each pair holds a field for debit postings and one for credit postings.
 */
final class TransactionTypePanel extends InnerFormPanel implements Usable {

    private final TransactionTypeFieldPair debitSide = new TransactionTypeFieldPair();
    private final TransactionTypeFieldPair creditSide = new TransactionTypeFieldPair();

    TransactionTypePanel() {
        buildLayout();
    }

    @Override
    public void setUsable(boolean usable) {
        debitSide.setFieldsUsable(usable);
        creditSide.setFieldsUsable(usable);
    }

    @Override
    public boolean isUsable() {
        // One field stands for all four. setUsable always sets them to the same value.
        return debitSide.isDebitUsable();
    }

    void activateSides() {
        debitSide.activateFields();
        creditSide.activateFields();
    }

    void deactivateSides() {
        debitSide.deactivateFields();
        creditSide.deactivateFields();
    }

    /**
     * Root for the credit account's pair only. The caller passes that account's transaction
     * category.
     */
    void setCreditRoot(IdentifiableView root) {
        creditSide.setRoot(root);
    }

    void setDebitRoot(IdentifiableView root) {
        debitSide.setRoot(root);
    }

    /**
     * @param config
     *            The selection field configuration for the TransactionType CategorySelectionFields.
     * @param dpSectionModel
     *            The dpSectionModel.
     * @param activeDebitPath
     *            The attribute path for the debit TransactionType on the active (debit) side.
     * @param activeCreditPath
     *            The attribute path for the credit TransactionType on the active (debit) side.
     * @param passiveDebitPath
     *            The attribute path for the debit TransactionType on the passive (credit) side.
     * @param passiveCreditPath
     *            The attribute path for the credit TransactionType on the passive (credit) side.
     */
    void initSelectionFields(TransactionTypeSelectionFieldConfig config, DPSectionModel dpSectionModel,
            String activeDebitPath, String activeCreditPath, String passiveDebitPath, String passiveCreditPath) {
        // Active paths go to the debit-account pair and passive paths to the credit-account pair.
        debitSide.initSelectionFields(config, dpSectionModel, activeDebitPath, activeCreditPath);
        creditSide.initSelectionFields(config, dpSectionModel, passiveDebitPath, passiveCreditPath);
    }

    private void buildLayout() {
        // Rows 0 to 2 belong to the debit account and rows 3 to 5 to the credit account. Each
        // block has a headline and then the debit and credit posting fields.
        FormLayout layout = FormLayout.createEmbeddedDefault(this);

        layout.add(0, 0, 2, 1, LNLabel.createInnerHeadline(UIText.DE("Bewegungsarten auf dem Soll-Konto:"))); //$NON-NLS-1$
        layout.add(0, 1, LNLabel.createCaption(UIText.DE("Buchung im Soll:")), FormAlignment.LABEL_WEST); //$NON-NLS-1$
        layout.add(1, 1, debitSide.getDebitField());
        layout.add(0, 2, LNLabel.createCaption(UIText.DE("Buchung im Haben:")), FormAlignment.LABEL_WEST); //$NON-NLS-1$
        layout.add(1, 2, debitSide.getCreditField());

        layout.add(0, 3, 2, 1, LNLabel.createInnerHeadline(UIText.DE("Bewegungsarten auf dem Haben-Konto:"))); //$NON-NLS-1$
        layout.add(0, 4, LNLabel.createCaption(UIText.DE("Buchung im Soll:")), FormAlignment.LABEL_WEST); //$NON-NLS-1$
        layout.add(1, 4, creditSide.getDebitField());
        layout.add(0, 5, LNLabel.createCaption(UIText.DE("Buchung im Haben:")), FormAlignment.LABEL_WEST); //$NON-NLS-1$
        layout.add(1, 5, creditSide.getCreditField());
    }

}
