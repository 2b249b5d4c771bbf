package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.financial.FinancialPosition;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The PositionDepthCache manages the depth values of the given FinancialPositions.
 * All ledger result values that should be calculated for a position X are cumulative from the leaves to all root
 * positions. In such a cumulative calculation, the result of a position is only valid if all result values of the
 * parents are already calculated. Therefore, the calculation has to start with leaves on maximum depth. For all other
 * positions, the depth is the number of edges between the position and the root position. The root positions has the
 * depth of 0.
 */
public class PositionDepthCache {
    /**
     * Depth is the number of edges from the root. It is filled lazily by computeDepth for the
     * queried position and for every ancestor walked.
     */
    private final Map<FinancialPosition, Integer> depths = new HashMap<>();
    /**
     * Per position, the saldo switch positions on the path from it to the root, including itself.
     */
    private final Map<FinancialPosition, Set<FinancialPosition>> switchPositions = new HashMap<>();
    /**
     * Per position, the switch and dependent positions reached through the opposite side of its
     * switch ancestors.
     */
    private final Map<FinancialPosition, Set<FinancialPosition>> dependentPositions = new HashMap<>();
    private final LedgerSaldoSwitchHandler saldoSwitchHandler = LedgerSaldoSwitchHandler.getInstance();

    /**
     * Returns the depth of the given position
     *
     * @param position the position to be checked
     * @return the depth of the given position
     */
    int getDepth(FinancialPosition position) {
        // Computing one position also caches all its ancestors, so later lookups along the same
        // path are map hits.
        if(!depths.containsKey(position)) {
            computeDepth(position, new HashSet<>());
        }
        return depths.get(position);
    }

    /**
     * Returns all related positions of the given position. The related positions contain all switch positions of the
     * given position and of its parents together with the parents of the switch positions.
     *
     * @param position the position to be checked
     * @return the related positions
     */
    Set<FinancialPosition> getAllRelatedPositions(FinancialPosition position) {
        final Set<FinancialPosition> allRelevantPositions = new HashSet<>();
        allRelevantPositions.addAll(getSwitchPositions(position));
        allRelevantPositions.addAll(getDependentPositions(position, new HashSet<>()));

        return allRelevantPositions;
    }

    /**
     * Returns the switch positions of the given position and of its parents
     *
     * @param position the position to be checked
     * @return the switch positions
     */
    Set<FinancialPosition> getSwitchPositions(FinancialPosition position) {
        return getSwitchPositions(position, new HashSet<>());
    }

