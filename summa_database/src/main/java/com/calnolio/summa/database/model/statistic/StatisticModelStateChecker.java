/*
 * Rebuilds one owner's statistic model check results from its configured assignments and its
 * reference positions. refreshState builds one Helper per transaction type id from the configured
 * positive, negative, non-assign and don't-check holders. It then feeds each reference position's
 * holders into the Helper of every transaction type that position refers to. Each Helper arranges
 * its holders as ReferenceAssignment nodes that follow the position/account hierarchy. It then
 * writes missing, extra, unexpected and wrong-sign findings into the owner's StatisticModelState,
 * which is reset before any Helper writes into it.
 */
package com.calnolio.summa.database.model.statistic;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.financial.reference.ReferencePositionManager;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.StatisticModelAssignment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bound to one owner at construction; refreshState can be called repeatedly and recomputes the
 * owner's state on every call.
 */
class StatisticModelStateChecker {


    private final StatisticModelsState statisticModelsState;
    private final PersistentAssignmentStateConfig assignmentStateConfig;
    private final PersistentAssignmentStateConfigOwner owner;


    StatisticModelStateChecker(StatisticModelsState statisticModelsState, PersistentAssignmentStateConfigOwner owner) {
        this.statisticModelsState = statisticModelsState;
        this.owner = owner;
        // The config reference is read once here, so a config object later replaced on the owner
        // is not seen by this checker.
        this.assignmentStateConfig = owner.getPersistentAssignmentStateConfig();

    }

    void refreshState() {

        // if no assignments exist for the owner, we delete its previous state
        if (!assignmentStateConfig.hasAssignments()) {
            // Owners without assignments get no entry at all, so they do not appear in the state
            // tree built from StatisticModelsState.
            statisticModelsState.removeStatisticModelState(owner.getObjectID());
            return;
        }

        // Decides whether a reference's marker id is expanded into the transaction types of its
        // holder's category by expandTransactionTypes.
        boolean withManualReference = assignmentStateConfig
                .isCreatableWorspaceElementPermitted(CreatableWorkspaceElement.REFERENCE);

        // get the state and reset it to empty value
        StatisticModelState state = statisticModelsState.getStatisticModelState(owner.getObjectID());

        // Must run before the Helpers write, because they only add findings to the state and never
        // clear it.
        state.reset();

        // helpers for applying transaction type based assignments
        Set<Long> transactionTypeIds = assignmentStateConfig.getTransactionTypeIds();
        Map<Long, Helper> transactionTypeIdToHelpersMap = new HashMap<>();
        for (Long ttId : transactionTypeIds) {
            Helper helper = transactionTypeIdToHelpersMap.get(ttId);
            // Only positive ids are looked up as TransactionType; non-positive ids skip the query
            // check and always get a Helper.
            if (ttId > 0) {
                // query transaction types are skipped
                TransactionType tt = ((TransactionType)IdentifiableManager.current().getIdentifiableThrowRuntimeException(ttId));
                if (tt.isQueryTransactionType()) {
                    // A skipped id gets no Helper here, and the second loop repeats the same
                    // check, so a reference naming it stays excluded too.
                    continue;
                }
            }
            if (helper == null) {
                helper = new Helper(ttId);

                helper.addPositiveAssignments(assignmentStateConfig
                        .getValueHolders(ttId, StatisticModelAssignment.State.POSITIVE_ASSIGN));

                helper.addNegativeAssignments(assignmentStateConfig
                        .getValueHolders(ttId, StatisticModelAssignment.State.NEGATIVE_ASSIGN));

                helper.addDontCheckHolders(assignmentStateConfig
                  .getValueHolders(ttId, StatisticModelAssignment.State.DONT_CHECK));

                helper.addNonAssignHolders(assignmentStateConfig
                        .getValueHolders(ttId, StatisticModelAssignment.State.NON_ASSIGN));

                transactionTypeIdToHelpersMap.put(ttId, helper);
            }
        }

        Iterator<ValueHolder> referencePositions = ReferencePositionManager.getReferencePositions(owner.getObjectID());
        while (referencePositions.hasNext()) {
            // The iterator is typed as ValueHolder, so every element is cast to ReferencePosition.
            ReferencePosition r = (ReferencePosition) referencePositions.next();

            // Example: with manual references permitted and a reference whose only id is the
            // marker, on a holder whose category holds types 11 and 12, the loop below runs for 11
            // and 12.
            long[] transactionTypeIdsFromReference = expandTransactionTypes(
                    r.getValueHolder(), r.getReferencedTransactionTypes(), withManualReference);

            for (long transactionTypeId : transactionTypeIdsFromReference) {
                Helper helper = transactionTypeIdToHelpersMap.get(transactionTypeId);
                // A type named only by references, and not by the config, gets its Helper built
                // here with the same configured groups, so the config lookups still run for it.
                if (helper == null) {

                    if (transactionTypeId > 0) {
                        // query transaction types are skipped
                        TransactionType tt = ((TransactionType)IdentifiableManager.current().getIdentifiableThrowRuntimeException(transactionTypeId));
                        if (tt.isQueryTransactionType()) {
                            continue;
                        }
                    }

                    helper = new Helper(transactionTypeId);
                    helper.addPositiveAssignments(assignmentStateConfig
                            .getValueHolders(transactionTypeId, StatisticModelAssignment.State.POSITIVE_ASSIGN));

                    helper.addNegativeAssignments(assignmentStateConfig
                            .getValueHolders(transactionTypeId, StatisticModelAssignment.State.NEGATIVE_ASSIGN));

                    helper.addNonAssignHolders(assignmentStateConfig
                            .getValueHolders(transactionTypeId, StatisticModelAssignment.State.NON_ASSIGN));

                    helper.addDontCheckHolders(assignmentStateConfig
                            .getValueHolders(transactionTypeId, StatisticModelAssignment.State.DONT_CHECK));

                    transactionTypeIdToHelpersMap.put(transactionTypeId, helper);

                }
                // add the referenced value holders to the helper
                helper.addReferencePosition(r);
            }

        }

        // update model for each helper
        for (Helper helper : transactionTypeIdToHelpersMap.values()) {
            // Each Helper writes findings under its own transaction type id; the HashMap gives no
            // fixed order of these writes.
            helper.applyToState(state);
        }
    }

