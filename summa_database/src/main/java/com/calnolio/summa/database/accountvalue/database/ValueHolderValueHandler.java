package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.accountvalue.TechnicalValueArray;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import java.util.List;

import ln.base_util.ArrayUtil;
import ln.base_util.Util;
import ln.imdb.Revision;

/**
 * Picks a handler per value-holder type. Reads and stores recurse through the shared storage and
 * reuse one mutable key or context, so each handler must restore whatever it changed on them
 * before returning.
 */
public abstract class ValueHolderValueHandler implements StoringValueHandler, ValueReader {
    
    /**
     * The handlers keep no fields, so one shared instance per type serves every call.
     */
    private static final ValueHolderValueHandler financialPositionHandler = new FinancialPositionValueHandler();
    private static final ValueHolderValueHandler accountHandler = new AccountValueHandler();
    private static final ValueHolderValueHandler referencePositionHandler = new ReferencePositionValueHandler();

    /**
     * The first matching check wins, so a holder that is both a ReferencePosition and a
     * FinancialPosition gets the reference handler. Any other type fails with
     * IllegalStateException.
     */
    static ValueHolderValueHandler forValueHolder(ValueHolder aValueHolder) {
        if (aValueHolder instanceof Account) {
            return accountHandler;
        } else if (aValueHolder instanceof ReferencePosition) {
            return referencePositionHandler;
        } else if (aValueHolder instanceof FinancialPosition) {
            return financialPositionHandler;
        } else {
            throw new IllegalStateException("snh: no valuehandler found for");
        }
    }

    /**
     * Only these child types carry values. Other children are skipped when summing.
     */
    private static boolean isValueHolderPosition(Position pos) {
        return (pos instanceof FinancialPosition) || (pos instanceof ReferencePosition);
    }

    @Override
    public abstract TechnicalValueArray getValue(MutableValueKey key, LNValueStorage storage, Revision revision);

    /**
     * Handler to calculate values for financial positions from their own values
     * and the values of their child value-holder positions
     */
    static class FinancialPositionValueHandler extends ValueHolderValueHandler {

        @Override
        public TechnicalValueArray getValue(MutableValueKey key, LNValueStorage storage, Revision revision) {
            FinancialPosition fp = (FinancialPosition) key.getValueHolder();
            TechnicalValueArray result = TechnicalValueArray.getEmptyArray();

            // folders have no values
            if (fp.isFolder()) {
                return result;
            }

            result = result.sum(LegalEntityPartnerValueHandler.getInstance().getValue(key, storage, revision));

            // A cacheable key returns only the position's own legal-entity/partner values.
            // Children are summed only for keys that are not cacheable.
            if (key.isCacheable()) {
                return result;
            }

            // reuse the key with each child value-holder position and fetch its value from the storage
            for(Position pos: fp.getChildren()) {
                if (isValueHolderPosition(pos)) {
                    key.setValueHolder((ValueHolder) pos);
                    result = result.sum(storage.getValue(revision, key));
                }
            }
            key.setValueHolder(fp); // reset the value-holder so it stays valid after the function

            return result;
        }

        @Override
        public void storeAccountValueUpdate(ValueStoreContext context, InnerAccountValueUpdate aAVU, PersistentValueUpdater2 updater) {
            FinancialPosition fp = (FinancialPosition) context.getValueHolder();
            // folders get no values
            if (fp.isFolder()) {
                return;
            }
            ValuationLevelValueHandler.getInstance().storeAccountValueUpdate(context, aAVU, updater);
        }


    }

    /**
     * Handler to calculate values for reference-positions from the referenced value-holders
     */
    private static class ReferencePositionValueHandler extends ValueHolderValueHandler {

