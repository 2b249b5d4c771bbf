/*
 * Provides two client user actions that remove planned tasks on the server through the
 * delayed-execution servlet. One asks the user for confirmation and then deletes every planned
 * task; the other deletes a single task by the ID it was built with. Both report a
 * ServerAccessException through the shared error-message dialog instead of letting it propagate.
 */
package com.calnolio.summa.client.sections.state.report;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.DelayedExecutionServlet;

import java.awt.event.ActionEvent;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.ui_x.XComponent;

public class DelayedTaskActions {
    public static class RemoveAllTasksUserAction extends ClientUserAction {
        /**
         * Used only to find the parent window for the confirmation dialog.
         */
        private XComponent component;
        
        public RemoveAllTasksUserAction(UIContext uicontext, XComponent _component) {
            super(uicontext, (Data) UIText.DE("Alle geplanten Aktionen entfernen"));
            component = _component;
        }
        @Override
        protected void doExecute(ActionEvent actionevent) {
            try {
                // Nothing is sent to the server unless the user answers yes; any other answer
                // leaves the planned tasks untouched.
                final boolean removeTasks = LNOptionPane.showYesNoDialog(component.getXWindow(), (Data) UIText.DE("Geplante Aktionen entfernen"),
                        (Data) UITextBlock.DE("Möchten Sie wirklich alle geplanten Aktionen entfernen?"));
                if (removeTasks) {
                    DelayedExecutionServlet servlet = ServletAccess.get(DelayedExecutionServlet.class);
                    servlet.deleteAllPlannedTasks();
                }
            } catch (ServerAccessException e) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
            }
        }

    }
    
    /**
     * Package-private action for one task; it calls the server directly with the stored ID, with
     * no dialog before the deletion.
     */
    static class DeletePlannedTaskAction extends ClientUserAction {
        long taskId;

        DeletePlannedTaskAction(UIContext context, long taskId) {
            super(context, (Data) UIText.DE("Entfernen"));
            this.taskId = taskId;
        }

        @Override
        protected void doExecute(ActionEvent actionevent) {
            try {
                DelayedExecutionServlet servlet = ServletAccess.get(DelayedExecutionServlet.class);
                servlet.deletePlannedTask(taskId);
            } catch (ServerAccessException e) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
            }
        }
    }
}
