/*
 * Chooses and configures the detail sections of the audit trail explorer. Folder nodes get the
 * folder sections of the superclass, any other tree node gets only AuditTrailDPSection, and
 * anything that is not a tree node gets null. Folder section models are set to read access unless
 * the user holds the folder editing permission and may also add and delete any audit trail type,
 * in which case the mode is set to null.
 */
package com.calnolio.summa.client.sections.audittrail;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.sarah.client.sections.folder.FolderDPSectionModel;
import com.calnolio.sarah.client.sections.folder.FolderElementDetailPanelController;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

public class AuditTrailDetailPanelController extends FolderElementDetailPanelController {

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object currentExplorerNode) {

        if (currentExplorerNode instanceof TreeDataNode) {
            // Folder nodes pass the TreeDataNode test too, so this inner test is what separates
            // them from audit trail nodes.
            if (currentExplorerNode instanceof FolderTreeDataNode)
                return super.getCurrentDPSectionClassList(currentExplorerNode);
            else 
                return (List) Collections.singletonList(AuditTrailDPSection.class);
        } else {
            return null;
        }
    }
    
    @Override
    public void configureDPSectionModel(DPSectionModel dpSectionModel, boolean fromNewExplorerNodeHandler) {
        // Section models that are not folder models are left unchanged.
        if (dpSectionModel instanceof FolderDPSectionModel) {
            // folder sections only switch between read access and the default mode, never no-access
            Permission editingPermission = getFolderEditingPermission(dpSectionModel.getContext().getCurrentExplorerNode());
            DPSectionModel.DPSectionMode mode = DPSectionModel.DPSectionMode.READ_ACCESS;
            // Both conditions must hold; the editing permission alone still leaves the folder
            // section in read access.
            if (com.calnolio.permission.SecurityManager.current()
	                    .hasPermission(editingPermission) && AuditTrailPermissionManager.isAddDeleteAnyAuditTrailTypeGranted()) {
                mode = null;
            }

            ((FolderDPSectionModel) dpSectionModel).setDPSectionMode(mode);
        }
    }

    protected Permission getFolderEditingPermission(Object currentExplorerNode) {
        // Ignores the node and always returns the same edit permission.
        return SummaPermissions.AuditTrailPermissions.EDIT_AUDIT_TRAIL;
    }

}
