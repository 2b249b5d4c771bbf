/*
 * Holds a period form block that books a set of contra-account rows against one balance account,
 * one month at a time, and keeps these rows persistent inside a transaction. The block is built
 * from an immutable BalancePeriodFormBlockData, from XML, or from a snapshot/log element, and it
 * can be turned back into either form. Two fields, a list of contra rows and a single balance row,
 * are read and written through the transaction's change manager by relative index. createBookings,
 * getDescription and sumContraValues share one sign rule: contra values are negated when the
 * balance account has inverted values, so descriptions see the same totals that were booked. The
 * replace, veto and registration methods visit the balance row first and then each contra row in
 * list order.
 */
package com.calnolio.summa.database.model.businessevent.form;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.lisa.time.Day;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.BalancePeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormData;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ln.base_data.Data;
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

import org.jetbrains.annotations.Nullable;

public class BalancePersistentPeriodFormBlockData extends AbstractPersistentPeriodFormBlockData implements DefaultObjectGraphMember {
    /**
     * Java-side slot for the contra rows, assigned by _ln_setFieldValue at absolute field index 1;
     * the rest of the class reads the list through readField(contraRowsIndex, ...).
     */
    private PersistentList<DefaultLongRowData<LegalEntityPartnerItem>> contraAccountRowDataList ;
    /**
     * Java-side slot for the balance row, assigned by _ln_setFieldValue at absolute field index 2;
     * callers in this class read it through readField(balanceRowIndex, ...).
     */
    private DefaultLongRowData<LegalEntityPartnerItem> balanceAccountRowData ;
    /**
     * Relative indices passed to readField/writeField, which add 1, so 0 maps to absolute field 1
     * (contra list) and 1 to absolute field 2 (balance row).
     */
    private static int contraRowsIndex = 0;
    private static int balanceRowIndex = 1;
    private static int reservedIndex = 2;

    public BalancePersistentPeriodFormBlockData(BalancePeriodFormBlockData blockData) { 
        super(blockData);
        Transaction _ln_transaction =Transaction.current();
        // The empty list must be written before the loop, because each iteration reads the list
        // back through readField and appends to it.
        this.writeField(new PersistentArrayList(), contraRowsIndex, _ln_transaction);
        try {
            // Copies each contra row of the immutable block in order, so list position i matches
            // the source's row i; a source with zero rows leaves the list empty.
            for(int i = 0 ; i < blockData.getContraAccountRowCount() ; ++i )
            ((PersistentList)this.readField(contraRowsIndex, _ln_transaction)).add(new DefaultLongRowData(blockData.getContraAccountRow(i)));
        }
        catch(IllegalStateException _ln_ise) {
            throw propagate(_ln_ise);
        }
        // The balance row is copied last, as a new DefaultLongRowData built from the source's
        // balance row.
        this.writeField(new DefaultLongRowData(blockData.getBalanceAccountRowData()), balanceRowIndex, _ln_transaction);
    }

    public BalancePersistentPeriodFormBlockData(LNElement formBlockDataElement) { 
        super(formBlockDataElement);
        Transaction _ln_transaction =Transaction.current();
        // loadFromXml only appends to the contra list, so the empty list has to exist before it
        // runs.
        this.writeField(new PersistentArrayList(), contraRowsIndex, _ln_transaction);
        loadFromXml(formBlockDataElement);
    }

