/*
 * Computes and memoises, for consolidation saldo switching, which organisation groups apply to a
 * financial position or financial value holder, and how deep each sits in its hierarchy. Positions
 * are walked upward via getParentPosition, collecting the saldo switch groups reported by
 * LedgerSaldoSwitchHandler plus direct and indirect parent positions. Holders are walked upward
 * via getValueParent, collecting each OrganisationGroup passed. Each walk stops at the first node
 * already cached and merges that node's results into the nodes visited below it. Nothing in the
 * class clears the caches, so an instance keeps the hierarchies as they were when first queried.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate;

import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupIndividual;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitResidualValue;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenterReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitGroupAuto;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ConsolidationSaldoSwitchHelper {

    /**
     * Copies the smaller set and retains the elements of the larger one, so the work scales with
     * the smaller size; always returns a new mutable HashSet and leaves both inputs unchanged.
     */
    private static <T> Set<T> intersect(Set<T> s1, Set<T> s2) {
        Set<T> result;
        if (s1.size() > s2.size()) {
            result = new HashSet<>(s2);
            result.retainAll(s1);
        } else {
            result = new HashSet<>(s1);
            result.retainAll(s2);
        }
        return result;
    }

    /**
     * Per position: the union of the saldo switch groups of the position and of all its ancestors.
     */
    private final Map<FinancialPosition, Set<OrganisationGroup>> positionConsolidationGroups = new HashMap<>();
    /**
     * Per position: the position itself, if it has saldo switch groups, and every ancestor that
     * has them.
     */
    private final Map<FinancialPosition, Set<FinancialPosition>> directParentPositions = new HashMap<>();
    /**
     * Per position: the direct and indirect parents reached through the opposite positions of its
     * direct parents, minus its own direct parents.
     */
    private final Map<FinancialPosition, Set<FinancialPosition>> indirectParentPositions = new HashMap<>();
    /**
     * Distance from the topmost ancestor reached, which has depth 0.
     */
    private final Map<FinancialPosition, Integer> positionDepths = new HashMap<>();
    private final Map<FinancialValueHolder, Set<OrganisationGroup>> holderConsolidationGroups = new HashMap<>();
    /**
     * Distance from the topmost holder reached by computeHolderConsolidationGroups, which stops
     * below the first quoted ancestor.
     */
    private final Map<FinancialValueHolder, Integer> consolidationGroupDepths = new HashMap<>();

    private final LedgerSaldoSwitchHandler saldoSwitchHandler = LedgerSaldoSwitchHandler.getInstance();

    public Set<FinancialPosition> getDirectParentPositionsWithActivatedConso(FinancialPosition fpm) {
        return collectDirectParentPositions(fpm, new HashSet<>());
    }

    public Set<FinancialPosition> getAllDependendParentPositionsWithActivatedConso(FinancialPosition fpm) {
        Set<FinancialPosition> result = new HashSet<>();
        result.addAll(getDirectParentPositionsWithActivatedConso(fpm));
        result.addAll(getIndirectParentPositionsWithActivatedConso(fpm));
        return result;
    }

    public Set<FinancialPosition> getIndirectParentPositionsWithActivatedConso(FinancialPosition fpm) {
        return collectIndirectParentPositions(fpm, new HashSet<>());
    }

    /**
     * Fills a missing depth through computeHolderConsolidationGroups, which walks value parents
     * whatever the holder's type.
     */
    public int getConsolidationGroupDepth(final FinancialValueHolder fvh) {
        if (!consolidationGroupDepths.containsKey(fvh)) {
            computeHolderConsolidationGroups(fvh);
        }
        return consolidationGroupDepths.get(fvh);
    }

    public int getPositionDepth(FinancialPosition fpm) {
        if (!positionDepths.containsKey(fpm)) {
            cachePositionHierarchy(fpm, new HashSet<>());
        }
        return positionDepths.get(fpm);
    }

    /**
     * Keeps only the groups that fpm itself reports to the handler and that also appear both among
     * the groups of fpm and its ancestors and among the holder's groups.
     */
    public Set<OrganisationGroup> getRelevantConsolidationGroupsForConsolidationSaldoSwitch(FinancialPosition fpm, FinancialValueHolder fvh) {
        return intersect(saldoSwitchHandler.getConsolidationGroups(fpm), getRelevantGroupsForPositionAndHolder(fpm, fvh));
    }

    public Set<OrganisationGroup> getConsolidationGroupsForFinancialValueHolder(final FinancialValueHolder fvh) {
        if (!holderConsolidationGroups.containsKey(fvh)) {
            cacheHolderConsolidationGroups(fvh);
        }

        return Collections.unmodifiableSet(holderConsolidationGroups.get(fvh));
    }

    public Set<OrganisationGroup> getConsolidationGroupsFromPositionCache(final FinancialPosition fpm) {
        if (!positionConsolidationGroups.containsKey(fpm)) {
            cachePositionHierarchy(fpm, new HashSet<>());
        }
        return Collections.unmodifiableSet(positionConsolidationGroups.get(fpm));
    }

    private Set<FinancialPosition> collectDirectParentPositions(FinancialPosition parent, Set<FinancialPosition> visitedPositions) {
        if (!directParentPositions.containsKey(parent)) {
            cachePositionHierarchy(parent, visitedPositions);
        }
        return Collections.unmodifiableSet(directParentPositions.get(parent));
    }

    private Set<FinancialPosition> collectIndirectParentPositions(FinancialPosition parent, Set<FinancialPosition> visitedPositions) {
        if (!indirectParentPositions.containsKey(parent)) {
            cachePositionHierarchy(parent, visitedPositions);
        }
        return Collections.unmodifiableSet(indirectParentPositions.get(parent));
    }

    /**
     * If the position has no groups, the holder is never looked at, so an unsupported holder
     * throws only when the position has groups.
     */
    private Set<OrganisationGroup> getRelevantGroupsForPositionAndHolder(final FinancialPosition fpm, final FinancialValueHolder fvh) {
        Set<OrganisationGroup> result = getConsolidationGroupsFromPositionCache(fpm);
        if (!result.isEmpty()) {
            Set<OrganisationGroup> parentOrgaGroups = getConsolidationGroupsForFinancialValueHolder(fvh);
            result = intersect(result, parentOrgaGroups);
        }
        return result;
    }

    private void cacheHolderConsolidationGroups(final FinancialValueHolder fvh) {
        final Set<OrganisationGroup> groups;
        // Reference targets take their groups from their non-quoted references instead of their
        // own value parents; each reference is resolved and cached through the public getter.
        if (fvh instanceof QuoteDependentReferenceTarget) {
            groups = ((QuoteDependentReferenceTarget<?>) fvh).getReferences()
                    .stream()
                    .filter(rt -> !QuoteSupport.isQuoted(rt))
                    .flatMap(rt -> getConsolidationGroupsForFinancialValueHolder(rt).stream())
                    .collect(Collectors.toSet());
            // A BusinessUnit also takes the groups of those references of its financial area whose
            // presentation type is NONE.
            if (fvh instanceof BusinessUnit) {
                final BusinessUnit bu = (BusinessUnit) fvh;
                groups.addAll(
                        bu.getFinancialArea().getReferences()
                                .stream()
                                .filter(rt -> rt.getPresentationType() == PresentationType.NONE)
                                .flatMap(rt -> getConsolidationGroupsForFinancialValueHolder(rt).stream())
                                .collect(Collectors.toSet()));
            }
        } else if (fvh instanceof ProfitCenterReference ||
                fvh instanceof FinancialUnitGroupReference ||
                fvh instanceof FinancialUnitGroupIndividual ||
                fvh instanceof OrganisationGroup ||
                fvh instanceof ConsolidationUnitGroupAuto ||
                fvh instanceof FinancialUnitResidualValue) {
            // These holder types inherit their groups from their own value-parent chain.
            groups = computeHolderConsolidationGroups(fvh);
        } else {
            // reject unprocessed FinancialValueHolders
            throw new IllegalStateException("ConsolidationSaldoSwitchHelper snh: unexpected financialValueHolder: " + fvh);
        }
        holderConsolidationGroups.put(fvh, groups);
    }

    /**
     * Depths are first stored as steps from the start and turned into distance from the top once
     * the top or a cached node is known; subNodes holds every position walked so far below leaf.
     * Example: walking A, then B, then C, with C cached at depth 2, gives finalDepth 2 + 2 = 4, so
     * A gets 4 - 0 = 4 and B gets 4 - 1 = 3.
     */
    private void cachePositionHierarchy(FinancialPosition position, Set<FinancialPosition> visitedPositions) {
        final Set<FinancialPosition> subNodes = new HashSet<>();
        FinancialPosition leaf = position;
        int depth = 0;
        while (leaf != null) {
            final Integer cachedDepth = positionDepths.get(leaf);
            if (cachedDepth != null) {
                final Set<OrganisationGroup> parentSNGs = positionConsolidationGroups.get(leaf);
                final Set<FinancialPosition> parentDPs = directParentPositions.get(leaf);
                final Set<FinancialPosition> parentIPs = indirectParentPositions.get(leaf);
                final int finalDepth = cachedDepth + depth;
                for (FinancialPosition subNode : subNodes) {
                    positionConsolidationGroups.get(subNode).addAll(parentSNGs);
                    final int subNodeDepth = finalDepth - positionDepths.get(subNode);
                    positionDepths.put(subNode, subNodeDepth);
                    final Set<FinancialPosition> subNodeDP = directParentPositions.get(subNode);
                    // The cached ancestor's direct parents are added first, so the propagation
                    // below removes them from the sub-node's indirect parents.
                    subNodeDP.addAll(parentDPs);
                    propagateToIndirectParents(parentIPs, subNode, subNodeDP);
                }
                return;
            }
            final Set<OrganisationGroup> saldoSwitchConsolidationGroups = new HashSet<>(saldoSwitchHandler.getConsolidationGroups(leaf));
            final Set<FinancialPosition> directParents = new HashSet<>();
            final Set<FinancialPosition> indirectParents = new HashSet<>();
            // Only a position with groups becomes a direct parent, of itself and of every position
            // below it on this walk, and only such a position follows its opposite position.
            if (!saldoSwitchConsolidationGroups.isEmpty()) {
                directParents.add(leaf);
                final FinancialPosition oppositePosition = saldoSwitchHandler.getOppositePositionOrNull(leaf);
                final FinancialPosition possibleSaldoSwitchNode = oppositePosition == null ? null : oppositePosition.getParent_3();
                // skip positions already being visited to avoid cycles
                if (possibleSaldoSwitchNode != null && !visitedPositions.contains(possibleSaldoSwitchNode)) {
                    visitedPositions.add(leaf);
                    indirectParents.addAll(collectDirectParentPositions(possibleSaldoSwitchNode, visitedPositions));
                    indirectParents.addAll(collectIndirectParentPositions(possibleSaldoSwitchNode, visitedPositions));
                }
                for (final FinancialPosition s : subNodes) {
                    positionConsolidationGroups.get(s).addAll(saldoSwitchConsolidationGroups);
                    final Set<FinancialPosition> subNodeDP = directParentPositions.get(s);
                    subNodeDP.add(leaf);
                    propagateToIndirectParents(indirectParents, s, subNodeDP);
                }
            }
            // At this point the stored depth is still steps from the start; it is corrected at the
            // end of the walk or in the cached branch.
            positionConsolidationGroups.put(leaf, saldoSwitchConsolidationGroups);
            positionDepths.put(leaf, depth);
            directParentPositions.put(leaf, directParents);
            // Removes leaf itself, which may have come back through the opposite position's
            // parents.
            indirectParents.removeAll(directParents);
            indirectParentPositions.put(leaf, indirectParents);
            subNodes.add(leaf);
            leaf = leaf.getParentPosition();
            depth++;
        }
        // Top reached: steps from the start become distances from the top; a walk of three
        // positions gives depths 2, 1 and 0 from the start to the top.
        final int finalDepth = depth - 1;
        subNodes.forEach(c -> positionDepths.put(c, finalDepth - positionDepths.get(c)));
    }

    /**
     * Adds parentIPs to the position's indirect parents, then drops any that are already its
     * direct parents, so the two sets stay disjoint.
     */
    private void propagateToIndirectParents(Set<FinancialPosition> parentIPs, FinancialPosition position, Set<FinancialPosition> parentDPs) {
        final Set<FinancialPosition> positionIPs = indirectParentPositions.get(position);
        positionIPs.addAll(parentIPs);
        positionIPs.removeAll(parentDPs);
    }

    /**
     * Uses the same scheme as cachePositionHierarchy, for holders: an OrganisationGroup holder
     * includes itself in its own groups and is added to every holder visited below it. Example:
     * fvh, whose value parent is an OrganisationGroup G with parent R, caches {G} for fvh and G
     * and nothing for R, with depths 2, 1 and 0.
     */
    private Set<OrganisationGroup> computeHolderConsolidationGroups(final FinancialValueHolder fvh) {
        FinancialValueHolder currentHolder = fvh;
        final Set<FinancialValueHolder> visited = new HashSet<>();
        int depth = 0;
        while (currentHolder != null) {
            final Set<OrganisationGroup> parentSNGs = holderConsolidationGroups.get(currentHolder);
            // A quoted ancestor ends the walk before its cache is consulted, so neither its groups
            // nor those above it are inherited; fvh itself is exempt.
            if (fvh != currentHolder && QuoteSupport.isQuoted(currentHolder)) {
                break;
            }
            // Cached ancestor found: add its groups to each visited holder and rebase their depths
            // on its depth, then stop.
            if (parentSNGs != null) {
                final int finalDepth = consolidationGroupDepths.get(currentHolder) + depth;
                visited.forEach(s -> {
                    // incorporate the cached ancestor's groups and depths into all preceding nodes
                    holderConsolidationGroups.get(s).addAll(parentSNGs);
                    final int subNodeDepth = finalDepth - consolidationGroupDepths.get(s);
                    consolidationGroupDepths.put(s, subNodeDepth);
                });
                return holderConsolidationGroups.get(fvh);
            }
            // add consolidation group to preceding nodes
            final Set<OrganisationGroup> groups = new HashSet<>();
            if (currentHolder instanceof OrganisationGroup) {
                final OrganisationGroup group = (OrganisationGroup) currentHolder;
                groups.add(group);
                visited.forEach(v -> holderConsolidationGroups.get(v).add(group));
            }
            holderConsolidationGroups.put(currentHolder, groups);
            consolidationGroupDepths.put(currentHolder, depth);
            visited.add(currentHolder);
            currentHolder = currentHolder.getValueParent();
            depth++;
        }
        // Top or quoted ancestor reached: depths become distances from the last holder walked.
        final int finalDepth = depth - 1;
        visited.forEach(c -> consolidationGroupDepths.put(c, finalDepth - consolidationGroupDepths.get(c)));
        return holderConsolidationGroups.get(fvh);
    }
}
