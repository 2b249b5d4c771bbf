package com.calnolio.summa.database.notification;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import org.jetbrains.annotations.Nullable;

/** Marks events providing a {@link Account} and allows for populating
 * a corresponding   {@link  AccountTreeDataNode}.
 * 
 */
public interface AccountTreeDataNodeModelEvent extends AccountModelEvent {

    Account getAccount();

    /**
     * This may be null, so callers must handle a missing node.
     */
    @Nullable
    AccountTreeDataNode getTreeDataNode();

    void setTreeDataNode(AccountTreeDataNode node);

}