      @Override
      public void createBookings(FormBookingHandler handler, FormValueContext context, PersistentPeriodFormParameter formParameter) { 
        Transaction _ln_transaction =Transaction.current();
        // The balance row's bookable account is checked first; with none chosen a missing-property
        // message goes to the handler and nothing is registered or booked.
        BookableAccount deltaAccount = ((DefaultLongRowData)this.readField(balanceRowIndex, _ln_transaction)).getBookableValueHolder();
        try {
            if(deltaAccount == null) {
                handler.addMissingProperty((UIUnicodeData)UIText.DE("Kein Saldo Bilanzkonto gew\u00e4hlt!"));
                return;
            }
        }
        catch(IllegalStateException _ln_ise) {
            throw propagate(_ln_ise);
        }
        // Decided once from the balance account and applied to every contra row in every month, so
        // all rows share one sign convention.
        boolean inverted = AccountValueAccessBridge.hasInvertedValues(deltaAccount);
        ((DefaultLongRowData)this.readField(balanceRowIndex, _ln_transaction)).getParameterData().register(handler);
        // Registers each contra row's parameters; the first row without an account reports a
        // missing property and returns, leaving earlier rows registered but no bookings added.
        for(Iterator balanceRowWrapper$iterator = ((PersistentList)this.readField(contraRowsIndex, _ln_transaction)).iterator();balanceRowWrapper$iterator.hasNext();) {
            DefaultLongRowData contraLongRowData = (DefaultLongRowData)balanceRowWrapper$iterator.next();
            try {
                if(contraLongRowData.getValueHolder() == null) {
                    handler.addMissingProperty((UIUnicodeData)UIText.DE("Kein Konto bei einer Zeile von Zu- und Abg\u00e4ngen gew\u00e4hlt!"));
                    return;
                }
            }
            catch(IllegalStateException _ln_ise2) {
                throw propagate(_ln_ise2);
            }
            contraLongRowData.getParameterData().register(handler);
        }
        // Bookings are made per month of the context's time-level range, each dated on that
        // month's first day.
        com.calnolio.lisa.time.Month[] months = context.getTimeLevelMonthRange().toArray();
        Month[] monthArray = months;
        for(int i = 0 ; i < monthArray.length ; ++i ) {
            Month m = monthArray[i];
            int monthInt = m.toPersistent();
            // Reset per month, so the balance booking carries only this month's contra total.
            long balanceSumOfAllContraLongRowData = 0L;
            for(Iterator contraLongRowData$iterator = ((PersistentList)this.readField(contraRowsIndex, _ln_transaction)).iterator();contraLongRowData$iterator.hasNext();) {
                DefaultLongRowData contraLongRowData = (DefaultLongRowData)contraLongRowData$iterator.next();
                ProfitCenter pc = (ProfitCenter)this.getProfitCenter(contraLongRowData.getProfitCenter(), formParameter);
                BookableAccount account = contraLongRowData.getBookableValueHolder();
                long amount;
                try {
                    // Example: contra values 100 and -30 with no inversion give contra bookings of
                    // -100 and +30 and a balance booking of +70; with inversion the amounts become
                    // -100 and 30, the bookings +100 and -30 and the balance -70. In both cases
                    // the month's bookings sum to zero.
                    amount = (inverted) ? (-contraLongRowData.getValue(monthInt)) : (contraLongRowData.getValue(monthInt));
                }
                catch(IllegalStateException _ln_ise3) {
                    throw propagate(_ln_ise3);
                }
                balanceSumOfAllContraLongRowData += amount;
                handler.addBooking(account, pc, null, (LegalEntityPartnerItem)contraLongRowData.getLegalEntityPartner(), LisaTimeUtil.toDate(m.getFirstDay()), -amount);
            }
            // The balance booking is added after all contra bookings of the month, using the
            // balance row's own profit center and partner.
            ProfitCenter pc = (ProfitCenter)this.getProfitCenter(((DefaultLongRowData)this.readField(balanceRowIndex, _ln_transaction)).getProfitCenter(), formParameter);
            handler.addBooking(((DefaultLongRowData)this.readField(balanceRowIndex, _ln_transaction)).getBookableValueHolder(), pc, null, (LegalEntityPartnerItem)((DefaultLongRowData)this.readField(balanceRowIndex, _ln_transaction)).getLegalEntityPartner(), LisaTimeUtil.toDate(m.getFirstDay()), balanceSumOfAllContraLongRowData);
        }
    }

      @Override
      public @Nullable String getDescription(BookingEntry entry) { 
        Transaction _ln_transaction =Transaction.current();
        // requireNonNull turns a day that cannot be converted into a NullPointerException instead
        // of a null Day.
        Day d = (Day)Objects.requireNonNull(LisaTimeUtil.dateToLisaDay(entry.getDay()));
        com.calnolio.lisa.time.Month month = d.toMonth();
        // The balance row is asked first and is given the month's contra total, computed with the
        // same sign rule as createBookings; a non-null answer ends the search.
        String deltaRowWrapper = ((DefaultLongRowData)this.readField(balanceRowIndex, _ln_transaction)).getDescription(entry, month, this.sumContraValues(month.toPersistent()));
        try {
            if(deltaRowWrapper != null) {
                return deltaRowWrapper;
            }
        }
        catch(IllegalStateException _ln_ise) {
            throw propagate(_ln_ise);
        }
        for(Iterator balanceRowWrapper$iterator = ((PersistentList)this.readField(contraRowsIndex, _ln_transaction)).iterator();balanceRowWrapper$iterator.hasNext();) {
            DefaultLongRowData contraLongRowData = (DefaultLongRowData)balanceRowWrapper$iterator.next();
            // Each contra row gets its month value passed through applyInversions with the balance
            // account's inversion flag; the first row that returns a description wins, and null
            // comes back when none does.
            String contraRowDescription = contraLongRowData.getDescription(entry, month, contraLongRowData.applyInversions(contraLongRowData.getValue(month.toPersistent()), AccountValueAccessBridge.hasInvertedValues(((DefaultLongRowData)this.readField(balanceRowIndex, _ln_transaction)).getBookableValueHolder()), true));
            try {
                if(contraRowDescription != null) {
                    return contraRowDescription;
                }
            }
            catch(IllegalStateException _ln_ise2) {
                throw propagate(_ln_ise2);
            }
        }
        return null;
    }

