package com.calnolio.summa.shared.etl.fsa.transfer;

import com.calnolio.summa.shared.etl.fsa.transfer.AttributeOperation.OperationType;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseTransferContainers.YearPeriod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps at most one attribute operation per year/period key and decides which of two competing
 * operations survives.
 */
class PendingOperations {

    private Map<YearPeriod, AttributeOperation> operations = new HashMap<>();

    /**
     * DELETE replaces every other type and is never replaced itself. UPDATE replaces INSERT_OLD,
     * INSERT_NEW and BLOCK. INSERT_NEW replaces INSERT_OLD, and another INSERT_NEW only when
     * replaceExisting is set. INSERT_OLD and BLOCK never replace an existing entry.
     */
    void addOperation(final YearPeriod period, final AttributeOperation newOperation) {

        final AttributeOperation oldOperation = operations.get(period);
        if (oldOperation == null) {
            operations.put(period, newOperation);
        } else {
            switch (oldOperation.getOperationType()) {
                case INSERT_OLD:
                    // A pending insert of existing data is replaced by a deletion,
                    // an update or a new insert.
                    switch (newOperation.getOperationType()) {
                        case DELETE:
                        case UPDATE:
                        case INSERT_NEW:
                            operations.put(period, newOperation);
                            break;
                        default:
                            break;
                    }
                    break;
                case INSERT_NEW:
                    switch (newOperation.getOperationType()) {
                        case DELETE:
                        case UPDATE:
                            operations.put(period, newOperation);
                            break;
                        // The cast requires every INSERT_NEW operation to be an
                        // InsertAttributeOperation.
                        case INSERT_NEW:
                            // Duplicate insert for the same key: only replaced when the
                            // new operation asks for it.
                            if (((InsertAttributeOperation) newOperation).isReplaceExisting()) {
                                operations.put(period, newOperation);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // A second UPDATE for the same key is dropped, so the first update's values are
                // kept.
                case UPDATE:
                    switch (newOperation.getOperationType()) {
                        case DELETE:
                            // A new deletion operation for this period discards
                            // any previous update values.
                            operations.put(period, newOperation);
                            break;
                        default:
                            break;
                    }
                    break;
                case BLOCK:
                    // Period key blocked - only deletions and updates replace the block.
                    switch (newOperation.getOperationType()) {
                        case DELETE:
                        case UPDATE:
                            operations.put(period, newOperation);
                            break;
                        default:
                            break;
                    }
                    break;
                // A pending DELETE lands here and is kept against any later operation.
                default:
                    break;
            }
        }
    }

    /**
     * Groups all the pending operations by their operation type.
     *
     * @return a map of Attribute operations grouped by the operation type.
     */
    Map<OperationType, List<AttributeOperation>> groupByOperationType() {
        final Map<OperationType, List<AttributeOperation>> result = new HashMap<>();

        List<AttributeOperation> opList;

        // HashMap iteration has no defined order, so operations within a list follow no period
        // order. Types with no operations get no entry.
        for (final AttributeOperation op : operations.values()) {

            opList = result.get(op.getOperationType());

            if (opList == null) {
                opList = new ArrayList<>();
                result.put(op.getOperationType(), opList);
            }

            opList.add(op);
        }

        return result;
    }

    /**
     * Blocks a period key by replacing any pending operation for it with a
     * block operation.
     *
     * @param periodKey the period key to block
     */
    void blockPeriodKey(final YearPeriod periodKey) {
        // Unlike addOperation, this replaces whatever is pending for the key, including a DELETE.
        operations.remove(periodKey);
        operations.put(periodKey, new BlockPeriodKeyOperation());
    }
}
