/*
 * Supplies the popup rules for individual business unit group nodes, passing
 * BUSINESS_UNIT_GROUP_INDIVIDUAL to the base class. Unlike the reference popup types shown here,
 * it builds a real creation action, NewBusinessUnitGroupIndividualUserAction, which is enabled
 * only inside an individual hierarchy. Copy, hyperlink copy, rename, cut, new and sort are always
 * offered. Deletion is blocked by a recursive search of the subtree for financial unit references.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.summa.client.fi.fi_conso2.useractions.organisationelement.NewBusinessUnitGroupIndividualUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.FinancialUnitReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.util.Arrays;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.Nullable;

/**
 * Implements popup actions for the BusinessUnitGroupIndividualTreeDataNode.
 * 
 */
public class BusinessUnitGroupIndividualPopupType extends AbstractOrganisationElementPopupType {
    
    /**
     * Initialises new instance of this class.
     */
    public BusinessUnitGroupIndividualPopupType() {
        super(OrganisationElementMetaData.BUSINESS_UNIT_GROUP_INDIVIDUAL);
    }

    @Override
    protected List<OrganisationElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode metaData) {
        // A group may contain further individual groups and organisation sub totals, so groups can
        // nest inside groups.
        return Arrays.asList(OrganisationElementMetaData.BUSINESS_UNIT_GROUP_INDIVIDUAL, OrganisationElementMetaData.ORGANISATION_SUB_TOTAL);
    }

    @Override
    protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode metaData, UIContext uiContext) {
        NewBusinessUnitGroupIndividualUserAction action = new NewBusinessUnitGroupIndividualUserAction(uiContext, metaData);
        // The action is always created, but it is enabled only when isIndividualHierarchy finds an
        // individual presentation type on the corresponding reference element.
        action.setEnabled(isIndividualHierarchy((OrganisationElementTreeDataNode) metaData));
        return action;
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
        return true;
    }

    @Override
    protected boolean isDeletable(ConsolidatableElementTreeDataNode metaData) {
        // Deleting is refused while any node below, at any depth, is a financial unit reference.
        // For example, a group whose grandchild is one cannot be deleted.
        return !hasFinancialUnitDescendant(metaData);
    }

    @Override
    protected boolean isCuttable(ConsolidatableElementTreeDataNode metaData) {
        return true;
    }

    @Override
    protected boolean isNewActionable(ConsolidatableElementTreeDataNode metaData) {
        return true;
    }

    @Override
    protected boolean isSortActionEnabled(ConsolidatableElementTreeDataNode metaData) {
        return true;
    }

    @Override
    @Nullable
    protected Permission getWorkspacePermission() {
        return SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY;
    }
    
    /**
     * Walks the subtree depth first and stops at the first financial unit reference, and a node
     * without children yields false. The raw list cast is unchecked, and each non-matching child
     * must be a ConsolidatableElementTreeDataNode for the recursive call to succeed.
     */
    private boolean hasFinancialUnitDescendant(ConsolidatableElementTreeDataNode node) {
        List<TreeDataNode> children = (List<TreeDataNode>) (List) node.getChildren();
        for (TreeDataNode child : children) {
            // A matching child returns at once, so its own children are never visited.
            if ((Object) child instanceof FinancialUnitReferenceTreeDataNode) {
                return true;
            }
            // this needs to be cast here
            if (hasFinancialUnitDescendant((ConsolidatableElementTreeDataNode) child)) {
                return true;
            }
        }
        return false;
    }
}
