/*
 * Computes, and caches per value holder, time level and financial value holder, the set of
 * partners that have values booked. calculateBookedPartners looks up a two-level cache and, on a
 * miss, runs computeBookedPartners, which resolves references and then either recurses into the
 * value children of the holder or, for a profit center, dispatches on the value holder kind.
 * Accounts read their booked partner/holder combinations, calculated positions feed their operands
 * back through calculateBookedPartners, and financial or reference positions union the results of
 * their accounts. calculatedBookedPartnersToQuery then narrows the booked set to a queried
 * partner. No code in this class removes cache entries, so an instance keeps the results of its
 * first computation.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.base.collection.map.WMap;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.Tuple;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.financial.calculated.CalculationDelegate;
import com.calnolio.summa.database.model.financial.calculated.FormulaCalculationDelegate;
import com.calnolio.summa.database.model.financial.calculated.SubTotalCalculationDelegate;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.model.statistic.EmptyPosition;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A helper class to calculate the booked partners in a value holder. Results are cached per value holder,
 * time level and financial value holder.
 */
public final class BookedLegalEntityPartnerCalculator {

    /**
     * Outer key is the (value holder, time level) pair, inner key the financial value holder
     * exactly as passed in, before reference resolution, so a reference and its target get
     * separate entries.
     */
    private final WMap<HolderLevelKey, WMap<FinancialValueHolder, Set<? extends LegalEntityPartner>>> bookedPartnersCache = WMap.of();
    /**
     * When true, partners booked on the actual time level are added to those of the requested
     * level (see computeBookedPartnersForAccount); it is part of every cached result.
     */
    private boolean includeActualTimeLevel;

    public BookedLegalEntityPartnerCalculator(boolean includeActualTimeLevel) {
        this.includeActualTimeLevel = includeActualTimeLevel;
    }

    /**
     * @return the set of partners to query on valueHolder with given profitCenter and timeLevel (and possible the actual time level,
     * if this calculator was set up to do that)
     */
    public Set <? extends LegalEntityPartner> calculatedBookedPartnersToQuery(@NotNull ValueHolder valueHolder,
                                                                              @NotNull FinancialValueHolder profitCenter, @NotNull TimeLevel timeLevel,
                                                                              @Nullable LegalEntityPartner queriedPartner) {
        Set<? extends LegalEntityPartner> bookedPartners = calculateBookedPartners(valueHolder, profitCenter, timeLevel);
        if (queriedPartner == null) {
            return bookedPartners;
        } else if (!bookedPartners.isEmpty()) {
            // A group counts as booked when at least one booked partner lists it among its parent
            // groups; the result is then the group itself, not its members.
            if (queriedPartner instanceof LegalEntityPartnerGroup) {
                for (LegalEntityPartner bookedPartner : bookedPartners) {
                    if (bookedPartner.getParentPartnerGroups().contains(queriedPartner)) {
                        return Set.of(queriedPartner);
                    }
                }
                return Set.of();
            } else {
                assert queriedPartner instanceof LegalEntityPartnerItem;
                LegalEntityPartnerItem queriedPartnerItem = (LegalEntityPartnerItem) queriedPartner;
                // A query item is returned whenever anything at all is booked, even if it is not
                // in the set; any other item only on an exact match.
                return queriedPartnerItem.isQuery() || bookedPartners.contains(queriedPartner) ? Set.of(queriedPartner) : Set.of();
            }
        }
        return Set.of();
    }

    /**
     *
     * @return the set of all (already implicitly booked) partners on valueHolder and the given profitcenter, and the given
     * time level (or the actual time level, if this calculator was set up to include it)
     */
    public Set<? extends LegalEntityPartner> calculateBookedPartners(@NotNull ValueHolder valueHolder,
                                                                     @NotNull FinancialValueHolder profitCenter, @NotNull TimeLevel timeLevel) {
        // A new (holder, level) pair gets an empty inner map, and computeBookedPartners runs only
        // when that inner map has no entry for the financial value holder yet.
        return bookedPartnersCache.presentReturningValue(new HolderLevelKey(valueHolder, timeLevel), WMap::of)
                .presentReturningValue(profitCenter, () -> computeBookedPartners(valueHolder, profitCenter, timeLevel));
    }

