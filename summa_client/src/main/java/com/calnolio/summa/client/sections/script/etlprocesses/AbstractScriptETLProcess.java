/*
 * Runs a sequence of scripts as an ETL process and provides helpers that push execution parameters
 * into a script's variables. A subclass is built from an ordered map of script containers to
 * process contexts. The constructor checks that the script compiler is available and then lets the
 * subclass configure its data providers. execute walks the map in insertion order, sets each
 * container's display name as the script's German label, and runs the script once for every data
 * provider of its context. The static update methods convert values to the type a script variable
 * already holds and skip variables the script does not define.
 */
package com.calnolio.summa.client.sections.script.etlprocesses;

import com.calnolio.common.dom.base.DefaultDOMExecutionContext;
import com.calnolio.common.dom.base.node.AbstractDOMNode;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.common.dom.script.elements.ScriptEngine;
import com.calnolio.common.dom.script.elements.properties.TableValueElement;
import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.common.dom.script.xml.ScriptXMLStreamHandler;
import com.calnolio.lisa.datawrapper.DataUtil;
import com.calnolio.lisa.datawrapper.data.InputDataRow;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.datawrapper.data.ScriptTable;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.summa.client.etl.fsa.ETLProcessContext;
import com.calnolio.summa.shared.etl.fsa.AbstractScriptContainer;
import com.calnolio.summa.shared.etl.fsa.ETLEngineExecutionException;
import com.calnolio.summa.shared.etl.fsa.ETLParseException;
import com.calnolio.summa.shared.etl.fsa.ExecutionParameter;
import com.calnolio.summa.shared.etl.fsa.ScriptContainer;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.ParameterCategory;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.UUID;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.source.api.ScriptExecutionAbortedException;
import ln.source.api.ScriptExecutionException;

import calnolio.api.dashboard.systemvariable.SystemVariableType;

/**
 * Base class for ETL processes that execute scripts.
 *
 */
public abstract class AbstractScriptETLProcess {

    /**
     * Resource creator under the key "SCRIPT" that builds a Script from a file with license
     * checking enabled. Its cleanup does nothing, so releasing a Script needs no action.
     */
    public static ResourceManager.ResourceCreator<Script, String> SCRIPT_RESOURCE_CREATOR = new ResourceManager.AbstractFileBasedResourceCreator<Script>() {

        @Override
        public String getKey() {
            return "SCRIPT";
        }

        @Override
        public Script doCreateResource(File file) throws IOException, LicenseException {
            return loadScript(file, true);
        }

        @Override
        public void cleanupResource(Script resource) {
            // no op
        }
    };

    /**
     * Sets the German entry of the script's "label" attribute and writes the attribute map back; a
     * null label returns the script untouched. The outer map is a fresh HashMap, but an existing
     * nested label map is the same object and is changed in place. Example: label "Import" with no
     * label map yet adds a "label" entry {de=Import}.
     */
    public static Script loadScriptAttributeMap(Script script, String label) throws IOException {
        if (label != null) {
            DefaultDOMExecutionContext domExecutionContext = new DefaultDOMExecutionContext();
            Map<String, Object> attributeMap = new HashMap<>(script.getAttributeMap());
            @SuppressWarnings("unchecked")
            Map<String, Object> labelMap = (Map<String, Object>) attributeMap.get("label");
            if (labelMap == null) {
                labelMap = new HashMap<>();
                attributeMap.put("label", labelMap);
            }
            labelMap.put("de", label);
            script.setAttributeMap(domExecutionContext, attributeMap);
        }
        return script;
    }

    /**
     * Loads a Script from an XML file through a DOM handler set up for execution. checkLicense
     * chooses between the license-checked load and loadWithoutLicenseChecking.
     */
    public static Script loadScript(File file, boolean checkLicense) throws IOException, LicenseException {
        Script script = null;
        DOMImportExportHandler domHandler = DOMImportExportHandler.createHandlerForDOMExecution();
        ScriptXMLStreamHandler handler = new ScriptXMLStreamHandler();
        if (checkLicense) {
            script = domHandler.load(file, handler);
        } else {
            script = domHandler.loadWithoutLicenseChecking(file, handler);
        }
        return script;
    }

