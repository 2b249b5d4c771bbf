/*
 * Serves a REST execute call that reads booked account values per currency and writes one response
 * row for each key combination that holds data. execute checks read access on the requested time
 * levels, valuation levels and holders, turns the posting period bounds into a month range and
 * sorts the holders into area-grouped references and plain holders. collectAccountValues then
 * visits each resolved account whose position model is a ledger along two paths: through its
 * booked journals for the area-grouped holders, and over all requested time levels for the plain
 * holders. Both paths end in writeAccountRows, which fills one shared MutableValueKey field by
 * field, reads booking and carry-forward values through readValues and emits a row via
 * fillRowData.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.accountvalue.TechnicalValueArray;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.accountvalue.database.ValueSourceGroup;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql._message._CurrencyAccountValueRQLService;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevel;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.rql.RQLConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;
import com.calnolio.summa.database.model.financial.rql.ValueHolderRQLUtil;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Int64;
import ln.base_data.text.URIPathSegment;
import ln.base_data.time.financial.PostingPeriod;
import ln.base_util.IteratorUtil;
import ln.imdb.Revision;
import ln.imdb.txn.Transaction;

import lombok.SneakyThrows;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Execute;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.api.rest.exceptions.ResourceNotAccessibleException;

/**
 * Singleton REST resource; its single constant is the only instance, so the URIPathSegment field
 * below is shared by every call.
 */
public enum CurrencyAccountValueRQLService implements Resource, LicenseModuleCheckerCapable
{
    INSTANCE;
  
  private final URIPathSegment pathSegment = URIPathSegment.valueOf("ON");
  
