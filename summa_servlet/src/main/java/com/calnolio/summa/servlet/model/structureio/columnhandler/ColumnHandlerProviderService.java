package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import ln.base_lang.MultipleInstancesAllowedService;

import org.jetbrains.annotations.NotNull;

/**
 * Server Side Provider Service for the implementation of {@link ElementHandler} as well as of {@link AbstractColumnHandler}.
 *
 * @see ElementHandler
 * @see AbstractColumnHandler
 */
public interface ColumnHandlerProviderService extends MultipleInstancesAllowedService {

    /**
     * Returns a map of element definitions which should be added to the registry, therefore the corresponding
     * {@link ElementHandler} becomes available.
     *
     * @return a mapping between a (unique) string in the CSV format and the corresponding {@link ElementHandler}.
     */
    @NotNull
    Map<String, ElementHandlerCreator> getElementHandlerCreators();

    /**
     * Returns a map of column definitions which should be added to the registry, therefore the corresponding
     * {@link AbstractColumnHandler} becomes available.
     *
     * @return a mapping between a (unique) string in the CSV format and the corresponding {@link AbstractColumnHandler}.
     */
    @NotNull
    Map<String, ColumnHandlerCreator> getColumnHandlerCreators();

    /**
     * Creator for a specific {@link ElementHandler}.
     * <p>
     * Note: Any handler created here will only be automatically added to the basic structure format if the
     * expression {@link ElementHandlerCreator#includeToAll()} return true.
     */
    interface ElementHandlerCreator {
        /**
         * Creates a new {@link ElementHandler} from the given set of strings
         *
         * @param additionalColumns the set of additional columns
         * @return a newly created {@link ElementHandler}
         */
        @NotNull
        ElementHandler<? extends Identifiable> createElementHandler(Set<String> additionalColumns);

        /**
         * if set to true the element handler will also be included for a basic structure definition.
         *
         * @return true if the element handler will also be included for a basic structure
         */
        default boolean includeToAll() {
            // With the default of false, a provider's handler is built only for full structure
            // lists, not for read-structure-only lists.
            return false;
        }
    }

    /**
     * Creator for a specific {@link AbstractColumnHandler}
     */
    interface ColumnHandlerCreator {
        /**
         * Creates a new {@link AbstractColumnHandler} with the specified set of strings
         *
         * @param strings the strings which should be used
         * @return an initialized {@link AbstractColumnHandler}
         * @throws LNActionException thrown during creation
         */
        @NotNull
        AbstractColumnHandler<ElementHandler<?>> createColumnHandler(List<String> strings) throws LNActionException;
    }

    /**
     * Helper class to register the old element handlers
     */
    final class LegacyElementHandlerCreator implements ElementHandlerCreator {

        /**
         * Receives the additional output columns and builds the wrapped handler with them.
         */
        private final Function<Set<String>, ElementHandler<? extends Identifiable>> function;

        public LegacyElementHandlerCreator(Function<Set<String>, ElementHandler<? extends Identifiable>> function) {
            this.function = function;
        }

        @Override
        @NotNull
        public ElementHandler<? extends Identifiable> createElementHandler(Set<String> additionalColumns) {
            // Each call builds a new handler from the given column set.
            return function.apply(additionalColumns);
        }

        @Override
        public boolean includeToAll() {
            // Always true, so every handler registered through this wrapper also appears in
            // read-structure-only lists. This matches the built-in handlers that
            // createElementHandlers adds unconditionally.
            return true;
        }
    }
}
