/*
 * Keeps the two SummaIndexManager indexes of ReferencePositionKey records in step and answers
 * lookups over them. addReference, removeReference and removeReferenceKeys change both indexes
 * together, always using the same key instance for both. Lookups wrap the index iterators in
 * ValueHolderIterator, which turns each key into one side of the link. The public notifiers find
 * the reference positions that point at a changed, moved, renamed or removed value holder and call
 * back into each of them. Every method works on SummaIndexManager.current() and, for renaming,
 * Transaction.current(), so it acts on whichever index manager and transaction are current at call
 * time.
 */
package com.calnolio.summa.database.model.financial.reference;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.statistic.EmptyPosition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * Manages the references of reference positions. Creates, updates and removes the links to other
 * value holders.
 */
public class ReferencePositionManager {

    /*********************************************************************************************
     * Inner classes
     */

    /**
     * iterates over a list of reference position keys and returns the reference position or the
     * value holder referenced depending on this classes setting
     */
    public static class ValueHolderIterator implements Iterator<ValueHolder> {

        /**
         * Selects which side of each key next() returns; a mode with any other value makes next()
         * throw.
         */
        public static final byte                      ITERATE_ValueHolders    = 1;
        public static final byte                      ITERATE_ReferencePositions = 2;

        private Iterator<ReferencePositionKey> iterator;
        private byte                           iterationMode;

        public ValueHolderIterator(Iterator<ReferencePositionKey> iterator, byte iterationMode) {
            this.iterator = iterator;
            this.iterationMode = iterationMode;
        }

        @Override
        public boolean hasNext() {
            return this.iterator.hasNext();
        }

        @Override
        public ValueHolder next() {
            // The key is taken before the mode is checked, so with an unknown mode the element is
            // consumed and then IllegalStateException is thrown.
            ReferencePositionKey tmpKey = this.iterator.next();
            switch (iterationMode) {
                case ITERATE_ValueHolders:
                    return tmpKey.getValueHolder();
                case ITERATE_ReferencePositions:
                    return tmpKey.getReferencePosition();
                default:
                    throw new IllegalStateException("Unknown Key: " + tmpKey);
            }
        }

        @Override
        public void remove() {
            // Delegates to the underlying index iterator, so it touches only the index that
            // iterator came from, not the other index.
            this.iterator.remove();
        }

    }

    /*********************************************************************************************
     * STATIC Methods
     */

    public static final String REFERENCE_NAME_CHANGE_CONTEXT = "reference_name_change_context";

    /**
     * Dispatches on the runtime type of the removed object and calls onReferenceRemoved, with the
     * removed object as argument, on every reference position pointing at the object or at its
     * parent. Accounts and financial positions notify both themselves and their parent. Empty and
     * calculated positions notify only their parent, and only when that parent is a ValueHolder.
     * Any other type does nothing.
     */
    public static void removeReferencesTo(@NotNull Identifiable abstractModelRoot) {
        if (abstractModelRoot instanceof Account) {
            updateReferencesWith((ValueHolder) abstractModelRoot, abstractModelRoot);

            // also consider the parent position of the account
            updateReferencesWith(((Account) abstractModelRoot).getParentPosition(),
                                 abstractModelRoot);
        }
        else if (abstractModelRoot instanceof FinancialPosition) {
            updateReferencesWith((FinancialPosition) abstractModelRoot, abstractModelRoot);

            // also consider upper financial position (if exists)
            FinancialPosition parent = ((FinancialPosition) abstractModelRoot).getParentFinancialPosition();
            // Only one level up is notified, not the whole ancestor chain; a top-level position
            // has no parent financial position and is skipped.
            if (parent != null) {
                updateReferencesWith(parent, abstractModelRoot);
            }
        }
        else if (abstractModelRoot instanceof EmptyPosition) {
            // The empty position itself is not looked up, only its parent.
            if (((EmptyPosition) abstractModelRoot).getParent() instanceof ValueHolder) {
                updateReferencesWith((ValueHolder) ((EmptyPosition) abstractModelRoot).getParent(), abstractModelRoot);
            }
        }
        else if (abstractModelRoot instanceof CalculatedPosition) {
            if (((CalculatedPosition) abstractModelRoot).getParent() instanceof ValueHolder) {
                updateReferencesWith((ValueHolder) ((CalculatedPosition)abstractModelRoot).getParent(), abstractModelRoot);
            }
        }
    }

