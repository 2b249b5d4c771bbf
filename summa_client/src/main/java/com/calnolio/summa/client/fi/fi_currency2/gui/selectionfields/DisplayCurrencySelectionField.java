/*
 * Selection field for display currencies whose two flags control the default placeholder node:
 * whether it appears in the tree and whether it may be chosen. The factories are the only way to
 * build it, because the constructor is private. isNodeVisible hides the placeholder unless it is
 * shown, and checkSelection rejects non-display-currency entries and a placeholder that is not
 * selectable.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields;

import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

import ln.base_data.i18n.UIText;

/**
 * Like the {@link CurrencySelectionFieldBase}, but uses the display currencies folder as root and configurable possible selection entries.
 */
public class DisplayCurrencySelectionField extends CurrencySelectionFieldBase<DisplayCurrencyTreeDataNode> {

    public static DisplayCurrencySelectionField create() {
        return new DisplayCurrencySelectionField(false, false);
    }

    /**
     * Shows the placeholder and lets the caller decide whether it is selectable; create() neither
     * shows nor allows it.
     */
    public static DisplayCurrencySelectionField createWithDefaultDisplayCurrency(boolean placeholderSelectable) {
        return new DisplayCurrencySelectionField(true, placeholderSelectable);
    }

    // wenn man auch 'Default' anzeigen will
    private final boolean showDefaultPlaceholder;
    // wenn man 'Default' auch selektieren kann
    private final boolean placeholderSelectable;

    private DisplayCurrencySelectionField(boolean showDefaultPlaceholder, boolean placeholderSelectable) {
        this.showDefaultPlaceholder = showDefaultPlaceholder;
        this.placeholderSelectable = placeholderSelectable;
    }

    @Override
    protected long getCurrencyRootFolderOID() {
        return 1350L;
    }

    @Override
    protected void checkSelection(Object entry) throws SelectionException {
        // Rejects anything that is not a display-currency node, such as folders; the placeholder
        // passes only when placeholderSelectable is true. Example: from create(), picking the
        // placeholder throws, because placeholderSelectable is false.
        if (!(entry instanceof DisplayCurrencyTreeDataNode)
                || (((DisplayCurrencyTreeDataNode) entry).isDefaultDisplayCurrencyPlaceHolder() && !placeholderSelectable))
            throw new SelectionException(UIText.DE("Bitte wählen Sie eine Anzeigewährung!"));
    }

    @Override
    protected boolean isNodeVisible(Object value) {
        // Only the placeholder can be hidden, and only when showDefaultPlaceholder is false;
        // folders and every other node stay visible.
        if (value instanceof DisplayCurrencyTreeDataNode && ((DisplayCurrencyTreeDataNode) value).isDefaultDisplayCurrencyPlaceHolder() && !showDefaultPlaceholder)
            return false;
        return true;
    }

    @Override
    protected CurrencySelectionHyperlink<DisplayCurrencyTreeDataNode> createCurrencyHyperlink() {
        return new DisplayCurrencyHyperlink();
    }

}
