/*
 * Builds currency-difference split-up entries for a bookable account flagged as a
 * currency-difference account, one per organisation element, transaction currency, legal entity
 * partner and transaction group of its master account. collect2 checks the account and valuation
 * level, gathers references through collectItems and hands each relevant one to addForTarget,
 * which expands the all-currencies choice into booked currencies before calling
 * addCurrencyDifferenceEntries. That method reads cumulated values for the period's last month
 * through one shared MutableValueKey, re-setting its fields before each read, and passes finished
 * entries to the split-up facade. Conversion managers are created lazily per financial area in the
 * map handed in.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.splitup;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.sarah.server.session.ScaledProgressBarStatusUpdater;
import com.calnolio.summa.database.accountvalue.database.AdditionalValueSourceDataMap;
import com.calnolio.summa.database.accountvalue.database.DatabaseValueHandler;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.accountvalue.database.ValueSourceGroup;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails.CurrencyConversionDetailsManager;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails.CurrencyConversionDetailsUtil;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;
import com.calnolio.summa.shared.container.splitup.entry.CurrencyDifferenceEntry;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the view cache used for every view in an entry and the per-area conversion managers; the
 * map is written to by computeIfAbsent, so anyone sharing it sees managers created here.
 */
final class CurrencyDifferenceSplitUp extends SplitUpCollector {
  private final IdentifiableViewCache viewFactory;
  /**
   * Filled lazily in addCurrencyDifferenceEntries with one manager per financial area, which is
   * then reused for later targets and calls.
   */
  private final Map<FinancialArea, CurrencyConversionDetailsManager> conversionManagers;

  CurrencyDifferenceSplitUp(SplitUpFacade splitUpFacade, SplitUpEntryContext2 context,
      IdentifiableViewCache viewFactory,
      Map<FinancialArea, CurrencyConversionDetailsManager> conversionManagers) {
    super(splitUpFacade, context);
    this.viewFactory = viewFactory;
    this.conversionManagers = conversionManagers;
  }

  @Override
  void collect2(TimeLevel timeLevel, ValuationLevel valuationLevel, Period period,
      SplitUpBuilder.SaldoSwitchContextType saldoSwitchContextType,
      Set<OrganisationElementReferenceWrapper> organisationElementReferenceWrappers,
      @Nullable ScaledProgressBarStatusUpdater progressBarStatusUpdater) {
    Account account = getContext2().getAccount();
    // Only currency-difference bookable accounts at a single valuation level are split here; a
    // valuation level group produces nothing, while countSplits counts its assigned levels
    // instead.
    if (account instanceof BookableAccount &&
        ((BookableAccount) account).isCurrencyDifferenceAccount() &&
        !(valuationLevel instanceof ValuationLevelGroup)) {
      // Only the last month of the period is used: its position in the time level's month range
      // selects the cumulated value to read, so a period ending in March within a January to
      // December range gives index 2.
      Month[] monthsFromPeriod = period.toMonthRange().toArray();
      int monthIndex = timeLevel.getMonthRange().indexOf(
          monthsFromPeriod[monthsFromPeriod.length - 1]);
      FinancialValueHolder financialHolder = getContext2().getFinancialValueHolder();

      BookableAccount currencyDiffAccount = (BookableAccount) account;
      Account currencyDiffMasterAccount = currencyDiffAccount.getCurrencyDifferenceMasterAccount();
      IdentifiableView valuationLevelView =
          this.viewFactory.getIdentifiableView(valuationLevel);
      // For credit accounts every value placed in an entry below is negated.
      boolean containsCredit = account.getDebitCreditType() == DebitCreditType.CREDIT;

      // The master account supplies the cumulated values, the transaction groups and the id of the
      // additional data map, so all later steps rely on it being set.
      assert currencyDiffMasterAccount != null : "the masterAccount shouldn't be null !!!";

      AdditionalValueSourceDataMap additionalDataMap = new AdditionalValueSourceDataMap(
          currencyDiffMasterAccount.getObjectID());

      // One key object serves every read in this call; the helper methods overwrite its fields
      // before each load, so the order of setter calls there matters.
      MutableValueKey valueKey = new MutableValueKey().setTimeLevel(timeLevel).setValuationLevel(
          valuationLevel);

      TransactionCurrency transactionCurrency = getContext2().getTransactionCurrency();
      DisplayCurrency displayCurrency = getContext2().getDisplayCurrency();
      LinkedHashSet<OrganisationElementReferenceWrapper> organisationElementReferenceWrappers2 = this.collectItems(
          timeLevel, currencyDiffMasterAccount, financialHolder, valuationLevel,
          getContext2().getLegalEntityPartner(), period, transactionCurrency);

      // Progress is only reported when an updater is given; the scale is the number of collected
      // references and each one advances it by one, whether or not it is relevant to the valuation
      // level.
      boolean ignoreCumulateFlow = progressBarStatusUpdater != null;
      if (ignoreCumulateFlow) {
        progressBarStatusUpdater.setCurrentScale(organisationElementReferenceWrappers2.size(), 1);
      }

      for (OrganisationElementReferenceWrapper orgRef : organisationElementReferenceWrappers2) {
        if (SplitUpBuilder.isRelevantForValuationLevel(orgRef.getOrganisationElementReference(), valuationLevel)) {
          this.addForTarget(timeLevel, account, monthsFromPeriod, monthIndex,
              currencyDiffMasterAccount, valuationLevelView, containsCredit, additionalDataMap,
              valueKey, transactionCurrency, displayCurrency, orgRef);
        }
        if (ignoreCumulateFlow) {
          progressBarStatusUpdater.progressedElements(1);
        }
      }
    }
  }

