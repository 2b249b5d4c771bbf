/*
 * Stores an account type's value type, unit type and stored decimals as a persistent, interned
 * object. get(AccountType) scans the class index for an element with equal values and adds a new
 * one only when none exists, so each combination maps to one shared instance. get(LNElement) reads
 * the three attributes from XML first. getAccountType rebuilds a DefaultAccountType from the
 * stored fields and caches it per transaction, while getXMLElement writes the attributes that
 * readAccountType reads back. The _ln_ methods expose the three fields to the persistence layer by
 * index 0 to 2.
 */
package com.calnolio.summa.database.model.account;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.model.Indexable;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;

import java.util.Iterator;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class PersistentAccountType extends DefaultPersistentObject implements Indexable, DefaultObjectGraphMember {

    private byte valueType;
    private byte unitType;
    private int decimals;

    private static int valueTypeIndex = 0;
    private static int unitTypeIndex = valueTypeIndex + 1;
    private static int decimalsIndex = unitTypeIndex + 1;
    private static int unusedIndex = decimalsIndex + 1;

    /**
     * Null in gives null out; otherwise this is a linear scan over every element of the class
     * index.
     */
    public static PersistentAccountType get(AccountType accountType) {
        if (accountType == null) {
            return null;
        }

        Iterator<PersistentAccountType> pATIter = SummaIndexManager.current().getPersistentAccountTypeClassIndex().getAllElements();
        while (pATIter.hasNext()) {
            PersistentAccountType pAT = pATIter.next();
            if (pAT.matchesAccountType(accountType)) {
                return pAT;
            }
        }

        // Reached only when no element matches, e.g. a type with value 1, unit 2 and decimals 2
        // creates one instance, and a later call with the same three values finds it in the scan
        // above.
        return SummaIndexManager.current().getPersistentAccountTypeClassIndex().getOrAdd(new PersistentAccountType(accountType));
    }

    public static PersistentAccountType get(LNElement xml) {
        return PersistentAccountType.get(readAccountType(xml));
    }

    /**
     * Private, so new instances are created only through get or the persistence constructors
     * below.
     */
    private PersistentAccountType(AccountType accountType) {
        valueType = accountType.getValueType();
        unitType = accountType.getUnitType();
        decimals = accountType.getStoredDecimals();
    }


    /**
     * An instance counts as deleted once it is no longer present in the class index.
     */
    public boolean isDeleted(AbstractModelRoot abstractRoot) {
        return !SummaIndexManager.current().getPersistentAccountTypeClassIndex().isPresent(this);
    }


    /**
     * Cached on this instance under the key "accountType" for the current transaction, so repeated
     * calls in one transaction return the same AccountType and a new transaction builds a fresh
     * one.
     */
    public AccountType getAccountType() {
        Transaction transaction = Transaction.current();

        AccountType result = (AccountType) transaction.getContext(this, "accountType", null);

        if (result == null) {
            result =  createAccountType();
            transaction.setContext(this, "accountType", result);

        }

        return result;
    }

    private AccountType createAccountType() {
        return new DefaultAccountType(valueType, unitType, decimals);
    }

    
    /**
     * All three fields must be equal; decimals is compared with getStoredDecimals, the same value
     * the constructor stores.
     */
    private boolean matchesAccountType(AccountType accountType) {
        if (valueType != accountType.getValueType()) {
            return false;
        }
        if (unitType != accountType.getUnitType()) {
            return false;
        }
        if (decimals != accountType.getStoredDecimals()) {
            return false;
        }
        return true;
    }

    /**
     * Uses the attribute names readAccountType reads, so feeding this element to get(LNElement)
     * yields this same instance.
     */
    public LNElement getXMLElement(String nodeName) {
        LNElement result = new LNElement(nodeName);
        result.setAttribute("valueType", XMLUtil.toString(valueType));
        result.setAttribute("unitType", XMLUtil.toString(unitType));
        result.setAttribute("decimals", XMLUtil.toString(decimals));
        return result;
    }

    private static AccountType readAccountType(LNElement xml) {
        byte valueType = XMLUtil.getByte(xml, "valueType");
        byte unitType = XMLUtil.getByte(xml, "unitType");
        int decimals = XMLUtil.getInteger(xml, "decimals");
        return new DefaultAccountType(valueType, unitType, decimals);
    }


    
    /**
     * The index order 0 valueType, 1 unitType, 2 decimals must agree with _ln_setFieldValue,
     * _ln_getFieldName and the count of 3; any other index throws IllegalStateException.
     */
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return valueType;
            case 1:
                return unitType;
            case 2:
                return decimals;
            
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    
    /**
     * Values are unboxed by casts, so the two byte fields need a Byte and decimals an Integer; any
     * other box type throws ClassCastException.
     */
    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                valueType = (Byte) value;
                return;
            case 1:
                unitType = (Byte) value;
                return;
            case 2:
                decimals = (Integer) value;
                return;
            
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    
    public int _ln_getFieldCount() {
        return 3;
    }

    
    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "valueType";
            case 1:
                return "unitType";
            case 2:
                return "decimals";
            
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    
    /**
     * None of the three fields is swapped.
     */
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

    private Object readFieldValue(int index, Transaction transaction) {
        return _ln_getChangeManager(transaction).getFieldValue(this, 0 + index, transaction);
    }
    private void writeFieldValue(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, 0 + index, value, transaction);
    }

    private Object readSwapValue(int index, Transaction transaction) {
        return transaction.readSwapData(this, super._ln_getFieldCount() + index);
    }
    private void writeSwapValue(Object v, int index, Transaction transaction) {
        transaction.writeSwapData(this, super._ln_getFieldCount() + index, (Data) v);
    }

    public PersistentAccountType(LogConstructorElement cElement) {
        super(cElement);
    }

    public PersistentAccountType(InstanceConstructorElement cElement) {
        super(cElement);
    }

}
