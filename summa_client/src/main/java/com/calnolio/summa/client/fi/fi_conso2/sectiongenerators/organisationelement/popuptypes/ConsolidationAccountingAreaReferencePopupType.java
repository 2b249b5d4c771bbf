/*
 * Supplies the popup rules for consolidation accounting area reference nodes, passing
 * CONSOLIDATION_ACCOUNTING_AREA_REFERENCE to the base class. Its rules match those of the plain
 * accounting area reference: copy, hyperlink copy, cut, delete and new are always offered.
 * Renaming needs individual attributes, and sorting needs an individual hierarchy. New child types
 * depend on profit centers, and node creation through createUserAction is not supported.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.AccountingAreaReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.Nullable;

/**
 * Implements popup actions for the ConsolidationAccountingAreaReferenceTreeDataNode.
 * 
 */
public class ConsolidationAccountingAreaReferencePopupType extends AbstractOrganisationElementPopupType {

    /**
     * Initialises new instance of this class. 
     */
    public ConsolidationAccountingAreaReferencePopupType() {
        super(OrganisationElementMetaData.CONSOLIDATION_ACCOUNTING_AREA_REFERENCE);
    }

    @Override
    protected List<OrganisationElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode metaData) {
        // this needs to be cast
        AccountingAreaReferenceTreeDataNode accountingAreaReference = (AccountingAreaReferenceTreeDataNode) (Object) metaData;
        // The node is read as an AccountingAreaReferenceTreeDataNode, so a consolidation area
        // reference must also be of that type, or the cast throws ClassCastException. With profit
        // centers it offers individual groups and sub totals; without them the list is empty.
        return accountingAreaReference.hasProfitCenters() ? Arrays.asList(OrganisationElementMetaData.BUSINESS_UNIT_GROUP_INDIVIDUAL, OrganisationElementMetaData.ORGANISATION_SUB_TOTAL) : Collections.<OrganisationElementMetaData>emptyList();
    }

    @Override
    protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode metaData, UIContext uiContext) {
        // Every call throws UnsupportedOperationException, so no creation action is built here.
        throw new UnsupportedOperationException("snh");
    }

    @Override
    protected boolean isCopyable(ConsolidatableElementTreeDataNode metaData) {
        return true;
    }

    @Override
    protected boolean isRenameable(ConsolidatableElementTreeDataNode metaData) {
        // Renaming is allowed only when the reference carries its own individual attributes.
        return ((OrganisationElementReferenceTreeDataNode) metaData).isUseIndividualAttributes();
    }

    @Override
    protected boolean isCopyableAsHyperlink(ConsolidatableElementTreeDataNode metaData) {
        return true;
    }

    @Override
    protected boolean isDeletable(ConsolidatableElementTreeDataNode metaData) {
        // Unlike the business unit references, deleting and cutting here do not depend on the
        // reference being direct.
        return true;
    }

    @Override
    protected boolean isCuttable(ConsolidatableElementTreeDataNode metaData) {
        return true;
    }

    @Override
    protected boolean isSortActionEnabled(ConsolidatableElementTreeDataNode metaData) {
        // Sorting is enabled only when the corresponding reference element has an individual
        // presentation type. A missing element or a null type gives false.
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
