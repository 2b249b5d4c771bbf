/*
 * Declares one callback through which an implementer handles a saldo switch for the given account
 * tree node.
 */
package com.calnolio.summa.database.model.account.bookableaccounthandler;

import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

public interface LedgerSaldoSwitchDetailCapable {

    public void handleSaldoSwitch(AccountTreeDataNode aCategoryTreeDataNode);

}
