package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.summa.database.model.excel.reporting.ExcelReportingParser;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import calnolio.service.excel.ExcelCell;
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
     * The parameters of one function in the order they were given. Untyped references (a bare
     * cell reference or name) are typed by {@link #prepare} from the content of the cell they
     * point to.
     */
    final class Map implements Iterable<ExcelReportingParameter> {

        private final List<ExcelReportingParameter> parameters = new ArrayList<>();

        public void add(ExcelReportingParameter parameter) {
            parameters.add(parameter);
        }

        /** The first parameter of the given type or null. */
        public ExcelReportingParameter get(byte parameterType) {
            for (ExcelReportingParameter parameter : parameters) {
                if (parameter.getParameterType() == parameterType) {
                    return parameter;
                }
            }
            return null;
        }

        public ExcelReportingParameter getByType(byte parameterType) {
            return get(parameterType);
        }

        public boolean hasParameter(byte parameterType) {
            return get(parameterType) != null;
        }

        public boolean containsType(byte parameterType) {
            return hasParameter(parameterType);
        }

        public boolean isEmpty() {
            return parameters.isEmpty();
        }

        public int size() {
            return parameters.size();
        }

        @Override
        public Iterator<ExcelReportingParameter> iterator() {
            return Collections.unmodifiableList(parameters).iterator();
        }

        /**
         * Types the untyped references: the text of the referenced cell is parsed as parameter
         * (placeholder, variable or constant) in the place of the reference. References whose
         * cell holds no typed parameter stay untyped. The identifiable type is the kind of element
         * the function evaluates; the typed parameters resolve their elements themselves.
         */
        public void prepare(ExcelReportingValueContext context, Class<?> identifiableType) throws ExcelException {
            for (int i = 0; i < parameters.size(); i++) {
                if (parameters.get(i) instanceof ExcelReportingUntypedReferenceVariable) {
                    ExcelCell target = ((ExcelReportingUntypedReferenceVariable) parameters.get(i)).getTargetCell(context);
                    String text = target.getStringValue();
                    if (text != null && !text.trim().isEmpty()) {
                        ExcelReportingParameter typed = ExcelReportingParser.createReportingParameter(target, text.trim());
                        if (!(typed instanceof ExcelReportingUntypedReferenceVariable)) {
                            parameters.set(i, typed);
                        }
                    }
                }
            }
        }

        /**
         * Completes the parameters before the defaults are added by the function: the untyped
         * references are typed (see {@link #prepare}), so that a reference to e.g. an
         * organisation element counts as the parameter of that type.
         */
        public void addDefaults(ExcelReportingValueContext context, Class<?> valueType) throws ExcelException {
            prepare(context, valueType);
        }

        public void fillPlaceholderMap(ExcelReportingValueContext context, ExcelReportingPlaceholderMap placeholderMap)
                throws ExcelException {
            for (ExcelReportingParameter parameter : new ArrayList<>(parameters)) {
                parameter.fillPlaceholderMap(context, placeholderMap);
            }
        }

        public void fillMap(ExcelReportingValueContext context, ExcelReportingPlaceholderMap placeholderMap)
                throws ExcelException {
            fillPlaceholderMap(context, placeholderMap);
        }

        public void validate(ExcelReportingValueContext context, ExcelReportingValidationContext validationContext)
                throws ExcelException {
            for (ExcelReportingParameter parameter : new ArrayList<>(parameters)) {
                parameter.validate(context, validationContext);
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Map && parameters.equals(((Map) o).parameters);
        }

        @Override
        public int hashCode() {
            return parameters.hashCode();
        }
    }
}
