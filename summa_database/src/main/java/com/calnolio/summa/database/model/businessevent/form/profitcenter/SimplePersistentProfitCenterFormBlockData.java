/*
 * Stores a profit-center form block, made of entry rows and a sum row, in the transactional
 * database and turns the entry rows into bookings for the form's month. The two own fields follow
 * the superclass's fields and are read and written through the current transaction's change
 * manager via readField and writeField, while the _ln_ methods give raw access by absolute index.
 * The block is built from a form block or from XML and written back by fillBlockData and
 * fillXMLElement. Account, profit-center and veto maintenance also cover the sum row, while
 * bookings, descriptions, digit changes and inversion cover only the entry rows.
 */
package com.calnolio.summa.database.model.businessevent.form.profitcenter;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.form.FormBookingHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.AbstractProfitCenterFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.ProfitCenterFormData;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.SimpleProfitCenterFormBlockData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UIUnicodeData;
import ln.base_data.time.point.Date;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

/**
 * Persistent counterpart of {@link SimpleProfitCenterFormBlockData}: entry rows with a value per
 * profit center, and a sum row that the form shows as their total. In the form's month each entry
 * row books its values on its account for each profit center (negated for accounts with inverted
 * values); the sum row books nothing.
 */
public class SimplePersistentProfitCenterFormBlockData extends AbstractPersistentProfitCenterFormBlockData
        implements DefaultObjectGraphMember {

    /**
     * Own field slots counted from the end of the superclass's fields; they must match
     * OWN_FIELD_COUNT and the cases in the _ln_ switches.
     */
    private static final int ROWS_INDEX = 0;
    private static final int SUM_ROW_INDEX = 1;
    private static final int OWN_FIELD_COUNT = 2;

    /**
     * Backing slots that only the _ln_ methods touch directly; other methods read them through
     * readField.
     */
    private PersistentList<DefaultLongRowData> rows;
    private DefaultLongRowData sumRow;

    /**
     * Copies each entry row of the form block, in order, into a new persistent list and wraps the
     * sum row data.
     */
    public SimplePersistentProfitCenterFormBlockData(SimpleProfitCenterFormBlockData blockData) {
        super(blockData);
        Transaction txn = Transaction.current();
        PersistentList<DefaultLongRowData> entries = new PersistentArrayList<>();
        for (int i = 0; i < blockData.getRowCount(); i++) {
            entries.add(new DefaultLongRowData(blockData.getRow(i)));
        }
        writeField(entries, ROWS_INDEX, txn);
        writeField(new DefaultLongRowData(blockData.getSumRowData()), SUM_ROW_INDEX, txn);
    }

    /**
     * Reads back what fillXMLElement wrote: entry rows from the RowData children in document
     * order, and the sum row from SumRowData.
     */
    public SimplePersistentProfitCenterFormBlockData(LNElement xml) {
        super(xml);
        Transaction txn = Transaction.current();
        PersistentList<DefaultLongRowData> entries = new PersistentArrayList<>();
        for (LNElement rowElement : (List<LNElement>) xml.getChildren("RowData")) {
            entries.add(new DefaultLongRowData(rowElement));
        }
        writeField(entries, ROWS_INDEX, txn);
        writeField(new DefaultLongRowData(xml.getChild("SumRowData")), SUM_ROW_INDEX, txn);
    }

    /**
     * Unlike the two constructors above, this one and the next write neither own field.
     */
    public SimplePersistentProfitCenterFormBlockData(LogConstructorElement element) {
        super(element);
    }

    public SimplePersistentProfitCenterFormBlockData(InstanceConstructorElement element) {
        super(element);
    }

    private List<DefaultLongRowData> rows(Transaction txn) {
        return (List<DefaultLongRowData>) readField(ROWS_INDEX, txn);
    }

    private DefaultLongRowData sumRow(Transaction txn) {
        return (DefaultLongRowData) readField(SUM_ROW_INDEX, txn);
    }

    /**
     * Checks that every entry row has an account before booking any, then books each row's
     * per-profit-center values on the first day of the parameter's month.
     */
    @Override
    public void createBookings(FormBookingHandler handler, FormValueContext formValueContext,
            PersistentProfitCenterFormParameter parameter) {
        Transaction txn = Transaction.current();
        for (DefaultLongRowData row : rows(txn)) {
            // - a row without an account books nothing, as in the other blocks
            if (row.getBookableValueHolder() == null) {
                handler.addMissingProperty((UIUnicodeData) UIText.DE("Kein Konto angegeben."));
                // Returning here ends the whole method, so a single row without an account stops
                // every row from booking, not just that row.
                return;
            }
        }
        Date day = LisaTimeUtil.toDate(parameter.getMonth().getFirstDay());
        for (DefaultLongRowData row : rows(txn)) {
            row.getParameterData().register(handler);
            BookableAccount account = row.getBookableValueHolder();
            // Each map entry holds one profit center's value, keyed by its object ID, and a row
            // with an empty map books nothing. For example, 120 on an account with inverted values
            // is booked as -120.
            for (Map.Entry<Long, Long> value : row.getValueMap().entrySet()) {
                long amount = AccountValueAccessBridge.hasInvertedValues(account) ? -value.getValue() : value.getValue();
                // The key is resolved back to the profit center through the current
                // IdentifiableManager.
                ProfitCenter profitCenter = IdentifiableManager.current().getIdentifiable(value.getKey());
                // - accounts of a ledger get their counter booking from the journal's counter booking rule
                if (isAutoBooking(account)) {
                    handler.addAutoBooking(account, profitCenter, row.getTransactionTypeToBook(), row.getLegalEntityPartner(), day, amount);
                } else {
                    handler.addBooking(account, profitCenter, row.getTransactionTypeToBook(), row.getLegalEntityPartner(), day, amount);
                }
            }
        }
    }

    @Override
    @Nullable
    public String getDescription(BookingEntry entry) {
        // Returns the first non-null description any entry row gives for the entry, passing each
        // row its signed value for the entry's profit center; returns null when no row gives one.
        Transaction txn = Transaction.current();
        for (DefaultLongRowData row : rows(txn)) {
            String description = row.getDescription(entry, row.signedValue(entry, row.getValue(entry.getProfitCenter().getObjectID())));
            if (description != null) {
                return description;
            }
        }
        return null;
    }

    @Override
    public void fillMasterAccounts(Set masters) {
        Transaction txn = Transaction.current();
        for (DefaultLongRowData row : allRows(txn)) {
            BookableAccount account = row.getBookableValueHolder();
            if (account != null && isAutoBooking(account)) {
                masters.add(account);
            }
        }
    }

    @Override
    public boolean decimalDigitsChanged(Set[] supportedSets, int[] newDigits, int[] oldDigits) {
        Transaction txn = Transaction.current();
        boolean changed = false;
        for (DefaultLongRowData row : rows(txn)) {
            for (int i = 0; i < supportedSets.length; i++) {
                if (supportedSets[i].contains(row.getValueHolder())) {
                    changed = row.decimalDigitsChanged(newDigits[i], oldDigits[i]) || changed;
                    break;
                }
            }
        }
        return changed;
    }

    @Override
    public boolean replaceAccounts(Set masters, Account replacement) {
        Transaction txn = Transaction.current();
        boolean changed = false;
        for (DefaultLongRowData row : allRows(txn)) {
            changed = row.getParameterData().replaceAccounts(masters, replacement) || changed;
        }
        return changed;
    }

    @Override
    public boolean replaceProfitCenters(Set<ProfitCenter> masters, ProfitCenter replacement) {
        Transaction txn = Transaction.current();
        boolean changed = false;
        for (DefaultLongRowData row : allRows(txn)) {
            changed = row.replaceProfitCenters(masters, replacement) || changed;
        }
        return changed;
    }

    @Override
    public boolean invertViewValuesChanged(Set<Account> masters) {
        Transaction txn = Transaction.current();
        boolean changed = false;
        for (DefaultLongRowData row : rows(txn)) {
            if (masters.contains(row.getBookableValueHolder())) {
                changed = row.invertAllValues() || changed;
            }
        }
        return changed;
    }

    @Override
    public void fillKillingVetoerSubjects(KillingVetoableSet set) {
        Transaction txn = Transaction.current();
        for (DefaultLongRowData row : allRows(txn)) {
            row.getParameterData().fillKillingVetoerSubjects(set);
        }
    }

    /**
     * Builds a new list of the entry rows followed by the sum row, so the stored row list is not
     * changed.
     */
    private List<DefaultLongRowData> allRows(Transaction txn) {
        List<DefaultLongRowData> all = new ArrayList<>(rows(txn));
        all.add(sumRow(txn));
        return all;
    }

    @Override
    protected AbstractProfitCenterFormBlockData createInstance() {
        return new SimpleProfitCenterFormBlockData();
    }

    @Override
    protected void fillBlockData(ProfitCenterFormData formData, AbstractProfitCenterFormBlockData data) {
        Transaction txn = Transaction.current();
        SimpleProfitCenterFormBlockData blockData = (SimpleProfitCenterFormBlockData) data;
        List<DefaultLongRowData> entries = rows(txn);
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).fill(formData, blockData.addRow(i));
        }
        sumRow(txn).fill(formData, blockData.getSumRowData());
    }

    @Override
    protected void fillXMLElement(LNElement elem) {
        Transaction txn = Transaction.current();
        // - read back by the XML constructor
        for (DefaultLongRowData row : rows(txn)) {
            elem.addChild(row.getXMLElement("RowData"));
        }
        elem.addChild(sumRow(txn).getXMLElement("SumRowData"));
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        int base = super._ln_getFieldCount();
        if (index < base) {
            return super._ln_getFieldValue(index);
        }
        switch (index - base) {
            case ROWS_INDEX:
                return rows;
            case SUM_ROW_INDEX:
                return sumRow;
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
            case ROWS_INDEX:
                rows = (PersistentList<DefaultLongRowData>) value;
                return;
            case SUM_ROW_INDEX:
                sumRow = (DefaultLongRowData) value;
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
            case ROWS_INDEX:
                return "rows";
            case SUM_ROW_INDEX:
                return "sumRow";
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
