/*
 * An account node attached under a position; it differs from AccountTreeDataNode only in how strip
 * builds its copy.
 */
package com.calnolio.summa.shared.positionelement;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public class PositionAccountTreeDataNode extends AccountTreeDataNode {
    public PositionAccountTreeDataNode(long objectID, @NotNull NameData nameData, String delegateClass,
                                       AccountType type, IdentifiableView transactionCategory,
                                       boolean debitValueHolder, URIPath uriPath) {
        super(objectID, nameData, delegateClass, type, transactionCategory, debitValueHolder, uriPath);
    }

    @Override
    public PositionAccountTreeDataNode strip() {
        PositionAccountTreeDataNode node = new PositionAccountTreeDataNode(getObjectID(), getNameData(), getDelegateClass(), getType(),
                getTransactionCategory(), isDebitValueHolder(), getUriPath());
        node.setSymbol(getSymbol());
        node.setRowFormatID(getRowFormatID());
        node.setParentPosition(new ParentPosition(getParentPosition()));
        node.setPositionModelOID(getPositionModelOID());
        node.setFinancialAreaOIDs(getFinancialAreaOIDs());
        node.setDefaultRetainedEarningsAccount(isDefaultRetainedEarningsAccount());
        if (isShowChangeEventProtocolEnabled()) node.setShowChangeEventProtocolEnabled();
        return node;
    }
}
