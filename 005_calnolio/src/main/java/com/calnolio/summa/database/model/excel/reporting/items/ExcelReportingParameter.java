package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;

import calnolio.service.excel.ExcelException;

/**
 * A parameter of an Excel reporting function or command: a constant, a variable or a
 * placeholder. Its parameter type (a byte code, see ExcelReportingUtil#getParameterType) decides
 * which argument of the function it supplies.
 */
public interface ExcelReportingParameter {

    byte getParameterType();

    void validate(ExcelReportingValueContext context, ExcelReportingValidationContext validationContext)
            throws ExcelException;

    Object getValue(ExcelReportingValueContext context) throws ExcelException;

    /**
     * Registers the placeholder keys this parameter needs. Constants and variables need none;
     * placeholders override this.
     */
    default void fillPlaceholderMap(ExcelReportingValueContext context, ExcelReportingPlaceholderMap placeholderMap)
            throws ExcelException {
        // nothing to register
    }

    /**
     * The parameters of one function, at most one per parameter type, in the order they were
     * added.
     */
    final class Map implements Iterable<ExcelReportingParameter> {

        private final java.util.Map<Byte, ExcelReportingParameter> parametersByType = new LinkedHashMap<>();

        /** Adds the parameter; a parameter of the same type added before is replaced. */
        public void add(ExcelReportingParameter parameter) {
            parametersByType.put(parameter.getParameterType(), parameter);
        }

        /** The parameter of the given type or null. */
        public ExcelReportingParameter get(byte parameterType) {
            return parametersByType.get(parameterType);
        }

        public ExcelReportingParameter getByType(byte parameterType) {
            return get(parameterType);
        }

        public boolean hasParameter(byte parameterType) {
            return parametersByType.containsKey(parameterType);
        }

        public boolean containsType(byte parameterType) {
            return hasParameter(parameterType);
        }

        public boolean isEmpty() {
            return parametersByType.isEmpty();
        }

        public int size() {
            return parametersByType.size();
        }

        public Collection<ExcelReportingParameter> values() {
            return Collections.unmodifiableCollection(parametersByType.values());
        }

        @Override
        public Iterator<ExcelReportingParameter> iterator() {
            return values().iterator();
        }

        /**
         * Hook run before the placeholder map is filled. The parameters given in the formula are
         * complete by themselves (their values are resolved lazily through the context), so there
         * is nothing to prepare for the given identifiable type.
         */
        public void prepare(ExcelReportingValueContext context, Class<?> identifiableType) throws ExcelException {
            // nothing to prepare
        }

        /**
         * Hook for default parameters derived from the context. The parameters given in the
         * formula take precedence and the function adds placeholders for the missing mandatory
         * ones itself (whose values the context then supplies), so no parameter is added here.
         */
        public void addDefaults(ExcelReportingValueContext context, Class<?> valueType) throws ExcelException {
            // no defaults beyond the placeholders added by the function
        }

        public void fillPlaceholderMap(ExcelReportingValueContext context, ExcelReportingPlaceholderMap placeholderMap)
                throws ExcelException {
            // copy: filling may add parameters through referenced cells
            for (ExcelReportingParameter parameter : new ArrayList<>(parametersByType.values())) {
                parameter.fillPlaceholderMap(context, placeholderMap);
            }
        }

        public void fillMap(ExcelReportingValueContext context, ExcelReportingPlaceholderMap placeholderMap)
                throws ExcelException {
            fillPlaceholderMap(context, placeholderMap);
        }

        public void validate(ExcelReportingValueContext context, ExcelReportingValidationContext validationContext)
                throws ExcelException {
            for (ExcelReportingParameter parameter : new ArrayList<>(parametersByType.values())) {
                parameter.validate(context, validationContext);
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Map && parametersByType.equals(((Map) o).parametersByType);
        }

        @Override
        public int hashCode() {
            return parametersByType.hashCode();
        }
    }
}
