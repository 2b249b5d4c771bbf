/*
 * Turns a parsed VALUE request into an AccountValueByNameRequest and later reads and sums its
 * value. createRequest runs while the base class parses each request string: it builds the request
 * and, when the token names a kind of value but the values give no transaction type, stores the
 * matching query transaction type in queryTransactionTypes under that request object.
 * executeRequests then calls readValue for every AccountValueByNameRequest the base class holds.
 * readValue resolves the levels, organisation element, value holders, period, currencies and
 * partner, reads one value per holder and adds them at a common number of decimal digits. A
 * request whose lookups fail gets an error message, and the batch goes on.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.Token;
import com.calnolio.sarah.server.modelaccess.ObjectNotFoundException;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionTypeModel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingValueHolderContainer;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.yeartodate.YearToDateValue;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.SummaTokens;
import com.calnolio.summa.shared.ValueElement;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import ln.base_data.time.point.Date;
import ln.base_util.StringUtil;

import calnolio.service.excel.ExcelException;

import org.jetbrains.annotations.NotNull;

/**
 * Answers the VALUE function: the value of positions or accounts of an organisation element on a
 * data and valuation level over a period, summed over all value holders the name path names.
 */
public class AccountValueRequestHandler extends AbstractEdgarRequestHandler {

  /** The calendar year-to-date value, used when the request names none. */
  private static final long CALENDAR_YEAR_TO_DATE_OID = 4001L;
  /** The partner value provider for "all partners", used when the request names none. */
  private static final long ALL_PARTNERS_OID = 4203L;
  /** The query transaction types for start, transaction figures and balance. */
  private static final long QUERY_START_OID = 1512L;
  private static final long QUERY_TRANSACTION_FIGURES_OID = 1513L;
  private static final long QUERY_BALANCE_OID = 1514L;

  /**
   * The query transaction type of the requests whose token names the kind of value and that name
   * no transaction type themselves.
   */
  private final Map<AccountValueByNameRequest, Long> queryTransactionTypes = new IdentityHashMap<>();

  public AccountValueRequestHandler(EdgarController controller) {
    super(controller);
  }

  @Override
  protected Token getRequestToken() {
    return SummaTokens.Functions.VALUE;
  }

  @Override
  protected boolean isNumericParameterSupported() {
    // VALUE accepts '*' and '/' scalings, so KeyParameter.parse turns a suffix such as "/1000"
    // into divider 1000 instead of rejecting it.
    return true;
  }

  @Override
  protected EdgarRequest createRequest(KeyParameter parameter, String accountNamespace, String timeLevelKey,
                                       String valuationLevelKey, String organisationElementKey, String valueHolderName,
                                       String transactionTypeKey, byte periodType, @NotNull Date startDate, @NotNull Date endDate,
                                       long displayCurrencyOid, long transactionCurrencyOid, long legalEntityPartnerOid,
                                       long yearToDateOID) {
    // The work area key goes in as the mnemonic: it names the workspace for MNEMONIC requests.
    final AccountValueByNameRequest request = new AccountValueByNameRequest(timeLevelKey, valuationLevelKey, organisationElementKey, valueHolderName,
        displayCurrencyOid, transactionCurrencyOid, legalEntityPartnerOid, yearToDateOID, transactionTypeKey,
        getPositionType(accountNamespace), periodType, startDate, endDate, parameter.isNoError(),
        parameter.getDivider(), parameter.getMultiplier(), getEdgarContext().getExcelDecimalSeparator(), accountNamespace);
    // A transaction type named among the values always wins, so the query type is only stored when
    // that name is empty and the token named a kind. The nested choice maps GET_START to
    // QUERY_START_OID and GET_INC_AND_DEC to QUERY_TRANSACTION_FIGURES_OID. Any other non-zero
    // kind, which KeyParameter can only set to GET_END, maps to QUERY_BALANCE_OID.
    if (parameter.getGetType() != 0 && StringUtil.isEmpty(transactionTypeKey)) {
      // The map compares keys by identity, so two requests with equal contents still keep separate
      // entries. readValue must look up the very same request object that was stored here.
      queryTransactionTypes.put(request, parameter.getGetType() == AccountValueByNameRequest.GET_START ? QUERY_START_OID
          : parameter.getGetType() == AccountValueByNameRequest.GET_INC_AND_DEC ? QUERY_TRANSACTION_FIGURES_OID : QUERY_BALANCE_OID);
    }
    return request;
  }

