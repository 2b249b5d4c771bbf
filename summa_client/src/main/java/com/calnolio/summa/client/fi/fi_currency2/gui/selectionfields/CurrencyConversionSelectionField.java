/*
 * Tree selection field for exchange-rate tables that allows several entries at once and rejects
 * folders and the root node. Every node is visible; only checkSelection filters, and the base
 * class calls it with the chosen entry. The edit link is the currency-conversion hyperlink.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.summa.shared.treedatanodes.CurrencyConversionTreeDataNode;

import ln.base_data.i18n.UIText;

/**
 * Selection that allows to select reference tables (currency conversions)
 */
public final class CurrencyConversionSelectionField extends CurrencySelectionFieldBase<CurrencyConversionTreeDataNode> {

    public static CurrencyConversionSelectionField create() {
        return new CurrencyConversionSelectionField();
    }

    /**
     * Several exchange-rate tables can be picked at once.
     */
    @Override
    public boolean isMultipleSelectionAllowed() {
        return true;
    }

    @Override
    protected long getCurrencyRootFolderOID() {
        return 1324L;
    }

    @Override
    protected void checkSelection(Object entry) throws SelectionException {
        // The root node, whose ID is the same value that getCurrencyRootFolderOID returns, is
        // rejected by that check; any other folder is rejected by the next one. Both raise the
        // same message asking for an exchange-rate table.
        if (entry instanceof TreeDataNode && ((TreeDataNode) entry).getObjectID() == 1324L)
            throw new SelectionException(UIText.DE("Bitte wählen Sie eine Wechselkurstabelle!"));
        if (entry instanceof FolderTreeDataNode)
            throw new SelectionException(UIText.DE("Bitte wählen Sie eine Wechselkurstabelle!"));
    }

    @Override
    protected boolean isNodeVisible(Object value) {
        return true;
    }

    @Override
    protected CurrencySelectionHyperlink<CurrencyConversionTreeDataNode> createCurrencyHyperlink() {
        return new CurrencyConversionHyperlink();
    }
}
