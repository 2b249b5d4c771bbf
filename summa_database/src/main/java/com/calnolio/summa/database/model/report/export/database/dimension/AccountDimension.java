package com.calnolio.summa.database.model.report.export.database.dimension;

import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.position.Position;

import java.util.List;
import java.util.Map;

/**
 * Dimension containing the hierarchy of accounts.
 */
public interface AccountDimension {

    /**
     * Get the account list in the database, if necessary create one first.
     * 
     * @return A map mapping the UID of each account to its associated AccountContainer object.
     */
    public Map<String, AccountContainer> getOrCreateAccountDimension() throws DBExportException;
    
    /**
     * Handles the given position and adds/changes all necessary accounts.<br>
     * The deleteMode indicates that accounts should be deleted and not be added and changed during this
     * call.
     * 
     * @param accounts The map containing all currently existing accounts in the database,
     *                 the UID is the key and the AccountContainer of the account is the value
     * @param position The position to handle
     * @param fiPositionModel The pre-loaded FI model for the given position
     * @param deleteMode Indicates, if accounts should be deleted and not be added and changed during this
     *                   call
     */
    public void handlePosition(Map<String, AccountContainer> accounts, Position position, FinancialPositionModel fiPositionModel, boolean deleteMode) throws DBExportException;
    
    /**
     * Deletes the accounts that are contained in the map which was given in the last getOrCreateAccountDimension(..) call but
     * not in the given map. The accounts are also deleted in <b>lnDataDimension</b>.
     * 
     * @param accounts The account list actually contained in the database
     */
    public void deleteRemainingAccounts(Map<String, AccountContainer> accounts) throws DBExportException;
    
    /**
     * Returns the child accounts of the given parent-UID.
     * 
     * @param parentUID The UID of the parent
     * @return The containing UIDs of the account dimension. If the parent is not in the list null
     * is returned.
     */
    public List<String> getAccounts(String parentUID);
    
    /**
     * Inner class for storing all necessary attributes of an account.
     */
    public class AccountContainer {
        /**
         * Declared inside an interface, so this class is implicitly public and static and needs no
         * outer instance. Only the name can change after construction. The UID, parent UID, child
         * index, type and level index stay as the constructor set them.
         */
        private String uid;
        private String parentUID;
        private String name;
        private int childIndex;
        private String type;
        private int levelIndex;
        
        /**
         * Stores the values as given. It does not check that parentUID names an existing container
         * or that either index is non-negative.
         */
        public AccountContainer(String uid, String parentUID, String name, int childIndex, String type, int levelIndex) {
            this.uid = uid;
            this.parentUID = parentUID;
            this.name = name;
            this.childIndex = childIndex;
            this.type = type;
            this.levelIndex = levelIndex;
        }
        
        public String getUID() {
            return uid;
        }
        
        public String getParentUID() {
            return parentUID;
        }
        
        public String getName() {
            return name;
        }
        
        /**
         * Renames an entry in place, so its UID and its position in the hierarchy stay unchanged.
         */
        public void setName(String name) {
            this.name = name;
        }
        
        public int getChildIndex() {
            return childIndex;
        }
        
        public String getType() {
            return type;
        }
        
        public int getLevelIndex() {
            return levelIndex;
        }
    }
    
}