      @Override
      public void fillMasterAccounts(Set accSet) { 
    }

    @Override
    public boolean transactionCategoryChanged(Set[] from, TransactionCategory[] to, TransactionCategory newCategory) { 
        return false;
    }

      @Override
      public boolean replaceAccounts(Set oldAccounts, Account newAccount) { 
        Transaction _ln_transaction =Transaction.current();
        // The non-short-circuit |= makes every row get its replacement, even after an earlier row
        // has already reported a change.
        boolean hasChanged = false;
        try {
            // Balance row first, then each contra row; the result is true if any row changed.
            hasChanged |= ((DefaultLongRowData)this.readField(balanceRowIndex, _ln_transaction)).getParameterData().replaceAccounts(oldAccounts, newAccount);
        }
        catch(IllegalStateException _ln_ise) {
            throw propagate(_ln_ise);
        }
        for(Iterator contraLongRowData$iterator = ((PersistentList)this.readField(contraRowsIndex, _ln_transaction)).iterator();contraLongRowData$iterator.hasNext();) {
            DefaultLongRowData contraLongRowData = (DefaultLongRowData)contraLongRowData$iterator.next();
            try {
                hasChanged |= contraLongRowData.getParameterData().replaceAccounts(oldAccounts, newAccount);
            }
            catch(IllegalStateException _ln_ise2) {
                throw propagate(_ln_ise2);
            }
        }
        return hasChanged;
    }

        @Override
        public boolean replaceProfitCenters(Set<ProfitCenter> oldProfitCenters, ProfitCenter newProfitCenter) { 
        Transaction _ln_transaction =Transaction.current();
        boolean hasChanged = false;
        try {
            // Same order and accumulation as replaceAccounts, applied to profit centers.
            hasChanged |= ((DefaultLongRowData)this.readField(balanceRowIndex, _ln_transaction)).getParameterData().replaceProfitCenters(oldProfitCenters, newProfitCenter);
        }
        catch(IllegalStateException _ln_ise) {
            throw propagate(_ln_ise);
        }
        for(Iterator contraLongRowData$iterator = ((PersistentList)this.readField(contraRowsIndex, _ln_transaction)).iterator();contraLongRowData$iterator.hasNext();) {
            DefaultLongRowData contraLongRowData = (DefaultLongRowData)contraLongRowData$iterator.next();
            try {
                hasChanged |= contraLongRowData.getParameterData().replaceProfitCenters(oldProfitCenters, newProfitCenter);
            }
            catch(IllegalStateException _ln_ise2) {
                throw propagate(_ln_ise2);
            }
        }
        return hasChanged;
    }

      @Override
      public void fillKillingVetoerSubjects(KillingVetoableSet subjects) { 
        Transaction _ln_transaction =Transaction.current();
        ((DefaultLongRowData)this.readField(balanceRowIndex, _ln_transaction)).getParameterData().fillKillingVetoerSubjects(subjects);
        for(Iterator contraLongRowData$iterator = ((PersistentList)this.readField(contraRowsIndex, _ln_transaction)).iterator();contraLongRowData$iterator.hasNext();) {
            DefaultLongRowData contraLongRowData = (DefaultLongRowData)contraLongRowData$iterator.next();
            contraLongRowData.getParameterData().fillKillingVetoerSubjects(subjects);
        }
    }

      @Override
      public void registerOnlyDeltaOrBalanceAccounts(ListenerRegistrationHelper helper) { 
        Transaction _ln_transaction =Transaction.current();
        try {
            // Only the balance row is registered, and only when its value holder is an Account;
            // contra accounts are never registered here.
            if(((DefaultLongRowData)this.readField(balanceRowIndex, _ln_transaction)).getParameterData().getValueHolder() instanceof Account) {
                helper.register(((DefaultLongRowData)this.readField(balanceRowIndex, _ln_transaction)).getParameterData().getValueHolder());
            }
        }
        catch(IllegalStateException _ln_ise) {
            throw propagate(_ln_ise);
        }
    }

