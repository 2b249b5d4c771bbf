/*
 * Gathers value entries for one ordered pair of consolidation units, with one entry per account
 * and partner item. addValue looks up the entry for a pair by object IDs, or creates and appends
 * it, and then hands the period value to that entry. Readers get a read-only view of the entries.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.DefaultConsolidationValueEntryContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The two units are fixed at construction; only the entry list changes.
 */
public final class ConsolidationRelationContainer implements Serializable {

    /**
     * Entries are kept in insertion order. addValue keeps at most one per account and partner
     * pair, but addEntryDefaultContainer appends without that check.
     */
    private final List<DefaultConsolidationValueEntryContainer> entryDefaultContainers = new ArrayList<DefaultConsolidationValueEntryContainer>();

    private final IdentifiableView                              consolidationUnit1;
    private final IdentifiableView                              consolidationUnit2;


    public ConsolidationRelationContainer( IdentifiableView _consolidationUnit1, IdentifiableView _consolidationUnit2 ) {
        consolidationUnit1 = _consolidationUnit1;
        consolidationUnit2 = _consolidationUnit2;
    }


    public IdentifiableView getConsolidationUnit1() {
        return consolidationUnit1;
    }


    public IdentifiableView getConsolidationUnit2() {
        return consolidationUnit2;
    }


    /**
     * Find-or-create: a second call with the same account and partner object IDs reaches the entry
     * made by the first, so values for both periods end up on one entry. How a repeated period is
     * combined depends on the entry's addValue.
     */
    public void addValue( AccountTreeDataNode _accountDataNode, LegalEntityPartnerItemTreeDataNode _partnerItem, Period _period, long _value ) {
        DefaultConsolidationValueEntryContainer valueEntry = findEntryDefaultContainer( _accountDataNode, _partnerItem );

        if ( valueEntry == null ) {
            valueEntry = new DefaultConsolidationValueEntryContainer( _accountDataNode, _partnerItem );
            addEntryDefaultContainer( valueEntry );
        }

        valueEntry.addValue( _period, _value );
    }


    public List<DefaultConsolidationValueEntryContainer> getEntryDefaultContainers() {
        // A read-only view over the live list: later additions show through it, while add or
        // remove on the view throw UnsupportedOperationException.
        return Collections.unmodifiableList( entryDefaultContainers );
    }


    public void addEntryDefaultContainer( DefaultConsolidationValueEntryContainer _entryDefaultContainer ) {
        entryDefaultContainers.add( _entryDefaultContainer );
    }


    public void clearEntryDefaultContainers() {
        entryDefaultContainers.clear();
    }


    /**
     * Linear scan in which the first entry whose account and partner object IDs both match with ==
     * wins; null means no match. Null arguments throw NullPointerException once any entry exists.
     */
    private DefaultConsolidationValueEntryContainer findEntryDefaultContainer( AccountTreeDataNode _accountDataNode,
        LegalEntityPartnerItemTreeDataNode _partnerItem ) {

        for ( DefaultConsolidationValueEntryContainer entryDefaultContainer : entryDefaultContainers ) {
            if ( entryDefaultContainer.getAccount().getObjectID() == _accountDataNode.getObjectID() ) {
                if ( entryDefaultContainer.getLegalEntityPartnerItem().getObjectID() == _partnerItem.getObjectID() ) {
                    return entryDefaultContainer;
                }
            }
        }

        return null;
    }

}
