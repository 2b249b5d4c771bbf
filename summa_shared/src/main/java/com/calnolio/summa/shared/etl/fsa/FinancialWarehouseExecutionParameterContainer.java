package com.calnolio.summa.shared.etl.fsa;

import java.io.Serializable;

/**
 * Pojo holding a single {@link ExecutionParameter} and its corresponding name
 */
public class FinancialWarehouseExecutionParameterContainer implements Serializable {
    /**
     * Label to identify the {@link ExecutionParameter}
     */
    private String name;
    /**
     * The held parameter values
     */
    private ExecutionParameter executionParameter;

    /**
     * Creates a new Container and initializes the {@link ExecutionParameter}
     *
     * @param name Label to identify this {@link ExecutionParameter}
     */
    public FinancialWarehouseExecutionParameterContainer(String name) {
        this.name = name;
        // Every container starts with its own ExecutionParameter, so getExecutionParameter is
        // non-null until the setter is given null.
        this.executionParameter = new ExecutionParameter();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ExecutionParameter getExecutionParameter() {
        return executionParameter;
    }

    public void setExecutionParameter(ExecutionParameter executionParameter) {
        this.executionParameter = executionParameter;
    }

    /**
     * Creates a copy of this Container
     *
     * @return the copy, holding a copy of the {@link ExecutionParameter}
     */
    public FinancialWarehouseExecutionParameterContainer copy() {
        FinancialWarehouseExecutionParameterContainer container = new FinancialWarehouseExecutionParameterContainer(
                this.getName());
        // This calls copy on the held parameter. A null set through setExecutionParameter
        // therefore makes this throw NullPointerException. The parameter created by the
        // constructor above is replaced here.
        container.setExecutionParameter(this.getExecutionParameter().copy());
        return container;
    }
}