    /**
     * Returns the given array unchanged unless manual references are permitted and it holds
     * exactly the marker id. In that case it returns the object ids of all transaction types in
     * the holder's category, and the holder must implement TransactionCategoryCapable, or the cast
     * throws ClassCastException.
     */
    private long[] expandTransactionTypes(ValueHolder valueHolder, long[] transactionTypeIds, boolean withManualReference) {
        if (withManualReference) {
            if (transactionTypeIds.length == 1 &&
                    transactionTypeIds[0] == -9999) {
                // manual reference --> calculate TTC from position
                TransactionCategory tc = ((TransactionCategoryCapable)valueHolder).getTransactionCategory();
                // The array is sized by the type count, so the iterator must yield exactly that
                // many types, or it overruns the array or leaves trailing zeros.
                long[] expanded = new long[tc.getTransactionTypesCount()];
                int i = 0;
                Iterator<TransactionType> it = tc.getTransactionTypesAsIterator();
                while (it.hasNext()) {
                    expanded[i++] = it.next().getObjectID();
                }
                return expanded;
            }
        }
        return transactionTypeIds;
    }

    /**
     * Collects every assignment for one transaction type. The nodes in assignments form a forest
     * keyed by holder; rootHolders are nodes without a parent holder, and assignedHolders are the
     * configured expected holders.
     */
    private static class Helper {

        /**
         * Configured expected holders, positive or negative; applyToState starts one leaf check
         * from each holder that is left after removeCoveredHolders.
         */
        private final Set<ValueHolder> assignedHolders = new HashSet<>();
        /**
         * Holders of linked nodes created with no parent holder; applyToState walks each of these
         * as a root.
         */
        private final Set<ValueHolder> rootHolders = new HashSet<>();
        /**
         * One node per holder; getOrCreateAssignment reuses the node already here, so a holder is
         * never represented twice.
         */
        private final Map<ValueHolder, ReferenceAssignment> assignments = new HashMap<>();
        private final long transactionTypeId;
        private final Set<ValueHolder> dontCheckHolders = new HashSet<>();

