package com.calnolio.summa.client.program;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.editcontrol.KeepsEditingException;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractUserActionDetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.PanelStateController;
import com.calnolio.lisa.beans.VetoException;

import calnolio.api.dashboard.context.DashboardStageHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements {@link DPEditController} which will not use default commit changes, entering edit mode and abort changes functions.<br></br>
 * Instead abort changes, commit changes and enter edit mode button handlers, which are already defined, will be used.
 */
public class PanelStateControllerEditModeButtonHandler implements PanelStateController.DPEditController, DashboardStageHandler.EditButtonController, DashboardTab.EditModeButtonHandler {
    /**
     * panel is editable or not
     */
    private final boolean editModeEnabled;

    /**
     * AbstractUserAction used for entering edit-mode of detail panel
     */
    private AbstractUserActionDetailPanelTitleComponent enterEditButton;

    /**
     * AbstractUserAction used for commiting changes of detail panel
     */
    private AbstractUserActionDetailPanelTitleComponent commitChangesButton;

    /**
     * AbstractUserAction used for aborting changes of detail panel
     */
    private AbstractUserActionDetailPanelTitleComponent abortChangesButton;

    /**
     * Set only by init(). Every other method dereferences these fields, so init() must run first.
     */
    private DetailPanelContext detailPanelContext;

    private DashboardTab dashboardTab;

    /**
     * Starts as DISABLED. The enter-edit button stays disabled and unusable until the state is set
     * to VIEW.
     */
    private EditModeButtonState editModeButtonState = EditModeButtonState.DISABLED;

    /**
     * Flag gets set by {@link #vetoEnterEditMode()} and {@link #vetoCommitChanges()} and {@link #vetoAbortChanges()} and will skip calling the methods if it is set
     */
    private boolean vetoing = false;

    /**
     * Creates {@link PanelStateControllerEditModeButtonHandler}
     *
     * @param editModeEnabled Edit mode is enable or not
     */
    public PanelStateControllerEditModeButtonHandler(boolean editModeEnabled) {
        this.editModeEnabled = editModeEnabled;
    }

    /**
     * Initialize {@link PanelStateControllerEditModeButtonHandler}
     *
     * @param detailPanelContext DetailPanelContext which provides the detail panel where the edit buttons belong to
     * @param dashboardTab       Dashboard tab where the edit mode button handler belong to
     */
    public void init(DetailPanelContext<?> detailPanelContext, DashboardTab dashboardTab) {
        // The three button actions are captured once here. activate(), deactivate() and the
        // visibility setters use them without null checks.
        this.detailPanelContext = detailPanelContext;
        this.dashboardTab = dashboardTab;

        // get action-elements from panel
        final PanelStateController panelStateController = detailPanelContext.getDetailPanel().getPanelStateController();
        enterEditButton = panelStateController.getEnterEditModeUserAction();
        commitChangesButton = panelStateController.getCommitChangesUserAction();
        abortChangesButton = panelStateController.getAbortChangesUserAction();
    }

    /**
     * Activates {@link PanelStateControllerEditModeButtonHandler}. Sets {@link PanelStateControllerEditModeButtonHandler} as {@link DPEditController} of the panel
     */
    @Override
    public void activate() {
        detailPanelContext.getDetailPanel().getPanelStateController().setDPEditController(this);
        // The panel's own usability is combined with the button state. The enter button is usable
        // only when the panel allows it and the state is VIEW.
        enterEditButton.setUsableCallback(this::isViewStateEnabled);
    }

    /**
     * Deactivates {@link PanelStateControllerEditModeButtonHandler}. Deletes the {@link PanelStateControllerEditModeButtonHandler} as {@link DPEditController} of the panel
     */
    @Override
    public void deactivate() {
        // Undoes activate() in reverse order, so the panel no longer calls back into this handler.
        enterEditButton.setUsableCallback(null);
        detailPanelContext.getDetailPanel().getPanelStateController().setDPEditController(null);
    }

    /**
     * Decides whether will enter edit mode or not
     *
     * @return true if enter edit mode will be blocked, false otherwise
     */
    public boolean vetoEnterEditMode() {
        // While the dashboard tab carries out the request, willSetEditModeButtonState returns at
        // once. State changes it triggers then cannot enter edit mode or abort a second time. The
        // flag is reset in finally, even if the tab throws.
        vetoing = true;
        try {
            // A veto is the negation of the tab's result: true blocks the action.
            return !dashboardTab.enterEditMode();
        } finally {
            vetoing = false;
        }
    }

