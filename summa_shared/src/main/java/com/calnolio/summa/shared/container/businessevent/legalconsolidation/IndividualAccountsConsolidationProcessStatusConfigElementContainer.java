/*
 * Status-check element whose subject is a list of accounts. The list starts empty and can be
 * edited by index through this class or directly through the list it returns.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

public class IndividualAccountsConsolidationProcessStatusConfigElementContainer extends
        ConsolidationProcessStatusConfigElementContainer {

    private List<IdentifiableView> accounts;


    /**
     * Default element: the NIL name, the BEN_PARENT_BALANCE_CHECK type and no accounts.
     */
    public static IndividualAccountsConsolidationProcessStatusConfigElementContainer getDefaultContainer() {
        return new IndividualAccountsConsolidationProcessStatusConfigElementContainer( (NameData) Name.NIL,
                ConsolidationProcessStatusConfigElementContainer.BEN_PARENT_BALANCE_CHECK );
    }


    public IndividualAccountsConsolidationProcessStatusConfigElementContainer( NameData _name, byte _checkType ) {
        super( _name, _checkType );

        accounts = new ArrayList<IdentifiableView>();
    }


    public int getAccountCount() {
        return accounts.size();
    }

    /**
     * Returns the live list, not a copy, so changes through it affect this element.
     */
    public List<IdentifiableView> getAccountList() {
        return accounts;
    }


    /**
     * Uses the elements' equals and returns -1 when the account is not in the list.
     */
    public int indexOf( AccountTreeDataNode _account ) {
        return accounts.indexOf( _account );
    }


    public IdentifiableView getAccount( int _ndx ) {
        return accounts.get( _ndx );
    }

    /**
     * Accepts the same account twice; indexOf then finds the first copy.
     */
    public void addAccount( AccountTreeDataNode _account ) {
        accounts.add( _account );
    }

    /**
     * Removes by position; an index outside 0..count-1 throws IndexOutOfBoundsException.
     */
    public void removeAccount( int _ndx ) {
        accounts.remove( _ndx );
    }

    public void clearAccounts() {
        accounts.clear();
    }

}
