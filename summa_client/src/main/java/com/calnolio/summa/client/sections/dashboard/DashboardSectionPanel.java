/*
 * Hosts a dashboard inside a detail-panel section. Loading shows a progress indicator, builds a
 * target panel and data provider for the current explorer node, and applies any values passed in a
 * navigation URL. Once any before-show task has run, the indicator is swapped for the rendered
 * dashboard. Unloading queues the after-hide task, a save of the current variable and table values
 * to the server's preferences store, and disposal of the panel. All background work goes to one
 * static single-thread executor, so it runs one task at a time in submission order, while widget
 * updates return to the Swing event thread. bindSection must run before loadDashboard, which reads
 * the context it stores.
 */
package com.calnolio.summa.client.sections.dashboard;

import com.calnolio.common.dom.base.DefaultDOMExecutionContext;
import com.calnolio.common.dom.base.data.ParameterDataType;
import com.calnolio.common.dom.dashboard.elements.AbstractUIRootNode;
import com.calnolio.common.dom.dashboard.elements.Dashboard;
import com.calnolio.common.dom.dashboard.elements.DashboardComponentElement;
import com.calnolio.common.dom.dashboard.elements.RootElementUI;
import com.calnolio.common.dom.dashboard.elements.ui.LNPanelElement;
import com.calnolio.common.dom.dashboard.widgets.DashboardUIContext;
import com.calnolio.common.dom.dashboard.widgets.DashboardUtil;
import com.calnolio.common.dom.dashboard.widgets.DefaultDOMDashboardTargetPanel;
import com.calnolio.common.dom.script.elements.ScriptElement;
import com.calnolio.common.dom.script.elements.ScriptEngine;
import com.calnolio.common.dom.script.elements.properties.TableValueElement;
import com.calnolio.common.dom.script.elements.properties.Variable;
import com.calnolio.common.dom.script.elements.tasks.TaskableElement;
import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.datawrapper.data.ScriptTable;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.lisa.widgets.processlogger.StringBufferProcessLogger;
import com.calnolio.lisa.widgets.processlogger.ui.ProcessLoggerViewDialogCreator;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.lisa.widgets.util.ProgressIndicator;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.etl.fsa.script.DPSectionModelDataProvider;
import com.calnolio.summa.client.sections.script.ScriptExecutionUtil;
import com.calnolio.summa.client.sections.script.dataproviders.SummaScriptDataProvider;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.etl.fsa.ScriptTableContainer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.DataUtils;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UUID;
import ln.base_encode.DecodingException;
import ln.base_encode.Encodings;
import ln.base_log.Logger;
import ln.source.api.ScriptExecutionException;
import ln.xml.LNElement;
import ln.xml.XMLReader;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The panel used in the section that displays a dashboard. This class is responsible for load/unloading the contained
 * dasboard (i.e. render the dashboard, save/load storeValues to preferences-store, ...)
 */
class DashboardSectionPanel extends InnerFormPanel {

    /**
     * Shared by all instances; with a single worker thread, an unload's after-hide task,
     * preference save and panel kill complete in submission order, so the panel is killed only
     * after the save task has read its values.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Each load places exactly one component at cell (0,0): first the progress indicator, later
     * the target panel.
     */
    private final FormLayout layout = FormLayout.createEmbeddedDefault(this);
    /**
     * Set by bindSection; supplies the current explorer node whose object ID and name the
     * dashboard is loaded for.
     */
    private DetailPanelContext detailPanelContext;
    /**
     * Panel of the latest load; background completions compare their captured panel against it to
     * notice that a newer dashboard has replaced theirs.
     */
    private DefaultDOMDashboardTargetPanel targetPanel;
    private Dashboard dashboard;
    /**
     * Object ID of the node at the last load; saveValuesToPreferences snapshots it before handing
     * work to the executor.
     */
    private long objectId;
    /**
     * First dashboard panel element found by the last load, or null when there is none; null
     * leaves the target panel unusable.
     */
    private DashboardComponentElement currentComponent;

    void bindSection(DPSection section) {
        this.detailPanelContext = section.getDetailPanelContext();

        // Letting column 0 and row 0 take spare space makes the single component at (0,0) fill the
        // whole panel.
        this.layout.addColumnToFillIfSpaceAvailable(0);
        this.layout.addRowToFillIfSpaceAvailable(0);
    }

