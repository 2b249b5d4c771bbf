/*
 * Holds the settings for running one ETL process node: its object ID, its name, and a map from
 * each script or program view to the data provider that supplies its parameters. A context is
 * built in one of three ways. It can ask the server for the node's scripts or programs, it can
 * take a ready map, or it can be rebuilt from an XML element written earlier by fillXMLElement. A
 * ContextKind, read from the server or from the XML "type" attribute, decides how providers are
 * built and saved, and which creator and task are produced. Equality and hashing use only the node
 * ID and the name.
 */
package com.calnolio.summa.client.etl.fsa;

import com.calnolio.common.dom.base.data.ParameterDataType;
import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.common.dom.script.elements.ScriptElement;
import com.calnolio.common.dom.script.elements.properties.CollectionElement;
import com.calnolio.common.dom.script.elements.properties.TableValueElement;
import com.calnolio.common.dom.script.elements.properties.ValueSourceCapable;
import com.calnolio.common.dom.script.elements.properties.Variable;
import com.calnolio.common.ide.dashboard.IDEDashboardDataProvider;
import com.calnolio.common.ide.execution.DefaultCachedNodeResolver;
import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.locale.legacy.GermanStringToDataLegacy;
import com.calnolio.lisa.util.ImportValidationException;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.client.sections.project.SummaClientSystemVariableInformation;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.summa.client.etl.fsa.script.ParameterListExecutionDataProvider;
import com.calnolio.summa.client.program.IDEProgramTask;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParserImportContext;
import com.calnolio.summa.client.sections.importwarehouse.executiontasks.IDEProgramExecutionTask;
import com.calnolio.summa.client.sections.script.dataproviders.SummaScriptDataProvider;
import com.calnolio.summa.client.sections.script.etlprocesses.AbstractScriptETLProcess;
import com.calnolio.summa.client.sections.script.etlprocesses.ETLProgramExecutionTask;
import com.calnolio.summa.client.sections.script.etlprocesses.ProgramETLProcessCreator;
import com.calnolio.summa.client.sections.script.etlprocesses.ScriptETLProcessCreator;
import com.calnolio.summa.shared.communication.servlet.imdb.ETLProcessPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FileBasedETLProcessServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.SuSaImportPanelServlet;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.etl.fsa.ScriptContainer;
import com.calnolio.summa.shared.etl.fsa.ScriptParameterContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.connection.ExcelConnectionConfig;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UUID;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.VarChar;
import ln.base_data.uri.FileURI;
import ln.base_encode.Encodings;
import ln.base_log.Logger;
import ln.base_util.Util;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.systemvariable.SystemVariableType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every kind-specific step (building providers, writing and reading XML, choosing the process
 * creator) is passed to the enum held in kind, so this class mostly routes calls and keeps the
 * shared provider map.
 */
public class LNFWHJDBCParserETLProcessContext implements ETLProcessProvider {

    /**
     * Node object ID used for every server lookup in this class and as the first part of equals
     * and hashCode.
     */
    private long nodeOID;

    /**
     * Holds Name.NIL until a constructor or loadFromXML sets the real name.
     */
    private NameData name = (NameData) Name.NIL;

    /**
     * Comes from readIsDOMProcess in the server-backed constructors, or from the XML "type"
     * attribute in loadFromXML.
     */
    private ContextKind kind;

    /**
     * A LinkedHashMap keeps insertion order, so Node elements are written and programs are added
     * to the task in the order the providers were registered.
     */
    private Map<IdentifiableView, DataProvider> dataProviders = new LinkedHashMap<>();

