/*
 * Supplies the popup-menu rules for consolidation-unit subtotal nodes, with the base popup type
 * built from the CONSOLIDATION_UNIT_SUBTOTAL metadata. Unlike the consolidation-unit rules, no
 * check here looks at the node. Rename, delete, cut, both copy variants and sorting are allowed
 * for every subtotal, and no new-element types are listed.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.popuptypes;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller.AbstractConsolidationAreaElementMetaDataPopupType;
import com.calnolio.summa.client.fi.fi_conso2.useractions.group.NewConsolidationUnitSubTotalUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.Nullable;

public class ConsolidationUnitSubTotalPopupType extends AbstractConsolidationAreaElementMetaDataPopupType<ConsolidationAreaElementMetaData, ConsolidatableElementTreeDataNode> {

	public ConsolidationUnitSubTotalPopupType() {
		super(ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT_SUBTOTAL);
	}

	@Override
	protected List<ConsolidationAreaElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode node) {
		return Collections.emptyList();
	}

	/**
	 * Creates the new-subtotal action, handing it the UI context and the given node.
	 */
	@Override
	protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode node, UIContext uiContext) {
		return new NewConsolidationUnitSubTotalUserAction(uiContext, node);
	}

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
	protected boolean isCopyableAsHyperlink(ConsolidatableElementTreeDataNode node) {
		return true;
	}

	/**
	 * Sorting is switched on here, and the consolidation-unit rules do not override it.
	 */
	@Override
	protected boolean isSortActionEnabled(ConsolidatableElementTreeDataNode node) {
		return true;
	}

	@Override
	protected boolean isCopyable(ConsolidatableElementTreeDataNode node) {
		return true;
	}

	@Nullable
	@Override
	protected Permission getWorkspacePermission() {
		return SummaPermissions.ConsolidatonAreaPermissions.MODIFY_CONSOLIDATION_AREA;
	}

}
