/*
 * Supplies the read-only model for the state folder section: loadData reads the explorer's current
 * folder node and stores its state type and an optional extra action under the two keys the
 * section watches. An action is chosen only for folders in an error state, and which one depends
 * on the folder's state type.
 */
package com.calnolio.summa.client.sections.state;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.SarahKeys;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.sarah.shared.state.StateFolderTreeDataNode;
import com.calnolio.summa.client.misc.SummaToolsMenuUserActions;
import com.calnolio.summa.client.sections.state.report.DelayedTaskActions;
import com.calnolio.summa.client.sections.timelevel.TimeLevelActions;
import com.calnolio.summa.shared.StateType;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;

public class StateFolderDPSectionModel extends DefaultDPSectionModel {

    /**
     * Package-visible so the section can read these keys and filter property changes on them.
     */
    static final String stateTypeKey = "keyStateType";
    static final String actionKey = "keyAdditionalAction";

    @Override
    public void loadData() throws LoadDataException {
        StateFolderTreeDataNode folder = (StateFolderTreeDataNode) context.getCurrentExplorerNode();
        set(stateTypeKey, folder.getStateType());
        set(actionKey, createAdditionalAction(folder));
    }

    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        return DPSectionModel.DPSectionMode.READ_ACCESS;
    }

    private UserAction createAdditionalAction(StateFolderTreeDataNode folder) {

        // Folders that are not in an error state get no action, so the section hides its link.
        if (folder.isErrorState()) {

            if (folder.getStateType() == StateType.JournalRecalculationNecessary) {

                return new SummaToolsMenuUserActions.ListenerRecalculationUserAction(context,
                        (Data) UIName.DE("Alle abhängigen Geschäftsvorfälle in allen Plan-Datenebenen neu berechnen"));
            } else if (folder.getStateType() == StateType.TimeLevelUnsynchronized) {

                return new TimeLevelActions.SynchronizeAllPlanningTLUserAction(context, TimeLevelActions.SynchronizeAllPlanningTLUserAction.Source.STATE_FOLDER);
            } else if (folder.getStateType() == SarahKeys.Constants.StateType.ScheduledTasks) {
                // For scheduled tasks, the remove-all action is offered only when the current
                // security manager grants the scheduled transaction permission; otherwise the
                // method falls through to null.
                if (com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.SCHEDULED_TRANSACTION_PERMISSION)) {
                    return new DelayedTaskActions.RemoveAllTasksUserAction(context, getContext().getDetailPanel());
                }
            }
        }
        // Also reached for error-state folders whose type has no matching action.
        return null;
    }
}
