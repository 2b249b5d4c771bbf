package com.calnolio.summa.client.autoexecute;

import com.calnolio.lisa.util.ImportException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.client.autoexecute.AutoExecutable;
import com.calnolio.sarah.client.autoexecute.AutoTaskConsumer;
import com.calnolio.sarah.client.autoexecute.AutoTaskRunnable;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.autoexecute.AutoExecutionClassContext;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.AutoExecutionContextServlet;

import java.io.IOException;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.TextBlock;
import ln.base_reflection.ReflectionUtil;
import ln.base_util.ArrayUtil;

/**
 * Responsible for creating and executing the auto tasks.
 */
public class AutoExecutionFactory {

    /**
     * Reads the class context for the OID, builds the executable and runs it under a child logger.
     * Server errors are both shown and logged. All other exceptions are only logged and do not
     * reach the caller.
     */
    public static void executeAutoTask(
            long autoTaskableOID,
            ProcessLogger processLogger
    ) throws UserAbortedException {

        ProcessLogger autoTaskLogger = processLogger.logProcess(
                UIText.textDE("Ausführung für OID: %1").param("%1", autoTaskableOID).build()
        );

        try {

            final AutoExecutionClassContext classContext = ServletAccess.get(AutoExecutionContextServlet.class)
                    .executeReadAutoTaskableFactoryClassContext(autoTaskableOID);

            // create AutoExecutable
            AutoExecutable<?> autoExecutable = createExecutable(autoTaskLogger, classContext);

            // Passed as a callback, so the executable decides when the server-side start hook
            // runs.
            AutoTaskRunnable beforeAutoTaskRunnable =
                    () -> ServletAccess.get(AutoExecutionContextServlet.class).executeBeforeAutoTaskStart(autoTaskableOID);

            AutoTaskConsumer storeRunnable =
                    result -> ServletAccess.get(AutoExecutionContextServlet.class).executeStore(classContext, result);

            // execute
            autoExecutable.run(classContext, beforeAutoTaskRunnable, exception -> {
                assert exception != null : "snh: exception should not be null at this point";
                try {
                    ServletAccess.get(AutoExecutionContextServlet.class).executeOnAutoTaskException(autoTaskableOID, exception.getMessage());
                } catch (Exception e1) {
                    autoTaskLogger.logError(e1, UITextBlock.textDE("Fehler: '%1'")
                            .param("%1", TextBlock.safeValueOf(e1.toString()))
                            .build()
                    );
                }
                throw exception;
            }, storeRunnable);

        } catch (ServerAccessException e) {
            // No UI context is available here, so the error is shown without one.
            ServerAccessUIUtil.showErrorMessage(null, e);

            autoTaskLogger.logError(e, UITextBlock.textDE("Fehler: '%1'")
                    .param("%1", TextBlock.safeValueOf(e.toString())).build());

        } catch (Exception e) {
            // This is for processing all other exceptions
            autoTaskLogger.logError(e, UITextBlock.textDE("Fehler: '%1'")
                    .param("%1", TextBlock.safeValueOf(e.toString())).build());
        }
    }

    /**
     * Creates a {@link AutoExecutable} from the given class name.
     *
     * @param executionLogger the execution logger
     * @param classContext    the class context to instantiate the class from
     * @return an instance that implements the {@link AutoExecutable}
     * @throws InstantiationException when the class cannot be instantiated
     * @throws IllegalAccessException when the class or its constructor cannot be accessed
     * @throws ClassNotFoundException when class name cannot be found
     * @throws IOException            if an I/O error occur
     * @throws ImportException        if the constructor parameters cannot be read
     */
    public static AutoExecutable<?> createExecutable(
            ProcessLogger executionLogger,
            AutoExecutionClassContext classContext
    ) throws InstantiationException, IllegalAccessException, ClassNotFoundException, IOException, ImportException {

        // The logger is added to the context's constructor parameters, so the instantiated class
        // must have a constructor that accepts it along with them.
        final Object[] constructorParameters = ArrayUtil.addToArray(
                classContext.getConstructorParameters(),
                executionLogger, new Object[0]
        );

        final String taskInstantiationClassName = classContext.getTaskInstantiationClassName();

        // Unchecked cast: the named class must implement AutoExecutable, otherwise a
        // ClassCastException follows.
        return (AutoExecutable<?>) ReflectionUtil.newInstanceForClassName(
                taskInstantiationClassName, constructorParameters
        );
    }

}