        public Helper(long transactionTypeId) {
            this.transactionTypeId = transactionTypeId;
        }


        void addPositiveAssignments(Iterator<ValueHolder> positiveAssignments) {
            while (positiveAssignments.hasNext()) {
                ValueHolder vh = positiveAssignments.next();
                // Expected holders become nodes that are not linked to any parent node and are not
                // in rootHolders, so applyToState reaches them only through assignedHolders. A
                // holder listed both positive and negative ends up negative, because the negative
                // call comes later.
                this.assignments.put(vh, ReferenceAssignment.createRootReferenceAssignment(vh, true));
                this.assignedHolders.add(vh);
            }
        }

        void addNegativeAssignments(Iterator<ValueHolder> negativeAssignments) {
            while (negativeAssignments.hasNext()) {
                ValueHolder vh = negativeAssignments.next();
                this.assignments.put(vh, ReferenceAssignment.createRootReferenceAssignment(vh, false));
                this.assignedHolders.add(vh);
            }
        }

        void addDontCheckHolders(Iterator<ValueHolder> dontCheckIterator) {
            while (dontCheckIterator.hasNext()) {
                ValueHolder vh = dontCheckIterator.next();
                this.dontCheckHolders.add(vh);
            }
        }

        void addNonAssignHolders(Iterator<ValueHolder> nonAssignIterator) {
            while (nonAssignIterator.hasNext()) {
                // A non-assign holder gets a linked node, with missing ancestors created as well.
                // If it is already an expected holder, its existing node gets the flag instead,
                // which is why positive and negative assignments are added first.
                getOrCreateAssignment(nonAssignIterator.next()).setNonAssign(true);
            }
        }

        /**
         * Recursively creates nodes for the holder's ancestors until it reaches one that already
         * has a node, or the top. Example: account A under position P under R, with no nodes yet,
         * creates nodes for A, P and R, links A under P and P under R, and adds R to rootHolders.
         * An expected ancestor stops the chain, which then hangs under that unlinked node.
         */
        private ReferenceAssignment getOrCreateAssignment(ValueHolder vh) {
            ReferenceAssignment ra = assignments.get(vh);
            if (ra == null) {
                ra = ReferenceAssignment.createReferenceAssignment(vh);
                assignments.put(vh, ra);
                ValueHolder parentVh = getParentHolder(vh);
                if (parentVh != null) {
                    ReferenceAssignment parent = getOrCreateAssignment(parentVh);
                    parent.addChild(ra);
                } else {
                    rootHolders.add(vh);
                }
            }

            return ra;
        }

        void addReferencePosition(ReferencePosition r) {
            for (ValueHolder vh : r.getReferencedValueHolders()) {
                ReferenceAssignment assignment = getOrCreateAssignment(vh);
                // Counts one positive hit on every referenced holder, or one negative hit when the
                // reference inverts its sign.
                assignment.addAssignment(!r.isInvertSign());
            }
        }

        void applyToState(StatisticModelState state) {

            // Must run first, so that only the topmost expected holders start leaf checks.
            removeCoveredHolders();

            // apply individual transaction type assignments to the model
            for (ValueHolder vh : assignedHolders) {
                ReferenceAssignment assignment = assignments.get(vh);
                // The expected holder's own sign flag sets the sign that the leaf check expects.
                applyLeafAssignment(assignment, state, assignment.isAssignPositive());
            }

            for (ValueHolder vh : rootHolders) {
                ReferenceAssignment root = assignments.get(vh);
                // Roots are walked with positive true and no parent sign, so any hit found in them
                // is reported as unexpected and non-assign nodes report nothing.
                applyAssignment(root, state, true, null);
            }

        }

