/*
 * Supplies the popup-menu rules for consolidation-unit nodes, with the base popup type built from
 * the CONSOLIDATION_UNIT metadata. Each override answers one question about a given tree node:
 * which new-element types to offer, which user action to create, and whether rename, delete, cut
 * or copy apply. Only rename and delete depend on the node's state; the other checks give fixed
 * answers.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.popuptypes;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller.AbstractConsolidationAreaElementMetaDataPopupType;
import com.calnolio.summa.client.fi.fi_conso2.useractions.group.NewConsolidationUnitUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationUnitTreeDataNode;

import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

public final class ConsolidationUnitPopupType extends AbstractConsolidationAreaElementMetaDataPopupType<ConsolidationAreaElementMetaData, ConsolidatableElementTreeDataNode> {
	public ConsolidationUnitPopupType() {
		super(ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT);
	}

	/**
	 * An empty list names no metadata types for new-element actions on a consolidation unit.
	 */
	@Override
	protected List<ConsolidationAreaElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode node) {
		return Collections.emptyList();
	}

	@Override
	protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode node, UIContext uiContext) {
		return new NewConsolidationUnitUserAction(uiContext, node);
	}

	/**
	 * Casts to ConsolidationUnitTreeDataNode, so a node of another subtype throws
	 * ClassCastException. Renaming is allowed only while the unit uses individual properties.
	 */
	@Override
	protected boolean isRenameable(ConsolidatableElementTreeDataNode node) {
		return ((ConsolidationUnitTreeDataNode) node).isUseIndividualProperties();
	}

	/**
	 * Has the same cast precondition. The default consolidation unit, as judged by
	 * ConsolidatableElementClientUtil, can never be deleted, and every other unit can.
	 */
	@Override
	protected boolean isDeletable(ConsolidatableElementTreeDataNode node) {
		return !ConsolidatableElementClientUtil.isDefaultConsolidationUnit((ConsolidationUnitTreeDataNode) node);
	}

	/**
	 * Cut, hyperlink copy and plain copy are allowed for every node, whatever its state.
	 */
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

	@Override
	@NotNull
	protected Permission getWorkspacePermission() {
		return SummaPermissions.ConsolidatonAreaPermissions.MODIFY_CONSOLIDATION_AREA;
	}
}
