/*
 * Builds the common detail panel for taskable nodes: a collapsible general form panel whose label
 * and component rows subclasses add through the addComponents family, plus an optional tab area
 * underneath. initDPSection binds the type label, name field and state label to the model, then
 * lets the subclass add its rows through completeInitDPSection before laying out the form and
 * tabs. activate and deactivate attach and detach the same listener instances, so model changes to
 * "executionState" restyle the status label and changes to "configurationState" recompute
 * usability. The execute hyperlink runs executeAction, and it is usable only for tree nodes with
 * children, write access and a valid state.
 */
package com.calnolio.summa.client.program;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.processlogger.ui.StateCommunicator;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.summa.shared.fi.StateOwner.ConfigurationState;
import com.calnolio.summa.shared.fi.StateOwner.ExecutionState;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Detail panel abstract that adds a generic 'execute' hyperlink and an 'execution state' label to a detail panel.
 */
public abstract class AbstractTaskableNodeDPSection extends NonScrollingDPSection implements Usable.Callback {
    /**
     * The main panel of this detail panel.
     */
    private final FormPanel formPanel = new FormPanel((Data) UIText.DE("Allgemein"), true, this);
    /**
     * Shows the model's "executionState"; updateStatusStyle colours it by state.
     */
    private final PanelLabel executionStateLabel = new PanelLabel();
    /**
     * Bound to the model's "name" key once in initDPSection and again on every activate.
     */
    private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);
    
    /**
     * Kept in a field so deactivate can remove the exact instance that activate added.
     */
    private final ActionListener actionListener = event -> executeAction();
    private final LNHyperlink executeHyperlink;
    /**
     * The tab manager for this instance. May be null.
     */
    private DPSectionTabManager tabManager;
    /**
     * A label that shows a user-readable type identifier for this instance.
     */
    private PanelTypeLabel typeLabel;
    
    /**
     * Reads the new state from the event rather than the model, so the style follows each
     * "executionState" change while the section is active.
     */
    private final PropertyChangeListener executionStateListener = event -> updateStatusStyle((ExecutionState) event.getNewValue());
    /**
     * Any change of "configurationState" can change whether the configuration counts as valid, so
     * usability is recomputed in full.
     */
    private final PropertyChangeListener configurationStateListener = event -> updateUsability();

    /**
     * Index of the next free form row; each addComponents call uses it and then increments it.
     */
    private int rowCount = 0;

    /**
     * Lets process code report progress, with each callback writing one ExecutionState into the
     * model; while the section is active, that write reaches executionStateListener and restyles
     * the label.
     */
    private final StateCommunicator stateCommunicator = new StateCommunicator() {
        public void stateIsOK() {
            setCurrentState(ExecutionState.OK);
        }

        public void stateIsError() {
            setCurrentState(ExecutionState.ERROR);
        }

        public void stateIsRunning() {
            setCurrentState(ExecutionState.RUNNING);
        }

        public void stateIsAborted() {
            setCurrentState(ExecutionState.ABORTED);
        }

        // Reads the model, so it reflects any state set through setCurrentState, not only through
        // this communicator.
        public boolean hasRunningState() {
            return getExecutionState() == ExecutionState.RUNNING;
        }
    };

    /**
     * The given text becomes the label of the execute hyperlink.
     */
    protected AbstractTaskableNodeDPSection(@NotNull Data executeActionName) {
        executeHyperlink = new LNHyperlink(executeActionName);
    }
    
    @Override
    public final void initDPSection() {
        // create child components
        typeLabel = PanelTypeLabel.createForElementConfigurationWithURIPath(getDetailPanelContext());
        // typeLabel exists only from here on, so addTypComponent must be called from
        // completeInitDPSection or later.
        typeLabel.setModelAndKey(model, "key_type", "oid");
        nameField.setModelAndKey(model, "name");

        executionStateLabel.setModelAndKey(model, "executionState");
        // Runs after the bindings above and before the layout is built, so subclass rows end up in
        // formPanel before it is added as a row.
        completeInitDPSection();
        
        // Column 1 holds the components (column 0 holds the labels), so the components take any
        // spare width.
        formPanel.addColToFillIfSpaceAvailable(1);
        formPanel.enableToggling("TaskableNodeGeneralPanel");
        formPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);

        // add components to layout
        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedDefault(this);
        layout.addRow(formPanel);

        // With the default null manager, the layout contains only the form panel.
        tabManager = createDPSectionTabManager();
        if (tabManager != null) {
            tabManager.initUI();
            tabManager.initDPSection(this);
            layout.addFillableRow(tabManager.getUIComponent());
        }
    }
    
    @Override
    public final void activate() {
        model.getPropertyChangeFacade().addPropertyChangeListener("executionState", executionStateListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("configurationState", configurationStateListener);

        // Applies the style for the current state at once, since the listener only reacts to later
        // changes.
        updateStatusStyle(getExecutionState());

        updateUsability();
        if (tabManager != null) {
            tabManager.activate();
        }
        executeHyperlink.addActionListener(actionListener);

        typeLabel.activate();

        // Binds again with the model as it is at activation; together with the executionStateLabel
        // line below this repeats the binding from initDPSection.
        nameField.setModelAndKey(model, "name");

        executionStateLabel.setModelAndKey(model, "executionState");

        completeActivate();
    }
    
    @Override
    public final void deactivate() {
        // Removes the same listener instances that activate added, so repeated activate/deactivate
        // cycles do not stack listeners.
        model.getPropertyChangeFacade().removePropertyChangeListener("executionState", executionStateListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("configurationState", configurationStateListener);

        if (tabManager != null) {
            tabManager.deactivate();
        }
        executeHyperlink.removeActionListener(actionListener);

        typeLabel.deactivate();

        completeDeactivate();
    }
    
    @Override
    public final void setUsableComponents(boolean usable) {
        formPanel.setUsable(usable);
        if (tabManager != null) {
            tabManager.setUsable(usable);
        }
    }
    
    /**
     * Creates fresh title components on every call; the supplier reads model lazily, so it sees
     * the model current when it is called.
     */
    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[] {
            new TaskableDetailPanelTitleComponent(context, () -> model),
            new ChangeEventDetailPanelTitleComponent(context)
        };
    }
    
    @Override
    public boolean shouldSetUsable(Usable usable, boolean baseResult) {
        // The type label receives the opposite of the base decision; the execute hyperlink gets
        // the stricter execution check; every other component keeps the base result.
        if (usable == typeLabel) {
            return !baseResult;
        } else if (usable.equals(executeHyperlink)) {
            return shouldSetExecutionHyperlinkUsable(baseResult);
        }

        return baseResult;
    }
    
    @NotNull
    public Data getTooltip() {
        return getTitle();
    }

    /**
     * Executes the instance action.
     */
    protected abstract void executeAction();

    /**
     * Complete creation of implementing detail panels.
     */
    protected abstract void completeInitDPSection();

    /**
     * Complete activation of implementing detail panels.
     */
    protected abstract void completeActivate();

    /**
     * Complete deactivation of implementing detail panels.
     */
    protected abstract void completeDeactivate();

    protected final boolean shouldSetExecutionHyperlinkUsable(boolean baseResult) {
        // The conditions short-circuit left to right, so hasChildren's cast to TreeDataNode only
        // runs once the instanceof check has passed.
        return context.getCurrentExplorerNode() instanceof TreeDataNode
                && model.getDPSectionMode() == DPSectionModel.DPSectionMode.WRITE_ACCESS
                && doShouldSetExecutionHyperlinkUsable(baseResult);
    }
    
    /**
     * The default ignores the base result; subclasses may override it to add or drop conditions,
     * while the tree node and write access checks stay fixed.
     */
    protected boolean doShouldSetExecutionHyperlinkUsable(boolean ignored) {
        return isValidConfiguration() && hasChildren();
    }
    
    protected boolean isValidConfiguration() {
        // A null state passes both tests; for example, configuration OK but execution EMPTY gives
        // false, and so does WARNING with any execution state.
        return getConfigurationState() != ConfigurationState.WARNING
                && getExecutionState() != ExecutionState.EMPTY;
    }

    /**
     * Returns a TabManager instance for this detail panel instance.
     * 
     * @return a DPSectionTabManager instance, or null if no tabs are to be added
     */
    @Nullable
    protected DPSectionTabManager createDPSectionTabManager() {
        // Subclasses override this to add a tab area; initDPSection then initialises it and adds
        // it as a fillable row.
        return null;
    }

    @Nullable
    protected final DPSectionTabManager getDpSectionTabManager() {
        return tabManager;
    }

    protected final StateCommunicator getStateCommunicator() {
        return stateCommunicator;
    }
    
    protected final long getObjectID() {
        // Requires a Long under "oid"; a null value would make the unboxing throw
        // NullPointerException.
        return (Long) model.get("oid");
    }
    
    protected void setCurrentState(ExecutionState state) {
        // Goes through the model, so registered "executionState" listeners are notified.
        model.set("executionState", state);
    }

    /**
     * Adds a component to the main detail panel in a new line including the specified cell constraints.
     *
     * @param label      label to show for this component.
     * @param component  component to add.
     * @param constraint cell constraints to pass for adding this component.
     */
    protected final void addLabelWithComponentRow(@NotNull Data label, Component component, FormAlignment constraint) {
        addComponents(label, component, constraint);
    }

    /**
     * Adds a component to the main detail panel in a new row.
     *
     * @param label     label to show for this component
     * @param component component to add
     */
    protected final void addLabelWithComponentRow(LNLabel label, Component component) {
        addComponents(label, component, null);
    }
    
    protected final void addLabelWithComponentRow(@NotNull Data text, Component component) {
        addComponents(text, component, null);
    }

    /**
     * Adds the execution state and the execute hyperlink.
     */
    protected final void addExecutionComponents() {
        // Adds two rows: the status label first, then the hyperlink below it.
        addComponents((Data) UIText.DE("Status:"), executionStateLabel, FormAlignment.HORIZONTAL_FILL);
        addComponents((Data) UIText.DE("Aktion:"), executeHyperlink, FormAlignment.HORIZONTAL_FILL);
    }

    /**
     * Adds the execution state, the execute hyperlink and a visual help component.
     *
     * @param visualHelpComponent visual help component
     */
    protected final void addExecutionComponentsWithHelp(Component visualHelpComponent) {
        addComponents((Data) UIText.DE("Status:"), executionStateLabel, FormAlignment.HORIZONTAL_FILL);

        // Puts the hyperlink and the help component side by side in one cell; WEST alignment keeps
        // them at their preferred width instead of stretching them.
        Component executionPanel = InnerFormPanel.createWithHorizontalEmbeddedDefault(executeHyperlink, visualHelpComponent);
        addComponents((Data) UIText.DE("Aktion:"), executionPanel, FormAlignment.WEST);
    }

    protected final void addTypComponent() {
        addComponents((Data) UIText.DE("Typ:"), typeLabel, FormAlignment.HORIZONTAL_FILL);
    }

    protected final void addNameComponent() {
        addComponents((Data) UIText.DE("Name:"), nameField, FormAlignment.HORIZONTAL_FILL);
    }

    /**
     * Adds a component to the detail panel.
     *
     * @param label      label to display.
     * @param component  component to display.
     * @param constraint constraint for component cell.
     */
    protected final void addComponents(@NotNull Data label, Component component, @Nullable FormAlignment constraint) {
        addComponents(LNLabel.createCaption(label), component, constraint);
    }

    protected final void addComponents(LNLabel label, Component component, @Nullable FormAlignment constraint) {
        int colCounter = 0;
        // The label always takes column 0; the component goes to column 1 of the same row. For
        // example, after addNameComponent and addExecutionComponents the rows are 0 name, 1 status
        // and 2 action.
        formPanel.add(colCounter++, rowCount, label, FormAlignment.LABEL_WEST);
        if (constraint != null) {
            // A null constraint falls back to the form panel's default placement for the
            // component.
            formPanel.add(colCounter, rowCount, component, constraint);
        } else {
            formPanel.add(colCounter, rowCount, component);
        }

        rowCount++;
    }

    protected final LNHyperlink getExecuteHyperlink() {
        return executeHyperlink;
    }

    protected final boolean isUsable() {
        return formPanel.isUsable();
    }

    protected boolean hasChildren() {
        // Counts only direct children; a node with none disables the execute hyperlink by default.
        return ((TreeDataNode) context.getCurrentExplorerNode()).getChildCount() > 0;
    }

    private ExecutionState getExecutionState() {
        return (ExecutionState) model.get("executionState");
    }

    /**
     * @return the current configuration state of the entity belonging to this detail panel section.
     */
    private ConfigurationState getConfigurationState() {
        return (ConfigurationState) model.get("configurationState");
    }

    private void updateStatusStyle(ExecutionState state) {
        // A null state leaves the current style unchanged.
        if (state != null) {
            switch (state) {
                case OK:
                    executionStateLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_GREEN);
                    executionStateLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
                    break;
                case ERROR:
                case ABORTED:
                    executionStateLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
                    executionStateLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
                    break;
                // Covers RUNNING, EMPTY and every other state: plain font in black.
                default:
                    executionStateLabel.setFont(LookAndFeel.FONT_STANDARD);
                    executionStateLabel.setForeground(Color.black);
            }
        }
    }

    private void updateUsability() {
        // the model may not be set yet
        if (model != null) {
            boolean writable = model.getDPSectionMode() == DPSectionModel.DPSectionMode.WRITE_ACCESS;

            // Usability is the form panel's own flag, and only in write mode; the section also
            // implements Usable.Callback, whose shouldSetUsable refines the decision for the type
            // label and the execute hyperlink.
            LNSwingUtilities.updateUsability(this, this, formPanel.isUsable() && writable);
        }
    }
}
