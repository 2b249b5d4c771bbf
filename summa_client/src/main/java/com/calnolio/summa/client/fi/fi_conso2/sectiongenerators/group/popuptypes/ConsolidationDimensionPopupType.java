/*
 * Declares the popup type for consolidation dimension nodes. Beneath a dimension a user can create
 * a dimension element or a dimension element folder, the same choices the element folder popup
 * type offers. Creation uses a dedicated user action built from the UI context and node alone.
 * Every predicate returns true regardless of the node. Paste after copy follows the cut rule.
 * Access is gated on MODIFY_CONSOLIDATION_AREA.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.popuptypes;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller.AbstractConsolidationAreaElementMetaDataPopupType;
import com.calnolio.summa.client.fi.fi_conso2.useractions.group.NewConsolidationDimensionUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.Arrays;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * Popup type for consolidation dimension elements.
 *
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public final class ConsolidationDimensionPopupType
        extends AbstractConsolidationAreaElementMetaDataPopupType<ConsolidationAreaElementMetaData, ConsolidatableElementTreeDataNode> {

    // Binds this popup type to CONSOLIDATION_DIMENSION by handing that metadata to the superclass.
    public ConsolidationDimensionPopupType() {
        super(ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION);
    }

    @Override
    protected boolean isNewActionable(ConsolidatableElementTreeDataNode node) {
        return true;
    }

    // Holds the same entries in the same order as the dimension element folder's list, so a change
    // to one menu may need mirroring in the other.
    @Override
    protected List<ConsolidationAreaElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode userObject) {
        // null acts as a separator between the entries
        return Arrays.asList(ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_ELEMENT, null,
                ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_ELEMENT_FOLDER);
    }

    // No servlet lambda is built here, unlike the folder popup types; the action gets only the
    // context and the node.
    @Override
    protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode contextNode, UIContext uiContext) {
        return new NewConsolidationDimensionUserAction(uiContext, contextNode);
    }

    // Rename and the predicates after it ignore the node, so a dimension stays editable even when
    // its parent is a GROUP, unlike a dimension folder.
    @Override
    protected boolean isRenameable(ConsolidatableElementTreeDataNode node) {
        return true;
    }

    @Override
    protected boolean isCuttable(ConsolidatableElementTreeDataNode node) {
        return true;
    }

    // Shares the cut rule for copied content, so both paste paths accept exactly the same nodes.
    @Override
    protected boolean isCopiedChildValidToPaste(@NotNull ConsolidatableElementTreeDataNode node, @NotNull ConsolidatableElementTreeDataNode selectedNodeWithCopyContent) {
        return isCutChildValidToPaste(node, selectedNodeWithCopyContent);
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
    protected boolean isSortActionEnabled(ConsolidatableElementTreeDataNode copyDataNode) {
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