    /**
     * Each constant pairs a predefined script variable name with the ExecutionParameter getter
     * that supplies its value. The updateValue overload that takes a value type uses these pairs.
     */
    protected enum InternalValueType {
        /**
         * Fiscal year
         */
        YEAR {
            @Override
            String getVariableName() {
                return "LN_FiscalYear";
            }

            @Override
            Object extractValue(ExecutionParameter parameters) {
                return parameters.getFiscalYear();
            }
        },
        /**
         * Period from
         */
        PERIOD_FROM {
            @Override
            String getVariableName() {
                return "LN_PeriodFrom";
            }

            @Override
            Object extractValue(ExecutionParameter parameters) {
                return parameters.getExecutionPeriodFrom();
            }
        },
        /**
         * Period to
         */
        PERIOD_TO {
            @Override
            String getVariableName() {
                return "LN_PeriodTo";
            }

            @Override
            Object extractValue(ExecutionParameter parameters) {
                return parameters.getPeriodTo();
            }
        },
        /**
         * Date from
         */
        DATE_FROM {
            @Override
            String getVariableName() {
                return "LN_DateFrom";
            }

            @Override
            Object extractValue(ExecutionParameter parameters) {
                return parameters.getDateFrom();
            }
        },
        /**
         * Date to
         */
        DATE_TO {
            @Override
            String getVariableName() {
                return "LN_DateTo";
            }

            @Override
            Object extractValue(ExecutionParameter parameters) {
                return parameters.getDateTo();
            }
        };

        abstract String getVariableName();

        abstract Object extractValue(ExecutionParameter parameters);
    }

    /**
     * Holds the LinkedHashMap passed to the constructor, whose insertion order fixes the order in
     * which execute runs the scripts.
     */
    private final Map<AbstractScriptContainer, ETLProcessContext> contexts;

    public AbstractScriptETLProcess(LinkedHashMap<AbstractScriptContainer, ETLProcessContext> contexts,
                                    SystemVariableType executedByVariableValue) throws ETLEngineExecutionException {
        try {
            // The compiler check runs first, so a missing compiler fails construction as
            // ETLEngineExecutionException before the contexts are stored.
            Script.ensureCompilerAvailable();
        } catch (IOException e) {
            throw new ETLEngineExecutionException(e);
        }

        this.contexts = contexts;

        // Because this call is made from the constructor, a subclass implementation runs before
        // the subclass's own field initializers and constructor body.
        configureDataProvider(executedByVariableValue);
    }

    public void execute(ProcessLogger log,
                        ScriptEngine scriptEngine) throws ETLEngineExecutionException, UserAbortedException {
        // i is the 1-based position of the current container and max is the total. With several
        // containers, each run is logged under a sub-process such as "Skript (2/3)" for the second
        // of three; with a single container, output goes straight to log. Every key must be a
        // ScriptContainer, or the cast below fails.
        int i = 0;
        int max = contexts.size();
        for (Map.Entry<AbstractScriptContainer, ETLProcessContext> scriptEnt : contexts.entrySet()) {
            i++;
            try {
                Script script = loadScriptAttributeMap(((ScriptContainer)scriptEnt.getKey()).getScript(), DisplayDataFormatContextManager.toDisplayString(scriptEnt.getKey().getName()));
                try {
                    // The same labelled script runs once for each data provider of the container's
                    // context, in list order. An empty list runs nothing for that container.
                    for (DOMVariableDataProvider dataProvider : scriptEnt.getValue().getScriptDataProviderList()) {
                        if (max > 1)
                            scriptEngine.executeScript(log
                                .logProcess(UIText.textDE("Skript (%1/%2)").param("%1", i).param("%2", max).build()), script, dataProvider);
                        else
                            scriptEngine.executeScript(log, script, dataProvider);
                    }
                } catch (ScriptExecutionAbortedException ex) {
                    // An abort inside the engine is rethrown as UserAbortedException. Any other
                    // script error ends the whole process as ETLEngineExecutionException, and the
                    // remaining providers and containers are skipped.
                    throw new UserAbortedException();
                } catch (ScriptExecutionException ex) {
                    throw new ETLEngineExecutionException(ex);
                }
            } catch (IOException e) {
                // An IOException while setting the label is logged and stops the process as an
                // engine failure, like a failed script; no further script runs.
                Logger.fatal(e);
                throw new ETLEngineExecutionException(e);
            }

        }
    }

    /**
     * Called once from the constructor with the executed-by value passed to it; it may abort
     * construction with ETLEngineExecutionException.
     */
    protected abstract void configureDataProvider(SystemVariableType executedByVariableValue) throws ETLEngineExecutionException;

    protected Map<AbstractScriptContainer, ETLProcessContext> getContextMap() {
        return contexts;
    }

    /**
     * Returns the context of the first entry in insertion order, or null when the map is empty.
     */
    protected ETLProcessContext getFirstContext() {
        ETLProcessContext context = null;
        Iterator<ETLProcessContext> iterator = contexts.values().iterator();
        if (iterator.hasNext()) {
            context = iterator.next();
        }
        return context;
    }

    /** The context the process runs with; subclasses narrow it to their own context type. */
    protected ETLProcessContext getContext() {
        return getFirstContext();
    }

    /** The data provider of getContext(). */
    protected DOMVariableDataProvider getDataProvider() {
        return getContext().getDataProvider();
    }