    /**
     * Notify all references of an account that the account has been changed its transaction
     * category
     */
    public static void transactionCategoryChanged(Account account, TransactionCategory category) {
        Iterator<ValueHolder> referenceIter = getReferencePositions(account);
        while (referenceIter.hasNext()) {
            // The cast holds because getReferencePositions iterates in ITERATE_ReferencePositions
            // mode and returns the key's reference position.
            ReferencePosition referencePosition = (ReferencePosition) referenceIter.next();
            referencePosition.onTransactionCategoryChanged(category);
        }
    }

    /**
     * Notify all references of an account that the account has been changed to debit or credit
     */
    public static void debitCreditTypeChanged(Account account) {
        Iterator<ValueHolder> referenceIter = getReferencePositions(account);
        while (referenceIter.hasNext()) {
            ReferencePosition referencePosition = (ReferencePosition) referenceIter.next();
            // A debit/credit change carries no data to the references; each one only schedules a
            // model edit event.
            referencePosition.scheduleModelEditEvent();
        }
    }

    /**
     * Notify all references of a financial position that the financial position has been changed its transaction
     * category
     * also notify all references of each account
     */
    public static void transactionCategoryChanged(FinancialPosition financialPosition, TransactionCategory category) {
        Iterator<ValueHolder> referenceIter = getReferencePositions(financialPosition);
        while (referenceIter.hasNext()) {
            ReferencePosition referencePosition = (ReferencePosition) referenceIter.next();
            referencePosition.onTransactionCategoryChanged(category);
        }
        // Each account is handled after the position's own references, so a reference that points
        // at both the position and one of its accounts is notified twice.
        for (Account account : financialPosition.getAccounts()) {
            transactionCategoryChanged(account, category);
        }
    }

    static void addReference(ReferencePosition reference, ValueHolder valueHolder) {
        // Rejects a pair that is already indexed, so each (value holder, reference) pair has at
        // most one key, which removeReference depends on.
        if (hasReference(reference, valueHolder)) {
            throw new IllegalArgumentException("Reference: " + reference.getNameAsString() +
                    " of class: " + reference.getClass() + ", already contained @ " +
                    valueHolder.getNameAsString() + " of class: " + valueHolder.getClass());
        }
        ReferencePositionKey referenceKey = new ReferencePositionKey(reference, valueHolder);

        SummaIndexManager.current().getReferencePositionKeyByModelOIDIndex().getOrAdd(referenceKey);

        // The pair index is the one that hasReference, removeReference, isDeleted and the lookups
        // by value holder query.
        SummaIndexManager.current().getReferencePositionKeyIndex().getOrAdd(referenceKey);
    }

    @SuppressWarnings("unchecked")
    static void removeReference(ReferencePosition reference, ValueHolder valueHolder) {
        // Make sure valueHolder is contained
        if (!hasReference(reference, valueHolder)) {
            // Unlike removeReferenceKeys, a missing pair is an error here.
            throw new IllegalArgumentException("Reference: " + reference.getNameAsString() +
                    " of class: " + reference.getClass() + ", not found @ " +
                    valueHolder.getNameAsString() + " of class: " + valueHolder.getClass());
        }

        // get reference
        Iterator iter = SummaIndexManager.current().getReferencePositionKeyIndex().getElements(
                new Object[]
                        { valueHolder, reference });
        // hasReference has just found an element for the same pair, so this branch is reached only
        // if the two lookups disagree.
        if (!iter.hasNext()) {
            throw new IllegalStateException("Could not find Key for: " + reference + "|" +
                    valueHolder);
        }

        // Only the first key is removed; the duplicate check in addReference keeps this to one per
        // pair.
        ReferencePositionKey referenceKey = (ReferencePositionKey) iter.next();

        SummaIndexManager.current().getReferencePositionKeyByModelOIDIndex().remove(referenceKey);

        SummaIndexManager.current().getReferencePositionKeyIndex().remove(referenceKey);

    }

    public static Iterator<ValueHolder> getReferencePositions(ValueHolder valueHolder) {
        // Querying with the value holder alone yields the keys for that value holder, mapped to
        // their reference positions.
        Iterator iter = SummaIndexManager.current().getReferencePositionKeyIndex().getElements(
                new Object[]
                        { valueHolder });
        return new ValueHolderIterator(iter, ValueHolderIterator.ITERATE_ReferencePositions);
    }

