package com.calnolio.summa.database.modelutil;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.shared.container.BookingItem;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ln.base_data.time.point.Date;
import ln.base_util.Util;

/**
 * Provides helpers for business events.
 */
public class BusinessEventSupport {
    /**
     * Calculates the position element key string used for a position element in a booking item.
     *
     * @param posElement
     *            the positionelement from any position.
     * @return String representation.
     */
    public static String getBookingItemKey(Account posElement) {
        // The key depends only on the position model of the account's parent position. Accounts of
        // the same position model therefore share one key.
        return BookingItem.getKey(posElement.getParentPosition().getPositionModel().getObjectID());
    }

    /**
     * Replaces the account for all rows in the given booking item that match any
     * of the given old accounts.
     *
     * @param bookingItem
     *            booking item to be processed.
     * @param oldAccounts
     *            collections of old accounts that are to be replaced. No other accounts may be
     *            replaced and all accounts of this collection must be replaced.
     * @param newAccount
     *            the account that old accounts will be replaced with.
     */
    public static void replaceAccounts(BookingItem bookingItem, Set oldAccounts, Account newAccount) {
        // match by identifiability
        AccountTreeDataNode replaceView = newAccount.createIdentifiableView();

        BookingItem.RowIterator rows = bookingItem.getRowIterator();

        while (rows.hasNext()) {
            BookingItem.Row row = rows.next();

            // Each row is resolved to its Account by object ID, so oldAccounts must contain
            // Account objects, not views.
            Account rowAcc = (Account) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                    row.getAccount().getObjectID());

            // set to replace view if old account found
            if (oldAccounts.contains(rowAcc)) {
                // Every replaced row gets the same view instance, created once above.
                row.setAccount(replaceView);

                // check new transaction category if transaction type set
                if (row.getTransactionType() != null) {
                    // remove invalid transaction type
                    if (!newAccount.getTransactionCategory().containsTransactionType(
                            (TransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                                    row.getTransactionType().getObjectID()))) {
                        // A transaction type that the new account's category does not contain is
                        // cleared rather than kept.
                        row.setTransactionType(null);
                    }
                }
            }
        }
    }

    /**
     * Replaces the account for all rows in the given booking item that match any
     * of the given old accounts and then merges them if necessary.
     *
     * @param bookingItem
     *            booking item to be processed.
     * @param oldAccounts
     *            collections of old accounts that are to be replaced. No other accounts may be
     *            replaced and all accounts of this collection must be replaced.
     * @param newAccount
     *            the account that old accounts will be replaced with.
     */
    public static void replaceAccountsMergeAccountValues(BookingItem bookingItem, Set oldAccounts, Account newAccount) {
        // match by identifiability
        AccountTreeDataNode replaceView = newAccount.createIdentifiableView();

        RowKey key;
        BookingItem.Row row;
        BookingItem.Row original;
        BookingItem.RowIterator rows = bookingItem.getRowIterator();

        // fill the map with the booking lines for the new key
        Map rowMap = new HashMap();
        while (rows.hasNext()) {
            row = rows.next();

            Account rowAcc = (Account) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                        row.getAccount().getObjectID());

            boolean found = false;

            // The transaction type is adjusted before the RowKey is built. A row whose type was
            // cleared therefore merges with rows that have no type.
            if (oldAccounts.contains(rowAcc)) {
                // set to replace view if old account found
                row.setAccount(replaceView);

                // check new transaction category if transaction type set
                if (row.getTransactionType() != null) {
                    // remove invalid transaction type
                    if (!newAccount.getTransactionCategory().containsTransactionType(
                            (TransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                                    row.getTransactionType().getObjectID()))) {
                        row.setTransactionType(null);
                    }
                }
                found = true;
            }

            // if we already replaced the account or the new account was already there then merge
            if (found || newAccount.equals(rowAcc)) {
                // The first row seen for a key is kept. Later rows with the same key are added
                // into it and removed through the iterator.
                key = new RowKey(
                        row.getStornoDay(), row.getProfitCenter(), row.getTransactionType(),
                        row.getLegalEntityPartner(), row.getBookingText());
                Object mapKey = Arrays.asList(key, row.getPartKey());

                // check if new key already exists
                if (rowMap.containsKey(mapKey)) {
                    // get the booking line found with the new key
                    original = (BookingItem.Row) rowMap.get(mapKey);

                    // add all values from old booking line to the original
                    for (Date day : row.getDays()) {
                        // Only the days of the merged row are summed. Days present only in the
                        // kept row stay as they are.
                        original.setValue(day, original.getValue(day) + row.getValue(day));
                    }

                    // delete old booking line from main booking item
                    rows.remove();
                } else {
                    // put booking line with the new key in the map
                    rowMap.put(mapKey, row);
                }
            }
        }

        // clear the map
        rowMap.clear();

        // remove rows that have become empty
        rows = bookingItem.getRowIterator();
        // This pass removes every row without values in the booking item, not only rows touched
        // above.
        while (rows.hasNext()) {
            if (!rows.next().containsValues()) {
                rows.remove();
            }
        }
    }

    /**
     * Unlike the account variant, this does no grouping. A replaced row is only merged into the
     * most recent earlier row that already had the new profit center when it was read.
     */
    public static void replaceProfitCentersMergeAccountValues(
            BookingItem bookingItem, Set<ProfitCenter> oldProfitCenters, ProfitCenter newProductCenter) {
        Set<IdentifiableView> oldRCDs = new HashSet<IdentifiableView>();
        for (ProfitCenter pc : oldProfitCenters) {
            oldRCDs.add(pc.createIdentifiableView());
        }

        // match by identifiability
        IdentifiableView replaceRCDView = newProductCenter.createIdentifiableView();

        BookingItem.Row previousRow = null;

        BookingItem.RowIterator rows = bookingItem.getRowIterator();
        while (rows.hasNext()) {
            BookingItem.Row row = rows.next();
            // This check runs before the replacement below, so a replaced row that was not merged
            // never becomes a merge target.
            if (Util.equals(row.getProfitCenter(), replaceRCDView)) {
                previousRow = row;
            }

            // Matching compares views, which is why the old profit centers were converted to views
            // above.
            if (row.getProfitCenter() != null && oldRCDs.contains(row.getProfitCenter())) {
                // set to replace view if old profit center found
                row.setProfitCenter(replaceRCDView);

                // merge the row into the previous row if all other key values are equal
                if (previousRow != null) {
                    if (Util.equals(row.getStornoDay(), previousRow.getStornoDay())
                            && Util.equals(row.getPartKey(), previousRow.getPartKey())
                            && Util.equals(row.getAccount(), previousRow.getAccount())
                            && Util.equals(row.getTransactionType(), previousRow.getTransactionType())
                            && Util.equals(row.getLegalEntityPartner(), previousRow.getLegalEntityPartner())
                            && Util.equals(row.getBookingText(), previousRow.getBookingText())) {
                        boolean zero = true;
                        for (Date day : row.getDays()) {
                            // zero stays true only if the sum is 0 on every day of the merged row.
                            // Example: a previous row with 5 and a merged row with -5 on the same
                            // day gives 0.
                            if (previousRow.getValue(day) + row.getValue(day) != 0) {
                                zero = false;
                            }

                            previousRow.setValue(day, previousRow.getValue(day) + row.getValue(day));
                        }

                        if (zero) {
                            // A row that sums to zero is kept in the item but is no longer used as
                            // a target. Later replaced rows stay separate until another row with
                            // the new profit center appears.
                            previousRow = null;
                        }

                        // remove merged row
                        rows.remove();
                    }
                }
            }
        }
    }


    /**
     * Replaces the profit center without merging, so rows with equal keys may remain side by side.
     */
    public static void replaceProfitCenters(BookingItem bookingItem, Set<ProfitCenter> oldProfitCenters,
            ProfitCenter newProductCenter) {
        Set<IdentifiableView> oldRCDs = new HashSet<IdentifiableView>();
        for (ProfitCenter pc : oldProfitCenters) {
            oldRCDs.add(pc.createIdentifiableView());
        }

        // match by identifiability
        IdentifiableView replaceRCDView = newProductCenter.createIdentifiableView();

        BookingItem.RowIterator rows = bookingItem.getRowIterator();
        while (rows.hasNext()) {
            BookingItem.Row row = rows.next();

            if (row.getProfitCenter() != null && oldRCDs.contains(row.getProfitCenter())) {
                // set to replace view if old profit center found
                row.setProfitCenter(replaceRCDView);
            }
        }
    }

    /**
     * Updates the decimal digits for booking item lines that belong to accounts.
     *
     * @param bookingItem
     *            booking item to be processed.
     * @param accounts
     *            Any number of sets of accounts which decimal digits have changed.
     * @param fromDigits
     *            Old decimal digits for each set of accounts.
     * @param toDigits
     *            New decimal digits for each set of accounts.
     */
    public static void decimalDigitsChanged(BookingItem bookingItem, Set[] accounts, int[] fromDigits,
            int[] toDigits) {
        Set clonedAccounts;

        // accounts, fromDigits and toDigits are parallel by index, and both digit arrays must be
        // at least as long as accounts. Each set is a separate pass, so a row whose account is in
        // several sets is adjusted once per set.
        for (int i = 0; i < accounts.length; i++) {
            clonedAccounts = collectViews(accounts[i].iterator());

            BookingItem.RowIterator rows = bookingItem.getRowIterator();
            while (rows.hasNext()) {
                BookingItem.Row row = rows.next();

                // Here rows are matched by view, unlike replaceAccounts, which resolves each row
                // to its Account.
                if (clonedAccounts.contains(row.getAccount())) {
                    row.decimalDigitsChanged(fromDigits[i], toDigits[i]);
                }
            }
        }
    }

    /**
     * Collects the identifiable views of all objects.
     *
     * @param it
     *            iterator with objects.
     * @return new set with views.
     */
    private static Set<IdentifiableView> collectViews(Iterator it) {
        Set<IdentifiableView> views = new HashSet<IdentifiableView>();

        while (it.hasNext()) {
            // Every element must be an Account, otherwise the cast throws ClassCastException.
            Account obj = (Account) it.next();

            views.add(obj.createIdentifiableView());
        }

        return views;
    }

    /**
     * Represents the values that make up a unique key in a business event booking line.
     */
    public static class RowKey {
        private Date stornoDay;
        private IdentifiableView profitCenter;
        private IdentifiableView transactionType;
        private IdentifiableView legalEntityPartner;
        private String bookingText;

        /**
         * Initializes a new instance with the given key values.
         *
         * @param stornoDay
         *            STORNO date.
         * @param profitCenter
         *            profit center.
         * @param transactionType
         *            transaction type.
         * @param legalEntityPartner
         *            legal entity partner.
         * @param bookingText
         *            booking text.
         */
        public RowKey(Date stornoDay, IdentifiableView profitCenter, IdentifiableView transactionType,
                IdentifiableView legalEntityPartner, String bookingText) {
            this.stornoDay = stornoDay;
            this.profitCenter = profitCenter;
            this.transactionType = transactionType;
            this.legalEntityPartner = legalEntityPartner;
            this.bookingText = bookingText;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // Because classes are compared exactly, an instance of a subclass never equals a
            // RowKey.
            if ((obj == null) || (getClass() != obj.getClass())) {
                return false;
            }

            RowKey key = (RowKey) obj;

            if ((bookingText != null) ? !bookingText.equals(key.bookingText) : key.bookingText != null) {
                return false;
            }
            if ((profitCenter != null) ? !profitCenter.equals(key.profitCenter) : key.profitCenter != null) {
                return false;
            }
            if ((stornoDay != null) ? !stornoDay.equals(key.stornoDay) : key.stornoDay != null) {
                return false;
            }
            if ((transactionType != null) ? !transactionType.equals(key.transactionType) : key.transactionType != null) {
                return false;
            }
            if ((legalEntityPartner != null) ? !legalEntityPartner.equals(key.legalEntityPartner) : key.legalEntityPartner != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result;
            // The hash uses the same five fields as equals, with null counting as 0. Example: if
            // only stornoDay is set with hash d, the result is d * 31^4 = d * 923521.
            result = ((stornoDay != null) ? stornoDay.hashCode() : 0);
            result = 31 * result + ((profitCenter != null) ? profitCenter.hashCode() : 0);
            result = 31 * result + ((transactionType != null) ? transactionType.hashCode() : 0);
            result = 31 * result + ((legalEntityPartner != null) ? legalEntityPartner.hashCode() : 0);
            result = 31 * result + ((bookingText != null) ? bookingText.hashCode() : 0);
            return result;
        }
    }
}