    /**
     * Converts value to the data type of the variable's current value before storing it. A Data
     * value goes through that type's convert, and anything else goes through DataUtil.convertValue
     * with the matching UserDefinedDataType. A name the script does not define (no UUID) leaves
     * the provider unchanged.
     */
    protected static void updateValue(DOMVariableDataProvider dataProvider, String variableName, Object value) {
        UUID variableUuid = dataProvider.getLNVariableUUIDfor(variableName);
        if (variableUuid != null) {
            Data defaultValue = dataProvider.getValue(variableUuid);
            Data newValue;
            if (value instanceof Data) {
                newValue = defaultValue.getDataType().convert((Data) value);
            } else {
                newValue = DataUtil.convertValue(UserDefinedDataType.valueOf(defaultValue.getDataType()), value);
            }
            dataProvider.setValue(variableUuid, newValue);
        }
    }

    /**
     * Uses the same conversion as the name-based overload, but takes the variable name and value
     * from valueType. For example, YEAR reads parameters.getFiscalYear() and writes it into
     * LN_FiscalYear when the script defines that variable.
     */
    protected static void updateValue(DOMVariableDataProvider dataProvider, InternalValueType valueType, ExecutionParameter parameters) {
        UUID variableUuid = dataProvider.getLNVariableUUIDfor(valueType.getVariableName());
        if (variableUuid != null) {
            Data defaultValue = dataProvider.getValue(variableUuid);
            Object value = valueType.extractValue(parameters);
            Data newValue;
            if (value instanceof Data) {
                newValue = defaultValue.getDataType().convert((Data) value);
            } else {
                newValue = DataUtil.convertValue(UserDefinedDataType.valueOf(defaultValue.getDataType()), value);
            }
            dataProvider.setValue(variableUuid, newValue);
        }
    }

    /**
     * Replaces the table behind a table variable with rows built from values, and does nothing for
     * a name with no UUID. values must be a non-null List. The checks below reject a missing
     * variable, a variable that is not a table, a table without columns and a table whose first
     * column is not a string type, each with ETLParseException.
     */
    protected static void updateCollectionValue(DOMVariableDataProvider dataProvider, String variableName, Collection values) throws ETLParseException {
        UUID variableUuid = dataProvider.getLNVariableUUIDfor(variableName);
        if (variableUuid != null) {
            AbstractDOMNode variable = dataProvider.getUIRootNode().getVariable(variableUuid);

            if (variable == null) {
                throw new ETLParseException(UIText.textDE("Es wurde keine Variable mit dem Namen '%1' gefunden!")
                        .param("%1", Text.safeValueOf(variableName)).build());
            }

            if (!(variable instanceof TableValueElement)) {
                throw new ETLParseException(UIText.textDE("Die Variable mit dem Namen '%1' ist keine Tabelle!")
                        .param("%1", Text.safeValueOf(variableName)).build());
            }

            List vals = (List) values;

            ScriptTable scriptTable = dataProvider.getScriptTable(variableUuid);
            if (scriptTable.getMetaData().getColumnCount() == 0) {
                throw new ETLParseException(UIText.textDE("Die Tabelle mit dem Namen '%1' besitzt keine Spalten!")
                        .param("%1", Text.safeValueOf(variableName)).build());
            }
            if (scriptTable.getMetaData().getDataType(0).getBaseDataType().getCategory() 
                    != ParameterCategory.STRING) {
                throw new ETLParseException(UIText.textDE("Die erste Spalte der Tabelle mit dem Namen '%1' muss vom Datentyp Zeichenkette sein!")
                        .param("%1", Text.safeValueOf(variableName)).build());
            }

            // The new table gets a copy of the old metadata, so the old rows are discarded and
            // only rows built from values remain.
            ScriptTable newScriptTable = new ScriptTable();
            newScriptTable.setMetaData(scriptTable.getMetaData().createCopy());
            int rowIndex = 0;
            // A ValueAndCommentContainer becomes a row whose first column holds its value
            // converted to that column's type; the comment is not stored. An InputDataRow is added
            // as it is, and any other element is skipped. rowIndex counts only added rows, so
            // [container A, 5, row R] yields rows A then R.
            for (int i = 0; i < vals.size(); i++) {
                Object value = vals.get(i);
                if (value instanceof ExecutionParameter.ValueAndCommentContainer) {
                    ExecutionParameter.ValueAndCommentContainer val = (ExecutionParameter.ValueAndCommentContainer) value;
                    MutableInputDataRow row = new MutableInputDataRow(scriptTable.getMetaData().createCopy());
                    row.set(0, DataUtil.convertValue(scriptTable.getMetaData().getDataType(0), val.getValue()));
                    newScriptTable.add(rowIndex++, row);
                } else if (value instanceof InputDataRow) {
                    newScriptTable.add(rowIndex++, (InputDataRow) value);
                }
            }

            dataProvider.setScriptTable(variableUuid, newScriptTable);
        }
    }
}
