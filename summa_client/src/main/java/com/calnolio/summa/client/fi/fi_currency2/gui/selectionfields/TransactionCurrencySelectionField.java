package com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields;

import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.util.function.Predicate;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * UI for selecting transaction currencies.
 */
public class TransactionCurrencySelectionField
    extends CurrencySelectionFieldBase<TransactionCurrencyTreeDataNode>
{
    /**
     * A placeholder can be shown but still rejected: visibility is checked in isNodeVisible,
     * selectability in checkSelection. The factories set a selectable flag to true only when its
     * placeholder is also visible.
     */
    private final boolean defaultPlaceholderVisible;
    private final boolean defaultPlaceholderSelectable;
    private final boolean allPlaceholderVisible;
    private final boolean allPlaceholderSelectable;

    /**
     * By default every value is refused, so a null selection fails checkSelection until a
     * different predicate is set.
     */
    private Predicate<Object> emptySelectionPredicate = v -> false;

    /**
     * Creates a selection field where no placeholders are available.
     * @return A selection field instance.
     */
    public static TransactionCurrencySelectionField create()
    {
        return new TransactionCurrencySelectionField(false, false, false, false);
    }

    /**
     * Creates a selection field where only the "All transaction currencies" placeholder
     * is visible.
     * @param allSelectable Specifies whether the placeholder is selectable.
     * @return A selection field instance.
     */
    public static TransactionCurrencySelectionField createWithAllTransactionCurrenciesPlaceHolder(boolean allSelectable)
    {
        return new TransactionCurrencySelectionField(false, false, true, allSelectable);
    }

    /**
     * Creates a selection field where only the "Default transaction currency" placeholder
     * is visible.
     * @param defaultSelectable Specifies whether the placeholder is selectable.
     * @return A selection field instance.
     */
    public static TransactionCurrencySelectionField createWithDefaultTransactionCurrencyPlaceHolder(boolean defaultSelectable)
    {
        return new TransactionCurrencySelectionField(true, defaultSelectable, false, false);
    }

    /**
     * Creates a selection field where both placeholders are visible.
     * @param defaultSelectable Specifies whether the "Default transaction currency" placeholder is selectable.
     * @param allSelectable Specifies whether the "All transaction currencies" placeholder is selectable.
     * @return A selection field instance.
     */
    public static TransactionCurrencySelectionField createWithDefaultTransactionCurrencyAndAllTransactionCurrenciesPlaceHolder(
        boolean defaultSelectable, boolean allSelectable)
    {
        return new TransactionCurrencySelectionField(true, defaultSelectable, true, allSelectable);
    }

    /**
     * Private, so the four factory methods are the only way to create a field and to combine the
     * flags.
     */
    private TransactionCurrencySelectionField(
        boolean defaultVisible, boolean defaultSelectable,
        boolean allVisible, boolean allSelectable)
    {
        this.defaultPlaceholderVisible = defaultVisible;
        this.defaultPlaceholderSelectable = defaultSelectable;
        this.allPlaceholderVisible = allVisible;
        this.allPlaceholderSelectable = allSelectable;
    }

    @Override
    protected long getCurrencyRootFolderOID()
    {
        // Called from the base constructor before this class's fields are assigned, so it must
        // return a constant and not read instance state.
        return 1351L;
    }

    @Override
    protected void checkSelection(Object selectedObject) throws SelectionException
    {
        // An empty selection passes only if it is null and the predicate accepts it. A non-null
        // value always goes through the checks below, whatever the predicate says.
        if(emptySelectionPredicate.test(selectedObject) && selectedObject == null)
        {
            return;
        }

        // Because && binds tighter than ||, this rejects null, any object that isn't a
        // TransactionCurrencyTreeDataNode, and a placeholder node whose selectable flag is false.
        if(!(selectedObject instanceof TransactionCurrencyTreeDataNode)
           || ((TransactionCurrencyTreeDataNode)selectedObject).isDefaultTransactionCurrencyPlaceHolder()
              && !defaultPlaceholderSelectable
           || ((TransactionCurrencyTreeDataNode)selectedObject).isAllTransactionCurrenciesPlaceHolder()
              && !allPlaceholderSelectable)
        {
            throw new SelectionException(UIText.DE("Bitte wählen Sie eine Transaktionswährung!"));
        }
    }

    @Override
    protected boolean isNodeVisible(Object node)
    {
        // Only placeholder nodes can be hidden. Ordinary currency nodes and objects of other types
        // always stay visible.
        if(node instanceof TransactionCurrencyTreeDataNode
           && (((TransactionCurrencyTreeDataNode)node).isDefaultTransactionCurrencyPlaceHolder()
               && !defaultPlaceholderVisible
               || ((TransactionCurrencyTreeDataNode)node).isAllTransactionCurrenciesPlaceHolder()
                  && !allPlaceholderVisible))
        {
            return false;
        }

        return true;
    }

    @Override
    protected CurrencySelectionHyperlink<TransactionCurrencyTreeDataNode> createCurrencyHyperlink()
    {
        return new TransactionCurrencyHyperlink();
    }

    /**
     * Replaces the default predicate. It is consulted only for null selections.
     */
    public void setEmptySelectionPredicate(@NotNull Predicate<Object> predicate)
    {
        this.emptySelectionPredicate = predicate;
    }
}
