/*
 * Keeps a persistent PositionModelDebitCreditOrderHandler that maps row indexes to debit/credit
 * order numbers. The no-argument constructor writes a new helper into persistent field 0 through
 * the current transaction's change manager. recordEntry and getRecordedValue read the helper back
 * the same way instead of using the Java field, so each of them needs a current Transaction. The
 * _ln_ methods expose that single field to the persistence layer under index 0 and throw
 * IllegalStateException for any other index.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

@Persistent
public class DebitCreditOrderHandler extends DefaultPersistentObject implements DefaultObjectGraphMember {
    private PositionModelDebitCreditOrderHandler debitCreditOrderHandler;

    /**
     * Slot of the helper in the persistent field table; it must match case 0 of the _ln_ methods.
     */
    private static int positionModelIndex = 0;
    private static int spareIndex = 1;

    public DebitCreditOrderHandler() {
        super();
        Transaction tx = Transaction.current();
        writePersistentField(new PositionModelDebitCreditOrderHandler(), positionModelIndex, tx);
    }

    /**
     * Fetches the helper for the current transaction and stores the order under rowIndex through
     * putOrder.
     */
    void recordEntry(int rowIndex, int order) {
        Transaction tx = Transaction.current();
        PositionModelDebitCreditOrderHandler helper = (PositionModelDebitCreditOrderHandler) readPersistentField(positionModelIndex, tx);
        helper.putOrder(rowIndex, order);
    }

    int getRecordedValue(int rowIndex) {
        Transaction tx = Transaction.current();
        PositionModelDebitCreditOrderHandler helper = (PositionModelDebitCreditOrderHandler) readPersistentField(positionModelIndex, tx);
        Integer order = helper.getOrder(rowIndex);
        // When getOrder has nothing for the row, -1 is returned; for example, asking for row 4
        // before any recordEntry for row 4 gives -1.
        return order != null ? order.intValue() : -1;
    }

    private Object readPersistentField(int index, ln.imdb.txn.Transaction transaction) {
        // The index is passed unchanged as the change-manager slot, so persistent field n is slot
        // n.
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
    }

    private void writePersistentField(Object data, int index, ln.imdb.txn.Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 0, data, transaction);
    }

    private Object readSwapField(int index, ln.imdb.txn.Transaction transaction) {
        // Swap slots are numbered after the superclass's field count, not this class's: with a
        // superclass count of k, swap index 0 is slot k.
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object data, int index, ln.imdb.txn.Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) data);
    }

    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return debitCreditOrderHandler;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                debitCreditOrderHandler = (PositionModelDebitCreditOrderHandler) value;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount() {
        return 1;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "debitCreditOrderHandler";
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0:
                return false;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * These two constructors only pass the element to the superclass and, unlike the no-argument
     * one, write no helper into field 0.
     */
    public DebitCreditOrderHandler(LogConstructorElement logCtrElement) {
        super(logCtrElement);
    }

    public DebitCreditOrderHandler(InstanceConstructorElement instanceCtrElement) {
        super(instanceCtrElement);
    }


}