  /** A failing request keeps its error message; the others are still read. */
  @Override
  protected void executeRequests() {
    // Each request is read on its own. An exception is caught per request, so one bad request
    // never stops the others.
    for (AccountValueByNameRequest request : getEdgarRequests(AccountValueByNameRequest.class)) {
      try {
        readValue(request);
      }
      catch (ExcelException ex) {
        request.setErrorMessage(ex.getMessageData());
      }
      catch (ObjectNotFoundException | NameNotUniqueException ex) {
        // Lookup failures by name are wrapped in an ExcelException, so they reach the request as
        // the same kind of message data as the other errors.
        request.setErrorMessage(new ExcelException(ex).getMessageData());
      }
    }
  }

  /**
   * The steps run in order, and each resolved OID is stored on the request at once. If a later
   * lookup throws, the OIDs set before it stay on the request while the value is never set.
   */
  private void readValue(AccountValueByNameRequest request) throws ExcelException, ObjectNotFoundException, NameNotUniqueException {
    final EdgarContext context = getEdgarContext();
    // getIdentifiable resolves the name in the given namespace and declares
    // ObjectNotFoundException and NameNotUniqueException, which executeRequests turns into the
    // request's error.
    final TimeLevel timeLevel = context.getIdentifiable(request.getTimeLevelName(), TimeLevel.class, TimeLevel.NAMESPACE_TIMELEVEL);
    request.setTimeLevelOID(timeLevel.getObjectID());
    final ValuationLevel valuationLevel = context.getIdentifiable(request.getValuationLevelName(), ValuationLevel.class,
        "namespaceValuationLevel");
    request.setValuationLevelOID(valuationLevel.getObjectID());
    final FinancialValueHolder consolidatable = context.getIdentifiable(request.getConsolidatableName(),
        FinancialValueHolder.class, "namespaceConsolidatableHierarchyTreeElement");
    request.setConsolidatableOID(consolidatable.getObjectID());

    // One name path can name several value holders. Their workspace OIDs go into a HashSet, so the
    // request gets each workspace once, however many holders share it.
    final Set<ExcelReportingValueHolderContainer> holders = context.getValueHolders(request.getPositionName(),
        request.getPositionType(), request.getPositionModelMnemonic());
    final Set<Long> positionModelOIDs = new HashSet<>();
    for (ExcelReportingValueHolderContainer holder : holders) {
      positionModelOIDs.add(holder.getValueHolder().getWorkspaceOID());
    }
    request.setPositionModelOID(positionModelOIDs);

    final Period period = context.getPeriod(request.getStartDay(), request.getEndDay(), request.getPeriodicity(), consolidatable);
    final TransactionType transactionType;
    // The transaction type is chosen in this order: the type named in the values, then the query
    // type stored by createRequest, then null.
    if (!StringUtil.isEmpty(request.getTransactionTypeName())) {
      transactionType = context.getIdentifiable(request.getTransactionTypeName(), TransactionType.class,
          TransactionTypeModel.NAMESPACE_TRANSACTION_TYPE);
    }
    else if (queryTransactionTypes.containsKey(request)) {
      transactionType = (TransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(queryTransactionTypes.get(request));
    }
    else {
      transactionType = null;
    }
    // Only a positive OID is looked up. With none, yearToDate stays null: calculateGetType
    // receives null, and the key falls back to CALENDAR_YEAR_TO_DATE_OID.
    final YearToDateValue yearToDate = request.getYearToDateOID() > 0
        ? (YearToDateValue) IdentifiableManager.current().getIdentifiableThrowRuntimeException(request.getYearToDateOID())
        : null;
    // Without a display currency OID, the display currency is the one of the organisation
    // element's default transaction currency.
    final DisplayCurrency displayCurrency = request.getDisplayCurrencyOID() > 0
        ? (DisplayCurrency) IdentifiableManager.current().getIdentifiableThrowRuntimeException(request.getDisplayCurrencyOID())
        : consolidatable.getCurrencySupport().getDefaultTransactionCurrency().getDisplayCurrency();
    // Without a transaction currency OID, the placeholder for all transaction currencies is used.
    final TransactionCurrency transactionCurrency = request.getTransactionCurrencyOID() > 0
        ? (TransactionCurrency) IdentifiableManager.current().getIdentifiableThrowRuntimeException(request.getTransactionCurrencyOID())
        : SummaRoot.current().getCurrencyFacade().getAllTransactionCurrenciesPlaceHolder();
    final LegalEntityPartner partner = resolvePartner(request.getLegalEntityPartnerOID());

    // When calculateActualAndPlanningPart returns null, no holder is read, and the request ends
    // with value 0 and 0 decimal digits.
    final Period[] parts = AccountValueAccessBridge.calculateActualAndPlanningPart(timeLevel,
        SummaRoot.current().getTimeLevelModel().getActualTimeLevel(), period);
    long sum = 0;
    // A value of -1 means no value has been added yet, so the first defined value sets the scale
    // unchanged.
    int decimalDigits = -1;
    if (parts != null) {
      for (ExcelReportingValueHolderContainer holder : holders) {
        final AccountValueKey.ParameterHolder parameters = new AccountValueKey.ParameterHolder()
            .setValueHolderOID(holder.getValueHolder().getObjectID())
            .setConsolidatableOID(consolidatable.getObjectID())
            .setTimeLevelOID(timeLevel.getObjectID())
            .setValuationLevelOID(valuationLevel.getObjectID())
            .setTransactionCurrencyOID(transactionCurrency.getObjectID())
            .setDisplayCurrencyOID(displayCurrency.getObjectID())
            .setTransactionTypeOIDs(holder.getTransactionTypes(transactionType))
            .setYearToDateOID(yearToDate != null ? yearToDate.getObjectID() : CALENDAR_YEAR_TO_DATE_OID)
            .setLegalEntityPartnerValueProviderOID(partner.getObjectID());
        final ValueElement element = AccountValueAccessBridge.processValue(AccountValueKey.create(parameters), parts,
            holder.calculateGetType(transactionType, yearToDate), new AccountValueKey.ParameterHolder());
        // Undefined values are skipped entirely: they add nothing and do not change the decimal
        // digits.
        if (element.isUndefined()) {
          continue;
        }
        // The sign is inverted only when the holder has a parent reference position that asks for
        // it.
        final boolean invert = holder.getParentReferencePosition() != null && holder.getParentReferencePosition().isInvertSign();
        if (element.isUnlimited()) {
          // an unlimited value is shown as the unlimited sign (see AccountValueByNameRequest)
          sum = (element.getValue() < 0) != invert ? Long.MIN_VALUE : Long.MAX_VALUE;
          decimalDigits = Math.max(decimalDigits, element.getDecimalDigits());
          break;
        }
        // A single percentage element is enough to mark the whole request as a percentage. Nothing
        // ever resets the type to another value.
        if (element.getValueType() == ValueElement.TYPE_PERCENTAGE) {
          request.setValueType(ValueElement.TYPE_PERCENTAGE);
        }
        // all values are brought to the largest number of decimal digits before they are added
        final int digits = element.getDecimalDigits();
        // Example: the first value 12.5 comes with 1 digit, so sum is 125 and decimalDigits is 1.
        // The next value 3.456 comes with 3 digits, so sum becomes 125 × 100 = 12500 and
        // decimalDigits becomes 3. Adding 3456 gives 15956, which is 15.956.
        if (decimalDigits < 0) {
          decimalDigits = digits;
        }
        else if (digits > decimalDigits) {
          sum = sum * pow10(digits - decimalDigits);
          decimalDigits = digits;
        }
        // A value with fewer digits than the current scale is scaled up. For example, 7 with 0
        // digits at scale 3 becomes 7000.
        final long value = element.getValue() * pow10(decimalDigits - digits);
        sum += invert ? -value : value;
      }
    }
    // The maximum with 0 covers the case where no value was added, so the request never gets -1
    // digits.
    request.setDecimalDigits(Math.max(decimalDigits, 0));
    request.setValue(sum);
  }

  /** A positive OID of a partner wins; else all partners. */
  private static LegalEntityPartner resolvePartner(long partnerOid) {
    // A positive OID that resolves to something other than a partner falls back to all partners,
    // just as a zero or negative OID does.
    if (partnerOid > 0) {
      final Identifiable identifiable = IdentifiableManager.current().getIdentifiableThrowRuntimeException(partnerOid);
      if (identifiable instanceof LegalEntityPartner) {
        return (LegalEntityPartner) identifiable;
      }
    }
    return (LegalEntityPartner) IdentifiableManager.current().getIdentifiableThrowRuntimeException(ALL_PARTNERS_OID);
  }

  /**
   * Plain repeated multiplication. An exponent of 0 or less gives 1, and readValue only passes
   * non-negative digit differences.
   */
  private static long pow10(int exponent) {
    long result = 1;
    for (int i = 0; i < exponent; i++) {
      result *= 10;
    }
    return result;
  }
}
