/*
 * Keeps a planning business event that works out interest on a credit line from a list of
 * calculation-base value holders and books the results into a journal. A data container from the
 * client is validated and copied in through updateBookingHandler and applyContainer; addEntries
 * then runs CreditLineInterestBECalculator over a PersistentCreditLineInterestBEDataProvider and
 * passes one entry per booking value to the EntryUpdateHandler. The cleaned base end value for
 * each month is saved in lastBookingBaseEndValues when entries are built. checkState and
 * createDataContainer recompute those values and compare them with the saved ones to find expired
 * months. Most fields are read and written through readField/writeField under the current
 * Transaction, and fillXMLElement/readFromXML save and restore the state, with fallbacks for older
 * XML layouts.
 */
package com.calnolio.summa.database.model.businessevent.creditlineinterestcalc;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.permission.PermissionStore;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.BaseValuationLevelHolder;
import com.calnolio.summa.database.model.businessevent.BookingDataDetail;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.BusinessEventPermissionUtil;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.PlanningWizard;
import com.calnolio.summa.database.model.businessevent.SingleTransactionCurrencyCapable;
import com.calnolio.summa.database.model.businessevent.TaskableBusinessEvent;
import com.calnolio.summa.database.model.businessevent.TransactionTypeDependentBusinessEvent;
import com.calnolio.summa.database.model.businessevent.ValidateBusinessEventAccountPlacementHelper;
import com.calnolio.summa.database.model.businessevent.WantedPlacementType;
import com.calnolio.summa.database.model.businessevent.listener.ValueDependentBE;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.BusinessEventState;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.CreditLineInterestCalcBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.CreditLineInterestOptions;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.calculation.CreditLineInterestBECalculationResult;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.calculation.CreditLineInterestBECalculator;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.calculation.CreditLineInterestBEDataProvider;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.subcontainer.InterestRateConfigurationContainer;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.subcontainer.InterestRateContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.time.point.Date;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Business event for interest on a credit line. Besides computing entries, it listens to the
 * accounts in its calculation base so it can react to saldo switch changes. As a KillingVetoer it
 * names the valuation level, the calculation base and the booking-detail subjects that must not be
 * killed while it exists. All persistent state sits in sixteen fields mapped after the ten fields
 * of the superclass.
 */
public final class CreditLineInterestCalcBE extends TaskableBusinessEvent implements ValueDependentBE, KillingVetoer, PersistentPropertyChangeListener, TransactionTypeDependentBusinessEvent, SingleTransactionCurrencyCapable, BaseValuationLevelHolder, PlanningWizard, DefaultObjectGraphMember {
   /**
    * Client section class names for the task view. getDPSectionJavaClassNamesForTaskView returns
    * this array itself, not a copy.
    */
   private static String[] dpSectionClassNames = new String[]{"com.calnolio.summa.client.sections.journal.creditlineinterest.CreditLineInterestBEDPSection"};
   /**
    * Ordered value holders the calculation works on. Each BookableAccount in it is also registered
    * with the SummaRoot account calculation base manager. updateAccountCalculationBases,
    * readFromXML and doKill keep that registration in step with this list.
    */
   private PersistentList<ValueHolder> calculationBase;
   /**
    * Cleaned base end value per month, keyed by Month.toPersistent(), as it stood when entries
    * were last built. addEntries refills it, and checkState and createDataContainer compare fresh
    * values against it to detect expired months.
    */
   private PersistentMap<Integer, Long> lastBookingBaseEndValues;
   /**
    * Target valuation level delta. addEntries books into it and registerHandler registers it with
    * the EntryUpdateHandler.
    */
   private ValuationLevelDelta valuationLevelDelta;
   /**
    * Base valuation level. It is also a killing veto subject, which is why its setter fires
    * vetoer-modified.
    */
   private ValuationLevel baseValuationLevel;
   /**
    * Optional profit center. It may be null, and it is then left out of handler registration and
    * of the XML.
    */
   private ProfitCenter profitCenter;
   /**
    * Currency stamped on every entry. setTransactionCurrency rejects null.
    */
   private TransactionCurrency transactionCurrency;
   /**
    * Interest rate periods. They are rebuilt from the container on update and trimmed by
    * createInterestRateConfigurationContainer when copying to another month range.
    */
   private InterestRateConfiguration interestRateConfiguration;
   /**
    * Options copied from the container. When restoring from XML without them, the defaults are
    * MONTH_BEGIN, MONTHLY and MONTHLY.
    */
   private CreditLineInterestOptions.SaldoType saldoType;
   private CreditLineInterestOptions.BankBookingPeriodicity bankBookingPeriodicity;
   private CreditLineInterestOptions.DeltaBookingPeriodicity deltaBookingPeriodicity;
   /**
    * Five booking details: bank and GuV accounts for positive and negative saldo, plus the accrual
    * bank. Every constructor except the log and instance ones creates an empty detail for each.
    */
   private BookingDataDetail interestRatePositiveBank;
   private BookingDataDetail interestRatePositiveGuV;
   private BookingDataDetail interestRateNegativeBank;
   private BookingDataDetail interestRateNegativeGuV;
   private BookingDataDetail accrualBank;
   /**
    * Whether graduated interest is calculated. readFromXML defaults it to false when the attribute
    * is absent.
    */
   private boolean calculateGraduatedInterests;

   /**
    * Creates a new, empty event on a time level and financial area. Valuation levels, currency,
    * options and rate configuration stay unset here; they come from the first applied container.
    * Methods that dereference them, such as createDataContainer and fillXMLElement, need that
    * container applied first.
    */
   public CreditLineInterestCalcBE(@NotNull TimeLevel timeLevel, @NotNull FinancialArea financialArea) {
      super(timeLevel, financialArea);
      Transaction transaction = Transaction.current();
      // The two collections are assigned to the Java fields directly and used directly elsewhere,
      // unlike the other fields, which go through writeField.
      this.calculationBase = new PersistentArrayList();
      this.lastBookingBaseEndValues = new PersistentHashMap();
      // Empty booking details are created up front, so replaceAccounts, register and
      // applyContainer always find a detail to work on.
      this.writeField(new BookingDataDetail(), interestRatePositiveBankFieldIndex, transaction);
      this.writeField(new BookingDataDetail(), interestRatePositiveGuVFieldIndex, transaction);
      this.writeField(new BookingDataDetail(), interestRateNegativeBankFieldIndex, transaction);
      this.writeField(new BookingDataDetail(), interestRateNegativeGuVFieldIndex, transaction);
      this.writeField(new BookingDataDetail(), accrualBankFieldIndex, transaction);
      // Records a change event for the newly created object. The XML constructor does not do this.
      ChangeEventService.get().create(this, this, 1005, new ChangeEventParameter[0]);
   }

   /**
    * Restores an event from XML. The collections and empty details are set up first, then
    * readFromXML overwrites every detail and option with stored or legacy values.
    */
   public CreditLineInterestCalcBE(LNElement element) {
      super(element);
      Transaction transaction = Transaction.current();
      this.calculationBase = new PersistentArrayList();
      this.lastBookingBaseEndValues = new PersistentHashMap();
      this.writeField(new BookingDataDetail(), interestRatePositiveBankFieldIndex, transaction);
      this.writeField(new BookingDataDetail(), interestRatePositiveGuVFieldIndex, transaction);
      this.writeField(new BookingDataDetail(), interestRateNegativeBankFieldIndex, transaction);
      this.writeField(new BookingDataDetail(), interestRateNegativeGuVFieldIndex, transaction);
      this.writeField(new BookingDataDetail(), accrualBankFieldIndex, transaction);
      this.readFromXML(element);
   }

   /**
    * The event reads from and books into its own journal only, so the source set always holds
    * exactly that journal.
    */
   public Set<Journal> getSourceJournals() {
      return Collections.singleton(this.getJournal());
   }

   /**
    * Returns an error state when the affection states are invalid. Otherwise it reports expired as
    * soon as any month in the calculator's value range has a cleaned end value different from the
    * one saved at the last booking. For example, saved {Jan: 100, Feb: 200} against expected {Jan:
    * 100, Feb: 250} stops at Feb and returns expired. If every month matches, or the range is
    * empty, the state is valid.
    */
   public BusinessEventState checkState() {
      try {
         this.validateAffectionStates();
      } catch (IllegalUserActionException e) {
         return BusinessEventState.createErrorState(e.getMessageData());
      }

      // A fresh provider and calculator are built on each call, so the result reflects the current
      // values of the calculation base.
      PersistentCreditLineInterestBEDataProvider dataProvider = new PersistentCreditLineInterestBEDataProvider(this);
      CreditLineInterestBECalculator calculator = new CreditLineInterestBECalculator(dataProvider);
      Map<Month, Long> expectedBaseEndValues = calculator.calculateCleanedEndValues();
      Iterator monthIterator = calculator.calculateValueRange().iterator();

      Month month;
      do {
         if (!monthIterator.hasNext()) {
            return BusinessEventState.createValidState();
         }

         month = (Month)monthIterator.next();
      } while(Util.equals(expectedBaseEndValues.get(month), this.lastBookingBaseEndValues.get(month.toPersistent())));

      return BusinessEventState.createExpiredState();
   }

   @NotNull
   public Symbol getSymbol() {
      return Symbol.BUSINESSEVENT_CREDITLINEINTERESTBE;
   }

   public BusinessEvent.PermittedTimeLevelType getPermittedTimeLevelType() {
      // Only planning time levels are allowed, which matches this class being a PlanningWizard.
      return BusinessEvent.PermittedTimeLevelType.ONLY_PANNING;
   }

