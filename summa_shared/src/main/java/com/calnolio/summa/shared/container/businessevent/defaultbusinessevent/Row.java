/*
 * Holds one line of a booking table: four tree-data-node dimensions (account, profit center, legal
 * entity partner item, transaction type), a description, a group, a debit/credit order, and a map
 * from column index to BookingValueContainer. The package-private bulk methods and the column
 * methods are driven per row by SubBlock, so one block-wide change reaches every row's dimensions
 * or value columns. Value containers are owned per row: the copy constructor and
 * adjustColumnIndexes create new containers, but putBookingValueContainer and
 * putOrMergeBookingValueContainer store the object they are given.
 */
package com.calnolio.summa.shared.container.businessevent.defaultbusinessevent;

import com.calnolio.lisa.util.MathUtil;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ProfitCenterTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ln.base_util.Util;

public final class Row implements Serializable {
    /**
     * The dimension nodes stay null until set, except for the account, which the single-argument
     * constructor fills in.
     */
    private AccountTreeDataNode account;
    private ProfitCenterTreeDataNode profitCenter;
    private LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem;
    private TransactionTypeTreeDataNode transactionType;

    /**
     * Container for holding the row values
     */
    private final Map<Integer, BookingValueContainer> bookingValueContainers = new HashMap<>();

    private String description;
    private String group;
    /**
     * -1 is the value a new row starts with; it is copied and compared like the other fields.
     */
    private int debitCreditOrder =  -1;


    /**
     * Acts only when this row's account is in the given set, and then rewrites every column's
     * value in place through MathUtil.convertLegacy with the old and new digit counts; rows with
     * other accounts keep their values.
     */
    public void decimalDigitsChanged(Set<AccountTreeDataNode> accounts, int oldDecimalDigits, int newDecimalDigits) {
        if (accounts.contains(account)) {
            for (BookingValueContainer bookingValueContainer : bookingValueContainers.values()) {
                bookingValueContainer.setValue(MathUtil.convertLegacy(bookingValueContainer.getValue(), oldDecimalDigits, newDecimalDigits));
            }
        }
    }

    public Row() {
    }

    public Row(AccountTreeDataNode account) {
        this.account = account;
    }

    /**
     * The dimension nodes are shared by reference, while each column gets a new
     * BookingValueContainer built from the original's container, so the copy has its own container
     * objects per column.
     */
    public Row(Row originalRow) {
        this.account = originalRow.account;
        this.profitCenter = originalRow.profitCenter;
        this.legalEntityPartnerItem = originalRow.legalEntityPartnerItem;
        this.transactionType = originalRow.transactionType;
        this.description = originalRow.description;
        this.group = originalRow.group;
        this.debitCreditOrder = originalRow.debitCreditOrder;

        for (Map.Entry<Integer, BookingValueContainer> entry : originalRow.bookingValueContainers.entrySet()) {
            bookingValueContainers.put(entry.getKey(), new BookingValueContainer(entry.getValue()));
        }
    }

    public AccountTreeDataNode getAccount() {
        return account;
    }

    public Row setAccount(AccountTreeDataNode account) {
        this.account = account;
        return this;
    }

    public LegalEntityPartnerItemTreeDataNode getLegalEntityPartnerItem() {
        return legalEntityPartnerItem;
    }

    public Row setLegalEntityPartnerItem(LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem) {
        this.legalEntityPartnerItem = legalEntityPartnerItem;
        return this;
    }

    public TransactionTypeTreeDataNode getTransactionType() {
        return transactionType;
    }

    public Row setTransactionType(TransactionTypeTreeDataNode transactionType) {
        this.transactionType = transactionType;
        return this;
    }

    public ProfitCenterTreeDataNode getProfitCenter() {
        return profitCenter;
    }

