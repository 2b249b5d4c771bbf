/*
 * Declares the popup type for consolidation unit group nodes. It offers a unit, another unit group
 * or a unit subtotal as new children, built by a dedicated creation action. Every predicate it
 * overrides returns true for any node: new, rename, delete, cut, copy-as-hyperlink, sort and copy.
 * Groups can therefore nest and be rearranged without restriction.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.popuptypes;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.base.popupcontroller.AbstractConsolidationAreaElementMetaDataPopupType;
import com.calnolio.summa.client.fi.fi_conso2.useractions.group.NewConsolidationUnitGroupUserAction;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.Arrays;
import java.util.List;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * Popup type for consolidation unit group elements.
 *
 */

public final class ConsolidationUnitGroupPopupType
		extends AbstractConsolidationAreaElementMetaDataPopupType<ConsolidationAreaElementMetaData, ConsolidatableElementTreeDataNode> {

	/**
	 * Binds this popup type to CONSOLIDATION_UNIT_GROUP by handing that metadata to the
	 * superclass.
	 */
	public ConsolidationUnitGroupPopupType() {
		super(ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT_GROUP);
	}

	@Override
	protected boolean isNewActionable(ConsolidatableElementTreeDataNode userObject) {
		return true;
	}

	/**
	 * The null sits after the unit entry only, splitting the unit from the group and subtotal
	 * entries. The consolidation area's list holds the same three types without a null entry.
	 */
	@Override
	protected List<ConsolidationAreaElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode userObject) {
		// null acts as a separator between the entries
		return Arrays.asList(ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT, null,
				ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT_GROUP, ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT_SUBTOTAL);
	}

	/**
	 * Builds the creation action from the UI context and the node alone; no servlet call is
	 * assembled in this class.
	 */
	@Override
	protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode consolidatableElementTreeDataNode, UIContext uiContext) {
		return new NewConsolidationUnitGroupUserAction(uiContext, consolidatableElementTreeDataNode);
	}

	/**
	 * This and the following predicates ignore the node, so a unit group can be renamed, deleted,
	 * cut, copied or sorted at any depth.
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
