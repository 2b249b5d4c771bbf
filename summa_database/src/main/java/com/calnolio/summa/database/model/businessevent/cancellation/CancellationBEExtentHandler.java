/*
 * Keeps a persistent key per cancellation business event that records its storno month, stored as
 * a persistent int, and its financial area, and keeps it in two SummaIndexManager indexes: one by
 * event and one by month and area. addOrReplaceKey and removeKey always change both indexes
 * together, so lookups by event and by month and area agree. getStornoMonth reads through the
 * by-event index, and getBEsByMonthAndArea queries the month-and-area index and turns keys into
 * their events. Key exposes its three fields by position 0 to 2 through the _ln_ methods for the
 * persistence layer.
 */
package com.calnolio.summa.database.model.businessevent.cancellation;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.model.Indexable;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;

import java.util.Iterator;

import ln.base_data.Data;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

public class CancellationBEExtentHandler {

    public static class Key extends DefaultPersistentObject implements Indexable, DefaultObjectGraphMember {

        private CancellationBE cancellationBE;
        /**
         * Holds Month.toPersistent(); getStornoMonth turns it back into a Month.
         */
        private int stornoMonth;
        private FinancialArea financialArea;

        /**
         * The positions follow the field order in the _ln_ switches: 0, 1 and 2, with extraIndex
         * at 3, equal to the field count.
         */
        private static int cancellationBEIndex = 0;
        private static int stornoMonthIndex = cancellationBEIndex + 1;
        private static int financialAreaIndex = stornoMonthIndex + 1;
        private static int extraIndex = financialAreaIndex + 1;

        public Key(CancellationBE cBE, Month stornoMonth) {
            this.cancellationBE = cBE;
            // The area is copied when the key is built, so a later change to the event's area is
            // not seen until the key is replaced.
            this.financialArea = cBE.getFinancialArea();
            this.stornoMonth = stornoMonth.toPersistent();
        }

        @Override
        public boolean isDeleted(AbstractModelRoot root) {
            Iterator<Key> beKeyIter = SummaIndexManager.current().getCancellationBEKeyByCancellationBEIndex()
                    .getElements(this.cancellationBE);
            while (beKeyIter.hasNext()) {
                Key beKey = beKeyIter.next();
                if (beKey == this) {
                    return false;
                }
            }

            return true;
        }

        public CancellationBE getCancellationBE() {
            return this.cancellationBE;
        }

        public FinancialArea getFinancialArea() {
            return this.financialArea;
        }

        public Month getStornoMonth() {
            return MonthFactory.createMonth(this.stornoMonth);
        }

        public Object _ln_getFieldValue(int index) {
            // Positions 0 to 2 must match _ln_getFieldCount and _ln_getFieldName; any other
            // position throws.
            switch (index) {
                case 0:
                    return this.cancellationBE;
                case 1:
                    return this.stornoMonth;
                case 2:
                    return this.financialArea;
            }

            throw new IllegalStateException("wrong index: " + index);
        }

        public void _ln_setFieldValue(int index, Object value) {
            switch (index) {
                case 0:
                    this.cancellationBE = (CancellationBE) value;
                    break;
                case 1:
                    // The value arrives as a boxed Integer and is unboxed here, so a null value
                    // throws a NullPointerException.
                    this.stornoMonth = (Integer) value;
                    break;
                case 2:
                    this.financialArea = (FinancialArea) value;
                    break;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }

        @Override
        public int _ln_getFieldCount() {
            return 3;
        }

        public String _ln_getFieldName(int index) {
            switch (index) {
                case 0:
                    return "cancellationBE";
                case 1:
                    return "stornoMonth";
                case 2:
                    return "financialArea";
            }

            throw new IllegalStateException("wrong index: " + index);
        }

        public boolean _ln_isSwappedField(int index) {
            switch (index) {
                case 0:
                    return false;
                case 1:
                    return false;
                case 2:
                    return false;
            }

            throw new IllegalStateException("wrong index: " + index);
        }

        private Object readField(int index, Transaction txn) {
            // Normal fields use the position unchanged, while swap slots below are shifted past
            // the superclass's field count.
            return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
        }

        private void writeField(Object value, int index, Transaction txn) {
            _ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
        }

        private Object readSwapField(int index, Transaction txn) {
            return txn.readSwapData(this, index + super._ln_getFieldCount());
        }

        private void writeSwapField(Object value, int index, Transaction txn) {
            txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
        }

        /**
         * Used by the persistence layer to rebuild a key rather than create a new one.
         */
        public Key(LogConstructorElement _ln_elem) {
            super(_ln_elem);
        }

        public Key(InstanceConstructorElement el) {
            super(el);
        }

    }

    static void addOrReplaceKey(CancellationBE cBE, Month stornoMonth) {
        // The old key is removed from both indexes before the new one is added, so neither index
        // keeps a stale entry for the event.
        Key beKey = findKey(cBE);
        if (beKey != null) {
            SummaIndexManager.current().getCancellationBEKeyByCancellationBEIndex().remove(beKey);
            SummaIndexManager.current().getCancellationBEKeyByMonthAndFinancialAreaIndex().remove(beKey);
        }

        beKey = new Key(cBE, stornoMonth);
        // Both indexes receive the same instance, and isDeleted relies on that identity.
        SummaIndexManager.current().getCancellationBEKeyByCancellationBEIndex().getOrAdd(beKey);
        SummaIndexManager.current().getCancellationBEKeyByMonthAndFinancialAreaIndex().getOrAdd(beKey);
    }

    static void removeKey(CancellationBE cBE) {
        Key beKey = findKey(cBE);
        if (beKey != null) {
            SummaIndexManager.current().getCancellationBEKeyByCancellationBEIndex().remove(beKey);
            SummaIndexManager.current().getCancellationBEKeyByMonthAndFinancialAreaIndex().remove(beKey);
        }
    }

    static Month getStornoMonth(CancellationBE cBE) {
        Key key = findKey(cBE);
        if (key == null) {
            // Null means no storno month has been recorded for the event.
            return null;
        }
        return key.getStornoMonth();
    }

    static Iterator<CancellationBE> getBEsByMonthAndArea(Month month, FinancialArea area) {
        // Areas that are not consolidation accounting areas get an empty iterator without any
        // index query.
        if (!(area instanceof ConsolidationAccountingArea)) {
            return IteratorUtil.getEmptyIterator();
        }

        Iterator<Key> beKeyIter = SummaIndexManager.current().getCancellationBEKeyByMonthAndFinancialAreaIndex()
                .getElements(new Object[] { month.toPersistent(), area });
        return new BEIterator(beKeyIter);
    }

    private static Key findKey(CancellationBE cBE) {
        Iterator<Key> beKeyIter = SummaIndexManager.current().getCancellationBEKeyByCancellationBEIndex().getElements(cBE);
        // Only the first key is returned; addOrReplaceKey keeps one per event by removing the
        // existing one first.
        if (beKeyIter.hasNext()) {
            return beKeyIter.next();
        }
        return null;
    }

    private static class BEIterator implements Iterator<CancellationBE> {

        private Iterator<Key> elements;

        private BEIterator(Iterator<Key> elements) {
            this.elements = elements;
        }

        @Override
        public boolean hasNext() {
            return this.elements.hasNext();
        }

        @Override
        public CancellationBE next() {
            // Each key is mapped to its event only when it is requested, and remove is not
            // supported.
            return this.elements.next().getCancellationBE();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
