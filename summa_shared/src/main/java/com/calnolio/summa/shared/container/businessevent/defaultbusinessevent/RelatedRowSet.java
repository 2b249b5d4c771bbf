/*
 * Keeps a growing set of position model keys, used exactly as given, and builds from the shared
 * sub-block map one row list sorted by debit/credit order. selectRows must run first, as rows is
 * null until then. reassignRow syncs the map with rows a caller added to or dropped from the live
 * list returned by getRows. It files rows under 1717 or 1818 by their account's debit side and
 * renumbers them.
 */
package com.calnolio.summa.shared.container.businessevent.defaultbusinessevent;

import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

final class RelatedRowSet implements Serializable {
    private Map<Long, SubBlock> subBlocks;
    private List<Row> rows;
    private Set<Long> selectedOids = new HashSet<>();
    /**
     * An unmodifiable view of selectedOids, not a copy, so it follows later selectRows and
     * clearSelection calls while callers cannot change it.
     */
    private Set<Long> allRelatedPositionModelOIDs;

    RelatedRowSet(Map<Long, SubBlock> subBlocks) {
        this.subBlocks = subBlocks;
        allRelatedPositionModelOIDs = Collections.unmodifiableSet(selectedOids);
    }

    public Set<Long> getAllRelatedPositionModelOIDs() {
        return allRelatedPositionModelOIDs;
    }

    void selectRows(long[] oids){
        for (long oid : oids){
            // No sign change here: 5 and -5 are kept as two keys, and repeated keys collapse in
            // the set.
            selectedOids.add(oid);
        }
        List<SubBlock> correspondingSubBlocks = new ArrayList<>();
        int rowsCount = 0;
        // A key mapped to null passes containsKey but yields an empty block, so it adds no rows.
        for (Long oid : selectedOids) {
            if (subBlocks.containsKey(oid)) {
                SubBlock subBlock = subBlocks.get(oid);
                rowsCount += subBlock == null ? 0 : subBlock.rowCount();
                if (subBlock == null) {
                    subBlock = new SubBlock();
                }
                correspondingSubBlocks.add(subBlock);
            }
        }
        this.rows = new ArrayList<>(rowsCount);
        for (SubBlock subBlock : correspondingSubBlocks) {
            for (Row row : subBlock.getRows()) {
                rows.add(row);
            }
        }
        Set<Integer> debitCreditOrders = rows.stream().map(Row::getDebitCreditOrder).collect(Collectors.toSet());
        Optional<Integer> optMax = debitCreditOrders.stream().max(Comparator.<Integer>naturalOrder());
        if (optMax.isPresent()) {
            int maxDebitCrediOrder = optMax.get();
            // Unnumbered rows (-1) follow the current maximum in list order: with 1, -1, 4 the -1
            // becomes 5, and the sort then gives 1, 4, 5.
            if (debitCreditOrders.contains(-1)) {
                for (Row row : rows) {
                    if (row.getDebitCreditOrder() == -1) {
                        row.setDebitCreditOrder(++maxDebitCrediOrder);
                    }
                }
            }
            Collections.sort(rows, (row1, row2) -> Integer.valueOf(row1.getDebitCreditOrder()).compareTo(Integer.valueOf(row2.getDebitCreditOrder())));
        }
    }

    /**
     * Reassigns a related row according to the given account node and renumbers
     * the debit/credit order of the other rows.
     *
     * @param row                    the related row to be reassigned
     * @param accountTreeDataNode    the account node, may be null
     */
    void reassignRow(Row row, AccountTreeDataNode accountTreeDataNode) {
        //check for removed related rows
        Set<Row> oldRows = selectedOids.stream().map(subBlocks::get).filter(subBlock -> subBlock != null).flatMap(subBlock -> subBlock.getRows().stream()).collect(Collectors.toSet());
        // Selected oids without a block or mapped to null are skipped. Rows in those blocks that are no longer
        // in the list are removed from block 1717 or 1818.
        Set<Row> toRemove = new HashSet<>( oldRows );
        toRemove.removeAll( rows );
        for( Row rr : toRemove ) {
            long positionModelOIDToUse = rr.getAccount().isDebitValueHolder() ? 1717L : 1818L;
            SubBlock block = subBlocks.get(positionModelOIDToUse);
            if( block != null ) {
                block.removeRow(rr);
            }
        }

        int debitCreditOrder = 0;
        for (Row rr : rows) {
            // take care of new rows
            if (!oldRows.contains(rr)) {
                // A row in the list but in no selected block was added by a caller and goes to
                // 1717 for a debit account, otherwise to 1818.
                long positionModelOIDToUse = rr.getAccount().isDebitValueHolder() ? 1717L : 1818L;
                SubBlock block = subBlocks.get(positionModelOIDToUse);
                if (block == null) {
                    block = new SubBlock();
                    subBlocks.put(positionModelOIDToUse, block);
                }
                block.addRow(rr);
            }

            // this is the related row that we want to reassign
            if (accountTreeDataNode != null && rr.equals(row)) {
                boolean toBeDebitRow = accountTreeDataNode.isDebitValueHolder();
                long newPositionModelOID = toBeDebitRow ? 1717L : 1818L;
                boolean oldRowisDebit = rr.getAccount().isDebitValueHolder();
                long oldPositionModelOID = oldRowisDebit ? 1717L : 1818L;
                // getAccount still reports the old side; when the node's side differs, the row is
                // added to the new block first, then removed from the old one.
                if (toBeDebitRow != oldRowisDebit) {
                    SubBlock block = subBlocks.get(newPositionModelOID);
                    if (block == null) {
                        block = new SubBlock();
                        subBlocks.put(newPositionModelOID, block);
                    }
                    block.addRow(rr);

                    block = subBlocks.get(oldPositionModelOID);
                    // The block for the row's current side must already exist; with assertions off, a
                    // missing one throws NullPointerException.
                    assert(block != null);
                    block.removeRow(rr);
                }
            }

            else
            {
                // Skips the target when a node is given: with A, B, C and target B, A gets 0, C
                // gets 1 and B keeps its order.
                rr.setDebitCreditOrder(debitCreditOrder++);
            }
        }
    }

    /**
     * Returns the live list, not a copy; changes made to it are what reassignRow later reconciles.
     */
    List<Row> getRows() {
        return rows;
    }

    void clearSelection() {
        this.rows.clear();
        this.selectedOids.clear();
    }

}