      @Override
      public void checkDeltaOrBalanceAccountMoving(AccountUtil.UserMoveAccountHelper helper) { 
        Transaction _ln_transaction =Transaction.current();
        try {
            // Only the balance row's account is checked, and only when its value holder is an
            // Account.
            if(((DefaultLongRowData)this.readField(balanceRowIndex, _ln_transaction)).getParameterData().getValueHolder() instanceof Account) {
                helper.checkGeneralLedgerAccount((Account)((DefaultLongRowData)this.readField(balanceRowIndex, _ln_transaction)).getParameterData().getValueHolder());
            }
        }
        catch(IllegalStateException _ln_ise) {
            throw propagate(_ln_ise);
        }
    }

    @Override
    protected void fillBlockData(PeriodFormData formData, AbstractPeriodFormBlockData immutable) { 
        Transaction _ln_transaction =Transaction.current();
        // The immutable block must be a BalancePeriodFormBlockData, otherwise this cast throws
        // ClassCastException.
        BalancePeriodFormBlockData immutableBalanceFormRow = (BalancePeriodFormBlockData)immutable;
        ((DefaultLongRowData)this.readField(balanceRowIndex, _ln_transaction)).fill(formData, immutableBalanceFormRow.getBalanceAccountRowData());
        // addContraAccountRow(i) is called for each index in ascending order, so the immutable
        // block's rows line up with this list's order.
        for(int i = 0 ; i < ((PersistentList)this.readField(contraRowsIndex, _ln_transaction)).size() ; ++i ) {
            ((DefaultLongRowData)((PersistentList)this.readField(contraRowsIndex, _ln_transaction)).get(i)).fill(formData, immutableBalanceFormRow.addContraAccountRow(i));
        }
    }

    @Override
    protected AbstractPeriodFormBlockData createInstance() { 
        // Returns an empty immutable block of the type that fillBlockData casts its argument to.
        return new BalancePeriodFormBlockData();
    }

    @Override
    protected void fillXMLElement(LNElement root) { 
        Transaction _ln_transaction =Transaction.current();
        // The element names written here must match the ones loadFromXml reads; the balance row
        // comes first, then one child for each contra row in list order.
        root.addChild(((DefaultLongRowData)this.readField(balanceRowIndex, _ln_transaction)).getXMLElement("BalanceAccountRowData"));
        for(Iterator<DefaultLongRowData<LegalEntityPartnerItem>> iter = ((PersistentList)this.readField(contraRowsIndex, _ln_transaction)).iterator();iter.hasNext();) {
            DefaultLongRowData rowData = (DefaultLongRowData)iter.next();
            root.addChild(rowData.getXMLElement("ContraAccountRowData"));
        }
    }

    /**
     * Needs the contra list to exist already, since rows are appended to it rather than written as
     * a new list.
     */
    private void loadFromXml(LNElement root) { 
        Transaction _ln_transaction =Transaction.current();
        LNElement balanceElem = root.getChild("BalanceAccountRowData");
        this.writeField(new DefaultLongRowData(balanceElem), balanceRowIndex, _ln_transaction);
        // Every ContraAccountRowData child becomes one contra row in document order; with no such
        // children the list stays empty.
        List bookingElems = (List) root.getChildren("ContraAccountRowData");
        for(Iterator iter = bookingElems.iterator();iter.hasNext();) {
            LNElement currentElem = (LNElement)iter.next();
            DefaultLongRowData rowData = new DefaultLongRowData(currentElem);
            ((PersistentList)this.readField(contraRowsIndex, _ln_transaction)).add(rowData);
        }
    }

    /**
     * Applies the same inversion rule as createBookings, so the total matches the amount booked to
     * the balance account for that month.
     */
    private long sumContraValues(int month) { 
        Transaction _ln_transaction =Transaction.current();
        long sum = 0L;
        boolean deltaAccountInverted = AccountValueAccessBridge.hasInvertedValues(((DefaultLongRowData)this.readField(balanceRowIndex, _ln_transaction)).getBookableValueHolder());
        for(Iterator<DefaultLongRowData<LegalEntityPartnerItem>> iter = ((PersistentList)this.readField(contraRowsIndex, _ln_transaction)).iterator();iter.hasNext();) {
            DefaultLongRowData currentRow = (DefaultLongRowData)iter.next();
            long currentValue;
            try {
                currentValue = (deltaAccountInverted) ? (-currentRow.getValue(month)) : (currentRow.getValue(month));
            }
            catch(IllegalStateException _ln_ise) {
                throw propagate(_ln_ise);
            }
            sum += currentValue;
        }
        return sum;
    }

