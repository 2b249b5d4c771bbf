/*
 * Decides which detail panel section class to show for the selected explorer node, and whether the
 * section model opens with read access only. The constructor's map ties a node's delegate class
 * value to a section class, while overview nodes go to getOverviewClass instead.
 * configureDPSectionModel asks the subclass for the editing permission of the current node and
 * sets read access when the current security manager denies it.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.base;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.sarah.shared.datamodel.OverviewTreeDataNode;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractConsolidatableElementDetailPanelController extends AbstractDetailPanelController {

    /**
     * Keyed by whatever TreeDataNode.getDelegateClass returns. A node whose value has no entry
     * gets no section.
     */
    private final Map<String, Class<? extends DPSection>> sectionClassesByName;

    protected AbstractConsolidatableElementDetailPanelController(Map<String, Class<? extends DPSection>> sectionClassesByName) {
        this.sectionClassesByName = sectionClassesByName;
    }

    @Override
    public final void configureDPSectionModel(DPSectionModel dpSectionModel, boolean readOnly) {
        if (dpSectionModel instanceof ConsolidatableElementDPSectionModel) {
            ConsolidatableElementDPSectionModel consolidatableElementDPSectionModel
                    = (ConsolidatableElementDPSectionModel) dpSectionModel;

            // Leaving null keeps the model's inherited mode and also clears a mode set by an
            // earlier call.
            DPSectionModel.DPSectionMode mode = null;

            Permission editPermission = getEditingPermission(dpSectionModel.getContext().getCurrentExplorerNode());
            // No permission means no restriction. Read access is forced only when a permission
            // exists and the current user lacks it.
            if (editPermission != null) {
                if (!com.calnolio.permission.SecurityManager.current().hasPermission(editPermission)) {
                    mode = DPSectionModel.DPSectionMode.READ_ACCESS;
                }
            }

            consolidatableElementDPSectionModel.setDPSectionMode(mode);
        }
    }

    public final List<Class<? extends DPSection>> getCurrentDPSectionClassList(final Object currentExplorerNode) {

        // Covers null as well, since instanceof is false for null.
        if (!(currentExplorerNode instanceof TreeDataNode)) {
            return Collections.emptyList();

        } else if (currentExplorerNode instanceof OverviewTreeDataNode) {
            return Collections.singletonList(getOverviewClass());

        } else {
            TreeDataNode tdn = (TreeDataNode) currentExplorerNode;
            if (sectionClassesByName.containsKey(tdn.getDelegateClass())) {
                return Collections.singletonList(sectionClassesByName.get(tdn.getDelegateClass()));

            } else {
                return Collections.emptyList();
            }
        }
    }

    @NotNull
    protected Class<? extends DPSection> getOverviewClass() {
        // The default throws UnsupportedOperationException, so a subclass whose tree can show
        // OverviewTreeDataNode nodes must override this.
        throw new UnsupportedOperationException("snh");
    }

    @Nullable
    protected abstract Permission getEditingPermission(@Nullable Object currentExplorerNode);

}
