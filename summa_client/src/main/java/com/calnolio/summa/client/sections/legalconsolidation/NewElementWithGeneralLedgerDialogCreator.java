package com.calnolio.summa.client.sections.legalconsolidation;

import com.calnolio.lisa.help.HelpIDHolder;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.client.sections.attribute.DialogLocalizableNameModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog-creator for a simple dialog with an OK and Cancel button to enter the new element name and a selection field
 * to choose a general ledger.
 */
public class NewElementWithGeneralLedgerDialogCreator extends AbstractNewElementOKCancelDialogCreator {
    private final ListSelectionField ledgerSelectionField;
    /**
     * This initializer runs right after the superclass constructor returns, so the list is filled
     * before ledgerSelectionField is built from it.
     */
    private final List<WorkspaceElementTreeDataNode> ledgerList = StatisticsUtil.createLedgerList(StatisticsUtil.LedgerFinancialPositionModelType.GENERAL_LEDGER);

    /**
     * Shows a dialog to enter the new element name and choose a general ledger.
     *
     * @param uiContext                       the context in which the dialog is displayed
     * @param ledgerFinancialPositionContext  the context of the ledger financial position model
     * @param topMessageTextElementAttributes an optional overwrite for the attribute defining the displayed entered
     *                                        new element type in the top message text
     * @param helpIDHolder                    the help ID holder for the help topic of the displayed dialog
     * @param inititalNewElementName          an optional initial new element name. If {@link Name#isNIL} returns
     *                                        <code>true</code>, this parameter is ignored.
     *
     * @return the resulting map that consists of the Boolean value isInputValid if the return code was OK, the
     *         element name currently entered and the general ledger currently selected
     */
    public static ResultMap<String> showDialog(UIContext uiContext, @NotNull Data ledgerFinancialPositionContext,
                                               @Nullable AttributableDimensionType topMessageTextElementAttributes, HelpIDHolder helpIDHolder,
                                               @NotNull Name inititalNewElementName) {
        NewElementWithGeneralLedgerDialogCreator ledgerDialogCreator = new NewElementWithGeneralLedgerDialogCreator(uiContext, ledgerFinancialPositionContext, topMessageTextElementAttributes, helpIDHolder);
        // A NIL initial name is ignored, and the name field keeps the base class's starting value.
        if (!inititalNewElementName.isNIL()) {
            ledgerDialogCreator.setNewElementName(inititalNewElementName);
        }
        return AbstractNewElementOKCancelDialogCreator.showDialog(uiContext, ledgerDialogCreator);
    }

    /**
     * @param uiContext                      the context in which the dialog is displayed
     * @param ledgerFinancialPositionContext the context of the ledger financial position model
     * @param helpIDHolder                   the help ID holder for the help topic of the displayed dialog
     */
    NewElementWithGeneralLedgerDialogCreator(UIContext uiContext, @NotNull Data ledgerFinancialPositionContext, HelpIDHolder helpIDHolder) {
        this(uiContext, ledgerFinancialPositionContext, null, helpIDHolder);
    }

    /**
     * @param uiContext                       the context in which the dialog is displayed
     * @param ledgerFinancialPositionContext  the context of the ledger financial position model
     * @param topMessageTextElementAttributes an optional overwrite for the attribute defining the displayed entered
     *                                        new element type in the top message text
     * @param helpIDHolder                    the help ID holder for the help topic of the displayed dialog
     */
    NewElementWithGeneralLedgerDialogCreator(UIContext uiContext, @NotNull Data ledgerFinancialPositionContext,
                                             @Nullable AttributableDimensionType topMessageTextElementAttributes, HelpIDHolder helpIDHolder) {
        // A message-text model is created only when an overwrite is given; otherwise null is
        // passed.
        super(uiContext, ledgerFinancialPositionContext, Symbol.NIL,
                topMessageTextElementAttributes == null ? null : new DialogLocalizableNameModel(topMessageTextElementAttributes),
                helpIDHolder);
        // The field must exist before addLedgerSelectionRow, which puts it on the form.
        ledgerSelectionField = new ListSelectionField(ledgerList);
        ledgerSelectionField.activate();
        addLedgerSelectionRow();
    }

    /**
     * @return true, if the currently entered data is valid, that means a valid Name and a general ledger is selected
     */
    boolean isInputValid() {
        // Valid only when a ledger is selected and the entered name is not NIL. An empty ledger
        // list therefore never gives valid input.
        return ledgerSelectionField.getSelectedItem() != null && !getNewElementName().isNIL();
    }

    /**
     * @return the general ledger currently selected
     */
    WorkspaceElementTreeDataNode getGeneralLedger() {
        // The field is filled only from ledgerList, so the cast holds. Returns null when nothing
        // is selected.
        return (WorkspaceElementTreeDataNode) ledgerSelectionField.getSelectedItem();
    }

    /**
     * Adds "isInputValid" and "generalLedger" to the base result. Subclasses call this first and
     * then append their own keys.
     */
    @Override
    protected void updateResult(ResultMap<String> stringResultMap) {
        super.updateResult(stringResultMap);
        stringResultMap.set("isInputValid", isInputValid());
        stringResultMap.set("generalLedger", getGeneralLedger());
    }

    private void addLedgerSelectionRow() {
        // The row is shown only for two or more ledgers. With one or none, the field is still
        // created and activated but stays off the form, and isInputValid still checks its
        // selection.
        if (ledgerList.size() > 1) {
            addLabelWithComponentRow(UIText.DE("Hauptbuch:"), ledgerSelectionField, FormAlignment.WEST, true);
        }
    }

}