    @Override
    public Object _ln_getFieldValue(int fieldIndex) { 
        try {
            // Indices below 1 belong to the superclass; 1 and 2 map to the contra list and the
            // balance row, and any larger index throws IllegalStateException.
            if(fieldIndex < 1)
                return super._ln_getFieldValue(fieldIndex);
        }
        catch(IllegalStateException _ln_ise) {
            throw propagate(_ln_ise);
        }
        switch(fieldIndex - 1) {
        case 0:
            return contraAccountRowDataList;
        case 1:
            return balanceAccountRowData;
        default:
            throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    @Override
    public void _ln_setFieldValue(int _ln_fieldIndex, Object _ln_value) { 
        try {
            // Same index split as _ln_getFieldValue: below 1 goes to the superclass, 1 stores the
            // contra list, 2 the balance row.
            if(_ln_fieldIndex < 1) {
                super._ln_setFieldValue(_ln_fieldIndex, _ln_value);
                return;
            }
        }
        catch(IllegalStateException _ln_ise) {
            throw propagate(_ln_ise);
        }
        switch(_ln_fieldIndex - 1) {
        case 0:
            contraAccountRowDataList = (PersistentList)_ln_value;
            break;
        case 1:
            balanceAccountRowData = (DefaultLongRowData)_ln_value;
            break;
        default:
            throw new IllegalStateException("wrong index: " + _ln_fieldIndex);
        }
    }

    @Override
    public int _ln_getFieldCount() { 
        // Counts the superclass's index 0 plus the two fields at 1 and 2.
        return 3;
    }

    @Override
    public String _ln_getFieldName(int fieldIndex) { 
        try {
            // Names for indices 1 and 2 match the Java field names; other indices above 0 throw
            // IllegalStateException.
            if(fieldIndex < 1)
                return super._ln_getFieldName(fieldIndex);
        }
        catch(IllegalStateException _ln_ise) {
            throw propagate(_ln_ise);
        }
        try {
            switch(fieldIndex - 1) {
            case 0:
                return "contraAccountRowDataList";
            case 1:
                return "balanceAccountRowData";
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
            }
        }
        catch(IllegalStateException _ln_ise2) {
            throw propagate(_ln_ise2);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int fieldIndex) { 
        try {
            // Neither of this class's fields is marked as swapped; lower indices are answered by
            // the superclass.
            if(fieldIndex < 1)
                return super._ln_isSwappedField(fieldIndex);
        }
        catch(IllegalStateException _ln_ise) {
            throw propagate(_ln_ise);
        }
        switch(fieldIndex - 1) {
        case 0:
            return false;
        case 1:
            return false;
        default:
            throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    private Object readField(int relIdx, Transaction tx) { 
        // Reads through the transaction's change manager instead of the Java field, shifting the
        // relative index by 1 to the absolute layout used in _ln_getFieldValue.
        return this._ln_getChangeManager(tx).getFieldValue(this, relIdx + 1, tx);
    }

    private void writeField(Object value, int relIdx, Transaction tx) { 
        // Writes through the change manager with the same +1 shift, so the value belongs to the
        // given transaction.
        this._ln_getChangeManager(tx).setFieldValue(this, relIdx + 1, value, tx);
    }

    private Object readSwappedField(int relIdx, Transaction tx) { 
        // Offsets by the superclass's field count instead of by 1.
        return tx.readSwapData(this, relIdx + super._ln_getFieldCount());
    }

    private void writeSwappedField(Object value, int relIdx, Transaction tx) { 
        // The value has to be a Data; any other type fails the cast.
        tx.writeSwapData(this, relIdx + super._ln_getFieldCount(), (Data)value);
    }

    public BalancePersistentPeriodFormBlockData(LogConstructorElement constructorElement) { 
        // Unlike the other two constructors, no row fields are written here; only the superclass
        // constructor runs.
        super(constructorElement);
    }

    public BalancePersistentPeriodFormBlockData(InstanceConstructorElement constructorElement) { 
        // As with the log-element constructor, only the superclass constructor runs and neither
        // row field is written.
        super(constructorElement);
    }

    // Hands the caught exception back unchanged so callers can rethrow it.
    private static IllegalStateException propagate(IllegalStateException e) {
        return e;
    }
}