  @Override
  int countSplits(BookableAccount account, ValuationLevel valuationLevel) {
    // Zero for an account that is not a currency-difference account, the number of assigned levels
    // for a valuation level group, otherwise one; a group with three assigned levels yields 3.
    int result = 0;
    if (account.isCurrencyDifferenceAccount()) {
      if (valuationLevel instanceof ValuationLevelGroup) {
        result += ((ValuationLevelGroup) valuationLevel).getAssignedValuationLevels().size();
      } else {
        result++;
      }
    }
    return result;
  }

  private void addForTarget(TimeLevel timeLevel, Account account, Month[] monthsFromPeriod,
      int monthIndex, Account currencyDiffMasterAccount, IdentifiableView valuationLevelView,
      boolean containsCredit, AdditionalValueSourceDataMap additionalDataMap,
      MutableValueKey valueKey, TransactionCurrency transactionCurrency,
      DisplayCurrency displayCurrency, OrganisationElementReferenceWrapper orgRef) {
    QuoteDependentReferenceTarget organisationElement = orgRef.getTarget();
    FinancialArea financialArea = organisationElement.getFinancialArea();
    FinancialAreaTreeDataNode financialAreaDataNode =
        (FinancialAreaTreeDataNode) this.viewFactory.getIdentifiableView(financialArea);
    // The organisation element stays on the key as financial value holder for every entry built
    // for this target.
    valueKey.setFinancialValueHolder(organisationElement);
    // For the all-currencies choice, entries are built once per currency booked on the account in
    // this financial area; an empty booked set yields no entries.
    if (transactionCurrency.isAllTransactionCurrencies()) {
      Set<TransactionCurrency> bookedCurrencies = (Set<TransactionCurrency>) (Set) LNValueStorage.current()
          .getBookedDimensionUsage().getBookedTransactionCurrencies(account, financialArea);
      for (TransactionCurrency t : bookedCurrencies) {
        this.addCurrencyDifferenceEntries(account, timeLevel, monthsFromPeriod, monthIndex,
            currencyDiffMasterAccount, valuationLevelView, containsCredit, additionalDataMap,
            valueKey, t, displayCurrency, orgRef, financialArea, financialAreaDataNode);
      }
    } else {
      this.addCurrencyDifferenceEntries(account, timeLevel, monthsFromPeriod, monthIndex,
          currencyDiffMasterAccount, valuationLevelView, containsCredit, additionalDataMap,
          valueKey, transactionCurrency, displayCurrency, orgRef, financialArea,
          financialAreaDataNode);
    }
  }

