/*
 * Expands a key into one key per transaction type from a list that SplitUpType supplies, skipping
 * query types. Each type is stored in the key by its object id rather than as an object.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql.splitupforvaluemanager;

import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.businessevent.transactiontype.QueryTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;

import java.util.Collection;
import java.util.Iterator;

import ln.base_util.IteratorUtil;

class TransactionTypeSplitUp extends SplitUp<TransactionType> {
    public TransactionTypeSplitUp(Collection<TransactionType> types) {
        super((mutableValueKey, transactionType) -> mutableValueKey.setTransactionType(transactionType.getObjectID()));
        this.types = types;
    }

    @Override
    protected Iterator<TransactionType> getElementIterator(MutableValueKey mutableValueKey) {
        // Query types are filtered out on every call, so a list holding only query types drops the
        // key.
        return new IteratorUtil.TypeFilterIterator<TransactionType, TransactionType>(types.iterator()) {
            @Override
            public TransactionType filter(TransactionType transactionType) {
                return !(transactionType instanceof QueryTransactionType) ? transactionType : null;
            }
        };
    }

    private Collection<TransactionType> types;
}
