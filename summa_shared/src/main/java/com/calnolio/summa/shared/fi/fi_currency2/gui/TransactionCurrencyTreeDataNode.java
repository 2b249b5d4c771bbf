/*
 * Describes one transaction currency as a node of a currency tree, carrying its number of decimal
 * digits and the object ID of an associated display currency. Several checks test the node's own
 * object ID against fixed values to spot placeholder and technical currencies. updateBy copies
 * digits and display currency OID from another node of the same class after the base update.
 * stripToTreeDataNode builds a fresh node from the getters plus symbol, row format ID and the
 * change-event-protocol flag, with no children passed along. The node is its own identifiable view
 * and reports the TransactionCurrencies dimension.
 */
package com.calnolio.summa.shared.fi.fi_currency2.gui;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;

import ln.base_data.Data;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public final class TransactionCurrencyTreeDataNode extends TreeDataNode implements IdentifiableViewDimNode {

    /**
     * Number of digits to show for this transaction currency after the decimal point
     */
    private int decimalDigits;

    /**
     * The oid of the associated display currency tree data node.
     */
    private long displayCurrencyOID;

    public TransactionCurrencyTreeDataNode(
            final long objectID,
            @NotNull final NameData nameData,
            final String delegateClass,
            final int decimalDigits,
            final long displayCurrencyOID,
            final URIPath uriPath) {
        super(objectID, nameData, delegateClass, uriPath);
        this.decimalDigits = decimalDigits;
        this.displayCurrencyOID = displayCurrencyOID;
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }

    public long getDisplayCurrencyOID() {
        return displayCurrencyOID;
    }

    public boolean hasDisplayCurrency() {
        // An OID of 0 counts as no associated display currency; any other value counts as present,
        // even if no node exists for it.
        return displayCurrencyOID != 0;
    }

    public boolean isAllTransactionCurrenciesPlaceHolder() {
        // Each placeholder test matches exactly one fixed object ID, while
        // isTechnicalTransactionCurrency below accepts either of two.
        return getObjectID() == 1355L;
    }

    public boolean isDefaultTransactionCurrencyPlaceHolder() {
        return getObjectID() == 1356L;
    }

    public boolean isTechnicalTransactionCurrency()
    {
        // True for exactly the IDs 1358 and 1359; any other ID, including the placeholder IDs
        // above, gives false.
        return getObjectID() == 1358L || getObjectID() == 1359L;
    }
    @Override
    public SummaKeys.Constants.Dimension getDimension() {
        return SummaKeys.Constants.Dimension.TransactionCurrencies;
    }

    @Override
    public IdentifiableView getIdentifiableView() {
        return this;
    }

    @Override
    public TransactionCurrencyTreeDataNode strip() {
        // Same result as stripToTreeDataNode, returned with this class as its type.
        return stripToTreeDataNode();
    }

    @Override
    public void updateBy(final Updatable updatableElement) {
        // The base update runs before the type check, so inherited fields change even for an
        // argument of another class.
        super.updateBy(updatableElement);
        if (updatableElement instanceof TransactionCurrencyTreeDataNode) {
            final TransactionCurrencyTreeDataNode transactionCurrency = (TransactionCurrencyTreeDataNode) updatableElement;
            this.decimalDigits = transactionCurrency.getDecimalDigits();
            this.displayCurrencyOID = transactionCurrency.getDisplayCurrencyOID();
        } else {
            // For another type only a fatal log entry is written, and decimalDigits and
            // displayCurrencyOID keep their old values.
            Logger.fatal((Data) Text.safeValueOf("I was updated by an Item of Class: "
                    + updatableElement.getClass().getName()));
        }
    }

    @Override
    public TransactionCurrencyTreeDataNode stripToTreeDataNode() {
        final TransactionCurrencyTreeDataNode transactionCurrencyTreeDataNode = new TransactionCurrencyTreeDataNode(
                getObjectID(),
                getNameData(),
                getDelegateClass(),
                getDecimalDigits(),
                getDisplayCurrencyOID(), getUriPath());
        transactionCurrencyTreeDataNode.setSymbol(getSymbol());
        transactionCurrencyTreeDataNode.setRowFormatID(getRowFormatID());
        // The setter takes no argument, so the flag is switched on only when the source has it,
        // and otherwise stays as the new node starts.
        if (isShowChangeEventProtocolEnabled()) {
            transactionCurrencyTreeDataNode.setShowChangeEventProtocolEnabled();
        }
        return transactionCurrencyTreeDataNode;
    }
}
