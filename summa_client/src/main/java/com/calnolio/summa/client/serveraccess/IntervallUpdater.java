/*
 * Collects requests per worker and sends each worker's collected batch to a thread pool once that
 * worker's delay runs out. Callers pass elements to schedule(), which appends them to a list kept
 * for each worker. The first element of a new list also resets the worker's expiry time and puts
 * the worker into a delay queue. A single daemon thread blocks on that queue, removes the list of
 * each worker whose delay has passed, and lets processBatch run the worker's work method on a pool
 * thread. The pending-request map is shared between calling threads and the daemon thread, and
 * every access to it holds the map's lock.
 */
package com.calnolio.summa.client.serveraccess;

import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.session.SessionComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.function.Supplier;

import ln.application.AbstractApplicationComponent;
import ln.application.Application;
import ln.application.ApplicationComponentID;
import ln.application.spi.ApplicationComponentBuilder;
import ln.application.spi.DefaultApplicationComponentBuilder;
import ln.base_concurrency.DaemonThread;
import ln.base_concurrency.ThreadPool;
import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_log.Logger;

public class IntervallUpdater extends DaemonThread {

    private static final ApplicationComponentID componentId = ApplicationComponentID
        .createWithApplicationComponentClass(IntervallUpdaterComponent.class);

    /**
     * Batch being gathered for each worker. A worker has an entry here from its first scheduled
     * element until the daemon thread removes it.
     */
    private final Map<Worker, List<Object>> pendingRequests;
    /**
     * Holds each worker with an open batch; take() only hands out a worker once its getDelay() is
     * zero or less.
     */
    private final BlockingQueue<Worker> delayQueue;
    /**
     * One shared instance per worker class, filled lazily by getWorker().
     */
    private final Map<Class<? extends Worker<?>>, Worker<?>> workerInstances;
    /**
     * Volatile because requestStop() sets it from another thread while the loop in work() reads
     * it.
     */
    private volatile boolean stopped;

    /**
     * Interface for the Schedueling Thread to get and use the list of collected Requests.
     *
     */
    public interface Worker<T> extends Delayed {

        /**
         * Implementation should send the list to the Server and collect the result from the server to give it to the
         * callback
         *
         * @param list
         *            the list of requests collected for this worker
         */
        void work(List<T> list);

        /**
         * Create an empty list for this worker, usually just call ArrayList::new;
         *
         * @return a new empty list
         */
        List<T> createEmptyList();

        /**
         * Reset the timeout for requesting the list for this worker.
         */
        void resetCurrentMillis();

        /**
         * Batch windows in milliseconds that Worker implementations add to the current time in
         * resetCurrentMillis(): 250 for the default and 1000 for empty-row queries.
         */
        enum RefreshDelay {
            DEFAULT_DELAY(250L), IS_EMPTY_REQUEST_DELAY(1_000L);

            private final long delayMillis;

            RefreshDelay(long delayMillis) {
                this.delayMillis = delayMillis;
            }

            public long getDelay() {
                return delayMillis;
            }
        }
    }

    /**
     * Ties the updater's lifetime to the application component: starting the component creates and
     * starts the thread, and stopping it ends the loop.
     */
    private static class IntervallUpdaterComponent extends AbstractApplicationComponent implements SessionComponent {

        private IntervallUpdater updater;

        @Override
        protected void executeStart() {
            updater = new IntervallUpdater();
        }

        @Override
        protected void executePrepareStop() {
            // nothing to do
        }

        @Override
        protected void executeStop() {
            updater.requestStop();
        }

    }

    /**
     * Returns null until the component has run executeStart(), because that is the only place the
     * updater field is set.
     */
    public static IntervallUpdater getInstance() {
        return ((IntervallUpdaterComponent) Application.getApplicationComponent(componentId)).updater;
    }

    public static ApplicationComponentBuilder createApplicationComponentBuilder() {
        return new DefaultApplicationComponentBuilder(componentId, false, IntervallUpdaterComponent::new);
    }

