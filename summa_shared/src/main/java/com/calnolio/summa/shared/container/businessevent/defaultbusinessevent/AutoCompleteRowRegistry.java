package com.calnolio.summa.shared.container.businessevent.defaultbusinessevent;

import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one AutoCompleteRowSet per key. All sets share the container's sub-block map, so changes
 * made through one set are seen by the others.
 */
final class AutoCompleteRowRegistry implements Serializable {

    private final BlockContainer blockContainer;
    /**
     * Mapping of rows related to the default entity
     */
    private Map<Long, AutoCompleteRowSet> rowSetsByKey = new HashMap<>();

    AutoCompleteRowRegistry(BlockContainer blockContainer) {
        this.blockContainer = blockContainer;
    }

    public void initializeCreditDebitAutoCompleteRow(long key, long[] oids) {
        AutoCompleteRowSet set = rowSetsByKey.get(key);
        if (set != null) {
            // Clearing first makes selectRows use only the new oids instead of merging them with
            // the old ones.
            set.clearSelection();
        } else {
            set = new AutoCompleteRowSet(blockContainer.getSubBlockMap());
            rowSetsByKey.put(key, set);
        }
        set.selectRows(oids);
    }

    List<Row> getRows(long defaultRowOID) {
        // The key must have been initialized first, otherwise this throws NullPointerException.
        return rowSetsByKey.get(defaultRowOID).getRows();
    }

    /**
     * @param defaultRowOID the default row for which related rows are to be retrieved
     * @param index         the index of the related row to be retrieved
     * @return related row of a default row at the specified index
     */
    Row getRow(long defaultRowOID, int index) {
        AutoCompleteRowSet set = rowSetsByKey.get(defaultRowOID);
        // Returns null for an empty list; otherwise index must be within the list.
        return set.getRows().isEmpty() ? null : set.getRows().get(index);
    }

    /**
     * Reassigns a related row according to the given account node and renumbers
     * the debit/credit order of the other rows.
     *
     * @param defaultRowOID the defaultRow key
     * @param row           the related row to be reassigned
     * @param node          the account node
     */
    void reassignRow(long defaultRowOID, Row row, AccountTreeDataNode node) {
        AutoCompleteRowSet rowSet = rowSetsByKey.get(defaultRowOID);
        rowSet.reassignRow(row, node);
    }
}
