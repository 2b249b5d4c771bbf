/*
 * Pairs a debit and a credit transaction-type selection field and applies each operation to both
 * in turn, debit first, so the two share root, usability and activation state. The
 * transaction-type panel holds one pair per account side, and each pair binds its two fields to
 * separate model paths.
 */
package com.calnolio.summa.client.sections.position.properties.accountAndPositionSaldoSwitchForLedger;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionField;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;

final class TransactionTypeFieldPair {

    private final TransactionTypeSelectionField debitField = new TransactionTypeSelectionField();
    private final TransactionTypeSelectionField creditField = new TransactionTypeSelectionField();

    SelectionField getDebitField() {
        return debitField;
    }

    SelectionField getCreditField() {
        return creditField;
    }

    void activateFields() {
        debitField.activate();
        creditField.activate();
    }

    void deactivateFields() {
        debitField.deactivate();
        creditField.deactivate();
    }

    /**
     * Both fields get the same root, so debit and credit bookings choose below the same node.
     */
    void setRoot(IdentifiableView root) {
        debitField.setRoot(root);
        creditField.setRoot(root);
    }

    void setFieldsUsable(boolean usable) {
        debitField.setUsable(usable);
        creditField.setUsable(usable);
    }

    /**
     * Reports only the debit field, which matches the credit field as long as usability changes
     * only through setFieldsUsable.
     */
    boolean isDebitUsable() {
        return debitField.isUsable();
    }

    /**
     * Each field is bound to its own path in the section model, using the same configuration.
     */
    void initSelectionFields(TransactionTypeSelectionFieldConfig config, DPSectionModel dpSectionModel, String debitPath,
            String creditPath) {
        debitField.initSelectionField(config, dpSectionModel, debitPath);
        creditField.initSelectionField(config, dpSectionModel, creditPath);
    }

}
