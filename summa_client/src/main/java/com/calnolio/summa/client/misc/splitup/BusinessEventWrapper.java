/*
 * Collects the split-up rows a user selected into one booking proposal. The constructor seeds the
 * inherited dimension store with the account and then passes each entry to addEntry. addEntry
 * checks that the entry's financial area, time level, transaction currency and valuation level
 * match the values already registered, and on success files a Row under the entry's block name.
 * Any mismatch marks the combination illegal; otherwise a period from the earliest to the latest
 * collected month is registered. Callers then read the blocks, the row count and the default
 * booking name, and may ask the server for a shared parent folder of the collected business
 * events.
 */
package com.calnolio.summa.client.misc.splitup;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TaskableComponentConfiguration;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.container.businessevent.BusinessEventState;
import com.calnolio.summa.shared.container.businessevent.BusinessEventTreeDataNode;
import com.calnolio.summa.shared.container.splitup.BEIdentifableViewWrapper;
import com.calnolio.summa.shared.container.splitup.entry.ExtendedSplitUpEntry;
import com.calnolio.summa.shared.container.splitup.entry.SplitUpEntry;
import com.calnolio.summa.shared.container.splitup.userobject.SplitUpRowUserObject;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerValueProviderTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups similar split up entries.
 */
public final class BusinessEventWrapper extends DimObjects {

  /**
   * Business events of accepted entries only; an empty set makes isValid false.
   */
  private final Set<IdentifiableView> businessEvents = new HashSet<IdentifiableView>();

  /**
   * Rows per block name; entries without a block name share the "" key.
   */
  private final Map<String, List<Row>> blocks = new HashMap<String, List<Row>>();

  /**
   * Sorted, so first() and last() give the earliest and latest month for the registered period.
   */
  private final TreeSet<Month> months = new TreeSet<Month>();

  /**
   * Filled before the dimension checks, so names from rejected entries count too; exactly one name
   * selects the parameterized booking name.
   */
  private final Set<String> businessEventNames = new HashSet<String>();

  public BusinessEventWrapper(@NotNull ClientSplitUpKeyDimensionHolder currentDimensionSelection,
          @NotNull List<SplitUpRowUserObject> selectedRows) {
    this.replace(currentDimensionSelection.getAccount());
    // Entries whose month lies in this range are booked on the selected time level, all others on
    // the actual time level.
    final MonthRange currentTime = currentDimensionSelection.getTimeLevel().getTimeLevelMonthRange();
    boolean isIllegal = false;
    for (final SplitUpRowUserObject userObject : selectedRows) {
      final SplitUpEntry entry = userObject.getEntry();
      // Rows without an entry are skipped, and a rejected entry does not stop the loop, so later
      // entries are still processed and may add rows.
      if (entry != null && !addEntry(entry, currentDimensionSelection, currentTime)) {
        isIllegal = true;
        markIllegal();
      }
    }
    // The period is registered only when every entry was accepted and at least one month was
    // collected; entries in March and June give the range March to June.
    if (isIllegal == false && !months.isEmpty()) {
      final MonthRange monthRange = PeriodFactory.createMonthRange(months.first(), months.last());
      registerDimObject(new PeriodDimObject(monthRange));
    }
  }

  /**
   * With exactly one distinct business event name, that name fills the booking text template; with
   * zero or several names the plain text is used.
   */
  @NotNull
  public Name getDefaultBookingName() {
    if (businessEventNames.size() == 1) {
      return UIName.nameDE("%1 Ausbuchen")
              .param("%1", Name.valueOf(businessEventNames.iterator().next())).build()
              .translateToName();
    }
    return UIName.DE("Ausbuchen").translateToName();
  }

  public int getBusinessEventNameSize() {
    return businessEventNames.size();
  }

  /**
   * Needs at least one accepted entry and a store that was not marked as an illegal combination.
   */
  public boolean isValid() {
    return !businessEvents.isEmpty() && !isIllegalCombination();
  }

  /**
   * Returns null without a server call when invalid, and also returns null after showing an error
   * message in the current UI context if the call fails.
   */
  @Nullable
  public IdentifiableView findOptimalParentFolder() {
    if (isValid() == false) {
      return null;
    }
    try {
      return ServletAccess.get(BusinessEventPanelServlet.class)
              .readSameParentFolderOrRoot(businessEvents);
    } catch (ServerAccessException e) {
      ServerAccessUIUtil.showErrorMessage(UIController.getInstance().getCurrentUIContainer()
              .getUIContext(), e);
      return null;
    }
  }

