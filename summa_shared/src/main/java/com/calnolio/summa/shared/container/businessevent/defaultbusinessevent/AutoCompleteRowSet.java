/*
 * Keeps a growing set of sub-block keys, stored as negative numbers, and builds from the shared
 * sub-block map one row list sorted by debit/credit order. selectRows must run first, since rows
 * is null until then. getRows hands out the live list. reassignRow syncs the map with rows a
 * caller added to or dropped from that list, moves one row between blocks -1717 and -1818 when its
 * side changes, and renumbers the others.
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
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

final class AutoCompleteRowSet implements Serializable {
    private Map<Long, SubBlock> subBlocks;
    private List<Row> rows;
    private Set<Long> selectedOids = new HashSet<>();

    public AutoCompleteRowSet(Map<Long, SubBlock> subBlocks) {
        this.subBlocks = subBlocks;
    }

    void clearSelection() {
        this.rows.clear();
        this.selectedOids.clear();
    }

    void selectRows(long[] oids){
        // oids are always stored as negative keys
        for (long oid : oids){
            // Negative values pass through and others are negated, so 5 and -5 name the same key
            // -5, and 0 stays 0.
            long oidToUse = oid < 0 ? oid : -oid ;
            selectedOids.add(oidToUse);
        }
        List<SubBlock> correspondingSubBlocks = new ArrayList<>();
        int rowsCount = 0;
        this.rows = new ArrayList<>(rowsCount);
        // Missing keys are skipped, and a key mapped to null adds no rows; HashSet order is not
        // fixed, hence the sort below.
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
            // Rows with order -1 are numbered after the current maximum: 0, 2, -1, -1 become 0, 2,
            // 3, 4, and rows that are all -1 become 0, 1, 2.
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

    List<Row> getRows() {
        return rows;
    }

    void reassignRow(Row row, AccountTreeDataNode node) {
        //check for removed related rows
        Set<Row> oldRows = selectedOids.stream().map(subBlocks::get).filter(Objects::nonNull).flatMap(subBlock -> subBlock.getRows().stream()).collect(Collectors.toSet());
        // Rows still in the selected blocks but gone from the live list are removed from the side
        // block their account points to, if that block exists.
        Set<Row> toRemove = new HashSet<>(oldRows);
        toRemove.removeAll(rows);
        for (Row rr : toRemove) {
            long positionModelOIDToUse = rr.getAccount().isDebitValueHolder() ? -1717L : -1818L;
            SubBlock block = subBlocks.get(positionModelOIDToUse);
            if (block != null) {
                block.removeRow(rr);
            }
        }

        int debitCreditOrder = 0;
        for (Row rr : rows) {
            // take care of new rows
            if (!oldRows.contains(rr)) {
                // Rows new to the list go to -1717 for a debit account, otherwise to -1818, and
                // the block is created if absent.
                long positionModelOIDToUse = rr.getAccount().isDebitValueHolder() ? -1717L : -1818L;
                SubBlock block = subBlocks.get(positionModelOIDToUse);
                if (block == null) {
                    block = new SubBlock();
                    subBlocks.put(positionModelOIDToUse, block);
                }
                block.addRow(rr);
            }

            // this is the related row that we want to reassign
            if (rr.equals(row)) {
                boolean toBeDebitRow = node.isDebitValueHolder();
                long newPositionModelOID = toBeDebitRow ? -1717L : -1818L;

                boolean oldRowisDebit = rr.getAccount().isDebitValueHolder();
                long oldPositionModelOID = oldRowisDebit ? -1717L : -1818L;

                // The account is not changed here, so getAccount still gives the old side; the row
                // is moved only when the node's side differs.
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
                    assert (block != null);
                    block.removeRow(rr);
                }
            } else {
                // Only rows other than the target are counted: with A, B, C and target B, A gets
                // 0, C gets 1 and B keeps its order.
                rr.setDebitCreditOrder(debitCreditOrder++);
            }
        }
    }
}
