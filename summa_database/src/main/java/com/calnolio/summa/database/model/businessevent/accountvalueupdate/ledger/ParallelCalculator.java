package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.sarah.server.threading.SarahRequestThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Splits all elements from the added iterators round-robin into at most coreSize lists, runs one
 * pool task per list, and blocks until every task has finished.
 */
public class ParallelCalculator<T_Element> {
    private final String name;
    private IteratorUtil.MultipleIterator<T_Element> elementIterators = new IteratorUtil.MultipleIterator<T_Element>();
    private final Consumer<T_Element> elementConsumer;
    private final int coreSize;
    private int elementCount = 0;

    /**
     * @param name Readable name that identifies the calculation in the error message if the calculation is interrupted
     * @param elementConsumer the consumer that takes the element and performs some change to it (like value calculation)
     * @param coreSize the number of tasks the elements are distributed to
     * - the consumer is called from multiple threads at the same time, so it has to be thread-safe
     *   (e.g. use synchronized in the consumer)
     */
    public ParallelCalculator(@NotNull String name, @NotNull Consumer<T_Element> elementConsumer, int coreSize) {
        this.name = name;
        this.elementConsumer = elementConsumer;
        this.coreSize = coreSize;
        // A core size of zero would make the modulo in submitTasks divide by zero.
        if(coreSize < 1) {
            throw new IllegalArgumentException("snh: core size must be a nature number and not "+coreSize);
        }
    }

    /**
     * Add an iterator to the calculator that provides elements for the element consumer
     */
    @SuppressWarnings("unused")
    public void addIterator(@NotNull Iterator<T_Element> iterator) {
        this.elementIterators.addIterator(iterator);
    }

    /**
     * Start calculation and wait for calculation to finish
     */
    public void calculateAndWait() {
        CompletionService<Integer> completionService = SarahRequestThreadPool.getInstance().createCompletionService();
        //submit tasks
        List<Future<Integer>> result = submitTasks(completionService);
        // No element was supplied, so no task was submitted; an empty calculation is treated as a
        // caller error.
        if(result.isEmpty()) {
            throw new IllegalStateException("snh: counter is zero.");
        }
        //Wait for worker threads and verify results
        verifyResults(result);
    }

    private void verifyResults(List<Future<Integer>> result) {
        try {
            int count = 0;
            for(Future<Integer> calculationResult : result) {
                // Futures are awaited in submission order, and each one returns how many elements
                // its task consumed.
                count += calculationResult.get();
            }
            // Checked only when assertions are enabled.
            assert count == elementCount : "amount of calculated result is not equal to requested element amount!";
        }
        catch(InterruptedException exception) {
            String errorMessage = "ERROR: "+name+"! Please contact the vendor (www.vendor.example)";
            Logger.fatal(Text.safeValueOf(errorMessage), exception);
            Thread.currentThread().interrupt();
            throw new IllegalThreadStateException(errorMessage);
        }
        catch(ExecutionException exception) {
            // Errors from the consumer are rethrown unchanged; any other failure is logged and
            // rethrown as IllegalThreadStateException carrying only the cause's message.
            Throwable cause = exception.getCause();
            Logger.fatal(cause);
            if(cause instanceof Error) {
                throw (Error)cause;
            }
            else {
                IllegalThreadStateException conversionException = new IllegalThreadStateException(cause.getMessage());
                throw conversionException;
            }
        }
    }

    private List<Future<Integer>> submitTasks(CompletionService<Integer> completionService) {
        Map<Integer, List<T_Element>> elementsForTasks = new HashMap<>();
        List<Future<Integer>> result = new ArrayList<>();

        while(elementIterators.hasNext()) {
            T_Element element = elementIterators.next();
            // elementCount is the running element index, so element i goes to list i % coreSize.
            // Example: 7 elements and coreSize 3 give lists of 3, 2 and 2 elements; with only 2
            // elements, only 2 tasks are submitted.
            int coreNumber = elementCount%coreSize;
            List<T_Element> elements = elementsForTasks.get(coreNumber);
            if(elements == null) {
                elements = new ArrayList<>();
                elementsForTasks.put(coreNumber, elements);
            }
            elements.add(element);
            elementCount++;
        }

        for(Map.Entry<Integer, List<T_Element>> entry : elementsForTasks.entrySet()) {
            final List<T_Element> elements = entry.getValue();
            if(elements != null) { //should always be true
                result.add(completionService.submit(() -> {
                    for(T_Element element : elements) {
                        elementConsumer.accept(element);
                    }
                    return elements.size();
                }));
            }
        }
        return result;
    }
}