    /**
     * Create an ETLProcessContext without original parameters for the ETLProcessHolder (needs import context to create the parameters) 
     */
    public LNFWHJDBCParserETLProcessContext(long nodeOID, @NotNull NameData name, SystemVariableType systemVariableType,
            UUID executionInstanceUUID, @Nullable ETLProcessContextImportContext importContext)
            throws ImportValidationException {

        // Delegating with an empty map still runs the deletion check and the kind lookup, and
        // leaves the map empty for the kind to fill.
        this(nodeOID, name, Collections.<ScriptContainer, DataProvider> emptyMap());
        // A null import context passes an empty list, so a DOM context has no earlier context to
        // copy parameter values from.
        kind.initializeDataProviderList(this, systemVariableType, executionInstanceUUID,
                importContext == null ? Collections.<LNFWHJDBCParserETLProcessContext> emptyList()
                        : importContext.getEtlProcessContextList());
    }

    /**
     * Throws ImportValidationException when the server reports the node as deleted. If the server
     * cannot be reached for that check, an error is shown and construction goes on.
     */
    public LNFWHJDBCParserETLProcessContext(long nodeOID, @NotNull NameData name,
            @NotNull Map<ScriptContainer, ? extends DataProvider> paramsByScript) throws ImportValidationException {

        checkNotDeleted(nodeOID);

        this.nodeOID = nodeOID;
        this.name = name;
        this.kind = readContextKind(nodeOID);

        // Each ScriptContainer key is reduced to its IdentifiableView. Two containers with the
        // same view leave only the later provider.
        for (Map.Entry<ScriptContainer, ? extends DataProvider> entry : paramsByScript.entrySet()) {
            IdentifiableView script = entry.getKey().getIdentifiableView();
            DataProvider dataProvider = entry.getValue();
            dataProviders.put(script, dataProvider);
        }
    }

    /**
     * No deletion check and no server kind lookup are made here: the kind comes from the element
     * itself.
     */
    public LNFWHJDBCParserETLProcessContext(LNElement elem) {

        loadFromXML(elem);
    }

    @Override
    public long getEtlProcessNodeOID() {

        return nodeOID;
    }

    @Override
    public @NotNull NameData getName() {

        return name;
    }

    /**
     * The field itself is returned, not a copy. The DOM initialisation of another context reads
     * providers from it to copy parameter values.
     */
    public Map<IdentifiableView, DataProvider> getDataProviderMap() {

        return dataProviders;
    }

    /**
     * Writes the attributes that loadFromXML reads back. For the Program kind no child elements
     * are written, and configureContext reads none, so a Program context restored from XML starts
     * with an empty provider map.
     */
    public void fillXMLElement(LNElement elem) {

        elem.setAttribute("nodeOID", XMLUtil.toString(nodeOID));
        elem.setAttribute("nameData", Encodings.encodeToXML(name));
        elem.setAttribute("type", XMLUtil.toString(kind.name()));

        kind.fillXMLElement(elem, dataProviders);
    }

