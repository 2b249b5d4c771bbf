/*
 * Declares a step that enriches an AVUpdateMap in enhance and hands on to another step through
 * getNextEnhancer. The nested Context holds the state that steps share during one run. That state
 * is a set of caches and a saldo switch helper, plus currency conversion managers per financial
 * area and day-to-month caches per time level, both created lazily by object ID. It also holds the
 * saldo switch state, an optional progress bar bound to the current LNFC session, and a done flag.
 * DayToMonthCache turns encoded days into month indices relative to a time level's first month and
 * memoises both steps.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate;

import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails.CurrencyConversionDetailsManager;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger.PositionDepthCache;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

public interface AVUpdateEnhancer {
  AVUpdateEnhancer getNextEnhancer();

  void enhance(AVUpdateMap updates);

  /**
   * Context uses plain HashMaps and mutable flags. Its caches only grow: nothing in it removes
   * entries.
   */
  class Context {
    private final Map<Long, CurrencyConversionDetailsManager> currencyDetailsManagers = new HashMap<>();
    private final Map<Long, DayToMonthCache> dayToMonthCaches = new HashMap<>();
    private final DimensionsCache dimensionsCache = new DimensionsCache();
    private final QuotedConsolidationReferenceCache quotedConsolidationReferenceCache = new QuotedConsolidationReferenceCache();
    private final PositionDepthCache positionDepthCache = new PositionDepthCache();
    private final ConsolidationSaldoSwitchHelper consolidationSaldoSwitchHelper = new ConsolidationSaldoSwitchHelper();
    /**
     * Decides, for each value key, whether the calculation includes values already stored in the
     * database.
     */
    private final Predicate<MutableValueKey> calculationIncludesDatabaseValuesPredicate;
    private ConsolidationSaldoSwitchState consolidationSaldoSwitchState = ConsolidationSaldoSwitchState.DISABLED;
    /**
     * Stays null unless a progress bar was requested and the current session is an LNFC session.
     * Every progress method checks for null, so callers can call them unconditionally.
     */
    private LNFCSession.ProgressBarStatusUpdater progressBarStatusUpdater;
    private boolean done = false;

    public Context() {
      // Gives no progress reporting, and every key includes database values.
      this(false, mutableValueKey -> true);
    }

    /**
     * @param withProgressBar whether progress is reported to the current LNFC session, if there is one.
     */
    public Context(boolean withProgressBar, @NotNull Predicate<MutableValueKey> calculationIncludesDatabaseValuesPredicate) {
      this.calculationIncludesDatabaseValuesPredicate = calculationIncludesDatabaseValuesPredicate;
      if (withProgressBar) {
        // A null session fails the instanceof test below, so having no session simply leaves the
        // updater unset.
        Session session = SessionManager.currentSessionOrNull();
        if (session instanceof LNFCSession) {
          progressBarStatusUpdater = new LNFCSession.ProgressBarStatusUpdater((LNFCSession) session);
        }
      }
    }

    public void setConsolidationSaldoSwitchState(ConsolidationSaldoSwitchState consolidationSaldoSwitchState) {
      this.consolidationSaldoSwitchState = consolidationSaldoSwitchState;
    }

    /**
     * Only ENABLED counts. The state starts as DISABLED until setConsolidationSaldoSwitchState
     * changes it.
     */
    protected boolean isConsolidationSaldoSwitchState() {
      return consolidationSaldoSwitchState == ConsolidationSaldoSwitchState.ENABLED;
    }

    public ConsolidationSaldoSwitchHelper getConsolidationSaldoSwitchHelper() {
      return consolidationSaldoSwitchHelper;
    }

    public CurrencyConversionDetailsManager getOrCreateCurrencyDetailsManager(FinancialArea area) {
      // Keyed by the area's object ID, so a later call with any area carrying the same OID reuses
      // the manager built for the first one.
      return currencyDetailsManagers.computeIfAbsent(area.getObjectID(), areaOid -> new CurrencyConversionDetailsManager(area));
    }

    DayToMonthCache dayToMonthCache(TimeLevel timeLevel) {
      // One cache per time level OID. The time level passed first decides that cache's first
      // month.
      return dayToMonthCaches.computeIfAbsent(timeLevel.getObjectID(), oid -> new DayToMonthCache(timeLevel));
    }

    public DimensionsCache getDimensionsCache() {
      return dimensionsCache;
    }

    public QuotedConsolidationReferenceCache getQuotedConsolidationReferenceCache() {
      return this.quotedConsolidationReferenceCache;
    }

    boolean isEnabled() {
      return true;
    }

    public PositionDepthCache getPositionDepthCache() {
      return positionDepthCache;
    }

    /**
     * Forwards the total count, description and sub type when an updater exists. Otherwise it does
     * nothing.
     */
    public void initProgressBarStatusUpdater(int totalCount, String description, @NotNull Data subType) {
      if (progressBarStatusUpdater != null) {
        progressBarStatusUpdater.initProgressBarStatusUpdater(totalCount, description, subType);
      }
    }

    public void updateStatus(@NotNull Data subType) {
      if (progressBarStatusUpdater != null) {
        progressBarStatusUpdater.updateStatus(subType);
      }
    }

    public void sendDoneMessage() {
      if (progressBarStatusUpdater != null) {
        progressBarStatusUpdater.sendDoneMessage();
      }
    }

    public Predicate<MutableValueKey> getCalculationIncludesDatabaseValuesPredicate() {
      return calculationIncludesDatabaseValuesPredicate;
    }

    /**
     * The flag is set once and nothing here resets it, so a Context stays done after markDone.
     */
    void markDone() {
      done = true;
    }

    boolean isDone() {
      return done;
    }

    /**
     * Reads the booked journals from the account on each call. Context caches nothing here.
     */
    Iterator<Journal> bookedJournals(Account account) {
      return account.getBookedJournals();
    }

    Set<TransactionCurrency> bookedTransactionCurrencies(Account account, FinancialArea financialArea) {
      // Asks the current value storage on each call and passes true through unchanged.
      return LNValueStorage.current().getBookedDimensionUsage().getBookedTransactionCurrencies(account, financialArea, true);
    }

    Set<LegalEntityPartnerItem> bookedLegalEntityPartnerItems(Account account, TimeLevel timeLevel, FinancialArea financialArea) {
      return account.getBookedLegalEntityPartnerItems(timeLevel, financialArea);
    }
  }

  enum ConsolidationSaldoSwitchState {
    ENABLED, DISABLED
  }

  /**
   * Memoises both conversions for one time level. Day lookups and month lookups are cached
   * separately, so many days falling in the same month share one index entry.
   */
  class DayToMonthCache {
    private final Month firstMonth;
    private final Map<Month, Integer> monthIndices = new HashMap<>();
    private final Map<Integer, Month> dayMonths = new HashMap<>();

    private DayToMonthCache(TimeLevel timeLevel) {
      // Indices are measured from this month through Month.subtract.
      firstMonth = timeLevel.getMonthRange().getFirstMonth();
    }

    int dayToMonthIndex(int day) {
      // Runs two memoised steps: the day becomes its Month, then that Month becomes its offset
      // from firstMonth.
      return monthToIndex(getMonth(day));
    }

    int monthToIndex(Month month) {
      return monthIndices.computeIfAbsent(month, m -> m.subtract(firstMonth));
    }

    protected Month getMonth(int day) {
      // The lambda reads the outer day rather than d. Both hold the same value. The casts rely on
      // the legacy utility and the Month type returning these classes.
      return dayMonths.computeIfAbsent(day, d -> {
        Data date = (Data) LisaTimeLegacyUtil.decodeDayToDate(day);
        ln.base_data.time.point.Month dataMonth = (ln.base_data.time.point.Month) ln.base_data.time.point.Month.TYPE.convert(date);
        return LisaTimeLegacyUtil.dataMonthToLisaMonth(dataMonth);
      });
    }
  }
}
