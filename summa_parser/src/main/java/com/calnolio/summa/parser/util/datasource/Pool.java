/*
 * Collects the master data and posted amounts of one balance import and writes them out as
 * business events of a SuSaDocument. Accounts, profit centers, transaction types and legal entity
 * partners are registered once per key and then reused, and each call records their name for a
 * booking period range; a default profit center exists from construction on. Each addValue call
 * stores an amount under its booking period and, once a difference account is set, posts the
 * negated amount to that account, so the non-statistic postings of a period sum to zero. The
 * fillSuSaDocument methods turn every stored period into one business event with a booking date
 * derived from the company's first fiscal month, and fillBusinessEvent copies each stored value
 * into an entry. clearValues drops the amounts and the difference account but keeps the registered
 * master data.
 */
package com.calnolio.summa.parser.util.datasource;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.MessageAppender;
import com.calnolio.lisa.util.ValidationUtil;
import com.calnolio.summa.parser.util.DefaultSuSaParserImportContext;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.container.TechnicalConfig;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.base_data.time.interval.DateInterval;
import ln.base_data.time.period.Months;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.Month;
import ln.base_util.FormatUtil;
import ln.base_util.MathUtil;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Pool
{
    /**
     * Key under which the constructor registers the default profit center; getDefaultProfitCenter
     * looks it up, and a caller passing this same string as a number reaches that same entry.
     */
    private static final String DEFAULT_PROFIT_CENTER_KEY = "DEFAULT_PROFIT_CENTER_KEY";

    /**
     * Keyed by accountKey, so an account number is unique only together with its account type.
     */
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, ProfitCenter> profitCenters = new HashMap<String, ProfitCenter>();
    private final Map<String, TransactionType> transactionTypes = new HashMap<String, TransactionType>();
    private final Map<String, LegalEntityPartner> legalEntityPartners = new HashMap<String, LegalEntityPartner>();
    /**
     * Keyed by periodKey; periodValuesFor fills it lazily, and clearValues empties it.
     */
    private final Map<String, PeriodValues> periodValues = new HashMap<String, PeriodValues>();
    /**
     * When true, addValue also stores amounts that MathUtil.isZero treats as zero instead of
     * dropping them.
     */
    private final boolean ignoreValues;
    /**
     * Set as the transaction currency of every business event this pool creates; may be null.
     */
    private final String currency;
    /**
     * Default range for every name registered without an explicit range; null unless the
     * BookingPeriodRange constructor was used.
     */
    private BookingPeriodRange maxBookingPeriodRange;
    /**
     * Created by clearValues, which the constructor calls, so it is never null after construction;
     * replacing it also forgets the difference account.
     */
    private DifferenceTracker differenceTracker;

    /**
     * Passed on to every newly created account; decides whether a missing
     * account name raises an exception.
     */
    private boolean throwExceptionIfAccountNameIsMissing = true;

    public Pool()
    {
        this(false);
    }

    /**
     * Creates a pool without a maximum range, so names go in with a null range and
     * addLegalEntityPartner with an explicit range throws.
     */
    public Pool(boolean ignoreValues)
    {
        this(null, ignoreValues, null);
    }
    
    public Pool(boolean ignoreValues, @Nullable String companyCurrency)
    {
        this(null, ignoreValues, companyCurrency);
    }

    /**
     * Rejects null with a message that points to the other constructors, which are the way to
     * build a pool without a range.
     */
    public Pool(@NotNull BookingPeriodRange maxBookingPeriodRange)
    {
        this((BookingPeriodRange) ValidationUtil.requireNonNull(maxBookingPeriodRange, "maxBookingPeriodRange == null -> use other constructor"), false, null);
    }

    /**
     * clearValues must run here because setDifferenceAccount and addValue use the tracker it
     * creates; the default profit center gets an empty identifier and the name "Standard".
     */
    private Pool(@Nullable BookingPeriodRange maxBookingPeriodRange, boolean ignoreValues, @Nullable String companyCurrency)
    {
        this.maxBookingPeriodRange = maxBookingPeriodRange;
        this.ignoreValues = ignoreValues;
        this.currency = companyCurrency;
        addProfitCenter(DEFAULT_PROFIT_CENTER_KEY, "", "Standard", maxBookingPeriodRange);

        clearValues();
    }

    /**
     * The flag is handed only to accounts created after this call, so set it before the first
     * addAccount or getOrCreateAccount.
     */
    public void setThrowExceptionIfAccountNameIsMissing(boolean throwExceptionIfAccountNameIsMissing)
    {
        this.throwExceptionIfAccountNameIsMissing = throwExceptionIfAccountNameIsMissing;
    }

    public Account addAccount(AccountType type, String number, String name)
    {
        return addAccount(type, number, name, maxBookingPeriodRange);
    }
    
    public Account addAccount(AccountType type, String number, String name, TechnicalConfig technicalConfig)
    {
        return addAccount(type, number, name, maxBookingPeriodRange, technicalConfig);
    }

    public Account addAccount(AccountType type,
                              String number,
                              String name,
                              BookingPeriodRange range)
    {
        return addAccount(type, number, name, range, null);
    }

    /**
     * Reuses the account stored under the same type and number, or creates it; in both cases the
     * name is recorded for the given range.
     */
    public Account addAccount(AccountType type,
                              String number,
                              String name,
                              BookingPeriodRange range,
                              TechnicalConfig technicalConfig)
    {
        String key = accountKey(type, number);
        Account a = accounts.get(key);
        if (a == null)
        {
            a = new Account(type, number, throwExceptionIfAccountNameIsMissing);
            accounts.put(key, a);
        }
        a.setNameForRange(name, range);
        // A null config keeps whatever config the account already has instead of clearing it.
        if (technicalConfig != null)
        {
            a.setTechnicalConfig(technicalConfig);
        }
        return a;
    }

    public Account getOrCreateAccount(AccountType accountType, String accountNumber)
    {
        return getOrCreateAccount(accountType, accountNumber, null);
    }
    
    /**
     * An existing account is returned unchanged, so technicalConfig only takes effect when the
     * account is created, with an empty name over the maximum range.
     */
    public Account getOrCreateAccount(AccountType accountType, String accountNumber, TechnicalConfig technicalConfig)
    {
        String key = accountKey(accountType, accountNumber);
        Account a = accounts.get(key);
        if (a == null)
        {
            addAccount(accountType, accountNumber, "", technicalConfig);
            a = accounts.get(key);
        }
        return a;
    }

    /**
     * Joins the type id and the number as passed through XMLUtil.enhanceName with a bar, e.g. type
     * id 3 and number "4711" give "3|" followed by the enhanced number; numbers that enhance to
     * the same string share one account.
     */
    private String accountKey(AccountType type, String number)
    {
        return type.getId() + "|" + XMLUtil.enhanceName(number);
    }

    public boolean containsAccount(AccountType type, String number)
    {
        String key = accountKey(type, number);
        return accounts.containsKey(key);
    }

    /**
     * Throws IllegalStateException for an unregistered key; use containsAccount or
     * getOrCreateAccount when the account may be missing.
     */
    public Account getAccount(AccountType type, String number)
    {
        String key = accountKey(type, number);
        Account a = accounts.get(key);
        if (a == null)
        {
            throw new IllegalStateException("not in pool: " + key);
        }
        return a;
    }

    /**
     * The default profit center always exists, so this cannot fail for a lookup reason.
     */
    public void setDefaultProfitCenterTechnicalConfig(TechnicalConfig technicalConfig)
    {
        getDefaultProfitCenter().setTechnicalConfig(technicalConfig);
    }

    /**
     * The number doubles as the identifier given to a newly created profit center.
     */
    public ProfitCenter addProfitCenter(String number, String name)
    {
        return addProfitCenter(number, number, name, maxBookingPeriodRange);
    }

    public ProfitCenter addProfitCenter(String number, String name, TechnicalConfig technicalConfig)
    {
        return addProfitCenter(number, number, name, maxBookingPeriodRange, technicalConfig);
    }

    public ProfitCenter addProfitCenter(String number, String identifier, String name)
    {
        return addProfitCenter(number, identifier, name, maxBookingPeriodRange);
    }

    public ProfitCenter addProfitCenter(String number, String identifier, String name, TechnicalConfig technicalConfig)
    {
        return addProfitCenter(number, identifier, name, maxBookingPeriodRange, technicalConfig);
    }

    public ProfitCenter addProfitCenter(String number, String identifier, String name, BookingPeriodRange range)
    {
        return addProfitCenter(number, identifier, name, range, null);
    }

    /**
     * Keyed by number only; the identifier is used just when the profit center is first created,
     * so a later call with another identifier keeps the first one.
     */
    public ProfitCenter addProfitCenter(String number, String identifier, String name, BookingPeriodRange range, TechnicalConfig technicalConfig)
    {
        ProfitCenter pc = profitCenters.get(number);
        if (pc == null)
        {
            pc = new ProfitCenter(identifier);
            profitCenters.put(number, pc);
        }
        pc.setNameForRange(name, range);
        if (technicalConfig != null)
        {
            pc.setTechnicalConfig(technicalConfig);
        }
        return pc;
    }
    
    public ProfitCenter getOrCreateProfitCenter(String number, TechnicalConfig technicalConfig)
    {
        return getOrCreateProfitCenter(number, number, technicalConfig);
    }
    
    /**
     * Creates the profit center with an empty name over the maximum range; an existing one is
     * returned without applying technicalConfig.
     */
    public ProfitCenter getOrCreateProfitCenter(String number, String identifier, TechnicalConfig technicalConfig)
    {
        ProfitCenter pc = profitCenters.get(number);
        if (pc == null)
        {
            if (technicalConfig == null)
            {
                addProfitCenter(number, identifier, "");
            }
            else
            {
                addProfitCenter(number, identifier, "", technicalConfig);
            }
            pc = profitCenters.get(number);
        }
        return pc;
    }

    public boolean containsProfitCenter(String number)
    {
        return profitCenters.containsKey(number);
    }

    public ProfitCenter getDefaultProfitCenter()
    {
        return getProfitCenter(DEFAULT_PROFIT_CENTER_KEY);
    }

    /**
     * Throws IllegalStateException when the number was never registered.
     */
    public ProfitCenter getProfitCenter(String number)
    {
        ProfitCenter pc = profitCenters.get(number);
        if (pc == null)
        {
            throw new IllegalStateException("not in pool: " + number);
        }
        return pc;
    }

    public LegalEntityPartner addLegalEntityPartner(String number, String name, TechnicalConfig technicalConfig)
    {
        return addLegalEntityPartner(number, name, maxBookingPeriodRange, technicalConfig);
    }

    /**
     * An explicit range is accepted only on a pool built with a maximum range; the three-argument
     * overload passes that maximum range, which is null exactly when no maximum range was given,
     * so it never fails this check.
     */
    public LegalEntityPartner addLegalEntityPartner(String number, String name,
                                                    BookingPeriodRange range,
                                                    TechnicalConfig technicalConfig)
    {
        if (range != null && maxBookingPeriodRange == null)
        {
            throw new IllegalArgumentException("maxBookingPeriodRange == null");
        }
        LegalEntityPartner lep = legalEntityPartners.get(number);
        if (lep == null)
        {
            lep = new LegalEntityPartner(number);
            legalEntityPartners.put(number, lep);
        }
        lep.setNameForRange(name, range);
        if (technicalConfig != null)
        {
            lep.setTechnicalConfig(technicalConfig);
        }
        return lep;
    }

    /**
     * The name is used only when the partner is created; an existing partner keeps its names.
     */
    public LegalEntityPartner getOrCreateLegalEntityPartner(String number, String name, TechnicalConfig technicalConfig)
    {
        LegalEntityPartner legalEntityPartner = legalEntityPartners.get(number);
        if (legalEntityPartner == null)
        {
            addLegalEntityPartner(number, name, technicalConfig);
            legalEntityPartner = legalEntityPartners.get(number);
        }
        return legalEntityPartner;
    }

    public boolean containsLegalEntityPartner(String number)
    {
        return legalEntityPartners.containsKey(number);
    }

    public LegalEntityPartner getLegalEntityPartner(String number)
    {
        LegalEntityPartner lep = legalEntityPartners.get(number);
        if (lep == null)
        {
            throw new IllegalStateException("not in pool: " + number);
        }
        return lep;
    }

    /**
     * Goes through the private helpers to the four-argument method with empty text, the maximum
     * range and no config.
     */
    public TransactionType addTransactionType(String number)
    {
        return addTransactionTypeWithText(number, "");
    }

    @SuppressWarnings("SameParameterValue")
    private TransactionType addTransactionTypeWithText(String number, String text)
    {
        return addTransactionTypeInRange(number, text, maxBookingPeriodRange);
    }

    public TransactionType addTransactionType(String number, TechnicalConfig technicalConfig)
    {
        return addTransactionType(number, "", maxBookingPeriodRange, technicalConfig);
    }

    @SuppressWarnings("SameParameterValue")
    private TransactionType addTransactionTypeInRange(String number,
                                                      String text,
                                                      BookingPeriodRange range)
    {
        return addTransactionType(number, text, range, null);
    }

    /**
     * Keyed by number; the text is recorded as the name for the range on every call, also for an
     * existing type.
     */
    public TransactionType addTransactionType(String number,
                                              String text,
                                              BookingPeriodRange range,
                                              TechnicalConfig technicalConfig)
    {
        TransactionType tt = transactionTypes.get(number);
        if (tt == null)
        {
            tt = new TransactionType(number);
            transactionTypes.put(number, tt);
        }
        tt.setNameForRange(text, range);
        if (technicalConfig != null)
        {
            tt.setTechnicalConfig(technicalConfig);
        }
        return tt;
    }

    public TransactionType getOrCreateTransactionType(String number)
    {
        return getOrCreateTransactionType(number, null);
    }
    
    /**
     * An existing transaction type is returned as is; otherwise it is created with empty text over
     * the maximum range.
     */
    public TransactionType getOrCreateTransactionType(String number, TechnicalConfig technicalConfig)
    {
        TransactionType tt = transactionTypes.get(number);
        if (tt == null)
        {
            if (technicalConfig != null)
            {
                addTransactionType(number, technicalConfig);
            }
            else
            {
                addTransactionType(number);
            }
            tt = transactionTypes.get(number);
        }
        return tt;
    }

    /**
     * The new tracker has no difference account, so setDifferenceAccount must be called again
     * before further values should be balanced.
     */
    public void clearValues()
    {
        periodValues.clear();
        differenceTracker = new DifferenceTracker();
    }

    /**
     * From now on each value is balanced on this account, until clearValues starts a new tracker.
     */
    public void setDifferenceAccount(Account differenceAccount)
    {
        differenceTracker.differenceAccount = differenceAccount;
    }

    public void addValue(ProfitCenter profit,
                         Account account,
                         BookingPeriod bookingPeriod,
                         double value)
    {
        addValue(profit, null, null, account, null, bookingPeriod, value, null);
    }
    
    public void addValue(ProfitCenter profit,
                         Account account,
                         String bookingText,
                         BookingPeriod bookingPeriod,
                         double value)
    {
        addValue(profit, null, null, account, bookingText, bookingPeriod, value, null);
    }

    public void addValue(ProfitCenter profit,
                         LegalEntityPartner partner,
                         Account account,
                         BookingPeriod bookingPeriod,
                         double value)
    {
        addValue(profit, null, partner, account, null, bookingPeriod, value, null);
    }
    
    public void addValue(ProfitCenter profit,
                         LegalEntityPartner partner,
                         Account account,
                         String bookingText,
                         BookingPeriod bookingPeriod,
                         double value)
    {
        addValue(profit, null, partner, account, bookingText, bookingPeriod, value, null);
    }

    public void addValue(ProfitCenter profit,
                         TransactionType transactionType,
                         Account account,
                         String bookingText,
                         BookingPeriod bookingPeriod,
                         double value)
    {
        addValue(profit, transactionType, null, account, bookingText, bookingPeriod, value, null);
    }
    
    public void addValue(ProfitCenter profit,
                         TransactionType transactionType,
                         Account account,
                         BookingPeriod bookingPeriod,
                         double value)
    {
        addValue(profit, transactionType, null, account, null, bookingPeriod, value, null);
    }

    public void addValue(ProfitCenter profit,
                         TransactionType transactionType,
                         LegalEntityPartner partner,
                         Account account,
                         BookingPeriod bookingPeriod,
                         double value)
    {
        addValue(profit, transactionType, partner, account, null, bookingPeriod, value, null);
    }

    /**
     * All other addValue overloads end here with null for the arguments they lack.
     */
    public void addValue(ProfitCenter profit,
                         @Nullable TransactionType transactionType,
                         @Nullable LegalEntityPartner partner,
                         Account account,
                         @Nullable String bookingText,
                         BookingPeriod bookingPeriod,
                         double value,
                         @Nullable String quantityUnit)
    {
        /* zero values are skipped unless the ignoreValues flag is set */

        if (!ignoreValues && MathUtil.isZero(value))
        {
            return;
        }
        // The value is stored before the difference is posted; postDifference calls back into this
        // method for the difference account, and that nested call stops inside postDifference
        // because the account is then the difference account.
        PeriodValues pv = periodValuesFor(bookingPeriod);
        pv.add(profit, transactionType, partner, account, bookingText, value, quantityUnit);
        differenceTracker.postDifference(account, value, bookingPeriod);
    }

    /**
     * periodValuesFor registers an empty entry for an unknown period, so merely asking for its
     * iterator makes the fill methods emit a business event for that period.
     */
    public ValueIterator valueIterator(BookingPeriod bookingPeriod)
    {
        PeriodValues pv = periodValuesFor(bookingPeriod);
        return pv.iterator();
    }

    /**
     * For fiscal year 2023 and period 13 the key is "2023|13", so equal periods of different
     * fiscal years stay apart.
     */
    private String periodKey(BookingPeriod bookingPeriod)
    {
        return bookingPeriod.getFiscalYear() + "|" + bookingPeriod.getPeriod();
    }

    public void fillSuSaDocument(SuSaDocument dst, Company company,
                                 DefaultSuSaParserImportContext importContext, MessageAppender messageAppender)
    {
        // Time and valuation level both come from importContext, because view and valuation level
        // are passed as null.
        fillSuSaDocument(dst, company, importContext, null, null, messageAppender);
    }

    /**
     * No import context is passed, so both identifiableView and valuationLevel must be non-null; a
     * null one makes createBusinessEventFromContext read the missing context.
     */
    public void fillSuSaDocument(SuSaDocument dst, Company company, IdentifiableView identifiableView, ValuationLevel valuationLevel, MessageAppender messageAppender)
    {
        fillSuSaDocument(dst, company, null, valuationLevel, identifiableView, messageAppender);
    }

    /**
     * One business event per stored period, added in the HashMap's iteration order rather than
     * period order; time and valuation level are passed with their technical configs.
     */
    public void fillSuSaDocument(SuSaDocument dst,
                                 Company company,
                                 ValuationLevel valuationLevel,
                                 TimeLevel timeLevel,
                                 MessageAppender messageAppender)
    {
        for (PeriodValues pv : periodValues.values())
        {
            BookingPeriod period = pv.getPeriod();
            SuSaDocument.BusinessEvent be = createBusinessEvent(valuationLevel, timeLevel, bookingDateOf(dst, company, period));
            UIText importTypeDescription = SuSaDocument.createImportTypeDescription(dst.getImportType());
            // The name joins the fiscal year, the period run through FormatUtil.right on "00" plus
            // the number, and the display text of the import type.
            be.setName(period.getFiscalYear() + "-"
                       + FormatUtil.right("00" + period.getPeriod(), 2) + " ("
                       + DisplayDataFormatContextManager.toDisplayString(importTypeDescription) + ")");
            fillBusinessEvent(company, be, period, dst.getImportType(), messageAppender);
            dst.addBusinessEvent(be);
        }
    }
    /**
     * Like the version above, but a valuation level found for a period number in
     * perPeriodValuationLevelMap can replace the default level for that period's event.
     */
    public void fillSuSaDocument(SuSaDocument dst,
            Company company,
            ValuationLevel valuationLevel,
            Map<Integer, ValuationLevel> perPeriodValuationLevelMap,
            TimeLevel timeLevel,
            MessageAppender messageAppender) throws ImportParseException
    {
        for (PeriodValues pv : periodValues.values())
        {
            BookingPeriod period = pv.getPeriod();
            // The map is keyed by period number alone, so period 13 of every fiscal year gets the
            // same level.
            ValuationLevel specificValuationLevel = perPeriodValuationLevelMap.get(period.getPeriod());
            // Example: default level A and map {13: B}; a period-13 event uses B, unless the
            // import is a saldo import, where the method throws. A null or equal entry falls back
            // to the default level.
            if (specificValuationLevel != null && !specificValuationLevel.equals(valuationLevel))
            {
                if(dst.getImportType() == SuSaDocument.TYPE_SUSA_SALDO || dst.getImportType() == SuSaDocument.TYPE_ANALYSIS_SALDO)
                {
                    // Events of periods handled earlier in the loop are already on dst when this
                    // is thrown.
                    throw new ImportParseException(UIText.DE("Ein Saldenimport mit separatem Ausweis der zusätzlichen Buchungsperioden (z. B. 13. Periode) ist nicht möglich!"));
                }
            }
            else
            {
                specificValuationLevel = valuationLevel;
            }
            SuSaDocument.BusinessEvent be = createBusinessEvent(specificValuationLevel, timeLevel, bookingDateOf(dst, company, period));
            UIText importTypeDescription = SuSaDocument.createImportTypeDescription(dst.getImportType());
            be.setName(period.getFiscalYear() + "-"
                    + FormatUtil.right("00" + period.getPeriod(), 2) + " ("
                    + DisplayDataFormatContextManager.toDisplayString(importTypeDescription) + ")");
            fillBusinessEvent(company, be, period, dst.getImportType(), messageAppender);
            dst.addBusinessEvent(be);
        }
    }

    /**
     * importContext supplies the time level when identifiableView is null and the valuation level
     * when valuationLevel is null.
     */
    public void fillSuSaDocument(SuSaDocument dst,
                                 Company company,
                                 DefaultSuSaParserImportContext importContext,
                                 ValuationLevel valuationLevel,
                                 IdentifiableView identifiableView, MessageAppender messageAppender)
    {
        for (PeriodValues pv : periodValues.values())
        {
            BookingPeriod period = pv.getPeriod();
            SuSaDocument.BusinessEvent be = createBusinessEventFromContext(
                    importContext,
                    valuationLevel,
                    identifiableView,
                    bookingDateOf(dst, company, period));
            UIText importTypeDescription = SuSaDocument.createImportTypeDescription(dst.getImportType());
            be.setName(period.getFiscalYear() + "-"
                       + FormatUtil.right("00" + period.getPeriod(), 2) + " ("
                       + DisplayDataFormatContextManager.toDisplayString(importTypeDescription) + ")");
            fillBusinessEvent(company, be, period, dst.getImportType(), messageAppender);
            dst.addBusinessEvent(be);
        }
    }

    /*
    * Creates a business event with the time and valuation level given as parameters.
    */
    private SuSaDocument.BusinessEvent createBusinessEvent(ValuationLevel valuationLevel, TimeLevel timeLevel, @NotNull Date bookingDay)
    {
        // Unlike the context variant, both levels are set with their technical configs without
        // checking whether they have one.
        SuSaDocument.BusinessEvent result = new SuSaDocument.BusinessEvent();
        result.setTimeLevel(timeLevel.getId(), timeLevel.getTechnicalConfig());
        result.setValuationLevel(valuationLevel.getId(), valuationLevel.getTechnicalConfig());
        result.setBookingDay(bookingDay);
        result.setTransactionCurrency(currency);
        return result;
    }

    /*
    * Creates a business event; time and valuation level are taken from the import context
    * where no view or valuation level is given.
    */
    private SuSaDocument.BusinessEvent createBusinessEventFromContext(
            DefaultSuSaParserImportContext importContext,
            ValuationLevel valuationLevel,
            IdentifiableView identifiableView,
            @NotNull Date bookingDay)
    {
        SuSaDocument.BusinessEvent be = new SuSaDocument.BusinessEvent();
        if (identifiableView == null)
        {
            be.setTimeLevel(importContext.getTimeLevel());
        }
        else
        {
            be.setTimeLevel(identifiableView);
        }
        // A given valuation level carries its technical config only when it has one; a null level
        // falls back to the import context.
        if (valuationLevel == null)
        {
            be.setValuationLevel(importContext.getValuationLevel());
        }
        else if (valuationLevel.hasTechnicalConfig())
        {
            be.setValuationLevel(valuationLevel.getId(), valuationLevel.getTechnicalConfig());
        }
        else
        {
            be.setValuationLevel(valuationLevel.getId());
        }
        be.setBookingDay(bookingDay);
        be.setTransactionCurrency(currency);
        return be;
    }

    /**
     * Turns each stored value of the period into an entry of dst, applying the account factor and
     * resolving names for that period, and warns for nonzero entries on the difference account.
     */
    public void fillBusinessEvent(Company company, SuSaDocument.BusinessEvent dst, BookingPeriod period, byte importType,
                                  MessageAppender messageAppender)
    {
        ValueIterator vi = valueIterator(period);
        while (vi.hasNext())
        {
            Value value = vi.next();
            /*
            * Zero values are not added for import types 1, 2 and 5.
            */
            if (value.isZero() && (importType == SuSaDocument.TYPE_VERKEHRSZAHLEN || importType == SuSaDocument.TYPE_OPENING_BALANCE || importType == SuSaDocument.TYPE_AUTOBOOKING))
            {
                continue;
            }
            SuSaDocument.BusinessEvent.Entry entry = new SuSaDocument.BusinessEvent.Entry();
            // The entry is attached to dst before it is filled, so every field set below lands on
            // the stored entry.
            dst.addEntry(entry);
            // The company's Summa id is preferred, and its name is the fallback, e.g. an empty id
            // and name "North" give "North"; the company name in turn falls back to that
            // identifier.
            String companyIdentifier = company.getIdInSumma();
            if (companyIdentifier == null || companyIdentifier.length() == 0)
            {
                companyIdentifier = company.getName();
            }
            String companyName = company.getName();
            if (companyName == null || companyName.length() == 0)
            {
                companyName = companyIdentifier;
            }
            String companyCurrency = company.getCurrency();
            // The first entry sets the company currency on an event without one; if the event
            // already names another currency, for example from the pool's currency set at
            // creation, IllegalArgumentException is thrown.
            if (!StringUtil.isEmpty(companyCurrency))
            {
                SuSaDocument.Parameter docCurrency = dst.getTransactionCurrency();
                if (docCurrency == null)
                {
                    dst.setTransactionCurrency(companyCurrency);
                }
                else if (docCurrency instanceof SuSaDocument.NameParameter
                         && !Util.equals(((SuSaDocument.NameParameter)docCurrency).getName(), companyCurrency))
                {
                    throw new IllegalArgumentException("Different currencies for same business event ("
                                                       + ((SuSaDocument.NameParameter)docCurrency).getName()
                                                       + " and " + companyCurrency + ").");
                }
            }
            if (value.getAccount().hasTechnicalConfig())
            {
                entry.setAccountName(value.getAccount().getName(period), value.getAccount().getTechnicalConfig());
            }
            else
            {
                entry.setAccountName(value.getAccount().getName(period));
            }
            entry.setAccountType(value.getAccountType());
            // An empty profit center name yields only the enhanced company identifier; otherwise
            // the name is appended after a dot, e.g. identifier "C1" and name "North" give the
            // enhanced "C1" plus ".North".
            final String profitCenterName = value.getProfitCenter().getName(period);
            String identifier;
            if (profitCenterName.length() == 0)
            {
                identifier = XMLUtil.enhanceName(companyIdentifier);
            }
            else
            {
                identifier = XMLUtil.enhanceName(companyIdentifier) + "." + profitCenterName;
            }

            if (value.getProfitCenter().hasTechnicalConfig())
            {
                entry.setProfitCenterName(identifier, value.getProfitCenter().getTechnicalConfig());
            }
            else
            {
                entry.setProfitCenterName(identifier);
            }
            // Transaction type and partner are optional; a null one is passed on as a null name
            // without a config.
            String transactionTypeName = value.getTransactionType() == null ? null : value.getTransactionType().getName(period);
            if (value.getTransactionType() != null && value.getTransactionType().hasTechnicalConfig())
            {
                entry.setTransactionType(transactionTypeName, value.getTransactionType().getTechnicalConfig());
            }
            else
            {
                entry.setTransactionType(transactionTypeName);
            }
            String legalEntityPartnerName = value.getLegalEntityPartner() == null ? null : value.getLegalEntityPartner().getName(period);
            if (value.getLegalEntityPartner() != null && value.getLegalEntityPartner().hasTechnicalConfig())
            {
                entry.setLegalEntityPartner(legalEntityPartnerName, value.getLegalEntityPartner().getTechnicalConfig());
            }
            else
            {
                entry.setLegalEntityPartner(legalEntityPartnerName);
            }
            // The account factor scales the stored amount, e.g. 100.0 with factor -1 becomes
            // -100.0.
            entry.setDoubleValue(value.getValue() * value.getAccount().getFactor());
            entry.setBookingText(value.getBookingText());
            entry.setCompanyIdentifier(company.getName());
            entry.setCategory(company.getCategory());
            entry.setFolder(company.getFolder());

            Account account = value.getAccount();
            // Zero values of the other import types still get an entry but never trigger the
            // difference warning.
            if (value.isZero())
            {
                continue;
            }
            // The warning is issued once per nonzero entry on the difference account and shows the
            // stored amount with two decimals, before the account factor.
            if (differenceTracker.isDifferenceAccount(account) && differenceTracker.isShowDiffWarningMessage())
            {
                messageAppender.appendWarning((UITextBlock) (Object) UITextBlock.textDE("Der Datenimport für den Buchungskreis '%1' enthält eine Differenz in " +
                                                     "Höhe von %2. Die Differenz wird auf das " +
                                                     "Konto '%3' gebucht!").
                        param("%1", Text.safeValueOf(companyName)).
                        param("%2", new FormattedNumber(value.getValue(), 2, true).toData()).
                        param("%3", Text.safeValueOf(account.getName(period))).build());
            }
        }
    }

    /**
     * booking date of given period
     *
     * @param dst     document whose import type selects how the date is determined
     * @param company company whose first month of the financial year is used
     * @param period  the booking period
     * @return booking date of period
     */
    private static Date bookingDateOf(SuSaDocument dst, Company company, BookingPeriod period)
    {
        // For an opening balance the date depends only on the fiscal year, so every period of that
        // import shares one booking date.
        if (dst.getImportType() == SuSaDocument.TYPE_OPENING_BALANCE)
        {
            // last day of the month before the first month of the fiscal year
            return (Date) (Object) ((DateInterval) DateInterval.TYPE.convert(
                    Month.valueOf(period.getFiscalYear(), company.getFirstMonthOfFinancialYear()).add(Months.valueOf(-1)))).getEnd();
        }
        else
        {
            // Other imports use the first day of the calendar month the period maps to from the
            // company's first fiscal month.
            return LisaTimeUtil.toDate(period.toMonth(company.getFirstMonthOfFinancialYear()).getFirstDay());
        }
    }

    /**
     * Creates and stores an empty PeriodValues on first use of a period key, so repeated calls for
     * the same period reuse one collection.
     */
    private PeriodValues periodValuesFor(BookingPeriod period)
    {
        String key = periodKey(period);
        PeriodValues pv = periodValues.get(key);
        if (pv == null)
        {
            pv = new PeriodValues(period);
            periodValues.put(key, pv);
        }
        return pv;
    }

    /**
     * Balances the postings of each period through the difference account that
     * setDifferenceAccount sets. As long as none is set, it posts nothing.
     */
    private class DifferenceTracker
    {
        /**
         * Compared by identity, which works because the pool keeps one Account instance per key;
         * null until setDifferenceAccount is called.
         */
        private Account differenceAccount;

        @SuppressWarnings("UnnecessaryReturnStatement")
        private void postDifference(Account account, double value, BookingPeriod bookingPeriod)
        {

            // Nothing is posted without a difference account, for postings to the difference
            // account itself (which ends the recursion through addValue), or for statistic
            // accounts.
            if (differenceAccount == null ||
                account == differenceAccount ||
                account.isStatisticAccount())
            {
                return;
            }
            // Example: adding 250.0 to account A in period 2023/1 adds -250.0 to the difference
            // account under the default profit center in that same period.
            addValue(getDefaultProfitCenter(), differenceAccount, bookingPeriod, -value);
        }

        public boolean isDifferenceAccount(Account account)
        {
            return account == differenceAccount;
        }

        /**
         * Read together with isDifferenceAccount by fillBusinessEvent to decide whether the
         * difference warning is issued.
         */
        private boolean showDiffWarning = true;

        public boolean isShowDiffWarningMessage()
        {
            return showDiffWarning;
        }
    }
}
