package com.calnolio.summa.shared.datamodel;

import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.DataModel;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.MultipleMapDataModel;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.Arrays;
import java.util.List;

/**
 * A class that sends updates for one or multible changed CA. 
 * 
 */
public class AccountDataModelUpdate extends AbstractDataModelUpdate{
    
    /**
     * Same code that createTotalRefresh in AccountDataModelEvent uses.
     */
    private static final byte ACCOUNT_TOTAL_REFRESH = 0;
    private static final byte ACCOUNT_PUT = AccountDataModelEvent.ACCOUNT_PUT;
    private static final byte ACCOUNT_REMOVED = AccountDataModelEvent.ACCOUNT_REMOVED;
    private static final byte ACCOUNT_EDIT = AccountDataModelEvent.ACCOUNT_EDIT;

    /**
     * returns a UpdateOperation, that at update(datamodel) will put the CA
     * into a datamodel and return a event that notifies the registered Listener about that 
     * @param treedatanode
     * @return UpdateOperation
     */
    public static UpdateOperation getPutOperation(AccountTreeDataNode treedatanode){
        // The operation keeps the given node itself, which is stored in the model on update.
        AccountUpdateOperation returnOperation=new AccountUpdateOperation();
        returnOperation.actionType=ACCOUNT_PUT;
        returnOperation.objectID=treedatanode.getObjectID();
        returnOperation.node=treedatanode;
        return returnOperation;
    }
    
    /**
     * returns a UpdateOperation, that at update(datamodel) will edit the CA
     * in a datamodel and return a event that notifies the registered Listener about that 
     * @param treedatanode
     * @return UpdateOperation
     */
    public static UpdateOperation getEditOperation(AccountTreeDataNode treedatanode){
        AccountUpdateOperation returnOperation=new AccountUpdateOperation();
        returnOperation.actionType=ACCOUNT_EDIT;
        returnOperation.objectID=treedatanode.getObjectID();
        returnOperation.node=treedatanode;
        return returnOperation;
    }
    
    /**
     * returns a UpdateOperation, that at update(datamodel) will remove the CA
     * represented by the given ID from the datamodel and return a event that notifies 
     * the registered Listener about that 
     * @param accountOID
     * @return UpdateOperation
     */
    public static UpdateOperation getRemoveOperation(long accountOID){
        // Only the ID is needed; node stays null because the entry is found by ID.
        AccountUpdateOperation returnOperation=new AccountUpdateOperation();
        returnOperation.actionType=ACCOUNT_REMOVED;
        returnOperation.objectID=accountOID;
        return returnOperation;
    }
    
    public AccountDataModelUpdate(DataModelGeneratorParameter dataModelGeneratorParameter){
        super(dataModelGeneratorParameter);
    }
    
    /**
     * one operation to update the mapping in datamodel and early returning a DataModelEvent
     *
     */
    private static class AccountUpdateOperation implements UpdateOperation{
        private byte actionType;
        private long objectID;
        private AccountTreeDataNode node;
        
        public AccountUpdateOperation(){
        }
        @SuppressWarnings("unchecked")
        public DataModelEvent update(DataModel datamodel){
            AccountTreeDataNode oldValue;
            MultipleMapDataModel dataModel=(MultipleMapDataModel)datamodel;
            switch(actionType){
            case ACCOUNT_PUT:
                // The node is stored under two keys, its object ID and its URI path, so it can be
                // found by either.
                dataModel.putKeyValues(node, Arrays.asList(new Object[]{objectID, node.getUriPath()}));
                return new AccountDataModelEvent(datamodel.getDataModelGeneratorParameter(), actionType, objectID, null, node);
            case ACCOUNT_REMOVED:
                // Old value is whatever was stored under the ID, or null if nothing was.
                oldValue = (AccountTreeDataNode)dataModel.remove(objectID);
                return new AccountDataModelEvent(datamodel.getDataModelGeneratorParameter(), actionType, objectID, oldValue, null);
            case ACCOUNT_EDIT:
                // Edit expects the account to be present already; the stored instance is kept and
                // updated in place.
                oldValue = (AccountTreeDataNode)dataModel.get(objectID);
                // The stripped copy is taken before updateBy so it still holds the previous values
                // for listeners.
                AccountTreeDataNode goodBye=oldValue.strip();
                oldValue.updateBy(node);
                // The new value is the stored instance after the update, not the node passed in.
                return new AccountDataModelEvent(datamodel.getDataModelGeneratorParameter(), actionType, objectID, goodBye, oldValue);       
            }
            //should never happen
            throw new IllegalArgumentException("wrong actionType = "+actionType);
            
        }        
    }
    /**
     * gives a single total refresh DataModelEvent for a List of DataModelEvents from
     * AccountUpdateOperations 
     */
    protected DataModelEvent getSingleDataModelEvent(
            List event) {
        // Only the generator parameter of the first event is used, so the list must not be empty;
        // the whole batch becomes one total refresh.
        DataModelEvent accountEvent=(DataModelEvent)event.get(0);
        return new AccountDataModelEvent(accountEvent.getDataModelGeneratorParameter(),
                ACCOUNT_TOTAL_REFRESH);
    }
}
