package com.calnolio.summa.shared.container.businessevent.defaultbusinessevent;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one RelatedRowSet per default row key. All sets share the container's sub-block map.
 */
final class RelatedRowRegistry implements Serializable {

    private final BlockContainer blockContainer;
    /** Mapping of rows related to the default entity */
    private Map<Long, RelatedRowSet> rowSetsByKey = new HashMap<>();

    RelatedRowRegistry(BlockContainer blockContainer) {
        this.blockContainer = blockContainer;
    }

    FormattedNumber getFormattedSum(long defaultRowOID, int sortstufe, boolean isPercentage, int numberOfDecimals, boolean summingUpNegativeAmounts) {
        RelatedRowSet set = this.rowSetsByKey.get(defaultRowOID);
        if (set == null) {
            // An unknown key gives zero with the requested number of decimals rather than
            // throwing.
            return new FormattedNumber(0L, numberOfDecimals, false);
        }
        List<Row> rows = set.getRows();
        return blockContainer.calculateFormattedSum(sortstufe, rows, isPercentage, numberOfDecimals, summingUpNegativeAmounts);
    }

    long calculateTotal(long defaultRowOID, int numberOfDecimals, boolean isPercentage, int sortstufe) {
        RelatedRowSet set = this.rowSetsByKey.get(defaultRowOID);
        long value = 0;
        if (set != null) {
            // The total runs over the selected position model OIDs, not over the rows list. The
            // set is a live view, so it reflects the current selection.
            Set<Long> positionModelOIDs = set.getAllRelatedPositionModelOIDs();
            for (Long positionModelOID : positionModelOIDs) {
                // Each per-OID total is cut to a long with longValue and summed, and long addition
                // wraps silently on overflow.
                value +=  blockContainer.calculateTotalSumForPositionModelOID( positionModelOID, numberOfDecimals,  isPercentage,  sortstufe, true).longValue();
            }
        }
        return value;
    }

    /**
     * Whether this default row has a non-zero value in at least one booking month
     *
     * @param isPercentage  should the value be calculated as percentage
     */
    boolean hasNonZeroValue(long defaultRowOID, boolean isPercentage, int numberOfDecimals, boolean summingUpNegativeAmounts) {
        RelatedRowSet rowSet = this.rowSetsByKey.get(defaultRowOID);
        if (rowSet != null) {

            // Each booking month index is passed as the sortstufe. The loop returns at the first
            // non-zero sum; an unknown key gives false.
            for (int i = 0; i < blockContainer.getBookingMonthContainers().size(); i++) {
                if( blockContainer.calculateFormattedSum( i, rowSet.getRows(), isPercentage, numberOfDecimals, summingUpNegativeAmounts ).longValue() != 0 ) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    void initializeRelatedRows(long key, long[] oids) {
        RelatedRowSet set = rowSetsByKey.get(key);
        if(set!=null){
            // Clearing first replaces the previous selection instead of adding to it.
            set.clearSelection();
        }
        else{
            set = new RelatedRowSet(blockContainer.getSubBlockMap());
            this.rowSetsByKey.put(key, set);
        }
        set.selectRows(oids);
    }

    List<Row> getRows(long defaultRowOID) {
        // An unknown key throws NullPointerException.
        return rowSetsByKey.get(defaultRowOID).getRows();
    }

    /**
     * @param defaultRowOID
     * 		the default row for which related rows are to be retrieved
     * @param index
     * 		the index of the related row to be retrieved
     * @return related row of a default row at the specified index
     */
    Row getRow(long defaultRowOID, int index) {
        RelatedRowSet set = rowSetsByKey.get(defaultRowOID);
        // Returns null for an empty list; otherwise index must be within the list, and the key
        // must exist.
        return set.getRows().isEmpty() ? null : set.getRows().get(index);

    }

    /**
     * Reassigns a related row according to the given account node and renumbers
     * the debit/credit order of the other rows.
     *
     * @param defaultRowKey         the defaultRow key
     * @param row                   the related row to be reassigned
     * @param accountTreeDataNode   the account node
     */
    void reassignRow(long defaultRowKey, Row row, AccountTreeDataNode accountTreeDataNode) {
        RelatedRowSet rowSet = rowSetsByKey.get(defaultRowKey);
        rowSet.reassignRow(row, accountTreeDataNode);
    }
}
