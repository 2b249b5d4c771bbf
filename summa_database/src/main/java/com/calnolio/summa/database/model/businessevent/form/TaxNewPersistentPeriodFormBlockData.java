/*
 * Stores a tax-calculation form block in the transactional database and turns it into monthly
 * bookings. Its four own fields are the deficit carried forward, the base rows, the adjustment
 * rows and the tax row. They sit after the superclass's fields and are read and written through
 * the current transaction's change manager via readField and writeField, while the _ln_ methods
 * give the database raw access to the same slots by absolute index. The block is built from a form
 * block or from XML, and fillBlockData and fillXMLElement write the same content back out.
 * createBookings sums the base rows per month, takes off the usable deficit, applies the tax row's
 * value and adds the adjustment rows.
 */
package com.calnolio.summa.database.model.businessevent.form;

import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.TaxNewPeriodFormBlockData;

import java.util.ArrayList;
import java.util.List;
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

/**
 * Persistent counterpart of {@link TaxNewPeriodFormBlockData} (the form type "Steuerberechnung"): the base for tax rows,
 * less the accountable part of the deficit carried forward, times the tax row's rate gives the tax expense, which with
 * the adjustment rows is booked on the tax row's account, as the form's rows compute it.
 */
public class TaxNewPersistentPeriodFormBlockData extends AbstractPersistentPeriodFormBlockData
        implements DefaultObjectGraphMember {

    /**
     * Own field slots, counted from the end of the superclass's fields. readField and writeField
     * add super._ln_getFieldCount() to them, so they must stay within 0 to OWN_FIELD_COUNT - 1 and
     * match the cases in the _ln_ switches.
     */
    private static final int ACCUMULATED_DEFICIT_INDEX = 0;
    private static final int BASE_ROWS_INDEX = 1;
    private static final int ADJUSTMENT_ROWS_INDEX = 2;
    private static final int TAX_DATA_INDEX = 3;
    private static final int OWN_FIELD_COUNT = 4;

    /**
     * Backing slots that only _ln_setFieldValue and _ln_getFieldValue touch directly; every other
     * method goes through readField, so it sees the current transaction's view.
     */
    private long accumulatedDeficit;
    private PersistentList<DefaultLongRowData<LegalEntityPartnerItem>> baseForTaxAccountRows;
    private PersistentList<DefaultLongRowData<LegalEntityPartnerItem>> taxExpanseAdjustmentRows;
    private DefaultDoubleRowData taxData;

    /**
     * Copies each base row and adjustment row of the form block, in order, into new persistent
     * lists and wraps the tax row, then writes all four own fields in the current transaction.
     */
    public TaxNewPersistentPeriodFormBlockData(TaxNewPeriodFormBlockData blockData) {
        super(blockData);
        Transaction txn = Transaction.current();
        PersistentList<DefaultLongRowData<LegalEntityPartnerItem>> baseRows = new PersistentArrayList<>();
        for (int i = 0; i < blockData.getBaseForTaxAccountRowCount(); i++) {
            baseRows.add(new DefaultLongRowData<>(blockData.getBaseForTaxAccountRow(i)));
        }
        PersistentList<DefaultLongRowData<LegalEntityPartnerItem>> adjustmentRows = new PersistentArrayList<>();
        for (int i = 0; i < blockData.getTaxExpanseAdjustmentRowCount(); i++) {
            adjustmentRows.add(new DefaultLongRowData<>(blockData.getTaxExpanseAdjustmentRow(i)));
        }
        writeField(blockData.getAccumulatedDeficit(), ACCUMULATED_DEFICIT_INDEX, txn);
        writeField(baseRows, BASE_ROWS_INDEX, txn);
        writeField(adjustmentRows, ADJUSTMENT_ROWS_INDEX, txn);
        writeField(new DefaultDoubleRowData(blockData.getTaxData()), TAX_DATA_INDEX, txn);
    }

    /**
     * Reads back what fillXMLElement wrote: rows come from the BaseForTaxAccountRow and
     * TaxExpanseAdjustmentRow children in document order, the deficit from accumulatedDeficit, and
     * the tax row from the TaxData child.
     */
    public TaxNewPersistentPeriodFormBlockData(LNElement xml) {
        super(xml);
        Transaction txn = Transaction.current();
        PersistentList<DefaultLongRowData<LegalEntityPartnerItem>> baseRows = new PersistentArrayList<>();
        for (LNElement rowElement : (List<LNElement>) (List) xml.getChildren("BaseForTaxAccountRow")) {
            baseRows.add(new DefaultLongRowData<>(rowElement));
        }
        PersistentList<DefaultLongRowData<LegalEntityPartnerItem>> adjustmentRows = new PersistentArrayList<>();
        for (LNElement rowElement : (List<LNElement>) (List) xml.getChildren("TaxExpanseAdjustmentRow")) {
            adjustmentRows.add(new DefaultLongRowData<>(rowElement));
        }
        writeField(XMLUtil.getLong(xml, "accumulatedDeficit"), ACCUMULATED_DEFICIT_INDEX, txn);
        writeField(baseRows, BASE_ROWS_INDEX, txn);
        writeField(adjustmentRows, ADJUSTMENT_ROWS_INDEX, txn);
        writeField(new DefaultDoubleRowData(xml.getChild("TaxData")), TAX_DATA_INDEX, txn);
    }

    /**
     * Unlike the two constructors above, this one and the next write none of the four own fields.
     */
    public TaxNewPersistentPeriodFormBlockData(LogConstructorElement element) {
        super(element);
    }

    public TaxNewPersistentPeriodFormBlockData(InstanceConstructorElement element) {
        super(element);
    }

    private List<DefaultLongRowData<LegalEntityPartnerItem>> baseRows(Transaction txn) {
        return (List<DefaultLongRowData<LegalEntityPartnerItem>>) readField(BASE_ROWS_INDEX, txn);
    }

    private List<DefaultLongRowData<LegalEntityPartnerItem>> adjustmentRows(Transaction txn) {
        return (List<DefaultLongRowData<LegalEntityPartnerItem>>) readField(ADJUSTMENT_ROWS_INDEX, txn);
    }

    private DefaultDoubleRowData taxData(Transaction txn) {
        return (DefaultDoubleRowData) readField(TAX_DATA_INDEX, txn);
    }

    /**
     * Builds a new list of the base rows followed by the adjustment rows, so adding to it leaves
     * the stored base list unchanged; used wherever both kinds of row are treated alike.
     */
    private List<DefaultLongRowData<LegalEntityPartnerItem>> longRows(Transaction txn) {
        List<DefaultLongRowData<LegalEntityPartnerItem>> all = new ArrayList<>(baseRows(txn));
        all.addAll(adjustmentRows(txn));
        return all;
    }

    /**
     * Without a tax expense account nothing is booked and only the missing property is reported.
     * Otherwise the parameter data of the tax row and of every long row is registered. Then at
     * most one auto booking per month of the time level's range is added, dated on that month's
     * last day, with the tax row's partner and the resolved profit center.
     */
    @Override
    public void createBookings(FormBookingHandler handler, FormValueContext formValueContext,
            PersistentPeriodFormParameter parameter) {
        Transaction txn = Transaction.current();
        DefaultDoubleRowData tax = taxData(txn);
        BookableAccount account = tax.getBookableValueHolder();
        if (account == null) {
            handler.addMissingProperty((UIUnicodeData) UIText.DE("Kein Steueraufwandskonto ausgewählt!"));
            return;
        }
        tax.getParameterData().register(handler);
        for (DefaultLongRowData<LegalEntityPartnerItem> row : longRows(txn)) {
            row.getParameterData().register(handler);
        }
        ProfitCenter profitCenter = (ProfitCenter) getProfitCenter(tax.getProfitCenter(), parameter);
        MonthRange range = formValueContext.getTimeLevelMonthRange();
        for (Month month : range.toArray()) {
            int pMonth = month.toPersistent();
            long base = baseForTax(month, txn);
            // With base rows summing to 1000 and a deficit of 300 carried forward,
            // accountableDeficit gives -300 and taxBase is 700. A base of -400 gives 0, so a loss
            // produces no tax.
            long taxBase = Math.max(0L, base + accountableDeficit(range, month, txn));
            // The expense comes out negative: at 0.3 a taxBase of 700 gives -210, and adjustment
            // rows totalling 50 then make it -160. A month whose total is zero books nothing.
            long amount = -Math.round(taxBase * tax.getValue(pMonth));
            for (DefaultLongRowData<LegalEntityPartnerItem> row : adjustmentRows(txn)) {
                amount += row.getValue(pMonth);
            }
            if (amount != 0L) {
                // Accounts with inverted values get the amount with its sign flipped.
                handler.addAutoBooking(account, profitCenter, null, tax.getLegalEntityPartner(),
                        LisaTimeUtil.toDate(month.getLastDay()), AccountValueAccessBridge.hasInvertedValues(account) ? -amount : amount);
            }
        }
    }

    /**
     * Sums every base row's value for the month; returns 0 when there are no base rows.
     */
    private long baseForTax(Month month, Transaction txn) {
        long base = 0L;
        for (DefaultLongRowData<LegalEntityPartnerItem> row : baseRows(txn)) {
            base += row.getValue(month.toPersistent());
        }
        return base;
    }

    /** The part of the deficit carried forward that the month's base for tax uses up, negated. */
    private long accountableDeficit(MonthRange range, Month month, Transaction txn) {
        // Capped by the month's base and 0 when that base is zero or negative: a deficit of 500
        // with a base of 300 gives -300, and with a base of 800 gives -500.
        return -Math.max(0L, Math.min(deficit(range, month, txn), baseForTax(month, txn)));
    }

    /** The deficit carried forward to the month: the stored one, grown or used up by the year before. */
    private long deficit(MonthRange range, Month month, Transaction txn) {
        // Steps back a year at a time until it leaves the range, where the stored deficit is the
        // start value. Each step also calls accountableDeficit, which calls back into this method,
        // so both recurse over the same earlier years.
        Month previous = month.createMonth(-12);
        if (!range.contains(previous)) {
            return (Long) readField(ACCUMULATED_DEFICIT_INDEX, txn);
        }
        long accountable = accountableDeficit(range, previous, txn);
        long sum = baseForTax(previous, txn) + accountable;
        // A negative result for the year before (a loss) adds to the deficit; otherwise the
        // used-up part, which is negative, reduces it. With 500 stored, a previous base of 300
        // gives -300 + 500 = 200, and a previous base of -100 gives 100 + 500 = 600.
        return (sum < 0L ? -sum : accountable) + deficit(range, previous, txn);
    }

    /**
     * Only the tax row's account is added, and only when it is auto-booked; base and adjustment
     * rows contribute nothing here.
     */
    @Override
    public void fillMasterAccounts(Set masters) {
        BookableAccount account = taxData(Transaction.current()).getBookableValueHolder();
        if (account != null && isAutoBooking(account)) {
            masters.add(account);
        }
    }

    @Override
    public boolean replaceAccounts(Set masters, Account replacement) {
        Transaction txn = Transaction.current();
        // Each row's call sits before || changed, so every row is still asked to replace after an
        // earlier one has reported a change.
        boolean changed = taxData(txn).getParameterData().replaceAccounts(masters, replacement);
        for (DefaultLongRowData<LegalEntityPartnerItem> row : longRows(txn)) {
            changed = row.getParameterData().replaceAccounts(masters, replacement) || changed;
        }
        return changed;
    }

    @Override
    public boolean replaceProfitCenters(Set<ProfitCenter> masters, ProfitCenter replacement) {
        Transaction txn = Transaction.current();
        boolean changed = taxData(txn).getParameterData().replaceProfitCenters(masters, replacement);
        for (DefaultLongRowData<LegalEntityPartnerItem> row : longRows(txn)) {
            changed = row.getParameterData().replaceProfitCenters(masters, replacement) || changed;
        }
        return changed;
    }

    @Override
    public boolean invertViewValuesChanged(Set<Account> masters) {
        boolean changed = false;
        for (DefaultLongRowData<LegalEntityPartnerItem> row : longRows(Transaction.current())) {
            if (masters.contains(row.getBookableValueHolder())) {
                changed = row.invertAllValues() || changed;
            }
        }
        return changed;
    }

    @Override
    public void fillKillingVetoerSubjects(KillingVetoableSet set) {
        Transaction txn = Transaction.current();
        taxData(txn).getParameterData().fillKillingVetoerSubjects(set);
        for (DefaultLongRowData<LegalEntityPartnerItem> row : longRows(txn)) {
            row.getParameterData().fillKillingVetoerSubjects(set);
        }
    }

    @Override
    protected AbstractPeriodFormBlockData createInstance() {
        return new TaxNewPeriodFormBlockData();
    }

    @Override
    protected void fillBlockData(PeriodFormData formData, AbstractPeriodFormBlockData instance) {
        Transaction txn = Transaction.current();
        TaxNewPeriodFormBlockData blockData = (TaxNewPeriodFormBlockData) instance;
        blockData.setAccumulatedDeficit((Long) readField(ACCUMULATED_DEFICIT_INDEX, txn));
        List<DefaultLongRowData<LegalEntityPartnerItem>> baseRows = baseRows(txn);
        for (int i = 0; i < baseRows.size(); i++) {
            baseRows.get(i).fill(formData, blockData.addBaseForTaxAccountRow(i));
        }
        List<DefaultLongRowData<LegalEntityPartnerItem>> adjustmentRows = adjustmentRows(txn);
        for (int i = 0; i < adjustmentRows.size(); i++) {
            adjustmentRows.get(i).fill(formData, blockData.addTaxExpanseAdjustmentRow(i));
        }
        taxData(txn).fill(formData, blockData.getTaxData());
    }

    @Override
    protected void fillXMLElement(LNElement elem) {
        Transaction txn = Transaction.current();
        // - read back by the XML constructor
        elem.setAttribute("accumulatedDeficit", XMLUtil.toString(((Long) readField(ACCUMULATED_DEFICIT_INDEX, txn)).longValue()));
        for (DefaultLongRowData<LegalEntityPartnerItem> row : baseRows(txn)) {
            elem.addChild(row.getXMLElement("BaseForTaxAccountRow"));
        }
        for (DefaultLongRowData<LegalEntityPartnerItem> row : adjustmentRows(txn)) {
            elem.addChild(row.getXMLElement("TaxExpanseAdjustmentRow"));
        }
        elem.addChild(taxData(txn).getXMLElement("TaxData"));
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        int base = super._ln_getFieldCount();
        if (index < base) {
            return super._ln_getFieldValue(index);
        }
        switch (index - base) {
            case ACCUMULATED_DEFICIT_INDEX:
                return accumulatedDeficit;
            case BASE_ROWS_INDEX:
                return baseForTaxAccountRows;
            case ADJUSTMENT_ROWS_INDEX:
                return taxExpanseAdjustmentRows;
            case TAX_DATA_INDEX:
                return taxData;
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
            case ACCUMULATED_DEFICIT_INDEX:
                accumulatedDeficit = (Long) value;
                return;
            case BASE_ROWS_INDEX:
                baseForTaxAccountRows = (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) value;
                return;
            case ADJUSTMENT_ROWS_INDEX:
                taxExpanseAdjustmentRows = (PersistentList<DefaultLongRowData<LegalEntityPartnerItem>>) value;
                return;
            case TAX_DATA_INDEX:
                taxData = (DefaultDoubleRowData) value;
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
            case ACCUMULATED_DEFICIT_INDEX:
                return "accumulatedDeficit";
            case BASE_ROWS_INDEX:
                return "baseForTaxAccountRows";
            case ADJUSTMENT_ROWS_INDEX:
                return "taxExpanseAdjustmentRows";
            case TAX_DATA_INDEX:
                return "taxData";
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
     * Turns an own index into an absolute one and reads that slot as the given transaction sees
     * it; writeField below does the same for writes.
     */
    private Object readField(int ownIndex, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, ownIndex + super._ln_getFieldCount(), txn);
    }

    private void writeField(Object value, int ownIndex, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, ownIndex + super._ln_getFieldCount(), value, txn);
    }
}
