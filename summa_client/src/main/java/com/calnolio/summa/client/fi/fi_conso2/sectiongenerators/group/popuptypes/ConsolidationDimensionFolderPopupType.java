/*
 * Declares the popup type for consolidation dimension folder nodes. From such a folder a user can
 * create a dimension or a nested dimension folder, the latter through a servlet call passed to
 * NewConsolidationFolderUserAction. Rename, cut, copy and delete all share isParentGroup: they are
 * refused when the folder hangs directly under a GROUP node. New, copy-as-hyperlink and sort stay
 * allowed everywhere. Paste validity after copy is tied to the cut rule.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.popuptypes;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller.AbstractConsolidationAreaElementMetaDataPopupType;
import com.calnolio.summa.client.fi.fi_conso2.useractions.base.AbstractNewElementUserAction;
import com.calnolio.summa.client.fi.fi_conso2.useractions.base.NewConsolidationFolderUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.Arrays;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * Popup type for consolidation dimension folder elements.
 *
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public final class ConsolidationDimensionFolderPopupType
        extends AbstractConsolidationAreaElementMetaDataPopupType<ConsolidationAreaElementMetaData, ConsolidatableElementTreeDataNode> {

    // Binds this popup type to CONSOLIDATION_DIMENSION_FOLDER by handing that metadata to the
    // superclass.
    public ConsolidationDimensionFolderPopupType() {
        super(ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_FOLDER);
    }

    @Override
    protected boolean isNewActionable(ConsolidatableElementTreeDataNode node) {
        return true;
    }

    // Arrays.asList gives a fixed-size list in the order shown that tolerates the null entry; it
    // cannot be extended in place.
    @Override
    protected List<ConsolidationAreaElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode userObject) {
        // null acts as a separator between the entries
        return Arrays.asList(ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION, null,
                ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_FOLDER);
    }

    @Override
    protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode contextNode, UIContext uiContext) {
        // The servlet is resolved inside the lambda, so the lookup happens when the action invokes
        // the call, not here. Arguments go to createConsolidationDimensionFolder unchanged.
        final AbstractNewElementUserAction.CreateServletCall createServletCall = (suggestedName, callback, permissions) -> {
            final GroupServlet servlet = ServletAccess.get(GroupServlet.class);
            servlet.createConsolidationDimensionFolder(suggestedName, callback, permissions);
        };
        return new NewConsolidationFolderUserAction(uiContext, contextNode, createServletCall);
    }

    // Unlike the area folder, cut is also restricted here; rename, cut, copy and delete all return
    // false for a folder directly under a GROUP.
    @Override
    protected boolean isRenameable(ConsolidatableElementTreeDataNode node) {
        return !isParentGroup(node);
    }

    @Override
    protected boolean isCuttable(ConsolidatableElementTreeDataNode node) {
        return !isParentGroup(node);
    }

    // Delegates to the cut rule, so paste after copy and paste after cut accept the same nodes;
    // editing one changes both.
    @Override
    protected boolean isCopiedChildValidToPaste(@NotNull ConsolidatableElementTreeDataNode node, @NotNull ConsolidatableElementTreeDataNode selectedNodeWithCopyContent) {
        return isCutChildValidToPaste(node, selectedNodeWithCopyContent);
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
    protected boolean isCopyable(ConsolidatableElementTreeDataNode copyDataNode) {
        return !isParentGroup(copyDataNode);
    }

    @Override
    protected boolean isDeletable(ConsolidatableElementTreeDataNode node) {
        return !isParentGroup(node);
    }

    @NotNull
    @Override
    protected Permission getWorkspacePermission() {
        return SummaPermissions.ConsolidatonAreaPermissions.MODIFY_CONSOLIDATION_AREA;
    }

    // Inspects only the direct parent, cast to ConsolidatableElementTreeDataNode; a parent of
    // another class throws ClassCastException. For example, a folder placed directly under a GROUP
    // yields true, blocking four operations. The same folder moved into another dimension folder
    // yields false and unblocks them.
    private boolean isParentGroup(ConsolidatableElementTreeDataNode node) {
        final ConsolidatableElementTreeDataNode nodeParent = ((ConsolidatableElementTreeDataNode) node.getParent());
        return ConsolidatableElementMetaData.isNodeType(nodeParent, ConsolidationAreaElementMetaData.GROUP);
    }
}