    /** Equality is limited to the identifying attributes (nodeOID and the ETL-Process name).
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LNFWHJDBCParserETLProcessContext)) {
            return false;
        }
        // The name comparison below allows null, even though the constructors always set a name.
        LNFWHJDBCParserETLProcessContext other = (LNFWHJDBCParserETLProcessContext) obj;
        if (nodeOID != other.nodeOID) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {

        final int prime = 31;
        // Folds the 64-bit ID into 32 bits by XOR of its halves. For example, nodeOID 0x100000002
        // gives 1 ^ 2 = 3, and the result is then 31 * 3 plus the name's hash, matching the fields
        // equals compares.
        int result = (int) (nodeOID ^ (nodeOID >>> 32));
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public ETLProcessCreator buildETLProcessCreator() {

        return kind.buildETLProcessCreator();
    }

    /**
     * Only a Program context can build a task; a DOM context gets IllegalStateException.
     */
    @Override
    public ETLProgramExecutionTask getTask() {

        if (kind == ContextKind.Program) {
            IDEProgramExecutionTask task = new IDEProgramExecutionTask(false,
                    IDEProgramTask.DEFAULT_RUNTIME_ENVIRONMENT_PROVIDER);
            for (Map.Entry<IdentifiableView, DataProvider> entry : dataProviders.entrySet()) {
                IdentifiableView script = entry.getKey();
                try {
                    // Each program is read again from the resource manager. A server or IO failure
                    // is logged and that program is left out, and a license failure leaves it out
                    // without logging.
                    IDEProgram program = (IDEProgram) ResourceManager.getInstance().readResource(null, script,
                            ResourceManager.IDE_PROGRAM_RESOURCE_CREATOR);
                    DataProvider dataProvider = entry.getValue();
                    task.addProgram(script, program, dataProvider);
                } catch (ServerAccessException | IOException e) {
                    Logger.fatal(e);
                } catch (LicenseException e) {
                }
            }
            return task;
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Reads stored parameters in either of two XML layouts and registers a provider per script
     * view in scriptDataProviderMap. Without Node children, the flat Parameter list is matched to
     * scripts by variable ID, then by DOM node name, key and type, and every view gets a provider
     * even if none of its parameters matched. With Node children, each Node's nodeID selects the
     * view and its parameters are bound to it as stored. Views that no Node names then get no
     * provider.
     */
    private static void buildDataProviders(LNElement elem, List<? extends IdentifiableView> scriptNodeList,
            Map<IdentifiableView, DataProvider> scriptDataProviderMap) {

        List<LNElement> scriptNodes = elem.getChildren("Node");
        if (scriptNodes.isEmpty()) {
            // Parameters stored without Node elements
            List<LNElement> parameterList = elem.getChildren("Parameter");
            Map<String, List<DOMParameter>> domParameter = new HashMap<>();
            for (LNElement parameter : parameterList) {
                UUID parameterVariableID = XMLUtil.getUUIDOrNull(parameter, "variableID");
                for (IdentifiableView scriptView : scriptNodeList) {
                    Script script;
                    try {
                        script = (Script) ResourceManager.getInstance().readResource(null, scriptView,
                                AbstractScriptETLProcess.SCRIPT_RESOURCE_CREATOR);
                        // Scripts that do not declare the parameter's variable are passed over.
                        // The break below means the first script that does declare it decides how
                        // the parameter is grouped.
                        if (script.getVariable(parameterVariableID) == null) {
                            continue;
                        }
                        DOMParameter domParam = new DOMParameter(script, parameter);
                        // Parameters are grouped by their DOM node name. A null group name later
                        // matches against all scripts in filterViewsByName.
                        domParameter.computeIfAbsent(domParam.getDomNode(), k -> new ArrayList<>()).add(domParam);
                        break;
                    } catch (ServerAccessException | IOException e) {
                        // Server or IO failures stop the whole load, while a license failure only
                        // moves on to the next script.
                        throw new IllegalStateException(e);
                    } catch (LicenseException e) {
                        continue;
                    }
                }
            }
            // Merges the matches of all groups per view, since several groups can resolve to the
            // same script.
            Map<IdentifiableView, List<DOMParameter>> parameterMap = new HashMap<>();
            for (Map.Entry<String, List<DOMParameter>> part : domParameter.entrySet()) {
                List<? extends IdentifiableView> filteredScriptNodeList = filterViewsByName(scriptNodeList,
                        part.getKey());
                Map<? extends IdentifiableView, List<DOMParameter>> filledParameterMap = matchParameters(
                        filteredScriptNodeList, part.getValue());
                for (Map.Entry<? extends IdentifiableView, List<DOMParameter>> filledParameters : filledParameterMap
                        .entrySet()) {
                    parameterMap
                            .computeIfAbsent(filledParameters.getKey(), k -> new ArrayList<DOMParameter>())
                            .addAll(filledParameters.getValue());
                }
            }
            // Any view with no match gets an empty parameter list. addDataProvider throws if the
            // list holds the same view twice.
            for (IdentifiableView scriptNode : scriptNodeList) {
                List<DOMParameter> domParameters = parameterMap.get(scriptNode);
                if (domParameters == null) {
                    domParameters = Collections.emptyList();
                }
                addDataProvider(scriptNode, domParameters, scriptDataProviderMap);
            }
        } else {
            for (LNElement scriptNodeElem : scriptNodes) {
                // Read element children, get list of Parameters
                long nodeID = XMLUtil.getLong(scriptNodeElem, "nodeID");
                IdentifiableView scriptNode = null;
                // The loop does not stop at the first hit, so if several views share the object ID
                // the last one is used. A nodeID matching no view leaves scriptNode null and the
                // Node is skipped.
                for (IdentifiableView view : scriptNodeList) {
                    if (Util.equals(Long.valueOf(view.getObjectID()), Long.valueOf(nodeID))) {
                        scriptNode = view;
                    }
                }
                Script script;
                try {
                    if (scriptNode == null) {
                        continue;
                    }
                    script = (Script) ResourceManager.getInstance().readResource(null, scriptNode,
                            AbstractScriptETLProcess.SCRIPT_RESOURCE_CREATOR);
                    List<LNElement> parameterList = scriptNodeElem.getChildren("Parameter");
                    List<DOMParameter> parameters = new ArrayList<>();
                    for (LNElement paramElem : parameterList) {
                        // Parameters in the Node layout are not matched again, unlike the flat
                        // layout; they are attached to the script found for that Node.
                        DOMParameter param = new DOMParameter(script, paramElem);
                        parameters.add(param);
                    }
                    addDataProvider(scriptNode, parameters, scriptDataProviderMap);
                } catch (ServerAccessException | IOException e) {
                    throw new IllegalStateException(e);
                } catch (LicenseException e) {
                    continue;
                }
            }
        }
    }

    /**
     * Any server failure counts as "not a holder", so loadFromXML then leaves the provider map
     * empty.
     */
    private boolean isETLProcessHolder(long nodeOID) {

        try {
            return ((FileBasedETLProcessServlet) ServletAccess.get(FileBasedETLProcessServlet.class))
                    .readIsETLProcessHolder(nodeOID);
        } catch (ServerAccessException e) {
            return false;
        }
    }

    /**
     * Returns the whole list for a null name, a one-element list holding the first view with that
     * exact name, or an empty list. In the empty case, that group's parameters are dropped.
     */
    private static List<? extends IdentifiableView> filterViewsByName(List<? extends IdentifiableView> scriptNodeList,
            String name) {

        if (name == null) {
            return scriptNodeList;
        }
        for (IdentifiableView view : scriptNodeList) {
            if (view.getName().equals(name)) {
                return Collections.singletonList(view);
            }
        }
        return Collections.emptyList();
    }

    /**
     * For each script view (a license failure skips the view), each variable is tested against
     * every parameter. Every match adds a new DOMParameter that keeps the stored name and value
     * but takes the matched variable's element ID and static type, with its key rebuilt from the
     * name. A parameter that matches variables in several scripts is added to each of them.
     */
    private static Map<? extends IdentifiableView, List<DOMParameter>> matchParameters(
            List<? extends IdentifiableView> scriptNodeList, List<DOMParameter> parameters) {

        Map<IdentifiableView, List<DOMParameter>> parameterMap = new HashMap<>();
        for (IdentifiableView scriptNode : scriptNodeList) {
            Script script;
            try {
                script = readScript(scriptNode);
            } catch (LicenseException e) {
                continue;
            }
            Iterator<ScriptElement> it = script.getVariableIterator();
            while (it.hasNext()) {
                ScriptElement variable = it.next();
                for (DOMParameter parameter : parameters) {
                    if (!matchesParameter(variable, parameter)) {
                        continue;
                    }
                    List<DOMParameter> paramList = parameterMap.computeIfAbsent(scriptNode, (k) -> new ArrayList<>());
                    String name = parameter.getName();
                    // Elements that are not Variables are treated as table parameters, both for
                    // the key and with a null static type.
                    ParameterDataType parameterDataType = variable instanceof Variable
                            ? ParameterDataType.getParameterDataTypeFor(((Variable) variable).getStaticDataType())
                            : ParameterDataType.SCRIPT_TABLE_PARAMETER_DATA_TYPE;
                    String key = parameterDataType.createKey(name);
                    paramList.add(DOMParameter.createDOMParameter(name, variable.getElementID(), (variable instanceof Variable?((Variable)variable).getStaticDataType():null), key,
                            parameter.getValue()));
                }
            }
        }
        return parameterMap;
    }

    /**
     * Collections never match. Otherwise a key built from the variable's string form and data type
     * is compared with the parameter's key. If the keys differ, the names must be equal and one of
     * three type rules must hold: the parameter has no type and the element is a table value; the
     * static types are the same object; or the variable holds an Excel connection config and the
     * parameter is a FileURI. Any element that is neither a collection nor a table value is cast
     * to Variable, so it must be one.
     */
    private static boolean matchesParameter(ScriptElement variable, DOMParameter parameter) {

        if (variable instanceof CollectionElement) {
            return false;
        }
        ParameterDataType parameterDataType = variable instanceof TableValueElement
                ? ParameterDataType.SCRIPT_TABLE_PARAMETER_DATA_TYPE
                : ParameterDataType.getParameterDataTypeFor(((Variable) variable).getStaticDataType());
        String key = parameterDataType.createKey(variable.toString());
        if (Util.equals(key, parameter.getKey())) {
            return true;
        }

        if (variable.toString().equals(parameter.getName())) {
            if (parameter.getDataType() == null && variable instanceof TableValueElement) {
                return true;
            }
            if (variable instanceof Variable) {
                if (((Variable) variable).getStaticDataType() == parameter.getDataType()) {
                    return true;
                }
                if (Util.equals(((Variable) variable).getStaticDataType(), ExcelConnectionConfig.TYPE)
                        && Util.equals(parameter.getDataType(), FileURI.TYPE)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Server and IO failures become IllegalStateException, while LicenseException is left for the
     * caller to decide whether to skip the script.
     */
    private static Script readScript(IdentifiableView script) throws LicenseException {

        Script scriptObject;
        try {
            scriptObject = (Script) ResourceManager.getInstance().readResource(null, script,
                    AbstractScriptETLProcess.SCRIPT_RESOURCE_CREATOR);
        } catch (ServerAccessException | IOException e) {
            throw new IllegalStateException(e);
        }
        return scriptObject;
    }

    /**
     * The script's own data provider is wrapped in a parameter-list provider that holds only the
     * parameters left by filterNonSystemParameters. Adding a second provider for the same view
     * throws, but only after put has already replaced the first. A license failure registers
     * nothing for the script.
     */
    private static void addDataProvider(IdentifiableView script, List<DOMParameter> parameters,
            Map<IdentifiableView, DataProvider> scriptParameterMap) {

        try {
            Script scriptObject = readScript(script);
            List<DOMParameter> parameterList = filterNonSystemParameters(scriptObject, parameters);
            SummaScriptDataProvider scriptDP = new SummaScriptDataProvider(scriptObject, script.getName(),
                    script.getObjectID());
            ParameterListExecutionDataProvider provider = new ParameterListExecutionDataProvider(scriptDP,
                    parameterList);
            DataProvider old = scriptParameterMap.put(script, provider);
            if (old != null) {
                throw new IllegalStateException(
                        String.format("DataProvider for Script '%s' added twice!", script.toString()));
            }
        } catch (LicenseException e) {
        }
    }

    /**
     * A parameter is kept only if its variable exists in the script, supports value sources, and
     * is not fed from a system variable. A missing variable is null, fails the instanceof test and
     * is dropped.
     */
    private static List<DOMParameter> filterNonSystemParameters(Script scriptObject, List<DOMParameter> parameters) {

        List<DOMParameter> parameterList = new ArrayList<>();
        for (DOMParameter param : parameters) {
            ScriptElement variable = scriptObject.getVariable(param.getVariableID());
            if (!(variable instanceof ValueSourceCapable)) {
                continue;
            }
            if (((ValueSourceCapable) variable).getValueSourceConfiguration().getValueSource() == ValueSourceCapable.ValueSource.Systemvariable) {
                // Variable uses System-variables, exclude it
                continue;
            }
            parameterList.add(param);
        }
        return parameterList;
    }

    /**
     * The constant names are written as the XML "type" attribute and read back with valueOf, so
     * renaming a constant breaks loading of saved contexts.
     */
    private enum ContextKind {
        DOM {
            @Override
            protected void fillXMLElement(LNElement elem, Map<IdentifiableView, DataProvider> dataProviders) {

                for (Map.Entry<IdentifiableView, DataProvider> entry : dataProviders.entrySet()) {
                    // Assumes every provider in a DOM context is a
                    // ParameterListExecutionDataProvider, as the DOM paths of this class build
                    // them. A map passed to the map constructor must meet this too.
                    ParameterListExecutionDataProvider provider = (ParameterListExecutionDataProvider) entry.getValue();
                    // Writes the Node layout that buildDataProviders reads in its Node branch: one
                    // Node per view, holding its nodeID and its Parameter children.
                    LNElement nodeElem = new LNElement("Node");
                    nodeElem.setAttribute("nodeID", XMLUtil.toString(entry.getKey().getObjectID()));
                    List<DOMParameter> parameters = provider.getParameterList();
                    for (DOMParameter param : parameters) {
                        nodeElem.addChild(param.getXMLElement("Parameter"));
                    }
                    elem.addChild(nodeElem);
                }
            }

            @Override
            protected void configureContext(LNFWHJDBCParserETLProcessContext context, LNElement elem) {

                try {
                    // If the server cannot be reached, an error is shown and the provider map
                    // stays empty.
                    List<? extends IdentifiableView> scriptNodeList = ((FileBasedETLProcessServlet) ServletAccess
                            .get(FileBasedETLProcessServlet.class)).readScriptNodeList(context.getEtlProcessNodeOID());
                    buildDataProviders(elem, scriptNodeList, context.dataProviders);
                } catch (ServerAccessException e) {
                    ServerAccessUIUtil.showErrorMessage(null, e);
                }
            }

            @Override
            protected void initializeDataProviderList(LNFWHJDBCParserETLProcessContext context,
                    SystemVariableType systemVariableType, UUID executionInstanceUUID,
                    List<LNFWHJDBCParserETLProcessContext> context2List) {

                try {
                    List<ScriptParameterContainer> list = ((ETLProcessPanelServlet) ServletAccess
                            .get(ETLProcessPanelServlet.class)).readScriptParameterList(context.nodeOID);
                    Map<IdentifiableView, DataProvider> providerMap = null;
                    // The first earlier context with the same node ID supplies the providers whose
                    // values are carried over.
                    for (LNFWHJDBCParserETLProcessContext context2 : context2List) {
                        if (context2.getEtlProcessNodeOID() == context.nodeOID) {
                            providerMap = context2.getDataProviderMap();
                            break;
                        }
                    }
                    for (ScriptParameterContainer scriptContainer : list) {
                        IdentifiableView scriptView = scriptContainer.getScriptNode();
                        Script script;
                        try {
                            script = (Script) ResourceManager.getInstance().readResource(null, scriptView,
                                    AbstractScriptETLProcess.SCRIPT_RESOURCE_CREATOR);
                        } catch (LicenseException e) {
                            continue;
                        }
                        script = AbstractScriptETLProcess.loadScriptAttributeMap(script, scriptView.getName());
                        List<DOMParameter> scriptParameterList = ((ScriptNodeServlet) ServletAccess
                                .get(ScriptNodeServlet.class)).readParameterList(scriptView.getObjectID());
                        // A view already in the map is not rebuilt, so a repeated script container
                        // keeps its first provider.
                        if (!context.dataProviders.containsKey(scriptView)) {
                            SummaScriptDataProvider scriptDataProvider = new SummaScriptDataProvider(script,
                                    scriptView.getName(), scriptView.getObjectID());
                            ParameterListExecutionDataProvider providerWithScriptParam = new ParameterListExecutionDataProvider(
                                    scriptDataProvider, scriptParameterList);
                            ParameterListExecutionDataProvider providerWithDashboardParam = new ParameterListExecutionDataProvider(
                                    providerWithScriptParam, scriptContainer.getScriptParameterList());

                            // Both system-variable values are set on this layer before any values
                            // are copied from the earlier provider.
                            providerWithDashboardParam.initSystemVariableValue(SystemVariableType.EXECUTED_BY_DESIGNER,
                                    false);
                            providerWithDashboardParam.initSystemVariableValue(systemVariableType, true);
                            List<DOMParameter> finalList = new ArrayList<>();
                            if (providerMap != null && providerMap.get(scriptView) != null) {
                                ParameterListExecutionDataProvider providerToCopy = (ParameterListExecutionDataProvider) providerMap
                                        .get(scriptView);
                                // The earlier provider is read while simulating against the new
                                // layers. The finally block ends the simulation even if
                                // getParameterList throws, so the earlier provider is not left in
                                // simulation mode.
                                providerToCopy.simulate(providerWithDashboardParam);
                                try {
                                    finalList.addAll(providerToCopy.getParameterList());
                                } finally {
                                    providerToCopy.endSimulation();
                                }
                            }
                            // With no earlier context the final list is empty, and the outer layer
                            // adds no parameters.
                            ParameterListExecutionDataProvider finalProvider = new ParameterListExecutionDataProvider(
                                    providerWithDashboardParam, finalList);
                            context.dataProviders.put(scriptView, finalProvider);
                        }
                    }
                } catch (ServerAccessException e) {
                    ServerAccessUIUtil.showErrorMessage(null, e);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            protected ETLProcessCreator buildETLProcessCreator() {

                return new ScriptETLProcessCreator();
            }
        },

        /**
         * For each app container, the blueprint program is read and a dashboard provider is built
         * over its project node. The provider gets system-variable information made of the view
         * name, the execution UUID and the container's module map. Unlike the DOM kind, an
         * existing entry for the same view is replaced.
         */
        Program {
            @Override
            protected void initializeDataProviderList(LNFWHJDBCParserETLProcessContext context,
                    SystemVariableType systemVariableType, UUID executionInstanceUUID,
                    List<LNFWHJDBCParserETLProcessContext> context2List) {

                try {
                    // The servlet's list is cast to AppContainer elements through a raw List.
                    List<AppContainer> list = (List<AppContainer>) (List) ((ETLProcessPanelServlet) ServletAccess
                            .get(ETLProcessPanelServlet.class)).readProgramContainerList(context.nodeOID);
                    for (AppContainer appContainer : list) {
                        IdentifiableView view = appContainer.getBlueprint();
                        IDEProgram program = (IDEProgram) ResourceManager.getInstance().readResource(null, view,
                                ResourceManager.IDE_PROGRAM_RESOURCE_CREATOR);
                        SummaClientSystemVariableInformation summaClientSystemVariableInformation = new SummaClientSystemVariableInformation.SummaClientSystemVariableInformationBuilder()
                                .setScriptName(VarChar.valueOf(view.getName()))
                                .setExecutionInstanceUUID(executionInstanceUUID)
                                .setModuleMap(appContainer.getModuleMap()).build();
                        IDEDashboardDataProvider provider = new IDEDashboardDataProvider(program.getProjectNode(),
                                new DefaultCachedNodeResolver(), summaClientSystemVariableInformation);
                        context.dataProviders.put(view, provider);
                    }
                } catch (ServerAccessException | IOException e) {
                    Logger.fatal(e);
                } catch (LicenseException e) {

                }
            }

            @Override
            protected ETLProcessCreator buildETLProcessCreator() {

                return new ProgramETLProcessCreator();
            }

        };

        /**
         * Default no-op used by Program, so only DOM contexts rebuild providers from XML.
         */
        protected void configureContext(LNFWHJDBCParserETLProcessContext context, LNElement elem) {

        }

        protected abstract void initializeDataProviderList(LNFWHJDBCParserETLProcessContext context,
                SystemVariableType systemVariableType, UUID executionInstanceUUID,
                List<LNFWHJDBCParserETLProcessContext> contextList);

        /**
         * Default no-op used by Program, so only DOM writes per-script child elements.
         */
        protected void fillXMLElement(LNElement elem, Map<IdentifiableView, DataProvider> dataProviders) {

        }

        protected abstract ETLProcessCreator buildETLProcessCreator();
    }

    /**
     * Called only by the XML constructor, so nodeOID must be set before the holder check and
     * configureContext, which both use it.
     */
    private void loadFromXML(LNElement elem) {

        nodeOID = XMLUtil.getLong(elem, "nodeOID");
        // A "name" attribute, when present, is read with the legacy import conversion and takes
        // priority over the encoded "nameData".
        if (XMLUtil.containsAttribute(elem, "name")) {
            name = (NameData) GermanStringToDataLegacy.getNameByImport(elem, "name");
        } else {
            name = (NameData) Encodings.decodeFromXML(XMLUtil.getString(elem, "nameData"));
        }
        // A missing type attribute means DOM. An unknown value makes valueOf throw
        // IllegalArgumentException.
        kind = ContextKind.valueOf(XMLUtil.getString(elem, "type", ContextKind.DOM.name()));
        if (isETLProcessHolder(nodeOID)) {
            kind.configureContext(this, elem);
        }
    }

    /**
     * If the server says the node was deleted, throws ImportValidationException with a user-facing
     * message asking to create the import again. If the server cannot be reached, an error is
     * shown but nothing is thrown.
     */
    private void checkNotDeleted(long etlProcessNodeOID) throws ImportValidationException {

        try {
            SuSaImportPanelServlet etlProcessImportPanelServlet = (SuSaImportPanelServlet) ServletAccess
                    .get(SuSaImportPanelServlet.class);
            Boolean isDeleted = etlProcessImportPanelServlet.readIsETLProcessNodeDeleted(etlProcessNodeOID);
            if (isDeleted) {
                throw new ImportValidationException(
                        UIText.DE("Die ursprüngliche Datenquelle wurde gelöscht! Bitte legen Sie den Import neu an!"));
            }
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(null, e);
        }
    }

    /**
     * Unlike the deletion check, a server failure here shows an error and then throws, because no
     * kind could be chosen and construction cannot go on.
     */
    private ContextKind readContextKind(long etlProcessNodeOID) {

        try {
            ETLProcessPanelServlet etlProcessPanelServlet = (ETLProcessPanelServlet) ServletAccess
                    .get(ETLProcessPanelServlet.class);
            Boolean isDOM = etlProcessPanelServlet.readIsDOMProcess(etlProcessNodeOID);
            if (isDOM) {
                return ContextKind.DOM;
            } else {
                return ContextKind.Program;
            }
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(null, e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Of these members, this class reads only getEtlProcessContextList, whose entries serve as
     * earlier contexts for copying parameter values in the DOM kind.
     */
    public interface ETLProcessContextImportContext extends SuSaParserImportContext {

        public List<LNFWHJDBCParserETLProcessContext> getEtlProcessContextList();

        public UUID getExecutionInstanceUUID();

        public void reInitETLProcessContextList(List<LNFWHJDBCParserETLProcessContext> backup);

        public void clearETLProcessContextList();
    }

}
