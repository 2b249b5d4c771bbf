/*
 * Declares the popup type for consolidation dimension element folder nodes. From such a folder a
 * user can create a dimension element or a nested element folder. The folder creation goes through
 * a servlet call handed to NewConsolidationFolderUserAction. Every yes/no predicate here returns
 * true regardless of the node. Paste after copy follows the same rule as paste after cut. All
 * operations are gated on the MODIFY_CONSOLIDATION_AREA permission returned at the end.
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
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.Arrays;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public final class ConsolidationDimensionElementFolderPopupType
        extends AbstractConsolidationAreaElementMetaDataPopupType<ConsolidationAreaElementMetaData, ConsolidatableElementTreeDataNode> {

    // Binds this popup type to CONSOLIDATION_DIMENSION_ELEMENT_FOLDER by handing that metadata to
    // the superclass.
    public ConsolidationDimensionElementFolderPopupType() {
        super(ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_ELEMENT_FOLDER);
    }

    // The fixed-size list keeps its order: the element entry comes first, then the null entry,
    // then the nested folder entry.
    @Override
    protected List<ConsolidationAreaElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode userObject) {
        // null acts as a separator between the entries
        return Arrays.asList(ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_ELEMENT, null,
                ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_ELEMENT_FOLDER);
    }

    @Override
    protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode contextNode, UIContext uiContext) {
        // GroupServlet is fetched each time the lambda runs, so the call goes to whatever instance
        // ServletAccess returns at that moment. The three arguments pass through to
        // createConsolidationDimensionElementFolder unchanged.
        final AbstractNewElementUserAction.CreateServletCall createServletCall = (suggestedName, callback, permissions) -> {
            final GroupServlet servlet = ServletAccess.get(GroupServlet.class);
            servlet.createConsolidationDimensionElementFolder(suggestedName, callback, permissions);
        };
        return new NewConsolidationFolderUserAction(uiContext, contextNode, createServletCall);
    }

    // Rename, cut, copy, copy-as-hyperlink, sort, delete and new all ignore the node and return
    // true. Unlike the dimension folder, no parent check is made.
    @Override
    protected boolean isRenameable(ConsolidatableElementTreeDataNode node) {
        return true;
    }

    @Override
    protected boolean isCuttable(ConsolidatableElementTreeDataNode node) {
        return true;
    }

    // Reuses the cut rule for copied content, so any change to isCutChildValidToPaste changes
    // paste validity for both cut and copy on this node type.
    @Override
    protected boolean isCopiedChildValidToPaste(@NotNull ConsolidatableElementTreeDataNode node, @NotNull ConsolidatableElementTreeDataNode selectedNodeWithCopyContent) {
        return isCutChildValidToPaste(node, selectedNodeWithCopyContent);
    }

    @Override
    protected boolean isCopyableAsHyperlink(ConsolidatableElementTreeDataNode copyDataNode) {
        return true;
    }

    @Override
    protected boolean isCopyable(ConsolidatableElementTreeDataNode copyDataNode) {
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

    @Override
    protected boolean isNewActionable(ConsolidatableElementTreeDataNode node) {
        return true;
    }

    // The same permission is returned by each popup type in this package.
    @NotNull
    @Override
    protected Permission getWorkspacePermission() {
        return SummaPermissions.ConsolidatonAreaPermissions.MODIFY_CONSOLIDATION_AREA;
    }

}
