package com.calnolio.summa.client.etl.fsa;

import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.summa.client.sections.script.dataproviders.FinancialWarehouseDataProvider;
import com.calnolio.summa.shared.etl.fsa.AbstractScriptContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Information about <i>ETL</i> process.
 *
 */
public class ETLProcessContext {

    /**
     * The name of <i>source</i> ETL process.
     */
    private final NameData name;

    /**
     * The container with scripts.
     */
    private final AbstractScriptContainer scriptContainer;

    /**
     * The data provider for execution process.
     */
    private final DOMVariableDataProvider dataProvider;

    /**
     * The list of FWH data source for this <i>ETL</i> process.
     */
    private final List<DOMVariableDataProvider> scriptDataProviders;


    /**
     * Constructor.
     *
     * @param name            The name of <i>source</i> <i>ETL</i> process.
     * @param scriptContainer The container with scripts.
     * @param dataProvider    The data provider for execution process.
     */
    public ETLProcessContext(@NotNull NameData name, AbstractScriptContainer scriptContainer,
                             DOMVariableDataProvider dataProvider) {
        // Starts empty. While it stays empty, getScriptDataProviderList falls back to the
        // execution data provider.
        this.scriptDataProviders = new ArrayList<>();
        this.name = name;
        this.scriptContainer = scriptContainer;
        this.dataProvider = dataProvider;
    }


    /**
     * Getter of {@link #name}.
     *
     * @return The name of <i>source</i> <i>ETL</i> process.
     */
    @NotNull
    public NameData getName() {
        return name;
    }


    /**
     * Getter of {@link #scriptContainer}.
     *
     * @return The container with scripts.
     */
    public AbstractScriptContainer getScriptContainer() {
        return scriptContainer;
    }


    /**
     * Getter of {@link #dataProvider}.
     *
     * @return The data provider for execution process.
     */
    public DOMVariableDataProvider getDataProvider() {
        return dataProvider;
    }


    /**
     * Add {@link FinancialWarehouseDataProvider} in list.
     *
     * @param dataProvider the data provider for FWH.
     */
    public void addFwhDataProvider(FinancialWarehouseDataProvider dataProvider) {
        // Only Financial Warehouse providers can be added, though the list holds the more general
        // provider type.
        this.scriptDataProviders.add(dataProvider);
    }


    /**
     * Getter of {@link #scriptDataProviders}.
     *
     * @return the list of FWH data source for this <i>ETL</i> process.
     */
    public List<DOMVariableDataProvider> getScriptDataProviderList() {
        // With no added providers, this returns a one-element list of the execution data provider,
        // which may itself be null. Otherwise it returns a read-only view of the added providers,
        // so later additions show through. Neither result can be modified by the caller.
        return (scriptDataProviders.isEmpty()) ?
                Collections.unmodifiableList(Collections.singletonList(dataProvider)) :
                Collections.unmodifiableList(scriptDataProviders);
    }
}
