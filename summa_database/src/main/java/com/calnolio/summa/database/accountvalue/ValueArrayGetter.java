/*
 * Loads the value arrays for the keys from startIndex up to endIndex, exclusive, as a Callable
 * task. This lets a key list be split across tasks, with each result returned together with its
 * start index. Each key goes through AccountValueAccessBridge.loadValueArray with the current
 * LNValueStorage and the current transaction's revision. The thread is renamed while the task runs
 * and gets its old name back in the finally block.
 */
package com.calnolio.summa.database.accountvalue;

import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.ValueArray;

import java.util.List;
import java.util.concurrent.Callable;

import ln.imdb.Revision;
import ln.imdb.txn.Transaction;

class ValueArrayGetter implements Callable<IndexedValueArrays> {
    private int startIndex;
    private int endIndex;
    private final List<AccountValueKey> accountValueKeyList;
    private final boolean cacheValues;
    private final boolean allowWarnings;

    ValueArrayGetter(final int startIndex, final int endIndex, final List<AccountValueKey> accountValueKeyList, final boolean cacheValues, final boolean allowWarnings) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.accountValueKeyList = accountValueKeyList;
        this.cacheValues = cacheValues;
        this.allowWarnings = allowWarnings;
    }

    @Override
    public IndexedValueArrays call() {
        String oldThreadName = Thread.currentThread().getName();
        Thread.currentThread().setName("AVAB Getter");
        try {
        // Slot i holds the result for the key at startIndex+i; an endIndex below startIndex gives
        // a negative size and NegativeArraySizeException.
        final ValueArray[] valueArray = new ValueArray[this.endIndex - this.startIndex];
        int i = 0;
        // Storage and revision are fetched once before the loop and shared by every key in the
        // slice.
        final LNValueStorage lnStorage = LNValueStorage.current();
        final Revision revision = Transaction.current().getRevision();
        for (int index = this.startIndex; index < this.endIndex; index++) {
	        final AccountValueKey key = this.accountValueKeyList.get(index);
	        final ValueArray valueArr = AccountValueAccessBridge.loadValueArray(lnStorage, revision, key, this.cacheValues, this.allowWarnings);
	        valueArray[i++] = valueArr;
        }
        return new IndexedValueArrays(this.startIndex, valueArray);
        } finally {
            Thread.currentThread().setName(oldThreadName);
        }
    }
}