        @Override
        public TechnicalValueArray getValue(MutableValueKey key, LNValueStorage storage, Revision revision) {
            // back up the incoming transaction types to restore them afterwards
            long[] icomingTransactionTypes = key.getTransactionTypeOIDs();

            // the reference position whose referenced value-holders are iterated
            ReferencePosition valueHolder = (ReferencePosition) key.getValueHolder();
            List<ValueHolder> referencedValueHolders = valueHolder.getReferencedValueHolders();
            boolean invert = valueHolder.isInvertSign();
            // The target scale comes from the reference position's account type, and each
            // referenced holder's values are brought to it before summing.
            int txCurrencyDecimals = key.getTransactionCurrency().getDecimalDigits();
            int resultingDecimalDigits = valueHolder.getAccountType().getDecimals(txCurrencyDecimals);

            // intersect the reference position's transaction types with the key's
            long[] linkTransactionTypes = valueHolder.getReferencedTransactionTypes();
            key.setTransactionType(intersectTransactionTypes(linkTransactionTypes, icomingTransactionTypes));

            TechnicalValueArray totalValue = TechnicalValueArray.getEmptyArray();
            for (ValueHolder vh : referencedValueHolders) {
                key.setValueHolder(vh);

                AccountType at = vh.getAccountType();
                // Referenced holders without an account type add nothing to the total.
                if (at != null) {
                    int vhDecimals = at.getDecimals(txCurrencyDecimals);
                    TechnicalValueArray tva;
                    // For example, a holder scale of 2 and a reference scale of 4 means the
                    // holder's value is converted from 2 to 4 digits, so the sum only adds values
                    // of equal scale.
                    if (vhDecimals != resultingDecimalDigits) {
                        // convert
                        tva = storage.getValue(revision, key).getMutableTechnicalValueArray().convert(vhDecimals, resultingDecimalDigits);
                    } else {
                        tva =  storage.getValue(revision, key);
                    }
                    totalValue = totalValue.sum(tva);
                }
            }
            // The sign is inverted once on the full sum, after all holders are added.
            if (invert) totalValue = totalValue.neg();

            // Both key fields must be restored, because callers keep using the same key. The
            // financial position loop, for example, reuses it for the next sibling.
            key.setTransactionType(icomingTransactionTypes);
            key.setValueHolder(valueHolder);

            return totalValue;
        }

        @Override
        public void storeAccountValueUpdate(ValueStoreContext context, InnerAccountValueUpdate aAVU, PersistentValueUpdater2 updater) {
            // Reference positions only derive values from other holders, so no update may be
            // routed here.
            throw new UnsupportedOperationException();
        }

        /**
         * Intersects the reference position's transaction types with the incoming ones.
         * A single entry of -9999 on either side stands for all transaction types.
         *
         * @param referencePositionTXTypes transaction types of the reference position
         * @param incomingTXTypes transaction types of the incoming key
         * @return the transaction types contained in both arrays
         */
        private long[] intersectTransactionTypes(long[] referencePositionTXTypes, long[] incomingTXTypes) {
            // A wildcard on either side yields the other side unchanged. If both sides are
            // wildcards, the result is the wildcard.
            if (referencePositionTXTypes.length == 1 && referencePositionTXTypes[0] == -9999L) {
                return incomingTXTypes;
            } else if (incomingTXTypes.length == 1 && incomingTXTypes[0] == -9999L) {
                return referencePositionTXTypes;
            }

            // Equal arrays are returned as they are, without building a new one.
            if (Util.equals(referencePositionTXTypes, incomingTXTypes)) {
                return referencePositionTXTypes;
            }

            // The result keeps the reference array's order and duplicates. For example, {5,2,7}
            // with incoming {7,5} gives {5,7}. No overlap gives an empty array.
            long[] result = new long[0];

            for(long tt: referencePositionTXTypes) {
                if (ArrayUtil.contains(incomingTXTypes, tt)) {
                    result = ArrayUtil.addToArray(result, tt);
                }
            }

            return result;
        }
    }

    /**
     * Handler to calculate values for accounts from the set of legal-entity / partner values
     */
    private static class AccountValueHandler extends ValueHolderValueHandler {

        @Override
        public TechnicalValueArray getValue(MutableValueKey key, LNValueStorage storage, Revision revision) {
            return LegalEntityPartnerValueHandler.getInstance().getValue(key, storage, revision);
        }

        @Override
        public void storeAccountValueUpdate(ValueStoreContext context, InnerAccountValueUpdate aAVU, PersistentValueUpdater2 updater) {
            Account account = (Account) context.getValueHolder();
            FinancialPosition fp = account.getParentPosition();

            // The account's own value is always stored first. Forwarding to the parent only adds
            // to it.
            ValuationLevelValueHandler.getInstance().storeAccountValueUpdate(context, aAVU, updater);

            // forward the update to the parent financial position, so values are also
            // recorded up the financial position hierarchy
            if (context.containsAggregateType(StoringValueHandler.AggregateType.VALUE_HOLDER) && fp != null && !fp.isFolder()) {
                // The parent's handler reads the holder from the context, so it is swapped to the
                // parent and back to the account for the caller.
                context.setValueHolder(fp);
                forValueHolder(fp).storeAccountValueUpdate(context, aAVU, updater);
                context.setValueHolder(account);
            }
        }
    }
}
