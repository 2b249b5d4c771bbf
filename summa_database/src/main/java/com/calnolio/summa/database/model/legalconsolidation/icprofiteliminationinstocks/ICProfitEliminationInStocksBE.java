/*
 * Models a consolidation wizard booking that eliminates intercompany profit in stocks. It holds
 * two valuation levels, an optional profit center, a transaction currency, a list of periods kept
 * as persistent strings, a list of ConsolidationBERelation entries and eight booking account
 * details, with the deferred tax, GuV regroup and balance regroup details each switched on by a
 * flag. State comes in from an edit container through updateFromContainer, or from XML through the
 * import constructor and restoreFields, and goes out through generateDataContainer and
 * fillXMLElement. To book, one set of booker helpers is built and every relation books itself for
 * the last month of each period, plus follow-up bookings when the next month is usable, while
 * cancellation bookings use the month before the month passed in. The config reference is a
 * persistent listener subject and is cleared when that object is killed.
 */
package com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.permission.PermissionStore;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.BookingDataDetail;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.BusinessEventPermissionUtil;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.businessevent.ExtendedBookingDataDetail;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.TaskableBusinessEvent;
import com.calnolio.summa.database.model.businessevent.ValidateBusinessEventAccountPlacementHelper;
import com.calnolio.summa.database.model.businessevent.WantedPlacementType;
import com.calnolio.summa.database.model.businessevent.cancellation.CancellationBE;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationCancellationBE;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationDBStatisticsUtil;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationManager;
import com.calnolio.summa.database.model.legalconsolidation.SchukoStornoBookingData;
import com.calnolio.summa.database.model.legalconsolidation.SchukoWizardBookingHandler;
import com.calnolio.summa.database.model.legalconsolidation.TransactionTypeChangeHelper;
import com.calnolio.summa.database.model.legalconsolidation.entry.DefaultConsolidationValueEntry;
import com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.booker.RelationBalanceTargetBooker;
import com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.booker.RelationDeferredTaxesBooker;
import com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.booker.RelationProfitAdditionsMaterialCostsBooker;
import com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.booker.RelationRegroupGuVBooker;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ConsolidationBERelationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksBEDataContainer;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_util.ArrayUtil;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public final class ICProfitEliminationInStocksBE extends TaskableBusinessEvent
    implements LegalConsolidationCancellationBE, KillingVetoer, CancellationBE, PersistentListener,
    DefaultObjectGraphMember {

  /**
   * Holds the same version tag that fillXMLElement writes as a literal and restoreFromElement
   * requires on import.
   */
  private static String currentVersion = "version_2";

  /**
   * Optional configuration object; it is registered as a listener subject in register and set to
   * null by subjectKilled when it is killed, so every reader checks it for null first.
   */
  private ICProfitEliminationInStocksConfig config;

  /**
   * Base valuation level; fillKillingVetos adds it to the veto set, and assignBaseValuationLevel
   * fires vetoer-modified when it changes.
   */
  private ValuationLevel baseValuationLevel;

  /**
   * Valuation level the bookings go to; getBookingValuationLevel returns it and registerBookings
   * registers it with the handler.
   */
  private ValuationLevelDelta targetValuationLevel;

  /**
   * May be null; fillXMLElement then omits profitCenterOID, registerBookings skips registering it
   * and replaceProfitCenters takes a separate branch.
   */
  private ProfitCenter profitCenter;

  /**
   * Never set to null once assigned, because assignTransactionCurrency rejects null.
   */
  private TransactionCurrency transactionCurrency;

  /**
   * Periods stored as strings; getPeriods converts them with PeriodFactory on every call and
   * updateFromContainer writes them back with makePersistent. The last entry decides the
   * cancellation month.
   */
  private PersistentList<String> persistentPeriods;

  /**
   * Relations that book themselves; updateFromContainer merges incoming containers into this list
   * instead of replacing it.
   */
  private PersistentList<ConsolidationBERelation> relations;

  /**
   * Profit additions detail; unlike the other groups it has no flag and its booker is always
   * created.
   */
  private ExtendedBookingDataDetail profitAdditionsMaterialCosts;

  /**
   * When false, no deferred tax booker is built, yet the three deferred tax details below are
   * still serialized, registered and validated.
   */
  private boolean useDeferredTaxes;
  private ExtendedBookingDataDetail deferredTaxesBalanceOrDebit;
  private ExtendedBookingDataDetail deferredTaxesBalanceCredit;
  private ExtendedBookingDataDetail deferredTaxesDelta;

  /**
   * When false, no GuV regroup booker is built; the two details below are still kept and
   * registered.
   */
  private boolean useRegroupGuV;
  private ExtendedBookingDataDetail regroupGuVDebit;
  private ExtendedBookingDataDetail regroupGuVCredit;

  /**
   * When false, no balance regroup booker is built; the two target details below are still kept
   * and registered.
   */
  private boolean useRegroupBalance;
  private ExtendedBookingDataDetail regroupBalanceDebitTarget;
  private ExtendedBookingDataDetail regroupBalanceCreditTarget;

  /**
   * Passed unchanged to every bookRelation call. Newly created and newly imported events start
   * with false, but restoreFields sets true when the XML lacks the attribute.
   */
  private boolean useBookingLogicUntil80;

  /**
   * Registers the config as a listener subject only while one is set.
   */
  @Override
  public void register(ListenerRegistrationHelper helper) {
    if (config != null) {
      helper.register(config);
    }
  }

  /**
   * Drops the config reference once that object is killed, so later reads find null and skip it.
   */
  public void subjectKilled(PersistentListenerSubject subject) {
    if (subject == config) {
      config = null;
    }
  }

  /**
   * Restore constructor; it passes the element to the superclass and initialises no fields itself.
   */
  public ICProfitEliminationInStocksBE(LogConstructorElement element) { // restore
    super(element);
  }

  /**
   * Passes the element to the superclass and initialises no fields itself.
   */
  public ICProfitEliminationInStocksBE(InstanceConstructorElement element) {
    super(element);
  }

  /**
   * Starts with empty period and relation lists, blank booking details and the booking flag false.
   * The valuation levels and currency stay null until updateFromContainer runs, and
   * generateDataContainer and fillXMLElement dereference them, so they must be filled before
   * either is called. It then records a creation change event and tells the legal consolidation
   * manager that a posting was created now.
   */
  public ICProfitEliminationInStocksBE(@NotNull TimeLevel timeLevel, @NotNull AccountingArea financialArea) { // create
    super(timeLevel, financialArea);

    persistentPeriods = new PersistentArrayList<>();
    relations = new PersistentArrayList<>();


    profitAdditionsMaterialCosts = new ExtendedBookingDataDetail();
    deferredTaxesBalanceOrDebit = new ExtendedBookingDataDetail();
    deferredTaxesBalanceCredit = new ExtendedBookingDataDetail();
    deferredTaxesDelta = new ExtendedBookingDataDetail();

    regroupGuVDebit = new ExtendedBookingDataDetail();
    regroupGuVCredit = new ExtendedBookingDataDetail();

    regroupBalanceDebitTarget = new ExtendedBookingDataDetail();
    regroupBalanceCreditTarget = new ExtendedBookingDataDetail();

    useBookingLogicUntil80 = false;

    ChangeEventService.get().create(this, this, 1005);

    SummaRoot.current().getLegalConsolidationManager()
    .postingCreated(Instant.now());
  }

  /**
   * Creates the empty lists and blank details before restoreFromElement, because restoreFields
   * appends to persistentPeriods and relations and would fail on null lists. Afterwards the import
   * is reported to the statistics utility with this object's ID.
   */
  public ICProfitEliminationInStocksBE(LNElement element) { // import
    super(element);

    persistentPeriods = new PersistentArrayList<>();
    relations = new PersistentArrayList<>();


    profitAdditionsMaterialCosts = new ExtendedBookingDataDetail();
    deferredTaxesBalanceOrDebit = new ExtendedBookingDataDetail();
    deferredTaxesBalanceCredit = new ExtendedBookingDataDetail();
    deferredTaxesDelta = new ExtendedBookingDataDetail();

    regroupGuVDebit = new ExtendedBookingDataDetail();
    regroupGuVCredit = new ExtendedBookingDataDetail();

    regroupBalanceDebitTarget = new ExtendedBookingDataDetail();
    regroupBalanceCreditTarget = new ExtendedBookingDataDetail();

    useBookingLogicUntil80 = false;

    restoreFromElement(element);

    LegalConsolidationDBStatisticsUtil.postingImported(getObjectID());
  }

  /**
   * Builds the same booker helpers as registerBookings, leaving each optional booker null when its
   * flag is off, and lets every relation book the reversal with storno data tied to this object's
   * ID.
   */
  @Override
  public void addCancellationBookings(Month month, CancellationBE.Handler handler) {
    // The reversal is booked one month earlier than the month passed in; for April it books March.
    final Month previousMonth = month.createMonth(-1);

    final SchukoWizardBookingHandler wrappedWizardHandler = new SchukoWizardBookingHandler(this,
        handler);

    final SchukoStornoBookingData stornoBookingData = new SchukoStornoBookingData(getObjectID());

    final RelationProfitAdditionsMaterialCostsBooker profitAdditionsHelper =
        new RelationProfitAdditionsMaterialCostsBooker(this, profitAdditionsMaterialCosts,
            wrappedWizardHandler, getProfitCenterForBooking());

    final RelationDeferredTaxesBooker deferredTaxesBooker =
        useDeferredTaxes ? new RelationDeferredTaxesBooker(this, deferredTaxesBalanceOrDebit,
            deferredTaxesBalanceCredit, deferredTaxesDelta,
            wrappedWizardHandler, getProfitCenterForBooking())
            : null;

    final RelationRegroupGuVBooker regroupGuVBooker =
        useRegroupGuV ? new RelationRegroupGuVBooker(this, regroupGuVDebit, regroupGuVCredit,
            wrappedWizardHandler, getProfitCenterForBooking())
            : null;
    final RelationBalanceTargetBooker regroupBalanceBooker =
        useRegroupBalance
            ? new RelationBalanceTargetBooker(this, regroupBalanceDebitTarget,
                regroupBalanceCreditTarget, wrappedWizardHandler,
                getProfitCenterForBooking())
            : null;

    // Relations book in list order and all share the same wrapped handler and helpers.
    for (final ConsolidationBERelation relation : relations) {
      relation.bookRelation(wrappedWizardHandler, previousMonth, stornoBookingData, this,
          profitAdditionsHelper, deferredTaxesBooker, regroupBalanceBooker, regroupGuVBooker,useBookingLogicUntil80);
    }
  }

  /**
   * Copies the whole state into a new data container. Detail containers are written even for
   * disabled groups, the config only when present, and each relation container is built against
   * the current period list.
   */
  @Override
  public BusinessEventDataContainer generateDataContainer() {
    final ICProfitEliminationInStocksBEDataContainer result =
        new ICProfitEliminationInStocksBEDataContainer();
    super.fillDataContainer(result, getTimeLevel(), getFinancialArea());
    // Dereferences the valuation levels and currency without a null check, so these must have been
    // set before this runs.
    result.setBaseValuationLevel(baseValuationLevel.createIdentifiableView());
    result.setTargetValuationLevel(targetValuationLevel.createIdentifiableView());
    // The profit center may be null, so the OrNull helper is used here instead of a direct view.
    result.setProfitCenter(SarahServerUtil.createIdentifiableViewOrNull(profitCenter));
    result.setTransactionCurrency(transactionCurrency.createIdentifiableView());
    result.setPeriods(getPeriods());


    result.setProfitAdditionsMaterialCosts(profitAdditionsMaterialCosts.createContainer());
    result.setUseDeferredTaxes(useDeferredTaxes);

    result.setDeferredTaxesBalanceOrDebit(deferredTaxesBalanceOrDebit.createContainer());
    result.setDeferredTaxesBalanceCredit(deferredTaxesBalanceCredit.createContainer());
    result.setDeferredTaxesDelta(deferredTaxesDelta.createContainer());

    result.setUseRegroupGuV(useRegroupGuV);

    result.setRegroupGuVDebit(regroupGuVDebit.createContainer());
    result.setRegroupGuVCredit(regroupGuVCredit.createContainer());

    result.setUseRegroupBalance(useRegroupBalance);
    result.setRegroupBalanceDebit(regroupBalanceDebitTarget.createContainer());
    result.setRegroupBalanceCredit(regroupBalanceCreditTarget.createContainer());

    if (config != null) {
      result.setConfig(config.createLegalConsolidationConfigTreeDataNode());
    }

    for (final ConsolidationBERelation relation : relations) {
      result.addRelation(relation.createContainer(getPeriods()));
    }

    result.setUseBookingLogicUntil80(useBookingLogicUntil80);


    return result;
  }

  /**
   * Creates a blank event on the journal's time level and area and copies only the media document,
   * re-keyed to the new object's ID; all other fields stay unset.
   */
  @Override
  public BusinessEvent newInstance(Journal journal) {
    ICProfitEliminationInStocksBE result = new ICProfitEliminationInStocksBE(journal.getTimeLevel(),
        (AccountingArea) journal.getFinancialArea());

    result.setPersistentMediaDocument(
        PersistentMediaDocument.createCopy(getPersistentMediaDocument(), result.getObjectID()));

    return result;
  }

  /**
   * Produces a container for copying this event into another journal, or INVALID_MONTHRANGE when
   * the copy cannot work.
   */
  @Override
  public BusinessEventDataContainer createCopyFor(Journal target) {
    // Because && binds tighter than ||, this rejects three cases: planning to actual, actual to
    // planning, or a different financial area.
    if (this.getTimeLevel() instanceof PlanningTimeLevel
            && target.getTimeLevel() instanceof ActualTimeLevel
        || (this.getTimeLevel() instanceof ActualTimeLevel
            && target.getTimeLevel() instanceof PlanningTimeLevel)
        || !this.getFinancialArea().equals(target.getFinancialArea())) {
      return BusinessEventDataContainer.INVALID_MONTHRANGE;
    }

    // Only periods that overlap the target journal's usable month range survive; if none overlaps,
    // the copy is refused.
    final MonthRange journalRange = target.getTimeLevel().getUsableMonthRange();

    final Period[] validPeriods = intersectPeriods(journalRange);

    if (validPeriods.length == 0) {
      return BusinessEventDataContainer.INVALID_MONTHRANGE;
    }

    final ICProfitEliminationInStocksBEDataContainer data =
        (ICProfitEliminationInStocksBEDataContainer) generateDataContainer();

    // The full container is created first and then cut down to the surviving periods.
    data.fitToMonthRange(validPeriods);

    return data;
  }

  /**
   * Writes the state as attributes and child elements whose names must match those read back by
   * restoreFields. profitCenterOID and configOID are omitted when null, and the deferred tax and
   * balance regroup details are always written as separate debit and credit elements.
   */
  @Override
  protected void fillXMLElement(LNElement element) {

    element.setAttribute("version", "version_2");
    PersistentMediaDocument.fillXMLElement(element, getPersistentMediaDocument(),
        "DescriptionDocument");
    element.setAttribute("baseValuationLevelOID",
        XMLUtil.toString(baseValuationLevel.getObjectID()));
    element.setAttribute("targetValuationLevelOID",
        XMLUtil.toString(targetValuationLevel.getObjectID()));
    if (profitCenter != null) {
      element.setAttribute("profitCenterOID", XMLUtil.toString(profitCenter.getObjectID()));
    }
    element.setAttribute("transactionCurrencyOID",
        XMLUtil.toString(transactionCurrency.getObjectID()));

    LNElement persistentPeriodsElement = new LNElement("persistentPeriods");
    // Period strings are written in list order, which restoreFields keeps when appending them.
    for (final String period : persistentPeriods) {
      LNElement periodElement = new LNElement("persistentPeriod");
      periodElement.setAttribute("persistentString", XMLUtil.toString(period));
      persistentPeriodsElement.addChild(periodElement);
    }
    element.addChild(persistentPeriodsElement);

    element
        .addChild(profitAdditionsMaterialCosts.getXMLElement("profitAdditionsMaterialCosts"));
    element.setAttribute("useDeferredTaxes", XMLUtil.toString(useDeferredTaxes));
    element.addChild(deferredTaxesBalanceOrDebit.getXMLElement("deferredTaxesBalanceElementOrDebit"));
    element.addChild(deferredTaxesBalanceCredit.getXMLElement("deferredTaxesBalanceElementCredit"));
    element.addChild(deferredTaxesDelta.getXMLElement("deferredTaxesDeltaElement"));

    element.setAttribute("useRegroupGuV", XMLUtil.toString(useRegroupGuV));
    element.addChild(regroupGuVDebit.getXMLElement("regroupGuVDebit"));
    element.addChild(regroupGuVCredit.getXMLElement("regroupGuVCredit"));

    element.setAttribute("useRegroupBalance", XMLUtil.toString(useRegroupBalance));
    element.addChild(regroupBalanceDebitTarget.getXMLElement("regroupBalanceDebitTarget"));
    element.addChild(regroupBalanceCreditTarget.getXMLElement("regroupBalanceCreditTarget"));

    if (config != null) {
      element.setAttribute("configOID", XMLUtil.toString(config.getObjectID()));
    }

    // Each relation becomes a child element named Relation; restoreFields rebuilds them in
    // document order.
    for (final ConsolidationBERelation relation : relations) {
      element.addChild(relation.getXMLElement("Relation"));
    }

    element.setAttribute("useBookingLogicUntil80", XMLUtil.toString(useBookingLogicUntil80));
  }

  /**
   * Accepts only elements whose version attribute equals version_2; a missing or different version
   * throws IllegalStateException before any field is set.
   */
  private void restoreFromElement(final LNElement element) {

    boolean supportedVersion =
        XMLUtil.containsAttribute(element, "version")
            && "version_2".equals(XMLUtil.getString(element, "version"));

    if (!supportedVersion) {
      throw new IllegalStateException("Unsupported legacy version.");
    }

    restoreFields(element);
  }

  /**
   * Restores fields in a fixed order, starting with the media document so that it gets this
   * object's ID. The valuation level OIDs are required, and their lookup throws a runtime
   * exception when they cannot be resolved.
   */
  private void restoreFields(final LNElement element) {

    setPersistentMediaDocument(PersistentMediaDocument.fromXMLElement(element,
        "DescriptionDocument", "description", getObjectID()));

    assignBaseValuationLevel((ValuationLevel) XMLRestoreContext.getIdentifiableThrowRuntimeException(element,
        "baseValuationLevelOID"));
    assignTargetValuationLevel((ValuationLevelDelta) XMLRestoreContext.getIdentifiableThrowRuntimeException(element,
        "targetValuationLevelOID"));
    // Only a positive profitCenterOID restores a profit center; otherwise the field stays null.
    if (XMLUtil.getLong(element, "profitCenterOID") > 0) {
      assignProfitCenter((ProfitCenter) XMLRestoreContext.getIdentifiableThrowRuntimeException(element,
          "profitCenterOID"));
    }
    // When no currency attribute exists, the financial area's default transaction currency is
    // used, so the field is never left null.
    if (XMLUtil.containsAttribute(element, "transactionCurrencyOID")) {
      assignTransactionCurrency((TransactionCurrency) XMLRestoreContext.getIdentifiableThrowRuntimeException(element,
          "transactionCurrencyOID"));
    }
    else {
      assignTransactionCurrency(getFinancialArea().getCurrencySupport().getDefaultTransactionCurrency());
    }


    // The persistentPeriods child must exist; its period strings are appended in document order.
    for (LNElement periodElement : (List<LNElement>) (List) element.getChild("persistentPeriods")
        .getChildren("persistentPeriod")) {
      final String period = XMLUtil.getString(periodElement, "persistentString");
      persistentPeriods.add(period);
    }

    // Each Relation child is built with this object's ID as its owner and appended in order.
    for (final LNElement relationElement : (List<LNElement>) (List) element.getChildren("Relation")) {
       final ConsolidationBERelation constructed =
            new ConsolidationBERelation(relationElement, getObjectID());
       relations.add(constructed);
    }

    final String ProfitAdditionElementName = "profitAdditionsMaterialCosts";

    // The profit additions detail is read from its own child element, passing the element name,
    // the account label, the account attribute and a legacy switch to the manager's reader.
    profitAdditionsMaterialCosts =
        LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(element,
            ProfitAdditionElementName, "MaterialCostsForProfitAdditionsAccount",
            "accountOID",
            new BookingDataDetail.MasterSaldoSwitchLegacy(false,true));

    // The deferred tax flag must be present; an element without it is rejected with
    // IllegalStateException.
    if (XMLUtil.containsAttribute(element, "useDeferredTaxes")) {
      useDeferredTaxes = XMLUtil.getBoolean(element, "useDeferredTaxes",false);
    } else {
      throw new IllegalStateException("snh: legacy failed");
    }

    // older exports hold one combined element instead of separate debit and credit elements
    if (element.getChild("deferredTaxesBalanceElement") != null) {
      // The combined element is read twice, once for the debit detail and once for the credit
      // detail, and the two reads differ only in the first argument of the legacy switch.
      deferredTaxesBalanceOrDebit =
          LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(element,
              "deferredTaxesBalanceElement", "DeferredTaxesBalanceAccount", "accountOID",
              new BookingDataDetail.MasterSaldoSwitchLegacy(true,true));
      deferredTaxesBalanceCredit =
          LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(element,
              "deferredTaxesBalanceElement", "DeferredTaxesBalanceAccount", "accountOID",
              new BookingDataDetail.MasterSaldoSwitchLegacy(false,true));
    } else {
      // separate debit and credit elements
      deferredTaxesBalanceOrDebit =
          LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(element,
              "deferredTaxesBalanceElementOrDebit", "DeferredTaxesBalanceAccount",
              "accountOID",  BookingDataDetail.NO_LEGACY);

      // In the separate form each side is read from its own element without any legacy switch.
      deferredTaxesBalanceCredit =
          LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(element,
              "deferredTaxesBalanceElementCredit", "DeferredTaxesBalanceAccount", "accountOID",
              BookingDataDetail.NO_LEGACY);
    }

      // The delta detail is always read from the same element, whichever of the two forms was used
      // for the balance details.
      deferredTaxesDelta =
          LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(element,
              "deferredTaxesDeltaElement", "DeferredTaxesDeltaAccount", "accountOID",
              BookingDataDetail.USE_POSITIVE_FOR_MASTER_ACCOUNT);



    // The GuV regroup flag must be present as well, or IllegalStateException is thrown.
    if (XMLUtil.containsAttribute(element, "useRegroupGuV")) {
      useRegroupGuV = XMLUtil.getBoolean(element, "useRegroupGuV",false);
    } else {
      throw new IllegalStateException("snh: legacy failed");
    }
    // Both GuV regroup details are read with USE_POSITIVE_FOR_MASTER_ACCOUNT, the same setting
    // used for the deferred tax delta.
    regroupGuVDebit = LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(element,
          "regroupGuVDebit", "StockChangeDeltaAccount", "accountOID",
      BookingDataDetail.USE_POSITIVE_FOR_MASTER_ACCOUNT);
    regroupGuVCredit =
        LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(element,
            "regroupGuVCredit", "MaterialCostsForProductionCostsAccount", "accountOID",
             BookingDataDetail.USE_POSITIVE_FOR_MASTER_ACCOUNT);

    // Unlike the other two flags, this one is optional; when it is missing the field keeps its
    // default false.
    if (XMLUtil.containsAttribute(element, "useRegroupBalance")) {
      useRegroupBalance = XMLUtil.getBoolean(element, "useRegroupBalance",false);
    }


    // same combined legacy element as for the deferred taxes:
    if (element.getChild("regroupBalanceTarget") != null) {
      // The combined balance regroup element is split into debit and credit with the same pair of
      // legacy switches used for the deferred tax balance.
      regroupBalanceDebitTarget =
          LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(element,
              "regroupBalanceTarget",  "RegroupDeltaTargetAccount", "accountOID",
              new BookingDataDetail.MasterSaldoSwitchLegacy(true,true));
      regroupBalanceCreditTarget =
          LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(element,
              "regroupBalanceTarget", "RegroupDeltaTargetAccount", "accountOID",
              new BookingDataDetail.MasterSaldoSwitchLegacy(false,true));
    } else {
      // separate debit and credit elements
      regroupBalanceDebitTarget =
          LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(element,
              "regroupBalanceDebitTarget", "RegroupDeltaTargetAccount", "accountOID",
              BookingDataDetail.NO_LEGACY);

      regroupBalanceCreditTarget =
          LegalConsolidationManager.createAccountLegalEntityPartnerFromXMLExtended(element,
              "regroupBalanceCreditTarget", "RegroupDeltaTargetAccount", "accountOID",
              BookingDataDetail.NO_LEGACY);
    }

    // A config is restored only when configOID is present, and assignConfig then fires
    // listener-modified.
    if (XMLUtil.containsAttribute(element, "configOID")) {
      assignConfig((ICProfitEliminationInStocksConfig) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "configOID"));
    }

    // Defaults to true when the attribute is missing, whereas newly created events start with
    // false.
    useBookingLogicUntil80 = XMLUtil.getBoolean(element, "useBookingLogicUntil80",true);
  }

  @Override
  public TransactionCurrency getTransactionCurrency() {
    return transactionCurrency;
  }

  /**
   * Checks, in order, the profit center, the base valuation level and the target valuation level,
   * and returns false at the first one not granted before asking the superclass.
   */
  @Override
  public boolean hasUserReadPermission(PermissionStore userPermissions) {
    if (!BusinessEventPermissionUtil.grantsProfitCenter(this, profitCenter, userPermissions,
        false)) {
      return false;
    }

    if (!BusinessEventPermissionUtil.grantsValuationLevel(baseValuationLevel, userPermissions,
        false)) {
      return false;
    }


    if (!BusinessEventPermissionUtil.grantsValuationLevel(targetValuationLevel, userPermissions,
        false)) {
      return false;
    }

    return super.hasUserReadPermission(userPermissions);
  }

  /**
   * Always reports this event as closable.
   */
  @Override
  protected boolean isClosable() {
    return true;
  }

  /**
   * Adds no reasons, so this class itself never objects to its own removal.
   */
  @Override
  protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
  }

  /**
   * After the superclass kill, each relation deletes its media document; the relations list itself
   * is left as it is.
   */
  @Override
  protected void doKill(Set<OptionalStructureChangeHint> hints) {
    super.doKill(hints);
    for (final ConsolidationBERelation relation : relations) {
      relation.deleteMediaDocument();
    }
  }

  /**
   * Periods are cut to the intersection argument. Returns null when no period remains. Returns a
   * fitted clone when the periods changed. Returns an unfitted clone when the periods are unchanged
   * and the intersection ends with the last period. Otherwise returns NO_CHANGES.
   */
  @Override
  protected BusinessEventDataContainer fitToTimeLevelMonthRange(MonthRange intersection) {

    // With stored periods ending in March and June: if intersecting changes any period, a fitted
    // clone is returned; if none changes and the range ends in June, the unfitted clone is
    // returned; if none changes and the range ends in December, NO_CHANGES is returned.
    Period[] oldPeriods = getPeriods();
    Period[] periods = intersectPeriods(intersection);

    final ICProfitEliminationInStocksBEDataContainer clone =
        (ICProfitEliminationInStocksBEDataContainer) generateDataContainer();

    // Returns null when no stored period overlaps the range, for example when all periods end
    // before it starts.
    if (periods.length == 0) {

      clone.clearAllValues();
      return null;
    }

    // Reaching this point means periods is not empty, which can only happen if oldPeriods is not
    // empty, so the last-element access below is in bounds.
    if (!Util.equals(periods, oldPeriods)) {
      clone.fitToMonthRange(periods);

      return clone;
    } else if (intersection.getLastMonth()
        .equals(oldPeriods[oldPeriods.length - 1].getLastMonth())) {
      return clone;
    } else {
      return BusinessEventDataContainer.NO_CHANGES;
    }

  }

  /**
   * Applies the container only when it has the matching type; bookings are registered from the
   * current state in every case.
   */
  @Override
  protected void updateBookingHandler(BusinessEventDataContainer container,
      EntryUpdateHandler handler) {

    if (container instanceof ICProfitEliminationInStocksBEDataContainer) {
      updateFromContainer((ICProfitEliminationInStocksBEDataContainer) container);
    }

    registerBookings(handler);
  }

  /**
   * Builds a fresh Period array on every call, in stored order; an empty list gives an empty
   * array.
   */
  Period[] getPeriods() {
    final Period[] result = new Period[persistentPeriods.size()];

    for (int i = 0; i < persistentPeriods.size(); i++) {

      result[i] = PeriodFactory.createPeriod(persistentPeriods.get(i));
    }
    return result;
  }

  /**
   * Keeps the overlap of each stored period with the range in stored order and drops periods for
   * which getInterSection returns null. The result grows by one element per kept period.
   */
  private Period[] intersectPeriods(MonthRange monthRange) {
    Period[] result = new Period[0];
    final Period[] oldPeriods = getPeriods();
    for (Period oldPeriod : oldPeriods) {
      Period period = oldPeriod.getInterSection(monthRange);
      if (period != null) {
        result = ArrayUtil.addToArray(result, period, new Period[0]);
      }
    }

    return result;
  }

  /**
   * Assigns the profit center without any change notification; null is allowed.
   */
  private void assignProfitCenter(ProfitCenter profitCenter) {
    this.profitCenter = profitCenter;
  }

  /**
   * Fires vetoer-modified only on a real change, since the base valuation level is the subject
   * this event puts into its killing veto set.
   */
  private void assignBaseValuationLevel(ValuationLevel baseValuationLevel) {
    if (!Util.equals(baseValuationLevel, this.baseValuationLevel)) {
      this.baseValuationLevel = baseValuationLevel;
      fireVetoerModified();
    }
  }

  /**
   * Assigns the target without a check or notification; it is not part of the veto set.
   */
  private void assignTargetValuationLevel(ValuationLevelDelta targetValuationLevel) {
    this.targetValuationLevel = targetValuationLevel;
  }

  /**
   * Rejects null with IllegalArgumentException, and leaves the field untouched when the same
   * currency is given again.
   */
  private void assignTransactionCurrency(TransactionCurrency transactionCurrency) {
    if (transactionCurrency == null) {
      throw new IllegalArgumentException("snh: No TransactionCurrency set!");
    }
    if (transactionCurrency.equals(this.transactionCurrency)) {
      return;
    }
    this.transactionCurrency = transactionCurrency;
  }

  /**
   * Copies all editable state from the container and then fires model-edit and vetoer events. The
   * cancellation month is read before and after the periods are replaced so that an earlier shift
   * can be reported at the end. Relations are merged: matching ones are updated, unmatched
   * containers become new relations, and relations left without a container are removed.
   */
  private void updateFromContainer(final ICProfitEliminationInStocksBEDataContainer container) {

    useBookingLogicUntil80 = container.useBookingLogicUntil80();

    // Both valuation levels must resolve by OID; an unknown OID ends the update with a runtime
    // exception before any period or relation changes are made.
    assignBaseValuationLevel((ValuationLevel) IdentifiableManager.current()
        .getIdentifiableThrowRuntimeException(container.getBaseValuationLevel().getObjectID()));
    assignTargetValuationLevel((ValuationLevelDelta) IdentifiableManager.current()
        .getIdentifiableThrowRuntimeException(container.getTargetValuationLevel().getObjectID()));
    assignProfitCenter(
        (ProfitCenter) SarahServerUtil.getIdentifiableOrNull(container.getProfitCenter()));

    // A container without a currency leads to an IllegalArgumentException from
    // assignTransactionCurrency.
    assignTransactionCurrency(
        (TransactionCurrency) SarahServerUtil.getIdentifiableOrNull(container.getTransactionCurrency()));

    final Month oldCancellationMonth = getCancellationMonth();

    // The periods are replaced wholesale, keeping the order given by the container.
    persistentPeriods.clear();
    for (Period period : container.getPeriods()) {
      persistentPeriods.add(period.makePersistent());
    }

    final Month newCancellationMonth = getCancellationMonth();

    // The config may become null here; assignConfig fires listener-modified whether or not it
    // changed.
    assignConfig((ICProfitEliminationInStocksConfig) SarahServerUtil
        .getIdentifiableOrNull(container.getConfig()));

    useDeferredTaxes = container.isUseDeferredTaxes();
    deferredTaxesBalanceOrDebit.updateByContainer(container.getDeferredTaxesBalanceOrDebit());
    deferredTaxesBalanceCredit.updateByContainer(container.getDeferredTaxesBalanceCredit());
    deferredTaxesDelta.updateByContainer(container.getDeferredTaxesDelta());
    profitAdditionsMaterialCosts.updateByContainer(container.getProfitAdditionsMaterialCosts());

    useRegroupGuV = container.isUseRegroupGuV();
    regroupGuVDebit.updateByContainer(container.getRegroupGuVDebit());
    regroupGuVCredit.updateByContainer(container.getRegroupGuVCredit());

    useRegroupBalance = container.isUseRegroupBalance();
    regroupBalanceDebitTarget.updateByContainer(container.getRegroupBalanceDebit());
    regroupBalanceCreditTarget.updateByContainer(container.getRegroupBalanceCredit());

    // Every existing relation starts as a removal candidate, and each one matched by a container
    // is taken off this list.
    final List<ConsolidationBERelation> relationsToRemove = new ArrayList<>(this.relations);
    for (final Iterator<ConsolidationBERelationContainer> iterator =
        container.getRelationsIterator(); iterator.hasNext();) {
      final ConsolidationBERelationContainer relationContainer = iterator.next();

      final ConsolidationBERelation matchingRelation = findMatchingRelation(relationContainer);
      if (matchingRelation == null) {
        final ConsolidationBERelation newRelation =
            new ConsolidationBERelation(relationContainer, getObjectID());
        relations.add(newRelation);
      } else {
        // If two containers match the same relation, it is updated twice and no new relation is
        // created for the second container.
        relationsToRemove.remove(matchingRelation);
        matchingRelation.updateFromContainer(relationContainer, getObjectID());
      }
    }

    // The media document is deleted before the relation is removed from the persistent list.
    for (final ConsolidationBERelation relationToReomve : relationsToRemove) {
      relationToReomve.deleteMediaDocument();
      relations.remove(relationToReomve);
    }


    scheduleModelEditEvent();
    fireVetoerModified();

    // Example: periods that used to end in June give July; new periods ending in April give May.
    // May is before July, so on an actual time level April is reported as changed. Nothing is
    // reported when either list was empty or on a planning level.
    if (newCancellationMonth != null && oldCancellationMonth != null
        && newCancellationMonth.before(oldCancellationMonth)
        && getTimeLevel() instanceof ActualTimeLevel) {
      // the cancellation month moved earlier: report the month before it as changed
      SummaRoot.current().getTimeLevelModel().actualTimeLevelValuesChanged(
          newCancellationMonth.createMonth(-1), getFinancialArea());
    }
  }

  /**
   * Returns the first relation, in list order, that matches the container, or null when none
   * matches.
   */
  private ConsolidationBERelation findMatchingRelation(
      final ConsolidationBERelationContainer container) {
    for (final ConsolidationBERelation relation : relations) {
      if (relation.matchesContainer(container)) {
        return relation;
      }
    }
    return null;
  }

  /**
   * Fires listener-modified on every call, even when the config is unchanged or null.
   */
  private void assignConfig(final ICProfitEliminationInStocksConfig config) {
    this.config = config;
    fireListenerModified();
  }

  /**
   * Builds the booker helpers once and shares them across all periods and relations. For each
   * period, every relation books at the period's last month without storno data, and again with
   * follow-up storno data when the next month lies in the usable range. Afterwards the details,
   * the profit center when set, the currency and the target valuation level are registered with
   * the handler.
   */
  private void registerBookings(final EntryUpdateHandler handler) {

    final Period[] periods = getPeriods();

    final SchukoWizardBookingHandler wrappedWizardHandler = new SchukoWizardBookingHandler(this,
        handler);

    final ProfitCenter profitCenter = getProfitCenterForBooking();

    final RelationProfitAdditionsMaterialCostsBooker profitAdditionsHelper =
        new RelationProfitAdditionsMaterialCostsBooker(this, profitAdditionsMaterialCosts,
            wrappedWizardHandler, profitCenter);

    // An optional booker stays null when its flag is off; bookRelation receives that null in its
    // place.
    final RelationDeferredTaxesBooker deferredTaxesBooker =
        useDeferredTaxes ? new RelationDeferredTaxesBooker(this, deferredTaxesBalanceOrDebit,
            deferredTaxesBalanceCredit, deferredTaxesDelta,
            wrappedWizardHandler, profitCenter)
            : null;

    final RelationRegroupGuVBooker regroupGuVBooker =
        useRegroupGuV ? new RelationRegroupGuVBooker(this, regroupGuVDebit, regroupGuVCredit,
            wrappedWizardHandler, profitCenter)
            : null;
    final RelationBalanceTargetBooker regroupBalanceBooker =
        useRegroupBalance
            ? new RelationBalanceTargetBooker(this, regroupBalanceDebitTarget,
                regroupBalanceCreditTarget, wrappedWizardHandler,
                profitCenter)
            : null;

    for (final Period period : periods) {

      // Bookings for a period are placed on its last month.
      final Month finalMonth = period.getLastMonth();

      for (final ConsolidationBERelation relation : relations) {

        relation.bookRelation(wrappedWizardHandler, finalMonth, null, this,
            profitAdditionsHelper, deferredTaxesBooker, regroupBalanceBooker, regroupGuVBooker,useBookingLogicUntil80);
      }

      // Example: a period ending in March gets follow-up bookings only if the first day of April
      // lies in the time level's usable month range; if the range ends in March, they are skipped.
      if (getTimeLevel().getUsableMonthRange().contains(finalMonth.createMonth(1).getFirstDay())) {
        // followup-month bookings

        final SchukoStornoBookingData followupMonthBookingData =
            new SchukoStornoBookingData(this.getObjectID());

        for (final ConsolidationBERelation relation : relations) {

          relation.bookRelation(wrappedWizardHandler, finalMonth, followupMonthBookingData, this,
              profitAdditionsHelper, deferredTaxesBooker, regroupBalanceBooker, regroupGuVBooker,useBookingLogicUntil80);
        }
      }
    }

    // All eight details are registered whether or not their groups are enabled.
    profitAdditionsMaterialCosts.register(this, handler);

    deferredTaxesBalanceOrDebit.register(this, handler);
    deferredTaxesBalanceCredit.register(this, handler);
    deferredTaxesDelta.register(this, handler);

    regroupGuVDebit.register(this, handler);
    regroupGuVCredit.register(this, handler);

    regroupBalanceDebitTarget.register(this, handler);
    regroupBalanceCreditTarget.register(this, handler);

    if (profitCenter != null) {
      handler.registerProfitCenter(this, profitCenter);
    }

    handler.registerTransactionCurrency(this, transactionCurrency);
    handler.registerValuationLevel(this, targetValuationLevel);
  }

  /**
   * Adds the base valuation level and each relation's veto subjects; the target valuation level
   * and the config are not added.
   */
  @Override
  public void fillKillingVetos(KillingVetoableSet set) {
    set.add(baseValuationLevel);

    for (final ConsolidationBERelation relation : relations) {
      relation.fillKillingVeteorSubjects(set);
    }
  }


  @Override
  @NotNull
  public Symbol getSymbol() {
    // Shown with the wizard business event symbol.
    return Symbol.BUSINESSEVENT_WIZARD;
  }


  @Override
  @NotNull
  public UIText getBusinessEventType() {
    // The type label is a fixed German text.
    return UIText.DE("Assistent");
  }

  @Override
  public String[] getDPSectionJavaClassNamesForTaskView() {
    // Names the client section class for the task view as a plain string, so the compiler does not
    // check it.
    return new String[] {
        "com.calnolio.summa.client.sections.journal.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksBEDPSection"};
  }

  /**
   * Slot indices 0 to 18 follow the declaration order of the instance fields, from config to
   * useBookingLogicUntil80, and slot 19 is reserved.
   */
  private static int configSlot = 0;

  private static int baseValuationLevelSlot = 1;

  private static int targetValuationLevelSlot = 2;

  private static int profitCenterSlot = 3;

  private static int transactionCurrencySlot = 4;

  private static int persistentPeriodsSlot = 5;

  private static int relationsSlot = 6;

  private static int profitAdditionsMaterialCostsSlot = 7;

  private static int useDeferredTaxesSlot = 8;

  private static int deferredTaxesBalanceOrDebitSlot = 9;

  private static int deferredTaxesBalanceCreditSlot = 10;

  private static int deferredTaxesDeltaSlot = 11;

  private static int useRegroupGuVSlot = 12;

  private static int regroupGuVDebitSlot = 13;

  private static int regroupGuVCreditSlot = 14;

  private static int useRegroupBalanceSlot = 15;

  private static int regroupBalanceDebitTargetSlot = 16;

  private static int regroupBalanceCreditTargetSlot = 17;

  private static int useBookingLogicUntil80Slot = 18;

  private static int reservedSlot = 19;


  /**
   * Returns the stored profit center, which may be null; the bookers receive it as it is.
   */
  @Override
  public ProfitCenter getProfitCenterForBooking() {
    return profitCenter;
  }

  @Override
  public Month getCancellationMonth() {
    // updateFromContainer calls this before and after replacing the periods to detect an earlier
    // cancellation month.
    final Period[] periods = getPeriods();
    // Returns the month after the last stored period, or null when there are no periods. For
    // example, if the last entry ends in March, the result is April. The month after the last
    // month of that period is used, whatever kind of Period it is.
    return (periods.length != 0) ? periods[periods.length - 1].getLastMonth().createMonth(1) : null;
  }

  /**
   * Returns true if any profit center in the set is the default profit center of its own financial
   * area; an empty set gives false.
   */
  private boolean containsDefaultProfitCenter(Set<ProfitCenter> profitCenters) {
    for (ProfitCenter profitCenter : profitCenters) {
      if (profitCenter.getFinancialArea().getDefaultProfitCenter().equals(profitCenter)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public ValuationLevelDelta getBookingValuationLevel() {
    return targetValuationLevel;
  }

  /**
   * Returns null for any change of decimal digits, without looking at the arguments.
   */
  @Override
  public BusinessEventDataContainer decimalDigitsChanged(Set[] affectedSets, int[] oldDecimalDigits,
      int[] newDecimalDigits) {
    return null;
  }

  /**
   * Revalidates the transaction type of the two balance regroup details and the two deferred tax
   * balance details only, and returns DEFAULT in every case.
   */
  @Override
  public BusinessEventDataContainer transactionCategoryChange(Set<Account>[] affectedAccounts,
      final TransactionCategory[] changedTypes, final TransactionCategory wantedType) {

    TransactionTypeChangeHelper helper =
        new TransactionTypeChangeHelper(affectedAccounts, wantedType);

    regroupBalanceDebitTarget.setTransactionType(helper.validateTransactionType(regroupBalanceDebitTarget.getBookableAccount(), regroupBalanceDebitTarget.getTransactionType()));
    regroupBalanceCreditTarget.setTransactionType(helper.validateTransactionType(regroupBalanceCreditTarget.getBookableAccount(), regroupBalanceCreditTarget.getTransactionType()));

    deferredTaxesBalanceOrDebit.setTransactionType(helper.validateTransactionType(deferredTaxesBalanceOrDebit.getBookableAccount(), deferredTaxesBalanceOrDebit.getTransactionType()));
    deferredTaxesBalanceCredit.setTransactionType(helper.validateTransactionType(deferredTaxesBalanceCredit.getBookableAccount(), deferredTaxesBalanceCredit.getTransactionType()));

    return BusinessEventDataContainer.DEFAULT;
  }

  /**
   * Profit additions account entries of the relations and the four balance details accept general
   * and sub ledger placement, while the profit additions material cost detail, the deferred tax
   * delta and both GuV details must be sub ledger only.
   */
  @Override
  public void validateAccountPlacementChanged(ValidateBusinessEventAccountPlacementHelper helper) {
    for (ConsolidationBERelation relation : relations) {
      Iterator<DefaultConsolidationValueEntry> it =
          relation.getProfitAdditionsAccountEntriesIterator();
      while (it.hasNext()) {
        DefaultConsolidationValueEntry entry = it.next();
        helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER,
            entry.getAccount());
      }
    }

    helper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER,
        profitAdditionsMaterialCosts);

    helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER,
        deferredTaxesBalanceOrDebit);
    helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER,
        deferredTaxesBalanceCredit);
    helper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER, deferredTaxesDelta);


    helper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER, regroupGuVDebit);
    helper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER, regroupGuVCredit);

    helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER, regroupBalanceDebitTarget);
    helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER, regroupBalanceCreditTarget);

  }

  /**
   * Each call on the right of the ternary runs before the flag is merged, so every relation and
   * detail gets its accounts replaced even after an earlier change. DEFAULT is returned if any
   * reported a change, otherwise NO_CHANGES.
   */
  @Override
  public BusinessEventDataContainer replaceAccounts(Set<Account> orgAccounts, Account newAccount) {
    boolean changed = false;

    for (ConsolidationBERelation relation : relations) {
      changed = relation.replaceAccount(orgAccounts, newAccount) ? true : changed;
    }

    changed = deferredTaxesBalanceOrDebit.replaceAccounts(orgAccounts, newAccount) ? true : changed;
    changed = deferredTaxesBalanceCredit.replaceAccounts(orgAccounts, newAccount) ? true : changed;
    changed = deferredTaxesDelta.replaceAccounts(orgAccounts, newAccount) ? true : changed;
    changed = profitAdditionsMaterialCosts.replaceAccounts(orgAccounts, newAccount) ? true : changed;
    
    changed = regroupGuVDebit.replaceAccounts(orgAccounts, newAccount) ? true : changed;
    changed = regroupGuVCredit.replaceAccounts(orgAccounts, newAccount) ? true : changed;

    changed = regroupBalanceDebitTarget.replaceAccounts(orgAccounts, newAccount) ? true : changed;
    changed = regroupBalanceCreditTarget.replaceAccounts(orgAccounts, newAccount) ? true : changed;

    return changed ? BusinessEventDataContainer.DEFAULT : BusinessEventDataContainer.NO_CHANGES;
  }

  /**
   * Requires the target valuation level to be in the obsolete set and throws a RuntimeException
   * naming it otherwise; when it is, the target is replaced and DEFAULT is returned.
   */
  @Override
  public BusinessEventDataContainer replaceValuationLevelDelta(
      Set obsoleteObjects, ValuationLevelDelta newValuationLevelDelta) {

    if (!obsoleteObjects.contains(targetValuationLevel)) {
      throw new RuntimeException("my target is: " + targetValuationLevel);
    }

    if (obsoleteObjects.contains(targetValuationLevel)) {
      assignTargetValuationLevel(newValuationLevelDelta);
    }

    return BusinessEventDataContainer.DEFAULT;
  }

  /**
   * Three outcomes: a set profit center found in the set is replaced and null is returned; with no
   * profit center, DEFAULT is returned if the set contains a financial area's default profit
   * center; otherwise NO_CHANGES.
   */
  @Override
  public BusinessEventDataContainer replaceProfitCenters(Set<ProfitCenter> obsoleteObjects,
      ProfitCenter newObject) {
    if (profitCenter != null && obsoleteObjects.contains(profitCenter)) {
      assignProfitCenter(newObject);
      return null;
    }
    if (profitCenter == null
        && containsDefaultProfitCenter(obsoleteObjects)) {
      return BusinessEventDataContainer.DEFAULT;
    }
    return BusinessEventDataContainer.NO_CHANGES;
  }

  @Override
  public BusinessEvent.PermittedTimeLevelType getPermittedTimeLevelType() {
    // The event may sit on both actual and planning time levels, though createCopyFor refuses
    // copies between the two kinds.
    return BusinessEvent.PermittedTimeLevelType.ACTUAL_AND_PLANNING;
  }

}