    /**
     * Load's the specified dashboard into the section.
     * @param abstractRootNode The dashboard to be loaded.
     * @param model The section's model
     * @param callerURL The url that called this section
     */
    void loadDashboard(@Nullable AbstractUIRootNode abstractRootNode,
            DashboardNodeDPSectionModel model, @Nullable InternalURL callerURL) {
        // The cast accepts null, so a null root node leaves dashboard null and only the progress
        // indicator is shown after this call.
        dashboard = (Dashboard) abstractRootNode;

        // clear inner panel
        removeAll();

        // The indicator stays until updatePanelUsable replaces it, which for a dashboard with a
        // before-show task happens only after that task finishes on the executor.
        layout.add(0, 0, new ProgressIndicator(), FormAlignment.BOTH_FILL);

        if (abstractRootNode != null) {
            dashboard.invalidateStyleCache();

            // Its object ID keys the preference store entry later written by
            // saveValuesToPreferences, and its name and ID are handed to the script data provider.
            IdentifiableView node = (IdentifiableView) detailPanelContext.getCurrentExplorerNode();
            objectId = node.getObjectID();
            String nodeName = node.toString();
            String objectIDStr = node.getObjectID() + "";

            // copy the user defined parameters into the preference store values
            model.set("dashboardPreferencesStoreValues",
                    new ArrayList<>((List) model.get("userDefinedParameterList")));

            DOMVariableDataProvider dataProvider =
                    new DPSectionModelDataProvider(new SummaScriptDataProvider(abstractRootNode, nodeName,
                            node.getObjectID()), model, "dashboardPreferencesStoreValues");
            targetPanel = new DefaultDOMDashboardTargetPanel(detailPanelContext,
                    new DefaultDOMDashboardTargetPanel.DefaultPanelConfig(abstractRootNode, dataProvider, objectIDStr));

            // executeTask reads this map back through the dashboard context to build the script
            // execution context, so before-show and after-hide tasks depend on it being registered
            // here.
            targetPanel.addDashboardContextProperty(
                    "ExecutionPropertiesMap", ScriptExecutionUtil.getExecutionPropertiesMap());

            // initialize the view (load values from preferences-store (per default) or from url)
            dataProvider.disableValueChangeHandler(false); //will be enabled after applying the parameter values
            // Values from the caller URL are set while the handler is switched off, so the
            // individual setValue calls do not reach it.
            applyPreferenceValues(dataProvider, callerURL);
            dataProvider.enableValueChangeHandler();

            LNPanelElement firstPanelElement = DashboardUtil.getFirstDashboardPanel(abstractRootNode);
            currentComponent = firstPanelElement;
            // Without any panel element there is nothing to focus, so no before-show task runs and
            // the target panel is shown but marked unusable.
            if (firstPanelElement != null) {
                targetPanel.setCurrentNode(firstPanelElement, true,
                        DefaultDOMDashboardTargetPanel.ComponentFocus.STANDARD);
                runBeforeShowAction(dashboard);
            }
            else {
                updatePanelUsable(targetPanel, null);
            }
        }
        // Runs for both branches so the removed content and the newly added component are laid out
        // again.
        LNSwingUtilities.validateAndRepaint(this);
    }

    /**
     * Initialize the dataProvider with the values that can be passed via a InternalURL
     * @param dataProvider The dataProvider to which the data should be applied
     * @param callerURL The url that called this section
     */
    void applyPreferenceValues(DOMVariableDataProvider dataProvider, @Nullable InternalURL callerURL) {
        // A missing URL or one without a "valuesMap" entry leaves the data provider untouched,
        // which is what applyModelValues relies on when no navigation is pending.
        if (callerURL == null) return;

        String valuesMapStr = callerURL.getString("valuesMap");
        if (valuesMapStr == null) return;

        // prepare storeValues
        ByteArrayInputStream bis = new ByteArrayInputStream(valuesMapStr.getBytes());
        // The string is read as one XML element whose "valueToPass" children each carry a
        // "targetUUID", a "currentDataType" and a "currentValue".
        XMLReader xmlReader = new XMLReader(bis);
        LNElement xData = xmlReader.getCompleteNext();
        List<LNElement> targetList = (List<LNElement>) (List) xData.getChildren("valueToPass");

        for (LNElement target : targetList) {
            UUID targetID = XMLUtil.getUUIDOrNull(target, "targetUUID");
            // An ID that resolves to neither a Variable nor a TableValueElement in the loaded
            // dashboard is skipped without any message.
            ScriptElement targetElement = dashboard.getVariable(targetID);
            if (targetElement instanceof Variable) {
                Data data = dataProvider.getValue(targetElement.getElementID());

                try {
                    //check data type
                    DataType expectedDataType = DataUtils.tryDecodeDataType(
                            XMLUtil.getString(target.getChild("currentDataType"), "dataType"));
                    // The passed type must equal the type of the value the provider currently
                    // holds; on a mismatch an error dialog is queued on the event thread and the
                    // remaining targets are still applied.
                    if (!data.getDataType().equals(expectedDataType)) {
                        SwingUtilities.invokeLater(new MissingTargetNotifier(DashboardSectionPanel.this));
                        continue;
                    }

                    //save value
                    String value = XMLUtil.getString(target.getChild("currentValue"), "data");
                    Data objectData = Encodings.tryDecodeFromXML(value, Data.class);
                    dataProvider.setValue(targetID, objectData);
                } catch (DecodingException e) {
                    // A value that cannot be decoded aborts the whole application of URL values
                    // rather than skipping one target.
                    throw new IllegalStateException(e);
                }
            }
            else if (targetElement instanceof TableValueElement) {
                ScriptTable data = dataProvider.getScriptTable(targetElement.getElementID());
                LNElement value = target.getChild("currentValue");
                // The passed rows are built with the target element's own column metadata, and the
                // check below compares that against the table the provider currently holds.
                ScriptTable objectData = new ScriptTable(((TableValueElement) targetElement).getColumnMetaData()
                        .createDataRowMetaData(), value);

                //check if metadata is compatible
                if (!data.getMetaData().equals(objectData.getMetaData())) {
                    SwingUtilities.invokeLater(new MissingTargetNotifier(DashboardSectionPanel.this));
                    continue;
                }

                dataProvider.setScriptTable(targetID, objectData);
            }
        }
    }

