package com.calnolio.summa.client.sections.script;

import com.calnolio.common.dom.dashboard.elements.AbstractUIRootNode;
import com.calnolio.common.dom.dashboard.elements.DashboardComponentElement;
import com.calnolio.common.dom.dashboard.widgets.DefaultDOMDashboardTargetPanel;
import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;

/**
 * Component for executing and displaying a Dashboard from within a script editor.
 * Handles the creation of and access to the Dashboard UI.
 */
public class ScriptDashboard extends InnerFormPanel
{
    private final DefaultDOMDashboardTargetPanel targetPanel;

    /**
     * The dashboard component element (may be null) in this instance of a Dashboard.
     */
    private final DashboardComponentElement componentElement;

    /**
     * Constructor.
     *
     * @param scriptView script view
     * @param uiContext uI context
     * @param rootElement root element
     * @param componentElement dashboard component element
     * @param variableDataProvider variable data provider
     */
    public ScriptDashboard(IdentifiableView scriptView,
                           UIContext uiContext,
                           AbstractUIRootNode rootElement,
                           DashboardComponentElement componentElement,
                           DOMVariableDataProvider variableDataProvider)
    {
        targetPanel = new DefaultDOMDashboardTargetPanel(uiContext,
                new DefaultDOMDashboardTargetPanel.DefaultPanelConfig(rootElement,
                    variableDataProvider, viewIdString(scriptView)));
        // The execution properties are collected once, here. The dashboard sees session, user and
        // host values as they were when it was constructed.
        targetPanel.addDashboardContextProperty("ExecutionPropertiesMap",
            ScriptExecutionUtil.getExecutionPropertiesMap());
        this.componentElement = componentElement;
        layoutTargetPanel();
        // componentElement may be null and is still passed on. hasGUI() reports that case to
        // callers.
        targetPanel.setCurrentNode(componentElement, false, DefaultDOMDashboardTargetPanel.ComponentFocus.STANDARD);
    }

    /**
     * Whether this Dashboard has a component element to display.
     *
     * @return true iff a component element is set
     */
    public boolean hasGUI()
    {
        // Fixed for the instance's lifetime because the field is final.
        return componentElement != null;
    }

    /**
     * Kills the dashboard.
     */
    public void kill()
    {
        targetPanel.kill();
    }

    private void layoutTargetPanel()
    {
        FormLayout layout = FormLayout.createEmbeddedDefault(this);
        layout.add(0, 0, targetPanel, FormAlignment.BOTH_FILL);
        // Row 0 and column 0 absorb all spare space, so the target panel fills this component in
        // both directions.
        layout.addColumnToFillIfSpaceAvailable(0);
        layout.addRowToFillIfSpaceAvailable(0);
    }

    /**
     * Converts an identifiable view's id to a string.
     *
     * @param view identifiable view
     *
     * @return string representation of the view id
     */
    private String viewIdString(IdentifiableView view)
    {
        // The object ID becomes its decimal text, for example 42 becomes "42".
        return String.valueOf(view.getObjectID());
    }
}
