package com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;

/**
 * Like the {@link CurrencySelectionFieldBase}, but its root folder and possible selectable entries are configurable.
 */
public class CurrencySelectionField extends CurrencySelectionFieldBase<TreeDataNode> {

    public enum Root {
        WorkspaceRoot, TransactionCurrencyRoot, DisplayCurrencyRoot, CurrencyConversionRoot
    }

    public interface Config {

        Root getRoot();

        void checkSelection(Object nodeObject) throws SelectionException;

        boolean isNodeVisible(Object nodeObject);

    }

    public static CurrencySelectionField create(CurrencySelectionField.Config config) {
        return new CurrencySelectionField(config);
    }

    private final Config config;

    /**
     * Creates a new {@link CurrencySelectionField}
     *
     * @param config Config object to determine the node to be used as root of tree, the checkSelection method
     * and the isNodeVisible method.
     */
    public CurrencySelectionField(Config config) {
        super(true);
        this.config = config;
        // config must already be set at this point, because building the tree calls
        // getCurrencyRootFolderOID and isNodeVisible, and both read config.
        doInitTreeViewModel();
    }

    @Override
    protected long getCurrencyRootFolderOID() {
        // These OIDs match the fixed roots of the dedicated fields: 1350 in
        // DisplayCurrencySelectionField and 1324 in CurrencyConversionSelectionField.
        switch (config.getRoot()) {
            case TransactionCurrencyRoot:
                return 1351L;
            case DisplayCurrencyRoot:
                return 1350L;
            case CurrencyConversionRoot:
                return 1324L;
            case WorkspaceRoot:
                return 1302L;
            default:
                // Only reached if a constant is added to Root without a matching case here.
                throw new UnsupportedOperationException("snh");
        }
    }

    @Override
    protected void checkSelection(Object value) throws SelectionException {
        // Selection rules and node visibility are left entirely to the config.
        config.checkSelection(value);
    }

    @Override
    protected boolean isNodeVisible(Object value) {
        return config.isNodeVisible(value);
    }

    @Override
    protected CurrencySelectionHyperlink<TreeDataNode> createCurrencyHyperlink() {
        return new CurrencyHyperlink();
    }
}
