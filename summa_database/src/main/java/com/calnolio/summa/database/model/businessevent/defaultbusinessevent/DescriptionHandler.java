/*
 * Keeps descriptions grouped per long oid, each group held by a PositionModelDescriptionHandler in
 * a persistent map. There are two kinds: single-key descriptions, set with addDescription and read
 * with getDescription, and descriptions keyed by month and row, set with addTwoPartDescription and
 * read with getTwoPartDescription. Writers create the group for an oid on first use; readers
 * return null when no group exists. Every access fetches the map through the current transaction's
 * change manager rather than the Java field.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

@Persistent
public final class DescriptionHandler extends DefaultPersistentObject implements DefaultObjectGraphMember {

    private PersistentMap<Long, PositionModelDescriptionHandler> positionModelDescriptionHandlers;

    private static int positionModelMapIndex = 0;
    private static int spareIndex = 1;

    /**
     * Writes an empty map into persistent field 0 so that findHandler has a map to read for
     * objects built with this constructor; it needs a current Transaction.
     */
    DescriptionHandler() {
        super();
        Transaction tx = Transaction.current();
        writePersistentField(new PersistentHashMap<Long, PositionModelDescriptionHandler>(), positionModelMapIndex, tx);
    }

    /**
     * An existing group for oid is updated in place; otherwise a new group is filled first and
     * then put into the map. Example: the first call for oid 7 creates a group holding index 2,
     * and a later call for oid 7 with index 3 adds to that same group.
     */
    void addDescription(int index, String value, long oid) {
        Transaction tx = Transaction.current();
        PositionModelDescriptionHandler positionModelDescriptionHandler = findHandler(oid);
        if (positionModelDescriptionHandler != null) {
            positionModelDescriptionHandler.putRowDescription(index, value);
        } else {
            PositionModelDescriptionHandler newHandler = new PositionModelDescriptionHandler();
            newHandler.putRowDescription(index, value);

            PersistentMap p = (PersistentMap) readPersistentField(positionModelMapIndex, tx);
            p.put(oid, newHandler);
        }
    }

    /**
     * Returns null when no group exists for l; otherwise the group's getRowDescription decides the
     * result.
     */
    String getDescription(int index, long l) {
        PositionModelDescriptionHandler positionModelDescriptionHandler = findHandler(l);
        return positionModelDescriptionHandler != null ? positionModelDescriptionHandler.getRowDescription(index) : null;
    }

    /**
     * Follows the same create-on-first-use path as addDescription, but stores the text under the
     * month index and row index pair.
     */
    void addTwoPartDescription(int monthIndex, int rowIndex, String comment, long oid) {
        Transaction tx = Transaction.current();
        PositionModelDescriptionHandler positionModelDescriptionHandler = findHandler(oid);
        if (positionModelDescriptionHandler != null) {
            positionModelDescriptionHandler.putValueDescription(monthIndex, rowIndex, comment);
        } else {
            PositionModelDescriptionHandler newHandler = new PositionModelDescriptionHandler();
            newHandler.putValueDescription(monthIndex, rowIndex, comment);

            PersistentMap p = (PersistentMap) readPersistentField(positionModelMapIndex, tx);
            p.put(oid, newHandler);
        }
    }

    /**
     * Returns null when oid has no group; otherwise the group's getValueDescription answers for
     * the month and row.
     */
    String getTwoPartDescription(int monthIndex, int rowIndex, long oid) {
        PositionModelDescriptionHandler positionModelDescriptionHandler = findHandler(oid);
        return positionModelDescriptionHandler != null ? positionModelDescriptionHandler.getValueDescription(monthIndex, rowIndex) : null;
    }

    /**
     * Reads the map from persistent field 0 for the current transaction; callers treat a null
     * result as no group for that oid.
     */
    private PositionModelDescriptionHandler findHandler(long l) {
        Transaction tx = Transaction.current();
        PersistentMap<Long, PositionModelDescriptionHandler> map = (PersistentMap<Long, PositionModelDescriptionHandler>) readPersistentField(positionModelMapIndex, tx);
        return map.get(l);
    }

    private Object readPersistentField(int index, ln.imdb.txn.Transaction transaction) {
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
    }

    private void writePersistentField(Object data, int index, ln.imdb.txn.Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 0, data, transaction);
    }

    private Object readSwapField(int index, ln.imdb.txn.Transaction transaction) {
        // Swap slots follow the superclass's field count.
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object data, int index, ln.imdb.txn.Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) data);
    }

    /**
     * Slot 0 is the map field; any other index throws IllegalStateException.
     */
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return positionModelDescriptionHandlers;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                positionModelDescriptionHandlers = (PersistentMap<Long, PositionModelDescriptionHandler>) value;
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
                return "positionModelDescriptionHandlers";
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
     * These constructors pass the element to the superclass only; no map is written here.
     */
    public DescriptionHandler(LogConstructorElement logCtrElement) {
        super(logCtrElement);
    }

    public DescriptionHandler(InstanceConstructorElement instanceCtrElement) {
        super(instanceCtrElement);
    }


}
