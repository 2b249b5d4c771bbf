/*
 * Describes one display currency as a node of a currency tree, carrying the number of decimal
 * digits for its amounts and the object ID of a linked transaction currency, where 0 means none.
 * updateBy copies both values from another node of the same class after the base update.
 * stripToTreeDataNode builds a fresh node from the getters plus symbol, row format ID and the
 * change-event-protocol flag, with no children passed along. The node serves as its own
 * identifiable view and reports the DisplayCurrencies dimension.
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

public final class DisplayCurrencyTreeDataNode extends TreeDataNode implements IdentifiableViewDimNode {

    /**
     * Number of digits to show after the decimal point for the amounts in this display currency.
     */
    private int decimalDigits;

    /**
     * The oid of the corresponding transaction currency tree data node, 0 if there is none.
     */
    private long transactionCurrencyOID;

    public DisplayCurrencyTreeDataNode(
            final long objectID,
            @NotNull final NameData nameData,
            final String delegateClass,
            final int decimalDigits,
            final long transactionCurrencyOID,
            final URIPath uriPath){
        super(objectID, nameData, delegateClass, uriPath);
        this.decimalDigits = decimalDigits;
        this.transactionCurrencyOID = transactionCurrencyOID;
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }

    public long getTransactionCurrencyOID() {
        return transactionCurrencyOID;
    }

    public boolean hasTransactionCurrency() {
        // An OID of 0 marks the absence of a linked transaction currency, so any other value
        // counts as present, even one that resolves to no node.
        return transactionCurrencyOID != 0;
    }

    public boolean isDefaultDisplayCurrencyPlaceHolder() {
        // Decided only by the fixed object ID 1320, not by name or URI path.
        return getObjectID() == 1320L;
    }

    @Override
    public SummaKeys.Constants.Dimension getDimension() {
        return SummaKeys.Constants.Dimension.DisplayCurrencies;
    }

    @Override
    public IdentifiableView getIdentifiableView() {
        return this;
    }

    @Override
    public DisplayCurrencyTreeDataNode strip() {
        // Delegates to stripToTreeDataNode, so both return a new node of this class built the same
        // way.
        return stripToTreeDataNode();
    }

    @Override
    public void updateBy(final Updatable updatableElement) {
        // The base fields are updated before the type check, so they change even when the argument
        // is of another class.
        super.updateBy(updatableElement);
        if (updatableElement instanceof DisplayCurrencyTreeDataNode) {
            final DisplayCurrencyTreeDataNode displayCurrency = (DisplayCurrencyTreeDataNode) updatableElement;
            this.decimalDigits = displayCurrency.getDecimalDigits();
            this.transactionCurrencyOID = displayCurrency.getTransactionCurrencyOID();
        } else {
            // For an argument of another type only a fatal log entry is written, and decimalDigits
            // and transactionCurrencyOID keep their old values.
            Logger.fatal((Data) Text.safeValueOf("I was updated by an Item of Class: "
                    + updatableElement.getClass().getName()));
        }
    }

    @Override
    public DisplayCurrencyTreeDataNode stripToTreeDataNode() {
        final DisplayCurrencyTreeDataNode displayCurrencyTreeDataNode = new DisplayCurrencyTreeDataNode(getObjectID(),
                getNameData(),
                getDelegateClass(),
                getDecimalDigits(),
                getTransactionCurrencyOID(), getUriPath());
        displayCurrencyTreeDataNode.setSymbol(getSymbol());
        displayCurrencyTreeDataNode.setRowFormatID(getRowFormatID());
        // The setter takes no argument, so the flag is switched on only when the source has it,
        // and otherwise stays as the new node starts.
        if (isShowChangeEventProtocolEnabled()) {
            displayCurrencyTreeDataNode.setShowChangeEventProtocolEnabled();
        }
        return displayCurrencyTreeDataNode;
    }
}
