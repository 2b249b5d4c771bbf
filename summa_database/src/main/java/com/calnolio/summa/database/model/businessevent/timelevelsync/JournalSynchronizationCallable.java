/*
 * Reads the start values for one contiguous slice of a shared journal list on a pool thread and
 * returns them with the slice's first index, so the caller can pair each result with its journal.
 * It builds one StartValueReader per journal and shares a single transaction type cache with the
 * other tasks.
 */
package com.calnolio.summa.database.model.businessevent.timelevelsync;

import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.shared.container.businessevent.PlanningStartValueSynchronizerDataContainer;

import java.util.List;
import java.util.concurrent.Callable;

class JournalSynchronizationCallable implements Callable<SynchronizationContainer> {

  /**
   * Inclusive start and exclusive end of this task's slice within journals, which this class only
   * reads.
   */
  private final int startIndex;
  private final int endIndex;
  private final List<Journal> journals;
  private final TransactionTypeCache transactionTypeCache;

  JournalSynchronizationCallable(final int startIndex,
                                 final int endIndex,
                                 final List<Journal> journals,
                                 final TransactionTypeCache transactionTypeCache) {

    this.startIndex = startIndex;
    this.endIndex = endIndex;
    this.journals = journals;
    this.transactionTypeCache = transactionTypeCache;
  }

  @Override
  public SynchronizationContainer call() {
    // The pool thread's name is saved and replaced while the work runs, then set back before the
    // result is returned.
    final String threadNameBusyWithInvoiceTimeLevel = Thread.currentThread().getName();
    Thread.currentThread().setName("TimeLevelSynronizer");

    // One slot per journal in the slice, with slot i - startIndex for journal i. For example,
    // startIndex 4 and endIndex 6 fill slots 0 and 1 from journals 4 and 5.
    final PlanningStartValueSynchronizerDataContainer[] updateContainers = new PlanningStartValueSynchronizerDataContainer[endIndex - startIndex];

    PlanningStartValueSynchronizerDataContainer updateContainer;
    for (int i = startIndex; i < endIndex; i++) {
      updateContainer = new StartValueReader(journals.get(i), transactionTypeCache).read();

      updateContainers[i - startIndex] = updateContainer;
    }

    Thread.currentThread().setName(threadNameBusyWithInvoiceTimeLevel);
    return new SynchronizationContainer(startIndex, updateContainers);
  }
}
