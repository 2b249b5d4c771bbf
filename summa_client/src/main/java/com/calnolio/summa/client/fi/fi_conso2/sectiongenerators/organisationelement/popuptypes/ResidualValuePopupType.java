/*
 * Gives residual-value nodes a narrow context menu: nothing can be created below them, cutting is
 * allowed only inside an individual hierarchy, and copy as hyperlink is always offered. Changes
 * require the create-and-modify right of the consolidation hierarchy.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.Nullable;

public class ResidualValuePopupType extends AbstractOrganisationElementPopupType {
    public ResidualValuePopupType() {
        super(OrganisationElementMetaData.RESIDUAL_VALUE);
    }

    @Override
    protected List<OrganisationElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode nodeForActionsAccessPermitted) {
        // An empty list, so no new-element entries appear below a residual value.
        return Collections.emptyList();
    }

    @Override
    protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode nodeForActionsAccessPermitted, UIContext context) {
        // Every call throws, so this type never builds a new-element action of its own.
        throw new UnsupportedOperationException("snh");
    }

    @Override
    protected boolean isCuttable(ConsolidatableElementTreeDataNode nodeForActionsAccessPermitted) {
        // The cast requires an OrganisationElementTreeDataNode; outside an individual hierarchy
        // the node cannot be cut.
        return isIndividualHierarchy((OrganisationElementTreeDataNode) nodeForActionsAccessPermitted);
    }

    @Override
    @Nullable
    protected Permission getWorkspacePermission() {
        return SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY;
    }

    @Override
    protected boolean isCopyableAsHyperlink(ConsolidatableElementTreeDataNode nodeForActionsAccessPermitted) {
        // Offered for every residual-value node, whatever its hierarchy.
        return true;
    }

}
