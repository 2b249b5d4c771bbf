/*
 * Handles a storno reference to a consolidation unit. Nothing can be created beneath it, and
 * createUserAction throws. Renaming depends on individual attributes, and deletion on being a
 * direct reference, with the same rules as the unit reference type. Unlike that type it can never
 * be cut. Copy and hyperlink copy are always allowed.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.popuptypes;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementReferenceTreeDataNode;

import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.Nullable;

public class ConsolidationUnitStornoReferencePopupType extends AbstractOrganisationElementPopupType
{
    public ConsolidationUnitStornoReferencePopupType()
    {
        super(OrganisationElementMetaData.CONSOLIDATION_UNIT_STORNO_REFERENCE);
    }

    @Override
    protected List<OrganisationElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode selectedNode)
    {
        // No child element type is ever offered under a storno reference.
        return Collections.emptyList();
    }

    @Override
    protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode selectedNode, UIContext context)
    {
        // Any call throws UnsupportedOperationException.
        throw new UnsupportedOperationException("snh");
    }

    @Override
    protected boolean isCopyable(ConsolidatableElementTreeDataNode selectedNode)
    {
        return true;
    }

    @Override
    protected boolean isCopyableAsHyperlink(ConsolidatableElementTreeDataNode selectedNode)
    {
        return true;
    }

    /**
     * The cast requires an OrganisationElementReferenceTreeDataNode. Renaming is tied to the
     * individual-attributes flag.
     */
    @Override
    protected boolean isRenameable(ConsolidatableElementTreeDataNode selectedNode)
    {
        // only individual reference might be renamed
        OrganisationElementReferenceTreeDataNode referenced = (OrganisationElementReferenceTreeDataNode) selectedNode;
        return referenced.isUseIndividualAttributes();
    }

    /**
     * Deletion is allowed only when isDirectReference accepts the node.
     */
    @Override
    protected boolean isDeletable(ConsolidatableElementTreeDataNode selectedNode)
    {
        // only rule based nodes might be deleted not the virtual auto created nodes
        return OrganisationElementMetaData.isDirectReference(selectedNode);
    }

    @Override
    protected boolean isCuttable(ConsolidatableElementTreeDataNode selectedNode)
    {
        // Storno references can never be cut, whatever their parent is, unlike plain unit
        // references.
        return false;
    }
    
    @Nullable
    @Override
    protected Permission getWorkspacePermission()
    {
        return SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY;
    }
}
