/*
 * Builds a file-based ETL process context from a process name, a target script container, an
 * execution parameter and a DOM variable data provider, and passes an empty map, an empty list and
 * two nulls for every other superclass argument.
 */
package com.calnolio.summa.client.sections.script.etlprocesses;

import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.summa.client.etl.fsa.FileBasedETLProcessContext;
import com.calnolio.summa.shared.etl.fsa.AbstractScriptContainer;
import com.calnolio.summa.shared.etl.fsa.ExecutionParameter;

import java.util.Collections;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * A {@link FileBasedETLProcessContext} that uses empty collections and no further configuration
 */
class DefaultETLProcessContext extends FileBasedETLProcessContext {
    DefaultETLProcessContext(@NotNull final NameData processNameData, final AbstractScriptContainer targetScriptContainer,
                             final ExecutionParameter executionParameter, final DOMVariableDataProvider domVariableDataProvider) {
        // The superclass takes the data provider before the execution parameter, so the argument
        // order here differs from this constructor's own order; the last two superclass arguments
        // are always null.
        super(processNameData, targetScriptContainer, domVariableDataProvider, executionParameter, Collections.emptyMap(), Collections.emptyList(),
                null, null);
    }
}
