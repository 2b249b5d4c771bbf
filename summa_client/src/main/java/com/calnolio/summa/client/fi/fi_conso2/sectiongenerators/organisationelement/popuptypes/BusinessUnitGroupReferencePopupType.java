/*
 * Supplies the popup rules for business unit group reference nodes, passing
 * BUSINESS_UNIT_GROUP_REFERENCE to the base class. Deleting and cutting are allowed only for
 * direct references, as judged by OrganisationElementMetaData.isDirectReference. Renaming is
 * allowed only when the reference uses individual attributes, and sorting only inside an
 * individual hierarchy. New individual groups and sub totals are always listed as child types, yet
 * createUserAction throws for this type.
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

import java.util.Arrays;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.Nullable;

/**
 * Implements popup actions for the BusinessUnitGroupReferenceTreeDataNode.
 * 
 */
public class BusinessUnitGroupReferencePopupType extends AbstractOrganisationElementPopupType {
    
    /**
     * Initialises new instance of this class.
     */
    public BusinessUnitGroupReferencePopupType() {
        super(OrganisationElementMetaData.BUSINESS_UNIT_GROUP_REFERENCE);
    }

    @Override
    protected List<OrganisationElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode metaData) {
        // The offered types do not depend on the node, unlike the accounting area popups, which
        // check for profit centers.
        return Arrays.asList(OrganisationElementMetaData.BUSINESS_UNIT_GROUP_INDIVIDUAL, OrganisationElementMetaData.ORGANISATION_SUB_TOTAL);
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
        // Renaming depends on the reference using individual attributes. A node of another type
        // makes the cast fail.
        return ((OrganisationElementReferenceTreeDataNode) metaData).isUseIndividualAttributes();
    }

    @Override
    protected boolean isDeletable(ConsolidatableElementTreeDataNode metaData) {
        // Delete and cut use the same test, so a reference that is not direct can be neither
        // removed nor moved from this popup.
        return OrganisationElementMetaData.isDirectReference((ConsolidatableElementMetaData.ConsolidatableElementMetaDataTreeElement) metaData);
    }

    @Override
    protected boolean isCuttable(ConsolidatableElementTreeDataNode metaData) {
        return OrganisationElementMetaData.isDirectReference((ConsolidatableElementMetaData.ConsolidatableElementMetaDataTreeElement) metaData);
    }

    @Override
    protected boolean isSortActionEnabled(ConsolidatableElementTreeDataNode metaData) {
        // Sorting follows the presentation type of the corresponding reference element. A missing
        // element or a null presentation type disables it.
        return isIndividualHierarchy((OrganisationElementTreeDataNode) metaData);
    }

    @Override
    protected boolean isNewActionable(ConsolidatableElementTreeDataNode metaData) {
        return true;
    }

    @Override
    @Nullable
    protected Permission getWorkspacePermission() {
        // Returns create-and-modify on consolidation hierarchies as the workspace permission.
        return SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY;
    }
}
