package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.base.sugar.Checks;
import com.calnolio.sarah.server.threading.SarahRequestThreadPool;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ln.imdb.persistent.LongArray;
import ln.imdb.persistent.indices.MultiKeyIndex;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.Nullable;

/**
 * Updates PersistentValues in parallel.
 * Each value holder is assigned one of a limited number of work queues. The queued updates are executed
 * asynchronously by tasks on the request thread pool.
 */
class WorkerQueueValueUpdater implements PersistentValueUpdater2 {

    /**
     * Keyed by holder object ID, with -1 for the null holder, so every saldo switch update shares
     * one queue. The map is concurrent because several threads may request queues at once.
     */
    private final Map<Long, BlockingQueue<Runnable>> queuesByHolderId = new ConcurrentHashMap<>();
    private final List<BlockingQueue<Runnable>> workerQueues = new ArrayList<>();
    private final Map<ValueHolder, MultiKeyIndex<PersistentValue>> indexByHolder = new ConcurrentHashMap<>();
    /**
     * Holds one future per worker queue. awaitCompletion polls it to surface worker failures.
     */
    private final BlockingQueue<Future<Void>> pendingTasks = new LinkedBlockingQueue<>();
    private final DefaultValuesDatabase valuesDatabase = DefaultValuesDatabase.currentDatabase();
    private final int maxWorkers;

    /**
     * Counts queue assignments, not workers. It caps worker creation at maxWorkers and drives the
     * round-robin choice of queue.
     */
    private volatile int assignedCount = 0;
    private volatile boolean finished = false;

    WorkerQueueValueUpdater(int maxWorkers) {
        this.maxWorkers = maxWorkers;
    }

    @Override
    public void updatePersistentValue(
            ValueHolder holder, FinancialValueHolder financialHolder, TimeLevel timeLevel,
            ValuationLevel valuationLevel, DisplayCurrency displayCurrency,
            LegalEntityPartner legalEntityPartner, TransactionCurrency transactionCurrency,
            TransactionType transactionType, boolean isGoingToZero, boolean currencyDiffers,
            Map<EnhancedValueKey, LongArray> values
    ) {
        // All updates for one holder go through the same queue, so they run in submission order.
        // The index is looked up when the task runs; createQueue stored it before the queue was
        // returned.
        queueFor(holder).add(() -> {
            MultiKeyIndex<PersistentValue> index = indexByHolder.get(holder);
            PersistentValueUpdater2.updatePersistentValueInIndex(
                    valuesDatabase, index, holder, financialHolder,
                    timeLevel, valuationLevel, displayCurrency, legalEntityPartner, transactionCurrency, transactionType,
                    isGoingToZero, currencyDiffers, values
            );
        });
    }

    @Override
    public void updatePositionSaldoSwitchValue(
            FinancialPosition position, FinancialValueHolder financialHolder, TimeLevel timeLevel,
            ValuationLevel valuationLevel, DisplayCurrency displayCurrency,
            LegalEntityPartnerItem item, TransactionType transactionType,
            boolean currencyDiffers, LongArray summedValues
    ) {
        // Saldo switch updates share the queue for key -1, so they run in order relative to each
        // other.
        queueFor(null).add(() -> UPDATE_IMMEDIATELY.updatePositionSaldoSwitchValue(
                position, financialHolder,
                timeLevel, valuationLevel, displayCurrency, item, transactionType,
                currencyDiffers, summedValues
        ));
    }

    /**
     * Blocks until finish() was called and every worker future completed. A failing worker ends
     * the wait early with its exception, and the queues are then left undrained.
     */
    void awaitCompletion() {
        try {
            // wait for all worker tasks until finish() was called and no task is pending
            while (!finished || !pendingTasks.isEmpty()) {
                Future<Void> task;
                task = pendingTasks.poll(10, TimeUnit.MILLISECONDS);

                try {
                    // if no task, start over immediately
                    if (task != null) task.get();
                } catch (InterruptedException e) {
                    throw e;
                }
            }

            // no errors, so we can finish any remaining tasks
            for (BlockingQueue<Runnable> queue : workerQueues)
                while (!queue.isEmpty()) queue.take().run();

            // clean up the indices of all updated holders
            indexByHolder.entrySet().forEach(e -> valuesDatabase.removeEmptyIndex(e.getValue(), e.getKey()));
        } catch (InterruptedException e) {
            // An interrupt is accepted only as part of a transaction cancel. If checkCanceled
            // returns, the interrupt is reported as an illegal state.
            Transaction.current().checkCanceled();
            throw new IllegalStateException("Thread is interrupted but Transaction is not cancelled");
        } catch (ExecutionException e) {
            // Unwraps the worker's failure so callers see the original runtime exception or error,
            // not the ExecutionException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            if (cause instanceof Error)
                throw (Error) cause;
            // any other cause is wrapped
            throw new IllegalStateException(e);
        }
    }

    /**
     * Must be called after the last update is queued. Workers stop polling only once this flag is
     * set and their queue is empty.
     */
    void finish() {
        finished = true;
    }

    /* CREATION OF PER HOLDER QUEUES */
    private BlockingQueue<Runnable> queueFor(@Nullable ValueHolder holder) {
        // computeIfAbsent on the concurrent map runs createQueue at most once per key, so a holder
        // is never given two queues.
        return queuesByHolderId.computeIfAbsent(holder == null ? -1 : holder.getObjectID(), id -> createQueue(holder));
    }

    /**
     * Use a synchronized block in order to ensure, that index and queue are created correctly if multiple threads add
     * concurrently to the same queue.
     *
     * @param holder a value holder which the queue/thread is created for
     * @return task queue corresponding to a given value holder
     */
    private synchronized BlockingQueue<Runnable> createQueue(@Nullable ValueHolder holder) {
        // A previous index for this holder means it was assigned a second queue, which would break
        // per-holder ordering.
        if (holder != null)
            Checks.checkStateNull(
                    indexByHolder.put(holder, valuesDatabase.getOrCreateIndex(holder)),
                    "Multiple work queues assigned to ValueHolder: " + holder.getObjectID()
            );

        // The first maxWorkers holders each get a new queue and worker; later holders reuse queues
        // round-robin. With maxWorkers 3, the fourth holder (assignedCount 3) gets queue 3 % 3 =
        // 0. maxWorkers must be at least 1, or the modulo divides by zero.
        if (assignedCount < maxWorkers) {
            LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
            workerQueues.add(queue);
            // Captured to detect the pool running the task on the submitting thread.
            final Thread mainThread = Thread.currentThread();
            pendingTasks.add(SarahRequestThreadPool.getInstance().submit(() -> {
                try {
                    // nothing to do if we execute on the main thread; the queue is drained in awaitCompletion
                    if (Thread.currentThread() == mainThread)
                        return null;
                    // The 10 ms poll timeout lets the worker notice the finished flag while its
                    // queue is idle.
                    while (!finished || !queue.isEmpty()) {
                        Runnable task;
                        task = queue.poll(10, TimeUnit.MILLISECONDS);

                        if (task != null) // if no task, start over immediately
                            task.run();
                    }
                } catch (InterruptedException e) {
                    Transaction.current().checkCanceled();
                    throw new IllegalStateException("Thread is interrupted but Transaction is not cancelled");
                }
                return null;
            }));
        }
        BlockingQueue<Runnable> queue = workerQueues.get(assignedCount % workerQueues.size());
        ++assignedCount;
        return queue;
    }

}