    /**
     * Decides whether will commit changes or not
     *
     * @return true if committing changes will be blocked, false otherwise
     */
    public boolean vetoCommitChanges() {
        vetoing = true;
        try {
            return !dashboardTab.commitChanges();
        } finally {
            vetoing = false;
        }
    }

    /**
     * Decides whether will abort changes or not
     *
     * @return true if aborting changes will be blocked, false otherwise
     */
    public boolean vetoAbortChanges() {
        vetoing = true;
        try {
            return !dashboardTab.abortEditMode();
        } finally {
            vetoing = false;
        }
    }

    /**
     * Decides whether data are changed on detail panel
     *
     * @return true if data changed on detail panel, false otherwise
     */
    public boolean dataHasChanged() {
        return dashboardTab.hasChanged();
    }

    /**
     * Enters edit mode
     *
     * @see DashboardTab#enterEditMode()
     */
    public void enterEditMode() {
        detailPanelContext.getDetailPanel().getPanelStateController().enterEditMode();
    }

    /**
     * Commits changes of data
     *
     * @see DashboardTab#commitChanges()
     */
    public void commitChanges() {
        detailPanelContext.getDetailPanel().getPanelStateController().commitChanges();
    }

    /**
     * Aborts changes of data
     *
     * @see DashboardTab#abortEditMode()
     */
    public void abortChanges() {
        // If the controller keeps editing, the exception is swallowed and the panel stays in edit
        // mode without notice.
        try {
            detailPanelContext.getDetailPanel().getPanelStateController().abortChanges();
        } catch (KeepsEditingException e) {
            // ignore
        }
    }

    /**
     * Changes the detail panel state. Detail panel can have EDIT or VIEW state
     *
     * @param state New state for detail panel changes
     * @throws VetoException if entering edit mode fails
     */
    @Override
    public void willSetEditModeButtonState(DashboardTab.EditModeButtonHandler.EditModeButtonState state) throws VetoException {
        // find out which state is requested by looking at state
        final PanelStateController panelStateController = detailPanelContext.getDetailPanel().getPanelStateController();
        // Only the two EDIT states count as an edit request. Every other state is treated as a
        // request to leave edit mode.
        final boolean editRequested = state == EditModeButtonState.EDIT_WITH_CHANGES || state == EditModeButtonState.EDIT_NO_CHANGES;

        // CASE 1: entering edit mode requested => veto if controller says so
        try {
            if (vetoing) return;
            if (editRequested && !panelStateController.isEditing()) {
                // try to enter edit mode, veto if wanted
                final boolean entered = panelStateController.enterEditMode(); // the controller tells by a boolean
                if (!entered) throw new VetoException();
                return;
            }

            // CASE 2: abort changes requested => CTRL decides if jump back to view
            if (!editRequested && panelStateController.isEditing()) {
                // Nothing happens when the panel is already in the requested mode.
                panelStateController.abortChanges();
            }

        } catch (KeepsEditingException e) {
            // A KeepsEditingException cannot be passed on through this signature, so it is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets {@link #editModeButtonState}
     *
     * @param state New {@link #editModeButtonState}
     */
    @Override
    public void setEditModeButtonState(EditModeButtonState state) {
        editModeButtonState = state;
        // The enter-edit button is enabled only in VIEW state, in line with isViewStateEnabled.
        enterEditButton.setEnabled(state == EditModeButtonState.VIEW);
    }

    /**
     * Gets {@link #editModeButtonState}
     *
     * @return Current state of buttons
     */
    @NotNull
    @Override
    public EditModeButtonState getEditModeButtonState() {
        return editModeButtonState;
    }

    /**
     * Sets edit-mode-button to visible
     *
     * @param visible Visibility of edit-mode-button
     */
    @Override
    public void setEditModeButtonsVisible(boolean visible) {
        // buttons are always visible if edit mode is not enabled
        enterEditButton.setVisible(!editModeEnabled || visible);
        commitChangesButton.setVisible(!editModeEnabled || visible);
        abortChangesButton.setVisible(!editModeEnabled || visible);
    }

    /**
     * Gets deviant {@link DashboardStageHandler.EditButtonController}
     *
     * @return this handler
     */
    @Nullable
    @Override
    public DashboardStageHandler.EditButtonController getDeviantMainStageEditButtonController() {
        // Returns this handler, so the main stage uses these buttons instead of its own edit
        // controls.
        return this;
    }

    /**
     * Decides if editable button and view-state are enabled
     *
     * @param editable Editable button
     * @return State of enable editable button
     */
    private boolean isViewStateEnabled(boolean editable) {
        return editable && editModeButtonState == EditModeButtonState.VIEW;
    }
}
