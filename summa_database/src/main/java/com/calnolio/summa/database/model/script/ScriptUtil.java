/*
 * Filters user-defined script parameters down to those whose values deviate from a baseline,
 * converting or remapping values where needed. The baseline is looked up first by variable ID in a
 * pre-existing parameter list, then through a ScriptParameterHolder, which either searches a
 * copied list of script parameters or builds parameters from the variable elements of a
 * ScriptVariableHandler. User parameters are resolved to DOMParameters through that same handler,
 * so the holder must be built before filtering starts. Script table values are compared column by
 * column, and when mergeScriptTables is set, tables with different columns get their rows remapped
 * onto the existing columns. deleteEqualDeviantValues does a simpler pass that compares directly
 * against the XML stored for each script variable.
 */
package com.calnolio.summa.database.model.script;

import com.calnolio.common.dom.base.data.ParameterDataType;
import com.calnolio.common.dom.base.xml.XMLTransformerUtil;
import com.calnolio.common.dom.dashboard.elements.ui.InputFieldElement;
import com.calnolio.common.dom.dashboard.xml.DashboardXMLStreamHandler;
import com.calnolio.common.dom.script.elements.properties.TableValueElement;
import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.model.util.modelfile.ModelFile;
import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.lisa.datawrapper.data.ScriptTable;
import com.calnolio.summa.database.etl.fsa.DOMUserDefinedParameter;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.etl.fsa.ScriptTableContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.other.UUID;
import ln.base_encode.Encodings;
import ln.base_util.Util;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScriptUtil {

    /**
     * @param userDefinedParameters the user defined parameters
     * @param preExistingParameters a search cache of existing parameters that can be matched to
     *                              by variable ID.
     */
    public static PersistentList<DOMUserDefinedParameter> convertDataTypeAndDeleteEqualDeviantValues(
            @NotNull Iterable<DOMUserDefinedParameter> userDefinedParameters,
            @NotNull List<DOMParameter> preExistingParameters, @NotNull List<DOMParameter> scriptParameters,
            long objectID, ModelFile modelFile, boolean convertDataType, boolean createHandler) {
        // Uses a list-backed holder over scriptParameters and enables table merging; with
        // createHandler the handler is built fresh from the read model file, otherwise the one
        // registered for objectID and modelFile is fetched.
        return filterConvertedParameters(userDefinedParameters, preExistingParameters,
                new ScriptParameterListHolder(scriptParameters, objectID, modelFile, createHandler), convertDataType, true);
    }

    /**
     * Sets the mergeScriptTables option to false.
     */
    public static PersistentList<DOMUserDefinedParameter> convertDataTypeAndDeleteEqualDeviantValues(
            Iterable<DOMUserDefinedParameter> userDefinedParameters,
            List<DOMParameter> preExistingParameters, long objectID, ModelFile modelFile, boolean convertDataType) {
        // Fallback lookups go through the registered handler's variable elements instead of a
        // parameter list, and table merging is off, so tables with different columns are dropped.
        return filterConvertedParameters(userDefinedParameters, preExistingParameters, new ScriptVariableHandlerHolder(
                ScriptVariableHandler.getScriptVariableHandler(objectID, modelFile)), convertDataType, false);
    }

    public static PersistentList<DOMUserDefinedParameter> convertDataTypeAndDeleteEqualDeviantValues(
            Iterable<DOMUserDefinedParameter> userDefinedParameters,
            List<DOMParameter> preExistingParameters, ScriptVariableHandler scriptVariableHandler, boolean convertDataType) {
        // Same as the previous overload, but the caller supplies the handler directly.
        return filterConvertedParameters(userDefinedParameters, preExistingParameters,
                new ScriptVariableHandlerHolder(scriptVariableHandler), convertDataType, false);
    }

    /**
     * Returns a plain list of new DOMUserDefinedParameter wrappers, one per user parameter that
     * differs from its baseline; no data type conversion, ID re-matching or table merging happens
     * here.
     */
    public static List<DOMUserDefinedParameter> deleteEqualDeviantValues(Iterable<DOMUserDefinedParameter> userDefinedParameters,
                                                       List<DOMParameter> preExistingParameters,
                                                       ScriptNode scriptNode) {
        ScriptVariableHandler scriptVariableHandler = ScriptVariableHandler.getScriptVariableHandler(scriptNode.getObjectID(), scriptNode.getScriptNodeConfig().getModelFile());
        List<DOMUserDefinedParameter> filteredParameters = new ArrayList<>();
        for (DOMUserDefinedParameter userDefinedParameter : userDefinedParameters) {
            DOMParameter domParameter = userDefinedParameter.getDOMParameter(scriptVariableHandler);

            // A linear scan where the first parameter with an equal variable ID wins, so
            // duplicates later in the list are ignored.
            DOMParameter existingParameterToChange = findParameterByVariableID(domParameter.getVariableID(), preExistingParameters);

            if (existingParameterToChange != null) {
                // A table with the same columns but different values is kept; for anything else
                // the raw values are compared with Util.equals.
                if (
                    hasSameColumnsButDifferentValues(domParameter, existingParameterToChange)
                    ) {
                    filteredParameters.add(new DOMUserDefinedParameter(domParameter));
                } else if (!Util.equals(domParameter.getValue(), existingParameterToChange.getValue())) {
                    filteredParameters.add(new DOMUserDefinedParameter(domParameter));
                }
            } else {
                // With no pre-existing entry, the baseline is the script variable's own XML
                // element, chosen by its classname.
                LNElement variableElement = scriptVariableHandler.getVariableElement(domParameter.getVariableID());
                String classname = XMLUtil.getString(variableElement, "classname");
                if (ScriptVariableHandler.isScriptTableElement(classname)) {
                    TableValueElement scriptTableElement = (TableValueElement) scriptVariableHandler.getScript().getVariable(domParameter.getVariableID());
                    // Rebuilds the stored table from the "Table" child using the column metadata
                    // of the script's TableValueElement, so both sides are compared as ScriptTable
                    // instances.
                    ScriptTable originalScriptTable = new ScriptTable(scriptTableElement.getColumnMetaData().createDataRowMetaData(), variableElement.getChild("Table"));
                    ScriptTableContainer newScriptTableContainer = (ScriptTableContainer) domParameter.getValue();
                    // A null new container counts as a change and is kept; only a table equal in
                    // both metadata and values is dropped.
                    if (newScriptTableContainer != null && newScriptTableContainer.createScriptTable().hasEqualMetaDataAndValues(originalScriptTable)) {
                        // nothing to do.
                    } else {
                        filteredParameters.add(new DOMUserDefinedParameter(domParameter));
                    }

                } else {
                    LNElement valueElement = variableElement.getChild("Value");
                    String dataString = XMLUtil.getString(valueElement, "data");
                    // The stored value is the encoded "data" attribute of the "Value" child,
                    // decoded into a Data before the equality check.
                    Data originalData = Encodings.decodeThrowIllegalStateException(dataString, Data.class);
                    if (!Util.equals(domParameter.getValue(), originalData)) {
                        filteredParameters.add(new DOMUserDefinedParameter(domParameter));
                    }
                }
            }
        }

        return filteredParameters;
    }

    /**
     * One input parameter can add two entries when its ID is unknown: a re-IDed match, plus a
     * merged table found by name. With a known ID it adds at most one, because a merge only
     * happens when columns differ, and the later table check needs equal columns.
     */
    static PersistentList<DOMUserDefinedParameter> filterConvertedParameters(
            @NotNull Iterable<DOMUserDefinedParameter> userDefinedParameters,
            @NotNull List<DOMParameter> preExistingParameters, ScriptParameterHolder holder, boolean convertDataType, boolean mergeScriptTables) {
        PersistentList<DOMUserDefinedParameter> filteredParameters = new PersistentArrayList<>();

        for (DOMUserDefinedParameter userDefinedParameter : userDefinedParameters) {
            DOMParameter domParameter = userDefinedParameter.getDOMParameter(holder.getScriptVariableHandler());

            // The caller's pre-existing list takes priority; the holder is only consulted when
            // that list has no entry with this ID.
            DOMParameter existingParameterToChange = findParameterByVariableID(domParameter.getVariableID(), preExistingParameters);

            if (existingParameterToChange == null) {
                existingParameterToChange = holder.findParameter(domParameter.getVariableID());
            }

            if (existingParameterToChange == null) {
                // check if we get a parameter with data type, name, and value.
                DOMParameter potentialMatch = holder.findParameter(matchByDataTypeNameAndValue(domParameter));
                if (potentialMatch != null) {
                    // the variable ID changed, so create new parameter...
                    DOMUserDefinedParameter parameterToAdd = new DOMUserDefinedParameter(DOMParameter.createDOMParameter(domParameter.getName(), potentialMatch.getVariableID(), domParameter.getDataType(), domParameter.getKey(), domParameter.getValue()));
                    filteredParameters.add(parameterToAdd);
                }
            }

            // Only the list-holder overload sets mergeScriptTables; the other overloads skip this
            // block.
            if (mergeScriptTables && domParameter.getValue() instanceof ScriptTableContainer) {
                // Without an ID match, the first holder parameter with the same name and a table
                // value is used as the merge target.
                DOMParameter existingParameter = existingParameterToChange != null ? existingParameterToChange :
                        holder.findParameter(matchByNameAndTable(domParameter));
                if (existingParameter != null && existingParameter.getValue() instanceof ScriptTableContainer) {
                    // Only a column mismatch triggers a merge. Identical columns are handled by
                    // the value comparison further down.
                    if (hasDifferentColumns(domParameter, existingParameter)) {
                        mergeScriptTableRows(filteredParameters, userDefinedParameter, existingParameter, holder);
                    }
                }
            }

            if (existingParameterToChange != null) {
                // A table baseline is kept only when the columns are equal and the values differ;
                // differing columns are covered by the merge above or dropped when merging is off.
                if (existingParameterToChange.getValue() instanceof ScriptTableContainer) {
                    if (hasSameColumnsButDifferentValues(domParameter, existingParameterToChange)) {
                        filteredParameters.add(userDefinedParameter);
                    }

                } else {
                    if (convertDataType) {
                        // A null result means the value could not be converted, and the parameter
                        // is dropped.
                        DOMParameter convertedDOMParameter = convertValueToDataType(domParameter, existingParameterToChange);
                        if (convertedDOMParameter != null) {
                            Serializable convertedValue = convertedDOMParameter.getValue();
                            // A converted value equal to the baseline is dropped; a kept entry is
                            // a new wrapper around the converted copy, not the user's original
                            // parameter.
                            if (convertedValue != null && !convertedValue.equals(existingParameterToChange.getValue())) {
                                userDefinedParameter = new DOMUserDefinedParameter(convertedDOMParameter);
                                filteredParameters.add(userDefinedParameter);
                            }
                        }

                    } else {
                        // Without conversion, the raw values are compared and the user's original
                        // parameter object is kept.
                        if (!Util.equals(existingParameterToChange.getValue(), domParameter.getValue())) {
                            filteredParameters.add(userDefinedParameter);
                        }
                    }
                }
            }
        }

        return filteredParameters;
    }

    /**
     * Projects the user's table rows onto the existing table's columns and adds one new parameter
     * holding the result. Nothing is added when the user table has no rows or no user column maps
     * onto an existing column.
     */
    private static void mergeScriptTableRows(final List<DOMUserDefinedParameter> filteredParameters,
                                             DOMUserDefinedParameter userDefinedParameter,
                                             DOMParameter existingParameterToChange,
                                             ScriptParameterHolder holder) {

        DOMParameter domParameter = userDefinedParameter.getDOMParameter(holder.getScriptVariableHandler());
        ScriptTableContainer userData = (ScriptTableContainer) domParameter.getValue();
        // we can now be sure that we have a container.
        ScriptTableContainer existingDataContainer = (ScriptTableContainer) existingParameterToChange.getValue();

        // These asserts only run with assertions enabled; callers check instanceof
        // ScriptTableContainer on both values before calling.
        assert existingDataContainer != null;
        assert userData != null;

        // Each existing column can be claimed by at most one user column, because a matched column
        // is removed from this set.
        Set<DataColumn> remainingColumns = new HashSet<>(existingDataContainer.getColumns());

        Map<DataColumn, Integer> newColumns = new HashMap<>();
        if (!userData.getRows().isEmpty()) {
            // i is the user column's position and goes up for every user column, matched or not,
            // so it stays a valid index into each user row's values.
            int i = 0;
            for (DataColumn userColumn : userData.getColumns()) {
                // check for name same and type same
                if (remainingColumns.contains(userColumn)) {
                    newColumns.put(userColumn, i);
                    remainingColumns.remove(userColumn);
                } else {
                    // check for name only; user columns that do not appear in the existing script table are ignored
                    for (Iterator<DataColumn> existingColumnsIt = remainingColumns.iterator(); existingColumnsIt.hasNext(); ) {
                        DataColumn existingColumn = existingColumnsIt.next();
                        // Name-only fallback, for example when the user column "A" has a different
                        // type than the existing "A"; its value is passed through the existing
                        // column's data type when rows are built.
                        if (existingColumn.getColumnName().equals(userColumn.getColumnName())) {
                            newColumns.put(existingColumn, i);
                            existingColumnsIt.remove();
                            break;
                        }
                    }
                }
                i++;

            }

            if (!newColumns.isEmpty()) {
                List<ScriptTableContainer.Row> newRows = new ArrayList<>();
                for (ScriptTableContainer.Row userRow : userData.getRows()) {
                    List<Data> newRowValues = new ArrayList<>();
                    // Rows follow the existing column order. For example, existing [A, B, C] with
                    // user columns [B, X, A] maps B to 0 and A to 2, skips X, and turns user row
                    // [b, x, a] into [a, b, NIL].
                    for (DataColumn column : existingDataContainer.getColumns()) {
                        if (newColumns.containsKey(column)) {
                            Integer index = newColumns.get(column);
                            newRowValues.add(column.getDataType().accept(userRow.getValues().get(index.intValue())));
                        } else {
                            newRowValues.add(column.getDataType().NIL());
                        }
                    }

                    newRows.add(new ScriptTableContainer.Row(newRowValues));
                }

                // The merged table keeps the existing columns but only the user's rows; the
                // existing rows are not carried over.
                ScriptTableContainer newTable = new ScriptTableContainer(existingDataContainer.getColumns(), newRows);
                // The user parameter's string variable ID is parsed back into a UUID, and the key
                // is built as a script-table key from the parameter name.
                DOMParameter newDomParameter = DOMParameter.createDOMParameter(userDefinedParameter.getParameterName(), UUID.fromString(userDefinedParameter.getVariableID()),
                        userDefinedParameter.getDataType(), ParameterDataType.SCRIPT_TABLE_PARAMETER_DATA_TYPE.createKey(userDefinedParameter.getParameterName()), null);
                // The table is set after construction, since the factory call passes null as the
                // value.
                newDomParameter.setValue(newTable);
                filteredParameters.add(new DOMUserDefinedParameter(newDomParameter));
            }

        }
    }

    private static boolean hasDifferentColumns(@NotNull DOMParameter newDomParameter, @NotNull DOMParameter existingParameterToChange) {
        ScriptTableContainer ntc = (ScriptTableContainer) newDomParameter.getValue();
        ScriptTableContainer etc = (ScriptTableContainer) existingParameterToChange.getValue();

        // A null table on either side counts as no column difference, so no merge is attempted.
        if (ntc == null || etc == null) {
            return false;
        }

        return !ntc.getColumns().equals(etc.getColumns());
    }

    private static ScriptParameterCondition matchByNameAndTable(final DOMParameter domParameter) {
        // Used as the merge fallback: same name (null-safe via Util.equals) and a table value,
        // whatever the columns.
        return existingParameter -> Util.equals(existingParameter.getName(), domParameter.getName()) &&
                existingParameter.getValue() instanceof ScriptTableContainer;
    }

    private static ScriptParameterCondition matchByDataTypeNameAndValue(final DOMParameter domParameter) {
        // Data types are compared by reference, so two null data types, as built for tables, count
        // as a match. Non-table candidates only need a matching type and name.
        return existingParameter -> existingParameter.getDataType() == domParameter.getDataType() &&
                Util.equals(existingParameter.getName(), domParameter.getName()) && (!(existingParameter.getValue() instanceof ScriptTableContainer) ||
                hasSameColumnsButDifferentValues(domParameter, existingParameter));
    }

    private static boolean hasSameColumnsButDifferentValues(@NotNull DOMParameter newDomParameter, @NotNull DOMParameter existingParameterToChange) {
        // A non-table new value always returns false, so non-table parameters never satisfy the
        // table checks.
        if (newDomParameter.getValue() instanceof ScriptTableContainer) {
            ScriptTableContainer ntc = (ScriptTableContainer) newDomParameter.getValue();
            ScriptTableContainer etc = (ScriptTableContainer) existingParameterToChange.getValue();
            if (ntc == null || etc == null) {
                // ntc is non-null here because of the instanceof check, so this returns false
                // whenever the existing table is null.
                return etc == ntc;
            }

            // Requires equal columns and a difference somewhere in the tables' metadata or values.
            return ntc.getColumns().equals(etc.getColumns()) && !ntc.createScriptTable().hasEqualMetaDataAndValues(etc.createScriptTable());
        }

        return false;
    }

    @Nullable
    private static DOMParameter findParameterByVariableID(@NotNull UUID variableID, @NotNull List<DOMParameter> preExistingParameterList) {
        for (DOMParameter parameterCandidate : preExistingParameterList) {
            if (parameterCandidate.getVariableID().equals(variableID)) {
                return parameterCandidate;
            }
        }

        return null;
    }

    @Nullable
    private static DOMParameter convertValueToDataType(@NotNull DOMParameter newParameter, @NotNull DOMParameter existingParameter) {
        // Returns a DOMParameter built from newParameter with the converted value, or null when no
        // conversion applies.
        Serializable convertedValue = null;
        final Serializable newValue = newParameter.getValue();
        // When the data types are equal the value passes through unchanged. Tables are never
        // converted, and a Data value goes through the existing type's convert.
        if (newParameter.getDataType().equals(existingParameter.getDataType())) {
            convertedValue = newValue;
        } else {
            // no conversion of container type!
            if (newValue instanceof ScriptTableContainer) {
                convertedValue = newValue;
            } else if (newValue instanceof Data &&
                    existingParameter.getDataType() != null) {
                convertedValue = existingParameter.getDataType().convert((Data) newValue);
            }
        }

        // Covers a new value that is neither a table nor a Data, a missing existing type, and a
        // conversion that yields null.
        if (convertedValue == null) {
            return null;
        }
        // The converted value is set on a new DOMParameter built from newParameter rather than on
        // newParameter itself.
        DOMParameter clone = new DOMParameter(newParameter);
        clone.setValue(convertedValue);
        return clone;
    }

    /**
     * A predicate applied to candidate parameters by ScriptParameterHolder.findParameter.
     */
    interface ScriptParameterCondition {
        boolean accept(DOMParameter parameter);
    }

    /**
     * Supplies baseline parameters by ID or by predicate, plus the handler used to resolve user
     * parameters into DOMParameters.
     */
    interface ScriptParameterHolder {
        @Nullable
        DOMParameter findParameter(@NotNull UUID variableID);

        @Nullable
        DOMParameter findParameter(@NotNull ScriptParameterCondition cond);

        ScriptVariableHandler getScriptVariableHandler();
    }

    private static class ScriptParameterListHolder implements ScriptParameterHolder {
        /**
         * Holds its own ArrayList filled from the given list, so later changes to the caller's
         * list do not affect lookups.
         */
        private final List<DOMParameter> parameters = new ArrayList<>();
        private final ScriptVariableHandler scriptVariableHandler;

        ScriptParameterListHolder(List<DOMParameter> parameters, long objectID, ModelFile modelFile, boolean createHandler) {
            this.parameters.addAll(parameters);
            // A fresh handler reads the model file through the current model root and uses
            // DashboardXMLStreamHandler as its stream handler factory; otherwise the handler
            // registered for objectID is reused.
            this.scriptVariableHandler = createHandler ?
                    ScriptVariableHandler.createScriptVariableHandler(objectID,
                            AbstractModelRoot.current().getModelFileHandler().readModelFile(modelFile), DashboardXMLStreamHandler::new) :
                    ScriptVariableHandler.getScriptVariableHandler(objectID, modelFile);
        }

        @Override
        public @Nullable DOMParameter findParameter(@NotNull UUID variableID) {
            return findParameterByVariableID(variableID, parameters);
        }

        @Override
        public @Nullable DOMParameter findParameter(@NotNull ScriptParameterCondition cond) {
            // Returns the first accepted parameter in list order, or null.
            for (DOMParameter parameter : parameters) {
                if (cond.accept(parameter)) {
                    return parameter;
                }
            }
            return null;
        }

        @Override
        public ScriptVariableHandler getScriptVariableHandler() {
            return scriptVariableHandler;
        }
    }

    private static class ScriptVariableHandlerHolder implements ScriptParameterHolder {
        private final ScriptVariableHandler scriptVariableHandler;

        @Override
        public DOMParameter findParameter(@NotNull UUID variableID) {
            // Builds a new DOMParameter from the variable element on every call; returns null when
            // the handler has no element for the ID.
            LNElement elementByID = scriptVariableHandler.getVariableElement(variableID);
            return elementByID != null ? createParameterFromElement(elementByID) : null;
        }

        @Override
        public @Nullable DOMParameter findParameter(@NotNull ScriptParameterCondition cond) {
            // Every cached variable element is turned into a parameter before the predicate is
            // tested, and the order follows the cache's value iteration.
            for (LNElement elementByID : scriptVariableHandler.getVariableCache().values()) {
                DOMParameter parameterCandidate = createParameterFromElement(elementByID);
                if (cond.accept(parameterCandidate)) {
                    return parameterCandidate;
                }
            }
            return null;
        }

        @Override
        public ScriptVariableHandler getScriptVariableHandler() {
            return scriptVariableHandler;
        }

        /**
         * Classnames that are input fields become typed value parameters; every other classname is
         * treated as a script table.
         */
        private DOMParameter createParameterFromElement(LNElement variableElement) {
            // The variable name is read from the element's attribute map under the key "de".
            String variableName = XMLTransformerUtil.getNameFromAttributeMap(variableElement, "de");
            String classname = XMLUtil.getString(variableElement, "classname");
            UUID elementID = XMLUtil.getUUIDOrNull(variableElement, "elementID");


            if (ScriptVariableHandler.isInputFieldElement(classname)) {
                Object scriptElement = scriptVariableHandler.getScript().findNode(elementID);
                InputFieldElement inputFieldElement = (InputFieldElement) scriptElement;
                // The parameter takes the base data type of the input field's type builder, and
                // its key is derived from that type.
                DataType dataType = inputFieldElement.getDataTypeBuilder().getDataType().getBaseDataType();
                LNElement valueElement = variableElement.getChild("Value");
                String xmlData = XMLUtil.getString(valueElement, "data");
                // The stored value is decoded from the "data" attribute of the "Value" child and
                // wrapped before it is stored in the parameter.
                Data data = Encodings.decodeFromXML(xmlData);

                return DOMParameter.createDOMParameter(variableName, elementID,
                        dataType,
                        ParameterDataType.getParameterDataTypeFor(dataType).createKey(variableName),
                        DOMParameter.wrapParameterValue(data));

            } else {

                LNElement tableElement = variableElement.getChild("Table");
                // The table is rebuilt from the "Table" child using the column metadata of the
                // matching TableValueElement in the script.
                TableValueElement scriptTableElement = (TableValueElement) scriptVariableHandler.getScript().getVariable(elementID);
                ScriptTable scriptTable = new ScriptTable(scriptTableElement.getColumnMetaData().createDataRowMetaData(), tableElement);
                // Table parameters get a null data type, which matchByDataTypeNameAndValue
                // compares by reference.
                return DOMParameter.createDOMParameter(variableName, elementID,
                        null,
                        ParameterDataType.SCRIPT_TABLE_PARAMETER_DATA_TYPE.createKey(variableName),
                        DOMParameter.wrapParameterValue(scriptTable));
            }
        }

        /**
         * The handler is both searched for baseline variables and returned to resolve user
         * parameters.
         */
        private ScriptVariableHandlerHolder(ScriptVariableHandler scriptVariableHandler) {
            this.scriptVariableHandler = scriptVariableHandler;
        }
    }
}
