/*
 * Declares the popup type for consolidation area nodes. It offers three unit kinds as new children
 * and creates them through a dedicated user action. Every predicate it overrides returns true
 * without looking at the node or its parent: new, rename, delete, cut, copy, copy-as-hyperlink and
 * sort. The area folder popup type, by contrast, blocks some operations under a GROUP parent.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.popuptypes;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller.AbstractConsolidationAreaElementMetaDataPopupType;
import com.calnolio.summa.client.fi.fi_conso2.useractions.group.NewConsolidationAreaUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.Arrays;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * Popup type for consolidation area elements.
 *
 */

public final class ConsolidationAreaPopupType
        extends AbstractConsolidationAreaElementMetaDataPopupType<ConsolidationAreaElementMetaData, ConsolidatableElementTreeDataNode> {

    /**
     * Binds this popup type to CONSOLIDATION_AREA by handing that metadata to the superclass.
     */
    public ConsolidationAreaPopupType() {
        super(ConsolidationAreaElementMetaData.CONSOLIDATION_AREA);
    }

    @Override
    protected boolean isNewActionable(ConsolidatableElementTreeDataNode userObject) {
        return true;
    }

    /**
     * Lists unit, unit group and unit subtotal without a null separator, so the three entries form
     * one run. The unit group popup type, by contrast, splits the unit off from the others.
     */
    @Override
    protected List<ConsolidationAreaElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode userObject) {
        return Arrays.asList(ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT,
                ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT_GROUP,
                ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT_SUBTOTAL);
    }

    /**
     * Unlike the folder popup types, no servlet call is assembled here; the action receives only
     * the UI context and the node.
     */
    @Override
    protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode consolidatableElementTreeDataNode, UIContext uiContext) {
        return new NewConsolidationAreaUserAction(uiContext, consolidatableElementTreeDataNode);
    }

    /**
     * The node argument is ignored here and in the following predicates, so an area can be
     * renamed, deleted, cut or copied wherever it sits in the tree.
     */
    @Override
    protected boolean isRenameable(ConsolidatableElementTreeDataNode node) {
        return true;
    }

    @Override
    protected boolean isDeletable(ConsolidatableElementTreeDataNode node) {
        return true;
    }

    @Override
    protected boolean isCuttable(ConsolidatableElementTreeDataNode node) {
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
    protected boolean isCopyable(ConsolidatableElementTreeDataNode copyDataNode) {
        return true;
    }

    @NotNull
    @Override
    protected Permission getWorkspacePermission() {
        return SummaPermissions.ConsolidatonAreaPermissions.MODIFY_CONSOLIDATION_AREA;
    }

}