        /**
         * Drops each expected holder that has an expected ancestor at any level, together with its
         * node, so the ancestor's check covers it. Example: expected position P and its expected
         * account A leaves only P. Removing through the iterator avoids
         * ConcurrentModificationException.
         */
        void removeCoveredHolders() {
            Iterator<ValueHolder> assignedHoldersIter = assignedHolders.iterator();
            while (assignedHoldersIter.hasNext()) {
                ValueHolder current = assignedHoldersIter.next();
                ValueHolder parent = getParentHolder(current);
                while (parent != null) {
                    if (assignedHolders.contains(parent)) {
                        assignedHoldersIter.remove();
                        assignments.remove(current);
                        break;
                    } else {
                        parent = getParentHolder(parent);
                    }
                }
            }
        }

        /**
         * Walks a subtree and reports its hits: positive true reports them as unexpected, false as
         * extra. parentPositive is passed down unchanged, and a don't-check node stops the walk
         * for its whole subtree.
         */
        private void applyAssignment(ReferenceAssignment node, StatisticModelState state,
                                     boolean positive, Boolean parentPositive) {

            if (dontCheckHolders.contains(node.getHolder())) {
                // do not check -> return
                return;
            }

            if (node.isAssigned()) {
                // has assignments -> add positive and negative hits
                if (node.getPositiveAssignmentCount() > 0) {
                    if (positive) {
                        state.addUnexpectedPositiveAssignments(node.getHolder(), transactionTypeId, node.getPositiveAssignmentCount());
                    } else {
                        state.addExtraPositiveAssignments(node.getHolder(), transactionTypeId, node.getPositiveAssignmentCount());
                    }
                }
                if (node.getNegativeAssignmentCount() > 0) {
                    if (positive) {
                        state.addUnexpectedNegativeAssignments(node.getHolder(), transactionTypeId, node.getNegativeAssignmentCount());
                    } else {
                        state.addExtraNegativeAssignments(node.getHolder(), transactionTypeId, node.getNegativeAssignmentCount());
                    }
                }
            } else {
                // has no assignment -> adjust values from parent
                if (parentPositive != null && node.isNonAssign()) {
                    if (parentPositive) {
                        state.addUnexpectedPositiveAssignments(node.getHolder(), transactionTypeId, 1);
                    } else {
                        state.addUnexpectedNegativeAssignments(node.getHolder(), transactionTypeId, 1);
                    }
                }
            }

            for (ReferenceAssignment child : node.getChildren()) {
                applyAssignment(child, state, positive, parentPositive);
            }
        }

