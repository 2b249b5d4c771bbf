/*
 * Turns the financial view configuration held by a section's app-frame view config into one
 * context per table column and answers which dimension values the financial table should use.
 * updateFinancialViewConfig rebuilds the column contexts and then recomputes four summaries from
 * them: which dimension differs between value columns, the display currency and consolidatable
 * shared by all value columns, and whether value columns use different period settings. Most
 * getters first check whether the app-frame view config enables a dimension property and otherwise
 * fall back to the first value column context. The ValueOperator and each value column context
 * receive this object, and generateDimObjectsByValueFinancialViewColumnConfigContext uses the
 * operator to build the per-column dimension sets for a row.
 */
package com.calnolio.summa.client.sections.position.columns.financialViewConfig;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.summa.client.sections.position.FinancialSection;
import com.calnolio.summa.client.sections.position.columns.CommentSupport;
import com.calnolio.summa.client.sections.position.columns.ValueOperator;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeHandler;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.FinancialChartViewConfig;
import com.calnolio.summa.client.viewconfig.FinancialSectionColumnWidths;
import com.calnolio.summa.client.viewconfig.TrafficLightConfiguration;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaKeys.Constants.DiffDimensions;
import com.calnolio.summa.shared.SummaKeys.Constants.Dimension;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.CommentFinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfigNode;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValuePercentageFinancialViewColumnConfig;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.datamodel.GetTypeDimObject;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;
import com.calnolio.summa.shared.datamodel.TransactionTypeDimObject;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerValueProviderTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;
import com.calnolio.summa.shared.viewconfig.DigitAndPeriodViewConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.time.interval.MonthInterval;
import ln.base_util.ArrayUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FinancialViewConfigContext {

  /**
   * The app-frame view config is reached through this section's explorer context on every call, so
   * it must be set before anything reads the view config.
   */
  private FinancialSection section;
  private FinancialViewConfig financialViewConfig;
  private long positionModelOID;

  /**
   * Rebuilt by updateFinancialViewConfig in the order of the config's column list, so a context's
   * position matches the column index passed to value contexts.
   */
  private List<AbstractFinancialViewColumnConfigContext> columnConfigContexts = new ArrayList<>();

  private ValueOperator valueOperator;
  /**
   * Display currency shared by every value column, or null when they differ; getUnitUIText appends
   * its name only when it is non-null.
   */
  private DisplayCurrencyTreeDataNode displayCurrency;
  /**
   * Consolidatable shared by every value column, or null when they differ; read through
   * getSingleOrganisationElement.
   */
  private IdentifiableView singleConsolidatable;
  /**
   * Which single dimension differs between value columns, MULTI_DIFF when several do, NO_DIFF when
   * none; set by computeDiffDimensions.
   */
  private SummaKeys.Constants.DiffDimensions diffDimensions;
  /**
   * True when some value column has a period config that does not match the value column before
   * it; set by checkMultiplePeriodConfigs.
   */
  private boolean multiplePeriodConfigs;

  private final CommentSupport commentSupport;

  public FinancialViewConfigContext(FinancialSection section, long positionModelOID,
    CommentSupport commentSupport) {
    this.section = section;
    // Must run after section is assigned, because it reads the view config through the section; it
    // runs before positionModelOID and valueOperator are assigned, so anything it calls sees
    // positionModelOID as 0 and valueOperator as null.
    this.updateFinancialViewConfig();

    this.positionModelOID = positionModelOID;
    // The operator is handed this context and reaches the column contexts built just above through
    // it.
    valueOperator = new ValueOperator(this);

    this.commentSupport = commentSupport;
  }

  /**
   * Can be called again after the view config changes; it throws IllegalArgumentException when the
   * config has no value column, because computeDiffDimensions looks up the first value column
   * unconditionally.
   */
  public void updateFinancialViewConfig() {
    financialViewConfig = ((FinancialViewConfigNode) getAppFrameViewConfig2().getFinancialViewConfig()).getConfig();
    // Without clearing, a second call would append a second set of contexts behind the old ones
    // and shift every later lookup.
    columnConfigContexts.clear();

    List<AbstractFinancialViewColumnConfig> configs = financialViewConfig.getColumnConfigs();
    for (int i = 0; i < configs.size(); i++) {
      AbstractFinancialViewColumnConfig config = configs.get(i);
      AbstractFinancialViewColumnConfigContext context = createColumnConfigContext(config, i);
      columnConfigContexts.add(context);
    }

    // These four steps all scan the freshly built contexts, so they must come after the loop.
    computeDiffDimensions();
    computeDisplayCurrency();
    computeSingleConsolidatable();
    checkMultiplePeriodConfigs();
  }

  public final CommentSupport getCommentSupport() {
    return commentSupport;
  }

  public AbstractFinancialViewColumnConfigContext getColumnConfigContextAt(int i) {
    return columnConfigContexts.get(i);
  }

  public int getColumnConfigContextsCount() {
    return columnConfigContexts.size();
  }

  /**
   * Counts the column config contexts of type {@link ValueFinancialViewColumnConfigContext} whose columns are shown.
   * 
   * @return count
   */
  public int getValueFinancialViewColumnConfigCount() {
    int i = 0;
    for (AbstractFinancialViewColumnConfigContext context : columnConfigContexts) {
      if (context instanceof ValueFinancialViewColumnConfigContext && context.getFinancialViewColumnConfig().isColumnVisible()) {
        i = i + 1;
      }
    }
    return i;
  }

  /**
   * Gets the {@link #valueOperator}.
   *
   * @return {@link #valueOperator}.
   */
  public ValueOperator getValueOperator() {
    return valueOperator;
  }

  public FinancialViewConfig getFinancialViewConfig() {
    return financialViewConfig;
  }

  public FinancialChartViewConfig getFinancialChartViewConfig() {
    return getAppFrameViewConfig2().getFinancialChartViewConfig();
  }

  public FinancialSection getSection() {
    return section;
  }

  /**
   * True for every section except the one keyed "TreeSection_1700"; for that section only when the
   * view config's ledger get type is 23. isTotalSumEnabled uses the same test.
   */
  public boolean isMovingData() {
    boolean isMovingData1700 = "TreeSection_1700".equals(getSection().getKey());
    return isMovingData1700 == false
      || getAppFrameViewConfig2().getLedgerGetType() == 23;
  }

  public TrafficLightConfiguration getTrafficLightConfiguration() {
    return getAppFrameViewConfig2().getTrafficLightConfiguration();
  }

  public DigitAndPeriodViewConfig getDigitAndPeriodViewConfig() {
    return getAppFrameViewConfig2().getDigitAndPeriodViewConfig();
  }

  public Periodicity getPeriodicity() {
    return getAppFrameViewConfig2().getPeriodicity();
  }

  /**
   * The fallback cast and lookup throw when no value column exists; getLegalEntityPartner,
   * getDisplayCurrency, getTransactionCurrency, getTimeLevel and getOrganisationElement follow the
   * same three-step order with their own property names.
   */
  public ValuationLevelTreeDataNode getValuationLevel() {

    // First check, if viewConfig valuationLevel is enabled 
    if (getAppFrameViewConfig2().isDimensionPropertyEnabled("valuationLevel")) {
      return (ValuationLevelTreeDataNode) getAppFrameViewConfig2().getValuationLevel1();
    }

    // Second check, if viewConfig compareValuationLevel is enabled 
    if (getAppFrameViewConfig2().isDimensionPropertyEnabled("compareValuationLevel")) {
      return (ValuationLevelTreeDataNode) getAppFrameViewConfig2().getValuationLevel2();
    }

    // Otherwise use first ValuationLevel from ValueFinancialViewColumnConfig
    // return also value, if NIL
    return (ValuationLevelTreeDataNode) getFirstValueFinancialViewColumnContext().getValuationLevel();
  }

  public LegalEntityPartnerValueProviderTreeDataNode getLegalEntityPartner() {

    // First check, if viewConfig LegalEntityPartner1 is enabled 
    if (getAppFrameViewConfig2().isDimensionPropertyEnabled("legalEntityPartner1")) {
      return (LegalEntityPartnerValueProviderTreeDataNode) getAppFrameViewConfig2().getLegalEntityPartner1();
    }

    // Second check, if viewConfig LegalEntityPartner2 is enabled 
    if (getAppFrameViewConfig2().isDimensionPropertyEnabled("legalEntityPartner2")) {
      return (LegalEntityPartnerValueProviderTreeDataNode) getAppFrameViewConfig2().getLegalEntityPartner2();
    }

    // Otherwise use first LegalEntityPartner from ValueFinancialViewColumnConfig
    // return also value, if NIL
    return (LegalEntityPartnerValueProviderTreeDataNode) getFirstValueFinancialViewColumnContext()
      .getLegalEntityPartner();
  }

  public IdentifiableView getDisplayCurrency() {

    // First check, if viewConfig DisplayCurrency1 is enabled 
    if (getAppFrameViewConfig2().isDimensionPropertyEnabled("displayCurrency1")) {
      return getAppFrameViewConfig2().getDisplayCurrency1();
    }

    // Second check, if viewConfig DisplayCurrency2 is enabled 
    if (getAppFrameViewConfig2().isDimensionPropertyEnabled("displayCurrency2")) {
      return getAppFrameViewConfig2().getDisplayCurrency2();
    }

    // Otherwise use first DisplayCurrency from ValueFinancialViewColumnConfig
    // return also value, if NIL
    return getFirstValueFinancialViewColumnContext().getDisplayCurrency();
  }

  public IdentifiableView getTransactionCurrency() {

    // First check, if viewConfig TransactionCurrency1 is enabled 
    if (getAppFrameViewConfig2().isDimensionPropertyEnabled("transactionCurrency1")) {
      return getAppFrameViewConfig2().getTransactionCurrency1();
    }

    // Second check, if viewConfig TransactionCurrency2 is enabled 
    if (getAppFrameViewConfig2()
      .isDimensionPropertyEnabled("transactionCurrency2")) {
      return getAppFrameViewConfig2().getTransactionCurrency2();
    }

    // Otherwise use first TransactionCurrency from ValueFinancialViewColumnConfig
    // return also value, if NIL
    return getFirstValueFinancialViewColumnContext().getTransactionCurrency();
  }

  public IdentifiableView getTimeLevel() {

    // First check, if viewConfig timeLevel is enabled 
    if (getAppFrameViewConfig2().isDimensionPropertyEnabled("timeLevel")) {
      return getAppFrameViewConfig2().getTimeLevel1();
    }

    // Second check, if viewConfig compareTimeLevel is enabled 
    if (getAppFrameViewConfig2().isDimensionPropertyEnabled("compareTimeLevel")) {
      return getAppFrameViewConfig2().getTimeLevel2();
    }

    // Otherwise use first TimeLevel from ValueFinancialViewColumnConfig
    // return also value, if NIL
    return getFirstValueFinancialViewColumnContext().getTimeLevel();
  }

  /**
   * @return the OrganisationElement which is the same for all value column config contexts, or
   *         {@code null} if they differ.
   */
  public OrganisationElementTreeDataNode getSingleOrganisationElement() {
    // Cast of the value kept by computeSingleConsolidatable; it is also null when there are no
    // value columns.
    return (OrganisationElementTreeDataNode) singleConsolidatable;
  }

  public OrganisationElementTreeDataNode getOrganisationElement() {

    // First check, if viewConfig Consolidatable is enabled 
    if (getAppFrameViewConfig2()
      .isDimensionPropertyEnabled("consolidatable")) {
      return (OrganisationElementTreeDataNode) getAppFrameViewConfig2().getConsolidatable1();
    }

    // Second check, if viewConfig CompareConsolidatable is enabled 
    if (getAppFrameViewConfig2()
      .isDimensionPropertyEnabled("compareConsolidatable")) {
      return (OrganisationElementTreeDataNode) getAppFrameViewConfig2().getConsolidatable2();
    }

    // Otherwise use first Consolidatable from ValueFinancialViewColumnConfig
    // return also value, if NIL
    return (OrganisationElementTreeDataNode) getFirstValueFinancialViewColumnContext().getConsolidatable();
  }

  /**
   * Derives the period covered by the table: the union of the value columns' month ranges, clipped
   * to the union of their time levels' ranges. For example, columns over January–March and
   * February–June merge to January–June; with time levels spanning January–December the
   * intersection January–June is converted with the view's periodicity.
   */
  public Period getTotalPeriod() {

    MonthRange totalMonthRange = null;
    // The actual time level's range is always part of the time-level union, even when no column
    // uses that time level.
    MonthRange totalTimeLevelRange = DimensionAccess.getInstance().getActualTimeLevel()
      .getTimeLevelMonthRange();

    List<ValueFinancialViewColumnConfigContext> valueColumnConfigContexts = columnConfigContexts.stream()
      .filter(columnConfigContext -> columnConfigContext instanceof ValueFinancialViewColumnConfigContext)
      .map(columnConfigContext -> (ValueFinancialViewColumnConfigContext) columnConfigContext)
      .collect(Collectors.toList());

    boolean isOnlyFixedTimesSelected = areOnlyFixedTimesSelected();

    // summarize the total MonthRange of all column configs
    for (ValueFinancialViewColumnConfigContext configContext : valueColumnConfigContexts) {
      ValueFinancialViewColumnConfig columnConfig =
        (ValueFinancialViewColumnConfig) configContext.getFinancialViewColumnConfig();
      MonthInterval dimensionMonthInterval = columnConfig.getPeriodDimensionConfig()
        .getDimensionMonthInterval();

      // if only fixed times are selected, only use the time specified in configContext
      if (isOnlyFixedTimesSelected) {
        TimeLevelTreeDataNode contextTimeLevel = DimensionAccess.getInstance()
          .getTimeLevel(configContext.getTimeLevel().getObjectID());
        totalMonthRange = LisaTimeLegacyUtil.dataMonthIntervalToLisaMonthRange(configContext.getMonthInterval());
        totalTimeLevelRange = mergeMonthRanges(totalTimeLevelRange,
          contextTimeLevel.getTimeLevelMonthRange());
        break;
      }

      // ignore value periods with specific dates selected
      else if (dimensionMonthInterval.isNIL() == false) {
        continue;
      }

      TimeLevelTreeDataNode contextTimeLevel = DimensionAccess.getInstance()
        .getTimeLevel(configContext.getTimeLevel().getObjectID());
      totalMonthRange = mergeMonthRanges(totalMonthRange,
        LisaTimeLegacyUtil.dataMonthIntervalToLisaMonthRange(configContext.getMonthInterval()));
      totalTimeLevelRange = mergeMonthRanges(totalTimeLevelRange,
        contextTimeLevel.getTimeLevelMonthRange());
    }

    // Reached, for example, when there is no value column or when every column was skipped because
    // its interval is fixed while others are not.
    if (totalMonthRange == null || totalTimeLevelRange == null) {
      throw new IllegalArgumentException(
        "snh: totalSelectedRange: " + totalMonthRange + ", totalTimeLevelRange: " + totalTimeLevelRange);
    }

    MonthRange intersectionRange = totalMonthRange.getInterSection(totalTimeLevelRange);
    // No overlap means the selection lies wholly outside the time-level range; the nearest single
    // month is used instead, e.g. a selection before a January–December range becomes January.
    if (intersectionRange == null) { // in this case totalMonthRange is either before or after totalTimeLevelRange
      if (totalMonthRange.before(totalTimeLevelRange)) {
        intersectionRange = totalTimeLevelRange.getFirstMonth();
      } else if (totalMonthRange.after(totalTimeLevelRange)) {
        intersectionRange = totalTimeLevelRange.getLastMonth();
      } else {
        throw new IllegalStateException("snh - unhandled condition");
      }
    }
    return getPeriodicity().convertPeriod(intersectionRange);
  }

  public long getPositionModelOID() {
    return positionModelOID;
  }

  public boolean isInvertRates() {
    return getAppFrameViewConfig2().isInvertRates();
  }

  public boolean isTotalSumEnabled() {
    boolean isMovingData1700 = "TreeSection_1700".equals(getSection().getKey());
    return isMovingData1700 == false
      || getAppFrameViewConfig2().getLedgerGetType() == 23;
  }

  /**
   * Reads the configs directly rather than the contexts; true when no value column has a NIL month
   * interval, and also true when there are no value columns at all.
   */
  public boolean areOnlyFixedTimesSelected() {
    return getColumnConfigs().stream()
      .filter(columnConfig -> columnConfig instanceof ValueFinancialViewColumnConfig)
      .map(columnConfig -> ((ValueFinancialViewColumnConfig) columnConfig).getPeriodDimensionConfig())
      .noneMatch(periodConfig -> periodConfig.getDimensionMonthInterval().isNIL());
  }

  /**
   * Combines the digit scaling with the shared display currency; for IN_THOUSAND and a currency
   * named EUR the result reads "in 1000 EUR", for DEFAULT just "EUR", and with no shared currency
   * only the scale text, which is NIL for DEFAULT.
   */
  @NotNull
  public UIText getUnitUIText() {
    UIText unitText;
    switch (getDigitAndPeriodViewConfig().getViewType()) {
      case DEFAULT:
        unitText = UIText.NIL;
        break;
      case IN_THOUSAND:
        unitText = UIText.DE("in 1000");
        break;
      case IN_MILLION:
        unitText = UIText.DE("in Mio.");
        break;
      default:
        throw new IllegalStateException(
          "Unknown digitType: " + getDigitAndPeriodViewConfig().getViewType());
    }

    // Null when value columns use different currencies, so no single currency can label all
    // values.
    if (displayCurrency == null) {
      return unitText;
    }

    if (unitText.isNIL()) {
      return UIText.textGlobal("%1")
        .param("%1", displayCurrency.getNameData())
        .build();
    }

    return UIText.textGlobal("%1 %2")
      .param("%1", (Data) unitText)
      .param("%2", displayCurrency.getNameData())
      .build();
  }

  public FinancialSectionColumnWidths getFinancialSectionColumnWidths() {
    return getAppFrameViewConfig2().getFinancialSectionColumnWidths();
  }

  /**
   * The call on the old widths yields a widths object that is stored back into the view config;
   * getFinancialSectionColumnWidths returns whatever was stored last.
   */
  public void setValueColumnWidth(int width) {
    FinancialSectionColumnWidths oldColumnWidths = getAppFrameViewConfig2()
      .getFinancialSectionColumnWidths();
    FinancialSectionColumnWidths newColumnWidths = oldColumnWidths.setFinancialValueColumnWidth(width);
    getAppFrameViewConfig2().setFinancialSectionColumnWidths(newColumnWidths);
  }

  /**
   * Gets a context dimension for a {@link MultiDimNode} row.
   * <p>
   * The resulting {@link DimObject} is the same for all {@link MultiDimNode}, but differs depending on
   * {@code context}.
   *
   * @param dimension
   *          of {@link DimObject} to obtain
   * @param dimNode
   *          of {@link MultiDimNode} row. This is used for some {@link DimObject}s, e.g., GetTypes
   * @param transactionTypeObject
   *          transaction type {@link DimObject}, used for GetTypes; may be {@code null}
   * @param context
   *          column config context providing the dimension values
   * @return {@link DimObject} (same for all {@link MultiDimNode})
   */
  public DimObject getContextDimension(Dimension dimension, DimObject dimNode,
    @Nullable DimObject transactionTypeObject,
    ValueFinancialViewColumnConfigContext context) {

    switch (dimension) {
      case ValuationLevels:
        return (DimObject) context.getValuationLevel();
      case TimeLevels:
        return (DimObject) context.getTimeLevel();
      case Consolidatables:
        return (DimObject) context.getConsolidatable();
      case DisplayCurrencies:
        // Assertions only run when enabled; otherwise a null currency is returned as is.
        assert context.getDisplayCurrency() != null;
        return context.getDisplayCurrency();
      case TransactionCurrencies:
        assert context.getTransactionCurrency() != null;
        return context.getTransactionCurrency();
      case Periods:
        // A new wrapper is created on every call.
        return new PeriodDimObject(context.getPeriod());
      case ValueHolders:
        // Callers must not request the value-holder dimension from the context.
        throw new UnsupportedOperationException("No Context ValueHolder!");
      case GetTypes:
        // Uses the column context's own position model OID, not the one held here.
        return getDefaultGiveType(dimNode, transactionTypeObject, context.getPositionModelOID());
      case TransactionTypes:
        // The transaction type is never narrowed by the column context.
        return TransactionTypeDimObject.allTypes;
      case LegalEntityPartner:
        return (DimObject) context.getLegalEntityPartner();
      default:
        throw new IllegalArgumentException("Unknown Dimension: " + dimension);
    }
  }

  /**
   * Produces one dimension set per value column for the given row, in column order; columns whose
   * actual-and-planning split comes back null are dropped, so list positions need not match
   * value-column positions.
   */
  public List<DimObjects> generateDimObjectsByValueFinancialViewColumnConfigContext(MultiDimNode dimNode) {

    List<DimObjects> dimObjectsList = new ArrayList<>();

    for (AbstractFinancialViewColumnConfigContext columnConfigContext : columnConfigContexts) {

      if (columnConfigContext instanceof ValueFinancialViewColumnConfigContext == false) {
        continue;
      }

      DimObjects dimObjects = new DimObjects();
      valueOperator.buildDimensions(dimNode, dimObjects,
        (ValueFinancialViewColumnConfigContext) columnConfigContext);

      // The split is derived from the time level and period the operator has just placed into
      // dimObjects, so it must follow buildDimensions.
      DimObjects.TimeLevelPeriodWrapper[] actualAndPlanningPart = valueOperator
        .calculateActualAndPlanningPart(
          dimObjects.getObject(Dimension.TimeLevels),
          (PeriodDimObject) dimObjects.getObject(Dimension.Periods));

      // only add actualAndPlanningPart if there is one - otherwise continue with next columnConfigContext
      if (ArrayUtil.isObjectArrayNull(actualAndPlanningPart) == false) {
        dimObjects.setActualAndPlanningPart(actualAndPlanningPart);

        // A set either marks an illegal combination or has every dimension filled once the split
        // is attached.
        assert dimObjects.isIllegalCombination()
          || dimObjects.isAnyDimensionMissing() == false : "One or more Dimension are still missing";

        dimObjectsList.add(dimObjects);
      }
    }

    return dimObjectsList;
  }

  /**
   * Most fallbacks in the getters and computeDiffDimensions depend on this; it throws
   * IllegalArgumentException instead of returning null when no value column exists.
   */
  public ValueFinancialViewColumnConfigContext getFirstValueFinancialViewColumnContext() {
    for (AbstractFinancialViewColumnConfigContext context : columnConfigContexts) {
      if (context instanceof ValueFinancialViewColumnConfigContext) {
        return (ValueFinancialViewColumnConfigContext) context;
      }
    }
    throw new IllegalArgumentException("no ValueFinancialViewColumnConfigContext found");
  }

  public boolean containsMultiplePeriodConfigs() {
    return multiplePeriodConfigs;
  }

  /**
   * Chooses the get type for a row. For a non-ledger model with a transaction type that cannot
   * have end values, or when the row's view is not a type owner or has no account type, the result
   * is inc_dec. Value types 2 and 3 take the ledger get type from the view config, value type 1
   * gives inc_dec, and any other value type throws. dimThis must be an IdentifiableViewDimNode and
   * a non-null transactionTypeObject a TransactionTypeDimObject, or the casts throw.
   */
  public DimObject getDefaultGiveType(DimObject dimThis, DimObject transactionTypeObject,
    long positionModelOID) {

    boolean isLedger = StatisticsUtil.isLedger(positionModelOID);

    // For ledger models the transaction type check is skipped even when a transaction type is
    // given.
    if (isLedger == false && transactionTypeObject != null) {
      boolean endValuesPossible = TransactionTypeHandler.getInstance()
        .isEndValuesPossible(((TransactionTypeDimObject) transactionTypeObject).getTransactionTypeOIDs());
      if (endValuesPossible == false) {
        return GetTypeDimObject.inc_dec;
      }
    }

    IdentifiableView iv = ((IdentifiableViewDimNode) dimThis).getIdentifiableView();
    if (iv instanceof TypeOwnerTreeDataNode == false) {
      return GetTypeDimObject.inc_dec;
    }

    AccountType accountType = StatisticsUtil.getAccountType(iv);
    if (accountType == null) {
      return GetTypeDimObject.inc_dec;
    }
    if (accountType.getValueType() == 2
      || accountType.getValueType() == 3) {
      return GetTypeDimObject.getObject(getAppFrameViewConfig2().getLedgerGetType());
    }
    if (accountType.getValueType() == 1) {
      return GetTypeDimObject.inc_dec;
    }
    throw new IllegalArgumentException("Unknown ValueType: " + accountType.getValueType());
  }

  @NotNull
  public List<AbstractFinancialViewColumnConfig> getColumnConfigs() {
    return getFinancialViewConfig().getColumnConfigs();
  }

  /**
   * Reflects the contexts as of the last updateFinancialViewConfig call.
   */
  SummaKeys.Constants.DiffDimensions getDiffDimensions() {
    return this.diffDimensions;
  }

  /**
   * Resolved on every call rather than cached, so getters always see the view config the explorer
   * context currently holds; the cast throws if it supplies another kind.
   */
  private ClarkAppFrameViewConfig getAppFrameViewConfig2() {
    return (ClarkAppFrameViewConfig) section.getExplorerContext().getAppFrameViewConfig();
  }

  /**
   * Compares each value column with the value column before it, not with the first one, and stops
   * at the first mismatch. With zero or one value column the result is false.
   */
  private void checkMultiplePeriodConfigs() {
    ValueFinancialViewColumnConfigContext firstPeriodContext = null;
    for (AbstractFinancialViewColumnConfigContext context : columnConfigContexts) {
      if (context instanceof ValueFinancialViewColumnConfigContext == false) {
        continue;
      }

      if (firstPeriodContext == null) {
        firstPeriodContext = (ValueFinancialViewColumnConfigContext) context;
        continue;
      }

      if (((ValueFinancialViewColumnConfigContext) context).hasSamePeriodConfig(firstPeriodContext)) {
        firstPeriodContext = (ValueFinancialViewColumnConfigContext) context;
        continue;
      }

      multiplePeriodConfigs = true;
      return;
    }

    multiplePeriodConfigs = false;
  }

  /**
   * Tests dimensions in a fixed order: time level, valuation level, consolidatable, display
   * currency, legal entity partner, period, each comparing every value column with the first. The
   * first differing dimension becomes the result and a second one turns it into MULTI_DIFF at
   * once. For example, if time level and display currency both differ, TimeLevels is set in the
   * first loop and the currency loop returns MULTI_DIFF. Transaction currency is not compared.
   */
  private void computeDiffDimensions() {
    diffDimensions = DiffDimensions.NO_DIFF;

    ValueFinancialViewColumnConfigContext firstVFVCC = getFirstValueFinancialViewColumnContext();

    for (AbstractFinancialViewColumnConfigContext context : columnConfigContexts) {
      if (context instanceof ValueFinancialViewColumnConfigContext == false) {
        continue;
      }

      ValueFinancialViewColumnConfigContext configContext = (ValueFinancialViewColumnConfigContext) context;
      // Once a dimension differs there is no need to check further columns for it, hence the
      // break.
      if (Util.equals(firstVFVCC.getTimeLevel(), configContext.getTimeLevel()) == false) {
        diffDimensions = DiffDimensions.TimeLevels;
        break;
      }
    }
    for (AbstractFinancialViewColumnConfigContext context : columnConfigContexts) {
      if (context instanceof ValueFinancialViewColumnConfigContext == false) {
        continue;
      }

      ValueFinancialViewColumnConfigContext configContext = (ValueFinancialViewColumnConfigContext) context;
      if (Util.equals(firstVFVCC.getValuationLevel(), configContext.getValuationLevel()) == false) {
        if (diffDimensions != DiffDimensions.NO_DIFF) {
          diffDimensions = DiffDimensions.MULTI_DIFF;
          return;
        }
        diffDimensions = DiffDimensions.ValuationLevels;
        break;
      }
    }
    for (AbstractFinancialViewColumnConfigContext context : columnConfigContexts) {
      if (context instanceof ValueFinancialViewColumnConfigContext == false) {
        continue;
      }

      ValueFinancialViewColumnConfigContext configContext = (ValueFinancialViewColumnConfigContext) context;
      if (Util.equals(firstVFVCC.getConsolidatable(), configContext.getConsolidatable()) == false) {
        if (diffDimensions != DiffDimensions.NO_DIFF) {
          diffDimensions = DiffDimensions.MULTI_DIFF;
          return;
        }
        diffDimensions = DiffDimensions.Consolidatables;
        break;
      }
    }
    for (AbstractFinancialViewColumnConfigContext context : columnConfigContexts) {
      if (context instanceof ValueFinancialViewColumnConfigContext == false) {
        continue;
      }

      ValueFinancialViewColumnConfigContext configContext = (ValueFinancialViewColumnConfigContext) context;
      if (Util.equals(firstVFVCC.getDisplayCurrency(), configContext.getDisplayCurrency()) == false) {
        if (diffDimensions != DiffDimensions.NO_DIFF) {
          diffDimensions = DiffDimensions.MULTI_DIFF;
          return;
        }
        diffDimensions = DiffDimensions.Currencies;
        break;
      }
    }
    for (AbstractFinancialViewColumnConfigContext context : columnConfigContexts) {
      if (context instanceof ValueFinancialViewColumnConfigContext == false) {
        continue;
      }

      ValueFinancialViewColumnConfigContext configContext = (ValueFinancialViewColumnConfigContext) context;
      if (Util.equals(firstVFVCC.getLegalEntityPartner(), configContext.getLegalEntityPartner()) == false) {
        if (diffDimensions != DiffDimensions.NO_DIFF) {
          diffDimensions = DiffDimensions.MULTI_DIFF;
          return;
        }
        diffDimensions = DiffDimensions.LegalEntityPartner;
        break;
      }
    }
    for (AbstractFinancialViewColumnConfigContext context : columnConfigContexts) {
      if (context instanceof ValueFinancialViewColumnConfigContext == false) {
        continue;
      }

      ValueFinancialViewColumnConfigContext configContext = (ValueFinancialViewColumnConfigContext) context;
      if (Util.equals(firstVFVCC.getPeriod(), configContext.getPeriod()) == false) {
        if (diffDimensions != DiffDimensions.NO_DIFF) {
          diffDimensions = DiffDimensions.MULTI_DIFF;
          return;
        }
        diffDimensions = DiffDimensions.Periods;
        break;
      }
    }
  }

  /**
   * The column index and this context are passed only to value column contexts. Any config that is
   * not a value, percentage or comment config becomes a diff context.
   */
  private AbstractFinancialViewColumnConfigContext createColumnConfigContext(
    AbstractFinancialViewColumnConfig columnConfig, int columnIndex) {

    if (columnConfig instanceof ValueFinancialViewColumnConfig) {
      return new ValueFinancialViewColumnConfigContext(getAppFrameViewConfig2(),
        columnConfig, this, columnIndex);
    }

    if (columnConfig instanceof ValuePercentageFinancialViewColumnConfig) {
      return new ValuePercentageFinancialViewColumnConfigContext(getAppFrameViewConfig2(),
        columnConfig);
    }

    if (columnConfig instanceof CommentFinancialViewConfig) {
      return new CommentFinancialViewConfigContext(getAppFrameViewConfig2(),
        (CommentFinancialViewConfig) columnConfig);
    }

    return new DiffFinancialViewColumnConfigContext(getAppFrameViewConfig2(),
      columnConfig);
  }

  /**
   * Returns the smallest range spanning both inputs, ignoring a null input. For March–May and
   * January–April the start moves to January and the end stays May, giving January–May; disjoint
   * ranges such as January–February and June–July merge to January–July, covering the gap.
   */
  private MonthRange mergeMonthRanges(MonthRange range1, MonthRange range2) {
    if (range1 == null) {
      return range2;
    }
    if (range2 == null) {
      return range1;
    }

    // range1, range2 are both not null

    MonthRange mergedRange = range1;

    if (range2.getFirstMonth().before(mergedRange.getFirstMonth())) {
      mergedRange = PeriodFactory.createMonthRange(range2.getFirstMonth(),
        mergedRange.getLastMonth());
    }
    if (range2.getLastMonth().after(mergedRange.getLastMonth())) {
      mergedRange = PeriodFactory.createMonthRange(mergedRange.getFirstMonth(), range2.getLastMonth());
    }
    return mergedRange;
  }

  /**
   * Keeps the first non-null display currency among value columns and clears it at the first
   * column that differs; a column with a null currency before any non-null one leaves the field
   * null, so the next column supplies the candidate.
   */
  private void computeDisplayCurrency() {
    displayCurrency = null;

    for (AbstractFinancialViewColumnConfigContext context : columnConfigContexts) {
      if (context instanceof ValueFinancialViewColumnConfigContext == false) {
        continue;
      }

      ValueFinancialViewColumnConfigContext valueFinancialViewColumnConfigContext = (ValueFinancialViewColumnConfigContext) context;

      if (displayCurrency == null) {
        displayCurrency = valueFinancialViewColumnConfigContext.getDisplayCurrency();
      } else if (!Util.equals(displayCurrency, valueFinancialViewColumnConfigContext.getDisplayCurrency())) {
        displayCurrency = null;
        return;
      }
    }
  }

  /**
   * Works like computeDisplayCurrency, but with each value column's consolidatable; the result
   * stays null with no value columns or as soon as two differ.
   */
  private void computeSingleConsolidatable() {
    singleConsolidatable = null;

    for (AbstractFinancialViewColumnConfigContext context : columnConfigContexts) {
      if (context instanceof ValueFinancialViewColumnConfigContext == false) {
        continue;
      }

      ValueFinancialViewColumnConfigContext valueFinancialViewColumnConfigContext = (ValueFinancialViewColumnConfigContext) context;

      if (singleConsolidatable == null) {
        singleConsolidatable = valueFinancialViewColumnConfigContext.getConsolidatable();
      } else if (!Util.equals(singleConsolidatable,
        valueFinancialViewColumnConfigContext.getConsolidatable())) {
        singleConsolidatable = null;
        return;
      }
    }
  }
}