  /**
   * Callers cannot change the map, but its Row lists are the same ones addEntry fills.
   */
  @NotNull
  public Map<String, List<Row>> getBlocks() {
    return Collections.unmodifiableMap(blocks);
  }

  /**
   * Counts rows over all blocks, so blocks holding 2 and 3 rows give 5.
   */
  public int calcValueCount() {
    return blocks.values().stream()
            .mapToInt(List::size)
            .sum();
  }

  /**
   * Returns false when a dimension is null or conflicts, which makes the constructor mark the
   * whole selection illegal; because the checks are joined with &&, registration stops at the
   * first failing dimension.
   */
  private boolean addEntry(@NotNull SplitUpEntry element,
          ClientSplitUpKeyDimensionHolder currentDimensionSelection, @NotNull MonthRange currentTime) {
    IdentifiableView businessEvent = element.getBusinessEvent();
    IdentifiableView valuationLevel = element.getFinancialValueHolder();
    // An entry without a business event gets a synthetic one, and its valuation level is resolved
    // to the element actually booked on; entries that have an event keep their valuation level
    // unchanged.
    if (isMissing(businessEvent)) {
      businessEvent = createBookingEventView(element, currentDimensionSelection);
      if (valuationLevel instanceof OrganisationElementReferenceTreeDataNode) {
        OrganisationElementReferenceTreeDataNode cu = (OrganisationElementReferenceTreeDataNode) valuationLevel;
        // Resolve the reference node to its target element.
        valuationLevel = ConsolidatableElementClientUtil.getConsolidatableElement(cu.getTargetOID());
      }

      // If the area has profit centers, book on the default profit center, not on the area
      if (valuationLevel instanceof FinancialAreaTreeDataNode
              && ((FinancialAreaTreeDataNode) valuationLevel).hasProfitCenters()) {
        FinancialAreaTreeDataNode cu = (FinancialAreaTreeDataNode) valuationLevel;
        valuationLevel = ConsolidatableElementClientUtil.getConsolidatableElement(cu
                .getDefaultProfitCenterOID());
      }
    }
    businessEventNames.add(businessEvent.getName());

    TransactionCurrencyTreeDataNode currency;
    // Synthetic events from createBookingEventView are always this wrapper type and carry their
    // own currency; any other entry must be an extended entry to yield a currency.
    if (businessEvent instanceof BEIdentifableViewWrapper) {
      currency = ((BEIdentifableViewWrapper) businessEvent).getTransactionCurrency();
    } else if (element instanceof ExtendedSplitUpEntry) {
      ExtendedSplitUpEntry extendedSplitUpEntry = (ExtendedSplitUpEntry) element;
      currency =
              CurrencyClientUtil.findTransactionCurrency(extendedSplitUpEntry
                      .getDisplayCurrencyOfTransactionCurrency().getTransactionCurrencyOID());
    } else {
      // Any other combination aborts the whole constructor with this exception.
      throw new IllegalStateException("unexpected case in BusinessEventWrapper!");
    }

    // Entries within the selected time range use the selected time level, all others the
    // actual time level.
    TimeLevelTreeDataNode canonicalTimeLevel;
    if (currentTime.contains(element.getMonth())) {
      canonicalTimeLevel = currentDimensionSelection.getTimeLevel();
    } else {
      canonicalTimeLevel = currentDimensionSelection.getActualTimeLevel();
    }

    // The valuation level registered here is the entry's own, while the Row below receives the
    // possibly resolved local valuationLevel.
    if (registerFinancialArea(element.getFinancialArea())//
            && registerTimeLevel(canonicalTimeLevel) //
            && registerTransactionCurrency(currency) //
            && registerValuationLevel(element.getValuationLevel())) {

      businessEvents.add(businessEvent);
      LegalEntityPartnerValueProviderTreeDataNode legalEntityPartner =
              (LegalEntityPartnerValueProviderTreeDataNode) element.getLegalEntityPartner();
      Month month = element.getMonth();
      months.add(month);
      IdentifiableView transactionType = element.getTransactionType();
      // Extended entries contribute their transaction currency value, others their display
      // currency value.
      long technicalValue = element instanceof ExtendedSplitUpEntry ? ((ExtendedSplitUpEntry)element).getTransactionCurrencyValue() : element.getDisplayCurrencyValue();
      // The value is stored negated, so an entry of 250 gives a Row value of -250.
      Row row = new Row(legalEntityPartner, month, valuationLevel, transactionType, -technicalValue);
      String blockName = element.getBlockName() == null ? "" : element.getBlockName();
      getOrCreateBlock(blockName).add(row);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Takes the currency from the selected display currency when it has a transaction currency,
   * otherwise from the financial area's default, and names the event after the entry's booking
   * text. The event is wrapped together with that currency so that addEntry can read the currency
   * back.
   */
  private IdentifiableView createBookingEventView(SplitUpEntry element,
          ClientSplitUpKeyDimensionHolder currentDimensionSelection) {
    long oid;
    if (currentDimensionSelection.getDisplayCurrency().hasTransactionCurrency()) {
      oid = currentDimensionSelection.getDisplayCurrency().getTransactionCurrencyOID();
    } else {
      oid = element.getFinancialArea().getDefaultTransactionCurrencyOID();
    }
    TransactionCurrencyTreeDataNode transactionCurrency =
            CurrencyClientUtil.findTransactionCurrency(oid);
    BusinessEventTreeDataNode businessEvent =
            new BusinessEventTreeDataNode(-190123456L,
                    (NameData) Name.safeValueOf(DisplayDataFormatContextManager
                            .toDisplayString(element.getBookingText())),
                    "DoItYourselfEnhancerClass",
                    TaskableComponentConfiguration.createNonTaskable(), false, URIPath.NIL);
    businessEvent.setState(BusinessEventState.createValidState());
    businessEvent.setRowFormatID(RowFormat.FORMAT_CONTENT_BLACK.getRowFormatID());
    businessEvent.setSymbol(Symbol.ABORT_16);
    return new BEIdentifableViewWrapper(businessEvent, false,
            transactionCurrency);
  }

  private boolean isMissing(@Nullable IdentifiableView view) {
    return view == null;
  }

  /**
   * Creates the list on first use of a block name; rows keep insertion order within each block.
   */
  @NotNull
  private List<Row> getOrCreateBlock(@NotNull String blockName) {
    List<Row> set = blocks.get(blockName);
    if (set == null) {
      set = new ArrayList<Row>();
      blocks.put(blockName, set);
    }
    return set;

  }

  private boolean registerFinancialArea(FinancialAreaTreeDataNode financialArea) {
    return registerDimObject(financialArea);
  }

  private boolean registerTimeLevel(TimeLevelTreeDataNode timeLevel) {
    return registerDimObject(timeLevel);
  }

  private boolean registerValuationLevel(IdentifiableView valuationLevel) {
    return registerDimObject((DimObject) valuationLevel);
  }

  private boolean registerTransactionCurrency(TransactionCurrencyTreeDataNode transactionCurrency) {
    return registerDimObject(transactionCurrency);
  }

  /**
   * Returns true when the dimension was still empty and the object is stored, or when the stored
   * object equals it; null or a different object gives false, so after area A is registered an
   * entry with area B fails here.
   */
  private boolean registerDimObject(DimObject dimObject) {
    if (dimObject == null) {
      return false;
    }
    DimObject obj = getObject(dimObject.getDimension());
    if (obj == null) {
      replace(dimObject);
      return true;
    }
    return Util.equals(obj, dimObject);
  }

  /**
   * One booking line: partner, month, booked valuation element, transaction type and negated
   * amount.
   */
  public static class Row {

    private final Month month;

    /**
     * Holds the valuation level resolved in addEntry, which may be a consolidatable element or a
     * default profit center.
     */
    private final IdentifiableView profitCenter;

    private final LegalEntityPartnerValueProviderTreeDataNode legalEntityPartner;

    private final IdentifiableView transactionType;

    private final long invertedTechnicalValue;

    Row(LegalEntityPartnerValueProviderTreeDataNode legalEntityPartner, Month month,
            IdentifiableView profitCenter, IdentifiableView transactionType,
            long invertedTechnicalValue) {
      this.legalEntityPartner = legalEntityPartner;
      this.month = month;
      this.profitCenter = profitCenter;
      this.transactionType = transactionType;
      this.invertedTechnicalValue = invertedTechnicalValue;

    }

    public long getInvertedTechnicalValue() {
      return invertedTechnicalValue;
    }

    public LegalEntityPartnerValueProviderTreeDataNode getLegalEntityPartner() {
      return legalEntityPartner;
    }

    public Month getMonth() {
      return month;
    }

    public IdentifiableView getProfitCenter() {
      return profitCenter;
    }

    public IdentifiableView getTransactionType() {
      return transactionType;
    }
  }
}