   public String[] getDPSectionJavaClassNamesForTaskView() {
      return dpSectionClassNames;
   }

   public BusinessEventDataContainer decimalDigitsChanged(Set<Account>[] additionTTsToDecimalDigitsMapArray, int[] accountDecimalDigitsArray, int[] contraAccountDecimalDigitsArray) {
      // Changing decimal digits is not supported for this event type, and any call throws.
      throw new UnsupportedOperationException("decimal digits changed for balance or guv not supported!");
   }

   /**
    * Swaps replaced accounts in all five booking details. Listener-modified is then fired because
    * register derives its subjects from these details' accounts.
    */
   public BusinessEventDataContainer replaceAccounts(Set<Account> replacedAccounts, Account alternativeAccount) {
      Transaction currentTransaction = Transaction.current();
      ((BookingDataDetail)this.readField(interestRatePositiveBankFieldIndex, currentTransaction)).replaceAccounts(replacedAccounts, alternativeAccount);
      ((BookingDataDetail)this.readField(interestRatePositiveGuVFieldIndex, currentTransaction)).replaceAccounts(replacedAccounts, alternativeAccount);
      ((BookingDataDetail)this.readField(interestRateNegativeBankFieldIndex, currentTransaction)).replaceAccounts(replacedAccounts, alternativeAccount);
      ((BookingDataDetail)this.readField(interestRateNegativeGuVFieldIndex, currentTransaction)).replaceAccounts(replacedAccounts, alternativeAccount);
      ((BookingDataDetail)this.readField(accrualBankFieldIndex, currentTransaction)).replaceAccounts(replacedAccounts, alternativeAccount);
      this.fireListenerModified();
      return BusinessEventDataContainer.DEFAULT;
   }

   /**
    * The event depends on other values only when at least one value holder is in the calculation
    * base.
    */
   public boolean isReallyValueDependent() {
      return !this.calculationBase.isEmpty();
   }

   /**
    * Switches the profit center only when the current one is among those being replaced. A null
    * current profit center is switched only if the set contains null.
    */
   public BusinessEventDataContainer replaceProfitCenters(Set<ProfitCenter> replacedProfitCenters, ProfitCenter alternativeProfitCenter) {
      Transaction currentTransaction = Transaction.current();
      if (replacedProfitCenters.contains(this.readField(profitCenterFieldIndex, currentTransaction))) {
         this.setProfitCenter(alternativeProfitCenter);
      }

      return BusinessEventDataContainer.DEFAULT;
   }

   /**
    * Transaction category changes have no effect on this event, so the default container is
    * returned unchanged.
    */
   public BusinessEventDataContainer transactionCategoryChange(Set<Account>[] accountReplacements, TransactionCategory[] oppositeTransactionCategories, @Nullable TransactionCategory targetTransactionCategory) {
      return BusinessEventDataContainer.DEFAULT;
   }

