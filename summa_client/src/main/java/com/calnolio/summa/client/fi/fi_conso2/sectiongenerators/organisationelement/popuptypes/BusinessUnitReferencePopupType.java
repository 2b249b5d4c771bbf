/*
 * Supplies the popup rules for business unit reference nodes, passing BUSINESS_UNIT_REFERENCE to
 * the base class. No new child types are offered and createUserAction throws. The sort and
 * new-action rules are not overridden here but inherited from the base class. Cutting is looser
 * than deleting: both accept direct references, but cutting also accepts a node inside an
 * individual hierarchy.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.Nullable;

/**
 * Implements popup actions for the BusinessUnitReferenceTreeDataNode.
 * 
 */
public class BusinessUnitReferencePopupType extends AbstractOrganisationElementPopupType {
    
    /**
     * Initialises new instance of this class.
     */
    public BusinessUnitReferencePopupType() {
        super(OrganisationElementMetaData.BUSINESS_UNIT_REFERENCE);
    }

    @Override
    protected List<OrganisationElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode metaData) {
        // No child type can be created under a business unit reference from this popup.
        return Collections.emptyList();
    }

    @Override
    protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode metaData, UIContext uiContext) {
        // Every call throws UnsupportedOperationException.
        throw new UnsupportedOperationException("snh");
    }

    @Override
    protected boolean isCopyable(ConsolidatableElementTreeDataNode metaData) {
        return true;
    }

    @Override
    protected boolean isCopyableAsHyperlink(ConsolidatableElementTreeDataNode metaData) {
        return true;
    }

    @Override
    protected boolean isRenameable(ConsolidatableElementTreeDataNode metaData) {
        // Renaming is allowed only when the reference uses individual attributes, and the node
        // must be an OrganisationElementReferenceTreeDataNode.
        return ((OrganisationElementReferenceTreeDataNode) metaData).isUseIndividualAttributes();
    }

    @Override
    protected boolean isDeletable(ConsolidatableElementTreeDataNode metaData) {
        // Only direct references may be deleted.
        return OrganisationElementMetaData.isDirectReference((ConsolidatableElementMetaData.ConsolidatableElementMetaDataTreeElement) metaData);
    }

    @Override
    protected boolean isCuttable(ConsolidatableElementTreeDataNode metaData) {
        // For example, a reference that is not direct but lies in an individual hierarchy can be
        // cut and moved, while isDeletable refuses to delete it.
        return OrganisationElementMetaData.isDirectReference((ConsolidatableElementMetaData.ConsolidatableElementMetaDataTreeElement) metaData) || isIndividualHierarchy((OrganisationElementTreeDataNode) metaData);
    }

    @Override
    @Nullable
    protected Permission getWorkspacePermission() {
        // Returns create-and-modify on consolidation hierarchies as the workspace permission.
        return SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY;
    }
}