  private void addCurrencyDifferenceEntries(Account account, TimeLevel timeLevel,
      Month[] monthsFromPeriod, int monthIndex, Account currencyDiffMasterAccount,
      IdentifiableView valuationLevelView, boolean containsCredit,
      AdditionalValueSourceDataMap additionalDataMap, MutableValueKey valueKey,
      TransactionCurrency transactionCurrency, DisplayCurrency displayCurrency,
      OrganisationElementReferenceWrapper orgRef, FinancialArea financialArea,
      FinancialAreaTreeDataNode financialAreaDataNode) {
    // Entries exist only when the chosen display currency differs from the transaction currency's
    // own display currency and a conversion between them is active in the financial area.
    if (transactionCurrency.getDisplayCurrency().getObjectID() != displayCurrency.getObjectID()) {
      if (financialArea.getCurrencySupport()
          .getDisplayCurrenciesExcludingInactiveCurrencyConversions(transactionCurrency)
          .contains(displayCurrency)) {
        IdentifiableView profitCenterView =
            this.viewFactory.getIdentifiableView(orgRef.getFinancialValueHolderForSplitUp());
        // The manager is built once per financial area and kept in the shared map; the end rates
        // are fetched once here and indexed by month further down.
        CurrencyConversionDetailsManager manager = this.conversionManagers.computeIfAbsent(
            financialArea, CurrencyConversionDetailsManager::new);
        double[] endRates = manager.getPeriodEndRates(timeLevel, transactionCurrency,
            displayCurrency);

        Predicate<LegalEntityPartnerItem> partnerMatcher =
            lPart -> this.getContext2().getLegalEntityPartner().equalsOrContains(lPart);
        OrganisationElementReference orgRefKey = orgRef.getOrganisationElementReference();

        // Filtered partners are computed once per organisation element reference, account, time
        // level and partner within the current transaction and reused on later calls.
        String partnerCacheName = "partnerCache" + timeLevel.getByteID() + "_" + account.getObjectID()
            + "_" + this.getContext2().getLegalEntityPartner().getObjectID();
        // A null result means the set has not been stored yet in this transaction; empty sets are
        // stored too, so they are not recomputed.
        Set<LegalEntityPartnerItem> filteredLegalEntityPartnerItems =
            (Set<LegalEntityPartnerItem>) Transaction.current()
                .getContext(orgRefKey, partnerCacheName, null);
        if (filteredLegalEntityPartnerItems == null) {
          // the filtered partner items are cached in the current transaction
          filteredLegalEntityPartnerItems = LNValueStorage.current().getBookedDimensionUsage()
              .getBookedLegalEntityPartnerItemsInFinancialValueHolderHierarchy(orgRefKey,
              (BookableAccount) account, timeLevel).stream().filter(partnerMatcher)
              .collect(Collectors.toSet());
          Transaction.current()
              .setContext(orgRefKey, partnerCacheName, filteredLegalEntityPartnerItems);
        }

        for (LegalEntityPartnerItem legalEntityPartner : filteredLegalEntityPartnerItems) {
          IdentifiableView legalEntityPartnerView =
              this.viewFactory.getIdentifiableView(legalEntityPartner);
          // The partner is set on the key before the reads for every transaction group of that
          // partner.
          valueKey.setLegalEntityPartner(legalEntityPartner);
          // aggregate the value for each CurrencyDifferenceTT.
          List<TransactionGroup> transactionGroups = (List<TransactionGroup>) (List)
              currencyDiffMasterAccount.getTransactionCategory().getTransactionGroups();
          // For each master account transaction group the value is read twice with the same key,
          // first in the transaction currency's own display currency, then in the chosen display
          // currency.
          for (TransactionGroup transactionGroup : transactionGroups) {
            // retrieve the cumulated values
            valueKey.setValueHolder(currencyDiffMasterAccount)
                .setTransactionType(transactionGroup.getTransactionTypeOIDs())
                .setTransactionCurrency(transactionCurrency).setDisplayCurrency(
                transactionCurrency.getDisplayCurrency());
            long cumulatedValueTC = this.loadCumulatedValue(monthIndex, valueKey);
            valueKey.setDisplayCurrency(displayCurrency);
            long cumulatedValue = this.loadCumulatedValue(monthIndex, valueKey);
            // A group whose two values are both zero produces no entry.
            if (cumulatedValueTC != 0L || cumulatedValue != 0L) {
              CurrencyDifferenceEntry.Builder entryBuilder =
                  new CurrencyDifferenceEntry.Builder();
              entryBuilder.setMonth(monthsFromPeriod[monthsFromPeriod.length - 1]);
              entryBuilder.setFinancialArea(financialAreaDataNode);
              entryBuilder.setProfitCenter(profitCenterView);
              entryBuilder.setValuationLevel(valuationLevelView);
              entryBuilder.setPartner(legalEntityPartnerView);
              entryBuilder.setDisplayCurrencyOfTransactionCurrency(
                  transactionCurrency.getDisplayCurrency().createIdentifiableView());
              entryBuilder.setDisplayCurrency(displayCurrency.createIdentifiableView());
              entryBuilder.setTransactionType(
                  transactionGroup.getCurrencyDifferenceTT().createIdentifiableView());
              entryBuilder.setDisplayCurrencyOfTransactionCurrencyValue(
                  containsCredit ? -cumulatedValueTC : cumulatedValueTC);
              entryBuilder.setDisplayCurrencyValue(
                  containsCredit ? -cumulatedValue : cumulatedValue);
              entryBuilder.isConsolidationUnitStornoReference(
                  orgRef.isConsolidationUnitStornoReference());

              double displayCurrencyDoubleValue = displayCurrency.getDoubleValue(cumulatedValue);
              // The rate is the display value divided by the transaction value, each converted to
              // a double by its own currency, so 150.00 over 100.00 gives 1.5; with a zero
              // transaction value it becomes positive infinity for a positive display value and
              // negative infinity otherwise.
              double calculatedRate =
                  cumulatedValueTC == 0 ? (Double.compare(displayCurrencyDoubleValue, 0.0D) > 0 ?
                      Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY) :
                      displayCurrencyDoubleValue /
                          transactionCurrency.getDoubleValue(cumulatedValueTC);
              entryBuilder.setCalculatedRate(calculatedRate);
              // The period end rate for the same month index is taken from the rates fetched above
              // and used to revalue the transaction-currency amount.
              double endRate =
                  CurrencyConversionDetailsUtil.getRate(endRates, monthIndex);
              entryBuilder.setPeriodEndRate(endRate);
              long endRateValue = this.convertValue(endRate, cumulatedValueTC,
                  transactionCurrency.getDecimalDigits(),
                  displayCurrency.getDecimalDigits());
              entryBuilder.setEndRateValue(containsCredit ? -endRateValue : endRateValue);
              // The additional data map, carrying this group's id, is attached to the key for the
              // following reads on the account itself.
              additionalDataMap.setTransactionGroupID(transactionGroup.getByteID());

              long openBalanceTC = 0L;
              long openBalanceDC = 0L;
              // From here the reads target the account instead of the master account.
              valueKey.setValueHolder(account).setAdditionalValueSourceDataMap(additionalDataMap);
              List<TransactionGroup> accountTransactionGroups = (List<TransactionGroup>) (List)
                  account.getTransactionCategory().getTransactionGroups();
              // For each of the account's transaction groups its currency-difference transaction
              // type is read under the carried-forward period-end saldo source and under the
              // period-end default source, each summed into its own total.
              for (TransactionGroup tg : accountTransactionGroups) {
                valueKey.setTransactionType(
                    new long[] {tg.getCurrencyDifferenceTT().getObjectID()});
                valueKey.setValueSourceGroup(
                    ValueSourceGroup.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO);
                openBalanceTC += this.loadCumulatedValue(monthIndex, valueKey);
                valueKey.setValueSourceGroup(ValueSourceGroup.PERIOD_END_DEFAULT);
                openBalanceDC += this.loadCumulatedValue(monthIndex, valueKey);
              }
              // Resetting the source group and dropping the data map restores the key for the next
              // master-account reads, which do not set these fields themselves.
              valueKey.setValueSourceGroup(ValueSourceGroup.EMPTY);
              valueKey.setAdditionalValueSourceDataMap(null);

              // The difference is the sum of both totals, so 120 and -20 give 100; the entry is
              // only handed to the facade when this is nonzero, even though the builder was
              // already filled.
              long difference = openBalanceTC + openBalanceDC;
              entryBuilder.setDifference(containsCredit ? -difference : difference);
              if (difference != 0L) {
                this.getSplitUpFacade().addCurrencyDifferenceEntry(entryBuilder.build());
              }
            }
          }
        }
      }
    }
  }

  /**
   * Reads the stored value for the key's current fields and returns its cumulated value at the
   * given month index.
   */
  private long loadCumulatedValue(int monthIndex, MutableValueKey valueKey) {
    return DatabaseValueHandler.getInstance().getValueFromDatabase(valueKey)
        .getCumulatedValue(monthIndex);
  }

  /**
   * Converts an amount in transaction-currency minor units to display-currency minor units at the
   * given rate: 12345 with two digits at rate 2.0 becomes 123.45 times 2.0, scaled by ten to the
   * power of three display digits to 246900.
   */
  private long convertValue(double endRate, long cumulatedValueTC, int numberFractionDigits,
      int numberFractionDigits2) {
    double value =
        endRate * (cumulatedValueTC / Math.pow(10.0D, numberFractionDigits)) *
            Math.pow(10.0D, numberFractionDigits2);
    // Rounding the magnitude and reapplying the sign makes halves round away from zero on both
    // sides, so -0.5 becomes -1 instead of the 0 that Math.round gives.
    long roundedValue = Math.round(Math.abs(value));
    return value < 0.0D ? -roundedValue : roundedValue;
  }
}
