/*
 * Supplies the popup-menu rules for group nodes, with the base popup type built from the GROUP
 * metadata. Every node-level check allows rename, delete, cut, copy and hyperlink copy, and no
 * new-element types are listed.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.popuptypes;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller.AbstractConsolidationAreaElementMetaDataPopupType;
import com.calnolio.summa.client.fi.fi_conso2.useractions.group.NewGroupUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

public final class GroupPopupType extends AbstractConsolidationAreaElementMetaDataPopupType<ConsolidationAreaElementMetaData, ConsolidatableElementTreeDataNode> {
	public GroupPopupType() {
		super(ConsolidationAreaElementMetaData.GROUP);
	}

	@Override
	protected List<ConsolidationAreaElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode node) {
		return Collections.emptyList();
	}

	/**
	 * The new-group action receives the UI context and the given node.
	 */
	@Override
	protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode node, UIContext uiContext) {
		return new NewGroupUserAction(uiContext, node);
	}

	@Override
	protected boolean isRenameable(ConsolidatableElementTreeDataNode node) {
		return true;
	}

	@Override
	protected boolean isCuttable(ConsolidatableElementTreeDataNode node) {
		return true;
	}

	@Override
	protected boolean isCopyableAsHyperlink(ConsolidatableElementTreeDataNode node) {
		return true;
	}

	@Override
	protected boolean isCopyable(ConsolidatableElementTreeDataNode node) {
		return true;
	}

	/**
	 * Returns false for every source and target pair, so the cut-child paste check never passes
	 * for a group. This holds even though cutting and copying a group are allowed above.
	 */
	@Override
	protected boolean isCutChildValidToPaste(@NotNull ConsolidatableElementTreeDataNode source, @NotNull ConsolidatableElementTreeDataNode target) {
		return false;
	}

	@Override
	protected boolean isDeletable(ConsolidatableElementTreeDataNode node) {
		return true;
	}

	/**
	 * Modifying the consolidation area is the workspace permission for groups, as it is for the
	 * other group popup types.
	 */
	@Override
	@NotNull
	protected Permission getWorkspacePermission() {
		return SummaPermissions.ConsolidatonAreaPermissions.MODIFY_CONSOLIDATION_AREA;
	}
}
