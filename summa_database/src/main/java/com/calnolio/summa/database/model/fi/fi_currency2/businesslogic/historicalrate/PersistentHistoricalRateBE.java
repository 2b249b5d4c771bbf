/*
 * Stores and books a currency revaluation at historical rates for one month, one valuation level
 * delta and one transaction currency. Its state lives in five persistent slots that the
 * transaction's change manager reads and writes at field indices 10 to 14. Edits arrive through
 * updateBookingHandler: the holder is validated, then currency, valuation level, details, month,
 * name and rates are rewritten, recording change events for changed values, and the booking
 * entries are registered. generateDataContainer and generateHistoricalRateBEDataHolder turn the
 * stored state back into GUI and holder objects, and addBookings feeds it to a booked-values
 * provider. fillXMLElement and restoreFromXml write the same state to XML and read it back.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.summa.database.model.businessevent.audittrail.AuditTrailChecker;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.permission.PermissionStore;
import com.calnolio.sarah.database.model.changeevent.util.parameter.MonthParameter;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.AuditTrailCheckableBusinessEvent;
import com.calnolio.summa.database.model.businessevent.BookingTextData;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.BusinessEventPermissionUtil;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.businessevent.InvisibleBusinessEvent;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.TaskableBusinessEvent;
import com.calnolio.summa.database.model.businessevent.ValidateBusinessEventAccountPlacementHelper;
import com.calnolio.summa.database.model.businessevent.transactiontype.DefaultTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.changeevent.util.parameter.CurrencyRateParameter;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.HistoricalRateBookedValuesProvider;
import com.calnolio.summa.database.model.fi.fi_currency2.api.HistoricalRateJournalHandler;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.PersistentCurrencyConversion;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.HistoricalRateBEDataContainer;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UIUnicodeData;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_encode.Encodings;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * An invisible, audit-trail checkable business event that adds five persistent fields to the ten
 * it inherits. Its code reads those fields only through getSlotValue, except inside the _ln_
 * accessors.
 */
