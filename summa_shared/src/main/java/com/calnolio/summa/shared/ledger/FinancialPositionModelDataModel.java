package com.calnolio.summa.shared.ledger;

import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.sarah.shared.datamodel.MapDataModelEvent;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds maps that index FinancialPositionModelTreeDataNodes by their OID,
 * together with the list of surrounding ledgers they were put in.
 * Surrounding ledgers are not returned for transaction categories.
 */
public class FinancialPositionModelDataModel extends MapDataModel<Long, List<FinancialPositionModelTreeDataNode>> {

    /**
     * Each index is keyed by member node OID, not by the map key passed to put. Every member of
     * one stored list points to the same list and the same array.
     */
    private final Map<Long, FinancialPositionModelTreeDataNode> positionModels = new HashMap<>();
    private final Map<Long, List<FinancialPositionModelTreeDataNode>> surroundingLedgers = new HashMap<>();
    private final Map<Long, long[]> surroundingLedgerOIDs = new HashMap<>();
    /** The indexed list for each map key passed to put. */
    private final Map<Long, List<FinancialPositionModelTreeDataNode>> listsByKey = new HashMap<>();

    public FinancialPositionModelDataModel(DataModelGeneratorParameter parameter) {
        super(parameter);
    }

    /**
     * Retrieve a FinancialPositionModel by OID.
     *
     * @param financialPositionModelOID the OID of the ledger
     * @return the ledger
     */
    @Nullable
    public FinancialPositionModelTreeDataNode getFinancialPositionModel(final long financialPositionModelOID) {
        // Returns null for an OID that was never in a stored list or whose key was removed.
        return positionModels.get(financialPositionModelOID);
    }

    /**
     * Retrieve the surrounding ledgers of a given ledger.
     *
     * @param ledgerOID the OID of the ledger to find surrounding ledgers for
     * @return the list of surrounding ledgers, including the ledger whose OID was given.
     */
    @NotNull
    public List<FinancialPositionModelTreeDataNode> getSurroundingLedgers(final long ledgerOID) {
        // Unknown OIDs and transaction categories both yield an empty list. Otherwise the stored
        // list itself is returned, not a copy.
        final FinancialPositionModelTreeDataNode accountOrTransactionCategory = positionModels.get(ledgerOID);
        if (accountOrTransactionCategory == null) {
            return Collections.emptyList();
        }
        final PositionModelType type = accountOrTransactionCategory.getPositionModelType();
        if (type == PositionModelType.TransactionCategory) {
            return Collections.emptyList();
        }
        final List<FinancialPositionModelTreeDataNode> result = surroundingLedgers.get(ledgerOID);
        return result == null ? Collections.emptyList() : result;
    }

    /**
     * Retrieve the surrounding ledger oids of a given ledger.
     *
     * @param ledgerOID the OID of the ledger to find surrounding ledger oids for
     * @return the array of OIDs of surrounding ledgers
     */
    @NotNull
    public long[] getSurroundingLedgerOIDs(final long ledgerOID) {
        // Same rules as getSurroundingLedgers. The returned array is shared by all members of its
        // list, so writing to it changes what other callers see.
        final FinancialPositionModelTreeDataNode accountOrTransactionCategory = positionModels.get(ledgerOID);
        if (accountOrTransactionCategory == null) {
            return new long[0];
        }
        final PositionModelType type = accountOrTransactionCategory.getPositionModelType();
        if (type == PositionModelType.TransactionCategory) {
            return new long[0];
        }
        long[] result = surroundingLedgerOIDs.get(ledgerOID);
        return result == null ? new long[0] : result;
    }


    @Override
    public DataModelEvent executeUpdateOperation(AbstractDataModelUpdate.UpdateOperation updateOperation) {
        // The base update runs first, so the removal below follows a map that has already changed.
        DataModelEvent dataModelEvent = super.executeUpdateOperation(updateOperation);
        if (dataModelEvent instanceof MapDataModelEvent) {
            byte eventType = dataModelEvent.getActionType();
            @SuppressWarnings("unchecked")
            final Long affectedIdentifiableOID = ((MapDataModelEvent<Long, List<FinancialPositionModelTreeDataNode>>) dataModelEvent).getKey();
            switch (eventType) {
                // value removed
                case 31:
                    // Entries stored under the removed map key and under the OIDs of its list members are dropped here.
                    surroundingLedgers.remove(affectedIdentifiableOID);
                    surroundingLedgerOIDs.remove(affectedIdentifiableOID);
                    positionModels.remove(affectedIdentifiableOID);
                    final List<FinancialPositionModelTreeDataNode> removedList = listsByKey.remove(affectedIdentifiableOID);
                    if (removedList != null) {
                        for (FinancialPositionModelTreeDataNode member : removedList) {
                            long memberOID = member.getObjectID();
                            if (surroundingLedgers.get(memberOID) == removedList) {
                                surroundingLedgers.remove(memberOID);
                                surroundingLedgerOIDs.remove(memberOID);
                                positionModels.remove(memberOID);
                            }
                        }
                    }
                default:
                    break;
            }
        }

        return dataModelEvent;
    }

    @Override
    public List<FinancialPositionModelTreeDataNode> put(Long key, List<FinancialPositionModelTreeDataNode> value) {
        List<FinancialPositionModelTreeDataNode> result = super.put(key, value);
        // Reads back what the map holds after the put and indexes every node in that list.
        List<FinancialPositionModelTreeDataNode> financialPositionmodelsList = get(key);
        listsByKey.put(key, financialPositionmodelsList);
        // OIDs keep list order. For example, nodes with OIDs 11 and 12 give [11, 12] for both 11
        // and 12.
        long[] ledgerOIDs = new long[financialPositionmodelsList.size()];
        for (int i = 0; i < financialPositionmodelsList.size(); i++) {
            FinancialPositionModelTreeDataNode fpmtdn = financialPositionmodelsList.get(i);
            ledgerOIDs[i] = fpmtdn.getObjectID();
        }
        for (FinancialPositionModelTreeDataNode financialPositionModel : financialPositionmodelsList) {
            // If an OID appears again in a later put, the later list and array replace the earlier
            // ones for it.
            long oid = financialPositionModel.getObjectID();
            positionModels.put(oid, financialPositionModel);
            surroundingLedgers.put(oid, financialPositionmodelsList);
            surroundingLedgerOIDs.put(oid, ledgerOIDs);
        }
        return result;
    }
}
