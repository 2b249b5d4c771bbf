/*
 * Collects the organisation element references under a consolidation area that carry bookings for
 * an account, and the profit center financial areas below a value holder, for split-up processing.
 * collectItems walks the value-children tree recursively and tags each hit with its nearest quoted
 * ancestor (the node itself included). Leaf references with no recorded booked currencies fall
 * back to an entry query per financial area, cached so each area is queried once per call.
 * Subclasses implement collect2 and share the facade and context given to the constructor; the
 * static sign and split-count helpers support them.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.splitup;

import com.calnolio.lisa.time.Period;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.server.session.ScaledProgressBarStatusUpdater;
import com.calnolio.summa.database.accountvalue.database.BookedDimensionsUsage;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.ConsolidatableElementServerUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenterReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BookingEntryValuationLevelTypeHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import ln.base_util.IteratorUtil;
import ln.base_util.Tree;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class SplitUpCollector {

  private final SplitUpFacade splitUpFacade;
  private final SplitUpEntryContext2 context;

  SplitUpCollector(final SplitUpFacade splitUpFacade, final SplitUpEntryContext2 context) {
    this.splitUpFacade = splitUpFacade;
    this.context = context;
  }

  protected final SplitUpFacade getSplitUpFacade() {
    return splitUpFacade;
  }

  final SplitUpEntryContext2 getContext2() {
    return context;
  }

  /**
   * Returns the value as is or negated. For POSITIVE and NONE a set switch keeps the sign; for
   * NEGATIVE a set switch flips it. For example, value 100 with the switch unset gives -100 under
   * POSITIVE and 100 under NEGATIVE. Constants not listed in the switch fall through to the
   * exception below.
   */
  static long applySaldoSwitch(final long value, final boolean saldoSwitch, final SplitUpBuilder.SaldoSwitchContextType saldoSwitchContextType) {
    switch (saldoSwitchContextType) {
      case POSITIVE:
      case NONE: {
        return saldoSwitch
                ? value
                : -value;
      }
      case NEGATIVE: {
        return saldoSwitch
                ? -value
                : value;
      }
    }
    throw new IllegalStateException("snh: unexpected saldoSwitchContextType: " + saldoSwitchContextType);
  }

  /**
   * Returns an empty set when FC2 is enabled and the holder's booking valuation level type does
   * not fit a delta valuation level. Otherwise it gathers every profit center area in the holder's
   * subtree, and the HashSet drops duplicate areas.
   */
  static Set<FinancialArea> collectFinancialAreas(final FinancialValueHolder financialValueHolder, final ValuationLevel combinedValuationLevel) {
    if (ConsolidatableElementServerUtil.isFC2Enabled() && isValuationLevelMismatch(financialValueHolder, combinedValuationLevel)) {
      return Collections.emptySet();
    }
    final Set<FinancialArea> result = new HashSet<>();
    collectProfitCenterAreas(result, financialValueHolder);
    return result;
  }

  /**
   * The LinkedHashSet keeps the depth-first order in which collectQuoted finds references, and it
   * drops duplicate wrappers.
   */
  static LinkedHashSet<OrganisationElementReferenceWrapper> collectItems(final TimeLevel timeLevel, final Account valueHolder, final FinancialValueHolder consolidationArea, final ValuationLevel combinedValuationLevel, @NotNull final LegalEntityPartner partner, @Nullable final Period period, @Nullable final TransactionCurrency transactionCurrency) {
    final LinkedHashSet<OrganisationElementReferenceWrapper> set = new LinkedHashSet<>();
    collectIntoSet(timeLevel, valueHolder, set, consolidationArea, combinedValuationLevel, partner, period, transactionCurrency);
    return set;
  }

  /**
   * Subclass hook that adds its split-up references to resultSet. progressBar4 may be null.
   */
  abstract void collect2(TimeLevel timeLevel, ValuationLevel combinedValuationLevel, Period period, SplitUpBuilder.SaldoSwitchContextType saldoSwitchContextType, Set<OrganisationElementReferenceWrapper> resultSet, @Nullable final ScaledProgressBarStatusUpdater progressBar4);

  /**
   * Multiplies the split count by the number of enabled entry kinds (0 to 2). For example, a group
   * with 3 assigned levels gives 4 splits, so 8 with both flags set and 0 with neither.
   */
  int countSplitsWithFlags(final BookableAccount valueHolder, final ValuationLevel combinedValuationLevel, final boolean includeAccEntries, final boolean includePcEntries) {
    int numBookingEntries = 0;
    if (includeAccEntries) {
      numBookingEntries++;
    }
    if (includePcEntries) {
      numBookingEntries++;
    }
    return countSplits(valueHolder, combinedValuationLevel) * numBookingEntries;
  }

  /**
   * One split for the level itself, plus one per assigned level when it is a group. A plain level
   * therefore always gives 1.
   */
  int countSplits(final BookableAccount valueHolder, final ValuationLevel combinedValuationLevel) {
    int result = 1;
    if (combinedValuationLevel instanceof ValuationLevelGroup) {
      final ValuationLevelGroup valuationLevelGroup = (ValuationLevelGroup) combinedValuationLevel;
      result += valuationLevelGroup.getAssignedValuationLevels().size();
    }
    return result;
  }

  private static void collectIntoSet(final TimeLevel timeLevel, final Account account, final Set<OrganisationElementReferenceWrapper> targetList, final FinancialValueHolder consolidationArea, final ValuationLevel combinedValuationLevel, @NotNull final LegalEntityPartner partner, @Nullable final Period period, @Nullable final TransactionCurrency transactionCurrency) {
    // This gate checks the license flag, while collectFinancialAreas uses
    // ConsolidatableElementServerUtil. On a mismatch, targetList is left untouched.
    if (LicenseController.getInstance().getLicense().isFIConsolidation_2_Enabled() && isValuationLevelMismatch(consolidationArea, combinedValuationLevel)) {
      return;
    }
    // The cache lets references that share a financial area trigger only one entry query per call,
    // whatever the answer.
    final Map<FinancialArea, Boolean> cache = new HashMap<>();
    // Starts the walk with no quoted root. The leaf test asks whether any entry exists for the
    // reference target's financial area.
    collectQuoted(account, targetList, consolidationArea, null, reference -> cache.computeIfAbsent(reference.getTarget().getFinancialArea(),
            financialArea -> hasEntries(timeLevel, account, financialArea, combinedValuationLevel, partner, period, transactionCurrency)));
  }

  /**
   * Decides whether a single node is added to targetList; collectQuoted handles the recursion into
   * children. Nodes that are not organisation element references are ignored.
   */
  private static void collectLeaves(
          final Account account,
          final Set<OrganisationElementReferenceWrapper> targetList,
          final FinancialValueHolder consolidationArea,
          @Nullable final OrganisationElementReference<?, ?> rootQuoteDependent,
          final Function<OrganisationElementReference<?, ?>, Boolean> isLeaf
  ) {
    if (!(consolidationArea instanceof OrganisationElementReference)) {
      return;
    }

    final OrganisationElementReference<?, ?> organisationElementReference = (OrganisationElementReference<?, ?>) consolidationArea;

    // The first two checks use only recorded booked currencies. The entry query in isLeaf runs
    // only for a reference with no value children whose target shows no bookings.
    if (isLeafBooked(account, organisationElementReference)) {
      targetList.add(new OrganisationElementReferenceWrapper(organisationElementReference, rootQuoteDependent));
      return;
    }

    if (hasBookedDescendant(account, organisationElementReference)) {
      targetList.add(new OrganisationElementReferenceWrapper(organisationElementReference, rootQuoteDependent));
      return;
    }

    // A reference with value children is not a leaf itself; its children are visited by
    // collectQuoted.
    if (consolidationArea.getValueChildren().hasNext()) {
      return;
    }

    if (isLeaf.apply(organisationElementReference)) {
      targetList.add(new OrganisationElementReferenceWrapper(organisationElementReference, rootQuoteDependent));
    }
  }

  /**
   * A null or all-currencies transaction currency is passed as null, so no single currency is
   * chosen. Only the existence of a first entry is checked, not the full set.
   */
  private static boolean hasEntries(final TimeLevel timeLevel, final Account account, final FinancialArea financialArea, @Nullable final ValuationLevel combinedValuationLevel, @NotNull final LegalEntityPartner partner, @Nullable final Period period, @Nullable final TransactionCurrency transactionCurrency) {
    final TransactionCurrency currencyToUse = transactionCurrency == null || transactionCurrency.isAllTransactionCurrencies() ? null : transactionCurrency;
    final boolean selectAllTransactionCurrencies = true;
    final Iterator<?> bookingEntryIterator = EntryManager.getEntries(account, Collections.singleton(financialArea), timeLevel, combinedValuationLevel, partner, period, currencyToUse, selectAllTransactionCurrencies);
    return bookingEntryIterator.hasNext();
  }

  /**
   * Looks at the target's children, not the reference's own children.
   */
  private static boolean isLeafBooked(final Account account, final OrganisationElementReference<?, ?> organisationElementReference) {
    final QuoteDependentReferenceTarget quoteDependentReferenceTarget = organisationElementReference.getTarget();
    // a leaf is booked if it is actually a leaf (no children) and there is an entry booked against the leaf
    if (quoteDependentReferenceTarget.getValueChildren().hasNext()) {
      return false;
    }
    final Set<TransactionCurrency> bookedTransactionCurrencies = LNValueStorage.current().getBookedDimensionUsage().getBookedTransactionCurrencies(
            account, quoteDependentReferenceTarget, true);
    return !bookedTransactionCurrencies.isEmpty();
  }

  /**
   * Applies only when the reference is a leaf but its target has children, which is the case
   * isLeafBooked rejects.
   */
  private static boolean hasBookedDescendant(final Account account, final OrganisationElementReference<?, ?> organisationElementReference) {
    if (organisationElementReference.getValueChildren().hasNext()) {
      return false;
    }
    if (!organisationElementReference.getTarget().getValueChildren().hasNext()) {
      return false;
    }

    // Views the target's value-children hierarchy as a tree rooted at the target, so IteratorUtil
    // can walk it.
    final Tree<FinancialValueHolder> tree = new Tree<FinancialValueHolder>() {
      @Override
      public FinancialValueHolder getRoot() {
        return organisationElementReference.getTarget();
      }

      @Override
      public Iterator<? extends FinancialValueHolder> getChildren(final FinancialValueHolder financialValueHolder) {
        return financialValueHolder.getValueChildren();
      }
    };
    final Iterator<FinancialValueHolder> treeIterator = IteratorUtil.getTreeIterator(tree);

    final BookedDimensionsUsage bookedDimensionUsage = LNValueStorage.current().getBookedDimensionUsage();
    // Stops at the first node with any booked transaction currency. A fully unbooked subtree is
    // walked completely and returns false.
    while (treeIterator.hasNext()) {
      final FinancialValueHolder next = treeIterator.next();
      final Set<TransactionCurrency> bookedTransactionCurrencies = bookedDimensionUsage.getBookedTransactionCurrencies(account, next, true);
      if (!bookedTransactionCurrencies.isEmpty()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Depth-first walk. A quoted node starts a fresh local set and becomes the quote root for its
   * whole subtree. A nested quoted node gets its own set again, and that set is merged into the
   * enclosing one afterwards.
   */
  private static void collectQuoted(final Account account, final Set<OrganisationElementReferenceWrapper> targetList, final FinancialValueHolder consolidationArea,
                                    @Nullable final OrganisationElementReference<?, ?> rootQuoteDependent, final Function<OrganisationElementReference<?, ?>, Boolean> isLeaf) {
    final boolean isQuoted = QuoteSupport.isQuoted(consolidationArea);
    final Set<OrganisationElementReferenceWrapper> finalTargetList;
    final OrganisationElementReference<?, ?> finalQuoteDependent;
    if (isQuoted) {
      // A quoted area must be an organisation element reference, or this cast throws
      // ClassCastException.
      finalQuoteDependent = (OrganisationElementReference<?, ?>) consolidationArea;
      finalTargetList = new LinkedHashSet<>();
    } else {
      finalQuoteDependent = rootQuoteDependent;
      finalTargetList = targetList;
    }

    collectLeaves(account, finalTargetList, consolidationArea, finalQuoteDependent, isLeaf);

    final Iterator<? extends FinancialValueHolder> children = consolidationArea.getValueChildren();
    children.forEachRemaining(child -> {
      collectQuoted(account, finalTargetList, child, finalQuoteDependent, isLeaf);
    });

    // After the subtree, a quoted node contributes its collected references. If it has none, it
    // contributes only itself, as its own quote root, and only when it carries booked currencies
    // itself.
    if (isQuoted) {
      if (!finalTargetList.isEmpty()) {
        targetList.addAll(finalTargetList);
      } else if (!LNValueStorage.current().getBookedDimensionUsage().getBookedTransactionCurrencies(account, consolidationArea, true).isEmpty()) {
        targetList.add(new OrganisationElementReferenceWrapper((OrganisationElementReference<?, ?>) consolidationArea, (OrganisationElementReference<?, ?>) consolidationArea));
      }
    }
  }

  /**
   * Only profit center references contribute, with the financial area of their target. Other
   * holders add nothing but are still descended into.
   */
  private static void addProfitCenterArea(final Set<FinancialArea> result, final FinancialValueHolder consolidationArea) {
    if (consolidationArea instanceof ProfitCenterReference) {
      final ProfitCenterReference<?, ?> profitCenterReference = (ProfitCenterReference<?, ?>) consolidationArea;
      result.add(profitCenterReference.getTarget().getFinancialArea());
    }
  }

  /**
   * Recurses through all value children, so every profit center reference at any depth is
   * included.
   */
  private static void collectProfitCenterAreas(final Set<FinancialArea> result, final FinancialValueHolder consolidationArea) {
    addProfitCenterArea(result, consolidationArea);

    final Iterator<? extends FinancialValueHolder> children = consolidationArea.getValueChildren();
    children.forEachRemaining(child -> {
      collectProfitCenterAreas(result, child);
    });
  }

  /**
   * False unless the level is a delta and the area carries a booking valuation level type. In that
   * case the organisation element facade decides whether the two types fit.
   */
  private static boolean isValuationLevelMismatch(final FinancialValueHolder consolidationArea, final ValuationLevel valuationLevel) {
    return valuationLevel instanceof ValuationLevelDelta
            && consolidationArea instanceof BookingEntryValuationLevelTypeHolder
            && !SummaRoot.current().getOrganisationElementFacade().valuationLevelTypeFitsForBookingValuationLevelType(((ValuationLevelDelta) valuationLevel)
            .getValuationLevelDeltaType(), ((BookingEntryValuationLevelTypeHolder) consolidationArea).getBookingValuationLevelType());
  }
}