    public Row setProfitCenter(ProfitCenterTreeDataNode profitCenter) {
        this.profitCenter = profitCenter;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Row setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public int getDebitCreditOrder() {
        return debitCreditOrder;
    }

    public void setDebitCreditOrder(int debitCreditOrder) {
        this.debitCreditOrder = debitCreditOrder;
    }


    /**
     * retrieves an unmodifiable view of the BookingValueContainers by column
     */
    public Map<Integer, BookingValueContainer> getBookingValueContainers() {
        return Collections.unmodifiableMap(bookingValueContainers);
    }

    public BookingValueContainer getBookingValueContainerAt(int column) {
        return bookingValueContainers.get(column);
    }

    /**
     * Allows to put a BookingValueContainer into this row at a certain column.
     *
     * @param bookingValueContainer the BookingValueContainer to put into this row
     * @param column                the column into which to put the BookingValueContainer
     */
    public void putBookingValueContainer(int column, BookingValueContainer bookingValueContainer) {
        bookingValueContainers.put(column, bookingValueContainer);
    }

    /**
     * If the column is empty, the given container is stored as is. Otherwise add is called on the
     * given container with the old one, and the given container replaces the old one, so the
     * caller's object is changed and kept by this row.
     */
    public void putOrMergeBookingValueContainer(int columnIndex, BookingValueContainer bookingValueContainer) {
        bookingValueContainers.merge(columnIndex, bookingValueContainer,
            (BookingValueContainer existingBookingValueContainer, BookingValueContainer newBookingValueContainer) -> {
                newBookingValueContainer.add(existingBookingValueContainer);
                return newBookingValueContainer;

            });
    }

    /**
     * Moves column values by the mapping and then drops every column at or past
     * firstFreeColumnIndex, including targets just written there. Columns that are not mapping
     * keys keep their index.
     */
    public void adjustColumnIndexes(Map<Integer, Integer> columnMapping, int firstFreeColumnIndex) {
        // The snapshot is needed because targets can collide with sources: for the mapping {0->1,
        // 1->0}, both keys are removed first, then the old column 0 goes to 1 and the old column 1
        // goes to 0. Reading the live map instead would pick up values that were already
        // overwritten.
        Map<Integer, BookingValueContainer> oldMap = new HashMap<>(bookingValueContainers);
        columnMapping.keySet().forEach(bookingValueContainers::remove);
        for (Map.Entry<Integer, Integer> e : columnMapping.entrySet()) {
            Integer columnIndex = e.getKey();
            // A mapped source column this row lacks writes nothing, so an unmapped value already
            // sitting at its target index survives.
            if (oldMap.containsKey(columnIndex)) {
                Integer changedColumnIndex = e.getValue();
                bookingValueContainers.put(changedColumnIndex, new BookingValueContainer(oldMap.get(columnIndex)));
            }
        }
        //delete the ones with index >= firstFreeColumnIndex
        bookingValueContainers.keySet().removeIf(i -> i >= firstFreeColumnIndex);
    }

    /**
     * Compares every field, including the full column map, so two rows with equal dimensions but
     * different values are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Row row = (Row) o;

        if (debitCreditOrder != row.debitCreditOrder) return false;
        if (!Objects.equals(account, row.account)) return false;
        if (!Objects.equals(transactionType, row.transactionType))
            return false;
        if (!Objects.equals(legalEntityPartnerItem, row.legalEntityPartnerItem))
            return false;
        if (!Objects.equals(profitCenter, row.profitCenter)) return false;
        if (!Objects.equals(group, row.group)) return false;
        if (!Objects.equals(description, row.description)) return false;
        return bookingValueContainers.equals(row.bookingValueContainers);
    }

    @Override
    public int hashCode() {
        int result = account != null ? account.hashCode() : 0;
        result = 31 * result + (profitCenter != null ? profitCenter.hashCode() : 0);
        result = 31 * result + (legalEntityPartnerItem != null ? legalEntityPartnerItem.hashCode() : 0);
        result = 31 * result + (transactionType != null ? transactionType.hashCode() : 0);
        result = 31 * result + bookingValueContainers.hashCode();
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (group != null ? group.hashCode() : 0);
        result = 31 * result + debitCreditOrder;
        return result;
    }

    /**
     * Deletes the listed column indexes without shifting the remaining ones; adjustColumnIndexes
     * does the renumbering.
     */
    void removeColumns(List<Integer> columnsToRemove) {
        bookingValueContainers.entrySet().removeIf(e -> columnsToRemove.contains(e.getKey()));
    }

    void replaceAccount(Set<AccountTreeDataNode> accounts, AccountTreeDataNode replacingAccount) {
        if (accounts.contains(account)) {
            // The category check has to use the old account, so it runs before setAccount. A
            // transaction type is cleared only when the categories differ; otherwise it is kept
            // with the new account.
            if (!Util.equals(account.getTransactionCategory(), replacingAccount.getTransactionCategory())) {
                setTransactionType(null);
            }
            setAccount(replacingAccount);
        }
    }

    void replaceProfitCenter(Set<ProfitCenterTreeDataNode> profitCenters, ProfitCenterTreeDataNode replacingProfitCenter) {
        if (profitCenters.contains(profitCenter)) {
            setProfitCenter(replacingProfitCenter);
        }
    }

    /**
     * Clears the transaction type only for rows whose account is in the set, leaving the account
     * itself unchanged.
     */
    void clearTransactionTypeForAccounts(Set<AccountTreeDataNode> accounts) {
        if (accounts.contains(account) && transactionType != null) {
            setTransactionType(null);
        }
    }
}
