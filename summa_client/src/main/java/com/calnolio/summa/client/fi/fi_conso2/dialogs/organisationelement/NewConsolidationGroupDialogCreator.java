/*
 * Shows the OK/Cancel dialog for a new organisation group whose names are localizable for
 * consolidation units, optionally with a display currency row and a general ledger row. showDialog
 * seeds the creator with attribute values and a display currency held by the user action, then
 * hands it to the base class's showDialog. The constructor loads the general ledgers and adds the
 * optional rows; updateResult then adds the selected currency and ledger to the result under
 * "displayCurrency" and "generalLedger".
 */
package com.calnolio.summa.client.fi.fi_conso2.dialogs.organisationelement;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.client.sections.attribute.DialogLocalizableNameModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.fi.fi_conso2.useractions.organisationelement.NewConsolidationGroupUserAction;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.DisplayCurrencySelectionField;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.ui_x.dialog.result.ResultMap;

public final class NewConsolidationGroupDialogCreator extends AbstractNewElementOKCancelDialogCreator {
    /**
     * Built once in the constructor; the ledger field offers exactly these nodes.
     */
    private final List<WorkspaceElementTreeDataNode> ledgers;
    private final DisplayCurrencySelectionField currencySelectionField = DisplayCurrencySelectionField.create();
    private final ListSelectionField ledgerSelectionField;
    
    /**
     * Must be assigned before initCurrencyAndLedgerFields runs, since that method reads it.
     */
    private final boolean showCurrencyFields;
    
    public static ResultMap<String> showDialog(
        NewConsolidationGroupUserAction action,
        UIContext uiContext,
        boolean showCurrencyFields
    ) {
        NewConsolidationGroupDialogCreator dialogCreator = new NewConsolidationGroupDialogCreator(uiContext, showCurrencyFields);
        // The raw Map cast relies on the action storing a map under its attributes key; when it
        // holds none, the base defaults stay.
        Map attributes = (Map) action.getDialogValueFor(action.getConsolidatableAttributesKey());
        if (attributes != null) {
            dialogCreator.setAttributeValueMap(attributes);
        }
        // Runs after the constructor's default selection, so a currency held by the action
        // replaces the first display currency.
        DisplayCurrencyTreeDataNode displayCurrency = (DisplayCurrencyTreeDataNode) action.getDialogValueFor(action.getDisplayCurrencyKey());
        if (displayCurrency != null) {
            dialogCreator.setDisplayCurrency(displayCurrency);
        }

        return AbstractNewElementOKCancelDialogCreator.showDialog(uiContext, dialogCreator);
    }

    private NewConsolidationGroupDialogCreator(UIContext uiContext, boolean showCurrencyFields) {
        super(uiContext, OrganisationElementMetaData.ORGANISATION_GROUP.getLabelName(), Symbol.NIL, new DialogLocalizableNameModel(AttributableDimensionType.CONSOLIDATIONUNITS), () -> HelpID.create("ConsolidationGroupDPSection"));
        // Fields are set in this order because ledgerSelectionField needs ledgers and
        // initCurrencyAndLedgerFields needs both fields and the flag.
        this.showCurrencyFields = showCurrencyFields;
        this.ledgers = StatisticsUtil.createLedgerList(StatisticsUtil.LedgerFinancialPositionModelType.GENERAL_LEDGER);
        this.ledgerSelectionField = new ListSelectionField(this.ledgers);
        ledgerSelectionField.activate();
        initCurrencyAndLedgerFields();
    }
    
    private WorkspaceElementTreeDataNode getSelectedLedger() {
        // The cast assumes the selected item is one of the ledgers passed to the field.
        return (WorkspaceElementTreeDataNode)ledgerSelectionField.getSelectedItem();
    }

    public DisplayCurrencyTreeDataNode getDisplayCurrency() {
        return currencySelectionField.getSelectedCurrency();
    }

    public void setDisplayCurrency(DisplayCurrencyTreeDataNode displayCurrency) {
        currencySelectionField.setSelectedCurrency(displayCurrency);
    }

    @Override
    protected void updateResult(ResultMap<String> result) {
        super.updateResult(result);
        result.set("displayCurrency", getDisplayCurrency());
        result.set("generalLedger", getSelectedLedger());
    }
    

    private void initCurrencyAndLedgerFields() {
        if (showCurrencyFields) {
            currencySelectionField.initSelectionField();
            // The first display currency is preselected, or null when the iterator is empty.
            Iterator<DisplayCurrencyTreeDataNode> iterator = CurrencyClientUtil.getDisplayCurrencyIterator(false);
            currencySelectionField.setSelectedCurrency(iterator.hasNext() ? iterator.next() : null);
            currencySelectionField.activate();

            addLabelWithComponentRow(UIText.DE("Standardanzeigewährung:"), currencySelectionField, FormPanel.WEST, true);
            // The ledger row is shown only when there is a choice, i.e. two or more ledgers; with
            // fewer the row is left out.
            if (ledgers.size() > 1) {
                addLabelWithComponentRow(UIText.DE("Hauptbuch:"), ledgerSelectionField, FormAlignment.WEST, true);
            }
        }
    }
}
