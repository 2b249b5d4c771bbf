/*
 * Walks a position tree and adds AccountSource wrappers to a collection the caller supplies. Each
 * enum constant chooses how deep the walk goes. This adds only the position itself, and only when
 * it holds values. Account descends through FinancialPosition children and adds each individual
 * account. Group stops at financial positions that have accounts or have no children. A
 * ReferencePosition is either added as a whole or, when collectReferences is set, expanded into
 * its referenced value holders. Drill-down references are followed through collectReferenced,
 * which receives the calling mode and applies the same stopping rule. One result collection is
 * shared by the whole recursion and fills in depth-first order.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.position.Position;

import java.util.Collection;
import java.util.List;

/**
 * For collecting accounts from a position's sub-tree
 */
enum PositionTraversal
{

    /** collect only the position itself */
    This {

        // Does not recurse and ignores both flags. A position that is not a ValueHolder adds
        // nothing.
        @Override
        void collect(Position pos,
            Collection<AccountSource> result,
            boolean collectReferences,
            boolean collectCalculated) {

            if (pos instanceof ValueHolder) {
                result.add(new ValueHolderAccount(((ValueHolder) pos)));
            }
        }
    },

    /** include accounts of all FinancialPosition and ReferencePosition objects */
    Account {

        @Override
        void collect(Position pos,
            Collection<AccountSource> result,
            boolean collectReferences,
            boolean collectCalculated) {

            // A calculated position is added only when collectCalculated is set. The branches
            // below still run, so if it is also a FinancialPosition or ReferencePosition, it is
            // handled there as well.
            if (pos instanceof CalculatedPosition && collectCalculated) {
                CalculatedPosition calcPos = (CalculatedPosition) pos;
                result.add(new ValueHolderAccount(calcPos));
            }

            // Accounts attached directly to this position are added before its children are
            // visited, so a parent's accounts come before deeper ones. The financial position
            // itself is never added in this mode.
            if (pos instanceof FinancialPosition) {
                FinancialPosition finPos = (FinancialPosition) pos;
                for (Account acc : finPos.getAccounts()) {
                    result.add(new ValueHolderAccount(acc));
                }
                // Recursion calls this constant's own collect, so Account mode holds for the whole
                // subtree.
                for (Position child : finPos.getChildren()) {
                    collect(child, result, collectReferences, collectCalculated);
                }
            }
            else if (pos instanceof ReferencePosition) {
                // Without collectReferences, the reference stays a single entry and its targets
                // are not examined.
                if (!collectReferences) {
                    result.add(new ValueHolderAccount(((ReferencePosition) pos)));
                }
                else {
                    ReferencePosition ref = (ReferencePosition) pos;
                    for (ValueHolder valueHolder : ref.getReferencedValueHolders()) {
                        // The drill-down flag belongs to the reference and not to the value
                        // holder, so every target of one reference takes the same branch.
                        if (ref.isDrillDownEnabled()) {
                            collectReferenced(ref, valueHolder, result, this);
                        }
                        else {
                            // Without drill-down, each target becomes one entry paired with the
                            // reference, whatever the target contains.
                            result.add(new ReferencePositionAccount(ref, valueHolder));
                        }
                    }
                }
            }
        }
    },

    /** include FinancialPosition objects having accounts or no children */
    Group {

        @Override
        void collect(Position pos,
            Collection<AccountSource> result,
            boolean collectReferences,
            boolean collectCalculated) {

            if (pos instanceof FinancialPosition) {
                FinancialPosition finPos = (FinancialPosition) pos;
                // Only a pure grouping node, one with children and no accounts, is descended into.
                // For example, a position with two children and one account is added as a single
                // entry and its children are skipped.
                if (!finPos.getChildren().isEmpty() && finPos.getAccounts().isEmpty()) {
                    for (Position child : finPos.getChildren()) {
                        collect(child, result, collectReferences, collectCalculated);
                    }
                }
                else {
                    result.add(new ValueHolderAccount(finPos));
                }
            }
            else if (pos instanceof ReferencePosition) {
                if (!collectReferences) {
                    result.add(new ValueHolderAccount(((ReferencePosition) pos)));
                }
                else {
                    ReferencePosition ref = (ReferencePosition) pos;
                    for (ValueHolder valueHolder : ref.getReferencedValueHolders()) {
                        if (ref.isDrillDownEnabled()) {
                            // Passing this makes collectReferenced apply the Group stopping rule
                            // inside the referenced tree.
                            collectReferenced(ref, valueHolder, result, this);
                        }
                        else {
                            result.add(new ReferencePositionAccount(ref, valueHolder));
                        }
                    }
                }
            }
        }
    };

    /**
     * Adds entries for pos, and depending on the constant its descendants, to result.
     * collectReferences expands references into their targets, and only Account reads
     * collectCalculated.
     */
    abstract void collect(Position pos,
        Collection<AccountSource> result,
        boolean collectReferences,
        boolean collectCalculated);

    /**
     * Every entry added here pairs the original reference with a value holder reached beneath it,
     * and mode decides where descent stops. A value holder that is neither an Account nor a
     * FinancialPosition adds nothing.
     */
    private static void collectReferenced(ReferencePosition ref,
        ValueHolder valueHolder,
        Collection<AccountSource> result,
        PositionTraversal mode) {

        // follows the FinancialPosition's children to recurse down the referenced value holders

        if (valueHolder instanceof Account) {
            // valueHolder is an Account
            result.add(new ReferencePositionAccount(ref, valueHolder));
        }
        else if (valueHolder instanceof FinancialPosition) {
            FinancialPosition finPos = (FinancialPosition) valueHolder;

            // Mirrors the Group check in collect: a referenced financial position that has
            // accounts or has no children is taken as one entry.
            if (mode == Group
                && (finPos.getChildren().isEmpty() || !finPos.getAccounts().isEmpty())) {
                // collect it at this level
                result.add(new ReferencePositionAccount(ref, finPos));
            }
            else if (mode == Account && !finPos.getAccounts().isEmpty()) {
                // crawl down further
                for (Account acc : finPos.getAccounts()) {
                    result.add(new ReferencePositionAccount(ref, acc));
                }
                // Children are followed after the accounts, the same order that Account.collect
                // uses.
                for (Position child : finPos.getChildren()) {
                    // Children that are not ValueHolders cannot be passed down, so they are
                    // skipped together with their subtrees.
                    if (!(child instanceof ValueHolder)) {
                        continue;
                    }
                    collectReferenced(ref, (ValueHolder) child, result, mode);
                }
            }
            else {
                // crawl further down
                for (Position child : finPos.getChildren()) {
                    // Reached for a Group node that only groups and for an Account node without
                    // accounts; neither adds an entry of its own.
                    if (!(child instanceof ValueHolder)) {
                        continue;
                    }
                    collectReferenced(ref, (ValueHolder) child, result, mode);
                }
            }
        }
    }
}
