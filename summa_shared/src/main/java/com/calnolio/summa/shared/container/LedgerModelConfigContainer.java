/*
 * Holds the configuration of a ledger model and answers which workspace elements may be created
 * under a selection. The constructor copies the permitted elements and position model OIDs into
 * its own hash sets, so later changes to the caller's collections do not reach this object, and
 * duplicates collapse. isCreatableWorkspaceElementPermitted checks ordinary elements against the
 * permitted set alone. Reference elements also go through isElementPermittedForPositionModel,
 * using the position model of the selected tree node. createClone rebuilds an equal instance,
 * including the superclass's check-assignment flag.
 */
package com.calnolio.summa.shared.container;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.ledger.LedgerType;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ln.base_data.Data;

public class LedgerModelConfigContainer extends FinancialPositionModelConfigContainer
{
    private final AccountType rootAccountType;
    private final LedgerType ledgerType;
    private final boolean suSaImportEnabled;
    /**
     * Not final, yet nothing here writes it after construction; getTypeDescription combines it
     * with ledgerType.
     */
    private boolean debitEqualsCredit;
    // if empty -> no restriction for specific position model otherwise only for containing position model oids
    private final Collection<Long> positionModelOIDs = new HashSet<>();
    private final Set<CreatableWorkspaceElement> permittedElements = new HashSet<>();
    private long generalLedgerOID;

    /**
     * Both collections must be non-null, since HashSet.addAll throws on a null argument.
     */
    public LedgerModelConfigContainer(
            AccountType rootAccountType,
            LedgerType ledgerType,
            boolean suSaImportEnabled,
            Collection<CreatableWorkspaceElement> permittedElements,
            Collection<Long> positionModelOIDs,
            boolean debitEqualsCredit,
            PositionModelType positionModelType,
            long generalLedgerOID)
    {
        super(positionModelType);
        this.rootAccountType = rootAccountType;
        this.ledgerType = ledgerType;
        this.suSaImportEnabled = suSaImportEnabled;
        this.debitEqualsCredit = debitEqualsCredit;
        this.positionModelOIDs.addAll(positionModelOIDs);
        this.permittedElements.addAll(permittedElements);
        this.generalLedgerOID = generalLedgerOID;
    }

    @Override
    public boolean isDebitEqualsCredit()
    {
        return debitEqualsCredit;
    }

    @Override
    public boolean isCreatableWorkspaceElementPermitted(CreatableWorkspaceElement element, IdentifiableView selected)
    {
        // Only returned for non-reference elements; references are decided below from the selected
        // node.
        boolean creatable = permittedElements.contains(element);
        // in case a reference is to be created only return true if actual parent is allowed
        if (CreatableWorkspaceElement.isReference(element))
        {
            if (selected instanceof AccountTreeDataNode)
            {
                return isElementPermittedForPositionModel(((AccountTreeDataNode)selected).getPositionModelOID(), element);
            }
            if (selected instanceof PositionTreeDataNode)
            {
                return isElementPermittedForPositionModel(((PositionTreeDataNode)selected).getPositionModelOID(), element);
            }

            return false;
        }

        return creatable;
    }

    @Override
    public boolean isSuSaImportEnabled()
    {
        return suSaImportEnabled;
    }

    @Override
    public AccountType getRootAccountType()
    {
        return rootAccountType;
    }

    @Override
    public Data getTypeDescription()
    {
        // The description comes from the ledger type together with the debit-equals-credit flag.
        return (Data) LedgerType.getName(ledgerType, isDebitEqualsCredit());
    }

    public long getGeneralLedgerOID()
    {
        return generalLedgerOID;
    }

    @Override
    public LedgerModelConfigContainer createClone()
    {
        // Empty collections are passed here and the copy's own sets are filled directly
        // afterwards, so the clone never shares its sets with this instance.
        LedgerModelConfigContainer copy = new LedgerModelConfigContainer(rootAccountType, ledgerType, suSaImportEnabled, Collections.emptyList(), Collections.emptyList(), debitEqualsCredit, getPositionModelType(), generalLedgerOID);
        copy.permittedElements.addAll(permittedElements);
        copy.positionModelOIDs.addAll(positionModelOIDs);
        // The check-assignment state lives in the superclass and is no constructor argument, so it
        // must be copied separately.
        copy.setCheckAssignmentState(isCheckAssignmentState());
        return copy;
    }

    /**
     * An empty positionModelOIDs set means no restriction, so any position model OID passes as
     * long as the element itself is permitted.
     */
    private boolean isElementPermittedForPositionModel(long requestedPositionModelOID, CreatableWorkspaceElement element)
    {
        return permittedElements.contains(element)
                && (positionModelOIDs.isEmpty() || positionModelOIDs.contains(requestedPositionModelOID));
    }
}
