/*
 * Computes a single report cell. The column's fixed dimensions are merged with the dimensions the
 * row supplies. The column period is then split into actual and planning parts, and the account
 * value is fetched and returned as a formatted number. ValueColumnBuilder supplies every field
 * once at construction, so one column can serve any number of rows. Both the view mode used for
 * the lookup and the sign of the result depend on the row's parent reference position and on the
 * column's transaction type. Incomplete rows, periods that cannot be split and undefined values
 * all yield the shared zero value.
 */
package com.calnolio.summa.servlet.rest.webclient.content;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.UnitNumber;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.QueryTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.servlet.rest.webclient.container.CellValue;
import com.calnolio.summa.servlet.rest.webclient.structure.RowDimensionProvider;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.ValueElement;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * a column showing {@linkplain AccountValueKey account values} for a combination of account plus the dimensions given by
 * the column's fields
 *
 */
public class ValueColumn implements WebReportColumn {

  /**
   * Zero with no decimal digits, shared by every case in which no account value can be shown.
   */
  private static final FormattedNumber emptyValue = new FormattedNumber(0L, 0, false);

  private final ViewMode viewMode;
  @NotNull
  private final TimeLevel timeLevel;
  @NotNull
  private final ValuationLevel valuationLevel;
  @NotNull
  private final LegalEntityPartner partner;
  @NotNull
  private final ConsolidatableElement<?> organizationElement;
  @NotNull
  private final DisplayCurrency displayCurrency;
  @NotNull
  private final TransactionCurrency transactionCurrency;
  @NotNull
  private final Period period;
  @Nullable
  private final TransactionType transactionType;

  // object id of the transaction type above, or -9999 if there is none
  private final long transactionTypeOID;

  /**
   * Reads each builder getter once, so changes made to the builder afterwards do not reach a
   * column that is already built.
   */
  ValueColumn(@NotNull ValueColumnBuilder builder) {
    timeLevel = builder.getTimeLevel();
    valuationLevel = builder.getValuationLevel();
    partner = builder.getPartner();
    organizationElement = builder.getOrganizationElement();
    displayCurrency = builder.getDisplayCurrency();
    transactionCurrency = builder.getTransactionCurrency();
    period = builder.getPeriod();
    viewMode = builder.getViewMode();
    transactionType = builder.getTransactionType();
    transactionTypeOID = transactionType == null ? -9999L : transactionType
        .getObjectID();
  }

  @NotNull
  @Override
  public CellValue getValue(@NotNull RowDimensionProvider dimensionProvider) {
    return CellValue.ofFormattedNumber(getNumberValue(dimensionProvider));
  }