    /**
     * Tries to apply parameters present in the given dashboard node section model.
     * @param model The model to apply the parameters from.
     */
    void applyModelValues(DashboardNodeDPSectionModel model) {
        // Before the first load there is no panel or context, and the pending URL is then left in
        // the model.
        if (targetPanel != null) {
            DashboardUIContext context = targetPanel.getDashboardContext();
            if (context != null) {
                // The URL may be null, in which case applyPreferenceValues returns without
                // changes.
                InternalURL url = model.takePendingNavigationURL();
                applyPreferenceValues(context.getDataProvider(), url);
            }
        }
    }

    /**
     * Unload's the currently loaded dashboard. This entails saving the parameters to the storeValues preferences (if there
     * are any) and then cleaning up the gui.
     */
    void unloadDashboard() {
        // With no target panel nothing was loaded, so there are no tasks to run and no values to
        // save.
        if (targetPanel != null) {
            runAfterHideAction(dashboard);
            saveValuesToPreferences();

            // Captured in a local so the kill targets this dashboard even if a following load
            // reassigns targetPanel before the executor reaches it.
            final DefaultDOMDashboardTargetPanel panel = targetPanel;
            executor.submit(panel::kill);
        }
    }

    /**
     * Swaps the progress indicator for the target panel, ignoring completions that belong to a
     * replaced panel. It touches Swing components, so the background path reaches it through
     * invokeLater.
     */
    private void updatePanelUsable(final DefaultDOMDashboardTargetPanel panel, final DashboardComponentElement nodeToFocus) {
        if (panel != targetPanel) return; // we got switched live, forget about this
        removeAll();
        layout.removeAllComponents();
        layout.add(0, 0, targetPanel, FormAlignment.BOTH_FILL);
        // The panel accepts input only when there is a component to focus.
        targetPanel.setUsable(nodeToFocus != null);
        LNSwingUtilities.validateAndRepaint(this);
    }

    private void runBeforeShowAction(final Dashboard dashboard) {
        if (dashboard != null) {
            RootElementUI uiRoot = (RootElementUI) dashboard.getRootElementUI();
            final TaskableElement taskable = uiRoot.getBeforeShowAction();
            if (taskable != null) {
                // Panel and focus component are captured now so the task and its completion refer
                // to this load even if another load starts meanwhile.
                final DefaultDOMDashboardTargetPanel panel = targetPanel;
                final DashboardComponentElement component = currentComponent;
                executor.submit(() -> {
                    try {
                        executeTask(dashboard, taskable, panel);
                        // Reached when executeTask returns, including after a
                        // ScriptExecutionException it handled itself; any other exception skips
                        // this and leaves the progress indicator in place.
                        SwingUtilities.invokeLater(() -> updatePanelUsable(panel, component));
                    } catch (Exception e) {
                        Logger.fatal(e);
                    }
                });
            }
            else {
                // Without a before-show task the panel becomes usable immediately on the calling
                // thread.
                updatePanelUsable(targetPanel, currentComponent);
            }
        }
        else {
            updatePanelUsable(targetPanel, currentComponent);
        }
    }

    private void runAfterHideAction(final Dashboard dashboard) {
        if (dashboard != null) {
            RootElementUI uiRoot = (RootElementUI) dashboard.getRootElementUI();
            final TaskableElement taskable = uiRoot.getAfterHideAction();
            if (taskable != null) {
                final DefaultDOMDashboardTargetPanel panel = targetPanel;
                // Nothing waits for this task; it is queued ahead of the save and kill that
                // unloadDashboard submits next.
                executor.submit(() -> executeTask(dashboard, taskable, panel));
            }
        }
    }