  /**
   * SneakyThrows lets the checked IllegalUserActionException escape although the method declares
   * no throws clause.
   */
  @SneakyThrows
  public void checkLicenseModule()
  {
    LicenseModule licenseModule = LicenseModule.FI_BASIS;
    // Access is refused unless the installed license lists FI_BASIS; the thrown UI text gets the
    // module's technical name substituted for the %1 placeholder.
    if (!(LicenseController.getInstance().getLicense().getLicenseModules().contains(licenseModule))) {
      throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um Belege anzuzeigen!")
                                           .param("%1", (Data) licenseModule.getTechnicalName()).build());
    }
  }
  
  @Override
  public URIPathSegment getPathSegment()
  {
    return pathSegment;
  }

  /**
   * Hangs this resource under the model root that is current when asked, not one fixed at
   * construction.
   */
  @Override
  public Resource getParentResource()
  {
    return ModelRoot.current();
  }

  /**
   * Reads at most one request record: if request.next() returns false, nothing is written to the
   * response.
   */
  @Execute
  public void execute(_CurrencyAccountValueRQLService.ExecuteRequest request, _CurrencyAccountValueRQLService.ExecuteResponse response) {
    try {
    if (!request.next()) {
      return; 
    }
    
    final _CurrencyAccountValueRQLService.ExecuteRequest.CurrencyAccountValueRequest accountValueRequest = request.getCurrencyAccountValueRequest();
    
    Iterator<FinancialPositionModelRQLCapable> pmIterator = accountValueRequest.getFinancialPositionModelIterator();
	Iterator<RQLTimeLevel> timeLevelRqlIter = accountValueRequest.getDataLevelIterator();
   

    // Every requested time level must pass a VALUE_READ check before it is kept, so one
    // inaccessible level aborts the whole call with an exception instead of a partial answer.
    Set<TimeLevel> timeLevels = new HashSet<TimeLevel>();
    RQLTimeLevel timeLevel;
    while (timeLevelRqlIter.hasNext()) {
      timeLevel = timeLevelRqlIter.next();
      timeLevel.checkAccess(Resource.AccessType.VALUE_READ);
      timeLevels.add((TimeLevel) timeLevel);
    }
    
    Iterator<RQLValuationLevel> adjustmentLevelRqlIter = accountValueRequest.getAdjustmentLevelIterator();
    Set<ValuationLevel> valuationLevels = new HashSet<>();
    
    {
      RQLValuationLevel valuationLevelIterator;
      while (adjustmentLevelRqlIter.hasNext()) {
        valuationLevelIterator = adjustmentLevelRqlIter.next();
        valuationLevelIterator.checkAccess(Resource.AccessType.VALUE_READ);
        
        valuationLevels.add((ValuationLevel) valuationLevelIterator);
      }
    }
    
    // The while loop above has already drained this iterator, so forEachRemaining adds nothing
    // further in the normal case.
    adjustmentLevelRqlIter.forEachRemaining(
        (rqlObj) -> valuationLevels.add((ValuationLevel) rqlObj));
    
    final Iterator<RQLConsolidatableElement> financialValueHolderIter = accountValueRequest.getFinancialValueHolderIterator();
    
    PostingPeriod periodFrom = accountValueRequest.getPeriodFrom();
    PostingPeriod periodTo = accountValueRequest.getPeriodTo();
    
    // Both bounds become months from the posting period's year and period-in-year, and the
    // resulting range is inclusive at both ends.
    MonthRange monthRange = PeriodFactory.createMonthRange(
        MonthFactory.createMonth(periodFrom.getYear(), periodFrom.getPeriodInYear()),
        MonthFactory.createMonth(periodTo.getYear(), periodTo.getPeriodInYear()));
    // Holders are classified here, after the level checks, so their access checks run in iteration
    // order and the first denied holder stops the call.
    RequestedFinancialValueHolders requestedFVHs = classifyRequestedHolders(financialValueHolderIter);
    
    _CurrencyAccountValueRQLService.ExecuteResponse.CurrencyAccountValueResponse currencyAccountValueResponse = response.getCurrencyAccountValueResponse();

    collectAccountValues(pmIterator, 
        timeLevels, valuationLevels, 
        requestedFVHs, monthRange, 	
        currencyAccountValueResponse);
    }
    catch (ResourceException e) {
      // Any ResourceException from the checks or row writing is rethrown unchecked with its
      // original message and cause kept.
      throw new IllegalArgumentException("snh: error executing RestValueManager-service: " + e.getMessage(), e);
    }
  }
  
  /**
   * Value object carrying the outcome of classifyRequestedHolders; the two collections are stored
   * as given and are not copied.
   */
  private static class RequestedFinancialValueHolders
  {
    // holders grouped by their financial area, and all other requested holders
    private final Map<FinancialArea, Set<FinancialValueHolder>> financialAreaHolders;
    private final Set<FinancialValueHolder> valueHolders;
    
    private RequestedFinancialValueHolders(Map<FinancialArea, Set<FinancialValueHolder>> financialAreaHolders, Set<FinancialValueHolder> valueHolders) {
      this.financialAreaHolders = financialAreaHolders;
      this.valueHolders = valueHolders;
    }

    private Map<FinancialArea, Set<FinancialValueHolder>> getFinancialAreaHolders() {
      return financialAreaHolders;
    }

    private Set<FinancialValueHolder> getValueHolders() {
      return valueHolders;
    }
    
  }
  
  /**
   * Splits the requested holders into two groups: references and quote-dependent targets keyed by
   * financial area, which are later matched against journals, and plain holders, which are
   * evaluated per requested time level.
   */
  @SneakyThrows
  private static RequestedFinancialValueHolders
  classifyRequestedHolders(Iterator<RQLConsolidatableElement> financialValueHolderIter) throws ResourceNotAccessibleException  {
    Map<FinancialArea, Set<FinancialValueHolder>> financialAreaHolders = new HashMap<>();
    Set<FinancialValueHolder> valueHolders = new HashSet<>();

    while (financialValueHolderIter.hasNext()) {
      RQLConsolidatableElement next = financialValueHolderIter.next();

      // The read-access check runs before the type test, so even elements that end up discarded
      // must be readable.
      next.checkAccess(Resource.AccessType.VALUE_READ);

      // organisation element references, grouped by the financial area of their target:
      if (next instanceof OrganisationElementReference) {
        OrganisationElementReference resourceRef = (OrganisationElementReference) next;
        // A reference is filed under the area of the element it points to, not under any area of
        // its own.
        final FinancialArea financialArea = resourceRef.getTarget().getFinancialArea();

        // computeIfAbsent creates the set on first sight of an area, so the get on the next line
        // never returns null.
        financialAreaHolders.computeIfAbsent(financialArea, fa -> new HashSet<>());
        financialAreaHolders.get(financialArea).add(resourceRef);
      }
      // quote dependent reference targets, grouped by their financial area:
      else if (next instanceof QuoteDependentReferenceTarget) {
        QuoteDependentReferenceTarget group = (QuoteDependentReferenceTarget) next;
        final FinancialArea financialArea = group.getFinancialArea();

        financialAreaHolders.computeIfAbsent(financialArea, fa -> new HashSet<>());
        financialAreaHolders.get(financialArea).add(group);
      }
      // other financial value holders
      else {
        // Elements matching none of the three types pass the access check but are dropped without
        // error.
        if (next instanceof FinancialValueHolder) {
          FinancialValueHolder fvh = (FinancialValueHolder) next;
          valueHolders.add(fvh);
        }
      }
    }

    return new RequestedFinancialValueHolders(financialAreaHolders, valueHolders);
  }

  
  
  
  /**
   * Start value plus per-month figures for one key; the figures iterator is lazy and reads the
   * value array only when advanced.
   */
  private static class Values {

    private final long startValue;
    private final Iterator<Int64> transactionFigures;

    private Values(long startValue, Iterator<Int64> transactionFigures) {
      this.startValue = startValue;
      this.transactionFigures = transactionFigures;
    }

    /**
     * A zero start value with no figures counts as empty; calling hasNext here may read ahead, but
     * the iterator caches that value, so nothing is lost for the response.
     */
    boolean hasData() {
      return (startValue != 0) || transactionFigures.hasNext();
    }
  }
  
  /**
   * Uses one MutableValueKey for every account; each account sets the value holder first, and the
   * nested calls overwrite the remaining key fields before each read.
   */
  @SneakyThrows
  private static void collectAccountValues(
      Iterator<FinancialPositionModelRQLCapable> pmIterator,
      Set<TimeLevel> timeLevels, 
      Set<ValuationLevel> valuationLevels, 
      RequestedFinancialValueHolders requestedFVHs,
      Period period,
      _CurrencyAccountValueRQLService.ExecuteResponse.CurrencyAccountValueResponse currencyAccountValueResponse)
          throws ResourceException {

    final Map<FinancialArea, Set<FinancialValueHolder>> financialAreaHolders = requestedFVHs.getFinancialAreaHolders();

    MutableValueKey key = new MutableValueKey();

    final Month firstMonth = period.getFirstMonth();
    final Month lastMonth = period.getLastMonth();

    // When no position models are requested, resolveAccounts falls back to all accounts after
    // checking read access on every position model.
    Iterator<Account> accountIter = resolveAccounts(pmIterator);
    // The period's first and last months are converted back into posting periods once here and
    // reused as the from/to values of every row.
    PostingPeriod firstPostingPeriod = PostingPeriod.valueOf(firstMonth.getYear(), firstMonth.getMonthOfYear());
    PostingPeriod lastPostingPeriod = PostingPeriod.valueOf(lastMonth.getYear(), lastMonth.getMonthOfYear());

    while (accountIter.hasNext()) {
      Account account = accountIter.next();

      // Accounts whose position model is not a ledger are skipped silently and yield no rows.
      if (account.getPositionModel() instanceof AbstractLedger) {
        key.setValueHolder(account);
        collectJournalValues(key, 
            account, timeLevels, valuationLevels, 
            financialAreaHolders, period, 
            firstPostingPeriod, lastPostingPeriod, currencyAccountValueResponse);
        
        collectTimeLevelValues(key, 
            account, timeLevels, valuationLevels, 
            requestedFVHs.getValueHolders(), period, 
            firstPostingPeriod, lastPostingPeriod, currencyAccountValueResponse);
      }
    }
  }
  
  /**
   * Emits rows for holders grouped by financial area, taking time level and area from each booked
   * journal of the account rather than from every requested level.
   */
  @SneakyThrows
  private static void collectJournalValues(
      final MutableValueKey key,
      Account account,
      final Set<TimeLevel> timeLevels,
      Set<ValuationLevel> valuationLevels,
      final Map<FinancialArea, Set<FinancialValueHolder>> financialAreaToRequestedFinancialValueHolders,
      Period period, 
      PostingPeriod firstPostingPeriod,
      PostingPeriod lastPostingPeriod,
      _CurrencyAccountValueRQLService.ExecuteResponse.CurrencyAccountValueResponse currencyAccountValueResponse) throws ResourceException {

    final LNValueStorage dbv = LNValueStorage.current();
    final Revision rev = Transaction.current().getRevision(); 

    // A journal passes only if its time level was requested and its financial area has at least
    // one requested holder, so the map lookup later on always finds a set.
    Iterator<Journal> journalIter = new IteratorUtil.FilterIterator<Journal>(account.getBookedJournals()) {
      @Override
      public boolean accept(Journal obj) {
        return timeLevels.contains(obj.getTimeLevel()) && financialAreaToRequestedFinancialValueHolders.keySet().contains(obj.getFinancialArea());
      }
    };

    while (journalIter.hasNext()) {
      Journal journal = journalIter.next();

      FinancialArea fa =  journal.getFinancialArea();
      TimeLevel time = journal.getTimeLevel();

      // The time level is written into the shared key before the overlap test, but a skipped
      // journal never reads it, and the next journal overwrites it.
      key.setTimeLevel(time);

      MonthRange monthRange = time.getMonthRange();

      // do not include time if time is not part of the given period
      if (monthRange.getLastMonth().before(period.getFirstMonth()) 
          || monthRange.getFirstMonth().after(period.getLastMonth())) {
        continue;
      }

      // Currencies are those booked for this account in this journal's area; they serve as the
      // fallback when a holder is neither a unit nor an organisation group.
      Set<TransactionCurrency> transactionCurrencies = dbv.getBookedDimensionUsage().getBookedTransactionCurrencies(account, fa, true);

      // Only partners booked for this account at this time level and area are visited; an empty
      // set yields no rows for the journal.
      Set<LegalEntityPartnerItem> partnerItems = account.getBookedLegalEntityPartnerItems(time, fa);
      writeAccountRows(dbv, rev, key, account, time, valuationLevels, transactionCurrencies, partnerItems, financialAreaToRequestedFinancialValueHolders.get(fa), period, firstPostingPeriod, lastPostingPeriod,currencyAccountValueResponse);
    }
  }

  /**
   * Emits rows for the plain holders, with no journal filter and no overlap test, for every
   * requested time level in the order the set yields them.
   */
  private static void collectTimeLevelValues(
      MutableValueKey key,
      Account account,
      Set<TimeLevel> timeLevels,
      Set<ValuationLevel> valuationLevels,
      Set<FinancialValueHolder> requestedFVHs,
      Period period,
      PostingPeriod firstPostingPeriod,
      PostingPeriod lastPostingPeriod,
      _CurrencyAccountValueRQLService.ExecuteResponse.CurrencyAccountValueResponse currencyAccountValueResponse) throws ResourceException
  {

    final LNValueStorage dbv = LNValueStorage.current();
    final Revision rev = Transaction.current().getRevision();

    // Partners and currencies are fetched once per account and reused for every time level, unlike
    // the per-journal lookups in collectJournalValues.
    Set<LegalEntityPartnerItem> legalEntityPartnerItems = dbv.getBookedLegalEntityPartner(account);
    Set<TransactionCurrency> transactionCurrencies = EntryManager.getBookedTransactionCurrencies(true);

    for (TimeLevel time : timeLevels) {
      key.setTimeLevel(time);
      writeAccountRows(dbv, rev, key, account, time, valuationLevels, transactionCurrencies, legalEntityPartnerItems, requestedFVHs, period, firstPostingPeriod, lastPostingPeriod,currencyAccountValueResponse);
    }
  }

  /**
   * Walks every combination of holder, transaction currency, partner, transaction type of the
   * account's category and valuation level, sets each dimension into the shared key and writes a
   * response row only where booking or carry-forward values exist.
   */
  @SneakyThrows
  private static void writeAccountRows(
      LNValueStorage dbv, 
      Revision rev,
      MutableValueKey key,
      Account account, 
      TimeLevel time, 
      Set<ValuationLevel> valuationLevels,
      Set<TransactionCurrency> transactionCurrencies,
      Set<LegalEntityPartnerItem> partnerItems,
      Set<FinancialValueHolder> financialValueHolders,
      Period period, 
      PostingPeriod firstPostingPeriod,
      PostingPeriod lastPostingPeriod,
      _CurrencyAccountValueRQLService.ExecuteResponse.CurrencyAccountValueResponse currencyAccountValueResponse) throws ResourceException
  {

    // Maps the requested period onto positions within this time level's month range; these indices
    // are the bounds handed to readValues.
    MonthRange monthRange = time.getMonthRange();
    int firstIndex = monthRange.indexOf(period.getFirstMonth());
    int lastIndex = monthRange.indexOf(period.getLastMonth());

    TransactionCategory transactionCategory = account.getTransactionCategory();

    for (FinancialValueHolder fvh : financialValueHolders){
      key.setFinancialValueHolder(fvh);

      for (TransactionCurrency tc :  resolveTransactionCurrencies(account, fvh, transactionCurrencies)) 
      {
        key.setTransactionCurrency(tc);
        // For a technical transaction currency the key gets no display currency, but it still
        // carries the currency itself.
        DisplayCurrency displayCurrency = tc.isTechnicalTransactionCurrency() ? null : tc.getDisplayCurrency();

        // Technical transaction currencies are kept empty
        TransactionCurrency transactionCurrency = tc.isTechnicalTransactionCurrency() ? null : tc;
        // The display currency must be written to the key for every currency; without that, a
        // technical currency would be read with the previous currency's display currency still
        // set.
        key.setDisplayCurrency(displayCurrency);

        for (LegalEntityPartnerItem lepi : partnerItems) {
          key.setLegalEntityPartner(lepi);

          Iterator<TransactionType> txnTypeIter = transactionCategory.getTransactionTypesAsIterator();

          while (txnTypeIter.hasNext()) {
            TransactionType txnType = txnTypeIter.next();
            // The key takes the type's object id while the response below takes the type object
            // itself.
            key.setTransactionType(txnType.getObjectID());

            for (ValuationLevel valuationLevel : valuationLevels) {
              key.setValuationLevel(valuationLevel);

              // Two reads per combination on the same key; readValues switches the value-source
              // fields each time, so the second read does not inherit the first read's source
              // settings.
              Values postingValues = readValues(rev, key, firstIndex, lastIndex, ValueSourceType.BOOKING, dbv);
              Values carryForwardValues = readValues(rev, key, firstIndex, lastIndex, ValueSourceType.CARRY_FORWARD_TYPE_DELTA,dbv);

              if(postingValues.hasData() || carryForwardValues.hasData()) {

            	  	// Every row field is set before fillRowData, including ones that stay the same
            	  	// for all rows of an account, since each row is filled from whatever values
            	  	// are set at that moment.
            	  	currencyAccountValueResponse.setPostingStartValue(postingValues.startValue);
            	  	currencyAccountValueResponse.setPostingTransactionFiguresIterator(postingValues.transactionFigures);
            	  	
            	  	// set carry forward related values
            	  	currencyAccountValueResponse.setCarryForwardStartValue(carryForwardValues.startValue);
            	  	currencyAccountValueResponse.setCarryForwardTransactionFiguresIterator(carryForwardValues.transactionFigures);
            	  	
            	  	// set account related values
            	  	currencyAccountValueResponse.setAccount((BookableAccount)account); 
            	  	currencyAccountValueResponse.setPeriodType(ValueHolderRQLUtil.getPeriodType(account.getAccountType()));
            	  	currencyAccountValueResponse.setAccountTransactionCategory(account.getTransactionCategory());
            	  	
            	  	// set data which are different per row.
            	  	currencyAccountValueResponse.setAdjustmentLevel(valuationLevel);
            	  	currencyAccountValueResponse.setDataLevel(time);
            	  	currencyAccountValueResponse.setDisplayCurrency(displayCurrency);
            	  	currencyAccountValueResponse.setTransactionCurrency(transactionCurrency);
            	  	currencyAccountValueResponse.setFinancialValueHolder((ConsolidatableElement) fvh);
            	  	currencyAccountValueResponse.setFinancialPositionModel(account.getPositionModel());
            	  	currencyAccountValueResponse.setPartner(lepi);
            	  	currencyAccountValueResponse.setTransactionType(txnType);
            	  	
            	  	// set dates
            	  	currencyAccountValueResponse.setPeriodFrom(firstPostingPeriod);
            	  	currencyAccountValueResponse.setPeriodTo(lastPostingPeriod);
            	  	
            	  	// Emits one row from the values set above; skipping it drops the row even
            	  	// though all its fields are already set.
            	  	currencyAccountValueResponse.fillRowData();

              }
            }
          }
        }
      }
    }
  }

  /**
   * Reads one value array for the current key and derives the start value at the index before
   * firstIndex plus the figures from firstIndex to lastIndex inclusive.
   */
  @SneakyThrows
  private static Values readValues(Revision rev, MutableValueKey key, int firstIndex, int lastIndex, ValueSourceType valueSource, LNValueStorage dbv) {
    // The value-source fields are set here rather than by the caller because the shared key still
    // holds the previous read's settings.
    valueSource.applyKeySettings(key);

    TechnicalValueArray cva = dbv.getValue(rev, key);

    long startValue;
    Iterator<Int64> transactionFigures;

    // value type 3: figures are the differences between consecutive stored values
    if (key.getValueHolder().getAccountType().getValueType() == 3) {
      // Example with firstIndex 2, lastIndex 4 and stored values 10, 15, 15, 22 at indices 1 to 4:
      // the start value is 10 and the figures are 5, 0 and 7.
      startValue = cva.getValue(firstIndex - 1);
      // The presence check includes index firstIndex - 1 because the first difference needs the
      // value stored just before the range.
      transactionFigures = cva.hasValues(firstIndex - 1, lastIndex) ? new DiffValueIterator(firstIndex, lastIndex, cva) : IteratorUtil.<Int64>getEmptyIterator();
    }
    else {
      // Other value types use the cumulated value before the range as the start and the raw stored
      // values inside it as figures.
      startValue = cva.getCumulatedValue(firstIndex - 1); 
      transactionFigures = cva.hasValues(firstIndex, lastIndex) ? new DefaultValueIterator(firstIndex, lastIndex, cva) : IteratorUtil.<Int64>getEmptyIterator();
    }
    return new Values(startValue, transactionFigures);
  }
  
  /**
   * Returns the concatenated bookable accounts of the requested position models, after a
   * read-access check on each model as it is reached.
   */
  private static Iterator<Account> resolveAccounts(Iterator<FinancialPositionModelRQLCapable> pmIterator) throws ResourceNotAccessibleException {
    if (pmIterator.hasNext()) {
      IteratorUtil.MultipleIterator result = new IteratorUtil.MultipleIterator();
      while (pmIterator.hasNext()) {
        FinancialPositionModelRQLCapable next = pmIterator.next();
        FinancialPositionModel pm = (FinancialPositionModel) next;

        pm.checkAccess(Resource.AccessType.VALUE_READ);
        result.addIterator(AccountUtil.createBookableAccountIteratorForFinancialPositionModel(pm));
      }

      return result;
    }

    // With no models requested, read access is checked on every registered position model, so a
    // single denied model fails the request before any account is returned.
    SummaIndexManager indexManager = SummaIndexManager.current();

    Iterator fds = indexManager.getFinancialPositionModelClassIndex().getAllElements();
    while (fds.hasNext()) {
      FinancialPositionModel fpm = (FinancialPositionModel) fds.next();
      fpm.checkAccess(Resource.AccessType.VALUE_READ);
    }

    return AccountUtil.getAllAccounts();
  }
  
  
  /**
   * Each constant sets both the value-source group and the excluded sources on the key, so
   * switching between them leaves nothing behind from the other.
   */
  private enum ValueSourceType {

    BOOKING {
      @Override
      void applyKeySettings(MutableValueKey key) {
        // Booking reads exclude the ALL_AS_DEFAULT_VALUE_STORABLE sources and clear the source
        // group.
        key.setExcludeValueSources(ValueSourceGroup.ALL_AS_DEFAULT_VALUE_STORABLE);
        key.setValueSourceGroup(ValueSourceGroup.EMPTY);
      }
    },
    CARRY_FORWARD_TYPE_DELTA {
      @Override
      void applyKeySettings(MutableValueKey key) {
        // Carry-forward reads select the RETAINED_EARNINGS_TYPE_DELTA group and clear the
        // exclusion list.
        key.setValueSourceGroup(ValueSourceGroup.RETAINED_EARNINGS_TYPE_DELTA);
        key.setExcludeValueSources(ValueSourceGroup.EMPTY);
      }
    };

    abstract void applyKeySettings(MutableValueKey key);
  }
  
  /**
   * Picks the currencies to visit for one holder: those booked for a financial unit, the union
   * over all related areas for an organisation group, otherwise the set supplied by the caller.
   */
  @SneakyThrows
  private static Set<TransactionCurrency> resolveTransactionCurrencies(Account account, FinancialValueHolder fvh, Set<TransactionCurrency> allTransactionCurrencies) {

    if (fvh instanceof FinancialUnit) {
      return LNValueStorage.current().getBookedDimensionUsage().getBookedTransactionCurrencies(account, fvh, true);
    }

    // Currencies from several areas are merged into a fresh set, so a currency booked in two areas
    // is visited once.
    if (fvh instanceof OrganisationGroup) {
      Set<TransactionCurrency> set = new HashSet<>();

      OrganisationGroup og = (OrganisationGroup) fvh;
      Iterator<FinancialArea> iter = og.getAllRelatedFinancialAreas();
      while (iter.hasNext()) {
        FinancialArea fa = iter.next();
        set.addAll(LNValueStorage.current().getBookedDimensionUsage().getBookedTransactionCurrencies(account, fa, true));
      }

      return set;
    }

    return allTransactionCurrencies;
  }
  
  /**
   * Lazy iterator over the inclusive index range start..end; hasNext reads one value ahead and
   * caches it, so repeated hasNext calls consume nothing.
   */
  private static abstract class AbstractValueIterator implements Iterator<Int64>
  {
    private int current;
    private final int end;

    private final TechnicalValueArray array;

    /**
     * Null means nothing has been read ahead; a cached value is handed out once by next and then
     * cleared.
     */
    private Int64 nextValue = null;

    private AbstractValueIterator(int start, int end, TechnicalValueArray array) {
      this.current = start;
      this.end = end;
      this.array = array;
    }

    abstract long readValue(TechnicalValueArray array, int index);

    @Override
    public boolean hasNext() {
      if (nextValue != null) {
        return true;
      }

      // If start exceeds end, the iterator is empty from the first call.
      if (current > end) {
        return false;
      }

      nextValue = Int64.valueOf(readValue(array, current));
      // The index advances only after a value is cached, so each index is read exactly once.
      current += 1;

      return true;
    }

    @Override
    public Int64 next() {
      // Calling next without hasNext still works, because hasNext fills the cache first.
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      Int64 nextIfCalled = nextValue;
      nextValue = null;

      return nextIfCalled;
    }

  }

  /**
   * Yields the raw stored value at each index.
   */
  private static class DefaultValueIterator extends AbstractValueIterator
  {
    private DefaultValueIterator(int start, int end, TechnicalValueArray array) {
      super(start, end, array);
    }
    
    @Override
    long readValue(TechnicalValueArray array, int index) {
      return array.getValue(index);
    }
  }
  
  /**
   * Yields each value minus the one at the previous index, so reading start requires a readable
   * value at start - 1.
   */
  private static class DiffValueIterator extends AbstractValueIterator
  {
    private DiffValueIterator(int start, int end, TechnicalValueArray array) {
      super(start, end, array);
    }
    
    @Override
    long readValue(TechnicalValueArray array, int index) {
      return array.getValue(index) - array.getValue(index - 1);
    }
  }

}