  @NotNull
  public FormattedNumber getNumberValue(@NotNull RowDimensionProvider dimensionProvider) {
    // A fresh CellDimensions per call keeps rows from sharing state. The column fills in its own
    // dimensions first, and then the row provider completes them, including the value holder that
    // later steps read.
    CellDimensions dimensions = new CellDimensions();
    applyDimensions(dimensions);
    dimensionProvider.configureCellDimensions(dimensions);
    // check if all dimensions have been provided correctly
    if (dimensions.isValid()) {
      TimeLevel actualTimeLevel = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();

      // The time level is looked up again by its object id through the current
      // IdentifiableManager. Together with the model's actual time level and the column period, it
      // yields the periods to query. A null result leaves nothing to query, so the cell stays
      // empty.
      Period[] accountValuePeriods =
          AccountValueAccessBridge.calculateActualAndPlanningPart(
              (TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(timeLevel.getObjectID()),
              actualTimeLevel, period);

      if (accountValuePeriods == null) {
        return emptyValue;
      }

      // Must come after the row has configured the dimensions, because it may read the row's value
      // holder.
      byte viewModeType = resolveViewModeType(viewMode, dimensions, dimensionProvider);

      // The same parameter holder builds the key and is also passed again to processValue.
      AccountValueKey.ParameterHolder parameterHolder = dimensions.createParameterHolder();
      AccountValueKey accountValueKey = AccountValueKey.create(parameterHolder);
      ValueElement accountValue =
          AccountValueAccessBridge
          .processValue(accountValueKey, accountValuePeriods, viewModeType, parameterHolder);

      long value = accountValue.getValue();

      // The row's inversion flag is toggled when the debit/credit types differ, so the two combine
      // as an exclusive or. If the flag is false and the types differ, 500 becomes -500; if the
      // flag is true and the types differ, 500 stays 500.
      boolean invertValues = dimensions.isInvertValues();
      if (isDebitCreditInverted(dimensionProvider, dimensions)) {
        // if necessary, invert our own inverting
        invertValues = !invertValues;
      }

      if (invertValues) {
        value = -value;
      }

      // An undefined value shows as the empty zero. Otherwise value type 3 yields a number with a
      // "%" unit and any other type a plain number, both using the value's decimal digits.
      if (accountValue.isUndefined()) {
        return emptyValue;
      } else if (accountValue.getValueType() == 3) {
        return new UnitNumber(value, accountValue.getDecimalDigits(), false, "%");
      } else {
        return new FormattedNumber(value, accountValue.getDecimalDigits(), false);
      }
    } else {
      // the row did not provide complete dimensions
      return emptyValue;
    }
  }

  /**
   * Time level, both currencies and the transaction type go into the cell as object ids; the other
   * dimensions go in as objects.
   */
  private void applyDimensions(@NotNull CellDimensions cellDimensions) {
    cellDimensions
        .setAdjustmentLevel(valuationLevel)
        .setPartner(partner)
        .setOrganizationElement(organizationElement)
        .setTimeLevelOID(timeLevel.getObjectID())
        .setDisplayCurrencyOID(displayCurrency.getObjectID())
        .setTransactionCurrencyOID(transactionCurrency.getObjectID())
        .setTransactionTypeOIDs(transactionTypeOID);
  }

  /**
   * With no column transaction type, an account type of value type 1 forces transaction figures;
   * the row's parent reference position is checked first, then the row's value holder, and
   * otherwise the column's view mode is used. A QueryTransactionType supplies its own get type and
   * falls back to the view mode only when that is null. Any other transaction type always gives
   * transaction figures.
   */
  private byte resolveViewModeType(@NotNull ViewMode viewMode, @NotNull CellDimensions dimensions,
      @NotNull RowDimensionProvider rowProvider) {
    if (transactionType == null) {

      ReferencePosition reportingRefPos = rowProvider.getParentReferencePosition();
      if (reportingRefPos != null) {
        AccountType accountType = reportingRefPos.getAccountType();
        if (accountType != null && accountType.getValueType() == 1) {
          return ViewMode.transactionfigures.getGetType();
        }
      }

      ValueHolder valueHolder = dimensions.getValueHolder();
      // The caller has already checked isValid, so the value holder is expected to be present
      // here.
      assert valueHolder != null : "CellDimensions must be valid at this point. It must contain a ValueHolder";

      AccountType accountType = valueHolder.getAccountType();
      if (accountType != null && accountType.getValueType() == 1) {
        return ViewMode.transactionfigures.getGetType();
      }

      return viewMode.getGetType();
    } else if (transactionType instanceof QueryTransactionType) {
      Byte resultCandidate = ((QueryTransactionType) transactionType).getValueType().getGetTypeOrNull();
      return resultCandidate == null ? viewMode.getGetType() : resultCandidate;
    } else {
      return ViewMode.transactionfigures.getGetType();
    }
  }

  /**
   * A row without a parent reference position never inverts. Otherwise the sign flips when the
   * position's debit/credit type differs from the value holder's.
   */
  private static boolean isDebitCreditInverted(@NotNull RowDimensionProvider rowProvider,
      @NotNull CellDimensions cellDimensions) {
    ReferencePosition reportingRefPos = rowProvider.getParentReferencePosition();
    if (reportingRefPos == null) {
      return false;
    } else {
      ValueHolder valueHolder = cellDimensions.getValueHolder();
      assert valueHolder != null : "CellDimensions must be valid at this point. It must contain a ValueHolder";

      return reportingRefPos.getDebitCreditType() != valueHolder.getDebitCreditType();
    }
  }
}