    /**
     * Throws IllegalStateException naming the current thread when called off the Swing event
     * dispatch thread.
     */
    public static void checkEventDispatchThread() {
        try {
            if (!LNSwingUtilities.isEventDispatchThread())
                throw new IllegalStateException("Wrong Thread " + Thread.currentThread().getName());
        }
        catch( IllegalStateException e ) {
            throw unwrapIllegalState(e);
        }
    }

    /**
     * start() comes last so the maps and the queue exist before the thread begins reading them.
     */
    private IntervallUpdater() {
        super("IntervallUpdater");
        this.pendingRequests = new HashMap<>();
        this.delayQueue = new DelayQueue<>();
        this.workerInstances = new HashMap<>();
        this.stopped = false;
        start();
    }

    /**
     * computeIfAbsent calls the supplier only the first time a class is requested. Later calls
     * return the stored instance and ignore their supplier.
     */
    public <T extends Worker<?>> T getWorker(Class<T> clazz, Supplier<T> supplier) {
        return (T) workerInstances.computeIfAbsent(clazz, (Class<? extends Worker<?>> cnc) -> supplier.get());
    }

    @Override
    public final void work() {
        List<Object> currentList;
        Worker currentWorker;
        // stopped is only checked after take() returns, so a stop request interrupts the wait.
        while (!stopped) {
            try {
                currentWorker = delayQueue.take();
            }
            catch( InterruptedException ex ) {
                // requestStop() sets the flag before it interrupts, so an interrupt caused by a
                // stop ends the loop quietly. Any other interrupt is rethrown and ends the thread.
                if (stopped) {
                    return;
                }
                throw new RuntimeException(ex);
            }
            synchronized( pendingRequests ) {
                // Removing the list closes the batch: the next schedule() for this worker finds no
                // list, starts a new one and queues the worker again.
                currentList = pendingRequests.remove(currentWorker);
            }

            processBatch(currentList, currentWorker);
        }
    }

    /**
     * Example: with a 250 ms window, elements scheduled at 0, 100 and 200 ms land in one list that
     * is processed at about 250 ms. An element scheduled after that list is removed starts the
     * next batch.
     */
    public void schedule(Worker worker, Object element) {
        boolean newWorker;
        synchronized( pendingRequests ) {
            List<Object> requestList = pendingRequests.get(worker);
            if (requestList != null) {
                newWorker = false;
                requestList.add(element);
            }
            else {
                newWorker = true;
                List<Object> list = worker.createEmptyList();
                list.add(element);
                pendingRequests.put(worker, list);
            }
        }
        try {
            // Only the element that opened a new list queues the worker. Its expiry is reset first
            // so the window starts now.
            if (newWorker) {
                worker.resetCurrentMillis();
                delayQueue.put(worker);
            }
        }
        catch( InterruptedException ex ) {
            // DelayQueue is unbounded, so put() does not wait; this branch only logs.
            Logger.fatal((Data) Text.valueOf("should not happen"), ex);
        }
    }

    private <T> void processBatch(List<T> list, Worker<T> worker) {
        // A null list means no batch was pending for the taken worker. Null and empty batches are
        // dropped without calling the worker.
        if (list == null || list.isEmpty()) {
            return;
        }
        // initiate work
        Runnable runnable = () -> {
            // The pool thread is renamed for the run, e.g. "IntervallUpdater Worker: <worker>
            // working 3 items.", and the finally block restores the old name even if work()
            // throws.
            String orignalName = Thread.currentThread().getName();
            // @formatter:off
            Thread.currentThread().setName("IntervallUpdater Worker: " + worker + " working " + list.size() + " items.");
            try {
                worker.work(list);
            }
            finally {
                Thread.currentThread().setName(orignalName);
            }
            // @formatter:on
        };
        ThreadPool.getInstance().schedule(runnable);
    }

    private void requestStop() {
        stopped = true;
        interrupt();
    }

    private static IllegalStateException unwrapIllegalState(IllegalStateException ise) {
        return ise;
    }
}