    public static Iterator<ValueHolder> getReferencePositions(long transactionModelOID) {
        // Queries the by-model index, so the long is matched against the model OID each key stored
        // at construction.
        Iterator iter = SummaIndexManager.current().getReferencePositionKeyByModelOIDIndex().getElements(
                transactionModelOID);
        return new ValueHolderIterator(iter, ValueHolderIterator.ITERATE_ReferencePositions);
    }

    public static Iterator<ValueHolder> getAllReferencePositions() {
        // A reference position that points at several value holders appears once per key, so once
        // for each of its targets.
        Iterator iter = SummaIndexManager.current().getReferencePositionKeyIndex().getAllElements();
        return new ValueHolderIterator(iter, ValueHolderIterator.ITERATE_ReferencePositions);
    }

    /**
     * Only tells each reference to the old holder to drop the new holder from its exception OIDs;
     * no index key is added or removed here.
     */
    public static void movedReferencesTo(@NotNull ValueHolder referencedValueHolder,
            @NotNull Identifiable newReferencedValueHolder) {
        // get dependencies
        Iterator<ValueHolder> refIter = getReferencePositions(referencedValueHolder);
        while (refIter.hasNext()) {
            ReferencePosition refPos = (ReferencePosition) refIter.next();
            refPos.removeExceptionOID(newReferencedValueHolder);
        }
    }

    static void removeReferenceKeys(ReferencePosition reference, ValueHolder valueHolder) {

        Iterator iter = SummaIndexManager.current().getReferencePositionKeyIndex().getElements(
                new Object[]
                        { valueHolder, reference });

        // Keys are copied to a list before any removal, so the index is not changed while its
        // iterator is still in use; with no matching key nothing happens.
        List<ReferencePositionKey> referenceKeys = IteratorUtil.buildList(iter,
                new ArrayList<ReferencePositionKey>());

        SummaIndexManager tmpManager = SummaIndexManager.current();
        for (ReferencePositionKey key : referenceKeys) {
            tmpManager.getReferencePositionKeyByModelOIDIndex().remove(key);
            tmpManager.getReferencePositionKeyIndex().remove(key);
        }
    }

    /**
     *
     * @param financialPosition the referenced position
     */
    public static void setNameReferencesTo(ValueHolder financialPosition, NameData name, boolean setPlural) {
        // Only financial positions and accounts may be renamed through here; any other type throws
        // ClassCastException before any reference is touched.
        if (!(financialPosition instanceof FinancialPosition) && !(financialPosition instanceof Account)) {
            throw new ClassCastException(financialPosition.getClass().getName());
        }

        Iterator<ValueHolder> iterator = ReferencePositionManager.getReferencePositions(financialPosition);
        while (iterator.hasNext()) {
            ReferencePosition referencePosition = (ReferencePosition) iterator.next();

            // mark the reference position as renamed because of the referenced position's name change
            Transaction.current().setContext(referencePosition, REFERENCE_NAME_CHANGE_CONTEXT, true);
            try {
                referencePosition.setName(name, setPlural);
            } finally {
                // revoke context again
                Transaction.current().removeContext(referencePosition, REFERENCE_NAME_CHANGE_CONTEXT);
            }
        }

    }

    /*********************************************************************************************
     * PRIVATE Methods
     */

    private static boolean hasReference(ReferencePosition reference, ValueHolder valueHolder) {
        Iterator iter = SummaIndexManager.current().getReferencePositionKeyIndex().getElements(
                new Object[]
                        { valueHolder, reference });
        // True when the pair index holds at least one key for this pair.
        return iter.hasNext();
    }

    /**
     * Update all dependents of the given value holder, calls the onReferenceRemoved method of the
     * {@link ReferencePosition}
     */
    private static void updateReferencesWith(@NotNull ValueHolder removedValueHolder,
            @NotNull Identifiable newReference) {

        // get dependencies
        Iterator<ValueHolder> refIter = getReferencePositions(removedValueHolder);
        // refIter yields each reference position pointing at removedValueHolder; the second
        // argument is passed on unchanged.
        while (refIter.hasNext()) {
            ReferencePosition refPos = (ReferencePosition) refIter.next();
            refPos.onReferenceRemoved(newReference);
        }
    }

}