    private void saveValuesToPreferences() {
        // If the panel never built its GUI, nothing is queued.
        if (!targetPanel.hasGUI()) return;

        final DashboardUIContext dashboardContext = targetPanel.getDashboardContext();
        if (dashboardContext == null) throw new IllegalStateException("snh! dashboardContext is null!");
        final AbstractUIRootNode node = dashboardContext.getDataProvider().getUIRootNode();
        // The object ID and root node are snapshotted because a new load may overwrite the fields
        // before the executor runs this task.
        final long savedObjectId = objectId;
        executor.submit(() -> {
            Map<UUID, Object> variables =
                    dashboardContext.getDataProvider().getValues();
            List<DOMParameter> parameters = new ArrayList<>();
            for (Map.Entry<UUID, Object> entry : variables.entrySet()) {

                // Plain values are stored with the variable's static data type and a key built
                // from its name; values that are neither Data nor ScriptTable are not saved.
                if (entry.getValue() instanceof Data) {
                    Variable nodeVar = (Variable) node.getVariable(entry.getKey());
                    String name = nodeVar.toString();
                    DataType dataType = nodeVar.getStaticDataType();
                    DOMParameter parameter = DOMParameter.createDOMParameter(name, entry.getKey(),
                            dataType, ParameterDataType.getParameterDataTypeFor(dataType).createKey(name),
                            (Data) entry.getValue());
                    parameters.add(parameter);
                }
                else if (entry.getValue() instanceof ScriptTable) {
                    // Tables get no data type and are wrapped in a ScriptTableContainer under a
                    // script-table key built from the variable name.
                    String name = node.getVariable(entry.getKey()).toString();
                    DOMParameter parameter = DOMParameter.createDOMParameter(name, entry.getKey(), null,
                            ParameterDataType.SCRIPT_TABLE_PARAMETER_DATA_TYPE.createKey(name),
                            new ScriptTableContainer((ScriptTable) entry.getValue()));
                    parameters.add(parameter);
                }
            }
            try {
                ScriptNodeServlet scriptNodeServlet = ServletAccess.get(ScriptNodeServlet.class);
                scriptNodeServlet.updateValuesInPreferencesStore(savedObjectId, parameters);
            }
            catch (ServerAccessException e) {
                // A failed server call is reported through the dashboard's UI context instead of
                // being thrown.
                ServerAccessUIUtil.showErrorMessage(dashboardContext.getUIContext(), e);
            }
        });
    }

    /**
     * Runs a before-show or after-hide task with a script designer engine against the captured
     * panel's data provider, taking the panel's context rather than targetPanel. Output is
     * buffered and shown in a dialog only for a ScriptExecutionException; other exceptions
     * propagate to the submitting lambda.
     */
    private void executeTask(
            @NotNull Dashboard dashboard, @NotNull TaskableElement taskElement, DefaultDOMDashboardTargetPanel panel) {
        DashboardUIContext dashboardUIContext = panel.getDashboardContext();
        if (dashboardUIContext == null) throw new IllegalStateException("snh! dashboardUIContext is null");

        Map<String, Object> properties =
                (Map<String, Object>) dashboardUIContext.getProperty("ExecutionPropertiesMap");
        DefaultDOMExecutionContext executionContext = new DefaultDOMExecutionContext(properties);

        ProcessLogger processLogger = new StringBufferProcessLogger();
        try {
            ScriptEngine scriptEngine = ScriptEngine.createScriptDesignerEngine(executionContext);
            scriptEngine.executeScript(processLogger, dashboard, taskElement, dashboardUIContext.getDataProvider());
        }
        catch (ScriptExecutionException e) {
            UIContext uiContext = dashboardUIContext.getUIContext();
            ProcessLoggerViewDialogCreator.showDialog(uiContext.getXWindow(),
                    uiContext, UIText.DE("Aufgabe ausführen"), processLogger.getProcessLogElement(), true
            );
        }
    }

    /**
     * Queued once per rejected URL target, so each one shows its own error dialog over this panel
     * on the event thread.
     */
    private static class MissingTargetNotifier implements Runnable {

        private final LNPanel parent;

        private MissingTargetNotifier(LNPanel parent) {
            this.parent = parent;
        }

        @Override
        public void run() {
            LNOptionPane.showErrorMessage(parent, UIText.DE("Dashboard"), UIText.DE("Das Ziel konnte nicht gefunden werden!"));
        }
    }



}