   /**
    * Bank and accrual details may sit in general or sub ledger. The two GuV details must sit in
    * the sub ledger only.
    */
   public void validateAccountPlacementChanged(ValidateBusinessEventAccountPlacementHelper helper) {
      Transaction currentTransaction = Transaction.current();
      helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER, (BookingDataDetail)this.readField(interestRatePositiveBankFieldIndex, currentTransaction));
      helper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER, (BookingDataDetail)this.readField(interestRatePositiveGuVFieldIndex, currentTransaction));
      helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER, (BookingDataDetail)this.readField(interestRateNegativeBankFieldIndex, currentTransaction));
      helper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER, (BookingDataDetail)this.readField(interestRateNegativeGuVFieldIndex, currentTransaction));
      helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER, (BookingDataDetail)this.readField(accrualBankFieldIndex, currentTransaction));
   }

   /**
    * When the current delta is replaced, the new one is written and a model edit event is
    * scheduled so the change is published.
    */
   public BusinessEventDataContainer replaceValuationLevelDelta(Set<ValuationLevelDelta> replacedDeltas, ValuationLevelDelta alternativeDelta) {
      Transaction currentTransaction = Transaction.current();
      if (replacedDeltas.contains(this.readField(valuationLevelDeltaFieldIndex, currentTransaction))) {
         this.setValuationLevelDelta(alternativeDelta);
         this.scheduleModelEditEvent();
      }

      return BusinessEventDataContainer.DEFAULT;
   }

   /**
    * Builds a container for this event's own time level and financial area with no month trimming,
    * because createDataContainer is called directly.
    */
   public BusinessEventDataContainer generateDataContainer() {
      return this.createDataContainer(this.getTimeLevel(), this.getFinancialArea());
   }

   /**
    * Creates an empty event on the target journal's time level and area. Only the description
    * document is copied, under the new object ID; the settings reach the copy through the
    * container from createCopyFor.
    */
   public BusinessEvent newInstance(Journal journal) {
      CreditLineInterestCalcBE newBE = new CreditLineInterestCalcBE(journal.getTimeLevel(), journal.getFinancialArea());
      PersistentMediaDocument doc = PersistentMediaDocument.createCopy(this.getPersistentMediaDocument(), newBE.getObjectID());
      newBE.setPersistentMediaDocument(doc);
      return newBE;
   }

   public BusinessEventDataContainer createCopyFor(Journal journal) {
      // The source range is this event's usable month range, and the target is the journal's time
      // level. createDataContainerForRange trims the rate configuration only when the two ranges
      // differ.
      return this.createDataContainerForRange(this.getTimeLevel().getUsableMonthRange(), journal.getTimeLevel(), journal.getFinancialArea());
   }

   public TransactionCurrency getTransactionCurrency() {
      Transaction currentTransaction = Transaction.current();
      return (TransactionCurrency)this.readField(transactionCurrencyFieldIndex, currentTransaction);
   }

   @NotNull
   public UIText getBusinessEventType() {
      // German UI label for this event type.
      return UIText.DE("Kontokorrentverzinsung");
   }

   /**
    * Adds every object this event depends on as a veto subject: the base valuation level, each
    * calculation base value holder (duplicates merged by the set), and the subjects reported by
    * each booking detail.
    */
   public void fillKillingVetos(KillingVetoableSet killingVetosSet) {
      Transaction currentTransaction = Transaction.current();
      killingVetosSet.add((ValuationLevel)this.readField(baseValuationLevelFieldIndex, currentTransaction));
      killingVetosSet.addAll(this.getCalculationBaseSet());
      ((BookingDataDetail)this.readField(accrualBankFieldIndex, currentTransaction)).fillKillingVetoerSubjects(killingVetosSet);
      ((BookingDataDetail)this.readField(interestRatePositiveBankFieldIndex, currentTransaction)).fillKillingVetoerSubjects(killingVetosSet);
      ((BookingDataDetail)this.readField(interestRatePositiveGuVFieldIndex, currentTransaction)).fillKillingVetoerSubjects(killingVetosSet);
      ((BookingDataDetail)this.readField(interestRateNegativeBankFieldIndex, currentTransaction)).fillKillingVetoerSubjects(killingVetosSet);
      ((BookingDataDetail)this.readField(interestRateNegativeGuVFieldIndex, currentTransaction)).fillKillingVetoerSubjects(killingVetosSet);
   }

   /**
    * Only calculation base entries that are Accounts are registered, since propertyChange casts
    * its subject key to Account. The bookable account of each of the five details is registered
    * too.
    */
   public void register(ListenerRegistrationHelper listenerHelper) {
      Transaction currentTransaction = Transaction.current();
      Iterator valueHolderIterator = this.calculationBase.iterator();

      while(valueHolderIterator.hasNext()) {
         ValueHolder valueHolder = (ValueHolder)valueHolderIterator.next();
         if (valueHolder instanceof Account) {
            listenerHelper.register(valueHolder);
         }
      }

      listenerHelper.register(((BookingDataDetail)this.readField(interestRatePositiveBankFieldIndex, currentTransaction)).getBookableAccount());
      listenerHelper.register(((BookingDataDetail)this.readField(interestRatePositiveGuVFieldIndex, currentTransaction)).getBookableAccount());
      listenerHelper.register(((BookingDataDetail)this.readField(interestRateNegativeBankFieldIndex, currentTransaction)).getBookableAccount());
      listenerHelper.register(((BookingDataDetail)this.readField(interestRateNegativeGuVFieldIndex, currentTransaction)).getBookableAccount());
      listenerHelper.register(((BookingDataDetail)this.readField(accrualBankFieldIndex, currentTransaction)).getBookableAccount());
   }

   /**
    * Killed subjects need no handling here; killing is already guarded by fillKillingVetos.
    */
   public void subjectKilled(PersistentListenerSubject killedSubject) {
   }

   /**
    * Reacts to saldo switch changes on a registered account. When switching is enabled on a saldo
    * switch account that is in the calculation base, its opposite account is appended, so both
    * sides of the pair end up in the base, as validateAffectionStates requires. On the finishing
    * notification, vetoers and listeners are told of the change and the event updates itself with
    * the default container.
    */
   public void propertyChange(PersistentNotificationKey subjectKey, PropertyChangeEvent changeEvent) {
      Account account = (Account)subjectKey;
      if (changeEvent.getPropertyName().equals("saldoSwitchDisabled")) {
         // Only the Enable event type matters here; other event types for this property are
         // ignored.
         if (changeEvent.getEventType() != PropertyChangeEvent.EventType.Enable) {
            return;
         }

         if (!LedgerSaldoSwitchHandler.getInstance().isAccountSaldoSwitchAccount(account)) {
            return;
         }

         if (!this.calculationBase.contains(account)) {
            return;
         }

         BookableAccount oppositeSaldoSwitchAccount = LedgerSaldoSwitchHandler.getInstance().getOppositeSaldoSwitchAccount((BookableAccount)account);
         // Appended straight to the persistent list, without a contains check and without
         // notifying, because the later finishing notification does the notification and update.
         this.calculationBase.add(oppositeSaldoSwitchAccount);
      } else if (changeEvent.getPropertyName().equals("saldoSwitchDisabledFinished")) {
         this.notifyModified();
         this.update(BusinessEventDataContainer.DEFAULT);
      }

   }

   /**
    * Restoring this event needs a license with planning wizards enabled; otherwise an
    * IllegalUserActionException with a German message is thrown.
    */
   public void checkLicense(License license) {
      if (!license.isPlanningWizardsEnabled()) {
         throw new IllegalUserActionException((Data)UIText.DE("Ihre Lizenz l\u00e4sst das Einspielen dieser Datensicherung nicht zu (Planungsassistenten)!"));
      }
   }

   public boolean supportPlanningWithCounterBooking() {
      return false;
   }

   public boolean calculateGraduatedInterests() {
      Transaction currentTransaction = Transaction.current();
      // Unboxes the stored Boolean. The Java field is a primitive boolean, so the stored value is
      // false until written.
      return (Boolean)this.readField(calculateGraduatedInterestsFieldIndex, currentTransaction);
   }

   public BookingDataDetail getInterestRatePositiveBank() {
      Transaction currentTransaction = Transaction.current();
      return (BookingDataDetail)this.readField(interestRatePositiveBankFieldIndex, currentTransaction);
   }

   public BookingDataDetail getInterestRatePositiveGuV() {
      Transaction currentTransaction = Transaction.current();
      return (BookingDataDetail)this.readField(interestRatePositiveGuVFieldIndex, currentTransaction);
   }

   public BookingDataDetail getInterestRateNegativeBank() {
      Transaction currentTransaction = Transaction.current();
      return (BookingDataDetail)this.readField(interestRateNegativeBankFieldIndex, currentTransaction);
   }

   public BookingDataDetail getInterestRateNegativeGuV() {
      Transaction currentTransaction = Transaction.current();
      return (BookingDataDetail)this.readField(interestRateNegativeGuVFieldIndex, currentTransaction);
   }

   /**
    * Read access needs the profit center, the target delta and the base valuation level to be
    * granted, plus the position model of the area's general ledger. Checks run in that order and
    * stop at the first refusal; only if all pass does the superclass get to decide.
    */
   public boolean hasUserReadPermission(PermissionStore permissionStore) {
      Transaction currentTransaction = Transaction.current();
      if (!BusinessEventPermissionUtil.grantsProfitCenter(this, (ProfitCenter)this.readField(profitCenterFieldIndex, currentTransaction), permissionStore, false)) {
         return false;
      } else if (!BusinessEventPermissionUtil.grantsValuationLevel((ValuationLevelDelta)this.readField(valuationLevelDeltaFieldIndex, currentTransaction), permissionStore, false)) {
         return false;
      } else if (!BusinessEventPermissionUtil.grantsValuationLevel((ValuationLevel)this.readField(baseValuationLevelFieldIndex, currentTransaction), permissionStore, false)) {
         return false;
      } else {
         return !BusinessEventPermissionUtil.grantsPositionModel(this.getFinancialArea().getGeneralLedger(), permissionStore) ? false : super.hasUserReadPermission(permissionStore);
      }
   }

   /**
    * Reads the same field as getBaseLevel.
    */
   public ValuationLevel getBaseValuationLevel() {
      Transaction currentTransaction = Transaction.current();
      return (ValuationLevel)this.readField(baseValuationLevelFieldIndex, currentTransaction);
   }

   /**
    * This event adds no reasons against being killed.
    */
   protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> blockList) {
   }

   /**
    * Only the month range changes here; the time level and financial area stay this event's own.
    */
   protected BusinessEventDataContainer fitToTimeLevelMonthRange(MonthRange targetMonthRange) {
      return this.createDataContainerForRange(targetMonthRange, this.getTimeLevel(), this.getFinancialArea());
   }

   /**
    * Package-private readers below, visible to same-package classes such as
    * PersistentCreditLineInterestBEDataProvider, which is built with this event.
    */
   InterestRateConfiguration getInterestRateConfiguration() {
      Transaction currentTransaction = Transaction.current();
      return (InterestRateConfiguration)this.readField(interestRateConfigurationFieldIndex, currentTransaction);
   }

   Account getAccrualBankAccount() {
      Transaction currentTransaction = Transaction.current();
      // Gives the accrual account, or whatever the detail holds; createDataContainer treats that
      // as possibly null.
      return ((BookingDataDetail)this.readField(accrualBankFieldIndex, currentTransaction)).getBookableAccount();
   }

   LegalEntityPartnerItem getAccrualBankPartner() {
      Transaction currentTransaction = Transaction.current();
      return ((BookingDataDetail)this.readField(accrualBankFieldIndex, currentTransaction)).getLegalEntityPartner();
   }

   List<ValueHolder> getCalculationBaseList() {
      // Read-only view over the live persistent list, not a snapshot.
      return CollectionUtil.unmodifiableList(this.calculationBase);
   }

   ValuationLevelDelta getValuationLevelDelta() {
      Transaction currentTransaction = Transaction.current();
      return (ValuationLevelDelta)this.readField(valuationLevelDeltaFieldIndex, currentTransaction);
   }

   CreditLineInterestOptions.SaldoType getSaldoType() {
      Transaction currentTransaction = Transaction.current();
      return (CreditLineInterestOptions.SaldoType)this.readField(saldoTypeFieldIndex, currentTransaction);
   }

   CreditLineInterestOptions.BankBookingPeriodicity getBankBookingPeriodicity() {
      Transaction currentTransaction = Transaction.current();
      return (CreditLineInterestOptions.BankBookingPeriodicity)this.readField(bankBookingPeriodicityFieldIndex, currentTransaction);
   }

   CreditLineInterestOptions.DeltaBookingPeriodicity getDeltaBookingPeriodicity() {
      Transaction currentTransaction = Transaction.current();
      return (CreditLineInterestOptions.DeltaBookingPeriodicity)this.readField(deltaBookingPeriodicityFieldIndex, currentTransaction);
   }

   ValuationLevel getBaseLevel() {
      Transaction currentTransaction = Transaction.current();
      return (ValuationLevel)this.readField(baseValuationLevelFieldIndex, currentTransaction);
   }

   ProfitCenter getProfitCenterValue() {
      Transaction currentTransaction = Transaction.current();
      return (ProfitCenter)this.readField(profitCenterFieldIndex, currentTransaction);
   }

   /**
    * With a credit-line container, the new settings are applied first and the affection states are
    * checked against them before any entries are built. A failure therefore throws before entries
    * are added. Any other container just rebuilds the entries from the current settings.
    */
   protected void updateBookingHandler(BusinessEventDataContainer beDataContainer, EntryUpdateHandler entryUpdateHandler) throws IllegalUserActionException {
      if (beDataContainer instanceof CreditLineInterestCalcBEDataContainer) {
         this.applyContainer((CreditLineInterestCalcBEDataContainer)beDataContainer);
         this.validateAffectionStates();
         this.addEntries(entryUpdateHandler);
      } else {
         this.addEntries(entryUpdateHandler);
      }

   }

   protected boolean isClosable() {
      // These events are never closable.
      return false;
   }

   /**
    * After the superclass kill, each bookable account in the base is removed from the account
    * calculation base manager, undoing the registrations made when the base was set.
    */
   protected void doKill(Set<OptionalStructureChangeHint> optionalStructureChangeHints) {
      super.doKill(optionalStructureChangeHints);
      Iterator valueHolderIterator = this.calculationBase.iterator();

      while(valueHolderIterator.hasNext()) {
         ValueHolder valueHolder = (ValueHolder)valueHolderIterator.next();
         if (valueHolder instanceof BookableAccount) {
            SummaRoot.current().getAccountCalculationBaseManager().removeAccountCalculationBase((BookableAccount)valueHolder);
         }
      }

   }

   /**
    * Rejects a null currency with an IllegalArgumentException. The field is written only when the
    * currency actually differs.
    */
   private void setTransactionCurrency(TransactionCurrency transactionCurrency) {
      Transaction currentTransaction = Transaction.current();
      if (transactionCurrency == null) {
         throw new IllegalArgumentException("snh: No TransactionCurrency set!");
      } else if (!transactionCurrency.equals(this.readField(transactionCurrencyFieldIndex, currentTransaction))) {
         this.writeField(transactionCurrency, transactionCurrencyFieldIndex, currentTransaction);
      }
   }

   /**
    * Both vetoer and listener subscribers change with the calculation base, so both are fired.
    */
   private void notifyModified() {
      this.fireVetoerModified();
      this.fireListenerModified();
   }

   private void setProfitCenter(ProfitCenter profitCenter) {
      Transaction currentTransaction = Transaction.current();
      this.writeField(profitCenter, profitCenterFieldIndex, currentTransaction);
   }

   private void setValuationLevelDelta(ValuationLevelDelta valuationLevelDelta) {
      Transaction currentTransaction = Transaction.current();
      this.writeField(valuationLevelDelta, valuationLevelDeltaFieldIndex, currentTransaction);
   }

   private void setBaseValuationLevel(ValuationLevel baseValuationLevel) {
      Transaction currentTransaction = Transaction.current();
      this.writeField(baseValuationLevel, baseValuationLevelFieldIndex, currentTransaction);
      // The base level is a killing veto subject, so vetoers must be told it changed.
      this.fireVetoerModified();
   }

   /**
    * Replaces the contents of the persistent list in place rather than the list object. The caller
    * must keep the account calculation base manager in step.
    */
   private void setCalculationBase(List<ValueHolder> aCalculationBase) {
      this.calculationBase.clear();
      this.calculationBase.addAll(aCalculationBase);
      this.notifyModified();
   }

   /**
    * Validates the container against this time level's month range and throws its non-NIL message
    * as an IllegalUserActionException. Otherwise each part is compared with the stored state and
    * written only if it differs. The change flags are combined with |= rather than ||, so every
    * update step runs even after a change has been found. If anything changed, vetoers are
    * notified and one model edit event is scheduled.
    */
   private void applyContainer(CreditLineInterestCalcBEDataContainer interestDataContainer) {
      Transaction currentTransaction = Transaction.current();
      Data validationResult = interestDataContainer.validateAndReturnErrorMessage(this.getTimeLevel().getMonthRange());
      if (!validationResult.isNIL()) {
         throw new IllegalUserActionException(validationResult);
      } else {
         // updateByContainer reports whether the detail changed.
         boolean dataChanged = ((BookingDataDetail)this.readField(accrualBankFieldIndex, currentTransaction)).updateByContainer(interestDataContainer.getAccrualBank());
         dataChanged |= ((BookingDataDetail)this.readField(accrualBankFieldIndex, currentTransaction)).updateByContainer(interestDataContainer.getAccrualBank());
         boolean calculateGraduatedInterests = interestDataContainer.calculateGraduatedInterests();
         CreditLineInterestOptions.SaldoType saldoType;
         // The Boolean read from the field is unboxed for the comparison.
         if ((Boolean)this.readField(calculateGraduatedInterestsFieldIndex, currentTransaction) != calculateGraduatedInterests) {
            dataChanged = true;
            this.writeField(calculateGraduatedInterests, calculateGraduatedInterestsFieldIndex, currentTransaction);
         }

         saldoType = interestDataContainer.getSaldoType();
         // Enums are compared by identity.
         if ((CreditLineInterestOptions.SaldoType)this.readField(saldoTypeFieldIndex, currentTransaction) != saldoType) {
            dataChanged = true;
            this.writeField(saldoType, saldoTypeFieldIndex, currentTransaction);
         }

         dataChanged |= ((BookingDataDetail)this.readField(interestRatePositiveBankFieldIndex, currentTransaction)).updateByContainer(interestDataContainer.getInterestRatePositiveBank());
         dataChanged |= ((BookingDataDetail)this.readField(interestRatePositiveGuVFieldIndex, currentTransaction)).updateByContainer(interestDataContainer.getInterestRatePositiveGuV());
         dataChanged |= ((BookingDataDetail)this.readField(interestRateNegativeBankFieldIndex, currentTransaction)).updateByContainer(interestDataContainer.getInterestRateNegativeBank());
         dataChanged |= ((BookingDataDetail)this.readField(interestRateNegativeGuVFieldIndex, currentTransaction)).updateByContainer(interestDataContainer.getInterestRateNegativeGuV());
         // Calculation base updates happen after the rate configuration and before the references.
         // None of the later steps reads what an earlier one wrote.
         dataChanged |= this.updateInterestRateConfiguration(interestDataContainer);
         dataChanged |= this.updateCalculationBase(interestDataContainer);
         dataChanged |= this.updateReferences(interestDataContainer);
         if (dataChanged) {
            this.fireVetoerModified();
            this.scheduleModelEditEvent();
         }

      }
   }

   /**
    * Resolves the container's views to live objects by object ID and writes those that differ from
    * the stored ones. A missing object throws at runtime. A null profit center view maps to null.
    * A currency that resolves to null makes setTransactionCurrency throw.
    */
   private boolean updateReferences(CreditLineInterestCalcBEDataContainer interestDataContainer) {
      Transaction currentTransaction = Transaction.current();
      boolean dataChanged = false;
      if (!Util.equals((ValuationLevelDelta)this.readField(valuationLevelDeltaFieldIndex, currentTransaction), (ValuationLevelDelta)IdentifiableManager.current().getIdentifiableThrowRuntimeException(interestDataContainer.getTargetValuationLevel().getObjectID()))) {
         this.setValuationLevelDelta((ValuationLevelDelta)IdentifiableManager.current().getIdentifiableThrowRuntimeException(interestDataContainer.getTargetValuationLevel().getObjectID()));
         dataChanged = true;
      }

      if (!Util.equals((ValuationLevel)this.readField(baseValuationLevelFieldIndex, currentTransaction), (ValuationLevel)IdentifiableManager.current().getIdentifiableThrowRuntimeException(interestDataContainer.getBaseValuationLevel().getObjectID()))) {
         this.setBaseValuationLevel((ValuationLevel)IdentifiableManager.current().getIdentifiableThrowRuntimeException(interestDataContainer.getBaseValuationLevel().getObjectID()));
         dataChanged = true;
      }

      // Null is a valid result, meaning no profit center.
      ProfitCenter profitCenter = interestDataContainer.getProfitCenter() != null ? (ProfitCenter) IdentifiableManager.current().getIdentifiableThrowRuntimeException(interestDataContainer.getProfitCenter().getObjectID()) : null;
      if (!Util.equals((ProfitCenter)this.readField(profitCenterFieldIndex, currentTransaction), profitCenter)) {
         this.setProfitCenter(profitCenter);
         dataChanged = true;
      }

      TransactionCurrency containerTransactionCurrency = (TransactionCurrency)SarahServerUtil.getIdentifiableOrNull(interestDataContainer.getTransactionCurrency());
      if (!Util.equals((TransactionCurrency)this.readField(transactionCurrencyFieldIndex, currentTransaction), containerTransactionCurrency)) {
         this.setTransactionCurrency(containerTransactionCurrency);
         dataChanged = true;
      }

      return dataChanged;
   }

   /**
    * Resolves the non-null views in the container, skipping null ones, into value holders. Because
    * List.equals is used, order counts: [A, B] against a stored [B, A] is a change. The manager
    * update runs before setCalculationBase because it compares against the old list.
    */
   private boolean updateCalculationBase(CreditLineInterestCalcBEDataContainer interestDataContainer) {
      boolean dataChanged = false;
      List<? extends IdentifiableView> objectIDs = interestDataContainer.getCalculationBaseValueHolders();
      List<ValueHolder> valueHolders = new ArrayList();
      Iterator viewIterator = objectIDs.iterator();

      while(viewIterator.hasNext()) {
         IdentifiableView id = (IdentifiableView)viewIterator.next();
         if (id != null) {
            valueHolders.add((ValueHolder)IdentifiableManager.current().getIdentifiableThrowRuntimeException(id.getObjectID()));
         }
      }

      if (!valueHolders.equals(this.calculationBase)) {
         this.updateAccountCalculationBases(valueHolders);
         this.setCalculationBase(valueHolders);
         dataChanged = true;
      }

      return dataChanged;
   }

   /**
    * Brings the account calculation base manager from the current list to the new one. Old
    * bookable accounts missing from the new list are removed, and new ones missing from the old
    * list are added. For example, old {A, B} and new {B, C} removes A, adds C and leaves B
    * untouched.
    */
   private void updateAccountCalculationBases(List<ValueHolder> newCalculationBase) {
      Iterator valueHolderIterator = this.calculationBase.iterator();

      ValueHolder valueHolder;
      while(valueHolderIterator.hasNext()) {
         valueHolder = (ValueHolder)valueHolderIterator.next();
         if (valueHolder instanceof BookableAccount && !newCalculationBase.contains((BookableAccount)valueHolder)) {
            SummaRoot.current().getAccountCalculationBaseManager().removeAccountCalculationBase((BookableAccount)valueHolder);
         }
      }

      valueHolderIterator = newCalculationBase.iterator();

      while(valueHolderIterator.hasNext()) {
         valueHolder = (ValueHolder)valueHolderIterator.next();
         if (valueHolder instanceof BookableAccount && !this.calculationBase.contains((BookableAccount)valueHolder)) {
            SummaRoot.current().getAccountCalculationBaseManager().addAccountCalculationBase((BookableAccount)valueHolder);
         }
      }

   }

   /**
    * Builds a new InterestRateConfiguration from the container and stores it only if it is not
    * equal to the current one. The two booking periodicity enums are compared by identity and
    * written on change.
    */
   private boolean updateInterestRateConfiguration(CreditLineInterestCalcBEDataContainer interestDataContainer) {
      Transaction currentTransaction = Transaction.current();
      boolean dataChanged = false;
      InterestRateConfiguration interestRateConfiguration = new InterestRateConfiguration(interestDataContainer.getInterestRateConfigurationContainer());
      if (!interestRateConfiguration.equals(this.readField(interestRateConfigurationFieldIndex, currentTransaction))) {
         this.setInterestRateConfiguration(interestRateConfiguration);
         dataChanged = true;
      }

      CreditLineInterestOptions.BankBookingPeriodicity bankBookingPeriodicity = interestDataContainer.getBankBookingPeriodicity();
      if ((CreditLineInterestOptions.BankBookingPeriodicity)this.readField(bankBookingPeriodicityFieldIndex, currentTransaction) != bankBookingPeriodicity) {
         this.writeField(bankBookingPeriodicity, bankBookingPeriodicityFieldIndex, currentTransaction);
         dataChanged = true;
      }

      CreditLineInterestOptions.DeltaBookingPeriodicity deltaBookingPeriodicity = interestDataContainer.getDeltaBookingPeriodicity();
      if ((CreditLineInterestOptions.DeltaBookingPeriodicity)this.readField(deltaBookingPeriodicityFieldIndex, currentTransaction) != deltaBookingPeriodicity) {
         this.writeField(deltaBookingPeriodicity, deltaBookingPeriodicityFieldIndex, currentTransaction);
         dataChanged = true;
      }

      return dataChanged;
   }

   private void setInterestRateConfiguration(InterestRateConfiguration interestRateConfiguration) {
      Transaction currentTransaction = Transaction.current();
      this.writeField(interestRateConfiguration, interestRateConfigurationFieldIndex, currentTransaction);
   }

   /**
    * Registers this event's references with the handler, works out the base end values, runs the
    * interest calculation and adds one entry per booking value. When the model is initialized the
    * end values are recomputed and saved. Otherwise the saved ones are reused, so the same values
    * drive the calculation.
    */
   private void addEntries(EntryUpdateHandler entryUpdateHandler) {
      Transaction currentTransaction = Transaction.current();
      this.registerHandler(entryUpdateHandler);
      PersistentCreditLineInterestBEDataProvider dataProvider = new PersistentCreditLineInterestBEDataProvider(this);
      Map<Month, Long> expectedBaseEndValues;
      if (ModelRoot.isModelInitialized()) {
         // Cleared first, so months that drop out of the new result leave no stale values behind.
         this.lastBookingBaseEndValues.clear();
         CreditLineInterestBECalculator expectedBaseEndValuesCalculator = new CreditLineInterestBECalculator(dataProvider);
         expectedBaseEndValues = expectedBaseEndValuesCalculator.calculateCleanedEndValues();
         Iterator entryIterator = expectedBaseEndValues.entrySet().iterator();

         while(entryIterator.hasNext()) {
            Map.Entry<Month, Long> entry = (Map.Entry)entryIterator.next();
            this.lastBookingBaseEndValues.put(entry.getKey().toPersistent(), entry.getValue());
         }
      } else {
         // the model is not yet initialized, so the stored end values of the last booking are used
         expectedBaseEndValues = new HashMap();
         Iterator entryIterator = this.lastBookingBaseEndValues.entrySet().iterator();

         while(entryIterator.hasNext()) {
            Map.Entry<Integer, Long> entry = (Map.Entry)entryIterator.next();
            // Turns the persistent integer key back into a Month for the calculator.
            expectedBaseEndValues.put(MonthFactory.createMonth(entry.getKey()), entry.getValue());
         }
      }

      // A second calculator on the same provider produces the interest and calculation base
      // bookings from the chosen end values.
      CreditLineInterestBECalculationResult interestCalculationResult = (new CreditLineInterestBECalculator(dataProvider)).calculateInterestsAndCalculationBases(expectedBaseEndValues);
      EntryUpdateHandler.BEHandler beHandler = entryUpdateHandler.getBEHandler(this, (ValuationLevelDelta)this.readField(valuationLevelDeltaFieldIndex, currentTransaction));
      Iterator bookingValueIterator = interestCalculationResult.iterator();

      while(bookingValueIterator.hasNext()) {
         CreditLineInterestBECalculationResult.BookingValue interest = (CreditLineInterestBECalculationResult.BookingValue)bookingValueIterator.next();
         BookableAccount bookableAccount = (BookableAccount)IdentifiableManager.current().getIdentifiableThrowRuntimeException(interest.getAccountOID());
         // A negative partner OID means the value has no legal entity partner.
         LegalEntityPartnerItem legalEntityPartner = interest.getLegalEntityPartnerOID() < 0L ? null : (LegalEntityPartnerItem)IdentifiableManager.current().getIdentifiableThrowRuntimeException(interest.getLegalEntityPartnerOID());
         long amount = interest.getValue();
         ProfitCenter profitCenter = (ProfitCenter)this.readField(profitCenterFieldIndex, currentTransaction);
         // Each entry is dated on the last day of its month.
         Date date = LisaTimeUtil.toDate(interest.getMonth().getLastDay());
         // The sign chooses the transaction type: negative amounts use the category's separation
         // type, and zero or positive amounts use its addition type.
         TransactionType tType = amount < 0L ? bookableAccount.getTransactionCategory().getSeparationTransactionType() : bookableAccount.getTransactionCategory().getAdditionTransactionType();
         beHandler.addEntry(bookableAccount, profitCenter, date, tType, legalEntityPartner, amount, (TransactionCurrency)this.readField(transactionCurrencyFieldIndex, currentTransaction));
      }

   }

   /**
    * Tells the handler about every object the entries will use: the target delta, the currency,
    * each booking detail and the profit center if there is one.
    */
   private void registerHandler(EntryUpdateHandler entryUpdateHandler) {
      Transaction currentTransaction = Transaction.current();
      entryUpdateHandler.registerValuationLevel(this, (ValuationLevelDelta)this.readField(valuationLevelDeltaFieldIndex, currentTransaction));
      entryUpdateHandler.registerTransactionCurrency(this, (TransactionCurrency)this.readField(transactionCurrencyFieldIndex, currentTransaction));
      ((BookingDataDetail)this.readField(interestRatePositiveBankFieldIndex, currentTransaction)).register(this, entryUpdateHandler);
      ((BookingDataDetail)this.readField(interestRatePositiveGuVFieldIndex, currentTransaction)).register(this, entryUpdateHandler);
      ((BookingDataDetail)this.readField(interestRateNegativeBankFieldIndex, currentTransaction)).register(this, entryUpdateHandler);
      ((BookingDataDetail)this.readField(interestRateNegativeGuVFieldIndex, currentTransaction)).register(this, entryUpdateHandler);
      if ((ProfitCenter)this.readField(profitCenterFieldIndex, currentTransaction) != null) {
         entryUpdateHandler.registerProfitCenter(this, (ProfitCenter)this.readField(profitCenterFieldIndex, currentTransaction));
      }

      ((BookingDataDetail)this.readField(accrualBankFieldIndex, currentTransaction)).register(this, entryUpdateHandler);
   }

   /**
    * Copies the rate periods that overlap the target range. A period is kept when its end month
    * lies in the range, or when its start month (the month after the previous end) does. Example,
    * ends Mar, Jun, Dec and range Apr–Aug: Mar is dropped; Jun is kept; Dec is kept because its
    * start, Jul, is in the range. The last kept end is then moved from Dec to Aug.
    */
   private InterestRateConfigurationContainer createInterestRateConfigurationContainer(MonthRange targetMonthRange) {
      Transaction currentTransaction = Transaction.current();
      InterestRateConfigurationContainer rateConfigContainer = ((InterestRateConfiguration)this.readField(interestRateConfigurationFieldIndex, currentTransaction)).createContainer();
      InterestRateConfigurationContainer targetRateConfigContainer = InterestRateConfigurationContainer.createUninitializedInterestRateConfigurationContainer();
      List<InterestRateContainer> rateContainers = rateConfigContainer.getAllInterestRateContainers();
      List<InterestRateContainer> newContainers = new ArrayList();
      Month lastEndMonth = null;
      Iterator containerIterator = rateContainers.iterator();

      while(containerIterator.hasNext()) {
         InterestRateContainer container = (InterestRateContainer)containerIterator.next();
         if (targetMonthRange.contains(container.getEndMonth())) {
            newContainers.add(container.createCopy());
         } else if (lastEndMonth != null && targetMonthRange.contains(lastEndMonth)) {
            newContainers.add(container.createCopy());
         }

         // The month after this period's end, which is where the next period starts.
         Month IDontKnowMyNameYet = container.getEndMonth().createMonth(1);

         // Periods must come in strictly ascending end-month order.
         assert lastEndMonth == null || lastEndMonth.before(IDontKnowMyNameYet);

         lastEndMonth = IDontKnowMyNameYet;
      }

      if (newContainers.isEmpty()) {
         // If no period overlaps, a copy of the first period is used, so at least one rate period
         // must exist.
         newContainers.add(rateContainers.get(0).createCopy());
      }

      Iterator newContainerIterator = newContainers.iterator();

      while(newContainerIterator.hasNext()) {
         InterestRateContainer interestRateContainer = (InterestRateContainer)newContainerIterator.next();
         targetRateConfigContainer.addInterestRateContainer(interestRateContainer);
      }

      // Stretches or cuts the last kept period so it ends on the range's last month.
      targetRateConfigContainer.moveMonth(newContainers.get(newContainers.size() - 1).getEndMonth(), targetMonthRange.getLastMonth());
      return targetRateConfigContainer;
   }

   /**
    * Builds a full container for the target time level and area. If the given range differs from
    * that time level's usable range, the rate configuration is replaced by one trimmed to the
    * usable range; targetMonthRange decides only whether trimming happens.
    */
   private BusinessEventDataContainer createDataContainerForRange(MonthRange targetMonthRange, TimeLevel timeLevel, FinancialArea financialArea) {
      CreditLineInterestCalcBEDataContainer targetDataContainer = this.createDataContainer(timeLevel, financialArea);
      if (!Util.equals(targetMonthRange, timeLevel.getUsableMonthRange())) {
         targetDataContainer.setInterestRateConfigurationContainer(this.createInterestRateConfigurationContainer(timeLevel.getUsableMonthRange()));
      }

      return targetDataContainer;
   }

   /**
    * Builds the container that the client edits: references as identifiable views, the booking
    * details, options, rate configuration and levels. It also fills in expired months and the
    * already-booked values per booking account. The currency, rate configuration, both levels and
    * the four interest booking accounts are dereferenced without null checks.
    */
   private CreditLineInterestCalcBEDataContainer createDataContainer(TimeLevel timeLevel, FinancialArea financialArea) {
      Transaction currentTransaction = Transaction.current();
      CreditLineInterestCalcBEDataContainer interestCalcBEDataContainer = new CreditLineInterestCalcBEDataContainer(((TransactionCurrency)this.readField(transactionCurrencyFieldIndex, currentTransaction)).createIdentifiableView());
      interestCalcBEDataContainer.setBasicData(timeLevel.createIdentifiableView(), financialArea.createTreeDataNode(), this.getNameData().getGlobalName());
      Iterator valueHolderIterator = this.calculationBase.iterator();

      while(valueHolderIterator.hasNext()) {
         ValueHolder valueHolder = (ValueHolder)valueHolderIterator.next();
         interestCalcBEDataContainer.addCalculationBaseValueHolder(valueHolder.createIdentifiableView());
      }

      interestCalcBEDataContainer.setObjectID(this.getObjectID());
      interestCalcBEDataContainer.setInterestRatePositiveBank(((BookingDataDetail)this.readField(interestRatePositiveBankFieldIndex, currentTransaction)).createContainer());
      interestCalcBEDataContainer.setInterestRatePositiveGuV(((BookingDataDetail)this.readField(interestRatePositiveGuVFieldIndex, currentTransaction)).createContainer());
      interestCalcBEDataContainer.setInterestRateNegativeBank(((BookingDataDetail)this.readField(interestRateNegativeBankFieldIndex, currentTransaction)).createContainer());
      interestCalcBEDataContainer.setInterestRateNegativeGuV(((BookingDataDetail)this.readField(interestRateNegativeGuVFieldIndex, currentTransaction)).createContainer());
      interestCalcBEDataContainer.setAccrualBank(((BookingDataDetail)this.readField(accrualBankFieldIndex, currentTransaction)).createContainer());
      interestCalcBEDataContainer.setSaldoType((CreditLineInterestOptions.SaldoType)this.readField(saldoTypeFieldIndex, currentTransaction));
      interestCalcBEDataContainer.setBankBookingPeriodicity((CreditLineInterestOptions.BankBookingPeriodicity)this.readField(bankBookingPeriodicityFieldIndex, currentTransaction));
      interestCalcBEDataContainer.setDeltaBookingPeriodicity((CreditLineInterestOptions.DeltaBookingPeriodicity)this.readField(deltaBookingPeriodicityFieldIndex, currentTransaction));
      interestCalcBEDataContainer.setInterestRateConfigurationContainer(((InterestRateConfiguration)this.readField(interestRateConfigurationFieldIndex, currentTransaction)).createContainer());
      interestCalcBEDataContainer.setBaseValuationLevel(((ValuationLevel)this.readField(baseValuationLevelFieldIndex, currentTransaction)).createIdentifiableView());
      interestCalcBEDataContainer.setTargetValuationLevel(((ValuationLevelDelta)this.readField(valuationLevelDeltaFieldIndex, currentTransaction)).createIdentifiableView());
      // The profit center goes into the container only when it belongs to the target financial
      // area; otherwise the container carries none.
      if ((ProfitCenter)this.readField(profitCenterFieldIndex, currentTransaction) != null && ((ProfitCenter)this.readField(profitCenterFieldIndex, currentTransaction)).getFinancialArea().equals(financialArea)) {
         interestCalcBEDataContainer.setProfitCenter(((ProfitCenter)this.readField(profitCenterFieldIndex, currentTransaction)).createIdentifiableView());
      } else {
         interestCalcBEDataContainer.setProfitCenter(null);
      }

      interestCalcBEDataContainer.setCalculateGraduatedInterests((Boolean)this.readField(calculateGraduatedInterestsFieldIndex, currentTransaction));
      List<Month> expiredMonthList = new ArrayList();
      PersistentCreditLineInterestBEDataProvider dataProvider = new PersistentCreditLineInterestBEDataProvider(this);
      CreditLineInterestBECalculator expectedBaseEndValuesCalculator = new CreditLineInterestBECalculator(dataProvider);
      // Same comparison as in checkState, but every mismatching month is collected, not just the
      // first.
      Map<Month, Long> expectedBaseEndValues = expectedBaseEndValuesCalculator.calculateCleanedEndValues();
      Iterator monthIterator = expectedBaseEndValuesCalculator.calculateValueRange().iterator();

      while(monthIterator.hasNext()) {
         Month month = (Month)monthIterator.next();
         if (!Util.equals(expectedBaseEndValues.get(month), this.lastBookingBaseEndValues.get(month.toPersistent()))) {
            expiredMonthList.add(month);
         }
      }

      interestCalcBEDataContainer.setExpiredMonths(expiredMonthList);
      // Booked values are keyed by account object ID. Two details that share an account end up
      // under one key.
      Map<Long, Map<Month, Long>> bookedValues = new HashMap<>();
      bookedValues.put(((BookingDataDetail)this.readField(interestRatePositiveBankFieldIndex, currentTransaction)).getBookableAccount().getObjectID(), dataProvider.getBookedValues(((BookingDataDetail)this.readField(interestRatePositiveBankFieldIndex, currentTransaction)).getBookableAccount().getObjectID()));
      bookedValues.put(((BookingDataDetail)this.readField(interestRatePositiveGuVFieldIndex, currentTransaction)).getBookableAccount().getObjectID(), dataProvider.getBookedValues(((BookingDataDetail)this.readField(interestRatePositiveGuVFieldIndex, currentTransaction)).getBookableAccount().getObjectID()));
      bookedValues.put(((BookingDataDetail)this.readField(interestRateNegativeBankFieldIndex, currentTransaction)).getBookableAccount().getObjectID(), dataProvider.getBookedValues(((BookingDataDetail)this.readField(interestRateNegativeBankFieldIndex, currentTransaction)).getBookableAccount().getObjectID()));
      bookedValues.put(((BookingDataDetail)this.readField(interestRateNegativeGuVFieldIndex, currentTransaction)).getBookableAccount().getObjectID(), dataProvider.getBookedValues(((BookingDataDetail)this.readField(interestRateNegativeGuVFieldIndex, currentTransaction)).getBookableAccount().getObjectID()));
      // The accrual account is optional, so its booked values are added only when it is set.
      if (((BookingDataDetail)this.readField(accrualBankFieldIndex, currentTransaction)).getBookableAccount() != null) {
         bookedValues.put(((BookingDataDetail)this.readField(accrualBankFieldIndex, currentTransaction)).getBookableAccount().getObjectID(), dataProvider.getBookedValues(((BookingDataDetail)this.readField(accrualBankFieldIndex, currentTransaction)).getBookableAccount().getObjectID()));
      }

      interestCalcBEDataContainer.setBookedValues(bookedValues);
      return interestCalcBEDataContainer;
   }

   /**
    * Copies the calculation base into a HashSet, merging duplicates for the veto set.
    */
   private Set<ValueHolder> getCalculationBaseSet() {
      Set<ValueHolder> valueHolders = new HashSet();
      Iterator valueHolderIterator = this.calculationBase.iterator();

      while(valueHolderIterator.hasNext()) {
         ValueHolder valueHolder = (ValueHolder)valueHolderIterator.next();
         valueHolders.add(valueHolder);
      }

      return valueHolders;
   }

   /**
    * Writes options as enum names and the booking details and rate configuration as child
    * elements. Each calculation base OID and each saved end value goes into its own child element.
    * Level, currency and optional profit center OIDs go in as attributes. readFromXML reads back
    * exactly these names.
    */
   protected void fillXMLElement(LNElement xmlElement) {
      Transaction currentTransaction = Transaction.current();
      xmlElement.setAttribute("saldoType", ((CreditLineInterestOptions.SaldoType)this.readField(saldoTypeFieldIndex, currentTransaction)).name());
      xmlElement.setAttribute("calculateGraduatedInterests", XMLUtil.toString(((Boolean)this.readField(calculateGraduatedInterestsFieldIndex, currentTransaction)).booleanValue()));
      xmlElement.setAttribute("bankBookingPeriodicity", ((CreditLineInterestOptions.BankBookingPeriodicity)this.readField(bankBookingPeriodicityFieldIndex, currentTransaction)).name());
      xmlElement.setAttribute("deltaBookingPeriodicity", ((CreditLineInterestOptions.DeltaBookingPeriodicity)this.readField(deltaBookingPeriodicityFieldIndex, currentTransaction)).name());
      xmlElement.addChild(((BookingDataDetail)this.readField(accrualBankFieldIndex, currentTransaction)).getXMLElement("accrualBankElement"));
      xmlElement.addChild(((BookingDataDetail)this.readField(interestRatePositiveBankFieldIndex, currentTransaction)).getXMLElement("interestRatePositiveBankElement"));
      xmlElement.addChild(((BookingDataDetail)this.readField(interestRatePositiveGuVFieldIndex, currentTransaction)).getXMLElement("interestRatePositiveGuVElement"));
      xmlElement.addChild(((BookingDataDetail)this.readField(interestRateNegativeBankFieldIndex, currentTransaction)).getXMLElement("interestRateNegativeBankElement"));
      xmlElement.addChild(((BookingDataDetail)this.readField(interestRateNegativeGuVFieldIndex, currentTransaction)).getXMLElement("interestRateNegativeGuVElement"));
      xmlElement.addChild(((InterestRateConfiguration)this.readField(interestRateConfigurationFieldIndex, currentTransaction)).toXMLElement("interestConfigurationData"));
      Iterator valueHolderIterator = this.calculationBase.iterator();

      while(valueHolderIterator.hasNext()) {
         ValueHolder valueHolder = (ValueHolder)valueHolderIterator.next();
         LNElement valueHolderElement = new LNElement("calculationBaseElement");
         valueHolderElement.setAttribute("calculationBaseOID", XMLUtil.toString(valueHolder.getObjectID()));
         xmlElement.addChild(valueHolderElement);
      }

      Iterator entryIterator = this.lastBookingBaseEndValues.entrySet().iterator();

      while(entryIterator.hasNext()) {
         Map.Entry<Integer, Long> entry = (Map.Entry)entryIterator.next();
         LNElement lastBookingBaseEndValuesElement = new LNElement("LastBookingBaseEndValues");
         lastBookingBaseEndValuesElement.setAttribute("key", XMLUtil.toString(entry.getKey().intValue()));
         lastBookingBaseEndValuesElement.setAttribute("value", XMLUtil.toString(entry.getValue().longValue()));
         xmlElement.addChild(lastBookingBaseEndValuesElement);
      }

      xmlElement.setAttribute("valuationLevelOID", XMLUtil.toString(((ValuationLevelDelta)this.readField(valuationLevelDeltaFieldIndex, currentTransaction)).getObjectID()));
      xmlElement.setAttribute("baseValuationLevelOID", XMLUtil.toString(((ValuationLevel)this.readField(baseValuationLevelFieldIndex, currentTransaction)).getObjectID()));
      if ((ProfitCenter)this.readField(profitCenterFieldIndex, currentTransaction) != null) {
         xmlElement.setAttribute("profitCenterOID", XMLUtil.toString(((ProfitCenter)this.readField(profitCenterFieldIndex, currentTransaction)).getObjectID()));
      }

      xmlElement.setAttribute("transactionCurrencyOID", XMLUtil.toString(((TransactionCurrency)this.readField(transactionCurrencyFieldIndex, currentTransaction)).getObjectID()));
      PersistentMediaDocument.fillXMLElement(xmlElement, this.getPersistentMediaDocument(), "DescriptionDocument");
   }

   /**
    * Restores state from XML. Each option is taken from its attribute by enum name; failing that,
    * from a legacy child element through legacyInit; failing that, from a default. Booking details
    * fall back to legacy layouts, calculation base OIDs go through the legacy import mapping, and
    * saved end values are read in both old and current form.
    */
   private void readFromXML(LNElement xmlElement) {
      Transaction currentTransaction = Transaction.current();
      LNElement persistentSaldoTypeElement = xmlElement.getChild("persistentSaldoType");
      if (XMLUtil.containsAttribute(xmlElement, "saldoType")) {
         this.writeField(CreditLineInterestOptions.SaldoType.valueOf(XMLUtil.getString(xmlElement, "saldoType")), saldoTypeFieldIndex, currentTransaction);
      } else if (persistentSaldoTypeElement != null) {
         this.writeField(CreditLineInterestOptions.SaldoType.legacyInit(XMLUtil.getString(persistentSaldoTypeElement, "persistentName")), saldoTypeFieldIndex, currentTransaction);
      } else {
         this.writeField(CreditLineInterestOptions.SaldoType.MONTH_BEGIN, saldoTypeFieldIndex, currentTransaction);
      }

      this.writeField(XMLUtil.getBoolean(xmlElement, "calculateGraduatedInterests", false), calculateGraduatedInterestsFieldIndex, currentTransaction);
      LNElement persistentBankBookingPeriodicityElement = xmlElement.getChild("persistentBankBookingPeriodicity");
      if (XMLUtil.containsAttribute(xmlElement, "bankBookingPeriodicity")) {
         this.writeField(CreditLineInterestOptions.BankBookingPeriodicity.valueOf(XMLUtil.getString(xmlElement, "bankBookingPeriodicity")), bankBookingPeriodicityFieldIndex, currentTransaction);
      } else if (persistentBankBookingPeriodicityElement != null) {
         this.writeField(CreditLineInterestOptions.BankBookingPeriodicity.legacyInit(XMLUtil.getString(persistentBankBookingPeriodicityElement, "persistentName")), bankBookingPeriodicityFieldIndex, currentTransaction);
      } else {
         this.writeField(CreditLineInterestOptions.BankBookingPeriodicity.MONTHLY, bankBookingPeriodicityFieldIndex, currentTransaction);
      }

      LNElement persistentDeltaBookingPeriodicityElement = xmlElement.getChild("persistentDeltaBookingPeriodicity");
      if (XMLUtil.containsAttribute(xmlElement, "deltaBookingPeriodicity")) {
         this.writeField(CreditLineInterestOptions.DeltaBookingPeriodicity.valueOf(XMLUtil.getString(xmlElement, "deltaBookingPeriodicity")), deltaBookingPeriodicityFieldIndex, currentTransaction);
      } else if (persistentDeltaBookingPeriodicityElement != null) {
         this.writeField(CreditLineInterestOptions.DeltaBookingPeriodicity.legacyInit(XMLUtil.getString(persistentDeltaBookingPeriodicityElement, "persistentName")), deltaBookingPeriodicityFieldIndex, currentTransaction);
      } else {
         this.writeField(CreditLineInterestOptions.DeltaBookingPeriodicity.MONTHLY, deltaBookingPeriodicityFieldIndex, currentTransaction);
      }

      // When the detail element is missing, the legacy detail is read from the named attribute
      // inside the older positive or negative saldo configuration element.
      this.writeField(readParentBookingDataDetail(xmlElement, "interestRatePositiveBankElement", "positiveSaldoConfiguration", "bankAccount"), interestRatePositiveBankFieldIndex, currentTransaction);
      this.writeField(readParentBookingDataDetail(xmlElement, "interestRatePositiveGuVElement", "positiveSaldoConfiguration", "deltaAccount"), interestRatePositiveGuVFieldIndex, currentTransaction);
      this.writeField(readParentBookingDataDetail(xmlElement, "interestRateNegativeBankElement", "negativeSaldoConfiguration", "bankAccount"), interestRateNegativeBankFieldIndex, currentTransaction);
      this.writeField(readParentBookingDataDetail(xmlElement, "interestRateNegativeGuVElement", "negativeSaldoConfiguration", "deltaAccount"), interestRateNegativeGuVFieldIndex, currentTransaction);
      this.setInterestRateConfiguration(new InterestRateConfiguration(xmlElement.getChild("interestConfigurationData")));
      List<ValueHolder> valueHolders = new ArrayList();
      Iterator childIterator = xmlElement.getChildren("calculationBaseElement").iterator();

      while(childIterator.hasNext()) {
         LNElement valueHolderElement = (LNElement)childIterator.next();
         long valueHolderOID = XMLUtil.getLong(valueHolderElement, "calculationBaseOID");
         // Each restored bookable account is registered with the manager here, because
         // setCalculationBase does not do that.
         ValueHolder holder = (ValueHolder)XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(valueHolderOID);
         valueHolders.add(holder);
         if (holder instanceof BookableAccount) {
            SummaRoot.current().getAccountCalculationBaseManager().addAccountCalculationBase((BookableAccount)holder);
         }
      }

      this.setCalculationBase(valueHolders);
      this.setValuationLevelDelta((ValuationLevelDelta)XMLRestoreContext.getIdentifiableThrowRuntimeException(xmlElement, "valuationLevelOID"));
      this.setBaseValuationLevel((ValuationLevel)XMLRestoreContext.getIdentifiableThrowRuntimeException(xmlElement, "baseValuationLevelOID"));
      if (XMLUtil.containsAttribute(xmlElement, "profitCenterOID")) {
         this.writeField((ProfitCenter)XMLRestoreContext.getIdentifiableThrowRuntimeException(xmlElement, "profitCenterOID"), profitCenterFieldIndex, currentTransaction);
         // A resolved profit center that is a FinancialArea is dropped, leaving no profit center.
         if (this.readField(profitCenterFieldIndex, currentTransaction) instanceof FinancialArea) {
            this.writeField(null, profitCenterFieldIndex, currentTransaction);
         }
      }

      if (XMLUtil.containsAttribute(xmlElement, "transactionCurrencyOID")) {
         this.setTransactionCurrency((TransactionCurrency)XMLRestoreContext.getIdentifiableThrowRuntimeException(xmlElement, "transactionCurrencyOID"));
      } else {
         // Older data without a currency gets the financial area's default transaction currency.
         this.setTransactionCurrency(this.getFinancialArea().getCurrencySupport().getDefaultTransactionCurrency());
      }

      // The accrual detail has no older parent element; without its own element, the legacy
      // fallback reads the given name from the event element.
      this.writeField(this.readBookingDataDetail(xmlElement, "accrualBankElement", "NoLegacy"), accrualBankFieldIndex, currentTransaction);
      PersistentMediaDocument importDocument = PersistentMediaDocument.fromXMLElement(xmlElement, "DescriptionDocument", null, this.getObjectID());
      this.setPersistentMediaDocument(importDocument);
      childIterator = xmlElement.getChildren("persistentLastBookingABs").iterator();

      Month lastBookingMonth;
      while(childIterator.hasNext()) {
         LNElement pabValue = (LNElement)childIterator.next();
         // Legacy keys sit one month ahead of the current layout, so each is moved back a month: a
         // legacy key for Feb is stored as Jan.
         lastBookingMonth = MonthFactory.createMonth(XMLUtil.getInteger(pabValue, "key")).createMonth(-1);
         this.lastBookingBaseEndValues.put(lastBookingMonth.toPersistent(), XMLUtil.getLong(pabValue, "value"));
      }

      // Read after the legacy entries, so current-format values replace legacy ones that have the
      // same key.
      childIterator = xmlElement.getChildren("LastBookingBaseEndValues").iterator();

      while(childIterator.hasNext()) {
         LNElement pabValue = (LNElement)childIterator.next();
         this.lastBookingBaseEndValues.put(XMLUtil.getInteger(pabValue, "key"), XMLUtil.getLong(pabValue, "value"));
      }

   }

   private BookingDataDetail readBookingDataDetail(LNElement xmlElement, String dataDetailElementName, String legacyAccountName) {
      LNElement dataDetailElement = xmlElement.getChild(dataDetailElementName);
      return dataDetailElement != null ? new BookingDataDetail(dataDetailElement, BookingDataDetail.USE_POSITIVE_FOR_MASTER_ACCOUNT) : BookingDataDetail.createLegacy(xmlElement, legacyAccountName);
   }

   private BookingDataDetail readParentBookingDataDetail(LNElement xmlElement, String dataDetailElementName, String parentElementName, String legacyAccountAttributeName) {
      LNElement dataDetailElement = xmlElement.getChild(dataDetailElementName);
      return dataDetailElement != null ? new BookingDataDetail(dataDetailElement, BookingDataDetail.USE_POSITIVE_FOR_MASTER_ACCOUNT) : BookingDataDetail.createLegacy(xmlElement.getChild(parentElementName), legacyAccountAttributeName);
   }

   /**
    * Throws when the positive bank, negative bank or accrual state from the data provider is
    * PART_AFFECTS. The German message asks for both accounts of a saldo switch pair to be in the
    * calculation base.
    */
   private void validateAffectionStates() throws IllegalUserActionException {
      PersistentCreditLineInterestBEDataProvider dataProvider = new PersistentCreditLineInterestBEDataProvider(this);
      CreditLineInterestBEDataProvider.AffectionState positiveSaldoState = dataProvider.getPositiveBankAffectionState();
      CreditLineInterestBEDataProvider.AffectionState negativeSaldoState = dataProvider.getNegativeBankAffectionState();
      CreditLineInterestBEDataProvider.AffectionState journalAccountsState = dataProvider.getAccrualBankAffectionState();
      if (positiveSaldoState.equals(CreditLineInterestBEDataProvider.AffectionState.PART_AFFECTS) || negativeSaldoState.equals(CreditLineInterestBEDataProvider.AffectionState.PART_AFFECTS) || journalAccountsState.equals(CreditLineInterestBEDataProvider.AffectionState.PART_AFFECTS)) {
         throw new IllegalUserActionException((Data)UIText.DE("Sofern die Berechnungsgrundlage Saldowechselkonten enth\u00e4lt, m\u00fcssen zwingend sowohl das positive als auch das negative Saldowechselkonto Teil der Berechnungsgrundlage sein. Dies ist zurzeit nicht der Fall."));
      }
   }

   /**
    * Indices 0–9 belong to the superclass; 10–25 map to this class's fields in the order of the
    * *FieldIndex constants below.
    */
   public Object _ln_getFieldValue(int index) {
      if (index < 10) {
         return super._ln_getFieldValue(index);
      }

      switch (index - 10) {
         case 0:
            return this.calculationBase;
         case 1:
            return this.lastBookingBaseEndValues;
         case 2:
            return this.valuationLevelDelta;
         case 3:
            return this.baseValuationLevel;
         case 4:
            return this.profitCenter;
         case 5:
            return this.transactionCurrency;
         case 6:
            return this.interestRateConfiguration;
         case 7:
            return this.saldoType;
         case 8:
            return this.bankBookingPeriodicity;
         case 9:
            return this.deltaBookingPeriodicity;
         case 10:
            return this.interestRatePositiveBank;
         case 11:
            return this.interestRatePositiveGuV;
         case 12:
            return this.interestRateNegativeBank;
         case 13:
            return this.interestRateNegativeGuV;
         case 14:
            return this.accrualBank;
         case 15:
            return this.calculateGraduatedInterests;
         default:
            throw new IllegalStateException("wrong index: " + index);
      }
   }

   /**
    * Stores a value by absolute index, in the same mapping as _ln_getFieldValue; the value must
    * already have the field's type.
    */
   public void _ln_setFieldValue(int index, Object value) {
      if (index < 10) {
         super._ln_setFieldValue(index, value);
         return;
      }

      switch (index - 10) {
         case 0:
            this.calculationBase = (PersistentList)value;
            return;
         case 1:
            this.lastBookingBaseEndValues = (PersistentMap)value;
            return;
         case 2:
            this.valuationLevelDelta = (ValuationLevelDelta)value;
            return;
         case 3:
            this.baseValuationLevel = (ValuationLevel)value;
            return;
         case 4:
            this.profitCenter = (ProfitCenter)value;
            return;
         case 5:
            this.transactionCurrency = (TransactionCurrency)value;
            return;
         case 6:
            this.interestRateConfiguration = (InterestRateConfiguration)value;
            return;
         case 7:
            this.saldoType = (CreditLineInterestOptions.SaldoType)value;
            return;
         case 8:
            this.bankBookingPeriodicity = (CreditLineInterestOptions.BankBookingPeriodicity)value;
            return;
         case 9:
            this.deltaBookingPeriodicity = (CreditLineInterestOptions.DeltaBookingPeriodicity)value;
            return;
         case 10:
            this.interestRatePositiveBank = (BookingDataDetail)value;
            return;
         case 11:
            this.interestRatePositiveGuV = (BookingDataDetail)value;
            return;
         case 12:
            this.interestRateNegativeBank = (BookingDataDetail)value;
            return;
         case 13:
            this.interestRateNegativeGuV = (BookingDataDetail)value;
            return;
         case 14:
            this.accrualBank = (BookingDataDetail)value;
            return;
         case 15:
            this.calculateGraduatedInterests = (Boolean)value;
            return;
         default:
            throw new IllegalStateException("wrong index: " + index);
      }
   }

   public int _ln_getFieldCount() {
      // Ten superclass fields plus this class's sixteen.
      return 26;
   }

   /**
    * Names follow the same index mapping as _ln_getFieldValue.
    */
   public String _ln_getFieldName(int index) {
      if (index < 10) {
         return super._ln_getFieldName(index);
      }

      switch (index - 10) {
         case 0:
            return "calculationBase";
         case 1:
            return "lastBookingBaseEndValues";
         case 2:
            return "valuationLevelDelta";
         case 3:
            return "baseValuationLevel";
         case 4:
            return "profitCenter";
         case 5:
            return "transactionCurrency";
         case 6:
            return "interestRateConfiguration";
         case 7:
            return "saldoType";
         case 8:
            return "bankBookingPeriodicity";
         case 9:
            return "deltaBookingPeriodicity";
         case 10:
            return "interestRatePositiveBank";
         case 11:
            return "interestRatePositiveGuV";
         case 12:
            return "interestRateNegativeBank";
         case 13:
            return "interestRateNegativeGuV";
         case 14:
            return "accrualBank";
         case 15:
            return "calculateGraduatedInterests";
         default:
            throw new IllegalStateException("wrong index: " + index);
      }
   }

   /**
    * None of this class's sixteen fields is swapped.
    */
   public boolean _ln_isSwappedField(int index) {
      if (index < 10) {
         return super._ln_isSwappedField(index);
      }

      switch (index - 10) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
            return false;
         default:
            throw new IllegalStateException("wrong index: " + index);
      }
   }

   // field indices are offset by the 10 fields of the superclass
   private Object readField(int fieldIndex, Transaction transaction) {
      // Reads go through the transaction's change manager rather than the Java field.
      return this._ln_getChangeManager(transaction).getFieldValue(this, fieldIndex + 10, transaction);
   }

   private void writeField(Object value, int fieldIndex, Transaction transaction) {
      this._ln_getChangeManager(transaction).setFieldValue(this, fieldIndex + 10, value, transaction);
   }

   /**
    * Swap data uses the superclass field count as its offset.
    */
   private Object readSwapData(int fieldIndex, Transaction transaction) {
      return transaction.readSwapData(this, fieldIndex + super._ln_getFieldCount());
   }

   private void writeSwapData(Object value, int fieldIndex, Transaction transaction) {
      transaction.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data)value);
   }

   /**
    * Persistence-layer constructors delegate to the superclass only; unlike the other constructors
    * they create no collections and no booking details.
    */
   public CreditLineInterestCalcBE(LogConstructorElement element) {
      super(element);
   }

   public CreditLineInterestCalcBE(InstanceConstructorElement element) {
      super(element);
   }

   /**
    * Indices relative to this class; readField and writeField add the superclass offset of 10.
    */
   private static int calculationBaseFieldIndex = 0;
   private static int lastBookingBaseEndValuesFieldIndex = 1;
   private static int valuationLevelDeltaFieldIndex = 2;
   private static int baseValuationLevelFieldIndex = 3;
   private static int profitCenterFieldIndex = 4;
   private static int transactionCurrencyFieldIndex = 5;
   private static int interestRateConfigurationFieldIndex = 6;
   private static int saldoTypeFieldIndex = 7;
   private static int bankBookingPeriodicityFieldIndex = 8;
   private static int deltaBookingPeriodicityFieldIndex = 9;
   private static int interestRatePositiveBankFieldIndex = 10;
   private static int interestRatePositiveGuVFieldIndex = 11;
   private static int interestRateNegativeBankFieldIndex = 12;
   private static int interestRateNegativeGuVFieldIndex = 13;
   private static int accrualBankFieldIndex = 14;
   private static int calculateGraduatedInterestsFieldIndex = 15;
   private static int spareFieldIndex = 16;
}
