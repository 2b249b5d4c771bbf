/*
 * Declares the popup type for consolidation area folder nodes, registered with the superclass
 * through the constructor. It lists the elements that can be created beneath it: a consolidation
 * area and a nested folder. It builds the creation action from a servlet call that creates a
 * folder. It also answers per-node questions for the menu. Rename, delete and copy depend on where
 * the folder sits, through isParentGroup. New, copy-as-hyperlink and sort are always allowed.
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
 * Popup type for consolidation area folder elements.
 *
 */

public final class ConsolidationAreaFolderPopupType
		extends AbstractConsolidationAreaElementMetaDataPopupType<ConsolidationAreaElementMetaData, ConsolidatableElementTreeDataNode> {

	/**
	 * Binds this popup type to CONSOLIDATION_AREA_FOLDER by handing that metadata to the
	 * superclass.
	 */
	public ConsolidationAreaFolderPopupType() {
		super(ConsolidationAreaElementMetaData.CONSOLIDATION_AREA_FOLDER);
	}

	@Override
	protected boolean isNewActionable(ConsolidatableElementTreeDataNode userObject) {
		return true;
	}

	/**
	 * Arrays.asList returns a fixed-size list that keeps the given order and accepts the null
	 * entry; adding or removing entries on the result throws UnsupportedOperationException.
	 */
	@Override
	protected List<ConsolidationAreaElementMetaData> getNewUserActionPopupTypes(ConsolidatableElementTreeDataNode userObject) {
		// null acts as a separator between the entries
		return Arrays.asList(ConsolidationAreaElementMetaData.CONSOLIDATION_AREA, null,
				ConsolidationAreaElementMetaData.CONSOLIDATION_AREA_FOLDER);
	}

	@Override
	protected AbstractUserAction createUserAction(ConsolidatableElementTreeDataNode consolidatableElementTreeDataNode, UIContext uiContext) {
		// The lambda looks up GroupServlet on each invocation rather than once when the action is
		// built. It forwards suggestedName, callback and permissions to
		// createConsolidationAreaFolder unchanged.
		final AbstractNewElementUserAction.CreateServletCall createServletCall = (suggestedName, callback, permissions) -> {
			final GroupServlet servlet = ServletAccess.get(GroupServlet.class);
			servlet.createConsolidationAreaFolder(suggestedName, callback, permissions);
		};
		return new NewConsolidationFolderUserAction(uiContext, consolidatableElementTreeDataNode, createServletCall);
	}

	/**
	 * Rename, delete and copy share one rule: each is refused when the folder's direct parent is a
	 * GROUP node.
	 */
	@Override
	protected boolean isRenameable(ConsolidatableElementTreeDataNode node) {
		return !isParentGroup(node);
	}

	@Override
	protected boolean isDeletable(ConsolidatableElementTreeDataNode node) {
		return !isParentGroup(node);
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

	@NotNull
	@Override
	protected Permission getWorkspacePermission() {
		return SummaPermissions.ConsolidatonAreaPermissions.MODIFY_CONSOLIDATION_AREA;
	}

	/**
	 * Checks only the immediate parent, cast to ConsolidatableElementTreeDataNode, so a parent of
	 * any other class throws ClassCastException. For example, a folder directly under a GROUP
	 * returns true, which makes rename, delete and copy false. A folder nested inside another
	 * folder returns false, so all three stay allowed.
	 */
	private boolean isParentGroup(ConsolidatableElementTreeDataNode node) {
		final ConsolidatableElementTreeDataNode nodeParent = ((ConsolidatableElementTreeDataNode) node.getParent());
		return ConsolidatableElementMetaData.isNodeType(nodeParent, ConsolidationAreaElementMetaData.GROUP);
	}
}