    private Set <? extends LegalEntityPartner> computeBookedPartners(@NotNull ValueHolder valueHolder,
                                                                     @NotNull FinancialValueHolder profitCenter, @NotNull TimeLevel timeLevel) {
        // An OrganisationElementReference is replaced by its target so the type check below sees
        // the real element.
        FinancialValueHolder resolvedProfitCenter = resolveValueHolder(profitCenter);
        assert resolvedProfitCenter != null;

        if (resolvedProfitCenter instanceof ProfitCenter) {
            if (valueHolder instanceof Account) {
                return computeBookedPartnersForAccount((Account) valueHolder, resolvedProfitCenter, timeLevel);
            } else if (valueHolder instanceof CalculatedPosition) {
                CalculatedPosition position = (CalculatedPosition) valueHolder;
                // Booked partners can be derived from the operands only when the position is zero
                // for all-zero operands; otherwise control falls through to the every-partner
                // result below.
                if (position.evaluatesToZeroIfAllVariablesAreZero()) {
                    // Passes the unresolved profitCenter so operand lookups hit the cache under
                    // the same key that calculateBookedPartners uses.
                    return computeBookedPartnersForPosition(position, profitCenter, timeLevel);
                }
            } else if (valueHolder instanceof FinancialPosition || valueHolder instanceof ReferencePosition) {
                final Set<Account> accounts = new HashSet<>();
                // Gathers the accounts of the position, including referenced ones, and unions
                // their booked partners; the LinkedHashSet keeps first-seen order.
                AccountUtil.getAllAccountsIncludingReferencedAccounts((Position) valueHolder, accounts);
                final Set<LegalEntityPartner> partners = new LinkedHashSet<>();
                for (Account account : accounts) {
                    partners.addAll(computeBookedPartnersForAccount(account, resolvedProfitCenter, timeLevel));
                }
                return partners;
            } else if (valueHolder instanceof EmptyPosition) {
                return Set.of();
            }

            // Reached for value holder kinds not listed above and for calculated positions that
            // are not zero on zero operands: every partner from the facade is treated as booked.
            return IteratorUtil.buildSet(SummaRoot.current().getLegalEntityPartnerFacade().getAllLegalEntityPartners(false));
        } else {
            // For a holder that is not a profit center, the result is the union over its value
            // children, each resolved and dispatched again; children bypass the cache, and no
            // children give an empty set.
            final Set<LegalEntityPartner> partners = new HashSet<>();
            final Iterator<? extends FinancialValueHolder> valueChildren = resolvedProfitCenter.getValueChildren();
            while (valueChildren.hasNext()) {
                partners.addAll(computeBookedPartners(valueHolder, valueChildren.next(), timeLevel));
            }

            return partners;
        }
    }

    @NotNull
    private Set<? extends LegalEntityPartner> computeBookedPartnersForPosition(@NotNull CalculatedPosition position, @NotNull FinancialValueHolder profitCenter, @NotNull TimeLevel timeLevel) {
        // Only formula and subtotal delegates are inspected; any other delegate yields an empty
        // set.
        CalculationDelegate calculationDelegate = position.getCalculationDelegate();

        if (calculationDelegate instanceof FormulaCalculationDelegate) {
            FormulaCalculationDelegate formulaCalculationDelegate = (FormulaCalculationDelegate) calculationDelegate;
            return collectBookedPartnersFromStream(profitCenter, timeLevel, formulaCalculationDelegate.getValueHolders());
        } else if (calculationDelegate instanceof SubTotalCalculationDelegate) {
            SubTotalCalculationDelegate subTotalCalculationDelegate = (SubTotalCalculationDelegate) calculationDelegate;
            // A subtotal delegate needs the position itself to list its operands.
            return collectBookedPartnersFromStream(profitCenter, timeLevel, subTotalCalculationDelegate.getValueHolders(position).stream());
        }

        return Collections.emptySet();
    }

    private Set<LegalEntityPartner> collectBookedPartnersFromStream(@NotNull FinancialValueHolder profitCenter, @NotNull TimeLevel timeLevel, Stream<ValueHolder> valueHolderStream) {
        HashSet<LegalEntityPartner> legalEntityPartners = new HashSet<>();
        valueHolderStream.forEach(vh -> {
            // Each operand goes through the cached lookup, so nested calculated positions recurse
            // and shared operands are computed once per key.
            Set<? extends LegalEntityPartner> partners = calculateBookedPartners(vh, profitCenter, timeLevel);
            legalEntityPartners.addAll(partners);
        });
        return legalEntityPartners;
    }

    private FinancialValueHolder resolveValueHolder(FinancialValueHolder valueHolder) {
        if (valueHolder instanceof OrganisationElementReference) {
            return ((OrganisationElementReference) valueHolder).getTarget();
        }
        return valueHolder;
    }

    private Set<? extends LegalEntityPartner> computeBookedPartnersForAccount(Account account, FinancialValueHolder profitCenter, TimeLevel timeLevel) {
        // Precondition: the profit center has already been resolved to a financial unit or area.
        assert profitCenter instanceof FinancialUnit || profitCenter instanceof FinancialArea;

        Stream<LegalEntityPartner> stream = account.getBookedPartnerAndFinancialValueHolderCombinations(timeLevel, profitCenter)
                .map(Tuple::getA);
        // With the flag on and a non-actual level requested, e.g. a plan level, the result is the
        // union of the plan and actual partners.
        if (includeActualTimeLevel && !timeLevel.isActualTimeLevel()) {
            stream = Stream.concat(stream, account.getBookedPartnerAndFinancialValueHolderCombinations(
                    SummaRoot.current().getTimeLevelModel().getActualTimeLevel(), profitCenter).map(Tuple::getA));
        }
        // The consolidation reference rounding-error account of a general ledger always gets the
        // default partner added, even when nothing is booked on it.
        if (account.isGeneralLedger(false) && account.equals(((GeneralLedger) account.getPositionModel()).getConsolidationReferenceRoundingErrorAccount())) {
            stream = Stream.concat(stream, Stream.of(SummaRoot.current().getLegalEntityPartnerFacade().getDefaultLegalEntityPartner()));
        }

        // Collecting into a set removes partners that appear in both concatenated streams.
        return stream.collect(Collectors.toSet());
    }

    /**
     * Equality and hash are based on both fields, so the new key built on each lookup in
     * calculateBookedPartners finds an existing entry.
     */
    private class HolderLevelKey {
        private final ValueHolder holder;
        private final TimeLevel level;

        private HolderLevelKey(ValueHolder holder, TimeLevel level) {
            this.holder = holder;
            this.level = level;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            HolderLevelKey that = (HolderLevelKey) o;
            return Objects.equals(holder, that.holder) && Objects.equals(level, that.level);
        }

        @Override
        public int hashCode() {
            return Objects.hash(holder, level);
        }

    }
}
