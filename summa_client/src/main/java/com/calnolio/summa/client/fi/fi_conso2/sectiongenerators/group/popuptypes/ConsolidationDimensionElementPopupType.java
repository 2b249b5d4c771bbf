/*
 * Declares the popup type for consolidation dimension element nodes, the leaves beneath dimension
 * folders and dimensions. It offers nothing to create beneath itself, yet still supplies a
 * creation action bound to the node. Rename, cut, copy, copy-as-hyperlink and delete are allowed
 * for every node without inspecting it.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.popuptypes;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller.AbstractConsolidationAreaElementMetaDataPopupType;
import com.calnolio.summa.client.fi.fi_conso2.useractions.group.NewConsolidationDimensionElementUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

public final class ConsolidationDimensionElementPopupType
        extends AbstractConsolidationAreaElementMetaDataPopupType<ConsolidationAreaElementMetaData, ConsolidatableElementTreeDataNode> {

    /**
     * Binds this popup type to CONSOLIDATION_DIMENSION_ELEMENT by handing that metadata to the
     * superclass.
     */
    public ConsolidationDimensionElementPopupType() {
        super(ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_ELEMENT);
    }

    /**
     * Collections.emptyList returns an immutable shared list, so no child types are offered, and
     * callers that try to modify it get UnsupportedOperationException.
     */
    @Override
    protected List<ConsolidationAreaElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode userObject) {
        return Collections.emptyList();
    }

    /**
     * Returns a NewConsolidationDimensionElementUserAction built from the UI context and node,
     * even though the list of creatable child types above is empty.
     */
    @Override
    protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode contextNode, UIContext uiContext) {
        return new NewConsolidationDimensionElementUserAction(uiContext, contextNode);
    }

    /**
     * This predicate and the four that follow ignore the node and return true, so a dimension
     * element may be renamed, cut, copied, linked or deleted anywhere in the tree.
     */
    @Override
    protected boolean isRenameable(ConsolidatableElementTreeDataNode node) {
        return true;
    }

    @Override
    protected boolean isCuttable(ConsolidatableElementTreeDataNode node) {
        return true;
    }

    @Override
    protected boolean isCopyable(ConsolidatableElementTreeDataNode copyDataNode) {
        return true;
    }

    @Override
    protected boolean isCopyableAsHyperlink(ConsolidatableElementTreeDataNode copyDataNode) {
        return true;
    }

    @Override
    protected boolean isDeletable(ConsolidatableElementTreeDataNode node) {
        return true;
    }

    @NotNull
    @Override
    protected Permission getWorkspacePermission() {
        return SummaPermissions.ConsolidatonAreaPermissions.MODIFY_CONSOLIDATION_AREA;
    }

}
