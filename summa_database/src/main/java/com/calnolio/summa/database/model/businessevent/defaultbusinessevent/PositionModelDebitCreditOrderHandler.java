/*
 * Persistent map from row index to a debit/credit order number, together with the index-based
 * field access the persistence layer uses to read, write and name its single stored field.
 * putOrder and getOrder work on the map, and the _ln_ methods expose that map as field 0. The
 * no-argument constructor creates an empty map, while the two element-based constructors leave the
 * field to be filled through _ln_setFieldValue.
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
public final class PositionModelDebitCreditOrderHandler extends DefaultPersistentObject implements DefaultObjectGraphMember
{
    private PersistentMap<Integer, Integer> rowIndexToOrderMap;
    
    void putOrder(int rowIndex, int debitCreditOrder)
    {
        // Replaces any order already stored for this row index.
        rowIndexToOrderMap.put(rowIndex, debitCreditOrder);
    }
    
    Integer getOrder(int rowIndex)
    {
        // Returns null when no order was put for the row, and unboxing that result to int would
        // throw NullPointerException.
        return rowIndexToOrderMap.get(rowIndex);
    }
        
    public PositionModelDebitCreditOrderHandler()
    {
        super();
        rowIndexToOrderMap = new PersistentHashMap();
    }

    
    private static int ZERO_INDEX = 0;
    private static int ONE_INDEX = 1;
    
    /**
     * Index 0 is the only field. Every switch here must stay in step with _ln_getFieldCount, and
     * any other index throws IllegalStateException.
     */
    public Object _ln_getFieldValue(int index)
    {
        switch (index) 
        {
            case 0:  return rowIndexToOrderMap;
            default:  throw new IllegalStateException("wrong index: " + index);
        }
    }
    
    public void _ln_setFieldValue(int index, Object value)
    {
        switch (index) 
        {
            case 0:  this.rowIndexToOrderMap = (PersistentMap)value;
            break;
            default:  throw new IllegalStateException("wrong index: " + index);
        }
    }
    
    @Override
    public int _ln_getFieldCount()
    {
        return 1;
    }
    
    public String _ln_getFieldName(int index)
    {
        switch (index) 
        {
            case 0:  return "rowIndexToOrderMap";
            default:  throw new IllegalStateException("wrong index: " + index);
        }
    }
    
    public boolean _ln_isSwappedField(int index)
    { 
        switch (index) 
        {  
            // The map is not a swapped field, so it is read through the normal field path rather
            // than through swap data.
            case 0: return false;
            default:  throw new IllegalStateException("wrong index: " + index);
        }
    }

    private Object getFieldValueInTransaction(int index, Transaction txn)
    {
        return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
    }
    
    private void setFieldValueInTransaction(Object value, int index, Transaction txn)
    {
        _ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn); 
    }
    
    private Object readSwapValue(int index, Transaction txn)
    {
        // Swap slots are offset by the superclass field count, so index 0 here lands after the
        // parent's slots.
        return txn.readSwapData(this, (index + super._ln_getFieldCount())); 
    }
    
    private void writeSwapValue(Object value, int index, Transaction txn)
    {
        txn.writeSwapData(this, (index + super._ln_getFieldCount()), (Data)value); 
    }
    
    public PositionModelDebitCreditOrderHandler(LogConstructorElement lce)
    {
        // Does not create the map; rowIndexToOrderMap stays null until it is set through
        // _ln_setFieldValue.
        super(lce);
    }
    
    public PositionModelDebitCreditOrderHandler(InstanceConstructorElement ice)
    {
        super(ice);
    }

}
