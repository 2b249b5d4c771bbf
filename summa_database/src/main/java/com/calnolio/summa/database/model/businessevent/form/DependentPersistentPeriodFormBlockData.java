/*
 * Keeps a dependent period form block in the database and turns it into monthly bookings. The
 * constructors copy the form's source rows, percentage rows and two factor settings, or their XML
 * elements, into persistent values written through the transaction's change manager, and every
 * later read goes back through readField in the current transaction. Source row profit centers are
 * held apart in a list of object ids that shares indexes with the source rows; fillBlockData and
 * fillXMLElement join the two by index again. createBookings sums the source rows per month and
 * books each percentage row's share, while the remaining methods walk both row lists when
 * accounts, profit centers, decimals or inversion change.
 */
package com.calnolio.summa.database.model.businessevent.form;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.ValueDescriptionUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.DependentPeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormData;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UIUnicodeData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Persistent form block "depending on another number": the source rows hold the monthly values of
 * other accounts or positions (copied from them in the form), and each percentage row books the sum
 * of the source rows times its monthly factor on its own account. Source rows themselves are not
 * booked. The result is rounded to the decimals of the booked account, as the form shows it.
 */
public class DependentPersistentPeriodFormBlockData extends AbstractPersistentPeriodFormBlockData
        implements DefaultObjectGraphMember {

    /**
     * Own field indexes count from the superclass field count: readField and writeField add that
     * offset and the _ln_ accessors subtract it, so these numbers fix the persistent layout of the
     * block.
     */
    private static final int SOURCE_ROWS_INDEX = 0;
    private static final int PERCENTAGE_ROWS_INDEX = 1;
    private static final int FACTOR_PERCENTAGE_INDEX = 2;
    private static final int FACTOR_DECIMAL_DIGITS_INDEX = 3;
    private static final int SOURCE_PROFIT_CENTERS_INDEX = 4;
    /**
     * Must equal the number of own indexes above, since _ln_getFieldCount and _ln_isSwappedField
     * use it as the bound of the own range.
     */
    private static final int OWN_FIELD_COUNT = 5;

    /**
     * The backing fields are assigned only in _ln_setFieldValue; the methods of this class read
     * the values of the current transaction through readField instead.
     */
    private PersistentList<DefaultLongRowData<LegalEntityPartnerItem>> sourceRows;
    private PersistentList<DefaultDoubleRowData> percentageRows;
    /**
     * Handed back to the form by fillBlockData and to XML by fillXMLElement; the XML constructor
     * falls back to true and 4 when they are missing.
     */
    private boolean factorPercentage;
    private int factorDecimalDigits;
    // - a source row's profit center is the reference the form reads its values from (no profit center to book on), kept
    //   by object id beside the row (0 for none)
    private PersistentList<Long> sourceProfitCenters;

    /**
     * Builds the persistent block from the form's block data inside the current transaction.
     */
    public DependentPersistentPeriodFormBlockData(DependentPeriodFormBlockData blockData) {
        super(blockData);
        Transaction txn = Transaction.current();
        PersistentList<DefaultLongRowData<LegalEntityPartnerItem>> sources = new PersistentArrayList<>();
        PersistentList<Long> sourceProfitCenters = new PersistentArrayList<>();
        for (int i = 0; i < blockData.getSourceRowCount(); i++) {
            AbstractPeriodFormBlockData.DefaultLongRowData source = blockData.getSourceRow(i);
            IdentifiableView profitCenter = source.getProfitCenter();
            // No profit center is stored as 0, which fillBlockData and replaceProfitCenters treat
            // as none.
            sourceProfitCenters.add(profitCenter == null ? 0L : profitCenter.getObjectID());
            // The profit center is cleared only while the row is copied, so the persistent row
            // data holds none, and is then set again so the caller's form row keeps it.
            source.setProfitCenter(null);
            sources.add(new DefaultLongRowData<>(source));
            source.setProfitCenter(profitCenter);
        }
        // Entry i of this list belongs to source row i; both lists are filled in the same loop, so
        // their sizes match.
        writeField(sourceProfitCenters, SOURCE_PROFIT_CENTERS_INDEX, txn);
        PersistentList<DefaultDoubleRowData> percentages = new PersistentArrayList<>();
        for (int i = 0; i < blockData.getPercentageRowCount(); i++) {
            percentages.add(new DefaultDoubleRowData(blockData.getPercentageRow(i)));
        }
        writeField(sources, SOURCE_ROWS_INDEX, txn);
        writeField(percentages, PERCENTAGE_ROWS_INDEX, txn);
        writeField(blockData.isFactorPercentage(), FACTOR_PERCENTAGE_INDEX, txn);
        writeField(blockData.getFactorDecimalDigits(), FACTOR_DECIMAL_DIGITS_INDEX, txn);
    }

    /**
     * Rebuilds the block from the XML that fillXMLElement writes, reading the same element and
     * attribute names.
     */
    public DependentPersistentPeriodFormBlockData(LNElement xml) {
        super(xml);
        Transaction txn = Transaction.current();
        PersistentList<DefaultLongRowData<LegalEntityPartnerItem>> sources = new PersistentArrayList<>();
        PersistentList<Long> sourceProfitCenters = new PersistentArrayList<>();
        for (LNElement rowElement : (List<LNElement>) xml.getChildren("SourceRowData")) {
            sources.add(new DefaultLongRowData<>(rowElement));
            // Math.max turns any negative id into 0, so a row read as -1 ends up with no profit
            // center, the same as a row stored with 0.
            sourceProfitCenters.add(Math.max(0L, XMLUtil.getLong(rowElement, "sourceProfitCenterOID")));
        }
        writeField(sourceProfitCenters, SOURCE_PROFIT_CENTERS_INDEX, txn);
        PersistentList<DefaultDoubleRowData> percentages = new PersistentArrayList<>();
        for (LNElement rowElement : (List<LNElement>) xml.getChildren("PercentageRowData")) {
            percentages.add(new DefaultDoubleRowData(rowElement));
        }
        writeField(sources, SOURCE_ROWS_INDEX, txn);
        writeField(percentages, PERCENTAGE_ROWS_INDEX, txn);
        // true and 4 are passed as the fallback values for the two factor attributes.
        writeField(XMLUtil.getBoolean(xml, "factorPercentage", true), FACTOR_PERCENTAGE_INDEX, txn);
        writeField(XMLUtil.getInteger(xml, "factorDecimalDigits", 4), FACTOR_DECIMAL_DIGITS_INDEX, txn);
    }

    /**
     * Only the superclass constructor runs and nothing goes through writeField; the own fields
     * stay unset until _ln_setFieldValue assigns them.
     */
    public DependentPersistentPeriodFormBlockData(LogConstructorElement element) {
        super(element);
    }

    public DependentPersistentPeriodFormBlockData(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * The unchecked cast relies on index 0 always holding the list the constructors write.
     */
    @SuppressWarnings("unchecked")
    private List<DefaultLongRowData<LegalEntityPartnerItem>> sourceRows(Transaction txn) {
        return (List<DefaultLongRowData<LegalEntityPartnerItem>>) readField(SOURCE_ROWS_INDEX, txn);
    }

    @SuppressWarnings("unchecked")
    private List<DefaultDoubleRowData> percentageRows(Transaction txn) {
        return (List<DefaultDoubleRowData>) readField(PERCENTAGE_ROWS_INDEX, txn);
    }

    /**
     * Books the percentage rows only; source rows supply the monthly sum but never receive a
     * booking.
     */
    @Override
    public void createBookings(FormBookingHandler bookingHandler, FormValueContext formValueContext,
            PersistentPeriodFormParameter parameter) {
        Transaction txn = Transaction.current();
        // At least one percentage row must name an account; otherwise a missing property is
        // reported and nothing is registered or booked.
        boolean anyAccount = false;
        for (DefaultDoubleRowData row : percentageRows(txn)) {
            anyAccount |= row.getBookableValueHolder() != null;
        }
        if (!anyAccount) {
            bookingHandler.addMissingProperty((UIUnicodeData) UIText.DE("Kein Konto angegeben."));
            return;
        }
        // The parameter data of every row, source and percentage alike and with or without an
        // account, is registered before the first booking.
        for (DefaultLongRowData<LegalEntityPartnerItem> row : sourceRows(txn)) {
            row.getParameterData().register(bookingHandler);
        }
        for (DefaultDoubleRowData row : percentageRows(txn)) {
            row.getParameterData().register(bookingHandler);
        }

        int digits = formValueContext.getCurrencyDecimalDigits();
        for (Month period : formValueContext.getTimeLevelMonthRange().toArray()) {
            // The source sum is computed once per month and shared by every percentage row of that
            // month.
            double sum = sourceSum(period, digits, txn);
            for (DefaultDoubleRowData row : percentageRows(txn)) {
                BookableAccount account = row.getBookableValueHolder();
                if (account == null) {
                    continue;
                }
                // A zero result is skipped, which covers a month with a zero source sum or a zero
                // factor as well as a value that rounds to 0.
                long bookingValue = resultValue(row, account, period, sum, digits);
                if (bookingValue == 0) {
                    continue;
                }
                // The row's own profit center is passed through getProfitCenter together with the
                // booking parameter.
                ProfitCenter profitCenter = (ProfitCenter) getProfitCenter(row.getProfitCenter(), parameter);
                // Accounts that count as auto booking go to addAutoBooking, all others to
                // addBooking; both are dated on the month's first day.
                if (isAutoBooking(account)) {
                    bookingHandler.addAutoBooking(account, profitCenter, row.getTransactionTypeToBook(),
                            row.getLegalEntityPartner(), LisaTimeUtil.toDate(period.getFirstDay()), bookingValue);
                } else {
                    bookingHandler.addBooking(account, profitCenter, row.getTransactionTypeToBook(),
                            row.getLegalEntityPartner(), LisaTimeUtil.toDate(period.getFirstDay()), bookingValue);
                }
            }
        }
    }

    /**
     * The sum row of the form: the source values of the month as real numbers. A source without
     * account or position counts with the currency's decimal digits.
     */
    private double sourceSum(Month period, int digits, Transaction txn) {
        // With digits 2 a source value of 12345 on a row without account type adds 12345 / 10^2 =
        // 123.45; rows with an account type are converted by AccountUtil with the currency digits
        // instead.
        double sum = 0;
        for (DefaultLongRowData<LegalEntityPartnerItem> row : sourceRows(txn)) {
            long value = row.getValue(period.toPersistent());
            ValueHolder valueHolder = row.getValueHolder();
            AccountType accountType = valueHolder == null ? null : valueHolder.getAccountType();
            sum += accountType == null
                    ? value / Math.pow(10.0, digits)
                    : AccountUtil.toDoubleValue(value, accountType, digits);
        }
        return sum;
    }

    /**
     * The booked amount of a percentage row, in the account's scale and with its inversion applied.
     */
    private static long resultValue(DefaultDoubleRowData row, BookableAccount account, Month period, double sum,
            int digits) {
        AccountType accountType = account.getAccountType();
        assert accountType != null : "snh: accounts accountType is null";
        // The month's factor multiplies the whole source sum; for example a sum of 1000.0 and a
        // factor of 0.15 give 150.0, which AccountUtil then scales to the account's long value.
        long value = AccountUtil.toLongValue(sum * row.getValue(period.toPersistent()), accountType, digits);
        // An account with inverted values gets the negated amount, so 15000 is booked as -15000.
        return AccountValueAccessBridge.hasInvertedValues(account) ? -value : value;
    }

    @Override
    @Nullable
    public String getDescription(BookingEntry be) {
        Transaction txn = Transaction.current();
        // The entry's day must convert to a day here, or requireNonNull throws; the tooltip is
        // then looked up for the whole month.
        Month period = Objects.requireNonNull(LisaTimeUtil.dateToLisaDay(be.getDay())).toMonth();
        for (DefaultDoubleRowData row : percentageRows(txn)) {
            BookableAccount account = row.getBookableValueHolder();
            if (account != null && ValueDescriptionUtil.isBookingEntryEqualsWithoutTransactionTypeCheck(be, account,
                    row.getLegalEntityPartner(), null)) {
                String tooltip = row.getTooltip(period.makePersistent());
                if (tooltip != null) {
                    return tooltip;
                }
            }
        }
        return null;
    }

    @Override
    public void fillMasterAccounts(Set masters) {
        Transaction txn = Transaction.current();
        for (DefaultDoubleRowData row : percentageRows(txn)) {
            BookableAccount account = row.getBookableValueHolder();
            if (account != null && isAutoBooking(account)) {
                masters.add(account);
            }
        }
    }

    @Override
    public boolean decimalDigitsChanged(Set[] supportedSets, int[] oldDigits, int[] newDigits) {
        Transaction txn = Transaction.current();
        boolean changed = false;
        for (DefaultLongRowData<LegalEntityPartnerItem> row : sourceRows(txn)) {
            for (int i = 0; i < supportedSets.length; i++) {
                if (supportedSets[i].contains(row.getValueHolder())) {
                    // The call stands before the or, so each matching row is adjusted even after
                    // an earlier row already reported a change.
                    changed = row.decimalDigitsChanged(oldDigits[i], newDigits[i]) || changed;
                    break;
                }
            }
        }
        // - the booked amounts depend on the percentage rows' account decimals
        for (DefaultDoubleRowData row : percentageRows(txn)) {
            for (Set supportedSet : supportedSets) {
                if (supportedSet.contains(row.getBookableValueHolder())) {
                    return true;
                }
            }
        }
        return changed;
    }

    @Override
    public boolean replaceAccounts(Set masters, Account replacement) {
        Transaction txn = Transaction.current();
        boolean changed = false;
        for (DefaultLongRowData<LegalEntityPartnerItem> row : sourceRows(txn)) {
            changed = row.getParameterData().replaceAccounts(masters, replacement) || changed;
        }
        for (DefaultDoubleRowData row : percentageRows(txn)) {
            changed = row.getParameterData().replaceAccounts(masters, replacement) || changed;
        }
        return changed;
    }

    @Override
    public boolean replaceProfitCenters(Set<ProfitCenter> masters, ProfitCenter replacement) {
        Transaction txn = Transaction.current();
        boolean changed = false;
        for (DefaultLongRowData<LegalEntityPartnerItem> row : sourceRows(txn)) {
            changed = row.getParameterData().replaceProfitCenters(masters, replacement) || changed;
        }
        for (DefaultDoubleRowData row : percentageRows(txn)) {
            changed = row.getParameterData().replaceProfitCenters(masters, replacement) || changed;
        }
        List<Long> sourceProfitCenters = (List<Long>) readField(SOURCE_PROFIT_CENTERS_INDEX, txn);
        for (int i = 0; i < sourceProfitCenters.size(); i++) {
            long oid = sourceProfitCenters.get(i);
            // Id 0 means no profit center and is skipped; any other id is resolved through the
            // IdentifiableManager before it is checked against the masters.
            if (oid > 0 && masters.contains(IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid))) {
                // The replacement is stored by the object id of its identifiable view, the same
                // form the constructors store.
                sourceProfitCenters.set(i, replacement.createIdentifiableView().getObjectID());
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean invertViewValuesChanged(Set<Account> masters) {
        Transaction txn = Transaction.current();
        boolean changed = false;
        for (DefaultLongRowData<LegalEntityPartnerItem> row : sourceRows(txn)) {
            changed = masters.contains(row.getValueHolder()) || changed;
        }
        for (DefaultDoubleRowData row : percentageRows(txn)) {
            changed = masters.contains(row.getBookableValueHolder()) || changed;
        }
        return changed;
    }

    @Override
    public void fillKillingVetoerSubjects(KillingVetoableSet set) {
        Transaction txn = Transaction.current();
        for (DefaultLongRowData<LegalEntityPartnerItem> row : sourceRows(txn)) {
            row.getParameterData().fillKillingVetoerSubjects(set);
        }
        for (DefaultDoubleRowData row : percentageRows(txn)) {
            row.getParameterData().fillKillingVetoerSubjects(set);
        }
    }

    @Override
    protected AbstractPeriodFormBlockData createInstance() {
        return new DependentPeriodFormBlockData();
    }

    @Override
    protected void fillBlockData(PeriodFormData data, AbstractPeriodFormBlockData instance) {
        Transaction txn = Transaction.current();
        DependentPeriodFormBlockData blockData = (DependentPeriodFormBlockData) instance;
        // The casts unbox the stored values, so both fields must hold a non-null Boolean and
        // Integer.
        blockData.setFactorPercentage((Boolean) readField(FACTOR_PERCENTAGE_INDEX, txn));
        blockData.setFactorDecimalDigits((Integer) readField(FACTOR_DECIMAL_DIGITS_INDEX, txn));
        List<DefaultLongRowData<LegalEntityPartnerItem>> sources = sourceRows(txn);
        List<Long> sourceProfitCenters = (List<Long>) readField(SOURCE_PROFIT_CENTERS_INDEX, txn);
        for (int i = 0; i < sources.size(); i++) {
            // Source row i is created first, filled from the stored row and then given its profit
            // center back from entry i of the id list.
            AbstractPeriodFormBlockData.DefaultLongRowData source = blockData.addSourceRow(i);
            sources.get(i).fill(data, source);
            // Only ids above 0 are resolved; a 0 leaves the form row without a profit center.
            if (sourceProfitCenters.get(i) > 0) {
                source.setProfitCenter(IdentifiableManager.current().getIdentifiableThrowRuntimeException(sourceProfitCenters.get(i))
                        .createIdentifiableView());
            }
        }
        List<DefaultDoubleRowData> percentages = percentageRows(txn);
        for (int i = 0; i < percentages.size(); i++) {
            // Percentage rows are added in stored order, so row i of the form matches stored row
            // i.
            percentages.get(i).fill(data, blockData.addPercentageRow(i));
        }
    }

    @Override
    protected void fillXMLElement(LNElement formElement) {
        Transaction txn = Transaction.current();
        // - read back by the XML constructor
        formElement.setAttribute("factorPercentage", XMLUtil.toString((Boolean) readField(FACTOR_PERCENTAGE_INDEX, txn)));
        formElement.setAttribute("factorDecimalDigits", XMLUtil.toString((Integer) readField(FACTOR_DECIMAL_DIGITS_INDEX, txn)));
        List<Long> sourceProfitCenters = (List<Long>) readField(SOURCE_PROFIT_CENTERS_INDEX, txn);
        List<DefaultLongRowData<LegalEntityPartnerItem>> sources = sourceRows(txn);
        for (int i = 0; i < sources.size(); i++) {
            LNElement rowElement = sources.get(i).getXMLElement("SourceRowData");
            // Each source row element carries its profit center id, 0 for none, so the XML
            // constructor can rebuild the separate id list.
            rowElement.setAttribute("sourceProfitCenterOID", XMLUtil.toString(sourceProfitCenters.get(i)));
            formElement.addChild(rowElement);
        }
        for (DefaultDoubleRowData row : percentageRows(txn)) {
            formElement.addChild(row.getXMLElement("PercentageRowData"));
        }
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        int base = super._ln_getFieldCount();
        if (index < base) {
            return super._ln_getFieldValue(index);
        }
        switch (index - base) {
            case SOURCE_ROWS_INDEX:
                return sourceRows;
            case PERCENTAGE_ROWS_INDEX:
                return percentageRows;
            case FACTOR_PERCENTAGE_INDEX:
                return factorPercentage;
            case FACTOR_DECIMAL_DIGITS_INDEX:
                return factorDecimalDigits;
            case SOURCE_PROFIT_CENTERS_INDEX:
                return sourceProfitCenters;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void _ln_setFieldValue(int index, Object value) {
        int base = super._ln_getFieldCount();
        if (index < base) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - base) {
            case SOURCE_ROWS_INDEX:
                sourceRows = (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) value;
                return;
            case PERCENTAGE_ROWS_INDEX:
                percentageRows = (PersistentList<DefaultDoubleRowData>) value;
                return;
            case FACTOR_PERCENTAGE_INDEX:
                factorPercentage = (Boolean) value;
                return;
            case FACTOR_DECIMAL_DIGITS_INDEX:
                factorDecimalDigits = (Integer) value;
                return;
            case SOURCE_PROFIT_CENTERS_INDEX:
                sourceProfitCenters = (PersistentList<Long>) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return super._ln_getFieldCount() + OWN_FIELD_COUNT;
    }

    @Override
    public String _ln_getFieldName(int index) {
        int base = super._ln_getFieldCount();
        if (index < base) {
            return super._ln_getFieldName(index);
        }
        switch (index - base) {
            case SOURCE_ROWS_INDEX:
                return "sourceRows";
            case PERCENTAGE_ROWS_INDEX:
                return "percentageRows";
            case FACTOR_PERCENTAGE_INDEX:
                return "factorPercentage";
            case FACTOR_DECIMAL_DIGITS_INDEX:
                return "factorDecimalDigits";
            case SOURCE_PROFIT_CENTERS_INDEX:
                return "sourceProfitCenters";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        int base = super._ln_getFieldCount();
        if (index < base) {
            return super._ln_isSwappedField(index);
        }
        if (index - base < OWN_FIELD_COUNT) {
            return false;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * Reads the value of an own field as seen by the given transaction.
     */
    private Object readField(int ownIndex, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, ownIndex + super._ln_getFieldCount(), txn);
    }

    /**
     * Writes an own field through the change manager of the given transaction, which the
     * constructors use for every field.
     */
    private void writeField(Object value, int ownIndex, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, ownIndex + super._ln_getFieldCount(), value, txn);
    }
}