public class PersistentHistoricalRateBE extends TaskableBusinessEvent implements InvisibleBusinessEvent,
                                                                                 AuditTrailCheckableBusinessEvent,
                                                                                 DefaultObjectGraphMember {
    /**
     * Backing fields for the slots below. They are filled and read by _ln_setFieldValue and
     * _ln_getFieldValue, so their order must match the switch cases there. The month is kept in
     * the string form produced by Month.makePersistent.
     */
    private String persistentMonth;
    private ValuationLevelDelta valuationLevelDelta;
    private TransactionCurrency transactionCurrency;
    private PersistentHistoricalRateBERates historicalBERates;
    private PersistentList<PersistentHistoricalRateBEDetails> persistentHistoricalRateBEDetailList;
    /**
     * Slot numbers are relative to the ten inherited fields: slot i is field index 10 + i. For
     * example, RATES_SLOT 3 is field 13, which is the historicalBERates case in _ln_getFieldValue.
     */
    private static int MONTH_SLOT = 0;
    private static int VALUATION_LEVEL_SLOT = 1;
    private static int CURRENCY_SLOT = 2;
    private static int RATES_SLOT = 3;
    private static int DETAILS_SLOT = 4;
    private static int UNUSED_SLOT = 5;

    /**
     * Default constructor called during normal operation (create).
     */
    public PersistentHistoricalRateBE(@NotNull TimeLevel timeLevel, @NotNull FinancialArea financialArea,
            @NotNull NameData nameData) {
        super(timeLevel, financialArea);

        // The details list is created before anything else, because every bulk-edit method and
        // registerEntries iterate it. Month, rates and currency stay unset until the first
        // updateBookingHandler call.
        setSlotValue(new PersistentArrayList<>(), DETAILS_SLOT);

        setName(nameData);
        // Records a change event for the new object, with the event acting as both the changed
        // object and its context.
        ChangeEventService.get().create(this, this, 1005);
    }

    /**
     * Constructor called during XML import (restore).
     */
    public PersistentHistoricalRateBE(LNElement element) {
        super(element);

        // restoreFromXml appends each detail element to this list, so the list must exist before
        // the call.
        setSlotValue(new PersistentArrayList<>(), DETAILS_SLOT);

        restoreFromXml(element);
    }

    /**
     * @return the month this business event is valid for
     */
    public Month getMonth() {
        // Turns the stored period string back into a Month. The cast assumes the string always
        // names a month, which setMonth and restoreFromXml are expected to ensure.
        return (Month) PeriodFactory.createPeriod((String) getSlotValue(MONTH_SLOT));
    }

    /**
     * @return the ValuationLevelDelta this business event is valid for
     */
    @Override
    public ValuationLevelDelta getValuationLevelDelta() {
        return (ValuationLevelDelta) getSlotValue(VALUATION_LEVEL_SLOT);
    }

    /**
     * @return the details of this business event
     */
    public PersistentList<PersistentHistoricalRateBEDetails> getPersistentHistoricalRateBEDetailList() {
        // Raw cast of the slot value. The slot only ever receives a PersistentArrayList or a value
        // restored by _ln_setFieldValue.
        return (PersistentList) getSlotValue(DETAILS_SLOT);
    }

    /**
     * @return The historical rates for each display currency for the booking
     */
    public PersistentHistoricalRateBERates getHistoricalBERates() {
        return (PersistentHistoricalRateBERates) getSlotValue(RATES_SLOT);
    }

    /**
     * @return The transaction currency for the business event
     */
    @Override
    @NotNull
    public TransactionCurrency getTransactionCurrency() {
        return (TransactionCurrency) getSlotValue(CURRENCY_SLOT);
    }

    @Override
    public String getDescription() {
        // The description is always empty for this event type.
        return "";
    }

    @Override
    public BusinessEventDataContainer decimalDigitsChanged(Set<Account>[] origAccounts,
            int[] origDecimalDigits, int[] newDecimalDigits) {
        // Set once any detail is rescaled. It decides whether callers see a change.
        boolean decimalDigitsChanged = false;
        for (Iterator<PersistentHistoricalRateBEDetails> iter = getPersistentHistoricalRateBEDetailList().iterator(); iter.hasNext();) {
            PersistentHistoricalRateBEDetails detail = iter.next();
            long oldValue = detail.getValue();
            // origAccounts, origDecimalDigits and newDecimalDigits are parallel arrays. A detail
            // is rescaled only for the first account set that contains its account (break), so an
            // account listed in two sets is never converted twice.
            for (int i = 0; i < origAccounts.length; i++) {
                if (origAccounts[i].contains(detail.getAccount())) {
                    detail.setValue(MathUtil.convertLegacy(oldValue, origDecimalDigits[i], newDecimalDigits[i]));
                    decimalDigitsChanged = true;
                    break;
                }
            }
        }

        // An empty detail list, or one whose accounts appear in no set, yields NO_CHANGES.
        if (decimalDigitsChanged) {
            return BusinessEventDataContainer.DEFAULT;
        } else {
            return BusinessEventDataContainer.NO_CHANGES;
        }
    }

    /**
     * Returns if the evaluation date of the booking in this business event can be
     * in the planned period only, or in the planned and in the actual period.
     */
    @Override
    public PermittedTimeLevelType getPermittedTimeLevelType() {
        // Bookings of this event may be dated in actual as well as planning periods.
        return PermittedTimeLevelType.ACTUAL_AND_PLANNING;
    }

    @Override
    public BusinessEventDataContainer replaceAccounts(Set<Account> origAccounts, Account newAccount) {
        for (Iterator<PersistentHistoricalRateBEDetails> iter = getPersistentHistoricalRateBEDetailList().iterator(); iter.hasNext();) {
            PersistentHistoricalRateBEDetails detail = iter.next();
            Account sourceAccount = detail.getAccount();
            // Each detail whose account is replaced keeps its transaction type only if the new
            // account's category contains it. Otherwise the type is cleared, and addBookings then
            // falls back to the default transaction type. DEFAULT is returned even when no detail
            // matched.
            if (origAccounts.contains(sourceAccount)) {
                detail.setAccount(newAccount);
                if (detail.getTransactionType() != null) {
                    if (!newAccount.getTransactionCategory().containsTransactionType(detail.getTransactionType())) {
                        detail.setTransactionType(null);
                    }
                }
            }
        }

        return BusinessEventDataContainer.DEFAULT;
    }

    @Override
    public BusinessEventDataContainer replaceProfitCenters(Set<ProfitCenter> origProfitCenters,
                                                           ProfitCenter replacingProfitCenter) {
        for (Iterator<PersistentHistoricalRateBEDetails> iter = getPersistentHistoricalRateBEDetailList().iterator(); iter.hasNext();) {
            PersistentHistoricalRateBEDetails detail = iter.next();
            ProfitCenter profitCenter = detail.getProfitCenter();
            // Matching profit centers are replaced in every detail. The financial area is passed
            // so the detail can resolve the new center against it.
            if (origProfitCenters.contains(profitCenter)) {
                detail.setProfitCenter(replacingProfitCenter, getFinancialArea());
            }
        }

        return BusinessEventDataContainer.DEFAULT;
    }

    @Override
    public BusinessEventDataContainer replaceValuationLevelDelta(Set<ValuationLevelDelta> origVLDs, ValuationLevelDelta newVLD) {
        // There is only one valuation level delta per event, so it is replaced only when origVLDs
        // contains it.
        if (!origVLDs.contains(getValuationLevelDelta())) {
            return BusinessEventDataContainer.NO_CHANGES;
        }
        // Written directly, without a change event, unlike setValuationLevelDelta.
        setSlotValue(newVLD, VALUATION_LEVEL_SLOT);
        return BusinessEventDataContainer.DEFAULT;
    }

    @Override
    public BusinessEventDataContainer transactionCategoryChange(Set<Account>[] accounts,
                                                                TransactionCategory[] newTransactionCategories,
                                                                TransactionCategory newSourceTC) {

        for (Iterator<PersistentHistoricalRateBEDetails> iter = getPersistentHistoricalRateBEDetailList().iterator(); iter.hasNext();) {
            PersistentHistoricalRateBEDetails detail = iter.next();

            // A detail whose account lies in any of the sets keeps its transaction type only if
            // newSourceTC contains it. Otherwise the type is cleared. The newTransactionCategories
            // array isn't read here.
            for (Set<Account> accts : accounts) {
                if (accts.contains(detail.getAccount())) {
                    if (detail.getTransactionType() != null
                            && !newSourceTC.containsTransactionType(detail.getTransactionType())) {
                        detail.setTransactionType(null);
                    }
                }
            }
        }

        return BusinessEventDataContainer.DEFAULT;
    }

    /**
     * Performs no account placement checks for this event type.
     */
    @Override
    public void validateAccountPlacementChanged(ValidateBusinessEventAccountPlacementHelper validator) {
    }

    @Override
    public HistoricalRateBEDataContainer generateDataContainer() {
        // Builds the GUI container from the stored state. Time level and financial area come from
        // this event; createCopyFor overwrites them afterwards.
        HistoricalRateBEDataContainer dataContainer = new HistoricalRateBEDataContainer(getObjectID());
        super.fillDataContainer(dataContainer, getTimeLevel(), getFinancialArea());

        dataContainer.setTransactionCurrency(getTransactionCurrency().createIdentifiableView());

        dataContainer.setPeriod(getMonth());
        dataContainer.setName(getNameData().getGlobalName());
        dataContainer.setValuationLevelDelta((ValuationLevelTreeDataNode) getValuationLevelDelta().createIdentifiableView());

        // rates
        Set<CurrencyConversion> currencyConversions = getFinancialArea().getCurrencySupport()
                .getActiveCurrencyConversionsBySource(getTransactionCurrency());
        for (Iterator<CurrencyConversion> iter = currencyConversions.iterator(); iter.hasNext();) {
            CurrencyConversion currencyConversion = iter.next();
            DisplayCurrency displayCurrency = currencyConversion.getDisplayCurrency();
            dataContainer.setRate(
                    displayCurrency.createIdentifiableView(),
                    getHistoricalBERates().getRate(displayCurrency));
        }

        // details
        for (Iterator<PersistentHistoricalRateBEDetails> iter = getPersistentHistoricalRateBEDetailList().iterator(); iter.hasNext();) {
            PersistentHistoricalRateBEDetails detail = iter.next();
            // The stored long value is interpreted with the transaction currency's decimal digits,
            // so the same long shows differently if those digits change. decimalDigitsChanged
            // rescales it for that reason.
            FormattedNumber value = new FormattedNumber(detail.getValue(), getTransactionCurrency().getDecimalDigits(),
                    true);

            Account account = detail.getAccount();
            // Optional references (transaction type, profit center, partner) stay null in the
            // container when the detail has none. Defaults are not substituted here.
            TransactionTypeTreeDataNode transactionType = (detail.getTransactionType() != null) ? detail.getTransactionType().createIdentifiableView()
                                                                                               : null;
            IdentifiableView profitCenter = (detail.getProfitCenter() != null) ? detail.getProfitCenter().createIdentifiableView()
                                                                               : null;
            LegalEntityPartnerItemTreeDataNode legalEntityPartner = (detail.getLegalEntityPartnerItem() != null) ? detail.getLegalEntityPartnerItem().createIdentifiableView()
                                                                                                                 : null;

            dataContainer.addDetail(account.createIdentifiableView(), value,
                    transactionType, profitCenter, legalEntityPartner);

        }

        return dataContainer;
    }

    @Override
    @NotNull
    public MonthRange getMonthRange() {
        return new MonthRange(getMonth(), getMonth());
    }

    @Override
    @NotNull
    public BusinessEvent getBusinessEvent() {
        return this;
    }

    public HistoricalRateBEDataHolder generateHistoricalRateBEDataHolder() {
        // The same content as generateDataContainer, but kept as model objects instead of
        // identifiable views. The time level comes from the journal, not from getTimeLevel.
        HistoricalRateBEDataHolder holder = new HistoricalRateBEDataHolder(this.getObjectID(),
                this.getNameData().getGlobalName(), this.getJournal().getTimeLevel(), this.getFinancialArea());

        holder.setTransactionCurrency(getTransactionCurrency());
        holder.setPeriod(getMonth());
        holder.setValuationLevelDelta(getValuationLevelDelta());

        // rates
        Set<CurrencyConversion> currencyConversions = getFinancialArea().getCurrencySupport()
                .getActiveCurrencyConversionsBySource(getTransactionCurrency());
        for (Iterator<CurrencyConversion> iter = currencyConversions.iterator(); iter.hasNext();) {
            CurrencyConversion currencyConversion = iter.next();
            DisplayCurrency displayCurrency = currencyConversion.getDisplayCurrency();
            holder.setRate(displayCurrency, getHistoricalBERates().getRate(displayCurrency));
        }

        // details
        for (Iterator<PersistentHistoricalRateBEDetails> iter = getPersistentHistoricalRateBEDetailList().iterator(); iter.hasNext();) {
            PersistentHistoricalRateBEDetails detail = iter.next();
            FormattedNumber value = new FormattedNumber(detail.getValue(), getTransactionCurrency().getDecimalDigits(),
                    true);

            Account account = detail.getAccount();
            TransactionType transactionType = detail.getTransactionType();
            ProfitCenter profitCenter = detail.getProfitCenter();
            LegalEntityPartnerItem legalEntityPartner = detail.getLegalEntityPartnerItem();

            // The cast holds because details store BookableAccount instances (see
            // registerEntries).
            holder.addDetail((BookableAccount) account, legalEntityPartner, transactionType, profitCenter, value);

        }
        return holder;
    }

    /**
     * Creates a new business event with this event's name in the given journal and copies the description document.
     */
    @Override
    public BusinessEvent newInstance(Journal journal) {
        // Only the name and the description document are carried over. The constructor records the
        // creation change event, and month, rates, currency and details of the new event stay
        // empty until it is updated.
        PersistentHistoricalRateBE historicalRateBE = new PersistentHistoricalRateBE(journal.getTimeLevel(),
                journal.getFinancialArea().getFinancialArea(), getNameData());

        // The description is copied under the new event's object ID, so the two events don't share
        // one media document.
        historicalRateBE.setPersistentMediaDocument(PersistentMediaDocument.createCopy(getPersistentMediaDocument(),
                historicalRateBE.getObjectID()));

        return historicalRateBE;
    }

    /** {@inheritDoc} */
    @Override
    public void setDescriptionMediaDocument(MediaDocument mediaDocument) {
        // Merges the given document into the existing persistent one, keyed by this event's ID.
        setPersistentMediaDocument(PersistentMediaDocument.updateBy(getPersistentMediaDocument(), mediaDocument,
                getObjectID()));
    }

    @Override
    public BusinessEventDataContainer createCopyFor(Journal journal) {
        // A copy is refused when this event's month lies outside the target journal's usable month
        // range.
        if (!journal.getTimeLevel().getUsableMonthRange().contains(getMonth())) {
            return BusinessEventDataContainer.INVALID_MONTHRANGE;
        }

        HistoricalRateBEDataContainer dataContainer = generateDataContainer();
        // Refills the container with the target journal's time level and financial area, replacing
        // this event's own values set inside generateDataContainer.
        super.fillDataContainer(dataContainer, journal.getTimeLevel(), journal.getFinancialArea());

        return dataContainer;
    }

    @Override
    @NotNull
    public UIText getBusinessEventType() {
        // German UI label meaning "currency conversion".
        return UIText.DE("Währungsumrechnung");
    }

    @Override
    public String[] getDPSectionJavaClassNamesForTaskView() {
        // The client detail-panel section is referenced by class name as a string, so renaming
        // that class requires changing this literal.
        return new String[] {"com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels.historicalrate.HistoricalRateJournalHandlerDPSection"};
    }

    @Override
    public final short getChangeEventCategoryID() {
        // Fixed change-event category for this event type. It is final so subclasses can't change
        // it.
        return 64;
    }

    @Override
    public long getChangeEventContextOID() {
        // Change events of this event are grouped under its journal's object ID.
        return getJournal().getObjectID();
    }

    @Override
    public boolean hasUserReadPermission(PermissionStore permissionStore) {
        // Read access first requires that every used profit center and the valuation level are
        // granted. Only then are the superclass checks consulted.
        if (!BusinessEventPermissionUtil.grantsProfitCenters(this, permissionStore, false)
            || !BusinessEventPermissionUtil.grantsValuationLevel(getValuationLevelDelta(), permissionStore, false)) {
            return false;
        }
        return super.hasUserReadPermission(permissionStore);
    }

    @NotNull
    private List<PersistentHistoricalRateBEDetails> toDetails(@NotNull List<HistoricalRateBEDataHolder.Detail> list) {
        // Converts each holder detail into a persistent detail bound to this financial area. The
        // same conversion serves detailsChanged for comparison and updateFromHolder for storage.
        return list.stream() //
                .map(t -> new PersistentHistoricalRateBEDetails(t, this.getFinancialArea())) //
                .collect(Collectors.toList());
    }

    /**
     * Returns true at the first difference found, checking in order: month, valuation level,
     * currency, rates, details. Each comparison treats null on both sides as equal and null on one
     * side as a change.
     */
    boolean needsUpdate(HistoricalRateBEDataHolder holder) {
        // compares period, valuation level, currency, rates and details
        if (getMonth() != null) {
            if (!getMonth().equals(holder.getPeriod())) {
                return true;
            }
        } else {
            if (holder.getPeriod() != null) {
                return true;
            }
        }

        if (getValuationLevelDelta() != null) {
            if (!getValuationLevelDelta().equals(holder.getValuationLevelDelta())) {
                return true;
            }
        } else {
            if (holder.getValuationLevelDelta() != null) {
                return true;
            }
        }

        if (getTransactionCurrency() != null) {
            if (!getTransactionCurrency().equals(holder.getTransactionCurrency())) {
                return true;
            }
        } else {
            if (holder.getTransactionCurrency() != null) {
                return true;
            }
        }

        // Missing stored rates or a missing detail list count as a change, and in those cases
        // ratesChanged and detailsChanged are not called.
        return getHistoricalBERates() == null || ratesChanged(holder.getRates())
                || getPersistentHistoricalRateBEDetailList() == null || detailsChanged(holder);
    }

    @Override
    public boolean shouldBeExported() {
        // Only events listed by at least one historical-rate journal handler of the journal folder
        // are exported.
        return isReferencedByHandler();
    }

    @Override
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> killRejectedReasons) {
        // Superclass reasons are gathered only if no reason has been added yet. The audit-trail
        // reason is always checked and appended.
        if (killRejectedReasons.isEmpty()) {
            super.fillWithKillRejectingReasons(killRejectedReasons);
        }

        fillWithAuditTrailKillRejectingReasons(killRejectedReasons);
    }

    /**
     * Audit trails that cover the event's adjustment level and month but don't authorize its
     * financial area keep the event from being deleted.
     */
    private void fillWithAuditTrailKillRejectingReasons(@NotNull List<MediaBlock> killRejectedReasons) {
        ValuationLevelDelta delta = getValuationLevelDelta();
        Month month = getMonth();
        FinancialArea area = getFinancialArea();
        // Without a valuation level, month or financial area there is nothing for an audit trail
        // to cover, so deletion is not blocked on this ground.
        if (delta == null || month == null || area == null) {
            return;
        }
        AuditTrailChecker<FinancialArea> checker = new AuditTrailChecker<>(getTimeLevel(), Set.of(delta), Set.of(month), Set.of(area));
        // Deletion is blocked only when some audit trail covers this level and month and none of
        // them permits this financial area. With no audit trail at all, nothing is added.
        if (checker.existsAtLeastOneAuditTrail(delta, month) && !checker.isPermittedByAuditTrails(delta, month, area)) {
            killRejectedReasons.add(new ParagraphBlock(new TextContent(UIText.textDE(
                    "Der Beleg '%1' kann nicht gelöscht werden, da sein Monat durch einen Audit Trail gesperrt ist!")
                    .param("%1", getNameData()).build())));
        }
    }

    protected void validateName(NameData name) {
        // Only requires a name to be present; no uniqueness check is made.
        IdentifiableUtil.validateNamePresence(name);
    }

    @Override
    @NotNull
    public Symbol getSymbol() {
        // This event type has no symbol.
        return Symbol.NIL;
    }

    @Override
    protected BusinessEventDataContainer fitToTimeLevelMonthRange(MonthRange range) {
        // Null is returned, rather than an adjusted month, when the month lies outside the given
        // range.
        if (range.contains(getMonth())) {
            return BusinessEventDataContainer.NO_CHANGES;
        } else {
            return null;
        }
    }

    @Override
    protected void updateBookingHandler(BusinessEventDataContainer dataContainer,
            EntryUpdateHandler entryUpdateHandler) {
        // A GUI container is first converted into a holder, so both inputs go through the same
        // updateFromHolder path. Any other container type updates nothing, yet entries are still
        // registered from the current state.
        if (dataContainer instanceof HistoricalRateBEDataContainer) {
            HistoricalRateBEDataHolder holder = new HistoricalRateBEDataHolder(
                    (HistoricalRateBEDataContainer) dataContainer);

            updateFromHolder(holder);
        } else if (dataContainer instanceof HistoricalRateBEDataHolder) {
            HistoricalRateBEDataHolder holder = (HistoricalRateBEDataHolder) dataContainer;
            updateFromHolder(holder);
        }
        registerEntries(entryUpdateHandler);
    }

    @Override
    protected boolean isClosable() {
        // Events of this type can never be closed.
        return false;
    }

    /**
     * Adds all booked values required for this business event to the specified booked values provider.
     *
     * @param bookedValuesProvider the booked values provider to which the booked values will be added
     */
    void addBookings(HistoricalRateBookedValuesProvider bookedValuesProvider) {

        // addBookings reads only events that already have entries. Until registerEntries has run,
        // the event contributes no bookings.
        Iterator<?> entries = EntryManager.getEntries(this);
        if (!entries.hasNext()) {
            return;
        }

        TimeLevel dataLevel = getTimeLevel();
        MonthRange monthRange = dataLevel.getMonthRange();
        // Bookings are addressed by the month's offset from the first month of the time level's
        // range, not by calendar month.
        int relativePeriod = getMonth().subtract(monthRange.getFirstMonth());
        // Fallbacks used when a detail leaves profit center, partner or transaction type unset.
        ProfitCenter defaultProfitCenter = getFinancialArea().getDefaultProfitCenter();
        LegalEntityPartnerItem defaultLegalEntityPartner = SummaRoot.current()
                .getLegalEntityPartnerFacade()
                .getDefaultLegalEntityPartner();
        DefaultTransactionType defaultTransactionType = SummaRoot.current()
                .getTransactionTypeModel()
                .getDefaultTransactionType();

        // Looked up once, so every detail is booked into the same set of display currencies.
        Set<CurrencyConversion> currencyConversions = getFinancialArea().getCurrencySupport().getActiveCurrencyConversionsBySource(getTransactionCurrency());

        for (Iterator<PersistentHistoricalRateBEDetails> iter = getPersistentHistoricalRateBEDetailList().iterator(); iter.hasNext();) {
            PersistentHistoricalRateBEDetails detail = iter.next();

            long value = detail.getValue();

            // Unlike registerEntries, which falls back to the financial area itself, bookings here
            // fall back to the area's default profit center.
            ProfitCenter profitCenter;
            if (detail.getProfitCenter() != null) {
                profitCenter = detail.getProfitCenter();
            } else {
                profitCenter = defaultProfitCenter;
            }

            LegalEntityPartnerItem legalEntityPartnerItem;
            if (detail.getLegalEntityPartnerItem() != null) {
                legalEntityPartnerItem = detail.getLegalEntityPartnerItem();
            } else {
                legalEntityPartnerItem = defaultLegalEntityPartner;
            }

            TransactionType transactionType;
            if (detail.getTransactionType() != null) {
                transactionType = detail.getTransactionType();
            } else {
                transactionType = defaultTransactionType;
            }

            // source currency booking
            bookedValuesProvider.addBooking(getValuationLevelDelta(),
                    relativePeriod,
                    detail.getAccount(),
                    profitCenter,
                    legalEntityPartnerItem,
                    transactionType,
                    getTransactionCurrency(),
                    getTransactionCurrency().getDisplayCurrency(),
                    value);

            // display currency booking
            for (CurrencyConversion conversion : currencyConversions) {
                // Each active conversion gets its own booking, with the value converted by the
                // stored historical rate for that display currency. The booking just above uses
                // the raw value in the transaction currency's own display currency.
                long displayValue = getHistoricalBERates().calculateDisplayValue(value,
                                                                                 conversion.getTransactionCurrency(),
                                                                                 conversion.getDisplayCurrency());

                bookedValuesProvider.addBooking(getValuationLevelDelta(),
                        relativePeriod,
                        detail.getAccount(),
                        profitCenter,
                        legalEntityPartnerItem,
                        transactionType,
                        conversion.getTransactionCurrency(),
                        conversion.getDisplayCurrency(),
                        displayValue);
            }

        }
    }

    /**
     * Detects any difference between the stored rates and the given rates. Doubles are compared
     * exactly with !=, so even a tiny rounding difference counts as a change.
     */
    private boolean ratesChanged(Map<DisplayCurrency, Double> rates) {
        // Example: stored {A: 1.1, B: 0.9} and given {A: 1.1} gives 2 > 1, so the result is true
        // at once.
        if (getHistoricalBERates().getDisplayCurrencyOIDToRateMap().size() > rates.size()) {
            // more stored rates than given ones: at least one display currency was removed
            return true;
        }
        // Object IDs are collected because the stored map is keyed by display-currency OID, not by
        // the currency object.
        Set<Long> checkedOIDs = new HashSet<>();
        for (Map.Entry<DisplayCurrency, Double> detail : rates.entrySet()) {
            DisplayCurrency displayCurrency = detail.getKey();
            double rate = detail.getValue();
            if (rate != getHistoricalBERates().getRate(displayCurrency)) {
                return true;
            }
            checkedOIDs.add(displayCurrency.getObjectID());
        }

        // A stored currency that was never checked means the given map swapped it for another one
        // of equal count. Example: stored {A, B}, given {A, C} returns true here if C's rate
        // didn't already differ.
        for (Map.Entry<Long, Double> detail : getHistoricalBERates().getDisplayCurrencyOIDToRateMap().entrySet()) {
            if (!checkedOIDs.contains(detail.getKey())) {
                return true;
            }
        }
        return false;
    }

    private boolean detailsChanged(HistoricalRateBEDataHolder holder) {
        List<PersistentHistoricalRateBEDetails> persistentDetails = toDetails(holder.getDetails());
        // Relies on list equality of the persistent details, so the same rows in a different order
        // also count as a change.
        return !getPersistentHistoricalRateBEDetailList().equals(persistentDetails);
    }

    private void updateFromHolder(HistoricalRateBEDataHolder holder) {
        // Validation runs before any setter, so an invalid holder throws
        // IllegalUserActionException and leaves the event unchanged.
        validateHolder(holder);

        setValuationLevelDelta(holder.getValuationLevelDelta());

        setTransactionCurrency(holder.getTransactionCurrency());

        List<HistoricalRateBEDataHolder.Detail> details = holder.getDetails();

        // Details are replaced wholesale rather than merged. Old detail objects are dropped from
        // the list.
        getPersistentHistoricalRateBEDetailList().clear();
        getPersistentHistoricalRateBEDetailList().addAll(toDetails(details)); // copy

        // The month is set after the details. setMonth throws for a null period, but
        // validateHolder has already rejected that case.
        setMonth(holder.getPeriod());

        setName((NameData) holder.getName());

        // Rates go last, through updateRates, which records change events per changed rate.
        updateRates(holder.getRates());
    }

    private void updateRates(Map<DisplayCurrency, Double> rawRates) {
        PersistentHistoricalRateBERates oldRates = getHistoricalBERates();
        // A new rates object is always stored, even when nothing changed. The equality check only
        // decides whether change events are recorded.
        setSlotValue(new PersistentHistoricalRateBERates(rawRates), RATES_SLOT);
        if (Util.equals(oldRates, getHistoricalBERates())) {
            // nothing changed
            return;
        }

        // Only currencies present in the new map are checked. A rate dropped from the map records
        // no change event of its own.
        for (Iterator<DisplayCurrency> iter = rawRates.keySet().iterator(); iter.hasNext();) {
            DisplayCurrency displayCurrency = iter.next();

            // With no previous rates, every given currency records a change event carrying its new
            // rate.
            if (oldRates == null
                    || getHistoricalBERates().getRate(displayCurrency) != oldRates.getRate(displayCurrency)) {
                ChangeEventService.get().create(this, this, 1007,
                        new CurrencyRateParameter(getHistoricalBERates().getRate(displayCurrency)));
            }
        }
    }

    private void setMonth(Month month) {
        // A missing period is reported to the user, naming this event.
        if (month == null) {
            throw new IllegalUserActionException(UIText.textDE(
                    "Sie haben für den Sachverhalt '%1' keine Periode angegeben!").param("%1", (Data) getName()).build());
        }

        // A change event is recorded only when the persistent month string actually differs from
        // the stored one.
        if (!Util.equals((String) getSlotValue(MONTH_SLOT), month.makePersistent()) && month.makePersistent() != null) {
            ChangeEventService.get().create(this, this, 1007,
                    new MonthParameter(month));
        }
        setSlotValue(month.makePersistent(), MONTH_SLOT);
    }

    private void setValuationLevelDelta(ValuationLevelDelta valuationLevelDelta) {
        // A change event is recorded only for a change to a non-null level. Clearing the level to
        // null is stored silently.
        if (!Util.equals((ValuationLevelDelta) getSlotValue(VALUATION_LEVEL_SLOT), valuationLevelDelta)
                && valuationLevelDelta != null) {
            ChangeEventService.get().create(this, this, 5021);
        }

        setSlotValue(valuationLevelDelta, VALUATION_LEVEL_SLOT);
    }

    private void setTransactionCurrency(TransactionCurrency transactionCurrency) {
        // The message prefix marks a case expected never to occur, because validateHolder rejects
        // a null currency first.
        if (transactionCurrency == null) {
            throw new IllegalArgumentException("snh: No TransactionCurrency set!");
        }

        // A change event is recorded for any change, including the first assignment after creation
        // or during restore.
        if (!Util.equals((TransactionCurrency) getSlotValue(CURRENCY_SLOT), transactionCurrency)) {
            ChangeEventService.get().create(this, this, 5021);
        }

        setSlotValue(transactionCurrency, CURRENCY_SLOT);
    }

    private void registerEntries(EntryUpdateHandler entryUpdateHandler) {

        // The handler is told which valuation level and currency this event uses before any entry
        // is added.
        entryUpdateHandler.registerValuationLevel(this, getValuationLevelDelta());
        entryUpdateHandler.registerTransactionCurrency(this, getTransactionCurrency());

        for (Iterator<PersistentHistoricalRateBEDetails> iter = getPersistentHistoricalRateBEDetailList().iterator(); iter.hasNext();) {

            PersistentHistoricalRateBEDetails detail = iter.next();
            BookableAccount account = detail.getAccount();
            // A detail without a profit center books on the financial area itself.
            ProfitCenter profitCenter = detail.getProfitCenter() != null ? detail.getProfitCenter() : getFinancialArea();
            LegalEntityPartnerItem legalEntityPartner = detail.getLegalEntityPartnerItem();
            TransactionType transactionType = detail.getTransactionType();
            long value = detail.getValue();

            // informs handler about used value objects
            entryUpdateHandler.registerAccount(this, account);
            // A partner is registered only when present, but null is still passed through to
            // addEntry.
            if (legalEntityPartner != null) {
                entryUpdateHandler.registerLegalEntityPartnerValueProvider(this, legalEntityPartner);
            }
            // Each detail yields two entries, both dated the first day of the month, both in the
            // transaction currency, and both carrying the event's display name as booking text.
            // The first has -value and no rates; the second has +value with the historical rates
            // attached. For a value of 500, this gives -500 and +500.
            entryUpdateHandler.registerProfitCenter(this, profitCenter);

            // generate booktexts for bookings
            Text text = Text.safeValueOf(DisplayDataFormatContextManager.toDisplayString(getNameData()));

            // backbook original currency
            entryUpdateHandler.getBEHandler(this, getValuationLevelDelta()).addEntry(account,
                                                                                     profitCenter,
                                                                                     LisaTimeUtil.toDate(
                                                                                             getMonth().getFirstDay()),
                                                                                     transactionType,
                                                                                     legalEntityPartner,
                                                                                     -value,
                                                                                     null,
                                                                                     new BookingTextData(text),
                                                                                     getTransactionCurrency());

            // backbook other currencies
            entryUpdateHandler.getBEHandler(this, getValuationLevelDelta()).addEntry(account,
                                                                                     profitCenter,
                                                                                     LisaTimeUtil.toDate(
                                                                                             getMonth().getFirstDay()),
                                                                                     transactionType,
                                                                                     legalEntityPartner,
                                                                                     value,
                                                                                     getHistoricalBERates(),
                                                                                     new BookingTextData(text),
                                                                                     getTransactionCurrency());

        }
    }

    private boolean isReferencedByHandler() {
        // True when any historical-rate journal handler in this journal's folder lists this event.
        // It drives shouldBeExported.
        Predicate<HistoricalRateJournalHandler> predicate = handler -> //
        handler.getAllHistoricalRateBEs().contains(this);

        return getJournal().getJournalFolderHandler().getAllHistoricalRateJournalHandlers() //
                .stream().anyMatch(predicate);
    }

    /**
     * Throws an IllegalUserActionException if <code>holder</code> is not valid.
     */
    private void validateHolder(HistoricalRateBEDataHolder holder) {
        // All problems are collected first and thrown together, so the user sees every missing
        // field at once.
        List<UIUnicodeData<?, ?>> problems = new ArrayList<>();

        if (holder.getPeriod() == null) {
            problems.add(UIText.DE("Kein Buchungsdatum angegeben!"));
        } else if (!getTimeLevel().getUsableMonthRange().contains(holder.getPeriod())) {
            problems.add(UIText.DE("Das angegebene Buchungsdatum liegt außerhalb der Datenebene!"));
        }

        // A NIL name and a zero-length name are both rejected.
        if (holder.getName().isNIL() || holder.getName().length() == 0) {
            problems.add(UIText.DE("Keine Beschreibung angegeben!"));
        }

        if (holder.getValuationLevelDelta() == null) {
            problems.add(UIText.DE("Keine Bewertungsebene angegeben!"));
        }

        if (holder.getTransactionCurrency() == null) {
            problems.add(UIText.DE("Keine Transaktionswährung angegeben!"));
        }

        checkCurrencyConversions(holder, problems);

        checkDetails(holder, problems);

        if (!problems.isEmpty()) {
            // The collected messages are turned into one media document, which serves as both the
            // exception text and its detail document.
            MediaDocument mediaDocument = convertMissingPropertiesList(problems);
            throw new IllegalUserActionException((Data) mediaDocument.getTextBlock(), null, mediaDocument);
        }
    }

    /**
     * Each display currency in the holder must be the display currency of some active conversion
     * of the financial area, from any source currency.
     */
    private void checkCurrencyConversions(HistoricalRateBEDataHolder holder, List<UIUnicodeData<?, ?>> problems) {
        FinancialArea fa = getFinancialArea();
        Set<DisplayCurrency> currencyConversionsFromHolder = holder.getDisplayCurrencies();

        Set<DisplayCurrency> displayCurrenciesOfActiveCC = fa.getCurrencySupport()
                .getActiveCurrencyConversionOIDs()
                .stream()
                .map(oid -> (PersistentCurrencyConversion) IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid))
                .map(PersistentCurrencyConversion::getDisplayCurrency)
                .collect(Collectors.toSet());

        UIName faTypeName;
        // The area type only chooses the wording of the message. Any area that is neither an
        // accounting nor a consolidation area throws IllegalStateException, even when all
        // currencies are valid.
        if (fa instanceof PersistentAccountingArea) {
            faTypeName = UIName.DE("Buchungskreis");
        } else if (fa instanceof PersistentConsolidationArea) {
            faTypeName = UIName.DE("Konsolidierungskreis");
        } else {
            throw new IllegalStateException("snh: expected financialArea type " + fa.getClass().getName());
        }

        // Each missing currency adds two entries: a heading naming this event and the detailed
        // problem.
        currencyConversionsFromHolder.forEach(displayCurrency -> {
            if (!displayCurrenciesOfActiveCC.contains(displayCurrency)) {
                UIText textBlock = (UIText) UIText.textDE("Die Umrechnung '%1' ist unvollständig:")
                        .param("%1", getNameData())
                        .build();
                UIText problem = (UIText) UIText.textDE(
                        "Für den %1 '%2' wurde die Anzeigewährung '%3' in keiner Wechselkurstabelle definiert!")
                        .param("%1", (Data) faTypeName)
                        .param("%2", fa.getNameData())
                        .param("%3", displayCurrency.getNameData())
                        .build();
                problems.add(textBlock);
                problems.add(problem);
            }
        });
    }

    private void checkDetails(HistoricalRateBEDataHolder holder, List<UIUnicodeData<?, ?>> problems) {
        List<HistoricalRateBEDataHolder.Detail> details = holder.getDetails();
        Set<HistoricalRateBEDataHolder.Detail> emptyDetails = new HashSet<>();

        // Rows are checked in order, and messages report the row as i + 1. For example, a third
        // row without an account is reported as row 3.
        for (int i = 0; i < details.size(); ++i) {
            HistoricalRateBEDataHolder.Detail detail = details.get(i);

            // A null value and a value of 0 are treated alike.
            boolean valueIsZero = (detail.getValue() == null || detail.getValue().longValue() == 0);
            boolean accountIsNull = (detail.getAccount() == null);

            // A row with neither value nor account counts as blank rather than as an error. Only
            // half-filled rows produce problems.
            if (valueIsZero && accountIsNull) {
                // row without value and account
                emptyDetails.add(detail);
            } else if (valueIsZero) {
                problems.add(UIText.textDE(
                        "Die Umrechnung '%1' ist unvollständig: In Zeile %2 sind keine Werte angegeben!").param(
                        "%1", getNameData()).param("%2", i + 1).build());
            } else if (accountIsNull) {
                problems.add(UIText.textDE(
                        "Die Umrechnung '%1' ist unvollständig: In Zeile %2 ist kein Konto angegeben!").param(
                        "%1", getNameData()).param("%2", i + 1).build());
            }
        }

        // The blank rows are handed back to the holder, which leaves it to decide what to do with
        // them.
        holder.setEmptyDetails(emptyDetails);
    }

    @Override
    protected void fillXMLElement(LNElement bEVisual) {
        // The raw persistent month string is written, matching what restoreFromXml reads back into
        // MONTH_SLOT.
        bEVisual.setAttribute("persistentPeriod", XMLUtil.toString((String) getSlotValue(MONTH_SLOT)));
        bEVisual.setAttribute("nameData", Encodings.encodeToXML(getNameData()));

        // export rates and details
        bEVisual.addChild(getHistoricalBERates().getXMLElement("HistoricalRateElement"));
        // Detail element names must stay in sync with restoreFromXml, which looks up children by
        // these exact names.
        for (Iterator<PersistentHistoricalRateBEDetails> iter = getPersistentHistoricalRateBEDetailList().iterator(); iter.hasNext();) {
            PersistentHistoricalRateBEDetails detail = iter.next();
            LNElement detailVisual = new LNElement("CurrencyTranslationBEDetailElement");
            detail.writeToXML(detailVisual);
            bEVisual.addChild(detailVisual);
        }

        // The valuation level attribute is written only when a level is set. The transaction
        // currency attribute is always written.
        if (getValuationLevelDelta() != null) {
            bEVisual.setAttribute("valuationLevelDeltaOID",
                    XMLUtil.toString(getValuationLevelDelta().getObjectID()));
        }

        bEVisual.setAttribute("transactionCurrencyOID",
                XMLUtil.toString(getTransactionCurrency().getObjectID()));
    }

    private void restoreFromXml(LNElement bEVisual) {

        // The month string and the valuation level are restored straight into their slots, so no
        // change events are recorded for them.
        setSlotValue(XMLUtil.getString(bEVisual, "persistentPeriod"), MONTH_SLOT);
        setName(extractNameData(bEVisual));

        // import rates and details
        LNElement historicalRateVisual = bEVisual.getChild("HistoricalRateElement");
        // Rates are rebuilt from their own XML element. The element name must match the one
        // written by fillXMLElement.
        setSlotValue(new PersistentHistoricalRateBERates(historicalRateVisual), RATES_SLOT);

        for (LNElement detailVisual : (List<LNElement>) bEVisual.getChildren(
                "CurrencyTranslationBEDetailElement")) {
            // Details are bound to this event's financial area and appended to the list that the
            // constructor created empty.
            PersistentHistoricalRateBEDetails detail = new PersistentHistoricalRateBEDetails(detailVisual,
                    getFinancialArea());
            getPersistentHistoricalRateBEDetailList().add(detail);
        }

        if (XMLUtil.containsAttribute(bEVisual, "valuationLevelDeltaOID")) {
            setSlotValue((ValuationLevelDelta) XMLRestoreContext.getIdentifiableThrowRuntimeException(bEVisual,
                    "valuationLevelDeltaOID"), VALUATION_LEVEL_SLOT);
        }

        // The transaction currency goes through setTransactionCurrency, which may record a change
        // event. Without the attribute, the default transaction currency of the journal's
        // financial area is used.
        if (XMLUtil.containsAttribute(bEVisual, "transactionCurrencyOID")) {
            setTransactionCurrency((TransactionCurrency) XMLRestoreContext.getIdentifiableThrowRuntimeException(bEVisual,
                    "transactionCurrencyOID"));
        } else {
            setTransactionCurrency(getJournal().getFinancialArea()
                    .getCurrencySupport()
                    .getDefaultTransactionCurrency());
        }

    }

    /**
     * Slot access always uses the current transaction, so these helpers need an active
     * transaction.
     */
    private Object getSlotValue(int i) {
        return getSlotValue(i, Transaction.current());
    }

    private void setSlotValue(Object value, int i) {
        setSlotValue(value, i, Transaction.current());
    }

    /**
     * Swap data is addressed by the superclass field count plus the slot, not by the fixed offset
     * 10 used below.
     */
    private Object readSwapValue(int i, Transaction tx) {
        return tx.readSwapData(this, i + super._ln_getFieldCount());
    }

    private void writeSwapValue(Object swapData, int i, Transaction tx) {
        tx.writeSwapData(this, i + super._ln_getFieldCount(), (Data) swapData);
    }

    private Object getSlotValue(int i, Transaction tx) {
        // Slot i maps to field index 10 + i in the change manager. This must agree with the
        // inherited field count and with the switches below.
        return this._ln_getChangeManager(tx).getFieldValue(this, i + (short) 10, tx);
    }

    private void setSlotValue(Object value, int i, Transaction tx) {
        this._ln_getChangeManager(tx).setFieldValue(this, i + (short) 10, value, tx);
    }

    @Override
    public int _ln_getFieldCount() {
        // Ten inherited fields plus the five slots 0 to 4, giving indices 0 to 14.
        return 15;
    }

    @Override
    public Object _ln_getFieldValue(int i) {
        // Indices below 10 belong to the superclass, and any index past 14 throws.
        if (i < (short) 10) {
            return super._ln_getFieldValue(i);
        }
        switch (i - (short) 10) {
            case 0:
                return this.persistentMonth;
            case 1:
                return this.valuationLevelDelta;
            case 2:
                return this.transactionCurrency;
            case 3:
                return this.historicalBERates;
            case 4:
                return this.persistentHistoricalRateBEDetailList;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public void _ln_setFieldValue(int i, Object obj) {
        // Delegates inherited indices to the superclass. The casts here must match the slot types
        // read by the getters above.
        if (i < (short) 10) {
            super._ln_setFieldValue(i, obj);
        } else {
            switch (i - (short) 10) {
                case 0:
                    this.persistentMonth = (String) obj;
                    return;
                case 1:
                    this.valuationLevelDelta = (ValuationLevelDelta) obj;
                    return;
                case 2:
                    this.transactionCurrency = (TransactionCurrency) obj;
                    return;
                case 3:
                    this.historicalBERates = (PersistentHistoricalRateBERates) obj;
                    return;
                case 4:
                    this.persistentHistoricalRateBEDetailList = (PersistentList) obj;
                    return;
                default:
                    throw new IllegalStateException("wrong index: " + i);
            }
        }
    }

    @Override
    public String _ln_getFieldName(int i) {
        // Names are returned for persistence metadata and must match the field order of the
        // switches above.
        if (i < 10) {
            return super._ln_getFieldName(i);
        }
        switch (i - 10) {
            case 0:
                return "persistentMonth";
            case 1:
                return "valuationLevelDelta";
            case 2:
                return "transactionCurrency";
            case 3:
                return "historicalBERates";
            case 4:
                return "persistentHistoricalRateBEDetailList";
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int i) {
        // None of this class's five fields is swapped. Only inherited indices may report
        // otherwise.
        if (i < 10) {
            return super._ln_isSwappedField(i);
        }
        switch (i - 10) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    /**
     * Only delegates to the superclass. Unlike the other two constructors, it neither creates a
     * details list nor records a change event.
     */
    public PersistentHistoricalRateBE(LogConstructorElement element) {
        super(element);
    }

    /**
     * Only delegates to the superclass, without creating the details list or recording a change
     * event.
     */
    public PersistentHistoricalRateBE(InstanceConstructorElement element) {
        super(element);
    }

}
