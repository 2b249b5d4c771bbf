/*
 * Deletes program views in two steps: the views from getAppList are each wrapped in a
 * ProgramNodeExecutionContainer and sent to the delete task, and only if that raised no server
 * error does the inherited deletion run. The task is also given viewsToDelete::remove, so it can
 * change the same list the inherited deletion later uses.
 */
package com.calnolio.summa.client.sections;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.client.sections.project.IDEProgramTaskGroup;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.container.ProgramNodeExecutionContainer;

import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Delete an IDEProgram and the corresponding hierarchy nodes
 */
public abstract class IDEProgramDeleteAction extends SarahUserActions.DeleteAllUserAction {

    public IDEProgramDeleteAction(@NotNull UIContext uiContext, @NotNull List viewsToDelete) {
        super(uiContext, viewsToDelete);
    }

    @Override
    protected void deleteSelectedViews() {
        // Only the catch below clears this flag, and the inherited deletion depends on it.
        boolean executionOK = true;

        try {
            IDEProgramTaskGroup.executeDeleteTask(getUIContext(),
                    getAppList(viewsToDelete).stream()
                            .map(view -> new ProgramNodeExecutionContainer(view, true))
                            .collect(Collectors.toList()),
                    viewsToDelete::remove);
        } catch (ServerAccessException e) {
            executionOK = false;
            LNOptionPane.showErrorMessage(getUIContext().getXWindow(), (Data) UIText.DE("Ausf\u00fchren"), LNException.getMessageDataFrom(e));
        }

        // IDEProgram and all children deleted
        if (executionOK) {
            // This call sees viewsToDelete after any removals made through the callback.
            super.deleteSelectedViews();
        }
    }

    /**
     * Any ServerAccessException thrown here is caught like one from the task itself, so nothing is
     * deleted.
     */
    protected abstract List<IdentifiableView> getAppList(List<? extends IdentifiableView> viewsToDelete) throws ServerAccessException;
}