        /**
         * Checks an expected holder against its expected sign. A non-assign node is walked like a
         * root; an unassigned node pushes the expectation down to its child holders; an assigned
         * node is a leaf.
         */
        private void applyLeafAssignment(ReferenceAssignment node, StatisticModelState state, boolean positive) {

            if (node.isNonAssign()) {
                /* if non assign, treat this root node as normal root node
                   and only apply the value of the leaf root (which is the non assigned node)
                 */
                applyAssignment(node, state, true, null);
            } else {
                // Example: expected positive position P with no hits itself, where
                // hasAssignedChildren is true. Each child holder is checked: children without a
                // node are reported missing, and children with a node recurse into this method.
                if (!node.isAssigned()) {
                    // this is an intermediate unassigned position -> use childrens values to update
                    if (!node.hasAssignedChildren()) {
                        if (positive) {
                            state.addMissingPositiveAssignment(node.getHolder(), transactionTypeId);
                        } else {
                            state.addMissingNegativeAssignment(node.getHolder(), transactionTypeId);
                        }
                    } else {
                        for (ValueHolder vh : getChildHolders(node.getHolder())) {

                            // Children whose category lacks this transaction type are skipped;
                            // children that are not TransactionCategoryCapable are always checked.
                            if (transactionTypeId > 0) {
                                // check if the transaction type is covered by the child
                                TransactionType tt = (TransactionType)IdentifiableManager.current().getIdentifiableThrowRuntimeException(transactionTypeId);
                                if ((vh instanceof TransactionCategoryCapable)
                                    && !((TransactionCategoryCapable)vh)
                                        .getTransactionCategory().containsTransactionType(tt)) {
                                    continue;
                                }
                            }

                            if (dontCheckHolders.contains(vh)) {
                                continue;
                            }
                            ReferenceAssignment child = assignments.get(vh);
                            if (child == null) {
                                // child without assignment -> use same values as parent
                                if (positive) {
                                    state.addMissingPositiveAssignment(vh, transactionTypeId);
                                } else {
                                    state.addMissingNegativeAssignment(vh, transactionTypeId);
                                }
                            } else {
                                // continue finding leaf
                                applyLeafAssignment(child, state, positive);
                            }
                        }
                    }

                } else {
                    // this is a leaf node -> update values
                    if (positive) {
                        // One hit of the expected sign is accepted and the rest are extra. With no
                        // hit of that sign, the first wrong hit becomes a wrong-sign finding.
                        // Example, positive expected: 0 positive and 3 negative gives wrong sign
                        // plus 2 extra negative; 2 positive and 1 negative gives 1 extra positive
                        // and 1 extra negative.
                        if (node.getPositiveAssignmentCount() == 0) {
                            state.addWrongSignAssignment(node.getHolder(), transactionTypeId);
                            if (node.getNegativeAssignmentCount() > 1) {
                                state.addExtraNegativeAssignments(node.getHolder(), transactionTypeId, node.getNegativeAssignmentCount() -1);
                            }
                        } else {
                            if (node.getPositiveAssignmentCount() > 1) {
                                state.addExtraPositiveAssignments(node.getHolder(), transactionTypeId, node.getPositiveAssignmentCount() - 1);
                            }
                            if (node.getNegativeAssignmentCount() > 0) {
                                state.addExtraNegativeAssignments(node.getHolder(), transactionTypeId, node.getNegativeAssignmentCount());
                            }
                        }
                    } else {
                        if (node.getNegativeAssignmentCount() == 0) {
                            state.addWrongSignAssignment(node.getHolder(), transactionTypeId);
                            if (node.getPositiveAssignmentCount() > 1) {
                                state.addExtraPositiveAssignments(node.getHolder(), transactionTypeId, node.getPositiveAssignmentCount() - 1);
                            }
                        } else {
                            if (node.getNegativeAssignmentCount() > 1) {
                                state.addExtraNegativeAssignments(node.getHolder(), transactionTypeId, node.getNegativeAssignmentCount() - 1);
                            }
                            if (node.getPositiveAssignmentCount() > 0) {
                                state.addExtraPositiveAssignments(node.getHolder(), transactionTypeId, node.getPositiveAssignmentCount());
                            }
                        }
                    }

                    // A leaf with any positive hit passes TRUE, even if it also has negative hits.
                    // Its children are walked with positive false, so their hits count as extra,
                    // and non-assign children without hits take this sign.
                    Boolean parentPositiveValue = (node.getPositiveAssignmentCount() > 0) ? Boolean.TRUE : Boolean.FALSE;
                    // apply child values for each child
                    for (ReferenceAssignment child : node.getChildren()) {
                        applyAssignment(child, state, false, parentPositiveValue);
                    }
                }

            }
        }

        /**
         * Accounts have no child holders. For a position, returns its FinancialPosition
         * sub-positions followed by its accounts; other kinds of Position are left out.
         */
        private static List<? extends ValueHolder> getChildHolders(ValueHolder vh) {
            if (vh instanceof Account) {
                return Collections.emptyList();
            }
            FinancialPosition position = (FinancialPosition)vh;
            List<? extends Position> subPositions = position.getChildren();
            List<FinancialPosition> positions = new ArrayList<>();
            for (Position p : subPositions) {
                if (p instanceof FinancialPosition) {
                    positions.add((FinancialPosition)p);
                }
            }
            return CollectionUtil.concatLists(positions, position.getAccounts());
        }

        /**
         * Accounts step to their parent position and positions to their parent; a null result ends
         * the upward walks in getOrCreateAssignment and removeCoveredHolders.
         */
        private static ValueHolder getParentHolder(ValueHolder vh) {
            return (vh instanceof Account) ?
                    vh.getParentPosition() : (ValueHolder)((Position)vh).getParent();
        }
    }

}