    /**
     * Computes the depth of the given position and recursively for all unknown parents
     *
     * @param position           the position to be checked
     * @param workingPositionSet FinancialPosition that already walked through the call stack
     */
    private void computeDepth(FinancialPosition position, Set<FinancialPosition> workingPositionSet) {
        // Positions walked in this call. They hold their distance from the start position until
        // the walk ends and those values are converted to root depths.
        final Set<FinancialPosition> depthPositions = new HashSet<>();
        FinancialPosition workingPosition = position;
        int depth = 0;
        while(workingPosition != null) {
            final Integer knownDepth = depths.get(workingPosition);
            // A cached ancestor fixes the depths of everything walked. Example: start P, parent Q,
            // cached grandparent R at depth 2, reached with depth 2, so Q becomes 2 + 2 - 1 = 3
            // and P becomes 2 + 2 - 0 = 4. The ancestor's switch and dependent positions are
            // merged into each walked position.
            if(knownDepth != null) {
                final Set<FinancialPosition> switchPositionOfDepthPosition = switchPositions.get(workingPosition);
                final Set<FinancialPosition> dependentPositionsOfDepthPosition = dependentPositions
                        .get(workingPosition);
                for(final FinancialPosition depthPosition : depthPositions) {
                    depths.put(depthPosition, knownDepth + depth - depths.get(depthPosition));
                    final Set<FinancialPosition> depthSwitchPosition = switchPositions.get(depthPosition);
                    depthSwitchPosition.addAll(switchPositionOfDepthPosition);
                    updateDependents(dependentPositionsOfDepthPosition, depthPosition, depthSwitchPosition);
                }
                return;
            }
            final Set<FinancialPosition> switchPositionOfPosition = new HashSet<>();
            final Set<FinancialPosition> dependentPositionsOfPosition = new HashSet<>();
            // A switch position belongs to its own switch set and to those of every position
            // walked below it. Its dependents come from the parent of its opposite position.
            if(saldoSwitchHandler.isSaldoSwitchPosition(workingPosition)) {
                switchPositionOfPosition.add(workingPosition);
                final FinancialPosition oppositePosition = saldoSwitchHandler
                        .getOppositePositionOrNull(workingPosition);
                // Assumes every switch position has an opposite position; a null result throws
                // NullPointerException here.
                final FinancialPosition parentSwitchPosition = oppositePosition.getParent_3();
                // workingPositionSet holds switch positions whose opposite side is being resolved
                // higher up the call stack. Skipping them stops endless recursion between switch
                // positions that refer to each other.
                if(parentSwitchPosition != null && !workingPositionSet.contains(parentSwitchPosition)) {
                    workingPositionSet.add(workingPosition);
                    dependentPositionsOfPosition.addAll(getSwitchPositions(parentSwitchPosition, workingPositionSet));
                    dependentPositionsOfPosition
                            .addAll(getDependentPositions(parentSwitchPosition, workingPositionSet));
                }
                for(final FinancialPosition depthPosition : depthPositions) {
                    final Set<FinancialPosition> depthSwitchPosition = switchPositions.get(depthPosition);
                    depthSwitchPosition.add(workingPosition);
                    updateDependents(dependentPositionsOfPosition, depthPosition, depthSwitchPosition);
                }
            }
            depths.put(workingPosition, depth);
            switchPositions.put(workingPosition, switchPositionOfPosition);
            // A position's own switch positions never also appear among its dependents.
            dependentPositionsOfPosition.removeAll(switchPositionOfPosition);
            dependentPositions.put(workingPosition, dependentPositionsOfPosition);

            depthPositions.add(workingPosition);
            workingPosition = workingPosition.getParent_3();
            depth++;
        }
        // The root was reached without a cached ancestor, so distances from the start are
        // inverted. Example: P, Q and root R hold 0, 1 and 2; a maximumDepth of 2 turns them into
        // 2, 1 and 0.
        final int maximumDepth = depth - 1;
        for(final FinancialPosition depthPosition : depthPositions) {
            final int invertedDepth = maximumDepth - depths.get(depthPosition);
            depths.put(depthPosition, invertedDepth);
        }

    }

    private void updateDependents(Set<FinancialPosition> dependentsToAdd, FinancialPosition position,
            Set<FinancialPosition> switchPositions) {
        // Adding before removing keeps any switch position contained in dependentsToAdd out of the
        // result.
        final Set<FinancialPosition> dependentPositions = this.dependentPositions.get(position);
        dependentPositions.addAll(dependentsToAdd);
        dependentPositions.removeAll(switchPositions);
    }

    /**
     * Returns the switch positions of the given position and of its parents
     *
     * @param position           the position to be checked
     * @param workingPositionSet FinancialPosition that already walked through the call stack
     * @return Set of switch positions of the given position and of its parents
     */
    @SuppressWarnings("WeakerAccess")
    private Set<FinancialPosition> getSwitchPositions(FinancialPosition position,
            Set<FinancialPosition> workingPositionSet) {
        if(!switchPositions.containsKey(position)) {
            computeDepth(position, workingPositionSet);
        }
        // The returned view is backed by the cached set, which later depth computations may still
        // extend.
        return Collections.unmodifiableSet(switchPositions.get(position));
    }

    /**
     * Returns the dependent positions of the given position and of its parents
     *
     * @param position           the position to be checked
     * @param workingPositionSet FinancialPosition that already walked through the call stack
     * @return Set of dependent positions of the given position and of its parents
     */
    @SuppressWarnings("WeakerAccess")
    private Set<FinancialPosition> getDependentPositions(FinancialPosition position,
            Set<FinancialPosition> workingPositionSet) {
        if(!dependentPositions.containsKey(position)) {
            computeDepth(position, workingPositionSet);
        }
        return Collections.unmodifiableSet(dependentPositions.get(position));
    }
}
