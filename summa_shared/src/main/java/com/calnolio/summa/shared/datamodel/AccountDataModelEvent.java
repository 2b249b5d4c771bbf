package com.calnolio.summa.shared.datamodel;

import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

/**
 * This class is an event regarding changes in the CA data model
 * 
 */
public class AccountDataModelEvent extends DataModelEvent{

    /** put new element to the data model 
     * (new value is available via getValue, oldValue is null) */
    public static final byte ACCOUNT_PUT = 30;
    
    /** remove element from data model 
     * (old value is available via oldValue; new value is null) */
    public static final byte ACCOUNT_REMOVED = 31;
    
    /** change element in data model 
     * (old and new value are available) */
    public static final byte ACCOUNT_EDIT = 32;
    
    /**
     * Set only by the public constructor; a total refresh event leaves it at 0.
     */
    private long objectID; // objekt id of transferred account (for put, changed, removed elements)    
    private AccountTreeDataNode oldValue; // old value for some actionTypes
    
    /**
     * @param parameter enriched class name to additionally identify changed data models
     * @param actionType actionType constants
     * @param objectID objekt id of transferred account (for put, changed, removed actionTypes)
     * @param oldValue the old value for some actionType (see actionType constants description)
     * @param newValue the new value for some actionType (see actionType constants description)
     */
    public AccountDataModelEvent(DataModelGeneratorParameter parameter, byte actionType, long objectID, AccountTreeDataNode oldValue, AccountTreeDataNode newValue){
        // The new value is kept in the superclass value field, which getNewValue casts back.
        super(parameter,actionType,newValue);
        this.objectID=objectID;
        this.oldValue=oldValue;
    }
    
    /**
     * @param parameter enriched class name to additionally identify changed data models
     * @param actionType the total refresh action type
     */
    AccountDataModelEvent(DataModelGeneratorParameter parameter, byte actionType){
        // Total refresh events carry no values: object ID is 0 and old and new value are null.
        super(parameter,actionType,null);
    }
    
    /**
     * creates a total refresh event for the specified data model
     */
    public static AccountDataModelEvent createTotalRefresh(DataModelGeneratorParameter dataModelGeneratorParameter) {
        // Action type 0 marks a total refresh; it must stay distinct from the put, remove and edit
        // codes 30 to 32.
        return new AccountDataModelEvent(dataModelGeneratorParameter, (byte) 0);
    }

    /**
     * @return old value (depending on actionType)
     */
    public AccountTreeDataNode getOldValue(){
        return oldValue;
    }

    /**
     * @return new value (depending on actionType)
     */
    public AccountTreeDataNode getNewValue(){
        // Null for remove and total refresh events.
        return (AccountTreeDataNode)value;
    }
    
    /**
     * @return objectID objekt id of transferred CA (for put, changed, removed actionType's)
     */
    public long getObjectID(){
        return objectID;
    }       
}
